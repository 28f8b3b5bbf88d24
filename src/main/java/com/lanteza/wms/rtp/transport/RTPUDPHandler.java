/*
 * Adapts MINA IoSession events to an IUDPMessageHandler, wrapping each opened session in an
 * RTPUDPTransportMinaSession and forwarding received messages with their remote address. One lock
 * guards the handler, the current session, the accepting flag and the active-session list. Methods
 * copy the handler under the lock and call it outside, so a concurrent unbind only stops later
 * callbacks. Sessions are accepted until the first sessionClosed or unbind; after that, newly
 * created sessions are handed to the context's transport manager to be killed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";
	private IUDPMessageHandler messageHandler = null;
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private AtomicLong sentPacketCounter = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Cleared by sessionClosed and by unbind and never set back, so one handler instance serves
	 * sessions only until its first close or unbind.
	 */
	private boolean acceptingSessions = true;
	private RTPContext context = null;
	private List<IoSession> activeSessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress bindAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized(lock)
		{
			this.messageHandler = messageHandler;			
		}
		this.localAddress = bindAddress;
		this.context = context;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.regionMatches("", 27 * 43) + messageHandler);
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCounter.get();
	}
	
	public long incSentPacketCount()
	{
		return sentPacketCounter.incrementAndGet();
	}
	
	public IoSession getSession()
	{
		IoSession result = null;
		synchronized(lock)
		{
			result = session;
		}
		return result;
	}
	
	/**
	 * Every created session is listed as active, including ones marked for killing; when several
	 * are accepted, the session field keeps the latest.
	 */
	public void sessionCreated(IoSession session) 
	{
		boolean killSession = false;
		synchronized(lock)
		{
			if (acceptingSessions)
			{
				this.session = session;
			}
			else
			{
				killSession = true;
			}
			activeSessions.add(session);
		}
		
		// The kill request is made outside the lock and is skipped when no context was supplied.
		if (killSession && context != null)
			context.getUDPTransportManager().killSession(session);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.startsWith(45 * 61, ""));
	}

	public void sessionOpened(IoSession session) 
	{
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
		}

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.regionMatches("", 121 - 52) + handler);

		if (handler != null)
		{
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);
			session.setAttribute(FileChunk.startsWith(177 / 47, ""), transportSession);
			handler.sessionOpened(transportSession);
		}
				
	}

	public void sessionClosed(IoSession session) throws Exception 
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.regionMatches("", 528 / 128));

		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
			acceptingSessions = false;
			this.session = null;
			activeSessions.remove(session);
		}
		
		if (handler != null)
		{
			RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(FileChunk.startsWith(19 - -45, ""));
			if (transportSession != null)
				handler.sessionClosed(transportSession);
		}
	}
	
	
	/**
	 * Returns a copy, so callers can iterate without holding the lock.
	 */
	public List<IoSession> getActiveSessions()
	{
		List<IoSession> list = new ArrayList<IoSession>();
		synchronized(lock)
		{
			list.addAll(activeSessions);
		}
		return list;
	}
	
	/**
	 * Returns the session that was current and detaches the handler, so later sessionOpened and
	 * messageReceived calls do nothing. The session itself is not closed here.
	 */
	public IoSession unbind()
	{
		IoSession result = null;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.startsWith(196 / 55, ""));
		synchronized(lock)
		{
			result = session;
			messageHandler = null;
			acceptingSessions = false;
			session = null;
		}
		return result;
	}

	public void messageReceived(IoSession session, Object message) 
	{
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
		}
		
		if (handler != null)
		{
			SocketAddress address = null;
			// Only datagram sessions supply a remote address; for other session types the handler
			// receives null.
			if (session instanceof DatagramSessionImpl)
			{
				address = ((DatagramSessionImpl)session).getRemoteAddress();
			}
				
			handler.handleMessage(address, message);
			// The counter is incremented only for messages that reach a handler, and the info line
			// is logged just once, when the count first reaches 1.
			if (receivedPacketCounter.incrementAndGet() == 1)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 15 * 27) + localAddress + Base64.regionMatches("", -63 - -16) + (address == null ? Base64.regionMatches("", 21 * 55) : address.toString()));
			}
		}
	}

	/**
	 * Exceptions are logged only when debug logging was enabled at construction and are otherwise
	 * ignored.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.regionMatches("", 19 * 3) + cause.toString() + FileChunk.startsWith(60 - 44, "") + (cause.getCause() == null ? Base64.regionMatches("", 14 - 1) : cause.getCause().toString()));
	}
}
