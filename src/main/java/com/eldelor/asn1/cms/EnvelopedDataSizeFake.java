/*
 * Writes the head of an EnvelopedData: the version and recipient infos in full, then the shortened
 * encrypted content info, under a SEQUENCE length that also counts the streamed content.
 */
package com.eldelor.asn1.cms;

import com.eldelor.asn1.DEROctetStreamString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * EnvelopedData whose DER encoding stops before the bytes of the encrypted content;
 * the lengths count them (contentLength).
 */
public class EnvelopedDataSizeFake extends EnvelopedData
{
    /**
     * Must equal the stream length held by the encrypted content info, or the outer and inner
     * lengths disagree.
     */
    private int contentLength;

    public EnvelopedDataSizeFake(
            OriginatorInfo originatorInfo,
            ASN1Set recipientInfos,
            EncryptedContentInfoSizeFake encryptedContentInfo,
            ASN1Set unprotectedAttrs,
            int contentLength)
    {
        super(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttrs);
        this.contentLength = contentLength;
    }

    @Override
    public byte[] getDEREncoded()
    {
        // getEncryptedContentInfo yields the SizeFake given to the constructor, so its own
        // shortened encoding is used here.
        return DEROctetStreamString.getStreamEncoded(DERTags.CONSTRUCTED | DERTags.SEQUENCE, contentLength,
                getVersion().getDEREncoded(),
                getRecipientInfos().getDEREncoded(),
                getEncryptedContentInfo().getDEREncoded());
    }
}
