package eldelor.jce.provider.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.crypto.spec.KCDSAPrivateKeySpec;
import eldelor.jce.provider.EldeLorProvider;
import eldelor.jce.provider.key.EldeLorKCDSAPrivateKey;

public class PKCS12KeyStoreTest
{
    private static File dir;

    private static byte[] opensslP12;

    private static byte[] run(String... command) throws Exception
    {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(new String(out), 0, p.waitFor());
        return out;
    }

    @BeforeClass
    public static void makeOpensslFile() throws Exception
    {
        Security.addProvider(new EldeLorProvider());
        dir = Files.createTempDirectory("p12").toFile();
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem", "-out", "c.pem", "-subj", "/CN=p12", "-days", "1");
        run("openssl", "pkcs12", "-export", "-keypbe", "PBE-SHA1-3DES", "-certpbe", "PBE-SHA1-3DES", "-macalg", "sha1",
                "-inkey", "k.pem", "-in", "c.pem", "-name", "p12", "-passout", "pass:x", "-out", "o.p12");
        opensslP12 = Files.readAllBytes(new File(dir, "o.p12").toPath());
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

    private static PKCS12KeyStore load(byte[] p12, String password) throws Exception
    {
        PKCS12KeyStore store = new PKCS12KeyStore();
        store.engineLoad(new ByteArrayInputStream(p12), password.toCharArray());
        return store;
    }

    @Test
    public void loadsOpensslFileAndStoresOneOpensslReads() throws Exception
    {
        PKCS12KeyStore store = load(opensslP12, "x");
        Certificate[] chain = store.getCertificatesChainForEldelor();
        BigInteger modulus = ((RSAPrivateCrtKey) store.getPrivateKeyForEldelor()).getModulus();
        assertEquals(1, chain.length);
        assertEquals(((RSAPublicKey) chain[0].getPublicKey()).getModulus(), modulus);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.engineSetKeyEntry("again", store.getPrivateKeyForEldelor(), null, chain);
        store.engineStore(out, "y".toCharArray());
        Files.write(new File(dir, "n.p12").toPath(), out.toByteArray());
        assertTrue(new String(run("openssl", "pkcs12", "-in", "n.p12", "-passin", "pass:y", "-nokeys")).contains("friendlyName: again"));
        store = load(out.toByteArray(), "y");
        assertEquals(modulus, ((RSAPrivateCrtKey) store.getPrivateKeyForEldelor()).getModulus());
        assertEquals(chain[0], store.getCertificatesChainForEldelor()[0]);
    }

    @Test
    public void holdsKcdsaKey() throws Exception
    {
        PKCS12KeyStore store = load(opensslP12, "x");
        BigInteger x = new BigInteger("068c4ef355d8b6f53eff1df6f243f98563896c58", 16);
        EldeLorKCDSAPrivateKey key = new EldeLorKCDSAPrivateKey(new KCDSAPrivateKeySpec(x, BigInteger.valueOf(23), BigInteger.valueOf(11), BigInteger.valueOf(4)));
        store.engineSetKeyEntry(null, key, null, store.getCertificatesChainForEldelor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.engineStore(out, "k".toCharArray());
        EldeLorKCDSAPrivateKey read = (EldeLorKCDSAPrivateKey) load(out.toByteArray(), "k").getPrivateKeyForEldelor();
        assertEquals(x, read.getX());
        assertEquals(BigInteger.valueOf(23), read.getParams().getP());
    }

    @Test
    public void readsLegacyRc2CertificateBags() throws Exception
    {
        run("openssl", "pkcs12", "-export", "-legacy", "-inkey", "k.pem", "-in", "c.pem", "-passout", "pass:x", "-out", "l.p12");
        PKCS12KeyStore store = load(Files.readAllBytes(new File(dir, "l.p12").toPath()), "x");
        assertEquals(load(opensslP12, "x").getCertificatesChainForEldelor()[0], store.getCertificatesChainForEldelor()[0]);
    }

    @Test
    public void refusesWrongPassword() throws Exception
    {
        try
        {
            load(opensslP12, "wrong");
            fail();
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage().contains("mac invalid"));
        }
    }
}
