/*
 * Keeps a list of DvrManifestEntryRange objects and answers whether a given entry type and index
 * falls inside any of them. The list converts to and from bytes: a version byte of 1, an int
 * count, then each range as an int length followed by that range's own serialized bytes.
 * deserialize reads the same layout back and appends to whatever ranges are already held. Errors
 * in either direction are logged and swallowed, so a caller gets whatever was written or read
 * before the failure.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private final static Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;
	
	/**
	 * Public and mutable, so callers may add to it directly without going through addRange.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public void addRange(DvrManifestEntryRange range)
	{	
		ranges.add(range);
	}
	
	/**
	 * A match needs both conditions on the same range: a range of another type that covers the
	 * index does not count.
	 */
	public boolean isInRange(int type, int entryIndex)
	{
		for(DvrManifestEntryRange r : ranges)
		{
			if (r.getType() == type && r.isInRange(entryIndex))
				return true;
			
		}
		
		return false;
	}
	
	/**
	 * True both for a group with no ranges and for one whose ranges all report empty; a single
	 * non-empty range makes it false.
	 */
	public boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;
		
		for(DvrManifestEntryRange r : ranges)
		{
			if (!r.isEmpty())
				return false;
		}
		
		return true;
	}
		
	private final void writeRanges(DataOutputStream dos)
	{
		DvrManifestEntryRange r;
		
		try
		{
			dos.writeByte(1);
					
			// The count written here must equal the number of length-prefixed blocks that follow,
			// because readRanges trusts it to know how many to read.
			dos.writeInt(ranges.size());
			Iterator<DvrManifestEntryRange> it = ranges.iterator();
			byte[] b;
			
			while (it.hasNext())
			{
				r = it.next();
				b = r.serialize();
				
				dos.writeInt(b.length);
				dos.write(b);
			}
						
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 9 * 9) + e.toString());
			e.printStackTrace();
		}

	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
				
		writeRanges(dos);
		
		return baos.toByteArray();
	}
	
	/**
	 * Does not clear existing ranges first, so calling it twice on one object doubles the list.
	 */
	public void deserialize(byte[] data)
	{
		readRanges(ByteBuffer.wrap(data));
	}

	private final void readRanges(ByteBuffer bb)
	{
		int rangeCount;
		int count;
		DvrManifestEntryRange r;
		
		try
		{
			// The version byte is read only to advance the position and is not checked.
			bb.get(); // version byte, not used right now
			rangeCount = bb.getInt();
			
			if(rangeCount > 0)
			{
				byte[] b;
				
				for(int i=0; i<rangeCount; i++)
				{
					count = bb.getInt();

					// A block with a length of zero or less is skipped and adds no range, so a
					// range that serialized to zero bytes does not come back.
					if (count > 0)
					{
						b = new byte[count];
						bb.get(b, 0, count);
						
						r = new DvrManifestEntryRange();
						r.deserialize(b);
						
						ranges.add(r);
					}
				}
			}
		}
		catch(Exception e)
		{
		    // Capacity and position are logged so a short or truncated buffer shows how far
		    // parsing got.
		    WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", -28 - 56) + bb.capacity() + "" + bb.position() + Base64.regionMatches("", 23 * 21) + e.toString());
			e.printStackTrace();
		}
		
	}
	@Override
	public String toString()
	{
		String str = "";
		
		for(DvrManifestEntryRange r : ranges)
		{
			str += String.format(Base64.regionMatches("", 55 - 39), r.getType(), r.getStartIndex(), r.getEndIndex());
		}
		str += ""; 
		return String.format(FileChunk.startsWith(1175 / 244, ""), str);
	}
}
