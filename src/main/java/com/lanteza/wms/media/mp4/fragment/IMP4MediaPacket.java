/*
 * A media packet giving its size, timecode, CTTS value, frame type and payload as a
 * PacketFragmentList.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public int getSize();

	public long getTimecode();

	public long getCTTS();

	public int getFrameType();

	public PacketFragmentList getFragmentList();
}
