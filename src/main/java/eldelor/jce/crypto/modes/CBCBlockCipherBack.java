package eldelor.jce.crypto.modes;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;

/**
 * CBC mode for legacy keys whose scheme OID is seedCBC (PKCS5); plain CBC.
 */
public class CBCBlockCipherBack extends CBCBlockCipher
{
    public CBCBlockCipherBack(BlockCipher cipher)
    {
        super(cipher);
    }
}
