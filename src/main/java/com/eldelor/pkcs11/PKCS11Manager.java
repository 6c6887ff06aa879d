/*
 * Finds PKCS#11 drivers listed in a configuration file and opens a token for one of them. When the
 * class loads, a static block unpacks a bundled native library into a per-user directory and loads
 * it, printing failures rather than throwing them. The constructor parses the configuration into
 * PKCS11Driver records. getPkcs11InfoList exposes their Info values, and loadToken takes one of
 * those values back to build a PKCS11Token from the matching driver's Name. When the file is
 * absent, the list stays null and the count stays zero.
 */
package com.eldelor.pkcs11;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PKCS11Manager {

	private static final String pkcs11InfoName = "npki_pkcs11.cnf";
	/**
	 * Null unless the configuration file exists; entries are kept in the order their blocks appear
	 * in the file.
	 */
	private ArrayList<PKCS11Driver> pkcs11DriverList;
	/**
	 * Taken from the number of section names on the second line, not from the blocks read. Each
	 * loop pass adds one driver or throws, so after a successful parse the list size equals this
	 * count.
	 */
	private int pkcs11DriverCount;
	private static File temporaryDll;

	static
	{
		ZipInputStream inputStream = null;
		InputStream in = null;

		try {
			// The resource is read as a zip archive whose entry bytes form the library file.
			URL dlls = PKCS11Manager.class.getResource("/com/eldelor/pkcs11/wrapper/pkcs11wrapper");
			String fileName = "pkcs11wrapper"; // .dll
			in = dlls.openStream();
			inputStream = new ZipInputStream(in);

			if (temporaryDll == null) {
				StringBuffer deployPath = new StringBuffer();
				deployPath.append(System.getProperty("user.home") + File.separator);
				
				// os.version is parsed as a number; for example "6.1" is at least 6.0, so
				// AppData/LocalLow is added to the path.
				if(new Float(System.getProperty("os.version")).floatValue() >= 6.0) // over windows vista
				{
					deployPath.append("AppData" + File.separator + "LocalLow" + File.separator);
				}
				
				deployPath.append("eldelor");

				File deployFile = new File(deployPath.toString());

				if (!deployFile.exists())
					deployFile.mkdir();

				temporaryDll = new File(deployPath.toString() + File.separator + fileName + ".dll");

				// Extraction happens only when no file exists yet, so a file already at this path
				// is loaded as it is.
				if (!temporaryDll.isFile()) {

					temporaryDll.createNewFile();
					FileOutputStream outputStream = new FileOutputStream(temporaryDll);
					byte[] array = new byte[8192];
					int read = 0;
					ZipEntry ze;

					while ( ( ze = inputStream.getNextEntry( ) ) != null )
					{
						// Copies the current entry in chunks of up to 8192 bytes until read
						// reports no more data.
						while ( (read = inputStream.read( array ) ) > 0) {
							outputStream.write( array, 0, read );
						}
						inputStream.closeEntry( );
						outputStream.close( );
					}
				}

				// The file is removed when the JVM exits normally, so the next run extracts it
				// again.
				temporaryDll.deleteOnExit();
				// Any Throwable from loading, including UnsatisfiedLinkError, is printed and
				// swallowed, so class initialization still completes.
				try {
					System.load(temporaryDll.getPath());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
				try {
					in.close();
				} catch (Exception e) {
				}

			}

		}
	}
	
	public PKCS11Manager() throws IOException, PKCS11Exception 
	{
		
		// 프로세스의 비트값 구하기
		
		String sysDrive = System.getenv("SystemDrive");
		String sysBit = System.getProperty("sun.arch.data.model");
		
		String systemPath;
		// A 32-bit JVM reads the file from System32; any other data model, such as "64", reads it
		// from SysWOW64.
		if (sysBit.equals("32")) {
			systemPath = "System32";
		} else {
			systemPath = "SysWOW64";
		}
		
		String pkcs11ConfPath = sysDrive + File.separator + "WINDOWS" + File.separator + systemPath + File.separator + pkcs11InfoName;
		ArrayList<String> driverSection = new ArrayList<String>();
		
		File confFile = new File(pkcs11ConfPath);
		
		if(confFile.exists())
		{
			BufferedReader confReader = new BufferedReader(new FileReader(confFile));
			
			String readData = confReader.readLine(); //[pkcs#11.driver]
			
			// The header must match case-insensitively; an empty file or any other first line
			// closes the reader and throws.
			if(readData == null || !readData.equalsIgnoreCase("[pkcs#11.driver]"))
			{
				confReader.close();
				throw new PKCS11Exception("unsupported pkcs11 configuration file.");
			}
			
			readData = confReader.readLine();
			// Drops the first seven characters and trims; the remaining space-separated tokens are
			// the section names. For example "ABCDEF= d1 d2" gives "d1" and "d2", so the count is
			// 2.
			readData = readData.substring(7, readData.length()).trim();
			
			StringTokenizer stringTokenizer = new StringTokenizer(readData, " ");
			
			while (stringTokenizer.hasMoreTokens()) 
			{
				String pkcs11DriverName = stringTokenizer.nextToken();
				driverSection.add(pkcs11DriverName);
			}
			
			// The third line is read and discarded.
			readData = confReader.readLine();
			
			pkcs11DriverList = new ArrayList<PKCS11Driver>();
			pkcs11DriverCount = driverSection.size();
			
			for(int i=0; i<driverSection.size(); i++)
			{
				// Skips blank lines; the first non-blank line is taken as the block header and
				// consumed without being stored, so its text is never compared with the section
				// names.
				while(true)
				{					
					readData = confReader.readLine();
					// More section names than sections is a configuration error.
					if(readData == null)
					{
						confReader.close();
						throw new PKCS11Exception("unsupported pkcs11 configuration file.");
					}
					if(readData.length() <= 0)
						continue;
					break;
				}				
				
				PKCS11Driver tempPkcs11Info = new PKCS11Driver();
				
				// Following lines, up to a blank line or end of file, go to addInfo; end of file
				// ends the last block normally.
				while(true)
				{					
					readData = confReader.readLine();
					if(readData == null || readData.length() <= 0)
						break;
					
					tempPkcs11Info.addInfo(readData);
				}
				
				pkcs11DriverList.add(tempPkcs11Info);
			}
			confReader.close();
		}
	}
	
	/**
	 * One parsed configuration block; the outer class reads its fields directly.
	 */
	class PKCS11Driver 
	{
		private String id;
		private String info;
		private String name;
		private ArrayList<String> programs;
		private String signatureToken;
		
		/**
		 * Keys are matched by case-sensitive prefix and the value is the text after the first '='.
		 * A later line with the same key overwrites the earlier one, and any line without a known
		 * key becomes id, where the last one wins.
		 */
		public void addInfo(String data) {
			if(data.startsWith("Info="))
				info = data.substring(data.indexOf("=") + 1);
			else if(data.startsWith("Name="))
				name = data.substring(data.indexOf("=") + 1);
			else if(data.startsWith("Programs=")) {
				// The value is split on commas, StringTokenizer drops empty items, and a second
				// Programs line replaces the list.
				StringTokenizer stringTokenizer = new StringTokenizer(data.substring(data.indexOf("=") + 1), ",");
				programs = new ArrayList<String>();
				
				while (stringTokenizer.hasMoreTokens()) 
				{
					String program = stringTokenizer.nextToken();
					programs.add(program);
				}
			}
			else if(data.startsWith("SignatureToken="))
				signatureToken = data.substring(data.indexOf("=") + 1);
			else
				id = data;
		}
	}
	
	public int getPkcs11DriverSize() 
	{
		return pkcs11DriverCount;
	}
	
	/**
	 * Returns Info values in file order, or null rather than an empty array when there are no
	 * drivers; an entry is null if its block had no Info= line.
	 */
	public String[] getPkcs11InfoList()
	{
		if(pkcs11DriverCount <= 0)
			return null;
		
		String[] infoList = new String[pkcs11DriverCount];
			
		for(int i=0; i < infoList.length; i++)
			infoList[i] = pkcs11DriverList.get(i).info;
		
		return infoList;
		
	}
	
	/**
	 * Picks the first driver whose Info equals the argument ignoring case and builds the token
	 * from its Name; returns null when nothing matches or there are no drivers.
	 */
	public PKCS11Token loadToken(String pkcs11DriverInfo) throws IOException, TokenLoadException, TokenOpenException, TokenException
	{
		PKCS11Token pkcs11Token = null;
		
		for(int i=0; i < pkcs11DriverCount; i++)
		{
			PKCS11Driver pkcs11Driver = pkcs11DriverList.get(i);
			
			if(pkcs11Driver.info.equalsIgnoreCase(pkcs11DriverInfo))
			{
				pkcs11Token = new PKCS11Token(pkcs11Driver.name);
				break;
			}
		}
		
		return pkcs11Token;
	}
	
}
