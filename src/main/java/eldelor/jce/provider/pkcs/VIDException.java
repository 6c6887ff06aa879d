/*
 * Checked exception whose sole content is a message string.
 */
package eldelor.jce.provider.pkcs;

public class VIDException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public VIDException(String message)
	{
		super(message);
	}
}
