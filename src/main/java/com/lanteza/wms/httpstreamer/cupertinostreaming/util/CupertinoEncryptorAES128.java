/*
 * Encrypts segment data with a block cipher keyed from the stream's key bytes and a 16-byte IV.
 * init must run before encryptChunk: it builds the key and IV and prepares the cipher.
 * encryptChunk then feeds data through update, finishes with doFinal on the last chunk, and close
 * drops the cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends CupertinoEncryptorBase
{
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	
	public void init(CupertinoEncInfo encInfo, int segIndex, int streamMode)
	{
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.regionMatches("", 43 - -10));
	
		byte[] ivBytes = new byte[16];
		
		// Up to 16 configured IV bytes are copied and a shorter IV is zero-padded; without one,
		// the segment index fills bytes 8 to 15 and bytes 0 to 7 stay zero.
		if (encInfo.getEncIVBytes() != null)
		{
			System.arraycopy(encInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encInfo.getEncIVBytes().length, ivBytes.length));
		}
		else
		{
			BufferUtils.longToByteArray(segIndex, ivBytes, 8, 8);
		}

		IvParameterSpec iv = new IvParameterSpec(ivBytes);

		try
		{
			cipher = Cipher.getInstance(FileChunk.startsWith(93 + 31, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
		}
		catch (Exception e)
		{
			// Errors are only logged; encryptChunk will then log its own failure and return null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(59 - 42, "")+e.toString());
		}
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	/**
	 * update may return fewer bytes than it was given while it holds a partial block, and doFinal
	 * on the final chunk flushes the rest; any exception is logged and null is returned.
	 */
	public byte[] encryptChunk(byte[] byteData, int offset, int length, boolean finalChunk)
	{
		byte[] bytesOut = null;
		try
		{
			if (finalChunk)
				bytesOut = cipher.doFinal(byteData, offset, length);
			else
				bytesOut = cipher.update(byteData, offset, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 41 - 27)+e.toString());
		}
		return bytesOut;
	}
	
	public boolean isChunkEncryptor()
	{
		return true;
	}

	public boolean isSampleEncryptor()
	{
		return false;
	}

}
