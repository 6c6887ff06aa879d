/*
 * Parses X.509 input with the Bouncy Castle factory it extends and turns each certificate into
 * this package's X509CertificateObject, while CRL structures become this package's X509CRLObject.
 * When the parent finds no certificate and returns null, the single-certificate method throws a
 * CertificateException. The collection method stops at that null instead, so input without any
 * certificate gives an empty list.
 */
package eldelor.jce.provider.x509;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
			throw new CertificateException("(EldeLor) EldeLorCertificateFactory : no certificate in the input");
		}
		return toObject(cert);
	}

	public Collection engineGenerateCertificates(InputStream in) throws CertificateException {
		List certs = new ArrayList();
		Certificate cert;
		while ((cert = super.engineGenerateCertificate(in)) != null) {
			certs.add(toObject(cert));
		}
		return certs;
	}

	private Certificate toObject(Certificate cert) throws CertificateException {
		try {
			// Re-parsing from getEncoded rebuilds the certificate from its DER, whatever class the
			// parent returned; an IOException from parsing is rethrown as a CertificateException
			// with its text.
			return new X509CertificateObject(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded())));
		} catch (IOException e) {
			throw new CertificateException("(EldeLor) EldeLorCertificateFactory : " + e.toString());
		}
	}

	protected CRL createCRL(CertificateList c) throws CRLException {
		return new X509CRLObject(c);
	}
}
