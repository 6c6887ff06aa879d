/*
 * Key spec pairing a public value y with the domain parameters p, q, g inherited from
 * KCDSAParameterSpec.
 */
package eldelor.jce.crypto.spec;

import java.math.BigInteger;

public class KCDSAPublicKeySpec
    extends KCDSAParameterSpec
    implements java.security.spec.KeySpec
{
    private BigInteger y;

    public KCDSAPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
    {
        super(p, q, g);
        this.y = y;
    }

    public BigInteger getY()
    {
        return y;
    }
}
