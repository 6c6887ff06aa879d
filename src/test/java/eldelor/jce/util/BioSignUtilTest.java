package eldelor.jce.util;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.provider.EldeLorProvider;

public class BioSignUtilTest
{
    private static final byte[] DATA = "bio".getBytes();

    @BeforeClass
    public static void addProvider()
    {
        Security.addProvider(new EldeLorProvider());
    }

    @Test
    public void mdInfoIsTheDerDigestInfo() throws Exception
    {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
        assertArrayEquals(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getDEREncoded(),
                BioSignUtil.getMDInfo(DATA, "SHA256"));
    }

    @Test
    public void rawRsaOfTheBioHashDataIsTheStandardSignature() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        RSAPrivateKey key = (RSAPrivateKey)kpg.generateKeyPair().getPrivate();
        Signature signature = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        signature.initSign(key);
        signature.update(DATA);

        BigInteger raw = new BigInteger(1, BioSignUtil.getBioHashData(DATA, "SHA1")).modPow(key.getPrivateExponent(), key.getModulus());
        assertEquals(new BigInteger(1, signature.sign()), raw);
    }
}
