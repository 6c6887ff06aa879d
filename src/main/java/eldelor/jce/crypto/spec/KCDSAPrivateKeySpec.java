/*
 * Key spec pairing a private value x with the domain parameters p, q, g inherited from
 * KCDSAParameterSpec.
 */
package eldelor.jce.crypto.spec;

import java.math.BigInteger;

public class KCDSAPrivateKeySpec
    extends KCDSAParameterSpec
    implements java.security.spec.KeySpec
{
    private BigInteger x;

    public KCDSAPrivateKeySpec(BigInteger x, BigInteger p, BigInteger q, BigInteger g)
    {
        super(p, q, g);
        this.x = x;
    }

    public BigInteger getX()
    {
        return x;
    }
}
