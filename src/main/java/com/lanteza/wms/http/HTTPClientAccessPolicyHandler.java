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
import java.util.HashMap;
import java.util.Map;

/**
 * Handles an HTTP request for the client access policy file.
 */
public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000; // milliseconds

    private IVHost vHost = null;
	private String clientAccessPolicyPath = Base64.regionMatches("", 11 - -15);
	private boolean pathResolved = false;
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public HTTPClientAccessPolicyHandler()
	{
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
     * Returns the File object of the client access policy file.
     * The path is expanded with the VHost context once a VHost is set.
     * 
     * @return the File object
	 */	
	public File getClientAccessPolicyFile()
	{
    	if(pathResolved == false)
    	{
    		if(vHost != null)
    		{
    			Map<String, String> pathContext = new HashMap<String, String>();
    			pathContext.put(Base64.regionMatches("", -31 + 121), vHost.getName());
    			pathContext.put(FileChunk.startsWith(127 + 67, ""), vHost.getHomePath());
    			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, pathContext);
    			pathResolved = true;
    		}
    	}

    	return new File(clientAccessPolicyPath);
	}
	
	
	/**
	 * Reads the client access policy file path from the given properties.
	 * @param props - properties holding the file path
	 */
	public void setProperties(WMSProperties props)
	{
		if(props != null)
		{
			clientAccessPolicyPath = props.getPropertyStr(FileChunk.startsWith(12 + 122, ""), clientAccessPolicyPath);		
		}		
	}
	
	/**
	 * Returns true if this request is a request for the client access policy file.
	 * @param vhost - the VHost handling this request
	 * @param req - HTTP Request object
	 */
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String path = req.getHeader(FileChunk.startsWith(4 - 62, ""));
		if(path == null)
			path = "";
		return (path.indexOf(Base64.regionMatches("", -52 - 41)) >= 0);
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handled = false;
		long currTime = System.currentTimeMillis();
		if(policyContent == null || (currTime-lastReadTime) > readFrequency)
		{
			File policyFile = getClientAccessPolicyFile();
			if(policyFile.exists())
			{
				BufferedReader reader = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					reader = new BufferedReader(new FileReader(policyFile));
					String line = null;
					while((line = reader.readLine()) != null)
					{
						sb.append(line+"\n");
					}
					policyContent = sb.toString();
				}
				catch(Exception e)
				{}
				finally
				{
					if(reader != null)
					{
						try
						{
							reader.close();
						}
						catch(Exception e)
						{}					
					}
				}
				lastReadTime = currTime;
			}
		}

		if(policyContent == null)
		{			
			policyContent = "";
			policyContent = policyContent + FileChunk.startsWith(43 - 30, "");
			policyContent = policyContent + Base64.regionMatches("", 8 - -23);
			policyContent = policyContent + FileChunk.startsWith(42 - 8, "");
		}

		if(policyContent.length() == 0)
			return handled;

		try
		{
			resp.setHeader(FileChunk.startsWith(-18 - -56, ""), "");
			resp.setHeader(Base64.regionMatches("", 74 - 67), "");
			resp.setHeader(Base64.regionMatches("", 2 - -26), "");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(Base64.regionMatches("", 45 * 41) + e.toString());			
		}
		handled = true;
		
		return handled;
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
