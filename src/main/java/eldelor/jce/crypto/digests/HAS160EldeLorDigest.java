/*
 * Computes a HAS-160 digest on top of Bouncy Castle's GeneralDigest, which buffers input into
 * 4-byte words and pads at the end. Each word arrives through processWord, and sixteen of them
 * trigger processBlock, which mixes them into the chaining values H1 to H5 and clears the block.
 * doFinal lets GeneralDigest pad and call processLength, writes the chaining values out
 * little-endian, then resets so the instance can hash again.
 */
package eldelor.jce.crypto.digests;

import org.bouncycastle.crypto.digests.GeneralDigest;

/**
 * HAS-160 (TTAS.KO-12.0011): 160-bit hash, little-endian words.
 */
public class HAS160EldeLorDigest extends GeneralDigest
{
    private static final int DIGEST_LENGTH = 20;

    /**
     * Message-word indices for the 80 steps, 20 per round. Positions 5i+1 to 5i+4 of each round's
     * row list the words XORed into X[16+i], and entries 16 to 19 refer to those derived words.
     */
    private static final int[] L = {
        18, 0, 1, 2, 3, 19, 4, 5, 6, 7, 16, 8, 9, 10, 11, 17, 12, 13, 14, 15,
        18, 3, 6, 9, 12, 19, 15, 2, 5, 8, 16, 11, 14, 1, 4, 17, 7, 10, 13, 0,
        18, 12, 5, 14, 7, 19, 0, 9, 2, 11, 16, 4, 13, 6, 15, 17, 8, 1, 10, 3,
        18, 7, 2, 13, 8, 19, 3, 14, 9, 4, 16, 15, 10, 5, 0, 17, 11, 6, 1, 12 };
    private static final int[] S1 = { 5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13 };
    private static final int[] S2 = { 10, 17, 25, 30 };
    private static final int[] K = { 0, 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc };

    private int H1, H2, H3, H4, H5;
    /**
     * Sixteen message words followed by four derived words; the derived words are recomputed every
     * round, so they never need clearing.
     */
    private int[] X = new int[20];
    private int xOff;

    public HAS160EldeLorDigest()
    {
        reset();
    }

    public String getAlgorithmName()
    {
        return "HAS160";
    }

    public int getDigestSize()
    {
        return DIGEST_LENGTH;
    }

    protected void processWord(byte[] in, int inOff)
    {
        X[xOff++] = (in[inOff] & 0xff) | ((in[inOff + 1] & 0xff) << 8)
            | ((in[inOff + 2] & 0xff) << 16) | ((in[inOff + 3] & 0xff) << 24);

        if (xOff == 16)
        {
            processBlock();
        }
    }

    protected void processLength(long bitLength)
    {
        // Words 14 and 15 must hold the bit length. If padding has already used word 14, this
        // block is processed first, and the length goes into the fresh, zeroed block.
        if (xOff > 14)
        {
            processBlock();
        }

        X[14] = (int)bitLength;
        X[15] = (int)(bitLength >>> 32);
    }

    private static void unpackWord(int word, byte[] out, int outOff)
    {
        for (int i = 0; i < 4; i++)
        {
            out[outOff + i] = (byte)(word >>> (8 * i));
        }
    }

    public int doFinal(byte[] out, int outOff)
    {
        finish();

        unpackWord(H1, out, outOff);
        unpackWord(H2, out, outOff + 4);
        unpackWord(H3, out, outOff + 8);
        unpackWord(H4, out, outOff + 12);
        unpackWord(H5, out, outOff + 16);

        reset();

        return DIGEST_LENGTH;
    }

    public void reset()
    {
        super.reset();

        H1 = 0x67452301;
        H2 = 0xefcdab89;
        H3 = 0x98badcfe;
        H4 = 0x10325476;
        H5 = 0xc3d2e1f0;

        xOff = 0;
        for (int i = 0; i < X.length; i++)
        {
            X[i] = 0;
        }
    }

    protected void processBlock()
    {
        int a = H1, b = H2, c = H3, d = H4, e = H5;

        for (int r = 0; r < 4; r++)
        {
            for (int i = 0; i < 4; i++)
            {
                X[16 + i] = X[L[r * 20 + 5 * i + 1]] ^ X[L[r * 20 + 5 * i + 2]]
                    ^ X[L[r * 20 + 5 * i + 3]] ^ X[L[r * 20 + 5 * i + 4]];
            }

            for (int j = 0; j < 20; j++)
            {
                // Rounds 1 and 3 share the XOR function.
                int f;
                if (r == 0)
                {
                    f = (b & c) | (~b & d);
                }
                else if (r == 2)
                {
                    f = c ^ (b | ~d);
                }
                else
                {
                    f = b ^ c ^ d;
                }

                // S1 gives the rotation of a for each step, and S2 gives the rotation of b for
                // each round.
                int t = Integer.rotateLeft(a, S1[j]) + f + e + X[L[r * 20 + j]] + K[r];
                e = d;
                d = c;
                c = Integer.rotateLeft(b, S2[r]);
                b = a;
                a = t;
            }
        }

        H1 += a;
        H2 += b;
        H3 += c;
        H4 += d;
        H5 += e;

        // Clearing words 0 to 15 lets processLength rely on zeros in the block it fills.
        xOff = 0;
        for (int i = 0; i < 16; i++)
        {
            X[i] = 0;
        }
    }
}
