/*
 * Builds a raw HTTP/1.1 request message from a method, a path and an optional body. The message
 * and one response message are exposed through the HTTPRequest and HTTPResponse wrappers that
 * providers take, and responseBody decodes what a provider wrote. Each request() or response()
 * call wraps the same two messages anew.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;

import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;

class HTTPTestExchange
{
	final RtmpRequestMessage requestMessage;
	final RtmpResponseMessage responseMessage = new RtmpResponseMessage("testvhost");

	HTTPTestExchange(String method, String path, String body, HostPort hostPort)
	{
		byte[] bodyBytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		// Content-Length counts the body's UTF-8 bytes, so "a=1" gives 3. setHeaderLength below
		// must get the ASCII header's byte count so that the body begins right after the blank
		// line.
		String header = method + " /" + path + " HTTP/1.1" + "\r\nHost: localhost\r\nContent-Length: " + bodyBytes.length + "\r\n\r\n";
		byte[] headerBytes = header.getBytes(StandardCharsets.US_ASCII);

		ByteBuffer buffer = ByteBuffer.allocate(headerBytes.length + bodyBytes.length, false);
		buffer.put(headerBytes);
		buffer.put(bodyBytes);
		// flip sets the limit to the bytes written and the position to zero, so readers see the
		// whole message.
		buffer.flip();

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "test");
		sessionInfo.setIpAddress("127.0.0.1");
		requestMessage = new RtmpRequestMessage(sessionInfo, "testvhost", 32, false);
		requestMessage.setBody(buffer);
		requestMessage.setHeaderLength(headerBytes.length);
		requestMessage.setContentLength(bodyBytes.length);
		requestMessage.setPath(path);
		requestMessage.setHostPort(hostPort);
	}

	HTTPRequest request()
	{
		return new HTTPRequest(requestMessage);
	}

	HTTPResponse response()
	{
		return new HTTPResponse(responseMessage);
	}

	String responseBody()
	{
		ByteBuffer body = responseMessage.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
