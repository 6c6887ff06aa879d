/*
 * Turns bytes into lowercase hex with two digits per byte, so byte -91 (0xA5) gives "a5"; null
 * input gives null.
 */
package eldelor.jce.util;

public class HexPrint
{
	public static String byteArrayToHexString(byte[] in)
	{
		if (in == null)
			return null;

		StringBuffer out = new StringBuffer(in.length * 2);
		for (int i = 0; i < in.length; i++)
		{
			out.append(Character.forDigit((in[i] >> 4) & 0x0F, 16));
			out.append(Character.forDigit(in[i] & 0x0F, 16));
		}
		return out.toString();
	}
}
