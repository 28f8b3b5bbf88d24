/*
 * Turns a DVR playlist request's start and duration query parameters into a DvrPlaylistRequest,
 * clipped against the default window the base class computes for one store or a list of stores.
 * Both public entry points build that default in DVR time scale and pass it to one shared
 * adjuster. The adjuster reads the parameter names and a logging switch from DVR properties. A
 * requested start or end outside the default window is ignored and the default value stays, and
 * unparsable values are dropped silently.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";

	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Overwritten from properties on every request, and the current value is the fallback when the
	 * property is absent. So one call's setting carries into the next call.
	 */
	private boolean logRequests = false;

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, Map<String, String> requestUrlParams)
	{
		return getAdjustedPlaylistRequest(appCtx, requestUrlParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> requestUrlParams)
	{
		return getAdjustedPlaylistRequest(appCtx, requestUrlParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStoreList));
	}

	private final DvrPlaylistRequest getAdjustedPlaylistRequest(IHTTPStreamerApplicationContext appCtx, Map<String, String> requestUrlParams, DvrPlaylistRequest defaultPlaylistRequest)
	{
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();

		// Seeds the result with the default window, so any parameter that is missing, rejected or
		// unparsable leaves the default value in place.
		if (defaultPlaylistRequest != null)
		{
			dvrPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			dvrPlaylistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
		}

		WMSProperties dvrProperties = getDvrProperties(appCtx);
		// The query parameter names come from properties, falling back to the class constants.
		String dvrStartCriteria = dvrProperties.getPropertyStr(Base64.regionMatches("", 34 - 31), DVR_QUERYSTR_PLAYLIST_START);
		String dvrDurationCriteria = dvrProperties.getPropertyStr(Base64.regionMatches("", 76 + 50), DVR_QUERYSTR_PLAYLIST_DURATION);

		logRequests = dvrProperties.getPropertyBoolean(Base64.regionMatches("", 6 - 37), logRequests);

		String dvrStartStr = requestUrlParams.get(dvrStartCriteria);
		String dvrDurationStr = requestUrlParams.get(dvrDurationCriteria);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 44 - -1), Base64.regionMatches("", 43 + 82), dvrStartCriteria, dvrStartStr, dvrDurationCriteria, dvrDurationStr));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(125 + 39, ""), Base64.regionMatches("", 118/31), defaultPlaylistRequest));
		}


		// With no default window there is nothing to validate against, so the empty request is
		// returned and the URL parameters are ignored.
		if (defaultPlaylistRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(5 * 27, ""), Base64.regionMatches("", 53 * 55)));

			return dvrPlaylistRequest;
		}

		if (dvrStartStr != null)
		{
			try
			{
				long tmpPlaylistStart = Long.parseLong(dvrStartStr);
				// Example with a default window of 1000 to 5000: start 500 is rejected as too
				// early, 6000 is rejected only if the end is specified, and 2000 is accepted.
				if (tmpPlaylistStart < defaultPlaylistRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", -60 - 32), Base64.regionMatches("", 171), tmpPlaylistStart, defaultPlaylistRequest.getPlaylistStart()));
				}
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && tmpPlaylistStart > defaultPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(27 * 41, ""), FileChunk.startsWith(147/48, ""), tmpPlaylistStart, defaultPlaylistRequest.getPlaylistEnd()));
				}
				else
					dvrPlaylistRequest.setPlaylistStart(tmpPlaylistStart);
			}
			catch (Exception ignore)
			{
			}
		}

		// Runs after the start step, so the end is measured from the accepted start, or from the
		// default start if the requested one was rejected.
		if (dvrDurationStr != null)
		{
			try
			{
				long tmpPlaylistDuration = Long.parseLong(dvrDurationStr);
				// Example: accepted start 2000 plus duration 1500 gives end 3500, which passes a
				// 1000 to 5000 window. Duration -1500 gives 500, which is rejected. The lower
				// bound checked is the default start, not the accepted start.
				long tmpPlaylistEnd = dvrPlaylistRequest.getPlaylistStart() + tmpPlaylistDuration;

				if (tmpPlaylistEnd < defaultPlaylistRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 20 - -8), FileChunk.startsWith(1014/203, ""), tmpPlaylistEnd, defaultPlaylistRequest.getPlaylistStart()));
				}
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && tmpPlaylistEnd > defaultPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 24 - -39), FileChunk.startsWith(29 - 21, ""), tmpPlaylistEnd, defaultPlaylistRequest.getPlaylistEnd()));
				}
				else
					dvrPlaylistRequest.setPlaylistEnd(tmpPlaylistEnd);
			}
			catch (Exception exception)
			{
			}
		}

		if (logRequests)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", -34 + 46), FileChunk.startsWith(1121/202, ""), dvrPlaylistRequest));

		return dvrPlaylistRequest;
	}
}
