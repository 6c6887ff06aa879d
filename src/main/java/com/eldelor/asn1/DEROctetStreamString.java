package com.eldelor.asn1;

import org.bouncycastle.asn1.DEROctetString;

import java.io.ByteArrayOutputStream;

/**
 * OCTET STRING of which only the header is encoded: its length bytes follow as a stream.
 * Encoded the ordinary way (inside a BC structure) it is an empty OCTET STRING.
 */
public class DEROctetStreamString extends DEROctetString
{
    private int length;

    public DEROctetStreamString(int length)
    {
        super(new byte[0]);
        this.length = length;
    }

    public int getLength()
    {
        return length;
    }

    /**
     * tag, the DER length of the parts plus streamLength, then the parts. Each part is a DER
     * encoding, the last one possibly a header that itself lacks the streamLength bytes.
     */
    public static byte[] getStreamEncoded(int tag, int streamLength, byte[]... parts)
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        int length = streamLength;
        for (int i = 0; i != parts.length; i++)
        {
            length += parts[i].length;
        }

        bOut.write(tag);
        if (length > 127)
        {
            int size = 1;
            while ((length >>> (8 * size)) != 0)
            {
                size++;
            }
            bOut.write(0x80 | size);
            for (int i = size - 1; i >= 0; i--)
            {
                bOut.write(length >>> (8 * i));
            }
        }
        else
        {
            bOut.write(length);
        }

        for (int i = 0; i != parts.length; i++)
        {
            bOut.write(parts[i], 0, parts[i].length);
        }
        return bOut.toByteArray();
    }
}
