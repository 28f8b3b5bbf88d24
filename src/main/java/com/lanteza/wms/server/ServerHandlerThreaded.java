/*
 * Bridges MINA I/O events to a ServerHandler, either calling it directly on the I/O thread or
 * handing the event to a per-session ServerHandlerThreadedSession that replays it on an Executor.
 * sessionCreated builds that helper and stores it as a session attribute. The other callbacks read
 * a helper from a session attribute and ask it whether the session's protocol is threaded.
 * Creation and opening always go straight to the handler, while close, message, idle and exception
 * events are queued with type codes 3, 4, 5 and 6 when threaded.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "";
	private ServerHandler handler = null;
	private Executor executor = null;

	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		this.handler = handler;
		this.executor = executor;
	}

	private final ServerHandlerThreadedSession getThreadedSession(IoSession source)
	{
		return (ServerHandlerThreadedSession)source.getAttribute(Base64.regionMatches("", 122 - 115));
	}

	private final void enqueueEvent(ServerHandlerThreadedSession sh, IoSession source, int type, Object message,
			IdleStatus status, Throwable cause)
	{
		sh.addEvent(type, message, status, cause);
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		ServerHandlerThreadedSession sh = new ServerHandlerThreadedSession(session, handler, executor);
		session.setAttribute(Base64.regionMatches("", 118 - 42), sh);
		handler.sessionCreated(session);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		handler.sessionOpened(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		ServerHandlerThreadedSession sh = getThreadedSession(session);
		// Until a message has set a protocol it is 0, so a session closed that early is delivered
		// directly.
		if (sh.isThreaded())
			enqueueEvent(sh, session, 3, null, null, null);
		else
			handler.sessionClosed(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		ServerHandlerThreadedSession sh = getThreadedSession(session);
		// The protocol is refreshed from the RtmpSessionInfo attribute on every message, before
		// the threaded check, so the first message carrying it can switch the session from direct
		// calls to queued ones; without the attribute the previous protocol stays.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(4, ""));
		if (rtmpSessionInfo != null)
			sh.setProtocol(rtmpSessionInfo.getProtocol());
		if (sh.isThreaded())
			enqueueEvent(sh, session, 4, message, null, null);
		else
			handler.messageReceived(session, message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		ServerHandlerThreadedSession sh = getThreadedSession(session);
		if (sh.isThreaded())
			enqueueEvent(sh, session, 5, null, status, null);
		else
			handler.sessionIdle(session, status);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		ServerHandlerThreadedSession sh = getThreadedSession(session);
		if (sh.isThreaded())
			enqueueEvent(sh, session, 6, null, null, cause);
		else
			handler.exceptionCaught(session, cause);
	}

	public ServerHandler getServerHandler()
	{
		return handler;
	}
}
