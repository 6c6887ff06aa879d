/*
 * Tests CipherUtil end to end: its main program on the README's inputs, SEED and ARIA with a
 * 32-byte key-and-IV array, RSA transport of that array through a key-management certificate, and
 * the digest name/OID mapping. TestCerts supplies the scratch folder and the openssl runs. Each
 * test that makes a folder deletes it in finally.
 */
package eldelor.jce.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

import eldelor.jce.provider.pkcs.PKCS5;

public class CipherUtilTest
{
    /** The README's example: inputs made with openssl in c:/test under a working folder, main run there. */
    @Test
    public void mainRunsAsTheReadmeSays() throws Exception
    {
        TestCerts t = new TestCerts();
        try
        {
            // The README's inputs go under c:/test inside the scratch folder: a DER self-signed
            // certificate, and its key as PKCS#8 under PBES2 triple DES with the 16-digit
            // password.
            t.file("c:/test").mkdirs();
            t.run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-subj", "/CN=demo", "-days", "1",
                "-outform", "der", "-out", "c:/test/signCert.der");
            t.run("openssl", "pkcs8", "-topk8", "-v2", "des3", "-v2prf", "hmacWithSHA1", "-in", "key.pem", "-passout", "pass:8888888888888888",
                "-outform", "der", "-out", "c:/test/signPri.key");
            // 5000 random bytes is 312 whole 16-byte blocks plus a partial one.
            byte[] text = new byte[5000];
            new SecureRandom().nextBytes(text);
            Files.write(t.file("c:/test/test.txt").toPath(), text);
            // main runs in a new JVM on this test's classpath. Its output must report a 32-byte
            // RSA-decrypted value and the success line, and test.txt.dec must equal the original
            // bytes.
            String out = t.run(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "eldelor.jce.util.CipherUtil");
            assertTrue(out, out.contains("RSADecrypt length : 32\n") && out.contains("success!!!!\n"));
            assertArrayEquals(text, Files.readAllBytes(t.file("c:/test/test.txt.dec").toPath()));
        }
        finally
        {
            t.delete();
        }
    }

    @Test
    public void seedAndAriaStreamAndWhole() throws Exception
    {
        JCEUtil.initProvider();
        // Bytes 0-15 are the key and 16-31 the IV. The three-argument constructor takes them
        // together and the four-argument one takes them split, and both must agree.
        byte[] keyiv = new byte[32];
        new SecureRandom().nextBytes(keyiv);
        byte[] data = new byte[100];
        for (String alg : new String[] { "SEED", "ARIA" })
        {
            CipherUtil enc = new CipherUtil(alg, keyiv, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Ten bytes, then ninety, then the final call must give the same ciphertext as
            // doEncrypt on all 100 bytes, so partial blocks carry across update calls.
            out.write(enc.update(data, 0, 10));
            out.write(enc.update(data, 10, 90));
            out.write(enc.doFinal());
            CipherUtil dec = new CipherUtil(alg, Arrays.copyOf(keyiv, 16), Arrays.copyOfRange(keyiv, 16, 32), false);
            // dec was made with false, yet doEncrypt and doDecrypt each still work in their own
            // direction.
            assertArrayEquals(out.toByteArray(), dec.doEncrypt(data));
            assertArrayEquals(data, dec.doDecrypt(out.toByteArray()));
            assertArrayEquals(data, dec.doFinal(out.toByteArray(), 0, out.size()));
            // Five bytes is no whole block; doDecrypt returns null rather than throwing.
            assertNull(dec.doDecrypt(new byte[5]));
        }
    }

    @Test
    public void rsaWithKeyManagementCertificate() throws Exception
    {
        TestCerts t = new TestCerts();
        try
        {
            t.rsaCA("ca", "/CN=CA");
            // The leaf's only key usage is keyEncipherment, and its key is written as PBES2 SEED
            // under "pw".
            t.rsaLeaf("km", "/CN=km", "critical, keyEncipherment", "ca");
            File keyFile = t.writeKey("kmPri.key", PKCS5.SEEDV2, t.privateKey("km"), "pw");
            Certificate cert = CipherUtil.getCert(new FileInputStream(t.file("km.der")));
            PrivateKey key = CipherUtil.getPrivateKey("pw".toCharArray(), new FileInputStream(keyFile));
            byte[] keyiv = new byte[32];
            new SecureRandom().nextBytes(keyiv);
            // RSADecrypt takes the Base64 text that RSAEncrypt gives, as the last null check also
            // shows.
            assertArrayEquals(keyiv, CipherUtil.RSADecrypt(key, CipherUtil.RSAEncrypt(cert, keyiv)));
            assertArrayEquals(key.getEncoded(), t.privateKey("km").getEncoded());

            // Failures return null instead of throwing: three bytes are no certificate, a wrong
            // password cannot decrypt, and 256 zero bytes are no valid RSA block.
            assertNull(CipherUtil.getCert(new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
            assertNull(CipherUtil.getPrivateKey("wrong".toCharArray(), new FileInputStream(keyFile)));
            assertNull(CipherUtil.RSADecrypt(key, Base64.encode(new byte[256])));
        }
        finally
        {
            t.delete();
        }
    }

    @Test
    public void digestNamesAndOidsBothWays() throws Exception
    {
        for (String name : new String[] { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" })
        {
            // Each lower-case name maps to an OID and back to its upper-case name, so matching
            // ignores case.
            assertEquals(name, CipherUtil.digestOidToStringName(CipherUtil.digestStringNameToOid(name.toLowerCase())));
        }
        assertEquals(NISTObjectIdentifiers.id_sha256, CipherUtil.digestStringNameToOid("Sha256").getAlgorithm());
        assertEquals(OIWObjectIdentifiers.idSHA1, CipherUtil.digestStringNameToOid("SHA1").getAlgorithm());
        // An unknown digest gives null by name and an empty string by OID.
        assertNull(CipherUtil.digestStringNameToOid("md5"));
        assertEquals("", CipherUtil.digestOidToStringName(new AlgorithmIdentifier(PKCSObjectIdentifiers.md5)));
    }
}
