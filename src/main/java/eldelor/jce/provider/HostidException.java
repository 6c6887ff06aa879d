/*
 * Checked exception that carries only a message.
 */
package eldelor.jce.provider;

public class HostidException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public HostidException(String message)
	{
		super(message);
	}
}
