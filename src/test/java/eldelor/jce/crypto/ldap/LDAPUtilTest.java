/*
 * Checks how LDAPUtil splits a distribution-point URL into a server with its port (389 when
 * absent) and a percent-decoded DN without the query. An http URL comes back as both parts, and a
 * table can map the server part to another. A null URL or another scheme gives null. A port with
 * nothing listening must give no context.
 */
package eldelor.jce.crypto.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.Test;

public class LDAPUtilTest {

	@Test
	public void splitsDistributionPointUrls() {
		assertArrayEquals(new String[] { "ldap://h:389", "cn=a b+c,o=x" },
				LDAPUtil.divisionFromLDAPUrl("ldap://h/cn=a%20b+c,o=x?certificateRevocationList;binary"));
		assertArrayEquals(new String[] { "ldap://h:1", "" }, LDAPUtil.divisionFromLDAPUrl("ldap://h:1"));
		assertArrayEquals(new String[] { "http://h/c.crl", "http://h/c.crl" }, LDAPUtil.divisionFromLDAPUrl("http://h/c.crl"));
		Hashtable convert = new Hashtable();
		convert.put("ldap://h:389", "ldap://localhost:1389");
		assertArrayEquals(new String[] { "ldap://localhost:1389", "o=x" }, LDAPUtil.divisionFromLDAPUrl("ldap://h/o=x", convert));
		assertNull(LDAPUtil.divisionFromLDAPUrl(null));
		assertNull(LDAPUtil.divisionFromLDAPUrl("file:/o=x"));
	}

	@Test
	public void givesNoContextWithoutDirectory() throws Exception {
		int port;
		// The socket only claims a free port and closes at once, so nothing listens there when
		// createLDAP connects, and createLDAP must return null rather than throw.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertNull(LDAPUtil.createLDAP("ldap://localhost:" + port, null, null));
		assertFalse(LDAPUtil.compareLDAPUrl(null, "ldap://localhost:" + port));
	}
}
