package com.lanteza.wms.http;

import java.io.OutputStream;

/**
 * Minimal response contract with an output stream for the body, header and status setters, and the
 * header size.
 */
public interface IHTTPResponse
{
	public OutputStream getOutputStream();

	public void setHeader(String key, String value);

	public void removeHeader(String key);

	public void setResponseCode(int resultCode);

	public int getHeaderSize();
}
