/*
 * Runs PsJSecure against keys and ciphertext made by openssl in a TestCerts folder. It covers
 * loading the certificate and encrypted key, unwrapping an RSA-encrypted 32-byte session value in
 * three ways, and SEED-CBC message encryption both raw and in Base64.
 */
package eldelor.jce.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

import eldelor.jce.provider.pkcs.PKCS5;

public class PsJSecureTest
{
    @Test
    public void loadUnwrapAndMessages() throws Exception
    {
        TestCerts t = new TestCerts();
        try
        {
            t.rsaCA("ca", "/CN=CA");
            t.rsaLeaf("signCert", "/CN=user", "critical, keyEncipherment", "ca");
            PrivateKey key = t.privateKey("signCert");
            // The key file is signPri.key, encrypted under DESedeV2 with password "pw";
            // loadCryptoInfo reads the folder by path, and a wrong password gives null rather than
            // an exception.
            byte[] keyFile = Files.readAllBytes(t.writeKey("signPri.key", PKCS5.DESedeV2, key, "pw").toPath());
            assertNotNull(PsJSecure.loadCryptoInfo(t.dir.getPath(), "pw"));
            assertNull(PsJSecure.loadCryptoInfo(t.dir.getPath(), "bad"));

            byte[] keyiv = new byte[32];
            new SecureRandom().nextBytes(keyiv);
            Files.write(t.file("keyiv").toPath(), keyiv);
            // openssl encrypts keyiv with the public key of signCert.der using its default RSA
            // padding; decryptSessionInfo takes the result in Base64.
            t.run("openssl", "pkeyutl", "-encrypt", "-certin", "-inkey", "signCert.der", "-keyform", "DER", "-in", "keyiv", "-out", "wrapped");
            byte[] wrapped = Base64.encode(Files.readAllBytes(t.file("wrapped").toPath()));
            assertArrayEquals(keyiv, PsJSecure.decryptSessionInfo(keyFile, "pw".getBytes(), wrapped));
            assertArrayEquals(keyiv, PsJSecure.decryptSessionInfo(keyFile, "pw".toCharArray(), wrapped));
            assertArrayEquals(keyiv, PsJSecure.decryptSessionInfo(key, wrapped));
            assertNull(PsJSecure.decryptSessionInfo(keyFile, "bad".toCharArray(), wrapped));

            byte[] msg = "message for PsJSecure".getBytes();
            Files.write(t.file("msg").toPath(), msg);
            // The first 16 bytes of keyiv are the SEED key and the last 16 are the IV, so
            // encryptMsgNot must match openssl byte for byte; SEED needs openssl's legacy
            // provider.
            t.run("openssl", "enc", "-seed-cbc", "-provider", "legacy", "-provider", "default", "-in", "msg", "-out", "msg.enc",
                "-K", HexPrint.byteArrayToHexString(Arrays.copyOf(keyiv, 16)), "-iv", HexPrint.byteArrayToHexString(Arrays.copyOfRange(keyiv, 16, 32)));
            byte[] enc = PsJSecure.encryptMsgNot(keyiv, msg);
            assertArrayEquals(Files.readAllBytes(t.file("msg.enc").toPath()), enc);
            assertArrayEquals(Base64.encode(enc), PsJSecure.encryptMsg(keyiv, msg));
            assertArrayEquals(msg, PsJSecure.decryptMsgNot(keyiv, enc));
            assertArrayEquals(msg, PsJSecure.decryptMsg(keyiv, Base64.encode(enc)));
            // Five zero bytes are not a whole 16-byte SEED block; decryption gives null.
            assertNull(PsJSecure.decryptMsgNot(keyiv, new byte[5]));
        }
        finally
        {
            t.delete();
        }
    }
}
