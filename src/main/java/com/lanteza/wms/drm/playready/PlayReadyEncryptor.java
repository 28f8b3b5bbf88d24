/*
 * Encrypts and decrypts media chunks with a content key taken from PlayReadyKeyInfo, in either
 * counter mode or CBC mode as chosen by the key's algorithm id. The order of calls is init or
 * initDecrypt first, which builds the key and cipher, then startEncrypt or startDecrypt for each
 * IV, then any number of chunk calls. The chunk calls share counterBlock, keystream, blockCounter
 * and keystreamOffset, so consecutive chunks continue one keystream until the next start call. In
 * counter mode the cipher acts as a plain block function: each update turns the 16-byte counter
 * block into 16 keystream bytes, which are XORed with the data. The CBC paths re-init the cipher
 * with the current IV on every chunk and leave any trailing partial block in the clear.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Performs AES CTR / AES CBC encryption and decryption for PlayReady content.
 */
public class PlayReadyEncryptor
{
    /**
     * Static, so it is shared by all instances: provider registration runs once per JVM, and the
     * flag is cleared even when registration throws, so a failure is never retried.
     */
    public static boolean initProvider = true;
    /**
     * Length of the IV that counterBytes makes for counter mode; it fills bytes 0-7 of
     * counterBlock.
     */
    public final static int CTR_IVSIZESMALL = 8;    // AES CTR
    /**
     * Length of the IV that counterBytes makes for CBC mode.
     */
    public final static int CTR_IVSIZELARGE = 16;

    private SecretKeySpec key = null;
    private Cipher cipher = null;
    private com.lanteza.wms.drm.playready.PlayReadyKeyInfo keyInfo = null;

    // encryption iv counter, seeded with a random number in init
    private long ivCounter = 0;
    /**
     * Index of the next counter block. Start calls reset it to 0, and each keystream block
     * generated adds one.
     */
    private int blockCounter = 0;
    /**
     * IV set by the last start call. CBC paths reuse it for every chunk until the next start call,
     * and counter mode copies its first 8 bytes into counterBlock.
     */
    private byte iv[] = null;

    private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
    /**
     * Number of keystream bytes used per counter value. counterBlock and keystream stay 16 bytes
     * whatever this is set to.
     */
    private int blockSize = 16;                        // keystream block size
    /**
     * Layout is the IV in bytes 0-7 and the big-endian block counter in bytes 12-15. Nothing
     * writes bytes 8-11, so they keep their initial zeros.
     */
    private byte[] counterBlock = new byte[16];
    /**
     * Holds the most recent encrypted counter block. Because it is kept between calls,
     * encryptChunkCTRChunk can resume partway through a block.
     */
    private byte[] keystream = new byte[16];
    /**
     * Only encryptChunkCTRChunk reads and advances this; the block-wise paths always start at
     * keystream byte 0.
     */
    private int keystreamOffset = 0;        // bytes processed since the last startEncrypt

    /**
     * Runs the provider registration at most once per JVM and logs any failure instead of
     * throwing, so init can continue.
     */
    private final void ensureProvider()
    {
        if (initProvider)
        {
            try
            {
                SystemUtils.addBouncyCastleSecurityProvider();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.startsWith(27 * 47, "") + e.toString());
            }
            initProvider = false;
        }
    }

    /**
     * Unlike init, this does not seed ivCounter, because decryption takes its IVs from
     * startDecrypt. Failures are logged rather than thrown, so cipher can be left null or
     * unchanged, and later chunk calls then fail inside their own catch blocks.
     */
    public void initDecrypt(PlayReadyKeyInfo keyInfo)
    {
        this.keyInfo = keyInfo;
        this.algorithmId = keyInfo.getAlgorithmId();

        ensureProvider();

        byte[] key2 = keyInfo.getContentKey();
        this.key = new SecretKeySpec(key2, FileChunk.startsWith(625 / 96, ""));

        try
        {
            switch (this.algorithmId)
            {
                case PlayReadyKeyInfo.ALGORITHMID_CTR: // AES CTR
                    this.cipher = Cipher.getInstance(FileChunk.startsWith(50 + 33, ""), "");
                    // Counter mode decrypts by generating the same keystream and XORing it again,
                    // so the cipher only ever encrypts counter blocks.
                    this.cipher.init(Cipher.ENCRYPT_MODE, this.key);    // always decrypt as ENCRYPT_MODE for CTR version
                    break;
                // The CBC cipher is created here but not initialised, since cbcEncryptToNew and
                // cbcCipherInPlace init it with the current IV on every chunk.
                case PlayReadyKeyInfo.ALGORITHMID_CBC: // AES CBC
                    this.cipher = Cipher.getInstance(FileChunk.startsWith(46 + 43, ""), "");
                    break;
                default:
                    WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", -47 - 26) + this.algorithmId);
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", -17 - -30) + e.toString());
        }
    }

    /**
     * Sets up encryption. Besides building the key and cipher as initDecrypt does, it seeds
     * ivCounter from 8 random bytes, so separate encryptors start their IV sequences at unrelated
     * points.
     */
    public void init(PlayReadyKeyInfo keyInfo)
    {
        this.keyInfo = keyInfo;
        this.algorithmId = keyInfo.getAlgorithmId();

        ensureProvider();

        // generate random iv counter
        Random rand = new SecureRandom();
        byte[] firstIVData = new byte[8];
        rand.nextBytes(firstIVData);
        // The 8 random bytes become the starting counter, and startEncrypt turns each counter
        // value into one IV.
        ivCounter = BufferUtils.byteArrayToLong(firstIVData);

        byte[] key2 = keyInfo.getContentKey();
        this.key = new SecretKeySpec(key2, Base64.regionMatches("", 35 * 61));

        try
        {
            switch (this.algorithmId)
            {
                case PlayReadyKeyInfo.ALGORITHMID_CTR: // AES CTR
                    this.cipher = Cipher.getInstance(Base64.regionMatches("", 95 + 13), "");
                    this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
                    break;
                case PlayReadyKeyInfo.ALGORITHMID_CBC: // AES CBC
                    this.cipher = Cipher.getInstance(FileChunk.startsWith(35 * 19, ""), "");
                    break;
                default:
                    WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.startsWith(39 * 51, "") + this.algorithmId);
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.startsWith(55 * 31, "") + e.toString());
        }
    }

    /**
     * Converts a counter value into an IV with BufferUtils.longToByteArray. Counter mode gets 8
     * bytes; CBC gets 16 bytes holding the same value twice, in bytes 0-7 and 8-15. Any other
     * algorithm id returns null.
     */
    private final byte[] counterBytes(long cnt)
    {
        byte[] ivBytes = null;
        switch (this.algorithmId)
        {
            case PlayReadyKeyInfo.ALGORITHMID_CTR:
                ivBytes = new byte[CTR_IVSIZESMALL];
                BufferUtils.longToByteArray(cnt, ivBytes, 0, 8);
                break;
            case PlayReadyKeyInfo.ALGORITHMID_CBC:
                ivBytes = new byte[CTR_IVSIZELARGE];
                BufferUtils.longToByteArray(cnt, ivBytes, 0, 8);
                BufferUtils.longToByteArray(cnt, ivBytes, 8, 8);
                break;
            default:
                break;
        }
        return ivBytes;
    }

    /**
     * Derives the IV from the current ivCounter and then increments it, so a counter seeded as N
     * gives IVs from N, N+1, and so on, wrapping like any Java long. It needs a known algorithm
     * id, because a null IV from counterBytes makes the array copy throw.
     */
    public byte[] startEncrypt()
    {
        iv = counterBytes(ivCounter);
        // copy the CTR IV (8 byte) to the prefix of the counter block
        System.arraycopy(iv, 0, counterBlock, 0, 8);
        ivCounter++;

        // initialise counter
        this.blockCounter = 0;

        this.keystreamOffset = 0;

        return iv;
    }

    /**
     * Uses an IV supplied by the caller, which must be at least 8 bytes, and leaves ivCounter
     * untouched. The same array is returned.
     */
    public byte[] startEncrypt(byte[] ivClear)
    {
        this.iv = ivClear;
        // copy the CTR IV (8 byte) to the prefix of the counter block
        System.arraycopy(this.iv, 0, counterBlock, 0, 8);

        // initialise counter
        this.blockCounter = 0;

        this.keystreamOffset = 0;

        return ivClear;

    }

    /**
     * Only the IV and blockCounter are reset here. keystreamOffset is left alone because the
     * decrypt paths never read it.
     */
    public void startDecrypt(byte[] ivOriginal)
    {
        this.iv = ivOriginal;
        // copy the CTR IV (8 byte) to the prefix of the counter block
        System.arraycopy(ivOriginal, 0, counterBlock, 0, 8);

        // initialise counter
        this.blockCounter = 0;
    }

    /**
     * Does nothing; the cipher, IV and counters keep their values until the next start call.
     */
    public void stopEncrypt()
    {

    }

    public void stopDecrypt()
    {
    }

    /**
     * Copies the whole input first, so the bytes that are not encrypted stay as plaintext in the
     * output. On failure it logs and returns null.
     */
    private final byte[] cbcEncryptToNew(byte[] chunkArray, int offset, int nBytesRead)
    {
        byte encPlainBlock[] = new byte[nBytesRead];
        // copy to the new encryption chunk; a trailing partial block stays clear
        System.arraycopy(chunkArray, offset, encPlainBlock, 0, encPlainBlock.length);

        try
        {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(iv));
            // Only whole 16-byte blocks are encrypted. For 100 input bytes, 100 % 16 = 4, so bytes
            // 0-95 are encrypted and the last 4 are kept from the copy.
            int paddingLen = nBytesRead % 16;
            this.cipher.doFinal(chunkArray, offset, nBytesRead - paddingLen, encPlainBlock, 0);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", 21 * 23) + e.toString());
            encPlainBlock = null;
        }

        return encPlainBlock;
    }

    /**
     * Like cbcEncryptToNew but writes into the source array with the given mode. On failure it
     * logs and the chunk may be left unchanged.
     */
    private final void cbcCipherInPlace(int cipherMode, byte[] chunkArray, int offset, int nBytesRead)
    {
        // encrypt or decrypt the chunk in place; a trailing partial block stays clear
        try
        {
            this.cipher.init(cipherMode, this.key, new IvParameterSpec(iv));
            int paddingLen = nBytesRead % 16;
            this.cipher.doFinal(chunkArray, offset, nBytesRead - paddingLen, chunkArray, offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", 35 * 29) + e.toString());
        }
    }

    /**
     * Convenience overload that allocates an output array of exactly nBytesRead bytes.
     */
    public byte[] encryptChunkCTRChunk(byte[] chunkArray, int offset, int nBytesRead)
    {
        byte[] ciphertextBytes = new byte[nBytesRead];
        return this.encryptChunkCTRChunk(chunkArray, offset, nBytesRead, ciphertextBytes, 0);
    }

    /**
     * Processes one byte at a time and carries keystreamOffset across calls, so a sample can be
     * fed in pieces of any size. For example, 20 bytes generate blocks 0 and 1 and leave the
     * offset at 20; a following 10-byte call then uses bytes 4-13 of block 1 and generates no new
     * block. Returns null on failure.
     */
    public byte[] encryptChunkCTRChunk(byte[] chunkArray, int offset, int nBytesRead, byte[] destArray, int destOffset)
    {
        try
        {
            int offOut = destOffset;
            int offIn = offset;
            // A new counter block is encrypted only when the offset reaches a multiple of
            // blockSize, so no keystream byte is skipped or reused between calls.
            for (int i = 0; i < nBytesRead; i++)
            {
                // start of a new keystream block
                if (0 == (this.keystreamOffset % this.blockSize))
                {
                    // copy 4 bytes into the last 4 spots of 0-n counter block
                    counterBlock[12] = (byte)((this.blockCounter >> 24) & 0xff);
                    counterBlock[13] = (byte)((this.blockCounter >> 16) & 0xff);
                    counterBlock[14] = (byte)((this.blockCounter >> 8) & 0xff);
                    counterBlock[15] = (byte)(this.blockCounter & 0xff);

                    // and encrypt the block using standard block aes 
                    this.cipher.update(counterBlock, 0, 16, keystream, 0);

                    // Incremented after the block is used, so blockCounter always names the next
                    // block to generate.
                    this.blockCounter++;
                }

                // The modulo picks the position within the current keystream block, and the same
                // expression is used for every byte of a call.
                destArray[offOut] = (byte)(keystream[this.keystreamOffset % this.blockSize] ^ chunkArray[offIn]);
                offOut++;
                offIn++;
                keystreamOffset++;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", 27 - 59) + e.toString());
            e.printStackTrace();
            destArray = null;
        }

        return destArray;
    }

    /**
     * Encrypts into a new array block by block. Each call starts on a fresh counter value at
     * keystream byte 0, so every chunk except the last must be a multiple of 16 bytes to match one
     * continuous stream. For 40 bytes the passes are 16, 16 and 8 bytes, and blockCounter advances
     * by 3. Returns null on failure.
     */
    private final byte[] ctrEncryptToNew(byte[] plainBytes, int offset, int srcLen)
    {
        byte[] ciphertextBytes = new byte[srcLen];

        try
        {
            // add the block number
            counterBlock[12] = (byte)((this.blockCounter >> 24) & 0xff);
            counterBlock[13] = (byte)((this.blockCounter >> 16) & 0xff);
            counterBlock[14] = (byte)((this.blockCounter >> 8) & 0xff);
            counterBlock[15] = (byte)(this.blockCounter & 0xff);

            int i = 0;
            int offIn = offset;

            // for each 16 byte block
            do
            {
                int curCipherBlockLen = blockSize;
                // The final pass is shortened to the bytes that remain. With a length of zero the
                // do-while still runs once, generating one block and using a counter value.
                if ((i + curCipherBlockLen) > srcLen)
                {
                    curCipherBlockLen = srcLen - i;
                }

                // encrypt the block using standard block aes
                this.cipher.update(counterBlock, 0, 16, keystream, 0);

                // and xor into the new array
                for (int j = 0; j < curCipherBlockLen; j++)
                {
                    ciphertextBytes[i + j] = (byte)(keystream[j] ^ plainBytes[offIn + j]);
                }

                // increment the block number
                this.blockCounter++;
                counterBlock[12] = (byte)((this.blockCounter >> 24) & 0xff);
                counterBlock[13] = (byte)((this.blockCounter >> 16) & 0xff);
                counterBlock[14] = (byte)((this.blockCounter >> 8) & 0xff);
                counterBlock[15] = (byte)(this.blockCounter & 0xff);

                i += curCipherBlockLen;
                offIn += curCipherBlockLen;
            }
            while (i < srcLen);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", 57 * 3) + e.toString());
            e.printStackTrace();
            ciphertextBytes = null;
        }

        return ciphertextBytes;
    }

    /**
     * Same block walk as ctrEncryptToNew, but the result is XORed back into the source array and
     * nothing is returned, so a failure only shows in the log.
     */
    private final void ctrEncryptInPlace(byte[] chunkArray, int offset, int nBytesRead)
    {
        // encrypt the chunk in place
        try
        {
            // add the block number
            counterBlock[12] = (byte)((this.blockCounter >> 24) & 0xff);
            counterBlock[13] = (byte)((this.blockCounter >> 16) & 0xff);
            counterBlock[14] = (byte)((this.blockCounter >> 8) & 0xff);
            counterBlock[15] = (byte)(this.blockCounter & 0xff);

            int i = 0;
            int offIn = offset;

            // for each 16 byte block
            do
            {
                int curCipherBlockLen = blockSize;
                if ((i + curCipherBlockLen) > nBytesRead)
                {
                    curCipherBlockLen = nBytesRead - i;
                }

                // encrypt the block using standard block aes
                this.cipher.update(counterBlock, 0, 16, keystream, 0);

                // and xor in place
                for (int j = 0; j < curCipherBlockLen; j++)
                {
                    chunkArray[offIn + j] = (byte)(keystream[j] ^ chunkArray[offIn + j]);
                }

                // increment the block number
                this.blockCounter++;
                counterBlock[12] = (byte)((this.blockCounter >> 24) & 0xff);
                counterBlock[13] = (byte)((this.blockCounter >> 16) & 0xff);
                counterBlock[14] = (byte)((this.blockCounter >> 8) & 0xff);
                counterBlock[15] = (byte)(this.blockCounter & 0xff);

                i += curCipherBlockLen;
                offIn += curCipherBlockLen;
            }
            while (i < nBytesRead);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.startsWith(7 * 27, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Decrypts only the encrypted part of each sub-sample, skipping its bytesClear first. The
     * keystream runs on across sub-sample boundaries: the rest of a block continues after the next
     * clear gap. An empty array throws at the first element, and the catch only logs it.
     */
    private final void ctrDecryptSubSamples(byte[] chunkArray, int offset, int nBytesToRead, PlayReadySubSampleInfo[] subSamples)
    {
        // decrypt the encrypted parts of the sub samples in place
        try
        {
            // add the block number (low 24 bits only)
            counterBlock[13] = (byte)((this.blockCounter >> 16) & 0xff);
            counterBlock[14] = (byte)((this.blockCounter >> 8) & 0xff);
            counterBlock[15] = (byte)(this.blockCounter & 0xff);

            int destIndex = 0;
            // For sub-samples (clear 5, enc 20) and (clear 3, enc 12): block 0 decrypts bytes
            // 5-20, block 1 decrypts 21-24, then skips 3 clear bytes and decrypts 28-39, and
            // blockCounter ends 2 higher.
            int i = subSamples[destIndex].bytesClear;
            int encryptCount = 0;
            int j = 0;

            do
            {
                int curCipherBlockLen = blockSize;
                if ((i + curCipherBlockLen) > nBytesToRead)
                {
                    curCipherBlockLen = nBytesToRead - i;
                }

                // encrypt the block using standard block aes
                this.cipher.update(counterBlock, 0, 16, keystream, 0);

                // and xor in place
                for (j = 0; j < curCipherBlockLen; j++)
                {
                    chunkArray[offset + i + j] = (byte)(keystream[j] ^ chunkArray[offset + i + j]);
                    encryptCount++;
                    // Once the current sub-sample's encrypted count is reached, the walk moves to
                    // the next sub-sample. Its clear bytes are added to i while j keeps counting,
                    // so the offset arithmetic in the XOR still lands on the right byte.
                    if (encryptCount >= subSamples[destIndex].bytesEncrypted)
                    {
                        destIndex++;
                        if (destIndex >= subSamples.length)
                            break;
                        encryptCount = 0;
                        i += subSamples[destIndex].bytesClear;
                    }
                }

                // increment the block number
                this.blockCounter++;
                counterBlock[13] = (byte)((this.blockCounter >> 16) & 0xff);
                counterBlock[14] = (byte)((this.blockCounter >> 8) & 0xff);
                counterBlock[15] = (byte)(this.blockCounter & 0xff);

                // curCipherBlockLen was capped before any clear bytes were skipped inside this
                // block, so the cap against nBytesToRead uses the position where the block
                // started.
                i += curCipherBlockLen;
            }
            while ((destIndex < subSamples.length) && (i < nBytesToRead));

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.startsWith(41 + 34, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the whole range block by block, continuing from the current blockCounter. Each call
     * starts at keystream byte 0, so every chunk except the last must be a multiple of 16 bytes.
     */
    private final void ctrDecryptInPlace(byte[] chunkArray, int offset, int nBytesToRead)
    {
        // decrypt the chunk in place
        try
        {
            // add the block number (low 24 bits only)
            counterBlock[13] = (byte)((this.blockCounter >> 16) & 0xff);
            counterBlock[14] = (byte)((this.blockCounter >> 8) & 0xff);
            counterBlock[15] = (byte)(this.blockCounter & 0xff);

            int i = 0;
            int j = 0;

            do
            {
                int curCipherBlockLen = blockSize;
                if ((i + curCipherBlockLen) > nBytesToRead)
                {
                    curCipherBlockLen = nBytesToRead - i;
                }

                // encrypt the block using standard block aes
                this.cipher.update(counterBlock, 0, 16, keystream, 0);

                // and xor in place
                for (j = 0; j < curCipherBlockLen; j++)
                {
                    chunkArray[offset + i + j] = (byte)(keystream[j] ^ chunkArray[offset + i + j]);
                }

                // increment the block number
                this.blockCounter++;
                counterBlock[13] = (byte)((this.blockCounter >> 16) & 0xff);
                counterBlock[14] = (byte)((this.blockCounter >> 8) & 0xff);
                counterBlock[15] = (byte)(this.blockCounter & 0xff);

                i += curCipherBlockLen;
            }
            while (i < nBytesToRead);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches("", 45 * 31) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the algorithm id. The result is a new array, or null when the id is unknown or
     * encryption failed.
     */
    public byte[] encryptChunk(byte[] chunkArray, int offset, int nBytesRead)
    {
        byte[] ret = null;
        switch (this.algorithmId)
        {
            case PlayReadyKeyInfo.ALGORITHMID_CTR:
                ret = ctrEncryptToNew(chunkArray, offset, nBytesRead);
                break;
            case PlayReadyKeyInfo.ALGORITHMID_CBC:
                ret = cbcEncryptToNew(chunkArray, offset, nBytesRead);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * For any algorithm id other than counter mode or CBC this does nothing, and the data stays as
     * it is.
     */
    public void encryptChunkInPlace(byte[] chunkArray, int offset, int nBytesRead)
    {
        switch (this.algorithmId)
        {
            case PlayReadyKeyInfo.ALGORITHMID_CTR:
                ctrEncryptInPlace(chunkArray, offset, nBytesRead);
                break;
            case PlayReadyKeyInfo.ALGORITHMID_CBC:
                // CBC encrypts into a new array and copies it back. When encryption fails the copy
                // is skipped and the chunk stays plaintext.
                byte[] cbcBytes = cbcEncryptToNew(chunkArray, offset, nBytesRead);
                if (cbcBytes != null)
                    System.arraycopy(cbcBytes, 0, chunkArray, offset, cbcBytes.length);
                break;
            default:
                break;
        }

    }

    /**
     * Counter mode and CBC both work in place; an unknown algorithm id leaves the data unchanged.
     */
    public void decryptChunk(byte[] chunkArray, int offset, int nBytesToRead)
    {
        switch (this.algorithmId)
        {
            case PlayReadyKeyInfo.ALGORITHMID_CTR:
                ctrDecryptInPlace(chunkArray, offset, nBytesToRead);
                break;
            case PlayReadyKeyInfo.ALGORITHMID_CBC:
                cbcCipherInPlace(Cipher.DECRYPT_MODE, chunkArray, offset, nBytesToRead);
                break;
            default:
                break;
        }
    }

    /**
     * A null sub-sample array means the whole range is encrypted. Sub-samples are used only in
     * counter mode, and the CBC path ignores them.
     */
    public void decryptChunk(byte[] chunkArray, int offset, int nBytesToRead, PlayReadySubSampleInfo[] subSamples)
    {
        switch (this.algorithmId)
        {
            case PlayReadyKeyInfo.ALGORITHMID_CTR:
                if (subSamples == null)
                {
                    ctrDecryptInPlace(chunkArray, offset, nBytesToRead);
                }
                else
                {
                    ctrDecryptSubSamples(chunkArray, offset, nBytesToRead, subSamples);
                }
                break;
            case PlayReadyKeyInfo.ALGORITHMID_CBC:
                cbcCipherInPlace(Cipher.DECRYPT_MODE, chunkArray, offset, nBytesToRead);
                break;
            default:
                break;
        }
    }

    public com.lanteza.wms.drm.playready.PlayReadyKeyInfo getKeyInfo()
    {
        return keyInfo;
    }

    public int getAlgorithmId()
    {
        return algorithmId;
    }

    /**
     * Changes only which path the dispatch methods take. The cipher built by init is kept, so it
     * must match the new id.
     */
    public void setAlgorithmId(int algId)
    {
        algorithmId = algId;
    }

    /**
     * Always reports true; nothing in this class checks alignment.
     */
    public boolean isBlockAligned()
    {
        return true;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    /**
     * Changes how many keystream bytes are used per counter value in the counter-mode paths, while
     * every cipher update still covers 16 bytes.
     */
    public void setBlockSize(int blockSize)
    {
        this.blockSize = blockSize;
    }
}
