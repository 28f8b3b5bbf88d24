/*
 * Holds the per-client state of an HTTP streaming session. This covers the request details copied
 * from the HTTP request, the attached media stream, timeout tracking, performance baselines,
 * logging values, user-set response headers, redirect settings and the set of stream domain keys
 * the session accepts. Request handling fills fields through extractHTTPRequestInfo and the
 * setters, then calls touch on each request, while a poller calls isTimeout. Teardown goes through
 * shutdownLocked or shutdown. The shared lock object guards most flags, timeouts, user headers and
 * file info, while the stream domain set and the stream name part map each synchronize on
 * themselves. updateLoggingValues fills the logger's global values before a log call, and
 * clearLoggingValues removes them afterwards.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Declared abstract, so only subclasses are created.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formatter fixed to the GMT time zone and the default locale; getHTTPDate uses it for the
	 * date header written by doSessionRedirect.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.regionMatches("",45*37), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * Private, so subclasses change it only through setValidated, which takes the lock.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Only applies when timeoutSession is true, and is compared against differences of the curTime
	 * values passed to touch and isTimeout, so it must use the same unit as those values.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has never been called; isTimeout then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call, so a session that is never touched still expires measured
	 * from when polling began.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor shared by the synchronized accessors below; subclasses and callers can take it
	 * through getLock.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baseline snapshot for addIOPerformance; addIOPerformance2 keeps its own baseline in the next
	 * field, so the two callers track progress independently.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Keyed by user agent and synchronized on the map itself rather than on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();

	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
	protected String cookieStr = null;
	protected Map<String,String> httpHeaders = new HashMap<String,String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Holds keys in the form built by getStreamDomainStr; every access synchronizes on the set
	 * itself.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected Map<String,HTTPStreamerFileInfo> fileInfoMap = new HashMap<String,HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected boolean redirectSession = false;
	/**
	 * Response code used by doSessionRedirect unless redirectSession(url, code) or
	 * setRedirectSessionCode changes it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Builds the key by concatenating the virtual host name, the application context string
		// and the stream name; appInstance and its virtual host must be non-null.
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	
	public void lockRepeaterStreams(List<String> streamNames, String sourceIp, String streamQueryStr, String userAgent)
	{
		// Delegates using this session's appInstance; shutdown releases these locks through
		// releaseRepeaterStreams.
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, sourceIp, streamQueryStr, userAgent);
	}

	private final void releaseRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost virtualHost)
	{
		this.vhost = virtualHost;
	}

	public void touch(long curTime)
	{
		// Written under lock so isTimeout reads a consistent value.
		synchronized(lock)
		{
			lastRequest = curTime;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Example with timeoutSession true and sessionTimeout 20000: after touch(1000), a call at
	 * 21000 gives 20000, which is not greater, so false, and at 21001 it returns true; with no
	 * touch, a first call at 5000 records firstCheck and a call at 25001 returns true.
	 */
	public boolean isTimeout(long curTime)
	{
		synchronized(lock)
		{
			// Recorded even while timeoutSession is false, so enabling timeouts later counts from
			// the first poll, not from the moment they were enabled.
			if (firstCheck == -1)
				firstCheck = curTime;
				
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (curTime - lastRequest > sessionTimeout)
						return true;
				}
				else
				{
					if (curTime - firstCheck > sessionTimeout)
						return true;
				}
			}
		}
		
		return false;
	}

	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;
		}		
	}		

	public boolean isActive()
	{
		synchronized(lock)
		{
			return isActive;
		}
	}

	public void setThreadContext(IApplicationInstance appInstance)
	{
		// Only VHostWorkerThread carries an application context; on any other thread this method
		// does nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
			workerThread.setAppInstance(appInstance);
		}			
	}
	
	/**
	 * Marks the session inactive, lets the adapter shut it down, then removes it from its
	 * application instance, with each step in its own try so a failure in one step does not skip
	 * the next.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		
		synchronized(lock)
		{
			// Read under lock into a local so the steps below see one consistent value even if the
			// field changes meanwhile.
			appInstance = this.appInstance;
		}
		
		if (appInstance != null)
			setThreadContext(appInstance);
		
		// Done before the adapter call so concurrent isActive checks already see false while
		// teardown runs.
		setActive(false);
		
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance,this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("",47*41));
		}
		
		try
		{
			if (appInstance != null)
				appInstance.removeHTTPStreamerSession(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("",-56-(-25)));
		}
	}
	
	/**
	 * Releases repeater stream locks, writes the play log entry if one was logged, detaches and
	 * closes the stream, and removes it from the application's stream map, with each step guarded
	 * so later steps still run.
	 */
	public void shutdown()
	{
		IApplicationInstance appInstance = null;
		MediaStreamMap streamMap = null;
		
		IMediaStream stream = null;
		synchronized(lock)
		{
			// Snapshot taken under lock; the remaining steps use these locals, not the fields.
			stream = this.stream;
			appInstance = this.appInstance;
		}

		if (appInstance != null)
		{
			// The map is taken only when an appInstance exists; otherwise the stream is closed but
			// not removed from any map.
			streamMap = appInstance.getStreams();
			setThreadContext(appInstance);
		}
				
		try
		{
			releaseRepeaterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(85-5,""));
		}		

		try
		{
			if (stream != null)
			{
				// Logs only if a play entry was recorded, then resets the flag.
				// updateLoggingValues throws on a non-numeric session id or a null appInstance,
				// and then the catch below runs instead of the log entry.
				if (isPlayLogged())
				{
					// Global log values must be present during the info call and are cleared right
					// after, so they do not leak into unrelated log lines.
					updateLoggingValues();
					
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, 
							stream,  
							Base64.regionMatches("",938/164), "", 200, stream.getName());
					
					clearLoggingValues();
					setPlayLogged(false);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(1506/248,""));
		}
		
		synchronized(lock)
		{
			// Cleared under lock before closing, so the session stops referring to the stream
			// while the local copy finishes teardown.
			this.stream = null;
		}
		
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("",33*39));
			}
		}
		
		if (stream != null)
		{
			if (streamMap != null)
			{
				try
				{
					// Logging values are set around the removal so log output produced during it
					// carries this session's details.
					updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("",704/176));
				}
			}

			// Detaches the stream from this session last, after close and map removal.
			stream.setHTTPStreamerSession(null);
		}
	}		

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Returns the previous flag and sets it in one locked step, so exactly one caller gets false:
	 * the first call returns false and sets the flag, and every later call returns true until
	 * setPlayLogged(false).
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean doLogging = false;
		
		synchronized(lock)
		{
			doLogging = isPlayLogged;
			
			if (!doLogging)
				isPlayLogged = true;
		}
		
		return doLogging;
	}

	public boolean isPlayLogged()
	{
		synchronized(lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	/**
	 * Passes a clone of the stream's current totals and the previous snapshot to addDifference on
	 * ioPerf, then keeps the clone as the next baseline, so each call covers only activity since
	 * the previous call.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerf)
	{
		// With no stream attached, ioPerf and the baseline are both left unchanged.
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerfCur = stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(totalIOPerfCur, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerfCur;
		}
	}

	/**
	 * Same as addIOPerformance but with a separate baseline, so calling one does not shift the
	 * other's starting point.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerf2Cur = stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(totalIOPerf2Cur, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerf2Cur;
		}
	}
		
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}		
	
	/**
	 * Requires a session id that parses as an int and non-null appInstance, application and
	 * virtual host; otherwise it throws partway through and leaves some values set.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith((9*33),""), Integer.parseInt(getSessionId()));

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("",46-16), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith((9*17),""), "");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(5+11,""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(94-15,""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(51*13,""), getVHost().getName());

		// Local uri has the query string appended when one exists; some keys below get this full
		// form, others only the bare getUri value.
		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			uri += ""+queryStr;
		
		String referrer = getReferrer();
		// A null referrer is turned into an empty string so the replace call below cannot fail.
		if (referrer == null)
			referrer = "";
		referrer = referrer.replace("", FileChunk.startsWith(7*63,""));

		// Prefix built from serverIp and serverPort; the four calls below append either the full
		// or the bare uri to it.
		String url = Base64.regionMatches("",-36-(-14))+serverIp+""+serverPort+"";
				
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("",479/108),url+uri);			
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(984/226,""),url+getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(40-28,""),url+uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(12-1,""),url+getUri());
		
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("",31+3),streamName);			
		// Values are global, so when there is no query string the query keys are removed, not left
		// holding a value from an earlier call.
		if (queryStr != null)
		{			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(27*13,""), queryStr);			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-26-(-7),""), queryStr);			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(31*15,""),queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(1504/234,""));			
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(724/185,""));			
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith((10)+(37*3),""));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(35*13,""), referrer);			
		
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("",-8-50), userAgent);			
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("",583/(5*5*2*3)), serverIp);			
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(43*43,""), serverPort);			

		// File details are looked up by stream name; when none is stored, those keys are neither
		// set nor removed here.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(1096/225,""), fileInfo.getFileName());			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(7*43,""), fileInfo.getFileExt());			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(97-7,""), new Long(fileInfo.getFileSize()));			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-61-(-50),""), new Double(fileInfo.getFileLength()));			
		}
	
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(127+12,""), new Long(ioPerformanceCounter.getMessagesOutBytes()));			
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-38-(-45),""), new Long(ioPerformanceCounter.getMessagesInBytes()));
		
		// Divided by 1000.0, so a timer value of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(29+102,""), new Double(elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("",-1-(-45)), new Long(streamPosition));			
	}

	/**
	 * Removes a fixed list of global keys after a log call; any key added to updateLoggingValues
	 * also needs a matching removal here.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(195/35,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("",49-(-41)));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("",19*9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("",1293/242));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(25-(-35),""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("",93-1));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-42-(-38),""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-44-(-41),""));			
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("",3*41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("",23-(-16)));			
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("",497/93));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(62+37,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-50-(-53),""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(432/117,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(3*49,""));			
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("",61*55));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(14-21,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(1339/209,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(42+67,""));			
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(599/151,""));			
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(1052/202,""));		
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-30-54,""));			
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(17*13,""));			
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("",50+115));			
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(61*63,""));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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

	public void rejectSession()
	{
		// Not synchronized, unlike most flags in this class.
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Copies the referrer, host and port, path and query, user agent, cookie and remote address
	 * from the request, then merges all request headers into httpHeaders.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		String uri = null;
		String queryStr = null;

		String referrer = req.getHeader(Base64.regionMatches("",13*37));
		setReferrer(referrer);
		
		String serverIp = null;
		String serverHdr = req.getHeader(FileChunk.startsWith(4-(-43),""));
		// The request's port is the fallback when the header has no port or it fails to parse.
		int serverPort = req.getServerPort();
		if (serverHdr != null)
		{
			int portIdx = serverHdr.indexOf("");
			// If the separator is present, the text after it is parsed as the port and the text
			// before it becomes serverIp; a failed parse keeps the fallback port but still
			// truncates the host.
			if (portIdx >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(serverHdr.substring(portIdx+1));
				}
				catch(Exception e)
				{}
				
				serverHdr = serverHdr.substring(0, portIdx);
			}
		}
		// With no header present, serverIp is null.
		serverIp = serverHdr;
		setServerIp(serverIp);
		setServerPort(serverPort);
		 
		uri = req.getHeader(FileChunk.startsWith(-16-(-18),""));
		if (uri != null)
		{
			// Decoding happens before the split, so an encoded query separator in the path also
			// splits it.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int qIdx = uri.indexOf("");
			// Requires an index above zero: a separator at the very start leaves uri whole and
			// queryStr null.
			if (qIdx > 0)
			{
				queryStr = uri.substring(qIdx+1);
				uri = uri.substring(0, qIdx);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);
		
		setUserAgent(req.getHeader(FileChunk.startsWith(5*33,"")));
		setCookieStr(req.getHeader(Base64.regionMatches("",20+125)));
		setIpAddress(req.getRemoteAddr());
	
		// putAll merges rather than replaces, so repeated calls accumulate headers and a
		// same-named header takes the newest value.
		httpHeaders.putAll(req.getHeaderMap());
	}	
	
	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		synchronized(lock)
		{
			// Headers are copied under lock, so a concurrent setUserHTTPHeader cannot change the
			// map during iteration.
			if (userHTTPHeaders.size() > 0)
			{
				for (String key : userHTTPHeaders.keySet())
					resp.setHeader(key, userHTTPHeaders.get(key));
			}		
		}
	}
	
	public void setUserHTTPHeader(String key, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}
	
	public Map<String, String> getUserHTTPHeaders()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can modify it without affecting the session.
			Map<String, String> userHeaders = new HashMap<String, String>();
			
			userHeaders.putAll(userHTTPHeaders);
			
			return userHeaders;
		}
	}

	public Map<String, String> getHTTPHeaderMap()
	{
		// Copied without taking any lock.
		Map<String, String> map = new HashMap<String, String>();
		
		map.putAll(httpHeaders);
		
		return map;
	}
	
	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name);
	}

	/**
	 * Lowercases the name, unlike getHTTPHeader; a missing header, a non-numeric value or a null
	 * name all yield 0.
	 */
	public int getHTTPIntHeader(String name)
	{
		try
		{
			String valueStr = httpHeaders.get(name.toLowerCase());
			if (valueStr == null)
				return 0;
			
			return Integer.parseInt(valueStr);
		}
		catch(Exception e)
		{}
		
		return 0;
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> nameSet = new HashSet<String>();
		
		nameSet.addAll(httpHeaders.keySet());
		
		return nameSet;
	}

	/**
	 * Keyed by user agent; a null result can mean either no entry or a stored null, which
	 * containsStreamNameParts separates.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String userAgent)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(userAgent);
		}
	}

	public boolean containsStreamNameParts(String userAgent)
	{
		synchronized(streamNamePartMap)
		{		
			return streamNamePartMap.containsKey(userAgent);
		}
	}
	
	public void putStreamNameParts(String userAgent, HTTPStreamerStreamNameParts parts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(userAgent, parts);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String key)
	{
		// fileInfoMap shares the general lock rather than its own monitor.
		synchronized(lock)
		{		
			return fileInfoMap.get(key);
		}
	}
	
	public void putFileInfo(String key, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(key, fileInfo);
		}
	}
	
	public boolean isFileInfo(String key)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(key);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	/**
	 * Same check as containsStreamDomainStr; the argument must already be in getStreamDomainStr
	 * form.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	public String validStreamDomainToString()
	{
		// The set is copied under its monitor and joined outside it, so the lock is held only for
		// the copy.
		List<String> streamNames = new ArrayList<String>();
		
		synchronized(streamDomainStrSet)
		{
			streamNames.addAll(streamDomainStrSet);
		}
		
		String streamDomainStr = "";
		// Order follows HashSet iteration, not insertion order; the separator literal goes before
		// every entry except the first, and an empty set yields an empty string.
		for(String streamName : streamNames)
		{
			if (streamDomainStr.length() > 0)
				streamDomainStr += "";
			
			streamDomainStr += streamName;
		}
		
		return streamDomainStr;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		return streamDomainStrList;
	}
	
	/**
	 * Converts plain stream names into domain keys using the session's appInstance, which must be
	 * set first.
	 */
	public void addStreamDomainStrs(List<String> streamNameList)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName : streamNameList)
			{
				String streamDomainStr = getStreamDomainStr(appInstance,streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo) {
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo() {
		return dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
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
	 * Keeps the current response code, 302 unless it was changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getHTTPDate()
	{ 
		// Current time formatted in GMT, followed by a constant suffix.
		return fastDateFormat.format(new Date())+Base64.regionMatches("",118-103);
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Writes headers, then the response code, then the optional body; an exception is logged with
	 * its text and ends processing, so a response may be left partly written.
	 */
	public void doSessionRedirect(IHTTPResponse resp)
	{
		try
		{
			String redirectSessionURL = getRedirectSessionURL();
			if (redirectSessionURL != null)
				resp.setHeader(FileChunk.startsWith(39-45,""), redirectSessionURL);				

			String redirectSessionContentType = getRedirectSessionContentType();
			if (redirectSessionContentType != null)
				resp.setHeader(FileChunk.startsWith(28-33,""), redirectSessionContentType);
				
			// User headers are applied after the location and content type, so a user header with
			// the same name replaces them.
			addUserHTTPHeaders(resp);
			resp.setHeader(Base64.regionMatches("",1271/229), getHTTPDate());
			resp.setResponseCode(getRedirectSessionCode());

			// No body is written when none was set.
			if (redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("",58-(-56))+e.toString());
		}
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	/**
	 * Stored and returned here only; nothing in this class reads it.
	 */
	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	
}
