/*
 * Tests PKCS11Manager and PKCS11Token against SoftHSM. Before each test, a driver list file is
 * written under SystemDrive naming two sections, one pointing to the SoftHSM module and one to a
 * module path that does not exist. The tests read the sections back and check that a file with
 * another header fails while no file gives no drivers. They also load a token initialised with
 * softhsm2-util and open a copied module that sees no token.
 */
package com.eldelor.pkcs11;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;

// Runs with the environment variables SystemDrive and SOFTHSM2_CONF and -Dos.version=10.0 (pom.xml).
public class PKCS11ManagerTest {

	private static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
	private File cnf;

	@Before
	public void writeConf() throws IOException
	{
		// PKCS11Manager reads this file, so each test starts from the two-driver content.
		cnf = new File(System.getenv("SystemDrive"), "WINDOWS/SysWOW64/npki_pkcs11.cnf");
		cnf.getParentFile().mkdirs();
		// Driver lists the section names in order; each section gives Info, which
		// getPkcs11InfoList returns, and Name, the module path.
		write(cnf, "[pkcs#11.driver]\nDriver=HSM MISSING\n\n[HSM]\nInfo=SoftHSM\nName=" + MODULE
				+ "\n\n[MISSING]\nInfo=Missing\nName=/nonexistent/pkcs11.so\n");
	}

	private static void write(File file, String text) throws IOException
	{
		Files.write(file.toPath(), text.getBytes());
	}

	// Points SOFTHSM2_CONF at a new empty token directory.
	private static File tokenDir() throws IOException
	{
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		conf.getParentFile().mkdirs();
		// A fresh temporary directory on each call, so tokens made by earlier tests are not seen.
		File tokens = Files.createTempDirectory(conf.getParentFile().toPath(), "tokens").toFile();
		write(conf, "directories.tokendir = " + tokens + "\n");
		return tokens;
	}

	@Test
	public void readsDriverSections() throws Exception
	{
		PKCS11Manager manager = new PKCS11Manager();
		assertEquals(2, manager.getPkcs11DriverSize());
		assertArrayEquals(new String[] {"SoftHSM", "Missing"}, manager.getPkcs11InfoList());
	}

	@Test
	public void otherHeaderFailsAndNoFileGivesNoDriver() throws Exception
	{
		write(cnf, "[other]\n");
		try {
			new PKCS11Manager();
			fail();
		} catch (PKCS11Exception e) {
		}
		// With the file gone, the manager reports zero drivers rather than failing.
		cnf.delete();
		assertEquals(0, new PKCS11Manager().getPkcs11DriverSize());
	}

	@Test
	public void loadsInitialisedTokenAndFailsOnMissingModule() throws Exception
	{
		tokenDir();
		// --free initialises the first free slot with label eldelor and both PINs; exit code 0
		// means a token now exists for the manager to load.
		Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "eldelor",
				"--so-pin", "123456", "--pin", "1234").redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start();
		assertEquals(0, init.waitFor());
		PKCS11Manager manager = new PKCS11Manager();
		// Given in lower case, while the section's Info is "SoftHSM".
		assertNotNull(manager.loadToken("softhsm"));
		try {
			// The Missing section names a module file that does not exist, so loading must throw
			// TokenLoadException.
			manager.loadToken("Missing");
			fail();
		} catch (TokenLoadException e) {
		}
	}

	@Test(expected = TokenOpenException.class)
	public void moduleWithoutTokenFailsToOpen() throws Exception
	{
		// A copy of the module is a second instance, which reads the new empty token directory.
		File copy = new File(tokenDir(), "module.so");
		Files.copy(new File(MODULE).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		new PKCS11Token(copy.getPath());
	}
}
