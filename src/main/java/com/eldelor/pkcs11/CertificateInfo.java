/*
 * Wraps a certificate with its key id and classifies it, from its key usage extension, as a
 * signing certificate, an encryption certificate or neither.
 */
package com.eldelor.pkcs11;

import java.security.cert.X509Certificate;

import eldelor.jce.provider.x509.X509CertificateObject;

public class CertificateInfo {
	
	private X509Certificate certificate;
	private byte[] keyId;
	private boolean isSignCert = false;
	private boolean isEncCert = false;

	public CertificateInfo(X509Certificate cert, byte[] keyId) {
		certificate = cert;
		this.keyId = keyId;
		
		// The certificate must be an X509CertificateObject, otherwise this cast throws
		// ClassCastException.
		X509CertificateObject x509CertificateObject = (X509CertificateObject)cert;
		boolean[] keyUsage = x509CertificateObject.getKeyUsage();
		
		// Without a key usage extension the certificate is neither kind.
		if(keyUsage == null)
			return;
		
		// In X.509 key usage order, index 0 is digitalSignature, 2 is keyEncipherment and 3 is
		// dataEncipherment; both flags can be set at once.
		if(keyUsage[0])
			isSignCert = true;
		if(keyUsage[2])
			isEncCert = true;
		if(keyUsage[3])
			isEncCert = true;
	}
	
	// 1 = signing certificate, 2 = encryption certificate, -1 = neither
	public int getCertType() {
		// Signing is checked first, so a certificate with bits 0 and 2 both set reports 1.
		if(isSignCert)
			return 1;
		
		if(isEncCert)
			return 2;
		
		return -1;
	}
	
	public byte[] getKeyId() {
		return keyId;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}
}
