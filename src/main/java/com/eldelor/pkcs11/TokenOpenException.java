/*
 * PKCS11Token throws this when configuration fails for any other cause; it carries a message only.
 */
package com.eldelor.pkcs11;

public class TokenOpenException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public TokenOpenException(String message)
	{
		super(message);
	}
}
