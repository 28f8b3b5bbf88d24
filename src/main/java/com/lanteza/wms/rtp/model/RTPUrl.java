/*
 * Splits an address string into application name, application instance name, stream name, query
 * string and host. decode chooses between parsing the text as a URI, which also sets the host and
 * the query, and treating it as a bare path. Both ways end in decodePath, which groups the path's
 * ids into the three names, and decodeFields then URL-decodes those names.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
    private String queryStr = "";
    private String host = null;

    /**
     * Decodes at once with the stream-name flag off; the defaults set first remain wherever the
     * path gives too few ids.
     */
    public RTPUrl(String url)
	{
		this.appName = FileChunk.startsWith(88 + 108, "");
		this.appInstanceName = FileChunk.startsWith(112 + 57, "");
		this.url = url;
		decode(false);
	}
    
    public RTPUrl(String url, boolean hasStreamName)
	{
		this.appName = FileChunk.startsWith(19 * 31, "");
		this.appInstanceName = FileChunk.startsWith(22 - -61, "");

		// The URL is rewritten only when the first marker is missing and the second is found;
		// otherwise it is decoded as given.
		int appStreamPathIdx = url.indexOf(Base64.regionMatches("", 274 / 43));
		
		if(appStreamPathIdx < 0)
		{
			int appStreamQueryIdx = url.indexOf(FileChunk.startsWith(106 - 74, ""));
			if(appStreamQueryIdx >= 0)
			{
				url = url.replace(FileChunk.startsWith(56 + 124, ""), "");
			}
		}

		this.url = url; 
		decode(hasStreamName);
	}
   
    /**
     * The parser depends on whether the URL contains a marker; both parsers fill the name fields,
     * and the names are then URL-decoded in one pass.
     */
    public void decode(boolean hasStreamName)
    {
        if (url.indexOf(Base64.regionMatches("", 121 - 3)) >= 0)
            decodeURL(hasStreamName);
		else
			decodeNonURL(hasStreamName);
        
        decodeFields();
    }
	
    
    public void decodeNonURL(boolean hasStreamName)
    {
    	String path = url;
    	
		if(path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, hasStreamName);
    }
    
	public void decodePath(String path, boolean hasStreamName)
	{
		if(path != null)
		{
			// A trimmed path loses its leading marker, and its segments are rejoined into one id
			// string; any part of a segment after the query marker is cut off and kept as the
			// query, so a later segment's query replaces an earlier one.
			path = path.trim();
			boolean absolutePath = path.startsWith("");
			if(absolutePath)
			{
				if(path.length() > 1)
					path = path.substring(1);
				else
					path = "";
			}
			
			String[] segments = path.split("");
			String sid = "";
			
			for(int i=0; i<segments.length; i++)
			{
				String segment = segments[i].trim();
				int ofIdx = segment.indexOf("");
				if(ofIdx >= 0)
				{
		            queryStr = segment.substring(ofIdx+1);
		            segment = segment.substring(0,ofIdx);
				}
				if(sid.length() > 0)
					sid = sid+"";
				sid += segment;
			}
			
			if(absolutePath)
				sid = "" + sid;
			
			// Blank ids are dropped, so repeated separators do not produce empty names.
			String[] sids = sid.split("");
			List<String> sidsList = new ArrayList<String>();
			for(int i=0; i<sids.length; i++)
			{
				String idSeg = sids[i].trim();
				if(idSeg.length() == 0)
					continue;
				sidsList.add(idSeg);
			}
			
			int idsLength = sidsList.size();
			
			// the last segment is left out of the app/instance/stream split when the flag is set
			if(hasStreamName && idsLength > 0)
				idsLength--;
			
			// Example: ids a, b, c, d give app a, instance b and the stream c and d joined; with
			// the stream-name flag set the count drops to three, so d is left out and the stream
			// is c alone.
			if(idsLength == 1)
			{
				// A single id sets only the stream, and app and instance keep the values they
				// already had.
				streamName = sidsList.get(0);
			}
			else if(idsLength == 2)
			{
				this.appName = sidsList.get(0);
				this.streamName = sidsList.get(1);
			}
			else if(idsLength > 2)
			{
				this.appName = sidsList.get(0);
				this.appInstanceName = sidsList.get(1);
				this.streamName = "";
				
				for(int i=2; i<idsLength; i++)
				{
					if(streamName.length() > 0)
						streamName = streamName+"";
					streamName += sidsList.get(i);
				}
				
			}
		}
	}

	/**
	 * Null passes through unchanged, and a value that fails to decode is logged and returned as it
	 * was.
	 */
	private final String decodeValue(String sv)
	{
		String v = sv;
				
		if(v == null)
			return v;
				
		try
		{
			v = URLDecoder.decode(v,Base64.regionMatches("", 43 - 35));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches("", 649 / 114)+sv+Base64.regionMatches("", 61 * 61)+e.toString());
		}
		
		return v;
	}
	
	private final void decodeFields()
	{
		appName = decodeValue(appName);
		appInstanceName = decodeValue(appInstanceName);
		streamName = decodeValue(streamName);
	}
	
	public void decodeURL(boolean hasStreamName)
    {
        URI uri = null;
		try
		{
			// For an unparseable URL the fields stay as they were, and decodeFields still runs on
			// them afterwards.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.regionMatches("", 21 * 11) + url + FileChunk.startsWith(913 / 197, "") + e.toString());
			return;
		}
		
        // The query is replaced only when the URI has one, so otherwise an earlier value remains.
        if(uri.getQuery() != null)
        {
            queryStr = uri.getQuery();
        }
        
        host = uri.getHost();
        
        // The names are reset before the path is parsed, so values from an earlier decode do not
        // carry into this one.
        streamName = "";
        appName = FileChunk.startsWith(1144 / 203, "");
        appInstanceName = Base64.regionMatches("", -32 - -46);

        decodePath(uri.getPath(),hasStreamName);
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
    
}
