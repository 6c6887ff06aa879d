/*
 * Wraps the PKCS7 helper's create and open operations in an object that keeps results between
 * calls. Creating calls record the cipher name in algo and, for signing, the signed bytes. verify
 * opens either a PKCS#7 ContentInfo or a bare CMS EnvelopedData and writes out the recovered
 * content. For enveloped forms it decrypts the session key again, so that secretKey, iv and algo
 * describe the envelope just opened. getSignCertficates reads certificates from whichever signed
 * message was stored last, so its answer depends on the order of earlier calls.
 */
package eldelor.jce.provider.pkcs;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.eldelor.asn1.cms.SignedAndEnveloped;
import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import com.eldelor.util.x500.DN;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import eldelor.jce.util.JCEUtil;

/**
 * CMSMessage의 기반 클래스. PKCS7의 메시지 생성/검증을 객체로 묶고, 열 때 쓰인 비밀키, IV, 암호 알고리즘과
 * 서명자 인증서를 가진 메시지를 보관한다.
 */
public class CMSMessageObject {

	/**
	 * CIPHER_OIDS and CIPHERS are parallel arrays: the index of a content-encryption OID picks the
	 * JCE key name. For example, seedCBC at index 1 gives "SEED".
	 */
	private static final ASN1ObjectIdentifier[] CIPHER_OIDS = { OIWObjectIdentifiers.desCBC, KISAObjectIdentifiers.seedCBC,
			PKCSObjectIdentifiers.des_EDE3_CBC, KISAObjectIdentifiers.ariaCBC };
	private static final String[] CIPHERS = { "DES", "SEED", "DESEDE", "ARIA" };

	protected String fileName = null;
	protected boolean isFile = false;
	/**
	 * Set to the requested cipher name by the creating calls, and by setSecret to the name found
	 * in an opened envelope.
	 */
	protected String algo = null;
	/**
	 * secretKey and iv are filled only when verify opens an envelope with a recipient matching
	 * cert; otherwise they keep their earlier values.
	 */
	protected SecretKey secretKey = null;
	protected IvParameterSpec iv = null;
	/**
	 * The last signed message produced or verified, which is the source for getSignCertficates.
	 */
	private byte[] signedMessage = null;

	public void setFileMode() {
		isFile = true;
	}

	public byte[] signedData(byte[] message, Certificate cert, PrivateKey key, String mdAlg) throws PKCS7Exception {
		return signedMessage = PKCS7.signedData(message, cert, key, mdAlg, true);
	}

	public byte[] envlopeData(byte[] message, Certificate[] otherCert, String cipherAlg) throws PKCS7Exception {
		algo = cipherAlg;
		// Leaves signedMessage untouched, so certificates from an earlier signing stay visible.
		return PKCS7.envelopedData(message, otherCert, cipherAlg);
	}

	public byte[] envlopeData(byte[] message, Certificate otherCert, String cipherAlg) throws PKCS7Exception {
		return envlopeData(message, new Certificate[] { otherCert }, cipherAlg);
	}

	public byte[] envelopedDataCMS(byte[] message, Certificate[] otherCert, String cipherAlg) throws PKCS7Exception {
		algo = cipherAlg;
		return PKCS7.envelopedDataCMS(message, otherCert, cipherAlg);
	}

	public byte[] signedAndEnvelopedData(byte[] message, Certificate signCert, PrivateKey signKey, Certificate[] otherCert,
			String cipherAlg, String mdAlg) throws Exception {
		algo = cipherAlg;
		return signedMessage = PKCS7.signedAndEnvelopedData(message, signCert, signKey, otherCert, cipherAlg, mdAlg);
	}

	/**
	 * SignedData를 만든 뒤 CMS 형태의 EnvelopedData(ContentInfo 없이, RSA-OAEP)로 감싼다.
	 */
	public byte[] signedAndEnvelopedDataCMS(byte[] message, Certificate signCert, PrivateKey signKey, Certificate[] otherCert,
			String cipherAlg, String mdAlg) throws PKCS7Exception {
		// signedData stores the signed bytes in signedMessage before they are enveloped, and algo
		// ends as cipherAlg.
		return envelopedDataCMS(signedData(message, signCert, signKey, mdAlg), otherCert, cipherAlg);
	}

	public byte[] encryptedData(byte[] message, char[] password, String cipherAlg) throws PKCS7Exception {
		algo = cipherAlg;
		return PKCS7.encryptedData(message, password, cipherAlg);
	}

	/**
	 * PKCS7 ContentInfo 또는 CMS 형태의 EnvelopedData를 열어 원문을 out에 쓴다. CMS 형태 안의 SignedData는 이어서
	 * 검증한다. 봉투를 열면 비밀키, IV, 알고리즘을 보관한다.
	 */
	public void verify(InputStream in, OutputStream out, Certificate cert, PrivateKey key, char[] password)
			throws PKCS7Exception {
		// The whole input is held in memory because it is parsed twice: once here to choose the
		// form, and again inside PKCS7.
		byte[] data = toByteArray(in);
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(data));
			byte[] result = null;
			// A bare CMS EnvelopedData starts with its version INTEGER, while a ContentInfo starts
			// with its content-type OID, so the first element picks the branch.
			if (seq.getObjectAt(0) instanceof DERInteger) {
				result = PKCS7.verifyPKCS7CMS(toInputStream(data), cert, key);
				EnvelopedData enveloped = EnvelopedData.getInstance(seq);
				setSecret(enveloped.getRecipientInfos(), enveloped.getEncryptedContentInfo(), cert, key);
				// If the opened content is itself a SignedData, it becomes the stored signed
				// message and is verified in turn, and its content replaces result.
				if (isSignedData(result)) {
					signedMessage = result;
					result = PKCS7.verifyPKCS7(toInputStream(result), cert, key, password);
				}
			} else {
				ContentInfo contentInfo = ContentInfo.getInstance(seq);
				result = PKCS7.verifyPKCS7(toInputStream(data), cert, key, password);
				// PKCS7 has already opened the message; the session key is decrypted again here
				// only to fill secretKey, iv and algo.
				if (contentInfo.getContentType().equals(PKCS7.ENVELOPED_DATA)) {
					EnvelopedData enveloped = EnvelopedData.getInstance(contentInfo.getContent());
					setSecret(enveloped.getRecipientInfos(), enveloped.getEncryptedContentInfo(), cert, key);
				} else if (contentInfo.getContentType().equals(PKCS7.SIGNEDANDENVELOPED_DATA)) {
					SignedAndEnveloped signedAndEnveloped = SignedAndEnveloped.getInstance(contentInfo.getContent());
					setSecret(signedAndEnveloped.getRecipientInfos(), signedAndEnveloped.getEncryptedContentInfo(), cert, key);
					// For SignedAndEnveloped, the whole input is kept as the signed message.
					signedMessage = data;
				} else if (contentInfo.getContentType().equals(PKCS7.SIGNED_DATA)) {
					signedMessage = data;
				}
			}
			out.write(result);
		} catch (PKCS7Exception e) {
			throw e;
		} catch (Exception e) {
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("60012");
			}
			throw new PKCS7Exception("(EldeLor) CMSMessageObject : verify error    " + e.toString());
		}
	}

	/**
	 * 마지막으로 만들거나 검증한 서명 메시지의 인증서들. 없으면 null.
	 */
	public Certificate[] getSignCertficates() throws PKCS7Exception {
		if (signedMessage == null) {
			return null;
		}
		return PKCS7.getCertsForPKCS7(toInputStream(signedMessage));
	}

	/**
	 * 인증서의 서명 알고리즘에 맞는 다이제스트 이름("MD5", "SHA1", "SHA256").
	 */
	public String getDigestAlg(Certificate cert) {
		// Works on the upper-cased signature algorithm name. For example, "MD5withRSA" gives
		// "MD5", "SHA256withRSA" gives "SHA256", and any other name gives "SHA1".
		String sigAlg = ((X509Certificate) cert).getSigAlgName().toUpperCase();
		if (sigAlg.startsWith("MD5")) {
			return "MD5";
		}
		return sigAlg.indexOf("256") > -1 ? "SHA256" : "SHA1";
	}

	public byte[] toByteArray(InputStream in) throws PKCS7Exception {
		try {
			// Reads until the end of the stream, which is left open.
			return in.readAllBytes();
		} catch (IOException e) {
			throw new PKCS7Exception("(EldeLor) CMSMessageObject : input read error    " + e.toString());
		}
	}

	public InputStream toInputStream(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	public void streamClose(Object obj) {
		JCEUtil.streamclose(obj);
	}

	private static boolean isSignedData(byte[] data) {
		try {
			// Any parse failure counts as "not SignedData" rather than as an error.
			return ContentInfo.getInstance(ASN1Object.fromByteArray(data)).getContentType().equals(PKCS7.SIGNED_DATA);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * PKCS7이 이미 연 봉투에서 cert의 RecipientInfo로 세션키를 다시 풀어 보관한다.
	 */
	private void setSecret(ASN1Set recipientInfos, EncryptedContentInfo content, Certificate cert, PrivateKey key)
			throws Exception {
		AlgorithmIdentifier alg = content.getContentEncryptionAlgorithm();
		Enumeration en = recipientInfos.getObjects();
		while (en.hasMoreElements()) {
			RecipientInfo info = RecipientInfo.getInstance(en.nextElement());
			// Tagged RecipientInfo choices are skipped, so only the untagged key-transport form is
			// handled.
			if (info.isTagged()) {
				continue;
			}
			KeyTransRecipientInfo keyTrans = (KeyTransRecipientInfo) info.getInfo();
			IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(keyTrans.getRecipientIdentifier().getId());
			// A recipient matches only if its serial number is equal to cert's and cert's issuer
			// DN string equals, ignoring case, the DN rebuilt from the recipient's RDNs.
			if (!((X509Certificate) cert).getSerialNumber().equals(issuerAndSerial.getSerialNumber().getValue())
					|| !((X509Certificate) cert).getIssuerDN().getName().equalsIgnoreCase(DN.getAltDN(issuerAndSerial.getName().getRDNs()))) {
				continue;
			}
			// The key-encryption OID chooses between OAEP and the provider's plain "RSA"
			// transformation.
			boolean oaep = keyTrans.getKeyEncryptionAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.id_RSAES_OAEP);
			Cipher rsa = Cipher.getInstance(oaep ? "RSA/ECB/OAEPPadding" : "RSA", "Eldelor");
			rsa.init(Cipher.DECRYPT_MODE, key);
			// An OID not in CIPHER_OIDS gives index -1 and an ArrayIndexOutOfBoundsException,
			// which verify wraps as PKCS7Exception.
			algo = CIPHERS[Arrays.asList(CIPHER_OIDS).indexOf(alg.getAlgorithm())];
			secretKey = new SecretKeySpec(rsa.doFinal(keyTrans.getEncryptedKey().getOctets()), algo);
			// The content-encryption parameters must be an OCTET STRING holding the IV.
			iv = new IvParameterSpec(ASN1OctetString.getInstance(alg.getParameters()).getOctets());
			// Stops at the first matching recipient. If none matches, the fields keep their
			// earlier values.
			return;
		}
	}
}
