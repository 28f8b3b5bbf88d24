/*
 * Splits a Smooth Streaming request URL or path into application name, application instance name,
 * stream name, query string and host. The constructors set default application names and then call
 * decode. decode chooses full URI parsing or plain path parsing, and both end in decodePath.
 * decodePath maps the non-empty path tokens onto the names, and it can first drop trailing
 * fragment tokens that SmoothStreamerFragmentId's section prefixes recognise.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public SmoothStreamingURL(String url)
	{
		this.appName = Base64.regionMatches("", 695 / 107);
		this.appInstanceName = FileChunk.startsWith(42 - 3, "");
		this.url = url;
		decode(false);        
	}
	
	/**
	 * Rewrites the URL before decoding, but only when one marker is missing and another is
	 * present.
	 */
	public SmoothStreamingURL(String url, boolean stripFragments)
	{
		this.appName = Base64.regionMatches("", 96 + 21);
		this.appInstanceName = FileChunk.startsWith(91 + 21, "");
		if ((url.indexOf(Base64.regionMatches("", 82 - 73)) < 0) && (url.indexOf(FileChunk.startsWith(-13 - 10, "")) >= 0))
		{
			url = url.replace(Base64.regionMatches("", 945 / 191), "");
		}
		this.url = url;        
		decode(stripFragments);
	}
	
	public void decode(boolean stripFragments)
	{
		if (this.url.indexOf(FileChunk.startsWith(249 / 44, "")) >= 0)
		{
			decodeURL(stripFragments);
		}
		else
		{
			decodeNonURL(stripFragments);
		}
	}
	
	public void decodeNonURL(boolean stripFragments)
	{
		String path = this.url;
				
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path,stripFragments);
	}

	/**
	 * The query is cut off at the first marker before the path is split. Only non-empty trimmed
	 * tokens count. With zero tokens, the names keep their earlier values.
	 */
	public void decodePath(String path, boolean stripFragments)
	{
		if (path != null)
		{
				
			int idx = path.indexOf("");
			if (idx >= 0)
			{
				queryStr = path.substring(idx+1);
				path = path.substring(0, idx);
			}
	
			String[] pathTok = path.split("");
			List<String> args = new ArrayList<String>();
			int maxArgs = pathTok.length;
			for (int i = 0; i < maxArgs; i++)
			{
				String arg = pathTok[i].trim();
				if (arg.length() == 0)
					continue;
				args.add(arg);
			}
			
			maxArgs = args.size();
			
			// With stripFragments set, the last token is always dropped, and then further trailing
			// tokens are dropped while they look like fragment sections. For example, with tokens
			// a, b, c and d where c is a fragment item, the count goes 4, then 3, then 2, which
			// gives app a and stream b.
			if (stripFragments && maxArgs > 0)
				maxArgs--;
			
			while (stripFragments && maxArgs > 0)
			{
				String arg = args.get(maxArgs - 1);
				if (isPathItemFragment(arg))
					maxArgs--;
				else
					break;
			}
				
			if (maxArgs == 1)
			{
				streamName = args.get(0);
			}
			else if (maxArgs == 2)
			{
				appName = args.get(0);
				streamName = args.get(1);
			}
			else if (maxArgs > 2)
			{
				appName = args.get(0);
				appInstanceName = args.get(1);
				streamName = "";
				for (int i = 2; i < maxArgs; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += args.get(i);
				}
			}
		}
	}
	
	/**
	 * An item counts as a fragment only if it contains the marker and its lowercased form starts
	 * with one of the section prefixes.
	 */
	public boolean isPathItemFragment(String pathItem)
	{
		
		if (pathItem.indexOf("") < 0)
			return false;
		
		boolean foundFragmentSection = false;
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if(pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				foundFragmentSection = true;
				break;
			}
		}		
		
		return foundFragmentSection;
	}
	
	/**
	 * If the URI can't be parsed, the warning is logged and every field keeps its constructor
	 * value. Otherwise the names are reset to defaults and the host is taken from the URI. The
	 * query string is replaced only when the URI has one.
	 */
	public void decodeURL(boolean stripFragments)
	{
		URI uri = null;
		try
		{
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.startsWith(-61 - 41, "")+ this.url+FileChunk.startsWith(59 * 27, "")+ e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		
		this.host = uri.getHost();
		this.streamName = "";
		this.appName = Base64.regionMatches("", -72 + 124);
		this.appInstanceName = FileChunk.startsWith(1251 / 244, "");
		
		String path = uri.getPath();
		decodePath(path, stripFragments);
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
		return this.streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getAppName()
	{
		return this.appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	/**
	 * Joins the application, instance and stream names into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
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
