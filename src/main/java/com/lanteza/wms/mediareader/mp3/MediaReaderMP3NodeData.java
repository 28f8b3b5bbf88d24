/*
 * Holds cached index data for an MP3 reader: two MediaStreamIndex objects, a checksum string and a
 * last-access time. isHitEnd and getExtent read only from the primary index, clone copies every
 * field under this object's lock, and touch records the access time.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderMP3NodeData implements IMediaIndexItem
{
	private MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();
	private MediaStreamIndex mediaStreamSamples = new MediaStreamIndex();
	private long lastAccessed = 0;	
	private String checksum = FileChunk.startsWith(1695 / 247, ",-e`yxeci%:");
	
	public MediaStreamIndex getMediaStreamIndex()
	{
		return mediaStreamIndex;
	}

	public void setMediaStreamIndex(MediaStreamIndex mediaStreamIndex)
	{
		this.mediaStreamIndex = mediaStreamIndex;
	}

	public MediaStreamIndex getMediaStreamSamples()
	{
		return mediaStreamSamples;
	}

	public void setMediaStreamSamples(MediaStreamIndex mediaStreamSamples)
	{
		this.mediaStreamSamples = mediaStreamSamples;
	}


	/**
	 * Returns false when no index is set; otherwise it returns the index's own end flag.
	 */
	public boolean isHitEnd()
	{
		return mediaStreamIndex==null?false:mediaStreamIndex.isHitEnd();
	}
	
	/**
	 * Returns the index length, or 0 when no index is set.
	 */
	public int getExtent()
	{
		return mediaStreamIndex==null?0:mediaStreamIndex.getLength();
	}

	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}
	
	/**
	 * Computes the checksum from the given reader through MediaIndexCacheSingleton.toChecksum.
	 */
	public void setChecksum(IRandomAccessReader seekableInput)
	{
		this.checksum = MediaIndexCacheSingleton.toChecksum(seekableInput);
	}
	
	@Override
	public IMediaIndexItem clone()
	{
		MediaReaderMP3NodeData nodeData = new MediaReaderMP3NodeData();
		// The setters do not lock, so this lock only orders clone against other code synchronizing
		// on this item.
		synchronized(this)
		{
			nodeData.mediaStreamIndex = mediaStreamIndex.clone();
			nodeData.mediaStreamSamples = mediaStreamSamples.clone();
			nodeData.lastAccessed = lastAccessed;
			nodeData.checksum = checksum;
		}
		return nodeData;
	}

	public long getLastAccessed()
	{
		return lastAccessed;
	}

	public void setLastAccessed(long lastAccessed)
	{
		this.lastAccessed = lastAccessed;
	}
	
	/**
	 * Sets lastAccessed to the current wall-clock time in milliseconds.
	 */
	public void touch()
	{
		this.lastAccessed = System.currentTimeMillis();
	}
}
