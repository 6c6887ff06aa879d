/*
 * Shared base of the provider's key factories: subclasses handle their own key specs and pass
 * encoded input here. Encoded bytes are parsed as one ASN.1 object into a SubjectPublicKeyInfo or
 * PrivateKeyInfo, and the algorithm identifier then selects the RSA, DSA or KCDSA key class. Both
 * kcdsa and kcdsa1 map to the KCDSA classes. Keys are exported as encoded specs chosen by their
 * format string, and foreign keys are translated by interface into the matching provider class.
 */
package eldelor.jce.provider.keyfactory;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import eldelor.jce.crypto.interfaces.KCDSAPrivateKey;
import eldelor.jce.crypto.interfaces.KCDSAPublicKey;
import eldelor.jce.provider.key.EldeLorDSAPrivateKey;
import eldelor.jce.provider.key.EldeLorDSAPublicKey;
import eldelor.jce.provider.key.EldeLorKCDSAPrivateKey;
import eldelor.jce.provider.key.EldeLorKCDSAPublicKey;
import eldelor.jce.provider.key.EldeLorRSAPrivateCrtKey;
import eldelor.jce.provider.key.EldeLorRSAPrivateKey;
import eldelor.jce.provider.key.EldeLorRSAPublicKey;

/**
 * Common base of the EldeLor key factories.
 * 
 */
public abstract class EldeLorKeyFactory extends KeyFactorySpi {

	/**
	 * Generates a KeySpec.
	 * 
	 * @param key key object
	 * @param keySpec key parameter
	 * @return a KeySpec
	 */
	protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {

		// isAssignableFrom accepts the requested class or any supertype of the spec, so asking a
		// PKCS#8 key for KeySpec.class yields a PKCS8EncodedKeySpec; the format check keeps a
		// PKCS#8 key from being returned as X.509, and the reverse.
		if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class) && key.getFormat().equals("PKCS#8")) {
			return new PKCS8EncodedKeySpec(key.getEncoded());
		} else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class) && key.getFormat().equals("X.509")) {
			return new X509EncodedKeySpec(key.getEncoded());
		}

		// Any other requested spec class, or a key whose format is neither string, ends here.
		throw new InvalidKeySpecException("not implemented yet" + key + " " + keySpec);
	}

	/**
	 * generates a valid java.security.interfaces private/public key from an
	 * arbitrary java.security.Key.
	 * 
	 * @param key a key object
	 * @return a valid key
	 */
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (key instanceof RSAPublicKey) {
			return new EldeLorRSAPublicKey((RSAPublicKey) key);
		} else if (key instanceof RSAPrivateCrtKey) {
			return new EldeLorRSAPrivateCrtKey((RSAPrivateCrtKey) key);
		} else if (key instanceof RSAPrivateKey) {
			return new EldeLorRSAPrivateKey((RSAPrivateKey) key);
		} else if (key instanceof DSAPublicKey) {
			return new EldeLorDSAPublicKey((DSAPublicKey) key);
		} else if (key instanceof DSAPrivateKey) {
			return new EldeLorDSAPrivateKey((DSAPrivateKey) key);
		} else if (key instanceof KCDSAPublicKey) {
			return new EldeLorKCDSAPublicKey((KCDSAPublicKey) key);
		} else if (key instanceof KCDSAPrivateKey) {
			return new EldeLorKCDSAPrivateKey((KCDSAPrivateKey) key);
		}
		throw new InvalidKeyException("key type unknown");
	}

	/**
	 * DER 인코딩된 스트림에서 공개키를 생성시킨다.
	 * 
	 * @param in DER 인코딩된 스트림
	 * @return PublicKey 공개키 정보
	 */
	protected PublicKey makePublicKeyFromDERStream(InputStream in) throws IOException {
		try {
			// Only the first ASN.1 object in the stream is read, and nothing checks for trailing
			// bytes.
			ASN1InputStream asnstram = new ASN1InputStream(in);

			SubjectPublicKeyInfo subjectKey = SubjectPublicKeyInfo.getInstance(asnstram.readObject());

			return makePublicKeyFromPublicKeyInfo(subjectKey);
		} catch (Exception e) {
			KCaseLogging.print(e);
			throw new IOException("(EldeLor) Decoding failed : " + e.toString());
		}
	}

	/**
	 * 알고리즘 아이디 및 공개키 정보에 따라 공개키를 생성시킨다.
	 * 
	 * @param info 알고리즘 아이디 및 공개키 정보
	 * @return PublicKey 공개키
	 */
	protected PublicKey makePublicKeyFromPublicKeyInfo(SubjectPublicKeyInfo info) {
		// Dispatch uses the OID alone; for example, an id_dsa identifier yields an
		// EldeLorDSAPublicKey whichever subclass factory called this.
		ASN1ObjectIdentifier algId = info.getAlgorithmId().getAlgorithm();

		if (algId.equals(PKCSObjectIdentifiers.rsaEncryption)) {
			return new EldeLorRSAPublicKey(info);
		} else if (algId.equals(X9ObjectIdentifiers.id_dsa)) {
			return new EldeLorDSAPublicKey(info);
		} else if (algId.equals(KISAObjectIdentifiers.kcdsa)) {
			return new EldeLorKCDSAPublicKey(info);
		} else if (algId.equals(KISAObjectIdentifiers.kcdsa1)) {
			return new EldeLorKCDSAPublicKey(info);
		} else {
			throw new RuntimeException("(EldeLor) algorithm identifier in key not recognised");
		}
	}

	/**
	 * DER 인코딩된 스트림에서 개인키를 생성시킨다.
	 * 
	 * @param in DER 인코딩된 스트림
	 * @return PrivateKey 개인키 정보
	 */
	protected PrivateKey makePrivateKeyFromDERStream(InputStream in) throws IOException {
		try {
			ASN1InputStream asnstram = new ASN1InputStream(in);

			PrivateKeyInfo privateKey = PrivateKeyInfo.getInstance(asnstram.readObject());

			return makePrivateKeyFromPrivateKeyInfo(privateKey);
		} catch (Exception e) {
			KCaseLogging.print(e);
			throw new IOException("(EldeLor) Decoding Failed : " + e.toString());
		}
	}

	/**
	 * 알고리즘 아이디 및 개인키 정보에 따라 개인키를 생성시킨다.
	 * 
	 * @param info 알고리즘 아이디 및 개인키 정보
	 * @return PrivateKey 개인키
	 */
	public static PrivateKey makePrivateKeyFromPrivateKeyInfo(PrivateKeyInfo info) {
		// Static, so a PrivateKeyInfo can be turned into a key without a factory instance; an
		// unknown OID throws RuntimeException directly, and callers going through
		// makePrivateKeyFromDERStream receive it as IOException.
		ASN1ObjectIdentifier algId = info.getAlgorithmId().getAlgorithm();

		// rsaEncryption always yields the CRT key class, so the PKCS#8 path never produces a plain
		// EldeLorRSAPrivateKey.
		if (algId.equals(PKCSObjectIdentifiers.rsaEncryption)) {
			return new EldeLorRSAPrivateCrtKey(info);
		} else if (algId.equals(X9ObjectIdentifiers.id_dsa)) {
			return new EldeLorDSAPrivateKey(info);
		} else if (algId.equals(KISAObjectIdentifiers.kcdsa)) {
			return new EldeLorKCDSAPrivateKey(info);
		} else if (algId.equals(KISAObjectIdentifiers.kcdsa1)) {
			return new EldeLorKCDSAPrivateKey(info);
		}

		throw new RuntimeException("algorithm identifier in key not recognised");
	}

}
