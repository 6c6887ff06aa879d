/*
 * Plain-socket CMPTransport for tcp URLs. Callers bindAddress, optionally setTimeOut, connect,
 * then send or recv, and close when done. The timeout is applied only inside connect, so setting
 * it afterwards does not affect an open socket.
 */
package com.eldelor.protocol;

import com.eldelor.KCaseLogging;
import com.eldelor.util.URLParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPIP implements CMPTransport {
	private Socket _socket = null;
	private int _timeout = 0;
	private String _ip;
	private int _port;
	private BufferedOutputStream _out = null;
	private BufferedInputStream  _in  = null;

	public void setTimeOut(int millisecond) {
		_timeout = millisecond;
	}

	/**
	 * Accepts only the "tcp" protocol, ignoring case; otherwise returns false and leaves host and
	 * port unchanged.
	 */
	public boolean bindAddress(String urlAddress) {
		URLParser url = new URLParser(urlAddress);
		if(false == url.getProtocol().toLowerCase().equals("tcp")) {
			return false;
		}
		_ip   = url.getHost();
		_port = url.getPort();

		return true;
	}

	public void connect() throws IOException, UnknownHostException {
		_socket = new Socket(_ip, _port);
		// Zero means setSoTimeout is never called, so reads keep the socket's default blocking
		// behaviour.
		if(_timeout != 0) {
			_socket.setSoTimeout(_timeout);
		}
		_out = new BufferedOutputStream(new DataOutputStream(_socket.getOutputStream()));
		_in  = new BufferedInputStream(new DataInputStream(_socket.getInputStream()));
	}

	public void close() throws IOException {
		if(_socket != null) {
			_socket.close();
		}
		if(_out != null) {
			_out.close();
		}
		if(_in != null) {
			_in.close();
		}
	}

	public void send(byte[] bytes) throws IOException {
		_out.write(bytes);
		// The flush pushes the buffered bytes out before the caller waits on recv.
		_out.flush();
		return;
	}

	public byte[] recv(int size) throws IOException {
		byte[] bytes = new byte[size];

		int i = 0;
		int bufferSize = 0;
		// Reads until exactly size bytes arrive, at most 2048 per call, and loops on short reads.
		// For example, size 5000 asks for 2048, 2048, then 904 if each read fills its request.
		// Size 0 returns an empty array without reading.
		while(i < size) {
			int tempBufferSize = 0;
			if((size - i) > 2048)
				tempBufferSize = 2048;
			else
				tempBufferSize = size - i;

			bufferSize = _in.read(bytes, i, tempBufferSize);
			// End of stream before the array is full logs the bytes received so far and throws,
			// discarding the partial data.
			if(bufferSize == -1) {
				KCaseLogging.println("recv read : " + i);
				throw new IOException("Error occured.");
			}
			i += bufferSize;
		}
		return bytes;
	}
}
