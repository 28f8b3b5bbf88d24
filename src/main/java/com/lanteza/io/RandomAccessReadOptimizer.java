/*
 * Collects read requests keyed by file offset and serves them in offset order when flushReads is
 * called. Runs of exactly adjacent requests are merged into one seek and read into a shared
 * bufferSize buffer, then each requester's slice is copied out. A lone request, or one longer than
 * bufferSize, is read straight into its own buffer. Access to the shared reader is synchronized on
 * it, and setReader must be called before flushReads.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer {
	
	/**
	 * 48*1024 = 49152 bytes, the upper bound of one merged read.
	 */
	private int bufferSize = 48*1024;
	
	class ReadHolder
	{
		long offset = 0;
		int length = 0;
		byte[] buffer = null;
		int bufferOffset = 0;
		
		public ReadHolder(long offset, int length, final byte[] buffer, int bufferOffset)
		{
			this.offset = offset;
			this.length = length;
			this.buffer = buffer;
			this.bufferOffset = bufferOffset;
		}
	}
	
	/**
	 * The TreeMap gives the ascending-offset order the adjacency test relies on; adding a second
	 * request at the same offset replaces the first.
	 */
	private SortedMap<Long, ReadHolder> holders = new TreeMap<Long, ReadHolder>(); 
	
	private IRandomAccessReader reader = null;
	private String contextStr = FileChunk.startsWith(84+11,"");
	
	/**
	 * These counters accumulate across flushes and are never reset.
	 */
	private int combinedReadCount = 0;
	private int directReadCount = 0;
	private boolean debugLog = false;
	
	public RandomAccessReadOptimizer()
	{
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLog = true;
	}
		
	public void addRequest(long offset, int length, final byte[] buffer, int bufferOffset)
	{
		holders.put(new Long(offset), new ReadHolder(offset, length, buffer, bufferOffset));
	}	
	
	/**
	 * Seeks and reads directly into the requester's buffer; an exception leaves ret at 0, so the
	 * short-read warning is logged too, and there is no retry.
	 */
	private final void readSingle(ReadHolder holder)
	{
		directReadCount++;
		int ret = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(holder.offset);
				ret = reader.read(holder.buffer, holder.bufferOffset, holder.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.regionMatches("",7*55)+contextStr+FileChunk.startsWith(1204/242,"")+e.toString());
		}
		if (ret != holder.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(FileChunk.startsWith(47*7,"")+contextStr+Base64.regionMatches("",867/133)+ret+""+holder.length);
		}

	}
	
	private final void dispatchRead(List<ReadHolder> list, long offset, int length, byte [] buffer)
	{
		// A one-element run goes straight into its requester's buffer, with no copy through the
		// shared buffer.
		if (list.size() == 1)
			readSingle(list.get(0));
		else
			readCombined(list, offset, length, buffer);
	}

	/**
	 * Example: holders at offset 100 (length 50) and 150 (length 30) become one 80-byte read at
	 * 100; the first gets bytes 0 to 49 and the second bytes 50 to 79. On a short read no holder
	 * receives data.
	 */
	private final void readCombined(List<ReadHolder> list, long offset, int length, byte [] buffer)
	{
		combinedReadCount++;
		int ret = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(offset);
				ret = reader.read(buffer, 0, length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.regionMatches("",56+6)+contextStr+FileChunk.startsWith(55*33,"")+e.toString());
		}
		if (ret == length)
		{
			int pos = 0;
			Iterator<ReadHolder> iter2 = list.iterator();
			while(iter2.hasNext())
			{
				ReadHolder h = iter2.next();
				if (h.buffer != null)
					System.arraycopy(buffer, pos, h.buffer, h.bufferOffset, h.length);
				// pos also advances past a holder with a null buffer, so the slices after it stay
				// aligned.
				pos += h.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(FileChunk.startsWith(221/32,"")+contextStr+FileChunk.startsWith(136/34,"")+ret+""+length);
		}

	}
	
	public void flushReads() 
	{
		
		byte [] buffer = new byte[bufferSize];
		
		long nextOffset = -1;
		int nextLength = 0;
		
		Iterator<ReadHolder> iter = holders.values().iterator();
		List<ReadHolder> list = new ArrayList<ReadHolder>();

		while(iter.hasNext())
		{
			ReadHolder h = iter.next();
			
			// A run ends when the next request is not exactly contiguous (gaps and overlaps both
			// break it) or would push the total past bufferSize. For example, 40000 bytes at 0
			// then 10000 at 40000 totals 50000 > 49152, so they split. A nextOffset of -1 means no
			// run is open.
			if ((nextOffset >= 0 && nextOffset + nextLength != h.offset) || (nextLength + h.length > bufferSize))
			{
				if (list.size() > 0)
				{
					dispatchRead(list, nextOffset, nextLength, buffer);
				}
				list.clear();
				
				nextOffset = -1;
				nextLength = 0;
			}				

			// A request longer than bufferSize always fails the size test above, so any open run
			// has already been dispatched before this direct read.
			if (h.length > bufferSize)
			{
				readSingle(h);
				continue;
			}
			
			if (nextOffset < 0)
			{
				nextOffset = h.offset;
			}
			nextLength += h.length;
			list.add(h);

		}
		
		// Dispatches the last open run, which the loop never closes itself.
		if (list.size() > 0)
		{
			dispatchRead(list, nextOffset, nextLength, buffer);
		}
		list.clear();
	
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(Base64.regionMatches("",1143/167)+contextStr+Base64.regionMatches("",3*29)+holders.size()+FileChunk.startsWith(126-75,"")+combinedReadCount+Base64.regionMatches("",-66-(-38))+directReadCount+Base64.regionMatches("",15*47)+bufferSize);
		}
		
		// Clears the batch so the next one starts empty; the buffers belong to the callers.
		holders.clear();
	}

	public String getContextStr() {
		return contextStr;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader() {
		return reader;
	}

	public void setReader(IRandomAccessReader reader) {
		this.reader = reader;
	}
	
}
