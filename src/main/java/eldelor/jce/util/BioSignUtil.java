package eldelor.jce.util;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

/**
 * Input of the biometric token's RSA signature and its check.
 */
public class BioSignUtil
{
    /**
     * The token signs RSA blocks of a 2048-bit key.
     */
    private static final int BLOCK_LENGTH = 256;

    /**
     * DER DigestInfo of the md ("MD5", "SHA1", "SHA256") digest of data, as carried in a
     * PKCS#1 v1.5 RSA signature.
     */
    public static byte[] getMDInfo(byte[] data, String md)
        throws NoSuchProviderException, NoSuchAlgorithmException, IOException
    {
        ASN1ObjectIdentifier oid;
        if (md.equalsIgnoreCase("SHA1"))
        {
            oid = OIWObjectIdentifiers.idSHA1;
        }
        else if (md.equalsIgnoreCase("SHA256"))
        {
            oid = NISTObjectIdentifiers.id_sha256;
        }
        else if (md.equalsIgnoreCase("MD5"))
        {
            oid = PKCSObjectIdentifiers.md5;
        }
        else
        {
            throw new NoSuchAlgorithmException("(EldeLor) BioSignUtil : MD algorithm is not defined : " + md);
        }

        byte[] hash = MessageDigest.getInstance(md, "Eldelor").digest(data);
        return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), hash).getEncoded(ASN1Encodable.DER);
    }

    /**
     * The token's RSA operation is raw (its decryption returns the padded block), so it is given
     * the whole PKCS#1 v1.5 signature block: 00 01 FF..FF 00 DigestInfo.
     */
    public static byte[] getBioHashData(byte[] data, String md)
        throws NoSuchProviderException, NoSuchAlgorithmException, IOException
    {
        byte[] mdInfo = getMDInfo(data, md);
        byte[] block = new byte[BLOCK_LENGTH];

        block[1] = 0x01;
        Arrays.fill(block, 2, BLOCK_LENGTH - mdInfo.length - 1, (byte)0xFF);
        System.arraycopy(mdInfo, 0, block, BLOCK_LENGTH - mdInfo.length, mdInfo.length);

        return block;
    }
}
