/*
 * Holds a PlayReady system id and extra data bytes, and can render the system id as a GUID style
 * string.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public PlayReadyMediaInfo()
	{
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}

	// the 16 byte system id in 8-4-4-4-12 GUID form, or null when it is missing or not 16 bytes
	public String getSystemIdAsString()
	{
		if (systemId == null || systemId.length != 16)
			return null;

		StringBuilder sb = new StringBuilder(36);
		for (int i = 0; i < systemId.length; i++)
		{
			// A dash goes before bytes 4, 6, 8 and 10, which groups the bytes 4-2-2-2-6
			// (8-4-4-4-12 hex digits). Bytes are printed in stored order and no group is
			// reordered.
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			// Masking to 0..255 gives exactly two uppercase hex digits per byte; for example, byte
			// -1 becomes 255 and prints FF.
			sb.append(String.format("%02X", systemId[i] & 0xff));
		}
		return sb.toString();
	}
}
