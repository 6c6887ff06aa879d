/*
 * Stores bag attributes by OID in a Hashtable and records each OID's first insertion in a Vector,
 * so keys enumerate in first-set order.
 */
package eldelor.jce.provider;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;

/**
 * PKCS#12 bag attributes of a key, kept in the order they were first set.
 */
public class PKCS12BagAttributeCarrierImpl implements PKCS12BagAttributeCarrier
{
	private Hashtable attributes = new Hashtable();
	private Vector ordering = new Vector();

	public void setBagAttribute(DERObjectIdentifier oid, DEREncodable attribute)
	{
		// put returns the old value, so setting an OID again replaces its attribute but keeps its
		// place in the ordering.
		if (attributes.put(oid, attribute) == null)
		{
			ordering.addElement(oid);
		}
	}

	public DEREncodable getBagAttribute(DERObjectIdentifier oid)
	{
		return (DEREncodable)attributes.get(oid);
	}

	public Enumeration getBagAttributeKeys()
	{
		return ordering.elements();
	}
}
