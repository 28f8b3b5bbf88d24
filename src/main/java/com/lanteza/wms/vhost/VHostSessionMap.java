/*
 * Tracks a virtual host's network sessions, each wrapped in a holder that ties together the
 * session, host, client, protocol and idle handler. A session is added first. When it opens, it
 * gets an idle handler chosen by protocol type, which is registered with the host's idle workers,
 * and removal unregisters that handler. The remaining methods report write and read backlog across
 * all sessions. Each works on a snapshot of the keys taken under the object lock and queries the
 * sessions without holding it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * The session object itself is the key. Keys are cast to BaseIoSession when added and read as
	 * IoSession by the statistics methods.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// An object that is not a BaseIoSession fails here with a ClassCastException before
		// anything is stored.
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = this.vhost;
		// Adding a session that is already present replaces its holder.
		sessionHolders.put(session, sessionHolder);
	}
	
	public synchronized void removeSession(Object session)
	{
		// An unknown session is ignored, and a holder that never got an idle handler needs no
		// unregistering.
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if (sessionHolder != null)
		{
			if (sessionHolder.idleNotify != null)
				vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}
	
	public synchronized void notifySessionOpen(Object session, int protocolType, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		// Only the first open of an added session takes effect. A session that was never added, or
		// has already opened, is ignored.
		if (sessionHolder != null && sessionHolder.idleNotify == null)
		{
			IIdleNotify idleNotifyer = null;
			
			// Pick the idle handler for the session's protocol type
			switch (protocolType)
			{
				case 1:
					idleNotifyer = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case 3:
				case 32:
				case 33:
					idleNotifyer = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 16:
					idleNotifyer = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				case 17:
					idleNotifyer = new VHostSessionIdleNetConnection(sessionHolder);
					break;
				case 34:
				case 38:
					idleNotifyer = new VHostSessionIdleRTSP(sessionHolder);
					break;
				case 37:
					idleNotifyer =  new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
				case 40:
					idleNotifyer = new VHostSessionIdleSIP(sessionHolder);
					break;
			}
			
			// The holder's own lock is taken as well, so code that synchronizes on the holder sees
			// client, protocol and handler change together.
			synchronized(sessionHolder)
			{	
				sessionHolder.client = (Client)client;
				sessionHolder.protocol = protocolType;
				sessionHolder.idleNotify = idleNotifyer;
			}
			
			// Registration comes after the holder is filled, so once the idle workers hold the
			// handler, the holder already has its client and protocol.
			if (idleNotifyer != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotifyer);			
		}
	}
	
	/**
	 * This returns a copy of the keys, safe to iterate while sessions come and go.
	 */
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long ret = 0;
		List<IoSession> tmpSessions = null;
		synchronized(this)
		{
			// With no sessions the loop does nothing and the result is 0.
			tmpSessions = new ArrayList(this.sessionHolders.keySet());
		}
		if (tmpSessions != null)
		{
			for(IoSession session : tmpSessions)
			{
				// A running maximum that starts at 0. For example, 100, 4000 and 250 scheduled
				// bytes give 4000.
				int scheduledBytes = session.getScheduledWriteBytes();
				if (scheduledBytes > ret)
					ret = scheduledBytes;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the client id of the session with the most scheduled write bytes. The strict
	 * comparison keeps the first session on a tie. The result is 0 when no session has bytes
	 * scheduled or the leading session has no info attribute.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int ret = 0;
		long maxScheduledBytes = 0;
		List<IoSession> tmpSessions = null;
		synchronized(this)
		{
			tmpSessions = new ArrayList(this.sessionHolders.keySet());
		}
		if (tmpSessions != null)
		{
			for(IoSession session : tmpSessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes > maxScheduledBytes)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 123 + 122));
					// A leading session without info sets the result back to 0, even if an earlier
					// session had supplied an id.
					int clientId = 0;
					if (sessionInfo != null)
						clientId = sessionInfo.getClientId();
					ret = clientId;
					maxScheduledBytes = scheduledWriteBytes;
				}
			}
		}
		return ret;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long ret = 0;
		List<IoSession> tmpSessions = null;
		synchronized(this)
		{
			tmpSessions = new ArrayList(this.sessionHolders.keySet());
		}
		if (tmpSessions != null)
		{
			for(IoSession session : tmpSessions)
			{
				// The read side measures message bytes waiting rather than scheduled writes.
				long scheduledBytes = session.getMessageBytesWaiting();
				if (scheduledBytes > ret)
					ret = scheduledBytes;
			}
		}
		return ret;
	}

	/**
	 * Counts the sessions that have at least one pending write request. For example, 0, 3 and 1
	 * requests give 2.
	 */
	public long getScheduledWriteSessions()
	{
		long ret = 0;
		List<IoSession> tmpSessions = null;
		synchronized(this)
		{
			tmpSessions = new ArrayList(this.sessionHolders.keySet());
		}
		if (tmpSessions != null)
		{
			for(IoSession session : tmpSessions)
			{
				int scheduledRequests = session.getScheduledWriteRequests();
				if (scheduledRequests > 0)
					ret++;
			}
		}
		return ret;
	}

	public long getScheduledWriteRequests()
	{
		long ret = 0;
		List<IoSession> tmpSessions = null;
		synchronized(this)
		{
			tmpSessions = new ArrayList(this.sessionHolders.keySet());
		}
		if (tmpSessions != null)
		{
			for(IoSession session : tmpSessions)
			{
				int scheduledRequests = session.getScheduledWriteRequests();
				// Each int count is added into a long, so the total can exceed the int range
				// without wrapping.
				ret += scheduledRequests;
			}
		}
		return ret;
	}
	
	public long getScheduledWriteBytes()
	{
		long ret = 0;
		List<IoSession> tmpSessions = null;
		synchronized(this)
		{
			tmpSessions = new ArrayList(this.sessionHolders.keySet());
		}
		if (tmpSessions != null)
		{
			for(IoSession session : tmpSessions)
			{
				int scheduledBytes = session.getScheduledWriteBytes();
				ret += scheduledBytes;
			}
		}
		return ret;
	}
	
	/**
	 * Sums the message bytes waiting to be read across all sessions, giving 0 when there are none.
	 */
	public long getWaitingReadBytes()
	{
		long ret = 0;
		List<IoSession> tmpSessions = null;
		synchronized(this)
		{
			tmpSessions = new ArrayList(this.sessionHolders.keySet());
		}
		if (tmpSessions != null)
		{
			for(IoSession session : tmpSessions)
			{
				long bytes = session.getMessageBytesWaiting();
				ret += bytes;
			}
		}
		return ret;
	}
}
