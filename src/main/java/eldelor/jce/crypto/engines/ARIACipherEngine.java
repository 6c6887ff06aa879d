/*
 * Implements the ARIA block cipher as a Bouncy Castle BlockCipher. The static block builds the
 * four S-boxes once, when the class loads. init expands the key into round keys: in encryption
 * order, or, for decryption, reversed with the inner keys passed through the diffusion layer, so
 * processBlock runs the same rounds in both cases. reset keeps the round keys, so an instance
 * stays usable until init is called again.
 */
package eldelor.jce.crypto.engines;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * ARIA (RFC 5794), 128/192/256-bit keys.
 */
public class ARIACipherEngine implements BlockCipher
{
    private static final int BLOCK_SIZE = 16;

    // SB1..SB4; SB1 = AES S-box, SB2(x) = B.x^247 + 0xE2 (B by columns), SB3/SB4 their inverses
    private static final byte[][] SB = new byte[4][256];
    private static final int[] B_COLUMNS = { 0xac, 0xc5, 0x12, 0xcf, 0x5b, 0x5f, 0x85, 0xee };

    private static final byte[][] C = {
        Hex.decode("517cc1b727220a94fe13abe8fa9a6ee0"),
        Hex.decode("6db14acc9e21c820ff28b1d5ef5de2b0"),
        Hex.decode("db92371d2126e9700324977504e8c90e") };

    // diffusion layer A: y[i] = XOR of x[j] for j in A[i]
    private static final int[][] A = {
        { 3, 4, 6, 8, 9, 13, 14 }, { 2, 5, 7, 8, 9, 12, 15 }, { 1, 4, 6, 10, 11, 12, 15 }, { 0, 5, 7, 10, 11, 13, 14 },
        { 0, 2, 5, 8, 11, 14, 15 }, { 1, 3, 4, 9, 10, 14, 15 }, { 0, 2, 7, 9, 10, 12, 13 }, { 1, 3, 6, 8, 11, 12, 13 },
        { 0, 1, 4, 7, 10, 13, 15 }, { 0, 1, 5, 6, 11, 12, 14 }, { 2, 3, 5, 6, 8, 13, 15 }, { 2, 3, 4, 7, 9, 12, 14 },
        { 1, 2, 6, 7, 9, 11, 12 }, { 0, 3, 6, 7, 8, 10, 13 }, { 0, 3, 4, 5, 9, 11, 14 }, { 1, 2, 4, 5, 8, 10, 15 } };

    private static final int[] ROTR = { 19, 31, 67, 97, 109 };

    private byte[][] roundKeys;

    static
    {
        for (int x = 0; x < 256; x++)
        {
            // x to the power 254 is the inverse of x in GF(2^8), and 0 maps to 0.
            int inv = power(x, 254);
            int s1 = 0x63;
            for (int i = 0; i < 5; i++)
            {
                // At i = 0 the right shift by 8 gives zero, so the first term is inv itself,
                // followed by inv rotated left by 1 to 4.
                s1 ^= ((inv << i) | (inv >>> (8 - i))) & 0xff;
            }

            int y = power(x, 247);
            int s2 = 0xe2;
            for (int i = 0; i < 8; i++)
            {
                // Bit i of y selects column i of B, which gives the product of B and y over GF(2).
                if (((y >>> i) & 1) != 0)
                {
                    s2 ^= B_COLUMNS[i];
                }
            }

            SB[0][x] = (byte)s1;
            SB[1][x] = (byte)s2;
            SB[2][s1] = (byte)x;
            SB[3][s2] = (byte)x;
        }
    }

    /**
     * Raises a to the power e by e repeated multiplications in GF(2^8). Each multiplication is
     * shift-and-add, and XORing 0x11b after a shift that sets bit 8 brings b back to a byte.
     */
    private static int power(int a, int e)
    {
        int r = 1;
        for (int i = 0; i < e; i++)
        {
            int p = 0;
            for (int b = a, m = r; m != 0; m >>>= 1)
            {
                if ((m & 1) != 0)
                {
                    p ^= b;
                }
                b = (b << 1) ^ (((b & 0x80) != 0) ? 0x11b : 0);
            }
            r = p;
        }
        return r;
    }

    public void init(boolean forEncryption, CipherParameters params)
    {
        if (!(params instanceof KeyParameter))
        {
            throw new IllegalArgumentException("(EldeLor) ARIACipherEngine : invalid parameter passed to ARIA init - " + params);
        }

        byte[] key = ((KeyParameter)params).getKey();
        if (key.length != 16 && key.length != 24 && key.length != 32)
        {
            throw new IllegalArgumentException("(EldeLor) ARIACipherEngine : key length must be 128, 192 or 256 bits");
        }

        // Keys of 16, 24 and 32 bytes give 12, 14 and 16 rounds, and ck values of 0, 1 and 2; ck
        // decides which constant in C starts the key schedule.
        int rounds = 8 + key.length / 4;
        int ck = (key.length - 16) / 8;

        byte[][] w = new byte[4][];
        byte[] kr = new byte[BLOCK_SIZE];
        // kr takes the key bytes past the first 16; any positions the key does not reach stay
        // zero.
        System.arraycopy(key, 16, kr, 0, key.length - 16);
        w[0] = new byte[BLOCK_SIZE];
        System.arraycopy(key, 0, w[0], 0, BLOCK_SIZE);
        // Sbox offsets 0 and 2 alternate as in the cipher's rounds. Each step XORs in the word
        // from two steps back, with kr used for the first.
        w[1] = xor(round(w[0], C[ck], 0, true), kr);
        w[2] = xor(round(w[1], C[(ck + 1) % 3], 2, true), w[0]);
        w[3] = xor(round(w[2], C[(ck + 2) % 3], 0, true), w[1]);

        byte[][] ek = new byte[rounds + 1][];
        for (int i = 0; i <= rounds; i++)
        {
            // ROTR[i / 4] serves four keys at a time; for i = 5, ek[5] is w[1] XOR w[2] rotated
            // right by 31. Only ek[16] uses the fifth amount.
            ek[i] = xor(w[i % 4], rotateRight(w[(i + 1) % 4], ROTR[i / 4]));
        }

        if (forEncryption)
        {
            roundKeys = ek;
        }
        else
        {
            // The keys run in reverse, and the middle ones are passed through the diffusion layer,
            // which lets decryption use the same round sequence as encryption.
            roundKeys = new byte[rounds + 1][];
            roundKeys[0] = ek[rounds];
            roundKeys[rounds] = ek[0];
            for (int i = 1; i < rounds; i++)
            {
                roundKeys[i] = diffuse(ek[rounds - i]);
            }
        }
    }

    public String getAlgorithmName()
    {
        return "ARIA";
    }

    public int getBlockSize()
    {
        return BLOCK_SIZE;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        if (roundKeys == null)
        {
            throw new IllegalStateException("(EldeLor) ARIACipherEngine : ARIA not initialised");
        }
        if (inOff + BLOCK_SIZE > in.length || outOff + BLOCK_SIZE > out.length)
        {
            throw new DataLengthException("(EldeLor) ARIACipherEngine : buffer too short");
        }

        int rounds = roundKeys.length - 1;
        byte[] t = new byte[BLOCK_SIZE];
        System.arraycopy(in, inOff, t, 0, BLOCK_SIZE);
        // For a 128-bit key this runs rounds 0 to 10 with full diffusion and alternating sbox
        // offsets 0 and 2. The last round then uses key 11 without diffusion, and key 12 is XORed
        // in at the end.
        for (int r = 0; r < rounds - 1; r++)
        {
            t = round(t, roundKeys[r], (r % 2) * 2, true);
        }
        t = xor(round(t, roundKeys[rounds - 1], 2, false), roundKeys[rounds]);
        System.arraycopy(t, 0, out, outOff, BLOCK_SIZE);

        return BLOCK_SIZE;
    }

    public void reset()
    {
    }

    // substitution (SL1 for sbox 0, SL2 for sbox 2) of x ^ k, then the diffusion layer if asked
    private static byte[] round(byte[] x, byte[] k, int sbox, boolean diffusion)
    {
        byte[] s = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++)
        {
            // Offset 0 cycles through SB1, SB2, SB3 and SB4 along the bytes, and offset 2 cycles
            // through SB3, SB4, SB1 and SB2.
            s[i] = SB[(i + sbox) % 4][(x[i] ^ k[i]) & 0xff];
        }
        return diffusion ? diffuse(s) : s;
    }

    private static byte[] diffuse(byte[] x)
    {
        byte[] y = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++)
        {
            for (int j : A[i])
            {
                y[i] ^= x[j];
            }
        }
        return y;
    }

    private static byte[] xor(byte[] a, byte[] b)
    {
        byte[] r = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++)
        {
            r[i] = (byte)(a[i] ^ b[i]);
        }
        return r;
    }

    private static byte[] rotateRight(byte[] x, int n)
    {
        byte[] r = new byte[BLOCK_SIZE];
        // The rotation splits into q whole bytes and s leftover bits: byte i moves to i + q with
        // its high bits, and its low bits spill into the next byte. For n = 19, q is 2 and s is 3;
        // when s is 0, the spilled byte is zero.
        int q = n / 8, s = n % 8;
        for (int i = 0; i < BLOCK_SIZE; i++)
        {
            r[(i + q) % BLOCK_SIZE] ^= (byte)((x[i] & 0xff) >>> s);
            r[(i + q + 1) % BLOCK_SIZE] ^= (byte)(x[i] << (8 - s));
        }
        return r;
    }
}
