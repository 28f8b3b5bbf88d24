/*
 * Abstract base for transcoders. It keeps the stream name and app instance given to init and
 * builds one merged property set. Subclasses supply the packet handling, close and shutdown
 * methods.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Created once per object and only added to by init. A second init call therefore keeps any
	 * keys from the first that are not overwritten.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;

		if (transcoderItem != null)
			properties.putAll(transcoderItem.getProperties());

		// Application transcoder properties are merged after the item's. A key set in both ends up
		// with the application's value.
		if (appInstance != null)
		{
			WMSProperties appProps = appInstance.getTranscoderProperties();
			if (appProps != null)
				properties.putAll(appProps);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
