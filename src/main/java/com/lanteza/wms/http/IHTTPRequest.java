package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

/**
 * Contract for an incoming HTTP request, giving headers, method, query string, parameters, remote
 * address, server port and raw header and message bytes. parseBodyForParams parses the body for
 * parameters, with optional decoding.
 */
public interface IHTTPRequest
{
	public String getHeader(String name);

	public Map<String, String> getHeaderMap();

	public Set<String> getHeaderNames();

	public String getMethod();

	public String getQueryString();

	public int getContentLength();

	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	public void parseBodyForParams(boolean decodeParams);

	public String getRemoteAddr();

	public int getServerPort();

	public byte[] getHeaderBytes();

	public byte[] getMsgBytes();
}
