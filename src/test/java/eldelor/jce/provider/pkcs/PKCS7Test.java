/*
 * Exercises PKCS7's builders for data, signed, enveloped, encrypted and signed-and-enveloped
 * content, and its verifier. Key forms read from files on disk, interoperability with openssl, and
 * the error message left in JCEUtil are covered too. makeCerts builds all keys and certificates
 * once, writes a signing and a key-management key and certificate into a user folder under the
 * work directory, and registers that directory with setEnvForPKCS7. The forms that take a folder
 * path, or a folder name with a password, read from there. Every test opens messages through open,
 * which passes the certificate, private key or password that each content type needs.
 */
package eldelor.jce.provider.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.util.HexPrint;
import eldelor.jce.util.JCEUtil;
import eldelor.jce.util.TestCerts;

public class PKCS7Test
{
    static final byte[] MSG = "PKCS#7 test message".getBytes();

    static TestCerts tc;

    /**
     * Set once in makeCerts; km1, km2 and km3 are three key-management recipients, and only km1's
     * key is also stored in the folder.
     */
    static Certificate signCert, km1, km2, km3, kcdsaCert;

    static PrivateKey signKey, kmKey1, kmKey2, kmKey3, kcdsaKey;

    /** An RSA CA; a signing certificate and three key-management ones (critical keyUsage keyEncipherment); a KCDSA signing one. */
    @BeforeClass
    public static void makeCerts() throws Exception
    {
        tc = new TestCerts();
        tc.rsaCA("ca", "/C=KR/O=yessign/CN=Test CA");
        signCert = tc.rsaLeaf("sign", "/C=KR/O=yessign/CN=Hong", "critical, digitalSignature, nonRepudiation", "ca");
        km1 = tc.rsaLeaf("km1", "/C=KR/O=yessign/CN=Hong", "critical, keyEncipherment", "ca");
        km2 = tc.rsaLeaf("km2", "/C=KR/O=yessign/CN=Kim", "critical, keyEncipherment", "ca");
        km3 = tc.rsaLeaf("km3", "/C=KR/O=yessign/CN=Lee", "critical, keyEncipherment", "ca");
        signKey = tc.privateKey("sign");
        kmKey1 = tc.privateKey("km1");
        kmKey2 = tc.privateKey("km2");
        kmKey3 = tc.privateKey("km3");
        KeyPair kp = TestCerts.kcdsaKeyPair();
        kcdsaKey = kp.getPrivate();
        // Self-signed KCDSA certificate: subject and issuer DN match, and kcdsaKey signs it.
        kcdsaCert = TestCerts.kcdsaCert("C=KR,O=yessign,CN=KCDSA", kp.getPublic(), "C=KR,O=yessign,CN=KCDSA", kcdsaKey,
            KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        // baseDir/hong holds the files the certPath and subjectDN forms read
        tc.writeKey("hong/" + PKCS7.signPri, PKCS5.SEEDV2, signKey, "pw");
        // The key-management key saved here is km1's, so the folder forms open only messages that
        // list km1.
        tc.writeKey("hong/" + PKCS7.kmPri, PKCS5.SEEDV2, kmKey1, "pw");
        Files.copy(tc.file("sign.der").toPath(), tc.file("hong/" + PKCS7.signCert).toPath());
        Files.copy(tc.file("km1.der").toPath(), tc.file("hong/" + PKCS7.kmCert).toPath());
        // Must follow the writes above; it registers the work directory that the folder name is
        // resolved under.
        PKCS7.setEnvForPKCS7(tc.dir.getPath());
    }

    @AfterClass
    public static void removeCerts() throws Exception
    {
        tc.delete();
    }

    static byte[] open(byte[] p7, Certificate cert, PrivateKey key, char[] password) throws Exception
    {
        // Arguments may be null when the content type does not use them: signed data needs none,
        // enveloped data a recipient certificate and key, encrypted data a password.
        return PKCS7.verifyPKCS7(new ByteArrayInputStream(p7), cert, key, password);
    }

    static byte[] sha1WithRSA(byte[] message) throws Exception
    {
        // A SHA-1 RSA signature made through the project's provider, for the forms that take a
        // ready-made signature.
        Signature s = Signature.getInstance("SHA1WithRSA", "Eldelor");
        s.initSign(signKey);
        s.update(message);
        return s.sign();
    }

    @Test
    public void signedDataIsVerified() throws Exception
    {
        // MD5 is tried with RSA only; the KCDSA loop below uses SHA1 and SHA256.
        for (String md : new String[] {"MD5", "SHA1", "SHA256"})
        {
            assertArrayEquals(md, MSG, open(PKCS7.signedData(MSG, signCert, signKey, md, true), null, null, null));
        }
        for (String md : new String[] {"SHA1", "SHA256"})
        {
            assertArrayEquals(md, MSG, open(PKCS7.signedData(MSG, kcdsaCert, kcdsaKey, md, true), null, null, null));
        }
        // Ready-made signature form: signedData wraps the value made outside instead of signing.
        assertArrayEquals(MSG, open(PKCS7.signedData(MSG, signCert, sha1WithRSA(MSG), true), null, null, null));
        // Folder-path form: the signing key and certificate are read from the folder and decrypted
        // with "pw"; this path ends with a separator.
        byte[] p7 = PKCS7.signedData(MSG, tc.dir.getPath() + "/hong/", "pw", "SHA256", true);
        assertArrayEquals(MSG, open(p7, null, null, null));
        // a folder whose name has a dot, given without the trailing separator
        File dotted = Files.createSymbolicLink(tc.file("hong.kim").toPath(), tc.file("hong").toPath()).toFile();
        assertArrayEquals(MSG, open(PKCS7.signedData(MSG, dotted.getPath(), "pw", "SHA1", true), null, null, null));

        assertEquals(signCert, PKCS7.getCertsForPKCS7(new ByteArrayInputStream(p7))[0]);
        assertArrayEquals(MSG, PKCS7.getSignedMessageForPKCS7(new ByteArrayInputStream(p7)));
        Signature s = Signature.getInstance("SHA256WithRSA", "Eldelor");
        s.initVerify(signCert.getPublicKey());
        s.update(MSG);
        // The raw signature must verify over MSG alone, which holds only when signedData here
        // signs the content without signed attributes.
        assertTrue(s.verify(PKCS7.getSignedSignatureForPKCS7(new ByteArrayInputStream(p7))));

        Files.write(tc.file("signed.p7").toPath(), p7);
        Files.write(tc.file("msg").toPath(), MSG);
        // -noverify skips building a chain to trusted roots, since the test CA is not trusted by
        // openssl; the signature itself is still checked.
        String out = tc.run("openssl", "cms", "-verify", "-inform", "DER", "-noverify", "-in", "signed.p7");
        assertTrue(out, out.contains("Verification successful") && out.contains(new String(MSG)));

        // signed attributes vouch for the content through its messageDigest
        tc.run("openssl", "cms", "-sign", "-nodetach", "-binary", "-md", "sha256", "-in", "msg", "-signer", "sign.der",
            "-inkey", "sign.key", "-outform", "DER", "-out", "attrs.p7");
        byte[] attrs = Files.readAllBytes(tc.file("attrs.p7").toPath());
        assertArrayEquals(MSG, open(attrs, null, null, null));
        try
        {
            // ISO-8859-1 keeps bytes and chars one to one, so "test" in the content becomes "TEST"
            // with the length unchanged and the DER still parses; only the messageDigest check can
            // catch it.
            open(new String(attrs, "ISO-8859-1").replace("test", "TEST").getBytes("ISO-8859-1"), null, null, null);
            fail();
        }
        catch (PKCS7Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("messageDigest"));
        }

        p7[p7.length - 1] ^= 1; // the signature ends the encoding
        // Reset so the message read afterwards can only come from this failed verify.
        JCEUtil.setErrorcode("0000");
        try
        {
            open(p7, null, null, null);
            fail();
        }
        catch (PKCS7Exception e)
        {
            // The text is read from JCEUtil, where the failed verify left it.
            assertEquals("The signature value is wrong.", JCEUtil.getErrormsg());
        }
    }

    @Test
    public void envelopedDataOpensForEachRecipientOnly() throws Exception
    {
        Certificate[] recipients = {km1, km2};
        // Each algorithm is checked for both listed recipients, for the folder key (km1's), and
        // for km3, which was never listed.
        for (String alg : new String[] {"DES", "SEED", "DESEDE", "ARIA"})
        {
            byte[] p7 = PKCS7.envelopedData(MSG, recipients, alg);
            assertArrayEquals(alg, MSG, open(p7, km1, kmKey1, null));
            assertArrayEquals(alg, MSG, open(p7, km2, kmKey2, null));
            // Folder-name form with a password, resolved under the directory from setEnvForPKCS7;
            // it opens with km1's stored key.
            assertArrayEquals(alg, MSG, PKCS7.verifyPKCS7(new ByteArrayInputStream(p7), "hong", "pw".toCharArray()));
            try
            {
                open(p7, km3, kmKey3, null);
                fail();
            }
            catch (PKCS7Exception e)
            {
                assertTrue(e.getMessage().contains("Invalid Recepient"));
            }
        }
        // The CMS variant with its own verifier, opened by the second recipient.
        byte[] cms = PKCS7.envelopedDataCMS(MSG, recipients, "SEED");
        assertArrayEquals(MSG, PKCS7.verifyPKCS7CMS(new ByteArrayInputStream(cms), km2, kmKey2));
        assertTrue("the session key and IV stay out of shared fields", PKCS7.Key == null && PKCS7.Iv == null);
    }

    @Test
    public void encryptedDataOpensWithItsPasswordOnly() throws Exception
    {
        for (String alg : new String[] {"DES", "SEED", "DESEDE"})
        {
            // Password-based encryption; no certificate or key is involved.
            byte[] p7 = PKCS7.encryptedData(MSG, "pw".toCharArray(), alg);
            assertArrayEquals(alg, MSG, open(p7, null, null, "pw".toCharArray()));
            try
            {
                // a wrong key gives bad padding, or (rarely) other bytes
                assertFalse(Arrays.equals(MSG, open(p7, null, null, "wrong".toCharArray())));
            }
            catch (PKCS7Exception e)
            {
            }
        }
        // Captures standard output during one encryption; finally restores it even if
        // encryptedData throws, so later output goes to the real stream.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(log));
        try
        {
            PKCS7.encryptedData(MSG, "pw".toCharArray(), "SEED");
        }
        finally
        {
            System.setOut(stdout);
        }
        // The hex form of the plaintext must not appear anywhere in the captured output.
        assertFalse("the message is not logged", log.toString().contains(HexPrint.byteArrayToHexString(MSG)));
    }

    @Test
    public void signedAndEnvelopedDataOpensAndVerifies() throws Exception
    {
        // With km2 listed first, opening with km1 has to use the second recipient entry.
        Certificate[] recipients = {km2, km1};
        byte[] signature = sha1WithRSA(MSG);
        // One message per signing form: RSA key, KCDSA key, ready-made signature in both argument
        // orders, and folder name with password, each with its own cipher.
        byte[][] made = {
            PKCS7.signedAndEnvelopedData(MSG, signCert, signKey, recipients, "SEED", "SHA256"),
            PKCS7.signedAndEnvelopedData(MSG, kcdsaCert, kcdsaKey, recipients, "ARIA", "SHA1"),
            PKCS7.signedAndEnvelopedData(MSG, signature, signCert, recipients, "DES", "SHA1"),
            PKCS7.signedAndEnvelopedData(MSG, signCert, signature, recipients, "DESEDE", "SHA1"),
            PKCS7.signedAndEnvelopedData(MSG, "hong", "pw".toCharArray(), recipients, "SEED", "SHA1")};
        for (byte[] p7 : made)
        {
            assertArrayEquals(MSG, open(p7, km1, kmKey1, null));
        }
        // Plain data content opens with no key at all.
        assertArrayEquals(MSG, open(PKCS7.data(MSG), null, null, null));
    }
}
