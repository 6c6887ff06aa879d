/*
 * Parses a CMS EnvelopedData ContentInfo with Bouncy Castle's streaming parsers, so the encrypted
 * content never has to be held in memory. The constructor reads the structure in encoding order.
 * It keeps the recipient infos and the content-encryption algorithm, and copies the raw encrypted
 * bytes to the caller's temporary stream. decrykey must be called after that: it finds the
 * key-transport recipient that matches a certificate, RSA-decrypts the content key through the
 * Eldelor provider, and CBC-decrypts whatever the caller feeds back from that temporary copy.
 */
package com.eldelor.asn1;

import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import com.eldelor.util.x500.DN;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.cms.EnvelopedDataParser;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import eldelor.jce.provider.pkcs.PKCS7Exception;
import eldelor.jce.util.JCEUtil;

/**
 * Reads an EnvelopedData ContentInfo from a stream without holding its content: the encrypted
 * content is copied out as it is read, and decrykey decrypts such a copy for one recipient.
 */
public class CMSStreamSeperate
{
    /**
     * Kept as a materialised set because the stream parser is sequential: once the encrypted
     * content has been read, the recipient infos can no longer be reached through the stream.
     */
    private ASN1Set recipientInfos;
    private AlgorithmIdentifier contentEncryptionAlgorithm;
    /**
     * Both stay null until decrykey decrypts the content key. secretKey is set before the content
     * is decrypted, so it can be non-null even when decrykey fails later on.
     */
    private SecretKey secretKey;
    private IvParameterSpec iv;

    /**
     * @param in the EnvelopedData ContentInfo (DER or BER)
     * @param tmpOut receives the encrypted content
     */
    public CMSStreamSeperate(InputStream in, OutputStream tmpOut) throws PKCS7Exception
    {
        try
        {
            // A top-level object that is not a SEQUENCE fails this cast with a ClassCastException,
            // which the generic catch below turns into a parsing PKCS7Exception.
            ContentInfoParser contentInfo = new ContentInfoParser((ASN1SequenceParser)new ASN1StreamParser(in).readObject());
            if (!contentInfo.getContentType().equals(CMSObjectIdentifiers.envelopedData))
            {
                throw new PKCS7Exception("(EldeLor) CMSStreamSeperate : not an envelopedData, " + contentInfo.getContentType());
            }
            EnvelopedDataParser envelopedData = new EnvelopedDataParser((ASN1SequenceParser)contentInfo.getContent(DERTags.SEQUENCE));
            // The recipient infos must be read out here, before the encrypted content info is
            // requested, because each parser call consumes the stream in encoding order.
            recipientInfos = ASN1Set.getInstance(envelopedData.getRecipientInfos().getDERObject());

            EncryptedContentInfoParser encryptedContentInfo = envelopedData.getEncryptedContentInfo();
            contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
            // Reading through the octet stream lets the copy below get the content whether it was
            // encoded as one definite-length OCTET STRING or as constructed segments.
            ASN1OctetStringParser encryptedContent = (ASN1OctetStringParser)encryptedContentInfo.getEncryptedContent(DERTags.OCTET_STRING);
            // With a null cipher, copy writes the bytes unchanged; tmpOut is flushed but left
            // open.
            copy(encryptedContent.getOctetStream(), tmpOut, null);
        }
        catch (PKCS7Exception e)
        {
            // Rethrown as it is, so that the not-envelopedData message is not wrapped a second
            // time.
            throw e;
        }
        catch (Exception e)
        {
            throw new PKCS7Exception("(EldeLor) CMSStreamSeperate : envelopedData parsing error " + e.toString());
        }
    }

    /**
     * Decrypts the content-encryption key for the recipient certificate, then the encrypted
     * content read from tmpIn into out.
     */
    public void decrykey(X509Certificate certificate, PrivateKey privateKey, InputStream tmpIn, OutputStream out)
        throws PKCS7Exception, IOException
    {
        // The loop stops at the first match. Tagged entries are RecipientInfo choices other than
        // key transport, so they are skipped.
        KeyTransRecipientInfo recipient = null;
        Enumeration en = recipientInfos.getObjects();
        while (recipient == null && en.hasMoreElements())
        {
            RecipientInfo info = RecipientInfo.getInstance(en.nextElement());
            if (info.isTagged())
            {
                continue;
            }
            KeyTransRecipientInfo keyTrans = (KeyTransRecipientInfo)info.getInfo();
            IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(keyTrans.getRecipientIdentifier().getId());
            // Both the serial number and the issuer must match. The certificate's issuer name is
            // compared, ignoring case, with the string that DN.getAltDN builds from the encoded
            // RDNs.
            if (certificate.getSerialNumber().equals(issuerAndSerial.getSerialNumber().getValue())
                && certificate.getIssuerDN().getName().equalsIgnoreCase(DN.getAltDN(issuerAndSerial.getName().getRDNs())))
            {
                recipient = keyTrans;
            }
        }
        // Reached when nothing matched, including when the recipient set is empty.
        if (recipient == null)
        {
            throw new PKCS7Exception("(EldeLor) CMSStreamSeperate : decrykey : Invalid Recepient");
        }

        // The chosen name serves both as the secret key's algorithm and as the start of the
        // transformation below; for example, SEED gives SEED/CBC/PKCS5Padding.
        ASN1ObjectIdentifier algOid = contentEncryptionAlgorithm.getAlgorithm();
        String algo;
        if (algOid.equals(OIWObjectIdentifiers.desCBC))
        {
            algo = "DES";
        }
        else if (algOid.equals(KISAObjectIdentifiers.seedCBC))
        {
            algo = "SEED";
        }
        else if (algOid.equals(PKCSObjectIdentifiers.des_EDE3_CBC))
        {
            algo = "DESEDE";
        }
        else if (algOid.equals(KISAObjectIdentifiers.ariaCBC))
        {
            algo = "ARIA";
        }
        else
        {
            JCEUtil.setErrorcode("60004");
            throw new PKCS7Exception("(EldeLor) CMSStreamSeperate : CipherAlgorithm is not exist " + algOid);
        }

        try
        {
            // A missing provider, a bad key or bad padding all raise GeneralSecurityExceptions,
            // which the catch below wraps.
            Cipher rsa = Cipher.getInstance("RSA", "Eldelor");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            secretKey = new SecretKeySpec(rsa.doFinal(recipient.getEncryptedKey().getOctets()), algo);
            iv = new IvParameterSpec(ASN1OctetString.getInstance(contentEncryptionAlgorithm.getParameters()).getOctets());

            Cipher cipher = Cipher.getInstance(algo + "/CBC/PKCS5Padding", "Eldelor");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            copy(tmpIn, out, cipher);
            // doFinal returns the last block with the PKCS#5 padding removed; a wrong key commonly
            // shows up here as a BadPaddingException.
            out.write(cipher.doFinal());
            out.flush();
        }
        catch (GeneralSecurityException e)
        {
            throw new PKCS7Exception("(EldeLor) CMSStreamSeperate : decrykey : " + e.toString());
        }
    }

    public SecretKey getSecretKey()
    {
        return secretKey;
    }

    public IvParameterSpec getSecretIv()
    {
        return iv;
    }

    /**
     * Copies in to out in 2048-byte reads, passing them through cipher.update when a cipher is
     * given. update returns null while the input is too short for a whole block, so nothing is
     * written for that read. Neither stream is closed, and the cipher's final block is left to the
     * caller.
     */
    private static void copy(InputStream in, OutputStream out, Cipher cipher) throws IOException
    {
        byte[] buffer = new byte[2048];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1)
        {
            if (cipher == null)
            {
                out.write(buffer, 0, bytesRead);
            }
            else
            {
                byte[] part = cipher.update(buffer, 0, bytesRead);
                if (part != null)
                {
                    out.write(part);
                }
            }
        }
        out.flush();
    }
}
