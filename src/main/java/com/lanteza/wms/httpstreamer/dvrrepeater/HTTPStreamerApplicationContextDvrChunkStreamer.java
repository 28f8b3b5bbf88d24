/*
 * Holds two per-application settings for the DVR chunk streamer, a boolean flag and a
 * cache-control string, each with a built-in default. init loads both from the application's
 * properties after the base context is set up.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	/**
	 * Default kept when the property is absent.
	 */
	private String cacheControl = Base64.regionMatches("",302/86);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// The base init runs first. Each field then passes its current value as the fallback, so a
		// missing property leaves it unchanged.
		super.init(appInstance, item);
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.regionMatches("",120-40), dvrChunkDebugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(FileChunk.startsWith(-30-35, ""), cacheControl);
	}

	

	public String getCacheControl()
	{
		return this.cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}



	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}



	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
	


}
