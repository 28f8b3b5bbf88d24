/*
 * Encodes a command-interface response as a complete HTTP/1.1 message and closes the session once
 * it is written. MINA's demultiplexing codec routes messages here by the single type this encoder
 * reports. The header carries the status line, a GMT date, the body length and Connection: close,
 * and the body follows in the same buffer.
 */
package com.lanteza.wms.server;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class CommandInterfaceResponseEncoder implements MessageEncoder
{
	private static final Set<Class<?>> TYPES = Collections.<Class<?>>singleton(CommandInterfaceResponseMessage.class);

	public Set<Class<?>> getMessageTypes()
	{
		return TYPES;
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		CommandInterfaceResponseMessage res = (CommandInterfaceResponseMessage) message;
		byte[] body = res.getBody();
		int bodyLength = body == null ? 0 : body.length;

		StringBuffer header = new StringBuffer();
		header.append("HTTP/1.1 " + res.getResponseCode() + " " + res.getResponseText() + "\r\n");
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
		// US locale keeps day and month names in English.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		header.append("Date: " + dateFormat.format(new Date()) + "\r\n");
		header.append("Content-Length: " + bodyLength + "\r\n");
		header.append("Connection: close\r\n\r\n");

		byte[] headerBytes = header.toString().getBytes("US-ASCII");
		// The buffer is sized for exactly header plus body, so after flip it holds the whole
		// message. A null body gives Content-Length 0 and adds no bytes.
		ByteBuffer buf = ByteBuffer.allocate(headerBytes.length + bodyLength);
		buf.put(headerBytes);
		if (body != null)
			buf.put(body);
		buf.flip();
		out.write(buf);
		// The CLOSE listener closes the session when the flush completes, which matches the
		// Connection: close header.
		out.flush().addListener(IoFutureListener.CLOSE);
	}
}
