/*
 * Checks ARIACipherEngine alone on one 16-byte block, encrypting to a known answer and decrypting
 * back. It then checks CBC with PKCS#7 padding, built from Bouncy Castle wrappers, against the
 * openssl command line for 128, 192 and 256-bit keys. run drives a fresh cipher per call and trims
 * the output to the bytes actually written.
 */
package eldelor.jce.crypto.engines;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class ARIACipherEngineTest
{
    @Test
    public void rfc5794Block()
    {
        byte[] key = Hex.decode("000102030405060708090a0b0c0d0e0f");
        byte[] plain = Hex.decode("00112233445566778899aabbccddeeff");
        byte[] out = new byte[16];
        ARIACipherEngine engine = new ARIACipherEngine();

        engine.init(true, new KeyParameter(key));
        engine.processBlock(plain, 0, out, 0);
        assertArrayEquals(Hex.decode("d718fbd6ab644c739da95f3be6451778"), out);

        engine.init(false, new KeyParameter(key));
        // Decryption runs in place, with out as both input and output, and must still give back
        // the plaintext.
        engine.processBlock(out, 0, out, 0);
        assertArrayEquals(plain, out);
    }

    // CBC/PKCS#7 against openssl, for each key size (each has its own key schedule constants)
    @Test
    public void cbcAgreesWithOpenssl() throws Exception
    {
        // 300 is not a multiple of 16: 300 = 18 × 16 + 12, so padding adds 4 bytes and the
        // ciphertext is 304 bytes.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte)(i * 7 + 3);
        }
        File in = File.createTempFile("aria", ".bin");
        in.deleteOnExit();
        Files.write(in.toPath(), data);
        String iv = "0f0e0d0c0b0a09080706050403020100";

        // bits takes the values 128, 192 and 256.
        for (int bits = 128; bits <= 256; bits += 64)
        {
            // bits / 4 hex digits give bits / 8 key bytes; for example, 128 bits take the first 32
            // digits, which is 16 bytes.
            String key = "2b7e151628aed2a6abf7158809cf4f3c762e7160f38b4da56a784d9045190cfe".substring(0, bits / 4);
            Process p = new ProcessBuilder("openssl", "enc", "-aria-" + bits + "-cbc", "-K", key, "-iv", iv,
                "-in", in.getPath()).start();
            // The output is read to the end before waitFor, so openssl is never left blocked
            // writing to a full pipe.
            byte[] expected = p.getInputStream().readAllBytes();
            p.waitFor();

            ParametersWithIV params = new ParametersWithIV(new KeyParameter(Hex.decode(key)), Hex.decode(iv));
            assertArrayEquals(expected, run(true, params, data));
            assertArrayEquals(data, run(false, params, expected));
        }
    }

    private static byte[] run(boolean encrypt, ParametersWithIV params, byte[] in) throws Exception
    {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new ARIACipherEngine()));
        cipher.init(encrypt, params);
        // getOutputSize is only an upper bound: when decrypting, doFinal strips the padding, so
        // the copy keeps just len bytes.
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int len = cipher.processBytes(in, 0, in.length, out, 0);
        len += cipher.doFinal(out, len);
        byte[] r = new byte[len];
        System.arraycopy(out, 0, r, 0, len);
        return r;
    }
}
