/*
 * Checked exception that carries a message string and no cause.
 */
package com.eldelor.util;

public class StoreException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public StoreException(String message)
	{
		super(message);
	}
}
