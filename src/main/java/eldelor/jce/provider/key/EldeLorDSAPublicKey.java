/*
 * Holds a DSA public key as the value y plus the domain parameters p, q and g. The key can be
 * filled from a key spec, from another DSAPublicKey, or from a decoded SubjectPublicKeyInfo. It is
 * written back out as a DER SubjectPublicKeyInfo tagged id_dsa, whose parameters carry p, q and g,
 * which is the layout the decoding constructor reads.
 */
package eldelor.jce.provider.key;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * This class supports the DSA Public Key implementation.
 */
public class EldeLorDSAPublicKey implements DSAPublicKey {

	private BigInteger y;

	private DSAParams dsaSpec;

	public EldeLorDSAPublicKey(DSAPublicKeySpec spec) {
		this.y = spec.getY();
		// The spec's p, q and g are packed into a DSAParameterSpec so that getParams can hand them
		// back as a DSAParams.
		this.dsaSpec = new DSAParameterSpec(spec.getP(), spec.getQ(), spec.getG());
	}

	public EldeLorDSAPublicKey(DSAPublicKey key) {
		this.y = key.getY();
		// The other key's params object is stored as returned, not rebuilt into a new spec.
		this.dsaSpec = key.getParams();
	}

	/**
	 * construct a public key from a SubjectPublicKeyInfo object; the parameters must be present.
	 * @param info the SubjectPublicKeyInfo object containing the key data.
	 */
	public EldeLorDSAPublicKey(SubjectPublicKeyInfo info) {
		try {
			// The subjectPublicKey bit string is parsed as ASN.1 and cast to an INTEGER. An
			// IOException from that parse is logged and rethrown as an unchecked RuntimeException.
			this.y = ((DERInteger) info.getPublicKey()).getValue();
		} catch (IOException e) {
			KCaseLogging.print(e);
			throw new RuntimeException("(EldeLor) PublicKey decoded fail : " + e.toString());
		}
		// p, q and g come from the AlgorithmIdentifier parameters, which must be a DSA parameter
		// sequence.
		DSAParameter params = DSAParameter.getInstance(info.getAlgorithmId().getParameters());
		this.dsaSpec = new DSAParameterSpec(params.getP(), params.getQ(), params.getG());
	}

	public BigInteger getY() {
		return y;
	}

	public DSAParams getParams() {
		return dsaSpec;
	}

	public String getAlgorithm() {
		return "DSA";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		// The encoding is rebuilt from y and dsaSpec on every call, so dsaSpec must hold p, q and
		// g.
		return new SubjectPublicKeyInfo(
			new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
				new DSAParameter(dsaSpec.getP(), dsaSpec.getQ(), dsaSpec.getG()).getDERObject()),
			new DERInteger(y)).getDEREncoded();
	}
}
