package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class StartupStream
{
	private String applicationName = Base64.regionMatches("", 45);
	private String mediaCasterType = FileChunk.startsWith(945, "");
	private String streamName = "";

	public StartupStream()
	{
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName()
	{
		return applicationName;
	}

	/**
	 * @param applicationName the applicationName to set
	 */
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	/**
	 * @return the mediaCasterType
	 */
	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	/**
	 * @param mediaCasterType the mediaCasterType to set
	 */
	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * @return the streamName
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * @param streamName the streamName to set
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

}
