/*
 * Represents one rendition of a file-based San Jose index. It holds media metadata such as
 * dimensions, bitrate, AVC level and profile, and MIME type, plus an ordered list of fragment
 * entries. open() obtains a San Jose-capable media reader for the stream. indexFile() lets that
 * reader fill the fragment list. getChunk() then asks the reader to fill the chunk for a given
 * fragment. Every use of the reader goes through mediaReaderLock, so opening, closing and chunk
 * reads from different threads see a consistent reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = FileChunk.startsWith(752/171, "");
	/**
	 * Fragment entries in the order they were added. getChunk treats chunk numbers as 1-based
	 * positions in this list.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	/**
	 * Null until open() succeeds and null again after close(); read and written only while holding
	 * mediaReaderLock.
	 */
	protected IMediaReaderSanJose mediaReader = null;
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open() passes the stream name through the application's play alias before
	 * choosing a reader.
	 */
	protected boolean resolvePlayAlias = false;

	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the zero-based position of the added entry, for example 0 for the first add.
	 * Duplicates are appended, not rejected.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Indexes at or past the end give null. A negative index makes ArrayList.get throw.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
	{
		if (idx < items.size())
		{
			return items.get(idx);
		}
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * With entries present, returns the last entry's stop timecode minus the first entry's start
	 * timecode. For example, a start of 2000 and a stop of 62000 give 60000. With no entries it
	 * falls back to duration, which is -1 unless set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			long trimmedDuration = lastItem.getStopTimecode() - firstItem.getStartTimecode();
			return trimmedDuration;
		}
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * The session argument is not used. Without an open reader nothing is indexed.
	 */
	public void indexFile(IHTTPStreamerSession session)
	{
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
			{
				mediaReader.indexFile(this);
			}
		}
	}

	/**
	 * Exceptions from the reader are logged rather than rethrown.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.regionMatches("", 124+41) + e.toString());
		}
	}

	/**
	 * Any current reader is closed first. The name is then optionally alias-resolved and split
	 * into base name and stream type. A reader is looked up by type and opened on the
	 * application's storage path. Failures are logged and leave mediaReader null.
	 */
	public void open()
	{
		synchronized (mediaReaderLock)
		{
			// close() takes the same monitor again; Java monitors are reentrant, so this does not
			// deadlock.
			if(mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String extension = Base64.regionMatches("", 1056/(8*31));
			
			String streamName = this.streamName;
			// An alias that resolves to null skips opening, leaving no reader.
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			if (streamName != null)
			{
				String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, extension);
				streamName = nameParts[0]; 
	            String streamTypeStr = nameParts[1];
					
	            String marker = Base64.regionMatches("", -48-40);
	            boolean skipQueryString = streamName.indexOf(marker) >= 0;
	            int queryIdx = streamName.indexOf("");
	            if (!skipQueryString && queryIdx >= 0)
	            {
	            	@SuppressWarnings("unused")
					String queryString = streamName.substring(queryIdx + 1);
	            	streamName = streamName.substring(0, queryIdx);
	            }
				// The reader type combines the decoded stream type with a fixed suffix, so the
				// factory lookup depends on the stream's type.
				String readerType = streamTypeStr + FileChunk.startsWith(53*49, "");
	
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerType);
				if (reader != null)
				{
					String srcPath = appInstance.getStreamStoragePath();
					// The reader is initialised with the index's stream and the resolved name,
					// then opened on the same storage path.
					reader.init(appInstance, index.getStream(), readerType, srcPath, streamName);
					reader.open(srcPath, streamName);
					// Only readers implementing IMediaReaderSanJose can index and fill chunks. Any
					// other reader is closed again, and the error is logged with the original
					// stream name.
					if (reader instanceof IMediaReaderSanJose)
					{
						synchronized (mediaReaderLock)
						{
							// Assigned under the lock only after open succeeded, so getChunk never
							// sees a reader that has not been opened.
							mediaReader = (IMediaReaderSanJose)reader;
						}
					}
					else
					{
						reader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.startsWith(112+121, "") + index.getStreamExt()+"" + this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.startsWith(58+93, "") + e.toString());
		}
	}

	/**
	 * chunkNumber is 1-based: chunk 1 uses items[0], and a number past the list size returns null.
	 * A chunkNumber of 0 or less makes List.get throw; this is logged and null is returned. The
	 * chunk is numbered with the zero-based position.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int itemIdx = (int)(chunkNumber-1);
			if (itemIdx < items.size())
			{
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(itemIdx);
				chunk = new LiveStreamPacketizerSanJoseChunk(itemIdx);
				synchronized (mediaReaderLock)
				{
					// With no open reader the chunk is discarded and null is returned.
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
				// The MDAT header is added after filling, outside the lock.
				if (chunk != null)
					chunk.addMDATHeader();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.startsWith(46 - 34, "") + e.toString());
		}
		return chunk;
	}	

	
	
	
	public int getAvcLevel()
	{
		return avcLevel;
	}
	
	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
	
	public int getAvcProfile()
	{
		return avcProfile;
	}
	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	/**
	 * Stored separately from the declared bitrate. Nothing in this class computes it.
	 */
	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}
	
	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}
	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	/**
	 * Per-item play window; independent of the index's own playStart and playDuration.
	 */
	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	


	
}
