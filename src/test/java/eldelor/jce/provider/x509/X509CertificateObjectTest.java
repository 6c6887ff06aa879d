package eldelor.jce.provider.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import com.eldelor.util.x500.DN;

import eldelor.jce.crypto.spec.KCDSAParameterSpec;
import eldelor.jce.provider.EldeLorProvider;
import eldelor.jce.provider.key.EldeLorKCDSAPublicKey;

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

    private static File dir;

    private static X509CertificateObject ca;

    private static X509CertificateObject leaf;

    private static X509CRLObject crl;

    private static void run(String... command) throws Exception
    {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(new String(out), 0, p.waitFor());
    }

    private static byte[] read(String name) throws Exception
    {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @BeforeClass
    public static void makeCertificatesAndCrl() throws Exception
    {
        Security.addProvider(new EldeLorProvider());
        dir = Files.createTempDirectory("x509").toFile();
        Files.writeString(new File(dir, "x.cnf").toPath(), CONFIG);
        Files.writeString(new File(dir, "index.txt").toPath(), "R\t300101000000Z\t240101000000Z\t1234\tunknown\t/CN=x\n");
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-days", "2",
                "-subj", "/C=KR/O=yessign/OU=AccreditedCA/CN=Test, CA", "-config", "x.cnf", "-extensions", "v3_ca", "-set_serial", "1");
        run("openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf.key", "-out", "leaf.csr",
                "-subj", "/C=KR/O=yessign/OU=personal4IB/CN=Hong(Gil)0001", "-config", "x.cnf");
        run("openssl", "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "4660", "-days", "1",
                "-extfile", "x.cnf", "-extensions", "leaf", "-outform", "der", "-out", "leaf.der");
        run("openssl", "ca", "-gencrl", "-config", "x.cnf", "-out", "crl.pem");

        EldeLorCertificateFactory factory = new EldeLorCertificateFactory();
        ca = (X509CertificateObject) factory.engineGenerateCertificate(new ByteArrayInputStream(read("ca.pem")));
        leaf = (X509CertificateObject) factory.engineGenerateCertificate(new ByteArrayInputStream(read("leaf.der")));
        crl = (X509CRLObject) factory.engineGenerateCRL(new ByteArrayInputStream(read("crl.pem")));
    }

    @AfterClass
    public static void removeFiles()
    {
        for (File f : dir.listFiles())
        {
            f.delete();
        }
        dir.delete();
    }

    @Test
    public void factoryGivesOwnTypesThatVerify() throws Exception
    {
        byte[] pems = (new String(read("ca.pem")) + new String(read("ca.pem"))).getBytes();
        Collection certs = new EldeLorCertificateFactory().engineGenerateCertificates(new ByteArrayInputStream(pems));
        assertEquals(2, certs.size());
        assertTrue(certs.iterator().next() instanceof X509CertificateObject);
        leaf.verify(ca.getPublicKey(), "Eldelor");
        crl.verify(ca.getPublicKey(), "Eldelor");
        assertArrayEquals(read("leaf.der"), leaf.getEncoded());
    }

    @Test
    public void dnIsReversedAsAltDN()
    {
        X500Name subject = X500Name.getInstance(leaf.getSubjectX500Principal().getEncoded());
        X500Name issuer = X500Name.getInstance(leaf.getIssuerX500Principal().getEncoded());
        assertEquals(DN.getAltDN(subject.getRDNs()), leaf.getSubjectDN().getName());
        assertEquals("CN=Test, CA,OU=AccreditedCA,O=yessign,C=KR", leaf.getIssuerDN().getName());
        assertEquals(DN.getAltDN2(issuer.getRDNs()), leaf.getIssuerDN2().getName());
        assertEquals(leaf.getIssuerDN().getName(), crl.getIssuerDN().getName());
        assertEquals(leaf.getIssuerDN2().getName(), crl.getIssuerDN2().getName());
        assertTrue(leaf.isCert3280());
        assertEquals("CN=a,L=Seoul,C=KR", X509CertificateObject.dn(new X509Name("C=KR,L=Seoul,CN=a"), false));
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
    public void crlValidityIssuingPointAndIndirectEntries()
    {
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

    @Test
    public void kcdsaCertificateGivesKcdsaKeyAndVerifies() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("KCDSA", "Eldelor");
        kpg.initialize(new KCDSAParameterSpec(
                new BigInteger("d7b9afc104f4d53f737db88d6bf77e12cd7ec3d71cbe3cb74cd224bff348154afba6bfed797044dfc655dcc20c952c0ec43a97e1ad67e687d10729caf622845d162afca8f0248cc412b3596c4c5d3384f7e25ee644ba87bb09b164fb465477b87fdba5eaa400ffa0925714ae19464ffacead3a9750d121948ab2d8d65c82379f", 16),
                new BigInteger("c3ddd3717bf05b8f8dd725c162f0b9432c6f77fb", 16),
                new BigInteger("50e414c7a56892d1ad633e42d5cd8346f2c09808111c772cc30b0c544102c27e7b5f9bec57b9df2a153128919d795e46652b2a072e1f2517f2a3afff5815253aaefe35724cfa1af6afce3a6b41e3d0e13bed0eff54383c4665e69b47ba79bbc3339f86b9be2b58894a18b201afc41fe3a0d93d3125efda79bc50dbbb2c3ab639", 16)),
                new SecureRandom());
        KeyPair pair = kpg.generateKeyPair();

        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(KISAObjectIdentifiers.kcdsaWithSHA1);
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        gen.setSerialNumber(new DERInteger(7));
        gen.setIssuer(new X509Name("C=KR,O=yessign,CN=kcdsa"));
        gen.setSubject(new X509Name("C=KR,O=yessign,CN=kcdsa"));
        gen.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
        gen.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000)));
        gen.setSignature(sigAlg);
        gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(pair.getPublic().getEncoded())));
        TBSCertificateStructure tbs = gen.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA1WithKCDSA", "Eldelor");
        signer.initSign(pair.getPrivate());
        signer.update(tbs.getDEREncoded());
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(sigAlg);
        v.add(new DERBitString(signer.sign()));

        X509CertificateObject cert = (X509CertificateObject) new EldeLorCertificateFactory()
                .engineGenerateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
        assertTrue(cert.getPublicKey() instanceof EldeLorKCDSAPublicKey);
        cert.verify(pair.getPublic(), "Eldelor");
        cert.verify(cert.getPublicKey(), "Eldelor");
    }
}
