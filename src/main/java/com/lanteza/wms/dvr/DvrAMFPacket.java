/*
 * Wraps an AMFPacket together with a UTC time for DVR use. Every method overridden here forwards
 * to the wrapped packet, so the data, size, type and timecodes are read from and written to that
 * packet. Only utcTime is stored on the wrapper itself.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	
	/**
	 * Set once in the constructor and never replaced.
	 */
	private AMFPacket wrappedPacket;
	
	/**
	 * Kept beside the wrapped packet and never passed to it.
	 */
	private long utcTime;
	
	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		this.wrappedPacket = packet;
		this.utcTime = utcTime;
	}
	
	/**
	 * The copy wraps the clone of the wrapped packet rather than the same packet, and it keeps the
	 * same utcTime.
	 */
	public AMFPacket clone()
	{
		return new DvrAMFPacket(wrappedPacket.clone(), utcTime);
	}
	
	public long getUtcTime(){
		return utcTime;
	}
	
	public void setUtcTime(long utcTime){
		this.utcTime = utcTime;
	}
	
	/**
	 * Changes made through the returned packet are also seen through this wrapper, since every
	 * forwarded call goes to it.
	 */
	public AMFPacket getPacket()
	{
		return wrappedPacket;
	}
	
	public int getSize()
	{
		return wrappedPacket.getSize();
	}

	public void setSize(int size)
	{
		wrappedPacket.setSize(size);
	}
	
	public void truncatePacket(int offset)
	{
		wrappedPacket.truncatePacket(offset);
	}
	
	public int getMissing()
	{
		return wrappedPacket.getMissing();
	}
	
	public void setDataBuffer(ByteBuffer buffer)
	{
		wrappedPacket.setDataBuffer(buffer);
	}

	public void setDataBuffer(byte[] data)
	{
		wrappedPacket.setDataBuffer(data);
	}

	public int addData(byte[] data, int offset, int len)
	{
		return wrappedPacket.addData(data, offset, len);
	}
	
	public int getType()
	{
		return wrappedPacket.getType();
	}
	
	public void setType(int value)
	{
		wrappedPacket.setType(value);
	}
	
	public int getSrc()
	{
		return wrappedPacket.getSrc();
	}
	
	public void setSrc(int value)
	{
		wrappedPacket.setSrc(value);
	}

	public long getTimecode()
	{
		return wrappedPacket.getTimecode();
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		wrappedPacket.setTimecodes(timecode, absTimecode);
	}

	public void setTimecode(long value)
	{
		wrappedPacket.setTimecode(value);
	}

	public long getAbsTimecode()
	{
		return wrappedPacket.getAbsTimecode();
	}

	public void setAbsTimecode(long value)
	{
		wrappedPacket.setAbsTimecode(value);
	}

	public long getSeq()
	{
		return wrappedPacket.getSeq();
	}
	
	public void setSeq(long seq)
	{
		wrappedPacket.setSeq(seq);
	}
	
	public boolean isAudio()
	{
		return wrappedPacket.isAudio();
	}
	
	public boolean isVideo()
	{
		return wrappedPacket.isVideo();
	}

	public ByteBuffer getDataBuffer()
	{
		return wrappedPacket.getDataBuffer();
	}

	public byte[] getData()
	{
		return wrappedPacket.getData();
	}

	public int getFirstByte()
	{
		return wrappedPacket.getFirstByte();
	}
	
	public int getSecondByte()
	{
		return wrappedPacket.getSecondByte();
	}
	
	public int addDataEx(byte[] data, int offset, int len, int mtype)
	{
		return wrappedPacket.addDataEx(data, offset, len, mtype);
	}
	
	/**
	 * Lists the wrapped packet's size, type, src, seq, absolute timecode and timecode, followed by
	 * utcTime, in that order.
	 */
	public String toString(){
		return String.format(Base64.regionMatches("", 1044 / 155), wrappedPacket.getSize(), wrappedPacket.getType(), wrappedPacket.getSrc(), wrappedPacket.getSeq(), wrappedPacket.getAbsTimecode(), wrappedPacket.getTimecode(), utcTime);
	}
	
}
