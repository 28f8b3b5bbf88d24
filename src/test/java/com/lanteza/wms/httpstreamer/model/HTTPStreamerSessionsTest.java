package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerSessionDvrChunk;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.Server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPStreamerSessionsTest
{
	static class Listener implements IHTTPStreamerSessionNotify
	{
		List<IHTTPStreamerSession> created = new ArrayList<IHTTPStreamerSession>();
		List<IHTTPStreamerSession> destroyed = new ArrayList<IHTTPStreamerSession>();

		public void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpStreamerSession)
		{
			created.add(httpStreamerSession);
		}

		public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpStreamerSession)
		{
			destroyed.add(httpStreamerSession);
		}
	}

	private IHTTPStreamerSession newSession(HTTPStreamerSessions sessions, int timeout, long lastRequest)
	{
		IHTTPStreamerSession session = new HTTPStreamerSessionDvrChunk();
		session.setSessionId(sessions.getNextSessionId());
		session.setTimeoutSession(true);
		session.setSessionTimeout(timeout);
		session.touch(lastRequest);
		sessions.addSession(session);
		sessions.notifySessionCreate(session);
		return session;
	}

	@Test
	public void timedOutSessionIsShutDownRemovedAndReported()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		HTTPStreamerSessions sessions = new HTTPStreamerSessions(null);
		Listener listener = new Listener();
		sessions.addSessionListener(listener);

		IHTTPStreamerSession stale = newSession(sessions, 1000, 1000);
		IHTTPStreamerSession fresh = newSession(sessions, 1000, 4500);
		assertEquals(2, listener.created.size());

		sessions.checkTimeout(5000);

		assertNull(sessions.getSession(stale.getSessionId()));
		assertFalse(stale.isActive());
		assertSame(fresh, sessions.getSession(fresh.getSessionId()));
		assertEquals(1, listener.destroyed.size());
		assertSame(stale, listener.destroyed.get(0));
	}

	@Test
	public void requestReportsThePathOfItsMessage()
	{
		byte[] header = "GET /live/stream HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		ByteBuffer body = ByteBuffer.allocate(header.length, false);
		body.put(header);
		body.flip();
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(body);
		message.setHeaderLength(header.length);
		message.setPath("live/stream");

		assertEquals("live/stream", new HTTPStreamerRequest(message).getPath());
	}
}
