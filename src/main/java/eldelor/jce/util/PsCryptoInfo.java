package eldelor.jce.util;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The certificate and private key that PsJSecure.loadCryptoInfo loaded.
 */
public class PsCryptoInfo
{
	private X509Certificate cert;
	private PrivateKey priKey;

	public PsCryptoInfo(X509Certificate cert, PrivateKey priKey)
	{
		this.cert = cert;
		this.priKey = priKey;
	}
}
