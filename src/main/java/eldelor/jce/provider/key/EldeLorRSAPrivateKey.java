/*
 * Holds an RSA private key as modulus and private exponent only, and encodes it as a PKCS#8
 * PrivateKeyInfo with the rsaEncryption identifier and NULL parameters. The protected constructor
 * and the encode method are shared with the CRT subclass, which supplies the extra fields.
 */
package eldelor.jce.provider.key;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

/**
 * This class supports the RSA Private Key implementation (modulus and private exponent only).
 */
public class EldeLorRSAPrivateKey implements RSAPrivateKey {

	/**
	 * Protected so that the CRT subclass can read this value and the private exponent when it
	 * builds its own encoding.
	 */
	protected BigInteger modulus;

	protected BigInteger privateExponent;

	protected EldeLorRSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
		this.modulus = modulus;
		this.privateExponent = privateExponent;
	}

	public EldeLorRSAPrivateKey(RSAPrivateKeySpec spec) {
		this(spec.getModulus(), spec.getPrivateExponent());
	}

	public EldeLorRSAPrivateKey(RSAPrivateKey key) {
		this(key.getModulus(), key.getPrivateExponent());
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPrivateExponent() {
		return privateExponent;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		// Without the CRT values, the other fields of RSAPrivateKey are written as zero.
		BigInteger zero = BigInteger.ZERO;
		return encode(new RSAPrivateKeyStructure(modulus, zero, privateExponent, zero, zero, zero, zero, zero));
	}

	/**
	 * Wraps a PKCS#1 RSAPrivateKey structure in a PrivateKeyInfo and returns its DER bytes.
	 * getEncoded in both this class and the CRT subclass ends here.
	 */
	protected byte[] encode(RSAPrivateKeyStructure key) {
		return new PrivateKeyInfo(
			new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
			key.getDERObject()).getDEREncoded();
	}
}
