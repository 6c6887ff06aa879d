/*
 * Builds and reads PKCS #7 / CMS ContentInfo messages of the Data, EnvelopedData, SignedData and
 * signed-and-enveloped types. Bouncy Castle ASN.1 classes do the encoding, and JCE Cipher,
 * Signature and CertificateFactory objects do the symmetric and public-key work. The private-key
 * steps, signing and session-key decryption, do not use a Java key: they go through the bio
 * framework instance, which is configured from a BioCertInfo before each call. Each generator
 * pairs with a reader reached through verifyPKCS7: envelopedData with decyptContent, signedData
 * with processSignedData, and signedAndEnvelopedData with processSignedAndEnvelopedData. Failures
 * record a code through JCEUtil, and the catch blocks report them as PKCS7Exception.
 */
package eldelor.jce.provider.pkcs;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.OriginatorInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.eldelor.asn1.cms.SignedAndEnveloped;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import com.eldelor.util.x500.DN;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.go.g2b.SecureFrameworkBioUsr.G2BSecureFrameworkBioUsr;

import eldelor.jce.provider.x509.X509CertificateObject;
import eldelor.jce.util.Base64;
import eldelor.jce.util.BioCertInfo;
import eldelor.jce.util.BioSignUtil;
import eldelor.jce.util.JCEUtil;

/**
 * Every method is static and works only on its arguments and JCEUtil's error-code store, so none
 * of them needs an instance.
 */
public class PKCS7Bio 
{
	ArrayList<Certificate> cert;
	
    static final ASN1ObjectIdentifier DEFAULT_ALGORITHM_OID = PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC;
    static final ASN1ObjectIdentifier DESEDE		= PKCSObjectIdentifiers.des_EDE3_CBC;	
    
    static final ASN1ObjectIdentifier ARIA	        = KISAObjectIdentifiers.ariaCBC;    
    static final ASN1ObjectIdentifier SEED1			= KISAObjectIdentifiers.seedCBCWithSHA1;
    
    /**
     * These content-type OIDs are compared with ContentInfo.getContentType() when verifyPKCS7 and
     * getCertsForPKCS7 dispatch, and the generators write them as the outer type of the messages
     * they build.
     */
    public static final ASN1ObjectIdentifier DATA					= CMSObjectIdentifiers.data;
    public static final ASN1ObjectIdentifier ENCRYPTED_DATA			= CMSObjectIdentifiers.encryptedData;
    public static final ASN1ObjectIdentifier ENVELOPED_DATA			= CMSObjectIdentifiers.envelopedData;
    public static final ASN1ObjectIdentifier SIGNED_DATA			= CMSObjectIdentifiers.signedData;
	public static final ASN1ObjectIdentifier SIGNEDANDENVELOPED_DATA = CMSObjectIdentifiers.signedAndEnvelopedData;
   
    public static final String Data					= "Data";
	public static final String EncryptedData		= "EncryptedData";
	public static final String EnvelopedData_2		= "EnvelopedData";
	public static final String SignedData_2			= "SignedData";
	public static final String SignedAndEnvelopedData = "SignedAndEnvelopedData";
	
	public static String Key = null;
	public static String Iv = null;
	
	/**
	 * Decodes one ContentInfo from the stream and returns the payload it recovers: the raw octets
	 * for Data, the decrypted content for EnvelopedData, the verified content for SignedData, and
	 * the decrypted and verified content for signed-and-enveloped messages. userCert chooses the
	 * recipient entry, and bioInfo supplies the bio parameters for session-key decryption. Only
	 * the first top-level ASN.1 object is read, so any bytes after it stay unread.
	 */
	public static byte[] verifyPKCS7(InputStream input, Certificate userCert, PrivateKey privateKey, char[] password, BioCertInfo bioInfo) throws PKCS7Exception
	{
		byte[] result = null;
		if(input == null)
		{
			// This check is outside the try, so the PKCS7Exception reaches the caller unchanged
			// and carries the code set here.
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) verifyPKCS7's input value is null");
		}
		ASN1ObjectIdentifier type = null; 
		DEREncodable content = null;
		try
		{
			// A decode failure here is rethrown without setting any error code, unlike the
			// failures in the dispatch below.
			ASN1InputStream instream = new ASN1InputStream(input);
			ContentInfo contentInfo = ContentInfo.getInstance(instream.readObject());
			type = contentInfo.getContentType();
			content = contentInfo.getContent();
		}
		catch (IOException ex1)
		{
			throw new PKCS7Exception("(EldeLor) verifyPKCS7 : ContentInfo decode error "+ex1.toString());
		}
		// The catch at the end of this method catches every failure in the dispatch and rewraps it
		// as PKCS7Exception, including the OIDNotFoundException that the unknown-type branch
		// throws.
		try
		{
			if (type.equals(DATA))
			{
				result = processData(content);			
			}
			else if(type.equals(ENVELOPED_DATA))
			{
				result = processEnvelopedData(content, userCert, bioInfo);
			}
			else if(type.equals(SIGNED_DATA))
			{
				result = processSignedData(content);
			}
			else if(type.equals(SIGNEDANDENVELOPED_DATA))
			{
				result = processSignedAndEnvelopedData(content, userCert, privateKey, bioInfo);
			}
			else
			{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) verifyPKCS7's data type is error" +type.toString()); 
			}
			return result;
		}
		catch(Exception e)
		{
			// A nonzero code set by a deeper step is kept, for example the code the unknown-type
			// branch writes just before it throws. The generic code is written only when
			// getErrorcode returns 0.
			if(JCEUtil.getErrorcode() == 0)
				JCEUtil.setErrorcode("60012");		
			KCaseLogging.print(e);
			throw new PKCS7Exception("(EldeLor) PKCS7 : verifyPKCS7's Verify Error    "+ e.toString());
		}
	}
	
    /**
     * Returns the certificates carried in a SignedData or signed-and-enveloped message. They are
     * re-parsed through CertificateFactory, so callers get provider Certificate objects and not
     * ASN.1 structures. Any failure, including a null stream, ends as PKCS7Exception.
     */
    public static Certificate[] getCertsForPKCS7(InputStream inputPKCS7) throws PKCS7Exception
    {
    	try
    	{
    		if(inputPKCS7 == null)
    		{
    			JCEUtil.setErrorcode("20007");
    			throw new PKCS7Exception("(EldeLor) getCertsForPKCS7's input value is null");
    		}
    		
    		ASN1InputStream instream = new ASN1InputStream(inputPKCS7);
    		ContentInfo  contentInfo = ContentInfo.getInstance(instream.readObject());
			ASN1ObjectIdentifier	type = contentInfo.getContentType();
			DEREncodable contents = contentInfo.getContent();
	    	X509CertificateStructure[] userCert = null;
	    	// For SignedData the array is sized from the certificate set, so each entry in the set
	    	// yields one Certificate, in the order the set enumerates them.
	    	if(type.equals(SIGNED_DATA))
	    	{
	    		ASN1Set certlist = SignedData.getInstance(contents).getCertificates();
    			Enumeration enu = certlist.getObjects();
    			userCert = new X509CertificateStructure[certlist.size()];
    			int count=0;
    			while(enu.hasMoreElements())
    			{
    				DEREncodable deren = (DEREncodable)enu.nextElement();
    				userCert[count++] = X509CertificateStructure.getInstance(deren);
    			}	    		
    		}
	    	else if(type.equals(SIGNEDANDENVELOPED_DATA))
	    	{
	    		// The signed-and-enveloped structure has a single certificate field, so on this
	    		// path the result always has exactly one element.
	    		userCert = new X509CertificateStructure[1];
	    		DEREncodable deren = SignedAndEnveloped.getInstance(contents).getCertificate();
	    		userCert[0] = X509CertificateStructure.getInstance(deren);
	    	}
	    	// Any other content type reaches this line with userCert still null, so reading its
	    	// length throws, and the catch below reports that.
	    	Certificate[] x509Cert = new Certificate[userCert.length]; 
	    	// The certificate factory comes from the provider named in the call. Each structure is
	    	// re-encoded and parsed again, so a certificate the factory rejects fails the whole
	    	// call.
	    	CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
	    	
	    	for(int i = 0; i < userCert.length; i++)
	    	{
	    		x509Cert[i] = cf.generateCertificate(new ByteArrayInputStream(userCert[i].getEncoded()));
	    	}
	    	return x509Cert;
    	}catch(Exception e)
    	{
    		KCaseLogging.print(e);
    		if(JCEUtil.getErrorcode() == 0)
    			JCEUtil.setErrorcode("60012");
    		throw new PKCS7Exception("(EldeLor) PKCS7 : getCertsForPKCS7's certificate get error "+ e.toString());
    	}
    }
    
    /**
     * Returns the encapsulated content octets of a SignedData message without checking any
     * signature, and rejects every other content type. No error code is set on any failure path in
     * this method.
     */
    public static byte[] getSignedMessageForPKCS7(InputStream inputPKCS7) throws PKCS7Exception
    {
    	try
    	{
			ASN1InputStream instream = new ASN1InputStream(inputPKCS7);
			ContentInfo  contentInfo = ContentInfo.getInstance(instream.readObject());
			ASN1ObjectIdentifier	type = contentInfo.getContentType();
			DEREncodable	content = contentInfo.getContent();	
			if(!type.equals(SIGNED_DATA))
			{
				throw new PKCS7Exception("(EldeLor) getSignedMessageForPKCS7's  error: Unsupported cms type : "+type);
			}
			SignedData	cmsData = SignedData.getInstance(content);		
			DEREncodable derconent = cmsData.getEncapContentInfo().getContent();		
			return ASN1OctetString.getInstance(derconent).getOctets();	
    	}
    	catch(Exception e)
    	{
    		throw new PKCS7Exception("(EldeLor) getSignedMessageForPKCS7's get error "+e.toString());
    	}
    }

	/**
	 * Builds an EnvelopedData message. One fresh random session key encrypts message in CBC mode,
	 * and that key is RSA-encrypted once for each recipient certificate. Each recipient is named
	 * by issuer and serial number, which decyptContent compares with the reader's certificate. An
	 * empty otherCert array passes the null check and produces an empty recipient set. The method
	 * returns the DER-encoded ContentInfo.
	 */
	public static byte[] envelopedData(byte[] message, Certificate[] otherCert, String CipherAlgorithm) throws PKCS7Exception
    { 
        if(message == null)
        {	
        	JCEUtil.setErrorcode("20007");
            throw new PKCS7Exception("(EldeLor) envelopedData's input value is null");
        }
        if(otherCert == null)
        {	
        	JCEUtil.setErrorcode("20007");
            throw new PKCS7Exception("(EldeLor) envelopedData's Certificate value is null");
        }
        if(CipherAlgorithm == null)
        {	
        	JCEUtil.setErrorcode("20007");
            throw new PKCS7Exception("(EldeLor) envelopedData's CipherAlgorithm value is null");
        }
        
        try
        {
        	int keyLen = 0;
        	int ivLen = 0;
        	// Key and IV sizes in bytes for each name: DES 8/8, SEED 16/16, DESEDE 24/8, ARIA
        	// 16/16. Names are matched case-sensitively, and an unknown name is rejected here
        	// before any key is generated.
        	if(CipherAlgorithm.equals("DES")){
        		keyLen = 8;
        		ivLen = 8;
        	}
        	else if(CipherAlgorithm.equals("SEED")){
        		keyLen = 16;
        		ivLen = 16;
        	}
        	else if(CipherAlgorithm.equals("DESEDE")){
        		keyLen = 24;
        		ivLen = 8;
        	}
        	else if(CipherAlgorithm.equals("ARIA")){
        		keyLen = 16;
        		ivLen = 16;
        	}
        	else{
        		JCEUtil.setErrorcode("60004");
        		throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined " + CipherAlgorithm);
        	}   
            byte[] keyBytes = new byte[keyLen];
            byte[] ivBytes = new byte[ivLen];        
       	 	// Each call draws a new key and IV from SecureRandom.
       	 	SecureRandom random = new SecureRandom();
            random.nextBytes(keyBytes);	
            random.nextBytes(ivBytes);
        
            X509CertificateObject[] x509Cert = new X509CertificateObject[otherCert.length];
            for(int i=0; i < otherCert.length; i++)
            {
            	// Each certificate must be an X509CertificateObject. Any other Certificate
            	// implementation throws ClassCastException, which the catch reports with the
            	// generic code.
            	x509Cert[i] = (X509CertificateObject)otherCert[i];
            }         
            ASN1EncodableVector recipientVector = new ASN1EncodableVector();
            for(int i=0; i < x509Cert.length; i++)
            {                
	            // Each recipient entry holds the certificate's issuer name and serial,
	            // rsaEncryption as the key algorithm, and the session key encrypted under that
	            // certificate's public key.
	            IssuerAndSerialNumber issuerAndSerial= new IssuerAndSerialNumber(x509Cert[i].getIssuerDnName(), x509Cert[i].getSerialNumber());
	            RecipientIdentifier rid = new RecipientIdentifier(issuerAndSerial);	            
	            AlgorithmIdentifier keyAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
	            	         
	            Cipher cipher = Cipher.getInstance("RSA", "Eldelor");
	            cipher.init(Cipher.ENCRYPT_MODE, x509Cert[i].getPublicKey());
	            byte[] enKeys = cipher.doFinal(keyBytes);
	            DEROctetString encryptedKey = new DEROctetString(enKeys);
	            KeyTransRecipientInfo keyTransRecip = new KeyTransRecipientInfo(rid, keyAlgorithm, encryptedKey);
                RecipientInfo recipientInfo = new RecipientInfo(keyTransRecip);
	            recipientVector.add(recipientInfo);
	        }
            // The recipient entries go into a BER set in the same order as otherCert.
            ASN1Set recipientInfos = new BERSet(recipientVector);
            
            // The same SecretKeySpec algorithm name is used for the key and as the first part of
            // the transformation string, so the name must be one the provider accepts in both
            // places.
            SecretKey  secretKey = new SecretKeySpec(keyBytes, CipherAlgorithm);
            // PKCS5 padding always adds between 1 and one block of bytes. For example, a 20-byte
            // message becomes 24 bytes under DES or DESEDE (8-byte blocks) and 32 bytes under SEED
            // or ARIA (16-byte blocks).
            Cipher cipher2 = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding", "Eldelor");        
    		cipher2.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
    		byte[] encryptedBytes = cipher2.doFinal(message);
    		AlgorithmIdentifier contentEncryptionAlgorithm = null;
    		
    		// The IV is stored as an OCTET STRING parameter of the content-encryption
    		// AlgorithmIdentifier, and decyptContent reads it back from there. These four OIDs
    		// must therefore match the ones its cipher switch recognises.
    		if(CipherAlgorithm.equals("DES"))
        	{
        		contentEncryptionAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, new DEROctetString(ivBytes));        
        	}
    		else if(CipherAlgorithm.equals("SEED"))
        	{
    			contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.seedCBC, new DEROctetString(ivBytes));        
        	}
    		else if(CipherAlgorithm.equals("DESEDE"))
        	{
    			contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(ivBytes));        
        	}
    		else if(CipherAlgorithm.equals("ARIA"))
        	{
    			contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.ariaCBC, new DEROctetString(ivBytes));        
        	}
    		else
    		{
        		JCEUtil.setErrorcode("60004");
        		throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined, "+CipherAlgorithm);
        	}
            
            // The inner content type is Data. There is no originator info and no unprotected
            // attribute set, and the outer ContentInfo is tagged ENVELOPED_DATA and DER encoded.
            EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(DATA, contentEncryptionAlgorithm,   new DEROctetString(encryptedBytes));
            EnvelopedData envelopedData = new EnvelopedData((OriginatorInfo)null, recipientInfos, encryptedContentInfo, (ASN1Set)null);      
            ContentInfo   contentInfo = new ContentInfo(ENVELOPED_DATA, envelopedData);
            return contentInfo.getDEREncoded();         
        } 
        catch(Exception e)
        {
        	// The unknown-algorithm branch sets its own code before throwing, so this line keeps
        	// that code and writes the generic one only when the store still reads 0.
        	if(JCEUtil.getErrorcode() == 0)
        		JCEUtil.setErrorcode("60013");
        	throw new PKCS7Exception("(EldeLor) PKCS7 : envelopedData's generate Error "+ e.toString());
        }
    }

    /**
     * Builds a SignedData message with one signer. The signature value comes from the bio
     * framework, not from a Java private key. message is signed and is also embedded as the
     * encapsulated Data content. signCert must be an X509CertificateObject, and it becomes the
     * only certificate in the set.
     */
    public static byte[] signedData(byte[] message, Certificate signCert, String MDAlgorithm, BioCertInfo bioInfo, boolean isMessage) throws PKCS7Exception {
        try {
            if (message == null) {
                JCEUtil.setErrorcode("20007");
                throw new PKCS7Exception("(EldeLor) signedData's input is null");
            }
            if (MDAlgorithm == null) {
                JCEUtil.setErrorcode("20007");
                throw new PKCS7Exception("(EldeLor) signedData's MDAlgoirthm is null");
            }

            X509CertificateObject x509Cert = (X509CertificateObject) signCert;

            String sigAlg = "RSA";

            Signature signer = null;
            

            AlgorithmIdentifier digestAlgIdentifier = null;
            AlgorithmIdentifier sigAlgIdentifier = null;
            // Digest names are matched case-sensitively here, so "sha1" is rejected, while
            // signedAndEnvelopedData ignores case. Each branch sets both the digest and the
            // signature AlgorithmIdentifier that the SignerInfo records.
            if (MDAlgorithm.equals("MD5")) {
                digestAlgIdentifier = new AlgorithmIdentifier(
                        PKCSObjectIdentifiers.md5);
                sigAlgIdentifier = new AlgorithmIdentifier(
                        PKCSObjectIdentifiers.md5WithRSAEncryption);
                
                signer = Signature.getInstance("MD5WITHRSA", "Eldelor");
            } else if (MDAlgorithm.equals("SHA1")) {
                digestAlgIdentifier = new AlgorithmIdentifier(
                        OIWObjectIdentifiers.idSHA1);

                if (sigAlg.equals("RSA")) {
                    sigAlgIdentifier = new AlgorithmIdentifier(
                            PKCSObjectIdentifiers.sha1WithRSAEncryption);
                    signer = Signature.getInstance("SHA1WITHRSA", "Eldelor");
                } else if (sigAlg.equals("KCDSA")) {
                    sigAlgIdentifier = new AlgorithmIdentifier(
                            KISAObjectIdentifiers.kcdsaWithHAS160);
                    signer = Signature.getInstance("KCDSAWITHHAS160", "Eldelor");
                }
            } else if (MDAlgorithm.equals("SHA256")) {
                digestAlgIdentifier = new AlgorithmIdentifier(
                        NISTObjectIdentifiers.id_sha256);

                if (sigAlg.equals("RSA")) {
                    sigAlgIdentifier = new AlgorithmIdentifier(
                            PKCSObjectIdentifiers.sha256WithRSAEncryption);

                    signer = Signature.getInstance("SHA256WITHRSA", "Eldelor");
                } 
                else if (sigAlg.equals("KCDSA")) {
                    sigAlgIdentifier = new AlgorithmIdentifier(
                            KISAObjectIdentifiers.kcdsa1);

                    signer = Signature.getInstance("SHA256WithKCDSA", "Eldelor");
                }
            } else {
                JCEUtil.setErrorcode("60003");
                throw new OIDNotFoundException(
                        "(EldeLor) signedData's MD algorithm is not defined : "
                                + MDAlgorithm);
            }
            
            // The bio signer gets the result of BioSignUtil.getBioHashData for the message and the
            // digest name, not the message itself.
            byte[] inputData = BioSignUtil.getBioHashData(message, MDAlgorithm);

  			byte[] signedValue = null;
  			// The user ID is set from the channel ID on the instance that getInstance returns,
  			// before the sign call. The sign call takes the division and the signing certificate
  			// index from bioInfo. A null bioInfo throws here, and the catch below reports it.
  			G2BSecureFrameworkBioUsr bio = G2BSecureFrameworkBioUsr.getInstance();
  			bio.FWKUSR_BioSetUserID(bioInfo.getBioChannelID());
  			signedValue = bio.FWKUSR_BioGetSign(bioInfo.getBioDivision(), bioInfo.getBioCertIndex(), null, inputData, 256);

  			// On a null result FWKUSR_BioCloseOut is called first, and the framework's own error
  			// code is put into the message. The exception then passes through the catch below.
  			if (signedValue == null) {  
    			bio.FWKUSR_BioCloseOut();
    			throw new PKCS7Exception("(EldeLor) PKCS7 : FWKUSR_BioGetSign Failed [" + bio.FWKUSR_BioGetErrorCode() + "]");
  			}

            IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(x509Cert.getIssuerDnName(), x509Cert.getSerialNumber());
            SignerIdentifier sid = new SignerIdentifier(issuerAndSerial);
            // Both attribute sets are passed as null, so the signature covers the hashed message
            // directly. processSignedData then takes its path with no attributes and verifies
            // against the encapsulated content octets.
            SignerInfo sInfo = new SignerInfo(sid, digestAlgIdentifier, null,
                    sigAlgIdentifier, new DEROctetString(signedValue), null);
            ASN1EncodableVector signerVector = new ASN1EncodableVector();
            signerVector.add(sInfo);
            ASN1Set signerInfos = new BERSet(signerVector);

            // The message is embedded unencrypted as Data content, which is what
            // getSignedMessageForPKCS7 later returns.
            ContentInfo encapInfo = new ContentInfo(DATA, new DEROctetString(message));

            ASN1EncodableVector certificateVector = new ASN1EncodableVector();
            certificateVector.add(x509Cert.getCertificate());
            ASN1Set certificateSet = new BERSet(certificateVector);
            // The digest-algorithm set holds only the one digest used, and no CRLs are included.
            SignedData signedData = new SignedData(new BERSet(
                    digestAlgIdentifier), encapInfo, certificateSet, null,
                    signerInfos);
            ContentInfo contentInfo = new ContentInfo(SIGNED_DATA, signedData);

            return contentInfo.getDEREncoded();
        } catch (Exception e) {
            KCaseLogging.print(e);
            if (JCEUtil.getErrorcode() == 0)
                JCEUtil.setErrorcode("60013");
            throw new PKCS7Exception("(EldeLor) PKCS7 : signedData type generate error "+ e.toString());
        }
        
    }
	

	/**
	 * Builds a signed-and-enveloped message from a signature value the caller has already
	 * computed. The message and signedValue are both encrypted under one random session key, and
	 * that key is RSA-encrypted for each recipient. The null and algorithm checks run outside the
	 * try, so an unknown cipher name reaches the caller as OIDNotFoundException, not
	 * PKCS7Exception. The method returns the DER-encoded ContentInfo tagged
	 * SIGNEDANDENVELOPED_DATA.
	 */
	public static byte[] signedAndEnvelopedData(byte[] message, Certificate subjectCertForSign, byte[] signedValue, Certificate[] otherCert, String CipherAlgorithm, String MDAlgorithm) throws PKCS7Exception, Exception 
	{	
        if(message == null)
        {	
        	JCEUtil.setErrorcode("20007");
            throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's input value is null");
        }

        if(subjectCertForSign == null)
        {	
        	JCEUtil.setErrorcode("20007");
            throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Sender certificate is null");
        }
        
        if(otherCert == null)
        {	
        	JCEUtil.setErrorcode("20007");
            throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Recipient certificate is null");
        }
        
        if(CipherAlgorithm == null)
        {	
        	JCEUtil.setErrorcode("20007");
            throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Cipher Algorithm value is null");
        }
        if(MDAlgorithm == null)
        {	
        	JCEUtil.setErrorcode("20007");
            throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's MD Algorithm value is null");
        }
        
    	int keyLen = 0;
    	int ivLen = 0;
    	// The size table is the same as in envelopedData: DES 8/8, SEED 16/16, DESEDE 24/8, ARIA
    	// 16/16 bytes of key and IV.
    	if(CipherAlgorithm.equals("DES"))
    	{
    		keyLen = 8;
    		ivLen = 8;
    	}
    	else if(CipherAlgorithm.equals("SEED"))
    	{
    		keyLen = 16;
    		ivLen = 16;
    	}
    	else if(CipherAlgorithm.equals("DESEDE"))
    	{
    		keyLen = 24;
    		ivLen = 8;
    	}
    	else if(CipherAlgorithm.equals("ARIA"))
    	{
    		keyLen = 16;
    		ivLen = 16;
    	}
    	else
    	{
    		JCEUtil.setErrorcode("60004");
    		throw new OIDNotFoundException("(EldeLor) signedAndEnvelopedData : Cipher Algorithm is not defined : "+CipherAlgorithm);
    	}   
    	try
    	{
    		byte[] keyBytes = new byte[keyLen];        
    		byte[] ivBytes = new byte[ivLen];
    		
    		SecureRandom random = new SecureRandom();
    		random.nextBytes(keyBytes);	
    		// fixed IV
    		ivBytes = Arrays.copyOf("0123456789012345".getBytes(), ivLen);
    		// Arrays.copyOf keeps the first ivLen bytes of the constant: 8 for DES and DESEDE, 16
    		// for SEED and ARIA. It replaces the array allocated just above, and the IV is still
    		// written into the AlgorithmIdentifier below for the reader to use.
    		X509CertificateObject[] x509Cert = new X509CertificateObject[otherCert.length];
    		
    		for(int i=0; i < otherCert.length; i++)
    		{
    			x509Cert[i] = (X509CertificateObject)otherCert[i];
    		}         
    		// The recipient loop matches envelopedData's. Issuer and serial identify each
    		// certificate, and the session key is RSA-encrypted under its public key.
    		ASN1EncodableVector recipientVector = new ASN1EncodableVector();
    		for(int i=0; i < x509Cert.length; i++)
    		{                
    			IssuerAndSerialNumber issuerAndSerial= new IssuerAndSerialNumber(x509Cert[i].getIssuerDnName(), x509Cert[i].getSerialNumber());
    			RecipientIdentifier rid = new RecipientIdentifier(issuerAndSerial);	            
    			AlgorithmIdentifier keyAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
    			Cipher cipher = Cipher.getInstance("RSA", "Eldelor");
    			cipher.init(Cipher.ENCRYPT_MODE, x509Cert[i].getPublicKey());
    			byte[] enKeys = cipher.doFinal(keyBytes);
    			DEROctetString encryptedKey = new DEROctetString(enKeys);
    			KeyTransRecipientInfo keyTransRecip = new KeyTransRecipientInfo(rid, keyAlgorithm, encryptedKey);
    			RecipientInfo recipientInfo = new RecipientInfo(keyTransRecip);
    			recipientVector.add(recipientInfo);
    		}	         		
    		
    		ASN1Set recipientInfos = new BERSet(recipientVector);
    		SecretKey  secretKey = new SecretKeySpec(keyBytes, CipherAlgorithm);
    		
    		// The content is encrypted with CBC and PKCS5 padding, so the ciphertext length is
    		// rounded up to the next whole block, as in envelopedData.
    		Cipher cipher1 = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding", "Eldelor");        
    		cipher1.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
    		byte[] encryptedBytes = cipher1.doFinal(message);
    		AlgorithmIdentifier  contentEncryptionAlgorithm = null;
    		
    		if(CipherAlgorithm.equals("DES"))
    		{
    			contentEncryptionAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, new DEROctetString(ivBytes));        
    		}
    		else if(CipherAlgorithm.equals("SEED"))
    		{
    			contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.seedCBC, new DEROctetString(ivBytes));        
    		}
    		else if(CipherAlgorithm.equals("DESEDE"))
    		{
    			contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(ivBytes));        
    		}
    		else if(CipherAlgorithm.equals("ARIA"))
    		{
    			contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.ariaCBC, new DEROctetString(ivBytes));        
    		}
    		else
    		{
    			JCEUtil.setErrorcode("60004");
    			throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined, "+CipherAlgorithm);
    		}
    		
    		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(DATA, contentEncryptionAlgorithm,   new DEROctetString(encryptedBytes));
    		
    		AlgorithmIdentifier		digestAlgIdentifier = null;
    		AlgorithmIdentifier		sigAlgIdentifier = null;
    		
    		// Digest names are matched ignoring case here, so "sha256" and "SHA256" select the
    		// same identifiers. These identifiers only describe signedValue, since nothing here
    		// computes a digest, and processSignedAndEnvelopedData uses them to choose its
    		// Signature.
    		if(MDAlgorithm.equalsIgnoreCase("MD5"))
    		{
				digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5);
				sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5WithRSAEncryption);
    		}
    		else if(MDAlgorithm.equalsIgnoreCase("SHA1"))
    		{
				digestAlgIdentifier = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
				sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption);
    		}
    		else if(MDAlgorithm.equalsIgnoreCase("SHA256"))
    		{
				digestAlgIdentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
				sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
    		}
    		else
    		{
    			JCEUtil.setErrorcode("60003");
    			throw new OIDNotFoundException("(EldeLor) signedData's MD algorithm is not defined : "+MDAlgorithm);
    		}
    		
    		
    		// A second cipher with the same key and IV encrypts the signature value apart from the
    		// content. The reader can therefore decrypt it alone by re-initialising its content
    		// cipher with the same key and IV.
    		Cipher cipher2 = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding", "Eldelor");	
    		cipher2.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));	
    		byte[] encryptedSigendValue = cipher2.doFinal(signedValue);
    		// The signer identifier is built from the certificate structure's issuer and serial.
    		// The same structure becomes the single certificate field that getCertsForPKCS7 and
    		// the reader take back out.
    		X509CertificateStructure userCert = ((X509CertificateObject)subjectCertForSign).getCertificate();   	
    		IssuerAndSerialNumber	issuerAndSerial = new IssuerAndSerialNumber(userCert.getIssuer(), userCert.getSerialNumber().getValue());
    		SignerIdentifier sid = new SignerIdentifier(issuerAndSerial); 
    		// No authenticated attributes are set. This sends the reader down the branch that
    		// decrypts the signature value and verifies it over the decrypted content.
    		SignerInfo sInfo = new SignerInfo(sid, digestAlgIdentifier, null, sigAlgIdentifier, new DEROctetString(encryptedSigendValue), null);         
    		ASN1EncodableVector signerVector = new ASN1EncodableVector();
    		signerVector.add(sInfo);         
    		ASN1Set signerInfos = new BERSet(signerVector);
    		// The digest set holds only this signer's digest identifier, and the certificate set
    		// holds only the signer's certificate.
    		SignedAndEnveloped signedEnveloped = new SignedAndEnveloped(recipientInfos,new BERSet(digestAlgIdentifier), encryptedContentInfo, new BERSet(userCert), signerInfos);
    		ContentInfo contentInfo = new ContentInfo(SIGNEDANDENVELOPED_DATA, signedEnveloped);
    		return contentInfo.getDEREncoded();
    	}
    	catch(Exception e)
    	{
    		if(JCEUtil.getErrorcode() == 0)
    			JCEUtil.setErrorcode("60013");
    		throw new PKCS7Exception("(EldeLor) PKCS7 : signedAndEnvelopedData's Generate error "+ e.toString());
    	}
	}

	/**
	 * Returns the octets of a Data content, which must be an OCTET STRING. Anything else fails in
	 * getInstance and is rethrown with the generic code when no code was set before.
	 */
	private static byte[] processData(DEREncodable content) throws PKCS7Exception
    {
		try
		{
			if(content == null)
			{
				JCEUtil.setErrorcode("20007");
				throw new PKCS7Exception("(EldeLor) getData' input value is null");
			}
			ASN1OctetString octetString = ASN1OctetString.getInstance(content.getDERObject());
			return octetString.getOctets();
		}
		catch(Exception e)
		{
			KCaseLogging.print(e);
			if(JCEUtil.getErrorcode() == 0)
				JCEUtil.setErrorcode("60012");	
			
			throw new PKCS7Exception("(EldeLor) PKCS7 : Data get error "+ e.toString());
		}
	}

    /**
     * Both inputs are checked, and each null check sets its own code. Anything decyptContent
     * throws goes to verifyPKCS7's catch unchanged.
     */
    private static byte[] processEnvelopedData(DEREncodable content, 	Certificate subjectCertForKm, BioCertInfo bioInfo) throws PKCS7Exception, OIDNotFoundException, Exception{		
		
		if(content == null)
		{
	    	JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's input is null");
		}
		if(subjectCertForKm == null)
		{			     
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's Certificate is null");
		}
		return decyptContent(content, subjectCertForKm, bioInfo);
	}

	/**
	 * Recovers EnvelopedData content in four steps. It finds the recipient entry for
	 * recipient_cert, then has the bio framework RSA-decrypt that entry's session key using
	 * bioInfo's getIoKmCertIndex. It then removes the padding by hand, and finally decrypts the
	 * content with the cipher named by the content-encryption OID and the IV in its parameters.
	 */
	private static byte[] decyptContent(DEREncodable content, Certificate recipient_cert, BioCertInfo bioInfo) throws PKCS7Exception, OIDNotFoundException, Exception{
        EnvelopedData envelopedData = EnvelopedData.getInstance(ASN1Sequence.getInstance(content));	        
        ASN1Set  recipientInfos = envelopedData.getRecipientInfos();
        Enumeration enu = recipientInfos.getObjects();
        RecipientInfo recipientInfo = null;
        KeyTransRecipientInfo keyTransReciep = null;          
        boolean validrecip = false;
        // Tagged entries, which are the non-key-transport RecipientInfo choices, are skipped. An
        // untagged entry matches when its serial equals the certificate's and the certificate's
        // issuer DN string equals DN.getAltDN of the entry's name, ignoring case. The loop stops
        // at the first match.
        while(enu.hasMoreElements())
        {	            
            ASN1Encodable o = (ASN1Encodable)enu.nextElement();
            recipientInfo = RecipientInfo.getInstance(o);	
	        if(recipientInfo.isTagged()) {
		
	        }
	        else
	        {
		        keyTransReciep = (KeyTransRecipientInfo)recipientInfo.getInfo();  
	            IssuerAndSerialNumber issuerAndSerial = (IssuerAndSerialNumber)keyTransReciep.getRecipientIdentifier().getId();
	            RDN[] rdn = issuerAndSerial.getName().getRDNs();
	            X509CertificateObject x509Cert = (X509CertificateObject)recipient_cert;
	      
		        if(x509Cert.getSerialNumber().equals(issuerAndSerial.getSerialNumber().getValue()) && x509Cert.getIssuerDN().getName().equalsIgnoreCase(DN.getAltDN(rdn)))
		        {
			        validrecip = true;
			        break;
			    }
		    }			       
        }
        
	    // After a match, recipientInfo is the matched untagged entry. This check therefore fires
	    // only when nothing matched and the last entry examined was tagged; if nothing matched and
	    // the last entry was untagged, the Invalid Recepient error below is thrown instead. An
	    // empty set leaves recipientInfo null, so an exception is thrown before either check.
	    if(recipientInfo.isTagged())
		{	        
			throw new PKCS7Exception("(EldeLor) getEnvelopedData() : unsupported receipientInfo choice tag");
		}
	    if(!validrecip)	
		{
	        throw new PKCS7Exception("(EldeLor) getEnvelopedData() : Invalid Recepient");
    	}
       
		byte[] encryptedsessionKey = keyTransReciep.getEncryptedKey().getOctets();	
		if(encryptedsessionKey == null)
		{
			JCEUtil.setErrorcode("30034");
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's encryptedkey is null");
		}
        // This 16-byte placeholder is replaced by the unpadded key, whose length comes from the
        // decrypted block and not from this allocation.
        byte[]	decryptedKey = new byte[16];	  
        
        
        try{
    		String		rsaAlg = "RSA";
    		ASN1ObjectIdentifier rsaOid = keyTransReciep.getKeyEncryptionAlgorithm().getAlgorithm();
    		
    		if(rsaOid.equals(PKCSObjectIdentifiers.rsaEncryption))
    		{
    			rsaAlg = "RSA";
    		}
    		else if(rsaOid.equals(PKCSObjectIdentifiers.id_RSAES_OAEP))
    		{
    			rsaAlg = "RSA/ECB/OAEPPadding";
    		}
    		
    		// The private-key operation runs inside the bio framework. The user ID is set from the
    		// channel ID first, then FWKUSR_BioRSAPriDec decrypts with the division and
    		// getIoKmCertIndex from bioInfo. Its output still carries the encryption-block
    		// padding, which the next lines remove.
    		G2BSecureFrameworkBioUsr bio = G2BSecureFrameworkBioUsr.getInstance();
    		bio.FWKUSR_BioSetUserID(bioInfo.getBioChannelID());
    		byte[] paddedKey = bio.FWKUSR_BioRSAPriDec( bioInfo.getBioDivision(),  bioInfo.getIoKmCertIndex(),  null, encryptedsessionKey, encryptedsessionKey.length);

        
        	// The scan starts after the two header bytes and stops at the first zero separator,
        	// and the key is everything after that zero. For example, in a 256-byte block with 229
        	// padding bytes the zero sits at index 231, so the key is bytes 232 to 255: 24 bytes,
        	// as DESEDE needs. If no zero is found, the index runs past the end, and the catch
        	// reports a session-key error.
        	int sep = 2;
        	while(paddedKey[sep] != 0) sep++;	// 00 02 PS 00 SessionKey
        	decryptedKey = Arrays.copyOfRange(paddedKey, sep + 1, paddedKey.length);
			        		        	        	        
        } catch(Exception e) {
        	throw new PKCS7Exception("(EldeLor) getEnvelopedData's Sessionkey decrypt "+e.getMessage());
		}
		// The content-encryption algorithm comes from the message itself, so the recipient's
		// choice of cipher does not matter here.
		EncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();       
       
       
        AlgorithmIdentifier encrypAlg = encryptedContentInfo.getContentEncryptionAlgorithm();        
        ASN1ObjectIdentifier  encrypAlgOid = encrypAlg.getAlgorithm();

		Cipher cipher = null;
		SecretKey  secretKey = null;
		byte[] decryptedByte = null;
		byte[] ivBytes = null;
		// The OID chooses both the transformation and the key algorithm name for SecretKeySpec.
		// These are the same four OIDs that the generators write.
		try{
	        if(encrypAlgOid.equals(OIWObjectIdentifiers.desCBC))        	
	        {
	            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding", "Eldelor");	
	            secretKey = new SecretKeySpec(decryptedKey,"DES");
	            
	        }else if(encrypAlgOid.equals(KISAObjectIdentifiers.seedCBC))        	
	        {
	            cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Eldelor");	
	            secretKey = new SecretKeySpec(decryptedKey,"SEED");
	        }
	        else if(encrypAlgOid.equals(PKCSObjectIdentifiers.des_EDE3_CBC))        	
        	{
        		cipher = Cipher.getInstance("DESEDE/CBC/PKCS5Padding", "Eldelor");	
            	secretKey = new SecretKeySpec(decryptedKey,"DESEDE");
        	}
			else if(encrypAlgOid.equals(KISAObjectIdentifiers.ariaCBC))        	
        	{
        		cipher = Cipher.getInstance("ARIA/CBC/PKCS5Padding", "Eldelor");	
            	secretKey = new SecretKeySpec(decryptedKey,"ARIA");
        	}
        	else
        	{
        		JCEUtil.setErrorcode("60004");
	            throw new OIDNotFoundException("(EldeLor)getEnvelopedData's CipherAlgorithm is not exist" +encrypAlgOid.toString());
        	}              
            
            try
            {
            	// The IV comes from the OCTET STRING parameter written by the generators. If the
            	// parameters are missing or are not an octet string, the bytes of a constant
            	// string are used instead.
            	ivBytes = ASN1OctetString.getInstance(encrypAlg.getParameters()).getOctets();
            }
            catch(Exception e)
            {
	        	ivBytes = "0123456789012345".getBytes();
            }
	        
        	byte[] encryptedByte = encryptedContentInfo.getEncryptedContent().getOctets();	        
	        // Any failure in init or doFinal, including a padding error, is reported as a
	        // content-decryption error with no error code set.
	        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
	        decryptedByte = cipher.doFinal(encryptedByte);
	        return decryptedByte;
            
        }catch(Exception e)
        {
        	throw new PKCS7Exception("(EldeLor) getEnvelopedData's Decrypt encryptedcont "+e.getMessage());
        }
	}
    
	/**
	 * Verifies the first signer of a SignedData against the first certificate in the message and
	 * returns the content. With authenticated attributes, the signature is checked over their DER
	 * encoding, and then the messageDigest attribute is compared with a digest of the content.
	 * Without attributes, the signature is checked over the content octets directly.
	 */
	private static byte[] processSignedData(DEREncodable content) throws PKCS7Exception 
	{	
		ASN1Set			signedAttrs = null;
		boolean			isVerifySignedAttr = false;
		byte[] 			signedValues = null;
		byte[] 			originalValues = null;
		try 
		{
		    SignerInfo		signerInfo = null;
		    Certificate 	userCert = null;

			SignedData 	signedData = SignedData.getInstance(ASN1Sequence.getInstance(content));
		    AlgorithmIdentifier dInfo = null;
		    AlgorithmIdentifier sigAlgoIdent = null;
			Enumeration 	enu1 = signedData.getSignerInfos().getObjects();
			// Only the first SignerInfo is read; any further signers are neither parsed nor
			// verified.
			if(enu1 != null && enu1.hasMoreElements())
			{
				DEREncodable o = (DEREncodable)enu1.nextElement();
				signerInfo = SignerInfo.getInstance(o);
				sigAlgoIdent = signerInfo.getDigestEncryptionAlgorithm();
				signedValues = signerInfo.getEncryptedDigest().getOctets();
				signedAttrs = signerInfo.getAuthenticatedAttributes();
				
				dInfo = signerInfo.getDigestAlgorithm();
			}

			Enumeration enu2 = signedData.getCertificates().getObjects();
			// Only the first certificate is used, and only when it is a plain SEQUENCE. An entry
			// of any other form leaves userCert null, and the check below throws with its own
			// code.
			if(enu2 != null && enu2.hasMoreElements())
			{
    			DERObject obj = ((DEREncodable)enu2.nextElement()).getDERObject();
    			if(obj instanceof ASN1Sequence)
    			{
       			 	byte[] userCertByte = X509CertificateStructure.getInstance(obj).getEncoded();
					CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
					userCert = cf.generateCertificate(new ByteArrayInputStream(userCertByte));
				}
    		}
    		if(userCert == null)
    		{
    			JCEUtil.setErrorcode("60027");
				throw new CertException("(EldeLor) getSignedData's usercert is null"); 
    		}
			
			// When attributes exist, the signed bytes are their DER encoding and not the content.
			// If that encoding throws, the empty catch leaves originalValues null, and the null
			// check below rejects the message.
			if(signedAttrs != null) 
			{
				ByteArrayOutputStream baos = null;
				isVerifySignedAttr = true;
				    try
				    {
					    originalValues = signedAttrs.getDEREncoded();
				   	}catch(Exception ig)
				   	{
				   		}finally{
				   		try{
				   		if(baos !=null)
				   		baos.close();
				   		}
				   		catch(Exception ig){}
				   	}
			}
			else 
			{
				// Without attributes, the signed bytes are the encapsulated content octets, in the
				// form signedData writes them.
				if(signedData.getEncapContentInfo() != null)
				{
					DEREncodable d = signedData.getEncapContentInfo().getContent();
					originalValues = ASN1OctetString.getInstance(d).getOctets();				
				}
			}
			
			if(originalValues == null)
			{
				JCEUtil.setErrorcode("60026");
				throw new PKCS7Exception("(EldeLor) getSignedData's originalValues is null"); 
			}
			
			if(signedValues == null)
			{
				JCEUtil.setErrorcode("300015");
				throw new PKCS7Exception("(EldeLor) getSignedData's signedValues is null"); 
			}
			// The Signature is chosen from the digest and signature OIDs. mdAlg is derived from
			// the Signature's algorithm name and is used only in the fallback comparison. For
			// example, SHA1WITHRSA gives SHA1, MD5WITHRSA gives MD5, and SHA256WITHRSA or any
			// KCDSA name keeps the SHA256 default.
			Signature   signer = getSignClassForSignedData(dInfo, sigAlgoIdent);
		 	String mdAlg = "SHA256";
		   if(signer.getAlgorithm().startsWith("SHA1")||signer.getAlgorithm().indexOf("SHA1")>0)
		      	mdAlg = "SHA1";
		   else if(signer.getAlgorithm().startsWith("MD5"))
		      	mdAlg = "MD5";
			// initVerify with a Certificate takes that certificate's public key.
			signer.initVerify(userCert);
			signer.update(originalValues);
			boolean verifyResult = false;
			// Only an exception from verify starts the fallback. A plain false result goes
			// straight to the failure check below.
			try {
				verifyResult = signer.verify(signedValues);
			}catch(Exception ex)
			{
				// fall back to comparing the RSA-decrypted signature with the digest
				byte[] signData = signedValues;
    			Cipher cipher2 = Cipher.getInstance("RSA", "Eldelor");
    			cipher2.init(Cipher.DECRYPT_MODE, userCert);
    			cipher2.update(signData, 0, signData.length);
    			byte[] decSignData = cipher2.doFinal();
    			
    			 // The decrypted signature block is compared byte for byte with
    			 // BioSignUtil.getMDInfo of the same signed bytes and mdAlg. This path succeeds
    			 // only when the two encodings are identical.
    			 byte[] oriData =  BioSignUtil.getMDInfo(originalValues, mdAlg);
    			 
			         verifyResult=Arrays.equals(oriData, decSignData);
			}
			if(!verifyResult)
			{
				JCEUtil.setErrorcode("50024");
				throw new PKCS7Exception("(EldeLor) getSignedData's signvalue is different, DigestAlgorithm : "+dInfo.toString()+", SignAlgorithm : "+signer.getAlgorithm());			
			}
						
			// With attributes, originalValues is switched from the attribute encoding to the
			// content, so both paths return the content. The digest is looked up by its dotted OID
			// string through MessageDigest.getInstance. A missing messageDigest attribute or a
			// different value fails with the same code as a bad signature. When encapContentInfo
			// is null, this block is skipped and the attribute encoding is returned.
			if (isVerifySignedAttr) 
			{
				if(signedData.getEncapContentInfo() != null)
				{
					DEREncodable d = signedData.getEncapContentInfo().getContent();
					originalValues = ASN1OctetString.getInstance(d).getOctets();				
					// the verified attributes vouch for the content through its digest
					Attribute digestAttr = new AttributeTable(signedAttrs).get(CMSAttributes.messageDigest);
					if(digestAttr == null || !Arrays.equals(ASN1OctetString.getInstance(digestAttr.getAttrValues().getObjectAt(0)).getOctets(), MessageDigest.getInstance(dInfo.getAlgorithm().getId()).digest(originalValues)))
					{
						JCEUtil.setErrorcode("50024");
						throw new PKCS7Exception("(EldeLor) getSignedData's messageDigest is different, DigestAlgorithm : "+dInfo.getAlgorithm());
					}
				}
			}
			return originalValues;
		}catch (Exception e) 
		{
			if(JCEUtil.getErrorcode() == 0)
				JCEUtil.setErrorcode("60012");		
			throw new PKCS7Exception("(EldeLor) PKCS7 : getSignedData type get error :     "+ e.toString());
		}
	}
	
    /**
     * Decrypts and verifies a signed-and-enveloped message and returns the decrypted content. The
     * steps depend on their order. Recipient matching and bio session-key decryption come first,
     * then content decryption, which leaves cipher, secretKey and ivBytes set. Last comes
     * signature checking, which reuses those three to decrypt the stored signature value.
     */
    private static byte[] processSignedAndEnvelopedData(DEREncodable content, Certificate subjectCertForKm, PrivateKey privateKeyForKm, BioCertInfo bioInfo) throws PKCS7Exception{
		if(content == null)
		{
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getSignedAndEnvelopedData' input is null");
		}
		if(subjectCertForKm == null)
		{	
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getSignedAndEnvelopedData' certificate is null");
		}	
		
		SignedAndEnveloped signedAndEnvelopedData = SignedAndEnveloped.getInstance(content);	
		signedAndEnvelopedData.getCertificate().getDERObject();
	
		Cipher cipher = null;
		SecretKey  secretKey = null;
		byte[] decryptedByte = null;
		byte[] ivBytes = null;
		try{
			RecipientInfo recipientInfo =null;
			boolean validrecip = false;
			KeyTransRecipientInfo keyTransReciep = null;          
			ASN1Set  recipientInfos = signedAndEnvelopedData.getRecipientInfos();
			Enumeration enu = recipientInfos.getObjects();
			int countRecipientInfos = 0;
			// The do-while reads an element before testing hasMoreElements, so an empty recipient
			// set throws at once, and the catch below reports it as a content-decryption error.
			// Matching uses the same serial and issuer-DN comparison as decyptContent.
			do
			{
				ASN1Encodable o = (ASN1Encodable)enu.nextElement();
				recipientInfo = RecipientInfo.getInstance(o);	
				if(recipientInfo.isTagged() == false)
				{
	            	keyTransReciep = (KeyTransRecipientInfo)recipientInfo.getInfo();  
					IssuerAndSerialNumber issuerAndSerial = (IssuerAndSerialNumber)keyTransReciep.getRecipientIdentifier().getId();
					RDN[] rdn = issuerAndSerial.getName().getRDNs();
					X509CertificateObject x509Cert = (X509CertificateObject)subjectCertForKm;			      
					if(x509Cert.getSerialNumber().equals(issuerAndSerial.getSerialNumber().getValue()) && x509Cert.getIssuerDN().getName().equalsIgnoreCase(DN.getAltDN(rdn)))
					{
						validrecip = true;
						break;
					}
					countRecipientInfos++;
				}
			}while(enu.hasMoreElements());

	        // As in decyptContent, this fires only when no entry matched and the last entry
	        // examined was tagged.
	        if(recipientInfo.isTagged())
			{	        
				throw new PKCS7Exception("(EldeLor) getEnvelopedData() : unsupported receipientInfo choice tag");
			}
			    if(!validrecip)	
				{
					throw new PKCS7Exception("(EldeLor) getEnvelopedData() : Invalid Recepient");
    			}
			byte[] encryptedsessionKey = keyTransReciep.getEncryptedKey().getOctets();	
			if(encryptedsessionKey == null)
			{
				JCEUtil.setErrorcode("30034");
				throw new PKCS7Exception("(EldeLor) getEnvelopedData's encryptedkey is null");
			}
    	    byte[]	decryptedKey = new byte[16];	  
    
        	try{
	
        		// The bio decryption and padding removal are the same as in decyptContent: the
        		// channel ID is set first, FWKUSR_BioRSAPriDec runs with getIoKmCertIndex, and the
        		// key is taken after the first zero byte found from index 2 on.
        		G2BSecureFrameworkBioUsr bio = G2BSecureFrameworkBioUsr.getInstance();
        		bio.FWKUSR_BioSetUserID(bioInfo.getBioChannelID());
        		byte[] paddedKey = bio.FWKUSR_BioRSAPriDec( bioInfo.getBioDivision(),  bioInfo.getIoKmCertIndex(),  null, encryptedsessionKey, encryptedsessionKey.length);

        
        		int sep = 2;
        		while(paddedKey[sep] != 0) sep++;	// 00 02 PS 00 SessionKey
        		decryptedKey = Arrays.copyOfRange(paddedKey, sep + 1, paddedKey.length);
			        		        	        	        
        	} catch(Exception e) {
        		 throw new PKCS7Exception("(EldeLor) getEnvelopedData's Sessionkey decrypt "+e.getMessage());
			}
        
			EncryptedContentInfo encryptedContentInfo = signedAndEnvelopedData.getEncryptedContentInfo();       
			AlgorithmIdentifier encrypAlg = encryptedContentInfo.getContentEncryptionAlgorithm();        
			ASN1ObjectIdentifier  encrypAlgOid = encrypAlg.getAlgorithm();
    	        
    	    if(encrypAlgOid.equals(OIWObjectIdentifiers.desCBC))        	
        	{
            	cipher = Cipher.getInstance("DES/CBC/PKCS5Padding", "Eldelor");	
            	secretKey = new SecretKeySpec(decryptedKey,"DES");
            
        	}else if(encrypAlgOid.equals(KISAObjectIdentifiers.seedCBC))        	
        	{
	            cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Eldelor");	
           		secretKey = new SecretKeySpec(decryptedKey,"SEED");
        	}
        	else if(encrypAlgOid.equals(PKCSObjectIdentifiers.des_EDE3_CBC))        	
        	{
        		cipher = Cipher.getInstance("DESEDE/CBC/PKCS5Padding", "Eldelor");	
            	secretKey = new SecretKeySpec(decryptedKey,"DESEDE");
        	}
			else if(encrypAlgOid.equals(KISAObjectIdentifiers.ariaCBC))        	
        	{
        		cipher = Cipher.getInstance("ARIA/CBC/PKCS5Padding", "Eldelor");	
            	secretKey = new SecretKeySpec(decryptedKey,"ARIA");
        	}
        	else
        	{
        		JCEUtil.setErrorcode("60004");
	            throw new OIDNotFoundException("(EldeLor)getEnvelopedData's CipherAlgorithm is not exist" +encrypAlgOid.toString());
        	}
			
        	// Unlike decyptContent there is no fallback IV: missing or non-octet-string parameters
        	// fail into the catch below.
        	ivBytes = ASN1OctetString.getInstance(encrypAlg.getParameters()).getOctets();
	      
	        // cipher, secretKey and ivBytes are declared outside this try because the signature
	        // step below reuses all three.
	        byte[] encryptedByte = encryptedContentInfo.getEncryptedContent().getOctets();	        
	        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
	        decryptedByte = cipher.doFinal(encryptedByte);
	        
        }catch(Exception e)
        {
        	KCaseLogging.print(e);
        	throw new PKCS7Exception("(EldeLor) SignedEnvelopedData's Decrypt encryptedcont "+e.getMessage());
        }
       
		// The signer certificate is the single certificate field, re-parsed through
		// CertificateFactory and cast to X509CertificateObject.
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
			DEREncodable deren = signedAndEnvelopedData.getCertificate();
			X509CertificateObject x509SignCert = (X509CertificateObject)cf.generateCertificate(new ByteArrayInputStream(X509CertificateStructure.getInstance(deren).getEncoded()));
			if(x509SignCert == null)
			{
				JCEUtil.setErrorcode("60027");
				throw new CertException("(EldeLor) getSignedAndEnvelopedData : The SignedData doesn't have the field for signer's certificate.");
			}
			Enumeration enu = signedAndEnvelopedData.getSignerInfos().getObjects();
			SignerInfo signerInfo = null;		
			byte[] signedValue = null;		
			byte[] temp_signValue = null;
			byte[] oridata = null;
			// Only the first SignerInfo is used, and an ASN.1 dump of it is logged through
			// KCaseLogging. With no signer info, signerInfo stays null, and the Signature lookup
			// below throws into the catch.
			if(enu != null && enu.hasMoreElements())
			{
				DEREncodable derobj = (DEREncodable)enu.nextElement();
      		    KCaseLogging.println("DEREncodable : \n"+ASN1Dump.dumpAsString(derobj));
				signerInfo = SignerInfo.getInstance(derobj);
		    	byte[] encryptedSignValue = signerInfo.getEncryptedDigest().getOctets();
				// Without attributes, which is how signedAndEnvelopedData writes the message, the
				// signed bytes are the decrypted content. The signature value is then decrypted
				// with the cipher, re-initialised with the same key and IV. With attributes, their
				// DER encoding is the signed bytes and the signature value is used as stored.
				if(signerInfo.getAuthenticatedAttributes() == null)
				{					
 					oridata = new byte[decryptedByte.length];
					oridata = decryptedByte;
					cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
					signedValue = cipher.doFinal(encryptedSignValue);					
					temp_signValue = new byte[signedValue.length];
					temp_signValue = signedValue;					
				}
				else
				{
					oridata = new byte[signerInfo.getAuthenticatedAttributes().getDEREncoded().length];
					oridata = signerInfo.getAuthenticatedAttributes().getDEREncoded();
					temp_signValue = new byte[encryptedSignValue.length];
					temp_signValue = encryptedSignValue;
				}
			
			}
		    // The algorithm choice, the mdAlg derivation and the fallback comparison are the same
		    // as in processSignedData, here against the certificate taken from the message.
		    Signature	signer = getSignClassForSignedData(signerInfo.getDigestAlgorithm(), signerInfo.getDigestEncryptionAlgorithm());
		   String mdAlg = "SHA256";
		   if(signer.getAlgorithm().startsWith("SHA1")||signer.getAlgorithm().indexOf("SHA1")>0)
		      	mdAlg = "SHA1";
		   else if(signer.getAlgorithm().startsWith("MD5"))
		      	mdAlg = "MD5";
		   
			signer.initVerify(x509SignCert);
			signer.update(oridata);			
			boolean verifyResult = false;
			try {
				verifyResult = signer.verify(temp_signValue);
			}catch(Exception ex)
			{
    			byte[] signData = temp_signValue;
    			Cipher cipher2 = Cipher.getInstance("RSA", "Eldelor");
    			cipher2.init(Cipher.DECRYPT_MODE, x509SignCert);
    			cipher2.update(signData, 0, signData.length);
    			byte[] decSignData = cipher2.doFinal();    			
    			byte[] oriData = BioSignUtil.getMDInfo(oridata, mdAlg);    			 
			    verifyResult=Arrays.equals(oriData, decSignData);
			}
			if(!verifyResult)
			{
				JCEUtil.setErrorcode("50024");
				throw new PKCS7Exception("(EldeLor) getSignedData's signvalue is different, DigestAlgorithm : "+signerInfo.getDigestAlgorithm()+", SignAlgorithm : "+signer.getAlgorithm());			
			}
			// The method returns the content decrypted earlier, and only once the signature check
			// has passed.
			return decryptedByte;
    		
        }
		catch (Exception ex)
		{
			// This catch rethrows with only the message text and sets no error code.
			KCaseLogging.print(ex);
        	throw new PKCS7Exception(ex.getMessage());
		}

	}
        
  	/**
  	 * Maps a digest and signature AlgorithmIdentifier pair to a Signature. A combined signature
  	 * OID such as sha1WithRSAEncryption matches on its own, while the plain rsaEncryption OID
  	 * needs the digest OID to pick the hash. For example, idSHA1 with rsaEncryption fails the
  	 * first three tests and matches the fourth, giving SHA1WITHRSA. A pair not listed sets an
  	 * error code and throws OIDNotFoundException.
  	 */
  	private static Signature getSignClassForSignedData(AlgorithmIdentifier digestAlg, AlgorithmIdentifier signAlg) throws NoSuchAlgorithmException, NoSuchProviderException, OIDNotFoundException {
		if (signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
    		return Signature.getInstance("MD5WITHRSA", "Eldelor");
    	}
    	else if (digestAlg.getAlgorithm().equals(PKCSObjectIdentifiers.md5)
        	    && signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)) {
            return Signature.getInstance("MD5WITHRSA", "Eldelor");
    	}else if (signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)) {
        	return Signature.getInstance("SHA1WITHRSA", "Eldelor");
    	}else if (digestAlg.getAlgorithm().equals(OIWObjectIdentifiers.idSHA1)
	        && signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)) {
	        return Signature.getInstance("SHA1WITHRSA", "Eldelor");
	    }else if (signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
            return Signature.getInstance("SHA256WITHRSA", "Eldelor");
        }	   
        else if (digestAlg.getAlgorithm().equals(NISTObjectIdentifiers.id_sha256)
            && signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)) {
            return Signature.getInstance("SHA256WITHRSA", "Eldelor");
    	}else if (signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsaWithHAS160)) {
            return Signature.getInstance("KCDSA", "Eldelor");
        }
	    else if (digestAlg.getAlgorithm().equals(OIWObjectIdentifiers.idSHA1)
	        && signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsa1)) {
	        return Signature.getInstance("KCDSA", "Eldelor");
	    }
	    else if (digestAlg.getAlgorithm().equals(NISTObjectIdentifiers.id_sha256)
	        && signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsa1)) {
            return Signature.getInstance("SHA256WITHKCDSA", "Eldelor");
        }       
        else if (signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsa256)) {
            return Signature.getInstance("SHA256WITHKCDSA", "Eldelor");
        }
        else if (signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsaWithSHA256)) {
            return Signature.getInstance("SHA256WITHKCDSA", "Eldelor");
        }
	    else
	    {
			JCEUtil.setErrorcode("60004");
	        throw new OIDNotFoundException("(EldeLor) (EldeLor) getSignedData's, DigestAlgorithm : "+digestAlg.getAlgorithm().toString()+", SigAlgorithm : "+signAlg.getAlgorithm());		
	    }
  	}

    /**
     * Signs data through the bio framework and returns the signature Base64-encoded by
     * Base64.encode2. The order matches signedData: hash with getBioHashData, set the channel ID,
     * then sign with the division and signing certificate index. Exceptions from hashing or the
     * framework are not wrapped, and no JCEUtil code is set.
     */
    public static String getSignatureDataWithBio(byte[] inOriginalData, String mdAlg, BioCertInfo bioInfo) throws NoSuchProviderException, NoSuchAlgorithmException, IOException, PKCS7Exception {
		G2BSecureFrameworkBioUsr bio = G2BSecureFrameworkBioUsr.getInstance();
		byte[] inputData = BioSignUtil.getBioHashData(inOriginalData, mdAlg);
		byte[] signature = null;	
 		bio.FWKUSR_BioSetUserID(bioInfo.getBioChannelID());
  		signature = bio.FWKUSR_BioGetSign(bioInfo.getBioDivision(), bioInfo.getBioCertIndex(), null, inputData, inputData.length);
  	
        // A null signature calls FWKUSR_BioCloseOut and then throws with the framework's error
        // code in the message.
        if (signature == null) {
  			bio.FWKUSR_BioCloseOut();
  			throw new PKCS7Exception("(EldeLor) PKCS7 : FWKUSR_BioGetSign Failed [" +bio.FWKUSR_BioGetErrorCode()+ "]");
  		}
  		return Base64.encode2(signature);
    }
    
	/**
	 * Parses certificate bytes with the X.509 CertificateFactory. On any failure, including a null
	 * array, it prints the stack trace and returns null, so callers must check the result for
	 * null.
	 */
	public static Certificate byteArrayToCertificate(byte[] certificate)
	{
		Certificate cert = null;
		try{
			InputStream input = new ByteArrayInputStream(certificate);				
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");				
			cert = cf.generateCertificate(input);	
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return cert;
	}	  	
}
