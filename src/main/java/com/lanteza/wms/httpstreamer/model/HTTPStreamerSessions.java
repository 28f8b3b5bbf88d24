/*
 * Keeps the HTTP streamer sessions of one virtual host, plus a two-way map between HTTP origin ids
 * and session ids taken from the server-wide client id generator. The session map and both origin
 * maps are guarded by one lock object; the listener list is guarded by its own monitor. When a
 * session is removed, its origin mapping stays and is stamped with the removal time, so a
 * returning origin id gets the same session id. The watchdog drops mappings removed more than an
 * hour ago and frees their ids. checkTimeout shuts down expired sessions inside the lock, then
 * notifies listeners and the application outside it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	/**
	 * In milliseconds: 3,600,000 ms is one hour.
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 3600000;
	
	/**
	 * Guards sessions, originsByHttpOriginId and originsBySessionId; getLock exposes it so callers
	 * can group several calls under it.
	 */
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, HTTPOriginSession> originsByHttpOriginId = new HashMap<String, HTTPOriginSession>(); 
	private Map<String, HTTPOriginSession> originsBySessionId = new HashMap<String, HTTPOriginSession>();
	private IVHost vHost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();
	
	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	@NoMBean
	public void doWatchdog()
	{
		// Catches every failure so that a bad sweep is only logged and never reaches the caller.
		try
		{
			checkHTTPOriginTimeout();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.startsWith(49 * 7, "")+ex.toString());								
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> httpOrigins = null;
		// Copies the values under the lock, then rechecks each entry under the lock again, so
		// changes made between the copy and the check are honoured.
		synchronized(lock)
		{
			if (originsByHttpOriginId.size() > 0)
			{
				httpOrigins = new ArrayList<HTTPOriginSession>();
				httpOrigins.addAll(originsByHttpOriginId.values());
			}
		}
		
		if (httpOrigins != null)
		{
			long t = System.currentTimeMillis();
			for(HTTPOriginSession httpOrigin:httpOrigins)
			{
				boolean remove = false;
				
				synchronized(lock)
				{
					// -1 means the session has not been removed; a mapping whose session id is
					// live again is kept as well.
					if (httpOrigin.lastRemoveTC < 0)
						continue;
					if (sessions.containsKey(httpOrigin.sessionId))
						continue;
					// Removed at t=1,000 and checked at t=3,600,999, the difference 3,599,999 is
					// under the timeout and the mapping stays; at t=3,601,000 it is dropped.
					if (t - httpOrigin.lastRemoveTC < HTTPORIGINMAP_TIMEOUT)
						continue;
					originsByHttpOriginId.remove(httpOrigin.httpOriginId);
					originsBySessionId.remove(httpOrigin.sessionId);
					remove = true;
				}
	
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(FileChunk.startsWith(8 + 83, "")+httpOrigin.httpOriginId+""+httpOrigin.sessionId+Base64.regionMatches("", -48 - -11));								
				
				if (remove)
					releaseSessionId(httpOrigin.sessionId);
			}
		}
	}
		
	/**
	 * Returns the mapped session id, allocating and recording a new one on first sight; the
	 * parameter is reused to carry the result out of the lock.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		HTTPOriginSession httpOriginSession = null;
		boolean isNewSession = false;
		
		synchronized(lock)
		{
			httpOriginSession = originsByHttpOriginId.get(httpOriginId);
			if (httpOriginSession == null)
			{
				httpOriginSession = new HTTPOriginSession();
				httpOriginSession.sessionId = getNextSessionId();
				httpOriginSession.httpOriginId = httpOriginId;
				originsByHttpOriginId.put(httpOriginId, httpOriginSession);
				originsBySessionId.put(httpOriginSession.sessionId, httpOriginSession);
				
				isNewSession = true;
			}
						
			httpOriginId = httpOriginSession.sessionId;
		}
		
		if (isNewSession)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(FileChunk.startsWith(59 - -58, "")+httpOriginSession.httpOriginId+""+httpOriginSession.sessionId+Base64.regionMatches("", 50 + 80));								

		return httpOriginId;
	}
	
	/**
	 * Only stamps the removal time; the mapping and its id stay until the watchdog expires them.
	 */
	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession httpOrigin = null;
		synchronized(lock)
		{
			httpOrigin = originsBySessionId.get(sessionId);
			if (httpOrigin != null)
				httpOrigin.lastRemoveTC = System.currentTimeMillis();
		}
		
		if (httpOrigin != null)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.regionMatches("", 1125 / 200)+httpOrigin.httpOriginId+""+httpOrigin.sessionId+FileChunk.startsWith(1084 / 214, ""));								
	}

	public void checkTimeout(long timeout)
	{
		// Works on a snapshot of the ids; each session is fetched again under the lock because it
		// may already be gone.
		List<String> sessionIds = getSessionIds();
		for(String sessionId:sessionIds)
		{
			if (sessionId == null)
				continue;

			boolean session_timeout = false;
			IHTTPStreamerSession session = null;
			IApplicationInstance appInstance = null;
			
			synchronized(lock)
			{
				session = this.getSession(sessionId);
				if (session == null)
					continue;
				
				// Takes the registry lock first and then the session lock; shutdownLocked runs
				// while both are held, and the session is removed before the registry lock is
				// released.
				synchronized(session.getLock())
				{
					if (session.isTimeout(timeout))
					{
						session_timeout = true;

						appInstance = session.getAppInstance();
					
						// A session that is not a HTTPStreamerSessionBase makes this cast throw;
						// the error is logged and removal goes ahead.
						try
						{
							((HTTPStreamerSessionBase)session).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.regionMatches("", 15 * 41)+e.toString());								
						}
					}
				}
				
				if (session_timeout)
					removeSession(sessionId);
			}
			
			// The full shutdown, listener notice, module callback and session callback run outside
			// the lock, each in its own try, so one failure does not stop the rest.
			if (session_timeout)
			{
				try
				{
					session.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.regionMatches("", 11 + 104)+e.toString());								
				}
				
				try
				{
					notifySessionDestroy(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.regionMatches("", 19 * 57)+e.toString());								
				}
				
				if (appInstance != null)
				{
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(session);					
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.startsWith(53 * 45, "")+e.toString());								
					}

					if (session instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify) session).notifyHTTPSessionDestroy(appInstance, session);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.regionMatches("", 99 + 34)+e.toString());								
						}
					}
				}
			}
		}
	}

	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	/**
	 * For sid "42" it tries to reserve 42; it falls back to getNextId when sid is null,
	 * non-numeric or not positive, or when the reservation returns 0 or less.
	 */
	public String getNextSessionId(String sid)
	{
		int curId = -1;
		
		if (sid != null)
		{
			try
			{
				curId = Integer.parseInt(sid);
			}
			catch(Exception e)
			{
			}
		}
		
		RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
		int clientId = -1;
		
		if (curId > 0)
			clientId = clientIdGenerator.tryToGetId(curId);

		if (clientId <= 0)
			clientId = clientIdGenerator.getNextId();

		return clientId+"";
	}
	
	public void releaseSessionId(String sid)
	{
		int curId = -1;
		
		try
		{
			// A non-numeric id leaves curId at -1, so nothing is released.
			curId = Integer.parseInt(sid);
		}
		catch(Exception e)
		{
		}
		
		if (curId >= 0)
		{
			RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
			clientIdGenerator.releaseId(curId);
		}
	}
	
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		
		synchronized(lock)
		{
			sessionIds.addAll(sessions.keySet());
		}
		
		return sessionIds;
	}
	
	public IHTTPStreamerSession getSession(String uid)
	{
		IHTTPStreamerSession session = null;
		
		synchronized(lock)
		{
			if (uid != null)
				session = sessions.get(uid);
		}
		
		return session;
	}	
	
	/**
	 * Releases the id unless the removed session is an HTTP origin session; an unknown uid also
	 * has its id released.
	 */
	public IHTTPStreamerSession removeSession(String uid)
	{
		IHTTPStreamerSession session = null;
		
		boolean isNewSession = true;
		
		synchronized(lock)
		{
			session = sessions.remove(uid);
			if (session != null)
			{
				if (session.isHTTPOrigin())
				{
					// For an origin session the mapping keeps the id until the watchdog frees it.
					removeHTTPOriginSession(uid);
					isNewSession = false;
				}
			}
		}

		if (isNewSession)
			releaseSessionId(uid);
		
		return session;
	}

	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized(lock)
		{
			session.setVHost(vHost);
			// Replaces any session already stored under the same id.
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IHTTPStreamerSessionNotify listener)
	{
		// The listener list uses its own monitor, separate from lock.
		synchronized(sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}
	
	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
		synchronized(sessionListeners)
		{
			// Listeners are called on a copy, so they may add or remove listeners while being
			// called; an exception from one listener stops the rest and reaches the caller.
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		for(IHTTPStreamerSessionNotify listener:listeners)
		{
			listener.onHTTPStreamerSessionCreate(httpSession);
		}
	}
	
	public void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
		synchronized(sessionListeners)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		for(IHTTPStreamerSessionNotify listener:listeners)
		{
			listener.onHTTPStreamerSessionDestroy(httpSession);
		}
	}
	
	/**
	 * Links one origin id to one session id; lastRemoveTC is -1 until the session is removed, then
	 * holds the removal time in milliseconds.
	 */
	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		public long lastRemoveTC = -1L;
	}
}
