/*
 * Checked exception holding just a message; no cause is attached.
 */
package eldelor.jce.provider.pkcs;

public class OIDNotFoundException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public OIDNotFoundException(String message)
	{
		super(message);
	}
}
