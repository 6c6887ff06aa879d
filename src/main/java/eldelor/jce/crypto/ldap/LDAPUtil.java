package eldelor.jce.crypto.ldap;

import com.eldelor.KCaseLogging;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import eldelor.jce.provider.validate.ValidateCert;

/**
 * JNDI access to the certificate directories: the certificates and CRLs of an entry, and the
 * directory address and entry of a distribution point URL.
 */
public class LDAPUtil {

	/**
	 * "ldap://host[:port]/dn[?attributes]" gives {"ldap://host:port", dn} (port 389 when absent, dn
	 * unescaped, "" without one); an http URL gives itself twice; anything else null.
	 */
	public static String[] divisionFromLDAPUrl(String url) {
		if (url == null) {
			return null;
		}
		if (url.toLowerCase().startsWith("http")) {
			return new String[] { url, url };
		}
		if (!url.toLowerCase().startsWith("ldap://")) {
			return null;
		}
		String host = url.substring(7);
		String dn = "";
		int i = host.indexOf('/');
		if (i != -1) {
			dn = host.substring(i + 1);
			host = host.substring(0, i);
		}
		if (dn.indexOf('?') != -1) {
			dn = dn.substring(0, dn.indexOf('?'));
		}
		if (host.indexOf(':') == -1) {
			host = host + ":389";
		}
		return new String[] { "ldap://" + host, URLDecoder.decode(dn.replace("+", "%2B"), StandardCharsets.UTF_8) };
	}

	/**
	 * divisionFromLDAPUrl, with the directory address ("ldap://host:port") replaced by its value in
	 * convertUrl when it is a key there.
	 */
	public static String[] divisionFromLDAPUrl(String url, Hashtable convertUrl) {
		String[] ldapUrl = divisionFromLDAPUrl(url);
		if (ldapUrl != null && convertUrl != null && convertUrl.get(ldapUrl[0]) != null) {
			ldapUrl[0] = (String) convertUrl.get(ldapUrl[0]);
		}
		return ldapUrl;
	}

	/**
	 * Connects to the directory (simple bind when userDN is given, anonymous otherwise); null when
	 * it cannot.
	 */
	public static DirContext createLDAP(String url, String userDN, String password) {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		if (userDN != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, userDN);
			env.put(Context.SECURITY_CREDENTIALS, password);
		}
		try {
			return new InitialDirContext(env);
		} catch (NamingException e) {
			KCaseLogging.println("(EldeLor) LDAPUtil : createLDAP's connect error " + url + "    " + e.toString());
			return null;
		}
	}

	/**
	 * true when dirContext is connected to the directory address of ldapurl.
	 */
	public static boolean compareLDAPUrl(DirContext dirContext, String ldapurl) {
		if (dirContext == null) {
			return false;
		}
		try {
			String[] url = divisionFromLDAPUrl((String) dirContext.getEnvironment().get(Context.PROVIDER_URL));
			String[] other = divisionFromLDAPUrl(ldapurl);
			return url != null && other != null && url[0].equalsIgnoreCase(other[0]);
		} catch (NamingException e) {
			return false;
		}
	}

	public static void closeLDAP(DirContext dirContext) {
		try {
			if (dirContext != null) {
				dirContext.close();
			}
		} catch (NamingException e) {
			KCaseLogging.print(e);
		}
	}

	/**
	 * The cACertificate, then the userCertificate values of the entry dn; a value that does not
	 * parse stays null.
	 */
	public static X509Certificate[] findCertificatesFromLDAP(DirContext dirContext, String dn) throws NamingException {
		Vector values = values(dirContext, dn, new String[] { "cACertificate;binary", "userCertificate;binary" });
		X509Certificate[] certs = new X509Certificate[values.size()];
		for (int i = 0; i < certs.length; i++) {
			certs[i] = (X509Certificate) parse((byte[]) values.get(i), false);
		}
		return certs;
	}

	/**
	 * The authorityRevocationList (isCa) or certificateRevocationList values of the entry dn; a
	 * value that does not parse stays null.
	 */
	public static X509CRL[] findCRLFromLDAP(DirContext dirContext, String dn, boolean isCa) throws NamingException {
		Vector values = values(dirContext, dn, new String[] { isCa ? "authorityRevocationList;binary" : "certificateRevocationList;binary" });
		X509CRL[] crls = new X509CRL[values.size()];
		for (int i = 0; i < crls.length; i++) {
			crls[i] = (X509CRL) parse((byte[]) values.get(i), true);
		}
		return crls;
	}

	/**
	 * The certificate of the entry dn, from the directory ValidateCert.getCertificate(dn) chooses.
	 */
	public X509Certificate getCertFromLDAP(String dn) {
		ValidateCert validateCert = new ValidateCert();
		X509Certificate cert = (X509Certificate) validateCert.getCertificate(dn);
		validateCert.closeDirContexts();
		return cert;
	}

	private static Vector values(DirContext dirContext, String dn, String[] ids) throws NamingException {
		Attributes attrs = dirContext.getAttributes(new CompositeName().add(dn), ids);
		Vector values = new Vector();
		for (int i = 0; i < ids.length; i++) {
			Attribute attr = attrs.get(ids[i]);
			for (int j = 0; attr != null && j < attr.size(); j++) {
				values.add(attr.get(j));
			}
		}
		return values;
	}

	private static Object parse(byte[] encoded, boolean isCRL) {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509", "Eldelor");
			return isCRL ? factory.generateCRL(new ByteArrayInputStream(encoded)) : factory.generateCertificate(new ByteArrayInputStream(encoded));
		} catch (Exception e) {
			KCaseLogging.println("(EldeLor) LDAPUtil : directory value parse error    " + e.toString());
			return null;
		}
	}
}
