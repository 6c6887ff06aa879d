/*
 * Builds a CA, a leaf and a CRL once per class by running openssl in a scratch folder, then reads
 * them back through EldeLorCertificateFactory and checks provider extras on them. CONFIG drives
 * every openssl step: its leaf section puts an otherName holding a nested VID into subjectAltName,
 * and its crl_ext section marks the CRL as indirect. The index file lists one revoked serial that
 * matches the leaf, so the CRL carries an entry for it. Both tests only read the static objects
 * that the setup fills.
 */
package eldelor.jce.provider.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.util.TestCerts;

/**
 * The rules that no validation job reaches: the reversed DN forms, the VID in subjectAltName, an indirect CRL's entry.
 */
public class X509CertificateObjectTest
{
    /**
     * Shared by the req, x509 and ca runs. The [vid] section is a SEQUENCE of an
     * AlgorithmIdentifier for sha256 and the octet string 01 02 03 04 05, which
     * vidInSubjectAltName rebuilds byte for byte. The trailing empty string makes join end the
     * text with a newline.
     */
    private static final String CONFIG = String.join("\n",
            "[req]", "distinguished_name = dn", "[dn]",
            "[ca]", "default_ca = ca_sect",
            "[ca_sect]", "database = index.txt", "certificate = ca.pem", "private_key = ca.key", "default_md = sha256",
            "default_crl_days = 1", "crl_extensions = crl_ext",
            "[crl_ext]", "issuingDistributionPoint = critical, @idp",
            "[idp]", "fullname = @dpname", "indirectCRL = TRUE", "[dpname]", "URI = ldap://localhost:389/cn=crl1p1dp1,ou=dp,o=yessign,c=kr",
            "[leaf]", "subjectAltName = otherName:1.2.410.200004.10.1.1;SEQUENCE:idata",
            "[idata]", "name = UTF8:Hong", "infos = SEQUENCE:infos", "[infos]", "info = SEQUENCE:info",
            "[info]", "type = OID:1.2.410.200004.10.1.1.1", "vid = SEQUENCE:vid",
            "[vid]", "alg = SEQUENCE:alg", "id = FORMAT:HEX,OCTETSTRING:0102030405", "[alg]", "oid = OID:sha256", "");

    private static TestCerts t;

    private static X509CertificateObject ca;

    private static X509CertificateObject leaf;

    private static X509CRLObject crl;

    @BeforeClass
    public static void makeCertificatesAndCrl() throws Exception
    {
        t = new TestCerts();
        Files.writeString(t.file("x.cnf").toPath(), CONFIG);
        // One row in openssl's index format: status R, expiry, revocation time, serial, file,
        // subject. The serial field is hex, so 1234 is 4660, the serial the leaf is signed with
        // below. gencrl turns each R row into a CRL entry.
        Files.writeString(t.file("index.txt").toPath(), "R\t300101000000Z\t240101000000Z\t1234\tunknown\t/CN=x\n");
        // The CA's CN holds a comma, so the quoted and unquoted DN forms checked later differ.
        t.run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-days", "2",
                "-subj", "/C=KR/O=yessign/OU=AccreditedCA/CN=Test, CA", "-config", "x.cnf", "-set_serial", "1");
        t.run("openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf.key", "-out", "leaf.csr",
                "-subj", "/C=KR/O=yessign/OU=personal4IB/CN=Hong(Gil)0001", "-config", "x.cnf");
        // Signed by the CA with the [leaf] extensions and written as DER, so the factory is fed
        // both PEM and DER input.
        t.run("openssl", "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "4660", "-days", "1",
                "-extfile", "x.cnf", "-extensions", "leaf", "-outform", "der", "-out", "leaf.der");
        // Uses crl_ext, so the CRL gets a critical issuingDistributionPoint with indirectCRL set.
        t.run("openssl", "ca", "-gencrl", "-config", "x.cnf", "-out", "crl.pem");

        EldeLorCertificateFactory factory = new EldeLorCertificateFactory();
        ca = (X509CertificateObject) factory.engineGenerateCertificate(new FileInputStream(t.file("ca.pem")));
        leaf = (X509CertificateObject) factory.engineGenerateCertificate(new FileInputStream(t.file("leaf.der")));
        crl = (X509CRLObject) factory.engineGenerateCRL(new FileInputStream(t.file("crl.pem")));
    }

    @AfterClass
    public static void removeFiles() throws Exception
    {
        t.delete();
    }

    @Test
    public void vidInSubjectAltName() throws Exception
    {
        ASN1EncodableVector vid = new ASN1EncodableVector();
        vid.add(new DERSequence(NISTObjectIdentifiers.id_sha256));
        vid.add(new DEROctetString(new byte[] { 1, 2, 3, 4, 5 }));
        // Only the DER of the VID sequence comes back, not the whole extension. The CA was made
        // without [leaf], so it yields null.
        assertArrayEquals(new DERSequence(vid).getEncoded(), leaf.getSANSubjectAltName());
        assertNull(ca.getSANSubjectAltName());
    }

    @Test
    public void reversedDnFormsAndIndirectCrlEntries() throws Exception
    {
        // getIssuerDN lists RDNs from CN down to C and leaves the comma in "Test, CA" bare, while
        // getIssuerDN2 quotes that value. The leaf's getIssuerDN2 form must equal the CRL's.
        assertEquals("CN=Test, CA,OU=AccreditedCA,O=yessign,C=KR", crl.getIssuerDN().getName());
        assertEquals("CN=\"Test, CA\",OU=AccreditedCA,O=yessign,C=KR", crl.getIssuerDN2().getName());
        assertEquals(crl.getIssuerDN2().getName(), leaf.getIssuerDN2().getName());

        assertTrue(crl.isIndirectCRL());
        // The entry found by the leaf's serial reports the leaf's issuer as its certificateIssuer.
        // Serial 1, the CA's, has no entry, so null.
        assertTrue(crl.isRevoked(leaf));
        X509CRLEntryObject entry = (X509CRLEntryObject) crl.getRevokedCertificate(leaf.getSerialNumber());
        assertEquals(leaf.getIssuerDN().getName(), entry.getcertificateIssuer());
        assertNull(crl.getRevokedCertificate(BigInteger.ONE));
    }
}
