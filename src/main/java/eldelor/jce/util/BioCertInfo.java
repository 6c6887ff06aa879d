/*
 * Mutable holder for four int values, each with a getter and setter that store and return it
 * unchanged; nothing validates them, and any field never set reads as 0.
 */
package eldelor.jce.util;

public class BioCertInfo 
{
	private int bioChannelID;
	private int bioDivision;
	private int bioCertIndex;
	private int ioKmCertIndex;

	public int getIoKmCertIndex()
	{
		return ioKmCertIndex;
	}
	public void setIoKmCertIndex(int ioKmCertIndex)
	{
		this.ioKmCertIndex = ioKmCertIndex;
	}
	public int getBioCertIndex()
	{
		return bioCertIndex;
	}
	public void setBioCertIndex(int bioCertIndex)
	{
		this.bioCertIndex = bioCertIndex;
	}
	public int getBioDivision()
	{
		return bioDivision;
	}
	public void setBioDivision(int bioDivision)
	{
		this.bioDivision = bioDivision;
	}
	public int getBioChannelID()
	{
		return bioChannelID;
	}
	public void setBioChannelID(int bioChannelID)
	{
		this.bioChannelID = bioChannelID;
	}

}
