package eldelor.jce.util;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import eldelor.jce.provider.EldeLorProvider;
import eldelor.jce.provider.pkcs.CertException;
import eldelor.jce.provider.pkcs.PKCS5;
import eldelor.jce.provider.pkcs.PrivateKeyException;
import eldelor.jce.provider.x509.X509CertificateObject;

/**
 * 인증서와 개인키를 읽어들이고 개인키의 비밀번호를 변경하는 등의 기능을 담고 있는 유틸리티 클래스.
 * 
 */
public class JCEUtil {

   private static String licensepath = null;
   private static ResourceBundle resources;
   /**
    * "0000" parses to 0, which the getErrorcode() == 0 checks treat as "no code set yet". Codes
    * must stay numeric or getErrorcode throws NumberFormatException. The value is one static field
    * shared by all threads, so the last writer wins.
    */
   private static String messagecode = "0000";

   /**
    * 주어진 값의 bitLength가 8의 배수이면 toByteArray()가 앞에 붙이는 부호 바이트(0x00)를 지우고 byte[]를 return 한다.
    * 
    * @param big
    *           Big Endian Value
    * @return byte[] byte array
    */
   public static byte[] BigToBytes(java.math.BigInteger big) {
      byte[] bigBytes = big.toByteArray();
      // A bit length that is a multiple of 8 means toByteArray() added a leading 0x00 sign byte.
      // Example: 255 has bitLength 8 and encodes as {0x00, 0xFF}, so {0xFF} is returned. 127 has
      // bitLength 7 and comes back unchanged as {0x7F}.
      if (big.bitLength() % 8 != 0) {
         return bigBytes;
      }
      // For zero, bitLength is 0, so this returns an empty array rather than {0x00}.
      byte[] smallerBytes = new byte[big.bitLength() / 8];
      System.arraycopy(bigBytes, 1, smallerBytes, 0, smallerBytes.length);
      return smallerBytes;
   }

   /**
    * Provider를 초기화해 추가 시키는 클래스
    */
   public static void initProvider() throws Exception {

      // 기본 라이센스 파일명을 시스템 속성으로 설정.
      System.setProperty("EldeLorCASEJAVA", "EldeLorCASEJAVA.license");

      // Locale설정 및 메시지를 세팅
      try {
         // initResource also changes the JVM-wide default Locale to US.
         initResource();
         // Provider를 생성
         Provider eldelorProvier = new EldeLorProvider();
         // Removing first means a repeated call replaces the old instance, because addProvider
         // does nothing when a provider of that name is already installed. getCert and
         // readCertificate look the provider up by this name.
         Security.removeProvider("Eldelor");
         Security.addProvider(eldelorProvier);
      }
      catch (Exception e) {
         // A more specific code already set by initResource, such as 300002, is not overwritten.
         if (getErrorcode() == 0) {
            setErrorcode("10004");
         }
         throw new Exception("(EldeLor) JCEUtil : 'Eldelor' Provider add Error" + e.toString());
      }
   }

   /**
    * 개인키를 저장하는 파일에서 기존의 비밀번호를 삭제하고 새로운 비밀번호로 설정한다.<br>
    * 대상 파일은 baseDir/userDN 아래의 kmPri.key 또는 signPri.key 이다.<br>
    * 
    * @param baseDir
    *           개인키 파일이 있는 기본 디렉터리<br>
    * @param userDN
    *           사용자 디렉터리 이름<br>
    * @param oldPasswd
    *           기존에 쓰던 비밀번호<br>
    * @param newPasswd
    *           새로 만들 비밀번호<br>
    * @param seed
    *           salt 생성용 난수 생성기<br>
    * @param type
    *           키 파일의 종류 (0: kmPri.key, 1: signPri.key, 2: 둘 다)<br>
    * @throws PrivateKeyException
    * @throws IOException
    */
   public static synchronized boolean changePrivateKey(String baseDir, String userDN, char[] oldPasswd, char[] newPasswd,
                                                       SecureRandom seed, int type) throws PrivateKeyException, IOException {
      byte[] salt = new byte[8];
      seed.nextBytes(salt);
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();

      if (type == 0) {
         FileInputStream fIn = new FileInputStream(baseDir + "/" + userDN + "/kmPri.key");
         PrivateKey kmPri = getPrivateKey(oldPasswd, fIn);
         fIn.close();
         // getPrivateKey throws rather than returning null on a bad password or format. So a false
         // result here needs the decoder itself to return null.
         if (kmPri == null)
            return false;

         PKCS5.PKCS5S2Encode(PKCS5.SEEDV2, newPasswd, salt, 1024, kmPri.getEncoded(), bOut);
         // The input stream is closed before this opens the same path, because FileOutputStream
         // truncates the file on open.
         FileOutputStream fOut = new FileOutputStream(baseDir + "/" + userDN + "/kmPri.key");
         fOut.write(bOut.toByteArray());
         fOut.close();

         bOut.reset(); // 비밀번호 교체 부분임..

      } else if (type == 1) {
         FileInputStream fIn = new FileInputStream(baseDir + "/" + userDN + "/signPri.key");
         PrivateKey signPri = getPrivateKey(oldPasswd, fIn);
         fIn.close();
         if (signPri == null)
            return false;

         PKCS5.PKCS5S2Encode(PKCS5.SEEDV2, newPasswd, salt, 1024, signPri.getEncoded(), bOut);
         FileOutputStream fOut = new FileOutputStream(baseDir + "/" + userDN + "/signPri.key");
         fOut.write(bOut.toByteArray());
         fOut.close();

         bOut.reset(); // 비밀번호 교체 부분임..

      } else if (type == 2) {
         FileInputStream fIn = new FileInputStream(baseDir + "/" + userDN + "/kmPri.key");
         PrivateKey kmPri = getPrivateKey(oldPasswd, fIn);
         fIn.close();
         if (kmPri == null)
            return false;

         PKCS5.PKCS5S2Encode(PKCS5.SEEDV2, newPasswd, salt, 1024, kmPri.getEncoded(), bOut);
         FileOutputStream fOut = new FileOutputStream(baseDir + "/" + userDN + "/kmPri.key");
         fOut.write(bOut.toByteArray());
         fOut.close();

         // Without this reset, the signPri.key output would be appended after the kmPri.key bytes
         // still in bOut.
         bOut.reset(); // 비밀번호 교체 부분..

         // 서명용 키예요...
         seed.nextBytes(salt);
         // By this point kmPri.key already holds the new password. If reading signPri.key fails,
         // the two files are left under different passwords.
         fIn = new FileInputStream(baseDir + "/" + userDN + "/signPri.key");
         PrivateKey signPri = getPrivateKey(oldPasswd, fIn);
         fIn.close();
         if (signPri == null)
            return false;

         PKCS5.PKCS5S2Encode(PKCS5.SEEDV2, newPasswd, salt, 1024, signPri.getEncoded(), bOut);
         fOut = new FileOutputStream(baseDir + "/" + userDN + "/signPri.key");
         fOut.write(bOut.toByteArray());
         fOut.close();

         bOut.reset(); // 비밀번호 교체 부분.
      } else {
         // Any type other than 0, 1 or 2 is rejected before any file is opened or written.
         throw new IllegalArgumentException("(EldeLor) None PrivateKey Type.");
      }

      return true;
   }

   /**
    * private key에 대한 비밀번호를 교체할 때 사용하는 API
    * 
    * @param pPrivatekey
    *           old password로 암호화된 privatekey information.<br>
    * @param newPassword
    *           new password.<br>
    * @param oldPassword
    * old password.<br>
    */
   public static synchronized byte[] changePrivateKey(byte[] pPrivatekey, char[] newPassword, char[] oldPassword) {
      byte[] salt = new byte[8];
      SecureRandom tempSeed = new SecureRandom();
      tempSeed.nextBoolean();
      tempSeed.nextBytes(salt);

      ByteArrayOutputStream bOut = null;
      ByteArrayInputStream bIn = null;

      try {
         bOut = new ByteArrayOutputStream();
         bIn = new ByteArrayInputStream(pPrivatekey);

         PrivateKey kmPri = getPrivateKey(oldPassword, bIn);
         if (kmPri == null) {
            throw new PrivateKeyException("(EldeLor) JCEUtil : PrivateKey is null");
         }

         PKCS5.PKCS5S2Encode(PKCS5.SEEDV2, newPassword, salt, 1024, kmPri.getEncoded(), bOut);
         return bOut.toByteArray();
      }
      catch (Exception e) {
         System.err.println("(EldeLor) PrivateKey changed fail : " + e.toString());
         return null;
      }
      finally {
         try {
            if (bOut != null) {
               bOut.flush();
               bOut.close();
            }
            if (bIn != null) {
               bIn.close();
            }
         }
         catch (IOException e) {
         }
      }
   }

   /**
    * Private 키를 인자로 넘어온 Password를 사용해 PBE 알고리즘을 사용하여 byte[] 형태로 변환한다.
    * 
    * @param pri
    *           PrivateKey Object<br>
    * @param newPassword
    *           비밀번호<br>
    * @param seed
    * salt 생성용 난수 생성기<br>
    * @param type
    * 키 파일의 종류:<br>
    */
   public static synchronized byte[] changePrivateKey(PrivateKey pri, char[] newPassword, SecureRandom seed, int type) {
      return changePrivateKey(null, pri, newPassword, seed, type);
   }

   /**
    * Private 키를 인자로 넘어온 Password와 OID를 사용해 PBE 알고리즘을 사용하여 byte[] 형태로 변환한다.
    * 
    * @param oid
    *           PBE 암호 알고리즘 Object ID (null이면 SEEDV2)<br>
    * @param pri
    *           PrivateKey Object<br>
    * @param newPassword
    *           비밀번호<br>
    * @param seed
    *           salt 생성용 난수 생성기<br>
    * @param type
    * 키 파일의 종류: <br>
    */
   public static synchronized byte[] changePrivateKey(ASN1ObjectIdentifier oid, PrivateKey pri, char[] newPassword,
                                                      SecureRandom seed, int type) {
      byte[] salt = new byte[8];
      // The seed is used outside the try block, so a null seed throws NullPointerException to the
      // caller instead of returning null.
      seed.nextBytes(salt);
      try {
         if (oid == null) {
            oid = PKCS5.SEEDV2;
         }
         ByteArrayOutputStream bOut = new ByteArrayOutputStream();
         if (pri == null) {
            throw new PrivateKeyException("(EldeLor) JCEUtil : PrivateKey is null");
         }

         // Only SEEDV1 uses the scheme 1 encoder. Every other OID, including the default SEEDV2,
         // goes to the scheme 2 encoder with 1024 iterations.
         if (oid.equals(PKCS5.SEEDV1)) {
            PKCS5.PKCS5S1Encode(oid, newPassword, salt, 1024, pri.getEncoded(), bOut);
         } else {
            PKCS5.PKCS5S2Encode(oid, newPassword, salt, 1024, pri.getEncoded(), bOut);
         }
         byte[] priKey = bOut.toByteArray();
         bOut.reset();
         return priKey;
      }
      catch (Exception e) {
         System.err.println("(EldeLor) PrivateKey changed fail : " + e.toString());
         return null;
      }
   }

   private static PrivateKey getPrivateKey(char[] password, InputStream kmPrivateKey) throws PrivateKeyException {
      try {
         if (password == null) {
            setErrorcode("20007");
            throw new PrivateKeyException("(EldeLor) JCEUtil : getPrivateKey' password value is null");
         }
         if (kmPrivateKey == null) {
            setErrorcode("20007");
            throw new PrivateKeyException("(EldeLor) JCEUtil : getPrivateKey' privatekey value is null");
         }
         return PKCS5.PKCS5DecodeForPrivateKey(kmPrivateKey, password);
      }
      catch (IOException ioe) {
         setErrorcode("30024");
         throw new PrivateKeyException("(EldeLor) JCEUtil : getPrivateKey' private key decrypt error    " + ioe.toString());
      }
      catch (Exception e) {
         // A nonzero code already set further down the call is kept. 30024 is only a fallback.
         if (getErrorcode() == 0) {
            setErrorcode("30024");
         }
         throw new PrivateKeyException("(EldeLor) JCEUtil : getPrivateKey' private key generate error    " + e.toString());
      }
   }

   /**
    * 인증서객체를 만들어서 돌려준다.
    * 
    * @param input
    *           인증서 입력 스트림<br>
    * @exception CertException
    *               인증서 생성 예외
    */
   public static X509Certificate getCert(InputStream input) throws CertException {
      try {
         if (input == null) {
            setErrorcode("20007");
            throw new CertException("(EldeLor) JCEUtil : getCert' input value is null");
         }
         // If initProvider has not run, the "Eldelor" lookup fails with NoSuchProviderException.
         // That lands in the generic catch with code 40010, not 50002.
         CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
         return (X509Certificate) cf.generateCertificate(input);
      }
      catch (CertificateException ce) {
         setErrorcode("50002");
         throw new CertException("(EldeLor) JCEUtil : getCert' Certificate format error    " + ce.toString());
      }
      catch (Exception e) {
         if (getErrorcode() == 0) {
            setErrorcode("40010");
         }
         throw new CertException("(EldeLor) JCEUtil : getCert' certificate generate error    " + e.toString());
      }
   }

   /**
    * A length mismatch returns false at once. Otherwise the loop stops at the first differing
    * byte. Null arrays throw NullPointerException.
    */
   public static boolean isEquals(byte[] message, byte[] encode) {
      int i = 0;
      if (message.length == encode.length) {
         for (i = 0; i < message.length; i++) {
            if (message[i] != encode[i]) {
               return false;
            }
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * 인증서 파일(DER 형식)에서 X509Certificate 객체를 읽어들인다..
    * 
    * @param filename
    *           인증서 파일명<br>
    * @exception CertException
    *               인증서를 찾을 수 없거나 인증서가 아닌 경우<br>
    */

   public static Certificate readCertificate(String filename) throws CertException {
      try {
         if (filename == null) {
            setErrorcode("20007");
            throw new CertException("(EldeLor) JCEUtil : readCertificate' Certificate filepath is null");
         }
         try (FileInputStream fIn = new FileInputStream(filename)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
            return cf.generateCertificate(fIn);
         }
      }
      catch (java.io.FileNotFoundException e) {
         KCaseLogging.print(e);
         setErrorcode("20003");
         throw new CertException("(EldeLor) JCEUtil : readCertificate' Certificate file not found    " + e.toString());
      }
      catch (CertificateException e) {
         KCaseLogging.print(e);
         setErrorcode("50002");
         throw new CertException("(EldeLor) JCEUtil : readCertificate' Certificate format error    " + e.toString());
      }
      catch (Exception e) {
         KCaseLogging.print(e);
         if (getErrorcode() == 0) {
            setErrorcode("40010");
         }
         throw new CertException("(EldeLor) JCEUtil : readCertificate' certificate generate error    " + e.toString());
      }
   }

   /**
    * 인증서 객체(byte 형태, DER 형식)에서 X509Certificate 객체를 읽어들인다.
    * 
    * @param certByte
    *           (byte 형태)<br>
    * @return 인증서, 읽어들이지 못한 경우 null
    */

   public static Certificate readCertificate(byte[] certByte) throws CertException {
      // Any failure, including a null array, yields null. No error code is set and CertException
      // is never actually thrown.
      Certificate cert = null;
      try {
         InputStream input = new ByteArrayInputStream(certByte);
         CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
         cert = cf.generateCertificate(input);
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      return cert;
   }

   /**
    * 개인키를 읽어들인다.
    * 
    * @param pass
    *           개인키 비밀번호<br>
    * @param filename
    *           개인키 파일명(PKCS#8EncryptedPrivateKeyInfo 포맷을 가짐)<br>
    * @exception PrivateKeyException
    *               개인키를 찾을 수 없거나 개인키의 포맷이 아닌 경우. 보통 여기까지 들어오면 암호가 틀린 경우이다.<br>
    */
   public static PrivateKey readPrivateKey(String pass, String filename) throws PrivateKeyException {
      PrivateKey privateKey = null;
      InputStream fIn = null;
      try {
         if (pass == null) {
            setErrorcode("20007");
            throw new PrivateKeyException("(EldeLor) JCEUtil : readPrivateKey' password value is null");
         }
         if (filename == null) {
            setErrorcode("20007");
            throw new PrivateKeyException("(EldeLor) JCEUtil : readPrivateKey' privatekey filepath is null");
         }
         fIn = new FileInputStream(filename);
         privateKey = PKCS5.PKCS5DecodeForPrivateKey(fIn, pass.toCharArray());
         fIn.close();
         return privateKey;
      }
      catch (FileNotFoundException e) {
         KCaseLogging.print(e);
         setErrorcode("20003");
         throw new PrivateKeyException("(EldeLor) JCEUtil : readPrivateKey' private key not found    " + e.toString());
      }
      catch (IOException e) {
         KCaseLogging.print(e);
         setErrorcode("30024");
         throw new PrivateKeyException("(EldeLor) JCEUtil : readPrivateKey' private key decrypt error    " + e.toString());
      }
      catch (Exception e) {
         KCaseLogging.print(e);
         if (getErrorcode() == 0) {
            setErrorcode("30024");
         }
         throw new PrivateKeyException("(EldeLor) JCEUtil : readPrivateKey' private key generate error    " + e.toString());
      }
      finally {
         // The finally block closes the stream when decoding throws. On success it runs a second
         // close, which streamclose tolerates.
         streamclose(fIn);
      }
   }

   /**
    * 개인키를 읽어들인다.
    * 
    * @param pass
    *           개인키 비밀번호<br>
    * @param filename
    *           개인키 파일명(PKCS#8EncryptedPrivateKeyInfo 포맷을 가짐)<br>
    * @param licPass
    *           복호화에 함께 사용할 값 (null이면 사용하지 않음)<br>
    * @exception PrivateKeyException
    *               개인키를 찾을 수 없거나 개인키의 포맷이 아닌 경우. 보통 여기까지 들어오면 암호가 틀린 경우이다.<br>
    */
   public static PrivateKey readPrivateKey(String pass, String filename, String licPass) throws PrivateKeyException {
      PrivateKey privateKey = null;
      try {
         if (pass == null) {
            setErrorcode("20007");
            throw new PrivateKeyException("(EldeLor) JCEUtil : readPrivateKey' password value is null");
         }
         if (filename == null) {
            setErrorcode("20007");
            throw new PrivateKeyException("(EldeLor) JCEUtil : readPrivateKey' privatekey filepath is null");
         }

         // Unlike the two-argument overload, this stream is not closed if decoding throws.
         InputStream fIn = new FileInputStream(filename);
         if (licPass != null) {
            privateKey = PKCS5.PKCS5DecodeForPrivateKey(fIn, pass.toCharArray(), licPass);
         } else {
            privateKey = PKCS5.PKCS5DecodeForPrivateKey(fIn, pass.toCharArray());
         }
         fIn.close();
         return privateKey;
      }
      catch (FileNotFoundException e) {
         KCaseLogging.print(e);
         setErrorcode("20003");
         throw new PrivateKeyException("(EldeLor) JCEUtil : readPrivateKey' private key not found    " + e.toString());
      }
      catch (IOException e) {
         KCaseLogging.print(e);
         setErrorcode("30024");
         throw new PrivateKeyException("(EldeLor) JCEUtil : readPrivateKey' private key decrypt error    " + e.toString());
      }
      catch (Exception e) {
         KCaseLogging.print(e);
         if (getErrorcode() == 0) {
            setErrorcode("30024");
         }
         throw new PrivateKeyException("(EldeLor) JCEUtil : readPrivateKey' private key generate error    " + e.toString());
      }
   }

   public static void setlicensepath(String spath) {
      licensepath = spath;
   }

   public static String getlicensepath() {
      return licensepath;
   }

   /**
    * 기본 Locale을 US로 설정하고 오류 메시지 리소스를 읽어들인다.<br>
    */
   private static boolean initResource() throws Exception {
      try {
         Locale.setDefault(java.util.Locale.US);
         resources = ResourceBundle.getBundle("eldelor.jce.util.message.ServerMessage", Locale.US);
      }
      catch (MissingResourceException mre) {
         setErrorcode("300002");
         throw new Exception("(EldeLor) JCEUtil : Error code and Error message setting error    " + mre.toString());
      }
      catch (Exception e) {
         if (getErrorcode() == 0) {
            setErrorcode("999999");
         }
         throw new Exception("((EldeLor) JCEUtil : Error code and Error message setting error    " + e.toString());
      }
      return true;
   }

   public static void setErrorcode(String code) {
      messagecode = code;
   }

   public static int getErrorcode() {
      return Integer.parseInt(messagecode);
   }

   public static String getErrormsg() {
      try {
         // resources is only assigned by initResource, so this needs a successful initProvider
         // call first.
         return resources.getString(messagecode);
      }
      catch (Exception e) {
         if (getErrorcode() == 0) {
            // The fallback to 999999 happens only when no code was set. A nonzero code missing
            // from the bundle makes the second lookup throw MissingResourceException.
            setErrorcode("999999");
         }
         return resources.getString(messagecode);
      }
   }

   /**
    * Objects that are neither streams, and null, are ignored. Exceptions from close are swallowed.
    */
   public static void streamclose(Object stream) {
      try {
         if (stream instanceof InputStream) {
            ((InputStream) stream).close();
         } else if (stream instanceof OutputStream) {
            ((OutputStream) stream).close();
         }
      }
      catch (Exception e) {
         return;
      }
   }

   /**
    * 주어진 인증서를 X509CertificateObject로 변환한다.<br>
    * 
    * @return X509CertificateObject, 변환하지 못한 경우 null<br>
    */
   public static X509CertificateObject getX509CertificateObject(Certificate certificate) {
      X509CertificateObject certObject = null;
      // An instance that is already an X509CertificateObject is returned as the same object. Any
      // other certificate is re-parsed from its DER encoding.
      if (certificate instanceof X509CertificateObject) {
         certObject = (X509CertificateObject) certificate;
      } else {
         try {
            // A null argument throws NullPointerException here. Only certificate and I/O failures
            // turn into a null result.
            ASN1InputStream asn1In = new ASN1InputStream(certificate.getEncoded());
            X509CertificateStructure certStructure = X509CertificateStructure.getInstance(asn1In.readObject());
            certObject = new X509CertificateObject(certStructure);
         }
         catch (CertificateException encodingException) {
            KCaseLogging.println(encodingException);
         }
         catch (IOException ioException) {
            KCaseLogging.println(ioException);
         }
      }
      return certObject;
   }

}
