/*
 * Manages RTP publishing sessions that clients open and close by name through remote calls. A
 * client's call goes through `setupRTPChannel` to `setupSession`, which creates an RTP session,
 * announces and records a publish stream, opens each listed track, and writes the session id,
 * ports and response back into the caller's parameters object. That object is returned to the
 * client. Three maps tie each caller-chosen session key to its RTP session id and owning client,
 * all guarded by `lock`. `teardownSession` undoes a setup when the client asks, disconnects or the
 * application stops. A separate daemon listener thread can be started and stopped on request.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set in `onAppStart`; `setupSession` passes it to stream decoding, and `teardownSession`
	 * reads the RTP context from its virtual host.
	 */
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	
	/**
	 * Caller-chosen session key to the RTP session id that `setupSession` created for it.
	 */
	private Map<String, String> sessionIds = new HashMap<String, String>();
	/**
	 * Holds one key per client; a later setup from the same client under another key replaces the
	 * entry, so `onDisconnect` only finds the newest key.
	 */
	private Map<Integer,String> keysByClientId = new HashMap<Integer,String>();
	/**
	 * Reverse of `keysByClientId`, so `teardownSession` can drop the client entry when it only
	 * knows the key.
	 */
	private Map<String,Integer> clientIdsByKey = new HashMap<String,Integer>();
	/**
	 * Guards all three maps. Java monitors are reentrant, so public methods may hold it while
	 * calling `teardownSession` or `setupSession`, which lock it again.
	 */
	Object lock = new Object();
	
	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSLogger logger = getLogger();
		logger.info(FileChunk.startsWith(48 - -16, ""));		
		this.appInstance = appInstance;
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		WMSLogger logger = getLogger();
		logger.info(Base64.regionMatches("", 23 * 19));
		
		// The listener is stopped first, then every tracked session is torn down.
		if (sapListener != null)
			sapListener.quit();
		
		sapListener = null;
				
		synchronized (lock)
		{
			// iterate over a copy: teardownSession removes entries from sessionIds
			Iterator<String> it = new ArrayList<String>(sessionIds.keySet()).iterator();
			while (it.hasNext())
			{
				String key = it.next();
				teardownSession(key);
			}

			sessionIds.clear();
		}
	}

	/**
	 * Starts a listener only when none exists, so repeated calls never run two. A daemon thread
	 * does not keep the JVM alive.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
        	WMSLogger logger = getLogger();			
        	logger.info(Base64.regionMatches("", 3 + 45));
		}		
	}

	/**
	 * The reference is dropped after `quit` because a finished `Thread` cannot be restarted; the
	 * next start call creates a new listener.
	 */
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
			sapListener.quit();
		
		sapListener = null;

	}

	/**
	 * Only the key last recorded for this client is torn down; a client with no tracked session is
	 * ignored.
	 */
	public void onDisconnect(IClient client)
	{
		synchronized (lock)
		{
			Integer clientId = new Integer(client.getClientId());
			if (keysByClientId.containsKey(clientId))
				teardownSession(keysByClientId.get(clientId));	
		}
	}

	/**
	 * Removes the key from all three maps before touching the RTP session, so tracking is cleared
	 * even if the shutdown below throws. Any exception is logged and swallowed, so callers never
	 * see a failure. An unknown key only logs a warning.
	 */
	private final void teardownSession(String key)
	{
    	WMSLogger logger = getLogger();			

    	synchronized (lock)
		{
	        try
	        {
	        	String sessionId = sessionIds.remove(key);
	        	
	        	Integer clientId = clientIdsByKey.remove(key);
				if (clientId != null)
					keysByClientId.remove(clientId);
				
	        	if (sessionId == null)
	        	{
	        		logger.warn(Base64.regionMatches("", 75 + 34)+key);
	        	}
	        	else
	        	{
			        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		    		RTPSessions sessions = rtpContext.getSessions();
				
		    		RTPRequestStatus reqStatus = new RTPRequestStatus();
		    		RTPSession rtpSession = sessions.getSession(sessionId);
		    		
		    		// Listeners are notified of the destroy before the session leaves the session
		    		// list.
		    		sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
		    		
		    		sessions.removeSession(sessionId);
		    		if (rtpSession == null)
		    		{
		    	    	logger.warn(Base64.regionMatches("", 1159 / 232)+key+FileChunk.startsWith(-64 - 2, "")+sessionId);
		    		}
		    		else
		    		{
				    	logger.info(Base64.regionMatches("", 237 / 34)+key+FileChunk.startsWith(702 / 184, "")+sessionId);
				    	rtpSession.shutdown(reqStatus);
		    		}	
	        	}
	        }
	        catch (Exception e)
	        {
	        	logger.error(Base64.regionMatches("", 14 - 47)+e.toString());
	    		e.printStackTrace();
	        }	           
		}
    }
	
	/**
	 * Any exception aborts the remaining steps and is logged, not thrown. The key is recorded in
	 * the tracking maps only at the very end, after every step has succeeded.
	 */
	private final void setupSession(IClient client, String sessionKey, AMFDataObj parameters)
	{
    	WMSLogger logger = getLogger();			
	
    	synchronized (lock)
		{
	        try	
	        {
	        	
		        RTPContext rtpContext = client.getVHost().getRTPContext();
		        RTPSessions sessions = rtpContext.getSessions();
				// The id comes from the shared session list; the client gets it back through the
				// parameters object.
				String sessionId = sessions.getNextSessionId();
				
				RTPSession session = new RTPSession(sessionId);
		
		    	sessions.addSession(session);

		    	parameters.put(FileChunk.startsWith(154 / 32, ""), sessionId);
		    	
		    	String rtspUrl = parameters.getString(FileChunk.startsWith(320 / 93, ""));

		    	RTPUrl rtp = new RTPUrl(rtspUrl);
		    	String streamId = rtp.getUrlId();
		    	
		    	String streamInfo = parameters.getString(FileChunk.startsWith(-16 - -64, ""));
		    	
		    	RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, streamId, streamInfo);
		    	rtpStream.setMode(RTPStream.MODE_PUBLISH);
		    	
		    	session.addRTSPStream(rtpStream); 
		    	
		    	// take the host from the URL if the stream info has none
		    	if (rtpStream.getHost() == null)
		    		rtpStream.setHost(rtp.getHost());
		    	rtpStream.setAppName(rtp.getAppName());
		    	rtpStream.setAppInstanceName(rtp.getAppInstanceName());

		    	String queryStr=rtp.getQueryStr();
		    	// Splits the URL's stream name into a name (index 0) and an extension (index 1).
		    	String[] streamNameArray=ModuleUtils.decodeStreamExtension(rtp.getStreamName(), FileChunk.startsWith(958 / 143, ""));
		    	String streamName = streamNameArray[0];
		    	String streamExt = streamNameArray[1];
		    	
		    	rtpStream.setStreamName(streamName);
		    	rtpStream.setStreamNameLogging(streamName);
		    	rtpStream.setStreamExt(streamExt);
		    	rtpStream.setStreamQueryStr(queryStr);

		    	// Create listeners run after the stream is fully named but before it is announced.
		    	sessions.notifySessionCreate(client.getAppInstance(), session);
		
		    	RTPRequestStatus reqStatus = new RTPRequestStatus();
		    	
		    	rtpStream.announce(reqStatus);
		
		    	
		    	if (parameters.containsKey(Base64.regionMatches("", 171 / 44)))
		    	{
		    		rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(parameters.getString(FileChunk.startsWith(87 + 60, ""))));
		    	}
		
		    	if (parameters.containsKey(Base64.regionMatches("", -50 - 2)))
		    	{
		    		AMFDataMixedArray trackInfoList = (AMFDataMixedArray)parameters.get(FileChunk.startsWith(-9 - 16, ""));	    		
		    		
		    		// Track keys that the decoded stream does not know are skipped.
		    		for (String key : (List<String>)trackInfoList.getKeys())
		    		{
		    			AMFDataObj trackInfo = trackInfoList.getObject(key);
		    			RTPTrack rtpTrack = rtpStream.getTrack(key);
		    			if (rtpTrack == null)
		    				continue;
		    			
			        	// The stream is created once, on the first track that matches; later
			        	// tracks find it already exists.
			        	if (rtpStream.streamExists() == false)
			        	{
				    		rtpStream.createStream(reqStatus);
				    	}
			
		    			if (trackInfo.containsKey(FileChunk.startsWith(-32 - -37, "")))
		    			{
		    				int samplesPerFrame = Integer.parseInt(trackInfo.getString(FileChunk.startsWith(38 + 77, "")));
		    				rtpTrack.setSamplesPerFrame(samplesPerFrame);
		    			}	    	        
		
		    	        if (trackInfo.containsKey(Base64.regionMatches("", -40 - 14)))
		    	        	rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackInfo.getString(Base64.regionMatches("", 11 - -1))));
		    	        
		    			String transport=null;
		    			
		    			// An explicit transport value skips local port acquisition entirely, and
		    			// the value goes straight to the track setup.
		    			if (trackInfo.containsKey(FileChunk.startsWith(49 - -57, "")))
		    			{
		    				transport=trackInfo.getString(FileChunk.startsWith(1 - -5, ""));
		    			}
		    			else
		    			{
		    				int rtpPortNum =-1;
		    				int rtcpPortNum = -1;
		    				
		    				if (trackInfo.containsKey(Base64.regionMatches("", 61 - 47)))
		    					rtpPortNum = trackInfo.getInt(FileChunk.startsWith(72 - 35, ""));
		    				
		    				// A requested port of, say, 5000 is tried first. If that attempt, or
		    				// the absence of a request (still -1), leaves a negative number, any
		    				// free pair is taken instead.
		    				if (rtpPortNum >= 0)
		    				{
		    					rtpPortNum = rtpContext.acquireUDPPortPair(rtpPortNum);	
		    				}
		    				if (rtpPortNum < 0)
		    				{
		    					rtpPortNum = rtpContext.acquireUDPPortPair();	
		    				}
		    				
		    				// The RTCP port is always the one after RTP, e.g. 5000 gives 5001.
		    				rtcpPortNum = rtpPortNum + 1;
		    				rtpTrack.setRTPInPortNum(rtpPortNum);
			    			rtpTrack.setRTCPInPortNum(rtcpPortNum);
		    			}
		    				    			
		    			rtpTrack.setup(reqStatus,transport);
		    			
		    			rtpTrack.play(reqStatus,false);
		    			
		    			// Writes the ports actually used back into the track's entry, so the
		    			// client learns them even when it asked for none or got a different pair.
		    			trackInfo.put(FileChunk.startsWith(-47 - -17, ""), rtpTrack.getRTPInPortNum());
		    			trackInfo.put(FileChunk.startsWith(814 / 182, ""), rtpTrack.getRTCPInPortNum());
		    		}
		    	}
		    		
		    	
		    	rtpStream.record(reqStatus);
		    	
		    	// The status code and message are those left in `reqStatus` by the last operation
		    	// that set them on it.
		    	parameters.put(Base64.regionMatches("", 474 / 72), reqStatus.getResponseCode());
		    	parameters.put(FileChunk.startsWith(216 / 42, ""), reqStatus.getResponseMessage());
		
		    	// add to the session tracking code
		    	logger.info(Base64.regionMatches("", 55 * 63)+sessionKey+Base64.regionMatches("", 97 - 93)+sessionId);
		    	Integer clientId = new Integer(client.getClientId());
		    	sessionIds.put(sessionKey, sessionId);
		    	keysByClientId.put(clientId, sessionKey);	
				clientIdsByKey.put(sessionKey, clientId);

	        }
	        catch (Exception e)
	        {
	        	logger.error(Base64.regionMatches("", 17 * 37)+e.toString());
	            e.printStackTrace();
	        }	        
    	}
    	
    }
	
	// params: 3 = session key, 4 = channel parameters object
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// `getString` and `getObject` read positional arguments of the remote call.
		String sessionKey = params.getString(3);		
		AMFDataObj parameters = params.getObject(4);
		
		WMSLogger logger = getLogger();
    	synchronized (lock)
		{
    		// A key already in use is torn down first, so a repeated setup replaces its earlier
    		// session.
    		if (sessionIds.containsKey(sessionKey))
    		{
    			teardownSession(sessionKey);
    		}

			setupSession(client, sessionKey, parameters);	
		}
		
	    // The reply goes out after the lock is released. The client receives the same parameters
	    // object, now filled in by `setupSession`, or only partly filled if setup failed.
	    this.sendResult(client, params, parameters);
    }

	/**
	 * An unknown key is silently ignored and no reply is sent.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String sessionKey = params.getString(3);
		WMSLogger logger = getLogger();
    	synchronized (lock)
		{
    		if (sessionIds.containsKey(sessionKey))
				teardownSession(sessionKey);
		}
    }

	
}
