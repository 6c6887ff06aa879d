/*
 * Tests VID: reading the random number R from a password-encrypted private key file, and checking
 * a certificate's VID against R and an identification number. cert builds a self-signed RSA
 * certificate whose subjectAltName otherName carries a hash algorithm and the value hash(hash(DER
 * of IDN and R)). keyFile wraps a PrivateKeyInfo with PKCS5 PBES2 and SEED under password "pw".
 * The first test stores R as a PrivateKeyInfo attribute, reads it back, and checks the VID for
 * SHA-1 and SHA-256 certificates and through the folder form that reads signCert.der. The second
 * expects VIDException when R, the VID or a folder inside the base directory is missing.
 */
package eldelor.jce.provider.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import com.eldelor.asn1.kisa.KISAObjectIdentifiers;

import eldelor.jce.util.JCEUtil;
import eldelor.jce.util.TestCerts;

public class VIDTest
{
    /**
     * Parent OID of the otherName; its child ".1" labels the VID entry nested inside.
     */
    private static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");

    /**
     * The identification number the VID is built from; changing one digit must fail the check.
     */
    private static final String IDN = "8001011234567";

    private static DERObject seq(ASN1Encodable... items)
    {
        return new DERSequence(items);
    }

    /** A certificate whose subjectAltName holds the KISA identifyData otherName with VID = h(h(HashContent)); no VID when hash is null. */
    private static X509Certificate cert(KeyPair kp, String hash, ASN1ObjectIdentifier hashOid, byte[] r) throws Exception
    {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X509Name("CN=user"));
        gen.setSubjectDN(new X509Name("CN=user"));
        gen.setNotBefore(new Date());
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSA");
        if (hash != null)
        {
            MessageDigest md = MessageDigest.getInstance(hash);
            // MessageDigest resets after each digest call, so this is hash(hash(DER
            // SEQUENCE{PrintableString IDN, BIT STRING R})).
            byte[] vid = md.digest(md.digest(seq(new DERPrintableString(IDN), new DERBitString(r)).getEncoded()));
            // Explicit tag [1] holds the hash algorithm and explicit [2] the VID bytes.
            DERObject vidSeq = seq(new DERTaggedObject(true, 1, new AlgorithmIdentifier(hashOid)), new DERTaggedObject(true, 2, new DEROctetString(vid)));
            // Nesting SEQUENCE{UTF8 name, SEQUENCE{SEQUENCE{IDENTIFY_DATA.1, vidSeq}}}; the line
            // below wraps it in an otherName under IDENTIFY_DATA with explicit tag [0].
            DERObject identify = seq(new DERUTF8String("Hong"), seq(seq(IDENTIFY_DATA.branch("1"), vidSeq)));
            gen.addExtension(X509Extensions.SubjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.otherName, seq(IDENTIFY_DATA, new DERTaggedObject(true, 0, identify)))));
        }
        return JCEUtil.getCert(new ByteArrayInputStream(gen.generate(kp.getPrivate()).getEncoded()));
    }

    private static byte[] keyFile(byte[] privateKeyInfo) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fixed 8-byte salt and 1024 iterations; decoding needs only the password "pw".
        PKCS5.PKCS5S2Encode(PKCS5.SEEDV2, "pw".toCharArray(), new byte[8], 1024, privateKeyInfo, out);
        return out.toByteArray();
    }

    @Test
    public void randomNumberFromKeyFileMatchesCertificateVID() throws Exception
    {
        TestCerts t = new TestCerts();
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The same 20 bytes go into the key attribute and into every VID below.
        byte[] r = new byte[20];
        new SecureRandom().nextBytes(r);
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded());
        // Rebuilds the key's PrivateKeyInfo with one attribute, id_randomNum holding R as a BIT
        // STRING, which getRFromPrivateKey must find after decryption.
        byte[] withR = new PrivateKeyInfo(info.getAlgorithmId(), info.getPrivateKey(),
            new DERSet(new Attribute(KISAObjectIdentifiers.id_randomNum, new DERSet(new DERBitString(r))))).getEncoded();
        assertArrayEquals(r, VID.getRFromPrivateKey(new ByteArrayInputStream(keyFile(withR)), "pw".toCharArray()));

        assertTrue(VID.validCertVID(cert(kp, "SHA-1", OIWObjectIdentifiers.idSHA1, r), r, IDN.toCharArray()));
        X509Certificate cert = cert(kp, "SHA-256", NISTObjectIdentifiers.id_sha256, r);
        assertTrue(VID.validCertVID(cert, r, IDN.toCharArray()));
        // Last digit changed, so the recomputed hash differs from the stored VID.
        assertFalse(VID.validCertVID(cert, r, "8001011234568".toCharArray()));

        // The folder form reads <dir>/<name>/signCert.der.
        t.file("user").mkdir();
        Files.write(t.file("user/signCert.der").toPath(), cert.getEncoded());
        assertTrue(VID.validCertVID(t.dir.getPath(), "user", r, IDN.toCharArray()));
        t.delete();
    }

    @Test
    public void missingRandomNumberOrVIDOrOutsideFolderIsRefused() throws Exception
    {
        JCEUtil.initProvider();
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A plain key encoding without attributes has no R to return.
        assertThrows(VIDException.class, () -> VID.getRFromPrivateKey(new ByteArrayInputStream(keyFile(kp.getPrivate().getEncoded())), "pw".toCharArray()));
        // A null hash leaves out the subjectAltName, so the certificate carries no VID.
        assertThrows(VIDException.class, () -> VID.validCertVID(cert(kp, null, null, null), new byte[20], IDN.toCharArray()));
        // "../etc" leads out of the base directory, and the folder form must refuse it.
        assertThrows(VIDException.class, () -> VID.validCertVID(System.getProperty("java.io.tmpdir"), "../etc", new byte[20], IDN.toCharArray()));
    }
}
