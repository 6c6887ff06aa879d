/*
 * Builds and reads PKCS#7 ContentInfo messages of the Data, EncryptedData, EnvelopedData,
 * SignedData and SignedAndEnveloped kinds. Bouncy Castle ASN.1 classes model the structures, and
 * the "Eldelor" JCA provider is named for the ciphers, signatures, key factories and certificate
 * factories. The producer methods choose a random session key or PBE salt, encrypt or sign, and
 * DER-encode the result. The reader methods decode one top-level object, dispatch on its content
 * type OID to private process helpers, and those helpers undo the same steps, so the OIDs a
 * producer writes must stay in step with the OID-to-name mappings the readers use. Keys come
 * either from arguments or from files under static directory and file-name fields that every
 * caller shares, and many failures also record a numeric code through JCEUtil.setErrorcode.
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
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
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
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import com.eldelor.util.x500.DN;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import eldelor.jce.provider.x509.X509CertificateObject;
import eldelor.jce.util.BioSignUtil;
import eldelor.jce.util.JCEUtil;

/**
 * 
 * PKCS7 호환 자료구조에 관한 기능을 제공한다.
 */
public class PKCS7 {

	/**
	 * Written as the PBE algorithm identifier when encryptedData gets null or "DES", and matched
	 * again in processEncryptedData to choose PBEWithSHA1AndDES; both sides must use this same
	 * constant or decryption rejects the OID.
	 */
	static final ASN1ObjectIdentifier DEFAULT_ALGORITHM_OID = PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC;
	/**
	 * The 3-key triple DES CBC OID is reused here as the identifier for the
	 * "PBEWithSHAAnd3-KeyTripleDES-CBC" PBE scheme; processEncryptedData maps this OID back to
	 * that same PBE name, so the pairing only has to hold inside this class.
	 */
	static final ASN1ObjectIdentifier DESEDE = PKCSObjectIdentifiers.des_EDE3_CBC;
	static final ASN1ObjectIdentifier ARIA = KISAObjectIdentifiers.ariaCBC;
	/**
	 * Paired with the SEED PBE cipher name in encryptedData and matched to the same scheme in
	 * processEncryptedData.
	 */
	static final ASN1ObjectIdentifier SEED1 = KISAObjectIdentifiers.seedCBCWithSHA1;
	
	/**
	 *  의미없는 바이트 나열인  data 컨텐츠.
	 */
	public static final ASN1ObjectIdentifier DATA = CMSObjectIdentifiers.data;

	/**
	 *  개인적 키로 암호화된 컨텐츠.
	 */
	public static final ASN1ObjectIdentifier ENCRYPTED_DATA = CMSObjectIdentifiers.encryptedData;

	/**
	 * 암호화된 컨텐츠 및 수신자의 공개키로 암호화된 컨텐츠를 복호화 하기 위한 대칭키.
	 */
	public static final ASN1ObjectIdentifier ENVELOPED_DATA = CMSObjectIdentifiers.envelopedData;

	/**
	 * 전자서명 데이터 컨텐츠.
	 */
	public static final ASN1ObjectIdentifier SIGNED_DATA = CMSObjectIdentifiers.signedData;
	
	/**
	 * 전자서명 및 암호화된 데이터 컨텐츠.
	 */
	public static final ASN1ObjectIdentifier SIGNEDANDENVELOPED_DATA = CMSObjectIdentifiers.signedAndEnvelopedData;

	

	/**
	 * Base directory for the directory-based overloads; only setEnvForPKCS7 assigns it. These
	 * static fields are shared by every caller in the JVM, so a change affects all later calls.
	 * While baseDir is null, string concatenation puts the literal text "null" at the head of the
	 * paths built from it.
	 */
	public static String baseDir = null;
	/**
	 * File names appended to baseDir/subjectDN or to a certificate directory: the kmCert and kmPri
	 * files are read to open EnvelopedData, the signCert and signPri files to create signatures.
	 */
	public static String kmCert = "kmCert.der";
	public static String signCert = "signCert.der";
	public static String kmPri = "kmPri.key";
	public static String signPri = "signPri.key";

	public static final String Data = "Data";
	public static final String EncryptedData_2 = "EncryptedData";
	public static final String EnvelopedData_2 = "EnvelopedData";
	public static final String SignedData_2 = "SignedData";
	public static final String SignedAndEnvelopedData = "SignedAndEnvelopedData";

	// envelopedDataCMS는 세션키와 IV를 이 공유 필드에 남기지 않는다(항상 null).
	public static String Key = null;
	public static String Iv = null;
	
	public PKCS7() {
	}
	
	/**
	 * CMS 메시지를 verify하기 위한 구성 정보를 설정한다. 이를 위해 사용자의 키 파일이 위치한 기준 디렉터리를 지정한다.
	 * 
	 * @param baseDirectory
	 *            키 파일들이 위치한 기준 디렉터리를 지정한다.
	 * @param kmCertificate
	 *            사용자의 키 관리용 인증서 파일의 이름
	 * @param signCertificate
	 *            사용자의 서명용 인증서 파일의 이름
	 * @param kmPrivateKey
	 *            사용자의 키 관리용 개인키 파일의 이름
	 * @param signPrivateKey
	 *            사용자의 서명용 개인키 파일의 이름
	 * 
	 */
	public static void setEnvForPKCS7(String baseDirectory, String kmCertificate, String signCertificate,
			String kmPrivateKey, String signPrivateKey) {
		// All five fields are overwritten without checks; a null name is stored as given and later
		// shows up as the text "null" at the end of a built path.
		baseDir = baseDirectory;
		kmCert = kmCertificate;
		signCert = signCertificate;
		kmPri = kmPrivateKey;
		signPri = signPrivateKey;
		
	}
	
	/**
	 * CMS 메시지를 verify하기 위한 구성 정보를 설정한다. 이를 위해 사용자의 키 파일이 위치한 기준 디렉터리를 지정한다.
	 * 인증서 및 개인키의 파일 이름은 현재 설정된 이름을 그대로 사용한다.
	 * @param baseDirectory
	 *            키 파일들이 위치한 기준 디렉터리를 지정한다.
	 */
	public static void setEnvForPKCS7(String baseDirectory) {
		// Only the directory changes; the four file names keep their defaults or whatever an
		// earlier five-argument call set.
		baseDir = baseDirectory;
	}
	
	/**
	 * 전자서명 패킷 또는 암호화된 패킷을 verify해서 원문을 얻어낸다.<br>
	 * verifyPKCS7()은 CMS 규격의 ContentInfo 구조를 입력받는다. <br>
	 * verifyPKCS7()의 두 번째 인자는 기준 디렉터리 아래에서 키관리용 인증서와 개인키가 들어 있는 디렉터리의 이름이다. <br>
	 * 개인키 파일의 패스워드는 세 번째 인자의 password값이다.
	 * 
	 * @param input
	 *            서명된 데이터 패킷
	 * @param subjectDN
	 *            디렉터리명
	 * @param password
	 *            DN 정보에 할당된 키파일 패스워드값
	 * @return verify된 결과 (subjectDN은 EnvelopedData에서만 사용된다.)
	 * @throws PKCS7Exception
	 *             verify시 에러가 발생한 경우.
	 */
	public static byte[] verifyPKCS7(InputStream input, String subjectDN, char[] password)
			throws PKCS7Exception {
		// The whole body sits inside the try, so even the null-input PKCS7Exception thrown below
		// is caught and rewrapped with the "verifyPKCS7 error: " prefix; the error code set before
		// it is left untouched because this catch writes no code.
		try {
			if (input == null) {
				JCEUtil.setErrorcode("20007");
				throw new PKCS7Exception("(EldeLor) verifyPKCS7's input value is null");
			}
			byte[] result = null;
			// Exactly one top-level ASN.1 object is read from the stream and must be a
			// ContentInfo; bytes after it are not read here.
			ASN1InputStream instream = new ASN1InputStream(input);
			ContentInfo contentInfo = ContentInfo.getInstance(instream.readObject());
	
			ASN1ObjectIdentifier type = contentInfo.getContentType();
			DEREncodable content = contentInfo.getContent();
			// Only four content types are handled by this overload; SignedAndEnveloped content
			// falls into the final else and is rejected with an OIDNotFoundException, which the
			// catch rewraps.
			if (type.equals(DATA)) {
				result = processData(content);
	
			} else if (type.equals(ENCRYPTED_DATA)) {
				result = processEncryptedData(content, password);
			} else if (type.equals(ENVELOPED_DATA)) {
				// Here the key-management certificate and private key are loaded from files under
				// baseDir/subjectDN with the given password, so setEnvForPKCS7 must have set
				// baseDir first; subjectDN is not used for the other content types.
				result = processEnvelopedData(content, subjectDN, password);
			} else if (type.equals(SIGNED_DATA)) {
				// SignedData needs no key of the caller: the signer certificate is taken from
				// inside the message itself.
				result = processSignedData(content);
			} else {
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) verifyPKCS7's data type is error"+type.toString());
			}
			return result;
		}catch(Exception e){
			KCaseLogging.print(e);
			// Unlike the certificate-and-key overload, this catch records no fallback error code;
			// only codes set by the helpers survive.
			throw new PKCS7Exception("verifyPKCS7 error: " + e.getMessage());
		}
	}

	/**
	 * 전자서명 패킷 또는 암호화된 패킷을 verify해서 원문을 얻어낸다.
	 * verifyPKCS7()은 CMS 규격의 ContentInfo 구조를 입력받는다. 이때, 자기 자신의 인증서 및 개인키를
	 * 전달된다.
	 * 
	 * @param input
	 *            서명된 데이터 패킷
	 * @param userCert
	 *            인증서
	 * @param privateKey
	 *            개인키
	 * @param password
	 *            EncryptedData 복호화에 사용할 패스워드값
	 * @return verify된 결과
	 * @throws PKCS7Exception
	 *             verify시 에러가 발생한 경우.
	 */
	public static byte[] verifyPKCS7(InputStream input, Certificate userCert, PrivateKey privateKey, char[] password)
			throws PKCS7Exception {
		// The null check sits outside the try, so the PKCS7Exception reaches the caller unwrapped
		// with error code 20007.
		byte[] result = null;
		if (input == null) {
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) verifyPKCS7's input value is null");
		}
		ASN1ObjectIdentifier type = null;
		DEREncodable content = null;
		// Decoding is kept in its own try so a malformed stream is reported as a ContentInfo
		// decode error, without setting any error code, instead of as a verify error.
		try {
			ASN1InputStream instream = new ASN1InputStream(input);
			ContentInfo contentInfo = ContentInfo.getInstance(instream.readObject());
	
			type = contentInfo.getContentType();
			content = contentInfo.getContent();
		}catch(IOException ex1){
			throw new PKCS7Exception("(EldeLor) verifyPKCS7 : ContentInfo decode error     " + ex1.toString());
		}

		try {
			
			if (type.equals(DATA)) {
				result = processData(content);
	
			} else if (type.equals(ENCRYPTED_DATA)) {
				result = processEncryptedData(content, password);
			} else if (type.equals(ENVELOPED_DATA)) {
				// The caller's certificate and private key are used directly, so nothing is read
				// from the directory fields.
				result = processEnvelopedData(content, userCert, privateKey);
			} else if (type.equals(SIGNED_DATA)) {
				result = processSignedData(content);
			} else if (type.equals(SIGNEDANDENVELOPED_DATA)) {
				// This is the only reader that accepts SignedAndEnveloped content; it needs the
				// recipient's key-management certificate and private key to open it.
				result = processSignedAndEnvelopedData(content, userCert, privateKey);
			}else{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) verifyPKCS7's data type is error"+type.toString());
			}
			return result;
		} catch (Exception e) {
			// A code set earlier by a helper is kept; the generic verify code is written only when
			// getErrorcode() still returns 0.
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60012");
			}
			KCaseLogging.print(e);
			throw new PKCS7Exception("(EldeLor) PKCS7 : verifyPKCS7's Verify Error    " + e.toString());

		}
	}
	
	/**
	 * Reads a bare EnvelopedData structure, as written by envelopedDataCMS, that is not wrapped in
	 * a ContentInfo; no other content type is accepted, and the same certificate and key checks as
	 * the ContentInfo path apply.
	 */
	public static byte[] verifyPKCS7CMS(InputStream input, Certificate userCert, PrivateKey privateKey)
	throws PKCS7Exception {
		byte[] result = null;
		if (input == null) {
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) verifyPKCS7's input value is null");
		}
		ASN1ObjectIdentifier type = null;
		DEREncodable content = null;
		try {
			ASN1InputStream instream = new ASN1InputStream(input);
			// The first object is handed straight to the EnvelopedData path; a structure of
			// another kind fails when decyptContent parses it, and the catch below reports that.
			content = instream.readObject();
		}catch(IOException ex1){
			throw new PKCS7Exception("(EldeLor) verifyPKCS7 : ContentInfo decode error     " + ex1.toString());
		}

		try {
			
			result = processEnvelopedData(content, userCert, privateKey);
			return result;
			
		} catch (Exception e) {
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60012");
			}
			KCaseLogging.print(e);
			throw new PKCS7Exception("(EldeLor) PKCS7 : verifyPKCS7's Verify Error    " + e.toString());

		}
	}

	/**
	 * PKCS#7 구조에서 인증서를 추출한다.
	 * 
	 * @param inputPKCS7
	 *            서명된 데이터 패킷
	 * @return java.security.cert.Certificate
	 * @throws PKCS7Exception
	 *             verify시 에러가 발생한 경우.
	 */
	public static Certificate[] getCertsForPKCS7(InputStream inputPKCS7)
			throws PKCS7Exception {
		try {
			if (inputPKCS7 == null) {
				JCEUtil.setErrorcode("20007");
				throw new PKCS7Exception("(EldeLor) getCertsForPKCS7's input value is null");
			}
			ASN1InputStream instream = new ASN1InputStream(inputPKCS7);
			ContentInfo contentInfo = ContentInfo.getInstance(instream
					.readObject());
	
			ASN1ObjectIdentifier type = contentInfo.getContentType();
			DEREncodable contents = contentInfo.getContent();
			X509CertificateStructure[] userCert = null;
			// For SignedData every entry of the certificates set is converted, and the result
			// array is sized to the set, so its order follows the set.
			if (type.equals(SIGNED_DATA)) {
				SignedData signedData = SignedData.getInstance(contents);
				ASN1Set certlist = signedData.getCertificates();
				Enumeration enu = certlist.getObjects();
				userCert = new X509CertificateStructure[certlist.size()];
	
				int count = 0;
				while (enu.hasMoreElements()) {
					DEREncodable deren = (DEREncodable) enu.nextElement();
					userCert[count++] = X509CertificateStructure.getInstance(deren);
				}
			} else if (type.equals(SIGNEDANDENVELOPED_DATA)) {
	
				// A SignedAndEnveloped structure exposes a single certificate through
				// getCertificate, so the result here has exactly one element.
				userCert = new X509CertificateStructure[1];
				SignedAndEnveloped signedEnvelope = SignedAndEnveloped
						.getInstance(contents);
				DEREncodable deren = signedEnvelope.getCertificate();
				userCert[0] = X509CertificateStructure.getInstance(deren);
			}
			
			
			// For any other content type userCert is still null, the length access throws, and the
			// catch turns that into a PKCS7Exception recording code 60012 when no code was set.
			Certificate[] x509Cert = new Certificate[userCert.length];
			// Each ASN.1 certificate is re-encoded and parsed by the Eldelor certificate factory,
			// so callers receive provider Certificate objects rather than raw structures.
			CertificateFactory cf = CertificateFactory.getInstance("X.509","Eldelor");
			for(int i=0;i<userCert.length;i++){
				ByteArrayInputStream in_con = new ByteArrayInputStream(userCert[i].getEncoded());
				x509Cert[i] = cf.generateCertificate(in_con);
			}
			return x509Cert;
		} catch (Exception e) {
			KCaseLogging.print(e);
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60012");
			}
			throw new PKCS7Exception("(EldeLor) PKCS7 : getCertsForPKCS7's certificate get error    " + e.toString());

		}
	}


	/**
	 * Returns the encapsulated content of a SignedData without checking any signature, unlike
	 * verifyPKCS7; there is no null check on the stream and no error code is set on failure.
	 */
	public static byte[] getSignedMessageForPKCS7(InputStream inputPKCS7) throws PKCS7Exception
	{
		try{
			ASN1InputStream instream = new ASN1InputStream(inputPKCS7);
			ContentInfo contentInfo = ContentInfo.getInstance(instream.readObject());
		
			ASN1ObjectIdentifier type = contentInfo.getContentType();
			DEREncodable content = contentInfo.getContent();
			if (!type.equals(SIGNED_DATA)) {
				throw new PKCS7Exception("(EldeLor) getSignedMessageForPKCS7's  error: Unsupported cms type : " + type);
			}
	
			SignedData cmsData = SignedData.getInstance(content);
			DEREncodable derconent = cmsData.getEncapContentInfo().getContent();
			// The encapsulated content must be an OCTET STRING; its octets are returned as the
			// message.
			ASN1OctetString octStr = ASN1OctetString.getInstance(derconent);
	
			return octStr.getOctets();
		}catch(Exception e){
			throw new PKCS7Exception("(EldeLor) getSignedMessageForPKCS7's get error    " + e.toString());
			
		}
	}
		

	/**
	 * Returns the raw signature value of the first SignerInfo only, without verifying it; when a
	 * message has several signers the later ones are not read.
	 */
	public static byte[] getSignedSignatureForPKCS7(InputStream inputPKCS7) throws PKCS7Exception
	{
		
		try{
			ASN1InputStream instream = new ASN1InputStream(inputPKCS7);
			ContentInfo contentInfo = ContentInfo.getInstance(instream.readObject());
	
			ASN1ObjectIdentifier type = contentInfo.getContentType();
			DEREncodable content = contentInfo.getContent();
			if (!type.equals(SIGNED_DATA)) {
				throw new PKCS7Exception("(EldeLor) getSignedSignatureForPKCS7's  error: Unsupported cms type : " + type);
			}
			SignedData cmsData = SignedData.getInstance(content);
			byte[] signedValues = null;
			Enumeration enu1 = cmsData.getSignerInfos().getObjects();
			// An empty SignerInfo set leads to the explicit "signedValues is null" exception
			// rather than a null return.
			if(enu1 != null && enu1.hasMoreElements()){
				DEREncodable o = (DEREncodable) enu1.nextElement();
				SignerInfo signerInfo = SignerInfo.getInstance(o);
				signedValues = signerInfo.getEncryptedDigest().getOctets();
			}else{
				throw new PKCS7Exception("(EldeLor) getSignedSignatureForPKCS7's  error: signedValues is null");
			}
			return signedValues;

		}catch(Exception e){
			throw new PKCS7Exception("(EldeLor) getSignedSignatureForPKCS7's get Error    " + e.toString());
		}
	}

	/**
	 * 메시지를 전자서명 가능한 PKCS#7 자료구조로 변환한다.
	 * 
	 * @param message
	 *            변환할 메시지
	 * @return 메시지의 PKCS#7 ASN.1 DER 자료구조를 반환한다.
	 * @throws PKCS7Exception
	 */
	public static byte[] data(byte[] message) throws PKCS7Exception {
		if(message == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) data' input value is null");
		}
		try{
			// The message is wrapped unchanged in a DER OCTET STRING; an empty array is accepted
			// and gives an empty OCTET STRING, which processData turns back into an empty array.
			ASN1OctetString encryptedData = new DEROctetString(message);
			ContentInfo contentInfo = new ContentInfo(DATA, encryptedData);
	
			return contentInfo.getDEREncoded();
		}catch(Exception e){
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60013");
			}
			// The underlying exception text is not included in this message; only the recorded
			// code hints at the cause.
			throw new PKCS7Exception("(EldeLor) PKCS7 : data type generate error");
		}
	}
	
	/**
	 * 메시지를 SEED, 3DES로 암호화 가능한 PKCS#7 자료구조로 변환한다. (PBE 사용)<br>
	 * 메시지를 SEED, 3DES로 암호화하기 위한 함수로 cipherAlgorithm에 의하여 SEED, 
	 * 3DES로 암호화한다.<br>
	 * 
	 * 
	 * @param message
	 *            변환할 메시지
	 * @param password
	 *            암호화할 패스워드
	 * @param cipherAlgorithm
	 *            사용할 암호 알고리즘, null사용시 DES로 암호화
	 * @return 메시지의 PKCS#7 ASN.1 DER 자료구조를 반환한다.
	 * @throws PKCS7Exception
	 */
	public static byte[] encryptedData(byte[] message, char[] password,
			String cipherAlgorithm) throws PKCS7Exception {
		try{
			if(message == null){
				JCEUtil.setErrorcode("20007");
				throw new PKCS7Exception("(EldeLor) encryptedData's input value is null");
			}
			
			if(password == null){
				JCEUtil.setErrorcode("20007");
				throw new PKCS7Exception("(EldeLor) encryptedData's password value is null");
			}
			
			// An 8-byte random salt and 1024 iterations are used; the same two values go into the
			// PBEParameter written to the output and into the PBEParameterSpec given to the
			// cipher, which is how processEncryptedData can rebuild the key from the password
			// alone.
			byte[] salt = new byte[8];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			PBEParameter pbeParam = new PBEParameter(salt, 1024);
			
			String pbeAlgorithm = null;
			AlgorithmIdentifier conEnAlgoIdent = null;
			
			
			// The accepted names are null or "DES", "SEED" and "DESEDE", compared
			// case-sensitively, so "des" or "AES" land in the final branch with code 60004, which
			// the catch then keeps.
			if (cipherAlgorithm == null || cipherAlgorithm.equals("DES")) {
				conEnAlgoIdent = new AlgorithmIdentifier(DEFAULT_ALGORITHM_OID, pbeParam);
				pbeAlgorithm = "PBEWithSHA1AndDES";
				
			} else if (cipherAlgorithm.equals("SEED")) {
				conEnAlgoIdent = new AlgorithmIdentifier(SEED1, pbeParam);
				pbeAlgorithm = "PBEWITHSHA1ANDSEED";				
				
			} else if (cipherAlgorithm.equals("DESEDE")) {
				conEnAlgoIdent = new AlgorithmIdentifier(DESEDE, pbeParam);
				pbeAlgorithm = "PBEWithSHAAnd3-KeyTripleDES-CBC";
				
			} else {
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) encryptedData's algorthm is not exist " + cipherAlgorithm
								+ ", pbeAlgorithm " + pbeAlgorithm);
			}
	
			// The PBE key is derived from the password only; the salt and iteration count reach
			// the cipher through pbeParamSpec at init.
			PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(pbeAlgorithm,"Eldelor");
			SecretKey secretKey = factory.generateSecret(pbeKeySpec);
	
			Cipher cipher = Cipher.getInstance(pbeAlgorithm,"Eldelor");
			PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 1024);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParamSpec);
	
			byte[] enData = cipher.doFinal(message);
	
			// The inner content type is DATA, and the algorithm identifier carries the salt and
			// iteration count so the reader needs nothing but the password.
			EncryptedContentInfo encryptedContent = new EncryptedContentInfo(DATA,
					conEnAlgoIdent, new DEROctetString(enData));
			// No unprotected attributes are added.
			EncryptedData encryptedData = new EncryptedData(encryptedContent, null);
			ContentInfo contentInfo = new ContentInfo(ENCRYPTED_DATA, encryptedData);
	
			return contentInfo.getDEREncoded();
		}catch(Exception e){
			KCaseLogging.print(e);
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60013");
			}
			throw new PKCS7Exception("(EldeLor) PKCS7 : encryptedData type generate error , algorithm : " + cipherAlgorithm + "    " + e.toString());

		}
	}

	/**
	 * 메시지를 SEED, 3DES로 암호화 가능한 PKCS#7 자료구조로 변환한다. 
	 * 메시지를 SEED, 3DES로 암호화하기 위한 함수로 cipherAlgorithm에 의하여 SEED, 
	 * 3DES로 암호화한다.<br>
	 * 
	 * @param message
	 *            변환할 메시지
	 * @param otherCert
	 *            수신자의 인증서 정보
	 * @param CipherAlgorithm
	 *            bulk Cipher 알고리즘("DES", "SEED", "DESEDE", "ARIA")
	 * @return 메시지의 PKCS#7 ASN.1 DER 자료구조를 반환한다.
	 * @throws PKCS7Exception
	 */
	public static byte[] envelopedData(byte[] message, Certificate[] otherCert,
			String CipherAlgorithm) throws PKCS7Exception {
		// These checks run before the try, so each PKCS7Exception reaches the caller directly with
		// code 20007.
		if(message == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) envelopedData's input value is null");
		}
		if(otherCert == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) envelopedData's Certificate value is null");
		}
		if(CipherAlgorithm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) envelopedData's CipherAlgorithm value is null");
		}
		try{
			// Session key 생성.
			int keyLen = 0;
			int ivLen = 0;
			// Key and IV lengths per bulk cipher: DES 8 and 8, SEED 16 and 16, DESEDE 24 and 8,
			// ARIA 16 and 16; the IV length is the cipher's block size, 8 for the DES family and
			// 16 for SEED and ARIA.
			if (CipherAlgorithm.equals("DES")) {
				keyLen = 8;
				ivLen = 8;
			} else if (CipherAlgorithm.equals("SEED")) {
				keyLen = 16;
				ivLen = 16;
			} else if (CipherAlgorithm.equals("DESEDE")){
				keyLen = 24;
				ivLen = 8;
			}else if (CipherAlgorithm.equals("ARIA")){
				keyLen = 16;
				ivLen = 16;
			}else{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined, " + CipherAlgorithm);
			}
			
			byte[] keyBytes = new byte[keyLen];
			byte[] ivBytes   = new byte[ivLen];
			
			SecureRandom random = new SecureRandom();
			// A fresh random session key and IV are drawn on each call, and the same session key
			// is encrypted for every recipient.
			random.nextBytes(keyBytes);
			random.nextBytes(ivBytes);
			
			
			X509CertificateObject[] x509Cert = new X509CertificateObject[otherCert.length];
			
			for(int i=0;i<otherCert.length;i++){
				// Each certificate must be the provider's X509CertificateObject, because the
				// issuer name and serial are read through its methods; another Certificate
				// implementation raises a ClassCastException, which the catch reports as a
				// PKCS7Exception.
				x509Cert[i] = (X509CertificateObject)otherCert[i];
			}	
			// Get a vector of recipient information (RecipientInfos).
			ASN1EncodableVector recipientVector = new ASN1EncodableVector();
			// One KeyTransRecipientInfo is added per certificate, in array order, each naming its
			// recipient by issuer and serial number, which decyptContent later compares with the
			// reader's certificate. An empty array yields an empty RecipientInfos set that carries
			// no encrypted key.
			for (int i = 0; i < x509Cert.length; i++) {
				
				IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(x509Cert[i].getIssuerDnName(),
							x509Cert[i].getSerialNumber());

				RecipientIdentifier rid = new RecipientIdentifier(issuerAndSerial);
		
				AlgorithmIdentifier keyAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);

				// The transform name "RSA" is the same one decyptContent uses when the key
				// algorithm OID is rsaEncryption, so both sides get the provider's same padding.
				Cipher cipher = Cipher.getInstance("RSA","Eldelor");
				cipher.init(Cipher.ENCRYPT_MODE, x509Cert[i].getPublicKey());

				// The RSA output is as long as the recipient's modulus, for example 256 bytes for
				// a 2048-bit key, whatever the session key length.
				byte[] enKeys = cipher.doFinal(keyBytes);
				DEROctetString encryptedKey = new DEROctetString(enKeys);

				KeyTransRecipientInfo keyTransRecip = new KeyTransRecipientInfo(rid,
						keyAlgorithm, encryptedKey);
				RecipientInfo recipientInfo = new RecipientInfo(keyTransRecip);
				recipientVector.add(recipientInfo);
			}
			// receipientInfoset  생성 
			ASN1Set recipientInfos = new BERSet(recipientVector);
			
			SecretKey secretKey =  new SecretKeySpec(keyBytes, CipherAlgorithm);
			// The transform is built from the algorithm name, for example "SEED/CBC/PKCS5Padding".
			// PKCS5 padding rounds up to the next whole block: a 20-byte message becomes 32 bytes
			// under SEED and 24 bytes under DES, and a 16-byte message under SEED becomes 32 bytes
			// because a full padding block is added.
			Cipher cipher2 = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding","Eldelor");
			cipher2.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			byte[] encryptedBytes = cipher2.doFinal(message);
			
		
			// AlgorithHmIdentifier of the raw content 생성
			AlgorithmIdentifier contentEncryptionAlgorithm = null;
			// The IV is stored as the OCTET STRING parameter of the content algorithm identifier;
			// decyptContent reads it back from there and maps each OID to the matching cipher
			// name, so a new cipher must be added on both sides.
			if(CipherAlgorithm.equals("DES")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("SEED")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.seedCBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("DESEDE")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("ARIA")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.ariaCBC, new DEROctetString(ivBytes));
			}else{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined, " + CipherAlgorithm);
			}
			
			// EncryptedContentInfo instance 생성.
			EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(DATA,
					contentEncryptionAlgorithm,	new DEROctetString(encryptedBytes));
			// Neither originator info nor unprotected attributes are written.
			EnvelopedData envelopedData = new EnvelopedData((OriginatorInfo) null, recipientInfos,	encryptedContentInfo, (ASN1Set) null);
			ContentInfo contentInfo = new ContentInfo(ENVELOPED_DATA,envelopedData);
	
			// Wrapped in a ContentInfo of type ENVELOPED_DATA, which is what verifyPKCS7 expects.
			return contentInfo.getDEREncoded();
		
		}catch(Exception e){
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60013");
			}
			throw new PKCS7Exception("(EldeLor) PKCS7 : envelopedData's generate Error    " + e.toString());
		}
	}
	
	
	/**
	 * Same steps as envelopedData except for two points: the session key is wrapped with RSA-OAEP,
	 * and the result is a bare EnvelopedData that verifyPKCS7CMS reads, not a ContentInfo.
	 */
	public static byte[] envelopedDataCMS(byte[] message, Certificate[] otherCert,
			String CipherAlgorithm) throws PKCS7Exception {
		if(message == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) envelopedData's input value is null");
		}
		if(otherCert == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) envelopedData's Certificate value is null");
		}
		if(CipherAlgorithm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) envelopedData's CipherAlgorithm value is null");
		}
		try{
			// Session key 생성.
			int keyLen = 0;
			int ivLen = 0;
			if (CipherAlgorithm.equals("DES")) {
				keyLen = 8;
				ivLen = 8;
			} else if (CipherAlgorithm.equals("SEED")) {
				keyLen = 16;
				ivLen = 16;
			} else if (CipherAlgorithm.equals("DESEDE")){
				keyLen = 24;
				ivLen = 8;
			}else if (CipherAlgorithm.equals("ARIA")){
				keyLen = 16;
				ivLen = 16;
			}else{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined, " + CipherAlgorithm);
			}
			
			byte[] keyBytes = new byte[keyLen];
			byte[] ivBytes   = new byte[ivLen];
			
			SecureRandom random = new SecureRandom();
			random.nextBytes(keyBytes);
			random.nextBytes(ivBytes);
			
			
			X509CertificateObject[] x509Cert = new X509CertificateObject[otherCert.length];
			
			for(int i=0;i<otherCert.length;i++){
				x509Cert[i] = (X509CertificateObject)otherCert[i];
			}	
			// Get a vector of recipient information (RecipientInfos).
			ASN1EncodableVector recipientVector = new ASN1EncodableVector();
			for (int i = 0; i < x509Cert.length; i++) {
				
				IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(x509Cert[i].getIssuerDnName(),
							x509Cert[i].getSerialNumber());

				RecipientIdentifier rid = new RecipientIdentifier(issuerAndSerial);
				
				// The key transport is labelled id_RSAES_OAEP with an empty parameter sequence;
				// decyptContent maps this OID to "RSA/ECB/OAEPPadding", matching the transform
				// used on the next line.
				AlgorithmIdentifier keyAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP,new DERSequence());
	
				Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding","Eldelor");
				cipher.init(Cipher.ENCRYPT_MODE, x509Cert[i].getPublicKey());

				byte[] enKeys = cipher.doFinal(keyBytes);
				DEROctetString encryptedKey = new DEROctetString(enKeys);

				KeyTransRecipientInfo keyTransRecip = new KeyTransRecipientInfo(rid,
						keyAlgorithm, encryptedKey);
				RecipientInfo recipientInfo = new RecipientInfo(keyTransRecip);
				recipientVector.add(recipientInfo);
			}
			// receipientInfoset  생성 
			ASN1Set recipientInfos = new BERSet(recipientVector);
			
			SecretKey secretKey =  new SecretKeySpec(keyBytes, CipherAlgorithm);
			Cipher cipher2 = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding","Eldelor");
			cipher2.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			byte[] encryptedBytes = cipher2.doFinal(message);
			
		
			// AlgorithHmIdentifier of the raw content 생성
			AlgorithmIdentifier contentEncryptionAlgorithm = null;
			if(CipherAlgorithm.equals("DES")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("SEED")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.seedCBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("DESEDE")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("ARIA")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.ariaCBC, new DEROctetString(ivBytes));
			}else{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined, " + CipherAlgorithm);
			}
			
			// EncryptedContentInfo instance 생성.
			EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(DATA,
					contentEncryptionAlgorithm,	new DEROctetString(encryptedBytes));
			EnvelopedData envelopedData = new EnvelopedData((OriginatorInfo) null, recipientInfos,	encryptedContentInfo, (ASN1Set) null);
	
			// No ContentInfo wrapper is added, so verifyPKCS7 cannot read this output;
			// verifyPKCS7CMS can.
			return envelopedData.getDEREncoded();
		
		}catch(Exception e){
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60013");
			}
			throw new PKCS7Exception("(EldeLor) PKCS7 : envelopedData's generate Error    " + e.toString());
		}
	}

	/**
	 * 자신의 개인키로 해싱된 메시지를 서명하여 전자서명 가능한 PKCS#7 자료구조로 변환한다.<br>
	 * signedData는 메시지를 MDAlgorithm에 의하여 해싱하며, 서명용 개인키를 사용하여 서명한다.
	 * 
	 * @param message
	 *            부가될 메시지
	 * @param userCertForSign
	 *            서명 인증서
	 * @param privateKeyForSign
	 *            개인키
	 * @param MDAlgorithm
	 *            사용할 메시지 다이제스트 알고리즘(MD5, SHA-1, SHA-256)
	 * @param isMessage
	 *            reserved
	 * @return 전자서명을 포함한 서명을 PKCS#7 메시지 형식으로 포맷
	 * @throws PKCS7Exception
	 */
	public static byte[] signedData(byte[] message, Certificate userCertForSign,
			PrivateKey privateKeyForSign, String MDAlgorithm, boolean isMessage)
			throws PKCS7Exception {
			try{
				if(message == null){
					JCEUtil.setErrorcode("20007");
					throw new PKCS7Exception("(EldeLor) signedData's input is null");
				}
				if(userCertForSign == null){
					JCEUtil.setErrorcode("20007");
					throw new PKCS7Exception("(EldeLor) signedData's Certificate is null");
				}
				if(privateKeyForSign == null){
					JCEUtil.setErrorcode("20007");
					throw new PKCS7Exception("(EldeLor) signedData's private key is null");
				}
				if(MDAlgorithm == null){
					JCEUtil.setErrorcode("20007");
					throw new PKCS7Exception("(EldeLor) signedData's MDAlgoirthm is null");
				}
				// The signer certificate must be the provider's X509CertificateObject, since its
				// issuer name, serial number and ASN.1 structure are read below.
				X509CertificateObject x509Cert = (X509CertificateObject)userCertForSign;
				// The key's algorithm name, such as "RSA" or "KCDSA", decides which signer is
				// chosen for SHA1 and SHA256.
				String sigAlg = privateKeyForSign.getAlgorithm();
				
				Signature signer = null;
		
				AlgorithmIdentifier digestAlgIdentifier = null;
				AlgorithmIdentifier sigAlgIdentifier = null;			
				// The accepted digest names are exactly "MD5", "SHA1" and "SHA256"; any other
				// string, including hyphenated forms, gets code 60003. MD5 always selects an RSA
				// signer, whatever the key algorithm.
				if (MDAlgorithm.equals("MD5")) {
					digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5);
					sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5WithRSAEncryption);
					signer = java.security.Signature.getInstance("MD5WITHRSA","Eldelor");
				} else if (MDAlgorithm.equals("SHA1")) {
					digestAlgIdentifier = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
		
					// Under SHA1 an RSA key records sha1WithRSAEncryption and a KCDSA key records
					// kcdsaWithHAS160 with the KCDSAWITHHAS160 signer; only these two key
					// algorithms get a signer in this branch.
					if (sigAlg.equals("RSA")) {
						sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption);
						signer = java.security.Signature.getInstance("SHA1WITHRSA","Eldelor");
					} else if (sigAlg.equals("KCDSA")) {
						sigAlgIdentifier = new AlgorithmIdentifier(KISAObjectIdentifiers.kcdsaWithHAS160);
						signer = java.security.Signature.getInstance("KCDSAWITHHAS160","Eldelor");
					}
				} else if (MDAlgorithm.equals("SHA256")) {
					digestAlgIdentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
					if (sigAlg.equals("RSA")) {
						sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
						signer = java.security.Signature.getInstance("SHA256WITHRSA","Eldelor");
					} else if (sigAlg.equals("KCDSA")) {
						sigAlgIdentifier = new AlgorithmIdentifier(KISAObjectIdentifiers.kcdsa1);
						signer = java.security.Signature.getInstance("SHA256WithKCDSA","Eldelor");
					}
				} else {
					JCEUtil.setErrorcode("60003");
					throw new OIDNotFoundException("(EldeLor) signedData's MD algorithm is not defined : "+ MDAlgorithm);
				}
		
				// The signature covers the raw message bytes directly; no signed attributes are
				// built, so processSignedData verifies it against the encapsulated content.
				signer.initSign(privateKeyForSign);
				signer.update(message);
				byte[] signedValue = signer.sign();
		
				IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(
							x509Cert.getIssuerDnName(), x509Cert.getSerialNumber());
		
				SignerIdentifier sid = new SignerIdentifier(issuerAndSerial);
		
				// Both attribute sets are null, which sends processSignedData down its branch that
				// verifies the content octets instead of attributes.
				SignerInfo sInfo = new SignerInfo(sid, digestAlgIdentifier, null,
							sigAlgIdentifier, new DEROctetString(signedValue), null);
		
				ASN1EncodableVector signerVector = new ASN1EncodableVector();
				signerVector.add(sInfo);
				ASN1Set signerInfos = new BERSet(signerVector);
		
				// The message is embedded in the SignedData, so the output carries its content
				// with the signature.
				ContentInfo encapInfo = new ContentInfo(DATA, new DEROctetString(
						message));
		
				ASN1EncodableVector certificateVector = new ASN1EncodableVector();
				// Only the signer's certificate is included; processSignedData verifies with the
				// first certificate in this set.
				certificateVector.add(x509Cert.getCertificate());		
				ASN1Set certificateSet = new BERSet(certificateVector);
		
				// The digestAlgorithms set holds the one digest identifier used by the single
				// SignerInfo; the CRL field is null.
				SignedData signedData = new SignedData(new BERSet(digestAlgIdentifier),
									encapInfo, certificateSet, null, signerInfos);
				
				ContentInfo contentInfo = new ContentInfo(SIGNED_DATA, signedData);
		
				return contentInfo.getDEREncoded();
			}catch(Exception e){
				KCaseLogging.print(e);
				if(JCEUtil.getErrorcode() == 0){
					JCEUtil.setErrorcode("60013");
				}
				throw new PKCS7Exception("(EldeLor) PKCS7 : signedData type generate error    " + e.toString());

			}
	}
	
	
	/**
	 * 외부에서 얻은 전자서명값을 이용하여 전자서명 가능한 PKCS#7 자료구조로 변환한다.<br>
	 * 알고리즘 정보는 SHA1 및 SHA1withRSA로 기록된다.
	 * @param message
	 *            부가될 메시지
	 * @param userCertForSign
	 *            서명 인증서
	 * @param signedValue
	 *            전자서명값
	 * @param isMessage
	 *            reserved
	 * @return 전자서명을 포함한 서명을 PKCS#7 메시지 형식으로 포맷
	 * @throws PKCS7Exception
	 */
	public static byte[] signedData(byte[] message, Certificate userCertForSign,
			byte[] signedValue, boolean isMessage)
			throws PKCS7Exception {
			try{
				if(message == null){
					JCEUtil.setErrorcode("20007");
					throw new PKCS7Exception("(EldeLor) signedData's input is null");
				}
				if(userCertForSign == null){
					JCEUtil.setErrorcode("20007");
					throw new PKCS7Exception("(EldeLor) signedData's Certificate is null");
				}

				X509CertificateObject x509Cert = (X509CertificateObject)userCertForSign;
		
				AlgorithmIdentifier digestAlgIdentifier = null;
				AlgorithmIdentifier sigAlgIdentifier = null;			
				// The identifiers are fixed to SHA1 and SHA1withRSA whatever produced signedValue,
				// so for processSignedData to accept the result the value must be an RSA signature
				// made with SHA-1 over exactly these message bytes.
				sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption);
				digestAlgIdentifier = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
						
				IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(
							x509Cert.getIssuerDnName(), x509Cert.getSerialNumber());
		
				SignerIdentifier sid = new SignerIdentifier(issuerAndSerial);
		
				// signedValue is stored as given, without any check against the message or
				// certificate.
				SignerInfo sInfo = new SignerInfo(sid, digestAlgIdentifier, null,
							sigAlgIdentifier, new DEROctetString(signedValue), null);
		
				ASN1EncodableVector signerVector = new ASN1EncodableVector();
				signerVector.add(sInfo);
				ASN1Set signerInfos = new BERSet(signerVector);
		
				ContentInfo encapInfo = new ContentInfo(DATA, new DEROctetString(
						message));
		
				ASN1EncodableVector certificateVector = new ASN1EncodableVector();
				certificateVector.add(x509Cert.getCertificate());		
				ASN1Set certificateSet = new BERSet(certificateVector);
		
				SignedData signedData = new SignedData(new BERSet(digestAlgIdentifier),
									encapInfo, certificateSet, null, signerInfos);
				
				ContentInfo contentInfo = new ContentInfo(SIGNED_DATA, signedData);
		
				return contentInfo.getDEREncoded();
			}catch(Exception e){
				KCaseLogging.print(e);
				if(JCEUtil.getErrorcode() == 0){
					JCEUtil.setErrorcode("60013");
				}
				throw new PKCS7Exception("(EldeLor) PKCS7 : signedData type generate error    " + e.toString());

			}
	}

	
	/**
	 * 자신의 개인키로 해싱된 메시지를 서명하여 전자서명 가능한 PKCS#7 자료구조로 변환한다.<br>
	 * signedData는 메시지를 MDAlgorithm에 의하여 해싱하며, 서명용 개인키를 사용하여 서명한다.
	 * 서명용 인증서와 개인키는 certPath가 가리키는 디렉터리에서 읽어온다. <br>
	 * 개인키 파일의 패스워드는 세번째 인자의 password값이다.<br>
	 * 
	 * @param message
	 *            부가될 메시지
	 * @param certPath
	 *            인증서가 존재하는 폴더명
	 * @param password
	 *            개인키 파일의 패스워드
	 * @param mdAlgorithm
	 *            사용할 Digest ( "SHA1", "MD5", "SHA256")
	 * @param isMessage
	 *            reserved
	 * @return 전자서명을 포함한 PKCS#7 메시지 포맷
	 * @throws PKCS7Exception
	 * 
	 */
	public static byte[] signedData(byte[] message, String certPath,
			String password, String mdAlgorithm, boolean isMessage)
			throws PKCS7Exception {
		Certificate userCertForSign = null;
		PrivateKey privateKeyForSign = null;
		try {
			// getCetificatePath both normalises certPath and confirms that the signCert and
			// signPri files exist, so the two reads below use the same directory.
			userCertForSign = JCEUtil.readCertificate(getCetificatePath(certPath)+signCert);
			// The private key reader takes a String, so the password is copied into one here.
			String pass = new String(password);
			privateKeyForSign = JCEUtil.readPrivateKey(pass,
					getCetificatePath(certPath)+signPri);

		}catch(CertException e){
			KCaseLogging.print(e);
			throw new PKCS7Exception("(EldeLor) PKCS7 : Cetificate Exception    " + e.toString());
		}catch (PrivateKeyException e) {
			KCaseLogging.print(e);
			throw new PKCS7Exception("(EldeLor) PKCS7 : Private Key password Exception    " + e.toString());
		}catch (FileNotFoundException e) {
			KCaseLogging.print(e);
			throw new PKCS7Exception("(EldeLor) PKCS7 : File Not Found !!     " + e.toString());
		}
		
		// Delegates to the certificate-and-key overload, which handles the digest choice and the
		// DER assembly.
		return signedData(message, userCertForSign, privateKeyForSign, mdAlgorithm, isMessage);
	}



	private static String getCetificatePath(String certPath) throws FileNotFoundException{
		if(certPath == null) throw new FileNotFoundException("CertPath is null");
		// A path that contains a dot and is not an existing directory is treated as a file path
		// and cut back to its parent, keeping the separator. Example: "/keys/user/signCert.der"
		// becomes "/keys/user/". A directory whose name contains a dot is kept as it is.
		if(certPath.lastIndexOf(".") > -1 && !(new File(certPath)).isDirectory()) {
			certPath = certPath.substring(0,certPath.lastIndexOf(File.separator)+1);
		}
		// A trailing separator is added so the file names can be appended directly, e.g.
		// "/keys/user" becomes "/keys/user/".
		if(!certPath.endsWith(File.separator)) certPath = certPath + File.separator;
		if(!(new File(certPath)).isDirectory()) throw new FileNotFoundException(certPath+" path Check");
		// Both the certificate and private key files must already exist, checked by the configured
		// names signCert and signPri; each missing piece gets its own message.
		if(!(new File(certPath+signCert)).isFile()) throw new FileNotFoundException(certPath+signCert+" is not Found !!");
		if(!(new File(certPath+signPri)).isFile()) throw new FileNotFoundException(certPath+signPri+" is not Found !!");
		return certPath;
	}


	
	/**
	 * 자신의 개인키로 해싱된 메시지를 서명하고, 수신자의 공개키로 암호화하여 전자서명 및 암호화 가능한 PKCS#7 자료구조로
	 * 변환한다.<br>
	 * signedAndEnvelopedData는 메시지를 MDAlgorithm에 의하여 해싱하며, 
	 * 서명용 개인키를 사용하여 서명한다.<br>
	 * 메시지와 서명값은 CipherAlgorithm의 세션키로 암호화하고, 세션키는 otherCert의 공개키로 암호화한다.<br>
	 * 
	 * @param message
	 *            부가될 메시지
	 * @param subjectCertForSign
	 *            서명 인증서
	 * @param privateKeyForSign
	 *            개인키
	 * @param otherCert
	 *            수신자의 인증서 정보
	 * @param CipherAlgorithm
	 *            bulk Cipher 알고리즘("DES", "SEED", "DESEDE", "ARIA")
	 * @param MDAlgorithm
	 *            서명시 사용할 Digest ( "SHA1", "MD5", "SHA256")
	 * @return 전자서명을 포함한 PKCS#7 메시지 포맷
	 * @throws PKCS7Exception
	 */
	public static byte[] signedAndEnvelopedData(byte[] message,
			Certificate subjectCertForSign, PrivateKey privateKeyForSign,
			Certificate[] otherCert, String CipherAlgorithm, String MDAlgorithm)throws PKCS7Exception, Exception {
		// All argument checks, and the cipher-name check below, run before the try, so these
		// exceptions reach the caller unwrapped.
		if(message == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's input value is null");
		}
		if(subjectCertForSign == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Sender certificate is null");
		}
		if(privateKeyForSign == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Sender private key is null");
		}
		if(otherCert == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Recipient certificate is null");
		}
		if(CipherAlgorithm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Cipher Algorithm value is null");
		}
		if(MDAlgorithm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's MD Algorithm value is null");
		}
		
		// Same key and IV size table as envelopedData; an unknown name throws OIDNotFoundException
		// with code 60004 directly, because this block is outside the try.
		int keyLen = 0;
		int ivLen = 0;
		if (CipherAlgorithm.equals("DES")) {
			keyLen = 8;
			ivLen = 8;
		} else if (CipherAlgorithm.equals("SEED")) {
			keyLen = 16;
			ivLen = 16;
		} else if (CipherAlgorithm.equals("DESEDE")){
			keyLen = 24;
			ivLen = 8;
		}else if (CipherAlgorithm.equals("ARIA")){
			keyLen = 16;
			ivLen = 16;
		}else{
			JCEUtil.setErrorcode("60004");
			throw new OIDNotFoundException("(EldeLor) signedAndEnvelopedData : Cipher Algorithm is not defined : " + CipherAlgorithm);
		}
		try{
			byte[] keyBytes = new byte[keyLen];
			byte[] ivBytes	= new byte[ivLen];
			SecureRandom random = new SecureRandom();
			random.nextBytes(keyBytes);
			random.nextBytes(ivBytes);
		
		
			// Recipient certificates must be X509CertificateObject instances; a cast failure is
			// wrapped by the catch at the end.
			X509CertificateObject[] x509Cert = new X509CertificateObject[otherCert.length];
			for(int i=0;i<otherCert.length;i++){
				x509Cert[i] = (X509CertificateObject)otherCert[i];
			}
			// Get a vector of recipient information (RecipientInfos).
			ASN1EncodableVector recipientVector = new ASN1EncodableVector();
			for (int i = 0; i < x509Cert.length; i++) {
					
				IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(x509Cert[i].getIssuerDnName(),
								x509Cert[i].getSerialNumber());
	
				RecipientIdentifier rid = new RecipientIdentifier(issuerAndSerial);
					
				AlgorithmIdentifier keyAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
		
				Cipher cipher = Cipher.getInstance("RSA","Eldelor");
				cipher.init(Cipher.ENCRYPT_MODE, x509Cert[i].getPublicKey());
		
				byte[] enKeys = cipher.doFinal(keyBytes);
				DEROctetString encryptedKey = new DEROctetString(enKeys);
		
				KeyTransRecipientInfo keyTransRecip = new KeyTransRecipientInfo(rid,
							keyAlgorithm, encryptedKey);
				RecipientInfo recipientInfo = new RecipientInfo(keyTransRecip);
				recipientVector.add(recipientInfo);
			}
			ASN1Set recipientInfos = new BERSet(recipientVector);
				
			// The content is encrypted exactly as in envelopedData: one random session key for all
			// recipients, CBC mode, PKCS5 padding, and the IV stored as the algorithm parameter.
			SecretKey secretKey =  new SecretKeySpec(keyBytes, CipherAlgorithm);
			Cipher cipher = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding","Eldelor");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			byte[] encryptedBytes = cipher.doFinal(message);
				
			// AlgorithHmIdentifier of the raw content 생성
			AlgorithmIdentifier contentEncryptionAlgorithm = null;
			if(CipherAlgorithm.equals("DES")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("SEED")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.seedCBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("DESEDE")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("ARIA")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.ariaCBC, new DEROctetString(ivBytes));
			}else{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined, " + CipherAlgorithm);
			}
				
			EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(DATA,
						contentEncryptionAlgorithm,	new DEROctetString(encryptedBytes));
			
			Signature signer = null;
			String sigAlg = privateKeyForSign.getAlgorithm();
			AlgorithmIdentifier digestAlgIdentifier = null;
			AlgorithmIdentifier sigAlgIdentifier = null;			
			// Digest and signer selection is the same as in the certificate-and-key signedData
			// overload, including MD5 always pairing with RSA.
			if (MDAlgorithm.equals("MD5")) {
				digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5);
				sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5WithRSAEncryption);
				signer = java.security.Signature.getInstance("MD5WITHRSA","Eldelor");
			} else if (MDAlgorithm.equals("SHA1")) {
				digestAlgIdentifier = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
				if (sigAlg.equals("RSA")) {
					sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption);
					signer = java.security.Signature.getInstance("SHA1WITHRSA","Eldelor");
				} else if (sigAlg.equals("KCDSA")) {
					sigAlgIdentifier = new AlgorithmIdentifier(KISAObjectIdentifiers.kcdsaWithHAS160);
					signer = java.security.Signature.getInstance("KCDSAWITHHAS160","Eldelor");
				}
			} else if (MDAlgorithm.equals("SHA256")) {
				digestAlgIdentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
				if (sigAlg.equals("RSA")) {
					sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
					signer = java.security.Signature.getInstance("SHA256WITHRSA","Eldelor");
				} else if (sigAlg.equals("KCDSA")) {
					sigAlgIdentifier = new AlgorithmIdentifier(KISAObjectIdentifiers.kcdsa1);
					signer = java.security.Signature.getInstance("SHA256WithKCDSA","Eldelor");
				}
			} else {
				JCEUtil.setErrorcode("60003");
				throw new OIDNotFoundException("(EldeLor) signedData's MD algorithm is not defined : "+ MDAlgorithm);
			}

	
			signer.initSign(privateKeyForSign);
			signer.update(message);
			// The signature is computed over the plaintext message, not over the ciphertext.
			byte[] signedValue = signer.sign();
			// The signature is encrypted in its own CBC pass with the same session key and the
			// same IV as the content, which is why processSignedAndEnvelopedData re-initialises
			// its cipher with that IV before decrypting the signature.
			Cipher cipher2 = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding","Eldelor");
			cipher2.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			byte[] encryptedSigendValue = cipher2.doFinal(signedValue);
				
			X509CertificateStructure userCert = ((X509CertificateObject)subjectCertForSign).getCertificate();
			// Issuer and serial number come from the signer certificate's ASN.1 structure.
			IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(userCert.getIssuer(), userCert.getSerialNumber().getValue());
			SignerIdentifier sid = new SignerIdentifier(issuerAndSerial);

			// The SignerInfo's encrypted digest field holds the session-key-encrypted signature,
			// and no authenticated attributes are set, which selects the decrypt-then-verify
			// branch in processSignedAndEnvelopedData.
			SignerInfo sInfo = new SignerInfo(sid, digestAlgIdentifier, null, sigAlgIdentifier,
									new DEROctetString(encryptedSigendValue), null);

			ASN1EncodableVector signerVector = new ASN1EncodableVector();
			signerVector.add(sInfo);

			ASN1Set signerInfos = new BERSet(signerVector);

			// Only the signer's certificate goes into the certificates set; the reader takes the
			// signer certificate from there.
			SignedAndEnveloped signedEnveloped = new SignedAndEnveloped(recipientInfos,
									new BERSet(digestAlgIdentifier), encryptedContentInfo,
									new BERSet(userCert), signerInfos);

			ContentInfo contentInfo = new ContentInfo(SIGNEDANDENVELOPED_DATA,
								signedEnveloped);

			return contentInfo.getDEREncoded();
		}catch(Exception e){
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60013");
			}
			throw new PKCS7Exception("(EldeLor) PKCS7 : signedAndEnvelopedData's Generate error    " + e.toString());
		}
	}
	

	/**
	 * 외부에서 얻은 전자서명값을 이용하여 otherCert의 인증서 내에 존재하는 공개키를 사용하여 
	 * CipherAlgorithm알고리즘에 의하여 암호화한다.<br>
	 * 
	 * 
	 * @param message
	 *            부가될 메시지
	 * @param signedValue            
	 *            전자서명값
	 * @param subjectCertForSign
	 *            서명 인증서
	 * @param otherCert
	 *            수신자의 인증서 정보
	 * @param CipherAlgorithm
	 *            bulk Cipher 알고리즘("DES", "SEED", "DESEDE", "ARIA")
	 * @param MDAlgorithm
	 *            null 여부만 검사하며, Digest는 SHA1로 기록된다.
	 * @return 전자서명을 포함한 PKCS#7 메시지 포맷
	 * @throws PKCS7Exception
	 */
	public static byte[] signedAndEnvelopedData(byte[] message,byte[] signedValue, 
			Certificate subjectCertForSign, Certificate[] otherCert, String CipherAlgorithm, String MDAlgorithm)throws PKCS7Exception, Exception {
		// Like the key-based overload, except that the signature is supplied by the caller and is
		// not computed here; MDAlgorithm is only checked for null.
		if(message == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's input value is null");
		}
		if(subjectCertForSign == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Sender certificate is null");
		}
		if(otherCert == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Recipient certificate is null");
		}
		if(CipherAlgorithm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Cipher Algorithm value is null");
		}
		if(MDAlgorithm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's MD Algorithm value is null");
		}
		
		int keyLen = 0;
		int ivLen = 0;
		if (CipherAlgorithm.equals("DES")) {
			keyLen = 8;
			ivLen = 8;
		} else if (CipherAlgorithm.equals("SEED")) {
			keyLen = 16;
			ivLen = 16;
		} else if (CipherAlgorithm.equals("DESEDE")){
			keyLen = 24;
			ivLen = 8;
		}else if (CipherAlgorithm.equals("ARIA")){
			keyLen = 16;
			ivLen = 16;
		}else{
			JCEUtil.setErrorcode("60004");
			throw new OIDNotFoundException("(EldeLor) signedAndEnvelopedData : Cipher Algorithm is not defined : " + CipherAlgorithm);
		}
		try{
			byte[] keyBytes = new byte[keyLen];
			byte[] ivBytes	= new byte[ivLen];
			SecureRandom random = new SecureRandom();
			random.nextBytes(keyBytes);
			random.nextBytes(ivBytes);
		
		
			X509CertificateObject[] x509Cert = new X509CertificateObject[otherCert.length];
			for(int i=0;i<otherCert.length;i++){
				x509Cert[i] = (X509CertificateObject)otherCert[i];
			}
			// Get a vector of recipient information (RecipientInfos).
			ASN1EncodableVector recipientVector = new ASN1EncodableVector();
			for (int i = 0; i < x509Cert.length; i++) {
					
				IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(x509Cert[i].getIssuerDnName(),
								x509Cert[i].getSerialNumber());
	
				RecipientIdentifier rid = new RecipientIdentifier(issuerAndSerial);
					
				AlgorithmIdentifier keyAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
		
				Cipher cipher = Cipher.getInstance("RSA","Eldelor");
				cipher.init(Cipher.ENCRYPT_MODE, x509Cert[i].getPublicKey());
		
				byte[] enKeys = cipher.doFinal(keyBytes);
				DEROctetString encryptedKey = new DEROctetString(enKeys);
		
				KeyTransRecipientInfo keyTransRecip = new KeyTransRecipientInfo(rid,
							keyAlgorithm, encryptedKey);
				RecipientInfo recipientInfo = new RecipientInfo(keyTransRecip);
				recipientVector.add(recipientInfo);
			}
			ASN1Set recipientInfos = new BERSet(recipientVector);
				
			SecretKey secretKey =  new SecretKeySpec(keyBytes, CipherAlgorithm);
			Cipher cipher = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding","Eldelor");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			byte[] encryptedBytes = cipher.doFinal(message);
				
			// AlgorithHmIdentifier of the raw content 생성
			AlgorithmIdentifier contentEncryptionAlgorithm = null;
			if(CipherAlgorithm.equals("DES")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("SEED")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.seedCBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("DESEDE")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("ARIA")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.ariaCBC, new DEROctetString(ivBytes));
			}else{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined, " + CipherAlgorithm);
			}
				
			EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(DATA,
						contentEncryptionAlgorithm,	new DEROctetString(encryptedBytes));
			
			// The recorded identifiers are fixed to SHA1 and SHA1withRSA, so the supplied
			// signature must verify as RSA with SHA-1 over the plaintext message for
			// processSignedAndEnvelopedData to accept it.
			AlgorithmIdentifier digestAlgIdentifier = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
			AlgorithmIdentifier sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption);
			
			// The supplied signature is encrypted in a separate CBC pass from the same IV,
			// matching how the reader decrypts it.
			Cipher cipher2 = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding","Eldelor");
			cipher2.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			byte[] encryptedSigendValue = cipher2.doFinal(signedValue);
				
			X509CertificateStructure userCert = ((X509CertificateObject)subjectCertForSign).getCertificate();
			IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(userCert.getIssuer(), userCert.getSerialNumber().getValue());
			SignerIdentifier sid = new SignerIdentifier(issuerAndSerial);

			SignerInfo sInfo = new SignerInfo(sid, digestAlgIdentifier, null, sigAlgIdentifier,
									new DEROctetString(encryptedSigendValue), null);

			ASN1EncodableVector signerVector = new ASN1EncodableVector();
			signerVector.add(sInfo);

			ASN1Set signerInfos = new BERSet(signerVector);

			SignedAndEnveloped signedEnveloped = new SignedAndEnveloped(recipientInfos,
									new BERSet(digestAlgIdentifier), encryptedContentInfo,
									new BERSet(userCert), signerInfos);

			ContentInfo contentInfo = new ContentInfo(SIGNEDANDENVELOPED_DATA, signedEnveloped);

			return contentInfo.getDEREncoded();
		}catch(Exception e){
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60013");
			}
			throw new PKCS7Exception("(EldeLor) PKCS7 : signedAndEnvelopedData's Generate error    " + e.toString());
		}
	}
	
	/**
	 * 외부에서 얻은 전자서명값을 이용하여 otherCert의 인증서 내에 존재하는 공개키를 사용하여 
	 * CipherAlgorithm알고리즘에 의하여 암호화한다.<br>
	 * 
	 * 
	 * @param message
	 *            부가될 메시지
	 * @param subjectCertForSign
	 *            서명 인증서
	 * @param signedValue            
	 *            전자서명값
	 * @param otherCert
	 *            수신자의 인증서 정보
	 * @param CipherAlgorithm
	 *            bulk Cipher 알고리즘("DES", "SEED", "DESEDE", "ARIA")
	 * @param MDAlgorithm
	 *            null 여부만 검사하며, Digest는 SHA1로 기록된다.
	 * @return 전자서명을 포함한 PKCS#7 메시지 포맷
	 * @throws PKCS7Exception
	 */
	public static byte[] signedAndEnvelopedData(byte[] message, Certificate subjectCertForSign, 
			byte[] signedValue,Certificate[] otherCert, String CipherAlgorithm, String MDAlgorithm)throws PKCS7Exception, Exception {
		// Identical in effect to the overload above; only the position of signedValue in the
		// parameter list differs, so the two stay distinct overloads by parameter types.
		if(message == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's input value is null");
		}
		if(subjectCertForSign == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Sender certificate is null");
		}
		if(otherCert == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Recipient certificate is null");
		}
		if(CipherAlgorithm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's Cipher Algorithm value is null");
		}
		if(MDAlgorithm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's MD Algorithm value is null");
		}
		
		int keyLen = 0;
		int ivLen = 0;
		if (CipherAlgorithm.equals("DES")) {
			keyLen = 8;
			ivLen = 8;
		} else if (CipherAlgorithm.equals("SEED")) {
			keyLen = 16;
			ivLen = 16;
		} else if (CipherAlgorithm.equals("DESEDE")){
			keyLen = 24;
			ivLen = 8;
		}else if (CipherAlgorithm.equals("ARIA")){
			keyLen = 16;
			ivLen = 16;
		}else{
			JCEUtil.setErrorcode("60004");
			throw new OIDNotFoundException("(EldeLor) signedAndEnvelopedData : Cipher Algorithm is not defined : " + CipherAlgorithm);
		}
		try{
			byte[] keyBytes = new byte[keyLen];
			byte[] ivBytes	= new byte[ivLen];
			SecureRandom random = new SecureRandom();
			random.nextBytes(keyBytes);
			random.nextBytes(ivBytes);
		
		
			X509CertificateObject[] x509Cert = new X509CertificateObject[otherCert.length];
			for(int i=0;i<otherCert.length;i++){
				x509Cert[i] = (X509CertificateObject)otherCert[i];
			}
			// Get a vector of recipient information (RecipientInfos).
			ASN1EncodableVector recipientVector = new ASN1EncodableVector();
			for (int i = 0; i < x509Cert.length; i++) {
					
				IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(x509Cert[i].getIssuerDnName(),
								x509Cert[i].getSerialNumber());
	
				RecipientIdentifier rid = new RecipientIdentifier(issuerAndSerial);
					
				AlgorithmIdentifier keyAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
		
				Cipher cipher = Cipher.getInstance("RSA","Eldelor");
				cipher.init(Cipher.ENCRYPT_MODE, x509Cert[i].getPublicKey());
		
				byte[] enKeys = cipher.doFinal(keyBytes);
				DEROctetString encryptedKey = new DEROctetString(enKeys);
		
				KeyTransRecipientInfo keyTransRecip = new KeyTransRecipientInfo(rid,
							keyAlgorithm, encryptedKey);
				RecipientInfo recipientInfo = new RecipientInfo(keyTransRecip);
				recipientVector.add(recipientInfo);
			}
			ASN1Set recipientInfos = new BERSet(recipientVector);
				
			SecretKey secretKey =  new SecretKeySpec(keyBytes, CipherAlgorithm);
			Cipher cipher = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding","Eldelor");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			byte[] encryptedBytes = cipher.doFinal(message);
				
			// AlgorithHmIdentifier of the raw content 생성
			AlgorithmIdentifier contentEncryptionAlgorithm = null;
			if(CipherAlgorithm.equals("DES")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("SEED")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.seedCBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("DESEDE")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(ivBytes));
			}else if(CipherAlgorithm.equals("ARIA")){
				contentEncryptionAlgorithm = new AlgorithmIdentifier(KISAObjectIdentifiers.ariaCBC, new DEROctetString(ivBytes));
			}else{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) envelopedData's CipherAlgorithm is not defined, " + CipherAlgorithm);
			}
				
			EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(DATA,
						contentEncryptionAlgorithm,	new DEROctetString(encryptedBytes));
			
			AlgorithmIdentifier digestAlgIdentifier = null;
			AlgorithmIdentifier sigAlgIdentifier = null;			
			
			// Fixed SHA1 and SHA1withRSA identifiers, independent of MDAlgorithm.
			digestAlgIdentifier = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
			sigAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption);
			
			// Same session key and IV as the content, in a fresh CBC pass.
			Cipher cipher2 = Cipher.getInstance(CipherAlgorithm+"/CBC/PKCS5Padding","Eldelor");
			cipher2.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			byte[] encryptedSigendValue = cipher2.doFinal(signedValue);
				
			X509CertificateStructure userCert = ((X509CertificateObject)subjectCertForSign).getCertificate();
			IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(userCert.getIssuer(), userCert.getSerialNumber().getValue());
			SignerIdentifier sid = new SignerIdentifier(issuerAndSerial);

			SignerInfo sInfo = new SignerInfo(sid, digestAlgIdentifier, null, sigAlgIdentifier,
									new DEROctetString(encryptedSigendValue), null);

			ASN1EncodableVector signerVector = new ASN1EncodableVector();
			signerVector.add(sInfo);

			ASN1Set signerInfos = new BERSet(signerVector);

			SignedAndEnveloped signedEnveloped = new SignedAndEnveloped(recipientInfos,
									new BERSet(digestAlgIdentifier), encryptedContentInfo,
									new BERSet(userCert), signerInfos);

			ContentInfo contentInfo = new ContentInfo(SIGNEDANDENVELOPED_DATA, signedEnveloped);

			return contentInfo.getDEREncoded();
		}catch(Exception e){
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60013");
			}
			throw new PKCS7Exception("(EldeLor) PKCS7 : signedAndEnvelopedData's Generate error    " + e.toString());
		}
	}

	/*
	 * 서명용 인증서와 개인키를 baseDir/subjectDN 디렉터리에서 읽어와 signedAndEnvelopedData를 생성한다.
	 * subjectDN과 password는 반드시 지정되어야 한다.
	 */
	public static byte[] signedAndEnvelopedData(byte[] message,
			String subjectDN, char[] password, Certificate[] otherCert,
			String CipherAlgorithm, String MDAlgorithm)
			throws PKCS7Exception {
		// Everything, including the null checks and any failure of the delegated call, is wrapped
		// in one PKCS7Exception, so the caller sees a single exception type.
		try {
			if(subjectDN == null){
				JCEUtil.setErrorcode("20007");
				throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's subjectDN value is null");
			}
			if(password == null){
				JCEUtil.setErrorcode("20007");
				throw new PKCS7Exception("(EldeLor) signedAndEnvelopedData's password value is null");
			}
			
			// The signing certificate and key come from baseDir/subjectDN using the configured
			// signCert and signPri names; baseDir must have been set by setEnvForPKCS7 beforehand.
			Certificate subjectCertForSign = JCEUtil.readCertificate(baseDir
					+ "/" + subjectDN + "/" + signCert);

			String pass = new String(password);
			PrivateKey privateKeyForSign = JCEUtil.readPrivateKey(pass, baseDir
					+ "/" + subjectDN + "/" + signPri);

			// The recipients' certificates are still passed in by the caller; only the sender's
			// material is read from files.
			return signedAndEnvelopedData(message, subjectCertForSign,
					privateKeyForSign, otherCert, CipherAlgorithm, MDAlgorithm);
		} catch (Exception e) {
			throw new PKCS7Exception(
					"(EldeLor) PKCS7 : signedAndEnvelopedData's Generate error    "	+ e.toString());
		}
	}

	/**
	 * data() 함수로 생성된 정보에서 실제 데이터를 읽어온다.
	 * 
	 * @param content
	 *            내용
	 * @return 원본 메시지
	 * @throws PKCS7Exception
	 */
	private static byte[] processData(DEREncodable content) throws PKCS7Exception {
		try{
			if(content == null){
				JCEUtil.setErrorcode("20007");
				throw new PKCS7Exception("(EldeLor) getData' input value is null");
			}
			// The content must be an OCTET STRING, as produced by data(); any other ASN.1 type
			// makes getInstance throw, which the catch reports with code 60012 when no code was
			// set.
			ASN1OctetString octetString = ASN1OctetString.getInstance(content
					.getDERObject());
			return octetString.getOctets();
		}catch(Exception e){
			KCaseLogging.print(e);
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60012");
			}
			throw new PKCS7Exception("(EldeLor) PKCS7 : Data get error    " + e.toString());
		}
	}

	/**
	 * encryptedData() 함수로 암호화된 정보를 복호화하여 메시지를 추출한다.
	 * 
	 * @param content
	 *            EncryptedData 컨텐츠
	 * @param password
	 *            복호화시 필요한 패스워드
	 * @return byte[] 원본 메시지
	 * @throws PKCS7Exception
	 */
	private static byte[] processEncryptedData(DEREncodable content, char[] password)
			throws PKCS7Exception {
		try{
			if(content == null){
				JCEUtil.setErrorcode("20007");
				throw new PKCS7Exception("(EldeLor) getEncryptedData's input value is null");
			}
			
			if(password == null){
				JCEUtil.setErrorcode("20007");
				throw new PKCS7Exception("(EldeLor) getEncryptedData's password value is null");
			}
			// The content is re-encoded and parsed back as a sequence before it is read as an
			// EncryptedData structure.
			ASN1Sequence anseq = ASN1Sequence.getInstance(content.getDERObject().getEncoded());
			EncryptedData encryptedData = EncryptedData.getInstance(anseq);
	
			EncryptedContentInfo encryptedContentInfo = encryptedData.getEncryptedContentInfo();
			AlgorithmIdentifier encyptAlgIdentifier = encryptedContentInfo
					.getContentEncryptionAlgorithm();
	
		
			SecretKeyFactory factory = null;
			Cipher cipher = null;
			PBEKeySpec pbeKeySpec = new PBEKeySpec(password);

			// Salt and iteration count are read from the algorithm identifier written by
			// encryptedData, so no out-of-band parameters are needed.
			PBEParameter pbeParam = PBEParameter.getInstance(encyptAlgIdentifier
					.getParameters());
			PBEParameterSpec pbeParamSpec = new PBEParameterSpec(pbeParam
					.getSalt(), pbeParam.getIterationCount().intValue());

			ASN1ObjectIdentifier cipherAlgorithm = encyptAlgIdentifier.getAlgorithm();
			// Only the three OIDs written by encryptedData are recognised; any other gets code
			// 60004, which the catch then keeps.
			if (cipherAlgorithm.equals(DEFAULT_ALGORITHM_OID)) {
				factory = SecretKeyFactory.getInstance("PBEWithSHA1AndDES","Eldelor");
				cipher = Cipher.getInstance("PBEWithSHA1AndDES","Eldelor");
			} else if (cipherAlgorithm.equals(SEED1)) {
				factory = SecretKeyFactory.getInstance("PBEWithSHA1AndSEED","Eldelor");
				cipher = Cipher.getInstance("PBEWITHSHA1ANDSEED","Eldelor");
			} else if (cipherAlgorithm.equals(DESEDE)) {
				factory = SecretKeyFactory.getInstance("PBEWithSHAAnd3-KeyTripleDES-CBC","Eldelor");
				cipher = Cipher.getInstance("PBEWithSHAAnd3-KeyTripleDES-CBC","Eldelor");
			} else {
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor) getEncryptedData's cipher algoirthm is not exist " + cipherAlgorithm);
			}
			// Decryption fails in doFinal when a wrong password yields bad padding; the catch
			// reports it like any other failure.
			SecretKey secretKey = factory.generateSecret(pbeKeySpec);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, pbeParamSpec);
			return cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}catch(Exception e){
			KCaseLogging.print(e);
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60012");
			}
			throw new PKCS7Exception("(EldeLor) PKCS7 : getEncryptedData's encrypted data Get Error    " + e.toString());
		}
	}

	/**
	 * envelopedData를 파싱하여 메시지를 추출한다. 이때 자기 자신의 인증서 및 개인키를 물리적 경로가 아닌, 메모리 상에
	 * 전달된다.
	 * 
	 * @param content
	 *            EnvelopedData 컨텐츠
	 * @param subjectCertForKm
	 *            인증서
	 * @param privateKeyForKm
	 *            개인키
	 * @return byte[] 원본 메시지
	 * @throws PKCS7Exception
	 */
	private static byte[] processEnvelopedData(DEREncodable content,
			Certificate subjectCertForKm, PrivateKey privateKeyForKm)
			throws PKCS7Exception, OIDNotFoundException, Exception {

		// These checks throw directly, without wrapping, because no try encloses them.
		if(content == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's input is null");
		}

		if(subjectCertForKm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's Certificate is null");
		}

		if(privateKeyForKm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's private key is null");
		}
		
		return decyptContent(content, subjectCertForKm, privateKeyForKm);
	}

	/**
	 * envelopedData를 파싱하여 메시지를 추출한다.
	 * 
	 * @param content
	 *            EnvelopedData 컨텐츠
	 * @param subjectDN
	 *            디렉터리명
	 * @param password
	 *            패스워드
	 * @return byte[] 원본 메시지
	 * @throws PKCS7Exception
	 */
	private static byte[] processEnvelopedData(DEREncodable content, String subjectDN,
			char[] password) throws PKCS7Exception {

		// subjectDN and password are checked before any file access, each failing with code 20007.
		if(subjectDN == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's subjectDN value is null");
		}
		if(password == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's password value is null");
		}
		try {
			// Loads the key-management private key and certificate, not the signing pair, because
			// the isSign flags are false.
			PrivateKey privateKey = getPrivateKeyFromDir(baseDir, subjectDN, password, false);
			X509CertificateObject x509Cert = getCertFromDir(baseDir, subjectDN, false);

			return decyptContent(content, x509Cert, privateKey);
		} catch (Exception e) {
			// Only the message text of the underlying failure is kept.
			throw new PKCS7Exception("getEnvelopedData() : " + e.getMessage());
		}
	}

	private static byte[] decyptContent(DEREncodable content,
			Certificate recipient_cert, PrivateKey recipient_key)
			throws PKCS7Exception, OIDNotFoundException, Exception {
		// The content must be a sequence that parses as EnvelopedData.
		EnvelopedData envelopedData = EnvelopedData.getInstance(ASN1Sequence
				.getInstance(content));

		ASN1Set recipientInfos = envelopedData.getRecipientInfos();
		Enumeration enu = recipientInfos.getObjects();

		RecipientInfo recipientInfo = null;
		KeyTransRecipientInfo keyTransReciep = null;
		boolean validrecip = false;
		// Walks the RecipientInfos to find the entry addressed to the given certificate; after the
		// loop recipientInfo holds either the matching entry or the last one examined.
		while (enu.hasMoreElements()) {
			ASN1Encodable o = (ASN1Encodable) enu.nextElement();

			recipientInfo = RecipientInfo.getInstance(o);
			// Tagged choices are not key-transport entries and are skipped, since only
			// KeyTransRecipientInfo can be decrypted here.
			if (recipientInfo.isTagged()) continue;
			
			keyTransReciep = (KeyTransRecipientInfo) recipientInfo.getInfo();

			IssuerAndSerialNumber issuerAndSerial = (IssuerAndSerialNumber) keyTransReciep.getRecipientIdentifier().getId();
			RDN[] rdn = issuerAndSerial.getName().getRDNs();
			X509CertificateObject x509Cert = (X509CertificateObject)recipient_cert;

			// A match needs both an equal serial number and an issuer DN string equal, ignoring
			// case, to the one DN.getAltDN builds from the stored issuer RDNs.
			if (x509Cert.getSerialNumber().equals(issuerAndSerial.getSerialNumber().getValue()) &&
					x509Cert.getIssuerDN().getName().equalsIgnoreCase(DN.getAltDN(rdn))) {
				validrecip = true;
				break;
			}
		}

		// Reached with a tagged entry only when no match was found and the last entry was tagged.
		// Example: entries [key-transport for another certificate, tagged entry] give this
		// "unsupported" message instead of "Invalid Recepient".
		if (recipientInfo.isTagged()) {
			throw new PKCS7Exception("(EldeLor) getEnvelopedData() : unsupported receipientInfo choice tag");
		}
		if (!validrecip) {
			throw new PKCS7Exception("(EldeLor) getEnvelopedData() : Invalid Recepient");
		}

		byte[] encryptedsessionKey = keyTransReciep.getEncryptedKey().getOctets();
		if(encryptedsessionKey == null){
			JCEUtil.setErrorcode("30034");
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's encryptedkey is null");
		}
		byte[] decryptedKey = null;
		try {
			// The key transport name follows the recorded OID: rsaEncryption gives "RSA",
			// id_RSAES_OAEP gives "RSA/ECB/OAEPPadding", and any other OID keeps "RSA".
			String rsaAlg = "RSA";
			ASN1ObjectIdentifier rsaOid = keyTransReciep.getKeyEncryptionAlgorithm().getAlgorithm();
			
			if(rsaOid.equals(PKCSObjectIdentifiers.rsaEncryption)){
				rsaAlg = "RSA";
			}else if(rsaOid.equals(PKCSObjectIdentifiers.id_RSAES_OAEP)){
				rsaAlg = "RSA/ECB/OAEPPadding";
			}
				
			Cipher cipherRSA = Cipher.getInstance(rsaAlg,"Eldelor");
			cipherRSA.init(Cipher.DECRYPT_MODE, recipient_key);

			// The decrypted bytes become the session key as they are; their length must suit the
			// content cipher chosen below, e.g. 24 bytes for DESEDE.
			decryptedKey = cipherRSA.doFinal(encryptedsessionKey);
			
		} catch (Exception e) {
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's Sessionkey decrypt "+ e.getMessage());
		}

		// Get the encrypted content.
		EncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();
		AlgorithmIdentifier encrypAlg = encryptedContentInfo.getContentEncryptionAlgorithm();
		ASN1ObjectIdentifier encrypAlgOid = encrypAlg.getAlgorithm();

		Cipher cipher = null;
		SecretKey secretKey  = null;
		byte[] decryptedByte = null;
		try {
			// The content cipher is chosen from the content encryption OID, mirroring the OIDs the
			// envelope producers write; an unknown OID gets code 60004.
			if(encrypAlgOid.equals(OIWObjectIdentifiers.desCBC)){
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding","Eldelor");
				secretKey =  new SecretKeySpec(decryptedKey, "DES");
			}else if(encrypAlgOid.equals(KISAObjectIdentifiers.seedCBC)){
				cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding","Eldelor");
				secretKey =  new SecretKeySpec(decryptedKey, "SEED");
			}else if(encrypAlgOid.equals(PKCSObjectIdentifiers.des_EDE3_CBC)){
				cipher = Cipher.getInstance("DESEDE/CBC/PKCS5Padding","Eldelor");
		        secretKey =  new SecretKeySpec(decryptedKey, "DESEDE");
			}else if(encrypAlgOid.equals(KISAObjectIdentifiers.ariaCBC)){
				cipher = Cipher.getInstance("ARIA/CBC/PKCS5Padding","Eldelor");
		        secretKey =  new SecretKeySpec(decryptedKey, "ARIA");
			}else{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor)" + "getEnvelopedData's CipherAlgorithm is not exist" + encrypAlgOid.toString());
			}
			
			byte[] ivBytes = null;
			
			try{
				// The IV is normally the OCTET STRING parameter written by the producers.
				ivBytes = ASN1OctetString.getInstance(encrypAlg.getParameters()).getOctets();
			}catch(Exception e){
				// When the parameter cannot be read as an OCTET STRING, the bytes of a fixed
				// 16-character literal are used as the IV instead.
				ivBytes = "0123456789012345".getBytes();
			}
	
			
			byte[] encryptedByte = encryptedContentInfo.getEncryptedContent().getOctets();
			// The key, IV and mode must equal those used at encryption, or doFinal fails on the
			// padding check or returns wrong bytes.
			cipher.init(Cipher.DECRYPT_MODE,secretKey, new IvParameterSpec(ivBytes));
			
			decryptedByte = cipher.doFinal(encryptedByte);
			
			return decryptedByte;

		} catch (Exception e) {
			throw new PKCS7Exception("(EldeLor) getEnvelopedData's Decrypt encryptedcont "+ e.getMessage());
		}
	}

	/**
	 * signedData( ) 함수로 서명된 정보형식의 검증을 통해 메시지를 추출한다.
	 * 
	 * @param content
	 *            SignedData 컨텐츠
	 * @return byte[] 원본 메시지
	 * @throws PKCS7Exception
	 */
	private static byte[] processSignedData(DEREncodable content) throws PKCS7Exception {
		// Verifies the first SignerInfo with the first certificate in the message and returns the
		// encapsulated content. The signature covers either the DER of the signed attributes or,
		// without attributes, the content octets.
		ASN1Set signedAttrs = null;
		boolean isVerifySignedAttr = false;
		byte[] signedValues = null;
		byte[] originalValues = null;
		try {
			SignerInfo signerInfo = null;
			Certificate userCert = null;
			SignedData signedData = SignedData.getInstance(ASN1Sequence.getInstance(content));
			AlgorithmIdentifier dInfo = null;
			AlgorithmIdentifier sigAlgoIdent = null;
			// Only the first SignerInfo is read; without any, signedValues stays null and the
			// check further down rejects the message.
			Enumeration enu1 = signedData.getSignerInfos().getObjects();
			if (enu1 != null && enu1.hasMoreElements()) {
				DEREncodable o = (DEREncodable) enu1.nextElement();
				signerInfo = SignerInfo.getInstance(o);
				sigAlgoIdent = signerInfo.getDigestEncryptionAlgorithm();
				signedValues = signerInfo.getEncryptedDigest().getOctets();
				signedAttrs  = signerInfo.getAuthenticatedAttributes();
				dInfo = signerInfo.getDigestAlgorithm();
			}
			
			Enumeration enu2 = signedData.getCertificates().getObjects();

			if (enu2 != null && enu2.hasMoreElements()) {
				DERObject obj = ((DEREncodable) enu2.nextElement())
						.getDERObject();
				// Only a first certificate that is a plain SEQUENCE is used; otherwise userCert
				// stays null and code 60027 is raised.
				if (obj instanceof ASN1Sequence) {
					byte[] userCertByte = X509CertificateStructure
							.getInstance(obj).getEncoded();
					CertificateFactory cf = CertificateFactory.getInstance(
								"X.509", "Eldelor");
					userCert = cf.generateCertificate(new ByteArrayInputStream(
								userCertByte));
				}
			}
			
			if(userCert == null){
				JCEUtil.setErrorcode("60027");
				throw new CertException("(EldeLor) getSignedData's usercert is null");
			}

			// With signed attributes the signature covers their DER encoding, so that encoding
			// becomes the data to verify; the content itself is checked later through its
			// messageDigest attribute.
			if (signedAttrs != null){
				ByteArrayOutputStream baos = null;
				isVerifySignedAttr = true;
				try{
					originalValues = signedAttrs.getDEREncoded();				
				}catch(Exception e){					
				}finally{
					try{
						if(baos != null) baos.close();					
					}catch(Exception e){
					}
				}
			}else{
				// Without attributes the signature covers the encapsulated content octets
				// directly, as signedData() produces.
				if(signedData.getEncapContentInfo()!=null){
					DEREncodable d = signedData.getEncapContentInfo().getContent();
					originalValues = ASN1OctetString.getInstance(d).getOctets();
				}
			}
			
			if(originalValues == null){
				JCEUtil.setErrorcode("60026");
				throw new PKCS7Exception("(EldeLor) getSignedData's originalValues is null");
			}
			if(signedValues  == null){
				JCEUtil.setErrorcode("300015");
				throw new PKCS7Exception("(EldeLor) getSignedData's signedValues is null");
			}
			
			// The signer is chosen from the digest and signature OIDs of the SignerInfo by
			// getSignClassForSignedData.
			Signature signer = getSignClassForSignedData(dInfo, sigAlgoIdent);
			signer.initVerify(userCert);
			signer.update(originalValues);
			boolean verifyResult = false;

			// mdAlg is derived from the provider's algorithm name for the fallback path:
			// "SHA1WITHRSA" gives SHA1, "MD5WITHRSA" gives MD5, and "SHA256WITHRSA" keeps the
			// default SHA256.
			String signAlg = signer.getAlgorithm();
			String mdAlg = "SHA256";
			if(signAlg.startsWith("SHA1") || signAlg.indexOf("SHA1") > 0){
				mdAlg = "SHA1";
			}else if(signAlg.startsWith("MD5")){
				mdAlg = "MD5";
			}
			
			try{
				// A false result goes straight to the mismatch error below; only an exception
				// thrown by verify leads into the catch.
				verifyResult = signer.verify(signedValues);
			}catch(Exception ex){
				// Fall back to decrypting the signature with the public key and comparing digests
				byte[] signData = signedValues;
				// When verify throws, the signature is RSA-decrypted with the certificate's public
				// key and compared byte for byte with what BioSignUtil.getMDInfo returns for the
				// signed bytes and mdAlg.
				Cipher cipher2 = Cipher.getInstance("RSA","Eldelor");
	            cipher2.init(Cipher.DECRYPT_MODE, userCert);              
	            cipher2.update(signData, 0, signData.length);
	            byte[] decSignData = cipher2.doFinal();
	            byte[] oriData = BioSignUtil.getMDInfo(originalValues, mdAlg);
	            verifyResult = Arrays.equals(oriData, decSignData);
			}
			
			if (!verifyResult){
				JCEUtil.setErrorcode("50024");
				throw new PKCS7Exception("(EldeLor) getSignedData's signvalue is different, DigestAlgorithm : " + dInfo.toString() + ", SignAlgorithm : " + signer.getAlgorithm());
			}
			// With signed attributes, the content is extracted and its digest, computed with the
			// JDK MessageDigest named by the digest OID, must equal the messageDigest attribute; a
			// missing attribute also fails.
			if(isVerifySignedAttr && signedData.getEncapContentInfo()!=null){
				DEREncodable d = signedData.getEncapContentInfo().getContent();
				originalValues = ASN1OctetString.getInstance(d).getOctets();
				// the verified attributes vouch for the content through its digest
				Attribute digestAttr = new AttributeTable(signedAttrs).get(CMSAttributes.messageDigest);
				if(digestAttr == null || !Arrays.equals(ASN1OctetString.getInstance(digestAttr.getAttrValues().getObjectAt(0)).getOctets(), MessageDigest.getInstance(dInfo.getAlgorithm().getId()).digest(originalValues))){
					JCEUtil.setErrorcode("50024");
					throw new PKCS7Exception("(EldeLor) getSignedData's messageDigest is different, DigestAlgorithm : " + dInfo.getAlgorithm());
				}
			}
			// Returns the content octets, which in the attribute case replaced the attribute
			// encoding just above.
			return originalValues;
		} catch (Exception e) {
			if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("60012");
			}
			throw new PKCS7Exception("(EldeLor) PKCS7 : getSignedData type get error :     " + e.toString());
		}
	}

	/**
	 * Opens a SignedAndEnveloped message addressed to the given key-management certificate, then
	 * verifies the signer's signature over the decrypted content and returns that content.
	 */
	private static byte[] processSignedAndEnvelopedData(DEREncodable content,
			Certificate subjectCertForKm, PrivateKey privateKeyForKm) throws PKCS7Exception {

		if(content == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getSignedAndEnvelopedData' input is null");
		}

		if(subjectCertForKm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getSignedAndEnvelopedData' certificate is null");
		}

		if(privateKeyForKm == null){
			JCEUtil.setErrorcode("20007");
			throw new PKCS7Exception("(EldeLor) getSignedAndEnvelopedData' privatekey is null");
		}

		SignedAndEnveloped signedAndEnvelopedData = SignedAndEnveloped.getInstance(content);

		// Get the encrypted content.
		Cipher cipher = null;
		SecretKey secretKey = null;
		byte[] ivBytes = null;
		byte[] decryptedByte = null;
		try {		
			RecipientInfo recipientInfo = null;
			boolean validrecip = false;
			KeyTransRecipientInfo keyTransReciep = null;
					
			ASN1Set recipientInfos = signedAndEnvelopedData.getRecipientInfos();
			Enumeration enu = recipientInfos.getObjects();
			int countRecipientInfos = 0;
			// The do-while reads the first entry before any hasMoreElements check; an empty
			// RecipientInfos set throws NoSuchElementException, which the catch below wraps.
			do {
				ASN1Encodable o = (ASN1Encodable) enu.nextElement();		
				recipientInfo = RecipientInfo.getInstance(o);
				if (recipientInfo.isTagged()){
					continue;
				}
				keyTransReciep = (KeyTransRecipientInfo) recipientInfo.getInfo();

				IssuerAndSerialNumber issuerAndSerial = (IssuerAndSerialNumber) keyTransReciep.getRecipientIdentifier().getId();
				RDN[] rdn = issuerAndSerial.getName().getRDNs();
				X509CertificateObject x509Cert = (X509CertificateObject)subjectCertForKm;

				// Recipient matching works as in decyptContent: equal serial number and issuer DN
				// equal, ignoring case, to the DN.getAltDN rendering.
				if (x509Cert.getSerialNumber().equals(issuerAndSerial.getSerialNumber().getValue()) &&
						x509Cert.getIssuerDN().getName().equalsIgnoreCase(DN.getAltDN(rdn))) {
					validrecip = true;
					break;
				}
				countRecipientInfos++;
			}while(enu.hasMoreElements());


			if (recipientInfo.isTagged()) {
				throw new PKCS7Exception("(EldeLor) getEnvelopedData() : unsupported receipientInfo choice tag");
			}
			if (!validrecip) {
				throw new PKCS7Exception("(EldeLor) getEnvelopedData() : Invalid Recepient");
			}

			byte[] encryptedsessionKey = keyTransReciep.getEncryptedKey().getOctets();
			if(encryptedsessionKey == null){
				JCEUtil.setErrorcode("30034");
				throw new PKCS7Exception("(EldeLor) getEnvelopedData's encryptedkey is null");
			}
			
			byte[] decryptedKey = null;
			try {
				// The session key is always RSA-decrypted with the "RSA" transform here, whatever
				// key algorithm OID is recorded, matching the RSA transport used by the
				// signedAndEnvelopedData producers.
				Cipher cipherRSA = Cipher.getInstance("RSA","Eldelor");
				cipherRSA.init(Cipher.DECRYPT_MODE, privateKeyForKm);

				decryptedKey = cipherRSA.doFinal(encryptedsessionKey);
			} catch (Exception e) {
				throw new PKCS7Exception("(EldeLor) getEnvelopedData's Sessionkey decrypt "+ e.getMessage());
			}

			// Get the encrypted content.
			EncryptedContentInfo encryptedContentInfo = signedAndEnvelopedData.getEncryptedContentInfo();
			AlgorithmIdentifier encrypAlg = encryptedContentInfo.getContentEncryptionAlgorithm();
			ASN1ObjectIdentifier encrypAlgOid = encrypAlg.getAlgorithm();
			
			if(encrypAlgOid.equals(OIWObjectIdentifiers.desCBC)){
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding","Eldelor");
				secretKey =  new SecretKeySpec(decryptedKey, "DES");
			}else if(encrypAlgOid.equals(KISAObjectIdentifiers.seedCBC)){
				cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding","Eldelor");
				secretKey =  new SecretKeySpec(decryptedKey, "SEED");
			}else if(encrypAlgOid.equals(PKCSObjectIdentifiers.des_EDE3_CBC)){
				cipher = Cipher.getInstance("DESEDE/CBC/PKCS5Padding","Eldelor");
		        secretKey =  new SecretKeySpec(decryptedKey, "DESEDE");
		        
			}else if(encrypAlgOid.equals(KISAObjectIdentifiers.ariaCBC)){
				cipher = Cipher.getInstance("ARIA/CBC/PKCS5Padding","Eldelor");
		        secretKey =  new SecretKeySpec(decryptedKey, "ARIA");
			}else{
				JCEUtil.setErrorcode("60004");
				throw new OIDNotFoundException("(EldeLor)" + "getEnvelopedData's CipherAlgorithm is not exist" + encrypAlgOid.toString());
			}

			// As in decyptContent, the IV comes from the OCTET STRING parameter, with the fixed
			// literal used when it cannot be read.
			try{
				ivBytes = ASN1OctetString.getInstance(encrypAlg.getParameters()).getOctets();
			}catch(Exception e){
				ivBytes = "0123456789012345".getBytes();
			}
			
			byte[] encryptedByte = encryptedContentInfo.getEncryptedContent().getOctets();
			cipher.init(Cipher.DECRYPT_MODE,secretKey, new IvParameterSpec(ivBytes));
			
			decryptedByte = cipher.doFinal(encryptedByte);
		} catch (Exception e) {
			KCaseLogging.print(e);
			throw new PKCS7Exception("(EldeLor) SignedEnvelopedData's Decrypt encryptedcont "+ e.getMessage());
		}

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
			
			// The signer certificate comes from the structure's certificates field.
			DEREncodable deren = signedAndEnvelopedData.getCertificate();
			
			X509CertificateObject x509SignCert = (X509CertificateObject)cf.generateCertificate(new ByteArrayInputStream(X509CertificateStructure.getInstance(deren).getEncoded()));
			if (x509SignCert == null) {
				JCEUtil.setErrorcode("60027");
		        throw new CertException("(EldeLor) getSignedAndEnvelopedData : The SignedData doesn't have the field for signer's certificate.");

		    }
			
			Enumeration enu = signedAndEnvelopedData.getSignerInfos().getObjects();
			SignerInfo signerInfo = null;
			byte[] signedValue = null;
			byte[] temp_signValue = null;
			byte[] oridata = null;
			if(enu != null && enu.hasMoreElements()){
				DEREncodable derobj = (DEREncodable) enu.nextElement();
				// The whole SignerInfo is dumped to the log before parsing.
				KCaseLogging.println("DEREncodable : \n"+ ASN1Dump.dumpAsString(derobj));
				signerInfo = SignerInfo.getInstance(derobj);
				
				byte[] encryptedSignValue = signerInfo.getEncryptedDigest().getOctets();
				
				// Without authenticated attributes the encrypted digest field holds the signature
				// encrypted under the session key, so it is decrypted and verified against the
				// decrypted content.
				if(signerInfo.getAuthenticatedAttributes() == null){
					oridata = new byte[decryptedByte.length];
					oridata = decryptedByte;
					
					// The cipher is re-initialised with the same key and IV because the producer
					// encrypted the signature in a separate CBC pass starting from that IV.
					cipher.init(Cipher.DECRYPT_MODE,secretKey, new IvParameterSpec(ivBytes));
					signedValue = cipher.doFinal(encryptedSignValue);
					temp_signValue = new byte[signedValue.length];
					temp_signValue = signedValue;
				}else{
					// With authenticated attributes their DER encoding is the signed data, and the
					// encrypted digest field is used as the signature without decryption.
					oridata = new byte[signerInfo.getAuthenticatedAttributes().getDEREncoded().length];
					oridata = signerInfo.getAuthenticatedAttributes().getDEREncoded();	
					temp_signValue = new byte[encryptedSignValue.length];
					temp_signValue = encryptedSignValue;
				}
			}
			
			// The signer certificate's public key checks the signature, with the algorithm chosen
			// from the SignerInfo OIDs.
			Signature signer = getSignClassForSignedData(signerInfo.getDigestAlgorithm(), signerInfo.getDigestEncryptionAlgorithm());
			signer.initVerify(x509SignCert);
			signer.update(oridata);
			if (!signer.verify(temp_signValue)) {
				JCEUtil.setErrorcode("80014");
				throw new PKCS7Exception("(EldeLor) getSignedData's signvalue is different, DigestAlgorithm : " + signerInfo.getDigestAlgorithm().getAlgorithm() + ", SignAlgorithm : " + signerInfo.getDigestEncryptionAlgorithm().getAlgorithm());
			}
			
			return decryptedByte;
		}catch(Exception e){
			KCaseLogging.print(e);
			throw new PKCS7Exception(e.getMessage());
			
		}
	}
	
	

	/**
	 * Maps a digest and a signature algorithm identifier to an Eldelor Signature instance;
	 * signature OIDs that name both parts are tested before the pairs of a digest with plain
	 * rsaEncryption or kcdsa1, so the first matching branch wins. Example: digest id_sha256 with
	 * rsaEncryption gives SHA256WITHRSA.
	 */
	public static Signature getSignClassForSignedData(AlgorithmIdentifier digestAlg, AlgorithmIdentifier signAlg) throws NoSuchAlgorithmException, NoSuchProviderException, OIDNotFoundException
	{
		if(signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.md5WithRSAEncryption)){
			return java.security.Signature.getInstance("MD5WITHRSA","Eldelor");
		}else if(digestAlg.getAlgorithm().equals(PKCSObjectIdentifiers.md5) && 
				signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)){
			return java.security.Signature.getInstance("MD5WITHRSA","Eldelor");
			
		}else if(signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)){
			return java.security.Signature.getInstance("SHA1WITHRSA","Eldelor");
			
		}else if(digestAlg.getAlgorithm().equals(OIWObjectIdentifiers.idSHA1) && 
				signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)){
			return java.security.Signature.getInstance("SHA1WITHRSA","Eldelor");
			
		}else if(signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)){
			return java.security.Signature.getInstance("SHA256WITHRSA","Eldelor");
			
		}else if(digestAlg.getAlgorithm().equals(NISTObjectIdentifiers.id_sha256) && 
				signAlg.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)){
			return java.security.Signature.getInstance("SHA256WITHRSA","Eldelor");
			
		}else if(signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsaWithHAS160)){
			return Signature.getInstance("KCDSA","Eldelor");
			
		}else if(signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsaWithSHA1)){
			return Signature.getInstance("SHA1WithKCDSA","Eldelor");
			
		}else if(digestAlg.getAlgorithm().equals(OIWObjectIdentifiers.idSHA1) && 
				signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsa1)){
			return Signature.getInstance("KCDSA","Eldelor");
			
		}else if(digestAlg.getAlgorithm().equals(NISTObjectIdentifiers.id_sha256) && 
				signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsa1)){
			return Signature.getInstance("SHA256WITHKCDSA","Eldelor");
			
		}else if(signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsa256)){
			return Signature.getInstance("SHA256WITHKCDSA","Eldelor");
		}else if(signAlg.getAlgorithm().equals(KISAObjectIdentifiers.kcdsaWithSHA256)){
			return Signature.getInstance("SHA256WITHKCDSA","Eldelor");
		}else{
			// Unknown combinations record code 60004, which callers' catch blocks then keep.
			JCEUtil.setErrorcode("60004");
			throw new OIDNotFoundException("(EldeLor) (EldeLor) getSignedData's, DigestAlgorithm : " + digestAlg.getAlgorithm().toString() + ", SigAlgorithm : " + signAlg.getAlgorithm());
		}
	}

	/**
	 * 그 디렉터리에 대한 서명용 인증서 또는 키관리용 인증서를 읽어온다.
	 * 
	 * @param baseDir
	 *            부모 디렉터리
	 * @param subjectDN
	 *            인증서의 subjectDN
	 * @param isSignCert
	 *            서명용인지 여부
	 * @return X509CertificateObject 인증서
	 * 
	 */
	private static X509CertificateObject getCertFromDir(String baseDir, String subjectDN, boolean isSignCert) throws CertException
	{
		// isSignCert chooses between the signing and key-management certificate file names
		// configured in the static fields.
		String kindCert = null;
		if (isSignCert) 
			kindCert = signCert;
		else
			kindCert = kmCert;

	
		// The path is baseDir/subjectDN/fileName with "/" separators; try-with-resources closes
		// the stream on every exit.
		try (FileInputStream fIn = new FileInputStream(baseDir + "/" + subjectDN+ "/" + kindCert)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509","Eldelor");
			// The cast assumes the Eldelor factory returns X509CertificateObject; a
			// ClassCastException reaches the general catch with code 40010 when no code was set.
			return (X509CertificateObject) cf.generateCertificate(fIn);
		} catch (FileNotFoundException e) {
			KCaseLogging.print(e);
			JCEUtil.setErrorcode("20003");
			throw new CertException("(EldeLor) PKCS7 : getCertFromDir's Certificate file not found    " + e.toString());
		
		} catch (CertificateException ce) {
			JCEUtil.setErrorcode("50002");
			throw new CertException("(EldeLor) PKCS7 : getCertFromDir's Certificate format error    " + ce.toString());
		}catch (Exception e) {
			if(JCEUtil.getErrorcode() == 0) JCEUtil.setErrorcode("40010");
			throw new CertException("(EldeLor) PKCS7 : getCertFromDir's certificate generate error    " + e.toString());
		}
	}

	/**
	 * 그 디렉터리에 대한 서명용 개인키 또는 키관리용 개인키를 읽어온다.
	 * 
	 * @param baseDir
	 *            부모 디렉터리
	 * @param subjectDN
	 *            인증서의 subjectDN
	 * @param password
	 *            패스워드
	 * @param isSignPrivate
	 *            서명용인지 여부
	 * @return PrivateKey 개인키
	 * @throws PrivateKeyException
	 * 
	 */
	private static PrivateKey getPrivateKeyFromDir(String baseDir, String subjectDN, char[] password, boolean isSignPrivate) throws PrivateKeyException
	{
		// isSignPrivate chooses between the signing and key-management key file names.
		String kindPri = null;
		if (isSignPrivate) 
			kindPri = signPri;
		else
			kindPri = kmPri;
		
	
		try {
			FileInputStream fIn = new FileInputStream(baseDir + "/" + subjectDN + "/" + kindPri);
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	
			// PKCS5.PKCS5Decode reads the password-protected key file and writes its decoded bytes
			// into bOut, which privateKeyInfoEncodeValue then turns into the PKCS#8 encoding.
			PKCS5.PKCS5Decode(fIn, password, bOut);
			// The key factory is RSA only, so a key of another algorithm fails in generatePrivate
			// and is reported by the general catch.
			KeyFactory kf = KeyFactory.getInstance("RSA", "Eldelor");
			PKCS8EncodedKeySpec pkcs8Spec = new PKCS8EncodedKeySpec(PKCS5.privateKeyInfoEncodeValue(bOut.toByteArray()));
			java.security.PrivateKey prikey = kf.generatePrivate(pkcs8Spec);
	
			bOut.close();
			return prikey;
		} catch (FileNotFoundException fio) {
			JCEUtil.setErrorcode("20003");
			throw new PrivateKeyException("(EldeLor) PKCS7 : getPrivateKeyFromDir's private key not found    " + fio.toString());		
		
		}catch(IOException ioe){
			JCEUtil.setErrorcode("30024");
			throw new PrivateKeyException("(EldeLor) PKCS7 : getPrivateKeyFromDir's private key decrypt error    " + ioe.toString());				
		}catch (Exception e) {
			if(JCEUtil.getErrorcode() == 0) JCEUtil.setErrorcode("30024");
			throw new PrivateKeyException("(EldeLor) PKCS7 : getPrivateKeyFromDir's private key generate error    " + e.toString());		
		}
	}
}
