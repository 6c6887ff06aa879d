package eldelor.jce.provider.x509;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.jce.X509Principal;

/**
 * Bouncy Castle's CRL entry with the certificate issuer in the DN form of X509CertificateObject.
 */
public class X509CRLEntryObject extends org.bouncycastle.jce.provider.X509CRLEntryObject {

	public X509CRLEntryObject(TBSCertList.CRLEntry c, boolean isIndirect, X500Principal previousCertificateIssuer) {
		super(c, isIndirect, previousCertificateIssuer);
	}

	/**
	 * The issuer of the revoked certificate in an indirect CRL, as getIssuerDN().getName() of
	 * X509CertificateObject gives it; null in a direct CRL.
	 */
	public String getcertificateIssuer() {
		X500Principal issuer = getCertificateIssuer();
		if (issuer == null) {
			return null;
		}
		try {
			return X509CertificateObject.dn(new X509Principal(issuer.getEncoded()), false);
		} catch (IOException e) {
			throw new IllegalStateException("(EldeLor) X509CRLEntryObject : certificateIssuer decode error " + e.toString());
		}
	}
}
