/*
 * Reads PlayReady key settings from a parameter map or key file into a PlayReadyKeyInfo, and
 * encrypts audio or video sample data with a PlayReadyEncryptor. Every encrypt method calls
 * startEncrypt, then encrypts one or more chunks, then calls stopEncrypt, so one encryptor session
 * covers exactly one call. The PlayReadyEncryptionResult returned holds the IV, any encrypted
 * fragments and the clear/cipher sizes of each video segment.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Each of the two known algorithm ids maps to its own constant string, and any other id keeps
	 * the default set first.
	 */
	public static String algorithmIdToString(int algoId)
	{
		String ret = FileChunk.startsWith(47 * 53, "");
		switch (algoId)
		{
			default:
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
			{
				ret = Base64.regionMatches("", 15 * 25);
				break;
			}
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
			{
				ret = Base64.regionMatches("", -30 - 52);
				break;
			}
		}
		return ret;
	}

	/**
	 * Each field is looked up as keyPrefix plus a fixed suffix. A missing entry, or a value that
	 * keyFileStrToBytes turns into null, leaves that field at its default, so even an empty map
	 * yields a non-null key info.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> params, String keyPrefix)
	{
		PlayReadyKeyInfo keyInfo = null;

		keyInfo = new PlayReadyKeyInfo();

		String keyIdStr = params.get(keyPrefix + FileChunk.startsWith(219 / 68, ""));
		if (keyIdStr != null)
		{
			// Only the key id gets a constant prefix added before it is converted to bytes.
			keyIdStr = FileChunk.startsWith(615 / 179, "") + keyIdStr.replace("", "");

			byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(keyIdStr);
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}

		String licURLStr = params.get(keyPrefix + FileChunk.startsWith(965 / 227, ""));
		if (licURLStr != null)
			keyInfo.setLicenseURL(licURLStr);

		String contentKeyStr = params.get(keyPrefix + Base64.regionMatches("", 39 * 5));
		if (contentKeyStr != null)
		{
			byte[] contentKey = HTTPStreamerUtils.keyFileStrToBytes(contentKeyStr);
			if (contentKey != null)
				keyInfo.setContentKey(contentKey);
		}

		String checkSumStr = params.get(keyPrefix + FileChunk.startsWith(24 + 79, ""));
		if (checkSumStr != null)
		{
			byte[] checkSum = HTTPStreamerUtils.keyFileStrToBytes(checkSumStr);
			if (checkSum != null)
				keyInfo.setChecksum(checkSum);
		}

		String initVec = params.get(keyPrefix + FileChunk.startsWith(88 + 69, ""));
		if (initVec != null)
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(initVec);
			if (seed != null)
				keyInfo.setSeed(seed);
		}

		String algoStr = params.get(keyPrefix + FileChunk.startsWith(-8 - -21, ""));
		if (algoStr != null)
		{
			// The value is lowercased before the substring tests and CBC is tested first, so a
			// value that matches both tests selects CBC and one that matches neither leaves the
			// algorithm unset.
			if (algoStr.toLowerCase().indexOf(FileChunk.startsWith(462 / 151, "")) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			else if (algoStr.toLowerCase().indexOf(Base64.regionMatches("", -10 - -28)) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		}

		return keyInfo;
	}

	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String keyPrefix)
	{
		Map<String, String> params = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		PlayReadyKeyInfo keyInfo = parseKeyFile(params, keyPrefix);
		return keyInfo;
	}

	/**
	 * The whole range is encrypted as one chunk, and the result holds one fragment, or none if
	 * encryptChunk returns null.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] bufferIn, int offsetIn, int lengthIn)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();

		byte[] iv = encryptor.startEncrypt();
		result.setIv(iv);

		byte[] bufferOut = encryptor.encryptChunk(bufferIn, offsetIn, lengthIn);
		if (bufferOut != null)
			result.getFragments().addPacketFragment(new PacketFragment(bufferOut, 0, bufferOut.length));

		encryptor.stopEncrypt();

		return result;
	}

	/**
	 * The ciphertext goes back into buffer, so the result carries only the IV and no fragments.
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] buffer, int offsetIn, int lengthIn)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();

		byte[] iv = encryptor.startEncrypt();
		result.setIv(iv);

		encryptor.encryptChunkInPlace(buffer, offsetIn, lengthIn);

		encryptor.stopEncrypt();

		return result;
	}

	/**
	 * For each length-prefixed unit, a fragment over its clear bytes in bufferIn is added,
	 * followed by a fragment with the encrypted rest. offset counts from offsetIn, and bytes after
	 * the last complete unit appear in no fragment.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] bufferIn, int offsetIn, int lengthIn, int clearLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();

		byte[] iv = encryptor.startEncrypt();
		result.setIv(iv);

		byte[] bufferOut;
		PacketFragmentList fragmentList = result.getFragments();

		int offset = 0;
		int offsetEnd = lengthIn;
		int cipherLen = 0;
		int cipherLenDelta = 0;

		boolean blockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();

		while ((offset + 4) <= offsetEnd)
		{
			int nlen = BufferUtils.byteArrayToInt(bufferIn, offsetIn + offset, 4);

			// A non-positive length, or a unit that runs past the range, ends the walk, and the
			// units already handled stay in the result.
			if (nlen <= 0 || (offset + 4 + nlen) > offsetEnd)
				break; 

			// The clear part is counted from the start of the 4-byte length and is capped at the
			// whole unit, so a clearLen of at least nlen + 4 leaves nothing to encrypt.
			int segmentClearLen = clearLen > nlen + 4 ? nlen + 4 : clearLen;

			int x = (nlen + 4) - segmentClearLen; // x is length of cipher w/out block round-off

			// The remainder moves into the clear part so the cipher covers whole blocks. For
			// example, nlen 100, clearLen 5 and blockSize 16 give x 99, delta 3, clear 8 and
			// cipher 96.
			cipherLenDelta = (blockAligned ? x % blockSize : 0);
			segmentClearLen += cipherLenDelta;
			cipherLen = x - cipherLenDelta;

			fragmentList.addPacketFragment(new PacketFragment(bufferIn, offsetIn + offset, segmentClearLen));

			if (cipherLen > 0)
			{
				bufferOut = encryptor.encryptChunk(bufferIn, offsetIn + offset + segmentClearLen, cipherLen);
				if (bufferOut != null)
					fragmentList.addPacketFragment(new PacketFragment(bufferOut, 0, bufferOut.length));
			}

			// The two lengths recorded here always add up to nlen + 4.
			result.addSegment(segmentClearLen, cipherLen);

			offset += (nlen + 4);
			
			if (offset >= offsetEnd)
				break;
		}

		// stopEncrypt also runs when the walk stops early on a bad length.
		encryptor.stopEncrypt();

		return result;
	}

	/**
	 * Uses the same unit walk and clear/cipher split as encryptVideo, but encrypts each cipher
	 * part inside buffer and returns only the IV and segment sizes.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] buffer, int offsetIn, int lengthIn, int clearLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();

		byte[] iv = encryptor.startEncrypt();
		result.setIv(iv);

		int offset = 0;
		int offsetEnd = lengthIn;
		int cipherLen = 0;
		int cipherLenDelta = 0;

		boolean blockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();

		while ((offset + 4) <= offsetEnd)
		{
			int nlen = BufferUtils.byteArrayToInt(buffer, offsetIn + offset, 4);

			if (nlen <= 0 || (offset + 4 + nlen) > offsetEnd)
				break;

			int segmentClearLen = clearLen > nlen + 4 ? nlen + 4 : clearLen;

			int x = (nlen + 4) - segmentClearLen; // x is cipher w/out block round-off

			cipherLenDelta = (blockAligned ? x % blockSize : 0);
			segmentClearLen += cipherLenDelta;
			cipherLen = x - cipherLenDelta;

			if (cipherLen > 0)
				encryptor.encryptChunkInPlace(buffer, offsetIn + offset + segmentClearLen, cipherLen);

			result.addSegment(segmentClearLen, cipherLen);

			offset += (nlen + 4);
			
			if (offset >= offsetEnd)
				break;
		}

		encryptor.stopEncrypt();

		return result;
	}
}
