/*
 * Holds a KCDSA public value y with optional domain parameters and encodes it as an X.509
 * SubjectPublicKeyInfo under kcdsa1. It can be built from a key spec, another KCDSA key, engine
 * parameters, a raw y with a spec, or a decoded SubjectPublicKeyInfo. When the decoded encoding
 * carries no parameters, kcdsaSpec stays null and getEncoded writes an algorithm identifier
 * without them.
 */
package eldelor.jce.provider.key;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import com.eldelor.asn1.korea.KCDSAParameter;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;

import eldelor.jce.crypto.interfaces.KCDSAParams;
import eldelor.jce.crypto.interfaces.KCDSAPublicKey;
import eldelor.jce.crypto.params.KCDSAPublicKeyParameters;
import eldelor.jce.crypto.spec.KCDSAParameterSpec;
import eldelor.jce.crypto.spec.KCDSAPublicKeySpec;

/**
 * This class supports the KCDSA Public Key implementation.
 */
public class EldeLorKCDSAPublicKey implements KCDSAPublicKey {

	private BigInteger y;

	private KCDSAParams kcdsaSpec;

	public EldeLorKCDSAPublicKey(KCDSAPublicKeySpec spec) {
		super();
		this.y = spec.getY();
		this.kcdsaSpec = new KCDSAParameterSpec(spec.getP(), spec.getQ(), spec.getG());
	}

	/**
	 * Reuses the source key's parameter object as is.
	 */
	public EldeLorKCDSAPublicKey(KCDSAPublicKey key) {
		this.y = key.getY();
		this.kcdsaSpec = key.getParams();
	}

	public EldeLorKCDSAPublicKey(KCDSAPublicKeyParameters params) {
		this.y = params.getY();
		this.kcdsaSpec = new KCDSAParameterSpec(params.getParameters().getP(), params.getParameters().getQ(), params.getParameters().getG());
	}

	public EldeLorKCDSAPublicKey(BigInteger y, KCDSAParameterSpec kcdsaSpec) {
		this.y = y;
		this.kcdsaSpec = kcdsaSpec;
	}

	/**
	 * construct a public key from a SubjectPublicKeyInfo object.
	 * @param info the SubjectPublicKeyInfo object containing the key data.
	 */
	public EldeLorKCDSAPublicKey(SubjectPublicKeyInfo info) {
		DERInteger derY;
		try {
			// getPublicKey parses the key bit string as ASN.1; only its IOException is caught
			// here, so content that is not an INTEGER surfaces as an unwrapped ClassCastException.
			derY = (DERInteger) info.getPublicKey();
		} catch (IOException e) {
			KCaseLogging.print(e);
			throw new RuntimeException("(EldeLor) PublicKey decoded fail : " + e.toString());
		}

		this.y = derY.getValue();

		// Parameters are read only when present and not an ASN.1 NULL; for example, an identifier
		// with NULL parameters leaves kcdsaSpec null, and getParams then returns null.
		if (isNotNull(info.getAlgorithmId().getParameters())) {
			KCDSAParameter params = new KCDSAParameter((ASN1Sequence) info.getAlgorithmId().getParameters());
			this.kcdsaSpec = new KCDSAParameterSpec(params.getP(), params.getQ(), params.getG());
		}
	}

	// Treats both a missing value and an ASN.1 NULL as absent parameters
	private boolean isNotNull(DEREncodable parameters) {
		return parameters != null && !DERNull.INSTANCE.equals(parameters);
	}

	/* (non-Javadoc)
	 * @see eldelor.jce.crypto.interfaces.KCDSAPublicKey#getY()
	 */
	public BigInteger getY() {
		return this.y;
	}

	/* (non-Javadoc)
	 * @see eldelor.jce.crypto.interfaces.KCDSAPublicKey#getParams()
	 */
	public KCDSAParams getParams() {
		return this.kcdsaSpec;
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getAlgorithm()
	 */
	public String getAlgorithm() {
		return "KCDSA";
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getFormat()
	 */
	public String getFormat() {
		// This is the format string EldeLorKeyFactory.engineGetKeySpec checks before returning an
		// X509EncodedKeySpec.
		return "X.509";
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getEncoded()
	 */
	public byte[] getEncoded() {
		// Null parameters produce an identifier with no parameters field, the case the decoding
		// constructor treats as absent.
		if (this.kcdsaSpec == null) {
			return new SubjectPublicKeyInfo(new AlgorithmIdentifier(KISAObjectIdentifiers.kcdsa1), new DERInteger(y)).getDEREncoded();
		} else {
			return new SubjectPublicKeyInfo(
				new AlgorithmIdentifier(
					KISAObjectIdentifiers.kcdsa1,
					new KCDSAParameter(kcdsaSpec.getP(), kcdsaSpec.getQ(), kcdsaSpec.getG()).getDERObject()),
				new DERInteger(y)).getDEREncoded();
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		String newLine = System.getProperty("line.separator");

		buf.append("KCDSA Public Key" + newLine);
		// Prints only y in hexadecimal; the domain parameters are left out.
		buf.append("              y: " + this.getY().toString(16) + newLine);

		return buf.toString();
	}
}
