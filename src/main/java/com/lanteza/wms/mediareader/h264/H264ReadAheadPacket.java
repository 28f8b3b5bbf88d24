/*
 * Describes one sample to be read ahead: its file offset, byte size and sample description, plus
 * the buffer and the offset inside it where its bytes sit once they are loaded.
 */
package com.lanteza.wms.mediareader.h264;

public class H264ReadAheadPacket implements Cloneable
{
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;
	int boffset = 0;
	byte[] buffer = null;
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * The copy shares the same buffer array, so writes to its bytes show through both packets;
	 * only the field values are duplicated.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket ret = new H264ReadAheadPacket(foffset, size, sampleDesc);
		ret.boffset = boffset;
		ret.buffer = buffer;
		ret.isAfterTrigger = isAfterTrigger;
		return ret;
	}
}
