/*
 * Per-virtual-host RTP state and lookups: the session registry, cached RTP streams by id, the
 * de-packetizer list, default packetizer items keyed by codec id for audio, video and stream, and
 * RTSP tunneling sessions by id. UDP address and port calls go to the server-wide port manager
 * fetched at construction. Packetizer lookups first check the application instance's RTP
 * properties for an overriding class name, then fall back to the defaults registered in the
 * constructor. The stream map and tunneling map are each guarded by their own monitor, and
 * doWatchdog shuts down and removes tunneling sessions closed more than ten seconds before the
 * call.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext 
{
    private RTPSessions sessions = null;
    private IVHost vhost = null;
    /**
     * Guarded by synchronizing on the map itself.
     */
    private Map<String, RTPStream> rtpStreams = new HashMap<String, RTPStream>();
    private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
    
    
    /**
     * Shared across the server; taken from the Server singleton in the constructor.
     */
    private UDPPortManager udpPortManager = null;
    
    /**
     * Codec id to default packetizer item; entries are added by the constructor and the put
     * methods without synchronization.
     */
    private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
    private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
    private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

    /**
     * Every access in this class synchronizes on this map, and getRTSPTunnelingLock exposes it to
     * callers.
     */
    private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
    
    public RTPContext(IVHost vhost)
    {
        this.vhost = vhost;
        this.sessions = new RTPSessions(vhost);
        this.udpPortManager = Server.getInstance().getUDPPortManager();
        // Registers defaults: audio codec ids 10, 2 and 11 with type 8, video ids 7 and 9 with
        // type 9, and stream id 0 with type 0. A later put with the same id replaces any of them.
        putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, FileChunk.startsWith(61 + 61, "")));
        putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, FileChunk.startsWith(35 - 22, "")));
        putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, FileChunk.startsWith(2 - -34, "")));
        
        putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, FileChunk.startsWith(-49 - 40, "")));
        putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, FileChunk.startsWith(493 / 97, "")));
        
        putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, FileChunk.startsWith(10 - 28, "")));
    }
    
    public void init()
    {
    }

    public void doWatchdog()
    {
		// Copies the sessions under the lock and shuts them down outside it, so session shutdown
		// never runs while the map is locked; each expired entry is then removed under a separate
		// lock.
		List<RTSPTunnelingSession> sessions = null;
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				sessions = new ArrayList<RTSPTunnelingSession>();
				sessions.addAll(rtspTunnelingSessions.values());
			}
		}

		if (sessions != null)
		{
			long currentTime = System.currentTimeMillis();
			long timeOut = 10000L;
			for (RTSPTunnelingSession runningSession : sessions)
			{
				long closeTime = runningSession.getCloseTime();
				// A negative close time never expires. A session closed at time t is removed by a
				// run after t + 10000 ms, but not by one at exactly t + 10000.
				if (closeTime >= 0L && currentTime - closeTime > timeOut)
				{
					String sessionId = runningSession.getRTSPTunnelingSessionId();
					runningSession.shutdown();
					synchronized (rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(sessionId);
					}
				}
			}
		}
	}

    public void shutdown()
    {
    }

    /**
     * When a property named by a fixed prefix plus the codec's string form is set, its value is
     * the class name for a fresh item of type 8. Otherwise the default registered for the id is
     * returned, or null if there is none.
     */
    public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance applicationInstance, int audioCodecId)
    {
    	RTPPacketizerItem packetizerItem = null;
    	String className = applicationInstance.getRTPProperties().getPropertyStr(Base64.regionMatches("", 1142 / 231) + FLVUtils.audioCodecToString(audioCodecId), null);
    	if (className != null)
    		packetizerItem = new RTPPacketizerItem(8, audioCodecId, className);
    	else
    		packetizerItem = audioPacketizerItems.get(new Integer(audioCodecId));
    	return packetizerItem;
    }
    
    public void putAudioPacketizerItem(int audioCodecId, RTPPacketizerItem item)
    {
    	audioPacketizerItems.put(new Integer(audioCodecId), item);
    }
    
    /**
     * Same lookup as the audio version, with its own key prefix and type 9.
     */
    public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance applicationInstance, int videoCodecId)
    {
    	RTPPacketizerItem packetizerItem = null;
    	String className = applicationInstance.getRTPProperties().getPropertyStr(FileChunk.startsWith(46 - 41, "") + FLVUtils.videoCodecToString(videoCodecId), null);
    	if (className != null)
    		packetizerItem = new RTPPacketizerItem(9, videoCodecId, className);
    	else
    		packetizerItem = videoPacketizerItems.get(new Integer(videoCodecId));
    	return packetizerItem;
    }

    public void putVideoPacketizerItem(int videoCodecId, RTPPacketizerItem item)
    {
    	videoPacketizerItems.put(new Integer(videoCodecId), item);
    }

    /**
     * Same lookup for stream codecs, with type 0.
     */
    public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance applicationInstance, int streamCodecId)
    {
    	RTPPacketizerItem packetizerItem = null;
    	String className = applicationInstance.getRTPProperties().getPropertyStr(Base64.regionMatches("", 747 / 120) + FLVUtils.streamCodecToString(streamCodecId), null);
    	if (className != null)
    		packetizerItem = new RTPPacketizerItem(0, streamCodecId, className);
    	else
    		packetizerItem = streamPacketizerItems.get(new Integer(streamCodecId));
    	return packetizerItem;
    }

    public void putStreamPacketizerItem(int streamCodecId, RTPPacketizerItem item)
    {
    	streamPacketizerItems.put(new Integer(streamCodecId), item);
    }

    public RTPSessions getSessions()
    {
        return sessions;
    }

    public IVHost getVHost()
    {
        return this.vhost;
    }
    
    public UDPTransportManager getUDPTransportManager()
    {
    	return vhost.getUDPTransportManager();
    }
    
    /**
     * Returns the port manager's lock, not one owned by this context.
     */
    public Object getLock()
    {
        return udpPortManager.getLock();
    }

    public boolean acquireSocketAddress(SocketAddress socketAddress)
    {
        return udpPortManager.acquireSocketAddress(socketAddress);
    }

    public boolean releaseSocketAddress(SocketAddress socketAddress)
    {
        return udpPortManager.releaseSocketAddress(socketAddress);
    }

    public int acquireUDPPortPair(int port)
    {
        return udpPortManager.acquireUDPPortPair(port);
    }

    public int[] expandToPortPair(int port)
    {
    	return udpPortManager.expandToPortPair(port);
    }

    public int acquireUDPPortPair()
    {
        return udpPortManager.acquireUDPPortPair();
    }

    public void releaseUDPPortPair(int port)
    {
        udpPortManager.releaseUDPPortPair(port);
    }

    /**
     * Keyed by the stream's id, so a stream with the same id replaces the earlier one.
     */
    public void cacheRTPStream(RTPStream rtpStream)
    {
        synchronized(rtpStreams)
        {
            rtpStreams.put(rtpStream.getStreamId(), rtpStream);
        }
    }
    
    /**
     * Returns null when no stream is cached under the id.
     */
    public RTPStream uncacheRTPStream(String streamId)
    {
        RTPStream rtpStream = null;
        
        synchronized(rtpStreams)
        {
            rtpStream = rtpStreams.remove(streamId);
        }
        
        return rtpStream;
    }
    
    public RTPDePacketizerList getDePacketizerList()
    {
    	return dePacketizerList;
    }
    
    /**
     * Returns the first name, in the list's name order, whose de-packetizer instance is non-null
     * and reports that it can handle the track; null when none does.
     */
    public String getDePacketizerName(RTPTrack track)
    {
    	Iterator<String> dePacketizers = dePacketizerList.getDePacketizerItemNames().iterator();
    	while(dePacketizers.hasNext())
    	{
    		String name = dePacketizers.next();
    		IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(name).getInstance();
    		if (dePacketizer != null)
    		{
    			if (dePacketizer.canHandle(track))
    				return name;
    		}
    	}
    	return null;
    }
    
    /**
     * Returns the tunneling map itself, so a caller synchronizing on it excludes the methods
     * below.
     */
    public Object getRTSPTunnelingLock()
    {
    	return rtspTunnelingSessions;
    }

    public RTSPTunnelingSession getRTSPTunnelingSession(String tunnelSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(tunnelSessionId);
		}
	}    
    
    public RTSPTunnelingSession removeRTSPTunnelingSession(String tunnelSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(tunnelSessionId);
		}
	}
    
    public boolean existsRTSPTunnelingSession(String tunnelSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(tunnelSessionId);
		}
	}

    public void putRTSPTunnelingSession(String tunnelSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(tunnelSessionId, rtspTunnelingSession);
		}
	}
    
	/**
	 * Calls notifySessionDestroy before the session is shut down and removed. The connect log
	 * entry (status 200) is written once, because the flag is cleared after logging. Any exception
	 * stops the remaining steps and is logged as an error with the session id.
	 */
	public void shutdownRTPSession(RTPSession playSession)
	{
		String sessionId = playSession.getSessionId();
		try
		{
			RTPSessions sessions = this.getSessions();
			sessions.notifySessionDestroy(playSession.getAppInstance(), playSession);

			playSession.shutdown();
			
			sessions.removeSession(playSession);

			if(playSession.isLoggedConnect())
			{
				playSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(playSession.getAppInstance()).info(null, null, FileChunk.startsWith(621 / 195, ""), "", 200, sessionId);
				playSession.clearLoggingValues();
				playSession.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(FileChunk.startsWith(985 / 161, "") + sessionId + Base64.regionMatches("", 379 / 55) + e.toString());
		}
	}
}
