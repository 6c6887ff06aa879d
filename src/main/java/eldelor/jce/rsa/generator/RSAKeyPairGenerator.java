/*
 * Generates an RSA key pair from the parameters stored by init, which must be called first. It
 * draws two probable primes whose product has exactly the requested bit length, then derives the
 * private exponent and the CRT values.
 */
package eldelor.jce.rsa.generator;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class RSAKeyPairGenerator implements AsymmetricCipherKeyPairGenerator
{
    private static BigInteger ONE = BigInteger.valueOf(1);
    private static BigInteger TWO = BigInteger.valueOf(2);

    private static BigInteger e_default = BigInteger.valueOf(0x11);
    private RSAKeyGenerationParameters param;

    public void init(
            KeyGenerationParameters param)
    {
        this.param = (RSAKeyGenerationParameters)param;
    }

    public AsymmetricCipherKeyPair generateKeyPair()
    {
        // p takes the extra bit when the strength is odd: 1025 gives p 513 bits and q 512, while
        // 1024 gives 512 bits each.
        int pbitLength = (param.getStrength() + 1) / 2;
        int qbitLength = param.getStrength() - pbitLength;
        BigInteger p, q, e, n, phi;

        e = param.getPublicExponent();
        // Both p and q must satisfy gcd(e, prime-1) = 1, so e is coprime to phi and the modInverse
        // of e below cannot throw.
        do {
            p = new BigInteger(pbitLength, param.getCertainty(), param.getRandom());
        } while (!e.gcd(p.subtract(ONE)).equals(ONE));
        while (true) {
            q = new BigInteger(qbitLength, param.getCertainty(), param.getRandom());
            if (e.gcd(q.subtract(ONE)).equals(ONE) && !p.equals(q)) {
                n = p.multiply(q);
                // An a-bit prime times a b-bit prime has a+b-1 or a+b bits, so this test rejects
                // the product that is one bit short.
                if (n.bitLength() == param.getStrength()) {
                    break;
                }
                // modulus too short: keep the larger prime and draw a new q
                p = p.max(q);
            }
        }
        BigInteger pMinus1 = p.subtract(ONE);
        BigInteger qMinus1 = q.subtract(ONE);
        phi = pMinus1.multiply(qMinus1);
        BigInteger d = e.modInverse(phi);
        // dP, dQ and qInv let a CRT private key work modulo p and q separately instead of modulo
        // n.
        BigInteger dP = d.remainder(pMinus1);
        BigInteger dQ = d.remainder(qMinus1);
        BigInteger qInv = q.modInverse(p);
        return new AsymmetricCipherKeyPair(
                new RSAKeyParameters(false, n, e),
                new RSAPrivateCrtKeyParameters(n, e, d, p, q, dP, dQ, qInv));
    }
}
