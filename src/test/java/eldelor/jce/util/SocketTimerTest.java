/*
 * Checks that SocketTimer leaves an unconnected socket open at 55 seconds and has closed it once
 * its thread ends, at least 60 seconds after start.
 */
package eldelor.jce.util;

import static org.junit.Assert.*;

import java.net.Socket;

import org.junit.Test;

public class SocketTimerTest
{
    @Test(timeout = 90000)
    public void closesTheSocketAfterAMinute() throws Exception
    {
        Socket s = new Socket();
        SocketTimer timer = new SocketTimer(s);
        long start = System.currentTimeMillis();
        timer.start();
        Thread.sleep(55000);
        assertFalse(s.isClosed());
        timer.join();
        assertTrue(s.isClosed());
        assertTrue(System.currentTimeMillis() - start >= 60000);
    }
}
