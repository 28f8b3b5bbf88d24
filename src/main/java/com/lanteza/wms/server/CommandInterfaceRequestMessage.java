/*
 * Holds one command-interface HTTP request: method, path, protocol, body, headers and decoded
 * parameters. The setters fill the fields, and decodeMessage must run after path, body and headers
 * are set, or getQueryParam finds nothing. Parameter names and header names are stored
 * lower-cased, so lookups ignore case.
 */
package com.lanteza.wms.server;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private IoSession ioSession = null;
	private String method = null;
	private String path = null;
	private String protocolStr = null;
	private int contentLength = 0;
	private byte[] body = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();

	public void decodeMessage()
	{
		// The map is cleared first so a repeated decode keeps no stale pairs. The body is parsed
		// after the query string, so a name that appears in both keeps the body's value.
		queryParams.clear();
		if (path != null)
		{
			int pos = path.indexOf('?');
			if (pos >= 0)
				parseParams(path.substring(pos + 1));
		}
		if (body != null && body.length > 0)
		{
			String contentType = getHeader("content-type");
			if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))
				parseParams(new String(body));
		}
	}

	private final void parseParams(String queryStr)
	{
		String[] pairs = queryStr.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			String pair = pairs[i];
			// Empty pieces, as from a&&b or a trailing &, are skipped. A pair without '=' maps to
			// an empty value, so debug gives debug -> "".
			if (pair.length() == 0)
				continue;
			int pos = pair.indexOf('=');
			String name = pos >= 0 ? pair.substring(0, pos) : pair;
			String value = pos >= 0 ? pair.substring(pos + 1) : "";
			// A malformed escape such as a lone % makes the decoder throw. The catch keeps
			// whichever strings were not decoded yet in raw form and still stores the pair.
			try
			{
				name = URLDecoder.decode(name, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");
			}
			catch (Exception e)
			{
			}
			// Later duplicates overwrite earlier ones: a=1&a=2 leaves a -> 2.
			queryParams.put(name.toLowerCase(), value);
		}
	}

	public String getQueryParam(String name)
	{
		return name == null ? null : queryParams.get(name.toLowerCase());
	}

	public String getHeader(String name)
	{
		return name == null ? null : headers.get(name.toLowerCase());
	}

	public void setHeader(String name, String value)
	{
		// The name must not be null here, whereas the getters return null for a null name.
		headers.put(name.toLowerCase(), value);
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
}
