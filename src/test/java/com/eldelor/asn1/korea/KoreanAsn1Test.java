package com.eldelor.asn1.korea;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.Test;

import com.eldelor.asn1.misc.NetscapeRevocationURL;

public class KoreanAsn1Test
{
    @Test
    public void structuresParseBackToTheirEncodings() throws Exception
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERTaggedObject(true, 0, new DERInteger(0)));
        v.add(new DERTaggedObject(true, 1, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE)));
        v.add(new DERTaggedObject(true, 2, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)));
        v.add(new DERTaggedObject(true, 3, new IssuerAndSerialNumber(new X509Name("CN=CA,O=Test,C=KR"), BigInteger.valueOf(77))));
        v.add(new DERTaggedObject(true, 4, new DEROctetString(new byte[] {1, 2, 3})));
        byte[] encoded = new DERSequence(v).getEncoded();
        assertArrayEquals(encoded, EncryptedVID.getInstance(ASN1Object.fromByteArray(encoded)).getDEREncoded());

        AttributeTypeAndValue info = new AttributeTypeAndValue(BCStyle.CN, new DERUTF8String("vid"));
        DERSequence seq = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                new DERUTF8String("Hong Gildong"), new DERSequence(info) });
        IdentifyData parsed = IdentifyData.getInstance(ASN1Object.fromByteArray(
                IdentifyData.getInstance(seq).getEncoded()));
        assertEquals("Hong Gildong", parsed.getRealName().getString());
        assertEquals(info, parsed.getUserInfos()[0]);

        BigInteger r = new BigInteger("8f996a98eda57cc8d88aa6ffdfaea22f39d7fa8a", 16);
        BigInteger s = new BigInteger("541f7dc4f92c65eb7f63b6b4f22177f1ee2cf339", 16);
        KCDSASignature sig = KCDSASignature.getInstance(ASN1Object.fromByteArray(new KCDSASignature(r, s).getEncoded()));
        assertEquals(r, sig.getR());
        assertEquals(s, sig.getS());

        NetscapeRevocationURL url = new NetscapeRevocationURL(new DERIA5String("http://127.0.0.1/crl"));
        assertEquals("http://127.0.0.1/crl",
                new NetscapeRevocationURL(DERIA5String.getInstance(ASN1Object.fromByteArray(url.getEncoded()))).getString());
        assertEquals("NetscapeRevocationURL: http://127.0.0.1/crl", url.toString());
    }
}
