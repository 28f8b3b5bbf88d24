/*
 * Store-bound hook that picks a chunk's UTC time from overall, audio and video candidates and
 * first packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);

	public long determineUtcTime(long utcTime, long audioUtcTime, long audioFirstUtcTime, AMFPacket audioFirstPacket, long videoUtcTime, long videoFirstUtcTime, AMFPacket videoFirstPacket);
}
