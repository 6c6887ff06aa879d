/*
 * Wraps a parsed CertificateList as a CRL whose issuer names, extension readers and entry lookup
 * reuse the static helpers of X509CertificateObject, so CRL and certificate names come out in the
 * same string form. The constructor keeps the structure in c, and the extension readers decode it
 * again on every call instead of caching the result.
 */
package eldelor.jce.provider.x509;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.X509Extension;

/**
 * Bouncy Castle's CRL with the DN form of X509CertificateObject, its issuingDistributionPoint and
 * authorityKeyIdentifier, and entries of the type X509CRLEntryObject.
 */
public class X509CRLObject extends org.bouncycastle.jce.provider.X509CRLObject {

	private CertificateList c;

	public X509CRLObject(CertificateList c) throws CRLException {
		super(c);
		this.c = c;
	}

	public Principal getIssuerDN() {
		return X509CertificateObject.principal(c.getIssuer(), false);
	}

	public Principal getIssuerDN2() {
		return X509CertificateObject.principal(c.getIssuer(), true);
	}

	/**
	 * true when date lies between thisUpdate and nextUpdate (open ended without nextUpdate).
	 */
	public boolean checkValidity(Date date) {
		// Both ends are inclusive: a date equal to thisUpdate or to nextUpdate still returns true.
		return !date.before(getThisUpdate()) && (getNextUpdate() == null || !date.after(getNextUpdate()));
	}

	public String[] getAuthorityKeyIdentifier() {
		// Always a three-element array; without the extension all three elements are null.
		return X509CertificateObject.authorityKeyId(X509CertificateObject.value(c.getTBSCertList().getExtensions(), X509Extension.authorityKeyIdentifier));
	}

	private IssuingDistributionPoint issuingDistributionPoint() {
		ASN1Object idp = X509CertificateObject.value(c.getTBSCertList().getExtensions(), X509Extension.issuingDistributionPoint);
		return idp == null ? null : IssuingDistributionPoint.getInstance(idp);
	}

	/**
	 * The first URI of the issuingDistributionPoint's name, or null.
	 */
	public String getIssuingDistributionPointName() {
		IssuingDistributionPoint idp = issuingDistributionPoint();
		return idp == null ? null : X509CertificateObject.uri(idp.getDistributionPoint());
	}

	public boolean isIndirectCRL() {
		IssuingDistributionPoint idp = issuingDistributionPoint();
		return idp != null && idp.isIndirectCRL();
	}

	/**
	 * Returns the first entry whose serial number equals serialNumber, or null when none does.
	 */
	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		TBSCertList.CRLEntry[] entries = c.getRevokedCertificates();
		boolean indirect = isIndirectCRL();
		X500Principal previous = getIssuerX500Principal();
		for (int i = 0; i < entries.length; i++) {
			// Every entry up to the match is built, matched or not, because each one's certificate
			// issuer is passed to the next entry as previous; the first entry gets the CRL issuer.
			X509CRLEntryObject entry = new X509CRLEntryObject(entries[i], indirect, previous);
			if (entries[i].getUserCertificate().getValue().equals(serialNumber)) {
				return entry;
			}
			previous = entry.getCertificateIssuer();
		}
		return null;
	}
}
