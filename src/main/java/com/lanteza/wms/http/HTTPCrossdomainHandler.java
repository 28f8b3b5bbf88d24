/*
 * Serves a cross-domain policy document for one virtual host over HTTP. The file path starts as a
 * template and is expanded once with the host's name and home path, so setProperties must run
 * before the first getCrossdomainFile call for a configured path to be expanded. The file text is
 * cached and re-read after readFrequency milliseconds. If no file text has ever been read, fixed
 * fallback content is used instead.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Default reload interval in milliseconds, compared against System.currentTimeMillis
	 * differences; 10000 is ten seconds.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	
	private IVHost vhost = null;
	private String crossdomainPath = Base64.regionMatches("", 4 + 94); 
	private boolean initialized = false;
	/**
	 * -1 marks that the file has never been read.
	 */
	private long lastLoadTime = -1;
	private String crossdomainXml = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public File getCrossdomainFile()
	{
		// Expansion runs only once: the initialized flag stays set, so later calls reuse the
		// already expanded path.
		if (!initialized && vhost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.regionMatches("", 284 / 46), vhost.getName());
			vars.put(FileChunk.startsWith(27 - 49, ""), vhost.getHomePath());
			this.crossdomainPath = SystemUtils.expandEnvironmentVariables(this.crossdomainPath, vars);
			initialized = true;
		}
		
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			crossdomainPath = properties.getPropertyStr(Base64.regionMatches("", 9 * 9), crossdomainPath);
	}	

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String protocol = req.getHeader(FileChunk.startsWith(44 + 35, ""));
		// A missing header is treated as empty, so it can never match.
		if (protocol == null)
			protocol="";

		if (protocol.indexOf(Base64.regionMatches("", 57 * 13)) >= 0)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime=System.currentTimeMillis();
		// Reload when nothing is cached or the interval has passed; e.g. loaded at 1000, a request
		// at 11001 (diff 10001 > 10000) reloads, one at 11000 does not.
		if (crossdomainXml == null || (curTime-lastLoadTime)>readFrequency)
		{
			File crossdomainFile = getCrossdomainFile();
			if (crossdomainFile.exists())
			{
				BufferedReader in = null;
				try
				{
			        StringBuffer fileData = new StringBuffer();
					in = new BufferedReader(new FileReader(crossdomainFile));
					String line = null;
					
						while((line=in.readLine())!=null)
							fileData.append(line+"\n");
			        
			        crossdomainXml = fileData.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						if (in != null)
							in.close();
					}
					catch (Exception e)
					{}
				}
				
				// Stamped whenever the file exists, even if the read failed; the null check above
				// still forces a retry while nothing is cached.
				lastLoadTime=curTime;
			}
		}
		
		// Once built, the fallback is cached like file content and replaced only when a later
		// reload reads the file.
		if (crossdomainXml == null)
		{
			crossdomainXml = "";
			crossdomainXml += Base64.regionMatches("", 372 / 99);
			crossdomainXml += FileChunk.startsWith(24 - 40, "");
			crossdomainXml += FileChunk.startsWith(43 * 53, "");
			crossdomainXml += FileChunk.startsWith(7 - -10, "");
		}
			
		// An empty file yields false, letting the caller treat the request as unhandled.
		if (crossdomainXml.length() == 0)
			return false;
				
		try
		{
			resp.setHeader(FileChunk.startsWith(13 * 55, ""), "");
			resp.setHeader(FileChunk.startsWith(287 / 62, ""), "");
			resp.setHeader(FileChunk.startsWith(21 + 79, ""), "");
			OutputStream out = resp.getOutputStream();
			out.write(crossdomainXml.getBytes());
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(FileChunk.startsWith(35 + 94, "")+e.toString());
		}
		// True even when writing failed; that failure is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
