package eldelor.jce.provider.pkcs;

import com.eldelor.KCaseLogging;
import com.eldelor.asn1.CMSStreamSeperate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.SimpleTimeZone;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 *<p> PKCS #7 Cryptographic Message Library
 *
 * <p>
 * PKCS #7 CMS (Cryptographic Message Syntax) 를 생성하거나 검증,복호화등의 기능들을 제공함으로써 보안모듈을 구성하는 핵심적 루틴이다.
 *
 * <p>
 * <pre>
 *  CMSMessage	cm = new CMSMessage();
 *  byte[] signature = cm.toSignedMessage(plaintext, cert, key);
 * </pre>
 * @see
 * 	java.security.cert.Certificate
 * 	java.security.PrivateKey
 */
public class CMSMessage extends CMSMessageObject {

	/**
	 * Non-null only when built through seperate(). Decryption and the IV then come from the stream
	 * separator instead of the inherited verify path.
	 */
	CMSStreamSeperate seperate = null;

	/**
	 * CMSMessage를 생성합니다.
	 */
	public CMSMessage() {
		super();
	}

	public CMSMessage(CMSStreamSeperate stream) {
		this.seperate = stream;
	}

	/**
	 * CMSMessage의 정보와 함께 서명된 메세지를 구성함 (ber)
	 *
	 * @param data content
	 * @param cert signer purpose certificate
	 * @param key purpose PrivateKey
	 * @param mdAlg 서명시 사용알고리즘
	 * <pre>
	 * CMSMessage				cm = new CMSMessage();
	 * 							sigMessage = cm.toSignedMessage(data, cert, key, "SHA1");
	 * </pre>
	 * @throws Exception
	 */
	public byte[] toSignedMessage(byte[] data, Certificate cert, PrivateKey key, String mdAlg) throws Exception {
		byte[] encode = null;

		try {
			encode = signedData(data, cert, key, mdAlg);
		} catch (Exception e) {
			KCaseLogging.print(e);
			// Any failure becomes a plain Exception with only the message kept; the original is
			// logged, not chained.
			throw new Exception("CMS SignedMessage gen Exception : " + e.getMessage());
		}

		return encode;

	}

	/**
	 * The digest algorithm is chosen from the signer certificate by getDigestAlg.
	 */
	public byte[] toSignedMessage(byte[] data, Certificate cert, PrivateKey key) throws Exception {
		return this.toSignedMessage(data, cert, key, this.getDigestAlg(cert));
	}

	/**
	 * The whole stream is read into memory before signing.
	 */
	public byte[] toSignedMessage(InputStream data, Certificate cert, PrivateKey key, String mdAlg) throws Exception {
		return this.toSignedMessage(this.toByteArray(data), cert, key, mdAlg);
	}

	public byte[] toSignedMessage(InputStream data, Certificate cert, PrivateKey key) throws Exception {
		return this.toSignedMessage(data, cert, key, this.getDigestAlg(cert));
	}

	/**
	 * PKCS7/CMS 정보와함께 메세지 봉투가 생성.(envelopData)
	 * @param message plain문
	 * @param otherCert pkcs7정보를 참조할 인증서
	 * @param cipherAlg 암호알고리즘
	 * @throws PKCS7Exception
	 */
	public byte[] toEnveloped(byte[] message, Certificate[] otherCert, String cipherAlg) throws PKCS7Exception {
		return this.envlopeData(message, otherCert, cipherAlg);
	}

	public byte[] getSecureKey() {

		byte[] data = null;
		// Returns null while no secret key has been set, for example before any decryption.
		if (this.getSecretKey() != null)
			data = this.getSecretKey().getEncoded();

		return data;
	}

	public byte[] getSecureIV() {
		byte[] data = null;
		if (this.getSecretIv() != null)
			data = this.getSecretIv().getIV();
		return data;
	}

	public Certificate[] getSignCertificates() {

		Certificate[] certs = null;

		try {
			// Errors are logged and swallowed, so callers see null rather than an exception.
			certs = this.getSignCertficates();

		} catch (Exception e) {
			KCaseLogging.print(e);
		}
		return certs;
	}

	public Certificate getSignCertificate() {

		// Fetches the array twice and returns index 0; an empty array makes that index throw.
		if (this.getSignCertificates() != null) {
			return this.getSignCertificates()[0];
		}
		return null;
	}

	/**
	 * PKCS7/CMS 정보와 함께 서명된 메세지를 구성하면서, 구성된 서명된 메세지를 다시 봉투형태로 만듬(ber)
	 *
	 * @param message content
	 * @param subjectCertForSign signer purpose certificate
	 * @param privateKeyForSign purpose PrivateKey
	 * @param otherCert receivers certificate
	 * @param cipherAlgorithm 암호알고리즘
	 * @throws PKCS7Exception
	 */
	public byte[] toSignedAndEnveloped(byte[] message, Certificate subjectCertForSign, PrivateKey privateKeyForSign,
			Certificate[] otherCert, String cipherAlgorithm, String mdAlg) throws PKCS7Exception {

		byte[] cmsMessage = null;

		try {
			// PKCS7Exception passes through as is; any other exception is rewrapped keeping only
			// its message.
			cmsMessage = this.signedAndEnvelopedData(message, subjectCertForSign, privateKeyForSign, otherCert, cipherAlgorithm,
					mdAlg);
		} catch (PKCS7Exception e) {
			throw e;
		} catch (Exception e) {
			throw new PKCS7Exception(e.getMessage());
		}

		return cmsMessage;

	}

	/**
	 * PKCS7/CMS 정보와 함께 해당 data를 서명한 후에 상대방의 인증서로 암호화함 (ber)
	 *
	 * @param message content
	 * @param subjectCertForSign signer purpose certificate
	 * @param privateKeyForSign purpose PrivateKey
	 * @param otherCert receivers certificate
	 * @param cipherAlgorithm 암호알고리즘
	 * @throws PKCS7Exception
	 */
	public byte[] toSignedAndEnvelopedCMS(byte[] message, Certificate subjectCertForSign, PrivateKey privateKeyForSign,
			Certificate[] otherCert, String cipherAlgorithm, String mdAlg) throws PKCS7Exception {

		byte[] cmsMessage = null;

		try {
			cmsMessage = this.signedAndEnvelopedDataCMS(message, subjectCertForSign, privateKeyForSign, otherCert, cipherAlgorithm,
					mdAlg);
		} catch (PKCS7Exception e) {
			throw e;
		} catch (Exception e) {
			throw new PKCS7Exception(e.getMessage());
		}
		return cmsMessage;
	}

	/**
	 * PKCS7/CMS 정보와함께 메세지 봉투를 생성하면서 주어진 데이터를 지정한 알고리즘으로 암호화함.
	 * @param message
	 * @param otherCert
	 * @param cipherAlg
	 * @return
	 * @throws PKCS7Exception
	 */
	public byte[] toEnvelopedCMS(byte[] message, Certificate[] otherCert, String cipherAlg) throws PKCS7Exception {
		return this.envelopedDataCMS(message, otherCert, cipherAlg);
	}

	/**
	 * 파라미터의 데이터를 패스워드로 암호화한 EncryptedData 형태로 리턴.
	 * @param message
	 * @param password
	 * @param algorithm
	 * @return
	 * @throws PKCS7Exception
	 */
	public byte[] toEncrypted(byte[] message, String password, String algorithm) throws PKCS7Exception {
		// A null password throws NullPointerException before encryption starts.
		return this.encryptedData(message, password.toCharArray(), algorithm);
	}

	public byte[] toEncrypted(InputStream instream, String password, String algorithm) throws PKCS7Exception {
		return this.encryptedData(this.toByteArray(instream), password.toCharArray(), algorithm);
	}

	/**
	 * 파일 모드로 설정하고 내부 참조용 파일의 이름을 세팅함.
	 * @param name
	 */
	public void setFileName(String name) {
		// Setting a name always switches the object into file mode.
		setFileMode();
		this.fileName = name;
	}

	public static CMSMessage getInstance() {
		return new CMSMessage();
	}

	/**
	 * 대상의 PKCS7 데이터를 평문으로 복원
	 * @param data
	 * @param subjectCertForKm
	 * @param privateKeyForKm
	 * @return
	 */
	public byte[] getNonEnvelopedData(byte[] data, Certificate subjectCertForKm, PrivateKey privateKeyForKm)
			throws PKCS7Exception, IOException {

		ByteArrayInputStream bi = new ByteArrayInputStream(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the input is closed; a ByteArrayOutputStream needs no closing.
		try {
			this.verify(bi, out, subjectCertForKm, privateKeyForKm, null);
		} finally {
			streamClose(bi);
		}
		return out.toByteArray();

	}

	public void getNonEnvelopedData(X509Certificate certificate, PrivateKey privateKey, InputStream tmpIn, OutputStream out)
			throws IOException, PKCS7Exception {

		if (this.seperate != null) {
			try {
				this.seperate.decrykey(certificate, privateKey, tmpIn, out);
				// Copied so getSecretKey and getSecureKey report the key the separator recovered.
				this.secretKey = this.seperate.getSecretKey();
			} catch (PKCS7Exception e) {
				String errMessage = e.getMessage();
				// A recipient-mismatch error gets a [3013] prefix, and other PKCS7Exceptions pass
				// through unchanged. A null message would throw NullPointerException here.
				if (errMessage.indexOf("Invalid Recepient") > -1) {
					throw new PKCS7Exception("[3013]" + errMessage);
				} else {
					throw e;
				}
			}

		} else {
			this.verify(tmpIn, out, certificate, privateKey, null);
		}
	}

	private long monthAgoDate(int month) {
		Calendar cal = Calendar.getInstance(new SimpleTimeZone(9 * 60 * 60 * 1000, "KST"));
		cal.add(Calendar.MONTH, month * (-1));
		return cal.getTimeInMillis();
	}

	/**
	 * PKCS7(CMS)데이터의 서명만을 검증.
	 * @param input
	 * @return
	 * @throws PKCS7Exception
	 */
	public byte[] verifySignCMS(InputStream input) throws PKCS7Exception {

		// Passes no certificate, key or password to verify, the same call as
		// verifyCMS(InputStream).
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.verify(input, out, null, null, null);

		return out.toByteArray();
	}

	/**
	 * CMS 서명값을 검증한후에 원본데이터 반환.
	 * @param input
	 * @return
	 * @throws PKCS7Exception
	 */
	public byte[] verifyCMS(InputStream input) throws PKCS7Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.verify(input, out, null, null, null);

		return out.toByteArray();
	}

	/**
	 * CMS 서명값을 검증한후에 원본데이터 반환.
	 * @param input
	 * @param charArray
	 * @return
	 * @throws PKCS7Exception
	 */
	public byte[] verifyCMS(InputStream input, char[] charArray) throws PKCS7Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// charArray goes to verify's last argument, which the other overloads leave null.
		this.verify(input, out, null, null, charArray);

		return out.toByteArray();
	}

	public byte[] verifyCMS(InputStream input, Certificate userCert, PrivateKey privateKey) throws PKCS7Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.verify(input, out, userCert, privateKey, null);

		return out.toByteArray();
	}

	public byte[] verifyCMS(byte[] input) throws PKCS7Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.verify(this.toInputStream(input), out, null, null, null);

		return out.toByteArray();
	}

	public byte[] verifyCMS(byte[] input, char[] charArray) throws PKCS7Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.verify(this.toInputStream(input), out, null, null, charArray);

		return out.toByteArray();
	}

	public byte[] verifyCMS(byte[] input, Certificate userCert, PrivateKey privateKey) throws PKCS7Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.verify(this.toInputStream(input), out, userCert, privateKey, null);

		return out.toByteArray();
	}

	public byte[] verifySignCMS(byte[] input) throws PKCS7Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.verify(this.toInputStream(input), out, null, null, null);

		return out.toByteArray();
	}

	public byte[] toEnveloped(byte[] message, Certificate otherCert, String cipherAlg) throws PKCS7Exception {
		return this.envlopeData(message, otherCert, cipherAlg);
	}

	public byte[] getNonEnvelopedData(FileInputStream in, X509Certificate cert, PrivateKey key) throws PKCS7Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.verify(in, out, cert, key, null);

		return out.toByteArray();
	}

	public String getCipherAlgorithm() {
		return algo;
	}

	public SecretKey getSecretKey() {
		return this.secretKey;
	}

	public IvParameterSpec getSecretIv() {
		// In separated mode the IV comes from the stream separator, otherwise from the inherited
		// iv field.
		IvParameterSpec tempIV = null;
		if (this.seperate != null)
			tempIV = this.seperate.getSecretIv();
		else
			tempIV = iv;

		return tempIV;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isFileMode() {
		return isFile;
	}

	/**
	 * Builds a CMSMessage in stream-separated mode; a PKCS7Exception from parsing surfaces as an
	 * IOException carrying only the message.
	 */
	public static CMSMessage seperate(InputStream in, OutputStream tmpOut) throws IOException {

		CMSStreamSeperate stream = null;

		try {
			stream = new CMSStreamSeperate(in, tmpOut);
		} catch (PKCS7Exception e) {
			throw new IOException(e.getMessage());
		}

		return new CMSMessage(stream);
	}

}
