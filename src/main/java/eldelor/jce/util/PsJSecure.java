package eldelor.jce.util;

import com.eldelor.KCaseLogging;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import eldelor.jce.provider.pkcs.PKCS5;

/**
 * Ps2 Secure 에서 사용하는 클래스
 */
public class PsJSecure {

    /**
     * 기본 디렉토리의 signCert.der, signPri.key 에서 인증서와 개인키를 로드하는 메소드
     * @param passwd - 저장된 Private Key의 패스워드
     * @return PsCryptoInfo 만들어진 PSCryptoInfo 객체, 실패하면 null
     */
    public synchronized static PsCryptoInfo loadCryptoInfo(String passwd)
    {
      X509Certificate cert = null;
      PrivateKey priKey = null; 
      String baseDir = "D:/jbuilderSample/JDK122KDNKSign/";
      try
      {
          FileInputStream certfile = new FileInputStream(baseDir + "/" + "signCert.der");
          cert = JCEUtil.getCert(certfile);
          certfile.close();

          FileInputStream prifile = new FileInputStream(baseDir + "/" + "signPri.key");
          priKey = PKCS5.PKCS5DecodeForPrivateKey(prifile, passwd.toCharArray());
          prifile.close();

          if(cert == null || priKey == null)
          {
              throw new Exception("Cert or private is null.");
          }
          return new PsCryptoInfo(cert, priKey);
      }
      catch(Exception e)
      {
    	  KCaseLogging.println("Loading Fail : "+e.toString());
    	  return null;
      }
    }

    /**
     * 지정한 디렉토리의 signCert.der, signPri.key 에서 인증서와 개인키를 로드하는 메소드
     * @param baseDir - 인증서와 개인키가 있는 디렉토리
     * @param passwd - 저장된 Private Key의 패스워드
     * @return PsCryptoInfo 만들어진 PSCryptoInfo 객체, 실패하면 null
     */
    public synchronized static PsCryptoInfo loadCryptoInfo(String baseDir, String passwd)
    {
      X509Certificate cert = null;
      PrivateKey priKey = null; 
      try
      {
          FileInputStream certfile = new FileInputStream(baseDir + "/" + "signCert.der");
          cert = JCEUtil.getCert(certfile);
          certfile.close();

          FileInputStream prifile = new FileInputStream(baseDir + "/" + "signPri.key");
          priKey = PKCS5.PKCS5DecodeForPrivateKey(prifile, passwd.toCharArray());
          prifile.close();

          if(cert == null || priKey == null)
          {
              throw new Exception("Cert or private is null.");
          }
          return new PsCryptoInfo(cert, priKey);
      }
      catch(Exception e)
      {
    	  KCaseLogging.println("Loading Fail : "+e.toString());
    	  return null;
      }
    }

    /**
     * 개인키를 복원하여 세션키를 복호화하는 메소드
     * @param data Base64의 SessionKey 
     * @return byte[]
     */
    public static byte[] decryptSessionInfo(byte[] privateKey, byte[] passwd, byte[] data) {
	   try{
           char[] tempPassword = new String(passwd).toCharArray();
           PrivateKey priKey = PKCS5.PKCS5DecodeForPrivateKey(new ByteArrayInputStream(privateKey), tempPassword);
		  //create cipher
		  javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA","Eldelor");
		  //decrypt Session key
		  cipher.init(javax.crypto.Cipher.DECRYPT_MODE, priKey);
		  //then pass the data to be decrypted
		  cipher.update(Base64.decode(data));
		  //decrypt it.
		  return cipher.doFinal();
		}catch(Exception e){
			KCaseLogging.println("Decrypt SessionKey error : " + e.toString());
		   	return null;
		}
    }

    /**
     * char[] 패스워드로 개인키를 복원하여 세션키를 복호화하는 메소드
     * @param data Base64의 SessionKey 
     * @return byte[]
     */
    public static byte[] decryptSessionInfo(byte[] privateKey, char[] passwd, byte[] data) {
	   try{
           PrivateKey priKey = PKCS5.PKCS5DecodeForPrivateKey(new ByteArrayInputStream(privateKey), passwd);
		  //create cipher
		  javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA","Eldelor");
		  //decrypt Session key
		  cipher.init(javax.crypto.Cipher.DECRYPT_MODE, priKey);
		  //then pass the data to be decrypted
		  cipher.update(Base64.decode(data));
		  //decrypt it.
		  return cipher.doFinal();
		}catch(Exception e){
			KCaseLogging.println("Decrypt SessionKey error : " + e.toString());
		   	return null;
		}
    } 

    /**
     * 주어진 개인키로 세션키를 복호화하는 메소드
     * @param data Base64의 SessionKey 
     * @return byte[]
     */
    public static byte[] decryptSessionInfo(PrivateKey privateKey, byte[] data) {
	   try{
		  //create cipher
		  javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA","Eldelor");
		  //decrypt Session key
		  cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);
		  //then pass the data to be decrypted
		  cipher.update(Base64.decode(data));
		  //decrypt it.
		  return cipher.doFinal();
		}catch(Exception e){
			KCaseLogging.println("Decrypt SessionKey error : " + e.toString());
		   	return null;
		}
    }

    /**
     * 평문 메시지를 암호화하는 메소드
     * @return byte[] - 암호화된 byte[]
     */
    public static byte[] encryptMsg(byte[] seedKey, byte[] data)
    {
	    byte[] key     = new byte[16];
	    byte[] iv      = new byte[16];
	    System.arraycopy(seedKey ,0 ,key, 0, key.length);
	    System.arraycopy(seedKey ,key.length ,iv, 0, iv.length);

	    try {
          
		  javax.crypto.SecretKey keySpec = new javax.crypto.spec.SecretKeySpec(key, "SEED");  //seed Key 생성
		  javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(iv);  //seed IV 생성
		  Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding","Eldelor");  //seed로 암호화한다.
		  cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);  //cipher 초기화
          byte[] cipherText = cipher.doFinal(data, 0, data.length);
		  return Base64.encode(cipherText);
		} catch (Exception e) {
		  KCaseLogging.println("Encrypt Fail : " + e.getMessage());
		  return null;
		}
    }

	/**
     * 평문 메시지를 암호화하여 Base64 인코딩 없이 반환하는 메소드
     */
	public static byte[] encryptMsgNot(byte[] seedKey, byte[] data)
	{
		byte[] key = new byte[16];
		byte[] iv = new byte[16];

		System.arraycopy(seedKey, 0, key, 0, key.length);
		System.arraycopy(seedKey, key.length, iv, 0, iv.length);

		try
		{

			javax.crypto.SecretKey keySpec = new javax.crypto.spec.SecretKeySpec(key, "SEED");  //seed Key 생성
			javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(iv);  //seed IV 생성
			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Eldelor");  //seed로 암호화한다.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);  //cipher 초기화
			return cipher.doFinal(data, 0, data.length);
		} catch (Exception e) {
			KCaseLogging.println("Encrypt Fail : " + e.getMessage());
			return null;
		}
	}
    /**
     * Base64 로 인코딩된 암호문을 평문으로 복호화하는 메소드
     * @return byte[] - 평문 byte[]
     */
    public static byte[] decryptMsg(byte[] seedKey, byte[] data)
	{
    	byte[] key     = new byte[16];
    	byte[] iv      = new byte[16];
    	System.arraycopy(seedKey ,0 ,key, 0, key.length);
    	System.arraycopy(seedKey ,key.length ,iv, 0, iv.length);
        
    	try {
			javax.crypto.SecretKey keySpec = new javax.crypto.spec.SecretKeySpec(key, "SEED");  //seed Key 생성
			javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(iv);  //seed IV 생성
            byte[] cipherText = Base64.decode(data);
			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding","Eldelor"); //seed로 복호화한다.
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);  //cipher 초기화
			return cipher.doFinal(cipherText, 0, cipherText.length);
    	}catch (Exception e) {
			KCaseLogging.println("Decrypt Fail : " + e.getMessage());
			return null;
    	}
	}

	/**
     * Base64 로 인코딩되지 않은 암호문을 평문으로 복호화하는 메소드
     */
	public static byte[] decryptMsgNot(byte[] seedKey, byte[] data)
	{
		byte[] key = new byte[16];
		byte[] iv = new byte[16];

		System.arraycopy(seedKey, 0, key, 0, key.length);
		System.arraycopy(seedKey, key.length, iv, 0, iv.length);

		try
		{
			javax.crypto.SecretKey keySpec = new javax.crypto.spec.SecretKeySpec(key, "SEED");  //seed Key 생성
			javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(iv);  //seed IV 생성
			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Eldelor");  //seed로 복호화한다.
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);  //cipher 초기화
			return cipher.doFinal(data, 0, data.length);
		} catch (Exception e) {
			KCaseLogging.println("Decrypt Fail : " + e.getMessage());
			return null;
		}
	}
}
