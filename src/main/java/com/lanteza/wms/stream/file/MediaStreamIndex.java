/*
 * Maps whole seconds of play time to long locations, with one slot for every 1000 timecode units.
 * indexFileSet fills the slots and grows the array in steps of 3600. length counts the used slots,
 * which indexFileGet clamps to and indexFileShrink trims down to. hitEnd is a stored flag only.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long index[] = null;
	private int length = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}

	@Override
	public MediaStreamIndex clone()
	{
		MediaStreamIndex cindex = new MediaStreamIndex();
	
		// The whole array is copied, spare capacity included, and length is copied only when an
		// array exists.
		cindex.length = 0;
		cindex.hitEnd = hitEnd;
		if (index != null)
		{
			cindex.index = new long[index.length];
			System.arraycopy(index, 0, cindex.index, 0, cindex.index.length);
			cindex.length = length;
		}

		return cindex;
	}
	
	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.regionMatches("",33*33)+length);
		for (int i = 0; i < length; i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.startsWith(1111/179,"")+i+FileChunk.startsWith(555/90,"")+index[i]);
		}
	}

	public void indexFileIncSize(int size)
	{
		// The array only ever grows here, and existing entries are kept.
		if (size > (index == null ? 0 : index.length))
		{
			long[] nindex = new long[size];
			if (index != null)
				System.arraycopy(index, 0, nindex, 0, index.length);
			index = nindex;
		}
	}

	public void indexFileShrink()
	{
		if (index == null)
			return;
		
		if (length == 0)
		{
			index = null;
			return;
		}
		
		if (length != index.length)
		{
			long[] nindex = new long[length];
			System.arraycopy(index, 0, nindex, 0, length);
			index = nindex;
		}
	}
	
	public void indexFileSet(int idx, long location)
	{
		int isize = (index == null ? 0 : index.length);
		if (idx >= isize)
			indexFileIncSize(isize + 3600);
		if (idx < index.length)
		{
			index[idx] = location;
			// length becomes idx+1 even when writing below it, so after entries 0..9, setting
			// index 4 leaves length 5.
			length = idx + 1;
		}
	}

	public long indexFileGet(long startTC)
	{
		if (startTC < 0)
			startTC = 0;
		
		// For example, startTC 4500 gives slot 4; a slot past the last used one falls back to the
		// last entry.
		int idx = (int)(startTC / 1000);
		if (index != null)
		{
			idx = (idx < length ? idx : (length - 1));
			return index[idx];
		}
		return -1;
	}

	/**
	 * Returns the last used location, or -1 when no array exists.
	 */
	public long indexFileLast()
	{
		if (index != null)
			return index[length-1];
		return -1;
	}

	public long get(int idx)
	{
		return index[idx];
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}
	
	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

}
