/*
 * Encrypts content into a CMS enveloped-data message in two passes. generate draws a random
 * content key and IV for the chosen algorithm, wraps the key with RSA for each recipient
 * certificate, and streams the CBC-encrypted content to a caller-supplied stream. merge then
 * writes the enveloped-data header followed by that ciphertext copied from a second stream. The
 * recipient set and content algorithm identifier that generate builds are fields that merge reads,
 * so setContent and addRecipient come first, then generate, then merge on the same instance.
 */
package eldelor.jce.provider.pkcs;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import com.eldelor.asn1.DEROctetStreamString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import com.eldelor.asn1.cms.ContentInfoSizeFake;
import com.eldelor.asn1.cms.EncryptedContentInfoSizeFake;
import org.bouncycastle.asn1.cms.EnvelopedData;
import com.eldelor.asn1.cms.EnvelopedDataSizeFake;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.OriginatorInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import eldelor.jce.provider.x509.X509CertificateObject;
import eldelor.jce.util.JCEUtil;

public class EnvelopedDataGenerator {
    
    private SecretKey secretKey;
    private IvParameterSpec iv;
    private String algo;
    /**
     * Holds certificates as added. init casts each one to X509CertificateObject, so any other
     * X509Certificate implementation makes generate fail with a PKCS7Exception.
     */
    private ArrayList certRecipient;
    private InputStream inputStream;
    private OutputStream outputStream;
    private static final ASN1ObjectIdentifier DATA = CMSObjectIdentifiers.data;
    private static final ASN1ObjectIdentifier ENVELOPED_DATA = CMSObjectIdentifiers.envelopedData;
    /**
     * Set by init in encrypt mode with the generated key and IV, and consumed once by
     * toBlockCipher.
     */
    private  Cipher                         contentCipher;
    private CMSMessage cms;
    private ByteArrayOutputStream bos;
    /**
     * Stays null until init succeeds. merge uses it together with recipientInfos, so calling merge
     * before generate builds a header with both missing.
     */
    private AlgorithmIdentifier contentEncryptionAlgorithm = null;
    private ASN1Set recipientInfos;

    
    public EnvelopedDataGenerator(String algorithm) {
        
        algo = algorithm;
        certRecipient = new ArrayList();
        cms = new CMSMessage();   
        bos = new ByteArrayOutputStream();
        
    }
    
    public void setContent(InputStream in) {
        this.inputStream = in;
    }
    
    public void addRecipient(X509Certificate certificate) {
        certRecipient.add(certificate);
    }
    
    /**
     * PKCS7Exception from init is rethrown unchanged with its own error code. IOExceptions raised
     * while streaming are tagged 60013. tmpOut is flushed but left open, while the content stream
     * is closed by toBlockCipher.
     */
    public EnvelopedData generate(OutputStream tmpOut) throws PKCS7Exception {
        
        try {
            init(); 
            toBlockCipher(inputStream, tmpOut) ;
        }catch(PKCS7Exception e) {
            throw e;
        }catch(IOException e) {
            JCEUtil.setErrorcode("60013");
            throw new PKCS7Exception("(EldeLor) EnvelopedDataGenerator : generate Error    " + e.toString());
        }
        return null;
       
    }
    
    /**
     * The header is built from contentLength rather than from the bytes. The ciphertext is then
     * appended after it unchanged in 2048-byte chunks.
     */
    public void merge(EnvelopedData envelopedDataSizeFake, InputStream input, OutputStream out) throws PKCS7Exception {
        
        ContentInfoSizeFake contentInfo = null;
        EnvelopedDataSizeFake envelopedData = null;
        int contentLength = 0;
        EncryptedContentInfoSizeFake encryptedContentInfo = null;

        try {
            // The header length comes from available(), so it matches the body only when that call
            // reports every byte still to be read, as a ByteArrayInputStream does.
            contentLength = input.available();
           encryptedContentInfo  = new EncryptedContentInfoSizeFake(DATA, contentEncryptionAlgorithm, new DEROctetStreamString(contentLength));
           envelopedData = new EnvelopedDataSizeFake((OriginatorInfo) null, recipientInfos, encryptedContentInfo, (ASN1Set) null, contentLength);
           contentInfo = new ContentInfoSizeFake(ENVELOPED_DATA, envelopedData, contentLength);
            
            out.write(contentInfo.getDEREncoded());
            byte[] buffer = new byte[2048];
            
            while(true) {
                int bytesRead = input.read(buffer);
                if( bytesRead == -1 ) break;
                out.write(buffer, 0, bytesRead);
            }
            // Both streams are left open. The caller owns and closes them.
            out.flush();   
        }catch(IOException | IllegalStateException e) {
            JCEUtil.setErrorcode("60013");
            throw new PKCS7Exception("(EldeLor) EnvelopedDataGenerator : merge Error    " + e.toString());
        }
    }
    
    /**
     * Returns null before generate has run. Each call to generate replaces it with a new random
     * key.
     */
    public Key getKey() {
        return secretKey;
    }
    
    public IvParameterSpec getParameter() {
        return iv;
    }
    
    /**
     * Both switches accept only DES, SEED, DESEDE and ARIA. Key and IV sizes follow each cipher's
     * key and block size: DESEDE takes a 24-byte key and an 8-byte IV, while SEED and ARIA take 16
     * bytes of each.
     */
    private void init() throws PKCS7Exception {
        SecureRandom random = null;

        try {
            int keyLen = 0;
            int ivLen = 0;
            if (algo.equals("DES")) {
                keyLen = 8;
                ivLen = 8;
            }else if(algo.equals("SEED")) {
                keyLen = 16;
                ivLen = 16;
            }else if( algo.equals("DESEDE")) {
                keyLen = 24;
                ivLen = 8;
            }else if( algo.equals("ARIA")) {
                keyLen = 16;
                ivLen = 16;
            }else {
                // Error code 60004 is set before throwing, so the catch below keeps it instead of
                // overwriting it with 60013.
                JCEUtil.setErrorcode("60004");
                throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined, " + algo);
            }
            byte[] key = new byte[keyLen];
            byte[] ivBytes = new byte[ivLen];

            // A new key and IV are drawn on every call, so repeating generate yields a different
            // key each time.
            random = new SecureRandom();
            random.nextBytes(key);
            random.nextBytes(ivBytes);
            this.secretKey = new SecretKeySpec(key, algo);
            this.iv = new IvParameterSpec(ivBytes);
            byte[] encodedKey = key;
            
            X509CertificateObject[] x509 = new X509CertificateObject[certRecipient.size()];
            for( int i = 0; i < certRecipient.size(); i++) {
                x509[i] =(X509CertificateObject) certRecipient.get(i);
            }
            
            ASN1EncodableVector recipientInfoVector = new ASN1EncodableVector();
            for( int i = 0; i < x509.length; i++) {
                // Each recipient is identified by the issuer DN and serial number of its
                // certificate. This lets a recipient find its entry by matching its own
                // certificate.
                IssuerAndSerialNumber    issuerAndSerialNumber = new IssuerAndSerialNumber(x509[i].getIssuerDnName(), x509[i].getSerialNumber()); 

                RecipientIdentifier          recipId = new RecipientIdentifier(issuerAndSerialNumber);
                AlgorithmIdentifier          keyEncAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERSequence());
                Cipher cipher = Cipher.getInstance("RSA","Eldelor" );
                cipher.init(Cipher.ENCRYPT_MODE, x509[i].getPublicKey() );
                // The raw content key bytes are RSA-encrypted separately under each recipient's
                // public key. With no recipients, the set stays empty but the content is still
                // encrypted.
                byte[] enKeys = cipher.doFinal(encodedKey);
                DEROctetString          encryptedKey = new DEROctetString(enKeys);
                KeyTransRecipientInfo transInfo = new KeyTransRecipientInfo(recipId, keyEncAlg, encryptedKey);
                RecipientInfo recipientInfo = new RecipientInfo(transInfo);
                recipientInfoVector.add(recipientInfo);
            }
            recipientInfos = new BERSet(recipientInfoVector);
            
            // PKCS5 padding always adds 1 to a full block of bytes. With SEED, 100 bytes of
            // plaintext become 112 and 96 bytes also become 112, so the ciphertext is longer than
            // the input.
            this.contentCipher = Cipher.getInstance(algo + "/CBC/PKCS5Padding","Eldelor" );
            this.contentCipher.init(Cipher.ENCRYPT_MODE, secretKey, this.iv);
            
            // The IV is carried as the OCTET STRING parameter of the CBC algorithm identifier,
            // which is how a recipient recovers it for decryption.
            if( algo.equals("DES")) {
                contentEncryptionAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, new DEROctetString(ivBytes));
            }else if(algo.equals("SEED")) {
                contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.seedCBC, new DEROctetString(ivBytes));
            }else if( algo.equals("DESEDE")) {
                contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(ivBytes));
            }else if( algo.equals("ARIA")) {
                contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.ariaCBC, new DEROctetString(ivBytes));
            }else {
                JCEUtil.setErrorcode("60004");
                throw new OIDNotFoundException("(EldeLor) envelopedData's cipherAlgorithm is not defined, " + algo);
            }
            
            return ;
        }catch(Exception e) {
            // Any failure without an earlier code is tagged 60013. Codes already set, such as
            // 60004, are preserved.
            if( JCEUtil.getErrorcode() == 0 ) {
                JCEUtil.setErrorcode("60013");
            }
            throw new PKCS7Exception("(EldeLor) PKCS7 : envelopedData's generate Error    " + e.toString());
        }
        
    }
    
    /**
     * Plaintext is pulled through the cipher as it is read. The padded final block is emitted only
     * when message reaches end of stream.
     */
    protected void toBlockCipher(InputStream message, OutputStream out)
    throws IOException
{
    byte[] buffer     = new byte[2048];
    
    CipherInputStream cipherStream = null ;
    try {
        cipherStream = new CipherInputStream(message, this.contentCipher);
        
        while(true ) {
            int bytesRead = cipherStream.read(buffer);
            if( bytesRead == -1 ) break;
            out.write(buffer, 0, bytesRead);
        }
        out.flush();   
    }finally {
        // Closing the CipherInputStream also closes message. out stays open for the caller.
        streamClose(cipherStream);
    }
}
    
    /**
     * Ignores null and objects that are neither stream type. Exceptions thrown by close are
     * swallowed.
     */
    public void streamClose(Object obj) {
        try {
            if( obj != null ) {
                if( obj instanceof InputStream) ((InputStream)obj).close();
                else if( obj instanceof OutputStream)((OutputStream)obj).close();
            }
        }catch(Exception e) {}
    }
    
}
