package eldelor.jce.crypto.interfaces;

import java.math.BigInteger;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Set;

/**
 * KCDSA private key x with the PKCS#8 attributes it was read with.
 */
public interface KCDSAPrivateKey
    extends PrivateKey
{
    public BigInteger getX();

    public KCDSAParams getParams();

    public ASN1Set getAttributes();
}
