/*
 * Derives cipher keys and IVs from a password, salt and iteration count set through the inherited
 * init, which must run before any generate call. generateDerivedKey builds one digest-sized block.
 * The public methods slice the key and IV out of that block, hashing the key's leftover bytes once
 * more when both do not fit.
 */
package eldelor.jce.crypto.generators;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * PBKDF1 (PKCS#5 v1.5). When key and IV do not fit in one digest (SEED over SHA-1),
 * the KISA rule: key = DK[0..keySize), IV = H(DK[keySize..])[0..ivSize).
 */
public class PKCS5S1ParametersGenerator extends PBEParametersGenerator
{
    private Digest digest;

    public PKCS5S1ParametersGenerator(Digest digest)
    {
        this.digest = digest;
    }

    private byte[] generateDerivedKey()
    {
        byte[] dk = new byte[digest.getDigestSize()];

        digest.update(password, 0, password.length);
        digest.update(salt, 0, salt.length);
        digest.doFinal(dk, 0);
        // The first hash covers password and salt, and each later round hashes only the previous
        // output, so an iteration count of 0 or 1 gives a single hash.
        for (int i = 1; i < iterationCount; i++)
        {
            digest.update(dk, 0, dk.length);
            digest.doFinal(dk, 0);
        }

        return dk;
    }

    public CipherParameters generateDerivedParameters(int keySize)
    {
        return new KeyParameter(generateDerivedKey(), 0, keySize / 8);
    }

    public CipherParameters generateDerivedParameters(int keySize, int ivSize)
    {
        keySize /= 8;
        ivSize /= 8;

        byte[] dk = generateDerivedKey();
        byte[] iv = dk;
        int ivOff = keySize;
        // Example with SHA-1 and a 128-bit key and IV: 16 + 16 > 20, so the IV is the first 16
        // bytes of SHA-1 over dk[16..20).
        if (keySize + ivSize > dk.length)
        {
            iv = new byte[digest.getDigestSize()];
            digest.update(dk, keySize, dk.length - keySize);
            digest.doFinal(iv, 0);
            ivOff = 0;
        }

        return new ParametersWithIV(new KeyParameter(dk, 0, keySize), iv, ivOff, ivSize);
    }

    public CipherParameters generateDerivedMacParameters(int keySize)
    {
        return generateDerivedParameters(keySize);
    }
}
