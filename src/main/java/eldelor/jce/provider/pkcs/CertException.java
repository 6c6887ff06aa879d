/*
 * Checked exception that carries only a message string, with no cause.
 */
package eldelor.jce.provider.pkcs;

public class CertException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public CertException(String message)
	{
		super(message);
	}
}
