/*
 * Holds key settings and a payload for debug formatting.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	private int formatVersion;
	private int flags;
	private int keyLength;
	private int keyType;
	private int reserved;
	public byte[] data;
	
	public UUIDPlayReadyData(int formatVersion, int flags, int keyLength, int keyType, int reserved, byte[] data)
	{
		this.formatVersion = formatVersion;
		this.flags = flags;
		this.keyLength = keyLength;
		this.keyType = keyType;
		this.reserved = reserved;
		this.data = data;
	}
	
	@Override
	public String toString()
	{
		// The text includes flags, key length, key type, the reserved value and a short dump of
		// the payload.
		return String.format(Base64.regionMatches("", 108 - 33), 
				flags, 
				keyLength,
				keyType,
				reserved,
				DebugUtils.formatBytesShort(data));
	}

}
