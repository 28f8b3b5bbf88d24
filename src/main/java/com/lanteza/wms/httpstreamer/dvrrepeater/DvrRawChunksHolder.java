/*
 * Packs a list of DvrRawChunkBlocks into one message: a marker byte, a block count, then each
 * block's bytes behind its own length. Deserializing appends to the existing list, so an unused
 * holder yields exactly the decoded blocks. As in DvrRawChunkBlock, errors are logged and the
 * holder keeps whatever was read before the failure.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;

	/**
	 * The list can be replaced through setBlockList, including with null, which getNumberChunks
	 * reports as 0.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();
	
	public DvrRawChunksHolder()
	{
	}
	
	public void addChunk(DvrRawChunkBlock chunk)
	{
		blockList.add(chunk);
	}
	
	public List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}
	
	public void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public int getNumberChunks()
	{
		if (blockList == null)
			return 0;
		
		return blockList.size();
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			// A null or empty list still writes the marker and a count of 0, so readers decode an
			// empty list.
			if (blockList != null && !blockList.isEmpty())
			{
				dos.writeByte(1);
				dos.writeInt(blockList.size());
				for(DvrRawChunkBlock blob : blockList)
				{
					// A block that wrote nothing is recorded with length 0.
					byte[] serialData = blob.serialize();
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
			}
			else
			{
				dos.writeByte(1);
				dos.writeInt(0);
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 93 - 31)+blockList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(23 * 7, "")+e.toString());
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
			bb.get(); // marker
			int listSize = bb.getInt();
			// A count of zero or less reads nothing further.
			if (listSize > 0)
			{
				for (int i = 0; i < listSize; i++)
				{
					int deserialDataLen = bb.getInt();
					// Zero-length entries are skipped, so the list can be shorter than the count.
					// For example, count 3 with lengths 12, 0 and 12 yields 2 blocks.
					if (deserialDataLen > 0)
					{
						// An overrun throws and is caught below, and blocks added before it stay
						// in the list.
						if (deserialDataLen > bb.remaining())
							throw new BufferUnderflowException();
						byte[] deserialData = new byte[deserialDataLen];
						bb.get(deserialData, 0, deserialData.length);
						DvrRawChunkBlock blob = new DvrRawChunkBlock();
						blob.deserialize(deserialData);
						addChunk(blob);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 360 / 65)+bb.capacity()+""+bb.position()+FileChunk.startsWith(-37 - 59, "")+e.toString());
			e.printStackTrace();
		}
	}

}
