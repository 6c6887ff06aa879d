package com.eldelor.asn1.korea;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.DSAParameter;

import java.math.BigInteger;

/**
 * KCDSA 도메인 파라메터 SEQUENCE { p INTEGER, q INTEGER, g INTEGER } 이다.
 */
public class KCDSAParameter
    extends DSAParameter
{
    public KCDSAParameter(BigInteger p, BigInteger q, BigInteger g)
    {
        super(p, q, g);
    }

    public KCDSAParameter(ASN1Sequence seq)
    {
        super(seq);
    }
}
