package eldelor.jce.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.junit.Test;

import eldelor.jce.provider.HostidException;

/**
 * Only refusals: no licence made here carries a hash that matches any host.
 */
public class LicenseVerifyTest
{
	private static final long DAY = 86400000L;

	/** kind ('0' timed, '1' unlimited), host kind '0', period (Base64 of start and end), a hash that is not this host's, then info. */
	private static byte[] licence(char kind, long start, long end)
	{
		String period = Base64.encode2(ByteBuffer.allocate(16).putLong(start).putLong(end).array());
		return (kind + "00" + period + "A".repeat(28) + "info").getBytes();
	}

	@Test
	public void periodOutsideIsRefusedWith20008() throws Exception
	{
		JCEUtil.initProvider();
		long now = System.currentTimeMillis();
		long[][] periods = { { now - 2 * DAY, now - DAY }, { now + DAY, now + 2 * DAY } };
		for (long[] p : periods)
		{
			JCEUtil.setErrorcode("0000");
			try
			{
				new LicenseVerify().licensevalidity(licence('0', p[0], p[1]));
				fail();
			}
			catch (HostidException e)
			{
				assertEquals(20008, JCEUtil.getErrorcode());
			}
		}
	}

	@Test
	public void hashNotOfThisHostIsRefused() throws Exception
	{
		try
		{
			new LicenseVerify().licensevalidity(licence('1', 0, 0));
			fail();
		}
		catch (HostidException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Hash Value do not match"));
		}
	}
}
