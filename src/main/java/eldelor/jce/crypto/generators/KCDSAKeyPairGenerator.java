/*
 * Produces KCDSA key pairs from the domain parameters handed to init. init must run first. Each
 * generateKeyPair call then draws a fresh private x and derives the public y from it, and both key
 * objects share the same KCDSAParameters.
 */
package eldelor.jce.crypto.generators;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;

import eldelor.jce.crypto.params.KCDSAKeyGenerationParameters;
import eldelor.jce.crypto.params.KCDSAParameters;
import eldelor.jce.crypto.params.KCDSAPrivateKeyParameters;
import eldelor.jce.crypto.params.KCDSAPublicKeyParameters;

/**
 * KCDSA key pair: x random in [1, q-1], y = g^(x^-1 mod q) mod p.
 */
public class KCDSAKeyPairGenerator
    implements AsymmetricCipherKeyPairGenerator
{
    private KCDSAKeyGenerationParameters param;

    public void init(KeyGenerationParameters param)
    {
        // Any other KeyGenerationParameters type fails here with a ClassCastException.
        this.param = (KCDSAKeyGenerationParameters)param;
    }

    public AsymmetricCipherKeyPair generateKeyPair()
    {
        KCDSAParameters params = param.getParameters();
        BigInteger q = params.getQ();
        BigInteger x;

        do
        {
            // Rejection sampling: a draw of q.bitLength() bits that is zero or at least q is
            // retried, so x is uniform in [1, q-1].
            x = new BigInteger(q.bitLength(), param.getRandom());
        }
        while (x.signum() == 0 || x.compareTo(q) >= 0);

        BigInteger y = params.getG().modPow(x.modInverse(q), params.getP());

        return new AsymmetricCipherKeyPair(
                new KCDSAPublicKeyParameters(y, params),
                new KCDSAPrivateKeyParameters(x, params));
    }
}
