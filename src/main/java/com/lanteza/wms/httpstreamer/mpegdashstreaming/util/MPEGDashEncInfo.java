/*
 * Carries CENC encryption parameters, a key ID and a content key, for DVR storage, and writes them
 * into a length-prefixed byte record. The no-arg constructor leaves the method at METHOD_NONE,
 * which isValid always rejects. The two-array constructor switches the method to METHOD_CENC.
 * serialize() sizes its output array from getSerializeSize, so that method must always agree with
 * the layout serialize writes.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;

import java.util.Arrays;

public class MPEGDashEncInfo implements IDvrEncryptionInfo
{
	public static final int ENCRYPTION_TYPE = 3;

	public static final int METHOD_NONE = 0;
	public static final int METHOD_CENC = 1;

	public static final int KEYBYTELENGTH = 16;

	private int encMethod = METHOD_NONE;
	private byte[] keyId = null;
	private byte[] contentKey = null;

	public MPEGDashEncInfo()
	{
	}

	public MPEGDashEncInfo(byte[] keyId, byte[] contentKey)
	{
		this.keyId = keyId;
		this.contentKey = contentKey;
		this.encMethod = METHOD_CENC;
	}

	public boolean isValid()
	{
		if (encMethod == METHOD_NONE)
			return false;
		// Valid only when both arrays are present and each is exactly KEYBYTELENGTH (16) bytes
		// long.
		return keyId != null && keyId.length == KEYBYTELENGTH && contentKey != null && contentKey.length == KEYBYTELENGTH;
	}

	public int getEncryptionType()
	{
		return ENCRYPTION_TYPE;
	}

	public int getSerializeSize()
	{
		// Layout is one version byte, one type byte and a two-byte method, then each array as a
		// two-byte length followed by its bytes. With two 16-byte keys the size is 1+1+2+2+16+2+16
		// = 40.
		return 1 + 1 + 2 + 2 + ArrayUtils.length(keyId) + 2 + ArrayUtils.length(contentKey);
	}

	public byte[] serialize()
	{
		byte[] result = new byte[getSerializeSize()];
		serialize(result, 0);
		return result;
	}

	/**
	 * Writes at offset and returns the offset just past the record. The caller must supply at
	 * least getSerializeSize bytes of room from offset.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		bytes[offset++] = 1;
		bytes[offset++] = ENCRYPTION_TYPE;

		BufferUtils.intToByteArray(encMethod, bytes, offset, 2);
		offset += 2;

		offset = writeBytes(keyId, bytes, offset);
		offset = writeBytes(contentKey, bytes, offset);

		return offset;
	}

	private static int writeBytes(byte[] src, byte[] bytes, int offset)
	{
		// The length comes from ArrayUtils.length. When it is zero, only the two-byte length field
		// is written and no data follows it.
		int len = ArrayUtils.length(src);
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset += 2;
		if (len > 0)
		{
			System.arraycopy(src, 0, bytes, offset, len);
			offset += len;
		}
		return offset;
	}

	public Object clone() throws CloneNotSupportedException
	{
		MPEGDashEncInfo ret = new MPEGDashEncInfo();
		ret.encMethod = encMethod;
		// Copies the arrays so the clone shares no key storage with this instance.
		ret.keyId = keyId == null ? null : Arrays.copyOf(keyId, keyId.length);
		ret.contentKey = contentKey == null ? null : Arrays.copyOf(contentKey, contentKey.length);
		return ret;
	}

	public String toString()
	{
		// Prints the key ID as hex but shows only the content key's length, never its bytes.
		return "{MPEGDashEncInfo: encMethod:" + encMethod + " keyId:" + (keyId == null ? "null" : BufferUtils.encodeHexString(keyId)) + " contentKey:" + (contentKey == null ? "null" : "[" + contentKey.length + " bytes]") + "}";
	}
}
