/*
 * PKCS11Token throws this when loading the module fails; it carries a message only.
 */
package com.eldelor.pkcs11;

public class TokenLoadException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public TokenLoadException(String message)
	{
		super(message);
	}
}
