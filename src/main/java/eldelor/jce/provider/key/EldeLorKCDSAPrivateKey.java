/*
 * Holds a KCDSA private value x with its domain parameters p, q and g. It can be built from
 * another KCDSA key, a key spec, engine parameters or a decoded PKCS#8 PrivateKeyInfo, and it
 * re-encodes itself as PKCS#8 under the kcdsa1 identifier. PKCS#8 attributes live in the
 * attributes field and pass through decoding and encoding. PKCS#12 bag attributes are kept apart
 * in a separate carrier. Only the copy constructor and the PrivateKeyInfo constructor fill
 * attributes; the spec and parameter constructors leave it null.
 */
package eldelor.jce.provider.key;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import com.eldelor.asn1.korea.KCDSAParameter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;

import java.math.BigInteger;
import java.util.Enumeration;

import eldelor.jce.crypto.interfaces.KCDSAParams;
import eldelor.jce.crypto.interfaces.KCDSAPrivateKey;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import eldelor.jce.crypto.params.KCDSAPrivateKeyParameters;
import eldelor.jce.crypto.spec.KCDSAParameterSpec;
import eldelor.jce.crypto.spec.KCDSAPrivateKeySpec;
import eldelor.jce.provider.PKCS12BagAttributeCarrierImpl;

/**
 * This class supports the KCDSA Private Key implementation.
 */
public class EldeLorKCDSAPrivateKey implements KCDSAPrivateKey, PKCS12BagAttributeCarrier {

	/**
	 * Optional PKCS#8 attribute set, which getEncoded passes as is into the PrivateKeyInfo it
	 * builds.
	 */
	ASN1Set attributes;

	public ASN1Set getAttributes() {
		return attributes;
	}

	public void setAttributes(ASN1Set attributes) {
		this.attributes = attributes;
	}

	/**
	 * Bag attributes set through the PKCS#12 methods below; they are separate from attributes and
	 * getEncoded never reads them.
	 */
	private PKCS12BagAttributeCarrierImpl attrCarrier = new PKCS12BagAttributeCarrierImpl();

	BigInteger x;

	BigInteger y;

	KCDSAParams kcdsaSpec;

	public EldeLorKCDSAPrivateKey(KCDSAPrivateKey key) {
		this.x = key.getX();
		// Shares the source key's parameter object instead of rebuilding it from p, q and g.
		this.kcdsaSpec = key.getParams();
		this.attributes = key.getAttributes();
	}

	public EldeLorKCDSAPrivateKey(KCDSAPrivateKeySpec spec) {
		this.x = spec.getX();
		this.kcdsaSpec = new KCDSAParameterSpec(spec.getP(), spec.getQ(), spec.getG());
	}

	public EldeLorKCDSAPrivateKey(KCDSAPrivateKeyParameters params) {
		this.x = params.getX();
		this.kcdsaSpec = new KCDSAParameterSpec(params.getParameters().getP(), params.getParameters().getQ(), params.getParameters().getG());
	}

	/**
	 * construct a private key from a PrivateKeyInfo object.
	 * @param info the PrivateKeyInfo object containing the key data.
	 */
	public EldeLorKCDSAPrivateKey(PrivateKeyInfo info) {
		try {
			// The algorithm parameters must be an ASN.1 sequence and the private key a DER
			// INTEGER; a mismatch throws ClassCastException, which the catch logs and turns into a
			// RuntimeException.
			KCDSAParameter params = new KCDSAParameter((ASN1Sequence) info.getAlgorithmId().getParameters());
			DERInteger derX = (DERInteger) info.getPrivateKey();

			this.setAttributes(info.getAttributes());

			this.x = derX.getValue();
			this.kcdsaSpec = new KCDSAParameterSpec(params.getP(), params.getQ(), params.getG());
		} catch (Exception e) {
			KCaseLogging.print(e);
			throw new RuntimeException("(EldeLor) PrivateKey decoded fail : " + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see eldelor.jce.crypto.interfaces.KCDSAPrivateKey#getX()
	 */
	public BigInteger getX() {
		return x;
	}

	/* (non-Javadoc)
	 * @see eldelor.jce.crypto.interfaces.KCDSAPrivateKey#getParams()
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
		return "PKCS#8";
	}

	/********************************
	 * PKCS12BagAttributeCarrier 구현 -- Start
	 * ******************************/
	public void setBagAttribute(DERObjectIdentifier oid, DEREncodable attribute) {
		attrCarrier.setBagAttribute(oid, attribute);
	}

	public DEREncodable getBagAttribute(DERObjectIdentifier oid) {
		return attrCarrier.getBagAttribute(oid);
	}

	public Enumeration getBagAttributeKeys() {
		return attrCarrier.getBagAttributeKeys();
	}

	/*********************************
	 * PKCS12BagAttributeCarrier 구현 -- End
	 * *****************************/

	/* (non-Javadoc)
	 * @see java.security.Key#getEncoded()
	 */
	public byte[] getEncoded() {
		// Writes p, q and g as a DSAParameter sequence and x as an INTEGER under kcdsa1, an
		// identifier that EldeLorKeyFactory maps back to this class's PrivateKeyInfo constructor.
		PrivateKeyInfo info =
			new PrivateKeyInfo(
				new AlgorithmIdentifier(
					KISAObjectIdentifiers.kcdsa1,
					new DSAParameter(kcdsaSpec.getP(), kcdsaSpec.getQ(), kcdsaSpec.getG()).getDERObject()),
				new DERInteger(getX()),
				this.getAttributes());
		return info.getDEREncoded();
	}

}
