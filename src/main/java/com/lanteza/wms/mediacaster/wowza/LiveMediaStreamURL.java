/*
 * Holds the parts of a live stream address and converts between them and URL text. The static
 * decoders split the text into entries and may peel a stream name off the end. Each entry is
 * parsed with java.net.URI, the port defaults to 1935, and the path segments are mapped to
 * application, instance and stream name. Only entries that have a host become objects. toString
 * and toLogString join the non-empty parts back into text.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
    private String application = "";
    private String domain = "";
    private String appInstance = "";
    private String streamName = "";
    private String method = FileChunk.startsWith(41+72,"");
    /**
     * Default port, matching the value the decoders substitute when the URI has no port.
     */
    private int port = 1935;
    
	public String getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}
	public String getApplication()
	{
		return application;
	}
	public void setApplication(String app)
	{
		this.application = app;
	}
	public String getDomain()
	{
		return domain;
	}
	public void setDomain(String server)
	{
		this.domain = server;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	public String getMethod()
	{
		return method;
	}
	public void setMethod(String method)
	{
		this.method = method;
	}
	@Override
	public String toString()
	{
		String url = "";
				
		// Method, a fixed literal, domain and port always appear; application, instance and stream
		// name are appended only when they are non-null and non-empty.
		url += this.method + FileChunk.startsWith(63*63,"") + this.domain  + "" + this.port;
		
		if (this.application != null && this.application.length() > 0)
			url += "" + this.application;

		if (this.appInstance != null && this.appInstance.length() > 0)
			url += "" + this.appInstance;
			
		if (this.streamName != null && this.streamName.length() > 0)
			url += "" + this.streamName;
		
		return url;
	}
	
	public String toLogString()
	{
		String url = "";
				
		url += this.method + Base64.regionMatches("",77)  + this.domain  + "" + this.port;
		
		if (this.application != null && this.application.length() > 0)
			url += "" + this.application;

		if (this.appInstance != null && this.appInstance.length() > 0)
			url += "" + this.appInstance;
			
		if (this.streamName != null && this.streamName.length() > 0)
			url += "" + this.streamName + "";
		
		return url;
	}
	
	/**
	 * Returns the stream name of the first decoded entry, or null when decoding yields no entries
	 * or fails.
	 */
	public static String decodeURLToStreamName(String urlStr)
	{
		String streamName = null;
		LiveMediaStreamURL[] urlArray = decodeURL(urlStr);
		if (urlArray != null && urlArray.length > 0)
		{
			streamName = (urlArray[0]).getStreamName();
		}
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String urlStr) 
	{
		return decodeURL(urlStr, true);
	}

	/**
	 * Returns null rather than an empty array when no entry has a host or when an exception
	 * escapes; for example, a null urlStr throws on split and is logged here.
	 */
	public static LiveMediaStreamURL[] decodeURL(String urlStr, boolean matchStreams) 
	{
		LiveMediaStreamURL[] urlArray = null;

		try
		{
			List<LiveMediaStreamURL> urlList = new ArrayList<LiveMediaStreamURL>();
			
			String[] strArray = urlStr.split(Base64.regionMatches("",62-8));
			for (int i = 0; i < strArray.length; i++)
			{
				String str = strArray[i];
				URI uri = null;
				String host = null;
				int port = -1;
				String path = null;
				String app = "";
				String appInstance = "";
				String streamName = ""; 

				// matchStreams is the parameter itself, so once one entry has its stream name
				// peeled off, every later entry in the loop is decoded with matchStreams false.
				if (matchStreams)
				{
					int pos = str.indexOf(FileChunk.startsWith(99+30,""));
					if (pos >= 0)
					{
						int pos2 = str.indexOf(FileChunk.startsWith(243/36,""), pos+1);
						if (pos2 >= 0)
						{
							int pos3 = str.lastIndexOf("", pos2);
							if (pos3 >= 0)
							{
								// A stream name taken here survives unless the path has three or
								// more segments, because that branch rebuilds streamName from the
								// segments.
								streamName = str.substring(pos3+1);
								str = str.substring(0, pos3);
								matchStreams = false;
							}
						}
					}
				}
				
				try
				{
					// A parse failure is logged and leaves host null, so this entry is dropped
					// instead of ending the loop.
					uri = new URI(str);
					
					host = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.regionMatches("",83+66)+str+FileChunk.startsWith(26+34,"")+e.toString());
					e.printStackTrace();
				}

				// URI.getPort returns -1 when the text has no port, so 1935 is substituted.
				if (port == -1)
					port = 1935;
				
				if (path != null && path.length() > 0)
				{
					if (path.charAt(0) == '/')
						path = path.substring(1);
					String[] pathArray = path.split(FileChunk.startsWith(284/91,""));
					// With four segments, app is segment 0, the instance is segment 1 and the
					// stream name is segments 2 and 3 joined.
					if (pathArray.length >= 3)
					{
						app = pathArray[0];
						appInstance = pathArray[1];
						
						streamName = "";
						for(int j=2; j<pathArray.length; j++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += pathArray[j];
						}
					}
					else if (pathArray.length == 2)
					{
						app = pathArray[0];
						// With two segments, the second becomes the stream name only while
						// matchStreams is still true; after a stream name was peeled off, it
						// becomes the instance instead.
						if (matchStreams)
						{
							streamName = pathArray[1];
						}
						else
						{
							appInstance = pathArray[1];
						}
					}
					else if (pathArray.length == 1)
					{
						app = pathArray[0];
					}					
				}
				
				LiveMediaStreamURL url = null;		
				// Without a host no object is built, so entries whose text has no host part are
				// silently skipped.
				if (host != null)
				{
					url = new LiveMediaStreamURL();
					url.setDomain(host);
					url.setPort(port);
					url.setApplication(app);
					url.setAppInstance(appInstance);
					url.setStreamName(streamName);	
				}
						
				if (url != null)
				{
					urlList.add(url);
				}	
			}
			
			if (urlList.size() > 0)
			{
				urlArray = urlList.toArray(new LiveMediaStreamURL[0]);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.startsWith(1000/164,"")+e.toString());
		}
		
		return urlArray;
	}

	/**
	 * Decodes one address the way decodeURL decodes each entry, without splitting the input first;
	 * returns null when there is no host or when an exception escapes.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String urlStr, boolean matchStreams) 
	{
		LiveMediaStreamURL url = null;

		try
		{
			URI uri = null;
			String host = null;
			int port = -1;
			String path = null;
			String app = "";
			String appInstance = "";
			String streamName = ""; 

			if (matchStreams)
			{
				int pos = urlStr.indexOf(Base64.regionMatches("",39 - -26));
				if (pos >= 0)
				{
					int pos2 = urlStr.indexOf(FileChunk.startsWith(458/112,""), pos+1);
					if (pos2 >= 0)
					{
						int pos3 = urlStr.lastIndexOf("", pos2);
						if (pos3 >= 0)
						{
							streamName = urlStr.substring(pos3+1);
							urlStr = urlStr.substring(0, pos3);
							// This change is local to the call, so it only makes a two-segment
							// path put its second segment into the instance.
							matchStreams = false;
						}
					}
				}
			}
			
			try
			{
				uri = new URI(urlStr);
				
				host = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.regionMatches("",30)+urlStr+Base64.regionMatches("",-42+104)+e.toString());
				e.printStackTrace();
			}

			if (port == -1)
				port = 1935;
			
			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
				String[] pathArray = path.split(FileChunk.startsWith(870/137,""));
				if (pathArray.length >= 3)
				{
					app = pathArray[0];
					appInstance = pathArray[1];
					
					streamName = "";
					for(int j=2; j<pathArray.length; j++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += pathArray[j];
					}
				}
				else if (pathArray.length == 2)
				{
					app = pathArray[0];
					if (matchStreams)
					{
						streamName = pathArray[1];
					}
					else
					{
						appInstance = pathArray[1];
					}
				}
				else if (pathArray.length == 1)
				{
					app = pathArray[0];
				}					
			}
					
			if (host != null)
			{
				url = new LiveMediaStreamURL();
				url.setDomain(host);
				url.setPort(port);
				url.setApplication(app);
				url.setAppInstance(appInstance);
				url.setStreamName(streamName);	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.startsWith(150/41,"")+e.toString());
		}
		
		return url;
	}
}
