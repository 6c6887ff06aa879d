/*
 * Builds RSA keys for the JCA KeyFactory API: encoded specs go through the base-class parsers, and
 * RSA value specs are wrapped directly in the provider key classes. Encoded private input is tried
 * first as PKCS#8 and then, if that fails, as a bare RSAPrivateKey sequence.
 */
package eldelor.jce.provider.keyfactory;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import eldelor.jce.provider.key.EldeLorRSAPrivateCrtKey;
import eldelor.jce.provider.key.EldeLorRSAPrivateKey;
import eldelor.jce.provider.key.EldeLorRSAPublicKey;

/**
 * This class supports the RSA key factory implementation.
 *
 */
public class RSAFactory extends EldeLorKeyFactory {

    /**
     * 공개키를 생성시키는 함수로 키 스펙 정보에 따라 공개키를 생성시킨다.
     *
     * @param keySpec 공개키 파라메터
     * @return Key 공개키
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
        throws InvalidKeySpecException {
        if (keySpec instanceof X509EncodedKeySpec) {
            try {
                // The base class dispatches on the encoded OID, so an X.509 spec for another
                // algorithm returns that algorithm's key; only parse and dispatch failures reach
                // the catch.
                return makePublicKeyFromDERStream(
                    new ByteArrayInputStream(
                        ((X509EncodedKeySpec) keySpec).getEncoded()));
            } catch (Exception e) {
                throw new InvalidKeySpecException(e.toString());
            }
        } else if (keySpec instanceof RSAPublicKeySpec) {
            return new EldeLorRSAPublicKey((RSAPublicKeySpec) keySpec);
        }

        throw new InvalidKeySpecException("(EldeLor) Unknown RSAKeySpec type.");
    }

    /**
    * 개인키를 생성시키는 함수로 키 스펙 정보에 따라 개인키를 생성시킨다.
    *
    * @param keySpec 개인키 파라메터
    * @return Key 개인키
    */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
        throws InvalidKeySpecException {
        if (keySpec instanceof PKCS8EncodedKeySpec) {
            try {
                return makePrivateKeyFromDERStream(
                        new ByteArrayInputStream(
                                ((PKCS8EncodedKeySpec) keySpec).getEncoded()));
            } catch (Exception e) {
                // retry as an RSAPrivateKeyStructure
                try {
					// The same bytes are retried as a bare PKCS#1 RSAPrivateKey sequence; only
					// this second failure is reported, and the PKCS#8 error is dropped.
					RSAPrivateKeyStructure rsaPrivateKey = RSAPrivateKeyStructure.getInstance(ASN1Sequence.getInstance(((PKCS8EncodedKeySpec) keySpec).getEncoded()));
					return new EldeLorRSAPrivateCrtKey(rsaPrivateKey);
				} catch (Exception ex) {
                	//not a pkcs8 or pkcs1 key!
					throw new InvalidKeySpecException(ex.toString());
				}
            }
        } else if (keySpec instanceof RSAPrivateCrtKeySpec) {
            // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so this test must come before the
            // plain one, or CRT specs would become plain private keys.
            return new EldeLorRSAPrivateCrtKey((RSAPrivateCrtKeySpec) keySpec);
        } else if (keySpec instanceof RSAPrivateKeySpec) {
            return new EldeLorRSAPrivateKey((RSAPrivateKeySpec) keySpec);
        }

        throw new InvalidKeySpecException("(EldeLor) Unknown RSAKeySpec type.");
    }
}
