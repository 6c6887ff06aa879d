/*
 * Turns a sequence of explicitly tagged fields into a hash algorithm, an encryption algorithm, a
 * certificate issuer-and-serial and an encrypted octet string, and encodes them back. getInstance
 * returns an existing instance unchanged, parses anything else as a sequence, and returns null for
 * null. The constructor dispatches on each element's tag number. toASN1Object writes tags 0 to 4
 * in order, always with version 0, and leaves out tag 1 when no hash algorithm is set.
 */
package com.eldelor.asn1.korea;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

/**
 * VID 관련 부모 ASN.1 데이터 구조와 관계되는 클래스이다.
 */
public class EncryptedVID extends ASN1Encodable
{
    AlgorithmIdentifier vidHashAlg; // 해쉬 알고리즘 (선택 항목)
    AlgorithmIdentifier vidEncAlg;
    IssuerAndSerialNumber certID;
    ASN1OctetString encryptedVID;

    /**
     * asn1 형식과 데이터를 객체화 한다.
     */
    public static EncryptedVID getInstance(
            Object obj)
    {
        if (obj instanceof EncryptedVID)
        {
            return (EncryptedVID)obj;
        }
        else if (obj != null)
        {
            return new EncryptedVID(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    private EncryptedVID(
            ASN1Sequence seq)
    {
        // Every element must be a tagged object, or the cast throws ClassCastException. Tags may
        // come in any order, and a repeated tag overwrites the earlier value.
        Enumeration en = seq.getObjects();

        while (en.hasMoreElements())
        {
            ASN1TaggedObject tObj = (ASN1TaggedObject)en.nextElement();
            switch (tObj.getTagNo())
            {
            case 0: // 버전 필드는 무시한다
                continue;
            case 1:
                vidHashAlg = AlgorithmIdentifier.getInstance(tObj, true);
				continue;
            case 2:
                vidEncAlg = AlgorithmIdentifier.getInstance(tObj, true);
				continue;
            case 3:
                // Tag 3 holds an explicitly tagged sequence, which is then read as issuer and
                // serial number.
                certID = IssuerAndSerialNumber.getInstance(ASN1Sequence.getInstance(tObj, true));
				continue;
            case 4:
                encryptedVID = ASN1OctetString.getInstance(tObj, true);
				continue;
            default:
                // Any tag number outside 0 to 4 stops parsing, so no partly built object is
                // returned.
                throw new IllegalArgumentException("unknown tag number: " + tObj.getTagNo());
            }
        }
    }

    /**
     * asn1 객체에서 불러 온 데이터를 재 설정해 다시 인코딩한다.
     */
    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        // Version 0 is written whatever value was read, because the constructor keeps no version.
        v.add(new DERTaggedObject(true, 0, new DERInteger(0)));

        if (vidHashAlg != null)
        {
            v.add(new DERTaggedObject(true, 1, vidHashAlg));
        }

        v.add(new DERTaggedObject(true, 2, vidEncAlg));
        v.add(new DERTaggedObject(true, 3, certID));
        v.add(new DERTaggedObject(true, 4, encryptedVID));

        return new BERSequence(v);
    }

}
