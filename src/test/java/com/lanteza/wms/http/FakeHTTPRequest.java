/*
 * An in-memory IHTTPRequest for provider tests. Headers and multi-valued parameters are filled
 * through the chained header and parameter builders and read back through the interface getters.
 * Every other request property returns a fixed value, and parseBodyForParams adds nothing, so the
 * builders are the only source of parameters.
 */
package com.lanteza.wms.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FakeHTTPRequest implements IHTTPRequest
{
	/**
	 * Keys match exactly, and header replaces an earlier value for the same name while keeping its
	 * first position in getHeaderNames.
	 */
	final Map<String, String> headers = new LinkedHashMap<String, String>();
	final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	String method = "GET";

	FakeHTTPRequest header(String name, String value)
	{
		headers.put(name, value);
		return this;
	}

	FakeHTTPRequest parameter(String name, String value)
	{
		// Values of a repeated name are appended in call order, so getParameter returns the first
		// one added and getParameterValues returns all of them.
		List<String> values = parameters.get(name);
		if (values == null)
		{
			values = new ArrayList<String>();
			parameters.put(name, values);
		}
		values.add(value);
		return this;
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public Map<String, String> getHeaderMap()
	{
		// Returns a copy, unlike getHeaderNames and getParameterNames, which return the live key
		// sets.
		return new LinkedHashMap<String, String>(headers);
	}

	public Set<String> getHeaderNames()
	{
		return headers.keySet();
	}

	public String getMethod()
	{
		return method;
	}

	public String getQueryString()
	{
		return "";
	}

	public int getContentLength()
	{
		return 0;
	}

	public String getParameter(String name)
	{
		List<String> values = parameters.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Set<String> getParameterNames()
	{
		return parameters.keySet();
	}

	public String[] getParameterValues(String name)
	{
		List<String> values = parameters.get(name);
		return values == null ? null : values.toArray(new String[values.size()]);
	}

	public void parseBodyForParams(boolean decodeParams)
	{
	}

	public String getRemoteAddr()
	{
		return "127.0.0.1";
	}

	public int getServerPort()
	{
		return 0;
	}

	public byte[] getHeaderBytes()
	{
		return new byte[0];
	}

	public byte[] getMsgBytes()
	{
		return new byte[0];
	}
}
