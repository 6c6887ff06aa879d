/*
 * Contract for block padding: seeded with a SecureRandom, then pads a buffer from an offset.
 */
package com.eldelor.cmp;

import java.security.SecureRandom;

public interface BlockCipherPadding {
	void init(SecureRandom random) throws IllegalArgumentException;
	int addPadding(byte[] in, int inOff);
}
