/*
 * Presents an RTMP-layer response message as an IHTTPResponse. Every method delegates straight to
 * the wrapped message, so the constructor argument must not be null.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage responseMessage = null;

	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}

	public void setHeader(String key, String value)
	{
		responseMessage.setHeader(key, value);
	}

	public void removeHeader(String key)
	{
		responseMessage.removeHeader(key);
	}

	public void setResponseCode(int resultCode)
	{
		responseMessage.setResponseCode(resultCode);
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}
}
