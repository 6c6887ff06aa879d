/*
 * Encodes a byte range, or decodes a byte range or a string, writing the result to an OutputStream
 * and returning an int.
 */
package com.eldelor.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base interface for binary/text encoders
 */
public interface Encoder
{
    int encode(byte[] data, int off, int length, OutputStream out)
        throws IOException;

	int decode(byte[] data, int off, int length, OutputStream out)
		throws IOException;

	int decode(String data, OutputStream out)
		throws IOException;
}
