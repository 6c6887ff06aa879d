/*
 * Writes a double's eight IEEE bits and reads eight bytes as a long, most significant byte first
 * from off; getlong on what setdouble wrote returns Double.doubleToLongBits of the value.
 */
package eldelor.jce.util;

/**
 * Big-endian numbers in byte arrays (licence file fields).
 */
public class Utility
{
	public static void setdouble(byte[] buf, int off, double value)
	{
		long bits = Double.doubleToLongBits(value);
		for (int i = 7; i >= 0; i--)
		{
			buf[off + i] = (byte) bits;
			bits >>>= 8;
		}
	}

	public static long getlong(byte[] buf, int off)
	{
		long value = 0;
		for (int i = 0; i < 8; i++)
			value = (value << 8) | (buf[off + i] & 0xFF);
		return value;
	}

	public static boolean isEqual(byte[] a, byte[] b)
	{
		return java.util.Arrays.equals(a, b);
	}
}
