/*
 * Checked exception that carries a message only, with no cause attached.
 */
package com.eldelor.pkcs11;

public class PKCS11Exception
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public PKCS11Exception(String message)
	{
		super(message);
	}
}
