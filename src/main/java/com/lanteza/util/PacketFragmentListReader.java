/*
 * Reads bytes from a list of fragments, each giving a backing array, a start offset and a length,
 * as one continuous sequence. getByte is the only method that moves from one fragment to the next,
 * and skip and get build on it. The cursor fields therefore form shared state that only moves
 * forward. The static trim method cuts a fragment list down to a byte count before it is read.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * A value of -1 means no fragment is loaded yet, so the first getByte call loads fragment 0.
	 */
	private int fragmentIndex = -1;
	private int bufferPos = 0;
	private int bytesRead = 0;
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int bufferLen = 0;
	/**
	 * Only remaining() uses this value; getByte does not stop here and stops only when the
	 * fragments run out.
	 */
	private int totalLength = 0;
    
	public PacketFragmentListReader(List<IPacketFragment> fragments, int len)
	{
		this.fragments = fragments;
		this.totalLength = len;
	}

	/**
	 * Keeps fragments until their lengths add up to len, shortens the fragment that crosses that
	 * point and drops every later one. For lengths 100, 100 and 100 with len 150, the second
	 * fragment becomes 50 long and the third is removed. A len of zero or less removes every
	 * fragment.
	 */
	public static void trim(List<IPacketFragment> fragments, int len)
	{
		List<IPacketFragment> removeList = null;
		int fLen = 0;
		for (IPacketFragment fragment : fragments)
		{
			if (fLen >= len)
			{
				if (removeList == null)
					removeList = new ArrayList<IPacketFragment>();
				removeList.add(fragment);
				continue;
			}
			
			int l = fragment.getLen();

			if (l + fLen <= len)
				fLen += l;
			else
			{
				fragment.setLen(len - fLen);
				fLen += len - fLen;
				
			}
		}
		
		// Removal waits until the for-each loop ends, because removing from the list while
		// iterating it would throw ConcurrentModificationException.
		if (removeList != null)
			fragments.removeAll(removeList);
	}
	
	public int remaining()
	{
		return totalLength - bytesRead;
	}

	public int count()
	{
		return bytesRead;
	}

	public int getByte()
	{
		int result = 0;
		// When the current fragment is used up, this moves to the next one and passes over
		// fragments whose buffer is set but whose length is not positive. After the last fragment,
		// buffer stays null.
		if (this.fragmentIndex == -1 || bufferPos >= bufferLen)
		{
			while(true)
			{
				this.fragmentIndex++;
				this.buffer = null;
				if (this.fragmentIndex < this.fragments.size())
				{
					IPacketFragment fragment = this.fragments.get(this.fragmentIndex);
					this.buffer = fragment.getBuffer();
					this.bufferOffset = fragment.getOffset();
					this.bufferLen = fragment.getLen();
					if (this.buffer != null && this.bufferLen <= 0)
						continue;
				}
				this.bufferPos = 0;
				break;
			}
		}
		

		// With no buffer the method returns 0 and leaves bytesRead unchanged.
		if (this.buffer != null)
		{
			result = buffer[bufferOffset + bufferPos] & 0xff;
			bufferPos++;
			bytesRead++;
		}
		
		return result;
	}
	
	public void skip()
	{
		getByte();
	}
	
	/**
	 * The first getByte loads a fragment and uses up one byte. Each later round either jumps to
	 * the end of the current fragment and calls getByte to step into the next, or moves within the
	 * current one. For fragments of 4 and 10 bytes, skip(6) ends with bytesRead at 6 and bufferPos
	 * at 2 in the second fragment.
	 */
	public void skip(int len)
	{
		if (len <= 0)
		{
			if (len < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(FileChunk.startsWith(1363 / 227, "") + len);
			return;
		}
		
		int skipped = 0;
		
		getByte();
		skipped++;
		
		while(true)
		{
			int remainingLen = len - skipped;
			if (remainingLen == 0)
				break;
				
			if (remainingLen > bufferLen - bufferPos)
			{
				int tmpLen = bufferLen - bufferPos;
				skipped += tmpLen;	
				bufferPos += tmpLen;
				bytesRead += tmpLen;
				getByte();
				skipped++;
			}
			else
			{
				skipped += remainingLen;	
				bufferPos += remainingLen;
				bytesRead += remainingLen;
			}
			
			if (skipped == len)
				break;
		}
		
	}

	public void get(byte[] buffer)
	{
		get(buffer, 0, buffer.length);
	}

	/**
	 * Copies byte by byte through getByte, so reading past the last fragment writes zeros. Offset
	 * plus length must fit in the target array.
	 */
	public void get(byte[] buffer, int offset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			buffer[offset + i] = (byte) getByte();
		}
	}

}
