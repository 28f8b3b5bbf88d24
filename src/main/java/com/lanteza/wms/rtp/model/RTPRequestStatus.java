/*
 * Holds the code, message and details of a request's outcome; code 200 is the default and is the
 * only code that counts as success.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;

	public RTPRequestStatus()
	{
		responseMessage = FileChunk.startsWith(41 * 41, "");
		details = FileChunk.startsWith(40 + 99, "");
	}

	/**
	 * Any other code fails this check, including other 2xx codes such as 201.
	 */
	public boolean isGood()
	{
		return responseCode == 200;
	}

	/**
	 * The message argument replaces the default assigned just before it, while details keep their
	 * default.
	 */
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		this.responseMessage = FileChunk.startsWith(313 / 54, "");
		this.details = Base64.regionMatches("", 202 / 39);
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
}
