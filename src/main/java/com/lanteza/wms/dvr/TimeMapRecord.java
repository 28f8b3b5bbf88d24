/*
 * Links one instant across three clocks, DVR time, packet timecode and UTC timecode, with an
 * optional name. It writes itself to a byte array in a fixed layout and reads the same layout
 * back. getSerializeSize tells how many bytes serialize will write, so callers size the buffer
 * with it before serializing.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	/**
	 * No constructor sets extra, and only deserialize changes it, yet it is serialized, compared
	 * and hashed like the public fields.
	 */
	private long extra = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
		super();
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		super();
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	/**
	 * Compares the four numeric fields, including extra, and ignores name.
	 */
	public boolean equals(TimeMapRecord other)
	{
		if
		(
			this.dvrTime == other.dvrTime
			&&
			this.packetTimecode == other.packetTimecode
			&&
			this.extra == other.extra
			&&
			this.utcTimecode == other.utcTimecode
		)
			return true;
		return false;
	}

	@Override
	public int hashCode()
	{
		// Each long is cast to its low 32 bits before being folded in with the factor 31, on top
		// of the Object hash.
		int hash = super.hashCode();
		hash = 31 * hash + ((int)dvrTime);
		hash = 31 * hash + ((int)packetTimecode);
		hash = 31 * hash + ((int)extra);
		hash = 31 * hash + ((int)utcTimecode);
		hash = 31 * hash + ((name == null) ? 0 : name.hashCode());
		return hash;
	}
	
	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The fixed part totals 37 bytes, and the name bytes use the platform default charset; for
	 * example, the name "cam1" gives 41.
	 */
	public int getSerializeSize()
	{
		// version, dvr time, packet timecode, extra, utc time, name length, name
		int size = 1 + 8 + 8 + 8 + 8 + 4; 
		if(name != null)
			size += name.getBytes().length;
		return size;
	}

	/**
	 * Writes from startPos and returns the position after the last byte written, so several
	 * records can be packed back to back. data must hold at least getSerializeSize bytes from
	 * startPos.
	 */
	public int serialize(byte[] data, int startPos)
	{
		int pos = startPos;
		data[pos++] = 1; //version
		BufferUtils.longToByteArray(dvrTime, data, pos, 8); pos += 8;
		BufferUtils.longToByteArray(packetTimecode, data, pos, 8); pos += 8;
		BufferUtils.longToByteArray(extra, data, pos, 8); pos += 8;
		BufferUtils.longToByteArray(utcTimecode, data, pos, 8); pos += 8;
		int nameLen = name != null ? name.getBytes().length : 0;
		BufferUtils.intToByteArray(nameLen, data, pos, 4); pos += 4;
		if(name != null)
		{
			System.arraycopy(name.getBytes(), 0, data, pos, nameLen); pos += nameLen;
		}
		
		return pos;
	}
	
	/**
	 * Reads the layout written by serialize and returns the next position. A zero name length
	 * leaves name unchanged, so an object that is read into again keeps its earlier name.
	 */
	public int deserialize(byte[] data, int startPos, int len)
	{
		int pos = startPos;
		byte version = data[pos++];
		dvrTime = BufferUtils.byteArrayToLong(data, pos, 8); pos += 8;
		packetTimecode = BufferUtils.byteArrayToLong(data, pos, 8); pos += 8;
		extra = BufferUtils.byteArrayToLong(data, pos, 8); pos += 8;
		utcTimecode = BufferUtils.byteArrayToLong(data, pos, 8); pos += 8;
		int nameLen = BufferUtils.byteArrayToInt(data, pos, 4); pos += 4;
		if(nameLen > 0)
		{
			byte[] bname = new byte[nameLen];
			System.arraycopy(data, pos, bname, 0, nameLen); pos += nameLen;
			name = new String(bname);
		}
		
		return pos;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(728 / 193, ""), dvrTime, utcTimecode, packetTimecode);
	}
}
