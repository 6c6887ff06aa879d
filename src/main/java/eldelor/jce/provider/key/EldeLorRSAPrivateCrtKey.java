/*
 * Extends the modulus-and-private-exponent RSA key with the public exponent, both primes, both
 * prime exponents and the CRT coefficient, so that the full PKCS#1 RSAPrivateKey can be encoded.
 * Every public constructor routes through one private constructor, which passes modulus and
 * private exponent to the parent and stores the other six values. The sources are a key spec,
 * another CRT key, a parsed RSAPrivateKeyStructure, or a PrivateKeyInfo whose inner key is parsed
 * first. getEncoded passes all eight values to the parent's encode, which wraps them as PKCS#8.
 */
package eldelor.jce.provider.key;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * This class supports the RSA Private CRT Key implementation.
 */
public class EldeLorRSAPrivateCrtKey extends EldeLorRSAPrivateKey implements RSAPrivateCrtKey {

	private BigInteger publicExponent;
	private BigInteger primeP;
	private BigInteger primeQ;
	private BigInteger primeExponentP;
	private BigInteger primeExponentQ;
	private BigInteger crtCoefficient;

	/**
	 * Argument order follows the PKCS#1 RSAPrivateKey sequence: modulus, public exponent, private
	 * exponent, p, q, d mod (p-1), d mod (q-1) and q^-1 mod p.
	 */
	private EldeLorRSAPrivateCrtKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
			BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ,
			BigInteger crtCoefficient) {
		super(modulus, privateExponent);
		this.publicExponent = publicExponent;
		this.primeP = primeP;
		this.primeQ = primeQ;
		this.primeExponentP = primeExponentP;
		this.primeExponentQ = primeExponentQ;
		this.crtCoefficient = crtCoefficient;
	}

	public EldeLorRSAPrivateCrtKey(RSAPrivateCrtKeySpec spec) {
		this(spec.getModulus(), spec.getPublicExponent(), spec.getPrivateExponent(), spec.getPrimeP(),
			spec.getPrimeQ(), spec.getPrimeExponentP(), spec.getPrimeExponentQ(), spec.getCrtCoefficient());
	}

	public EldeLorRSAPrivateCrtKey(RSAPrivateCrtKey key) {
		this(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(),
			key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient());
	}

	public EldeLorRSAPrivateCrtKey(RSAPrivateKeyStructure key) {
		// The structure's prime1/prime2 and exponent1/exponent2 map onto p/q and their exponents,
		// in that order.
		this(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrime1(),
			key.getPrime2(), key.getExponent1(), key.getExponent2(), key.getCoefficient());
	}

	/**
	 * construct a private key from a PrivateKeyInfo object; the privateKey field must hold a
	 * PKCS#1 RSAPrivateKey.
	 */
	public EldeLorRSAPrivateCrtKey(PrivateKeyInfo info) {
		// The privateKey octets of the PrivateKeyInfo must decode to an ASN.1 SEQUENCE, otherwise
		// the cast throws ClassCastException.
		this(new RSAPrivateKeyStructure((ASN1Sequence) info.getPrivateKey()));
	}

	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	public BigInteger getPrimeP() {
		return primeP;
	}

	public BigInteger getPrimeQ() {
		return primeQ;
	}

	public BigInteger getPrimeExponentP() {
		return primeExponentP;
	}

	public BigInteger getPrimeExponentQ() {
		return primeExponentQ;
	}

	public BigInteger getCrtCoefficient() {
		return crtCoefficient;
	}

	public byte[] getEncoded() {
		// Unlike the parent, every field here is written with its real value, so the output
		// carries the full CRT form.
		return encode(new RSAPrivateKeyStructure(modulus, publicExponent, privateExponent, primeP, primeQ,
			primeExponentP, primeExponentQ, crtCoefficient));
	}
}
