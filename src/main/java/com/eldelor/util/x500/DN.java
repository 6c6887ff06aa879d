/*
 * Renders and queries X.500 names given as BouncyCastle RDN arrays. getAltDN and getAltDN2 turn
 * the whole array into a comma-separated TYPE=value string in reverse RDN order; the second quotes
 * values holding special characters through getDNQuotation. getDNElement and getOuDNElement return
 * a single attribute value chosen by short code. The public methods report an unsupported
 * attribute type, or a code with no match, by throwing RuntimeException.
 */
package com.eldelor.util.x500;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class DN {

	/**
	 * Null attributes are skipped. Every other attribute must be C, O, OU, CN, E or DC; any other
	 * type throws with its type and value.
	 */
	public static String getAltDN(RDN[] rdn) {
		StringBuffer sb = new StringBuffer();
		String dnType = null;
		String dnValue = null;

		for(int i=0; i < rdn.length; i++) {
			AttributeTypeAndValue[] typeAndValue = rdn[i].getTypesAndValues();
			for(int j=0; j < typeAndValue.length; j++) {
				if(typeAndValue[j] != null) {
					if(typeAndValue[j].getType().equals(BCStyle.C)) {
						dnType = "C";
					}
					else if(typeAndValue[j].getType().equals(BCStyle.O)) {
						dnType = "O";
					}
					else if(typeAndValue[j].getType().equals(BCStyle.OU)) {
						dnType = "OU";
					}
					else if(typeAndValue[j].getType().equals(BCStyle.CN)) {
						dnType = "CN";
					}
					else if(typeAndValue[j].getType().equals(BCStyle.E)) {
						dnType = "E";
					}
					else if(typeAndValue[j].getType().equals(BCStyle.DC)) {
						dnType = "DC";	
					}
					else {
						throw new RuntimeException("(EldeLor) com.eldelor.util.x500.DN : getAltDN() : Unsupported Attribute type : type(" + typeAndValue[j].getType() + "), value(" + typeAndValue[j].getValue().toString() + ")");
					}
					dnValue = typeAndValue[j].getValue().toString();
					// Inserting each pair at the front, with a comma ahead of it, reverses the
					// order: RDNs C=c1, O=o1, CN=n1 build ",CN=n1,O=o1,C=c1".
					sb.insert(0, dnType + "=" + dnValue);
					sb.insert(0, ",");
				}
			}
		}
		// Removes the leading comma, giving "CN=n1,O=o1,C=c1". For an empty array the buffer is
		// empty, delete clamps to a no-op and "" is returned. A multi-valued RDN contributes each
		// value as its own comma-separated element.
		sb.delete(0,1);

		return sb.toString();
	}

	/**
	 * The code is compared case-insensitively while RDNs are scanned in order, and the first
	 * matching value is returned. A code outside c, o, ou, cn, e and dc never matches and ends in
	 * the not-found exception.
	 */
	public static String getDNElement(RDN[] rdn, String code) {
		for(int i=0; i < rdn.length; i++) {
			AttributeTypeAndValue[] typeAndValue = rdn[i].getTypesAndValues();
			for(int j=0; j < typeAndValue.length; j++) {
				if(typeAndValue[j] != null) {
					if(code.toLowerCase().equals("c") && typeAndValue[j].getType().equals(BCStyle.C)) {
						return typeAndValue[j].getValue().toString();
					}
					else if(code.toLowerCase().equals("o") && typeAndValue[j].getType().equals(BCStyle.O)) {
						return typeAndValue[j].getValue().toString();
					}
					else if(code.toLowerCase().equals("ou") && typeAndValue[j].getType().equals(BCStyle.OU)) {
						return typeAndValue[j].getValue().toString();
					}
					else if(code.toLowerCase().equals("cn") && typeAndValue[j].getType().equals(BCStyle.CN)) {
						return typeAndValue[j].getValue().toString();
					}
					else if(code.toLowerCase().equals("e") && typeAndValue[j].getType().equals(BCStyle.E)) {
						return typeAndValue[j].getValue().toString();
					}
					else if(code.toLowerCase().equals("dc") && typeAndValue[j].getType().equals(BCStyle.DC)) {
						return typeAndValue[j].getValue().toString();	
					}
				}
			}
		}
		throw new RuntimeException("(EldeLor) com.eldelor.util.x500.DN : getAltDN() : Unsupported Attribute type :not found code(" + code + ")");
	}

	public static String getOuDNElement(RDN[] rdn, String code) {
		// Only the last RDN is searched, so the array must be non-empty, since an index of -1
		// throws ArrayIndexOutOfBoundsException. For RDNs C, O, OU, the code "ou" finds the OU
		// value while "c" throws.
		int i = rdn.length-1;
		AttributeTypeAndValue[] typeAndValue = rdn[i].getTypesAndValues();
		for(int j=0; j < typeAndValue.length; j++) {
			if(typeAndValue[j] != null) {
				if(code.toLowerCase().equals("c") && typeAndValue[j].getType().equals(BCStyle.C)) {
					return typeAndValue[j].getValue().toString();
				}
				else if(code.toLowerCase().equals("o") && typeAndValue[j].getType().equals(BCStyle.O)) {
					return typeAndValue[j].getValue().toString();
				}
				else if(code.toLowerCase().equals("ou") && typeAndValue[j].getType().equals(BCStyle.OU)) {
					return typeAndValue[j].getValue().toString();
				}
				else if(code.toLowerCase().equals("cn") && typeAndValue[j].getType().equals(BCStyle.CN)) {
					return typeAndValue[j].getValue().toString();
				}
				else if(code.toLowerCase().equals("e") && typeAndValue[j].getType().equals(BCStyle.E)) {
					return typeAndValue[j].getValue().toString();
				}
				else if(code.toLowerCase().equals("dc") && typeAndValue[j].getType().equals(BCStyle.DC)) {
					return typeAndValue[j].getValue().toString();	
				}
			}
		}
		throw new RuntimeException("(EldeLor) com.eldelor.util.x500.DN : getAltDN() : Unsupported Attribute type :not found code(" + code + ")");
	}
	
	/**
	 * Same reverse-order rendering as getAltDN, except that DC is not accepted and throws.
	 */
	public static String getAltDN2(RDN[] rdn) {
		StringBuffer sb = new StringBuffer();
		String dnType = null;
		String dnValue = null;
		
		for(int i=0; i < rdn.length; i++) {
			AttributeTypeAndValue[] typeAndValue = rdn[i].getTypesAndValues();
			for(int j=0; j < typeAndValue.length; j++) {
				if(typeAndValue[j] != null) {
					if(typeAndValue[j].getType().equals(BCStyle.C)) {
						dnType = "C";
					}
					else if(typeAndValue[j].getType().equals(BCStyle.O)) {
						dnType = "O";
					}
					else if(typeAndValue[j].getType().equals(BCStyle.OU)) {
						dnType = "OU";
					}
					else if(typeAndValue[j].getType().equals(BCStyle.CN)) {
						dnType = "CN";
					}
					else if(typeAndValue[j].getType().equals(BCStyle.E)) {
						dnType = "E";
					}
					else {
						throw new RuntimeException("(EldeLor) com.eldelor.util.x500.DN : getAltDN() : Unsupported Attribute type : type(" + typeAndValue[j].getType() + "), value(" + typeAndValue[j].getValue().toString() + ")");
					}
					
					dnValue = typeAndValue[j].getValue().toString();
					
					// A value containing any of , < > " ; # or + is wrapped in double quotes with
					// its content unchanged, so a,b becomes "a,b".
					if(dnValue.indexOf(",") != -1 || dnValue.indexOf("<") != -1
					|| dnValue.indexOf(">") != -1 || dnValue.indexOf("\"") != -1
					|| dnValue.indexOf(";") != -1 || dnValue.indexOf("#") != -1
					|| dnValue.indexOf("+") != -1)
					{ 
						dnValue = getDNQuotation(dnValue);
					}
					sb.insert(0, dnType + "=" + dnValue);
					sb.insert(0, ",");
				}
			}
		}
		sb.delete(0,1);
		
		return sb.toString();
	}

	/**
	 * The second quote goes at input.length()+1, the end after the first insert: for "a+b", the
	 * buffer is four characters long after the first quote, so inserting at 4 closes it.
	 */
	private static String getDNQuotation (String input) {
		StringBuffer sbu = new StringBuffer();
		
		sbu.append(input);

		sbu.insert(0, "\"");
		sbu.insert(input.length()+1, "\"");

		return sbu.toString();
	}
}
