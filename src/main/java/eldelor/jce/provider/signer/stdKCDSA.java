/*
 * Signs and verifies with KCDSA over HAS160EldeLorDigest through the inherited signer, under the
 * algorithm name HAS160WithKCDSA. Both update methods append to mOut, so the entire message is
 * held until the operation finishes. engineSign gives the held bytes to signSignature and returns
 * r and s DER-encoded as a KCDSASignature. engineVerify decodes that form and asks verifySignature
 * to check it against the held bytes.
 */
package eldelor.jce.provider.signer;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1Object;
import com.eldelor.asn1.korea.KCDSASignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SignatureException;

import eldelor.jce.crypto.digests.HAS160EldeLorDigest;
import eldelor.jce.crypto.signers.KCDSASigner;

public class stdKCDSA extends EldeLorDSASigner 
{
    /**
     * Collects the raw message between resets; nothing is digested as bytes arrive.
     */
    protected ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    public stdKCDSA()
    {
        super("HAS160WithKCDSA", new HAS160EldeLorDigest(), new KCDSASigner());
        // The signer is given its own HAS160EldeLorDigest instance, not the one passed to the
        // superclass constructor.
        signer.setHash(new HAS160EldeLorDigest());
    }
    
    protected byte[] engineSign() throws SignatureException
    {
        try 
        {
            BigInteger[] sig = signer.signSignature(mOut.toByteArray());

            // The reset runs only once signSignature has returned, so a failed sign keeps the
            // buffered message.
            mOut.reset();

            return derEncode(sig[0], sig[1]);
        }
        catch ( Exception e )
        {
            KCaseLogging.print(e);
            throw new SignatureException(e.toString());
        }
    }
    
    protected boolean engineVerify(byte[] encoded) throws SignatureException
    {
        BigInteger[] sig;
        boolean isVerify = false;

        try 
        {
            sig = derDecode( encoded );
        }
        catch ( Exception e )
        {
            KCaseLogging.print(e);
            mOut.reset();
            // Unlike the SHA-1 and SHA-256 variants, this message carries the decoding cause. The
            // buffer has already been cleared at this point.
            throw new SignatureException("(EldeLor) error decoding signature bytes.    " + e.toString());
        }

        isVerify = signer.verifySignature(mOut.toByteArray(), sig[0], sig[1]);
        mOut.reset();
        return isVerify;
    }

    protected void engineUpdate(byte b) throws SignatureException
    {
        mOut.write(b);
    }
    
    protected void engineUpdate(byte[] b, int off, int len) 
        throws SignatureException
    {
        mOut.write(b, off, len);
    }
    
    /**
     * Encoding errors are logged and rethrown as an IOException, which engineSign converts into a
     * SignatureException.
     */
    protected byte[] derEncode(BigInteger r, BigInteger s) throws IOException
    {
        try 
        {
            KCDSASignature sigValue = new KCDSASignature(r,s);
            return sigValue.getDEREncoded();
        } 
        catch ( Exception e ) 
        {
            KCaseLogging.print(e);
            throw new java.io.IOException("(EldeLor) sigValue Encoding Error : " + e.toString() );
        }
    }
    
    protected BigInteger[] derDecode(byte[] encoding) throws IOException
    {
        BigInteger[]  sig = new BigInteger[2];
        
        try
        { 
            // ASN1Object.fromByteArray parses the bytes, and KCDSASignature.getInstance reads them
            // as the r, s pair. Any failure in either call is logged and rethrown as an
            // IOException.
            KCDSASignature sigValue = KCDSASignature.getInstance(ASN1Object.fromByteArray(encoding));
        
            sig[0] = sigValue.getR();
            sig[1] = sigValue.getS();

            return sig;
        }
        catch(Exception e)
        {
            KCaseLogging.print(e);
            throw new java.io.IOException("(EldeLor) sigValue Decoding Error : " + e.toString() );        
        }
    }
}
