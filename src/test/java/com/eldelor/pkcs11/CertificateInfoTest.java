package com.eldelor.pkcs11;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

import eldelor.jce.util.JCEUtil;
import eldelor.jce.util.TestCerts;

public class CertificateInfoTest {

	private static X509Certificate cert(int usage) throws Exception
	{
		JCEUtil.initProvider();
		KeyPair kp = TestCerts.kcdsaKeyPair();
		return TestCerts.kcdsaCert("CN=token", kp.getPublic(), "CN=token", kp.getPrivate(), usage);
	}

	private static int type(int usage) throws Exception
	{
		return new CertificateInfo(cert(usage), null).getCertType();
	}

	@Test
	public void tellsKindFromKeyUsage() throws Exception
	{
		X509Certificate cert = cert(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		byte[] keyId = {1, 2};
		CertificateInfo info = new CertificateInfo(cert, keyId);
		assertEquals(1, info.getCertType());
		assertSame(keyId, info.getKeyId());
		assertSame(cert, info.getCertificate());
		assertEquals(2, type(KeyUsage.keyEncipherment));
		assertEquals(-1, type(KeyUsage.keyCertSign));
	}

	@Test
	public void dataEnciphermentIsKeyManagementAndSigningWins() throws Exception
	{
		assertEquals(2, type(KeyUsage.dataEncipherment));
		assertEquals(1, type(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
	}
}
