/*
 * Builds throw-away keys and certificates for tests in one temporary folder. openssl writes RSA
 * keys and certificates as NAME.key and NAME.der, the Eldelor provider makes KCDSA pairs and
 * certificates in memory, and PKCS5 writes password-encrypted key files. The static KCDSA methods
 * need the provider registered, which the constructor does. The caName given to rsaLeaf must
 * already exist in the same folder, and delete removes the folder with everything in it.
 */
package eldelor.jce.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.eldelor.asn1.kisa.KISAObjectIdentifiers;

import eldelor.jce.crypto.spec.KCDSAParameterSpec;
import eldelor.jce.provider.pkcs.PKCS5;

/**
 * Keys and certificates for tests, made in a temporary folder: RSA ones by openssl (NAME.key, a
 * PKCS#8 PEM key, and NAME.der), KCDSA ones by the "Eldelor" provider, key files by PKCS5.
 */
public class TestCerts
{
    // TTAS.KO-12.0001 example domain
    public static final KCDSAParameterSpec KCDSA_PARAMS = new KCDSAParameterSpec(
        new BigInteger("d7b9afc104f4d53f737db88d6bf77e12cd7ec3d71cbe3cb74cd224bff348154afba6bfed797044dfc655dcc20c952c0ec43a97e1ad67e687d10729caf622845d162afca8f0248cc412b3596c4c5d3384f7e25ee644ba87bb09b164fb465477b87fdba5eaa400ffa0925714ae19464ffacead3a9750d121948ab2d8d65c82379f", 16),
        new BigInteger("c3ddd3717bf05b8f8dd725c162f0b9432c6f77fb", 16),
        new BigInteger("50e414c7a56892d1ad633e42d5cd8346f2c09808111c772cc30b0c544102c27e7b5f9bec57b9df2a153128919d795e46652b2a072e1f2517f2a3afff5815253aaefe35724cfa1af6afce3a6b41e3d0e13bed0eff54383c4665e69b47ba79bbc3339f86b9be2b58894a18b201afc41fe3a0d93d3125efda79bc50dbbb2c3ab639", 16));

    public final File dir;

    public TestCerts() throws Exception
    {
        // Registers the Eldelor provider; without it every getInstance(..., "Eldelor") below
        // throws NoSuchProviderException.
        JCEUtil.initProvider();
        dir = Files.createTempDirectory("certs").toFile();
    }

    public File file(String name)
    {
        return new File(dir, name);
    }

    /** Runs a command in the folder and gives its output; fails the test on a non-zero exit. */
    public String run(String... command) throws Exception
    {
        // stderr is merged into stdout and read to the end before waitFor, so openssl cannot stall
        // on a full pipe, and its messages become the assertion text.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** A self-signed RSA CA certificate (CA:TRUE, keyCertSign and cRLSign). */
    public X509Certificate rsaCA(String name, String subject) throws Exception
    {
        // -nodes leaves NAME.key as unencrypted PEM PKCS#8, the form privateKey reads; the CA
        // lasts two days and a leaf one, so the leaf's validity ends inside the CA's.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-outform", "der", "-out", name + ".der",
            "-subj", subject, "-days", "2", "-addext", "basicConstraints=critical,CA:TRUE", "-addext", "keyUsage=critical,keyCertSign,cRLSign");
        return cert(name);
    }

    /** An RSA certificate signed by the CA of caName, with keyUsage e.g. "critical, keyEncipherment". */
    public X509Certificate rsaLeaf(String name, String subject, String keyUsage, String caName) throws Exception
    {
        // keyUsage reaches the leaf certificate through this extfile; "critical, keyEncipherment"
        // is written as "keyUsage = critical, keyEncipherment".
        Files.writeString(file(name + ".ext").toPath(), "keyUsage = " + keyUsage + "\n");
        run("openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-out", name + ".csr", "-subj", subject);
        run("openssl", "x509", "-req", "-in", name + ".csr", "-CA", caName + ".der", "-CAform", "DER", "-CAkey", caName + ".key",
            "-set_serial", "" + new SecureRandom().nextInt(Integer.MAX_VALUE), "-days", "1", "-extfile", name + ".ext", "-outform", "der", "-out", name + ".der");
        return cert(name);
    }

    public X509Certificate cert(String name) throws Exception
    {
        return JCEUtil.getCert(new ByteArrayInputStream(Files.readAllBytes(file(name + ".der").toPath())));
    }

    /** The unencrypted key openssl wrote to NAME.key. */
    public PrivateKey privateKey(String name) throws Exception
    {
        // The regex drops the BEGIN and END armor lines, and the MIME decoder then skips the line
        // breaks left in the Base64 body.
        byte[] der = Base64.getMimeDecoder().decode(Files.readString(file(name + ".key").toPath()).replaceAll("-----[^-]*-----", ""));
        return KeyFactory.getInstance("RSA", "Eldelor").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    public static KeyPair kcdsaKeyPair() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("KCDSA", "Eldelor");
        // Every pair uses the fixed domain KCDSA_PARAMS, so keys from different calls share p, q
        // and g.
        kpg.initialize(KCDSA_PARAMS);
        return kpg.generateKeyPair();
    }

    /** A certificate of key signed with Signature "KCDSA" (kcdsaWithHAS160); keyUsage bits of KeyUsage, critical, when not 0. */
    public static X509Certificate kcdsaCert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, int keyUsage) throws Exception
    {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)));
        gen.setIssuerDN(new X509Name(issuer));
        gen.setSubjectDN(new X509Name(subject));
        // notBefore lies one minute in the past so the certificate is already valid when it is
        // checked at once; notAfter is one day (86400000 ms) ahead.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm(KISAObjectIdentifiers.kcdsaWithHAS160.getId());
        if (keyUsage != 0)
        {
            // keyUsage is an OR of KeyUsage bit flags, for example KeyUsage.digitalSignature |
            // KeyUsage.keyCertSign, and is marked critical.
            gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        }
        return JCEUtil.getCert(new ByteArrayInputStream(gen.generate(issuerKey, "Eldelor").getEncoded()));
    }

    /** The key encrypted under password as PKCS5 writes it (scheme 1 for DESV1 and SEEDV1, else scheme 2). */
    public static byte[] encryptKey(ASN1ObjectIdentifier scheme, PrivateKey key, String password) throws Exception
    {
        // A fresh 8-byte salt on each call, with 1024 iterations below, makes two files of the
        // same key and password differ.
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (scheme.equals(PKCS5.DESV1) || scheme.equals(PKCS5.SEEDV1))
        {
            PKCS5.PKCS5S1Encode(scheme, password.toCharArray(), salt, 1024, key.getEncoded(), out);
        }
        else
        {
            PKCS5.PKCS5S2Encode(scheme, password.toCharArray(), salt, 1024, key.getEncoded(), out);
        }
        return out.toByteArray();
    }

    public File writeKey(String name, ASN1ObjectIdentifier scheme, PrivateKey key, String password) throws Exception
    {
        File f = file(name);
        // Creating the parent folders lets a name such as "sub/key" land in a subfolder of dir.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), encryptKey(scheme, key, password));
        return f;
    }

    public void delete() throws Exception
    {
        try (Stream<Path> paths = Files.walk(dir.toPath()))
        {
            // Reverse path order visits a folder's entries before the folder, because each child
            // path sorts after its parent. File.delete fails on a non-empty folder, so this order
            // lets dir itself go last.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
