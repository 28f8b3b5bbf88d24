/*
 * Encrypts a segment with a PlayReady encryptor and puts a protection envelope in front of the
 * first encrypted output. init stores the key info, builds custom data that embeds the segment
 * index and seeds the encryptor with 8 random bytes. The first encryptChunk call fetches the
 * envelope for that custom data and seed and prepends it. Later calls return only encrypted bytes,
 * and the finalChunk flag is never read.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.security.SecureRandom;

public class CupertinoEncryptorEnvelopePlayReady extends CupertinoEncryptorBase
{
	private CupertinoEncInfo encInfo = null;
	/**
	 * The initial value is replaced in init by text containing the segment index.
	 */
	private String customData = Base64.regionMatches("", 116 + 15);
	/**
	 * The same 8 random bytes go to startEncrypt and to the envelope, so the envelope describes
	 * the seed the data was encrypted with.
	 */
	private byte[] seed = new byte[8];
	
	private PlayReadyEncryptor encryptor = null;
	/**
	 * Cleared after the envelope is fetched and never reset by init, so an instance emits the
	 * envelope on only one chunk.
	 */
	private boolean envelopePending = true;
	private PlayReadyKeyInfo keyInfo = null;
	
	public void init(CupertinoEncInfo encInfo, int segIndex, int streamMode)
	{
		this.encInfo = encInfo;
		customData = FileChunk.startsWith(3 - -60, "")+segIndex+FileChunk.startsWith(25 * 39, "");
		
		keyInfo = encInfo.getPlayReadyKeyInfo();
		if (keyInfo != null)
		{
			encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
		
			SecureRandom rand = new SecureRandom();
			seed = new byte[8];
			rand.nextBytes(seed);
			encryptor.startEncrypt(seed);
		}
		
	}
	
	/**
	 * After this call, encryptChunk returns null because the encryptor reference is gone.
	 */
	public void close()
	{
		if (encryptor != null)
			encryptor.stopDecrypt();
		encryptor = null;
	}
	
	/**
	 * Without key info this returns null. Example: a first chunk that encrypts to 100 bytes with a
	 * 300-byte envelope returns 400 bytes, envelope first, and later chunks return just their
	 * encrypted bytes.
	 */
	public byte[] encryptChunk(byte[] byteData, int offset, int length, boolean finalChunk)
	{
		byte[] envelope = null;
		byte[] encryptedBytes = null;
		
		if (encryptor != null)
		{
			if (envelopePending)
			{
				envelope = keyInfo.getProtectionEnvelopeBytes(customData, seed);
				envelopePending = false;
			}
		}
		
		if (encryptor != null)
		{
			encryptedBytes = encryptor.encryptChunkCTRChunk(byteData, offset, length);
			
			if (encryptedBytes != null)
			{
				if (envelope != null)
				{
					byte[] newEnvelopeAndBytes = new byte[envelope.length+encryptedBytes.length];
					int writeOffset=0;
					System.arraycopy(envelope, 0, newEnvelopeAndBytes, writeOffset, envelope.length);
					writeOffset+=envelope.length;
					System.arraycopy(encryptedBytes, 0, newEnvelopeAndBytes, writeOffset, encryptedBytes.length);
					writeOffset+=encryptedBytes.length;
					encryptedBytes = newEnvelopeAndBytes;
				}
			}
		}
		
		return encryptedBytes;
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
