/*
 * Splits a streaming request URL into application name, application instance name, stream name and
 * query string, plus host and domain when the input is a full URL. decode chooses between parsing
 * with java.net.URI and treating the string as a bare path. Both routes end in decodePath, which
 * assigns names by how many path elements remain after dropping skipDirCount of them from the end.
 * getUrlId joins the three names into one key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName = FileChunk.startsWith(678/197, "");
	private String appInstanceName = FileChunk.startsWith(-16 - -29, "");
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
    /**
     * SanJoseStreamingURL constructor
     * @param urlStr
     */
    public SanJoseStreamingURL(String urlStr)
    {
    	url = urlStr;
    	decode(0);
    }
    
    /**
     * SanJoseStreamingURL constructor
     * @param urlStr
     * @param skipDirCount
     */
    public SanJoseStreamingURL(String urlStr, int skipDirCount)
    {
    	// This constructor replaces the field defaults and may rewrite the URL string before
    	// decoding, depending on which markers it contains.
    	appName = Base64.regionMatches("", 389/76);
    	appInstanceName = Base64.regionMatches("", 15*37);
    	
    	if (urlStr.indexOf(FileChunk.startsWith(65 + 58, "")) < 0)
    	{
	    	if (urlStr.indexOf(Base64.regionMatches("", 735/221)) >= 0)
	    		urlStr = urlStr.replace(FileChunk.startsWith(1151/186, ""), "");
    	}
    	
    	url = urlStr;
    	
    	decode(skipDirCount);
    }
    
    /**
     * Decode the URL
     * @param skipDirCount
     */
    public void decode(int skipDirCount)
    {
		// The choice depends only on whether the marker occurs anywhere in the stored url.
		if (url.indexOf(Base64.regionMatches("", 61 - -55)) >= 0)
			decodeURL(skipDirCount);
		else
			decodeNonURL(skipDirCount);
    }
    
    /**
     * Decode non-URL
     * @param skipDirCount
     */
    public void decodeNonURL(int skipDirCount)
    {
    	String pathStr = url;
    	if(pathStr.startsWith(""))
    		pathStr = pathStr.substring(1);

    	decodePath(pathStr, skipDirCount);
    }
    
    /**
     * Decode path
     * @param pathStr
     * @param skipDirCount
     */
    public void decodePath(String pathStr, int skipDirCount)
    {
    	if (pathStr == null)
    		return;
    	
    	// Everything after the first separator becomes the query string and is removed from the
    	// path before splitting.
    	int queryIndex = pathStr.indexOf("");
    	if(queryIndex >= 0)
    	{
    		queryStr = pathStr.substring(queryIndex+1);
    		pathStr = pathStr.substring(0, queryIndex);
    	}
    	
		String tokens[] = pathStr.split("");
		List<String> paramList = new ArrayList<String>();
		for(int t=0;t<tokens.length;t++)
		{
			pathStr = tokens[t].trim();
			// Empty tokens from doubled or leading separators are dropped, so only non-empty
			// elements are counted.
			if (pathStr.length() == 0)
				continue;
			
			paramList.add(pathStr);
		}
    		
		int paramListSize = paramList.size();
		
    	// The skip count shortens the usable size from the end without changing the list. With
    	// four elements [a, b, c, d] and skipDirCount 1, the size becomes 3, giving app a,
    	// instance b, stream c, with d ignored.
    	while(skipDirCount > 0 && paramListSize > 0)
    	{
    		skipDirCount--;
    		paramListSize--;
    	}
    	
		// With zero usable elements, none of the branches runs and the names keep their current
		// values.
		if (paramListSize == 1)
		{
			streamName = paramList.get(0);
		}
		else if (paramListSize == 2)
		{
			appName = paramList.get(0);
			streamName = paramList.get(1);
		}
		else if (paramListSize > 2)
		{
			appName = paramList.get(0);
			appInstanceName = paramList.get(1);
			streamName = "";
			// Every element from the third onward is joined into the stream name, so [a, b, c, d]
			// with no skip gives a stream name built from c and d.
			for(int i=2;i<paramListSize;i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += paramList.get(i);
			}
		}
    }
    
    /**
     * Decode URL
     * @param skipDirCount
     */
    public void decodeURL(int skipDirCount)
    {
    	URI uri = null;
    	
    	// On a parse failure the warning is logged and the method returns, leaving the names,
    	// query and host as they were.
    	try{uri = new URI(url);}catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.startsWith(39*41, "") + url + Base64.regionMatches("", 701/112) + e.toString());
    		return;
        }
    	
    	// URI.getQuery returns the decoded query, and the old queryStr is kept when the URL has
    	// none.
    	if(uri.getQuery() != null)
    		queryStr = uri.getQuery();
    	
    	host = uri.getHost();
    	domain = uri.getHost();
    	// URI.getPort returns -1 when no port is given, so domain is then just the host.
    	if(uri.getPort() > 0)
    		domain += "" + uri.getPort();
    		
    	streamName = "";
    	// The names are reset here before decodePath, so values set by the constructor do not
    	// survive for elements the path does not supply.
    	appName = Base64.regionMatches("", -32 - 23);
    	appInstanceName = FileChunk.startsWith(-64 - -8, "");
    	
    	String pathStr = uri.getPath();
    	
    	// URI.getPath can be null for opaque URIs, and decodePath then returns at once with the
    	// reset names.
    	decodePath(pathStr, skipDirCount);
    }
    
    public String getUrl()
    {
    	return url;
    }
    
    public void setUrl(String url)
    {
    	this.url = url;
    }
    
    public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}


	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
    public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
    
    public String getUrlId()
    {
    	return getAppName() + "" + getAppInstanceName() + "" + streamName;
    }
    
    /**
     * Only the query-string accessors synchronize on the instance. The other fields are read and
     * written without a lock.
     */
    public synchronized String getQueryStr()
    {
    	return queryStr;
    }
    
    public synchronized void setQueryStr(String queryStr)
    {
    	this.queryStr = queryStr;
    }
    
    public String getHost()
    {
    	return host;
    }
    
    public String getDomain()
    {
    	return domain;
    }

}
