/*
 * IOException subclass carrying only a message; its serialVersionUID is fixed at 1.
 */
package com.eldelor.util.encoders;

import java.io.IOException;

public class PEMDecryptException
	extends IOException
{
	private static final long serialVersionUID = 1L;

	public PEMDecryptException(String message)
	{
		super(message);
	}
}
