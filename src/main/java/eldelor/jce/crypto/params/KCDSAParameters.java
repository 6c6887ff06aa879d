/*
 * KCDSA domain parameters p, q, g, usable both as an algorithm parameter spec and as cipher
 * parameters.
 */
package eldelor.jce.crypto.params;

import java.math.BigInteger;

import org.bouncycastle.crypto.CipherParameters;

import eldelor.jce.crypto.spec.KCDSAParameterSpec;

public class KCDSAParameters
    extends KCDSAParameterSpec
    implements CipherParameters
{
    public KCDSAParameters(BigInteger p, BigInteger q, BigInteger g)
    {
        super(p, q, g);
    }
}
