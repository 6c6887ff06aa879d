/*
 * A checked exception that holds only a message and no other state.
 */
package eldelor.jce.provider.validate;

public class ValidateException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public ValidateException(String message)
	{
		super(message);
	}
}
