/*
 * Holds a UTF8 real name and an optional list of attribute type and value pairs, read from and
 * written to a sequence. The constructor takes the name from element 0 and, if present, a nested
 * sequence of pairs from element 1. Any elements after index 1 are ignored. getUserInfos hands out
 * a copy of the pairs, and toASN1Object writes the name followed by the pairs as a DER sequence
 * when they exist.
 */
package com.eldelor.asn1.korea;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

import java.util.Enumeration;

public class IdentifyData extends ASN1Encodable
{

    DERUTF8String realName;
    AttributeTypeAndValue[] userInfo; // can be null

    public static IdentifyData getInstance(Object obj)
    {
        if (obj instanceof IdentifyData)
            return (IdentifyData)obj;
        else if (obj != null)
            return new IdentifyData(ASN1Sequence.getInstance(obj));

        return null;
    }

    public IdentifyData(ASN1Sequence seq)
    {
        // The first element must be a UTF8 string, and an empty sequence fails here.
        realName = DERUTF8String.getInstance(seq.getObjectAt(0));

        // 추가 필드가 있다면...
        if (seq.size() > 1)
        {
            ASN1Sequence asnseq = ASN1Sequence.getInstance(seq.getObjectAt(1));
            // The array is sized from the nested sequence so the loop fills every slot; with 3
            // pairs, idx runs 0, 1, 2.
            userInfo = new AttributeTypeAndValue[asnseq.size()];
            
            Enumeration enu = asnseq.getObjects();
            
            for(int idx = 0; enu.hasMoreElements(); idx++)
            {                
                DEREncodable deren = (DEREncodable)enu.nextElement();
                userInfo[idx] = AttributeTypeAndValue.getInstance(deren);
            }
        }
    }
    
    public DERUTF8String getRealName()
    {
        return realName;
    }
    
    public AttributeTypeAndValue[] getUserInfos()
    {
        // Returns null both when no second element was read and when it was an empty sequence, so
        // callers cannot tell these apart.
        if (userInfo==null || userInfo.length < 1)
            return null;
        
        // The copy stops callers from replacing slots in the stored array, though the pair objects
        // themselves are shared.
        AttributeTypeAndValue[] tmp = new AttributeTypeAndValue[userInfo.length];
        
        System.arraycopy(userInfo, 0, tmp, 0, userInfo.length);
        
        return tmp;
    }
    
    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        
        v.add(realName);
        
        // A parsed empty nested sequence leaves a zero-length array here, so an empty sequence is
        // still written.
        if(userInfo!=null)
        {
            v.add(new DERSequence(userInfo));
        }
        
        return new BERSequence(v);
    }
    
    
    

}
