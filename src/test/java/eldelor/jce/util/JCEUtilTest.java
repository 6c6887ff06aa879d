/*
 * Tests how JCEUtil reads certificates and password-protected private keys, its error codes and
 * messages, and its password changes. Files are made once per class in a TestCerts folder: an RSA
 * CA and leaf through openssl, and a KCDSA key pair in memory. JCEUtil keeps a static error code
 * that failures set. assertRefuses clears it first, so a value left by an earlier failure cannot
 * satisfy the check.
 */
package eldelor.jce.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldelor.util.x500.DN;

import eldelor.jce.provider.key.EldeLorKCDSAPublicKey;
import eldelor.jce.provider.pkcs.CertException;
import eldelor.jce.provider.pkcs.PKCS5;
import eldelor.jce.provider.pkcs.PrivateKeyException;
import eldelor.jce.provider.x509.X509CertificateObject;

public class JCEUtilTest
{
    /**
     * Each scheme is used in readsEncryptedPrivateKeys to write and read both the RSA and the
     * KCDSA key.
     */
    private static final ASN1ObjectIdentifier[] SCHEMES = { PKCS5.DESV1, PKCS5.SEEDV1, PKCS5.DESedeV2, PKCS5.SEEDV2, PKCS5.ARIACBC };

    private static TestCerts t;

    private static X509Certificate rsaCA;

    private static PrivateKey rsa;

    private static KeyPair kcdsa;

    @BeforeClass
    public static void makeFiles() throws Exception
    {
        t = new TestCerts();
        rsaCA = t.rsaCA("ca", "/C=KR/O=yessign/OU=AccreditedCA/CN=CA");
        t.rsaLeaf("leaf", "/C=KR/O=yessign/CN=Hong", "critical, digitalSignature", "ca");
        rsa = t.privateKey("leaf");
        kcdsa = TestCerts.kcdsaKeyPair();
    }

    @AfterClass
    public static void removeFiles() throws Exception
    {
        t.delete();
    }

    /**
     * The alternate DN string built from the issuer's subject RDNs, which getIssuerDN().getName()
     * should equal on certificates it issued.
     */
    private static String issuerAltDN(X509Certificate issuer)
    {
        return DN.getAltDN(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()).getRDNs());
    }

    private static void assertReads(PrivateKey expected, String password, File file) throws Exception
    {
        // Compares encodings, with the file name as the failure label.
        assertArrayEquals(file.getName(), expected.getEncoded(), JCEUtil.readPrivateKey(password, file.getPath()).getEncoded());
    }

    private static void assertRefuses(String password, File file)
    {
        JCEUtil.setErrorcode("0");
        try
        {
            JCEUtil.readPrivateKey(password, file.getPath());
            fail(file.getName());
        }
        catch (PrivateKeyException e)
        {
            // Every refusal of a key must set code 30024.
            assertEquals(30024, JCEUtil.getErrorcode());
        }
    }

    @Test
    public void readsRsaAndKcdsaCertificates() throws Exception
    {
        String leaf = t.file("leaf.der").getPath();
        byte[] der = Files.readAllBytes(t.file("leaf.der").toPath());
        X509Certificate cert = JCEUtil.getCert(new FileInputStream(leaf));
        // The same certificate must come from a stream, a path and raw bytes. Its issuer name must
        // use the alternate DN form, and its signature must verify against the CA key under the
        // Eldelor provider.
        assertEquals(cert, JCEUtil.readCertificate(leaf));
        assertEquals(cert, JCEUtil.readCertificate(der));
        assertEquals(issuerAltDN(rsaCA), cert.getIssuerDN().getName());
        cert.verify(rsaCA.getPublicKey(), "Eldelor");
        t.run("openssl", "x509", "-inform", "DER", "-in", "leaf.der", "-out", "two.pem");
        // two.pem holds the leaf and then the CA. readCertificate returns the first one, and
        // generateCertificates finds both.
        t.run("sh", "-c", "openssl x509 -inform DER -in ca.der >> two.pem");
        assertEquals(cert, JCEUtil.readCertificate(t.file("two.pem").getPath()));
        assertEquals(2, CertificateFactory.getInstance("X.509", "Eldelor").generateCertificates(new FileInputStream(t.file("two.pem"))).size());
        // An object already of the provider's class comes back unchanged. One parsed by the SUN
        // provider is converted and keeps its DER.
        assertSame(cert, JCEUtil.getX509CertificateObject(cert));
        Certificate jdk = CertificateFactory.getInstance("X.509", "SUN").generateCertificate(new ByteArrayInputStream(der));
        assertArrayEquals(der, JCEUtil.getX509CertificateObject(jdk).getEncoded());

        // A self-signed KCDSA CA with keyCertSign, and a leaf it signs with digitalSignature. Read
        // back, the leaf gives a KCDSA public key and verifies against the CA.
        KeyPair ca = TestCerts.kcdsaKeyPair();
        X509Certificate kcdsaCA = TestCerts.kcdsaCert("C=KR,O=yessign,CN=KCDSA CA", ca.getPublic(), "C=KR,O=yessign,CN=KCDSA CA", ca.getPrivate(), KeyUsage.keyCertSign);
        X509Certificate kcdsaLeaf = TestCerts.kcdsaCert("C=KR,O=yessign,CN=Kim", kcdsa.getPublic(), "C=KR,O=yessign,CN=KCDSA CA", ca.getPrivate(), KeyUsage.digitalSignature);
        Files.write(t.file("kcdsa.der").toPath(), kcdsaLeaf.getEncoded());
        X509CertificateObject read = JCEUtil.getX509CertificateObject(JCEUtil.readCertificate(t.file("kcdsa.der").getPath()));
        assertEquals(issuerAltDN(kcdsaCA), read.getIssuerDN().getName());
        assertTrue(read.getPublicKey() instanceof EldeLorKCDSAPublicKey);
        read.verify(kcdsaCA.getPublicKey(), "Eldelor");
    }

    @Test
    public void certificateErrors() throws Exception
    {
        try
        {
            // A missing file sets 20003. The encrypted-key file that follows is readable but no
            // certificate: reading it by path sets 50002, while reading its bytes returns null.
            JCEUtil.readCertificate(t.file("missing.der").getPath());
            fail();
        }
        catch (CertException e)
        {
            assertEquals(20003, JCEUtil.getErrorcode());
        }
        File notCert = t.writeKey("notcert.der", PKCS5.SEEDV2, rsa, "pw");
        try
        {
            JCEUtil.readCertificate(notCert.getPath());
            fail();
        }
        catch (CertException e)
        {
            assertEquals(50002, JCEUtil.getErrorcode());
        }
        assertNull(JCEUtil.readCertificate(Files.readAllBytes(notCert.toPath())));

        // no certificate in a text file or an empty input: 50002, as for a wrong DER file
        File text = t.file("text.txt");
        Files.writeString(text.toPath(), "not a certificate\n");
        File empty = t.file("empty.der");
        Files.write(empty.toPath(), new byte[0]);
        // The path and the stream overloads must both set 50002 for each file.
        for (File file : new File[] { text, empty })
        {
            JCEUtil.setErrorcode("0");
            try
            {
                JCEUtil.readCertificate(file.getPath());
                fail(file.getName());
            }
            catch (CertException e)
            {
                assertEquals(50002, JCEUtil.getErrorcode());
            }
            JCEUtil.setErrorcode("0");
            try
            {
                JCEUtil.getCert(new FileInputStream(file));
                fail(file.getName());
            }
            catch (CertException e)
            {
                assertEquals(50002, JCEUtil.getErrorcode());
            }
            assertNull(JCEUtil.readCertificate(Files.readAllBytes(file.toPath())));
        }
        // The message is looked up in the ServerMessage bundle under the last code set.
        assertEquals(ResourceBundle.getBundle("eldelor.jce.util.message.ServerMessage").getString("50002"), JCEUtil.getErrormsg());
    }

    @Test
    public void readsEncryptedPrivateKeys() throws Exception
    {
        // openssl's own PBES2 triple-DES output, with HMAC-SHA1 as the PRF, must be readable too.
        t.run("openssl", "pkcs8", "-topk8", "-v2", "des3", "-v2prf", "hmacWithSHA1", "-in", "leaf.key", "-outform", "DER", "-out", "openssl.key", "-passout", "pass:open");
        assertReads(rsa, "open", t.file("openssl.key"));
        for (ASN1ObjectIdentifier scheme : SCHEMES)
        {
            // Files are named by the scheme's dotted OID, so each scheme gets its own file.
            assertReads(rsa, "rsa-pw", t.writeKey("rsa" + scheme, scheme, rsa, "rsa-pw"));
            assertReads(kcdsa.getPrivate(), "kcdsa-pw", t.writeKey("kcdsa" + scheme, scheme, kcdsa.getPrivate(), "kcdsa-pw"));
        }
        // openssl reads what PKCS5 wrote (PBES1 SHA-1/DES, PBES2 DESede)
        String pem = Files.readString(t.file("leaf.key").toPath());
        // Decrypting must reproduce leaf.key's PEM text exactly. The PBES1 file needs openssl's
        // legacy provider loaded beside the default one.
        assertEquals(pem, t.run("openssl", "pkcs8", "-provider", "legacy", "-provider", "default", "-inform", "DER", "-in", "rsa" + PKCS5.DESV1, "-passin", "pass:rsa-pw"));
        assertEquals(pem, t.run("openssl", "pkcs8", "-inform", "DER", "-in", "rsa" + PKCS5.DESedeV2, "-passin", "pass:rsa-pw"));

        // A file made by openssl and one made by the provider both refuse a wrong password with
        // 30024 and its bundle message.
        assertRefuses("wrong", t.file("openssl.key"));
        assertRefuses("wrong", t.file("kcdsa" + PKCS5.SEEDV1));
        assertEquals(ResourceBundle.getBundle("eldelor.jce.util.message.ServerMessage").getString("30024"), JCEUtil.getErrormsg());
    }

    @Test
    public void changesPrivateKeyPasswords() throws Exception
    {
        SecureRandom random = new SecureRandom();
        // The int argument picks the file: 0 changes kmPri.key only, 1 signPri.key only, 2 both. 3
        // throws IllegalArgumentException and leaves kmPri.key under its old password.
        File km = t.writeKey("user/kmPri.key", PKCS5.SEEDV2, rsa, "old");
        File sign = t.writeKey("user/signPri.key", PKCS5.ARIACBC, kcdsa.getPrivate(), "old");
        String base = t.dir.getPath();
        assertTrue(JCEUtil.changePrivateKey(base, "user", "old".toCharArray(), "new".toCharArray(), random, 0));
        assertReads(rsa, "new", km);
        assertRefuses("old", km);
        assertReads(kcdsa.getPrivate(), "old", sign);
        assertTrue(JCEUtil.changePrivateKey(base, "user", "old".toCharArray(), "new".toCharArray(), random, 1));
        assertReads(kcdsa.getPrivate(), "new", sign);
        assertRefuses("old", sign);
        assertTrue(JCEUtil.changePrivateKey(base, "user", "new".toCharArray(), "newer".toCharArray(), random, 2));
        assertReads(rsa, "newer", km);
        assertReads(kcdsa.getPrivate(), "newer", sign);
        assertRefuses("new", sign);
        try
        {
            JCEUtil.changePrivateKey(base, "user", "newer".toCharArray(), "x".toCharArray(), random, 3);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        assertReads(rsa, "newer", km);

        // The byte form takes the new password before the old one. Given a wrong old password, it
        // returns null.
        byte[] changed = JCEUtil.changePrivateKey(Files.readAllBytes(km.toPath()), "bytes".toCharArray(), "newer".toCharArray());
        Files.write(km.toPath(), changed);
        assertReads(rsa, "bytes", km);
        assertRefuses("newer", km);
        assertNull(JCEUtil.changePrivateKey(changed, "x".toCharArray(), "wrong".toCharArray()));

        // The overloads that take a key object build a fresh encrypted file, one with no scheme
        // argument and one with SEEDV1. Writing it over km replaces the previous password.
        Files.write(km.toPath(), JCEUtil.changePrivateKey(kcdsa.getPrivate(), "plain".toCharArray(), random, 0));
        assertReads(kcdsa.getPrivate(), "plain", km);
        Files.write(km.toPath(), JCEUtil.changePrivateKey(PKCS5.SEEDV1, rsa, "v1".toCharArray(), random, 0));
        assertReads(rsa, "v1", km);
        assertRefuses("plain", km);
    }
}
