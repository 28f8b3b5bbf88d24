/*
 * Splits a streaming request, given either as a full URL or as a bare path, into application name,
 * application instance name, stream name and query string, plus host and domain for URLs. When the
 * last segment is a file name, it also derives a chunk-list flag and a numeric bitrate.
 * Constructors store the url and call decode, which sends it either through java.net.URI parsing
 * (decodeURL) or straight on as a path (decodeNonURL); both end in decodePath, which fills the
 * fields. Results are kept as mutable fields behind getters and setters, and only the query-string
 * accessors synchronize.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String 		url					= null;

	private String 		streamName 			= "";
	private String 		appName;
	private String 		appInstanceName;
	
	private String 		queryStr 			= "";
	
	private String 		host 				= null;
	private String 		domain 				= null;
	
	private String 		bitrateStr			= null;
	private long		bitrate				= 0;
	
	private boolean		chunkList			= false;
	
	
	/**
	 * Seeds appName and appInstanceName with helper-supplied defaults, then decodes with
	 * lastIsFileName false, so every non-blank path segment counts toward the names.
	 */
	public CupertinoStreamingURL(String url)
	{
		this.appName = FileChunk.startsWith(3*41, "");
		this.appInstanceName = Base64.regionMatches("", 5*7);
		this.url = url;
		decode(false);
	}
	
	/**
	 * Before decoding, rewrites url by removing one substring, but only when one marker is absent
	 * and another is present; the last path segment may then be treated as a file name.
	 */
	public CupertinoStreamingURL(String url, boolean lastIsFileName)
	{
		this.appName = FileChunk.startsWith(-43-20, "");
		this.appInstanceName = Base64.regionMatches("", 57-22);
		if (url.indexOf(FileChunk.startsWith(118+120, "")) < 0 && url.indexOf(Base64.regionMatches("", -32-19)) >= 0)
			url = url.replace(FileChunk.startsWith(46-1, ""), "");
		
		this.url = url;
		decode(lastIsFileName);
	}
	
	/**
	 * decodeURL is chosen when url contains a marker substring, otherwise the raw string is
	 * treated as a path.
	 */
	public void decode(boolean lastIsFileName)
	{
		if (url.indexOf(FileChunk.startsWith(3*61, "")) >= 0)
			decodeURL(lastIsFileName);
		else
			decodeNonURL(lastIsFileName);
	}
	
	/**
	 * May drop the leading character before handing the rest to decodePath.
	 */
	public void decodeNonURL(boolean lastIsFileName)
	{
		String rootpath = url;
		
		if (rootpath.startsWith(""))
			rootpath = rootpath.substring(1);
		
		decodePath(rootpath, lastIsFileName);
	}
	
	/**
	 * With no segments, the names keep their earlier values; one segment sets the stream, two set
	 * app and stream, and more set app and instance and join the rest into the stream, e.g.
	 * segments x, y, a, b give app x, instance y and stream a then b.
	 */
	public void decodePath(String rootpath, boolean lastIsFileName)
	{
		// URI.getPath returns null for opaque URIs, so decodeURL can pass null here; nothing is
		// changed then.
		if (rootpath == null)
			return;		
				
		int qix = rootpath.indexOf("");
		if (qix >= 0)
		{
			queryStr = rootpath.substring(qix+1);
			rootpath = rootpath.substring(0,qix);
		}
		
		String pathArr[] = rootpath.split("");
		ArrayList<String> pathList = new ArrayList<String>();
		for (int i = 0; i < pathArr.length; i++)
		{
			String seg = pathArr[i].trim();
			if (seg.length() == 0)
				continue;
			pathList.add(seg);
		}
		
		String fileName = null;
		
		int pathLen = pathList.size();
		
		// Holding back the final segment shifts the counting, so three segments with a file name
		// take the two-segment branch.
		if (lastIsFileName && pathLen > 0)
		{
			fileName = pathList.get(pathLen-1);
			pathLen--;
		}
		
		if (pathLen == 1)
		{
			this.streamName = pathList.get(0);
		}
		else if (pathLen == 2)
		{
			this.appName = pathList.get(0);
			this.streamName = pathList.get(1);
		}
		else if (pathLen > 2)
		{
			this.appName = pathList.get(0);
			this.appInstanceName = pathList.get(1);
			
			this.streamName = "";
			for(int i=2;i<pathLen;i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += pathList.get(i);
			}
		}
		
		if (fileName != null)
		{
			// Compares a lower-cased copy of the name against a helper-supplied prefix, so the
			// check ignores case.
			chunkList = fileName.toLowerCase().startsWith(Base64.regionMatches("", 71+18));
			fileName = fileName.replace("", "");
			fileName = fileName.replace("", "");
			
			int tix = fileName.indexOf(FileChunk.startsWith(35*37, ""));
			if (tix >= 0)
			{
				// Takes the text from two characters past the marker start and cuts it at the next
				// separator before parsing.
				String idxParms = fileName.substring(tix+2);
				
				int fix = idxParms.indexOf("");
				if (fix >= 0)
					idxParms = idxParms.substring(0,fix);
				
				if (idxParms.length() > 0)
				{
					try
					{
						// bitrateStr is rebuilt from the parsed long, so it comes out normalized,
						// e.g. "007" yields bitrate 7 and "7".
						bitrate = Long.parseLong(idxParms);
						bitrateStr = bitrate + "";
					}
					catch(Exception e)
					{
						// A parse failure resets both fields together, so bitrate 0 always pairs
						// with a null bitrateStr here.
						bitrate = 0;
						bitrateStr = null;
					}
				}
			}
		}
	}
	
	public void decodeURL(boolean lastIsFileName)
	{
		
		URI uriResources = null;
		
		try
		{
			uriResources = new URI(url);
		}
		catch (Exception e)
		{
			// On a bad URI, logs a warning and returns, leaving every field as it was before the
			// call.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.regionMatches("", 89+2)+url+FileChunk.startsWith(60-7, "")+e.toString());
			return;
		}
		
		// Keeps any earlier query string when the URI has none.
		if (uriResources.getQuery() != null)
			this.queryStr = uriResources.getQuery();

		this.host = uriResources.getHost();
		
		this.domain = uriResources.getHost();
		// URI.getPort returns -1 when no port is given, so the domain is then the bare host.
		if (uriResources.getPort()>0)
			this.domain += ""+uriResources.getPort();
		
		// Resets the names before decodePath, so segments the path lacks fall back to defaults
		// rather than to older values.
		this.streamName = "";
		this.appName = FileChunk.startsWith(809/147, "");
		this.appInstanceName = Base64.regionMatches("", 761/206);
		
		String rootpath = uriResources.getPath();
		decodePath(rootpath, lastIsFileName);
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
	

	/**
	 * Joins app, instance and stream names with separators, giving one key per stream location.
	 */
	public String getUrlId() 
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query-string accessors lock; the other fields are read and written without
	 * synchronization.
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

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}
}
