/*
 * Holds a PKCS#7 SignedAndEnvelopedData and converts it to and from ASN.1. getInstance either
 * reuses an existing instance or parses a sequence by position. toASN1Object writes the fields
 * back in definition order, with the optional sets as implicit tags, and the getters expose the
 * parts a caller needs to open and verify the message.
 */
package com.eldelor.asn1.cms;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

import java.util.Enumeration;

/**
 * PKCS#7 SignedAndEnvelopedData (RFC 2315 11).
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *     version              Version,
 *     recipientInfos       RecipientInfos,
 *     digestAlgorithms     DigestAlgorithmIdentifiers,
 *     encryptedContentInfo EncryptedContentInfo,
 *     certificates         [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *     crls                 [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *     signerInfos          SignerInfos }
 * </pre>
 */
public class SignedAndEnveloped extends ASN1Encodable
{
    private DERInteger version;
    private ASN1Set recipientInfos;
    private ASN1Set digestAlgorithms;
    private EncryptedContentInfo encryptedContentInfo;
    private ASN1Set certificates;
    private ASN1Set crls;
    private ASN1Set signerInfos;

    /**
     * Returns null for null and the same object for an existing instance. Anything else goes
     * through ASN1Sequence.getInstance, which throws IllegalArgumentException for objects it
     * cannot read as a sequence.
     */
    public static SignedAndEnveloped getInstance(
            Object obj)
    {
        if (obj instanceof SignedAndEnveloped)
        {
            return (SignedAndEnveloped)obj;
        }
        else if (obj != null)
        {
            return new SignedAndEnveloped(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    public SignedAndEnveloped(
            ASN1Set recipientInfos,
            ASN1Set digestAlgorithms,
            EncryptedContentInfo encryptedContentInfo,
            ASN1Set certificates,
            ASN1Set signerInfos)
    {
        // The version is always 1 here, and crls stays null, so an instance built this way never
        // writes the [1] field.
        this.version = new DERInteger(1);
        this.recipientInfos = recipientInfos;
        this.digestAlgorithms = digestAlgorithms;
        this.encryptedContentInfo = encryptedContentInfo;
        this.certificates = certificates;
        this.signerInfos = signerInfos;
    }

    private SignedAndEnveloped(
            ASN1Sequence seq)
    {
        Enumeration en = seq.getObjects();

        // The first four fields are read by position; a sequence with fewer elements fails with a
        // NoSuchElementException from the enumeration.
        version = DERInteger.getInstance(en.nextElement());
        recipientInfos = ASN1Set.getInstance(en.nextElement());
        digestAlgorithms = ASN1Set.getInstance(en.nextElement());
        encryptedContentInfo = EncryptedContentInfo.getInstance(en.nextElement());

        Object o = en.nextElement();
        // Every tagged element after the encrypted content info is treated as optional data: tag 0
        // goes to certificates and any other tag number to crls, and a repeated tag overwrites the
        // earlier value. The first untagged element ends the loop and becomes signerInfos.
        while (o instanceof ASN1TaggedObject)
        {
            ASN1TaggedObject tObj = (ASN1TaggedObject)o;
            if (tObj.getTagNo() == 0)
            {
                // false means implicit tagging: the tagged object's contents are the SET itself.
                certificates = ASN1Set.getInstance(tObj, false);
            }
            else
            {
                crls = ASN1Set.getInstance(tObj, false);
            }
            o = en.nextElement();
        }
        signerInfos = ASN1Set.getInstance(o);
    }

    public ASN1Set getRecipientInfos()
    {
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo()
    {
        return encryptedContentInfo;
    }

    /**
     * The first of the certificates (the signer's), or null when there are none.
     */
    public DEREncodable getCertificate()
    {
        if (certificates == null || certificates.size() == 0)
        {
            return null;
        }
        return certificates.getObjectAt(0);
    }

    public ASN1Set getSignerInfos()
    {
        return signerInfos;
    }

    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(version);
        v.add(recipientInfos);
        v.add(digestAlgorithms);
        v.add(encryptedContentInfo);
        if (certificates != null)
        {
            // The optional sets are written implicitly tagged, matching how the parsing
            // constructor reads them back.
            v.add(new DERTaggedObject(false, 0, certificates));
        }
        if (crls != null)
        {
            v.add(new DERTaggedObject(false, 1, crls));
        }
        v.add(signerInfos);

        return new BERSequence(v);
    }
}
