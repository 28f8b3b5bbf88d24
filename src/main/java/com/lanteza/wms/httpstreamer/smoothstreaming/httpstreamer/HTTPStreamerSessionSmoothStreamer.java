/*
 * Represents one Smooth Streaming HTTP client session and owns the stream indexes it opens, keyed
 * by map key. getIndex builds an index on first request and caches it, so later requests for the
 * same key share the same object. shutdown closes every cached index before the base shutdown and,
 * for a validated session, logs a disconnect. The notify methods pass session create and destroy
 * events to the application's module functions, and a live playlist can be attached through its
 * setter.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{

	/**
	 * Guarded by synchronizing on the map itself; holds only indexes whose init, open and
	 * indexFile all succeeded.
	 */
	private Map<String,IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String,IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	/**
	 * Sets a fixed connection type, session protocol and session timeout on every new session.
	 */
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();

		this.connectionHolder.setConnectionType(3);

		setSessionProtocol(0);

		setSessionTimeout(50000);

	}

	/**
	 * Copies and clears the map while holding the lock, then closes the indexes after releasing
	 * it. A getIndex call made meanwhile can't receive an index that is being closed, and close
	 * never runs while the map is locked.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> indexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSmoothStreamerIndex index : indexList)
		{
			index.close();
		}
	}

	/**
	 * Closes the indexes first, then runs the base shutdown. The logging values are set just
	 * before the disconnect entry and cleared right after it, so they only surround that one log
	 * call.
	 */
	@Override
	public void shutdown()
	{
		closeAllIndexes();		
		super.shutdown();
		if(isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,FileChunk.startsWith(47 * 25, ""),"disconnect",200,this.getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String mapKey)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(mapKey);
		}
	}

	/**
	 * Finds or creates the index for mapKey. The whole lookup and build runs under the map lock,
	 * so two concurrent callers for one key get the same index. Other lookups on this session wait
	 * until an index has been indexed.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession,IHTTPStreamerApplicationContext appContext, String streamExt, String mapKey,long playStart,long playDuration)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		
		IHTTPStreamerSmoothStreamerIndex streamIndex = null;

		synchronized (indexes)
		{
			streamIndex = indexes.get(mapKey);
			if (streamIndex == null)
			{
				boolean isLoaded = false;
				try
				{
					int mediaContentType = appInstance.getMediaReaderContentType(streamExt);
					// A reader content type of 2 for the extension chooses the playlist index, and
					// any other value chooses the file index.
					if(mediaContentType == 2)
						streamIndex = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						streamIndex = new HTTPStreamerSmoothStreamerIndexFile();

					streamIndex.init(httpSession,appContext, streamExt, mapKey,playStart,playDuration);
					streamIndex.open();
					streamIndex.indexFile();

					// The index is stored only after all three steps succeed, so the map never
					// holds a half-built index.
					indexes.put(mapKey, streamIndex);
					
					isLoaded = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.regionMatches("", 106 + 71)+e.toString());
					e.printStackTrace();
				}		
				
				// On failure a partly built index is closed and null is returned. Errors from
				// close are ignored. Nothing is cached for the key, so the next call tries to
				// build the index again.
				if(!isLoaded)
				{
					try
					{
						if (streamIndex != null)
							streamIndex.close();
					}
					catch (Exception e)
					{
					}
					streamIndex = null;
				}
			}
		}
		return streamIndex;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a fixed protocol label to the global log values on top of the base values.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 2 + 63), "http (smooth)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public void logLiveFragment(SmoothStreamerFragmentId id, PacketFragmentList fragment)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId id, PacketFragmentList fragment)
	{
	}


	/**
	 * httpSession must be a HTTPStreamerSessionSmoothStreamer, otherwise the cast throws
	 * ClassCastException; the same holds for notifyHTTPSessionDestroy.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}


	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
}
