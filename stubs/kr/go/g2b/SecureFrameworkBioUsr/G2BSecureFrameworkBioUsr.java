// Stand-in for the vendor's G2B biometric token framework (outside code that can't be had here); see the README.
package kr.go.g2b.SecureFrameworkBioUsr;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

/**
 * The token's raw RSA private-key operations with the key of the division and index asked for:
 * the file "division-index.der" (unencrypted PKCS#8 DER) in the folder named by the system property "g2b.bio.keydir".
 */
public class G2BSecureFrameworkBioUsr
{
	private static final String KEY_DIR = "g2b.bio.keydir";
	private static final int ERR_NO_KEY = -1;

	private static final G2BSecureFrameworkBioUsr instance = new G2BSecureFrameworkBioUsr();
	private int errorCode;

	public static G2BSecureFrameworkBioUsr getInstance()
	{
		return instance;
	}

	/** The channel selects the token; this stand-in has one. */
	public void FWKUSR_BioSetUserID(int channelID)
	{
	}

	public byte[] FWKUSR_BioGetSign(int division, int index, String pin, byte[] data, int length)
	{
		return rawRSA(division, index, data, length);
	}

	public byte[] FWKUSR_BioRSAPriDec(int division, int index, String pin, byte[] data, int length)
	{
		return rawRSA(division, index, data, length);
	}

	public void FWKUSR_BioCloseOut()
	{
	}

	public int FWKUSR_BioGetErrorCode()
	{
		return errorCode;
	}

	/** data^d mod n, as many bytes as the modulus; null and ERR_NO_KEY when there is no key. */
	private byte[] rawRSA(int division, int index, byte[] data, int length)
	{
		RSAPrivateKey key;
		try
		{
			byte[] der = Files.readAllBytes(Paths.get(System.getProperty(KEY_DIR, ""), division + "-" + index + ".der"));
			key = (RSAPrivateKey)KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(der));
		}
		catch (Exception e)
		{
			errorCode = ERR_NO_KEY;
			return null;
		}
		errorCode = 0;
		byte[] out = new BigInteger(1, Arrays.copyOf(data, length)).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
		int size = (key.getModulus().bitLength() + 7) / 8;
		byte[] block = new byte[size];
		System.arraycopy(out, Math.max(0, out.length - size), block, Math.max(0, size - out.length), Math.min(size, out.length));
		return block;
	}
}
