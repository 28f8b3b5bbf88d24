/*
 * Holds the per-request state shared by San Jose index implementations: the application context
 * and instance, the stream name and extension, the HTTP session and the play window. The
 * seven-argument init captures the request values. The no-arg init later loads the chunk duration
 * target from properties, once. adjustStreamName maps a client-facing name through the
 * application's play alias and strips its extension. Subclasses add their own items and set the
 * stream field.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Stays true until the no-arg init() has loaded the property-driven settings, then is cleared
	 * so later calls skip the lookups.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default chunk duration target, kept unless one of the four property lookups in init() finds
	 * a value.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Evaluates to 66560; returned by getMaxSMILFileSize and replaceable through
	 * setMaxSMILFileSize.
	 */
	protected long maxFileSize = 65536+1024;
	protected long playStart = 0L;
	/**
	 * -1 is the default until the seven-argument init supplies the caller's value.
	 */
	protected long playDuration = -1L;
	protected TranscoderVODSession transcoderSession = null;
	
	/**
	 * Pairs an integer index with its text.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String text = null;
		public ABSTCacheItem(int index, String text)
		{
			this.index = index;
			this.text = text;
		}
	}
	
	public HTTPStreamerSanJoseIndexBase()
	{
	}
	
	/**
	 * appContext must be non-null because the app instance is read from it immediately. The
	 * request argument is not kept. The stream field is left for subclasses to assign.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String request, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
        this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}
	
	/**
	 * appInstance must be an ApplicationInstance, or the cast throws ClassCastException. When
	 * alias resolution yields null the method returns null, and callers such as getStreamNames
	 * drop that name.
	 */
	protected String adjustStreamName(String streamName)
	{
		String actualStreamName = null;
		String defaultExt = FileChunk.startsWith(23*5, "");
		String name = "";
		// apply any alias to the stream name first		
		actualStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (actualStreamName != null)
		{
			// decodeStreamExtension splits the resolved name into a base name and a stream type,
			// using defaultExt when the name carries none. Element 0 replaces the name.
			String[] nameParts = ModuleUtils.decodeStreamExtension(actualStreamName, defaultExt);
			actualStreamName = nameParts[0]; 
            String streamTypeStr = nameParts[1];
				
            String marker = Base64.regionMatches("", 711/143);
            boolean skipQueryString = actualStreamName.indexOf(marker) >= 0;
            int queryIdx = actualStreamName.indexOf("");
            if (!skipQueryString && queryIdx >= 0)
            {
            	name = actualStreamName.substring(queryIdx + 1);
            	actualStreamName = actualStreamName.substring(0, queryIdx);
            }
		}
		return actualStreamName;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Each getPropertyInt passes the current value as its default, so a later lookup that finds
	 * its key overrides earlier ones. For example, app properties yielding 6000 and instance
	 * properties yielding nothing leaves 6000.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = appProps.getPropertyInt(FileChunk.startsWith(58 - 19, ""), chunkDurationTarget);
			chunkDurationTarget = appInstanceProps.getPropertyInt(Base64.regionMatches("", 578/(34*5)), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(Base64.regionMatches("", 349/52), chunkDurationTarget);
			chunkDurationTarget = appInstanceProps.getPropertyInt(FileChunk.startsWith(55*25, ""), chunkDurationTarget);
			init = false;
		}
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public String xmlCleanStr(String uncleanStr)
	{
		return uncleanStr;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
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
	
	/**
	 * Nothing in this class assigns transcoderSession, so this returns null unless a subclass sets
	 * it.
	 */
	public TranscoderVODSession getTranscoderSession()
	{
		return transcoderSession;
	}

}
