/*
 * Holds an RSA public key as modulus and public exponent, taken from a key spec, from another
 * RSAPublicKey, or from a decoded SubjectPublicKeyInfo. getEncoded writes the pair back as a
 * PKCS#1 RSAPublicKey inside a SubjectPublicKeyInfo tagged rsaEncryption with NULL parameters, the
 * same layout the decoding constructor reads.
 */
package eldelor.jce.provider.key;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * This class supports the RSA Public Key implementation.
 */
public class EldeLorRSAPublicKey implements RSAPublicKey {

	private BigInteger modulus;

	private BigInteger publicExponent;

	public EldeLorRSAPublicKey(RSAPublicKeySpec spec) {
		this.modulus = spec.getModulus();
		this.publicExponent = spec.getPublicExponent();
	}

	public EldeLorRSAPublicKey(RSAPublicKey key) {
		this.modulus = key.getModulus();
		this.publicExponent = key.getPublicExponent();
	}

	/**
	 * construct a public key from a SubjectPublicKeyInfo object.
	 * @param info the SubjectPublicKeyInfo object containing the key data.
	 */
	public EldeLorRSAPublicKey(SubjectPublicKeyInfo info) {
		try {
			// The subjectPublicKey bit string must hold an ASN.1 SEQUENCE of modulus and exponent.
			// An IOException from the parse is logged and rethrown unchecked, so callers handle no
			// checked exception.
			RSAPublicKeyStructure pubKey = new RSAPublicKeyStructure((ASN1Sequence) info.getPublicKey());
			this.modulus = pubKey.getModulus();
			this.publicExponent = pubKey.getPublicExponent();
		} catch (IOException e) {
			KCaseLogging.print(e);
			throw new RuntimeException("(EldeLor) PublicKey decoded fail : " + e.toString());
		}
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "X.509";
	}

	/**
	 * The DER bytes are rebuilt on each call from the two fields; nothing is cached.
	 */
	public byte[] getEncoded() {
		return new SubjectPublicKeyInfo(
			new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
			new RSAPublicKeyStructure(modulus, publicExponent).getDERObject()).getDEREncoded();
	}
}
