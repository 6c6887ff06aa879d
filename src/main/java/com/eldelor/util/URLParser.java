/*
 * Splits an address into protocol, host and port: the protocol is the text before the first "://",
 * and the port is the text after the last colon that follows it.
 */
package com.eldelor.util;

/**
 * Splits an address of the form "protocol://host:port".
 */
public class URLParser
{
	private String protocol = "";
	private String host = "";
	private int port = -1;

	public URLParser(String url)
	{
		String rest = url;
		int i = url.indexOf("://");
		if (i >= 0)
		{
			protocol = url.substring(0, i);
			rest = url.substring(i + 3);
		}
		int j = rest.lastIndexOf(':');
		if (j >= 0)
		{
			host = rest.substring(0, j);
			// The text after that colon must be a decimal int, or Integer.parseInt throws
			// NumberFormatException. With no colon the port stays -1, and with no "://" the
			// protocol stays empty.
			port = Integer.parseInt(rest.substring(j + 1));
		}
		else
		{
			host = rest;
		}
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}
}
