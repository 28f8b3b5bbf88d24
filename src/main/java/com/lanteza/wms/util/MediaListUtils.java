/*
 * Builds a MediaList for a stream by choosing a media list reader for the given extension from the
 * vhost's reader set, pointing it at the application instance's stream storage path and opening
 * the named stream. Any exception is logged with the stream name and gives null, and a reader that
 * was obtained is always closed in the finally block, whether or not the open worked.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderFactory;

public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String mediaExtension, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		IMediaListReader reader = null;
		try
		{
			reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaExtension);
			if (reader == null)
				return null;
			String basePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, null, mediaExtension, basePath, streamName, httpSession);
			reader.open(basePath, streamName);
			// A reader that fails to open without throwing leaves the result null, the same as a
			// failure.
			if (reader.isOpen())
				mediaList = reader.getMediaList();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("parseMediaList: " + streamName + ": " + e.toString());
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		return mediaList;
	}
}
