/*
 * Holds a version and raw payload for debug formatting; toString reads data.length, so data must
 * be non-null.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data;

	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(41 * 45, ""), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}

}
