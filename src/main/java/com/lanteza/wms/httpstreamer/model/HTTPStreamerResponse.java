/*
 * Adapts a wrapped RtmpResponseMessage to IHTTPResponse by passing each call straight to it. The
 * constructor sets up minimal headers first, so handlers can read and change headers at once.
 * Header reads use the key exactly as given, with no lowercasing.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;
	
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
		// Must run before any header call, so that the headers exist when handlers start changing
		// them.
		this.rtmpResponse.initHeadersMinimal();
	}
	
	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}
	
	public boolean containsHeader(String key)
	{
		return rtmpResponse.getHeaders().containsKey(key);
	}

	public void setHeader(String key, String value)
	{
		rtmpResponse.setHeader(key, value);
	}

	public void removeHeader(String key)
	{
		rtmpResponse.removeHeader(key);
	}

	public void setIntHeader(String key, int value)
	{
		// The int is stored as its decimal text.
		rtmpResponse.setHeader(key, value+"");
	}
	
	public Map<String, String> getHeaders()
	{
		return rtmpResponse.getHeaders();
	}
	
	public String getHeader(String key)
	{
		return rtmpResponse.getHeaders().get(key);
	}
	
	public void setResponseCode(int resultCode)
	{
		this.rtmpResponse.setResponseCode(resultCode);
	}
	
	public int getIntHeader(String key)
	{
		// A missing or non-numeric value returns 0, the same as a real 0.
		try
		{
			String val = rtmpResponse.getHeaders().get(key);
			if (val == null)
				return 0;
			
			return Integer.parseInt(val);
		}
		catch(Exception ex)
		{
		}
		
		return 0;
	}

	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}
	
	public void setContentLength(long len)
	{
		// Same target as setForcedContentLength, but it accepts a long.
		rtmpResponse.setForcedContentLength(len);
	}
	
	public void setProtocolStr(String protocolStr)
	{
		rtmpResponse.setProtocolStr(protocolStr);
	}
	
	public void setSendHeader(boolean sendHeader)
	{
		rtmpResponse.setSendHeader(sendHeader);
	}

	public boolean isSendHeader()
	{
		return rtmpResponse.isSendHeader();
	}
	
	public void setSendBody(boolean sendBody)
	{
		rtmpResponse.setSendBody(sendBody);
	}

	public boolean isSendBody()
	{
		return rtmpResponse.isSendBody();
	}

	public void setForcedContentLength(int contentLength)
	{
		rtmpResponse.setForcedContentLength(contentLength);
	}

	public long getForcedContentLength()
	{
		return rtmpResponse.getForcedContentLength();
	}
}
