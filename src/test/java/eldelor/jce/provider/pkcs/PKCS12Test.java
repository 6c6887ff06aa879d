/*
 * Round-trips private keys and certificate chains through PKCS12.storePKCS12 and the PKCS12
 * reading constructor, and checks that files made by the openssl tool load and that openssl reads
 * what this code writes. A shared TestCerts instance, built once before the tests and deleted
 * after them, generates an RSA CA and a key-encipherment leaf in its working directory. The tests
 * read those keys and certificates back by name and write further files into the same directory.
 * The KCDSA case builds its key pairs and certificates in memory instead.
 */
package eldelor.jce.provider.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.util.TestCerts;

public class PKCS12Test
{
    /**
     * Set in makeFiles and read by both tests, so it must exist before any test runs; removeFiles
     * deletes every file made through it.
     */
    private static TestCerts t;

    @BeforeClass
    public static void makeFiles() throws Exception
    {
        t = new TestCerts();
        t.rsaCA("ca", "/C=KR/O=yessign/CN=CA");
        // Passes "ca", made on the line before, as its last argument, so the two calls must stay
        // in this order.
        t.rsaLeaf("km", "/C=KR/O=yessign/CN=Hong", "critical, keyEncipherment", "ca");
    }

    @AfterClass
    public static void removeFiles() throws Exception
    {
        t.delete();
    }

    // the chain is stored CA first: getCertificate must pick the one that matches the key
    private static void assertStoresAndLoads(PrivateKey key, Certificate ca, Certificate cert) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Certificate[] chain = { ca, cert };
        // Stored under alias "user" with password "pw"; the same bytes are read back on the next
        // line.
        PKCS12.storePKCS12("user", chain, key, "pw".toCharArray(), out);
        PKCS12 p12 = new PKCS12(new ByteArrayInputStream(out.toByteArray()), "pw".toCharArray());
        assertArrayEquals(key.getEncoded(), p12.getPrivateKey().getEncoded());
        // The array comparison is order-sensitive, so the CA-first order must survive the round
        // trip.
        assertArrayEquals(chain, p12.getCertificates());
        assertEquals(cert, p12.getCertificate());
        // Any exception passes; the check is only that a different password does not give the file
        // back.
        assertThrows(Exception.class, () -> new PKCS12(new ByteArrayInputStream(out.toByteArray()), "wrong".toCharArray()));
    }

    @Test
    public void storesAndLoadsRsaAndKcdsaKeys() throws Exception
    {
        // RSA case, using the key and certificates written by makeFiles.
        assertStoresAndLoads(t.privateKey("km"), t.cert("ca"), t.cert("km"));

        // The KCDSA CA is self-signed: its subject and issuer DN are both caDN and it signs with
        // its own private key, while the user certificate is signed by the CA key.
        KeyPair ca = TestCerts.kcdsaKeyPair();
        KeyPair user = TestCerts.kcdsaKeyPair();
        String caDN = "C=KR,O=yessign,CN=KCDSA CA";
        assertStoresAndLoads(user.getPrivate(), TestCerts.kcdsaCert(caDN, ca.getPublic(), caDN, ca.getPrivate(), KeyUsage.keyCertSign),
            TestCerts.kcdsaCert("C=KR,O=yessign,CN=Kim", user.getPublic(), caDN, ca.getPrivate(), KeyUsage.digitalSignature));
    }

    // a 3DES file and a legacy one (RC2-40 certificate bags); openssl reads what storePKCS12 wrote, friendlyName too
    @Test
    public void readsAndWritesOpensslFiles() throws Exception
    {
        // openssl pkcs12 takes the certificate in PEM, so the DER file is converted first.
        t.run("openssl", "x509", "-inform", "DER", "-in", "km.der", "-out", "km.pem");
        t.run("openssl", "pkcs12", "-export", "-keypbe", "PBE-SHA1-3DES", "-certpbe", "PBE-SHA1-3DES", "-macalg", "sha1",
            "-inkey", "km.key", "-in", "km.pem", "-passout", "pass:pw", "-out", "km.p12");
        t.run("openssl", "pkcs12", "-export", "-legacy", "-inkey", "km.key", "-in", "km.pem", "-passout", "pass:pw", "-out", "rc2.p12");
        // Both files must yield the same key and leaf as the originals, whichever cipher protected
        // their bags; the file name labels a failing assertion.
        for (String name : new String[] { "km.p12", "rc2.p12" })
        {
            PKCS12 p12 = new PKCS12(new FileInputStream(t.file(name)), "pw".toCharArray());
            assertArrayEquals(name, t.privateKey("km").getEncoded(), p12.getPrivateKey().getEncoded());
            assertEquals(name, t.cert("km"), p12.getCertificate());
        }
        // The reverse direction: storePKCS12 writes a file, and openssl must parse it with the
        // same password; -nokeys makes it print only the certificate part with its bag attributes.
        PKCS12.storePKCS12("user", new Certificate[] { t.cert("km") }, t.privateKey("km"), "pw".toCharArray(), new FileOutputStream(t.file("eldelor.p12")));
        assertTrue(t.run("openssl", "pkcs12", "-in", "eldelor.p12", "-passin", "pass:pw", "-nokeys").contains("friendlyName: user"));
    }
}
