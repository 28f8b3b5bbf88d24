/*
 * Per-client session that owns a map of stream index objects keyed by URL id, creates them lazily
 * on first request and closes them all at shutdown. Every access to the map is done while
 * synchronized on the map itself. Index creation and caching for a given URL id happen inside that
 * lock, so concurrent requests for one id build only one index. The session also tracks chunk
 * continuity to log seeks and update the stream position. It records which fragment ids have
 * already had an ABST request, and relays session create and destroy events to the application's
 * module functions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	private long lastChunkIndex = -1L;
	private Set<String> firstABSTRequestIds = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super();
		
		// Connection type, protocol and timeout are fixed here for every session of this kind
		// before any request is handled.
		connectionHolder.setConnectionType(4);		
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	/**
	 * Copies the indexes out and clears the map while holding the lock, then closes them outside
	 * it, so a slow close never blocks other threads waiting on the map.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			// After the clear, a later getIndex or getIndexLive call for the same id builds a new
			// index rather than reusing a closed one.
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : indexList)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();

		super.shutdown();

		// The disconnect entry is written only for validated sessions, and it is bracketed by
		// updateLoggingValues and clearLoggingValues so the global log values apply only to this
		// entry.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,Base64.regionMatches("", 202 / 36),"disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String urlId)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(urlId);
		}
	}
	
	/**
	 * Builds, opens and indexes a live index with start 0 and duration -1. Any exception along the
	 * way is logged, and the partly built index is closed with close errors ignored. In that case
	 * null is returned, so callers must treat null as failure. For example, if open throws, index
	 * is already non-null, so close is attempted and null comes back.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamName, String streamExt, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean isIndexInit = false;
		
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, session, streamName, streamExt, urlId, 0, -1);
			index.open();
			index.indexFile(session);
			isIndexInit = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.regionMatches("", 35 * 11) + e.toString());
		}

		if (!isIndexInit)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e){}
			
			index = null;
		}
		
		return index;	
	}
	
	/**
	 * Returns the cached index for urlId or creates one. A null result is not cached, so the next
	 * request for the same id tries again. Creation happens while holding the map lock.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamName, String streamExt, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			if (index == null)
			{
				index = createIndexLive(appContext, session, streamName, streamExt, urlId);
				if (index != null)
					indexes.put(urlId, index);
			}
		}
		
		return index;
	}
	
	/**
	 * Same cache-or-create pattern as getIndexLive, but for a file index bounded by startTimecode
	 * and playDuration. Once an index is cached for urlId, later calls return it whatever start
	 * and duration they pass.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamName, String streamExt, String urlId, long startTimecode, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		appContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			if (index == null)
			{
				boolean isIndexInit = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appContext, session, streamName, streamExt, urlId, startTimecode, playDuration);
					index.open();
					index.indexFile(session);
					indexes.put(urlId, index);
					isIndexInit = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.regionMatches("", 312 / 73) + e.toString());
				}
				
				if (!isIndexInit)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e){}
					
					index = null;
				}
			}
		}
		
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 13 - 59), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// Position becomes the end of the chunk. For example, start 10000 with duration
				// 4000 sets it to 14000.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				// a non-consecutive chunk means the player seeked
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					// The position is first set to the new chunk's start for the seek entry, then
					// overwritten below with the chunk's end.
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", -24 - 1), "seek", 200, stream.getName());
				}
				
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTimecode + duration);
			}
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has been called with the same id. The set only grows
	 * for the life of the session.
	 */
	public boolean isFirstABSTRequest(String fragmentId)
	{
		synchronized(firstABSTRequestIds)
		{
			return !firstABSTRequestIds.contains(fragmentId);
		}
	}
	
	public void addFirstABSTRequest(String fragmentId)
	{
		synchronized(firstABSTRequestIds)
		{
			firstABSTRequestIds.add(fragmentId);
		}
	}
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast fails with ClassCastException if a session of another type is passed in.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose) httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose) httpSession);
	}
}
