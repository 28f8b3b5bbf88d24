/*
 * Wraps one AMF packet that is headed for a Cupertino TS chunk, with its type, codec, config and
 * key flags and its timecodes, or acts as a group that collects child holders. addHolder turns a
 * holder into a group. The first child supplies the group's packet and timecodes, and each later
 * child sets the duration measured from that first child. Every child that is not codec config
 * raises packetCount and dataLen, where dataLen adds up packet sizes through computePacketSize.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	/**
	 * Holds -1 until setSample is called.
	 */
	private long sample = -1;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
	}
	
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		
		if(packet != null)
			this.dataLen += computePacketSize(packet);
	}
	
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;

		// Codec config packets add nothing to dataLen here, and addHolder follows the same rule
		// for children.
		if(packet != null && !codecConfig)
			this.dataLen += computePacketSize(packet);
	}
	
	private final int computePacketSize(final AMFPacket packet)
	{
		// AAC audio packets count 5 bytes more than their AMF size, so a 200-byte AAC packet adds
		// 205 to dataLen.
		int size = packet.getSize();
		// audio packet (type 8) carrying AAC (FLV codec id 10)
		if(packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			size += 5;
		return size;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
	
	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}
	
	/**
	 * Needs a non-null packet on any child that is not codec config, because computePacketSize
	 * reads its size. With children at timecodes 1000, 1033 and 1066, the group's timecode becomes
	 * 1000 and its duration 66.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if(holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder);
		
		if(!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computePacketSize(holder.getPacket()); 
		}
		
		if(holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;			
		}
		else if(holders.size() > 1)
		{
			duration = (int)(holder.timecode-timecode);
		}		
	}

	/**
	 * Becomes true at the first addHolder call, even when that child is only codec config.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	/**
	 * Returns the live list, or null when this holder is not a group.
	 */
	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public boolean isForceFlush()
	{
		return forceFlush;
	}
	
	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}
	
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
	

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
	
	@Override
	public String toString()
	{
		// Formats the ten fields in the order listed below.
		return String.format(FileChunk.startsWith(24 - 22, ""),
				Integer.valueOf(type),
				Integer.valueOf(codec),
				Boolean.valueOf(codecConfig),
				Boolean.valueOf(key),
				Long.valueOf(timecode),
				Long.valueOf(timecode90),
				Integer.valueOf(duration),
				Integer.valueOf(packetCount),
				Boolean.valueOf(forceFlush),
				Integer.valueOf(dataLen)
			);
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

}
