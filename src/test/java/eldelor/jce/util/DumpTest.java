/*
 * Redirects System.out while dump.print writes 18 bytes under a title with 32 as its last
 * argument, then checks the banner and both rows.
 */
package eldelor.jce.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DumpTest
{
    @Test
    public void printsATitledHexDump() throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            dump.print("ABCDEFGHIJKLMNOPQR".getBytes(), "TITLE", 32);
        }
        finally
        {
            // Restored in finally so a failing print cannot leave other tests writing into the
            // buffer.
            System.setOut(old);
        }
        String text = out.toString();
        assertTrue(text.contains("=======>>> TITLE <<<======="));
        // Each row labels its first and last byte counting from 1, prints hex in groups of eight,
        // then the text. Row two holds Q and R and then zero fill.
        assertTrue(text.contains("0001:0016|  41 42 43 44 45 46 47 48   49 4a 4b 4c 4d 4e 4f 50   ABCDEFGHIJKLMNOP"));
        assertTrue(text.contains("0017:0032|  51 52 00"));
    }
}
