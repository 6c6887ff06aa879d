/*
 * Tests PKCS7Bio, which signs and opens messages with token keys picked by a key-directory system
 * property and a BioCertInfo, rather than with a private key passed in. makeTokenKeys makes two
 * RSA keys with openssl as PKCS#8 DER files named after division and index, points the property at
 * the work directory, and sets info to division 3, signing index 1 and key-management index 2.
 * Messages built by PKCS7Bio are checked with the general PKCS7 verifier and the JDK signature
 * engine. Messages built by PKCS7 or openssl are opened through PKCS7Bio with the token key.
 */
package eldelor.jce.provider.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.util.Base64;
import eldelor.jce.util.BioCertInfo;
import eldelor.jce.util.TestCerts;

public class PKCS7BioTest
{
    /**
     * Contains "token", which signedAttributesMustMatchTheContent rewrites to alter the content.
     */
    private static final byte[] MSG = "biometric token message".getBytes();

    private static TestCerts t;

    private static Certificate signCert;

    private static Certificate kmCert;

    /**
     * Shared by every test; the fields set in makeTokenKeys decide which key files act as the
     * token keys.
     */
    private static final BioCertInfo info = new BioCertInfo();

    /** Token key division-index.der and its self-signed certificate with a critical keyUsage. */
    private static Certificate makeKey(String name, String keyUsage) throws Exception
    {
        // -nodes leaves k.pem unencrypted so the pkcs8 step can read it; k.pem is overwritten by
        // each call, so the conversion below must run before the next key is made.
        t.run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem", "-subj", "/C=KR/O=yessign/CN=" + name,
                "-addext", "keyUsage=critical," + keyUsage, "-days", "1", "-outform", "DER", "-out", name + ".crt");
        t.run("openssl", "pkcs8", "-topk8", "-nocrypt", "-in", "k.pem", "-outform", "DER", "-out", name + ".der");
        // The DER certificate written above, parsed by PKCS7Bio's own converter.
        return PKCS7Bio.byteArrayToCertificate(Files.readAllBytes(t.file(name + ".crt").toPath()));
    }

    @BeforeClass
    public static void makeTokenKeys() throws Exception
    {
        t = new TestCerts();
        // Points the key-directory property at the work directory, where makeKey writes 3-1.der
        // and 3-2.der.
        System.setProperty("g2b.bio.keydir", t.dir.getPath());
        signCert = makeKey("3-1", "digitalSignature,nonRepudiation");
        kmCert = makeKey("3-2", "keyEncipherment");
        // Division 3 with indexes 1 and 2 matches the file names 3-1 and 3-2 made above.
        info.setBioDivision(3);
        info.setBioCertIndex(1);
        info.setIoKmCertIndex(2);
    }

    @AfterClass
    public static void removeFiles() throws Exception
    {
        t.delete();
    }

    private static byte[] open(byte[] p7) throws Exception
    {
        // No private key or password is passed: the key for kmCert comes from the token file that
        // info selects.
        return PKCS7Bio.verifyPKCS7(new ByteArrayInputStream(p7), kmCert, null, null, info);
    }

    private static PrivateKey softwareKey(String name) throws Exception
    {
        // Loads the same PKCS#8 file as an ordinary software key through the JDK's SunRsaSign
        // provider.
        return KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(t.file(name + ".der").toPath())));
    }

    private static byte[] signature(String md) throws Exception
    {
        // getSignatureDataWithBio returns Base64 text; decoding gives the raw signature bytes.
        return Base64.decode(PKCS7Bio.getSignatureDataWithBio(MSG, md, info).getBytes());
    }

    private static byte[] signedAndEnveloped() throws Exception
    {
        // The token makes the SHA256 signature first, and signedAndEnvelopedData receives it
        // ready-made.
        return PKCS7Bio.signedAndEnvelopedData(MSG, signCert, signature("SHA256"), new Certificate[] {kmCert}, "ARIA", "SHA256");
    }

    @Test
    public void signedDataIsMadeByTheToken() throws Exception
    {
        for (String md : new String[] {"SHA1", "SHA256"})
        {
            byte[] p7 = PKCS7Bio.signedData(MSG, signCert, md, info, true);
            // With every key argument null the general verifier only checks the signature, so a
            // token-made message must pass as ordinary signed data.
            assertArrayEquals(MSG, PKCS7.verifyPKCS7(new ByteArrayInputStream(p7), null, null, null));

            // Independent check with the JDK engine; the digest name plus "withRSA" gives, for md
            // "SHA256", the algorithm SHA256withRSA.
            Signature verifier = Signature.getInstance(md + "withRSA", "SunRsaSign");
            verifier.initVerify(signCert.getPublicKey());
            verifier.update(MSG);
            assertTrue(verifier.verify(signature(md)));
        }
    }

    @Test
    public void verifyOpensEachTypeWithTheTokenKey() throws Exception
    {
        // One message per content type: plain data, signed, SEED-enveloped, ARIA
        // signed-and-enveloped, and then one made by PKCS7 with the software signing key.
        assertArrayEquals(MSG, open(PKCS7.data(MSG)));
        assertArrayEquals(MSG, open(PKCS7Bio.signedData(MSG, signCert, "SHA256", info, true)));
        assertArrayEquals(MSG, open(PKCS7.envelopedData(MSG, new Certificate[] {kmCert}, "SEED")));
        assertArrayEquals(MSG, open(signedAndEnveloped()));
        // made by PKCS7 with a random IV, which the opening reads from the message
        assertArrayEquals(MSG, open(PKCS7.signedAndEnvelopedData(MSG, signCert, softwareKey("3-1"), new Certificate[] {kmCert}, "SEED", "SHA256")));
        try
        {
            // Enveloped only for signCert, so the key-management token key has no recipient entry
            // and opening must throw.
            open(PKCS7Bio.envelopedData(MSG, new Certificate[] {signCert}, "SEED"));
            fail();
        }
        catch (PKCS7Exception e)
        {
            // The text is matched exactly as the code spells it.
            assertTrue(e.getMessage().contains("Invalid Recepient"));
        }
    }

    @Test
    public void desMessagesOpenWithTheTokenKey() throws Exception
    {
        Certificate[] km = {kmCert};
        for (String alg : new String[] {"DES", "DESEDE"})
        {
            // Covers DES and triple DES for both the enveloped and the signed-and-enveloped forms.
            assertArrayEquals(MSG, open(PKCS7Bio.envelopedData(MSG, km, alg)));
            assertArrayEquals(MSG, open(PKCS7Bio.signedAndEnvelopedData(MSG, signCert, signature("SHA256"), km, alg, "SHA256")));
        }
    }

    @Test
    public void signedAttributesMustMatchTheContent() throws Exception
    {
        Files.write(t.file("msg").toPath(), MSG);
        // openssl cms takes the signer certificate in PEM.
        t.run("openssl", "x509", "-inform", "DER", "-in", "3-1.crt", "-out", "3-1.pem");
        // Without -noattr openssl adds signed attributes, among them the messageDigest of the
        // content, which the check below depends on.
        t.run("openssl", "cms", "-sign", "-nodetach", "-binary", "-md", "sha256", "-in", "msg", "-signer", "3-1.pem",
                "-inkey", "3-1.der", "-keyform", "DER", "-outform", "DER", "-out", "signed.p7");
        byte[] p7 = Files.readAllBytes(t.file("signed.p7").toPath());
        assertArrayEquals(MSG, open(p7));
        try
        {
            // ISO-8859-1 maps each byte to one char and back, so "token" becomes "TOKEN" with the
            // length unchanged and the DER still parses; only the digest comparison can notice the
            // change.
            open(new String(p7, "ISO-8859-1").replace("token", "TOKEN").getBytes("ISO-8859-1"));
            fail();
        }
        catch (PKCS7Exception e)
        {
            assertTrue(e.getMessage().contains("messageDigest"));
        }
    }

    @Test
    public void madeMessagesOpenWithTheSoftwareKeyAndGiveTheirParts() throws Exception
    {
        // The software key for 3-2 opens the same messages the token key opens.
        PrivateKey kmKey = softwareKey("3-2");
        byte[] sae = signedAndEnveloped();
        assertArrayEquals(MSG, PKCS7.verifyPKCS7(new ByteArrayInputStream(sae), kmCert, kmKey, null));
        assertArrayEquals(MSG, PKCS7.verifyPKCS7(new ByteArrayInputStream(PKCS7Bio.envelopedData(MSG, new Certificate[] {kmCert}, "ARIA")), kmCert, kmKey, null));
        // The signer certificate is the first certificate carried in the message.
        assertEquals(signCert, PKCS7Bio.getCertsForPKCS7(new ByteArrayInputStream(sae))[0]);

        byte[] signed = PKCS7Bio.signedData(MSG, signCert, "SHA1", info, true);
        assertEquals(signCert, PKCS7Bio.getCertsForPKCS7(new ByteArrayInputStream(signed))[0]);
        assertArrayEquals(MSG, PKCS7Bio.getSignedMessageForPKCS7(new ByteArrayInputStream(signed)));
    }

    @Test
    public void aMissingTokenKeyIsReported() throws Exception
    {
        // A new BioCertInfo, without the division and indexes set in makeTokenKeys, leads to no
        // token key.
        BioCertInfo none = new BioCertInfo();
        try
        {
            PKCS7Bio.getSignatureDataWithBio(MSG, "SHA1", none);
            fail();
        }
        catch (PKCS7Exception e)
        {
            // The failure surfaces as a PKCS7Exception with this text.
            assertTrue(e.getMessage().contains("FWKUSR_BioGetSign Failed"));
        }
    }
}
