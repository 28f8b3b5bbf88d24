/*
 * Reads a MediaList for a stream. init binds it to an application instance, stream, read type,
 * path, name and HTTP session; then open, getMediaList and close follow, with isOpen reporting the
 * state.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void setMediaReaderItem(MediaReaderItem item);
	public void setProperties(WMSProperties properties);
	public void open(String basePath, String streamName);
	public boolean isOpen();
	public MediaList getMediaList();
	public void close();
}
