package com.eldelor.asn1;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import com.eldelor.asn1.kisa.KISAObjectIdentifiers;

import eldelor.jce.provider.pkcs.PKCS7Exception;

public class CMSStreamSeperateTest
{
    private static final byte[] CONTENT = new byte[3000];

    private static ContentInfo envelope(BigInteger serial)
    {
        CONTENT[2999] = 5;
        RecipientInfo recipient = new RecipientInfo(new KeyTransRecipientInfo(
                new RecipientIdentifier(new IssuerAndSerialNumber(new X509Name("CN=CA"), serial)),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new DEROctetString(new byte[] {1})));
        return new ContentInfo(CMSObjectIdentifiers.envelopedData, new EnvelopedData(null, new DERSet(recipient),
                new EncryptedContentInfo(CMSObjectIdentifiers.data,
                        new AlgorithmIdentifier(KISAObjectIdentifiers.seedCBC, new DEROctetString(new byte[16])),
                        new DEROctetString(CONTENT)), null));
    }

    @Test
    public void encryptedContentIsCopiedOutFromDerAndBer() throws Exception
    {
        ContentInfo contentInfo = envelope(BigInteger.ONE);
        for (byte[] encoded : new byte[][] {contentInfo.getDEREncoded(), contentInfo.getEncoded()})
        {
            ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
            new CMSStreamSeperate(new ByteArrayInputStream(encoded), tmpOut);
            assertArrayEquals(CONTENT, tmpOut.toByteArray());
        }
    }

    @Test
    public void otherRecipientIsRejected() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X500Principal("CN=CA"));
        gen.setSubjectDN(new X500Principal("CN=User"));
        gen.setNotBefore(new Date());
        gen.setNotAfter(new Date(System.currentTimeMillis() + 60000));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA1withRSA");
        X509Certificate cert = gen.generate(kp.getPrivate());

        CMSStreamSeperate seperate = new CMSStreamSeperate(
                new ByteArrayInputStream(envelope(BigInteger.TEN).getDEREncoded()), new ByteArrayOutputStream());
        try
        {
            seperate.decrykey(cert, kp.getPrivate(), new ByteArrayInputStream(CONTENT), new ByteArrayOutputStream());
            fail();
        }
        catch (PKCS7Exception e)
        {
            assertTrue(e.getMessage().contains("Invalid Recepient"));
        }
    }

    @Test(expected = PKCS7Exception.class)
    public void otherContentTypeIsRejected() throws Exception
    {
        byte[] signedData = new ContentInfo(CMSObjectIdentifiers.signedData, new DERSet()).getDEREncoded();
        new CMSStreamSeperate(new ByteArrayInputStream(signedData), new ByteArrayOutputStream());
    }
}
