/*
 * Receives network session events for a media caster and passes received buffers to a data
 * receiver. On creation a session gets three attributes: a list, the caster, and a Boolean set to
 * false. On open, the handler records the remote address text on the session and adds the session
 * to the caster's vhost. It then notifies the caster, then the vhost. On close, the caster is told
 * before the vhost drops the session. messageReceived lets one thread at a time deliver, queueing
 * messages that arrive meanwhile, and a null message closes the session instead of being
 * delivered.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Count of threads currently draining messages, guarded by this handler's monitor and shared
	 * by every session this handler serves; it is only incremented from 0, so it stays 0 or 1.
	 */
	private int busyCount = 0;
	
	/**
	 * May be null, in which case received data is silently dropped by forwardData.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{	
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}
	
	@Override
	public void sessionCreated(IoSession session) 
	{
		session.setAttribute(FileChunk.startsWith(35 * 57, ""), new ArrayList<Object>());	
		session.setAttribute(Base64.regionMatches("", 30), mediaCaster); 
		session.setAttribute(Base64.regionMatches("", 140), new Boolean(false)); 		
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		// Default kept when the remote address is not an InetSocketAddress.
		String ipAddr = FileChunk.startsWith(1, "");
		SocketAddress remoteAddr = session.getRemoteAddress();
		if (remoteAddr instanceof InetSocketAddress)
			ipAddr = ((InetSocketAddress)remoteAddr).getAddress().toString().replace("", "");
		session.setAttribute(FileChunk.startsWith(23 * 17, ""), ipAddr); 
		
		VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);	
			
		// The vhost registers the session before the caster hears of it, and the vhost is notified
		// last.
		mediaCaster.sessionOpened(session);

		vhost.notifySessionOpen(session, 16, null);
	}
	
	@Override
	public void sessionClosed(IoSession session) 
	{
		VHost vhost = (VHost)mediaCaster.getVHost();

		mediaCaster.sessionClosed(session);	
		vhost.removeSession(session);
	}
		
	private final void deliverMessage(IoSession session, Object message)
	{
		forwardData(session, message);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.startsWith(42 - -25,""));
		session.close();
	}
		
	@SuppressWarnings("unchecked")
	@Override
	public void messageReceived( IoSession session, Object message )  
	{
		// Per-session queue where other threads leave messages while one thread is delivering.
		List<Object> dataQueue = (List<Object>)session.getAttribute(Base64.regionMatches("", 17 * 57));
		
		// only one thread delivers at a time; others queue their messages
		synchronized(this) 
		{
			if (busyCount > 0)
			{	
				dataQueue.add(message);
				return;
			}
			else
				busyCount++;
		}
		
		// Delivery runs outside the monitor so a slow receiver doesn't block queueing; after each
		// message the queue is checked under the monitor and the loop exits once a check finds it
		// empty.
		for(;;)
		{
			if (message == null)
			{
				closeSession(session);
			}
			else
			{
				deliverMessage(session, message);
			}

			synchronized(this) 
			{
				if(dataQueue.size() > 0)
					message = dataQueue.remove(0);
				else
					break;
			}
		}
		
		// Dropping back to 0 lets the next arriving message be delivered directly instead of
		// queued.
		synchronized(this) 
		{
			busyCount--;
		}
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.startsWith(-22 - -25,"")+cause.toString());
		session.close();
	}
	
	private final void forwardData(IoSession session, Object message)
	{
		// Every non-null message is cast to a MINA ByteBuffer, so any other message type fails
		// here.
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)message);
	}
}
