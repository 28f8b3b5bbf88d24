/*
 * Rebuilds one encryption info object from its serialized bytes. Byte 1 selects the kind: 1 for
 * Cupertino info, which may nest PlayReady key info, and 2 for PlayReady key info alone. Fields
 * are read in a fixed order, each variable field as a 2 byte length followed by its bytes, and a
 * zero length gives null. An unknown kind or any read error is logged and returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		if (data == null || data.length < 2)
			return null;

		try
		{
			// Byte 0 is not read here. data[1] is a signed byte, so stored values above 127 go to
			// the default branch.
			int type = data[1];
			switch (type)
			{
				case 1:
					return deserializeCupertino(data);
				case 2:
					return deserializePlayReady(data, 0);
				default:
					WMSLoggerFactory.getLogger(loggerClass).warn("DvrEncryptionInfoFactory.deserialize: unknown encryption type: " + type);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrEncryptionInfoFactory.deserialize: " + e.toString());
		}
		return null;
	}

	private static int readLen(byte[] data, int pos)
	{
		// Lengths and short values take 2 bytes each, so one field can hold at most what 2 bytes
		// can count.
		return BufferUtils.byteArrayToInt(data, pos, 2);
	}

	private static byte[] readBytes(byte[] data, int pos, int len)
	{
		byte[] ret = new byte[len];
		// A length running past the array end makes arraycopy throw, which deserialize catches and
		// logs.
		System.arraycopy(data, pos, ret, 0, len);
		return ret;
	}

	private static CupertinoEncInfo deserializeCupertino(byte[] data)
	{
		// After the 2 byte head the order is: ivRandom, key string, URL string, key bytes, method,
		// key format, format version, IV bytes, then the nested PlayReady length. For example, an
		// empty key string costs only its 2 byte length, so the URL length starts at offset 6.
		int pos = 2;
		// Any non-zero 2 byte value counts as true.
		boolean ivRandom = readLen(data, pos) != 0;
		pos += 2;
		int len = readLen(data, pos);
		pos += 2;
		// Strings decode with the platform default charset, and a zero length gives null.
		String encKey = len > 0 ? new String(data, pos, len) : null;
		pos += len;
		len = readLen(data, pos);
		pos += 2;
		String encUrl = len > 0 ? new String(data, pos, len) : null;
		pos += len;
		len = readLen(data, pos);
		pos += 2;
		byte[] encKeyBytes = len > 0 ? readBytes(data, pos, len) : null;
		pos += len;
		int encMethod = readLen(data, pos);
		pos += 2;
		len = readLen(data, pos);
		pos += 2;
		String encKeyFormat = len > 0 ? new String(data, pos, len) : null;
		pos += len;
		len = readLen(data, pos);
		pos += 2;
		String encKeyFormatVersion = len > 0 ? new String(data, pos, len) : null;
		pos += len;
		len = readLen(data, pos);
		pos += 2;
		byte[] encIVBytes = len > 0 ? readBytes(data, pos, len) : null;
		pos += len;

		CupertinoEncInfo info = new CupertinoEncInfo(encMethod, encKey, encKeyBytes, encUrl, encKeyFormat, encKeyFormatVersion, ivRandom);
		info.setEncIVBytes(encIVBytes);

		// This length only signals that a block is present; the block is read from pos, and its
		// size is not checked against len.
		len = readLen(data, pos);
		pos += 2;
		if (len > 0)
			info.setPlayReadyKeyInfo(deserializePlayReady(data, pos));
		return info;
	}

	private static PlayReadyKeyInfo deserializePlayReady(byte[] data, int pos)
	{
		// Skips a 2 byte head. At top level those are bytes 0 and 1, which include the kind byte;
		// a nested block must start with its own 2 byte head.
		pos += 2;
		PlayReadyKeyInfo info = new PlayReadyKeyInfo();
		// Algorithm id and IV length take 4 bytes each. They are followed by key id, seed, content
		// key and checksum as length-prefixed bytes, and finally the license URL string.
		info.setAlgorithmId(BufferUtils.byteArrayToInt(data, pos, 4));
		pos += 4;
		info.setIvLen(BufferUtils.byteArrayToInt(data, pos, 4));
		pos += 4;
		int len = readLen(data, pos);
		pos += 2;
		info.setKeyId(len > 0 ? readBytes(data, pos, len) : null);
		pos += len;
		len = readLen(data, pos);
		pos += 2;
		info.setSeed(len > 0 ? readBytes(data, pos, len) : null);
		pos += len;
		len = readLen(data, pos);
		pos += 2;
		info.setContentKey(len > 0 ? readBytes(data, pos, len) : null);
		pos += len;
		len = readLen(data, pos);
		pos += 2;
		info.setChecksum(len > 0 ? readBytes(data, pos, len) : null);
		pos += len;
		len = readLen(data, pos);
		pos += 2;
		info.setLicenseURL(len > 0 ? new String(data, pos, len) : null);
		return info;
	}
}
