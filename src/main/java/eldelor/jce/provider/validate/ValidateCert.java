/*
 * Validates an X.509 certificate by building its issuer chain from a local file cache, LDAP
 * directories or the web, then checking every link from the root down for signature, validity,
 * revocation, key usage, policies and name constraints. Public entry points pick an RFC 3280 or
 * RFC 2459 path: a builder collects issuers nearest first and resets shared counters, then a
 * validator calls the matching verify method once per certificate. Instance fields carry the
 * connection cache, policy sets, counters and name subtrees between those calls, with no
 * synchronization. Fetched certificates and CRLs are saved under baseDir in folders named by DN.
 */
package eldelor.jce.provider.validate;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.util.Arrays;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import eldelor.jce.crypto.ldap.LDAPUtil;
import eldelor.jce.provider.x509.X509CRLEntryObject;
import eldelor.jce.provider.x509.X509CRLObject;
import eldelor.jce.provider.x509.X509CertificateObject;
import eldelor.jce.util.HexPrint;
import eldelor.jce.util.JCEUtil;

/**
 * Constructors only choose which of baseDir, convertUrl, the CRL options and the initial policies
 * are filled; every other field keeps the default declared below until a setter or a chain builder
 * changes it.
 */
public class ValidateCert {
	private String Ksigngpki_Cert_path = null;

	private String Ksigngpki_ServerCert_path = null;

	private String Ksigngpki_ServerKey_path = null;

	private String Ksigngpki_ConfFile_path = null;

	private String Ksigngpki_LicenFile_path = null;

	private String Ksigngpki_TrustCert_path = null;

	/**
	 * Default CRL level: every certificate in the path, CA certificates included, has a CRL
	 * fetched, the CRL's signature checked against the issuer key and the certificate's serial
	 * looked up for revocation.
	 */
	public static final int KCV_CHECK_FULL_CRL = 0;

	/**
	 * With this level only certificates not taken as CAs go through the CRL step; for a CA the
	 * whole fetch and revocation block is skipped, so no directory connection is opened for it.
	 */
	public static final int KCV_CHECK_USER_CRL_ONLY = 1;

	/**
	 * Usage code that makes the end-entity key usage step pass without reading the key usage bits,
	 * in both verify methods.
	 */
	public static final int KCE_ALLUSAGE_CERT = 4;

	/**
	 * Usage code for a key-management certificate: checkCertUsage requires the keyEncipherment
	 * bit, index 2.
	 */
	public static final int KCE_KM_CERT = 1;

	/**
	 * Usage code for a signing certificate: checkCertUsage requires the digitalSignature bit,
	 * index 0.
	 */
	public static final int KCE_SN_CERT = 2;

	/**
	 * checkCertUsage returns false for this code, since it only matches KCE_KM_CERT and
	 * KCE_SN_CERT.
	 */
	public static final int KCE_TSA_CERT = 3;

	/**
	 * Sentinel for m_nCAPathLen meaning no CA above has set a pathLen; verifyCertificate2459 only
	 * starts spending path length once the value has been lowered below it.
	 */
	private static final int MAX_CA_PATH_LEN = 1000;

	private static final int MAX_CERT_NO = 30;

	/**
	 * Size of the connection cache; when all slots are taken, addDirContext keeps nothing and
	 * later lookups to that server open another connection.
	 */
	private static final int MAX_DIRCONTEXT_NO = 10;

	/**
	 * When true, each certificate's signature is verified with its issuer's public key and the
	 * issuer name is matched; the RFC 2459 chain builder also collects the whole path instead of
	 * the first issuer only.
	 */
	private boolean m_bPathValidationOp = true;

	/**
	 * Either KCV_CHECK_FULL_CRL or KCV_CHECK_USER_CRL_ONLY; both verify methods compare against
	 * these two values, and any other value runs no revocation test.
	 */
	private int m_nCrlCheckOption = KCV_CHECK_FULL_CRL;

	/**
	 * When true, the initial-policy test in assureCertPoliciesInPolicySet passes without comparing
	 * OIDs; setInitialPolicy sets it from its bPermitAnyPolicy argument.
	 */
	private boolean m_bInitialPolicySet_any = true;

	/**
	 * OID strings from setInitialPolicy, in input order; adjustPSwithPM appends mapped
	 * subject-domain policies during RFC 2459 validation, so the set can grow across validations
	 * on one instance.
	 */
	private Vector m_initialPolicySet = new Vector();

	/**
	 * Gates both reading cached CRL files and saving fetched CRLs; when false every CRL comes from
	 * a directory or the web.
	 */
	private boolean isLocalSaveCRL = true;

	/**
	 * Bind DN and password handed to LDAPUtil.createLDAP for every directory connection this class
	 * opens; both stay null unless setADLdapInfo is called.
	 */
	private String userLdapDN = null;

	private String password = null;

	/**
	 * RFC 2459 state: end-entity policies must match the initial set once the depth reaches this
	 * value; constructCertificatChain_2459 sets it to the issuer count plus one and
	 * checkPolicyConstraints can lower it.
	 */
	private int m_nExplicitPolicy = 0;

	/**
	 * RFC 2459 state: adjustPSwithPM applies a certificate's policy mappings only while its depth
	 * is below this value; initialised and lowered like m_nExplicitPolicy.
	 */
	private int m_nPolicyMapping = 0;

	/**
	 * Reset to MAX_CA_PATH_LEN by both chain builders; checkBasicConstraints lowers it to a CA's
	 * pathLen and verifyCertificate2459 decrements it once it is below the sentinel.
	 */
	private int m_nCAPathLen = 0; // initialize as no basic constraints or basic
									// constraints BasicConstraints(pathLen)

	private int m_nValidateNo = 0;

	/**
	 * Set false by both chain builders; while true, intersectionAPSwithCP replaces the acceptable
	 * set with the certificate's policies instead of intersecting with them.
	 */
	private boolean m_bAcceptablePolicySet_any = true;

	/**
	 * Acceptable policy set for the RFC 2459 path; null until constructCertificatChain_2459 builds
	 * a full path, and while null intersectionAPSwithCP leaves it untouched and passes.
	 */
	private Vector m_acceptablePolicySet = null;

	/**
	 * Connection cache shared by every lookup: findDirContext scans it by URL, addDirContext fills
	 * the first empty slot, and closeDirContexts closes entries up to the first empty one.
	 */
	private DirContext[] m_dircontexts = new DirContext[MAX_DIRCONTEXT_NO];

	/**
	 * Root of the on-disk cache, where each certificate or CRL lives in a subdirectory named by a
	 * DN string; a null value makes isLocalCert and getLocalCert report nothing cached and skips
	 * every certificate save.
	 */
	private String baseDir = null;

	/**
	 * Subject-DN marker passed with the subject DN to isCert3280DN; when that returns true the RFC
	 * 3280 path is used even if isCert3280 is false.
	 */
	protected String Cert3280DN = "AccreditedCA";

	private X509CertificateObject RootxObject = null;

	/**
	 * The anyPolicy OID; a policy mapping entry equal to it makes the RFC 3280 verify methods
	 * reject the certificate.
	 */
	private static final String ANY_POLICY = "2.5.29.32.0";

	// RFC 3280 variables
	private int pathDepthBound = 0;

	/**
	 * Taken once in setInit3280 at the start of an RFC 3280 chain; verifyCertificate3280 tests a
	 * freshly fetched CRL against it before caching, while other date checks use the clock at the
	 * moment of the check.
	 */
	private Date presentTime = null;

	/**
	 * The three initial RFC 3280 inputs are fixed by their initialisers and no setter changes
	 * them; setInit3280 turns a true flag into a starting counter of 0 and a false one into
	 * pathDepthBound plus one.
	 */
	private boolean initialPolicyMappingInhibit = false;

	private boolean initialExplicitPolicy = true;

	private boolean initialAnyPolicyInhibit = false;

	/**
	 * Permitted and excluded name subtrees for the RFC 3280 path, one vector per name form;
	 * setInit3280 replaces all six with empty vectors, and each non-root certificate is checked
	 * against them before its own name constraints narrow them for the certificates below.
	 */
	private Vector permittedSubtreesDN = null;

	private Vector permittedSubtreesrfc822Name = null;

	private Vector permittedSubtreesdNSName = null;

	private Vector excludedSubtreesDN = null;

	private Vector excludedSubtreesrfc822Name = null;

	private Vector excludedSubtreesdNSName = null;

	/**
	 * RFC 3280 counters set in setInit3280 and decremented once per non-root certificate, never
	 * below 0; explicitPolicy is also lowered to a certificate's requireExplicitPolicy value when
	 * that is smaller.
	 */
	private int explicitPolicy;

	private int inhibitAnyPolicy;

	private int policyMapping;

	/**
	 * Starts at pathDepthBound; each non-root certificate decrements it while positive and lowers
	 * it to its basic-constraints pathLen when that is smaller.
	 */
	private int maxPathLenght;
	
	/**
	 * Optional table handed to LDAPUtil.divisionFromLDAPUrl with each distribution point;
	 * setCertListFromLdap3 also looks up the issuer DN in it and, on a hit, uses the mapped string
	 * as cache directory name and directory query DN.
	 */
	private Hashtable convertUrl = null;
	
	/**
	 * Directory address used by getCertificate(String) for DNs without a cached certificate; it
	 * keeps its value between calls, so the server chosen for one DN is reused for later DNs until
	 * the expired-cache branch of getCertificate clears it.
	 */
	private String strldapUrl;

	/**
	 * Static, so every instance shares the folder that createCacheDir last computed.
	 */
	private static File cacheDir;

	/**
	 * constructor
	 */

	public ValidateCert() {
		// jbInit has an empty body and any exception is only logged; baseDir stays null, so this
		// instance caches nothing on disk.
		try {
			jbInit();
		} catch (Exception e) {
			KCaseLogging.print(e);
		}
	}

	/**
	 * constructor
	 * 
	 * @param dir
	 *            - local certificate / CRL storage directory
	 */

	public ValidateCert(String dir) {
		// A non-null dir enables reading and writing cached certificates and CRLs beneath it; the
		// directory itself must already exist, because the save methods create only one level with
		// mkdir.
		baseDir = dir;
	}

	public ValidateCert(Hashtable urlTable) {
		// A null table keeps convertUrl null, which divisionFromLDAPUrl receives as is and
		// setCertListFromLdap3 skips.
		if (urlTable != null) {
		    convertUrl = urlTable;
		}
	}
	public ValidateCert(String dir , Hashtable urlTable) {
		baseDir = dir;
		if (urlTable != null) {
		    convertUrl = urlTable;
		}
	}

	/**
	 * constructor
	 * 
	 * @param bPathValidationOp
	 *            - path validation 수행 여부
	 * @param nCrlCheckOption -
	 *            CRL 검증 수준
	 */

	public ValidateCert(boolean bPathValidationOp, int nCrlCheckOption,
			String dir) {
		m_bPathValidationOp = bPathValidationOp;
		m_nCrlCheckOption = nCrlCheckOption;
		baseDir = dir;
	}

	/**
	 * constructor
	 * 
	 * @param policies -
	 *            '|' 로 구분된 초기 정책 목록
	 * @param bPermitAnyPolicy -
	 *            모든 정책 허용 여부
	 */

	public ValidateCert(String policies, boolean bPermitAnyPolicy, String dir) {
		// setInitialPolicy replaces the initial policy set first; a null policies string throws
		// from the StringTokenizer constructor before baseDir is assigned.
		setInitialPolicy(policies, bPermitAnyPolicy);
		baseDir = dir;
	}

	/**
	 * constructor
	 * 
	 * @param policies -
	 *            '|' 로 구분된 초기 정책 목록
	 * @param bPermitAnyPolicy -
	 *            모든 정책 허용 여부
	 */

	public ValidateCert(String policies, boolean bPermitAnyPolicy,
			boolean bPathValidationOp, int nCrlCheckOption, String dir) {
		m_bPathValidationOp = bPathValidationOp;
		m_nCrlCheckOption = nCrlCheckOption;
		setInitialPolicy(policies, bPermitAnyPolicy);
		baseDir = dir;
	}

	/**
	 * Climbs from inCert to a self-signed certificate one issuer per loop: the issuer DN names a
	 * cache subdirectory under baseDir, and when nothing usable is cached the issuer is fetched
	 * from the directory server found in the current certificate's CRL distribution point, then
	 * cached. Returns the first certificate whose issuer and subject DN strings are equal, inCert
	 * itself when it is already self-signed, or null on any failure.
	 */
	public Certificate getRootCert(Certificate inCert) {
		X509Certificate tmpCert = null;
		DirContext dirContext = null;
		String issureDN = null;
		String subjectDN = null;

		if (inCert == null) {
			return null;
		}

		// The casts here and below to X509CertificateObject throw ClassCastException for
		// certificates built by another provider; the catch at the end turns that into a null
		// result.
		tmpCert = (X509Certificate) inCert;
		issureDN = tmpCert.getIssuerDN().getName();
		subjectDN = tmpCert.getSubjectDN().getName();

		try {
			// The stopping test is exact String.equals on the two DN renderings, so the loop ends
			// only at a certificate whose issuer and subject print identically.
			while (!issureDN.equals(subjectDN)) {
				X509CertificateObject xObject = null;

				boolean isLocalCert = false;
				isLocalCert = isLocalCert(baseDir, issureDN);
			
				if (xObject != null) {

					// save cert
					if (!isLocalCert) {
						if (baseDir != null) {
							if (!setLocalCert(baseDir + "/" + issureDN, xObject)) {
								throw new Exception(
										"(EldeLor) getRootCert's can't write Certificate.");
							}
						}
					}

					// update
					tmpCert = xObject;
					issureDN = tmpCert.getIssuerDN().getName();
					subjectDN = tmpCert.getSubjectDN().getName();

				} else {

					String[] ldapUrl = null;

					// isLocalCert only checks that cert.der exists; getLocalCert can still return
					// null for an expired or unparsable file, which sends this branch to the
					// directory server as well.
					if (isLocalCert) {
						X509Certificate subjectCert = tmpCert;
						tmpCert = (X509Certificate) getLocalCert(baseDir,
								issureDN);
						// The directory is located from subjectCert, the certificate being climbed
						// from, because tmpCert has just been overwritten with the null cache
						// result.
						if (tmpCert == null) {
							// create dircontext
							ldapUrl = LDAPUtil
									.divisionFromLDAPUrl(
											((X509CertificateObject) subjectCert)
													.getDistributionPoint(), convertUrl);
							// Element 0 of the split result serves as the server address for the
							// connection; a distribution point that cannot be split ends the
							// search with null.
							if (ldapUrl == null) {
								return null;
							}
							// A cached connection to the same server is reused; a new one is added
							// to the shared array for later steps and calls. A null from
							// createLDAP passed to addDirContext changes nothing, because it only
							// fills an empty slot with the null.
							dirContext = findDirContext(ldapUrl[0]);
							if (dirContext == null) {
								dirContext = LDAPUtil.createLDAP(ldapUrl[0],
										userLdapDN, password);
								addDirContext(dirContext);
							}
							if (dirContext == null) {
								return null;
							}

							// find root cert
							X509Certificate[] rootTemps = null;

							rootTemps = LDAPUtil.findCertificatesFromLDAP(
									dirContext, issureDN);

							// set Certificate
							if (rootTemps == null) {
								// 저장소에 문제가 있습니다.
								throw new Exception(
										"(EldeLor) getRootCert's LDAP Server something wrong.(Certificate1)");
							} else {
								// Takes the first non-null certificate the directory returned. If
								// every entry is null, i ends at the array length and the index
								// below throws, which the catch turns into a null result.
								int i = 0;
								for (i = 0; i < rootTemps.length; i++) {
									if (rootTemps[i] != null) {
										break;
									}
								}
								// else find higher cert
								tmpCert = rootTemps[i];

								// store cert from ldap server to local
								if (baseDir != null) {
									// Saved as baseDir/issuerDN/cert.der, the layout isLocalCert
									// and getLocalCert read on the next call; setLocalCert throws
									// rather than returning false when the write fails.
									if (!setLocalCert(baseDir + "/" + issureDN,
											rootTemps[i])) {
										throw new Exception(
												"(EldeLor) getRootCert's Can't write Certificate.");
									}
								}
							}
						}
					} else {

						// create dircontext
						ldapUrl = LDAPUtil.divisionFromLDAPUrl(
								((X509CertificateObject) tmpCert)
										.getDistributionPoint(), convertUrl);
						// Nothing is cached for this issuer, so the directory is found from the
						// current certificate's own distribution point.
						if (ldapUrl == null) {
							return null;
						}
						dirContext = findDirContext(ldapUrl[0]);
						if (dirContext == null) {
							dirContext = LDAPUtil.createLDAP(ldapUrl[0],
									userLdapDN, password);
							addDirContext(dirContext);
						}
						if (dirContext == null) {
							return null;
						}

						// find root cert
						X509Certificate[] rootTemps = null;

						rootTemps = LDAPUtil.findCertificatesFromLDAP(
								dirContext, issureDN);

						// set Certificate
						if (rootTemps == null) {
							// 저장소에 문제가 있습니다.
							throw new Exception(
									"(EldeLor) getRootCert's LDAP Server something wrong.(Certificate2)");
						} else {
							int i = 0;
							for (i = 0; i < rootTemps.length; i++) {
								if (rootTemps[i] != null) {
									break;
								}
							}
							// else find higher cert
							tmpCert = rootTemps[i];

							// store cert from ldap server to local
							if (baseDir != null) {
								if (!setLocalCert(baseDir + "/" + issureDN,
										rootTemps[i])) {
									throw new Exception(
											"(EldeLor) getRootCert's Can't write Certificate.");
								}
							}
						}
					}
					// update
					issureDN = tmpCert.getIssuerDN().getName();
					// Moves up one level: the fetched issuer becomes the certificate whose issuer
					// is sought next, and the loop test reruns on its DNs.
					subjectDN = tmpCert.getSubjectDN().getName();

				}
			} // while end
			return tmpCert;
		} catch (Exception e) {
			// Every failure, including an unreachable server or a cache write error, is printed to
			// standard error and becomes a null result.
			System.err.println("(EldeLor) getRootCert's Get Certificate Error : "
					+ e.toString());
		}

		return null;

	}

	public void isLocalSaveCRL(boolean isLocalSaveCRL) {
		this.isLocalSaveCRL = isLocalSaveCRL;
	}

	/**
	 * 인증서 기본 검증에 대한 옵션을 설정한다. 인자 : bPathValidationOp: pathvalidation의 검증기능 구현 여부
	 * nCrlCheckOption : CRL 검증에 대한 검증수준 설정 반환 : 없음
	 */
	public void setValidateOption(boolean bPathValidationOp, int nCrlCheckOption) {
		// Takes effect on the next validation, since the chain builders and verify methods read
		// both fields on every call.
		m_bPathValidationOp = bPathValidationOp;
		m_nCrlCheckOption = nCrlCheckOption;
	}

	/**
	 * ldap 서버 접속정보를 셋팅한다. 인자 : userLdapDN - userDN password - userPassword 반환 :
	 * 없음
	 */
	public void setADLdapInfo(String userLdapDN, String password) {
		this.userLdapDN = userLdapDN;
		this.password = password;
	}

	/**
	 * 초기정책에 대한 셋팅 인자 : policies - 초기 정책 셋팅 bPermitAnyPolicy - 모든 정책에 대한 인증
	 * 수락일 경우 True/False 반환 : policy 설정 상태
	 */
	public boolean setInitialPolicy(String policies, boolean bPermitAnyPolicy) {

		// Rebuilds the initial policy set by splitting on '|': "1.2.3|1.2.4" gives two OIDs and an
		// empty string gives an empty set. Returns true in every case that does not throw.
		boolean setPolicyflag = false;
		if (m_initialPolicySet != null) {
			m_initialPolicySet = null;
		}
		m_bInitialPolicySet_any = bPermitAnyPolicy;
		if (bPermitAnyPolicy) {
			setPolicyflag = true;
		}

		m_initialPolicySet = new Vector();
		StringTokenizer st = new StringTokenizer(policies, "|");
		while (st.hasMoreTokens()) {
			m_initialPolicySet.addElement(st.nextToken());
		}

		setPolicyflag = true;

		return setPolicyflag;
	}

	/**
	 * 사전 연결된 ldap 정보에 대해서 인자URL에 해당되는 dircontext를 반환한다. 인자 : ldapurl - ldap서버의 url
	 * 반환 : dircontext - 인자값과 매칭되는 경우 존재하는 dircontext 반환
	 */

	public DirContext findDirContext(String ldapurl) {

		// Returns the first slot that LDAPUtil.compareLDAPUrl matches against ldapurl, passing all
		// ten slots including empty ones, or null when none match.
		if (m_dircontexts == null)
			return null;

		for (int i = 0; i < m_dircontexts.length; i++) {
			if (LDAPUtil.compareLDAPUrl(m_dircontexts[i], ldapurl)) {
				return m_dircontexts[i];
			}
		}

		return null;
	}

	/**
	 * ldap와의 연결 정보를 빈 자리에 저장한다. 인자 : dirContext - 저장할 dircontext 반환 : 없음
	 */

	public void addDirContext(DirContext dirContext) {
		// Stores the context in the first empty slot; when all MAX_DIRCONTEXT_NO slots are taken
		// the context is not kept anywhere.
		int i = 0;
		for (i = 0; i < MAX_DIRCONTEXT_NO; i++) {
			if (m_dircontexts[i] == null) {
				break;
			}
		}

		if (i < MAX_DIRCONTEXT_NO) {
			m_dircontexts[i] = dirContext;
		}
	}

	/**
	 * 저장된 dircontext의 종료를 처리한다. 인자 : 없음 반환 : 없음
	 */

	public void closeDirContexts() {
		// Closes contexts in slot order and stops at the first empty slot; the slots are not
		// cleared afterwards.
		for (int i = 0; i < MAX_DIRCONTEXT_NO; i++) {
			if (m_dircontexts[i] == null) {
				break;
			}
			LDAPUtil.closeLDAP(m_dircontexts[i]);
		}
	}

	/**
	 * 인증서 검증 API이다. 인증서 DB 및 CRL DB(LDAP/로컬)에 존재하는 정보를
	 * 이용한다. 반환 : True : 인증서 검증 성공, 실패 시 ValidateException
	 */

	public boolean validateCertificateNPKI_GPKI(Certificate[] userCert,
			int nCertUsage) throws ValidateException {
		// Casts every element to X509Certificate, so a non-X.509 entry fails before validation,
		// but only element 0 is validated; validateCertificateFromLDAP rebuilds the chain from the
		// cache and directory servers.
		KCaseLogging
				.println("<<EldeLor>> validateCertificateNPKI_GPKI Start");

		boolean certverifyflag = false;
		try {
			if (userCert == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException(
						"(EldeLor) validateCertificateNPKI_GPKI's input cert value is null");
			}

			X509Certificate[] tempCert = new X509Certificate[userCert.length];
			for (int k = 0; k < userCert.length; k++) {
				tempCert[k] = (X509Certificate) userCert[k];
			}
			KCaseLogging.println("<<EldeLor>> validate Certificate DN : " + tempCert[0].getSubjectDN().getName());

			certverifyflag = validateCertificateFromLDAP(userCert, nCertUsage);

			KCaseLogging
					.println("<<EldeLor>> validateCertificateNPKI_GPKI End");

			return certverifyflag;
		} catch (Exception e) {
			KCaseLogging.print(e);
			// A code already recorded by a deeper step is kept; the generic code is set only when
			// getErrorcode still returns 0.
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300032");
			}
			throw new ValidateException(
					"(EldeLor) ValidateCert : validateCertificateNPKI_GPKI's process Error    "
							+ e.toString());
		}

	}

	/**
	 * 인증서 검증 API이다. 인증서 DB 및 CRL DB(LDAP/로컬)에 존재하는 정보를
	 * 이용한다. 반환 : True : 인증서 검증 성공, 실패 시 ValidateException
	 */

	public boolean validateCertificateNPKI_GPKI(Certificate[] userCert,
			String Passwd, int nCertUsage) throws ValidateException {
		// Same flow as the two-argument overload, with the result added to the closing log line.
		KCaseLogging
				.println("<<EldeLor>> validateCertificateNPKI_GPKI Start");

		boolean certverifyflag = false;
		try {
			if (userCert == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException(
						"(EldeLor) validateCertificateNPKI_GPKI's input cert value is null");
			}

			X509Certificate[] tempCert = new X509Certificate[userCert.length];
			for (int k = 0; k < userCert.length; k++) {
				tempCert[k] = (X509Certificate) userCert[k];
			}

			certverifyflag = validateCertificateFromLDAP(userCert, nCertUsage);

			KCaseLogging
					.println("<<EldeLor>> validateCertificateNPKI_GPKI End(result :: "
							+ certverifyflag + ")");

			return certverifyflag;
		} catch (Exception e) {
			KCaseLogging.print(e);
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300032");
			}
			throw new ValidateException(
					"(EldeLor) ValidateCert : validateCertificateNPKI_GPKI's process Error    "
							+ e.toString());
		}

	}

	/**
	 * 인증서 검증 API이다. 인증서 DB 및 CRL DB(LDAP/로컬)에 존재하는 정보를
	 * 이용한다. 반환 : True : 인증서 검증 성공, 실패 시 ValidateException
	 */

	public boolean validateCertificateNPKI_GPKI(Certificate[] userCert,
			String Passwd, int nCertUsage, String ldapUrl, String sppoldap, String scourtldap, String epkildap) throws ValidateException {
		KCaseLogging
				.println("<<EldeLor>> validateCertificateNPKI_GPKI Start");

		boolean certverifyflag = false;
		try {
			if (userCert == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException(
						"(EldeLor) validateCertificateNPKI_GPKI's input cert value is null");
			}

			X509Certificate[] tempCert = new X509Certificate[userCert.length];
			for (int k = 0; k < userCert.length; k++) {
				tempCert[k] = (X509Certificate) userCert[k];
			}

			certverifyflag = validateCertificateFromLDAP(userCert, nCertUsage);

			KCaseLogging
					.println("<<EldeLor>> validateCertificateNPKI_GPKI End(result :: "
							+ certverifyflag + ")");

			return certverifyflag;
		} catch (Exception e) {
			KCaseLogging.print(e);
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300032");
			}
			throw new ValidateException(
					"(EldeLor) ValidateCert : validateCertificateNPKI_GPKI's process Error    "
							+ e.toString());
		}

	}

	/**
	 * 인증서 검증 API이다. 인증서 DB 및 CRL DB(LDAP/로컬)에 존재하는 정보를
	 * 이용한다. 반환 : True : 인증서 검증 성공, 실패 시 ValidateException
	 */

	public boolean validateCertificateFromLDAP(Certificate[] userCert,
			int nCertUsage) throws ValidateException {
		// Validates userCert[0] only; an empty array throws and is wrapped. The method returns
		// true or throws, never false, because both chain validators report failure by exception.
		KCaseLogging.println("<<EldeLor>> validateCertificateFromLDAP Start");

		try {
			if (userCert == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException(
						"(EldeLor) validateCertificateFromLDAP's input cert value is null");
			}

			X509CertificateObject baseCert = (X509CertificateObject) userCert[0];
			KCaseLogging.println("<<EldeLor>> Input Cert's Subject DN : " + baseCert.getSubjectDN().getName());

			Vector issuerCertList = null;
			// The RFC 3280 path is taken when the certificate reports itself as such or
			// isCert3280DN matches its subject DN against Cert3280DN; all others take the RFC 2459
			// path. Each pairs a builder, which also resets the path counters, with a validator
			// that works root first.
			if (baseCert.isCert3280()
					|| baseCert.isCert3280DN(baseCert.getSubjectDN().getName(),
							getCert3280DN())) {
				issuerCertList = constructCertificatChain_3280(baseCert, m_bPathValidationOp);
				validateCertificateChain_3280(baseCert, issuerCertList, m_bPathValidationOp,nCertUsage, true);
			} else {
				issuerCertList = constructCertificatChain_2459(baseCert, m_bPathValidationOp);
				validateCertificateChain_2459(baseCert, issuerCertList,	m_bPathValidationOp, nCertUsage, true);
			}
			
			return true;
		} catch (Exception e) {
			KCaseLogging.print(e);
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300032");
			}
			throw new ValidateException(
					"(EldeLor) ValidateCert : validateCertificateFromLDAP's process Error    "
							+ e.toString());
		}

	}

	/**
	 * 인증서 검증 API이다. checkDate 가 1 이면 유효기간만 확인한다. 인증서 DB 및 CRL DB(LDAP/로컬)에
	 * 존재하는 정보를 이용한다. 반환 : True : 인증서 검증 성공, 실패 시 ValidateException
	 */

	public boolean validateCertificateFromLDAP(Certificate[] userCert, int nCertUsage, int checkDate)
			throws ValidateException {
		// checkDate 1 returns after a validity check of the first certificate alone, with no
		// chain, signature or CRL work; any other value runs the full validation and then closes
		// the cached connections.
		KCaseLogging.println("<<EldeLor>> validateCertificateFromLDAP Start");

		try {
			if (userCert == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException(
						"(EldeLor) validateCertificateFromLDAP's input cert value is null");
			}

			X509CertificateObject baseCert = (X509CertificateObject) userCert[0];
			KCaseLogging.println("<<EldeLor>> Input Cert's Subject DN : " + baseCert.getSubjectDN().getName());
			if (checkDate == 1){
				// checkValidity compares against the current time and throws for an expired or
				// not-yet-valid certificate, which the catch wraps.
				baseCert.checkValidity();
				return true;
			}

			Vector issuerCertList = null;
			if (baseCert.isCert3280()
					|| baseCert.isCert3280DN(baseCert.getSubjectDN().getName(),
							getCert3280DN())) {
				issuerCertList = constructCertificatChain_3280(baseCert, m_bPathValidationOp);
				validateCertificateChain_3280(baseCert, issuerCertList, m_bPathValidationOp,nCertUsage, true);
			} else {
				issuerCertList = constructCertificatChain_2459(baseCert, m_bPathValidationOp);
				validateCertificateChain_2459(baseCert, issuerCertList,	m_bPathValidationOp, nCertUsage, true);
			}
			
			this.closeDirContexts();

			return true;
		} catch (Exception e) {
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300032");
			}
			throw new ValidateException(
					"(EldeLor) ValidateCert : validateCertificateFromLDAP's process Error    "
							+ e.toString());
		}

	}


	public boolean validateCertificateFromLDAP2(Certificate[] userCert,
			int nCertUsage) throws Exception {
			// Always takes the RFC 3280 path without the Cert3280DN test, and lets exceptions
			// escape unwrapped without setting an error code.
			X509CertificateObject baseCert = (X509CertificateObject)userCert[0];
	
			Vector issuerCertList = null;
			// issuer Certificate List 생성
			issuerCertList = constructCertificatChain_3280(baseCert, m_bPathValidationOp);
	
			// Certification Path validation
			validateCertificateChain_3280(baseCert, issuerCertList, m_bPathValidationOp, nCertUsage, true);
			return true;
		}
	
	public String[] getDNfromCerts(String dn, String strldapUrl){
		// The address stays in strldapUrl after this call, so later getCertificate calls on the
		// same instance use it too.
		this.strldapUrl = strldapUrl;
		return getDNfromCerts(dn);
	}
	/**
	 * Lists subject DNs from the certificate named by dn up to the self-signed root, nearest
	 * first; for example user, CA, root yields three DNs with the root last. Any lookup failure,
	 * including getCertificate returning null, falls back to a one-element array holding dn.
	 */
	public String[] getDNfromCerts(String dn) {
		String issureDN = null;
		String subjectDN = null;
		String tempDN = null;
		Vector clist = new Vector();
		subjectDN = dn;
		tempDN = dn;
		String idlist[];

		try {
			X509CertificateObject xObject = null;

			// No counter bounds this loop: it ends at a certificate whose subject and issuer DNs
			// match ignoring case, or by an exception.
			loop: for (int i = 0;; i++) {
				xObject = (X509CertificateObject) getCertificate(tempDN);

				issureDN = xObject.getIssuerDN().getName();
				subjectDN = xObject.getSubjectDN().getName();

				tempDN = issureDN;
				clist.add(subjectDN);

				// Connections are closed after every step, even while the walk continues upward.
				closeDirContexts();

				if (subjectDN.equalsIgnoreCase(issureDN)) {
					break loop;
				}
			}
			int i = 0;
			Iterator iter = clist.iterator();
			idlist = new String[clist.size()];
			while ( iter.hasNext() ) {
				idlist[i] = (String) iter.next();
				i++;
			}
		} catch (Exception e) {
			System.err.println("(EldeLor) getCert's Get Certificate Error : "
					+ e.toString());
			closeDirContexts();
			idlist = new String[1];
			idlist[0] = dn;
			return idlist;
		}
		return idlist;

	}

	/**
	 * Returns the certificate whose subject is dn: from baseDir when a cert.der is cached there,
	 * otherwise from a directory server picked by the DN suffix, caching the result under
	 * baseDir/dn. Returns null when no server applies, no connection can be made, or any step
	 * fails.
	 */
	public Certificate getCertificate(String dn) {
		X509Certificate tmpCert = null;
		DirContext dirContext = null;
		String subjectDN = null;

		subjectDN = dn;
		try {

			boolean isLocalCert = false;
			isLocalCert = isLocalCert(baseDir, subjectDN);
			// A cached entry that fails to load or has expired falls back to a fixed directory
			// address in the code, and strldapUrl is cleared so the next uncached DN picks its
			// server from the suffix table again.
			if (isLocalCert) {
				tmpCert = (X509Certificate) getLocalCert(baseDir, subjectDN);

                if(tmpCert == null) {
                    String[] ldapUrl = null;

                    strldapUrl = null;
                    ldapUrl  = LDAPUtil.divisionFromLDAPUrl("ldap://ds.yessign.or.kr:389", convertUrl);
                    
                    KCaseLogging.println(convertUrl);
                    if(ldapUrl == null) {
                        return null;
                    }
                    dirContext = findDirContext(ldapUrl[0]);
                    if(dirContext == null) {
                        dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN, password);
                        addDirContext(dirContext);
                    }
                    if(dirContext == null) {
                        return null;
                    }
                    
                    //find root cert
					X509Certificate[] rootTemps = null;

                    rootTemps = LDAPUtil.findCertificatesFromLDAP(dirContext, subjectDN);

                    // set Certificate
                    if(rootTemps == null) {
                        // 저장소에 문제가 있습니다.
                        throw new Exception("(EldeLor) getRootCert's LDAP Server something wrong.(Certificate1)");
                    } else {
						int i = 0;
						for ( i = 0; i < rootTemps.length; i++ ) {
							if ( rootTemps[i] != null ) {
								break;
							}
						}
						// else find higher cert
						tmpCert = rootTemps[i];
						
						// store cert from ldap server to local
						if ( baseDir != null ) { 
							if ( !setLocalCert(baseDir + "/" + subjectDN, rootTemps[i]) ){
								throw new Exception("(EldeLor) getRootCert's Can't write Certificate.");
							}
						}
					}
                }
			} else {

				// choose the directory server by the DN suffix
				if ( strldapUrl != null ) {
					// keep the directory address already set
				} else {
					// Suffix matching uses the lower-cased DN, so it must end with the exact
					// organisation and country text with no space after the comma; an unlisted
					// suffix leaves strldapUrl null and the method returns null.
					if ( dn.toLowerCase().endsWith("o=yessign,c=kr") ) {
						strldapUrl = "ldap://ds.yessign.or.kr:389/";
	
					} else if ( dn.toLowerCase().endsWith("o=ncasign,c=kr") ) {
						strldapUrl = "ldap://ds.nca.or.kr:389/";
	
					} else if ( dn.toLowerCase().endsWith("o=crosscert,c=kr") ) {
						strldapUrl = "ldap://dir.crosscert.com:389/";
	
					} else if ( dn.toLowerCase().endsWith("o=kica,c=kr") ) {
						strldapUrl = "ldap://ldap.signgate.com:389/";
	
					} else if ( dn.toLowerCase().endsWith("o=signkorea,c=kr") ) {
						strldapUrl = "ldap://dir.signkorea.com:389/";
						
					} else if ( dn.toLowerCase().endsWith("o=tradesign,c=kr") ) {
						strldapUrl = "ldap://ldap.tradesign.net:389/"; 
	
					} else if ( dn.toLowerCase().endsWith("o=government of korea,c=kr") ) {
						strldapUrl = "ldap://ldap.gcc.go.kr:389/";
	
					} else if ( dn.toLowerCase().endsWith("o=dsc,c=kr") ) {
						strldapUrl = "ldap://203.0.113.70:389/";
	
					}
				}


				if ( strldapUrl == null ) {
					return null;
				}
				dirContext = findDirContext(strldapUrl);
				if (dirContext == null) {
					dirContext = LDAPUtil.createLDAP(strldapUrl, userLdapDN,
							password);
					addDirContext(dirContext);
				}
				if (dirContext == null) {
					return null;
				}

				// find cert
				X509Certificate[] certTemps = null;

				certTemps = LDAPUtil
						.findCertificatesFromLDAP(dirContext, subjectDN);

				// set Certificate
				if (certTemps == null) {
					// 저장소에 문제가 있습니다.
					throw new Exception(
							"(EldeLor) getRootCert's LDAP Server something wrong.(Certificate2)");
				} else {
					// First non-null entry wins; if all are null the index throws and the method
					// returns null through the catch.
					int i = 0;
					for (i = 0; i < certTemps.length; i++) {
						if (certTemps[i] != null) {
							break;
						}
					}
					tmpCert = certTemps[i];

					// store cert from ldap server to local
					if (baseDir != null) {
						if (!setLocalCert(baseDir + "/" + subjectDN, certTemps[i])) {
							throw new Exception("(EldeLor) getRootCert's Can't write Certificate.");
						}
					}
				}
			}

			// update

			subjectDN = tmpCert.getSubjectDN().getName();

			return tmpCert;
		} catch (Exception e) {
			System.err.println("(EldeLor) getRootCert's Get Certificate Error : " + e.toString());
		}

		return null;

	}
	
	public Certificate getCertificate(String dn, String url, String port) {
		X509Certificate tmpCert = null;
		DirContext dirContext = null;
		String subjectDN = null;

		subjectDN = dn;
		try {

				String ldapAddr = "ldap://"+url+":"+port;

				dirContext = findDirContext(ldapAddr);
				if (dirContext == null) {
					dirContext = LDAPUtil.createLDAP(ldapAddr, userLdapDN,
							password);
					addDirContext(dirContext);
				}
				if (dirContext == null) {
					return null;
				}

				// find cert
				X509Certificate[] rootTemps = null;

				rootTemps = LDAPUtil.findCertificatesFromLDAP(dirContext, subjectDN);

				// set Certificate
				if (rootTemps == null) {
					// 저장소에 문제가 있습니다.
					throw new Exception("(EldeLor) getRootCert's LDAP Server something wrong.(Certificate1)");
				} else {
					int i = 0;
					for (i = 0; i < rootTemps.length; i++) {
						if (rootTemps[i] != null) {
							break;
						}
					}
					tmpCert = rootTemps[i];

					// store cert from ldap server to local
					if (baseDir != null) {
						if (!setLocalCert(baseDir + "/" + subjectDN,
								rootTemps[i])) {
							throw new Exception(
									"(EldeLor) getRootCert's Can't write Certificate.");
						}
					}
				}
			// update
			subjectDN = tmpCert.getSubjectDN().getName();

			return tmpCert;
		} catch (Exception e) {
			System.err.println("(EldeLor) getRootCert's Get Certificate Error : "
					+ e.toString());
		}

		return null;

	}
	
	
	
	

	/**
	 * Fetches the CRLs stored at entry DP on a fixed directory address in the code and returns
	 * true once the fetch completes; the CRLs are neither returned nor cached, and every failure
	 * throws ValidateException.
	 */
	public boolean GetCRLFROMLDAP(String DP) throws ValidateException {
		
		KCaseLogging.println("<<EldeLor>> verifyCertificate Start");

		DirContext dirContext = null;
		X509CRL[] crls = null;
		boolean isCa = false;
		boolean isVaild = false;

		try {
			String[] ldapUrl = new String[2];
			ldapUrl[0] = "ldap://ldap.epki.go.kr:389";
			ldapUrl[1] = DP;

			if (ldapUrl != null) {

				KCaseLogging.println("<<EldeLor>> CRL DP's information url: "
						+ ldapUrl[0]);
				KCaseLogging.println("<<EldeLor>> CRL DP's information crl dn: "
						+ ldapUrl[1]);

			}

			dirContext = findDirContext(ldapUrl[0]);
			boolean localcrl = false;
			// localcrl is fixed at false here, so the first test reduces to dirContext being null:
			// a connection is opened whenever none is cached, and the next test throws when that
			// failed.
			if ((dirContext == null && !localcrl) || (dirContext == null && baseDir == null)) {
	
				dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN,
						password);
				addDirContext(dirContext);
			}

			if ((dirContext == null && !localcrl) || (dirContext == null && baseDir == null)) {

				isVaild = false;
				JCEUtil.setErrorcode("50031");
				throw new NamingException(
						"(EldeLor) verifyCertificate's No directory server information.");
			}

			if ( dirContext == null ) {
				dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN, password);
				addDirContext(dirContext);
			} 

			crls = LDAPUtil.findCRLFromLDAP(dirContext, ldapUrl[1], isCa);
			int c = 0;
			for (; c < crls.length; c++) {
				if (((X509CRLObject) crls[c]).checkValidity(new Date()))
					{ break;
					}
			}
	
 		} catch (Exception e) {
			KCaseLogging.print(e);
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300032");
			}
			throw new ValidateException(
	
					"(EldeLor) ValidateCert : verifyCertificate's process Error    "
							+ e.toString());
		}

	    isVaild=true;
	    
		return isVaild;

	}

	/**
	 * 
	 * 로컬 디렉토리에 위치한 CRL을 읽어서 객체를 반환한다. 인자 : baseDir - CRL정보가 존재하는 디렉
	 * crlDP - 로컬에 존재하는 Certificate의 crlDP 반환 : CRL정보에 해당되는 X509CRL객체
	 */

	public CRL getLocalCRL(String baseDir, String crlDP) {
		// Reads baseDir/crlDP/cert.crl and parses it with the custom provider named in the call; a
		// missing directory or file, a parse error, or a CRL that checkValidity rejects all give
		// null, with errors logged.
		try {
			String crlName = "cert.crl";
			// check base dir
			File crlDir = new File(baseDir, crlDP);
			if (!crlDir.isDirectory()) {
				return null;
			}

			File crlFile = new File(baseDir + "/" + crlDP, crlName);
			if (!crlFile.isFile()) {
				return null;
			}

			FileInputStream fIn = new FileInputStream(crlFile);
			byte[] crlBytes = new byte[fIn.available()];
			fIn.read(crlBytes, 0, crlBytes.length);
			fIn.close();

			CertificateFactory crlFactory = CertificateFactory.getInstance("X509", "Eldelor");
			X509CRLObject xc = (X509CRLObject)crlFactory.generateCRL(new ByteArrayInputStream(crlBytes));
			// A cached CRL that checkValidity rejects for the current time is treated as absent,
			// which makes the verify methods fetch a fresh copy.
			if ( xc.checkValidity(new Date()) ) {
				return xc;
			} else {
				return null;
			}

		} catch (Exception e) {
			KCaseLogging.print(e);
		}

		return null;
	}

	/**
	 * 로컬 디렉토리에 위치한 CRL을 읽어서 객체를 반환한다. 인자 : baseDir - CRL정보가 존재하는 디렉 crlDP
	 * - 로컬에 존재하는 Certificate의 crlDP isRootCA - CA 인증서의 경우(ARL) 반환 : CRL정보에 해당되는 X509CRL객체
	 */

	public CRL getLocalCRL(String baseDir, String crlDP, boolean isRootCA) {
		// Same as the two-argument form except that isRootCA selects cert.arl instead of cert.crl
		// and failures are swallowed without logging; verifyCertificate2459 passes its isCa flag
		// here, so every CA, not only a root, reads cert.arl.
		try {
			String crlName = "cert.crl";
			// check base dir
			File crlDir = new File(baseDir, crlDP);
			if (!crlDir.isDirectory()) {
				return null;
			}

			if (isRootCA) {
				crlName = "cert.arl";
			}

			File crlFile = new File(baseDir + "/" + crlDP, crlName);
			if (!crlFile.isFile()) {
				return null;
			}

			FileInputStream fIn = new FileInputStream(crlFile);
			byte[] crlBytes = new byte[fIn.available()];
			fIn.read(crlBytes, 0, crlBytes.length);
			fIn.close();

			
			CertificateFactory crlFactory = CertificateFactory.getInstance("X509", "Eldelor");
			X509CRLObject xc = (X509CRLObject)crlFactory.generateCRL(new ByteArrayInputStream(crlBytes));
			if ( xc.checkValidity(new Date()) ) {
				return xc;
			} else {
				return null;
			}

		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * 로컬 디렉토리에 위치한 CRL 존재여부를 확인한다. 인자 : baseDir - CRL정보가 존재하는 디렉 crlDP
	 * - 로컬에 존재하는 Certificate의 crlDP 반환 : CRL 존재여부
	 */

	public boolean isLocalCRL(String baseDir, String crlDP) {

		// Only tests that the file exists; unlike getLocalCRL it neither parses nor date-checks
		// it, so a caller can see true here and still get null from getLocalCRL.
		try {
			String crlName = "cert.crl";

			// check base dir
			File crlDir = new File(baseDir, crlDP);
			if (!crlDir.isDirectory()) {
				return false;
			}

			File crlFile = new File(baseDir + "/" + crlDP, crlName);
			if (crlFile.isFile()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * 로컬 디렉토리에 위치한 CRL 존재여부를 확인한다. 인자 : baseDir - CRL정보가 존재하는 디렉 crlDP
	 * - 로컬에 존재하는 Certificate의 crlDP isRootCA - CA 인증서의 경우(ARL) 반환 : CRL 존재여부
	 */

	public boolean isLocalCRL(String baseDir, String crlDP, boolean isRootCA) {

		// isRootCA switches the file name to cert.arl, matching getLocalCRL and setLocalCRL called
		// with the same flag.
		try {
			String crlName = "cert.crl";

			// check base dir
			File crlDir = new File(baseDir, crlDP);
			if (!crlDir.isDirectory()) {
				return false;
			}

			if (isRootCA) {
				crlName = "cert.arl";
			}

			File crlFile = new File(baseDir + "/" + crlDP, crlName);
			if (crlFile.isFile()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
		}

		return false;
	}

	public boolean setLocalCRL(String crlPath, CRL crl) throws ValidateException {
		// Writes the CRL's encoding to crlPath/cert.crl, creating crlPath with mkdir, which makes
		// only the last path element, so the parent must exist. Returns true on success; every
		// failure throws ValidateException with an error code set. The cast requires a CRL object
		// from the custom provider.
		try {
			if (crlPath == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException("(EldeLor) setLocalCRL's crl path is null");
			}

			if (crl == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException("(EldeLor) setLocalCRL's crl value is null");
			}

			String crlName = "/cert.crl";

			// create directory
			File f = new File(crlPath);
			// An existing directory is reused and any earlier file in it is overwritten.
			if (!f.isDirectory() && !f.mkdir()) {
				JCEUtil.setErrorcode("20005");
				throw new ValidateException("(EldeLor) setLocalCRL's directory generate error");
			}

			// generate crl bytes
			
			byte[] crlBytes = ((X509CRLObject)crl).getEncoded();

			// generate File with crl bytes
			FileOutputStream fOut = new FileOutputStream(crlPath + crlName);
			fOut.write(crlBytes, 0, crlBytes.length);
			fOut.close();

			return true;
		} catch (FileNotFoundException fe) {
			// FileNotFoundException is caught before IOException, its superclass, otherwise this
			// branch would be unreachable and the class would not compile; it gets its own error
			// code.
			JCEUtil.setErrorcode("20004");
			throw new ValidateException(
					"(EldeLor) ValidateCert : setLocalCRL's CRL file generate error    "
							+ fe.toString());

		} catch (IOException ie) {
			JCEUtil.setErrorcode("300028");
			throw new ValidateException(
					"(EldeLor) ValidateCert : setLocalCRL's CRL store error    "
							+ ie.toString());

		} catch (Exception e) {
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300028");
			}
			throw new ValidateException(
					"(EldeLor)  ValidateCert : setLocalCRL process Error    "
							+ e.toString());
		}
	}

	public boolean setLocalCRL(String crlPath, CRL crl, boolean isRootCA) throws ValidateException {
		try {
			if (crlPath == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException("(EldeLor) setLocalCRL's crl path is null");
			}

			if (crl == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException("(EldeLor) setLocalCRL's crl value is null");
			}

			String crlName = "/cert.crl";

			// create directory
			File f = new File(crlPath);
			if (!f.isDirectory() && !f.mkdir()) {
				JCEUtil.setErrorcode("20005");
				throw new ValidateException("(EldeLor) setLocalCRL's directory generate error");
			}

			// generate crl bytes
			byte[] crlBytes = ((X509CRLObject)crl).getEncoded();

			// cert.arl is chosen for any caller passing isRootCA true; verifyCertificate2459
			// passes isCa, so CA revocation lists are stored under that name.
			if (isRootCA) {
				crlName = "/cert.arl";
			}

			// generate File with crl bytes
			FileOutputStream fOut = new FileOutputStream(crlPath + crlName);
			fOut.write(crlBytes, 0, crlBytes.length);
			fOut.close();

			return true;
		} catch (FileNotFoundException fe) {
			JCEUtil.setErrorcode("20004");
			throw new ValidateException("(EldeLor) ValidateCert : setLocalCRL's CRL file generate error    " + fe.toString());

		} catch (IOException ie) {
			JCEUtil.setErrorcode("300028");
			throw new ValidateException("(EldeLor) ValidateCert : setLocalCRL's CRL store error    " + ie.toString());

		} catch (Exception e) {
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300028");
			}
			throw new ValidateException(
					"(EldeLor)  ValidateCert : setLocalCRL process Error    "
							+ e.toString());
		}
	}

	/**
	 * 로컬 디렉토리에 위치한 Certificate을 읽어서 객체를 반환한다. 인자 : baseDir - 로컬 Certificate
	 * 정보가 존재하는 디렉 certDN - 로컬에 존재하는 인증서의 DN 반환 : X509Certificate객체
	 */

	public Certificate getLocalCert(String baseDir, String certDN) {
		// Returns the certificate in baseDir/certDN/cert.der only when it parses with the custom
		// provider and is valid now; a null baseDir, a missing file, an expired certificate or any
		// other error yields null without logging.
		try {
			if (baseDir == null)
				return null;
			// check base dir
			File certDir = new File(baseDir, certDN);
			if (!certDir.isDirectory())
				return null;

			File certFile = new File(baseDir + "/" + certDN, "cert.der");
			if (!certFile.isFile())
				return null;

			FileInputStream fIn = new FileInputStream(certFile);
			byte[] certBytes = new byte[fIn.available()];
			fIn.read(certBytes, 0, certBytes.length);
			fIn.close();

			CertificateFactory certFactory = CertificateFactory.getInstance("X509", "Eldelor");
			X509CertificateObject xc = (X509CertificateObject)certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
			// checkValidity throws outside the validity period, and that exception is how an
			// expired cached certificate becomes a null result.
			xc.checkValidity(new Date());
			return xc;

		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * 로컬 디렉토리에 Certificate을 저장한다. 인자 : certPath - 로컬 저장 디렉토리 cert - Certificate
	 * 객체 반환 : 저장 성공 여부
	 */

	public boolean setLocalCert(String certPath, Certificate cert) throws ValidateException {
		// Writes cert.getEncoded() to certPath/cert.der after creating certPath with a single
		// mkdir; callers build certPath as baseDir plus '/' plus a DN string, so the DN text
		// becomes a directory name as is. Returns true or throws.
		try {
			KCaseLogging.println("certPath : " + certPath);

			if (certPath == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException("(EldeLor) setLocalCert's cert path is null");
			}

			if (cert == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException("(EldeLor) setLocalCert's certificate value is null");
			}
			// create directory
			File f = new File(certPath);
			if (!f.isDirectory() && !f.mkdir()) {
				JCEUtil.setErrorcode("20005");
				throw new ValidateException(
						"(EldeLor) setLocalCert's directory generate error");
			}

			// generate cert bytes
			byte[] certBytes = cert.getEncoded();

			// generate File with cert bytes
			FileOutputStream fOut = new FileOutputStream(certPath
					+ "/cert.der");
			fOut.write(certBytes, 0, certBytes.length);
			fOut.close();

			return true;
		} catch (FileNotFoundException fe) {
			JCEUtil.setErrorcode("20004");
			throw new ValidateException(
					"(EldeLor) ValidateCert : setLocalCert's certificate file generate error    "
							+ fe.toString());

		} catch (IOException ie) {
			JCEUtil.setErrorcode("40013");
			throw new ValidateException(
					"(EldeLor) ValidateCert : setLocalCert's certificate store error    "
							+ ie.toString());

		} catch (Exception e) {
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("40013");
			}
			throw new ValidateException(
					"(EldeLor)  ValidateCert : setLocalCert process Error    "
							+ e.toString());
		}

	}

	// RFC 3280 - 4.2.1.11 Name Constraints

	private void checkPermittedDN(Vector permitted, String dns) throws ValidateException {
		// An empty permitted set means no certificate above imposed a DN constraint, so every name
		// passes.
		if (permitted.isEmpty()) {
			return;
		}

		// withinDNSubtree tests exact string equality rather than a suffix, so a DN passes only
		// when it equals a stored entry.
		if (!withinDNSubtree(dns, permitted)) {
			JCEUtil.setErrorcode("50020");
			throw new ValidateException("(EldeLor) 3280 Cert's Subject directory name is not from a permitted subtree");
		}
	}

	private void checkExcludedDN(Vector excluded, String dns) throws ValidateException {
		if (excluded.isEmpty()) {
			return;
		}

		// Fails the certificate when its DN equals an excluded entry exactly.
		if (withinDNSubtree(dns, excluded)) {
			JCEUtil.setErrorcode("50021");
			throw new ValidateException("(EldeLor) 3280 Cert's Subject directory name is not from an excluded subtree");
		}

	}

	private void checkPermittedrfc822Name(Vector permitted, String rfc822name) throws ValidateException {
		if (permitted.isEmpty()) {
			return;
		}
		String sub = rfc822name.toLowerCase().substring(rfc822name.indexOf('@') + 1);
		Iterator it = permitted.iterator();
		while (it.hasNext()) {
			String subtree = (String) it.next();
			if (sub.endsWith(subtree.toLowerCase())) {
				return;
			}
		}

		JCEUtil.setErrorcode("50020");
		throw new ValidateException("(EldeLor) 3280 Cert's Subject rfc822Name address is not from a permitted subtree");
	}

	private void checkExcludedrfc822Name(Vector excluded, String rfc822name) throws ValidateException {
		if (excluded.isEmpty()) {
			return;
		}
		// Same domain extraction as the permitted check; a suffix match with any excluded entry
		// fails the certificate.
		String sub = rfc822name.toLowerCase().substring(rfc822name.indexOf('@') + 1);
		Iterator it = excluded.iterator();
		while (it.hasNext()) {
			String subtree = (String) it.next();
			if (sub.endsWith(subtree.toLowerCase())) {
				JCEUtil.setErrorcode("50021");
				throw new ValidateException("(EldeLor) 3280 Cert's Subject rfc822Name address is from an excluded subtree");
			}
		}
	}

	private void checkPermitteddNSName(Vector permitted, String dNSname) throws ValidateException {
		String sub = null;
		if (permitted.isEmpty()) {
			return;
		}
		if (dNSname.startsWith("WWW") || dNSname.startsWith("www")) {
			sub = dNSname.toLowerCase().substring(3);
		} else {
			sub = dNSname.toLowerCase();
		}
		Iterator it = permitted.iterator();
		while (it.hasNext()) {
			String subtree = (String) it.next();
			if (sub.endsWith(subtree.toLowerCase())) {
				return;
			}
		}

		JCEUtil.setErrorcode("50020");
		throw new ValidateException("(EldeLor) 3280 Cert's Subject dNSname is not from a permitted subtree");
	}

	private void checkExcludeddNSName(Vector excluded, String dNSname) throws ValidateException {
		String sub = null;
		if (excluded.isEmpty()) {
			return;
		}
		// Same prefix rule as the permitted dNS check, so permission and exclusion compare the
		// same string.
		if (dNSname.startsWith("WWW") || dNSname.startsWith("www")) {
			sub = dNSname.toLowerCase().substring(3);
		} else {
			sub = dNSname.toLowerCase();
		}
		Iterator it = excluded.iterator();
		while (it.hasNext()) {
			String subtree = (String) it.next();
			if (sub.endsWith(subtree.toLowerCase())) {
				JCEUtil.setErrorcode("50021");
				throw new ValidateException("(EldeLor) 3280 Cert's Subject dNSname is from an excluded subtree");
			}
		}
	}

	/**
	 * True when the set is empty or some element equals dns exactly, case included; scanning runs
	 * from the end but every element is compared.
	 */
	private boolean withinDNSubtree(String dns, Vector subtree) {
		boolean dnsub = false;
		if (subtree.isEmpty()) {
			dnsub = true;
		}
		for (int j = subtree.size() - 1; j >= 0; j--) {
			if (subtree.elementAt(j).equals(dns)) {
				dnsub = true;
			}
		}
		return dnsub;
	}

	/**
	 * Keeps permitted entries ending with the new DN, ignoring case, and stores them lower-cased:
	 * {"ou=a,o=b", "ou=c,o=d"} with "o=b" keeps "ou=a,o=b". An empty set is returned unchanged, so
	 * a first DN constraint does not start a permitted set here.
	 */
	private Vector intersectDN(Vector permitted, String dn) {
		if (permitted.isEmpty()) {
			return permitted;
		}
		Vector intersect = new Vector();
		Iterator _iter = permitted.iterator();
		while (_iter.hasNext()) {
			String _permitted = (String) _iter.next();
			if (_permitted.toLowerCase().endsWith(dn.toLowerCase())) {
				intersect.add(_permitted.toLowerCase());
			}
		}
		return intersect;
	}

	/**
	 * Works on the domain after '@'. Unlike intersectDN, an empty set is seeded with that domain
	 * by adding to the passed vector itself; otherwise a new vector keeps the entries ending with
	 * the domain.
	 */
	private Vector intersectrfc822Name(Vector permitted, String rfc822name) {
		String _sub = rfc822name.toLowerCase().substring(
				rfc822name.indexOf('@') + 1);
		if (permitted.isEmpty()) {
			permitted.add(_sub);
			return permitted;
		}
		Vector intersect = new Vector();
		Iterator _iter = permitted.iterator();
		while (_iter.hasNext()) {
			String _permitted = (String) _iter.next();
			if (_permitted.toLowerCase().endsWith(_sub)) {
				intersect.add(_permitted.toLowerCase());
			}
		}
		return intersect;
	}

	/**
	 * Strips a leading www or WWW as the dNS checks do, seeds an empty set with the result in
	 * place, and otherwise keeps entries ending with it.
	 */
	private Vector intersectdNSName(Vector permitted, String dNSName) {
		String sub = null;
		if (dNSName.startsWith("WWW") || dNSName.startsWith("www")) {
			sub = dNSName.toLowerCase().substring(3);
		} else {
			sub = dNSName.toLowerCase();
		}
		if (permitted.isEmpty()) {
			permitted.add(sub);
			return permitted;
		}
		Vector intersect = new Vector();
		Iterator _iter = permitted.iterator();
		while (_iter.hasNext()) {
			String _permitted = (String) _iter.next();
			if (_permitted.toLowerCase().endsWith(sub)) {
				intersect.add(_permitted.toLowerCase());
			}
		}
		return intersect;
	}

	/**
	 * Adds the lower-cased DN to the excluded set: in place when the set is empty, otherwise into
	 * a new lower-cased copy. Duplicates are not removed.
	 */
	private Vector unionDN(Vector excluded, String dn) {
		if (excluded.isEmpty()) {
			excluded.add(dn.toLowerCase());
			return excluded;
		}

		Vector union = new Vector();
		Iterator _iter = excluded.iterator();
		while (_iter.hasNext()) {
			String _excluded = (String) _iter.next();
			union.add(_excluded.toLowerCase());
		}
		union.add(dn.toLowerCase());

		return union;
	}

	/**
	 * Same union rule, applied to the domain after '@'.
	 */
	private Vector unionrfc822Name(Vector excluded, String rfc822name) {
		String _sub = rfc822name.toLowerCase().substring(
				rfc822name.indexOf('@') + 1);
		if (excluded.isEmpty()) {
			excluded.add(_sub);
			return excluded;
		}
		Vector union = new Vector();
		Iterator _iter = excluded.iterator();
		while (_iter.hasNext()) {
			String _excluded = (String) _iter.next();
			union.add(_excluded.toLowerCase());
		}
		union.add(_sub);

		return union;
	}

	/**
	 * Same union rule, applied to the dNS name after the www prefix is removed.
	 */
	private Vector uniondNSName(Vector excluded, String dNSName) {
		String sub = null;
		if (dNSName.startsWith("WWW") || dNSName.startsWith("www")) {
			sub = dNSName.toLowerCase().substring(3);
		} else {
			sub = dNSName.toLowerCase();
		}
		if (excluded.isEmpty()) {
			excluded.add(sub);
			return excluded;
		}
		Vector union = new Vector();
		Iterator _iter = excluded.iterator();
		while (_iter.hasNext()) {
			String _excluded = (String) _iter.next();
			union.add(_excluded.toLowerCase());
		}
		union.add(sub);

		return union;
	}


	/**
	 * Accepts a CRL only when all three elements of the certificate's and the CRL's authority key
	 * identifier arrays are present and equal ignoring case; a null CRL array or any null element
	 * gives false. certAKI itself must be non-null.
	 */
	private boolean checkValidateIssuerCrl(String[] certAKI, String[] crlAKI) throws ValidateException {
        if((crlAKI == null) || (certAKI[0] == null) || (certAKI[1] == null) || (certAKI[2] == null) || (crlAKI[0] == null) || (crlAKI[1] == null) || (crlAKI[2] == null) )
            return false;


        if (!certAKI[0].equalsIgnoreCase(crlAKI[0]))
            return false;

        if (!certAKI[1].equalsIgnoreCase(crlAKI[1]))
            return false;

        if (!certAKI[2].equalsIgnoreCase(crlAKI[2]))
             return false;
		
		return true;
	}
	
	/**
	 * Compares element 0 of the subject's authority key identifier with the issuer's subject key
	 * identifier, ignoring case. It never returns false: a missing value or a mismatch throws with
	 * an error code, which stops setCertListFromLdap3280 from adding that issuer.
	 */
	private boolean checkCertIssuedbyIssuer(X509CertificateObject SubCert, X509CertificateObject IssCert) throws ValidateException {
        String[] SubAKI = SubCert.getAuthorityKeyId();
        String IssCertSKI = IssCert.getSubjectKeyId();

        if((SubAKI[0] == null) || (IssCertSKI == null)) {
            JCEUtil.setErrorcode("20007");
            throw new ValidateException("(EldeLor) Cert AKI's input value is null");
        }

        if (!SubAKI[0].equalsIgnoreCase(IssCertSKI)) {
            JCEUtil.setErrorcode("300018");
            throw new ValidateException("(EldeLor) Cert AKI's KeyIdentifier value wrong");
        }

		return true;
	}
	// RFC 3280 - 4.2.1.5 Certificate Policies
    private boolean checkCertificatePolicies3280(X509CertificateObject subjectCert)
    {
        // Requires one of the certificate's policies in the initial set, unless
        // m_bInitialPolicySet_any is true, then narrows m_acceptablePolicySet to those policies as
        // a side effect; the narrowing step never fails. policies must be non-null, which the
        // verify methods check before calling.
        if(subjectCert == null)
            return false;

        String policies[] = subjectCert.getPolicy();

        for(int i = 0; i < policies.length; i++) {
        }

        if(!assureCertPoliciesInPolicySet(policies, false, m_initialPolicySet, m_bInitialPolicySet_any)) {
            return false;
        }

        if(!intersectionAPSwithCP(m_acceptablePolicySet, m_bAcceptablePolicySet_any, policies, false)) {
            return false;
        }

        return true;
    }

    /**
     * Deletes every double quote. idn tracks the position in the shrinking buffer: each deletion
     * removes one character, and the offset of the next quote in the remainder after the removed
     * one is added. Example: a"bb"c starts at idn 1, deleting gives abb"c, the remainder bb"c adds
     * 2 so idn is 3, and deleting there gives abbc. Input without a quote comes back unchanged.
     */
    private String removeDNQuotation(String input)
    {
        StringBuffer sbu = new StringBuffer();
        sbu.append(input);
        int idn = input.indexOf("\"");
        do {
            if(input.indexOf("\"") != -1) {
                sbu.deleteCharAt(idn);
                input = input.substring(input.indexOf("\"") + 1, input.length());
            }
            idn += input.indexOf("\"");
        } while(input.indexOf("\"") != -1);

        return sbu.toString();
    }

    /**
     * Same removal scheme as removeDNQuotation, for backslashes; verifyCertificate3280 calls it
     * only when the DN has no double quote, so a DN holding both keeps its backslashes.
     */
    private String removeDNBackslash(String input)
    {
        StringBuffer sbu = new StringBuffer();
        sbu.append(input);
        int idn = input.indexOf("\\");
        do {
            if(input.indexOf("\\") != -1) {
                sbu.deleteCharAt(idn);
                input = input.substring(input.indexOf("\\") + 1, input.length());
            }
            idn += input.indexOf("\\");
        } while(input.indexOf("\\") != -1);

        return sbu.toString();
    }

	private void jbInit() throws Exception {

	}
	
	
	/**
	 * RFC 3280 방식 인증서 검증. CRL 위치는 인자로 받은 LdapUrl 을 사용한다.
	 */

	protected boolean verifyCertificate3280(X509CertificateObject subjectCert,
											X509CertificateObject issuerCert, 
											int nCertUsage, 
											int nDepth, String LdapUrl) throws ValidateException {
		
		// Checks one certificate against its issuer like the four-argument overload and updates
		// the same shared state, except that the CRL is looked up on the server given by LdapUrl
		// with the DN part of the certificate's own distribution point, there is no web download,
		// and a direct CRL is accepted without the key identifier comparison.
		KCaseLogging.println("<<EldeLor>> verifyCertificate3280 Start");

		DirContext dirContext = null;
		X509CRL[] crls = null;
		String issureDN = null;
		String subjectDN = null;
		boolean isCa = false;
		boolean superCA = false;

		try {
			issureDN = subjectCert.getIssuerDN().getName();
			subjectDN = subjectCert.getSubjectDN().getName();

			// A self-signed certificate must assert cA in basic constraints; it is then both root
			// and CA, which later skips the issuer, name constraint and counter steps for it.
			if (issureDN.equals(subjectDN)) {
				if (!subjectCert.isBasicConstraintscA()) {
					JCEUtil.setErrorcode("50016");
					throw new ValidateException(
							"(EldeLor) 3280's Root CA Cert format Wrong");
				}
				superCA = true;
				isCa = true;
			}

			// Only a pathLen constraint marks a non-root certificate as a CA here, so a CA
			// certificate without pathLen goes through the end-entity policy and key usage rules.
			if (subjectCert.isBasicConstraintsPathLenghtConstraint()) {
				if (!subjectCert.isBasicConstraintscA()) {
					JCEUtil.setErrorcode("50016");
					throw new ValidateException(
							"(EldeLor) 3280's CA Cert format Wrong");
				}
				isCa = true;
			}
			String[] ldapUrl = LDAPUtil
					.divisionFromLDAPUrl(subjectCert.getDistributionPoint(), convertUrl);


			// Only the self-signed root may lack a distribution point; it then skips the whole CRL
			// step.
			if ((ldapUrl == null) && (superCA == false)) {
				JCEUtil.setErrorcode("50006");
				throw new NamingException(
						"(EldeLor) verifyCertificate3280's not found CRL DP's ldap-url from 3280 Cert.");
			}
			if (ldapUrl != null) {
				String ldapUrl2;
			    // The cleaned DN names the local cache directory; the directory query below still
			    // uses the raw ldapUrl[1].
			    if (ldapUrl[1].indexOf("\"") != -1) {
				    ldapUrl2 = removeDNQuotation(ldapUrl[1]);
			    } else if (ldapUrl[1].indexOf("\\") != -1) {
				    ldapUrl2 = removeDNBackslash(ldapUrl[1]);
			    } else {
				    ldapUrl2 = ldapUrl[1];
			    }

				// The server part is replaced by the caller's address, so the distribution point
				// contributes only the entry DN.
				ldapUrl[0] = LdapUrl;

				KCaseLogging.println("<<EldeLor>> CRL DP's information url    : " + ldapUrl[0]);
				KCaseLogging.println("<<EldeLor>> CRL DP's information crl dn : " + ldapUrl2);

				if ((m_nCrlCheckOption == KCV_CHECK_FULL_CRL) || ((isCa == false) && (m_nCrlCheckOption == KCV_CHECK_USER_CRL_ONLY))) {
					dirContext = findDirContext(ldapUrl[0]);
					boolean localcrl = false;
					if (isLocalSaveCRL) {
						localcrl = isLocalCRL(baseDir, ldapUrl2);
					}

					// When no connection is cached, one is opened now if there is no cached CRL
					// file or no baseDir; otherwise opening waits until the cached CRL proves
					// unusable.
					if ((dirContext == null && localcrl == false) || (dirContext == null && baseDir == null)) {
						dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN, password);
						addDirContext(dirContext);
					}

					if ((dirContext == null && localcrl == false) || (dirContext == null && baseDir == null)) {
						JCEUtil.setErrorcode("50031");
						throw new ValidateException(
								"(EldeLor) verifyCertificate3280's No directory server information.");
					}
					
				    // Without baseDir the CRL always comes from the directory and nothing is
				    // cached.
				    if ( baseDir == null ) {
						crls = LDAPUtil.findCRLFromLDAP(dirContext, ldapUrl[1], isCa);
					} else {

						X509CRL storedCRL = null;
						if (isLocalSaveCRL) {
							storedCRL = (X509CRL) getLocalCRL(baseDir, ldapUrl2);
						}
						if (storedCRL == null) {
							// local CRL을 읽어들일때 한 번 CRL이 valid검증을 하고 다시 검증할 이유 없음
							if (dirContext == null) {

								dirContext = LDAPUtil.createLDAP(ldapUrl[0],userLdapDN, password);
								addDirContext(dirContext);
							}
		
							crls = LDAPUtil.findCRLFromLDAP(dirContext,ldapUrl[1], isCa);
							int c = 0;
	
							// save crl
							if ((c < crls.length) && isLocalSaveCRL) {
								// c is 0, so only the first returned CRL is saved, and here
								// without a validity check.
								if (!setLocalCRL(baseDir + "/" + ldapUrl2, crls[c])) {
									throw new ValidateException("(EldeLor) verifyCertificate3280's CRL not store");
								}
							}
						} else {
							// local CRL
							crls = new X509CRL[1];
							crls[0] = storedCRL;
						}
						
					}

					// only the first CRL is checked
					int j = 0;
					if (j < crls.length) {
						boolean isvalidateCrl = false;
						// For an indirect CRL the cRLIssuer named in the certificate's
						// distribution point must equal the CRL's issuer ignoring case; a direct
						// CRL passes this test.
						if ( ((X509CRLObject) crls[j]).isIndirectCRL()) {
							KCaseLogging.println("<<EldeLor> IndirectCRL true");
							isvalidateCrl = subjectCert.getCRLDPcRLIssuer().equalsIgnoreCase(((X509CRLObject)crls[j]).getIssuerDN2().getName());
						} else {
							KCaseLogging.println("<<EldeLor> IndirectCRL false");
							isvalidateCrl = true;
						}

						if (isvalidateCrl == false) {
							JCEUtil.setErrorcode("300017");
							throw new ValidateException("(EldeLor)verifyCertificate3280's 3280 Cert : CRL issuer something wrong");
						}

						// Without a cRLIssuer the CRL must come from the certificate's own issuer,
						// compared as getIssuerDN2 strings ignoring case.
						if((subjectCert.getCRLDPcRLIssuer() == null) && (!subjectCert.getIssuerDN2().getName().equalsIgnoreCase(((X509CRLObject)crls[j]).getIssuerDN2().getName()))){
							JCEUtil.setErrorcode("300021");
							throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : subjectCert isser DN different CRL issuer DN");
						}
						String[] CRLDPName = null;
						String[] CertDPName = null;
						// When the CRL carries an issuing distribution point, either its server
						// and DN parts must both equal those of the certificate's distribution
						// point, or, when the certificate's point has no name, its DN part must
						// equal the certificate's cRLIssuer.
						if ((((X509CRLObject) crls[j]).getIssuingDistributionPointName()) != null) {
							if (subjectCert.isCRLDPDistributionPointName()) {
								CRLDPName = LDAPUtil.divisionFromLDAPUrl(((X509CRLObject) crls[j]).getIssuingDistributionPointName());

								CertDPName = LDAPUtil.divisionFromLDAPUrl(subjectCert.getDistributionPoint());
								if ((!CRLDPName[0].equalsIgnoreCase(CertDPName[0])) || (!CRLDPName[1].equalsIgnoreCase(CertDPName[1]))) {
									JCEUtil.setErrorcode("300022");
									throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : CRLIDP DistributionPointName 1 different IDP DistributionPointName");
								}
							} else {
								CRLDPName = LDAPUtil.divisionFromLDAPUrl((((X509CRLObject)crls[j]).getIssuingDistributionPointName()));
								String crlIssuer = subjectCert.getCRLDPcRLIssuer();
								if (!CRLDPName[1].equalsIgnoreCase(crlIssuer)) {
									JCEUtil.setErrorcode("300022");
									throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : CRLIDP DistributionPointName 2 different IDP DistributionPointName");
								}
							}

						}

						// issuer must have the cRLSign key usage (bit 6)
						if ((subjectCert.getExtensionCritial(X509Extension.keyUsage))) {
							
							// checkKeyUsage lets a self-signed issuer without a key usage
							// extension pass this cRLSign test.
							if (this.checkKeyUsage(issuerCert, 6) == false) {
								JCEUtil.setErrorcode("300024");
								throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : cRLSign Key usage error.");
							}

						}

						// The CRL's signature must verify under the issuer's public key with the
						// custom provider; a failure throws and is wrapped below.
						if (m_nCrlCheckOption == KCV_CHECK_USER_CRL_ONLY) {
							if (isCa == false) {
								((X509CRLObject) crls[j]).verify(issuerCert.getPublicKey(), "Eldelor");
							}
						} else if (m_nCrlCheckOption == KCV_CHECK_FULL_CRL) {
							((X509CRLObject) crls[j]).verify(issuerCert.getPublicKey(), "Eldelor");
						}
						
						// if crl verify succeed

						if (m_nCrlCheckOption == KCV_CHECK_USER_CRL_ONLY) {
							if (isCa == false){
								// Revocation is looked up in the first returned CRL only.
								if (((X509CRLObject) crls[j]).isRevoked(subjectCert)) {
									JCEUtil.setErrorcode("50010");
									throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : This Certificate3280 is revoked");
								}
								
								// For a certificate that names a CRL issuer, a matching entry must
								// also name the certificate's issuer as its certificateIssuer.
								if(subjectCert.getCRLDPcRLIssuer() != null){
									X509CRLEntryObject crlEntry = null;
									crlEntry = (X509CRLEntryObject )((X509CRLObject) crls[j]).getRevokedCertificate(subjectCert.getSerialNumber());
						
									if(crlEntry != null){
										if(!(subjectCert.getIssuerDN().getName()).equalsIgnoreCase(crlEntry.getcertificateIssuer())){
											JCEUtil.setErrorcode("300025");
											throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : Cert's Issuer DN value and CRL Entry Extensions's certificateIssuer something wrong");
										}
									}		
								}
								
							}
						} else if (m_nCrlCheckOption == KCV_CHECK_FULL_CRL) {
							if (((X509CRLObject) crls[j]).isRevoked(subjectCert)) {
								JCEUtil.setErrorcode("50010");
								throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : This Certificate3280 is revoked");
							}
							
							if(subjectCert.getCRLDPcRLIssuer() != null){
								X509CRLEntryObject crlEntry = null;
								crlEntry = (X509CRLEntryObject )((X509CRLObject) crls[j]).getRevokedCertificate(subjectCert.getSerialNumber());
					
								if(crlEntry != null){
									if(!(subjectCert.getIssuerDN().getName()).equalsIgnoreCase(crlEntry.getcertificateIssuer())){
										JCEUtil.setErrorcode("300025");
										throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : Cert's Issuer DN value and CRL Entry Extensions's certificateIssuer something wrong");
									}
								}		
							}

						}

					}

				}
			}
			if (m_bPathValidationOp) {
				// For the root the caller passes the same certificate as issuer, so this verifies
				// the self-signature.
				subjectCert.verify(issuerCert.getPublicKey(), "Eldelor");
			}

			

			// check valid date
			subjectCert.checkValidity();

			// issuer name / key identifier check
			if (m_bPathValidationOp) {
				if (!superCA) {
					// isCertIssuedbyIssuerCert decides on the DN match alone; a key identifier
					// mismatch is only logged.
					if ( !isCertIssuedbyIssuerCert(subjectCert, issuerCert) ) {
						JCEUtil.setErrorcode("50011");
						throw new ValidateException("(EldeLor) verifyCertificate3280's : Subject 3280 Cert is not Issuer 3280 Cert Error!!! ");
					}
				}
			}

		
				// Name Constraints check

				if (!superCA) {
					// The subject DN is tested against constraints gathered from certificates
					// above; then only the first alternative name kind found, in the order rfc822,
					// dNS, DN, is tested.
					checkPermittedDN(permittedSubtreesDN, subjectCert.getSubjectDN().getName());
					checkExcludedDN(excludedSubtreesDN, subjectCert.getSubjectDN().getName());
					if (subjectCert.getSANSubjectAltName() != null) {
						if (subjectCert.getSubjectAlternativeNamerfc822Name() != null) {
							checkPermittedrfc822Name(permittedSubtreesrfc822Name,subjectCert.getSubjectAlternativeNamerfc822Name());
							checkExcludedrfc822Name(excludedSubtreesrfc822Name, subjectCert.getSubjectAlternativeNamerfc822Name());

						} else if (subjectCert.getSubjectAlternativeNamedNSName() != null) {
							checkPermitteddNSName(permittedSubtreesdNSName, subjectCert.getSubjectAlternativeNamedNSName());
							checkExcludeddNSName(excludedSubtreesdNSName, subjectCert.getSubjectAlternativeNamedNSName());

						} else if (subjectCert.getSubjectAlternativeNameDN() != null) {
							checkPermittedDN(permittedSubtreesDN, subjectCert
									.getSubjectAlternativeNameDN());
							checkExcludedDN(excludedSubtreesDN, subjectCert.getSubjectAlternativeNameDN());
						}
					}
				}
			
			// Certificate Policy check
			if (!isCa) {
				// An end-entity certificate must list policies, and one must be in the initial set
				// unless any policy is permitted.
				if (subjectCert.getPolicy() == null) {
					JCEUtil.setErrorcode("20007");
					throw new ValidateException("(EldeLor) verifyCertificate3280's : Subject 3280 Cert's policy is null");
				}
				if ( !this.checkCertificatePolicies3280(subjectCert) ) {
					JCEUtil.setErrorcode("50013");
					throw new ValidateException("(EldeLor) verifyCertificate3280's : Subject 3280 Cert's Mismatched certificate policy.");
				}
			}
			if (subjectCert.getPolicyMappings() != null) {
				// checkPolicyMappings
				for (int i = 0; i < subjectCert.getPolicyMappings().length; i++) {
					// A mapping entry whose text equals anyPolicy rejects the certificate.
					if (ANY_POLICY.equals(subjectCert.getPolicyMappings()[i].toString())) {
						JCEUtil.setErrorcode("300026");
						throw new ValidateException("(EldeLor) verifyCertificate3280's : 3280 Cert's IssuerDomainPolicy && SubjectDomainPolicy is anyPolicy");
					}
				}
			}
		
			// Name Constraint adjust
			if (subjectCert.getNameConstraintPermittedSubtrees() != null) {
				// The constraint goes into the set chosen by getSubjectAlternativeNameflag: 2 for
				// rfc822 names, 3 for dNS names, 5 for DNs; any other value ignores it. The
				// narrowed sets apply to the certificates validated after this one.
				switch (subjectCert.getSubjectAlternativeNameflag()) {
				case 2:
					permittedSubtreesrfc822Name = intersectrfc822Name(permittedSubtreesrfc822Name, subjectCert.getNameConstraintPermittedSubtrees());
					break;
				case 3:
					permittedSubtreesdNSName = intersectdNSName(permittedSubtreesdNSName, subjectCert.getNameConstraintPermittedSubtrees());
					break;
				case 5:
					permittedSubtreesDN = intersectDN(permittedSubtreesDN, subjectCert.getNameConstraintPermittedSubtrees());
					break;
				default:
					break;
				}
			}
			if (subjectCert.getNameConstraintsExcludedSubtrees() != null) {
				switch (subjectCert.getSubjectAlternativeNameflag()) {
				case 2:
					excludedSubtreesrfc822Name = unionrfc822Name(excludedSubtreesrfc822Name, subjectCert.getNameConstraintsExcludedSubtrees());
					break;
				case 3:
					excludedSubtreesdNSName = uniondNSName(excludedSubtreesdNSName, subjectCert.getNameConstraintsExcludedSubtrees());
					break;
				case 5:
					excludedSubtreesDN = unionDN(excludedSubtreesDN, subjectCert.getNameConstraintsExcludedSubtrees());
					break;
				default:
					break;
				}

			}
			
				// Starting from 0 as setInit3280 leaves it, explicitPolicy stays at 0 through
				// these decrements; inhibitAnyPolicy and policyMapping start at pathDepthBound
				// plus one and drop by one per non-root certificate.
				if (!superCA) {
					if (explicitPolicy != 0)
						explicitPolicy--;
					if (policyMapping != 0)
						policyMapping--;
					if (inhibitAnyPolicy != 0)
						inhibitAnyPolicy--;

					if (subjectCert.isPolicyConstraintsRep()) {
						if (subjectCert.getPolicyConstraintsRep() < explicitPolicy)
							explicitPolicy = subjectCert
									.getPolicyConstraintsRep();
						}
					}
				

			// Example with one intermediate CA: pathDepthBound is 3, the CA turns 3 into 2 and a
			// pathLen of 0 then sets it to 0; the end-entity certificate leaves 0 as is.
			if (!superCA) {
				if (maxPathLenght > 0)
					maxPathLenght--;

				if (subjectCert.isBasicConstraintsPathLenghtConstraint()) {
					if (subjectCert.getBasicConstraintsPathLenghtConstraint() < maxPathLenght) {
						maxPathLenght = subjectCert.getBasicConstraintsPathLenghtConstraint();
					}
				}
			}

			// CA certificates need the keyCertSign key usage (bit 5)
			if (isCa) {
				// A non-root CA needs a key usage extension that getExtensionCritial reports as
				// critical; a root without one passes, and when one is present it must carry
				// keyCertSign.
				if ((subjectCert.getExtensionCritial(X509Extension.keyUsage) == false) && (superCA == false)) {
					JCEUtil.setErrorcode("20007");
					throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 CA Cert key usage is null");
				} else if (subjectCert.getExtensionCritial(X509Extension.keyUsage)) {
					if ( this.checkKeyUsage(subjectCert, 5) == false ) {
						JCEUtil.setErrorcode("300023");
						throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert CA's  Key usage's is not keyCertSign value");
					}
				}


			} else {
				// KCE_ALLUSAGE_CERT skips both key usage tests for an end-entity certificate.
				if (nCertUsage == KCE_ALLUSAGE_CERT) {
				} else {
					if (subjectCert.getKeyUsage() == null) {
						JCEUtil.setErrorcode("20007");
						throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert's Key usage field is null.");
					}

					if (!this.checkCertUsage(subjectCert, nCertUsage)) {
						JCEUtil.setErrorcode("50023");
						throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert's Key usage error.");
					}
				}
			}
			
				if (!superCA) {
					if (explicitPolicy != 0) {
						explicitPolicy--;
					}
				}

				if (subjectCert.isPolicyConstraintsRep()) {
					if (subjectCert.getPolicyConstraintsRep() < explicitPolicy) {
						explicitPolicy = subjectCert
								.getPolicyConstraintsRep();
					}
				}
			

			KCaseLogging.println("<<EldeLor>> verifyCertificate3280 End");
		 KCaseLogging.println("<<EldeLor>> verifyCertificate3280 End");

			// Reaching this point means every step passed; failures always leave by exception, so
			// false is never returned.
			return true;

		} catch (Exception e) {
			KCaseLogging.print(e);
			// Any exception, including a ValidateException from a check, is wrapped in a new
			// ValidateException with the original text appended, keeping the first error code set.
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300032");
			}
			throw new ValidateException("(EldeLor) ValidateCert : verifyCertificate3280's process Error    "+ e.toString());
		}
	}
	
	
/**
 * Fetches the CRLs stored at entry DP on server ldapAddr and returns the DER encoding of the first
 * one checkValidity accepts for the current time; nothing is written to disk. When none is valid,
 * crl stays null and the encoding call throws, which arrives as ValidateException.
 */
public byte[] IsLocalSaveAndGetLDAP(String ldapAddr, String DP) throws ValidateException {
	
	KCaseLogging.println("<<EldeLor>> verifyCertificate Start");

	DirContext dirContext = null;
	X509CRL[] crls = null;
	X509CRL crl = null;
	boolean isCa = false;
	byte[] crlBytes = null;

	try {
		String[] ldapUrl = new String[2];
		ldapUrl[0] = ldapAddr;
		ldapUrl[1] = DP;

		if (ldapUrl != null) {

			KCaseLogging.println("<<EldeLor>> CRL DP's information url: "
					+ ldapUrl[0]);
			KCaseLogging.println("<<EldeLor>> CRL DP's information crl dn: "
					+ ldapUrl[1]);

		}


			dirContext = findDirContext(ldapUrl[0]);
			boolean localcrl = false;
			// localcrl is always false here, so a connection is opened whenever none is cached.
			if ((dirContext == null && !localcrl) || (dirContext == null && userLdapDN == null)) {
				dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN,password);
				
				addDirContext(dirContext);
			}

			if ((dirContext == null && !localcrl) || (dirContext == null && baseDir == null)) {
				JCEUtil.setErrorcode("50031");
				throw new NamingException("(EldeLor) verifyCertificate's No directory server information.");
			}

		if ( dirContext == null ) {
			dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN, password);
			addDirContext(dirContext);
		}

		crls = LDAPUtil.findCRLFromLDAP(dirContext, ldapUrl[1], isCa);

		int c = 0;

		// check CRL Validate
		if (c < crls.length) {
			((X509CRLObject) crls[c]).checkValidity(new Date());
		}

		for (int i=0; i<crls.length; i++)
		{
			if(((X509CRLObject) crls[i]).checkValidity(new Date())){
				crl = (crls[i]);
				break;
				}
		}
				crlBytes = crl.getEncoded();

 		} catch (Exception e) {
			KCaseLogging.print(e);
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300032");
			}
			throw new ValidateException("(EldeLor) ValidateCert : verifyCertificate's process Error    "+ e.toString());
		}

		return crlBytes;
	}
	
	// fetch the issuer certificate through AIA or CRL DP (http, local store or LDAP)
	protected X509Certificate obtainHigherCert(X509Certificate assigndCert) throws Exception {

		// Finds the issuer of assigndCert. The address comes from the authority information access
		// extension when present, otherwise from the CRL distribution point, split without
		// convertUrl. A web address downloads the certificate; otherwise a valid cached cert.der
		// under baseDir/issuerDN is used, with the directory at that address as fallback.
		String[] certurl = null;
		KCaseLogging.println("obtainHigherCert : assigndCert : " + assigndCert.getIssuerDN().getName());
		boolean isAIA = false;

		isAIA = ((X509CertificateObject) assigndCert).isAuthorityInfoAccess();

		if (isAIA) {
			certurl = LDAPUtil.divisionFromLDAPUrl(((X509CertificateObject) assigndCert).getAuthorityInfoAccess());
		} else {
			certurl = LDAPUtil.divisionFromLDAPUrl(((X509CertificateObject) assigndCert).getDistributionPoint());

		}
		String issureDN = assigndCert.getIssuerDN().getName();
		String subjectDN = assigndCert.getSubjectDN().getName();

		// A missing address is fatal for a non-self-signed certificate; setCertListFromLdap3280
		// calls this only for certificates whose issuer and subject differ.
		if ((certurl == null) && !issureDN.equalsIgnoreCase(subjectDN)) {
			JCEUtil.setErrorcode("50006");
			throw new NamingException("(EldeLor) setCertListFromLdap3280' ldapurl generate error");
		}

		KCaseLogging.println("<<EldeLor>> Connect url: " + certurl[0]);

		X509Certificate queriedcert = null;
		// The stream must hold one certificate the custom provider can parse; a download or parse
		// error propagates to the caller.
		if (certurl[0].startsWith("http")) {
			URL url = new URL(certurl[0]);
			KCaseLogging.println("cert url is : " + certurl[0]);
			InputStream is = url.openStream();
			CertificateFactory cf = CertificateFactory.getInstance("X.509","Eldelor");
			queriedcert = (X509Certificate)cf.generateCertificate(is);
			is.close();
			// a root certificate from the web is taken only as the root the local store or directory server gives
			if (queriedcert.getIssuerDN().getName().equals(queriedcert.getSubjectDN().getName())
					&& !queriedcert.equals(getRootCert(assigndCert))) {
				// getRootCert builds its own answer from the cache and directory, walking up from
				// assigndCert, so a web-supplied root is accepted only when it equals that
				// certificate.
				JCEUtil.setErrorcode("40015");
				throw new ValidateException("(EldeLor) setCertListFromLdap3280's Certificate's path building Error");
			}
		} else if (isLocalCert(baseDir, issureDN)) {
			// A cache hit that fails to load or has expired falls back to the directory query.
			queriedcert = (X509Certificate) getLocalCert(baseDir, issureDN);
			if (queriedcert == null)
				queriedcert = this.queryCertfromLDAP(assigndCert, certurl[0]);
		} else {
			queriedcert = this.queryCertfromLDAP(assigndCert, certurl[0]);
		}

		return queriedcert;
	}

	
	// look up the issuer certificate in the directory server and store it locally
	protected X509Certificate queryCertfromLDAP(X509Certificate assigndCert, String ldapURL) throws ValidateException, NamingException {
		// Connects to ldapURL, reusing or adding to the shared cache, and returns the first
		// non-null certificate stored under the issuer's DN. The query uses the getIssuerDN2
		// rendering, while the cache path uses getIssuerDN, the same string obtainHigherCert and
		// isLocalCert use.
		DirContext dirContext = null;
		X509Certificate[] rootTemps = null;

		KCaseLogging.println("find DirContext :: url = " + ldapURL);
		KCaseLogging.println(">>Mina ldapUrl : " + ldapURL);

		// generate ldap connection
		dirContext = findDirContext(ldapURL);
		if (dirContext == null) {
			KCaseLogging.println("dirContext is null. ==> createLDAP :: url = ["+ldapURL+"] ,userLdapDN = ["+userLdapDN+"]");
			dirContext = LDAPUtil.createLDAP(ldapURL, userLdapDN, password);
			addDirContext(dirContext);
		}
		if (dirContext == null) {
			JCEUtil.setErrorcode("50031");
			throw new NamingException("(EldeLor) setCertListFromLdap3280's No directory server information.");
		}

		rootTemps = LDAPUtil.findCertificatesFromLDAP(dirContext, ((X509CertificateObject) assigndCert).getIssuerDN2().getName());

		X509Certificate higerCert = null;
		int i = 0;
		for (i = 0; i < rootTemps.length; i++) {
			if ( rootTemps[i] != null ) {
				higerCert = rootTemps[i];
				break;
			}
		}

		// if can't found higher certificate or C.A certificate


		if ((higerCert == null)) {
			// An empty array or one holding only nulls means no issuer was found and the path
			// cannot be built.
			JCEUtil.setErrorcode("40015");
			throw new ValidateException("(EldeLor) setCertListFromLdap3280's Certificate's path building Error");
		}
		KCaseLogging.println("assigndCertDN:" + assigndCert.getSubjectDN());
		KCaseLogging.println("higerCert" + higerCert.getSubjectDN());
		
		if (baseDir != null) {
			if (!setLocalCert(baseDir+ "/"+ assigndCert.getIssuerDN().getName(),higerCert)) {
				throw new ValidateException(
						"(EldeLor) setCertListFromLdap3280's Can't store Certificate.");
			}
		}


		return higerCert;

	}
	
    /*
     * subject 인증서의 issuer DN 과 issuer 인증서의 subject DN 이 같은지 확인한다.
     */
    protected boolean isIssueCert(X509CertificateObject subjectCert, X509CertificateObject issueCert) {

        // Case-sensitive String.equals on the getName renderings, so two DNs differing only in
        // case or spacing do not match.
        boolean isIssueCertflag = false;

        if(subjectCert.getIssuerDN().getName().equals(issueCert.getSubjectDN().getName())) {
            isIssueCertflag = true;
        } else {
            isIssueCertflag = false;
        }

        return isIssueCertflag;
    }
	
    /*
     * issuer DN 과 AKI/SKI 가 모두 일치하는지 확인한다.
     */
    private boolean isCertIssuedbyIssuer2459(X509CertificateObject subjectCert, X509CertificateObject issueCert){
        // Needs both tests: exact equality of the subject's issuer DN and the issuer's subject DN,
        // then byte equality of authority and subject key identifiers. Bouncy Castle's
        // Arrays.areEqual treats two nulls as equal, so a pair where both identifiers are absent
        // passes, while one missing identifier fails.
        String issuerSubject = null;
        String subjectIssuer = null;

        issuerSubject = issueCert.getSubjectDN().getName();
        subjectIssuer = subjectCert.getIssuerDN().getName();

        KCaseLogging.println(">> DEBUG << ValidateCert.isCertIssuedbyIssuer() : " + subjectCert.getSubjectDN().getName());
        if (!issuerSubject.equals(subjectIssuer)) {
            KCaseLogging.println(
                    "ValidateCert.isCertIssuedbyIssuer() : "
                            + "Issuer's subject's DN is different from user's issuerDN "
                            + "\n"
                            + "user(" + subjectCert.getSubjectDN().getName() + ","
                            + subjectCert.getIssuerDN().getName() + ")"
                            + "issuer(" + issueCert.getSubjectDN().getName());
            return false;
        }

        byte[] subjKeyID = issueCert.getSubjectKeyIdentifier();
        byte[] authKeyID = subjectCert.getAuthorityKeyIdentifier();


        if (!Arrays.areEqual(authKeyID, subjKeyID)) {
            KCaseLogging.println(
                    "ValidateCert.isCertIssuedbyIssuer() : "
                            + "Issuer's SubjectKeyIdentifier is different from user's AuthorityKeyIdentifier "
                            + "\n"
                            + "user(" + subjectCert.getSubjectDN().getName()
                            + ") : AKI :"
                            + HexPrint.byteArrayToHexString(subjectCert.getAuthorityKeyIdentifier())
                            + "\n"
                            + "issuer(" + issueCert.getSubjectDN().getName()
                            + ") : SKI :"
                            + HexPrint.byteArrayToHexString(issueCert.getSubjectKeyIdentifier()));
            return false;
        }

        return true;

    }
	
	/*
	 * naming constraint 확인 (항상 true)
	 */
	protected boolean isNameConsistentwithNamingConstraint(X509CertificateObject subjectCert){
		// Always returns true, so the name constraint step in verifyCertificate2459 never fails.
		return true;
	}
	
	/*
	 * 인증서 정책 중 하나가 주어진 정책 집합에 있는지 확인한다.
	 */
	protected boolean assureCertPoliciesInPolicySet( String[] certPolicySet, boolean bCertPolicySet_any, Vector initialPolicySet, boolean bInitialPolicySet_any) {
		// Passes at once when either set is flagged any. Otherwise null input fails, and one exact
		// string match between a certificate policy and an initial policy is enough: {"1.2.3"}
		// against {"1.2.3", "1.2.4"} passes. Each compared pair is logged.
		if (!bCertPolicySet_any && !bInitialPolicySet_any) {

			if (certPolicySet == null || initialPolicySet == null) {
				return false;
			} else {
				for (int i = 0; i < certPolicySet.length; i++) {
					for (int j = 0; j < initialPolicySet.size(); j++) {
						KCaseLogging.println("cert : " + certPolicySet[i]);
						KCaseLogging.println("init : " + (String) initialPolicySet.get(j));

						if (certPolicySet[i].equals((String) initialPolicySet.get(j))) {
							return true;
						}
					}
				}
				return false;
			}
		}

		return true;
	}
	
	/*
	 * 허용 정책 집합과 초기 정책 집합에 공통 정책이 있는지 확인한다.
	 */
	protected boolean compatibleAPSwithIPS( Vector apSet, boolean apSet_any, Vector ipSet, boolean ipSet_any) {
		// Same rule as assureCertPoliciesInPolicySet applied to two vectors: true when either is
		// flagged any or they share one exact OID string.
		if (!apSet_any && !ipSet_any) {

			if (apSet == null || ipSet == null) {
				return false;
			} else {
				for (int i = 0; i < apSet.size(); i++) {
					String apPolicy = (String) apSet.get(i);
					for (int j = 0; j < ipSet.size(); j++) {
						if (apPolicy.equals((String) ipSet.get(j))) {
							return true;
						}
					}
				}
				return false;
			}
		}
		return true;
	}
	
	/*
	 * 인증서 정책이 초기 정책 집합에 있는지 확인한다.
	 */
	protected boolean assureCertPoliciesInInitialPolicySet(X509CertificateObject subjectCert) {
		// A certificate without policies fails here even when the initial set is flagged any,
		// since that flag is consulted only inside assureCertPoliciesInPolicySet.
		String[] certPolicy = subjectCert.getPolicy();

		if (certPolicy == null) {
			return false;
		} else {
			return assureCertPoliciesInPolicySet( certPolicy, false, m_initialPolicySet, m_bInitialPolicySet_any);
		}
	}
	
	
	
	/*
	 * policy mapping 으로 초기/허용 정책 집합을 확장한다.
	 */
	protected void adjustPSwithPM(X509CertificateObject subjectCert) {
		// The mapping array is read in pairs, issuer-domain policy at an even index and
		// subject-domain policy after it; an odd length throws on the last pair. Each pair whose
		// issuer policy is already in a set appends its subject policy. Later pairs see earlier
		// additions: {"A","B","B","C"} applied to {"A"} gives {"A","B","C"}. Duplicates are not
		// filtered.
		String[] certPolicyId = subjectCert.getPolicyMappings();
		if (certPolicyId == null) {
			return;
		}

		for (int j = 0; j < certPolicyId.length; j = j + 2) {
			String issuerPolicy = certPolicyId[j];
			String subjectPolicy = certPolicyId[j + 1];
			if (m_initialPolicySet.contains(issuerPolicy)) {
				m_initialPolicySet.addElement(subjectPolicy);
			}
		}

		for (int j = 0; j < certPolicyId.length; j = j + 2) {
			String issuerPolicy = certPolicyId[j];
			String subjectPolicy = certPolicyId[j + 1];
			// m_acceptablePolicySet must be non-null here; constructCertificatChain_2459 creates
			// it when it builds a full path.
			if (m_acceptablePolicySet.contains(issuerPolicy)) {
				m_acceptablePolicySet.addElement(subjectPolicy);
			}
		}

		return;

	}
	
	/*
	 * 허용 정책 집합을 인증서 정책과의 교집합으로 줄인다.
	 */
	protected boolean intersectionAPSwithCP(Vector apSet, boolean apSet_any, String[] cpSet, boolean cpSet_any) {
		// Returns true in every case. A null set leaves everything as is. When apSet is flagged
		// any, its contents are replaced by the certificate policies, but the flag itself is not
		// cleared here. Otherwise apSet keeps the certificate policies it already held, in apSet
		// order: {"A","B"} with {"B","C"} becomes {"B"}, and no overlap leaves it empty.
		int i;
		Vector tmpSet = new Vector();

		if ((apSet == null) || (cpSet == null)) {
			return true;
		}

		// apSet == anyPolicy
		if (apSet_any) {
			apSet.removeAllElements();
			for (i = 0; i < cpSet.length; i++) {
				apSet.addElement(cpSet[i]);
			}
			return true;
		}

		// apSet != null && cpSet != null
		for (i = 0; i < apSet.size(); i++) {
			String apPolicy = (String) apSet.get(i);
			for (int j = 0; j < cpSet.length; j++) {
				if (apPolicy.equals(cpSet[j]))
					tmpSet.addElement(cpSet[j]);
			}
		}

		apSet.removeAllElements();
		apSet.addAll(tmpSet);
		// apSet에 tmpSet을 저장한다.
		return true;
	}
	
	/*
	 * certificatePolicies 확장이 critical 일 때 정책을 확인한다.
	 */
	protected boolean checkCertificatePolicies(X509CertificateObject subjectCert) {
		// Only a critical certificatePolicies extension is tested; with a non-critical or absent
		// one the certificate passes and the acceptable set is left unchanged.
		if (subjectCert == null) {
			return false;
		}

		if (subjectCert.getExtensionCritial(X509Extension.certificatePolicies)) {
			String[] policies = subjectCert.getPolicy();

			if (!assureCertPoliciesInPolicySet(policies, false, m_initialPolicySet, m_bInitialPolicySet_any)) {
				return false;
			}
			if (!intersectionAPSwithCP(m_acceptablePolicySet, m_bAcceptablePolicySet_any, policies, false)) {
				return false;
			}
		}
		return true;
	}
	
	/*
	 * basic constraints 확인 및 CA path length 갱신
	 */
	protected boolean checkBasicConstraints(X509CertificateObject subjectCert) {

		int caPathLen = 0;

		// Following the X509Certificate.getBasicConstraints contract, -1 marks a non-CA and fails;
		// a CA's pathLen, or Integer.MAX_VALUE for no limit, lowers m_nCAPathLen when smaller.
		if ((caPathLen = subjectCert.getBasicConstraints()) < 0) {
			return false;
		} else {
			if (caPathLen < m_nCAPathLen) {
				m_nCAPathLen = caPathLen;
			}
		}

		return true;

	}
	
	/*
	 * check key usage 지정된 key usage 값이 있는지 여부 check
	 */
	protected boolean checkKeyUsage(X509CertificateObject subjectCert, int nUsage) {
		// nUsage indexes the key usage bit array; this class passes 0 digitalSignature, 2
		// keyEncipherment, 5 keyCertSign and 6 cRLSign. The self-signed test compares the two DN
		// strings ignoring case.
		boolean[] keyusage = subjectCert.getKeyUsage();
		boolean checkkeyusgaeflag = false;
		if (keyusage == null) {
			// no key usage: accepted only for self-signed certificates
			if (subjectCert.getSubjectDN().getName().equalsIgnoreCase(subjectCert.getIssuerDN().getName())) {
				checkkeyusgaeflag = true;
			} else {
				checkkeyusgaeflag = false;
			}
		} else {
			checkkeyusgaeflag = keyusage[nUsage];
		}
		return checkkeyusgaeflag;
	}
	
	/*
	 * naming constraint 조정 (항상 true)
	 */
	protected boolean adjustNamingConstraint(X509CertificateObject subjectCert) {
		return true;
	}
	
	/*
	 * policy constraints 로 explicit policy / policy mapping 한계를 줄인다.
	 */
	protected void checkPolicyConstraints(X509CertificateObject subjectCert, int i) {
		// Element 0 lowers m_nExplicitPolicy and element 1 lowers m_nPolicyMapping, each offset by
		// this certificate's depth i. Example with three issuers, where both start at 4: a CA at
		// depth 2 with element 1 equal to 0 sets m_nPolicyMapping to 2, so the CA at depth 3 no
		// longer has its mappings applied, as 2 > 3 is false.
		int[] policyConst = subjectCert.getPolicyConstraints();

		if (policyConst == null) {
			return;
		}

		if ((policyConst[0] + i) < m_nExplicitPolicy) {
			m_nExplicitPolicy = (policyConst[0] + i);
		}

		if ((policyConst[1] + i) < m_nPolicyMapping) {
			m_nPolicyMapping = (policyConst[1] + i);
		}
	}
	
	/*
	 * check user certification usage (KM: keyEncipherment, SN: digitalSignature)
	 */
	protected boolean checkCertUsage(X509CertificateObject subjectCert, int nCertUsage) {

		if (nCertUsage == KCE_KM_CERT) {
			if (checkKeyUsage(subjectCert, 2)) {
				return true;
			}
		} else if (nCertUsage == KCE_SN_CERT) {
			if (checkKeyUsage(subjectCert, 0)) {
				return true;
			}
		}
		// Any other usage code, KCE_TSA_CERT included, reaches here and returns false.
		return false;
	}
	
	/*
	 * RFC 3280 - 4.2.1.13 ExtendedKeyUsage
	 */
	protected boolean extUsages(boolean[] keyUsage, int[] keys) {

		// Every listed bit index must be set: clientAuth {0, 4} needs both digitalSignature and
		// keyAgreement. An empty list passes.
		boolean isOK = true;

		for (int i = 0; i < keys.length; i++) {
			int value = keys[i];
			if (!keyUsage[value]) {
				isOK = false;
				break;
			}
		}

		return isOK;
	}
	
	/*
	 * RFC 3280 - 4.2.1.13 ExtendedKeyUsage
	 * key usage bits: 0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment, 4 keyAgreement
	 */
	protected boolean isKUsageCompatWithExtKUsage(X509CertificateObject subjectCert) {

		int serverAuth[] = { 0, 2, 4 };

		int clientAuth[] = { 0, 4 };

		int codeSigning[] = { 0 };

		int emailProtection[] = { 0, 1, 2, 4 };

		int timeStamping[] = { 0, 1 };

		boolean isOK = false;

		// The certificate passes when at least one recognised purpose finds all its bits set;
		// purposes outside these five are skipped, so a list with none of them fails. The caller
		// checks that key usage is present first.
		ASN1ObjectIdentifier[] oid = subjectCert.getExtKeyUsage();

		boolean[] keyUsage = subjectCert.getKeyUsage();

		for (int i = 0; i < oid.length; i++) {
			if (oid[i].equals(KeyPurposeId.id_kp_serverAuth)) {
				if (extUsages(keyUsage, serverAuth)) {
					isOK = true;
					break;
				}
			} else if (oid[i].equals(KeyPurposeId.id_kp_clientAuth)) {
				if (extUsages(keyUsage, clientAuth)) {
					isOK = true;
					break;
				}
			} else if (oid[i].equals(KeyPurposeId.id_kp_codeSigning)) {
				if (extUsages(keyUsage, codeSigning)) {
					isOK = true;
					break;
				}
			} else if (oid[i].equals(KeyPurposeId.id_kp_emailProtection)) {
				if (extUsages(keyUsage, emailProtection)) {
					isOK = true;
					break;
				}
			} else if (oid[i].equals(KeyPurposeId.id_kp_timeStamping)) {
				if (extUsages(keyUsage, timeStamping)) {
					isOK = true;
					break;
				}
			}
		}
		return isOK;
	}


    private X509CertificateObject searchCert(String issuerDN, X509CertificateObject[] inCert)
    {
        // Linear search by exact subject DN string; returns the first match or null.
        for(int i = 0; i < inCert.length; i++) {
            if(issuerDN.equals(inCert[i].getSubjectDN().getName())) {
                return(inCert[i]);
            }
        }

        return(null);
    }

    /**
     * With path validation the full issuer list is built, nearest first and root last, and the RFC
     * 2459 counters are reset from its size: two issuers give m_nExplicitPolicy and
     * m_nPolicyMapping 3, so the end-entity certificate at depth 3 is checked against the initial
     * policies while mappings apply at depths 1 and 2. Without it only the immediate issuer is
     * fetched and the counters keep earlier values.
     */
    private Vector constructCertificatChain_2459(X509CertificateObject baseCert, boolean pathvalidation) throws Exception
    {
		Vector issuerCertList = null;
	
		if(pathvalidation){
            // issuer Certificate List 생성
		    KCaseLogging.println("<<EldeLor>> 2459 Cert");
		    issuerCertList = (Vector)setCertListFromLdap3(baseCert, false);

		    if(issuerCertList == null){
			    JCEUtil.setErrorcode("50047");
			    throw new ValidateException("(EldeLor) setCertListFromLdap3's certificate path build error");
		    }
 
		    m_nValidateNo = issuerCertList.size();

		    // initialize path validation state
		    m_nCAPathLen = MAX_CA_PATH_LEN;
		    m_nExplicitPolicy = m_nValidateNo + 1;
		    m_nPolicyMapping = m_nValidateNo + 1;
		    m_bAcceptablePolicySet_any = false;
		    m_acceptablePolicySet = new Vector();
		} else {
			// issuer Certificate List 생성 (상위 인증서 하나만)
			issuerCertList = (Vector)setCertListFromLdap3(baseCert, true);
		}

		return issuerCertList;
	}

    /**
     * Builds the whole issuer list through obtainHigherCert, nearest first and root last, and
     * resets the shared counters from its size as the RFC 2459 builder does, except that
     * m_acceptablePolicySet is left as it was.
     */
    private Vector constructCertificatChain_3280(X509CertificateObject baseCert, boolean pathvalidation) throws Exception
	{
		Vector issuerCertList = null;
		pathvalidation = false;
		if(pathvalidation != false){
		    // issuer Certificate List 생성
		    issuerCertList = (Vector)setCertListFromLdap3280(baseCert, true);
            	
            return issuerCertList;
		}
        
		KCaseLogging.println("<<EldeLor>> 3280 Cert");

		// issuer Certificate List 생성 
        issuerCertList = (Vector)setCertListFromLdap3280(baseCert, false);
            
        if(issuerCertList == null){
			JCEUtil.setErrorcode("50047");
			throw new ValidateException("(EldeLor) setCertListFromLdap3's certificate path build error");
		}
        
		m_nValidateNo = issuerCertList.size();

		// initialize path validation state
		m_nCAPathLen = MAX_CA_PATH_LEN;
		m_nExplicitPolicy = m_nValidateNo + 1;
		m_nPolicyMapping = m_nValidateNo + 1;
		m_bAcceptablePolicySet_any = false;

		return issuerCertList;
	}

	/**
	 * Collects issuer certificates from baseCert up to the first certificate whose issuer and
	 * subject DNs are equal, stopping after one when bFirstOnly is true. At each level a valid
	 * cached cert.der is used; otherwise the directory server named in the current certificate's
	 * distribution point is queried and the result cached. Every failure is rethrown as
	 * ValidateException.
	 */
	private Object setCertListFromLdap3(X509CertificateObject baseCert, boolean bFirstOnly) throws ValidateException {
		Vector tmpCerts = new Vector();
		X509Certificate tmpCert = null;
		DirContext dirContext = null;
		String issureDN = null;
		String subjectDN = null;
		String convertDN = null;
		


		try {
			if (baseCert == null) {
				JCEUtil.setErrorcode("20007");
				throw new ValidateException(
						"(EldeLor) setCertListFromLdap3's input cert value is null");
			}

			tmpCert = baseCert;
			issureDN = baseCert.getIssuerDN().getName();
			subjectDN = baseCert.getSubjectDN().getName();

			int nCnt = 0;

			while (!issureDN.equals(subjectDN)) {
				if (bFirstOnly) {
					if (nCnt == 1)
						break;
                }

                // A convertUrl hit replaces the issuer DN as cache directory name and directory
                // query DN; the DN used in the loop test is unchanged.
                if (convertUrl != null) {
                    String tempConvertDN = (String) convertUrl.get(issureDN);
                    if (tempConvertDN != null)
                        convertDN = tempConvertDN;
                }
                // The only candidate is baseCert, so xObject is non-null only when the issuer
                // sought has baseCert's subject DN.
                X509CertificateObject[] candidates = new X509CertificateObject[1];
                candidates[0] = baseCert;
                X509CertificateObject xObject = searchCert(issureDN, candidates);

				boolean isLocalCert = false;
				if (convertDN != null) {
					isLocalCert = isLocalCert(baseDir, convertDN);
				} else {
					isLocalCert = isLocalCert(baseDir, issureDN);
				}

				if (xObject != null) {

					// save cert
					if (!isLocalCert) {
						if (baseDir != null) {
							if (convertDN != null) {
	                            if (!setLocalCert(baseDir + "/" + convertDN, xObject)) {
    								throw new ValidateException("(EldeLor) setCertListFromLdap3's Can't store Certificate.");
	                            }
		                    } else if (!setLocalCert(baseDir + "/" + issureDN, xObject)) {
								throw new ValidateException("(EldeLor) setCertListFromLdap3's Can't store Certificate.");
							}
						}
					}

					// stack
					tmpCerts.addElement(xObject);

					// update
					tmpCert = xObject;
					issureDN = tmpCert.getIssuerDN().getName();
					subjectDN = tmpCert.getSubjectDN().getName();
					// convertDN is cleared after each level because the lookup above only assigns
					// it on a hit; without this, one issuer's mapping would carry over to the
					// next.
					convertDN = null;
					nCnt++;

				} else {
					String[] ldapUrl = null;

					ldapUrl = LDAPUtil.divisionFromLDAPUrl(((X509CertificateObject) tmpCert).getDistributionPoint(), convertUrl);


					// With nothing cached, a distribution point on the current certificate is
					// required to reach a directory.
					if (!isLocalCert) {
						if (ldapUrl == null) {
							JCEUtil.setErrorcode("50006");
							throw new NamingException("(EldeLor) setCertListFromLdap3' ldapurl generate error");
						}

						dirContext = findDirContext(ldapUrl[0]);
						if (dirContext == null) {
							dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN, password);
							addDirContext(dirContext);
						}
						if (dirContext == null) {
							JCEUtil.setErrorcode("50031");
							throw new NamingException("(EldeLor) setCertListFromLdap3's No directory server information.");
						}
						
						//find higher cert
						X509Certificate[] rootTemps = null;

						if (convertDN != null)
	                        rootTemps = LDAPUtil.findCertificatesFromLDAP(dirContext, convertDN);
		                else
        	                rootTemps = LDAPUtil.findCertificatesFromLDAP(dirContext, issureDN);

						// The first non-null result is appended; if every entry is null, the index
						// below throws and the catch wraps it.
						int i = 0;
						for (i = 0; i < rootTemps.length; i++) {
							if (rootTemps[i] != null) {
								// stack
								tmpCerts.addElement(rootTemps[i]);
								break;
							}
						}
						// if can't found higher certificate 

						if ((tmpCerts.size() == 0)) {
							// 인증서 경로 생성에 문제가 있습니다.
							JCEUtil.setErrorcode("40015");
							throw new ValidateException("(EldeLor) setCertListFromLdap3's Certificate's path building Error");
						}

						// else find higher cert
						tmpCert = rootTemps[i];

						// store cert from ldap server to local
						if (baseDir != null) {
							if (convertDN != null) {
	                            if (!setLocalCert(baseDir + "/" + convertDN, rootTemps[i])) {
    								throw new ValidateException( "(EldeLor) setCertListFromLdap3's Can't store Certificate.");
            	                }
		                    } else if (!setLocalCert(baseDir + "/" + issureDN,rootTemps[i])) {
								throw new ValidateException( "(EldeLor) setCertListFromLdap3's Can't store Certificate.");
							}
						}
					} else {
						if (convertDN != null) {
	                        tmpCert = (X509Certificate) getLocalCert(baseDir, convertDN);
                        } else {
		                    tmpCert = (X509Certificate) getLocalCert(baseDir, issureDN);
                        }
						// A cached file that is expired or unreadable sends this level to the
						// directory as well.
						if (tmpCert == null) {
							if (ldapUrl == null) {
								JCEUtil.setErrorcode("50006");
								throw new NamingException("(EldeLor) setCertListFromLdap3' ldapurl generate error");
							}

							dirContext = findDirContext(ldapUrl[0]);
							if (dirContext == null) {
								dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN, password);
								addDirContext(dirContext);
							}
							if (dirContext == null) {
								JCEUtil.setErrorcode("50031");
								throw new NamingException("(EldeLor) setCertListFromLdap3's No directory server information.");
							}
							
							//find higher cert
							X509Certificate[] rootTemps = null;

							if (convertDN != null)
		                        rootTemps = LDAPUtil.findCertificatesFromLDAP(dirContext, convertDN);
	                        else
		                        rootTemps = LDAPUtil.findCertificatesFromLDAP(dirContext, issureDN);

							int i = 0;
							for (i = 0; i < rootTemps.length; i++) {
								if (rootTemps[i] != null) {
									// stack
									tmpCerts.addElement(rootTemps[i]);
									break;
								}
							}
							// if can't found higher certificate 

							if ((tmpCerts.size() == 0)) {
								// 인증서 경로 생성에 문제가 있습니다.
								JCEUtil.setErrorcode("40015");
								throw new ValidateException("(EldeLor) setCertListFromLdap3's Certificate's path building Error");
							}

							// else find higher cert
							tmpCert = rootTemps[i];

							// store cert from ldap server to local
							if (baseDir != null) {
								if (convertDN != null) {
	    	                        if (!setLocalCert(baseDir + "/" + convertDN, rootTemps[i])) {
    									throw new ValidateException("(EldeLor) setCertListFromLdap3's Can't store Certificate.");
		                            }
			    	            } else if (!setLocalCert(baseDir + "/" + issureDN,rootTemps[i])) {
									throw new ValidateException("(EldeLor) setCertListFromLdap3's Can't store Certificate.");
								}
							}

						} else {
							// stack local certificate
							tmpCerts.addElement(tmpCert);

						}
					}

					// update
					issureDN = tmpCert.getIssuerDN().getName();
					subjectDN = tmpCert.getSubjectDN().getName();
					convertDN = null;
					nCnt++;

				}
			}

			return (tmpCerts);

		} catch (Exception e) {
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("50047");
			}
			throw new ValidateException(
					"(EldeLor) ValidateCert : setCertListFromLdap3's process Error    "
							+ e.toString());
		}
	}

    /**
     * Walks from baseCert to a self-signed issuer through obtainHigherCert, requiring each
     * issuer's subject key identifier to match the authority key identifier of the certificate
     * below; returns the issuers nearest first, or throws.
     */
    private Object setCertListFromLdap3280(X509CertificateObject baseCert, boolean bFirstOnly) throws ValidateException {
        Vector certificateChain = new Vector();
        X509Certificate targetCert = null;
        String issureDN = null;
        String subjectDN = null;
        
        KCaseLogging.println("<<EldeLor>> setCertListFromLdap3280 Start");

        try {
            if (baseCert == null) {
                JCEUtil.setErrorcode("20007");
                throw new ValidateException("(EldeLor) setCertListFromLdap3280's input cert value is null");
            }
            targetCert = baseCert;
            
            issureDN = baseCert.getIssuerDN().getName();
            subjectDN = baseCert.getSubjectDN().getName();

            
            // A self-signed baseCert yields an empty vector; otherwise the loop runs until a
            // certificate's issuer and subject strings are equal, with no other depth limit.
            for (int nCnt = 0; !issureDN.equals(subjectDN); nCnt++) {
            	if (bFirstOnly && nCnt == 1)
            		break;
            	
            	X509Certificate issuercert = this.obtainHigherCert(targetCert);
            	
            	if ( this.checkCertIssuedbyIssuer((X509CertificateObject)targetCert, (X509CertificateObject)issuercert) == false) {
            		throw new ValidateException("(EldeLor) setCertListFromLdap3280's Certificate and CA Certificate is different!!");
            	}
            	
            	// stack
            	certificateChain.addElement(issuercert);
            	
            	// update
                issureDN = issuercert.getIssuerDN().getName();
                subjectDN = issuercert.getSubjectDN().getName();

                KCaseLogging.println("issuercert : issuerDN : "+ issureDN +",\n subjectDN : "+ subjectDN);
                
                targetCert = issuercert;
            }

            return (certificateChain);

        } catch (Exception e) {
        	KCaseLogging.print(e);
            if (JCEUtil.getErrorcode() == 0) {
                JCEUtil.setErrorcode("50047");
            }
            throw new ValidateException("(EldeLor) ValidateCert : setCertListFromLdap3280's process Error    " + e.toString());
        }
    }
	
    /**
     * Must run before the first verifyCertificate3280 of a chain: it reads m_nValidateNo set by
     * the chain builder and gives the name constraint checks non-null empty vectors. With two
     * issuers: pathDepthBound 3, explicitPolicy 0, inhibitAnyPolicy and policyMapping 4,
     * maxPathLenght 3. Returns true in every case.
     */
    private boolean setInit3280()
    {
        pathDepthBound = m_nValidateNo + 1;
        presentTime = new Date();
        permittedSubtreesDN = new Vector();
        permittedSubtreesrfc822Name = new Vector();
        permittedSubtreesdNSName = new Vector();
        excludedSubtreesDN = new Vector();
        excludedSubtreesrfc822Name = new Vector();
        excludedSubtreesdNSName = new Vector();


        if (initialExplicitPolicy)
            explicitPolicy = 0;
        else
            explicitPolicy = pathDepthBound + 1;

        if (initialAnyPolicyInhibit)
            inhibitAnyPolicy = 0;
        else
            inhibitAnyPolicy = pathDepthBound + 1;

        if (initialPolicyMappingInhibit)
            policyMapping = 0;
        else
            policyMapping = pathDepthBound + 1;


        maxPathLenght = pathDepthBound; // initial cap

        return(true);
    }
	
	/**
	 * Verifies top-down so each certificate narrows the shared counters before the one below it:
	 * the root, the last element, against itself at depth 1; element i-1 against element i at
	 * depth size-i+1; then userCert against the first element at depth size+1. With [CA2, CA1,
	 * Root]: Root at 1, CA1 at 2, CA2 at 3, user at 4.
	 */
	private boolean validateCertificateChain_2459(X509CertificateObject userCert, Vector CertList, boolean pathValidation,
			                                      int nCertUsage, boolean userVerify) throws Exception {
		
		X509CertificateObject SubjectCert = null;
		X509CertificateObject IssuerCert = null;

		// Without path validation the list holds only the immediate issuer, and only userCert is
		// verified against it. An empty list, as for a self-signed baseCert, throws from
		// lastElement or firstElement.
		if(pathValidation) {
            SubjectCert = (X509CertificateObject) CertList.lastElement();
            IssuerCert = (X509CertificateObject) CertList.lastElement();

                if(!verifyCertificate2459(SubjectCert, IssuerCert, nCertUsage, 1)) {
                    throw new ValidateException("(EldeLor) validateCertificateFromLDAP's Root CA certificate path verify error");
                }

			for (int i = CertList.size() - 1; i > 0; i--) {

                    SubjectCert = (X509CertificateObject) CertList.get(i - 1);
                    IssuerCert = (X509CertificateObject) CertList.get(i);

                    if(!verifyCertificate2459(SubjectCert, IssuerCert, nCertUsage, CertList.size() - i + 1)) {
                        throw new ValidateException("(EldeLor) validateCertificateFromLDAP's CA certificate path verify error");
                    }
				}
			}
			
            if(userVerify) {
                SubjectCert = userCert;
                IssuerCert = (X509CertificateObject) CertList.firstElement();

                if(!verifyCertificate2459(SubjectCert, IssuerCert, nCertUsage, CertList.size() + 1)) {
                    throw new ValidateException("(EldeLor) validateCertificateFromLDAP's User certificate path verify error");
                }
			}

			// Connections are closed on success only; an exception leaves them open in the cache.
			closeDirContexts();
	
		return true;
	}
	
    /**
     * Same top-down order and depths as the RFC 2459 validator, using verifyCertificate3280 on
     * freshly initialised RFC 3280 state.
     */
    private boolean validateCertificateChain_3280(X509CertificateObject userCert, Vector CertList, boolean pathValidation,
                                                  int nCertUsage, boolean userVerify) throws Exception {

        X509CertificateObject SubjectCert = null;
        X509CertificateObject IssuerCert = null;
        
        // setInit3280 runs first because verifyCertificate3280 reads the subtree vectors and
        // counters it creates.
        if(!setInit3280()) {
        	JCEUtil.setErrorcode("300027");
        	throw new ValidateException("(EldeLor) validateCertificateFromLDAP's 3280 Cert's initial value setting Error !!!!!");
        }

        if(pathValidation) {
            SubjectCert = (X509CertificateObject) CertList.lastElement();
            IssuerCert = (X509CertificateObject) CertList.lastElement();

                if(!verifyCertificate3280(SubjectCert, IssuerCert, nCertUsage, 1)) {
                    throw new ValidateException("(EldeLor) validateCertificateFromLDAP's 3280 Root CA certificate path verify error");
                }

            for(int i = CertList.size() - 1; i > 0; i--) {

                    SubjectCert = (X509CertificateObject) CertList.get(i - 1);
                    IssuerCert = (X509CertificateObject) CertList.get(i);
                    KCaseLogging.println("issuerCertList ["+i+"] : " + SubjectCert.getSubjectDN() + "," + IssuerCert.getSubjectDN());

                    if(!verifyCertificate3280(SubjectCert, IssuerCert, nCertUsage, CertList.size() - i + 1)) {
						throw new ValidateException("(EldeLor) validateCertificateFromLDAP's 3280 CA certificate path verify error");
                    }
            }
        }

        if(userVerify) {
            SubjectCert = userCert;
            IssuerCert = (X509CertificateObject) CertList.firstElement();

                if(!verifyCertificate3280(SubjectCert, IssuerCert, nCertUsage, CertList.size() + 1)) {
                    throw new ValidateException("(EldeLor) validateCertificateFromLDAP's 3280 User certificate path verify error");
                }
        }

        closeDirContexts();

        return true;
    }
	
    /**
     * Checks one certificate against its issuer: CRL and revocation, signature, validity, issuer
     * DN and key identifiers, policies, basic constraints and key usage, updating the shared RFC
     * 2459 counters and policy sets. Each critical extension it handles is subtracted from the
     * count of critical OIDs, and true needs the count to reach 0: a CA with critical
     * basicConstraints and keyUsage goes from 2 to 0, while one more unhandled critical extension
     * leaves 1 and returns false.
     */
    private boolean verifyCertificate2459(X509CertificateObject subjectCert, X509CertificateObject issuerCert, int nCertUsage, int nDepth) throws ValidateException {
        DirContext dirContext = null;
        X509CRL[] crls = null;
        X509CRL crl = null;
        String issureDN = null;
        String subjectDN = null;
        boolean isCa = false;
        boolean superCA = false;
        int nCriticalFlagCnt = 0;

        try {
            issureDN = subjectCert.getIssuerDN().getName();
            subjectDN = subjectCert.getSubjectDN().getName();
            
            KCaseLogging.println("usercert:subjectDn : " + subjectCert.getSubjectDN().getName() + ", issuerCert:subjectDn :" + issuerCert.getSubjectDN().getName() );

            if (issureDN.equals(subjectDN)) {
                superCA = true;
            }

            // The basic constraints value decides isCa here, not the pathLen presence used on the
            // RFC 3280 path.
            if (subjectCert.getBasicConstraints() >= 0)
                isCa = true;
            else
                isCa = false;

            String[] ldapUrl = LDAPUtil.divisionFromLDAPUrl(subjectCert.getDistributionPoint(), convertUrl);

            if ((ldapUrl == null) && (superCA == false)) {
                JCEUtil.setErrorcode("50006");
                throw new NamingException("(EldeLor) verifyCertificate' ldapurl generate error");
            } else if ((ldapUrl == null) && (superCA == true)) {
                    return true;
            }

            if ((m_nCrlCheckOption == KCV_CHECK_FULL_CRL) || ((isCa == false) && (m_nCrlCheckOption == KCV_CHECK_USER_CRL_ONLY))) {
                dirContext = findDirContext(ldapUrl[0]);

                boolean localcrl = false;
                if (isLocalSaveCRL) {
                    localcrl = isLocalCRL(baseDir, ldapUrl[1], isCa);
                }

                if ((dirContext == null && localcrl == false) || (dirContext == null && baseDir == null)) {
                    dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN, password);
                    addDirContext(dirContext);
                }

                if ((dirContext == null && localcrl == false) || (dirContext == null && baseDir == null)) {
                    JCEUtil.setErrorcode("50031");
                    throw new NamingException("(EldeLor) verifyCertificate's No directory server information.");
                }
            }

            // A valid cached CRL is used when present; otherwise CRLs are fetched and the first
            // one is saved when it is currently valid.
            if ((m_nCrlCheckOption == KCV_CHECK_FULL_CRL) || ((isCa == false) && (m_nCrlCheckOption == KCV_CHECK_USER_CRL_ONLY))) {
                if ( baseDir == null ) {
						crls = LDAPUtil.findCRLFromLDAP(dirContext, ldapUrl[1], isCa);
					} else {

						X509CRL storedCRL = null;
						if (isLocalSaveCRL) {
							storedCRL = (X509CRL) getLocalCRL(baseDir, ldapUrl[1], isCa);
						}
						if (storedCRL == null) {
							// local CRL을 읽어들일때 한 번 CRL이 valid검증을 하고 다시 검증할 이유 없음
							if (dirContext == null) {

								dirContext = LDAPUtil.createLDAP(ldapUrl[0],userLdapDN, password);
								addDirContext(dirContext);
							}
		
							crls = LDAPUtil.findCRLFromLDAP(dirContext,ldapUrl[1], isCa);
		
							int c = 0;

							if ((c < crls.length) && ((X509CRLObject) crls[c]).checkValidity(new Date())) {
								// save crl
								if (isLocalSaveCRL) {
									if (!setLocalCRL(baseDir + "/" + ldapUrl[1],crls[c], isCa)) {
										throw new ValidateException("(EldeLor) verifyCertificate's CRL not store");
									}
								}
							}
						} else {
							// local CRL
							crls = new X509CRL[1];
							crls[0] = storedCRL;
						}
					}

					// crl is the first currently valid CRL. It stays null when the CRL step is
					// skipped, as for a CA under KCV_CHECK_USER_CRL_ONLY, and the revocation test
					// below is skipped in that case too; when none is valid, isRevoked throws and
					// the certificate fails.
					for (int c = 0; c < crls.length; c++) {
						if (((X509CRLObject) crls[c]).checkValidity(new Date())) {
							crl = (crls[c]);
							break;
						}
					}
            }
            //인증서 서명 검증
            if (m_bPathValidationOp)
                subjectCert.verify(issuerCert.getPublicKey(), "Eldelor");

            // check valid date
            subjectCert.checkValidity();

            if (m_nCrlCheckOption == KCV_CHECK_USER_CRL_ONLY) {
                if (isCa == false) {
                    if (crl.isRevoked(subjectCert)) {
                        JCEUtil.setErrorcode("50010");
                        throw new ValidateException("(EldeLor) verifyCertificate's : This Certificate is revoked");
                     } 
                }
            } else if (m_nCrlCheckOption == KCV_CHECK_FULL_CRL) {
                if (crl.isRevoked(subjectCert)) {
                    JCEUtil.setErrorcode("50010");
                    throw new ValidateException("(EldeLor) verifyCertificate's : This Certificate is revoked");
                }
            }

            // issuer name / key identifier check
            if (m_bPathValidationOp) {
                if (!isCertIssuedbyIssuer2459(subjectCert, issuerCert)) {
                    JCEUtil.setErrorcode("50011");
                    throw new ValidateException("(EldeLor) verifyCertificate's : Invalid name chain.");
                }
            }

            // Name Constraints check
            if (!isNameConsistentwithNamingConstraint(subjectCert)) {
                JCEUtil.setErrorcode("50021");
                throw new ValidateException("(EldeLor) verifyCertificate's : Mismatch Subject name and SubjectAltName extension to CS.");
            }

            // Certificate Policy check
            // 1. check extension critical
            HashSet criticalExtSet = (HashSet) subjectCert.getCriticalExtensionOIDs();
            // nCriticalFlagCnt starts as the number of critical extension OIDs; the cast just
            // above requires the returned set to be a HashSet.
            if (criticalExtSet != null) {
                nCriticalFlagCnt = criticalExtSet.size();
            }

            // 2. assure certificate policies in initial policy set
            if (!isCa) {
                // Policy assurance applies to end-entity certificates only, once the depth reaches
                // m_nExplicitPolicy.
                if (m_nExplicitPolicy <= nDepth) {
                    if (!assureCertPoliciesInInitialPolicySet(subjectCert)) {
                        JCEUtil.setErrorcode("50013");
                        throw new ValidateException("(EldeLor) verifyCertificate's : Mismatched initial certificate policy.");
                    }
                }
            }

            // 3. adjust policy set by policy mapping
            if (m_nPolicyMapping > nDepth) {
                // Policy mappings extend the initial and acceptable sets only at depths below
                // m_nPolicyMapping.
                adjustPSwithPM(subjectCert);
            }
            if (subjectCert.getExtensionCritial(X509Extension.policyMappings))
                nCriticalFlagCnt--;

            // 4. check allowable certificate policies
            if (subjectCert.getPolicy() != null) {
                if (!checkCertificatePolicies(subjectCert)) {
                    JCEUtil.setErrorcode("50014");
                    throw new ValidateException("(EldeLor) verifyCertificate's : Mismatched allowable certificate policy.");
                }
                if (subjectCert.getExtensionCritial(X509Extension.certificatePolicies))
                    nCriticalFlagCnt--;  // check policy에서 사용했으므로...
            }

            if (isCa) {
                // basic constraints
                if (m_nCAPathLen < MAX_CA_PATH_LEN) {
                    // A value below the sentinel means a CA above set a pathLen, and each further
                    // CA spends one. Example: a root without limit leaves 1000, CA1 with pathLen 0
                    // sets 0, and a CA below CA1 would drop it to -1 and fail.
                    m_nCAPathLen--;
                    if (m_nCAPathLen < 0) {
                        JCEUtil.setErrorcode("50017");
                        throw new ValidateException("(EldeLor) verifyCertificate's : Wrong CA certification path length.");
                    }
                }

                if (!checkBasicConstraints(subjectCert)) {
                    JCEUtil.setErrorcode("50015");
                    throw new ValidateException("(EldeLor) verifyCertificate's : This is not CA certificate ");
                }

                if (subjectCert.getExtensionCritial(X509Extension.basicConstraints))
                    nCriticalFlagCnt--;

                // Key Usage (keyCertSign, bit 5)
                if (subjectCert.getExtensionCritial(X509Extension.keyUsage)) {
                    if (!checkKeyUsage(subjectCert, 5)) {
                        JCEUtil.setErrorcode("300023");
                        throw new ValidateException("(EldeLor) verifyCertificate's CA Certificate's Key usage(keyCertSign) error.");
                    }
                    nCriticalFlagCnt--;
                }

                // Name Constraints Check
                if (!adjustNamingConstraint(subjectCert)) {
                    JCEUtil.setErrorcode("50022");
                    throw new ValidateException("(EldeLor) verifyCertificate's Name adjust error(Naming Constraint).");
                }

                if (subjectCert.getExtensionCritial(X509Extension.nameConstraints)) {
                    nCriticalFlagCnt--;
                }

                // Policy Constraints
                checkPolicyConstraints(subjectCert, nDepth);

                if (subjectCert.getExtensionCritial(X509Extension.policyConstraints)) {
                    nCriticalFlagCnt--;
                }
            } else {
                // An end-entity certificate is checked against nCertUsage; keyUsage and
                // basicConstraints still count as handled when they are critical.
                if (nCertUsage != KCE_ALLUSAGE_CERT) {
                    if (!checkCertUsage(subjectCert, nCertUsage)) {
                        JCEUtil.setErrorcode("50023");
                        throw new ValidateException("(EldeLor) verifyCertificate's User Certificate's Key usage error.");
                    }
                 }
                if (subjectCert.getExtensionCritial(X509Extension.keyUsage))
                    nCriticalFlagCnt--;
                if (subjectCert.getExtensionCritial(X509Extension.basicConstraints))
                    nCriticalFlagCnt--;
            }

            // key usage compatible with the extended key usage
            // extended key usage 가 critical 이고, key usage 가 설정되어 있으며 critical 일 경우
            if (subjectCert.getExtensionCritial(X509Extension.extendedKeyUsage) && (subjectCert.getKeyUsage() != null)) {
                // A critical extended key usage counts as handled only when key usage is present;
                // the compatibility test itself runs only when key usage is also critical.
                if ( subjectCert.getExtensionCritial(X509Extension.keyUsage) && !isKUsageCompatWithExtKUsage(subjectCert)) {
                    JCEUtil.setErrorcode("50018");
                    throw new ValidateException("(EldeLor) verifyCertificate's Mismatch extended key usage and key usage.");
                }
                nCriticalFlagCnt--;
            }

            // a critical extension left unprocessed fails the certificate
            if (nCriticalFlagCnt == 0) {
                return true;
            }

            return false;
        } catch (Exception e) {
            KCaseLogging.print(e);
            if (JCEUtil.getErrorcode() == 0)
                JCEUtil.setErrorcode("300032");
            throw new ValidateException(
                    "(EldeLor) ValidateCert : verifyCertificate's process Error    "
                            + e.toString());
        }
    }
	
    /**
     * Checks one certificate of an RFC 3280 path against its issuer, then narrows the shared name
     * subtrees and counters for the certificates below. Steps run in this order: CA and root
     * flags, CRL and revocation, signature, validity, issuer DN, name constraints, policies,
     * policy mappings, subtree updates, counters, key usage. Any failure throws with an error
     * code; true is the only return value.
     */
    private boolean verifyCertificate3280(X509CertificateObject subjectCert, X509CertificateObject issuerCert,
            int nCertUsage, int nDepth) throws ValidateException {
        DirContext dirContext = null;
        X509CRL[] crls = null;
        String issureDN = null;
        String subjectDN = null;
        boolean isCa = false;
        boolean superCA = false;
        
        try {
            issureDN = subjectCert.getIssuerDN().getName();
            subjectDN = subjectCert.getSubjectDN().getName();
            
            KCaseLogging.println("verifyCertificate3280() : subjectDN :" + subjectDN);

            if (issureDN.equals(subjectDN)) {
                if (!subjectCert.isBasicConstraintscA()) {
                    JCEUtil.setErrorcode("50016");
                    throw new ValidateException("(EldeLor) 3280's Root CA Cert format Wrong");
                }
                superCA = true;
                isCa = true;
            }

            if (subjectCert.isBasicConstraintsPathLenghtConstraint()) {
                if (!subjectCert.isBasicConstraintscA()) {
                    JCEUtil.setErrorcode("50016");
                    throw new ValidateException("(EldeLor) 3280's CA Cert format Wrong");
                }
                isCa = true;
            }

            String[] ldapUrl = LDAPUtil.divisionFromLDAPUrl(subjectCert.getDistributionPoint(), convertUrl);

            if ((ldapUrl == null) && (superCA == false)) {
                JCEUtil.setErrorcode("50006");
                throw new NamingException("(EldeLor) verifyCertificate3280's not found CRL DP's ldap-url from 3280 Cert.");
            }

            if (ldapUrl != null) {
                String ldapUrl2;
			       // A web distribution point is marked by setting ldapUrl2 to the whole address,
			       // so the equality test below downloads the CRL instead of using the directory
			       // or cache.
			       if (ldapUrl != null && ldapUrl[0].startsWith("http")) {
				        ldapUrl2 = ldapUrl[0];
			        } else if (ldapUrl[1].indexOf("\"") != -1) {
				        ldapUrl2 = removeDNQuotation(ldapUrl[1]);
			        } else if (ldapUrl[1].indexOf("\\") != -1) {
				        ldapUrl2 = removeDNBackslash(ldapUrl[1]);
			        } else {
				        ldapUrl2 = ldapUrl[1];
			        }

                if ((m_nCrlCheckOption == KCV_CHECK_FULL_CRL) || ((isCa == false) && (m_nCrlCheckOption == KCV_CHECK_USER_CRL_ONLY))) {
                    // http distribution point: download the CRL directly
                    if (ldapUrl[0].equals(ldapUrl2)) {
                        // A downloaded CRL is used directly and not written to the cache.
                        crls = new X509CRL[1];
                        URL url = new URL(ldapUrl[0]);
                        InputStream is = url.openStream();

                        CertificateFactory crlFactory = CertificateFactory.getInstance("X509", "Eldelor");
                        crls[0] = (X509CRL)crlFactory.generateCRL(is);
                    } else {
                        // Otherwise the cache-or-directory rule of the five-argument overload
                        // applies, with the cleaned DN naming the cache directory.
                        dirContext = findDirContext(ldapUrl[0]);

                     boolean localcrl = false;
                    if (isLocalSaveCRL) {
                        localcrl = isLocalCRL(baseDir, ldapUrl2);
                    }

                    if ((dirContext == null && localcrl == false) || (dirContext == null && baseDir == null)) {
                        dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN, password);
                        addDirContext(dirContext);
                    }

                    if ((dirContext == null && localcrl == false) || (dirContext == null && baseDir == null)) {
                        JCEUtil.setErrorcode("50031");
                        throw new ValidateException("(EldeLor) verifyCertificate3280's No directory server information.");
                    }

                    if (baseDir == null) {
                        crls = LDAPUtil.findCRLFromLDAP(dirContext, ldapUrl[1], isCa);
                    } else {
                        X509CRL storedCRL = null;
                        if (isLocalSaveCRL) {
                            storedCRL = (X509CRL) getLocalCRL(baseDir, ldapUrl2);
                        }
                        if (storedCRL == null) {
                            // local CRL을 읽어들일때 한 번 CRL이 valid검증을 하고 다시 검증할 이유 없음
                            if (dirContext == null) {

                                dirContext = LDAPUtil.createLDAP(ldapUrl[0], userLdapDN, password);
                                addDirContext(dirContext);
                            }

                            crls = LDAPUtil.findCRLFromLDAP(dirContext, ldapUrl[1], isCa);
                            int c = 0;

                            // check CRL Validate
                            if ((c < crls.length) && ((X509CRLObject) crls[c]).checkValidity(presentTime)) {
                                // save crl
                                if (isLocalSaveCRL) {
                                    // A fetched CRL is cached only when its first entry is valid
                                    // at presentTime.
                                    if (!setLocalCRL(baseDir + "/" + ldapUrl2, crls[c])) {
                                        throw new ValidateException("(EldeLor) verifyCertificate3280's CRL not store");
                                    }
                                }
                            }
                        } else {
                            // local CRL
                            crls = new X509CRL[1];
                            crls[0] = storedCRL;
                        }
                    }
                    }

                    for (int c = 0; c < crls.length; c++) {
                        if (((X509CRLObject) crls[c]).checkValidity(new Date()))
                            break;
                    }

                    // only the first CRL is checked
                    int j = 0;
                    if (j < crls.length) {
                        boolean isvalidateCrl = false;

                        if ( ((X509CRLObject) crls[j]).isIndirectCRL()) {
                            isvalidateCrl = subjectCert.getCRLDPcRLIssuer().equalsIgnoreCase(((X509CRLObject)crls[j]).getIssuerDN2().getName());
                        } else {
                            // A direct CRL must carry the same three authority key identifier
                            // elements as the certificate.
                            isvalidateCrl = checkValidateIssuerCrl(subjectCert.getAuthorityKeyId(), ((X509CRLObject)crls[j]).getAuthorityKeyIdentifier());
                        }

                        if (isvalidateCrl == false) {
                            JCEUtil.setErrorcode("300017");
                            throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : CRL issuer something wrong");
                        }

                        if( ( subjectCert.getCRLDPcRLIssuer() == null) && (!subjectCert.getIssuerDN2().getName().equalsIgnoreCase(((X509CRLObject)crls[j]).getIssuerDN2().getName())) ) {
                            JCEUtil.setErrorcode("300021");
                            throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : subjectCert isser DN different CRL issuer DN");
                        }

                        String[] CRLDPName = null;
                        String[] CertDPName = null;
                        if ((((X509CRLObject) crls[j]).getIssuingDistributionPointName()) != null) {
                            if (subjectCert.isCRLDPDistributionPointName()) {
                                CRLDPName = LDAPUtil.divisionFromLDAPUrl(((X509CRLObject) crls[j]).getIssuingDistributionPointName());

                                CertDPName = LDAPUtil.divisionFromLDAPUrl(subjectCert.getDistributionPoint());
                                if ((!CRLDPName[0].equalsIgnoreCase(CertDPName[0])) || (!CRLDPName[1].equalsIgnoreCase(CertDPName[1]))) {
                                    JCEUtil.setErrorcode("300022");
                                    throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : CRLIDP DistributionPointName 1 different IDP DistributionPointName");
                                }
                            } else {
                                CRLDPName = LDAPUtil.divisionFromLDAPUrl((((X509CRLObject)crls[j]).getIssuingDistributionPointName()));
                                String crlIssuer = subjectCert.getCRLDPcRLIssuer();
                                if (!CRLDPName[1].equalsIgnoreCase(crlIssuer)) {
                                    JCEUtil.setErrorcode("300022");
                                    throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : CRLIDP DistributionPointName 2 different IDP DistributionPointName");
                                }
    
                            }
    
                        }

                        // issuer must have the cRLSign key usage (bit 6)
                        if ((subjectCert.getExtensionCritial(X509Extension.keyUsage))) {
                            if (this.checkKeyUsage(issuerCert, 6) == false) {
                                JCEUtil.setErrorcode("300024");
                                throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : cRLSign Key usage error.");
                            }
                        }

                        if (m_nCrlCheckOption == KCV_CHECK_USER_CRL_ONLY) {
                            if (isCa == false) {
                                ((X509CRLObject)crls[j]).verify(issuerCert.getPublicKey(), "Eldelor");
                            }
                        } else if (m_nCrlCheckOption == KCV_CHECK_FULL_CRL) {
                            ((X509CRLObject)crls[j]).verify(issuerCert.getPublicKey(), "Eldelor");
                        }

                        if (m_nCrlCheckOption == KCV_CHECK_USER_CRL_ONLY) {
                            if (isCa == false) {
                            	X509CRLObject crl = (X509CRLObject) crls[j];
                                if ( crl.isRevoked(subjectCert) ) {
                                    X509CRLEntry entry = crl.getRevokedCertificate(subjectCert.getSerialNumber());
                                    Set set = entry.getNonCriticalExtensionOIDs();
                                    // reason stays -1 when the entry has no reasonCode.
                                    // getExtensionValue returns the DER OCTET STRING wrapping the
                                    // extension, so it is unwrapped once and the inner ENUMERATED
                                    // is read to get the code.
                                    int reason = -1;
                                    if ( set != null ) {
                                        // reasonCode extension
                                        byte[] reasonExt = entry.getExtensionValue(X509Extension.reasonCode.getId());
                                        if ( reasonExt != null ) {
                                            ASN1OctetString octs = (ASN1OctetString)ASN1Object.fromByteArray(reasonExt);
                                            ASN1InputStream dIn = new ASN1InputStream(octs.getOctets());
                                            CRLReason cRLReason = new CRLReason(DEREnumerated.getInstance((dIn).readObject()));
                                            reason = cRLReason.getValue().intValue();
                                        }
                                    }
                                    
                                    // A revoked entry with reason code 1 gives a message ending in
                                    // "revoked /1", followed by "/" and the revocation time as
                                    // yyyy-MM-dd HH:mm:ss.
                                    String message = new String("(EldeLor) verifyCertificate3280's 3280 Cert : This Certificate3280 is revoked /") + reason;
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    if(entry != null) {
                                        message = message + "/" + sdf.format(entry.getRevocationDate());
                                    }

                                    JCEUtil.setErrorcode("50010");
                                    throw new ValidateException(message);
                                }
                                
                                //IndirectCRL일때는 crlissuer가 존재 crlEntry가 null이면 안됨
                                if(subjectCert.getCRLDPcRLIssuer() != null) {
                                    X509CRLEntryObject crlEntry = null;
                                    crlEntry = (X509CRLEntryObject )((X509CRLObject) crls[j]).getRevokedCertificate(subjectCert.getSerialNumber());

                                    if(crlEntry != null) {
                                        if(!(subjectCert.getIssuerDN().getName()).equalsIgnoreCase(crlEntry.getcertificateIssuer())) {
                                            JCEUtil.setErrorcode("300025");
                                            throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : Cert's Issuer DN value and CRL Entry Extensions's certificateIssuer something wrong");
                                        }
                                    }
                                }
                            }
                        } else if (m_nCrlCheckOption == KCV_CHECK_FULL_CRL) {
                            // Under the full CRL level the revocation message carries no reason
                            // code or time.
                            if (((X509CRLObject) crls[j]).isRevoked(subjectCert)) {
                                JCEUtil.setErrorcode("50010");
                                throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : This Certificate3280 is revoked");
                            }
                            //IndirectCRL일때는 crlissuer가 존재 crlEntry가 null이면 안됨
                            if(subjectCert.getCRLDPcRLIssuer() != null) {
                                X509CRLEntryObject crlEntry = null;
                                crlEntry = (X509CRLEntryObject )((X509CRLObject) crls[j]).getRevokedCertificate(subjectCert.getSerialNumber());

                                if(crlEntry != null) {
                                    if(!(subjectCert.getIssuerDN().getName()).equalsIgnoreCase(crlEntry.getcertificateIssuer())) {
                                        JCEUtil.setErrorcode("300025");
                                        throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert : Cert's Issuer DN value and CRL Entry Extensions's certificateIssuer something wrong");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // certificate Signature check
            if (m_bPathValidationOp) {
                // Signature and issuer checks are both gated by m_bPathValidationOp; the validity
                // check below is not.
                subjectCert.verify(issuerCert.getPublicKey(), "Eldelor");
            }

            // check valid date
            subjectCert.checkValidity();

            // issuer name / key identifier check
            if (m_bPathValidationOp) {
                if (!superCA) {
                    if (!isCertIssuedbyIssuerCert(subjectCert, issuerCert)) {
                        JCEUtil.setErrorcode("50011");
                        throw new ValidateException("(EldeLor) verifyCertificate3280's : Subject 3280 Cert is not Issuer 3280 Cert Error!!! ");
                    }
                }
            }


                // Name Constraints check
                if(!superCA){
				// The self-signed root is not tested against name constraints; its own constraints
				// still feed the subtree sets below.
				checkPermittedDN(permittedSubtreesDN, subjectCert.getSubjectDN().getName());
				checkExcludedDN(excludedSubtreesDN, subjectCert.getSubjectDN().getName());
				if (subjectCert.getSANSubjectAltName() != null) {
					if (subjectCert.getSubjectAlternativeNamerfc822Name() != null) {
						checkPermittedrfc822Name(permittedSubtreesrfc822Name, subjectCert.getSubjectAlternativeNamerfc822Name());
						checkExcludedrfc822Name(excludedSubtreesrfc822Name, subjectCert.getSubjectAlternativeNamerfc822Name());

					} else if (subjectCert.getSubjectAlternativeNamedNSName() != null) {
						checkPermitteddNSName(permittedSubtreesdNSName, subjectCert.getSubjectAlternativeNamedNSName());
						checkExcludeddNSName(excludedSubtreesdNSName, subjectCert.getSubjectAlternativeNamedNSName());

					} else if (subjectCert.getSubjectAlternativeNameDN() != null) {
						checkPermittedDN(permittedSubtreesDN, subjectCert.getSubjectAlternativeNameDN());
						checkExcludedDN(excludedSubtreesDN, subjectCert.getSubjectAlternativeNameDN());
					}
				}
            }

			// Certificate Policy check
			if (!isCa) {
				if (subjectCert.getPolicy() == null) {
					JCEUtil.setErrorcode("20007");
					throw new ValidateException("(EldeLor) verifyCertificate3280's : Subject 3280 Cert's policy is null");
				}
				if ( this.checkCertificatePolicies3280(subjectCert) == false ) {
					JCEUtil.setErrorcode("50013");
					throw new ValidateException("(EldeLor) verifyCertificate3280's : Subject 3280 Cert's Mismatched certificate policy.");
				}
			}

			if (subjectCert.getPolicyMappings() != null) {
				// checkPolicyMappings
				for (int i = 0; i < subjectCert.getPolicyMappings().length; i++) {
					if (ANY_POLICY.equals(subjectCert.getPolicyMappings()[i]
							.toString())) {
						JCEUtil.setErrorcode("300026");
						throw new ValidateException("(EldeLor) verifyCertificate3280's : 3280 Cert's IssuerDomainPolicy && SubjectDomainPolicy is anyPolicy");
					}
				}
			}
			// Name Constraint adjust
			if (subjectCert.getNameConstraintPermittedSubtrees() != null) {
				// intersectDN keeps an empty permitted DN set empty, while the rfc822 and dNS
				// forms seed an empty set with the first constraint.
				switch (subjectCert.getSubjectAlternativeNameflag()) {
				case 2:
					permittedSubtreesrfc822Name = intersectrfc822Name(permittedSubtreesrfc822Name, subjectCert
							.getNameConstraintPermittedSubtrees());
					break;
				case 3:
					permittedSubtreesdNSName = intersectdNSName(permittedSubtreesdNSName,
							subjectCert.getNameConstraintPermittedSubtrees());
					break;
				case 5:
					permittedSubtreesDN = intersectDN(permittedSubtreesDN,
							subjectCert.getNameConstraintPermittedSubtrees());
					break;
				default:
					break;
				}
			}
			if (subjectCert.getNameConstraintsExcludedSubtrees() != null) {
				switch (subjectCert.getSubjectAlternativeNameflag()) {
				case 2:
					excludedSubtreesrfc822Name = unionrfc822Name(
							excludedSubtreesrfc822Name, subjectCert
									.getNameConstraintsExcludedSubtrees());
					break;
				case 3:
					excludedSubtreesdNSName = uniondNSName(
							excludedSubtreesdNSName, subjectCert
									.getNameConstraintsExcludedSubtrees());
					break;
				case 5:
					excludedSubtreesDN = unionDN(excludedSubtreesDN,
							subjectCert.getNameConstraintsExcludedSubtrees());
					break;
				default:
					break;
				}

			}

			// policy counters: a self-signed root does not decrement them
				if (!superCA) {
					if (explicitPolicy != 0)
						explicitPolicy--;
					if (policyMapping != 0)
						policyMapping--;
					if (inhibitAnyPolicy != 0)
						inhibitAnyPolicy--;

					if (subjectCert.isPolicyConstraintsRep()) {
						if (subjectCert.getPolicyConstraintsRep() < explicitPolicy)
							explicitPolicy = subjectCert
									.getPolicyConstraintsRep();
					}
				}

			// path length
			if (!superCA) {
				if (maxPathLenght > 0)
					maxPathLenght--;

				if (subjectCert.isBasicConstraintsPathLenghtConstraint()) {
					if (subjectCert
							.getBasicConstraintsPathLenghtConstraint() < maxPathLenght) {
						maxPathLenght = subjectCert
								.getBasicConstraintsPathLenghtConstraint();
					}
				}
			}

			// RFC 3280 - 4.2.1.3 Key Usage (CA: keyCertSign, bit 5)
			if (isCa) {
				if (!superCA	&& subjectCert.getExtensionCritial(X509Extension.keyUsage) == false) {
                    JCEUtil.setErrorcode("20007");
					throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 CA Cert's key usage is null");
				} else if (subjectCert.getExtensionCritial(X509Extension.keyUsage)) {
					if ( this.checkKeyUsage(subjectCert, 5) == false ) {
						JCEUtil.setErrorcode("300023");
						throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert CA's  Key usage's is not keyCertSign value");
					}
				}
			} else {
				// EndCertificate
				if (nCertUsage == KCE_ALLUSAGE_CERT) {

				} else {
					if (subjectCert.getKeyUsage() == null) {
						JCEUtil.setErrorcode("20007");
						throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert's Key usage field is null.");
					}

					if (!this.checkCertUsage(subjectCert, nCertUsage)) {
						JCEUtil.setErrorcode("50023");
						throw new ValidateException("(EldeLor) verifyCertificate3280's 3280 Cert's Key usage error.");
					}
				}
			}

			// CA 또는 EndCerificate
				if (!superCA) {
					if (explicitPolicy != 0) {
						explicitPolicy--;
					}
				}

		
			if (subjectCert.isPolicyConstraintsRep()) {
				if (subjectCert.getPolicyConstraintsRep() < explicitPolicy) {
					explicitPolicy = subjectCert
							.getPolicyConstraintsRep();
				}
			}

			return true;
		} catch (Exception e) {
            KCaseLogging.print(e);
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300032");
			}
			throw new ValidateException("(EldeLor) ValidateCert : verifyCertificate3280's process Error    " + e.toString());
		}
	}
	
	/**
	 * Returns the exact, case-sensitive DN match between the subject's issuer and the issuer's
	 * subject; the key identifier comparison only affects the log.
	 */
	private boolean isCertIssuedbyIssuerCert(X509CertificateObject subjectCert,
			X509CertificateObject issueCert) {
		boolean isIssuedCert = false;

		if (subjectCert.getIssuerDN().getName().equals(issueCert.getSubjectDN().getName())) 
            isIssuedCert = true;
		else 
            isIssuedCert = false;
		
		byte[] subjKeyID = issueCert.getSubjectKeyIdentifier();
		byte[] authKeyID = subjectCert.getAuthorityKeyIdentifier();
		
		// a key identifier mismatch is only logged
		if(!Arrays.areEqual(authKeyID, subjKeyID))	
	           KCaseLogging.println(
                    ">>DEBUG<< ValidateCert.isCertIssuedbyIssuer() : "
                            + "Issuer's SubjectKeyIdentifier is different from user's AuthorityKeyIdentifier "
                            + "\n"
                            + "user(" + subjectCert.getSubjectDN().getName()
                            + ") : AKI :"
                            + HexPrint.byteArrayToHexString(subjectCert.getAuthorityKeyIdentifier())
                            + "\n"
                            + "issuer(" + issueCert.getSubjectDN().getName()
                            + ") : SKI :"
                            + HexPrint.byteArrayToHexString(issueCert.getSubjectKeyIdentifier()));
		
		return isIssuedCert;
	}

	public void setCert3280DN(String certdn) {
		Cert3280DN = certdn;
	}

	public String getCert3280DN() {
		return Cert3280DN;
	}

	/**
	 * True only when baseDir is set and baseDir/certDN/cert.der exists as a file; the file is
	 * neither parsed nor date-checked, so getLocalCert may still return null for it.
	 */
	public boolean isLocalCert(String baseDir, String certDN) {
		try {
			if (baseDir == null)
				return false;
			// check base dir
			File certDir = new File(baseDir, certDN);
			if (!certDir.isDirectory()) {
				return false;
			}

			File certFile = new File(baseDir + "/" + certDN, "cert.der");
			if (certFile.isFile()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Copies the connection's body to outFile and returns the bytes written, counted from what was
	 * read rather than from the content length. The nested finally blocks close the file before
	 * the input stream, and both close even when copying fails.
	 */
	private int copyURLToFile(URLConnection inConnection, File outFile)
			throws IOException {
		int totalNumBytes = 0;
			// Establish connection to URL.
		InputStream in = new BufferedInputStream(inConnection.getInputStream());
		try {
				// Establish connection to local file.
				OutputStream out = new BufferedOutputStream(new FileOutputStream(
						outFile));
				try {
					totalNumBytes = copyStream(in, out, inConnection
							.getContentLength());
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		return totalNumBytes;
	}

	/**
	 * Copies the contents of the specified input stream to the specified output stream.
	 * 
	 */
	private int copyStream(InputStream in, OutputStream out, int totalNumBytes)
			throws IOException {
		// Reads up to 1000 bytes at a time until read returns -1; the third argument does not
		// limit or check the copy. Nothing is flushed here, and the caller's close flushes the
		// buffered stream.
		int numBytes = 0;
		int BUFFER_SIZE = 1000;
		byte[] buf = new byte[BUFFER_SIZE];

		int count;
		while ((count = in.read(buf)) != -1) {
			out.write(buf, 0, count);
			numBytes += count;
		}
		return numBytes;
	}

	/**
	 * Sets the shared static cacheDir to a CRL folder under a fixed cache path in the user's home
	 * directory, creating missing parents with mkdirs, and throws IOException when it cannot be
	 * created. The assert runs only when assertions are enabled.
	 */
	private void createCacheDir() throws IOException {
		// CRL cache directory: $USER_HOME/.kcaseApplet/cache/CRL
		StringBuffer cacheBaseName = new StringBuffer();
		cacheBaseName.append(System.getProperty("user.home")).append(
				File.separator).append(".kcaseApplet").append(File.separator)
				.append("cache");
		File cacheBaseDir = new File(cacheBaseName.toString());
		if (KCaseLogging.isEldelorDebug) {
			System.err.println("cacheBaseDir = " + cacheBaseDir.getAbsolutePath());
		}
		cacheDir = new File(cacheBaseDir, "CRL");
		if (KCaseLogging.isEldelorDebug) {
			System.err.println("cacheDir = " + cacheDir.getAbsolutePath());
		}
		if ((!cacheDir.isDirectory()) && (!cacheDir.mkdirs())) {
			throw new IOException("Cannot create directory " + cacheDir);
		}
		assert cacheBaseDir.isDirectory();
	}
}
