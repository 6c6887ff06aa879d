/*
 * Builds a sequence of five explicitly tagged fields, [0] through [4], and parses it with
 * EncryptedVID.getInstance. It then checks that getDEREncoded returns the same bytes, so every
 * field survives the round trip unchanged.
 */
package com.eldelor.asn1.korea;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.Test;

public class KoreanAsn1Test
{
    @Test
    public void encryptedVidParsesBackToItsEncoding() throws Exception
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Explicit tags (true) make each tagged object wrap a complete encoding: version 0, a
        // SHA-256 algorithm, an RSA algorithm, an issuer with serial 77, and three octets.
        v.add(new DERTaggedObject(true, 0, new DERInteger(0)));
        v.add(new DERTaggedObject(true, 1, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE)));
        v.add(new DERTaggedObject(true, 2, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)));
        v.add(new DERTaggedObject(true, 3, new IssuerAndSerialNumber(new X509Name("CN=CA,O=Test,C=KR"), BigInteger.valueOf(77))));
        v.add(new DERTaggedObject(true, 4, new DEROctetString(new byte[] {1, 2, 3})));
        byte[] encoded = new DERSequence(v).getEncoded();
        assertArrayEquals(encoded, EncryptedVID.getInstance(ASN1Object.fromByteArray(encoded)).getDEREncoded());
    }
}
