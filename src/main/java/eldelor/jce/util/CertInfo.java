/*
 * Mutable holder for seventeen fields: nine strings, four int indexes and four byte arrays. Every
 * field has a getter and a setter that store or return the value as is, with no checks and no
 * copying. toString builds a one-line summary and masks the secret fields.
 */
package eldelor.jce.util;

import java.util.Arrays;

public class CertInfo 
{
	private String bioManufacture;
	private String bioManufactureCode;
	
	
	/**
	 * mediaType and mediaLocation are free text; nothing here restricts them to a set of values.
	 */
	private String mediaType;
	private String mediaLocation;
	
	private String hsmDriver;			// hsm driver name
	private String hsmDriverHash;		// hsm driver hash
	private String bioDriverVersion;	// bio driver version
	private String pinNumber;
	/**
	 * The int indexes default to 0 when never set. toString prints that 0, so an unset index looks
	 * the same as index 0.
	 */
	private int bioChannelID;
	private int bioDivision;
	private int bioCertIndex;
	private int bioKmCertIndex;
	
	// cert info
	private byte[] derkmCert;
	/**
	 * These arrays are held by reference. The getters hand back the same array, so a caller that
	 * edits or zeroes a returned array changes this object too.
	 */
	private byte[] derSignCert;
	private byte[] derkmPri;
	private byte[] derSignPri;
	
	
	private String password;
	
	public String getHsmDriver()
	{
		return hsmDriver;
	}
	
	public int getBioKmCertIndex()
	{
		return bioKmCertIndex;
	}
	public void setBioKmCertIndex(int bioKmCertIndex)
	{
		this.bioKmCertIndex = bioKmCertIndex;
	}
	public String getBioManufactureCode()
	{
		return bioManufactureCode;
	}
	public void setBioManufactureCode(String bioManufactureCode)
	{
		this.bioManufactureCode = bioManufactureCode;
	}
	
	public void setHsmDriver(String hsmDriver)
	{
		this.hsmDriver = hsmDriver;
	}
	public String getHsmDriverHash()
	{
		return hsmDriverHash;
	}
	public void setHsmDriverHash(String hsmDriverHash)
	{
		this.hsmDriverHash = hsmDriverHash;
	}
	public String getBioManufacture()
	{
		return bioManufacture;
	}
	public void setBioManufacture(String bioManufacture)
	{
		this.bioManufacture = bioManufacture;
	}
	public String getBioDriverVersion()
	{
		return bioDriverVersion;
	}
	public void setBioDriverVersion(String bioDriverVersion)
	{
		this.bioDriverVersion = bioDriverVersion;
	}
	public String getPinNumber()
	{
		return pinNumber;
	}
	public void setPinNumber(String pinNumber)
	{
		this.pinNumber = pinNumber;
	}
	public int getBioChannelID()
	{
		return bioChannelID;
	}
	public void setBioChannelID(int bioChannelID)
	{
		this.bioChannelID = bioChannelID;
	}
	public int getBioDivision()
	{
		return bioDivision;
	}
	public void setBioDivision(int bioDivision)
	{
		this.bioDivision = bioDivision;
	}
	public int getBioCertIndex()
	{
		return bioCertIndex;
	}
	public void setBioCertIndex(int bioCertIndex)
	{
		this.bioCertIndex = bioCertIndex;
	}
	public byte[] getDerkmCert()
	{
		return derkmCert;
	}
	public void setDerkmCert(byte[] derkmCert)
	{
		this.derkmCert = derkmCert;
	}
	public byte[] getDerSignCert()
	{
		return derSignCert;
	}
	public void setDerSignCert(byte[] derSignCert)
	{
		this.derSignCert = derSignCert;
	}
	public byte[] getDerkmPri()
	{
		return derkmPri;
	}
	public void setDerkmPri(byte[] derkmPri)
	{
		this.derkmPri = derkmPri;
	}
	public byte[] getDerSignPri()
	{
		return derSignPri;
	}
	public void setDerSignPri(byte[] derSignPri)
	{
		this.derSignPri = derSignPri;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	public String getMediaType()
	{
		return mediaType;
	}
	public void setMediaType(String mediaType)
	{
		this.mediaType = mediaType;
	}
	public String getMediaLocation()
	{
		return mediaLocation;
	}
	public void setMediaLocation(String mediaLocation)
	{
		this.mediaLocation = mediaLocation;
	}
	
	
	/**
	 * String fields are joined by concatenation, so a null field prints "null" and an empty one
	 * prints nothing after its label. The masked fields also print "null" when unset, because the
	 * conditional yields a null String.
	 */
	@Override
	public String toString() {
		// Omits bioManufactureCode and bioKmCertIndex. Arrays.toString prints each certificate as a
		// list of signed values, and a null array as "null". The PIN, password and private keys
		// show only "****" when set.
		return "CertInfo [bioManufacture =" + bioManufacture + ", hsmDriver=" + hsmDriver + ", hsmDriverHash="
				+ hsmDriverHash + ", bioDriverVersion=" + bioDriverVersion + ", pinNumber=" + (pinNumber == null ? null : "****")
				+ ", bioChannelID=" + bioChannelID + ", bioDivision =" + bioDivision + ", bioCertIndex =" + bioCertIndex + ", derkmCert=" + Arrays.toString(derkmCert)
				+ ", derSignCert=" + Arrays.toString(derSignCert) + ", derkmPri=" + (derkmPri == null ? null : "****") + ", derSignPri=" + (derSignPri == null ? null : "****")
				+ ", password=" + (password == null ? null : "****") +", mediaType=" + mediaType +", mediaLocation=" + mediaLocation +"]";
	}

	
}
