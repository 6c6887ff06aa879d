package com.eldelor.pkcs11;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import eldelor.jce.provider.x509.EldeLorCertificateFactory;

public class CertificateInfoTest {

	private static X509Certificate cert(int usage) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		certGen.setSerialNumber(BigInteger.ONE);
		certGen.setIssuerDN(new X509Principal("CN=token"));
		certGen.setSubjectDN(new X509Principal("CN=token"));
		certGen.setNotBefore(new Date());
		certGen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		certGen.setPublicKey(keyPair.getPublic());
		certGen.setSignatureAlgorithm("SHA256withRSA");
		certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usage));
		byte[] encoded = certGen.generate(keyPair.getPrivate()).getEncoded();
		return (X509Certificate) new EldeLorCertificateFactory().engineGenerateCertificate(new ByteArrayInputStream(encoded));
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
