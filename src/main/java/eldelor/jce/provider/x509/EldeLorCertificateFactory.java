package eldelor.jce.provider.x509;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.JDKX509CertificateFactory;

/**
 * Bouncy Castle's X.509 factory (DER, PEM, PKCS#7) giving X509CertificateObject and X509CRLObject.
 */
public class EldeLorCertificateFactory extends JDKX509CertificateFactory {

	public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
		Certificate cert = super.engineGenerateCertificate(in);
		if (cert == null) {
			return null;
		}
		try {
			return new X509CertificateObject(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded())));
		} catch (IOException e) {
			throw new CertificateException("(EldeLor) EldeLorCertificateFactory : " + e.toString());
		}
	}

	protected CRL createCRL(CertificateList c) throws CRLException {
		return new X509CRLObject(c);
	}
}
