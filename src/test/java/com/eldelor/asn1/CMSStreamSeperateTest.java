/*
 * Checks that the CMSStreamSeperate constructor throws PKCS7Exception when its input stream holds
 * a DER ContentInfo of type signedData whose content is an empty SET.
 */
package com.eldelor.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.Test;

import eldelor.jce.provider.pkcs.PKCS7Exception;

public class CMSStreamSeperateTest
{
    @Test(expected = PKCS7Exception.class)
    public void otherContentTypeIsRejected() throws Exception
    {
        byte[] signedData = new ContentInfo(CMSObjectIdentifiers.signedData, new DERSet()).getDEREncoded();
        new CMSStreamSeperate(new ByteArrayInputStream(signedData), new ByteArrayOutputStream());
    }
}
