/*
 * Exercises the "Eldelor" JCE provider through the standard java.security and javax.crypto
 * factories: KCDSA and RSA signatures, key generators, SEED ciphers, RSA key wrapping,
 * password-based SEED and key factories. Results are compared with the JDK's own providers, the
 * openssl command line or values computed with the lower-level classes. setUp registers the
 * provider once and makes one RSA pair that every test shares.
 */
package eldelor.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldelor.asn1.korea.KCDSASignature;
import eldelor.jce.crypto.generators.PKCS5S1ParametersGenerator;
import eldelor.jce.crypto.interfaces.KCDSAPublicKey;
import eldelor.jce.crypto.spec.KCDSAPrivateKeySpec;
import eldelor.jce.crypto.spec.KCDSAPublicKeySpec;
import eldelor.jce.provider.signer.EldeLorRSASignature;
import eldelor.jce.util.JCEUtil;
import eldelor.jce.util.TestCerts;

public class EldeLorProviderTest
{
    /**
     * Every getInstance with this name depends on initProvider having registered the provider
     * under exactly this string.
     */
    private static final String PROVIDER = "Eldelor";
    private static final byte[] MSG = "This is a test message for KCDSA usage!".getBytes();

    /**
     * This key is made by SunRsaSign, so the RSA tests check that this provider accepts keys from
     * another provider, and that the JDK accepts its output.
     */
    private static KeyPair rsa;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // This must come before any lookup naming PROVIDER, which would otherwise throw
        // NoSuchProviderException.
        JCEUtil.initProvider();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(1024);
        rsa = kpg.generateKeyPair();
    }

    // signatures and digests

    @Test
    public void kcdsaSignaturesSignAndVerify() throws Exception
    {
        KeyPair kp = TestCerts.kcdsaKeyPair();
        // The dotted OID is one more name under which the provider must offer a KCDSA signature.
        for (String alg : new String[] { "KCDSA", "SHA1WithKCDSA", "SHA256WithKCDSA", "1.2.410.200004.1.8" })
        {
            Signature s = Signature.getInstance(alg, PROVIDER);
            s.initSign(kp.getPrivate());
            s.update(MSG);
            byte[] sig = s.sign();

            s.initVerify(kp.getPublic());
            s.update(MSG);
            assertTrue(alg, s.verify(sig));
            // Leaving out the first byte changes the hashed message, so the same signature must
            // now fail.
            s.update(MSG, 1, MSG.length - 1);
            assertFalse(alg, s.verify(sig));
            // a signature that does not decode leaves nothing behind for the next verify
            s.update(MSG);
            try
            {
                // Three bytes do not decode as a signature, so verify throws SignatureException
                // instead of returning false.
                s.verify(new byte[] { 1, 2, 3 });
                fail(alg);
            }
            catch (SignatureException expected)
            {
            }
            // A fresh update of MSG must verify again; any bytes kept from the failed call would
            // be hashed too and make this fail.
            s.update(MSG);
            assertTrue(alg, s.verify(sig));
        }
    }

    // a re-initialised generator makes domain parameters of the new size
    @Test
    public void kcdsaGeneratorTakesANewStrength() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("KCDSA", PROVIDER);
        kpg.initialize(1024);
        kpg.generateKeyPair();
        kpg.initialize(512);
        // The new public key's p must have the 512 bits asked for in the second initialize.
        assertEquals(512, ((KCDSAPublicKey)kpg.generateKeyPair().getPublic()).getParams().getP().bitLength());
    }

    // the random given to initSign reaches the signer: the standard's k gives its r and s; a changed s is refused
    @Test
    public void kcdsaKnownAnswerThroughProvider() throws Exception
    {
        final byte[] k = Hex.decode("4b037e4b573bb7e334cad0a70bed6b5881df9e8e");
        SecureRandom fixedK = new SecureRandom()
        {
            // Every request is filled from k, so the signer's random value is fixed and r and s
            // can be compared with known values; a buffer longer than k's 20 bytes would make
            // arraycopy throw.
            public void nextBytes(byte[] bytes)
            {
                System.arraycopy(k, 0, bytes, 0, bytes.length);
            }
        };
        BigInteger x = new BigInteger("068c4ef355d8b6f53eff1df6f243f98563896c58", 16);
        BigInteger p = TestCerts.KCDSA_PARAMS.getP(), q = TestCerts.KCDSA_PARAMS.getQ(), g = TestCerts.KCDSA_PARAMS.getG();
        // The private key is rebuilt from x and the TestCerts domain parameters through the
        // provider's KeyFactory.
        Key priv = KeyFactory.getInstance("KCDSA", PROVIDER).generatePrivate(new KCDSAPrivateKeySpec(x, p, q, g));
        Signature s = Signature.getInstance("KCDSAWITHHAS160", PROVIDER);
        s.initSign((java.security.PrivateKey)priv, fixedK);
        s.update(MSG);

        KCDSASignature sig = KCDSASignature.getInstance(ASN1Object.fromByteArray(s.sign()));
        assertEquals(new BigInteger("8f996a98eda57cc8d88aa6ffdfaea22f39d7fa8a", 16), sig.getR());
        assertEquals(new BigInteger("541f7dc4f92c65eb7f63b6b4f22177f1ee2cf339", 16), sig.getS());

        // The KCDSA public key is built as y = g^(x⁻¹ mod q) mod p, using the inverse of x instead
        // of x itself.
        s.initVerify(KeyFactory.getInstance("KCDSA", PROVIDER).generatePublic(new KCDSAPublicKeySpec(g.modPow(x.modInverse(q), p), p, q, g)));
        s.update(MSG);
        // Raising s by one and re-encoding must be refused.
        assertFalse(s.verify(new KCDSASignature(sig.getR(), sig.getS().add(BigInteger.ONE)).getDEREncoded()));
    }

    @Test
    public void kcdsaRejectsOtherKeys() throws Exception
    {
        Signature s = Signature.getInstance("KCDSA", PROVIDER);
        try
        {
            // Both init calls must reject an RSA key with InvalidKeyException, not let it fail
            // later in sign or verify.
            s.initSign(rsa.getPrivate());
            fail();
        }
        catch (InvalidKeyException expected)
        {
        }
        try
        {
            s.initVerify(rsa.getPublic());
            fail();
        }
        catch (InvalidKeyException expected)
        {
        }
    }

    @Test
    public void rsaSignaturesInteroperateWithSunRsaSign() throws Exception
    {
        for (String alg : new String[] { "MD5WithRSA", "SHA1WithRSA", "SHA256WithRSA" })
        {
            Signature ours = Signature.getInstance(alg.toUpperCase(), PROVIDER);
            Signature jdk = Signature.getInstance(alg, "SunRsaSign");

            // Each algorithm is checked both ways: the JDK verifies a signature made here, then
            // this provider verifies one made by the JDK.
            ours.initSign(rsa.getPrivate());
            ours.update(MSG);
            jdk.initVerify(rsa.getPublic());
            jdk.update(MSG);
            assertTrue(alg, jdk.verify(ours.sign()));

            jdk.initSign(rsa.getPrivate());
            jdk.update(MSG);
            ours.initVerify(rsa.getPublic());
            ours.update(MSG);
            assertTrue(alg, ours.verify(jdk.sign()));
        }
        // the name PKCS12 asks for (the key's algorithm) and the OID a certificate names
        Signature jdk = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        jdk.initSign(rsa.getPrivate());
        jdk.update(MSG);
        byte[] sig = jdk.sign();
        for (String alg : new String[] { "RSA", "1.2.840.113549.1.1.5" })
        {
            Signature ours = Signature.getInstance(alg, PROVIDER);
            ours.initVerify(rsa.getPublic());
            ours.update(MSG);
            assertTrue(alg, ours.verify(sig));
        }
    }

    // each instance signs its own DigestInfo, even while another signs between its digest and its RSA step
    // (as another thread may); MD2 has its own algorithm identifier
    @Test
    public void rsaSignatureDigestInfoIsItsOwn() throws Exception
    {
        // other shares the RSA key and signs with MD5, so if the two instances shared any
        // DigestInfo state, ours would end up signing MD5 data.
        final Signature other = Signature.getInstance("MD5WithRSA", PROVIDER);
        other.initSign(rsa.getPrivate());
        // The PKCS1Encoding subclass runs a whole signature on other inside ours' RSA step, after
        // ours has hashed MSG.
        Signature ours = new EldeLorRSASignature("MD2WithRSA", new MD2Digest(), new PKCS1Encoding(new RSABlindedEngine())
        {
            public byte[] processBlock(byte[] in, int inOff, int len) throws InvalidCipherTextException
            {
                try
                {
                    other.update(new byte[1]);
                    other.sign();
                }
                catch (SignatureException e)
                {
                    // processBlock may only throw InvalidCipherTextException, so the checked
                    // SignatureException is wrapped in an unchecked one.
                    throw new IllegalStateException(e);
                }
                return super.processBlock(in, inOff, len);
            }
        });
        ours.initSign(rsa.getPrivate());
        ours.update(MSG);
        Signature jdk = Signature.getInstance("MD2withRSA", "SunRsaSign");
        jdk.initVerify(rsa.getPublic());
        jdk.update(MSG);
        // SunRsaSign's MD2withRSA succeeds only if ours encoded an MD2 DigestInfo with the MD2
        // algorithm identifier.
        assertTrue(jdk.verify(ours.sign()));
    }

    // ciphers

    @Test
    public void keyGeneratorsGiveKeysTheCiphersTake() throws Exception
    {
        String[] algs = { "SEED", "ARIA", "DES", "DESEDE" };
        // The expected encoded lengths are 16 bytes for SEED and ARIA, 8 for DES and 24 for triple
        // DES.
        int[] keyBytes = { 16, 16, 8, 24 };
        for (int i = 0; i < algs.length; i++)
        {
            SecretKey key = KeyGenerator.getInstance(algs[i], PROVIDER).generateKey();
            assertEquals(algs[i], keyBytes[i], key.getEncoded().length);
            // Only init is called; it succeeds only if the cipher takes the generated key, and no
            // data is encrypted.
            Cipher.getInstance(algs[i] + "/CBC/PKCS5Padding", PROVIDER).init(Cipher.ENCRYPT_MODE, key);
        }
    }

    @Test
    public void seedAgreesWithOpenssl() throws Exception
    {
        String key = "2b7e151628aed2a6abf7158809cf4f3c", iv = "0f0e0d0c0b0a09080706050403020100";
        byte[] data = "SEED in CBC mode, PKCS#5 padded".getBytes();
        // SEED comes from openssl's legacy provider; naming the default provider as well keeps the
        // usual algorithms available.
        Process p = new ProcessBuilder("openssl", "enc", "-provider", "legacy", "-provider", "default", "-seed-cbc",
            "-K", key, "-iv", iv).start();
        OutputStream in = p.getOutputStream();
        in.write(data);
        // Closing stdin tells openssl the input has ended, so it writes the final padded block.
        in.close();
        byte[] expected = p.getInputStream().readAllBytes();
        // Exit code 0 rules out an empty expected value from a failed openssl run.
        assertEquals(0, p.waitFor());

        Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", PROVIDER);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(key), "SEED"), new IvParameterSpec(Hex.decode(iv)));
        assertArrayEquals(expected, c.doFinal(data));
    }

    // PKCS#1 v1.5 under "RSA", OAEP under "RSA/ECB/OAEPPadding", each against SunJCE both ways
    @Test
    public void rsaWrapUnwrapAgainstSunJCE() throws Exception
    {
        SecretKey seed = new SecretKeySpec(Hex.decode("00112233445566778899aabbccddeeff"), "SEED");
        // Each row pairs a name in this provider with the SunJCE transformation it must match:
        // "RSA" means PKCS#1 v1.5, and the OAEP name means SHA-1 with MGF1.
        String[][] pairs = { { "RSA", "RSA/ECB/PKCS1Padding" },
            { "RSA/ECB/OAEPPadding", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" } };
        for (String[] pair : pairs)
        {
            Cipher ours = Cipher.getInstance(pair[0], PROVIDER);
            Cipher jdk = Cipher.getInstance(pair[1], "SunJCE");

            ours.init(Cipher.WRAP_MODE, rsa.getPublic());
            jdk.init(Cipher.UNWRAP_MODE, rsa.getPrivate());
            // SecretKeySpec equality compares the algorithm name and the key bytes, so the
            // unwrapped key must be a SEED key with the same 16 bytes.
            assertEquals(pair[0], seed, jdk.unwrap(ours.wrap(seed), "SEED", Cipher.SECRET_KEY));

            jdk.init(Cipher.WRAP_MODE, rsa.getPublic());
            ours.init(Cipher.UNWRAP_MODE, rsa.getPrivate());
            assertArrayEquals(pair[0], seed.getEncoded(),
                ours.unwrap(jdk.wrap(seed), "SEED", Cipher.SECRET_KEY).getEncoded());
        }
    }

    // the password-based SEED of PKCS7.encryptedData takes key and IV by the KISA rule, as PKCS5 does for key files
    @Test
    public void pbeSeedTakesKeyAndIvByTheKisaRule() throws Exception
    {
        PBEParameterSpec spec = new PBEParameterSpec(Hex.decode("0102030405060708"), 1024);
        byte[] data = "encrypted data content".getBytes();
        PKCS5S1ParametersGenerator gen = new PKCS5S1ParametersGenerator(new SHA1Digest());
        gen.init(PBEParametersGenerator.PKCS5PasswordToBytes("pass".toCharArray()), spec.getSalt(), 1024);
        // A 128-bit key plus a 128-bit IV exceed SHA-1's 20 bytes, so the IV is the hash of the
        // leftover bytes, as in PKCS5S1ParametersGeneratorTest.
        ParametersWithIV kiv = (ParametersWithIV)gen.generateDerivedParameters(128, 128);
        Cipher plain = Cipher.getInstance("SEED/CBC/PKCS5Padding", PROVIDER);
        plain.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(((KeyParameter)kiv.getParameters()).getKey(), "SEED"),
            new IvParameterSpec(kiv.getIV()));
        Cipher seed = Cipher.getInstance("PBEWithSHA1AndSEED", PROVIDER);
        // The PBEKeySpec holds only the password; the salt and the iteration count arrive through
        // spec at init.
        seed.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndSEED", PROVIDER)
            .generateSecret(new PBEKeySpec("pass".toCharArray())), spec);
        assertArrayEquals(plain.doFinal(data), seed.doFinal(data));
        try
        {
            // A raw SEED key with an IvParameterSpec must be refused with
            // InvalidAlgorithmParameterException.
            seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "SEED"), new IvParameterSpec(new byte[16]));
            fail();
        }
        catch (InvalidAlgorithmParameterException expected)
        {
        }
    }

    // key factories: the encodings in, the same bytes out

    @Test
    public void keyFactoriesKeepEncodings() throws Exception
    {
        // The DSA pair comes from the SUN provider, so its encodings were made outside this
        // provider.
        KeyPairGenerator dsaGen = KeyPairGenerator.getInstance("DSA", "SUN");
        dsaGen.initialize(1024);
        KeyPair[] pairs = { rsa, dsaGen.generateKeyPair(), TestCerts.kcdsaKeyPair() };
        String[] algs = { "RSA", "DSA", "KCDSA" };
        for (int i = 0; i < pairs.length; i++)
        {
            KeyFactory kf = KeyFactory.getInstance(algs[i], PROVIDER);
            byte[] pub = pairs[i].getPublic().getEncoded();
            byte[] priv = pairs[i].getPrivate().getEncoded();
            // The SubjectPublicKeyInfo and PKCS#8 encodings must come back byte for byte as they
            // went in.
            assertArrayEquals(algs[i], pub, kf.generatePublic(new X509EncodedKeySpec(pub)).getEncoded());
            assertArrayEquals(algs[i], priv, kf.generatePrivate(new PKCS8EncodedKeySpec(priv)).getEncoded());
        }
        try
        {
            // This factory does not offer DSAPublicKeySpec, and must say so with
            // InvalidKeySpecException.
            KeyFactory.getInstance("DSA", PROVIDER).getKeySpec(pairs[1].getPublic(), DSAPublicKeySpec.class);
            fail();
        }
        catch (InvalidKeySpecException expected)
        {
        }
        // a bare PKCS#1 RSAPrivateKey is taken too
        byte[] pkcs1 = PrivateKeyInfo.getInstance(rsa.getPrivate().getEncoded()).getPrivateKey().getEncoded();
        // The bare RSAPrivateKey goes in through PKCS8EncodedKeySpec and must come out as the full
        // PKCS#8 encoding of the original key.
        assertArrayEquals(rsa.getPrivate().getEncoded(), KeyFactory.getInstance("RSA", PROVIDER).generatePrivate(new PKCS8EncodedKeySpec(pkcs1)).getEncoded());
    }
}
