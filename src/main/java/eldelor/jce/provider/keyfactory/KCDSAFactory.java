package eldelor.jce.provider.keyfactory;

import com.eldelor.KCaseLogging;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import eldelor.jce.crypto.spec.KCDSAPrivateKeySpec;
import eldelor.jce.crypto.spec.KCDSAPublicKeySpec;
import eldelor.jce.provider.key.EldeLorKCDSAPrivateKey;
import eldelor.jce.provider.key.EldeLorKCDSAPublicKey;

/**
 * This class supports the KCDSA key factory implementation.
 */

public class KCDSAFactory extends EldeLorKeyFactory {

	/**
	 * 공개키를 생성시키는 함수로 키 스펙 정보에 따라 공개키를 생성시킨다.
	 * 
	 * @param keySpec 공개키 파라메터
	 * @return PublicKey 공개키 
	 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		// The algorithm identifier in the X.509 bytes decides the key class, so a non-KCDSA key
		// can also come back from this factory.
		if (keySpec instanceof X509EncodedKeySpec) {
			try {
				return makePublicKeyFromDERStream(new ByteArrayInputStream(((X509EncodedKeySpec) keySpec).getEncoded()));
			} catch (Exception e) {
				KCaseLogging.print(e);
				// Decoding failures and unrecognised identifiers both surface as
				// InvalidKeySpecException.
				throw new InvalidKeySpecException(e.toString());
			}
		} else if (keySpec instanceof KCDSAPublicKeySpec) {
			return new EldeLorKCDSAPublicKey((KCDSAPublicKeySpec) keySpec);
		}

		throw new InvalidKeySpecException("(EldeLor) Unknown KCDSAKeySpec type.");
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
				// PKCS#8 input tagged with either kcdsa or kcdsa1 yields a EldeLorKCDSAPrivateKey
				// through the base class.
				return makePrivateKeyFromDERStream(new ByteArrayInputStream(((PKCS8EncodedKeySpec) keySpec).getEncoded()));
			} catch (Exception e) {
				KCaseLogging.print(e);
				throw new InvalidKeySpecException(e.toString());
			}
		} else if (keySpec instanceof KCDSAPrivateKeySpec) {
			// Only the KCDSA spec types are accepted directly; DSA or RSA specs fall through to
			// the exception.
			return new EldeLorKCDSAPrivateKey((KCDSAPrivateKeySpec) keySpec);
		}

		throw new InvalidKeySpecException("(EldeLor) Unknown DSAKeySpec type.");
	}
}
