package eldelor.jce.crypto.generators;

import java.math.BigInteger;
import java.security.SecureRandom;

import eldelor.jce.crypto.params.KCDSAParameters;

/**
 * Generates KCDSA domain parameters: a 160-bit prime q, a prime p = 2qJ + 1 of the requested
 * size and g = h^(2J) mod p, an element of order q.
 */
public class KCDSAParametersGenerator
{
    private static final BigInteger ONE = BigInteger.valueOf(1);

    private int size;
    private int certainty;
    private SecureRandom random;

    public void init(int size, int certainty, SecureRandom random)
    {
        this.size = size;
        this.certainty = certainty;
        this.random = random;
    }

    public KCDSAParameters generateParameters()
    {
        BigInteger q = new BigInteger(160, certainty, random);
        BigInteger q2 = q.shiftLeft(1);
        BigInteger j, p, g;

        do
        {
            j = new BigInteger(size, random).setBit(size - 1).divide(q2);
            p = q2.multiply(j).add(ONE);
        }
        while (p.bitLength() != size || !p.isProbablePrime(certainty));

        // h < 2^(size-1) < p, so only h = 0 or 1 gives no element of order q
        do
        {
            g = new BigInteger(size - 1, random).modPow(j.shiftLeft(1), p);
        }
        while (g.compareTo(ONE) <= 0);

        return new KCDSAParameters(p, q, g);
    }
}
