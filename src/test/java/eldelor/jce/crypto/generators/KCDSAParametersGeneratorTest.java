/*
 * Generates KCDSA domain parameters, checks the size of p and q and that g lies in a subgroup of
 * order q, then makes one key pair from them. It signs and verifies one message with a KCDSASigner
 * set to SHA-1 and then to SHA-256. Each round uses a fresh signer and sets the hash before init.
 */
package eldelor.jce.crypto.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.junit.Test;

import eldelor.jce.crypto.params.KCDSAKeyGenerationParameters;
import eldelor.jce.crypto.params.KCDSAParameters;
import eldelor.jce.crypto.signers.KCDSASigner;

public class KCDSAParametersGeneratorTest
{
    @Test
    public void generatedKeysSignAndVerifyWithSha1AndSha256()
    {
        SecureRandom random = new SecureRandom();
        KCDSAParametersGenerator pGen = new KCDSAParametersGenerator();
        // The assertions below expect this init to yield a 1024-bit p and a 160-bit q.
        pGen.init(1024, 20, random);
        KCDSAParameters params = pGen.generateParameters();

        assertEquals(1024, params.getP().bitLength());
        assertEquals(160, params.getQ().bitLength());
        // g^q mod p = 1 shows that g generates a subgroup whose order divides q.
        assertEquals(BigInteger.ONE, params.getG().modPow(params.getQ(), params.getP()));

        KCDSAKeyPairGenerator kpGen = new KCDSAKeyPairGenerator();
        kpGen.init(new KCDSAKeyGenerationParameters(random, params));
        AsymmetricCipherKeyPair pair = kpGen.generateKeyPair();
        byte[] msg = "KCDSA".getBytes();

        for (Digest hash : new Digest[] { new SHA1Digest(), new SHA256Digest() })
        {
            KCDSASigner signer = new KCDSASigner();
            signer.setHash(hash);
            signer.init(true, pair.getPrivate());
            // signSignature returns r and s as two BigIntegers, which verifySignature takes back
            // separately.
            BigInteger[] sig = signer.signSignature(msg);
            signer.init(false, pair.getPublic());
            assertTrue(hash.getAlgorithmName(), signer.verifySignature(msg, sig[0], sig[1]));
        }
    }
}
