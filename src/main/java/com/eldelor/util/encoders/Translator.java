package com.eldelor.util.encoders;

/**
 * Base interface for operation to Binary/Text encoding conversions.
 *
 */
public interface Translator
{
	/**
	 * Conversions work on array ranges; each direction reports its own block size.
	 */
	public int getEncodedBlockSize();

	public int encode(byte[] in, int inOff, int length, byte[] out, int outOff);

	public int getDecodedBlockSize();

	public int decode(byte[] in, int inOff, int length, byte[] out, int outOff);
}
