/*
 * Serves one Cupertino HTTP streaming session: the constructor sets the connection type, protocol
 * and session timeout, and the session keeps a per-session cache of VOD indexes keyed by index
 * name. getIndex builds, opens and indexes an index on first request for a name, notifying the
 * application context's VOD listeners after each step. shutdown closes every cached index before
 * the base shutdown and writes a disconnect log entry for validated sessions. logLiveChunk and
 * logVODChunk advance the stream position under the base lock, and the VOD path treats a break in
 * chunk order as a seek.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Index cache keyed by index name; every access in this class synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never reported as a seek.
	 */
	private long lastChunkIndex = -1L;
	
	public HTTPStreamerSessionCupertino()
	{
		super();
		
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}
	
	private final void closeIndexes()
	{
		// The map is copied and emptied inside the lock and the indexes are closed outside it, so
		// slow close calls do not hold up containsIndex or getIndex on other threads.
		List<IHTTPStreamerCupertinoIndex> v = new ArrayList<IHTTPStreamerCupertinoIndex>();
		
		synchronized(indexes)
		{
			v.addAll(indexes.values());
			indexes.clear();
		}
		
		// Looked up once for all indexes; when it is null the indexes are still closed but no
		// destroy notification is sent.
		IHTTPStreamerApplicationContext appContextHttpStreamer = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(),true);
		
		for(IHTTPStreamerCupertinoIndex index: v)
		{
			index.close();
			
			if (appContextHttpStreamer != null)
				((HTTPStreamerApplicationContextCupertinoStreamer)appContextHttpStreamer).notifyVODListenerOnDestroy(index);
		}
	}
	
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		// Logging values are put just before the disconnect entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.startsWith(116 + 34, "ubh|housq"), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	// VOD support
	public boolean containsIndex(String indexName)
	{
		boolean ret = false;
		
		synchronized(indexes)
		{
			ret = indexes.containsKey(indexName);
		}
		
		return ret;
	}

	// VOD support
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appCntx,String rootDir, String mediaName, String indexName, IHTTPStreamerSession httpSession)
	{
		// Probes by building an index of the matching kind (content type 2 gets a playlist index,
		// anything else a file index), initializing it with start 0 and end -1, then opening and
		// closing it. The result is true only if none of these steps throws; any exception is
		// logged as a warning and false is returned.
		boolean ret = false;
		
		IHTTPStreamerCupertinoIndex index = null;
		
		IApplicationInstance appInstance =  appCntx.getAppInstance();

		try
		{
			if (appInstance.getMediaReaderContentType(mediaName) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			
			index.init(appCntx, httpSession, rootDir, mediaName, indexName,0,-1);
			index.open();
			index.close();
			index = null;
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(Base64.regionMatches("", 25 * 29) + e.toString());
		}
		
		// index is still non-null here only when init, open or close threw; errors from this
		// second close are ignored.
		if (index != null)
		{
			try
			{
				index.close();
			}
			catch (Exception e)
			{
				
			}
			index = null;
		}
		
		return ret;
		
	}
	
	// VOD support
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appCntx,IHTTPStreamerSession httpSession,String rootDir, String mediaName, String indexName,long start,long end)
	{
		// Returns the cached index for indexName, or builds one. start and end are used only on
		// that first build, so a later call with the same name gets the cached index whatever
		// range it asks for. Building inside the lock stops two concurrent requests for one name
		// from both building it.
		IHTTPStreamerCupertinoIndex index = null;

		IApplicationInstance appInstance =  appCntx.getAppInstance();

		synchronized(indexes)
		{
			index = indexes.get(indexName);
			if (index == null)
			{
				boolean success = false;
				
				try
				{
					if (appInstance.getMediaReaderContentType(mediaName) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appCntx).notifyVODListenerOnCreate(index,appCntx,httpSession,rootDir,mediaName,indexName);

					index.init(appCntx, httpSession, rootDir, mediaName, indexName,start,end);
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appCntx).notifyVODListenerOnInit(index,appCntx,httpSession,rootDir,mediaName,indexName);

					index.open();
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appCntx).notifyVODListenerOnOpen(index,appCntx,httpSession,rootDir,mediaName,indexName);

					index.indexFile(httpSession);
					// The index is cached only after indexFile succeeds.
					indexes.put(indexName,index);
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appCntx).notifyVODListenerOnIndex(index,appCntx,httpSession,rootDir,mediaName,indexName);

					success = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(Base64.regionMatches("", 56 - -58) + e.toString());
				}
				
				// On failure the partly built index is closed, with close errors ignored, and null
				// is returned.
				if (!success)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
						
					} 
					index = null;
				}
				
			}
		}
		return index;
	}
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -52 - -37), "http (cupertino)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	// logging only
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(lock)
		{
			// The live position is the chunk's end, e.g. start 10000 plus duration 4000 gives
			// 14000.
			long end = chunk.getStartTimecode() + chunk.getDuration();
			
			setStreamPosition(end);
		}
	}

	// VOD only
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(lock)
		{
			long idx = chunk.getChunkIndex();
			
			long start = chunk.getStartTimecode();
			long end = start + chunk.getDuration();
		
			// A chunk whose index is not last+1 counts as a seek: with last 5 and new index 9, the
			// position jumps to chunk 9's start and a seek entry is logged. In every case the
			// position then moves to the chunk's end.
			if (lastChunkIndex >= 0)
			{
				if (idx != lastChunkIndex + 1)
				{
					setStreamPosition(start);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 39 * 27), "seek", 200, stream.getName());
				}
			}
			lastChunkIndex = idx;
			
			setStreamPosition(end);
		}
	}
	
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		// The passed session must be a HTTPStreamerSessionCupertino, otherwise the cast throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino) httpSession);
	}


}
