package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

public class AMFPacket
{
	protected int type = 0;
	protected int src = 0;
	protected int size = 0;
	protected int filled = 0;
	protected byte[] data = null;
	protected long timecode = 0;
	protected long absTimecode = 0;
	protected long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = Math.max(size, 0);
		this.data = new byte[this.size];
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = this.type;
		packet.src = this.src;
		packet.size = this.size;
		packet.filled = this.filled;
		packet.data = this.data == null ? null : this.data.clone();
		packet.timecode = this.timecode;
		packet.absTimecode = this.absTimecode;
		packet.seq = this.seq;
		return packet;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		if (this.data == null || this.data.length < size)
		{
			byte[] newData = new byte[size];
			if (this.data != null)
				System.arraycopy(this.data, 0, newData, 0, Math.min(this.filled, size));
			this.data = newData;
		}
		this.size = size;
		if (this.filled > size)
			this.filled = size;
	}

	public void truncatePacket(int newSize)
	{
		if (newSize < 0 || newSize >= this.size)
			return;
		byte[] newData = new byte[newSize];
		System.arraycopy(this.data, 0, newData, 0, newSize);
		this.data = newData;
		this.size = newSize;
		if (this.filled > newSize)
			this.filled = newSize;
	}

	public int getMissing()
	{
		return this.size - this.filled;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		ByteBuffer dup = buffer.duplicate();
		byte[] newData = new byte[dup.remaining()];
		dup.get(newData);
		setDataBuffer(newData);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data == null ? new byte[0] : data;
		this.size = this.data.length;
		this.filled = this.size;
	}

	public ByteBuffer getDataBuffer()
	{
		if (this.data == null)
			return ByteBuffer.allocate(0);
		return ByteBuffer.wrap(this.data, 0, this.size);
	}

	public byte[] getData()
	{
		if (this.data == null)
			this.data = new byte[this.size];
		if (this.data.length != this.size)
		{
			byte[] newData = new byte[this.size];
			System.arraycopy(this.data, 0, newData, 0, Math.min(this.size, this.data.length));
			this.data = newData;
		}
		return this.data;
	}

	public int addData(byte[] buf, int offset, int len)
	{
		if (this.data == null || this.filled + len > this.data.length)
			setSize(Math.max(this.size, this.filled + len));
		if (this.filled + len > this.size)
			this.size = this.filled + len;
		System.arraycopy(buf, offset, this.data, this.filled, len);
		this.filled += len;
		return this.size - this.filled;
	}

	public int addDataEx(byte[] buf, int offset, int destOffset, int len)
	{
		if (this.data == null || destOffset + len > this.data.length)
			setSize(Math.max(this.size, destOffset + len));
		if (destOffset + len > this.size)
			this.size = destOffset + len;
		System.arraycopy(buf, offset, this.data, destOffset, len);
		if (destOffset + len > this.filled)
			this.filled = destOffset + len;
		return this.size - this.filled;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setType(byte type)
	{
		this.type = type & 0xFF;
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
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

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return this.seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		return this.type == 8;
	}

	public boolean isVideo()
	{
		return this.type == 9;
	}

	public int getFirstByte()
	{
		if (this.data == null || this.size < 1)
			return -1;
		return this.data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		if (this.data == null || this.size < 2)
			return -1;
		return this.data[1] & 0xFF;
	}

	public String toString()
	{
		return "type:" + this.type + " src:" + this.src + " size:" + this.size + " seq:" + this.seq + " tc:" + this.timecode + " abs:" + this.absTimecode;
	}
}
