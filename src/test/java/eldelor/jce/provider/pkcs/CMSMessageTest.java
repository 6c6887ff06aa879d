/*
 * Exercises CMSMessage and EnvelopedDataGenerator with certificates and keys from PKCS7Test,
 * created before the tests and removed after. Each message form made by one CMSMessage is opened
 * by a fresh one, which reports the signer, cipher, key and IV it found. Other tests cover digest
 * choice, error codes, failures reaching the caller and streaming a 5 MB file.
 */
package eldelor.jce.provider.pkcs;

import static eldelor.jce.provider.pkcs.PKCS7Test.MSG;
import static eldelor.jce.provider.pkcs.PKCS7Test.km1;
import static eldelor.jce.provider.pkcs.PKCS7Test.km3;
import static eldelor.jce.provider.pkcs.PKCS7Test.kmKey1;
import static eldelor.jce.provider.pkcs.PKCS7Test.kmKey3;
import static eldelor.jce.provider.pkcs.PKCS7Test.signCert;
import static eldelor.jce.provider.pkcs.PKCS7Test.signKey;
import static eldelor.jce.provider.pkcs.PKCS7Test.tc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.util.Base64;
import eldelor.jce.util.JCEUtil;

public class CMSMessageTest
{
    @BeforeClass
    public static void makeCerts() throws Exception
    {
        // This must run first, because every test reads PKCS7Test's static certificates and keys,
        // which it fills.
        PKCS7Test.makeCerts();
    }

    @AfterClass
    public static void removeCerts() throws Exception
    {
        PKCS7Test.removeCerts();
    }

    /** Opens the message with a fresh CMSMessage for km1, which then reports the cipher, key and IV used. */
    private static CMSMessage open(byte[] made, String alg, int keyLen, int ivLen) throws Exception
    {
        CMSMessage cm = new CMSMessage();
        assertArrayEquals(MSG, cm.verifyCMS(made, km1, kmKey1));
        assertEquals(alg, cm.getCipherAlgorithm());
        // The key and IV lengths follow the cipher: 16 and 16 for SEED and ARIA, 8 and 8 for DES,
        // 24 and 8 for DESEDE.
        assertEquals(keyLen, cm.getSecureKey().length);
        assertEquals(ivLen, cm.getSecureIV().length);
        return cm;
    }

    @Test
    public void eachMessageFormOpensAndReportsWhatWasUsed() throws Exception
    {
        CMSMessage maker = new CMSMessage();
        Certificate[] recipients = {km1};

        CMSMessage cm = new CMSMessage();
        assertArrayEquals(MSG, cm.verifySignCMS(maker.toSignedMessage(MSG, signCert, signKey)));
        assertEquals(signCert, cm.getSignCertificate());

        open(maker.toEnveloped(MSG, km1, "SEED"), "SEED", 16, 16);
        byte[] cms = maker.toEnvelopedCMS(MSG, recipients, "ARIA");
        open(cms, "ARIA", 16, 16);
        // The signed-and-enveloped form gives its signer through getSignCertificates, while the
        // CMS form below gives it through getSignCertificate.
        assertEquals(signCert, open(maker.toSignedAndEnveloped(MSG, signCert, signKey, recipients, "DES", "SHA1"), "DES", 8, 8)
            .getSignCertificates()[0]);
        assertEquals(signCert, open(maker.toSignedAndEnvelopedCMS(MSG, signCert, signKey, recipients, "DESEDE", "SHA256"),
            "DESEDE", 24, 8).getSignCertificate());
        // cms is the ARIA message from above, opened again by getNonEnvelopedData with km1's key.
        assertArrayEquals(MSG, new CMSMessage().getNonEnvelopedData(cms, km1, kmKey1));
        // The password-encrypted form is opened with the same password, given as a char array.
        assertArrayEquals(MSG, new CMSMessage().verifyCMS(maker.toEncrypted(MSG, "pw", "SEED"), "pw".toCharArray()));
    }

    @Test
    public void digestFollowsTheCertificateAndBadInputIsRefused() throws Exception
    {
        CMSMessage cm = new CMSMessage();
        // The digest follows the certificate: signCert gives SHA256 and the KCDSA certificate
        // gives SHA1.
        assertEquals("SHA256", cm.getDigestAlg(signCert));
        assertEquals("SHA1", cm.getDigestAlg(PKCS7Test.kcdsaCert));
        assertNull(cm.getSignCertificate());
        // Resetting the error code first means the 60012 checked below can only come from this
        // verifyCMS call.
        JCEUtil.setErrorcode("0000");
        try
        {
            cm.verifyCMS(new byte[] {0x30, 0x03, 0x02, 0x01});
            fail();
        }
        catch (PKCS7Exception e)
        {
            assertEquals(60012, JCEUtil.getErrorcode());
        }
    }

    @Test
    public void failuresReachTheCaller() throws Exception
    {
        // RC4 is not an offered cipher, and generate must throw PKCS7Exception.
        assertThrows(PKCS7Exception.class, () -> new EnvelopedDataGenerator("RC4").generate(new ByteArrayOutputStream()));
        EnvelopedDataGenerator gen = new EnvelopedDataGenerator("SEED");
        gen.addRecipient((X509Certificate) km1);
        gen.setContent(new ByteArrayInputStream(MSG));
        // A successful generate comes first, so the following failure can only come from writing
        // to the closed stream.
        gen.generate(new ByteArrayOutputStream());
        FileOutputStream closed = new FileOutputStream(tc.file("closed.p7"));
        // The stream is closed before merge writes to it, so the write fails, and the failure must
        // come out as PKCS7Exception.
        closed.close();
        assertThrows(PKCS7Exception.class, () -> gen.merge(null, new ByteArrayInputStream(MSG), closed));

        String cert = Base64.encode2(signCert.getEncoded()), key = Base64.encode2(Files.readAllBytes(tc.file("hong/signPri.key").toPath()));
        // The key file is opened with a wrong password, and that failure must reach the caller as
        // an exception.
        assertThrows(Exception.class, () -> new CMSMessageUtil().makeSignEnvFile(cert, key, "wrong", "CN=km", "in", "out"));
    }

    @Test
    public void largeFileIsEnvelopedAsStreamAndOpens() throws Exception
    {
        byte[] content = new byte[5 * 1024 * 1024];
        new SecureRandom().nextBytes(content);
        File in = tc.file("content.bin"), tmp = tc.file("content.enc"), p7 = tc.file("content.p7"), sep = tc.file("content.sep");
        Files.write(in.toPath(), content);

        // DES: the 8-byte blocks leave the padded content an odd number of 8 bytes long
        EnvelopedDataGenerator gen = new EnvelopedDataGenerator("DES");
        gen.addRecipient((X509Certificate) km1);
        // generate encrypts the file into tmp; merge then reads tmp and writes the complete
        // message to p7, so generate must run first.
        gen.setContent(new FileInputStream(in));
        gen.generate(new FileOutputStream(tmp));
        gen.merge(null, new FileInputStream(tmp), new FileOutputStream(p7));

        assertArrayEquals(content, PKCS7.verifyPKCS7(new FileInputStream(p7), km1, kmKey1, null));

        // seperate writes part of the message to sep and returns a CMSMessage; getNonEnvelopedData
        // needs both to recover the content.
        CMSMessage cm = CMSMessage.seperate(new FileInputStream(p7), new FileOutputStream(sep));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cm.getNonEnvelopedData((X509Certificate) km1, kmKey1, new FileInputStream(sep), out);
        assertArrayEquals(content, out.toByteArray());
        try
        {
            // km3 is not a recipient, so decryption fails with code 3013 and the message text as
            // spelled in the code.
            cm.getNonEnvelopedData((X509Certificate) km3, kmKey3, new FileInputStream(sep), new ByteArrayOutputStream());
            fail();
        }
        catch (PKCS7Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("[3013]") && e.getMessage().contains("Invalid Recepient"));
        }
    }
}
