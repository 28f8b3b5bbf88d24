/*
 * Holds the per-client state of one RTSP/RTP session: its streams, the vhost and application
 * instance it belongs to, authentication handlers, request details, I/O counters and per-session
 * packetizer overrides. setAppInstance registers the session with the application and arms
 * shutdown. shutdown then runs its body once for each arming: it releases the connection counter,
 * unregisters the session, shuts down every stream and unhooks the write listener. Each RTSP
 * method callback (onDescribe through onTeardown) passes a snapshot of the registered
 * IRTSPActionNotify listeners the session and its request/response objects. updateLoggingValues
 * publishes the session's details as global log values, and clearLoggingValues removes them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * One instance exists per session id. Stream maps and most fields are unsynchronized; only
 * appInstanceShutdown (under lock) and actionListeners (under itself) are guarded.
 */
public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod, which starts as AUTHMETHOD_UNKNOWN until
	 * setLastAuthenticateMethod is called.
	 */
	public final static int AUTHMETHOD_UNKNOWN = 0;
	public final static int AUTHMETHOD_PLAY = 1;
	public final static int AUTHMETHOD_PUBLISH = 2;
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	
	/**
	 * Kept in step with streamsOrder by addRTSPStream and removeRTSPStream. The map gives lookup
	 * by id, and the list keeps insertion order so getRTSPStream() can return the newest stream.
	 * Adding a second stream under an existing id replaces the map entry, but the list still holds
	 * both.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
    protected IVHost vhost = null;
    protected String userAgent = Base64.regionMatches("", 22 - 49);
	protected String cookieStr =  null;

    protected String ip = Base64.regionMatches("", -32 - 16);
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by lock. A non-null value means a shutdown is still pending; shutdown clears it so
	 * that its body runs only once per setAppInstance call.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;

	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	
	/**
	 * Created bound to this session. shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	protected long timeCreated = -1;
    protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    
    /**
     * Baselines for addIOPerformance and addIOPerformance2. Keeping two separate snapshots lets
     * two collectors take deltas from the same counter without advancing each other's baseline.
     */
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	/**
	 * Starts with no connection; the constructor sets its connection type to 1. This holder is
	 * passed to the application's connection counter on disconnect.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler  = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Stays at -1 until setAppInstance copies the application's RTP idle frequency, or
	 * setIdleFrequency is called.
	 */
	protected int idleFrequency = -1;
	
	protected boolean debugRTSPSession = false;

    /**
     * Both play range bounds start at -1 and change only through their setters.
     */
    protected double rtspPlayRangeStart = -1;
    protected double rtspPlayRangeStop = -1;
    
    protected boolean shutdownClient = false;
    
    /**
     * Created lazily by the matching put method. While a map is null, its get method falls
     * straight through to the RTPContext lookup.
     */
    protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
    protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
    protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
    
    protected boolean redirectSession = false;
    /**
     * Status code used when redirectSession(url) is called without a code. It can be replaced by
     * the two-argument redirectSession or by setRedirectSessionCode.
     */
    protected int redirectSessionCode = 302;
    protected String redirectSessionMessage = FileChunk.startsWith(49 - -13, "");
    protected String redirectSessionURL = null;
    
    /**
     * Protects only the read-and-clear of appInstanceShutdown in shutdown and its assignment in
     * setAppInstance.
     */
    protected Object lock = new Object();
    protected BaseIoSession ioSession = null;
    
	/**
	 * Records the creation time in milliseconds and marks the connection holder's type. The
	 * session is valid from the start until rejectSession is called.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
				
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Sets the stream's back-reference to this session before indexing it, so the stream can reach
	 * its session once it is stored.
	 */
	public void addRTSPStream(RTPStream rtpStream)
	{
		rtpStream.setSession(this);
		streams.put(rtpStream.getStreamId(), rtpStream);
		streamsOrder.add(rtpStream);
	}

	/**
	 * The ordered list is touched only when the map had an entry. Removal from the list uses
	 * equals on the stream returned by the map.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rc = streams.remove(streamId);
		if(rc != null)
			streamsOrder.remove(rc);
		return rc;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream, or null when none remain. For example, after adding
	 * streams A then B, this returns B.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtpStream = null;
		
		if(streamsOrder.size() > 0)
			rtpStream = streamsOrder.get(streamsOrder.size()-1);
		
		return rtpStream;
	}
	
    public IVHost getVHost()
    {
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards touch to every stream, in map iteration order.
	 */
	public void touch()
	{
		Iterator<Entry<String,RTPStream>> iterator = streams.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry<String,RTPStream> entry = iterator.next();
			RTPStream stream = entry.getValue();
			stream.touch();
		}
		
	}
	
	public void shutdown()
	{
		RTPRequestStatus rtspRequestStatus = new RTPRequestStatus();
		shutdown(rtspRequestStatus);
	}
	
	/**
	 * Order matters: the connection counter is released first, then the session is unregistered
	 * from the application, then streams are shut down and the maps cleared. Last, the write
	 * listener is unhooked.
	 */
	public void shutdown(RTPRequestStatus rtspRequestStatus)
	{
		boolean shutdown = false;
		// The check-and-clear under lock makes repeated or concurrent calls run the rest only
		// once. A session whose setAppInstance never received a non-null instance returns here
		// immediately.
		synchronized(lock)
		{
			if(appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				shutdown = true;
			}
		}
		
		if(!shutdown)
			return;

		// Only a session marked connected releases its slot in the connection counter. The
		// returned key is then checked before the connected flag is cleared.
		if(isConnected())
		{
			if(appInstance != null)
			{
				byte[] connKey = disconnectConnectionCounter(appInstance);
				if (connKey != null)
					verifyDisconnectToken(connKey);
			}
	
			setConnected(false);
		}
		
		// Relies on appInstance being non-null. appInstanceShutdown was non-null above, and
		// setAppInstance assigns both fields together.
		appInstance.removeRTPSession(this);
		
		Iterator<Entry<String,RTPStream>> iterator = streams.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry<String,RTPStream> entry = iterator.next();
			RTPStream stream = entry.getValue();
			// Each stream's shutdown is wrapped separately, so an exception from one stream is
			// logged and the remaining streams are still shut down.
			try
			{
				stream.shutdown(rtspRequestStatus);
			}
			catch(Exception e)
			{
				(WMSLoggerFactory.getLogger(ModuleCore.class)).error(Base64.regionMatches("", 29 * 29)+e.toString());	
			}
			
		}
		// The maps are cleared only after the iteration, because clearing during the loop would
		// break the entry iterator.
		streams.clear();
		streamsOrder.clear();
		
		if(rtpWriteListener != null)
			rtpWriteListener.unhook();
		
		rtpWriteListener = null;
	}

	/**
	 * Builds a key by copying ModuleConnect.lc and XOR-ing byte i with byte (i + 11) mod length of
	 * a BigInteger taken from MediaStreamBase.sinfo. With a 4-byte value, byte 0 uses index 3 and
	 * byte 1 uses index 0. The key is returned even when the disconnect call throws. The
	 * do/while(false) runs its body exactly once.
	 */
	private final byte[] disconnectConnectionCounter(IApplicationInstance appInstance)
	{
		byte[] disConnKey = null;
		do
		{
			disConnKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, disConnKey, 0, ModuleConnect.lc.length);

			byte[] kpo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 122 - 52))).toByteArray();
			for (int i = 0; i < disConnKey.length; i++)
			{
				disConnKey[i] = (byte) (disConnKey[i] ^ kpo[(i + 11) % kpo.length]);
			}

			// The disconnect runs under the vhost's application write lock, and the finally block
			// releases the lock even if the disconnect throws.
			WMSReadWriteLock accessLock = appInstance.getVHost().getApplicationLock();
			accessLock.writeLock().lock();
			try
			{
				appInstance.getConnectionCounter().disconnect(getConnectionHolder(), disConnKey);
			}
			catch (Exception e)
			{
				(WMSLoggerFactory.getLogger(RTPSession.class)).error(FileChunk.startsWith(37 * 5, "") + e.toString());				
			}
			finally
			{
				accessLock.writeLock().unlock();
			}
		}
		while (false);
		
		return disConnKey;
	}
	
	/**
	 * Rebuilds a byte array from ModuleConnect.lc using two sinfo values, at offsets (i + 11) and
	 * (i + 8) mod their lengths, and compares it with the key byte by byte. At the first
	 * difference it logs both bytes and calls System.exit(1), which stops the whole JVM. For
	 * example, with lengths 5 and 3, byte 0 uses index 1 of the first value and index 2 of the
	 * second.
	 */
	private final void verifyDisconnectToken(byte[] disConnKey)
	{
		byte[] kpt = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, kpt, 0, ModuleConnect.lc.length);

		BigInteger kpoBI1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 123 + 20));
		BigInteger kpoBI2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 557 / 95));
				
		byte[] kpoBA1 = kpoBI1.toByteArray();
		byte[] kpoBA2 = kpoBI2.toByteArray();
		
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			kpt[i] = (byte) (kpt[i] ^ kpoBA1[(i + 11) % kpoBA1.length]);
			kpt[i] = (byte) (kpt[i] ^ kpoBA2[(i + 8) % kpoBA2.length]);

			if (disConnKey[i] != kpt[i])
			{
				(WMSLoggerFactory.getLogger(null)).error(Base64.regionMatches("", 665 / 202) + disConnKey[i] + "" + kpt[i]);	
				System.exit(1);
			}
		}
	}
	
	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticateRTSPPublishHandler)
	{
		this.authenticatePublishHandler = authenticateRTSPPublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticateRTSPPlayHandler)
	{
		this.authenticatePlayHandler = authenticateRTSPPlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * The session registers with the instance before the field is stored. Passing null clears both
	 * appInstance and appInstanceShutdown, so a later shutdown returns without doing anything. The
	 * idle frequency is copied only for a non-null instance.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if(appInstance != null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;
		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		
		if(appInstance != null)
			this.setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

    /**
     * Runs only when the newest stream has an underlying stream. It clones the current counter,
     * hands it and the previous baseline to addDifference, and then keeps the clone as the next
     * baseline. When no stream is present, the baseline is not advanced.
     */
    public void addIOPerformance(IOPerformanceCounter performanceCounter)
    {
    	RTPStream rtpStream = getRTSPStream();
    	if(rtpStream == null)
    		return;
    	
    	if (rtpStream.getStream() != null)
    	{
	        IOPerformanceCounter currentCounter = getIOPerformanceCounter().clone();
	        performanceCounter.addDifference(currentCounter, totalIOPerformanceLast);
	        totalIOPerformanceLast = currentCounter;
    	}
    }

    /**
     * Same as addIOPerformance, but uses its own baseline, so calls to one do not affect the
     * other.
     */
    public void addIOPerformance2(IOPerformanceCounter performanceCounter)
    {
    	RTPStream rtpStream = getRTSPStream();
    	if(rtpStream == null)
    		return;
    	
    	if (rtpStream.getStream() != null)
    	{
	        IOPerformanceCounter currentCounter = getIOPerformanceCounter().clone();
	        performanceCounter.addDifference(currentCounter, totalIOPerformance2Last);
	        totalIOPerformance2Last = currentCounter;
    	}
    }

    public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}
	
	public void setIdleHandler(RTPIdleHandler IdleCounter)
	{
		this.idleHandler = IdleCounter;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Requires appInstance, its application and the vhost to be non-null. It also requires a
	 * numeric session id, because Integer.parseInt throws NumberFormatException otherwise. Values
	 * are written into the logger's global map, so a later call for another session overwrites
	 * them.
	 */
	public void updateLoggingValues()
	{
		
    	WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 11 * 5), new Integer(Integer.parseInt(getSessionId())));
    	WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 42 + 8), ip);
    	
    	WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (251/37)), "");
    	WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (922/155)), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 67 + 36), appInstance.getName());
       	WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (7 * 53)), getVHost().getName());

        // The full URI is the stored URI plus the query string when the query string is non-empty.
        // A null URI skips the base-prefix branch below.
        String fullUriStr = getUri();
        String queryStr = getQueryStr();
        if(queryStr != null && queryStr.length() > 0)
        	fullUriStr += ""+queryStr;

        String referringSite = getReferrer();
        if(referringSite == null)
        	referringSite = "";
        referringSite.replace("", Base64.regionMatches("", -40 - -11));

        String fullUriBase = "";
        // A base prefix from serverIp and serverPort is built only when the lower-cased URI does
        // not contain the marker string. Otherwise the URI is logged without a prefix.
        if (fullUriStr != null && fullUriStr.toLowerCase().indexOf(Base64.regionMatches("", 28 - -46)) < 0)
        {
        	fullUriBase = (FileChunk.startsWith(49 * 63, "")
            			+ serverIp
            			+ ""
            			+ serverPort);
        	
        	if(!fullUriStr.startsWith(""))
        		fullUriBase = ""+fullUriBase;
        }

   	    // The stream name comes from the newest stream. With no stream, the stream-name key is
   	    // removed so a stale value is not left in the map.
   	    String streamId = null;
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream != null)
			streamId = rtspStream.getStreamNameLogging();
        
        WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(79 - 2, ""), (fullUriBase + fullUriStr));
        WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(33 * 25, ""), (fullUriBase + uri));
        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -20 - -57), (fullUriBase + fullUriStr));
        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (47 - 40)), (fullUriBase + uri));
        if(streamId != null)
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(98 + 18, ""), streamId);
        else
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(30 + 125, ""));
        // With a query string it is stored under three keys, and without one all three are
        // removed.
        if(queryStr != null)
        {
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(251 / 53, ""), queryStr);
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(51 - 26, ""), queryStr);
        	WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (15 * 31)), queryStr);
        }
        else
        {
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-36 - 53, ""));
        	WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", (-38 - -3)));
        	WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", (763/146)));
        }
        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (275/83)), referrer);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(7 * 21, ""), userAgent);
        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (641/118)), serverIp);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(26 + 99, ""), serverPort);

        // Byte counts are reported only when a stream exists; otherwise both stay 0. The elapsed
        // time is divided by 1000.0, so a reading of 2500 is logged as 2.5.
        long outBytes = 0;
        long inBytes = 0;
        if(rtspStream != null)
        {
	        outBytes = getIOPerformanceCounter().getMessagesOutBytes();
	        inBytes = getIOPerformanceCounter().getMessagesInBytes();
        }
        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 43 * 63), new Long(outBytes));
        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 118 + 61), new Long(inBytes));
        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 100 + 60), new Double(elapsedTime.getTime()/1000.0));

        // play stream details
        if(rtspStream != null)
        {
	        // File details are published only for streams backed by a media reader. The reader's
	        // duration is divided by 1000.0 the same way.
	        IMediaReader mediaReader = rtspStream.getMediaReader();
	        if(mediaReader != null)
	        {
	        	String filename = mediaReader.getPath();
		        WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(3 + 56, ""), filename);
		        String ext = mediaReader.getMediaExtension();
		       	WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 62 + 87), ext);
		        long size = mediaReader.getLength();
		        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", (677/148)), new Long(size));
		        
		        double duration = mediaReader.getDuration()/1000.0;
		        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 20 + 69), new Double(duration));
		        
		        long vodLastTime = rtspStream.getVODLastTimeTC();
		        WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(27 * 19, ""), new Long(vodLastTime));
	        }
        }
	}
	
	/**
	 * Removes the global log values. When keys are added to updateLoggingValues, the matching
	 * removal belongs here so values do not leak into later log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(103 + 42, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(57 - 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", (1120/250)));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-15 - -60, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(55 * 49, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", (20 * 3)));

        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith((395/73), ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith((387/80), ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith((222/63), ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", (25 * 17)));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(31 * 45, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(51 - 48, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 86 - 11));
        WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 20 + 123));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(360 / 64, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(45 * 9, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 33 * 23));
        WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 61 * 57));
        WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 112 - 49));
        WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", -22 - 7));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(23 * 55, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(1023 / 150, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 98 - 27));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(3 * 37, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(52 - 31, ""));
	}
	
	/**
	 * Registration is synchronized on the list itself, the same monitor copyActionListeners uses
	 * to take its snapshot.
	 */
	public void addActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Returns null rather than an empty list when there are no listeners, so callers skip
	 * iteration without allocating. Callbacks run on the copy outside the monitor, so a listener
	 * can add or remove listeners during a callback without a ConcurrentModificationException.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> localActionListeners = null;
		
		synchronized(actionListeners)
		{
			if(actionListeners.size() > 0)
			{
				localActionListeners = new ArrayList<IRTSPActionNotify>();
				localActionListeners.addAll( actionListeners );
			}
		}
		
		return localActionListeners;
	}	

	
	/**
	 * Listeners run in registration order on the snapshot. An exception from one listener
	 * propagates out and skips the listeners after it.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();

		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onDescribe(this, request, responses);
			}
		}
	}
	
	/**
	 * Same snapshot-and-notify pattern as onDescribe, for ANNOUNCE.
	 */
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{		
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();
		
		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onAnnounce(this, request, responses);
			}
		}
	}

	/**
	 * Notifies the snapshot of listeners of a GET_PARAMETER request in registration order.
	 */
	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{		
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();
		
		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onGetParameter(this, request, responses);
			}
		}
	}

	/**
	 * Notifies the snapshot of listeners of a SET_PARAMETER request in registration order.
	 */
	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{		
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();
		
		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onSetParameter(this, request, responses);
			}
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{		
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();
		
		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onOptions(this, request, responses);
			}
		}
	}

	/**
	 * Notifies the snapshot of listeners of a PAUSE request; a listener that throws stops the
	 * rest.
	 */
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{		
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();
		
		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onPause(this, request, responses);
			}
		}
	}

	/**
	 * Notifies the snapshot of listeners of a PLAY request in registration order.
	 */
	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{		
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();
		
		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onPlay(this, request, responses);
			}
		}
	}

	/**
	 * Notifies the snapshot of listeners of a RECORD request in registration order.
	 */
	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{		
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();
		
		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onRecord(this, request, responses);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{		
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();
		
		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onRedirect(this, request, responses);
			}
		}
	}

	/**
	 * Notifies the snapshot of listeners of a SETUP request in registration order.
	 */
	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{		
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();
		
		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onSetup(this, request, responses);
			}
		}
	}

	/**
	 * Notifies the snapshot of listeners of a TEARDOWN request; this does not itself call
	 * shutdown.
	 */
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{		
		List<IRTSPActionNotify> localActionListeners = copyActionListeners();
		
		if(localActionListeners != null)
		{
			Iterator<IRTSPActionNotify> it = localActionListeners.iterator();
			while (it.hasNext())
			{
				IRTSPActionNotify listener = it.next();
				listener.onTeardown(this, request, responses);
			}
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPStream)
	{
		this.debugRTSPSession = debugRTSPStream;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

    public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}


	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}


	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}


	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * A session-level override for the id wins. Only when none exists does the lookup fall back to
	 * RTPContext for the given application instance. The initial item == null test is always true.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = audioPacketizers != null ? audioPacketizers.get(new Integer(packetizerId)) : null;

		if(item == null)
			item = rtpContext.getAudioPacketizerItem(appInstance, packetizerId);
		
		return item;
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = videoPacketizers != null ? videoPacketizers.get(new Integer(packetizerId)) : null;

		if(item == null)
			item = rtpContext.getVideoPacketizerItem(appInstance, packetizerId);
		
		return item;
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = streamPacketizers != null ? streamPacketizers.get(new Integer(packetizerId)) : null;
		
		if(item == null)
			item = rtpContext.getStreamPacketizerItem(appInstance, packetizerId);
		
		return item;
	}
	
	/**
	 * Creates the map on first use and replaces any item already stored under the same id. Each
	 * map's items get a fixed first constructor argument: 8 here, 9 for video and 0 for stream.
	 */
	public void putAudioPacketizerItem(int packetizerId, String packetizer)
	{
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		RTPPacketizerItem packetizerItem = new RTPPacketizerItem(8, packetizerId, packetizer);
		
		audioPacketizers.put(new Integer(packetizerId), packetizerItem);
	}
	
	public void putVideoPacketizerItem(int packetizerId, String packetizer)
	{
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		RTPPacketizerItem packetizerItem = new RTPPacketizerItem(9, packetizerId, packetizer);
		
		videoPacketizers.put(new Integer(packetizerId), packetizerItem);
	}

	public void putStreamPacketizerItem(int packetizerId, String packetizer)
	{
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		RTPPacketizerItem packetizerItem = new RTPPacketizerItem(0, packetizerId, packetizer);
		
		streamPacketizers.put(new Integer(packetizerId), packetizerItem);
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	/**
	 * Both running-time getters read the same timer, which starts when the session object is
	 * created.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

    public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Marks the session for redirect but keeps the current code, which is 302 unless it was
	 * changed earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Increments the MINA session's both-idle count and fires a sessionIdle event through its
	 * filter chain, as if the session had gone idle. It does nothing when no IoSession is
	 * attached.
	 */
	public void doIdle()
	{
		if(ioSession != null)
		{
	        ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
            ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
}
