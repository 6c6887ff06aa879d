/*
 * Extends the Bouncy Castle certificate with readers that turn names and extensions into strings,
 * arrays and flags, and holds package-level static helpers that X509CRLObject reuses. Readers take
 * each extension from the TBS part of c through value, which yields null when that extension or
 * the whole extension block is absent. Directory names are written by dn, which uses DN and falls
 * back to Bouncy Castle's own form, and principal wraps that string so getName and toString return
 * it. Public keys with a KCDSA algorithm identifier are built by this package, all others by the
 * parent.
 */
package eldelor.jce.provider.x509;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;

import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import com.eldelor.asn1.korea.IdentifyData;
import com.eldelor.util.x500.DN;

import eldelor.jce.provider.key.EldeLorKCDSAPublicKey;
import eldelor.jce.util.HexPrint;

/**
 * Bouncy Castle's certificate with the DN form and the extension readers the validation and PKCS#7
 * code use.
 */
public class X509CertificateObject extends org.bouncycastle.jce.provider.X509CertificateObject {

	// KISA identifyData: the otherName of the subjectAltName that holds the VID
	private static final ASN1ObjectIdentifier identifyData = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");

	// a policy constraint that is absent sets no limit
	private static final int NO_LIMIT = Integer.MAX_VALUE / 2;

	/**
	 * The structure given to the constructor; the name and extension readers below read from it
	 * rather than from the parent.
	 */
	private X509CertificateStructure c;

	public X509CertificateObject(X509CertificateStructure c) throws CertificateParsingException {
		super(c);
		this.c = c;
	}

	public X509CertificateStructure getCertificate() {
		return c;
	}

	public X509Name getIssuerDnName() {
		return c.getIssuer();
	}

	/**
	 * getName() gives the DN with the last RDN first, as DN.getAltDN does.
	 */
	public Principal getIssuerDN() {
		return principal(c.getIssuer(), false);
	}

	public Principal getSubjectDN() {
		return principal(c.getSubject(), false);
	}

	/**
	 * getName() gives the DN as DN.getAltDN2 does (values with special characters quoted).
	 */
	public Principal getIssuerDN2() {
		return principal(c.getIssuer(), true);
	}

	public boolean isCert3280() {
		return isCert3280DN(getIssuerDN().getName(), "AccreditedCA");
	}

	/**
	 * Case-insensitive substring test: dn "ou=AccreditedCA,c=KR" contains "accreditedca", so it
	 * returns true.
	 */
	public boolean isCert3280DN(String dn, String cert3280DN) {
		return dn.toLowerCase().indexOf(cert3280DN.toLowerCase()) != -1;
	}

	public PublicKey getPublicKey() {
		DERObjectIdentifier algorithm = c.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId();
		// Either KCDSA identifier gets this package's key class; any other algorithm goes to the
		// parent.
		if (algorithm.equals(KISAObjectIdentifiers.kcdsa) || algorithm.equals(KISAObjectIdentifiers.kcdsa1)) {
			return new EldeLorKCDSAPublicKey(c.getSubjectPublicKeyInfo());
		}
		return super.getPublicKey();
	}

	/**
	 * False both when the extension is absent and when it is present but not critical.
	 */
	public boolean getExtensionCritial(ASN1ObjectIdentifier oid) {
		X509Extension ext = extension(c.getTBSCertificate().getExtensions(), oid);
		return ext != null && ext.isCritical();
	}

	private ASN1Object value(DERObjectIdentifier oid) {
		return value(c.getTBSCertificate().getExtensions(), oid);
	}

	public boolean isBasicConstraintscA() {
		ASN1Object bc = value(X509Extension.basicConstraints);
		// A certificate without basicConstraints counts as not a CA.
		return bc != null && BasicConstraints.getInstance(bc).isCA();
	}

	public boolean isBasicConstraintsPathLenghtConstraint() {
		return pathLength() != null;
	}

	/**
	 * Call only after isBasicConstraintsPathLenghtConstraint has returned true; otherwise
	 * pathLength is null and intValue throws NullPointerException.
	 */
	public int getBasicConstraintsPathLenghtConstraint() {
		return pathLength().intValue();
	}

	private BigInteger pathLength() {
		ASN1Object bc = value(X509Extension.basicConstraints);
		// Null when the extension is absent and also when it carries no pathLenConstraint.
		return bc == null ? null : BasicConstraints.getInstance(bc).getPathLenConstraint();
	}

	private DistributionPoint firstDistributionPoint() {
		ASN1Object dp = value(X509Extension.cRLDistributionPoints);
		// Only the first distribution point is read; the methods below never look at later ones.
		return dp == null ? null : CRLDistPoint.getInstance(dp).getDistributionPoints()[0];
	}

	/**
	 * The first URI of the first CRL distribution point, or null.
	 */
	public String getDistributionPoint() {
		DistributionPoint dp = firstDistributionPoint();
		// Null when there is no point, the point has no name, its name is relative, or its full
		// name holds no URI.
		return dp == null ? null : uri(dp.getDistributionPoint());
	}

	public boolean isCRLDPDistributionPointName() {
		DistributionPoint dp = firstDistributionPoint();
		// True for a name of either form, full or relative, even one that holds no URI.
		return dp != null && dp.getDistributionPoint() != null;
	}

	/**
	 * The directory name of the first distribution point's cRLIssuer in the getIssuerDN2 form, or
	 * null.
	 */
	public String getCRLDPcRLIssuer() {
		DistributionPoint dp = firstDistributionPoint();
		// The first directoryName among the cRLIssuer names is used; other name forms are skipped.
		GeneralName issuer = dp == null || dp.getCRLIssuer() == null ? null
				: find(dp.getCRLIssuer().getNames(), GeneralName.directoryName);
		return issuer == null ? null : dn(X509Name.getInstance(issuer.getName()), true);
	}

	/**
	 * The caIssuers URI of the authorityInfoAccess extension, or null.
	 */
	public String getAuthorityInfoAccess() {
		ASN1Object aia = value(X509Extension.authorityInfoAccess);
		if (aia == null) {
			return null;
		}
		AccessDescription[] ad = AuthorityInformationAccess.getInstance(aia).getAccessDescriptions();
		for (int i = 0; i < ad.length; i++) {
			// Only a caIssuers entry whose location is a URI counts, and the first such entry
			// wins; OCSP entries and non-URI locations are passed over.
			if (ad[i].getAccessMethod().equals(AccessDescription.id_ad_caIssuers)
					&& ad[i].getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
				return string(ad[i].getAccessLocation());
			}
		}
		return null;
	}

	public boolean isAuthorityInfoAccess() {
		return getAuthorityInfoAccess() != null;
	}

	public byte[] getSubjectKeyIdentifier() {
		ASN1Object ski = value(X509Extension.subjectKeyIdentifier);
		// Raw octets; getSubjectKeyId hex-encodes them and HexPrint passes null through, so both
		// return null without the extension.
		return ski == null ? null : ASN1OctetString.getInstance(ski).getOctets();
	}

	public String getSubjectKeyId() {
		return HexPrint.byteArrayToHexString(getSubjectKeyIdentifier());
	}

	public byte[] getAuthorityKeyIdentifier() {
		ASN1Object aki = value(X509Extension.authorityKeyIdentifier);
		// Only the keyIdentifier field; getAuthorityKeyId also reports the issuer name and serial
		// number.
		return aki == null ? null : AuthorityKeyIdentifier.getInstance(aki).getKeyIdentifier();
	}

	/**
	 * {key identifier in hex, first directory name of the issuer, serial number in hex}, each null
	 * when absent.
	 */
	public String[] getAuthorityKeyId() {
		return authorityKeyId(value(X509Extension.authorityKeyIdentifier));
	}

	/**
	 * The policy identifiers, or null without a certificatePolicies extension.
	 */
	public String[] getPolicy() {
		ASN1Sequence seq = (ASN1Sequence) value(X509Extension.certificatePolicies);
		if (seq == null) {
			return null;
		}
		String[] policies = new String[seq.size()];
		for (int i = 0; i < policies.length; i++) {
			// Each element is a PolicyInformation; only its identifier is kept and any qualifiers
			// are dropped.
			policies[i] = PolicyInformation.getInstance(seq.getObjectAt(i)).getPolicyIdentifier().getId();
		}
		return policies;
	}

	/**
	 * issuerDomainPolicy and subjectDomainPolicy of each mapping in turn, or null.
	 */
	public String[] getPolicyMappings() {
		ASN1Sequence seq = (ASN1Sequence) value(X509Extension.policyMappings);
		if (seq == null) {
			return null;
		}
		// Two slots per mapping: with two mappings, i=0 and 1 read the issuer and subject policies
		// of mapping 0, and i=2 and 3 those of mapping 1, since i/2 picks the mapping and i%2 the
		// field.
		String[] mappings = new String[seq.size() * 2];
		for (int i = 0; i < mappings.length; i++) {
			ASN1Sequence mapping = ASN1Sequence.getInstance(seq.getObjectAt(i / 2));
			mappings[i] = DERObjectIdentifier.getInstance(mapping.getObjectAt(i % 2)).getId();
		}
		return mappings;
	}

	/**
	 * {requireExplicitPolicy, inhibitPolicyMapping}, or null without a policyConstraints extension.
	 */
	public int[] getPolicyConstraints() {
		if (value(X509Extension.policyConstraints) == null) {
			return null;
		}
		// Tag 0 is requireExplicitPolicy and tag 1 is inhibitPolicyMapping; either may be missing.
		BigInteger explicit = policyConstraint(0);
		BigInteger mapping = policyConstraint(1);
		// A missing field becomes NO_LIMIT, so an extension holding only [1] with the value 2
		// gives {NO_LIMIT, 2}.
		return new int[] { explicit == null ? NO_LIMIT : explicit.intValue(), mapping == null ? NO_LIMIT : mapping.intValue() };
	}

	public boolean isPolicyConstraintsRep() {
		return policyConstraint(0) != null;
	}

	public int getPolicyConstraintsRep() {
		// Call only after isPolicyConstraintsRep has returned true, since a missing field gives
		// null here.
		return policyConstraint(0).intValue();
	}

	/**
	 * Scans the fields for the given implicit tag and reads that field as an INTEGER; the
	 * extension is decoded afresh on each call.
	 */
	private BigInteger policyConstraint(int tag) {
		ASN1Sequence seq = (ASN1Sequence) value(X509Extension.policyConstraints);
		for (int i = 0; seq != null && i < seq.size(); i++) {
			ASN1TaggedObject field = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
			if (field.getTagNo() == tag) {
				// false means implicit tagging: the tagged object holds the INTEGER's contents
				// directly.
				return DERInteger.getInstance(field, false).getValue();
			}
		}
		return null;
	}

	public String getNameConstraintPermittedSubtrees() {
		ASN1Object nc = value(X509Extension.nameConstraints);
		// Only the base of the first permitted subtree is returned; later subtrees and their
		// minimum and maximum are ignored.
		return nc == null ? null : firstBase(new NameConstraints(ASN1Sequence.getInstance(nc)).getPermittedSubtrees());
	}

	public String getNameConstraintsExcludedSubtrees() {
		ASN1Object nc = value(X509Extension.nameConstraints);
		return nc == null ? null : firstBase(new NameConstraints(ASN1Sequence.getInstance(nc)).getExcludedSubtrees());
	}

	private static String firstBase(ASN1Sequence subtrees) {
		// Null for a missing or empty subtree list.
		return subtrees == null || subtrees.size() == 0 ? null
				: string(GeneralSubtree.getInstance(subtrees.getObjectAt(0)).getBase());
	}

	private GeneralName[] subjectAltNames() {
		ASN1Object san = value(X509Extension.subjectAlternativeName);
		// An empty array rather than null when the extension is absent, so callers can loop over
		// it and find returns null.
		return san == null ? new GeneralName[0] : GeneralNames.getInstance(san).getNames();
	}

	public String getSubjectAlternativeNamerfc822Name() {
		return string(find(subjectAltNames(), GeneralName.rfc822Name));
	}

	public String getSubjectAlternativeNamedNSName() {
		return string(find(subjectAltNames(), GeneralName.dNSName));
	}

	public String getSubjectAlternativeNameDN() {
		// A directoryName comes back in the getIssuerDN form, since string calls dn unquoted.
		return string(find(subjectAltNames(), GeneralName.directoryName));
	}

	/**
	 * The tag of the first subjectAltName plus one (2 rfc822Name, 3 dNSName, 5 directoryName), 0
	 * without one.
	 */
	public int getSubjectAlternativeNameflag() {
		GeneralName[] names = subjectAltNames();
		// Only the first name counts, so a list with a dNSName before an rfc822Name gives 3.
		return names.length == 0 ? 0 : names[0].getTagNo() + 1;
	}

	/**
	 * The DER of the first user info value (the VID) of the KISA identifyData otherName, or null.
	 */
	public byte[] getSANSubjectAltName() {
		GeneralName[] names = subjectAltNames();
		for (int i = 0; i < names.length; i++) {
			// An otherName is a sequence of a type identifier (element 0) and its value (element
			// 1); only the first otherName whose type is identifyData is read.
			if (names[i].getTagNo() == GeneralName.otherName) {
				ASN1Sequence other = ASN1Sequence.getInstance(names[i].getName());
				if (identifyData.equals(other.getObjectAt(0))) {
					// getObject takes the object inside the tag before IdentifyData parses it.
					ASN1TaggedObject value = (ASN1TaggedObject) other.getObjectAt(1);
					AttributeTypeAndValue[] infos = IdentifyData.getInstance(value.getObject()).getUserInfos();
					// The first matching otherName ends the search even when it has no user infos;
					// of several infos, only the first value is returned, re-encoded as DER.
					return infos == null ? null : infos[0].getValue().getDERObject().getDEREncoded();
				}
			}
		}
		return null;
	}

	/**
	 * The extended key usage identifiers, or null.
	 */
	public ASN1ObjectIdentifier[] getExtKeyUsage() {
		ASN1Sequence seq = (ASN1Sequence) value(X509Extension.extendedKeyUsage);
		if (seq == null) {
			return null;
		}
		ASN1ObjectIdentifier[] usages = new ASN1ObjectIdentifier[seq.size()];
		for (int i = 0; i < usages.length; i++) {
			usages[i] = new ASN1ObjectIdentifier(DERObjectIdentifier.getInstance(seq.getObjectAt(i)).getId());
		}
		return usages;
	}

	/**
	 * Certificates and CRLs without extensions have a null X509Extensions; this returns null for
	 * them.
	 */
	static X509Extension extension(X509Extensions exts, DERObjectIdentifier oid) {
		return exts == null ? null : exts.getExtension(oid);
	}

	static ASN1Object value(X509Extensions exts, DERObjectIdentifier oid) {
		X509Extension ext = extension(exts, oid);
		// convertValueToObject parses the extension's OCTET STRING contents into the ASN.1 object
		// that the readers cast or wrap.
		return ext == null ? null : X509Extension.convertValueToObject(ext);
	}

	/**
	 * Converts the name to an X500Name so that its RDNs can be handed to DN; quoted picks
	 * getAltDN2 over getAltDN.
	 */
	static String dn(X509Name name, boolean quoted) {
		try {
			X500Name x500 = X500Name.getInstance(name.getDERObject());
			return quoted ? DN.getAltDN2(x500.getRDNs()) : DN.getAltDN(x500.getRDNs());
		} catch (RuntimeException e) {
			// attribute types DN does not write: Bouncy Castle's reversed form
			return name.toString(true, X509Name.DefaultSymbols);
		}
	}

	static Principal principal(X509Name name, boolean quoted) {
		// Computed once and held in a final local so the anonymous class can capture it; getName
		// and toString return it, while other methods stay X509Principal's.
		final String altName = dn(name, quoted);
		return new X509Principal(name) {
			public String getName() {
				return altName;
			}

			public String toString() {
				return altName;
			}
		};
	}

	static GeneralName find(GeneralName[] names, int tag) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].getTagNo() == tag) {
				return names[i];
			}
		}
		return null;
	}

	static String string(GeneralName name) {
		if (name == null) {
			return null;
		}
		// A directoryName goes through dn unquoted; any other kind uses its value's toString, such
		// as the text of a URI or e-mail name.
		return name.getTagNo() == GeneralName.directoryName ? dn(X509Name.getInstance(name.getName()), false)
				: name.getName().toString();
	}

	static String uri(DistributionPointName name) {
		// A relative name holds no URI, so only a fullName is searched, for its first URI.
		if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
			return null;
		}
		return string(find(GeneralNames.getInstance(name.getName()).getNames(), GeneralName.uniformResourceIdentifier));
	}

	static String[] authorityKeyId(ASN1Object value) {
		// Always three slots, all null when value is null; hex is lowercase without separators, so
		// a serial of 255 gives "ff".
		String[] id = new String[3];
		if (value != null) {
			AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(value);
			id[0] = HexPrint.byteArrayToHexString(aki.getKeyIdentifier());
			id[1] = aki.getAuthorityCertIssuer() == null ? null
					: string(find(aki.getAuthorityCertIssuer().getNames(), GeneralName.directoryName));
			id[2] = aki.getAuthorityCertSerialNumber() == null ? null : aki.getAuthorityCertSerialNumber().toString(16);
		}
		return id;
	}
}
