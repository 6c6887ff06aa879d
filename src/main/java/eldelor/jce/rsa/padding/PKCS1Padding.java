package eldelor.jce.rsa.padding;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.AsymmetricBlockCipher;

/**
 * this does your basic PKCS 1 v1.5 padding - whether or not you should be using this
 * depends on your application - see PKCS1 Version 2 for details.
 */
public class PKCS1Padding implements AsymmetricBlockCipher
{
    /* the type, random padding, type byte, plus extra padding byte */
    private static int HEADER_LENGTH = 10;
    /**
     * Set in init and used only for the random padding of type 2 blocks.
     */
    private SecureRandom random = null;

    private AsymmetricBlockCipher  engine;
    private boolean         forEncryption;
    private boolean         forPrivateKey;

    /**
     * Base contructor.
     *
     * @param cipher - cipher to be used as the basis of padding.
     */
    public PKCS1Padding(
            AsymmetricBlockCipher  cipher)
    {
        this.engine = cipher;
    }

    /**
     * return the underlying cipher for this padding step.
     *
     * @return the underlying cipher for this padding step.
     */
    public AsymmetricBlockCipher getUnderlyingCipher()
    {
        return engine;
    }

    /**
     * initialise the padded cipher.
     *
     * @param forEncryption
     *            if true the cipher is initialised for encryption, if false for decryption.
     * @param param
     *            the necessary RSA key parameters.
     */
    public void init(
            boolean             forEncryption,
            CipherParameters   param)
    {
        AsymmetricKeyParameter      kParam;

        // A ParametersWithRandom supplies its own SecureRandom. Any other parameter gets a new
        // SecureRandom.
        if(param instanceof ParametersWithRandom)
        {
            ParametersWithRandom rParam = (ParametersWithRandom)param;

            random = rParam.getRandom();
            kParam = (AsymmetricKeyParameter)rParam.getParameters();
        }
        else
        {
            this.random = new SecureRandom();
            kParam = (AsymmetricKeyParameter)param;
        }



        engine.init(forEncryption, kParam);

        // A private key makes encodedBlock use type 1 (0xFF fill). A public key makes it use type
        // 2 (random fill).
        this.forPrivateKey = kParam.isPrivate();
        this.forEncryption = forEncryption;
    }

    /**
     * return the input block size.
     *
     * @return the maximum size for an input block.
     */
    public int getInputBlockSize()
    {
        int  baseBlockSize = engine.getInputBlockSize();

        if (forEncryption)
        {
            // The header takes the type byte, at least eight padding bytes and the zero separator.
            // With a 128-byte engine input block, messages of up to 118 bytes fit.
            return baseBlockSize - HEADER_LENGTH;
        }
        else
        {
            return baseBlockSize;
        }
    }

    /**
     * return the maximum size for an output block that will be
     * produced by processBlock.
     *
     * @return the maximum size for an output block.
     */
    public int getOutputBlockSize()
    {
        int baseOutputBlockSize = engine.getOutputBlockSize();

        if (forEncryption)
        {
            return baseOutputBlockSize;
        }
        else
        {
            // Decrypted output is capped by the same header length.
            return baseOutputBlockSize - HEADER_LENGTH;
        }
    }

    /**
     * process the block using the engine provided.
     *
     * @param in   the input data
     * @param inOff the offset to start the processing
     * @param len   the number of bytes to be processed.
     * @return the resulting byte array of the encryption/decryption process.
     * @exception InvalidCipherTextException if data decrypts improperly.
     */
    public byte[] processBlock(
            byte[]  in,
            int     inOff,
            int     len)
            throws InvalidCipherTextException
    {
        if (forEncryption)
        {
            return encodedBlock(in, inOff, len);
        }
        else
        {
            return decodedBlock(in, inOff, len);
        }
    }

    /**
     * pads the message into a PKCS#1 block and processes it with the engine.
     */
    private byte[] encodedBlock(
            byte[]  in,
            int     inOff,
            int     inLen)
            throws InvalidCipherTextException
    {
        if (inLen > getInputBlockSize())
        {
            throw new InvalidCipherTextException("(EldeLor) PKCS1Padding' encoding error : input data too large");
        }

        // Layout: type byte, padding, 0x00, then the message right-aligned at the end. For a
        // 128-byte block and a 20-byte message, the padding is bytes 1..106, the zero is at 107
        // and the message is at 108..127.
        byte[]    block = new byte[engine.getInputBlockSize()];

        if (forPrivateKey)
        {
            block[0] = 0x01;                        // type code 1
            for (int i = 1; i != block.length - inLen - 1; i++)
            {
                block[i] = (byte)0xFF;
            }
        }
        else
        {
            block[0] = 0x02;                        // type code 2

            //
            // a host of numbers may generate 0 we need to ensure
            // that we get PS without it.
            //
            for (int i = 1; i < block.length - inLen - 1; i++)
            {
                // nextInt(254) + 1 gives 1..254 and never zero, so the first zero after the type
                // byte is always the separator.
                block[i] = (byte)(random.nextInt(254) + 1);
            }
        }

        block[block.length - inLen - 1] = 0x00;       // mark the end of the padding
        System.arraycopy(in, inOff, block, block.length - inLen, inLen);
        return engine.processBlock(block, 0, block.length);
    }

    /**
     * @exception InvalidCipherTextException if the decrypted block is not a valid PKCS#1 formatted block.
     */
    private byte[] decodedBlock(
            byte[] in, int inOff, int inLen)
            throws InvalidCipherTextException
    {
        byte[] block = engine.processBlock(in, inOff, inLen);

        // The decoded block must have at least the decrypt-mode output block size before its bytes
        // are read.
        if (block.length < getOutputBlockSize())
        {
            throw new InvalidCipherTextException("(EldeLor) PKCS1Padding' decoding error : block truncated");
        }

        // Both block types are accepted whatever the key kind.
        if (block[0] != 1 && block[0] != 2)
        {
            throw new InvalidCipherTextException("(EldeLor) PKCS1Padding' decoding error : unknow block type");
        }

        // find and extract the message block.

        int start;
        // Scans for the first zero byte. A zero before index 9 (fewer than eight padding bytes)
        // stops decoding with an exception, and so does a type 1 padding byte other than 0xFF.
        for (start = 1; start < block.length; start++)
        {
            if (block[start] == 0)
            {
                if (start < 9)
                {
                    throw new InvalidCipherTextException("(EldeLor) PKCS1Padding' decoding error : length of PS is less than 8 octets");
                }
                break;
            }
            if (block[0] == 1 && block[start] != (byte)0xFF)
            {
                throw new InvalidCipherTextException("(EldeLor) PKCS1Padding' decoding error : PS of block type 1 is not 0xFF octets");
            }
        }

        // If the loop ran out with no zero, start equals block.length.
        if (start >= block.length || block[start] != 0)
        {
            throw new InvalidCipherTextException("(EldeLor) PKCS1Padding' decoding error : EM has no '00' octet to seperate from M");
        }
        // Skips the separator. If the zero is the last byte, the result is empty.
        start++;

        byte[] result = new byte[block.length - start];

        System.arraycopy(block, start, result, 0, result.length);

        return result;
    }
}
