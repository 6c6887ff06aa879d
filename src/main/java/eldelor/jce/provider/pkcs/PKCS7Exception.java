/*
 * Checked exception built from a message string alone, without a cause.
 */
package eldelor.jce.provider.pkcs;

public class PKCS7Exception
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public PKCS7Exception(String message)
	{
		super(message);
	}
}
