/*
 * Checked exception with a message only; it is not a superclass of TokenLoadException or
 * TokenOpenException.
 */
package com.eldelor.pkcs11;

public class TokenException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public TokenException(String message)
	{
		super(message);
	}
}
