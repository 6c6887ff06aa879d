package eldelor.jce.crypto.interfaces;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * KCDSA public key: y = g^(x^-1 mod q) mod p.
 */
public interface KCDSAPublicKey
    extends PublicKey
{
    public BigInteger getY();

    public KCDSAParams getParams();
}
