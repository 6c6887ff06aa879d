/*
 * Builds a small PKI in makePki and runs ValidateCert's path validation, certificate and CRL
 * lookup, and local cache against it. A root, CA1 and CA2 with their end entities live in an
 * in-memory LDAP directory together with their CRLs and the root's ARL. CA1's CRL and certificate
 * and a second, fake root are also served by a local HTTP server that looks up bytes by request
 * path. Certificates point to their revocation lists through CRL distribution points and, for the
 * HTTP ones, an authorityInfoAccess URL. fails resets the JCEUtil error code and returns the code
 * and the ValidateException message, so the tests match on code prefixes.
 */
package eldelor.jce.provider.validate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.naming.directory.DirContext;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import eldelor.jce.crypto.ldap.LDAPUtil;
import eldelor.jce.provider.pkcs.CMSMessage;
import eldelor.jce.provider.pkcs.CMSMessageUtil;
import eldelor.jce.provider.pkcs.PKCS5;
import eldelor.jce.provider.x509.X509CertificateObject;
import eldelor.jce.util.JCEUtil;
import eldelor.jce.util.TestCerts;

/**
 * A root CA, an intermediate CA1 and its end entities in an in-memory directory (port 389 too,
 * for the hosts the code names, when run with -Djdk.net.hosts.file), CA1's CRL also over HTTP.
 */
public class ValidateCertTest {
	/**
	 * Usage values passed to the validate calls: signing or key management.
	 */
	static final int SN = ValidateCert.KCE_SN_CERT, KM = ValidateCert.KCE_KM_CERT;
	/**
	 * Non-CA certificates carry POLICY as their only certificate policy; CRL_DN and ARL_DN are the
	 * entries holding CA1's CRL and the root's ARL.
	 */
	static final String POLICY = "1.2.410.200005.1.1.1", CRL_DN = "cn=crl,o=yessign,c=kr", ARL_DN = "cn=arl,o=yessign,c=kr";
	static final String IDN = "8001011234567";
	/**
	 * R for the VIDs; only its equality with the value built into the certificates matters.
	 */
	static final byte[] RANDOM = new byte[20];
	/**
	 * NOW is fixed once at class load, so all certificate and CRL dates are relative to the same
	 * instant.
	 */
	static final long DAY = 86400000L, NOW = System.currentTimeMillis();
	static TestCerts t;
	static String ldap;
	/**
	 * True only when the hosts-file property is given; tests that reach the directory by the names
	 * in the code are skipped otherwise.
	 */
	static boolean fixedHosts;
	static InMemoryDirectoryServer ds;
	static HttpServer http;
	static KeyPair eeKeys, kmKeys;
	static X509CertificateObject root, ca1, sign, km, revoked, expired, s3280, forged, ca2, mapped, excluded, outside, critical;
	static byte[] crl;

	/**
	 * Lets same run one set of cases through any validate method.
	 */
	interface Check {
		boolean run(ValidateCert vc, Certificate[] chain, int usage) throws Exception;
	}

	/**
	 * A call that may throw, wrapped by fails.
	 */
	interface Run {
		Object run() throws Exception;
	}

	@BeforeClass
	public static void makePki() throws Exception {
		t = new TestCerts();
		String hosts = System.getProperty("jdk.net.hosts.file");
		fixedHosts = hosts != null;
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=kr");
		// No schema, so entries with any attribute, as add writes them, are accepted.
		config.setSchema(null);
		// "any" listens on a free port; its URL goes into the distribution points.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("any", 0));
		if (fixedHosts) {
			// the hosts the code names resolve here, and it names port 389: failing to bind it fails the run
			Files.writeString(Paths.get(hosts), "127.0.0.1 localhost ds.yessign.or.kr ldap.epki.go.kr\n");
			// Both listeners serve the same directory data.
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("any", 0), InMemoryListenerConfig.createLDAPConfig("fixed", 389));
		}
		ds = new InMemoryDirectoryServer(config);
		ds.startListening();
		ldap = "ldap://localhost:" + ds.getListenPort("any");
		// Path to bytes; it is filled after the server starts, which works because the handler
		// looks a path up only when a request arrives.
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			byte[] b = files.get(x.getRequestURI().getPath());
			// An unknown path gets 404; a length of -1 tells HttpExchange there is no response
			// body.
			x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null) {
				x.getResponseBody().write(b);
			}
			x.close();
		});
		http.start();
		// Base URL for the HTTP distribution points and caIssuers locations.
		String web = "http://127.0.0.1:" + http.getAddress().getPort();

		KeyPair rootKeys = rsa(), caKeys = rsa();
		eeKeys = rsa();
		kmKeys = rsa();
		// LDAP URL of CA1's CRL entry, asking for the attribute with ";binary"; CA1's end entities
		// in the directory point here.
		String dp = ldap + "/" + CRL_DN + "?certificateRevocationList;binary";
		int ca = KeyUsage.keyCertSign | KeyUsage.cRLSign, ee = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
		// Self-signed root: null issuer and keys, serial 1, valid from a day ago to 10 days ahead.
		root = cert("C=KR,O=yessign,CN=Root", 1, rootKeys, null, null, ca, null, null, 10, null);
		// CA1 points to the root's ARL in the directory.
		ca1 = cert("C=KR,O=yessign,CN=CA1", 2, caKeys, root, rootKeys, ca, ldap + "/" + ARL_DN + "?authorityRevocationList;binary", null, 10, null);
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// VID = SHA-256(SHA-256(DER SEQUENCE{IDN, RANDOM})), later matched by
		// CMSMessageUtil.verifyVID.
		byte[] vid = md.digest(md.digest(new DERSequence(new ASN1Encodable[] { new DERPrintableString(IDN), new DERBitString(RANDOM) }).getEncoded()));
		DERSequence info = new DERSequence(new ASN1Encodable[] { new DERObjectIdentifier("1.2.410.200004.10.1.1.1"), new DERSequence(
				new ASN1Encodable[] { new DERTaggedObject(1, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new DERTaggedObject(2, new DEROctetString(vid)) }) });
		DERSequence identifyData = new DERSequence(new ASN1Encodable[] { new DERUTF8String("Hong"), new DERSequence(info) });
		GeneralName vidName = new GeneralName(GeneralName.otherName,
				new DERSequence(new ASN1Encodable[] { new DERObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(0, identifyData) }));
		// sign and CA2's three end entities carry the VID otherName; the other end entities carry
		// none.
		sign = cert("C=KR,O=yessign,OU=user,CN=sign", 16, eeKeys, ca1, caKeys, ee, dp, null, 1, null, vidName);
		km = cert("C=KR,O=yessign,OU=user,CN=km", 17, kmKeys, ca1, caKeys, KeyUsage.keyEncipherment, dp, null, 1, null);
		revoked = cert("C=KR,O=yessign,OU=user,CN=revoked", 18, eeKeys, ca1, caKeys, ee, dp, null, 1, null);
		// days of -1 make the validity run from two days ago to one day ago, so the certificate
		// has already expired.
		expired = cert("C=KR,O=yessign,OU=user,CN=expired", 19, eeKeys, ca1, caKeys, ee, dp, null, -1, null);
		// OU=AccreditedCA, with its CRL and CA1's certificate served over HTTP instead of the
		// directory.
		s3280 = cert("C=KR,O=yessign,OU=AccreditedCA,CN=s3280", 20, eeKeys, ca1, caKeys, ee, web + "/crl", web + "/ca1", 1, null);
		// One extra extension, an OID ValidateCert does not handle, marked critical with a NULL
		// value; the path check must reject it.
		critical = cert("C=KR,O=yessign,OU=user,CN=critical", 21, eeKeys, ca1, caKeys, ee, dp, null, 1, new Object[] { "1.2.3.4", true, new DERNull() });
		// CA1's CRL lists serial 18, the revoked certificate.
		crl = crl(ca1, caKeys, BigInteger.valueOf(18));
		files.put("/crl", crl);
		files.put("/ca1", ca1.getEncoded());
		// a root of the same name but another key, only on the web, and a certificate it issued that points there
		KeyPair fakeKeys = rsa();
		X509CertificateObject fake = cert("C=KR,O=yessign,CN=Root", 1, fakeKeys, null, null, ca, null, null, 10, null);
		forged = cert("C=KR,O=yessign,OU=AccreditedCA,CN=forged", 22, eeKeys, fake, fakeKeys, ee, web + "/fakecrl", web + "/fake", 1, null);
		files.put("/fake", fake.getEncoded());
		// An empty CRL signed by the fake root.
		files.put("/fakecrl", crl(fake, fakeKeys));
		// CA2 maps its policy, permits the dNS subtree example.com and excludes bad.example.com
		KeyPair ca2Keys = rsa();
		Vector<GeneralSubtree> good = new Vector<GeneralSubtree>(), bad = new Vector<GeneralSubtree>();
		good.add(new GeneralSubtree(new GeneralName(GeneralName.dNSName, "example.com")));
		bad.add(new GeneralSubtree(new GeneralName(GeneralName.dNSName, "bad.example.com")));
		ca2 = cert("C=KR,O=yessign,CN=CA2", 3, ca2Keys, root, rootKeys, ca, ldap + "/" + ARL_DN + "?authorityRevocationList;binary", null, 10,
				new Object[] { X509Extensions.PolicyMappings.getId(), false, new DERSequence(new DERSequence(new ASN1Encodable[] {
						new DERObjectIdentifier(POLICY), new DERObjectIdentifier("1.2.3.4") })), X509Extensions.NameConstraints.getId(), false,
						new NameConstraints(good, bad) }, new GeneralName(GeneralName.dNSName, "ca2.example.com"));
		// CA2's end entities point to crl2, which add stores below.
		String dp2 = ldap + "/cn=crl2,o=yessign,c=kr?certificateRevocationList;binary";
		// mapped lies inside the permitted subtree, excluded inside the excluded one, and outside
		// in neither.
		mapped = cert("C=KR,O=yessign,OU=user,CN=mapped", 23, eeKeys, ca2, ca2Keys, ee, dp2, null, 1, null, vidName,
				new GeneralName(GeneralName.dNSName, "host.example.com"));
		excluded = cert("C=KR,O=yessign,OU=user,CN=excluded", 24, eeKeys, ca2, ca2Keys, ee, dp2, null, 1, null, vidName,
				new GeneralName(GeneralName.dNSName, "host.bad.example.com"));
		outside = cert("C=KR,O=yessign,OU=user,CN=outside", 25, eeKeys, ca2, ca2Keys, ee, dp2, null, 1, null, vidName,
				new GeneralName(GeneralName.dNSName, "host.other.com"));

		// Parents are added before children, since the in-memory directory refuses an entry whose
		// parent is missing.
		add("c=kr", null, null);
		add("o=yessign,c=kr", null, null);
		add("ou=user,o=yessign,c=kr", null, null);
		add("cn=Root,o=yessign,c=kr", "cACertificate", root.getEncoded());
		add("cn=CA1,o=yessign,c=kr", "cACertificate", ca1.getEncoded());
		add("cn=CA2,o=yessign,c=kr", "cACertificate", ca2.getEncoded());
		add("cn=crl2,o=yessign,c=kr", "certificateRevocationList", crl(ca2, ca2Keys));
		add("cn=sign,ou=user,o=yessign,c=kr", "userCertificate", sign.getEncoded());
		add("cn=km,ou=user,o=yessign,c=kr", "userCertificate", km.getEncoded());
		// CA1's CRL, which revokes serial 18, and the root's ARL, which revokes nothing.
		add(CRL_DN, "certificateRevocationList", crl);
		add(ARL_DN, "authorityRevocationList", crl(root, rootKeys));
	}

	@AfterClass
	public static void stop() throws Exception {
		ds.shutDown(true);
		http.stop(0);
		t.delete();
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/**
	 * Builds and signs a certificate, then re-parses it through the project's X.509
	 * CertificateFactory, which must return the X509CertificateObject type the cast expects.
	 */
	static X509CertificateObject cert(String dn, int serial, KeyPair keys, X509CertificateObject issuer, KeyPair issuerKeys, int usage,
			String dp, String aia, int days, Object[] ext, GeneralName... san) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(serial));
		g.setSubjectDN(new X509Name(dn));
		// A null issuer means self-signed: the issuer DN is the subject's, and with issuerKeys
		// null the certificate signs with its own key.
		g.setIssuerDN(issuer == null ? new X509Name(dn) : issuer.getCertificate().getSubject());
		// For days >= 0, validity runs from one day ago to days ahead; for days < 0, such as -1,
		// from NOW-2 days to NOW-1 day, so the window has already ended.
		g.setNotBefore(new Date(NOW + (days < 0 ? 2 * days : -1) * DAY));
		g.setNotAfter(new Date(NOW + days * DAY));
		g.setPublicKey(keys.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(keys.getPublic()));
		g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usage));
		if (issuer != null) {
			g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuer));
		}
		// CA certificates get critical basicConstraints, with no path length at the root and
		// pathLen 0 below it, and no policy; all others get POLICY instead.
		if ((usage & KeyUsage.keyCertSign) != 0) {
			g.addExtension(X509Extensions.BasicConstraints, true, issuer == null ? new BasicConstraints(true) : new BasicConstraints(0));
		} else {
			g.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(new PolicyInformation(new DERObjectIdentifier(POLICY))));
		}
		if (dp != null) {
			GeneralNames name = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, dp));
			g.addExtension(X509Extensions.CRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(name), null, null) }));
		}
		if (aia != null) {
			g.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_caIssuers,
					new GeneralName(GeneralName.uniformResourceIdentifier, aia)));
		}
		if (san.length > 0) {
			g.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence(san)));
		}
		// ext must hold whole triples of OID string, critical flag and value; the loop reads three
		// entries per step.
		for (int i = 0; ext != null && i < ext.length; i += 3) {
			g.addExtension((String) ext[i], (Boolean) ext[i + 1], (ASN1Encodable) ext[i + 2]);
		}
		byte[] der = g.generate((issuerKeys == null ? keys : issuerKeys).getPrivate()).getEncoded();
		return (X509CertificateObject) CertificateFactory.getInstance("X.509", "Eldelor").generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * With no serials the CRL is empty; each listed serial is revoked from a day ago with reason
	 * keyCompromise, in a CRL valid from yesterday to tomorrow.
	 */
	static byte[] crl(X509CertificateObject issuer, KeyPair keys, BigInteger... serials) throws Exception {
		X509V2CRLGenerator g = new X509V2CRLGenerator();
		g.setIssuerDN(issuer.getCertificate().getSubject());
		g.setThisUpdate(new Date(NOW - DAY));
		g.setNextUpdate(new Date(NOW + DAY));
		g.setSignatureAlgorithm("SHA256withRSA");
		g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuer));
		for (BigInteger serial : serials) {
			g.addCRLEntry(serial, new Date(NOW - DAY), CRLReason.keyCompromise);
		}
		return g.generate(keys.getPrivate()).getEncoded();
	}

	/**
	 * Every entry has only objectClass top; the value goes under attr;binary, matching the
	 * ";binary" the URLs ask for.
	 */
	static void add(String dn, String attr, byte[] value) throws Exception {
		Entry e = new Entry(dn);
		e.addAttribute("objectClass", "top");
		if (attr != null) {
			e.addAttribute(attr + ";binary", value);
		}
		ds.add(e);
	}

	static String b64(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	static Certificate[] chain(Certificate cert) {
		return new Certificate[] { cert };
	}

	/** "code message" of the ValidateException run throws. */
	static String fails(Run run) {
		// Reset so the code read after the exception can only come from this run.
		JCEUtil.setErrorcode("0000");
		try {
			run.run();
		} catch (ValidateException e) {
			return JCEUtil.getErrorcode() + " " + e.getMessage();
		} catch (Exception e) {
			// Any other exception fails the test instead of counting as a refusal.
			throw new AssertionError(e);
		}
		throw new AssertionError("no ValidateException");
	}

	/** valid signing and key-management certificates pass; revoked, wrong usage and expired fail. */
	static void same(ValidateCert vc, Check check) throws Exception {
		assertTrue(check.run(vc, chain(sign), SN));
		assertTrue(check.run(vc, chain(km), KM));
		// The expected codes come from the runs themselves: 50010 for the revoked certificate,
		// 50023 for a signing certificate checked as key management, and 300032 with the JDK
		// expiry exception in the message.
		assertTrue(fails(() -> check.run(vc, chain(revoked), SN)).startsWith("50010 "));
		assertTrue(fails(() -> check.run(vc, chain(sign), KM)).startsWith("50023 "));
		assertTrue(fails(() -> check.run(vc, chain(expired), SN)).matches("300032 .*CertificateExpiredException.*"));
	}

	@Test
	public void validatesRfc2459PathWithLdapCrls() throws Exception {
		// The lambda adapts the two-argument call to Check.
		same(new ValidateCert(), (vc, c, u) -> vc.validateCertificateFromLDAP(c, u));
		ValidateCert vc = new ValidateCert();
		// With the extra argument 1 the revoked certificate passes for key management, while
		// expiry is still reported.
		assertTrue(vc.validateCertificateFromLDAP(chain(revoked), KM, 1));
		assertTrue(fails(() -> vc.validateCertificateFromLDAP(chain(expired), SN, 1)).matches("300032 .*CertificateExpiredException.*"));
		// a CA's policy mappings; an unknown critical extension
		assertTrue(vc.validateCertificateFromLDAP(chain(mapped), SN));
		assertTrue(fails(() -> vc.validateCertificateFromLDAP(chain(critical), SN)).matches("300032 .*User certificate path verify error.*"));
	}

	@Test
	public void validatesRfc3280PathWithHttpCrlAndInitialPolicy() throws Exception {
		ValidateCert vc = new ValidateCert();
		// s3280's CA certificate and CRL are fetched over HTTP.
		assertTrue(vc.validateCertificateFromLDAP(chain(s3280), SN));
		// forged chains to the same-named root served on the web, whose key differs from the
		// directory root's; the run must end in 40015.
		assertTrue(fails(() -> vc.validateCertificateFromLDAP(chain(forged), SN)).startsWith("40015 "));
		// After setCert3280DN with "ou=user", the basic cases must give the same results as on the
		// default path.
		vc.setCert3280DN("ou=user");
		same(vc, (v, c, u) -> v.validateCertificateFromLDAP(c, u));
		// under CA2's name constraints
		assertTrue(vc.validateCertificateFromLDAP(chain(mapped), SN));
		// Excluded subtree gives 50021; a name in no permitted subtree gives 50020.
		assertTrue(fails(() -> vc.validateCertificateFromLDAP(chain(excluded), SN)).startsWith("50021 "));
		assertTrue(fails(() -> vc.validateCertificateFromLDAP(chain(outside), SN)).startsWith("50020 "));
		vc.setInitialPolicy(POLICY, false);
		assertTrue(vc.validateCertificateFromLDAP(chain(sign), SN));
		vc.setInitialPolicy("1.2.3.4", false);
		assertTrue(fails(() -> vc.validateCertificateFromLDAP(chain(sign), SN)).startsWith("50013 "));
	}

	@Test
	public void validatesFromLocalCacheWithDirectoryStopped() throws Exception {
		// The cache folder lies inside the work directory, so stop removes it.
		String dir = Files.createTempDirectory(t.dir.toPath(), "vc").toString();
		ValidateCert vc = new ValidateCert(dir);
		// Saves fetched certificates and CRLs into dir; the next line checks that the root, CA1's
		// CRL and the root's ARL were written.
		vc.isLocalSaveCRL(true);
		assertTrue(vc.validateCertificateFromLDAP(chain(sign), SN));
		assertTrue(vc.isLocalCert(dir, "CN=Root,O=yessign,C=KR") && vc.isLocalCRL(dir, CRL_DN) && vc.isLocalCRL(dir, ARL_DN, true));
		assertArrayEquals(ca1.getEncoded(), vc.getLocalCert(dir, "CN=CA1,O=yessign,C=KR").getEncoded());
		assertArrayEquals(crl, ((X509CRL) vc.getLocalCRL(dir, CRL_DN, false)).getEncoded());
		// Stores an ARL and the expired end entity under the name x.
		assertTrue(vc.setLocalCRL(dir + "/x", vc.getLocalCRL(dir, ARL_DN, true)) && vc.setLocalCert(dir + "/x", expired));
		assertTrue(vc.getLocalCRL(dir, "x") != null && vc.isLocalCert(dir, "x"));
		// isLocalCert finds the file x, yet getLocalCert returns null for it.
		assertNull(vc.getLocalCert(dir, "x"));
		// With the directory down, validation must run from the cache alone; finally restarts the
		// listener so later tests still reach it.
		ds.shutDown(true);
		try {
			assertTrue(new ValidateCert(dir).validateCertificateFromLDAP(chain(sign), SN));
			assertTrue(fails(() -> new ValidateCert(dir).validateCertificateFromLDAP(chain(revoked), SN)).startsWith("50010 "));
			String empty = Files.createTempDirectory(t.dir.toPath(), "vc").toString();
			// An empty cache with no directory gives 50031.
			assertTrue(fails(() -> new ValidateCert(empty).validateCertificateFromLDAP(chain(sign), SN)).startsWith("50031 "));
		} finally {
			ds.startListening();
		}
	}

	@Test
	public void looksUpCertificatesAndCrls() throws Exception {
		ValidateCert vc = new ValidateCert();
		// The port of the "any" listener, taken from its URL.
		String port = ldap.substring(ldap.lastIndexOf(':') + 1);
		assertArrayEquals(km.getEncoded(), vc.getCertificate("CN=km,OU=user,O=yessign,C=KR", "localhost", port).getEncoded());
		assertNull(vc.getCertificate("CN=none,O=yessign,C=KR", "localhost", port));
		assertArrayEquals(root.getEncoded(), vc.getRootCert(sign).getEncoded());
		String dir = Files.createTempDirectory(t.dir.toPath(), "vc").toString();
		// An expired certificate saved under CA1's name in a new cache must not stop getRootCert
		// from finding the real root.
		vc.setLocalCert(dir + "/CN=CA1,O=yessign,C=KR", expired);
		assertArrayEquals(root.getEncoded(), new ValidateCert(dir).getRootCert(sign).getEncoded());
		String[] dns = { "CN=sign,OU=user,O=yessign,C=KR", "CN=CA1,O=yessign,C=KR", "CN=Root,O=yessign,C=KR" };
		// DNs from the end entity up to the root, in that order.
		assertArrayEquals(dns, new ValidateCert().getDNfromCerts(dns[0], ldap));
		assertArrayEquals(crl, vc.IsLocalSaveAndGetLDAP(ldap, CRL_DN));
		DirContext context = LDAPUtil.createLDAP(ldap + "/", null, null);
		assertTrue(LDAPUtil.compareLDAPUrl(context, ldap) && !LDAPUtil.compareLDAPUrl(context, "ldap://localhost:1"));
		LDAPUtil.closeLDAP(context);
		// The rest reaches the directory by the names in the code and port 389, so it runs only
		// with a hosts file.
		assumeTrue(fixedHosts);
		// the directory of an earlier call by address is not kept
		assertNull(vc.getCertificate("CN=km,OU=user,O=yessign,C=KR", "localhost", "1"));
		assertArrayEquals(km.getEncoded(), vc.getCertificate("CN=km,OU=user,O=yessign,C=KR").getEncoded());
		assertArrayEquals(dns, new ValidateCert().getDNfromCerts(dns[0]));
		assertTrue(new ValidateCert().GetCRLFROMLDAP(CRL_DN));
		// A missing CRL entry gives 300032.
		assertTrue(fails(() -> new ValidateCert().GetCRLFROMLDAP("cn=none,o=yessign,c=kr")).startsWith("300032 "));
	}

	@Test
	public void signsAndEnvelopesFileForDirectoryClient() throws Exception {
		assumeTrue(fixedHosts);
		// One temporary folder holds the input and the output file.
		File dir = Files.createTempDirectory(t.dir.toPath(), "cms").toFile(), in = new File(dir, "a.txt"), out = new File(dir, "a.env");
		Files.writeString(in.toPath(), "hello");
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		// Encrypts the signer's PKCS#8 key with PKCS5S1Encode and "pw"; it is passed Base64
		// encoded below, like the certificate.
		PKCS5.PKCS5S1Encode(PKCS5.SEEDV1, "pw".toCharArray(), new byte[8], 1024, eeKeys.getPrivate().getEncoded(), key);
		// The recipient is named by DN; the next line shows the km certificate in the directory
		// received the message.
		new CMSMessageUtil().makeSignEnvFile(b64(sign.getEncoded()), b64(key.toByteArray()), "pw", "CN=km,OU=user,O=yessign,C=KR", in.getPath(),
				out.getPath());
		// Decrypts with km's key and returns the signed content, which verifyCMS checks and
		// unwraps.
		byte[] signed = new CMSMessage().getNonEnvelopedData(Files.readAllBytes(out.toPath()), km, kmKeys.getPrivate());
		assertArrayEquals("hello".getBytes(), new CMSMessage().verifyCMS(signed));
		// The VID in sign matches RANDOM and IDN; a changed last digit must not.
		assertTrue(CMSMessageUtil.verifyVID(CMSMessageUtil.getCertificate(sign.getEncoded()), RANDOM, IDN));
		assertFalse(CMSMessageUtil.verifyVID(sign, RANDOM, "8001011234568"));
	}

	@Test
	public void npkiFormsAndRfc3280FormValidate() throws Exception {
		ValidateCert vc = new ValidateCert();
		// Each overload must accept the valid certificate: no password, with password, with
		// password, usage, LDAP URL and three null options, and the FromLDAP2 form.
		assertTrue(vc.validateCertificateNPKI_GPKI(chain(sign), SN));
		assertTrue(vc.validateCertificateNPKI_GPKI(chain(sign), "pw", SN));
		assertTrue(vc.validateCertificateNPKI_GPKI(chain(km), "pw", KM, ldap, null, null, null));
		assertTrue(vc.validateCertificateFromLDAP2(chain(sign), SN));
	}
}
