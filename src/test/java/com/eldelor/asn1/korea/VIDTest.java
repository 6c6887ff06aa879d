package com.eldelor.asn1.korea;

import static org.junit.Assert.*;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

public class VIDTest
{
    @Test
    public void vidParsesBackToTheSameEncoding() throws Exception
    {
        byte[] virtualID = new byte[32];
        virtualID[0] = 7;
        byte[] encoded = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                new DERTaggedObject(true, 1, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new DERTaggedObject(true, 2, new DEROctetString(virtualID)) }).getEncoded();

        VID vid = VID.getInstance(ASN1Object.fromByteArray(encoded));
        assertEquals(NISTObjectIdentifiers.id_sha256, vid.getHashAlg().getAlgorithm());
        assertArrayEquals(virtualID, vid.getVirtualID().getOctets());
        assertArrayEquals(encoded, vid.getDEREncoded());
    }

    @Test
    public void hashContentIsTheSequenceOfIdnAndRandomNum() throws Exception
    {
        DERPrintableString idn = new DERPrintableString("8001011234567");
        DERBitString randomNum = new DERBitString(new byte[20]);

        assertArrayEquals(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {idn, randomNum}).getEncoded(),
                new HashContent(idn, randomNum).getDEREncoded());
    }
}
