/*
 * Provides the bitrate-to-stream mapping for a live San Jose request. init builds a disconnected
 * stream named after the request. When the extension's content type is 2, it also parses the media
 * list and creates one live item per qualifying rendition. Items are kept in a map keyed by
 * bitrate string and in a list that preserves order. Both are guarded by the map's monitor, and
 * readers copy the list before iterating. The file-oriented operations are no-ops that return
 * null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal bitrate string, for example 800000 becomes "800000". Two renditions
	 * with equal bitrates leave only the later one in the map, while order keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Rendition order as found in the media list. Changed only while synchronized on items,
	 * together with the map.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	public HTTPStreamerSanJoseLiveIndex()
	{
	}
	
	/**
	 * super.init runs first because the appInstance it sets is needed here. Items are built only
	 * when the extension's content type is 2; otherwise the index stays empty.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String request, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpSession, request, streamExt, streamName, playStart, playDuration);
		MediaStreamMap streamMap = appInstance.getStreams();
		stream = new MediaStreamDisconnected();							
		// The placeholder stream gets index 0 and an empty property set before it is named and
		// tied to the session.
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);
		int contentType = appInstance.getMediaReaderContentType(streamExt);
		if (contentType == 2)
			indexPlaylist();
	}

	/**
	 * ref only labels log messages. Only the first segment of the media list is used. A null list,
	 * a missing segment or an empty rendition list logs a warning and adds nothing. An exception
	 * part-way through keeps the items already added.
	 */
	public void indexPlaylist()
	{
		String ref = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		MediaList mediaList;
		try
		{
			mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.startsWith(58+23, "") + ref + Base64.regionMatches("", -39-1));
				return;
			}
			MediaListSegment segment = mediaList.getFirstSegment();			
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.startsWith(7*45, "") + ref + FileChunk.startsWith(61-(-51), ""));
				return;
			}
			List<MediaListRendition> mediaListRendition = segment.getRenditions();
			if (mediaListRendition.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.regionMatches("", 804/(20*9)) + ref + Base64.regionMatches("", 45*25));
				return;
			}
			
			for(MediaListRendition rendition : mediaListRendition)
			{
				// Only renditions whose type equals 9 and that are not audio-only become items.
				if (rendition.getType() != 9)
					continue;
				if (rendition.isWowzaAudioOnly())
					continue;
	
				String playlistName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
				indexItem.setStreamName(playlistName);
				indexItem.setBitrate(bitrate);
				synchronized (items)
				{
					items.put(bitrate+"", indexItem);
					order.add(indexItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.startsWith(3*7, "") + ref + Base64.regionMatches("", 912/215) + e.toString());
		}
	}
	
	/**
	 * Names as stored, without alias resolution or extension stripping.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotOrder();			//creates a snapshot, this is used to reduce synchronization time
		for (HTTPStreamerSanJoseLiveIndexItem item : items)
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}
	
	/**
	 * Each name goes through adjustStreamName. Names whose alias resolves to null are dropped, so
	 * this list can be shorter than getBitrates().
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotOrder();			//creates a snapshot, this is used to reduce synchronization time
		for (HTTPStreamerSanJoseLiveIndexItem item : items)
		{
			String streamName = item.getStreamName();
			String clientName = adjustStreamName(streamName);
			if (clientName != null)
			{
				streamNames.add(clientName);
			}
		}
		return streamNames;
	}
	
	/**
	 * Copies order while holding the items monitor, so callers iterate without holding the lock.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotOrder()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> list = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			list.addAll(order);
		}
		return list;
	}
	
	/**
	 * Bitrates follow the order list, so duplicates that collapsed in the map still appear here.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotOrder();			//creates a snapshot, this is used to reduce synchronization time
		for (HTTPStreamerSanJoseLiveIndexItem item : items)
		{
			Long bitrateObj = new Long(item.getBitrate());
			bitrates.add(bitrateObj);
		}
		return bitrates;
	}
	
	/**
	 * Matches the exact key string: "800000" finds the 800000 item, "800k" does not. Returns null
	 * when no item matches or the alias resolves to null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem indexItem = null;
		synchronized (items)
		{
			indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
		{
			streamName = indexItem.getStreamName();
			streamName = adjustStreamName(streamName);
		}
		return streamName;
	}

	/**
	 * Live indexes have no file reader, so open, indexFile and close do nothing.
	 */
	public void open()
	{
	}
	
	public void indexFile(IHTTPStreamerSession session)
	{
	}

	public void close()
	{
	}

	/**
	 * Playlist text, ABST data and chunks are not produced by this class; each returns null.
	 */
	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String bitrateStr)
	{
		return null;
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId)
	{
		return null;
	}
	
	
}
