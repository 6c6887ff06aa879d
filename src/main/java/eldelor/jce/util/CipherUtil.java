/*
 * Wraps JCE ciphers from the "Eldelor" provider for CBC streaming and RSA key transport. In main's
 * flow, 32 random bytes are RSA-encrypted to a certificate's public key and recovered with the
 * private key. The same bytes then serve as key plus IV to encrypt a file chunk by chunk and
 * decrypt it again. Each instance's mode is fixed by its constructor. The digest helpers map five
 * SHA names to object identifiers and back.
 */
package eldelor.jce.util;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import eldelor.jce.provider.pkcs.PKCS5;

/**
 * Holds one CBC/PKCS5Padding cipher from the "Eldelor" provider, initialised once for streaming
 * through update and doFinal. doEncrypt and doDecrypt build their own cipher, and the static
 * helpers cover certificates, private keys and RSA.
 */
public class CipherUtil
{
    private IvParameterSpec ivSpec = null;
    private SecretKey secretKey = null;
    private String algorithm = null;
    private Cipher cipher = null;


    /**
     * Demo run: every failure, from a missing file to bad padding, ends in the single catch and is
     * only logged.
     */
    public static void main(String[] args)
    {
        try
        {
            // 1) Provider를 올린다.
            JCEUtil.initProvider();
            // 2) DER, KEY 경로를 잡아준다
            String kmCertFile = "c:/test/signCert.der";
            String kmPriFile = "c:/test/signPri.key";

            String password = "8888888888888888";
            Certificate kmCert = getCert(new FileInputStream(kmCertFile));
            PrivateKey kmPri = getPrivateKey(password.toCharArray(), new FileInputStream(kmPriFile));
            String enc = "c:/test/test.txt";
            SecureRandom sr = new SecureRandom();
            // The 32 bytes split in the three-argument constructor: the first 16 become the key
            // and the last 16 the IV. Only the length of the RSA round-trip result is logged, not
            // compared.
            byte[] keyiv = new byte[32];
            sr.nextBytes(keyiv);


            byte[] rsaEnc = RSAEncrypt(kmCert, keyiv);
            byte[] rsaDec = RSADecrypt(kmPri, rsaEnc);

            KCaseLogging.println("RSADecrypt length : " + rsaDec.length);

            // 암호화
            byte[] buffer = new byte[4096];
            CipherUtil cu = new CipherUtil("SEED", keyiv, true);
            FileInputStream fIn = new FileInputStream(enc);
            FileOutputStream fOut = new FileOutputStream("c:/test/test.txt.enc");
            int rSize = 0;
            // read returns -1 at end of file. The output of each chunk can differ from rSize,
            // because the cipher holds back any partial block until more data or doFinal arrives.
            while( (rSize = fIn.read(buffer, 0, buffer.length)) != -1)
            {
                byte[] temp = cu.update(buffer, 0, rSize);
                fOut.write(temp, 0, temp.length);
            }

            // doFinal flushes the last padded block. A 10-byte file yields an empty array from
            // update (null mapped to byte[0]) and 16 bytes here.
            fOut.write(cu.doFinal());
            fOut.close();
            fIn.close();


            // 복호화
            String dec = "c:/test/test.txt.enc";
            // A new instance is needed because the mode is fixed when the cipher is initialised.
            cu = new CipherUtil("SEED", keyiv, false);
            FileInputStream fIn2 = new FileInputStream(dec);
            FileOutputStream fOut2 = new FileOutputStream("c:/test/test.txt.dec");
            rSize = 0;
            while( (rSize = fIn2.read(buffer, 0, buffer.length)) != -1)
            {
                byte[] temp = cu.update(buffer, 0, rSize);
                fOut2.write(temp, 0, temp.length);
            }

            fOut2.write(cu.doFinal());
            fOut2.close();
            fIn2.close();

            KCaseLogging.println("success!!!!");
        } catch (Exception e)
        {
            KCaseLogging.println("Error : " + e);
        }
    }

    public CipherUtil(String algorithm, byte[] key, byte[] iv, boolean isEncrypt) throws Exception
    {
        this.algorithm = algorithm;
        //키값
        secretKey = new SecretKeySpec(key, algorithm);
        //아이브이값
        ivSpec = new IvParameterSpec(iv);
        //동작
        cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding", "Eldelor");

        if (isEncrypt)
        {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        }
        else
        {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        }
    }

    /**
     * keyAndiv must hold at least 32 bytes, or SecretKeySpec or IvParameterSpec throws
     * IllegalArgumentException; bytes past 32 are ignored.
     */
    public CipherUtil(String algorithm, byte[] keyAndiv, boolean isEncrypt) throws Exception
    {
        // 키(앞 16바이트)와 IV(뒤 16바이트)를 나눈다
        this.algorithm = algorithm;
        //키값
        secretKey = new SecretKeySpec(keyAndiv, 0, 16, algorithm);
        //아이브이값
        ivSpec = new IvParameterSpec(keyAndiv, 16, 16);
        //동작
        cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding", "Eldelor");

        if (isEncrypt)
        {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        }
        else
        {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        }
    }


    /**
     * Cipher.update returns null when it buffers all input without completing a block. This maps
     * that to an empty array, so callers can always write temp.length bytes.
     */
    public byte[] update(byte[] data, int offSet, int length) throws Exception
    {
        byte[] out = cipher.update(data, offSet,length);
        return out == null ? new byte[0] : out;
    }

    /**
     * Ends the operation begun in the constructor and returns the buffered tail. The Cipher then
     * returns to its state after init, so another stream would start with the same key and IV.
     */
    public byte[] doFinal() throws Exception
    {
        return cipher.doFinal();
    }


    public byte[] doFinal(byte[] finalData, int offSet, int length) throws Exception
    {
        return cipher.doFinal(finalData, offSet, length);
    }




    /**
     * Builds its own Cipher from the stored key and IV, so it neither reads nor disturbs the
     * streaming cipher's buffer. Any exception, such as a BadPaddingException, is logged and
     * turned into null, so callers must check for null.
     */
    public byte[] doDecrypt(byte[] encryptedData)
    {
        try
        {
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding", "Eldelor");

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            return cipher.doFinal(encryptedData);
        }
        catch (Exception e)
        {
            KCaseLogging.println("Decrypt Error : " + e.toString());
            return null;
        }
    }

    /**
     * Same pattern as doDecrypt in encrypt mode; every call starts fresh from the stored IV.
     */
    public byte[] doEncrypt(byte[] plainData)
    {
        try
        {
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding", "Eldelor");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

            return cipher.doFinal(plainData);
        }
        catch (Exception e)
        {
            KCaseLogging.println("Encrypt Error : " + e.toString());
            return null;
        }
    }

    // 인증서 생성
    public static Certificate getCert(InputStream input)
    {
        try
        {
            // Any exception is logged and null is returned, so callers must check the result
            // before use.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
            return cf.generateCertificate(input);
        }
        catch (Exception e)
        {
            KCaseLogging.println("Ceate Cert error : " + e.toString());
            return null;
        }
    }

    // 개인키 생성
    public static PrivateKey getPrivateKey(char[] password, InputStream input)
    {
        try
        {
            // Any exception from decoding or from key building becomes a logged null return. Its
            // log text, "Decrypt Error", matches doDecrypt's, so the two cannot be told apart in
            // logs.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            // 복호화
            PKCS5.PKCS5Decode(input, password, bOut);

            // 개인키 생성 - PKCS5.privateKeyInfoEncodeValue로 PKCS#8 구조를 구성한다.
            KeyFactory kf = KeyFactory.getInstance("RSA", "Eldelor");
            PKCS8EncodedKeySpec pkcs8Spec = new PKCS8EncodedKeySpec(PKCS5.privateKeyInfoEncodeValue(bOut.toByteArray()));
            return kf.generatePrivate(pkcs8Spec);
        }
        catch (Exception e)
        {
            KCaseLogging.println("Decrypt Error : " + e.toString());
            return null;
        }
    }

    // RSA 암호화 (인증서 공개키), 결과는 Base64
    public static byte[] RSAEncrypt(Certificate cert, byte[] keyAndiv)
    {
        // All of keyAndiv goes into a single RSA block, so it must fit within the key's modulus.
        // The Base64 form returned here is what RSADecrypt expects as input.
        try
        {
            // 01 cipherRSA
            Cipher cipherRSA = Cipher.getInstance("RSA", "Eldelor");
            // 02 종류를 알림
            cipherRSA.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            // 03 키값(키와 IV) 전달
            cipherRSA.update(keyAndiv, 0, keyAndiv.length);
            // 04 암호화 후 Base64 인코딩
            return Base64.encode(cipherRSA.doFinal());
        }
        catch (Exception e)
        {
            KCaseLogging.println("RSA Encryption failed : " + e.getMessage());
            return null;
        }
    }

    // RSA 복호화 (개인키), 입력은 Base64
    public static byte[] RSADecrypt(PrivateKey priKey, byte[] rsaEncData)
    {
        try
        {
            // 01 cipherRSA
            Cipher cipherRSA = Cipher.getInstance("RSA", "Eldelor");
            // 02 종류를 알림
            cipherRSA.init(Cipher.DECRYPT_MODE, priKey);
            // The input must be the Base64 form that RSAEncrypt returns, not raw ciphertext.
            byte[] temp = Base64.decode(rsaEncData);
            cipherRSA.update(temp, 0, temp.length);
            // 04 복호화
            return cipherRSA.doFinal();
        }
        catch (Exception e)
        {
            KCaseLogging.println("RSA Decryption failed : " + e.getMessage());
            return null;
        }
    }

    public static AlgorithmIdentifier digestStringNameToOid(String algorithmName)
    {
        // toLowerCase makes matching ignore case, so "SHA256" and "sha256" both map to id_sha256,
        // but "SHA-256" matches nothing and leaves oid null. A null name throws
        // NullPointerException here.
        algorithmName = algorithmName.toLowerCase();

        ASN1ObjectIdentifier oid = null;
        if (algorithmName.equals("sha256"))
        {
            oid = NISTObjectIdentifiers.id_sha256;
        }
        else if (algorithmName.equals("sha384"))
        {
            oid = NISTObjectIdentifiers.id_sha384;
        }
        else if (algorithmName.equals("sha512"))
        {
            oid = NISTObjectIdentifiers.id_sha512;
        }
        else if (algorithmName.equals("sha224"))
        {
            oid = NISTObjectIdentifiers.id_sha224;
        }
        else if (algorithmName.equals("sha1"))
        {
            oid = OIWObjectIdentifiers.idSHA1;
        }

        return AlgorithmIdentifier.getInstance(oid);
    }

    public static String digestOidToStringName(AlgorithmIdentifier oid)
    {
        // Reverse of digestStringNameToOid, but it returns upper-case names and an empty string
        // for any other identifier. So "" signals unknown, and a round trip turns "sha256" into
        // "SHA256".
        String algorithmName = "";
        if (oid.getAlgorithm().equals(NISTObjectIdentifiers.id_sha256))
        {
            algorithmName = "SHA256";
        }
        else if (oid.getAlgorithm().equals(NISTObjectIdentifiers.id_sha384))
        {
            algorithmName = "SHA384";
        }
        else if (oid.getAlgorithm().equals(NISTObjectIdentifiers.id_sha512))
        {
            algorithmName = "SHA512";
        }
        else if (oid.getAlgorithm().equals(NISTObjectIdentifiers.id_sha224))
        {
            algorithmName = "SHA224";
        }
        else if (oid.getAlgorithm().equals(OIWObjectIdentifiers.idSHA1))
        {
            algorithmName = "SHA1";
        }
        return  algorithmName;
    }
}
