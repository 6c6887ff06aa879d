/*
 * Reads and writes the VID sequence. getInstance parses any object that ASN1Sequence.getInstance
 * accepts, and the private constructor sorts the explicitly tagged fields by tag number.
 * toASN1Object writes them back, including hashAlg only when it is present.
 */
package com.eldelor.asn1.korea;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

/**
 * 인증서 subjectAltName 의 VID (KISA 식별번호를 이용한 본인확인).
 * <pre>
 * VID ::= SEQUENCE {
 *     hashAlg    [1] EXPLICIT AlgorithmIdentifier OPTIONAL,
 *     virtualID  [2] EXPLICIT OCTET STRING }
 * </pre>
 */
public class VID extends ASN1Encodable
{
    AlgorithmIdentifier hashAlg; // 해쉬 알고리즘 (선택 항목)
    ASN1OctetString virtualID;

    public static VID getInstance(
            Object obj)
    {
        // null gives null, and an existing VID is returned as it is.
        if (obj instanceof VID)
        {
            return (VID)obj;
        }
        else if (obj != null)
        {
            return new VID(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    private VID(
            ASN1Sequence seq)
    {
        Enumeration en = seq.getObjects();

        // Fields are matched by tag, not by position, so their order is not checked. A repeated
        // tag overwrites the earlier value, and a sequence without tag 2 leaves virtualID null.
        while (en.hasMoreElements())
        {
            // An untagged element fails this cast with a ClassCastException.
            ASN1TaggedObject tObj = (ASN1TaggedObject)en.nextElement();

            switch (tObj.getTagNo())
            {
            case 1:
                hashAlg = AlgorithmIdentifier.getInstance(tObj, true);
                break;
            case 2:
                virtualID = ASN1OctetString.getInstance(tObj, true);
                break;
            default:
                // Any tag other than 1 or 2 rejects the whole structure.
                throw new IllegalArgumentException("unknown tag number: " + tObj.getTagNo());
            }
        }
    }

    /**
     * null when the field is absent.
     */
    public AlgorithmIdentifier getHashAlg()
    {
        return hashAlg;
    }

    public ASN1OctetString getVirtualID()
    {
        return virtualID;
    }

    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        // Tag 1 is written first, keeping the order of the definition.
        if (hashAlg != null)
        {
            v.add(new DERTaggedObject(true, 1, hashAlg));
        }
        v.add(new DERTaggedObject(true, 2, virtualID));

        return new DERSequence(v);
    }
}
