/*
 * Implements a java.security.Signature engine: it hashes the message with the supplied Digest,
 * places the hash into a fixed per-algorithm byte template and runs that template through the
 * supplied AsymmetricBlockCipher under an RSA key. An init method must come first, because it
 * resets the digest and sets the cipher's direction and key. Update calls then feed the digest,
 * and engineSign or engineVerify finishes the hash and builds the block with derEncode. Failures
 * are recorded through JCEUtil error codes before being rethrown as JCA exceptions.
 */
package eldelor.jce.provider.signer;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import java.security.InvalidParameterException;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import eldelor.jce.util.JCEUtil;

public class  EldeLorRSASignature extends Signature
{
    /**
     * Hash engine fed by every update. The algorithm name it reports selects the template in
     * derEncode, so only SHA-1, MD5, MD2 and SHA-256 can finish a sign or verify.
     */
    private Digest digest;
    /**
     * Set to private-key mode by engineInitSign and to public-key mode by engineInitVerify. In
     * sign mode, its output for the template is the signature returned to the caller.
     */
    private AsymmetricBlockCipher cipher;

    /**
     * 35 bytes: a 15-byte fixed prefix plus room for the 20-byte SHA-1 hash. derEncode writes into
     * this same array and returns it, so its contents change on each sign or verify.
     */
    private final byte[] SHA1_Digest_Info = new byte[]
        {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
            0x00, 0x00, 0x00, 0x00,    // SHA1 Hash Value Place  : Offset 15
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00
        };

    /**
     * 34 bytes shared by MD5 and MD2: an 18-byte prefix plus 16 bytes for the hash, since both
     * digests are 16 bytes long.
     */
    private final byte[] MD5_Digest_Info = new byte[]
        {
            0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte)0x86, 
            0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10, 
            0x00, 0x00, 0x00, 0x00,    // MD5 Hash Value Place  : Offset 18
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00
        };

        /**
         * 51 bytes: a 19-byte prefix plus 32 bytes for the SHA-256 hash.
         */
        private final byte[] SHA256_Digest_Info = new byte[]
        {
            0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86, 
            0x48, 0x01, 0x65, 0x03, 0x4, 0x02, 0x01, 0x05,0x00, 0x04, 0x20, 
            0x00, 0x00, 0x00, 0x00,    // sha256 Hash Value Place  : Offset 19
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00,
            0x00 ,0x00 ,0x00 ,0x00            
        };
    
    /**
     * The name goes to Signature as the algorithm name. The digest and cipher are kept for the
     * object's lifetime and reused by every init.
     */
    public EldeLorRSASignature(String name, Digest digest, AsymmetricBlockCipher cipher)
    {
        super(name);    
        this.digest = digest;
        this.cipher = cipher;
    }

    protected void engineInitSign(java.security.PrivateKey key) throws java.security.InvalidKeyException
    {
        CipherParameters param;
        
        try
        {
            // A null key sets code 20007 before throwing. The catch below also rewraps this
            // exception and adds its own code only when getErrorcode() reads 0.
            if ( key == null )
            {
                JCEUtil.setErrorcode("20007");
                throw new java.security.InvalidKeyException("(EldeLor) private key value is null");
            }
            // CRT keys are converted with their primes, prime exponents and coefficient. Any other
            // key is cast to RSAPrivateKey, and a non-RSA key fails that cast with a
            // ClassCastException that the catch turns into InvalidKeyException.
            if ( (key instanceof java.security.interfaces.RSAPrivateCrtKey )  )
            {
                java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey)key;
    
                param = new RSAPrivateCrtKeyParameters(
                        k.getModulus(), k.getPublicExponent(),k.getPrivateExponent(),
                        k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()  );
            }
            else
            {
                java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey)key;
                param = new RSAKeyParameters(true, k.getModulus(), k.getPrivateExponent());
            }
        
            // Resetting before init drops bytes left over from an earlier unfinished operation, so
            // they cannot leak into this signature's hash.
            digest.reset();
            cipher.init(true, param);
        }
        catch ( Exception e )
        {
            if ( JCEUtil.getErrorcode() == 0 )
                JCEUtil.setErrorcode("300008");

            throw new java.security.InvalidKeyException(
                "(EldeLor) EldeLorRSASignature's engineInitSign process error, Digest alg : "+digest.getAlgorithmName()+"    "+e.toString() );
        }
    }

    protected void engineInitVerify(java.security.PublicKey key) throws java.security.InvalidKeyException
    {
        CipherParameters param;
    
        try
        {
            if ( key == null )
            {
                JCEUtil.setErrorcode("20007");
                throw new java.security.InvalidKeyException("(EldeLor) public key value is null");
            }
            // Unlike the sign path, the key type is checked explicitly here. This rejection sets
            // no code of its own, so the catch records 300010 if getErrorcode() reads 0.
            if ( !(key instanceof java.security.interfaces.RSAPublicKey) )
            {
                throw new java.security.InvalidKeyException( "(EldeLor) EldeLorRSASignature's Supplied key is not a RSAPublicKey instanse." );
            }
        
            java.security.interfaces.RSAPublicKey pubKey = (java.security.interfaces.RSAPublicKey)key;
            param = new RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent());
        
            digest.reset();
            cipher.init(false, param);
        }
        catch ( Exception e )
        {
            if ( JCEUtil.getErrorcode() == 0 )
                JCEUtil.setErrorcode("300010");

            throw new java.security.InvalidKeyException("(EldeLor) EldeLorRSASignature's engineInitVerify process error, Digest alg : "+digest.getAlgorithmName()+"    "+e.toString() );
        }
    }

    protected void engineUpdate(byte b) throws SignatureException
    {
        try 
        {
            digest.update(b);
        }
        catch (Exception e)
        {
            if ( JCEUtil.getErrorcode() == 0 )
                JCEUtil.setErrorcode("300009");

            throw new SignatureException("(EldeLor) EldeLorRSASignature's engineUpdate process error, Digest alg : "+digest.getAlgorithmName()+"    "+e.toString() );
        }
    }

    protected void engineUpdate(byte[] b, int bOff, int len) throws SignatureException
    {
        try
        {
            // A null array is rejected with code 20007. Bad offset or length values are left to
            // the digest, and its exception surfaces through the catch with code 300009.
            if ( b == null )
            {
                JCEUtil.setErrorcode("20007");
                throw new SignatureException("(EldeLor) input value is null");
            }
            digest.update(b, bOff, len);
        }
        catch ( Exception e )
        {
            if ( JCEUtil.getErrorcode() == 0 )
                JCEUtil.setErrorcode("300009");

            throw new SignatureException("(EldeLor) EldeLorRSASignature's engineUpdate process error , Digest alg : "+digest.getAlgorithmName()+"    "+e.toString() );
        }
    }

    protected byte[] engineSign() throws SignatureException
    {
        // doFinal sits outside the try, so an exception it throws passes up unwrapped and without
        // an error code. A Bouncy Castle Digest also resets itself in doFinal, leaving the object
        // ready for the next message.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);

        try
        {
            // Example for SHA-256: the 32-byte hash lands at indexes 19 to 50 of the 51-byte
            // template, and all 51 bytes go through the cipher. An unsupported digest makes
            // derEncode throw, which is reported as code 80015.
            byte[] bytes = derEncode(hash);
            return cipher.processBlock(bytes, 0, bytes.length);
        }
        catch ( Exception e )
        {
            if ( JCEUtil.getErrorcode() == 0 )
                JCEUtil.setErrorcode("80015");

            throw new SignatureException("(EldeLor) EldeLorRSASignature's engineSign process error, Digest alg : "+digest.getAlgorithmName()+"    "+e.toString() );
        }
    }

    protected boolean engineVerify(byte[] signByte) throws SignatureException
    {
        try
        {
            if ( signByte == null )
            {
                JCEUtil.setErrorcode("20007");
                throw new SignatureException("(EldeLor) sign value is null");
            }

            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash, 0);

            // The cipher in public-key mode turns the signature into a block that must match the
            // template rebuilt from this message's hash. A signature that makes the cipher throw
            // is reported as a SignatureException with code 80014, not as false.
            byte[] ver = cipher.processBlock(signByte, 0, signByte.length);
            byte[] expected = derEncode(hash);

            if( ver.length != expected.length )
                return false;

            // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
            // differing byte.
            if( !java.security.MessageDigest.isEqual(ver, expected) )
                return false;

            return true;
        }
        catch ( Exception e )
        {
            if ( JCEUtil.getErrorcode() == 0 )
                JCEUtil.setErrorcode("80014");

            throw new SignatureException("(EldeLor) EldeLorRSASignature's engineVerify process error, Digest alg : "+digest.getAlgorithmName()+"    "+e.toString() );
        }
    }

    private byte[] derDecode(byte[] encoded) throws java.io.IOException, InvalidParameterException
    {
        byte[] hash = new byte[digest.getDigestSize()];

        // Parse DigestInfo: AlgorithmIdentifier followed by the digest OCTET STRING
        ASN1Sequence seq = ASN1Sequence.getInstance(encoded);
        ASN1Sequence digestAlgoSeq = (ASN1Sequence) seq.getObjectAt(0).getDERObject();
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(digestAlgoSeq.getObjectAt(0).toString());
        ASN1OctetString digestValueAsn1 = (ASN1OctetString) seq.getObjectAt(1).getDERObject();
        byte digestValue[] = digestValueAsn1.getOctets();
        DigestInfo digest = new DigestInfo(digestAlgorithm, digestValue);

        return digestValue;
    }

    /**
     * Chooses the template by the exact string from getAlgorithmName() and copies the hash in at
     * that template's offset. It returns the field itself, not a copy, so the result must be used
     * before the next call overwrites it.
     */
    private byte[] derEncode(byte[] hash) throws InvalidParameterException
    {
        if (digest.getAlgorithmName().equals("SHA-1"))
        {
            System.arraycopy(hash, 0, SHA1_Digest_Info, 15, hash.length);
            return SHA1_Digest_Info;
        }
        
        // MD2 and MD5 share one template, so index 13 is rewritten on every call to suit the
        // digest in use.
        if (digest.getAlgorithmName().equals("MD5") || digest.getAlgorithmName().equals("MD2"))
        {
            // the OIDs differ in their last octet: md2 1.2.840.113549.2.2, md5 1.2.840.113549.2.5
            MD5_Digest_Info[13] = (byte)(digest.getAlgorithmName().equals("MD2") ? 0x02 : 0x05);
            System.arraycopy(hash, 0, MD5_Digest_Info, 18, hash.length);
            return MD5_Digest_Info;
        }
        
        if (digest.getAlgorithmName().equals("SHA-256"))
        {
            System.arraycopy(hash, 0, SHA256_Digest_Info, 19, hash.length);
            return SHA256_Digest_Info;
        }

        // Any other digest name ends here. engineSign and engineVerify catch this and rethrow it
        // as a SignatureException.
        throw new UnsupportedOperationException("(EldeLor)" + digest.getAlgorithmName() + "WithRSA Signature unsupported");
    }  

    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        throw new UnsupportedOperationException("(EldeLor) engineSetParameter unsupported");
    }

    /**
     * Parameters set by string name are not supported; every name is refused with an unchecked
     * exception.
     */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        throw new UnsupportedOperationException("(EldeLor) engineSetParameter unsupported");
    }
}
