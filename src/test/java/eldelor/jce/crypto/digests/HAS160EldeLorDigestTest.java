/*
 * Checks HAS160EldeLorDigest against known digests. has160 feeds a whole message in one update,
 * finishes into a buffer sized by getDigestSize and hex-encodes the result. The inputs are short
 * strings, a 56-byte string and a million 'a' bytes.
 */
package eldelor.jce.crypto.digests;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class HAS160EldeLorDigestTest
{
    private static String has160(byte[] m)
    {
        HAS160EldeLorDigest d = new HAS160EldeLorDigest();
        d.update(m, 0, m.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return new String(Hex.encode(out));
    }

    @Test
    public void knownAnswers()
    {
        String[][] kat = {
            { "", "307964ef34151d37c8047adec7ab50f4ff89762d" },
            { "a", "4872bcbc4cd0f0a9dc7c2f7045e5b43b6c830db8" },
            { "abc", "975e810488cf2a3d49838478124afce4b1c78804" },
            { "message digest", "2338dbc8638d31225f73086246ba529f96710bc6" },
            { "abcdefghijklmnopqrstuvwxyz", "596185c9ab6703d0d0dbb98702bc0f5729cd1d3c" },
            { "The quick brown fox jumps over the lazy dog", "abe2b8c711f9e8579aa8eb40757a27b4ef14a7ea" },
            // 56 bytes: the length goes into an extra block (rhash --has160)
            { "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq", "86ce4c4c713aa7ef6e65ab9f92353b0cfecad347" } };
        for (String[] v : kat)
        {
            // The input string is also the assertion message, so a failure names the vector;
            // getBytes uses the default charset, which makes no difference for these ASCII inputs.
            assertEquals(v[0], v[1], has160(v[0].getBytes()));
        }

        // A million bytes in one update call drive the digest through many full blocks before
        // padding.
        byte[] million = new byte[1000000];
        Arrays.fill(million, (byte)'a');
        assertEquals("d6ad6f0608b878da9b87999c2525cc84f4c9f18d", has160(million));
    }
}
