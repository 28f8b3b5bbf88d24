/*
 * Carries the status code and body of a command-interface reply. The code starts at 500, so a
 * response that no handler sets reports a server error.
 */
package com.lanteza.wms.server;

public class CommandInterfaceResponseMessage
{
	private int responseCode = 500;
	private byte[] body = null;
	private byte[] encryptionKey = null;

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

	/**
	 * Only five codes have their own reason phrase. Any other code, such as 302, goes out with the
	 * generic text Status.
	 */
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
