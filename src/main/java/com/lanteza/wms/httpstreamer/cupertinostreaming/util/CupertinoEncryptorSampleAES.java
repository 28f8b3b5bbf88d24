/*
 * Encrypts H.264 NAL units and audio frames with one key and IV, leaving each unit's header and
 * its trailing bytes clear. init must run before either encrypt method: it builds the key, fills
 * the IV from the supplied bytes or from the chunk index, and creates the cipher. Each encrypt
 * call works on a copy and re-initialises the cipher with the same key and IV, so every unit
 * starts from the same cipher state. Units too small to qualify return null instead of a buffer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase
{ 
	public static final int BLOCKSIZE = 16;
	public static final int VIDEO_ENC_INTERVAL = 10;	// encrypt 1 block out of n.  (1=every block, 10=1 of every 10, 100=1 of every 100)
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;
	
	private CupertinoEncInfo encInfo = null;
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	/**
	 * Always 16 bytes: a longer supplied IV is cut to its first 16 bytes, and a shorter one leaves
	 * the remaining bytes zero.
	 */
	private byte[] ivBytes = new byte[BLOCKSIZE];
	private IvParameterSpec ivSpec = null;

	public void init(CupertinoEncInfo encInfo, int chunkIndex, int streamMode)
	{
		this.encInfo = encInfo;
	    secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.regionMatches("", 49 + 65));
	    if (encInfo.getEncIVBytes() != null)
	    	System.arraycopy(encInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encInfo.getEncIVBytes().length, ivBytes.length));
	    else
	    	BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
	    	
	    ivSpec = new IvParameterSpec(ivBytes);

	    try
		{
			cipher = Cipher.getInstance(Base64.regionMatches("", -15 - 36), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		}
		catch (Exception e)
		{
			// A failure here is only logged, so the later encrypt calls run with whatever cipher
			// state is left.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", -61 - 48) + e.toString());
		}
	}
	
	public void close()
	{
		secretKey = null;
		cipher = null;
	}

	public boolean isChunkEncryptor()
	{
		return false;
	}
	
	public boolean isSampleEncryptor()
	{
		return true;
	}


	@Override
	public byte[] encryptVideoNALUnit(byte[] nalData, int nalOffset, int nalSize)
	{
		byte[] outBuf = null;
		// NAL units of 48 bytes or fewer get no copy, and null is returned.
		if (nalSize > VIDEO_MIN_NALUNIT_SIZE)
		{
			outBuf = new byte[nalSize];
			System.arraycopy(nalData, nalOffset, outBuf, 0, nalSize);
			
			int offset = VIDEO_SKIPHEADER_SIZE;	// skip NAL header
			int length = nalSize - offset;
			
			// The last 1 to 16 bytes always stay clear: nalSize 100 gives length 68, so 4 blocks;
			// nalSize 112 gives length 80, exactly 5 blocks, reduced to 4.
			int blocks = length / BLOCKSIZE;
			if ((length % BLOCKSIZE) == 0)
				blocks--;
			
			try {
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
				
				for (int i = 0; i < blocks; i++)
				{
					// Only blocks 0, 10, 20 and so on are encrypted; skipped blocks still advance
					// the offset, so block positions stay fixed.
					if ((i % VIDEO_ENC_INTERVAL) == 0)
						cipher.update(outBuf, offset, BLOCKSIZE, outBuf, offset);
					offset += BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(67 + 58, "") + e.toString());
			}
			
			// Encrypted bytes can form start-code patterns, so the result is escaped when needed
			// and may come back longer than nalSize.
			if (H264Utils.needsNALEscape(outBuf, 0, outBuf.length))
				outBuf = H264Utils.nalEscape(outBuf, 0, outBuf.length);
		}
		return outBuf;
	}

	@Override
	public byte[] encryptAudioFrame(int audioCodecID, byte[] data, int offset, int length, int remaining)
	{
		byte[] outBuf = null;
		
		// ID 10 uses the AAC header and minimum sizes and ID 1 uses the AC3 ones; any other ID
		// returns null.
		switch(audioCodecID)
		{
			case 10:
				// 39 is the 23-byte header plus one block, so lengthEnc below is at least 16 and
				// at least one block is encrypted. For example, remaining 0 and length 100 give
				// offsetEnc 23, lengthEnc 77 and 4 blocks, leaving bytes 87 to 99 clear.
				if (length + remaining >= AUDIO_AAC_MIN_FRAME_SIZE)
				{
					outBuf = new byte[length];
					// move data back in this buffer to offset zero
					System.arraycopy(data, offset, outBuf, 0, length);
					
					int offsetEnc = (AUDIO_AAC_SKIPHEADER_SIZE-remaining);
					int lengthEnc = length - offsetEnc; 	
					
					int blocks = lengthEnc / BLOCKSIZE;
					// only whole blocks are encrypted; a trailing partial block stays clear
					try {
						// Re-initialising here makes every frame start from the same IV, so frames
						// do not chain into each other.
						cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
						for (int i = 0; i < blocks; i++)
						{
							cipher.update(outBuf, offsetEnc, BLOCKSIZE, outBuf, offsetEnc);
							offsetEnc += BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(92 + 100, "") + e.toString());
					}
				}
				break;
			case 1:
				// 32 is the 16-byte header plus one block, which again guarantees at least one
				// encrypted block.
				if (length + remaining >= AUDIO_AC3_MIN_FRAME_SIZE)
				{
					outBuf = new byte[length];
					// move data back in this buffer to offset zero
					System.arraycopy(data, offset, outBuf, 0, length);
					
					int offsetEnc = AUDIO_AC3_SKIPHEADER_SIZE-remaining;
					int lengthEnc = length - offsetEnc; 	
					
					int blocks = lengthEnc / BLOCKSIZE;
					// only whole blocks are encrypted; a trailing partial block stays clear
					try {
						cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
						for (int i = 0; i < blocks; i++)
						{
							cipher.update(outBuf, offsetEnc, BLOCKSIZE, outBuf, offsetEnc);
							offsetEnc += BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 77 + 28) + e.toString());
					}
				}
				break;
		}
		
		return outBuf;		
	}
		
}
