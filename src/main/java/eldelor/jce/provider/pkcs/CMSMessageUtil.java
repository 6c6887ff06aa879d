/*
 * Builds a signed-then-enveloped file. It decodes a Base64 server certificate and a
 * password-protected private key, then fetches the recipient certificate by DN through LDAPUtil.
 * It signs the input file's bytes with SHA256 and envelopes the result with SEED for that
 * recipient, writing the output path. The static helpers parse X.509 certificates, decode private
 * keys, check a VID and close streams quietly.
 */
package eldelor.jce.provider.pkcs;

import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import eldelor.jce.crypto.ldap.LDAPUtil;

public class CMSMessageUtil {

	/** 원본데이터를 보내기위해 SignEnv 형태의 파일을 생성**/
	public void makeSignEnvFile (String serverKMCert, String serverKMPriKey, String serverCertPwd, String strClientDN, String filePath, String encryptFilePath) throws Exception{

		CMSMessage cm = new CMSMessage();
		cm.setFileMode();
		ByteArrayInputStream bi = null;

		try {
			//가맹점(서버) 인증서 생성.
			bi = new ByteArrayInputStream(Base64.decode(serverKMCert));
			X509Certificate serverCert = getCertificate(bi);
			// bi is reassigned just below, so this first stream must be closed here; the finally
			// block only sees the second one.
			streamClose(bi);

			//가맹점(서버) 개인키.
			bi = new ByteArrayInputStream(Base64.decode(serverKMPriKey));
			PrivateKey key = getPrivateKey(bi, serverCertPwd);

			//키매니저(클라이언트) 인증서 생성
			LDAPUtil ldutil = new LDAPUtil();
			X509Certificate kmCert = ldutil.getCertFromLDAP(strClientDN);

			File read = getFile(filePath, true);
			File write = getFile(encryptFilePath, false);

			//1.내용전자서명.
			cm.setFileName(read.getName());
			// fileName holds the read file's name during signing, for example report.txt, and
			// report.txt.sig during enveloping.
			byte[] data = cm.signedData(readData(new FileInputStream(read)), serverCert, key, "SHA256");

			//2.서명 파일 이름 설정
			cm.setFileName(read.getName() + ".sig");

			//파일 쓰기의 형태는 일단 SignEnv 형태로 결정.
			writeData(cm.envlopeData(data, kmCert, "SEED"), write);

		} catch (Exception e) {
			throw e;
		}finally{
			streamClose(bi);
		}
	}

	/**
	 * makeSignEnvFile를 위한 내부함수들*
	 */

	private byte[] readData (InputStream in) throws Exception{

		// Reads in 512000-byte chunks until read returns -1. The finally block closes the caller's
		// stream too.
		byte[] buffered = new byte[512000];
		int i = 0;
		ByteArrayOutputStream out = null;


		try {
			out = new ByteArrayOutputStream();
			while((i = in.read(buffered)) != -1) {
				out.write(buffered, 0, i);
			}

			return out.toByteArray();

		} catch (Exception e) {
			throw e;
		}finally{
			streamClose(in);
			streamClose(out);
		}
	}

	/**
	 * Replaces the file's contents with data in one write. It returns true or throws.
	 */
	private boolean writeData (byte[] data, File file) throws Exception{

		FileOutputStream out = null;
		try {

			out = new FileOutputStream(file);
			out.write(data);
			out.flush();

		} catch (Exception e) {
			throw e;
		}finally{
			streamClose(out);
		}

		return true;
	}

	/**
	 * A read path must be readable. A write path that is an existing regular file is deleted and
	 * recreated empty. Any exception from that is replaced by one naming the path.
	 */
	private File getFile(String filePath, boolean isRead) throws Exception{

		File file = new File(filePath);

		if(isRead){
			if(!file.canRead()) throw new Exception("File Can not Read !!["+filePath+"]");
		}else{
			try {
				if(file.isFile()) file.delete();
				file.createNewFile();
			} catch (Exception e) {
				throw new Exception("File Can not Write !!["+filePath+"]");
			}
		}

		return file;
	}

	/**
	 * X509Certificate, PrivateKey를 얻기 위한 유틸용 함수
	 */

	public static X509Certificate getCertificate(Object object) throws Exception {

		InputStream inputStream = null;
		X509Certificate cert;
		boolean isStremclose = false;

		// Streams opened here (from a File or a byte[]) are closed in the finally block; a
		// caller's InputStream is left open.
		if (object instanceof File) {
			try {
				inputStream = new FileInputStream((File)object);
				isStremclose = true;
			} catch (FileNotFoundException e) {
				throw new Exception("인증서 파일이 존재하지 않습니다. 파일 경로: "+object);
			}
		} else if (object instanceof InputStream) {
			inputStream = (InputStream)object;
		} else if (object instanceof byte[]) {
			inputStream = new ByteArrayInputStream((byte[])object);
			isStremclose = true;
		} else {
			throw new Exception("인증서 정보를 읽는 도중 오류가 발생하였습니다.지원하지 않는 스트림");
		}

		try {
			// Requires a provider registered as "Eldelor"; otherwise the NoSuchProviderException
			// is wrapped with the provider message.
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
			cert = (X509Certificate)cf.generateCertificate(inputStream);
		} catch (CertificateException e) {
			throw new Exception("인증서 정보를 읽는 도중 오류가 발생하였습니다.", e);
		} catch (NoSuchProviderException e) {
			throw new Exception("인증서 정보를 읽는 도중 오류가 발생하였습니다[제공자].", e);
		} finally {
			if (isStremclose && inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return cert;
	}

	/**
	 * PrivateKey용 메소드
	 */
	public static PrivateKey getPrivateKey(InputStream object, String password) throws Exception {

		try {
			// Any decoding failure, such as a wrong password, is rethrown with a generic message
			// and the original cause.
			return PKCS5.PKCS5DecodeForPrivateKey(object, password.toCharArray());
		} catch (Exception e) {
			throw new Exception("비밀키 정보를 읽는 도중 오류가 발생하였습니다.", e);
		}
	}

	public static boolean verifyVID(X509Certificate x509, byte[] random, String identifier) throws VIDException, Exception {
		return VID.validCertVID(x509, random, identifier.toCharArray());
	}

	/**
	 * stream close시 편리하게 사용하기 위한 내부함수
	 */
	public static void streamClose(Object obj){

		try {
			// Null and objects that are neither input nor output streams are ignored, and close
			// failures are swallowed.
			if(obj == null) return;

			if(obj instanceof InputStream) ((InputStream)obj).close();
			else if(obj instanceof OutputStream) 	((OutputStream)obj).close();

		} catch (Exception e) {}
	}

} // end class
