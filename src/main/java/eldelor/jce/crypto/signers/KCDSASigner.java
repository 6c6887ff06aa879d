/*
 * Signs and verifies KCDSA signatures over whole messages. setHash must be called before either,
 * and init picks the key and random source. signSignature and verifySignature cast the stored key
 * to the private or public parameter type, so calling the wrong one fails with a
 * ClassCastException. Both derive e from r and a hash of z and the message through the shared hash
 * and toBytes helpers.
 */
package eldelor.jce.crypto.signers;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import eldelor.jce.crypto.params.KCDSAParameters;
import eldelor.jce.crypto.params.KCDSAPrivateKeyParameters;
import eldelor.jce.crypto.params.KCDSAPublicKeyParameters;

/**
 * KCDSA (TTAS.KO-12.0001) over the whole message, hashed with the digest given to setHash:
 * z = y mod 2^512, r = h(g^k mod p), e = (r XOR h(z || M)) mod q, s = x(k - e) mod q.
 */
public class KCDSASigner
{
    private Digest hash;
    private CipherParameters key;
    private SecureRandom random;

    public void setHash(Digest hash)
    {
        this.hash = hash;
    }

    /**
     * @param param KCDSAPrivateKeyParameters (optionally in ParametersWithRandom) for signing,
     *              KCDSAPublicKeyParameters for verifying
     */
    public void init(boolean forSigning, CipherParameters param)
    {
        if (param instanceof ParametersWithRandom)
        {
            random = ((ParametersWithRandom)param).getRandom();
            key = ((ParametersWithRandom)param).getParameters();
        }
        else
        {
            // Without a supplied source, signing gets a new SecureRandom; verifying needs none.
            random = forSigning ? new SecureRandom() : null;
            key = param;
        }
    }

    public BigInteger[] signSignature(byte[] message)
    {
        KCDSAPrivateKeyParameters priv = (KCDSAPrivateKeyParameters)key;
        KCDSAParameters params = priv.getParameters();
        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        BigInteger k;

        do
        {
            // k is drawn uniformly from [1, q-1] by rejecting zero and anything at least q.
            k = new BigInteger(q.bitLength(), random);
        }
        while (k.signum() == 0 || k.compareTo(q) >= 0);

        // y is recomputed from x because the private parameters do not carry it.
        BigInteger y = params.getG().modPow(priv.getX().modInverse(q), p);
        BigInteger r = hash(toBytes(params.getG().modPow(k, p), (p.bitLength() + 7) / 8), null);
        BigInteger e = r.xor(hash(toBytes(y, 64), message)).mod(q);
        BigInteger s = priv.getX().multiply(k.subtract(e)).mod(q);

        return new BigInteger[] { r, s };
    }

    public boolean verifySignature(byte[] message, BigInteger r, BigInteger s)
    {
        KCDSAPublicKeyParameters pub = (KCDSAPublicKeyParameters)key;
        KCDSAParameters params = pub.getParameters();
        BigInteger p = params.getP();
        BigInteger q = params.getQ();

        if (s.signum() <= 0 || s.compareTo(q) >= 0)
        {
            return false;
        }

        BigInteger e = r.xor(hash(toBytes(pub.getY(), 64), message)).mod(q);
        // For a valid signature, w = y^s g^e = g^(k-e) g^e = g^k mod p, since y^s = g^(x^-1 x
        // (k-e)); hashing w must therefore give back r.
        BigInteger w = pub.getY().modPow(s, p).multiply(params.getG().modPow(e, p)).mod(p);

        return r.equals(hash(toBytes(w, (p.bitLength() + 7) / 8), null));
    }

    // the low len bytes of v, big-endian, zero-padded on the left
    private static byte[] toBytes(BigInteger v, int len)
    {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(len, b.length);

        // Example: v = 128 gives toByteArray {0x00, 0x80}; with len 3, n = 2 and out is {0x00,
        // 0x00, 0x80}. A longer array keeps its last len bytes.
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    private BigInteger hash(byte[] a, byte[] b)
    {
        byte[] out = new byte[hash.getDigestSize()];

        hash.reset();
        hash.update(a, 0, a.length);
        if (b != null)
        {
            hash.update(b, 0, b.length);
        }
        hash.doFinal(out, 0);
        return new BigInteger(1, out);
    }
}
