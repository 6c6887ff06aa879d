/*
 * Round-trips data through PKCS1Padding around a raw RSAEngine, with keys from the project's
 * RSAKeyPairGenerator. run builds and inits a fresh padded cipher on each call. Public-key
 * encryption pairs with private-key decryption, and the reverse pair works as a signature. The
 * second test signs hand-made raw blocks and expects the padded decoder to reject them.
 */
package eldelor.jce.rsa;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.junit.Test;

import eldelor.jce.rsa.generator.RSAKeyPairGenerator;
import eldelor.jce.rsa.padding.PKCS1Padding;

public class RSAPKCS1Test
{
    private static byte[] run(boolean encrypt, org.bouncycastle.crypto.CipherParameters key, byte[] in) throws Exception
    {
        AsymmetricBlockCipher cipher = new PKCS1Padding(new RSAEngine());
        cipher.init(encrypt, key);
        return cipher.processBlock(in, 0, in.length);
    }

    @Test
    public void generatedKeysEncryptAndDecryptBothWays() throws Exception
    {
        RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
        gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 20));
        // another generator's parameters are its own
        new RSAKeyPairGenerator().init(new RSAKeyGenerationParameters(BigInteger.valueOf(3), new SecureRandom(), 512, 20));
        AsymmetricCipherKeyPair pair = gen.generateKeyPair();
        RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
        RSAPrivateCrtKeyParameters priv = (RSAPrivateCrtKeyParameters) pair.getPrivate();
        // Checks the requested modulus size and exponent, and that n equals p times q.
        assertEquals(1024, pub.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(0x10001), pub.getExponent());
        assertEquals(pub.getModulus(), priv.getP().multiply(priv.getQ()));

        byte[] msg = "session key 0123456789".getBytes();
        byte[] enc = run(true, pub, msg);
        // A 1024-bit modulus gives 1024 / 8 = 128-byte output, whatever the 22-byte message
        // length.
        assertEquals(128, enc.length);
        assertArrayEquals(msg, run(false, priv, enc));

        byte[] sig = run(true, priv, msg);
        assertArrayEquals(msg, run(false, pub, sig));
        // type 1 padding is deterministic, type 2 is random
        assertArrayEquals(sig, run(true, priv, msg));
        // Two public-key encryptions of the same message differ, which shows the padding is
        // random.
        assertFalse(java.util.Arrays.equals(enc, run(true, pub, msg)));
    }

    // an unknown block type, and a type 1 block whose padding is not 0xFF
    @Test
    public void malformedBlocksAreRefused() throws Exception
    {
        RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
        gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 512, 20));
        AsymmetricCipherKeyPair pair = gen.generateKeyPair();
        RSAEngine raw = new RSAEngine();
        raw.init(true, pair.getPrivate());
        for (byte type : new byte[] { 3, 1 })
        {
            // 63 bytes fits below a 512-bit (64-byte) modulus for the raw operation. Byte 0
            // carries the block type, and the zero at index 40 acts as the separator, so only the
            // type byte or the 0x01 fill can make decoding fail.
            byte[] block = new byte[63];
            java.util.Arrays.fill(block, (byte) 1);
            block[0] = type;
            block[40] = 0;
            try
            {
                // The block is made raw with the private key, then opened through the padding with
                // the public key; each type must end in InvalidCipherTextException.
                run(false, pair.getPublic(), raw.processBlock(block, 0, block.length));
                fail("type " + type);
            }
            catch (org.bouncycastle.crypto.InvalidCipherTextException expected)
            {
            }
        }
    }
}
