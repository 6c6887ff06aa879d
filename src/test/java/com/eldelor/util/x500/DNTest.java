/*
 * Checks the DN helpers on RDN arrays parsed by Bouncy Castle's X500Name. getAltDN and getAltDN2
 * both write the RDNs in reverse order; getAltDN2 also quotes special values and refuses DC.
 * Lookups by type ignore case. Attribute types outside the supported set make conversion throw.
 */
package com.eldelor.util.x500;

import static org.junit.Assert.*;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

public class DNTest
{
    /**
     * X500Name keeps the RDNs in written order, so the first pair of the string is index 0 and the
     * reversed output starts with the last one.
     */
    private static RDN[] rdns(String name)
    {
        return new X500Name(name).getRDNs();
    }

    @Test
    public void altDNReversesTheOrder()
    {
        RDN[] rdn = rdns("C=KR,O=yessign,OU=personal4IB,OU=KFB,CN=Hong(Gil)0001");
        assertEquals("CN=Hong(Gil)0001,OU=KFB,OU=personal4IB,O=yessign,C=KR", DN.getAltDN(rdn));
        assertEquals("CN=Hong(Gil)0001,OU=KFB,OU=personal4IB,O=yessign,C=KR", DN.getAltDN2(rdn));
        assertEquals("DC=com,CN=a", DN.getAltDN(rdns("CN=a,DC=com")));
        // getAltDN also reverses the pairs inside a multi-valued RDN: [C=KR],[CN=a+OU=b] becomes
        // "OU=b,CN=a" followed by "C=KR".
        assertEquals("OU=b,CN=a,C=KR", DN.getAltDN(rdns("C=KR,CN=a+OU=b")));
        // getAltDN2 keeps the pair order within an RDN: [CN=a],[C=KR+OU=b] reverses to "C=KR,OU=b"
        // and then "CN=a".
        assertEquals("C=KR,OU=b,CN=a", DN.getAltDN2(rdns("CN=a,C=KR+OU=b")));
    }

    @Test
    public void altDN2QuotesSpecialValuesAndRefusesDC()
    {
        // The escaped comma in the parsed value comes out as a value wrapped in double quotes.
        assertEquals("CN=\"Hong, Gil\",C=KR", DN.getAltDN2(rdns("C=KR,CN=Hong\\, Gil")));
        try
        {
            DN.getAltDN2(rdns("CN=a,DC=com"));
            fail();
        }
        catch (RuntimeException expected) {}
    }

    @Test
    public void elementsAreFoundByType()
    {
        RDN[] rdn = rdns("C=KR,O=yessign,OU=first,OU=last,CN=Hong");
        assertEquals("yessign", DN.getDNElement(rdn, "O"));
        // With two OU values, getDNElement returns the first one it meets in RDN order.
        assertEquals("first", DN.getDNElement(rdn, "ou"));
        assertEquals("Hong", DN.getOuDNElement(rdn, "cn"));
        // the second pair of a multi-valued RDN
        assertEquals("b", DN.getDNElement(rdns("C=KR,CN=a+OU=b"), "ou"));
        // getOuDNElement accepts OU here because there is only one, even inside a multi-valued
        // RDN.
        assertEquals("b", DN.getOuDNElement(rdns("C=KR,CN=a+OU=b"), "ou"));
        try
        {
            // Two OU values make getOuDNElement throw instead of picking one.
            DN.getOuDNElement(rdn, "ou");
            fail();
        }
        catch (RuntimeException expected) {}
    }

    @Test
    public void unsupportedTypeIsRefused()
    {
        try
        {
            // L is not among the supported attribute types, so the conversion throws, and the
            // message must name the problem.
            DN.getAltDN(rdns("C=KR,L=Seoul,CN=a"));
            fail();
        }
        catch (RuntimeException expected)
        {
            assertTrue(expected.getMessage().contains("Unsupported Attribute type"));
        }
    }
}
