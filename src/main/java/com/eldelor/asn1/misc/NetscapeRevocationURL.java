/*
 * Copies an IA5 string's text as a revocation URL and labels it when printed.
 */
package com.eldelor.asn1.misc;

import org.bouncycastle.asn1.DERIA5String;

public class NetscapeRevocationURL extends DERIA5String
{
    public NetscapeRevocationURL(
        DERIA5String   str)
    {
        super(str.getString());
    }
    
    @Override
    public String toString()
    {
        return "NetscapeRevocationURL: " + this.getString();
    }
}
