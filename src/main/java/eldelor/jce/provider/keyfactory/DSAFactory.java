package eldelor.jce.provider.keyfactory;

import com.eldelor.KCaseLogging;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import eldelor.jce.provider.key.EldeLorDSAPrivateKey;
import eldelor.jce.provider.key.EldeLorDSAPublicKey;

/**
 * This class supports the DSA key factory implementation.
 * 
 */
public class DSAFactory extends EldeLorKeyFactory {

	/**
	 * 공개키를 생성시키는 함수로 키 스펙 정보에 따라 공개키를 생성시킨다.
	 * 
	 * @param keySpec 공개키 파라메터
	 * @return PublicKey 공개키 
	 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		// The base class picks the key class by the algorithm identifier, so this DSA factory can
		// also return an RSA or KCDSA key from X.509 bytes.
		if (keySpec instanceof X509EncodedKeySpec) {
			try {
				return makePublicKeyFromDERStream(new ByteArrayInputStream(((X509EncodedKeySpec) keySpec).getEncoded()));
			} catch (Exception e) {
				KCaseLogging.print(e);
				// Any decoding failure, including an unrecognised algorithm identifier, is
				// reported as InvalidKeySpecException.
				throw new InvalidKeySpecException(e.toString());
			}
		} else if (keySpec instanceof DSAPublicKeySpec) {
			return new EldeLorDSAPublicKey((DSAPublicKeySpec) keySpec);
		}

		// Spec types for other algorithms, such as RSA or KCDSA specs, are rejected here.
		throw new InvalidKeySpecException("(EldeLor) Unknown DSAKeySpec type.");
	}

	/**
	 * 개인키를 생성시키는 함수로 키 스펙 정보에 따라 개인키를 생성시킨다.
	 * 
	 * @param keySpec 개인키 파라메터
	 * @return PrivateKey 개인키 
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec instanceof PKCS8EncodedKeySpec) {
			try {
				// As with public keys, PKCS#8 input is dispatched on its algorithm identifier, not
				// restricted to DSA.
				return makePrivateKeyFromDERStream(new ByteArrayInputStream(((PKCS8EncodedKeySpec) keySpec).getEncoded()));
			} catch (Exception e) {
				KCaseLogging.print(e);
				throw new InvalidKeySpecException(e.toString());
			}
		} else if (keySpec instanceof DSAPrivateKeySpec) {
			return new EldeLorDSAPrivateKey((DSAPrivateKeySpec) keySpec);
		}

		throw new InvalidKeySpecException("(EldeLor) Unknown DSAKeySpec type.");
	}
}
