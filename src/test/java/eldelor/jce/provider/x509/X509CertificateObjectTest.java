package eldelor.jce.provider.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.util.TestCerts;

public class X509CertificateObjectTest
{
    private static final String CONFIG = String.join("\n",
            "[req]", "distinguished_name = dn", "[dn]",
            "[ca]", "default_ca = ca_sect",
            "[ca_sect]", "database = index.txt", "certificate = ca.pem", "private_key = ca.key", "default_md = sha256",
            "default_crl_days = 1", "crl_extensions = crl_ext",
            "[crl_ext]", "authorityKeyIdentifier = keyid:always", "issuingDistributionPoint = critical, @idp",
            "[idp]", "fullname = @dpname", "indirectCRL = TRUE",
            "[v3_ca]", "basicConstraints = critical, CA:TRUE, pathlen:1", "keyUsage = critical, keyCertSign, cRLSign",
            "subjectKeyIdentifier = hash", "nameConstraints = critical, permitted;email:yessign.or.kr, excluded;DNS:bad.kr",
            "[leaf]", "basicConstraints = CA:FALSE", "keyUsage = critical, digitalSignature, nonRepudiation",
            "extendedKeyUsage = critical, clientAuth, emailProtection", "subjectKeyIdentifier = hash",
            "authorityKeyIdentifier = keyid:always, issuer:always", "crlDistributionPoints = dp", "authorityInfoAccess = @aia",
            "certificatePolicies = 1.2.410.200005.1.1.1, 1.2.410.200005.1.1.5",
            "policyMappings = 1.2.3.1:1.2.3.2, 1.2.3.3:1.2.3.4", "policyConstraints = requireExplicitPolicy:3",
            "subjectAltName = email:hong@yessign.or.kr, otherName:1.2.410.200004.10.1.1;SEQUENCE:idata, dirName:sandn",
            "[dp]", "fullname = @dpname", "CRLissuer = dirName:sandn",
            "[dpname]", "URI = " + "ldap://localhost:389/cn=crl1p1dp1,ou=dp,o=yessign,c=kr",
            "[aia]", "OCSP;URI = http://localhost/ocsp", "caIssuers;URI = ldap://localhost:389/cn=ca,o=yessign,c=kr",
            "[sandn]", "C = KR", "O = yessign", "CN = crl",
            "[idata]", "name = UTF8:Hong", "infos = SEQUENCE:infos", "[infos]", "info = SEQUENCE:info",
            "[info]", "type = OID:1.2.410.200004.10.1.1.1", "vid = SEQUENCE:vid",
            "[vid]", "alg = SEQUENCE:alg", "id = FORMAT:HEX,OCTETSTRING:0102030405", "[alg]", "oid = OID:sha256", "");

    private static final String DP = "ldap://localhost:389/cn=crl1p1dp1,ou=dp,o=yessign,c=kr";

    private static TestCerts t;

    private static X509CertificateObject ca;

    private static X509CertificateObject leaf;

    private static X509CRLObject crl;

    @BeforeClass
    public static void makeCertificatesAndCrl() throws Exception
    {
        t = new TestCerts();
        Files.writeString(t.file("x.cnf").toPath(), CONFIG);
        Files.writeString(t.file("index.txt").toPath(), "R\t300101000000Z\t240101000000Z\t1234\tunknown\t/CN=x\n");
        t.run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-days", "2",
                "-subj", "/C=KR/O=yessign/OU=AccreditedCA/CN=Test, CA", "-config", "x.cnf", "-extensions", "v3_ca", "-set_serial", "1");
        t.run("openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf.key", "-out", "leaf.csr",
                "-subj", "/C=KR/O=yessign/OU=personal4IB/CN=Hong(Gil)0001", "-config", "x.cnf");
        t.run("openssl", "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "4660", "-days", "1",
                "-extfile", "x.cnf", "-extensions", "leaf", "-outform", "der", "-out", "leaf.der");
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
    public void distributionPointsAndKeyIdentifiers()
    {
        assertEquals(DP, leaf.getDistributionPoint());
        assertTrue(leaf.isCRLDPDistributionPointName());
        assertEquals("CN=crl,O=yessign,C=KR", leaf.getCRLDPcRLIssuer());
        assertEquals("ldap://localhost:389/cn=ca,o=yessign,c=kr", leaf.getAuthorityInfoAccess());
        assertNull(ca.getDistributionPoint());
        assertNull(ca.getCRLDPcRLIssuer());
        assertFalse(ca.isAuthorityInfoAccess());

        assertArrayEquals(ca.getSubjectKeyIdentifier(), leaf.getAuthorityKeyIdentifier());
        assertArrayEquals(new String[] { ca.getSubjectKeyId(), ca.getSubjectDN().getName(), "1" }, leaf.getAuthorityKeyId());
        assertArrayEquals(new String[3], ca.getAuthorityKeyId());
    }

    @Test
    public void policiesConstraintsAndUsages()
    {
        assertArrayEquals(new String[] { "1.2.410.200005.1.1.1", "1.2.410.200005.1.1.5" }, leaf.getPolicy());
        assertArrayEquals(new String[] { "1.2.3.1", "1.2.3.2", "1.2.3.3", "1.2.3.4" }, leaf.getPolicyMappings());
        assertTrue(leaf.isPolicyConstraintsRep());
        assertEquals(3, leaf.getPolicyConstraintsRep());
        assertEquals(3, leaf.getPolicyConstraints()[0]);
        assertTrue(leaf.getPolicyConstraints()[1] > 1000);
        assertNull(ca.getPolicy());
        assertNull(ca.getPolicyConstraints());
        assertFalse(ca.isPolicyConstraintsRep());

        assertTrue(ca.isBasicConstraintscA());
        assertTrue(ca.isBasicConstraintsPathLenghtConstraint());
        assertEquals(1, ca.getBasicConstraintsPathLenghtConstraint());
        assertFalse(leaf.isBasicConstraintscA());
        assertFalse(leaf.isBasicConstraintsPathLenghtConstraint());

        assertTrue(leaf.getExtensionCritial(X509Extension.keyUsage));
        assertFalse(leaf.getExtensionCritial(X509Extension.basicConstraints));
        assertFalse(leaf.getExtensionCritial(X509Extension.nameConstraints));
        assertArrayEquals(new DERObjectIdentifier[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection }, leaf.getExtKeyUsage());
        assertNull(ca.getExtKeyUsage());
    }

    @Test
    public void subjectAltNamesAndNameConstraints() throws Exception
    {
        assertEquals("hong@yessign.or.kr", leaf.getSubjectAlternativeNamerfc822Name());
        assertNull(leaf.getSubjectAlternativeNamedNSName());
        assertEquals("CN=crl,O=yessign,C=KR", leaf.getSubjectAlternativeNameDN());
        assertEquals(2, leaf.getSubjectAlternativeNameflag());
        assertEquals(0, ca.getSubjectAlternativeNameflag());
        ASN1EncodableVector vid = new ASN1EncodableVector();
        vid.add(new DERSequence(NISTObjectIdentifiers.id_sha256));
        vid.add(new DEROctetString(new byte[] { 1, 2, 3, 4, 5 }));
        assertArrayEquals(new DERSequence(vid).getEncoded(), leaf.getSANSubjectAltName());
        assertNull(ca.getSANSubjectAltName());

        assertEquals("yessign.or.kr", ca.getNameConstraintPermittedSubtrees());
        assertEquals("bad.kr", ca.getNameConstraintsExcludedSubtrees());
        assertNull(leaf.getNameConstraintPermittedSubtrees());
    }

    @Test
    public void crlVerifiesAndGivesIssuerValidityIssuingPointAndIndirectEntries() throws Exception
    {
        crl.verify(ca.getPublicKey(), "Eldelor");
        assertEquals("CN=Test, CA,OU=AccreditedCA,O=yessign,C=KR", crl.getIssuerDN().getName());
        assertEquals("CN=\"Test, CA\",OU=AccreditedCA,O=yessign,C=KR", crl.getIssuerDN2().getName());
        assertEquals(crl.getIssuerDN2().getName(), leaf.getIssuerDN2().getName());
        assertTrue(leaf.isCert3280());
        assertEquals("CN=a,L=Seoul,C=KR", X509CertificateObject.dn(new X509Name("C=KR,L=Seoul,CN=a"), false));
        assertTrue(crl.checkValidity(new Date()));
        assertFalse(crl.checkValidity(new Date(crl.getThisUpdate().getTime() - 1000)));
        assertFalse(crl.checkValidity(new Date(crl.getNextUpdate().getTime() + 1000)));
        assertEquals(DP, crl.getIssuingDistributionPointName());
        assertTrue(crl.isIndirectCRL());
        assertEquals(leaf.getAuthorityKeyId()[0], crl.getAuthorityKeyIdentifier()[0]);

        assertTrue(crl.isRevoked(leaf));
        X509CRLEntryObject entry = (X509CRLEntryObject) crl.getRevokedCertificate(leaf.getSerialNumber());
        assertEquals(leaf.getIssuerDN().getName(), entry.getcertificateIssuer());
        assertNull(crl.getRevokedCertificate(BigInteger.ONE));
    }
}
