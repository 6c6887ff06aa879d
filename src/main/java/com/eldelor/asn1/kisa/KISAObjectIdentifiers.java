/*
 * Constant object identifiers for the library's Korean algorithms; fields of an interface are
 * implicitly public, static and final. CMSStreamSeperate compares seedCBC and ariaCBC with the
 * content-encryption algorithm to choose SEED or ARIA.
 */
package com.eldelor.asn1.kisa;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface KISAObjectIdentifiers
{
	static final ASN1ObjectIdentifier kcdsa            = new ASN1ObjectIdentifier("1.2.410.200004.1.1");
	static final ASN1ObjectIdentifier seedCBC          = new ASN1ObjectIdentifier("1.2.410.200004.1.4");
	static final ASN1ObjectIdentifier kcdsaWithHAS160  = new ASN1ObjectIdentifier("1.2.410.200004.1.8");
	static final ASN1ObjectIdentifier kcdsaWithSHA1    = new ASN1ObjectIdentifier("1.2.410.200004.1.9");
	// pbeWithSHA1AndSEED-CBC
	static final ASN1ObjectIdentifier seedCBCWithSHA1  = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
	static final ASN1ObjectIdentifier kcdsa1           = new ASN1ObjectIdentifier("1.2.410.200004.1.21");
	// kcdsa256 and kcdsaWithSHA256: values of this library's own under 1.2.410.200004.1.
	static final ASN1ObjectIdentifier kcdsa256         = new ASN1ObjectIdentifier("1.2.410.200004.1.100.1");
	static final ASN1ObjectIdentifier kcdsaWithSHA256  = new ASN1ObjectIdentifier("1.2.410.200004.1.100.2");
	/**
	 * ariaCBC lies under a different arc from every other entry here, so it must be matched in
	 * full rather than by a shared prefix.
	 */
	static final ASN1ObjectIdentifier ariaCBC          = new ASN1ObjectIdentifier("1.2.410.200046.1.1.2");
	static final ASN1ObjectIdentifier id_randomNum     = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
}
