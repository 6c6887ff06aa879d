/*
 * Builds the DER SEQUENCE of idn followed by randomNum from the two values given; there is no way
 * to parse it back.
 */
package com.eldelor.asn1.korea;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;

/**
 * VID 계산의 입력 (KISA 식별번호를 이용한 본인확인).
 * <pre>
 * HashContent ::= SEQUENCE {
 *     idn        PrintableString,
 *     randomNum  BIT STRING }
 * </pre>
 */
public class HashContent extends ASN1Encodable
{
    /**
     * Package-private, and the constructor stores whatever it receives without checks.
     */
    DERPrintableString idn;
    DERBitString randomNum;

    public HashContent(DERPrintableString idn, DERBitString randomNum)
    {
        this.idn = idn;
        this.randomNum = randomNum;
    }

    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(idn);
        v.add(randomNum);

        // DER gives a single fixed encoding, so the same pair always produces the same bytes.
        return new DERSequence(v);
    }
}
