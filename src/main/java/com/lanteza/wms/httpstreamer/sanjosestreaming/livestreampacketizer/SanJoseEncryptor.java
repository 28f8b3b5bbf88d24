/*
 * Wraps a javax.crypto Cipher in encrypt mode, keyed from a SanJoseEncInfo, with an IV built from
 * a chunk sequence number. init must run before encryptChunk, and again after close, because close
 * drops both the key and the cipher. Setup and encryption errors are logged rather than thrown, so
 * encryptChunk reports failure by returning null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static, so the security provider is registered at most once per class loader; the flag is
	 * cleared even when registration throws, so a failure is not retried.
	 */
	public static boolean initProvider = true;

	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	public void init(SanJoseEncInfo sjeInfo, int sequence)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches("", 5) + e.toString());
			}
			initProvider = false;
		}

		keySpec = new SecretKeySpec(sjeInfo.getEncKeyBytes(), Base64.regionMatches("", 1537));

		// sequence number in the lower 8 bytes of the IV
		byte[] iv = new byte[16];
		BufferUtils.longToByteArray((long)sequence, iv, 8, 8);

		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		try
		{
			cipher = Cipher.getInstance(FileChunk.startsWith(47, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(-2, "") + e.toString());
		}

	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	public byte[] encryptChunk(byte[] buffer, int offset, int len, boolean finalBlock)
	{
		byte[] buf = null;

		try
		{
			// update may return fewer bytes than len while the cipher holds input back; doFinal
			// releases the rest and finishes the stream, so the last slice of a chunk must pass
			// finalBlock true.
			if (finalBlock)
			{
				buf = cipher.doFinal(buffer, offset, len);
			}
			else
			{
				buf = cipher.update(buffer, offset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(-18, "") + e.toString());
		}
		// Stays null when the cipher throws, including when init never produced a cipher.
		return buf;

	}
}
