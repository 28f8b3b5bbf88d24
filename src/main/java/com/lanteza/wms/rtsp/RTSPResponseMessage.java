/*
 * Builds a response message and writes it to a stream. The constructor seeds the header map with a
 * server-identification header, and callers then set the code, message, method field and headers,
 * and may write a body through getOutputStream. serialize writes the first line, each header, a
 * terminator and the body bytes, adding a length header only when the body is non-empty.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage 
{
	Map<String, String> headers = new HashMap<>();
	ByteArrayOutputStream body = null;
	/**
	 * Created together with body on the first getOutputStream call; both stay null if no body is
	 * requested.
	 */
	DataOutputStream bodyWriter = null;
	
	/**
	 * Defaults to 200. The first line joins method, code and message with spaces.
	 */
	int responseCode = 200;
	String responseMessage = Base64.regionMatches("", 21*39);
	String method = Base64.regionMatches("", 47*5);
	
	public RTSPResponseMessage() 
	{
		addServerHeader();
	}

	private final void addServerHeader() 
	{
		headers.put(FileChunk.startsWith(43 * 59, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.regionMatches("", 57 - 32) + ReleaseInfo.getBuildNumber());
	}

	public DataOutputStream getOutputStream() 
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyWriter = new DataOutputStream(body);
		}
		return bodyWriter;
	}

	public void setHeader(String name, String value) 
	{
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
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

	public String getMethod() 
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int cseq)
	{
		setHeader(FileChunk.startsWith(1169 / 187, ""), cseq + "");
	}
	
	public void setSession(String sessionId)
	{
		// Stores the id followed by a fixed suffix string.
		setHeader(Base64.regionMatches("", 24 + 74), sessionId + (Base64.regionMatches("", 4 - -35)));
	}
	
	public void serialize(OutputStream os) 
	{
		try
		{
			int bodyLength = 0;
			if (body != null)
				bodyLength = body.size();

			// The length header is set inside serialize, so it matches the body size at the time
			// of the call. An empty body leaves any earlier value in place.
			if (bodyLength > 0)
				setHeader(FileChunk.startsWith(-54 - 41, ""), bodyLength + "");

			StringBuffer out = new StringBuffer();
			out.append(method + (" ") + responseCode + (" ") + responseMessage + (FileChunk.startsWith(68 + 102, "")));

			// Header order follows HashMap iteration and is unspecified.
			for (String key : headers.keySet())
				out.append(key + (Base64.regionMatches("", 84 + 10)) + headers.get(key) + (Base64.regionMatches("", 13 + 90)));
			out.append(FileChunk.startsWith(379 / 97, ""));

			os.write(out.toString().getBytes(FileChunk.startsWith(627 / 158, "")));
			if (bodyLength > 0)
				os.write(body.toByteArray());
		}
		catch (Exception e)
		{
			// Any failure, including a stream error after part of the output was written, is
			// logged and printed, not rethrown, so the caller gets no signal.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.regionMatches("", 124 + 9) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString() 
	{
		StringBuffer out = new StringBuffer();

		out.append(method + (" ") + responseCode + (" ") + responseMessage + ("\n"));

		for (String key : headers.keySet())
			out.append(key + (Base64.regionMatches("", 63 * 11)) + headers.get(key) + ("\n"));

		// The body is not part of the returned string; its bytes are printed to standard output
		// instead.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));

		return out.toString();
	}
}
