/*
 * DSA private key built from a key spec, from another DSA key or from a PKCS#8 PrivateKeyInfo,
 * holding x and the p, q, g parameters. getEncoded rebuilds the PKCS#8 DER encoding from those two
 * fields on each call.
 */
package eldelor.jce.provider.key;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;

/**
 * This class supports the DSA Private Key implementation.
 */
public class EldeLorDSAPrivateKey implements DSAPrivateKey {

	private BigInteger x;

	private DSAParams dsaSpec;

	public EldeLorDSAPrivateKey(DSAPrivateKeySpec spec) {
		this.x = spec.getX();
		this.dsaSpec = new DSAParameterSpec(spec.getP(), spec.getQ(), spec.getG());
	}

	public EldeLorDSAPrivateKey(DSAPrivateKey key) {
		this.x = key.getX();
		// Shares the other key's parameter object instead of building a new DSAParameterSpec.
		this.dsaSpec = key.getParams();
	}

	/**
	 * construct a private key from a PrivateKeyInfo object.
	 * @param info the PrivateKeyInfo object containing the key data.
	 */
	public EldeLorDSAPrivateKey(PrivateKeyInfo info) {
		DSAParameter params = DSAParameter.getInstance(info.getAlgorithmId().getParameters());
		// The private key field must be a DER INTEGER; any other encoding fails here with a
		// ClassCastException.
		this.x = ((DERInteger) info.getPrivateKey()).getValue();
		this.dsaSpec = new DSAParameterSpec(params.getP(), params.getQ(), params.getG());
	}

	public BigInteger getX() {
		return x;
	}

	public DSAParams getParams() {
		return dsaSpec;
	}

	public String getAlgorithm() {
		return "DSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		// The algorithm identifier always carries the id-dsa OID with explicit p, q, g, whatever
		// form the key was read from.
		return new PrivateKeyInfo(
			new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
				new DSAParameter(dsaSpec.getP(), dsaSpec.getQ(), dsaSpec.getG()).getDERObject()),
			new DERInteger(x)).getDEREncoded();
	}
}
