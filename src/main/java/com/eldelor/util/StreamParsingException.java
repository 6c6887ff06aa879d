/*
 * Checked exception that holds only a message and has no constructor for a cause.
 */
package com.eldelor.util;

public class StreamParsingException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public StreamParsingException(String message)
	{
		super(message);
	}
}
