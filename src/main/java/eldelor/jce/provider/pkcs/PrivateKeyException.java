/*
 * Checked exception that stores only the given message, no cause.
 */
package eldelor.jce.provider.pkcs;

public class PrivateKeyException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public PrivateKeyException(String message)
	{
		super(message);
	}
}
