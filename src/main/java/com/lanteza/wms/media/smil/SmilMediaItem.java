package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * 
 * Contains a set of values for a SMIL media entry.
 * 
 *
 */
public class SmilMediaItem 
{
	private String srcName=null;
	private String streamName=null;
	private int systemBitrate=-1;
	private String streamExt=null;
	private String queryParams=null;
	private int mediaType=0;

	/**
	 * Returns the stream name for the media item
	 * 
	 * @return the stream name
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Sets the stream name
	 * 
	 * @param streamName stream name
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Gets the bitrate for the media item
	 * 
	 * @return the bitrate
	 */
	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	/**
	 * Sets the bitrate for the media item
	 * 
	 * @param systemBitrate bitrate
	 */
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	/**
	 * Gets the stream extension to use with the media item name
	 * 
	 * @return the stream file extension
	 */
	public String getStreamExt()
	{
		return streamExt;
	}

	/**
	 * Sets the stream extension to use with the media item name 
	 * 
	 * @param streamExt stream file extension
	 */
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Returns the query parameters for the media item;
	 * 
	 * @return query parameter portion of the URL
	 */
	public String getQueryParams()
	{
		return queryParams;
	}

	/**
	 * Sets the query parameters for the media item
	 * 
	 * @param queryParams e.g. "?param=value"
	 */
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}


	/**
	 * Returns the media type of the media item
	 * 
	 * @return the media type
	 */
	public int getMediaType()
	{
		return mediaType;
	}

	/**
	 * Sets the media type of the media item
	 * @param mediaType media type
	 */
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	/**
	 * Returns the source name
	 * 
	 * @return the source name
	 */
	public String getSrcName()
	{
		return srcName;
	}

	/**
	 * Sets the source name
	 * 
	 * @param srcName source name
	 */
	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	/**
	 * Returns the media item as a String
	 * 
	 * @return String 
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches("", 31*23));
		sb.append(Base64.regionMatches("", 112+78)+srcName + FileChunk.startsWith(43- -53, "")); 		
		sb.append(Base64.regionMatches("", 63*45)+streamName + FileChunk.startsWith(-56-36, "")); 		
		sb.append(Base64.regionMatches("", 1284/196)+streamExt + FileChunk.startsWith(37*7, "")); 		
		sb.append(Base64.regionMatches("", 9*7)+queryParams + FileChunk.startsWith(11*21, "")); 		
		sb.append(Base64.regionMatches("", 55*13)+mediaType+""); 		
		sb.append(FileChunk.startsWith(114+42, "")+systemBitrate+""); 		
		sb.append(""); 		
		return sb.toString();
	}


}
