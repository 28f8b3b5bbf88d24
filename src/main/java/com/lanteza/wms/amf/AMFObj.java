package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int src = 0;
	private int type = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private byte[] byteContainer = null;
	private int byteContainerLevel = 0;

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return this.id;
	}

	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return this.absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setAbsTimecodeShort(long timecode)
	{
		long high = this.absTimecode & ~0xFFFFFFL;
		long low = this.absTimecode & 0xFFFFFFL;
		timecode &= 0xFFFFFFL;
		if (timecode < low && (low - timecode) > 0x800000L)
			high += 0x1000000L;
		this.absTimecode = high | timecode;
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return this.longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return this.isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return this.chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	public void addChunk(byte[] buf, int offset, int len)
	{
		int needed = this.byteContainerLevel + len;
		if (this.byteContainer == null || this.byteContainer.length < needed)
		{
			byte[] newContainer = new byte[Math.max(needed, this.size)];
			if (this.byteContainer != null)
				System.arraycopy(this.byteContainer, 0, newContainer, 0, this.byteContainerLevel);
			this.byteContainer = newContainer;
		}
		System.arraycopy(buf, offset, this.byteContainer, this.byteContainerLevel, len);
	}

	public void incByteContainerLevel(int len)
	{
		this.byteContainerLevel += len;
	}

	public int getByteContainerLevel()
	{
		return this.byteContainerLevel;
	}

	public boolean isByteContainerEmpty()
	{
		return this.byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		return this.byteContainerLevel >= this.size;
	}

	public List<AMFObjChunk> getChunks()
	{
		List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();
		if (this.byteContainer != null && this.byteContainerLevel > 0)
			chunks.add(new AMFObjChunk(this.byteContainer, 0, this.byteContainerLevel));
		return chunks;
	}

	public void clearByteContainer()
	{
		this.byteContainer = null;
		this.byteContainerLevel = 0;
	}
}
