/*
 * Checks how CertificateInfo.getCertType classifies a KCDSA certificate by its key usage bits,
 * expecting 1, 2 or -1.
 */
package com.eldelor.pkcs11;

import static org.junit.Assert.*;

import java.security.KeyPair;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

import eldelor.jce.util.JCEUtil;
import eldelor.jce.util.TestCerts;

public class CertificateInfoTest {

	/**
	 * Initialises the provider, makes a fresh key pair and issues a certificate whose subject and
	 * issuer are both CN=token with the given usage; null is passed as CertificateInfo's second
	 * argument.
	 */
	private static int type(int usage) throws Exception
	{
		JCEUtil.initProvider();
		KeyPair kp = TestCerts.kcdsaKeyPair();
		return new CertificateInfo(TestCerts.kcdsaCert("CN=token", kp.getPublic(), "CN=token", kp.getPrivate(), usage), null).getCertType();
	}

	// signing wins over key management; dataEncipherment is key management too; no key usage is neither
	@Test
	public void tellsKindFromKeyUsage() throws Exception
	{
		assertEquals(1, type(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		assertEquals(2, type(KeyUsage.keyEncipherment));
		assertEquals(-1, type(KeyUsage.keyCertSign));
		assertEquals(2, type(KeyUsage.dataEncipherment));
		assertEquals(1, type(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		assertEquals(-1, type(0));
	}
}
