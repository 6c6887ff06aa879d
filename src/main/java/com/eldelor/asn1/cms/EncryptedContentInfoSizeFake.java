/*
 * Writes only the head of an EncryptedContentInfo: the content type, the algorithm and a primitive
 * [0] header. Every length counts the encrypted bytes that the caller must stream right after,
 * exactly getLength() of them.
 */
package com.eldelor.asn1.cms;

import com.eldelor.asn1.DEROctetStreamString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * EncryptedContentInfo whose DER encoding stops before the bytes of the encrypted content;
 * the lengths count them.
 */
public class EncryptedContentInfoSizeFake extends EncryptedContentInfo
{
    public EncryptedContentInfoSizeFake(
            DERObjectIdentifier contentType,
            AlgorithmIdentifier contentEncryptionAlgorithm,
            DEROctetStreamString encryptedContent)
    {
        super(contentType, contentEncryptionAlgorithm, encryptedContent);
    }

    @Override
    public byte[] getDEREncoded()
    {
        // For 1000 streamed bytes the inner header is 80 82 03 E8, because 1000 needs two length
        // bytes.
        int length = ((DEROctetStreamString)getEncryptedContent()).getLength();

        // encryptedContent [0] IMPLICIT OCTET STRING
        return DEROctetStreamString.getStreamEncoded(DERTags.CONSTRUCTED | DERTags.SEQUENCE, length,
                getContentType().getDEREncoded(),
                getContentEncryptionAlgorithm().getDEREncoded(),
                DEROctetStreamString.getStreamEncoded(DERTags.TAGGED, length));
    }
}
