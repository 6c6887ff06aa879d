/*
 * Base for KCDSA Signature classes. It checks the key type, copies the key value and its p, q and
 * g into the parameter objects of a KCDSASigner, and initialises that signer for signing or
 * verifying. The subclass supplies the signer and drives it through the protected field once
 * initialisation has run. A SecureRandom given to initSign is passed on to the signer. Getting or
 * setting a named parameter always throws.
 */
package eldelor.jce.provider.signer;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import eldelor.jce.crypto.interfaces.KCDSAParams;
import eldelor.jce.crypto.interfaces.KCDSAPrivateKey;
import eldelor.jce.crypto.interfaces.KCDSAPublicKey;
import eldelor.jce.crypto.params.KCDSAParameters;
import eldelor.jce.crypto.params.KCDSAPrivateKeyParameters;
import eldelor.jce.crypto.params.KCDSAPublicKeyParameters;
import eldelor.jce.crypto.signers.KCDSASigner;

/**
 * Common base of the KCDSA signatures: the subclasses collect the message and encode (r, s).
 */
public abstract class EldeLorDSASigner extends Signature
{
    /**
     * Subclasses feed data to this signer and produce or check the signature; engineInitSign or
     * engineInitVerify must run first.
     */
    protected KCDSASigner signer;

    protected EldeLorDSASigner(String name, Digest digest, KCDSASigner signer)
    {
        super(name);
        this.signer = signer;
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException
    {
        // Only KCDSA private keys are accepted; any other key, standard DSA included, fails with
        // InvalidKeyException.
        if ( !(key instanceof KCDSAPrivateKey) )
        {
            throw new InvalidKeyException("(EldeLor) EldeLorDSASigner's Supplied key is not a KCDSAPrivateKey instanse.");
        }

        KCDSAPrivateKey k = (KCDSAPrivateKey)key;
        CipherParameters param = new KCDSAPrivateKeyParameters(k.getX(), toParameters(k.getParams()));

        // appRandom is the SecureRandom passed to Signature.initSign(key, random). Without it, the
        // signer is initialised with no random source from this class.
        if ( appRandom != null )
        {
            param = new ParametersWithRandom(param, appRandom);
        }
        signer.init(true, param);
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException
    {
        if ( !(key instanceof KCDSAPublicKey) )
        {
            throw new InvalidKeyException("(EldeLor) EldeLorDSASigner's Supplied key is not a KCDSAPublicKey instanse.");
        }

        KCDSAPublicKey k = (KCDSAPublicKey)key;
        signer.init(false, new KCDSAPublicKeyParameters(k.getY(), toParameters(k.getParams())));
    }

    /**
     * Copies p, q and g from the key's params into the signer's parameter type.
     */
    private static KCDSAParameters toParameters(KCDSAParams params)
    {
        return new KCDSAParameters(params.getP(), params.getQ(), params.getG());
    }

    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        // Throws the unchecked UnsupportedOperationException, not the declared
        // InvalidParameterException, so callers catching only the declared type will not catch it.
        throw new UnsupportedOperationException("(EldeLor) engineSetParameter unsupported");
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        throw new UnsupportedOperationException("(EldeLor) engineGetParameter unsupported");
    }
}
