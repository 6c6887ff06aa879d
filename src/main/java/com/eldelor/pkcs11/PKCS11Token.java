package com.eldelor.pkcs11;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;

public class PKCS11Token {

	private Provider provider;

	/**
	 * Opens the first token of the module through the JDK's SunPKCS11 provider.
	 */
	public PKCS11Token(String moduleName) throws TokenLoadException, TokenOpenException
	{
		try {
			provider = Security.getProvider("SunPKCS11").configure("--name=EldeLor\nlibrary=" + moduleName + "\nslotListIndex=0\n");
		} catch (RuntimeException e) {
			// A module that is missing or can't be linked fails with no cause or an IOException;
			// any other cause comes from the module's slot or token.
			Throwable cause = e.getCause();
			if (cause == null || cause instanceof IOException)
				throw new TokenLoadException("(EldeLor) PKCS11Token : " + (cause == null ? e : cause).getMessage());
			throw new TokenOpenException("(EldeLor) PKCS11Token : " + cause);
		}
	}
}
