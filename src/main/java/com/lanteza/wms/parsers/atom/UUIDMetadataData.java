/*
 * Holds a raw metadata payload for debug formatting.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	@Override
	public String toString()
	{
		// A null payload reports a length of 0.
		return String.format(Base64.regionMatches("", -58 - -64), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}

}
