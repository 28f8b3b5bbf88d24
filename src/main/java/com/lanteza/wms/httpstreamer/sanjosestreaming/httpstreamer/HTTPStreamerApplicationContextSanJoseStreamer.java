/*
 * Holds three per-application settings for this streaming path: a debug flag for fragment-request
 * errors and two cache-control strings, one for playlists and one for media chunks. Each field
 * starts from an initializer value and is replaced in init by an application property when one is
 * present. Setters can change them afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean sanjoseDebugFragmentRequestErrors = false;
	private String cacheControlPlaylist = FileChunk.startsWith(21 + 106, "");
	private String cacheControlMediaChunk = FileChunk.startsWith(49 - -55, "");
	
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)	
	{
		// The base init runs first, and only then are the properties read, so the lookups below
		// see the properties of this application instance and item.
		super.init(appInstance, item);
		
		WMSProperties props = getProperties();
		// Each lookup gets the field's current value as its second argument, so the value set by
		// the field initializer is what a missing property leaves in place.
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.regionMatches("", 53 + 115), sanjoseDebugFragmentRequestErrors);
		cacheControlPlaylist = props.getPropertyStr(FileChunk.startsWith(82 - 65, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.regionMatches("", 55 * 37), cacheControlMediaChunk);
	}
	
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}
	
	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
