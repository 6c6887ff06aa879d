/*
 * Checks PKCS5S1ParametersGenerator against a PBKDF1 computed here with MessageDigest. When the
 * requested key and IV fit in the digest output, they are plain slices of it. When they don't fit,
 * the key is a prefix and the IV is a hash of the leftover bytes.
 */
package eldelor.jce.crypto.generators;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

public class PKCS5S1ParametersGeneratorTest
{
    private static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8 };
    private static final int ITERATIONS = 5;

    /**
     * T1 = H(password || salt), then each later T = H(previous T); the loop adds ITERATIONS - 1
     * hashes, 5 in all.
     */
    private static byte[] pbkdf1(String alg) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance(alg);
        md.update("password".getBytes("US-ASCII"));
        // digest(SALT) adds the salt, finishes and resets md, so the next digest(t) hashes only t.
        byte[] t = md.digest(SALT);
        for (int i = 1; i < ITERATIONS; i++)
        {
            t = md.digest(t);
        }
        return t;
    }

    private static ParametersWithIV derive(Digest digest, int keySize, int ivSize)
    {
        PKCS5S1ParametersGenerator gen = new PKCS5S1ParametersGenerator(digest);
        // PKCS5PasswordToBytes gives one byte per character, which for this ASCII password matches
        // the US-ASCII bytes hashed in pbkdf1.
        gen.init(PBEParametersGenerator.PKCS5PasswordToBytes("password".toCharArray()), SALT, ITERATIONS);
        return (ParametersWithIV)gen.generateDerivedParameters(keySize, ivSize);
    }

    @Test
    public void seedKeyAndHashedIv() throws Exception
    {
        byte[] dk = pbkdf1("SHA-1");
        // SHA-1 gives 20 bytes: the key takes bytes 0 to 15, and the 4 remaining bytes (16 to 19)
        // are hashed again to 20 bytes, of which the IV takes 16.
        byte[] iv = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(dk, 16, 20));

        ParametersWithIV p = derive(new SHA1Digest(), 128, 128);
        assertArrayEquals(Arrays.copyOf(dk, 16), ((KeyParameter)p.getParameters()).getKey());
        assertArrayEquals(Arrays.copyOf(iv, 16), p.getIV());
    }

    // key + IV exactly fill the MD5 output: plain PBKDF1
    @Test
    public void desPlainPbkdf1() throws Exception
    {
        byte[] dk = pbkdf1("MD5");

        // MD5's 16 bytes split exactly into an 8-byte key and an 8-byte IV.
        ParametersWithIV p = derive(new MD5Digest(), 64, 64);
        assertArrayEquals(Arrays.copyOf(dk, 8), ((KeyParameter)p.getParameters()).getKey());
        assertArrayEquals(Arrays.copyOfRange(dk, 8, 16), p.getIV());
    }
}
