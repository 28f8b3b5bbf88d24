/*
 * Immutable holder that pairs an AMFPacket with an integer packet type and a second timecode. The
 * constructor fixes all three values, and the getters only read them back.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private int packetType = 0;
	private long timecodeAlt = 0;

	public MediaReaderH264Packet(int packetType, AMFPacket packet, long timecodeAlt)
	{
		this.packetType = packetType;
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		return packetType;
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}
}
