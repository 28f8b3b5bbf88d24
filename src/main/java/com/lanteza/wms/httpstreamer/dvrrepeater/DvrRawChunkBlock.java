/*
 * Converts one DvrChunk, tagged with an index and a type, to and from its binary block form. The
 * stream-based serialize writes the block, the no-argument form collects it into a byte array, and
 * the byte-array deserialize wraps its input for the buffer-based parser. Failures are logged
 * rather than thrown, so callers get empty output or a partly filled block.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}
	
	public DvrRawChunkBlock()
	{
		
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	/*
	 * DvrChunkBlock:
	 *    marker:   1B -> 0x01
	 *    index:    4B -> int
	 *    type:     4B -> int
	 *    blobSize: 4B -> int
	 *    blob:     nB -> byte[] 
	 */
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// A block with a negative index or type, or with no chunk, writes nothing and only
			// logs a warning, so serialize() then returns an empty array.
			if (index >= 0 && type >= 0 && chunk != null)
			{
				dos.writeByte(1);
				dos.writeInt(index);
				dos.writeInt(type);
				// A chunk that serializes to null or zero bytes is written with size 0 and no
				// payload.
				byte[] serialData = chunk.serialize(false);
				if (serialData != null && serialData.length > 0)
				{
					dos.writeInt(serialData.length);
					dos.write(serialData);
				}
				else
				{
					dos.writeInt(0);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(809 / 127, "")+index+FileChunk.startsWith(-6 - 41, "")+type+Base64.regionMatches("", 12 + 18)+chunk);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 47 * 15)+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		deserialize(bb);
	}
	
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// The marker byte is skipped without checking its value.
			bb.get(); // marker
			index = bb.getInt();
			type = bb.getInt();
			int deserialDataLen = bb.getInt();
			// A size of 0 leaves chunk untouched, which is null on a new block. A size larger than
			// the bytes left, such as 20 with 10 remaining, throws and is caught below, leaving
			// index and type set but no chunk.
			if (deserialDataLen > 0)
			{
				if (deserialDataLen > bb.remaining())
					throw new BufferUnderflowException();
				byte[] deserialData = new byte[deserialDataLen];
				bb.get(deserialData, 0, deserialData.length);
				chunk = new DvrChunk();
				chunk.deserialize(deserialData);
			}
		}
		catch(Exception e)
		{
			// The log records the buffer capacity and read position at the point of failure.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 37 + 64)+bb.capacity()+""+bb.position()+Base64.regionMatches("", 1120 / 226)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(17 + 91, ""), Integer.valueOf(index), Integer.valueOf(type), chunk);
	}
	
}
