/*
 * Turns an RtmpResponseMessage into bytes for MINA: an HTTP-style status line and headers, then
 * the body buffers. The static helpers let other code measure or write the same header.
 * RtmpResponseMessage.getHeaderSize, for example, calls outputHeader with a null buffer.
 */
package com.lanteza.wms.server;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class RtmpResponseEncoder implements MessageEncoder
{
	private static final Set<Class<?>> TYPES;

	static
	{
		Set<Class<?>> types = new HashSet<Class<?>>();
		types.add(RtmpResponseMessage.class);
		TYPES = Collections.unmodifiableSet(types);
	}

	public Set<Class<?>> getMessageTypes()
	{
		return TYPES;
	}

	public static String getResponseText(int responseCode)
	{
		switch (responseCode)
		{
			case 200: return "OK";
			case 206: return "Partial Content";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 304: return "Not Modified";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 416: return "Requested Range Not Satisfiable";
			case 500: return "Internal Server Error";
			case 503: return "Service Unavailable";
			default: return "Unknown";
		}
	}

	public static byte[] getHeaderBytes(RtmpResponseMessage response)
	{
		// With headers switched off the header is empty, its size is 0, and encode writes only the
		// body.
		if (!response.isSendHeader())
			return new byte[0];
		// A forced length of 0 or more replaces the real one. Otherwise the buffered body length
		// is used, or 0 when the body is not sent.
		long contentLength = response.getForcedContentLength();
		if (contentLength < 0)
			contentLength = response.isSendBody() ? response.getBodyLength() : 0;
		StringBuffer header = new StringBuffer();
		header.append(response.getProtocolStr() + " " + response.getResponseCode() + " " + getResponseText(response.getResponseCode()) + "\r\n");
		for (Map.Entry<String, String> entry : response.getHeaders().entrySet())
		{
			// Any Content-Length in the map is skipped, so the computed value is written exactly
			// once, at the end.
			if (entry.getKey().equalsIgnoreCase("Content-Length"))
				continue;
			header.append(entry.getKey() + ": " + entry.getValue() + "\r\n");
		}
		header.append("Content-Length: " + contentLength + "\r\n");
		header.append("\r\n");
		// Encoded with the platform default charset.
		return header.toString().getBytes();
	}

	public static int outputHeader(RtmpResponseMessage response, ByteBuffer out)
	{
		byte[] header = getHeaderBytes(response);
		if (out != null)
			out.put(header);
		return header.length;
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage)message;
		// A null buffer makes outputHeader only measure, so this just tests whether a header is
		// due before building it again for writing.
		int headerSize = outputHeader(response, null);
		if (headerSize > 0)
		{
			out.write(ByteBuffer.wrap(getHeaderBytes(response)));
		}
		if (response.isSendBody())
		{
			for (ByteBuffer buffer : response.getBodyList())
				out.write(buffer.duplicate());
		}
	}
}
