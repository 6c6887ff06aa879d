/*
 * Transport for raw byte messages: bind an address, connect, send bytes, receive fixed-size
 * blocks, then close.
 */
package com.eldelor.protocol;

import java.io.IOException;
import java.net.UnknownHostException;

public interface CMPTransport {
	public boolean bindAddress(String urlAddress);
	public void setTimeOut(int millisecond);
	public void connect()    throws IOException, UnknownHostException;
	public void close()      throws IOException;
	public void send(byte[] buffer) throws IOException;
	public byte[] recv(int recvSize) throws IOException;
}
