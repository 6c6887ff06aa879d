/*
 * Waits 60 seconds after the thread is started, then closes the given socket if it is set; every
 * exception, including its own SocketException, is swallowed.
 */
package eldelor.jce.util;

import com.eldelor.KCaseLogging;

import java.net.Socket;
import java.net.SocketException;

public class SocketTimer extends Thread
{

	private Socket s;

	public SocketTimer(Socket s)
	{
		this.s = s;
	}

	public void run()
	{
		try
		{
			Thread.sleep(60*1000);
			if(s != null)
			{
				KCaseLogging.println("Socket close.");
				s.close();
				s = null;
				throw new SocketException();
			}
		}
		catch(Exception e){}
	}
}
