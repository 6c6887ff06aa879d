package com.eldelor.asn1.cms;

import com.eldelor.asn1.DEROctetStreamString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.cms.ContentInfo;

/**
 * ContentInfo whose DER encoding stops before the streamed bytes at the end of its content
 * (contentLength); the lengths count them.
 */
public class ContentInfoSizeFake extends ContentInfo
{
    private int contentLength;

    public ContentInfoSizeFake(
            ASN1ObjectIdentifier contentType,
            ASN1Encodable content,
            int contentLength)
    {
        super(contentType, content);
        this.contentLength = contentLength;
    }

    @Override
    public byte[] getDEREncoded()
    {
        // content [0] EXPLICIT
        return DEROctetStreamString.getStreamEncoded(DERTags.CONSTRUCTED | DERTags.SEQUENCE, contentLength,
                getContentType().getDEREncoded(),
                DEROctetStreamString.getStreamEncoded(DERTags.CONSTRUCTED | DERTags.TAGGED, contentLength,
                        ((ASN1Encodable)getContent()).getDEREncoded()));
    }
}
