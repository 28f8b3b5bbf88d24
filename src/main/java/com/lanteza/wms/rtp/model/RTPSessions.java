/*
 * Keeps a vhost's RTP sessions in a map keyed by session id and tells registered listeners when
 * sessions are created or destroyed. Session ids come from the server-wide client id generator and
 * are handed back to it when a session is removed. The map and the listener list each lock
 * separately, and notifications loop over a copy of the list, so listeners can register or
 * unregister during a notification. addSession stamps the vhost onto each session it stores.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vhost = null;
	private List<IRTPSessionNotify> notifiers = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getNextSessionId()
	{
		// Ids are numbers from the shared generator, returned as decimal strings; releaseSessionId
		// parses them back.
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}
	
	/**
	 * Returns a copy of the keys, so callers can iterate it while sessions are added or removed.
	 */
	public List<String> getSessionIds()
	{
		List<String> result = new ArrayList<String>();
		synchronized(sessions)
		{
			result.addAll(sessions.keySet());
		}
		return result;
	}
	
	public void releaseSessionId(String sessionId)
	{
		// A non-numeric or null id makes parseInt throw, which leaves this at -1, and nothing is
		// released.
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
			
		}
		
		if(id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession modelSession = null;
		synchronized(sessions)
		{
			modelSession = sessions.get(sessionId);
		}
		return modelSession;
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession modelSession = null;
		synchronized(sessions)
		{
			modelSession = sessions.remove(sessionId);
		}
		// The id is released even when no session was stored under it.
		releaseSessionId(sessionId);
		return modelSession;
	}
	
	public RTPSession removeSession(RTPSession modelSession)
	{
		RTPSession rtnModelSession = null;
		synchronized(sessions)
		{
			rtnModelSession = sessions.remove(modelSession.getSessionId());
		}
		releaseSessionId(modelSession.getSessionId());
		return rtnModelSession;
	}

	public RTPSession addSession(RTPSession modelSession)
	{
		synchronized(sessions)
		{
			modelSession.setVHost(vhost);
			// A session with an id that is already present replaces the earlier entry.
			sessions.put(modelSession.getSessionId(), modelSession);
		}
		return modelSession;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized(notifiers)
		{
			notifiers.add(listener);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized(notifiers)
		{
			notifiers.remove(listener);
		}
	}
	
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		// Listeners and the application module each have their own try block, so an exception in
		// one still lets the other run.
		try
		{
			notifySessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.startsWith(21 * 39, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.startsWith(61 * 61, "") + e.toString());
		}
	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.startsWith(729 / 140, "") + e.toString());
		}		
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.startsWith(36 + 4, "") + e.toString());
		}
	}

	public void notifySessionCreate(RTPSession session)
	{
		List<IRTPSessionNotify> list = null;
		synchronized(notifiers)
		{
			list = new ArrayList<IRTPSessionNotify>(notifiers);
		}
		for(IRTPSessionNotify listener : list)
			listener.onRTPSessionCreate(session);
	}	
	
	public void notifySessionDestroy(RTPSession session)
	{
		List<IRTPSessionNotify> list = null;
		synchronized(notifiers)
		{
			list = new ArrayList<IRTPSessionNotify>(notifiers);
		}
		for(IRTPSessionNotify listener : list)
			listener.onRTPSessionDestroy(session);
	}
}
