/*
 * Registers the Eldelor JCA provider. The constructor maps each service type and algorithm name to
 * an implementing class name, mixing BouncyCastle classes with the library's own. It also adds
 * aliases so that requests by other names or by signature OID reach the same entries. The nested
 * classes bind a fixed digest, engine or key size to a generic base, so each registration needs
 * only a no-argument class name.
 */
package eldelor.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.CipherKeyGenerator;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.JCEBlockCipher;
import org.bouncycastle.jce.provider.JCESecretKeyFactory;
import org.bouncycastle.jce.provider.PBE;
import org.bouncycastle.jce.provider.symmetric.SEED;
import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import eldelor.jce.crypto.digests.HAS160EldeLorDigest;
import eldelor.jce.crypto.engines.ARIACipherEngine;
import eldelor.jce.crypto.generators.PKCS5S1ParametersGenerator;
import eldelor.jce.provider.digest.EldeLorMessageDigest;
import eldelor.jce.provider.keygen.EldeLorKeyGenerator;
import eldelor.jce.provider.signer.EldeLorRSASignature;

/**
 * The "Eldelor" provider: every algorithm the library asks for by getInstance(..., "Eldelor").
 */
public final class EldeLorProvider extends Provider
{
	/**
	 * Provider is Serializable through Properties, hence the explicit version id.
	 */
	private static final long serialVersionUID = 1L;

	private static final String BC = "org.bouncycastle.jce.provider.";
	private static final String EP = "eldelor.jce.provider.";
	/**
	 * Nested classes are loaded by their binary names, which join the outer and inner class with
	 * '$'.
	 */
	private static final String SELF = EP + "EldeLorProvider$";

	public EldeLorProvider()
	{
		// "Eldelor" is the name callers pass to getInstance to select this provider.
		super("Eldelor", 1.0, "EldeLor Security Provider (RSA, KCDSA, SEED, ARIA, DES, DESede, HAS160)");

		// Certificates and CRLs are parsed by the library's own factory; X509 is an alias for
		// X.509.
		put("CertificateFactory.X.509", EP + "x509.EldeLorCertificateFactory");
		put("Alg.Alias.CertificateFactory.X509", "X.509");

		put("Signature.MD5WithRSA", SELF + "MD5WithRSA");
		put("Signature.SHA1WithRSA", SELF + "SHA1WithRSA");
		put("Signature.SHA256WithRSA", SELF + "SHA256WithRSA");
		put("Signature.KCDSA", EP + "signer.stdKCDSA");
		put("Signature.SHA1WithKCDSA", EP + "signer.SHA1WithKCDSA");
		put("Signature.SHA256WithKCDSA", EP + "signer.SHA256WithKCDSA");
		put("Signature.DSA", BC + "JDKDSASigner$stdDSA");
		// PKCS12 asks for the signature by the key's algorithm name.
		put("Alg.Alias.Signature.RSA", "SHA1WithRSA");
		// Requests for KCDSAWithHAS160, and for the kcdsaWithHAS160 OID below, resolve to the
		// plain KCDSA entry.
		put("Alg.Alias.Signature.KCDSAWithHAS160", "KCDSA");
		// X509CertificateObject.verify and X509CRLObject.verify look the signature up by its OID.
		put("Alg.Alias.Signature." + PKCSObjectIdentifiers.md5WithRSAEncryption.getId(), "MD5WithRSA");
		put("Alg.Alias.Signature." + PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "SHA1WithRSA");
		put("Alg.Alias.Signature." + PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "SHA256WithRSA");
		put("Alg.Alias.Signature." + X9ObjectIdentifiers.id_dsa_with_sha1.getId(), "DSA");
		put("Alg.Alias.Signature." + KISAObjectIdentifiers.kcdsaWithHAS160.getId(), "KCDSA");
		put("Alg.Alias.Signature." + KISAObjectIdentifiers.kcdsaWithSHA1.getId(), "SHA1WithKCDSA");
		put("Alg.Alias.Signature." + KISAObjectIdentifiers.kcdsaWithSHA256.getId(), "SHA256WithKCDSA");

		// The key factories for RSA, DSA and KCDSA are the library's own; the ECDSA one comes from
		// BouncyCastle.
		put("KeyFactory.RSA", EP + "keyfactory.RSAFactory");
		put("KeyFactory.DSA", EP + "keyfactory.DSAFactory");
		put("KeyFactory.KCDSA", EP + "keyfactory.KCDSAFactory");
		put("KeyFactory.ECDSA", BC + "asymmetric.ec.KeyFactory$ECDSA");
		put("KeyPairGenerator.KCDSA", EP + "keypairgen.KCDSA");

		put("MessageDigest.SHA1", SELF + "SHA1");
		put("MessageDigest.SHA256", SELF + "SHA256");
		put("MessageDigest.MD5", SELF + "MD5");
		put("MessageDigest.HAS160", SELF + "HAS160");

		// Each generator class fixes a key size in bits: 128 for SEED and ARIA, 64 for DES, 192
		// for DESede.
		put("KeyGenerator.SEED", SELF + "SEEDKeyGenerator");
		put("KeyGenerator.ARIA", SELF + "ARIAKeyGenerator");
		put("KeyGenerator.DES", SELF + "DESKeyGenerator");
		put("KeyGenerator.DESede", SELF + "DESedeKeyGenerator");

		// Block ciphers in ECB; javax.crypto sets the mode and padding named in "ALG/CBC/PKCS5Padding".
		put("Cipher.SEED", BC + "symmetric.SEED$ECB");
		put("Cipher.ARIA", SELF + "ARIA");
		put("Cipher.DES", BC + "JCEBlockCipher$DES");
		put("Cipher.DESede", BC + "symmetric.DESede$ECB");
		// Plain "RSA" gives PKCS#1 v1.5 padding.
		put("Cipher.RSA", BC + "JCERSACipher$PKCS1v1_5Padding");
		// javax.crypto refuses "RSA/OAEP": callers name OAEP "RSA/ECB/OAEPPadding" (SHA-1, MGF1 with SHA-1).
		put("Cipher.RSA/ECB/OAEPPadding", BC + "JCERSACipher$OAEPPadding");

		// The DES-based PBE entries reuse BouncyCastle's key factory and cipher classes; the SEED
		// one uses the nested classes below.
		put("SecretKeyFactory.PBEWithSHA1AndDES", BC + "JCESecretKeyFactory$PBEWithSHA1AndDES");
		put("Cipher.PBEWithSHA1AndDES", BC + "JCEBlockCipher$PBEWithSHA1AndDES");
		put("SecretKeyFactory.PBEWithSHAAnd3-KeyTripleDES-CBC", BC + "JCESecretKeyFactory$PBEWithSHAAndDES3Key");
		put("Cipher.PBEWithSHAAnd3-KeyTripleDES-CBC", BC + "JCEBlockCipher$PBEWithSHAAndDES3Key");
		put("SecretKeyFactory.PBEWithSHA1AndSEED", SELF + "PBEWithSHA1AndSEEDKeyFactory");
		put("Cipher.PBEWithSHA1AndSEED", SELF + "PBEWithSHA1AndSEED");
	}

	public static class MD5WithRSA extends EldeLorRSASignature
	{
		public MD5WithRSA()
		{
			// Each signature instance gets its own digest and a PKCS#1 v1.5 encoding over a
			// blinded RSA engine, so no digest state is shared between instances.
			super("MD5WithRSA", new MD5Digest(), new PKCS1Encoding(new RSABlindedEngine()));
		}
	}

	public static class SHA1WithRSA extends EldeLorRSASignature
	{
		public SHA1WithRSA()
		{
			super("SHA1WithRSA", new SHA1Digest(), new PKCS1Encoding(new RSABlindedEngine()));
		}
	}

	public static class SHA256WithRSA extends EldeLorRSASignature
	{
		public SHA256WithRSA()
		{
			super("SHA256WithRSA", new SHA256Digest(), new PKCS1Encoding(new RSABlindedEngine()));
		}
	}

	/**
	 * Each MessageDigest class wraps a new digest object per instance.
	 */
	public static class SHA1 extends EldeLorMessageDigest
	{
		public SHA1()
		{
			super(new SHA1Digest());
		}
	}

	public static class SHA256 extends EldeLorMessageDigest
	{
		public SHA256()
		{
			super(new SHA256Digest());
		}
	}

	public static class MD5 extends EldeLorMessageDigest
	{
		public MD5()
		{
			super(new MD5Digest());
		}
	}

	public static class HAS160 extends EldeLorMessageDigest
	{
		public HAS160()
		{
			super(new HAS160EldeLorDigest());
		}
	}

	public static class SEEDKeyGenerator extends EldeLorKeyGenerator
	{
		public SEEDKeyGenerator()
		{
			super("SEED", 128, new CipherKeyGenerator());
		}
	}

	public static class ARIAKeyGenerator extends EldeLorKeyGenerator
	{
		public ARIAKeyGenerator()
		{
			super("ARIA", 128, new CipherKeyGenerator());
		}
	}

	public static class DESKeyGenerator extends EldeLorKeyGenerator
	{
		public DESKeyGenerator()
		{
			super("DES", 64, new org.bouncycastle.crypto.generators.DESKeyGenerator());
		}
	}

	public static class DESedeKeyGenerator extends EldeLorKeyGenerator
	{
		public DESedeKeyGenerator()
		{
			super("DESede", 192, new org.bouncycastle.crypto.generators.DESedeKeyGenerator());
		}
	}

	/**
	 * Wraps the ARIA engine in BouncyCastle's generic block cipher, which supplies the mode and
	 * padding handling.
	 */
	public static class ARIA extends JCEBlockCipher
	{
		public ARIA()
		{
			super(new ARIACipherEngine());
		}
	}

	public static class PBEWithSHA1AndSEEDKeyFactory extends JCESecretKeyFactory.PBEKeyFactory
	{
		public PBEWithSHA1AndSEEDKeyFactory()
		{
			// Arguments: the algorithm name, the KISA seedCBCWithSHA1 OID, a cipher-key flag, the
			// PKCS#5 v1 scheme over SHA-1, and a 128-bit key and IV.
			super("PBEWithSHA1AndSEED", KISAObjectIdentifiers.seedCBCWithSHA1, true, PBE.PKCS5S1, PBE.SHA1, 128, 128);
		}
	}

	/**
	 * SEED/CBC/PKCS5Padding keyed by the KISA PBKDF1 rule of PKCS5S1ParametersGenerator (BC's
	 * generator cannot give 128 + 128 bits from SHA-1).
	 */
	public static class PBEWithSHA1AndSEED extends SEED.CBC
	{
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
		{
			// Only a password-based key with salt and iteration count can drive the derivation;
			// raw SEED keys and other parameter types are refused.
			if (!(key instanceof PBEKey) || !(params instanceof PBEParameterSpec))
			{
				throw new InvalidAlgorithmParameterException("(EldeLor) PBEWithSHA1AndSEED needs a PBEKey and a PBEParameterSpec");
			}

			PBEParameterSpec pbeSpec = (PBEParameterSpec)params;
			PBEParametersGenerator generator = new PKCS5S1ParametersGenerator(new SHA1Digest());
			generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(((PBEKey)key).getPassword()),
				pbeSpec.getSalt(), pbeSpec.getIterationCount());
			// 128 + 128 bits exceed SHA-1's 20 bytes, so the key is DK[0..16) and the IV is the
			// first 16 bytes of SHA-1 over DK[16..20).
			ParametersWithIV keyIv = (ParametersWithIV)generator.generateDerivedParameters(128, 128);

			// The derived key and IV are handed to the plain SEED CBC cipher, so the rest of
			// encryption is ordinary SEED/CBC.
			super.engineInit(opmode, new SecretKeySpec(((KeyParameter)keyIv.getParameters()).getKey(), "SEED"),
				new IvParameterSpec(keyIv.getIV()), random);
		}
	}
}
