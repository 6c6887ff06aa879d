/*
 * Holds a KCDSA signature pair, with r as a bit string and s as an integer, parsed from a sequence
 * of exactly two elements. Values enter and leave as BigInteger; r keeps the two's-complement
 * bytes of its input and getR reads them back as unsigned.
 */
package com.eldelor.asn1.korea;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * KCDSA 서명 데이터에 대한 ASN.1 구조와 관계되는 클래스이다.
 */
public class KCDSASignature
    extends ASN1Encodable
{
    DERBitString r;
    DERInteger s;

    public static KCDSASignature getInstance(
        Object  obj)
    {
        // Null is returned as null through the cast.
        if (obj == null || obj instanceof KCDSASignature)
        {
            return (KCDSASignature)obj;
        }
        else if (obj instanceof ASN1Sequence)
        {
            return new KCDSASignature((ASN1Sequence)obj);
        }

        // Any other type, including tagged objects or raw bytes, is rejected.
        throw new IllegalArgumentException("Invalid KCDSASignature: " + obj.getClass().getName());
    }

    public KCDSASignature(
        ASN1Sequence  seq)
    {
        if (seq.size() != 2)
        {
            throw new IllegalArgumentException("Bad sequence size: "+ seq.size());
        }

        Enumeration     e = seq.getObjects();

        r = DERBitString.getInstance(e.nextElement());
        s = DERInteger.getInstance(e.nextElement());
    }

    public KCDSASignature(BigInteger r, BigInteger s)
    {
        // toByteArray gives two's complement, so 128 becomes bytes 00 80 with a leading zero.
        this.r = new DERBitString(r.toByteArray());
        this.s = new DERInteger(s);
    }

    public BigInteger getR()
    {
            // Signum 1 reads the bytes as unsigned, so 00 80 returns 128 and a leading zero byte
            // has no effect.
            return new BigInteger(1,r.getBytes());
    }

    public BigInteger getS()
    {
        // Reads the integer's bytes as an unsigned magnitude, so s never comes back negative.
        return s.getPositiveValue();
    }

    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector  v = new ASN1EncodableVector();

        v.add(r);
        v.add(s);

        return new DERSequence(v);
    }
}
