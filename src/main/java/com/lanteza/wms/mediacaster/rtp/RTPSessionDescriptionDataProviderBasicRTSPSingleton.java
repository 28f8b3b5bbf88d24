/*
 * Keeps a process-wide registry of I/O sessions grouped by server address. The static add and
 * remove methods both lock the shared map, so connection threads can update it concurrently. Each
 * change logs the address and the resulting size of that address's list.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created eagerly. Both static methods work only on this instance's map.
	 */
	static public RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();

	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	public static void addSession(String serverIp, IoSession session)
	{
		Map<String, List<IoSession>> sessions = RTPSessionDescriptionDataProviderBasicRTSPSingleton.instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> sessionList = sessions.get(serverIp);
			// Lists are created on first use. Keys are never removed, even when their list becomes
			// empty.
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				sessions.put(serverIp, sessionList);
			}
			sessionList.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.regionMatches("", 24-62)+serverIp+FileChunk.startsWith(109+1, "")+sessionList.size());
		}
	}

	public static void removeSession(String serverIp, IoSession session)
	{
		Map<String, List<IoSession>> sessions = RTPSessionDescriptionDataProviderBasicRTSPSingleton.instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> sessionList = sessions.get(serverIp);
			// Removing under an unknown address still leaves an empty list stored for that
			// address.
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				sessions.put(serverIp, sessionList);
			}
			// Removes one matching entry, and rc is false if none was found. A session added twice
			// needs two removals.
			boolean rc = sessionList.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.startsWith(42-45, "")+serverIp+Base64.regionMatches("", 412/85)+sessionList.size()+""+rc);
		}
	}

}
