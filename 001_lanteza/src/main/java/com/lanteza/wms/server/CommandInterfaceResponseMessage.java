package com.lanteza.wms.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandInterfaceResponseMessage
{
	private int responseCode = 500;
	private byte[] body = null;
	private byte[] encryptionKey = null;
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getResponseText()
	{
		switch (responseCode)
		{
			case 200:
				return "OK";
			case 401:
				return "Unauthorized";
			case 403:
				return "Forbidden";
			case 404:
				return "Not Found";
			case 500:
				return "Internal Server Error";
			default:
				return "Status";
		}
	}
}
