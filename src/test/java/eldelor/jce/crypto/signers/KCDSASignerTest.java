package eldelor.jce.crypto.signers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import eldelor.jce.crypto.digests.HAS160EldeLorDigest;
import eldelor.jce.crypto.params.KCDSAParameters;
import eldelor.jce.crypto.params.KCDSAPrivateKeyParameters;
import eldelor.jce.crypto.params.KCDSAPublicKeyParameters;

public class KCDSASignerTest
{
    // TTAS.KO-12.0001 example, /work/shared/data/kat.txt
    private static final BigInteger P = new BigInteger("d7b9afc104f4d53f737db88d6bf77e12cd7ec3d71cbe3cb74cd224bff348154afba6bfed797044dfc655dcc20c952c0ec43a97e1ad67e687d10729caf622845d162afca8f0248cc412b3596c4c5d3384f7e25ee644ba87bb09b164fb465477b87fdba5eaa400ffa0925714ae19464ffacead3a9750d121948ab2d8d65c82379f", 16);
    private static final BigInteger Q = new BigInteger("c3ddd3717bf05b8f8dd725c162f0b9432c6f77fb", 16);
    private static final BigInteger G = new BigInteger("50e414c7a56892d1ad633e42d5cd8346f2c09808111c772cc30b0c544102c27e7b5f9bec57b9df2a153128919d795e46652b2a072e1f2517f2a3afff5815253aaefe35724cfa1af6afce3a6b41e3d0e13bed0eff54383c4665e69b47ba79bbc3339f86b9be2b58894a18b201afc41fe3a0d93d3125efda79bc50dbbb2c3ab639", 16);
    private static final BigInteger X = new BigInteger("068c4ef355d8b6f53eff1df6f243f98563896c58", 16);

    @Test
    public void hasKnownAnswerSignsAndVerifies()
    {
        final byte[] k = Hex.decode("4b037e4b573bb7e334cad0a70bed6b5881df9e8e");
        SecureRandom fixedK = new SecureRandom()
        {
            public void nextBytes(byte[] bytes)
            {
                System.arraycopy(k, 0, bytes, 0, bytes.length);
            }
        };
        KCDSAParameters params = new KCDSAParameters(P, Q, G);
        byte[] msg = "This is a test message for KCDSA usage!".getBytes();
        KCDSASigner signer = new KCDSASigner();
        signer.setHash(new HAS160EldeLorDigest());

        signer.init(true, new ParametersWithRandom(new KCDSAPrivateKeyParameters(X, params), fixedK));
        BigInteger[] sig = signer.signSignature(msg);
        assertArrayEquals(new BigInteger[] {
                new BigInteger("8f996a98eda57cc8d88aa6ffdfaea22f39d7fa8a", 16),
                new BigInteger("541f7dc4f92c65eb7f63b6b4f22177f1ee2cf339", 16) }, sig);

        signer.init(false, new KCDSAPublicKeyParameters(G.modPow(X.modInverse(Q), P), params));
        assertTrue(signer.verifySignature(msg, sig[0], sig[1]));
        msg[0] ^= 1;
        assertFalse(signer.verifySignature(msg, sig[0], sig[1]));
        msg[0] ^= 1;
        assertFalse(signer.verifySignature(msg, sig[0], sig[1].add(BigInteger.ONE)));
    }
}
