/*
 * Builds a DER signedAndEnveloped structure field by field, parses it with SignedAndEnveloped, and
 * checks three things: a [1] crls field survives, no certificates are reported, and signerInfos is
 * found after the crls. Re-encoding must give back the exact input bytes. The static fields hold
 * the shared parts: a SEED-CBC algorithm with a 16-byte IV, one key-transport recipient named by
 * issuer and serial 10, one byte of encrypted content, and a SHA-1 digest algorithm set.
 */
package com.eldelor.asn1.cms;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.Test;

import com.eldelor.asn1.kisa.KISAObjectIdentifiers;

public class CmsStructuresTest
{
    private static final AlgorithmIdentifier SEED_CBC =
            new AlgorithmIdentifier(KISAObjectIdentifiers.seedCBC, new DEROctetString(new byte[16]));

    private static final ASN1Set RECIPIENT_INFOS = new DERSet(new RecipientInfo(new KeyTransRecipientInfo(
            new RecipientIdentifier(new IssuerAndSerialNumber(new X509Name("CN=CA,C=KR"), BigInteger.TEN)),
            new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
            new DEROctetString(new byte[] {1, 2}))));

    private static final EncryptedContentInfo ENCRYPTED_CONTENT =
            new EncryptedContentInfo(CMSObjectIdentifiers.data, SEED_CBC, new DEROctetString(new byte[] {9}));

    private static final ASN1Set DIGEST_ALGS = new DERSet(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE));

    @Test
    public void signedAndEnvelopedKeepsCrlsAndFindsSignerInfosAfterThem() throws Exception
    {
        // Fields in order: version 1, recipientInfos, digestAlgorithms, encryptedContentInfo, [1]
        // crls and signerInfos; there is no [0] certificates field.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(1));
        v.add(RECIPIENT_INFOS);
        v.add(DIGEST_ALGS);
        v.add(ENCRYPTED_CONTENT);
        // Implicit [1] crls whose SET holds one SEQUENCE containing the INTEGER 3.
        v.add(new DERTaggedObject(false, 1, new DERSet(new DERSequence(new DERInteger(3)))));
        // signerInfos is the last element, a SET holding 7, so getSignerInfos has to look past the
        // tagged crls to reach it.
        v.add(new DERSet(new DERInteger(7)));
        byte[] encoded = new DERSequence(v).getEncoded();

        SignedAndEnveloped parsed = SignedAndEnveloped.getInstance(ASN1Object.fromByteArray(encoded));
        // Null because the [0] field is absent, even though a tagged field comes before
        // signerInfos.
        assertNull(parsed.getCertificate());
        assertEquals(new DERSet(new DERInteger(7)), parsed.getSignerInfos());
        // Byte equality shows that the crls field is written back rather than dropped.
        assertArrayEquals(encoded, parsed.getDEREncoded());
    }
}
