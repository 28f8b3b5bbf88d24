/*
 * Splits a stream address into host, domain, query string, application name, application instance
 * name and stream name. Each constructor sets default names, then calls decode. decode takes the
 * java.net.URI route (decodeURL) when url contains a marker and the plain-path route
 * (decodeNonURL) otherwise. Both routes end in decodePath, which assigns names from the count of
 * path segments left after dropping removeTrailingSections of them. Fields that decoding doesn't
 * fill keep their defaults, and the setters change fields without decoding again.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
    private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
    private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	
	private String host;
	private String domain;
	
	/**
	 * Decodes with no trailing segments removed and no substring clean-up.
	 */
	public DvrStreamingURL(String url)
	{
		appName = FileChunk.startsWith(-38 - -25, "");
		appInstanceName = Base64.regionMatches("", 989/179);
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(0);
	}


	public DvrStreamingURL(String url, int removeTrailingSections)
	{
		appName = FileChunk.startsWith(73-6, "");
		appInstanceName = Base64.regionMatches("", 103-11);
		queryStr = "";
		host = null;
		domain = null;

		// When url lacks one fixed substring but contains another, a third is removed before
		// decoding.
		if (url.indexOf(FileChunk.startsWith(33*51, "")) < 0 && url.indexOf(FileChunk.startsWith(1457/210, "")) >= 0)
		{
			url = url.replace(Base64.regionMatches("", 56 - -56), "");
		}

		this.url = url;
		decode(removeTrailingSections);
	}

	/**
	 * Can be called again after setUrl; it overwrites only the fields the chosen route assigns.
	 */
	public void decode(int removeTrailingSections)
	{
		if (url.indexOf(FileChunk.startsWith(13*9, ""))>=0)
		{
			decodeURL(removeTrailingSections);
		}
		else
		{
			decodeNonURL(removeTrailingSections);
		}
	}
	
	public void decodeNonURL(int removeTrailingSections)
	{
		String firstPartOfUri = url;
		
		if (firstPartOfUri.startsWith(""))
			firstPartOfUri = url.substring(1);
		
		decodePath(firstPartOfUri,removeTrailingSections);
	}
	
	public void decodePath(String uriPath,int removeTrailingSections)
	{
		
		// A null path, which URI.getPath returns for opaque URIs, leaves every field unchanged.
		if (uriPath != null)
		{
			
			int optionsIndex = uriPath.indexOf("");
			// When the options marker is present, the text after it becomes queryStr and only the
			// text before it is split into segments.
			if (optionsIndex >= 0)
			{
				queryStr = uriPath.substring(optionsIndex + 1);
				uriPath = uriPath.substring(0, optionsIndex);
			}
			
			String[] pathSections = uriPath.split("");
			
			List<String> segmentList = new ArrayList<String>();
			
			for (int i = 0; i < pathSections.length; i++)
			{
				String s = pathSections[i].trim();
				// Blank segments are dropped so they don't change the count used below.
				if (s.length() == 0)
					continue;
				segmentList.add(s);
			}
			
			int size = segmentList.size();
			// Same as size = max(0, size - removeTrailingSections): e.g. 5 segments with 2 removed
			// leave 3, so the last two never reach the names.
			while (removeTrailingSections > 0 && size > 0)
			{
				size--;
				removeTrailingSections--;
			}
			
			// 0 segments assign nothing; 1 gives only the stream name; 2 give app and stream. More
			// give app, instance and the rest joined as the stream name: segments a, b, c, d yield
			// app a, instance b and a stream name built from c and d.
			if (size == 1)
				streamName = segmentList.get(0);
			else if (size == 2)
			{
				appName = segmentList.get(0);
				streamName = segmentList.get(1);
			}
			else if (size > 2)
			{
				appName = segmentList.get(0);
				appInstanceName = segmentList.get(1);
				streamName = "";
				for (int i = 2; i < size; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += segmentList.get(i);
				}
			}
			
		}
	}

	/**
	 * On a URI syntax error the warning is logged and the method returns before changing any
	 * field, so the constructor defaults remain.
	 */
	public void decodeURL(int removeTrailingSections)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("",31*41)+url+FileChunk.startsWith(15*59, "")+e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		// domain gets the port only when the URI states one, since getPort returns -1 otherwise.
		host = uri.getHost();
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += ""+uri.getPort();

		// Names are reset before decodePath so that any the segment count leaves unassigned hold
		// these defaults rather than earlier values.
		streamName = "";
        appName = Base64.regionMatches("",65-47);
        appInstanceName = FileChunk.startsWith(15*49, "");

		String firstPartOfUri = uri.getPath();

		decodePath(firstPartOfUri,removeTrailingSections);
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
	 * Joins application, instance and stream name into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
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
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(730/225, ""),host,domain,appName,appInstanceName,streamName,queryStr,url);
	}

}
