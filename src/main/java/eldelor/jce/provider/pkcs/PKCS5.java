/*
 * Encrypts private-key bytes under a password into DER EncryptedPrivateKeyInfo structures and
 * reverses the process. There are two encoders. PKCS5S1Encode writes a PBEParameter of salt and
 * iteration count, and both the key and the IV come from the password. PKCS5S2Encode writes PBES2,
 * which holds PBKDF2 parameters and an encryption scheme carrying the IV. Decoding reads one ASN.1
 * object from the stream and picks the v1 or PBES2 path from the outer algorithm OID. It decrypts
 * with a padded CBC block cipher and returns one of three results: the decrypted PrivateKeyInfo,
 * its inner key encoding, or a PrivateKey built by a KeyFactory chosen from the key's algorithm
 * OID. All methods are static, and the class keeps only constant OIDs.
 */
package eldelor.jce.provider.pkcs;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import eldelor.jce.crypto.engines.ARIACipherEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import eldelor.jce.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import eldelor.jce.provider.keystore.PKCS12KeyStore;

public class PKCS5
{
	/**
	 * Accepted both as an outer v1 OID and as a PBES2 scheme OID. On the v1 path it sends
	 * decryption to PKCS12KeyStore.decryptData instead of the local cipher. Under PBES2 it selects
	 * SEED.
	 */
	private static final ASN1ObjectIdentifier KCDSAtempOID		= new ASN1ObjectIdentifier("1.2.410.200004.1.4.12");

	/**
	 * These are the OIDs the encoders accept. DESV1 and SEEDV1 go to PKCS5S1Encode; DESedeV2,
	 * SEEDV2 and ARIACBC go to PKCS5S2Encode. Any other OID is rejected with an IOException.
	 */
	public static final ASN1ObjectIdentifier    DESV1			= PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC;
	public static final ASN1ObjectIdentifier    DESedeV2		= PKCSObjectIdentifiers.des_EDE3_CBC;
	public static final ASN1ObjectIdentifier    SEEDV1			= KISAObjectIdentifiers.seedCBCWithSHA1;
	public static final ASN1ObjectIdentifier    SEEDV2			= KISAObjectIdentifiers.seedCBC;
	public static final ASN1ObjectIdentifier    ARIACBC			= KISAObjectIdentifiers.ariaCBC;
	
	public static byte[] privateKeyInfoEncodeValue(byte[] keyBytes)throws IOException{
		try{
			 // No algorithm parameters are written, so the result always claims rsaEncryption
			 // whatever the key really is. ASN1Sequence.getInstance fails unless keyBytes parse as
			 // a SEQUENCE, and every failure ends as the same IOException.
			 AlgorithmIdentifier privateKeyAlgorithmOid = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
			 PrivateKeyInfo privateInfo = new PrivateKeyInfo(privateKeyAlgorithmOid, ASN1Sequence.getInstance( keyBytes ));
			 return privateInfo.getEncoded();
		}catch(Exception e){
			KCaseLogging.print(e);
			throw new IOException("(EldeLor) PKCS5 : privateKeyInfo Encoding Error");
		}
	}
	
	public static byte[] privateKeyInfoDecodeValue(byte[] encodedBytes)throws IOException{
		try{
			 // Inverse of privateKeyInfoEncodeValue. It returns the DER of the inner private key
			 // and drops the algorithm identifier.
			 PrivateKeyInfo privateInfo = new PrivateKeyInfo(ASN1Sequence.getInstance( encodedBytes ));
			 return privateInfo.getPrivateKey().getEncoded();
		}catch(Exception e){
			KCaseLogging.print(e);
			throw new IOException("(EldeLor) PKCS5 : privateKeyInfo Decode Error");
		}
	}

	public static void PKCS5S1Encode(
		ASN1ObjectIdentifier 	oid
		, char[] 				password
		, byte[] 				salt
		, int 					iterationCount
		, byte[]           		message
		, OutputStream 			eOut
		) throws IOException {
		BufferedBlockCipher cipher   	= null;
		int 					keySize 		= 0;
		int 					ivSize 			= 0;
		byte[] 					encryptedData 	= null;
		byte[] 					changedKey 		= null;

		try {
			// The message is encrypted exactly as given. To be read back through
			// PKCS5DecodeForPrivateKey or PKCS5Decode, it must already be an encoded
			// PrivateKeyInfo, because those decoders parse the plaintext as one.
			changedKey = message;
		}catch( Exception ee ) {
			try {
				changedKey = privateKeyInfoEncodeValue(message);
			} catch (Exception e) {
				KCaseLogging.print(e);
				throw new IOException( e.toString() );
			}
		}
		// keySize and ivSize are in bits and go to one derivation, so both key and IV come from
		// password, salt and count alone. DES uses 64 of each and SEED 128 of each.
		if ( oid.equals(DESV1) == true ) {
			cipher 	= new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
			keySize	= 64; 
			ivSize	= 64; 
		}else if ( oid.equals(SEEDV1) == true ) {
			cipher 	= new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
			keySize	= 128; 
			ivSize	= 128; 
		}else{
			throw new IOException( "(EldeLor) No supported cipher algorithmOID!!!" );
		}
		PBEParametersGenerator generator = new PKCS5S1ParametersGenerator(new SHA1Digest());
		generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(password), salt, iterationCount);
		CipherParameters param = generator.generateDerivedParameters(keySize, ivSize );

		cipher.init(true, param);
		try {
			// getOutputSize leaves room for the padding. A 100-byte message gives 112 bytes with
			// SEED's 16-byte block and 104 with DES's 8-byte block. doFinal then writes the padded
			// tail after the len bytes already produced, filling the buffer exactly.
			encryptedData = new byte[cipher.getOutputSize(changedKey.length)];
			int len = cipher.processBytes(changedKey, 0, changedKey.length, encryptedData, 0);
			cipher.doFinal(encryptedData, len);
		} catch(Exception e) {
			KCaseLogging.print(e);
			throw new IOException("(EldeLor) PKCS5S1 Encrypted failed.     " + e.toString());
		}
		
		try{
			// Salt and iteration count are stored in clear beside the ciphertext so the decoder
			// can rebuild the same key. The OID written is the one passed in, which
			// DecryptPrivateKeyInfo_PKCS5S1 later switches on.
			PBEParameter pbeParam = new PBEParameter(salt, iterationCount);
			AlgorithmIdentifier algId = new AlgorithmIdentifier(oid, pbeParam);
			EncryptedPrivateKeyInfo  encryptedInfo = new EncryptedPrivateKeyInfo(algId, encryptedData);
			byte []  encyptedKeyInfoBytes = encryptedInfo.getEncoded();
			eOut.write(encyptedKeyInfoBytes);
		} catch(Exception e) {
			KCaseLogging.print(e);
			throw new IOException("(EldeLor) PKCS5 : PKCS5S1 Encoding failed.    "+ e.toString() );
		}
	}
	
	public static void PKCS5S2Encode(
		ASN1ObjectIdentifier 	oid
		, char[] 				password
		, byte[]				salt
		, int 					iterationCount
		, byte[]          		message
		, OutputStream 			eOut
		) throws IOException {
		BufferedBlockCipher cipher   	= null;
		int 					keySize 		= 0;
		int 					ivSize 			= 0;
		byte[] 					iv 				= null;
		byte[] 					encryptedData	= null;
		byte[] 					changedKey		= null;

		try {
			changedKey = message;
		}catch( Exception ee ) {
			KCaseLogging.print(ee);
			try {
				changedKey = privateKeyInfoEncodeValue(message);
			} catch (Exception e) {
				KCaseLogging.print(e);
				throw new IOException( e.toString() );
			}
		}
		// Only the cipher changes between branches. Key derivation is always PBKDF2 using the
		// generator's default PRF. The PBKDF2Params written below name no PRF, so reading them
		// back uses that same default.
		if (oid.equals(DESedeV2) == true) {
			cipher 	= new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
			keySize	= 192; 
			ivSize	= 64; 
		} else if (oid.equals(SEEDV2) == true) {
			KCaseLogging.println( "KISAObjectIdentifiers.seedCBC" );
			cipher 	= new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
			keySize	= 128; 
			ivSize	= 128; 
		} else if (oid.equals(ARIACBC) == true) {
			KCaseLogging.println( "KISAObjectIdentifiers.seedCBC" );
			cipher 	= new PaddedBufferedBlockCipher(new CBCBlockCipher(new ARIACipherEngine()));
			keySize	= 128; 
			ivSize	= 128; 
		} else {
			throw new IOException( "(EldeLor) No supported cipher algorithmOID!!!" );
		}

		PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
		generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(password), salt, iterationCount);
		// One PBKDF2 run yields keySize+ivSize bits, split into key then IV. For triple DES that
		// is 192+64 = 256 bits: the first 24 bytes are the key and the last 8 the IV. The IV is
		// kept because it is stored in the encryption scheme rather than derived again on decode.
		ParametersWithIV param = (ParametersWithIV)generator.generateDerivedParameters(keySize, ivSize);
		iv = param.getIV();

		cipher.init(true, param);
		try {
			encryptedData = new byte[cipher.getOutputSize(changedKey.length)];
			int len = cipher.processBytes(changedKey, 0, changedKey.length, encryptedData, 0);
			cipher.doFinal(encryptedData, len);
		} catch(Exception e) {
			KCaseLogging.print(e);
			throw new IOException("(EldeLor) PKCS5S2 Encrypted failed.    "  + e.toString());
		}
		
		try{
			// KDF Parameter
			ASN1EncodableVector vector = new ASN1EncodableVector();
			vector.add( new DEROctetString(salt) );
			vector.add( new DERInteger( new BigInteger(Integer.toString(iterationCount)) ));
			// keyLength is written in bytes, so 192 bits becomes 24 and 128 becomes 16.
			// DecryptPrivateKeyInfo_PKCS5S2 multiplies it by 8 again before deriving.
			vector.add( new DERInteger( new BigInteger(Integer.toString(keySize/8)) ));

			PBKDF2Params      KDFP = new PBKDF2Params( new DERSequence( vector ) );
			KeyDerivationFunc keyDerivationFunc = new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, KDFP);
			
			// Encryption Parameter
			EncryptionScheme encryptionScheme = new EncryptionScheme( oid, new DEROctetString( iv ) );

			// PBES2 Parameter
			vector = new ASN1EncodableVector();
			vector.add( keyDerivationFunc );
			vector.add( encryptionScheme );

			// The result nests as follows. EncryptedPrivateKeyInfo holds id_PBES2 and a
			// PBES2Parameters. That in turn holds id_PBKDF2 with salt, count and keyLength, plus
			// the scheme OID with the IV as an OCTET STRING. This is exactly the shape
			// DecryptPrivateKeyInfo_PKCS5S2 unpacks.
			PBES2Parameters pBES2Parameter = new PBES2Parameters( new DERSequence( vector ));
			AlgorithmIdentifier pbes2Algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pBES2Parameter  );
			EncryptedPrivateKeyInfo encryptedKeyInfo = new EncryptedPrivateKeyInfo( pbes2Algorithm, encryptedData );
			eOut.write( encryptedKeyInfo.getEncoded() );
		} catch(Exception e) {
			KCaseLogging.print(e);
			throw new IOException("(EldeLor) PKCS5 : PKCS5S2 Encoding failed.    "+ e.toString() );
		}
		
	}
	
	/**
	 * Writes only the inner key encoding, not the PrivateKeyInfo wrapper, to oOut. eIn is closed
	 * by the reader before anything is written.
	 */
	public static void PKCS5Decode(InputStream eIn, char[] password, OutputStream oOut) throws Exception {
		byte[] originalData = getDecryptedPrivateKey(eIn, password);
		oOut.write(originalData);
	}
	
	/**
	 * Writes the whole decrypted PrivateKeyInfo, which is the form byteArrayToPrivateKey and
	 * PKCS8EncodedKeySpec expect.
	 */
	public static void PKCS5DecodeForPrivateKeyInfo(InputStream eIn, char[] password, OutputStream oOut) throws IOException {
		byte[] originalData = getDecryptedPrivateKeyInfo(eIn, password);
		oOut.write(originalData);
	}
	
	public static PrivateKey PKCS5DecodeForPrivateKey(InputStream eIn, char[] password) throws IOException{
		byte[] originalData = getDecryptedPrivateKeyInfo(eIn, password);
		return byteArrayToPrivateKey(originalData);
	}
	
	/**
	 * The algorithm OID inside the PrivateKeyInfo picks the KeyFactory, and the full bytes are
	 * then passed as the PKCS#8 spec. An unrecognised OID raises a RuntimeException in
	 * getKeyFactory; the catch below turns it into an IOException with the same message.
	 */
	public static PrivateKey byteArrayToPrivateKey(byte[] originalData)throws IOException{
		PrivateKey 		privateKey = null;
		
		PrivateKeyInfo pInfo = PrivateKeyInfo.getInstance(originalData);
		AlgorithmIdentifier   pvk_algId = pInfo.getAlgorithmId();
		KeyFactory kf = null;
  		try {
  	    	kf = getKeyFactory(pvk_algId);
  	    	PKCS8EncodedKeySpec  pkcs8Spec= new PKCS8EncodedKeySpec(originalData);
            privateKey = kf.generatePrivate(pkcs8Spec);
            KCaseLogging.println("DEREncodable : \n" + ASN1Dump.dumpAsString(pkcs8Spec));
        }catch( Exception e){
        	KCaseLogging.print(e);
        	throw new IOException(e.getMessage());
        }
		return privateKey;
	}


	/**
	 * Both KCDSA OIDs map to the same factory. Every factory is requested from one named provider,
	 * so if that provider is not registered the result is NoSuchProviderException.
	 */
	private static KeyFactory getKeyFactory(AlgorithmIdentifier pvk_algId) throws NoSuchAlgorithmException,
            NoSuchProviderException
    {
        KeyFactory  kf = null;
        if(pvk_algId.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)){
        	kf = KeyFactory.getInstance("RSA", "Eldelor");
        }
        else if(pvk_algId.getAlgorithm().equals(X9ObjectIdentifiers.id_dsa)){
        	kf = KeyFactory.getInstance("DSA", "Eldelor");
        }
        else if(pvk_algId.getAlgorithm().equals(KISAObjectIdentifiers.kcdsa)){
        	//KCDSA 키
        	kf = KeyFactory.getInstance("KCDSA", "Eldelor");
        }
        else if(pvk_algId.getAlgorithm().equals(KISAObjectIdentifiers.kcdsa1)){
        	//KCDSA 키
        	kf = KeyFactory.getInstance("KCDSA", "Eldelor");
        }
        else if(pvk_algId.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)){
        	//EC 키
        	kf = KeyFactory.getInstance("ECDSA", "Eldelor");
        }
        else{
        	throw new RuntimeException("(EldeLor) algorithm identifier in key not recognised");
        }
        return kf;
    }
	
	// lic is not used
	public static PrivateKey PKCS5DecodeForPrivateKey(InputStream eIn, char[] password, String lic) throws IOException {
		return PKCS5DecodeForPrivateKey(eIn, password);
	}

	/**
	 * Returns the decrypted PrivateKeyInfo DER. Only the first ASN.1 object on the stream is read.
	 * eIn is closed in the finally whether parsing succeeds or not, so callers must not reuse the
	 * stream.
	 */
	private static byte[] getDecryptedPrivateKeyInfo(InputStream eIn, char[] password) throws IOException {
		EncryptedPrivateKeyInfo info = null;
		boolean isPKCS5V2 = false;
		boolean backwardCompatibility = false;
		byte[] originalData = null;
		ASN1InputStream s = new ASN1InputStream(eIn);
		try {
			info = EncryptedPrivateKeyInfo.getInstance(s.readObject());
		} catch (Exception e) {
			KCaseLogging.print(e);
			throw new IOException("(EldeLor) PKCS5 Decoding failed. : " + e.toString());
		} finally {
			eIn.close();
		}
		// Five OIDs go to the v1 decryptor, which expects a PBEParameter. Only id_PBES2 takes the
		// PBKDF2 path. Any other OID is rejected before any decryption is attempted.
		ASN1ObjectIdentifier oid = info.getEncryptionAlgorithm().getAlgorithm();
		if (oid.equals(PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC) == true) {
			isPKCS5V2 = false;
		}else if (oid.equals(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC) == true) {
			isPKCS5V2 = false;
		}else if (oid.equals(KISAObjectIdentifiers.seedCBCWithSHA1) == true) {
			isPKCS5V2 = false;
		} else if (oid.equals(KCDSAtempOID) == true) {
			isPKCS5V2 = false;
		} else if (oid.equals(KISAObjectIdentifiers.seedCBC) == true) {
			isPKCS5V2 = false;
			backwardCompatibility = true;
		} else if (oid.equals(PKCSObjectIdentifiers.id_PBES2) == true) {
			isPKCS5V2 = true;
		} else {
			throw new IOException("(EldeLor) Not Supported Algorithm name : " + oid.toString());
		}
		if (isPKCS5V2) {
			originalData = DecryptPrivateKeyInfo_PKCS5S2(info, oid, password);
		} else {
			try{
				// Failures from the v1 decryptor are already IOExceptions; wrapping them here adds
				// a second message prefix.
				originalData = DecryptPrivateKeyInfo_PKCS5S1(info, oid, password);
			}catch(Exception ee){
				throw new IOException("(EldeLor) PKCS5S1 Decoding failed. : " + ee.toString());
			}
		}
		return originalData;
	}	
	
	/**
	 * Uses the same stream handling and OID routing as getDecryptedPrivateKeyInfo. The difference
	 * is that the plaintext is parsed as PrivateKeyInfo and only the inner key's DER is returned,
	 * so a plaintext that is not a PrivateKeyInfo fails here.
	 */
	private static byte[] getDecryptedPrivateKey(InputStream eIn, char[] password) throws IOException {
		EncryptedPrivateKeyInfo info = null;
		boolean isPKCS5V2 = false;
		boolean backwardCompatibility = false;
		byte[] originalData = null;
		ASN1InputStream s = new ASN1InputStream(eIn);
		try {
			info = EncryptedPrivateKeyInfo.getInstance(s.readObject());
		} catch (Exception e) {
			throw new IOException("(EldeLor) PKCS5 Decoding failed. : " + e.toString());
		} finally {
			eIn.close();
		}
		ASN1ObjectIdentifier oid = info.getEncryptionAlgorithm().getAlgorithm();
		if (oid.equals(PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC) == true) {
			isPKCS5V2 = false;
		} else if (oid.equals(KISAObjectIdentifiers.seedCBCWithSHA1) == true) {
			isPKCS5V2 = false;
		} else if (oid.equals(KCDSAtempOID) == true) {
			isPKCS5V2 = false;
		} else if (oid.equals(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC) == true) {
			isPKCS5V2 = false;
		} else if (oid.equals(KISAObjectIdentifiers.seedCBC) == true) {
			isPKCS5V2 = false;
		} else if (oid.equals(PKCSObjectIdentifiers.id_PBES2) == true) {
			isPKCS5V2 = true;
		} else {
			throw new IOException("(EldeLor) Not Supported Algorithm name : " + oid.toString());
		}
		if (isPKCS5V2) {
			byte[] decryptedData = DecryptPrivateKeyInfo_PKCS5S2(info, oid, password);
			PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(decryptedData);
			originalData = privateKeyInfo.getPrivateKey().getEncoded();
		} else {
			byte[] decryptedData = DecryptPrivateKeyInfo_PKCS5S1(info, oid, password);
			if (backwardCompatibility == true) {
				PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(decryptedData);
				originalData = privateKeyInfo.getPrivateKey().getEncoded();
			}else{
				PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(decryptedData);
				originalData = privateKeyInfo.getPrivateKey().getEncoded();
			}
		}
		return originalData;
	}

	/**
	 * The two readers pass only OIDs that match one of the branches below, so a cipher is chosen
	 * for every OID except KCDSAtempOID, which does not use it.
	 */
	private static byte[] DecryptPrivateKeyInfo_PKCS5S1(
			EncryptedPrivateKeyInfo info
			, ASN1ObjectIdentifier EncryptedKeyOID
			, char[] password) throws IOException {
		BufferedBlockCipher cipher   	= null;
		int 					keySize 		= 0;
		int 					ivSize 			= 0;
		byte[] 					decryptedKeyInfo 	= null;
		
		if (EncryptedKeyOID.equals(PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC)) {
			cipher 	= new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
			keySize	= 64; 
			ivSize	= 64; 
		}else if (EncryptedKeyOID.equals(KISAObjectIdentifiers.seedCBCWithSHA1) 
				|| EncryptedKeyOID.equals(KCDSAtempOID)) {
			cipher 	= new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
			keySize	= 128; 
			ivSize	= 128; 
		}else if ( EncryptedKeyOID.equals(KISAObjectIdentifiers.seedCBC)) {
			cipher 	= new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
			keySize	= 128; 
			ivSize	= 128; 
		}else if ( EncryptedKeyOID.equals(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC)) {
			cipher 	= new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
			keySize	= 64; 
			ivSize	= 64; 
		}
		try {		
			CipherParameters param = null;

			byte[] encryptedData = info.getEncryptedData();
			AlgorithmIdentifier enc_algo = info.getEncryptionAlgorithm();
			// The parameters must be a PBEParameter of salt and iteration count, as PKCS5S1Encode
			// writes them. Anything else fails in getInstance and is rethrown as IOException.
			PBEParameter pbeParam = PBEParameter.getInstance(enc_algo.getParameters());
			byte[] salt = pbeParam.getSalt();
			int iterationCount = pbeParam.getIterationCount().intValue();
			// For KCDSAtempOID the local cipher is skipped. Salt, count, ciphertext and password
			// go to PKCS12KeyStore.decryptData, and its result is returned unchanged.
			if (EncryptedKeyOID.equals(KCDSAtempOID)) {
				cipher = null;
				decryptedKeyInfo = PKCS12KeyStore.decryptData(salt, iterationCount, encryptedData, password);
			}else{
				GeneralDigest digest = null;
				// Only the MD5-with-DES OID derives with MD5. Every other local branch uses SHA-1,
				// which is also the only digest PKCS5S1Encode uses.
				if (EncryptedKeyOID.equals(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC)) {
					digest = new MD5Digest();
				}else{
					digest = new SHA1Digest();
				}
				PBEParametersGenerator generator = new PKCS5S1ParametersGenerator(digest);
				generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(password), salt, iterationCount);
				param = generator.generateDerivedParameters(keySize, ivSize);
				cipher.init(false, param);
				byte[] outData = new byte[cipher.getOutputSize(encryptedData.length)];
				int len = cipher.processBytes(encryptedData, 0, encryptedData.length, outData, 0);
				// On decryption getOutputSize cannot know the padding length, so outData is sized
				// for the full ciphertext. For 112 bytes of SEED ciphertext over a 100-byte
				// message, len+addLen is 100, and only those bytes are copied out. A wrong
				// password usually fails the padding check in doFinal.
				int addLen = cipher.doFinal(outData, len);
				decryptedKeyInfo = new byte[len + addLen];
				System.arraycopy(outData, 0, decryptedKeyInfo, 0, decryptedKeyInfo.length);
			}
				
		}catch(Exception e){
			throw new IOException("(EldeLor) PKCS5S1 Decoding failed. : " + e.toString());
		}
		return decryptedKeyInfo;
	}

	// PBES2 (PKCS#5 v2)
	private static byte[] DecryptPrivateKeyInfo_PKCS5S2(
		EncryptedPrivateKeyInfo info
		, ASN1ObjectIdentifier EncryptedKeyOID
		, char[] password) throws IOException {

		byte[] decryptedKeyInfo = null;

		try{
			PBES2Parameters func = null;
			byte[] salt;
			int iterationCount;
			// keySize here counts bytes, as stored in keyLength, unlike the bit counts the
			// encoders pass to their generators.
			int keySize=0;
			boolean isKeySize = false;
			byte[] encryptedData = info.getEncryptedData();
			AlgorithmIdentifier enc_algo = info.getEncryptionAlgorithm();
			func =  PBES2Parameters.getInstance(enc_algo.getParameters());
			//KDF Parameter
			KeyDerivationFunc keyDerivation = func.getKeyDerivationFunc();
			PBKDF2Params KDFP = PBKDF2Params.getInstance( keyDerivation.getParameters() );
			salt = KDFP.getSalt();
			iterationCount = KDFP.getIterationCount().intValue();
			try{
				// getKeyLength returns null when the field is absent. intValue then throws,
				// isKeySize stays false, and the cipher branch below supplies a default.
				keySize = KDFP.getKeyLength().intValue();
				isKeySize = true;
			} catch(NullPointerException npe){}		// key length is optional

			EncryptionScheme scheme = func.getEncryptionScheme(); 
			BufferedBlockCipher cipher = null;
			// The defaults match what PKCS5S2Encode writes: 24 bytes for triple DES and 16 for
			// SEED and ARIA. A stored keyLength always takes precedence over them.
			if(scheme.getAlgorithm().equals(PKCSObjectIdentifiers.des_EDE3_CBC)){
				cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
				if(!isKeySize)	keySize = 24; 
			}else if(scheme.getAlgorithm().equals(KISAObjectIdentifiers.seedCBC) 
					||  scheme.getAlgorithm().equals(KCDSAtempOID) ){
				cipher =  new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
				if(!isKeySize)	keySize = 16;
			}else if ( scheme.getAlgorithm().equals(KISAObjectIdentifiers.ariaCBC) 
					||  scheme.getAlgorithm().equals(KCDSAtempOID) ) {
				cipher 	= new PaddedBufferedBlockCipher(new CBCBlockCipher(new ARIACipherEngine()));
				if(!isKeySize)	keySize = 16;
			}
			else {
				throw new Exception("unsupporting Encryption Scheme Algorithm");
			}

			DERObject derObj = scheme.getObject();
			// The scheme's parameter is read as an OCTET STRING and used as the IV, matching the
			// DEROctetString(iv) that PKCS5S2Encode stores there.
			byte[] iv = ASN1OctetString.getInstance(derObj).getOctets();

			PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
			generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(password), salt, iterationCount);
			// Only the key is derived here, keySize*8 bits (for example 24*8 = 192). A shorter
			// PBKDF2 output is a prefix of a longer one with the same inputs, so these bytes equal
			// the key part of the encoder's key+IV run. The IV comes from the stored parameter.
			CipherParameters param = new ParametersWithIV(generator.generateDerivedParameters(keySize*8), iv);

			cipher.init(false, param);
			// Sized for the full ciphertext, as in the v1 decryptor. The copy below keeps only the
			// len+addLen bytes left after the padding is removed.
			byte[] outData = new byte[cipher.getOutputSize(encryptedData.length)];
			int len = cipher.processBytes(encryptedData, 0, encryptedData.length, outData, 0);
			int addLen = cipher.doFinal(outData, len);
			decryptedKeyInfo = new byte[len + addLen];
			System.arraycopy(outData, 0, decryptedKeyInfo, 0, decryptedKeyInfo.length);				
		}catch(Exception e){
			KCaseLogging.print(e);
			throw new IOException("(EldeLor) PKCS5 : PKCS5S2 Decoding failed. : " + e.toString());
		}
		return decryptedKeyInfo;
	}
}
