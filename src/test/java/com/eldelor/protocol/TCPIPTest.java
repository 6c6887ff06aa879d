package com.eldelor.protocol;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TCPIPTest
{
    @Test
    public void sendsAndReceivesThroughAnEchoServer() throws Exception
    {
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough because exactly
        // one client connects.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread() {
            public void run()
            {
                try (Socket s = server.accept())
                {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buf = new byte[1000];
                    int n;
                    // read returns -1 once the client closes its side, which ends the loop, and
                    // try-with-resources then closes the accepted socket.
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
                catch (Exception e) {}
            }
        };
        echo.start();

        // 5000 bytes are more than the echo's 1000-byte buffer, so the reply comes back in several
        // writes and recv has to collect all 5000; the values wrap every 256 bytes.
        byte[] msg = new byte[5000];
        for (int i = 0; i < msg.length; i++)
            msg[i] = (byte) i;

        TCPIP tcp = new TCPIP();
        assertTrue(tcp.bindAddress("tcp://127.0.0.1:" + server.getLocalPort()));
        tcp.setTimeOut(5000);
        tcp.connect();
        tcp.send(msg);
        assertArrayEquals(msg, tcp.recv(msg.length));
        tcp.close();
        server.close();
    }

    @Test
    public void refusesAddressesOfAnotherForm()
    {
        TCPIP tcp = new TCPIP();
        assertFalse(tcp.bindAddress("http://127.0.0.1:80"));
    }
}
