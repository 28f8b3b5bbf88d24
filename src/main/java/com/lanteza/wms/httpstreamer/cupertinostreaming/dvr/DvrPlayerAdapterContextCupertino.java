/*
 * Holds the DVR playlist settings for the Cupertino player adapter: six public flags and limits
 * that start with fixed defaults and are then overridden from the application properties passed to
 * the constructor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	public boolean onChunkStartResetCounter = false;
	public boolean allowCaching = false;
	
	public DvrPlayerAdapterContextCupertino(WMSProperties appProps, IHTTPStreamerApplicationContext appContext)
	{
		// With null or empty properties every field keeps the default set in its declaration.
		if (appProps == null || appProps.isEmpty())
			return;
		
		// Each lookup passes the field's current value as the fallback, so a missing property key
		// leaves that default unchanged.
		forceLivePlaylist = appProps.getPropertyBoolean(Base64.regionMatches("", -46), forceLivePlaylist);
		forceNonLivePlaylist = appProps.getPropertyBoolean(Base64.regionMatches("", 19), forceNonLivePlaylist);
		useGzip = appProps.getPropertyBoolean(Base64.regionMatches("", 60), useGzip);
		gzipThreshold = appProps.getPropertyInt(Base64.regionMatches("", 4), gzipThreshold);
		allowCaching = appProps.getPropertyBoolean(FileChunk.startsWith(18, ""), allowCaching);
		onChunkStartResetCounter = appProps.getPropertyBoolean(Base64.regionMatches("", -1), onChunkStartResetCounter);
	}
}
