/*
 * One media sample for building fragments: its type, timecode, composition offset (ctts) and frame
 * type, with the payload held as a list of byte fragments. It satisfies IMP4MediaPacket.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	/**
	 * A null list is replaced by a fresh empty one, so getSize and getFragmentList never meet
	 * null.
	 */
	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList == null ? new PacketFragmentList() : fragmentList;
	}

	/**
	 * Total payload bytes across all fragments in the list.
	 */
	public int getSize()
	{
		return fragmentList.getTotalSize();
	}
}
