/*
 * Base for KCDSA key parameters: it records in the base class whether the key is private and keeps
 * the domain parameters it was given.
 */
package eldelor.jce.crypto.params;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public class KCDSAKeyParameters
    extends AsymmetricKeyParameter
{
    private KCDSAParameters params;

    public KCDSAKeyParameters(boolean isPrivate, KCDSAParameters params)
    {
        super(isPrivate);
        this.params = params;
    }

    public KCDSAParameters getParameters()
    {
        return params;
    }
}
