/*
 * Pulls a live stream from one of several failover source servers into a local clientless stream,
 * which then feeds the configured packetizer and repeater. init reads properties, creates and
 * opens the local stream, announces it as published, and calls connect, which decodes the server
 * list and queues a Reconnector on the vhost thread pool. The Reconnector tries servers in turn
 * until openSession yields a session. From there the nested callbacks carry the protocol:
 * HandshakeResult sends connect, ConnectResult checks the reply and creates a stream,
 * StreamCreateResult issues play, and StreamOnStatus turns remote status codes into local publish
 * and unpublish notifications. The URL array, its index, tryConnectStart and netConnection are
 * shared under lock, while the two reconnector flags use lockReconnector. doWatchdog and
 * PingResult detect a stalled or dead source and call resetConnection, which closes the session
 * and restarts the Reconnector at a chosen server.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Runs as a MediaCaster of type 1, set in the constructor. It also serves as an
 * IMediaCasterNetConnection, exposing the NetConnection that the Reconnector builds.
 */
public class LiveMediaStreamReceiver extends MediaCaster
    implements IMediaCasterNetConnection {
	public static final String CLASSNAME = "";
	/**
	 * Used as the logger key by every log call in this class and its nested classes.
	 */
	public static final Class<LiveMediaStreamReceiver> CLASS  = LiveMediaStreamReceiver.class;
	
	/**
	 * Indicates if we are trying to connect. Used for the reconnector state.
	 */
	protected boolean tryConnect = false;
	
	/**
	 * Index in {@link #liveMediaStreamURL} of the server the next connection attempt starts with.
	 */
	protected int tryConnectStart = 0;
	
	/**
	 * True from the moment startReconnector claims it until the Reconnector exits through success,
	 * a give-up or an exception. Guarded by lockReconnector, so at most one Reconnector is queued
	 * at a time.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs. A Reconnector that wakes during that time skips its attempt and
	 * sleeps again.
	 */
	protected boolean isReconnectorWatchdog = false;
	
	/**
	 * Guards only the two reconnector flags. startReconnector takes it while callers such as
	 * connect, resetConnection and sessionClosed already hold lock, so the two locks are always
	 * taken in the order lock, then lockReconnector.
	 */
	protected Object lockReconnector = new Object();
	
	/**
	 * This is an array of matching each 'fail-over' server URL, each will be decoded by the 
	 * {@link LiveMediaStreamURL#decodeURL}.
	 * 
	 * @see LiveMediaStreamURL#decodeURL
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	
	/**
	 * Zero based index of the current server in {@link #liveMediaStreamURL}.<br>
	 * Set from {@link #tryConnectStart} when the {@link Reconnector} starts and advanced after each failed attempt.
	 */
	protected int liveMediaStreamURLIndex = 0;
	
	/**
	 * Connection to the current source server.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Installed on each NetConnection that the Reconnector creates. openSession passes a separate
	 * new HandshakeResult to connect.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Attached to netConnection once the handshake completes, so idle pings only begin after
	 * connect has been sent.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Seek position in milliseconds taken from the remote publish status. resetStream sets it back
	 * to 0.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * Set after notifyPlayPublish has been sent. It makes sure the matching notifyPlayUnpublish is
	 * sent only once, whether by resetConnection or by the status handler.
	 */
	protected boolean notifyUnpublish = false;
	
	/**
	 * Stores the stream type to be set when negotiating the connection.
	 */
	protected String setStreamType = null;
	/**
	 * When true, StreamCreateResult makes an extra call carrying the stream name before play.
	 */
	protected boolean callFCSubscribe = false;
	/**
	 * When true, HandshakeResult leaves the instance name out of the application path if that name
	 * equals a fixed default.
	 */
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Prefix for debug log lines. The Reconnector replaces it with the application, instance and
	 * stream name of the server being tried.
	 */
	protected String contextStr = FileChunk.startsWith(50 - -23, "");
	
	/**
	 * Indicates if the connection is reset to the next server when the source stream is not found.
	 */
	protected boolean resetOnStreamNotFound = false;


	public LiveMediaStreamReceiver() {
		super();
		this.mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 883 / 174));
	}

	/**
	 * Method implemented by {@link MediaCaster#init}. Here we get the connection properties, create the destination stream
	 * and start connecting.
	 * 
	 * @param streamItem
	 * @param mediaCasterItem
	 * @param appInstance
	 * @param streamName
	 * @param streamExt
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem,MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt) {
		// Runs first so that getProperties and the inherited definition fields are ready for the
		// reads below.
		super.init(streamItem,mediaCasterItem,appInstance,streamName,streamExt);
		
		WMSProperties props = getProperties();
		// With no properties, every setting keeps the default held in its field.
		if(props != null) {
			streamTimeout = props.getPropertyInt(Base64.regionMatches("", 312 / 92),streamTimeout);
			setStreamType = props.getPropertyStr(Base64.regionMatches("", 89 - 42),setStreamType);
			// Two property keys both feed callFCSubscribe. The second read uses the first result
			// as its default, so either key turns the option on and the later key wins when both
			// are set.
			callFCSubscribe = props.getPropertyBoolean(FileChunk.startsWith(278 / 59, ""),callFCSubscribe);
			callFCSubscribe = props.getPropertyBoolean(Base64.regionMatches("", -39 - 45),callFCSubscribe);
			removeDefaultAppInstance = props.getPropertyBoolean(FileChunk.startsWith(541 / 102, ""),removeDefaultAppInstance);
			resetOnStreamNotFound = props.getPropertyBoolean(Base64.regionMatches("", 7 * 55),resetOnStreamNotFound);

		}
    	
		// create stream and add the repeat parameters
    	MediaStreamMap streamMap = appInstance.getStreams();
    	// Reserves a fresh index and creates a stream with no client attached, typed by the caster
    	// item. This stream is the local target for incoming data.
    	int streamIndex = streamMap.getNextStreamIndex();
    	IMediaStream stream = streamMap.getStreamClientless(streamIndex,mediaCasterItem.getStreamType());
			
		WMSLoggerFactory.getLogger(null).info( null, stream, FileChunk.startsWith(690 / 99, ""), "", 200, null); 

		// The received stream is never recorded. The append flag is carried over from the stream
		// as created.
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
	
		// Opened, but neither playing nor recording: the stream only receives packets pushed from
		// the source connection.
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
        
        stream.setName(streamName);
        stream.setExt(streamExt);
        stream.setQueryStr("");
        
        // Binds the stream to the packetizer and repeater names of the stream item, so received
        // packets flow on to them.
        stream.initLiveStreamRepeating(streamItem.getLiveStreamPacketizer(),streamItem.getLiveStreamRepeater());
            
        // Must come before connect, because startReconnector reaches the thread pool through
        // getStream().
        setStream(stream);
        
        WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(299 / 98, "")+streamName+FileChunk.startsWith(17 - -8, "")+stream.getName());
        
        // The lower-cased name is checked against four prefixes. A match only logs a warning, and
        // init carries on.
        String lcStreamName = streamName.toLowerCase();
        if (lcStreamName.startsWith(Base64.regionMatches("", -18 - -50)) 
    	   	|| lcStreamName.startsWith(FileChunk.startsWith(111 + 12, ""))
    	   	|| lcStreamName.startsWith(FileChunk.startsWith(47 * 37, ""))
    	   	|| lcStreamName.startsWith(FileChunk.startsWith(448 / 81, "")))
        {
        	WMSLoggerFactory.getLogger(CLASS).warn( Base64.regionMatches("", 19 * 23)+streamName+FileChunk.startsWith(7 * 35, ""));
        }
        
    	// Announces the publish before any connection attempt, so listeners see the stream before
    	// data arrives.
    	stream.notifyActionPublish(streamName, isRecord, isAppend);

        // The stream name is mapped to an id string. The name part of that id is the location that
        // connect resolves and decodes.
        String idString = mediaCasterItem.idStringToName(streamName);
        MediaCasterStreamId id = MediaCasterItem.parseIdString(idString);
        
        String liveStreamLocation = null;
        liveStreamLocation = id.getName();
        
        // The result is ignored. On a decode failure tryConnect stays false and no Reconnector
        // runs.
        connect(liveStreamLocation);
        
        
	}

	/**
	 * Selects the server after the current {@link #liveMediaStreamURLIndex} as the start of the next connection attempt. 
	 */
	private final void advanceURLIndex()
	{
    	synchronized(lock)
        {
        	// Requires a non-null URL array. Example: with 3 servers and the current index at 2,
        	// the next start becomes (2+1)%3 = 0. The value is only used when a Reconnector next
        	// starts.
        	tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
        }
	}
	
	/**
	 * Resolves the stream alias, decodes the failover URLs and starts the {@link Reconnector}.
	 * 
	 * @param liveStreamLocation
	 * @return true if the location could be decoded
	 */
    public boolean connect(String liveStreamLocation)
    {
    	boolean bRet = true;
    	
    	// The alias is resolved before taking lock. Only the decoded array is written under it.
    	liveStreamLocation = ((ApplicationInstance)appInstance).internalResolveStreamAlias(liveStreamLocation, this);
    	
    	synchronized(lock) {
    		// decodeURL returns one entry per failover server, or null when the location cannot be
    		// decoded.
    		liveMediaStreamURL = LiveMediaStreamURL.decodeURL(liveStreamLocation);
	    	if(liveMediaStreamURL != null) {
	        	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(41 * 47, "")+liveStreamLocation+ ""+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
	    		tryConnect = true;
	    		// A fresh connect always begins at the first server, whatever index an earlier run
	    		// left behind.
	    		tryConnectStart = 0;
	    		bRet = true;
	    		
	    		// Called while holding lock. It only queues the task, and the queued Reconnector
	    		// takes lock again on its own thread.
	    		startReconnector();
	    	}
	    	else {
	    		WMSLoggerFactory.getLogger(CLASS).warn( FileChunk.startsWith(182 / 55, "")+liveStreamLocation);
	    		tryConnect = false;
	    		bRet = false;
	    	}	
    	}
    	
    	return bRet;
    }
    
    /**
     * Decodes the alias string, obtains the domain, port, etc.
     */
    public void resolveURL() {
    	// Rebuilds the location from mediaCasterId rather than a stream name, and swaps in a newly
    	// decoded array. It leaves the index, tryConnect and the Reconnector untouched.
    	String idString = mediaCasterDef.idStringToName(mediaCasterId);
        MediaCasterStreamId id = MediaCasterItem.parseIdString(idString);
        String liveStreamLocation = null;
        liveStreamLocation = id.getName();
        
        liveStreamLocation = ((ApplicationInstance)appInstance).internalResolveStreamAlias(liveStreamLocation, this);
        
        synchronized(lock) {
    		liveMediaStreamURL = LiveMediaStreamURL.decodeURL(liveStreamLocation);
        }
    }

    /**
     * Starts a {@link Reconnector} on the vhost thread pool unless one is already running.
     */
    private final void startReconnector()
    {
    	boolean start = false;
    	// The check and the claim of the flag happen together under lockReconnector. The execute
    	// call runs outside it, and only for the caller that flipped the flag.
    	synchronized(lockReconnector)
    	{
    		if(!isReconnectorRunning)
    		{
    			isReconnectorRunning = true;
    			start = true;
    		}
    	}
    	if(start)
    		getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
    }
    

	/**
	 * Opens a NetConnection to the current server of {@link #liveMediaStreamURL}.
	 * 
	 * @return the opened NetConnection session or null on the case of any error opening the session.
	 */
	private final IoSession openSession() {	
    	IoSession session = null;
    	WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 53 * 27)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
    	
    	if(liveMediaStreamURL == null)
    		return null;
    	
    	// The per-attempt connect timeout comes from the caster definition.
    	int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
    	String host = null;
    	int port = -1;
    	try {
    		// connect runs while lock is held, so other threads that need lock wait for the
    		// attempt to finish. The Reconnector already holds lock here, and Java monitors are
    		// re-entrant.
    		synchronized(lock) {
				host = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				netConnection.connect(host, port, connectionTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
    		}
	    }
	    catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).warn( FileChunk.startsWith(13 * 41, "")+host + ""+port+FileChunk.startsWith(118 + 62, "")+e.toString());
	    }

	    return session;
	}

	/**
	 * Stores the index of the next server to try, closes the current session and restarts the {@link Reconnector}
	 * if we are still trying to connect.
	 * 
	 * @param newIndex
	 */
	public void resetConnection(int newIndex)
	{
		// The whole reset runs under lock, so the session, the start index and the notify flag
		// change together with respect to other users of lock.
		synchronized(lock){
		// Not checked against the array length here. The Reconnector reduces it modulo the server
		// count when it starts.
		tryConnectStart = newIndex;
		
    	IoSession savedSession = getLastSession();
    	WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 40 + 80)+savedSession);

        if (savedSession != null)
        {
            // The session is removed from this caster's list before it is closed.
            removeSession(savedSession);
            savedSession.close();
            savedSession = null;
        }
        
        // Clears timecodes so that packets from the next source start a fresh timeline.
        resetStreamTimecodes();
		MediaStreamMap streamMap = getAppInstance().getStreams(); 

		// Sends the unpublish only if a publish was announced, then clears the flag so it is not
		// sent twice.
		if(notifyUnpublish){
    		streamMap.notifyPlayUnpublish(getStream());
            notifyUnpublish = false;
		}
        
        // disconnect clears tryConnect, so a reset after disconnect closes the session without
        // reconnecting.
        if (tryConnect)
        {
        	startReconnector();
        }
		
		}
	}
	
    /**
     * Forces to reset the connection without disconnecting 
     */
	@Override
	public void forceReset()
    {
        // Restarts from the first server in the list.
        resetConnection(0);
    }

	public void resetStreamTimecodes() {
		IMediaStream stream = getStream();
    	if(stream != null){
    		// Only streams that implement IMediaStreamTimecodeControl can reset their timecodes.
    		// Any other stream just logs a warning.
    		if(stream instanceof IMediaStreamTimecodeControl){
    			WMSLoggerFactory.getLogger(CLASS).debug( Base64.regionMatches("", 104 - 94));
    			((IMediaStreamTimecodeControl)stream).resetTimecodes();
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn( Base64.regionMatches("", -36 - -19));
    		}
    	}
	}
    
	/**
	 * Resets the stream.
	 */
	public void resetStream() {
		IMediaStream stream = getStream();
        // Clears the watchdog tracking. A streamMissingTime of -1 means no gap is being timed, and
        // a streamLastSeq of -1 means no sequence has been seen yet.
        streamTimecodeOffset = 0;
        notifyUnpublish = false;

        streamMissingTime = -1;
        streamLastSeq = -1;
        setStreamRunning(false);
        
    	if(stream != null){
    		// Close and reopen happen under the stream's monitor, so the same stream object
    		// receives data from the new connection. The Reconnector calls this before each run.
    		synchronized(stream){
    			stream.close();
    			stream.setOpen(true);
    			WMSLoggerFactory.getLogger(CLASS).debug( Base64.regionMatches("", 27 * 33)+stream.getName());
    		}
    	}
	}
	
	/**
	 * Stops connecting, closes the session and removes the stream.
	 */
    public void disconnect() {
    	synchronized(lock) {
	    	IoSession savedSession = getLastSession();
	    	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(912 / 190, "")+savedSession);
	
	    	// A null array ends the Reconnector at its next check and makes the watchdog record
	    	// reason 3.
	    	liveMediaStreamURL = null;	
	    	
	    	tryConnect = false;
	
	    	if(savedSession != null)
	        {
	            removeSession(savedSession);
	            savedSession.close();
	            savedSession = null;
	        }
	        
	    	IMediaStream stream = getStream();
	        if(stream != null)
	        {
	        	MediaStreamMap streamMap = getAppInstance().getStreams();
	        	// The source index is read before closing, so the map entry can be removed
	        	// afterwards.
	        	int srcIdx = getStream().getSrc();
	        	// Closes the stream, then publishes and stops publishing it, then sends the
	        	// unpublish action. An exception is logged, and the stream is still removed from
	        	// the map below.
	        	try {
	            	// remove the stream immediately
	        		stream.close();
	        		stream.publish();
	        		stream.stopPublishing();
	        		stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
	    		}
		    	catch(Exception e) {
		    		WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(1242 / 232, "")+e.toString());
		    	}
	        	streamMap.removeStream(srcIdx);
	        	// Later code reads getStream() with null checks, so a cleared stream disables the
	        	// watchdog's stream checks.
	        	setStream(null);
	        }
        }	
    }
    
    /**
     * Players need no registration here. Data reaches them through the local stream.
     */
    public void registerPlayer(IMediaStreamPlay mediaStreamPlay) {
    }

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay) {
    }

	public void sessionOpened(IoSession session) {
    	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(53 * 37, ""));
    }

	public void sessionClosed(IoSession session) {
    	WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 35 * 27));

    	synchronized(lock) {
			// Evaluated before removeSession, while the session is still in the list.
			boolean isCurrentSession = isCurrentSession(session);
			
			removeSession(session);
			
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(33 * 25, "")+isCurrentSession+FileChunk.startsWith(39 - -13, "")+tryConnect);
			
	        // Reconnects only when the session that closed was the current one and connecting is
	        // still wanted.
	        if(isCurrentSession && tryConnect)
	        {
	        	startReconnector();
	        }
    	}
    }
	
	public void shutdown(boolean force) {
    	WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 108 + 102)+liveMediaStreamURL);
    	// The force flag has no effect. Shutdown is a plain disconnect.
    	disconnect();
    }
    
	public long getStreamTimecodeOffset() {
		return streamTimecodeOffset;
	}

	public com.lanteza.wms.netconnection.NetConnection getNetConnection() {
		NetConnection netConnection = null;
    	synchronized(lock) {
    		// Read under lock because the Reconnector replaces netConnection on each run.
    		netConnection = this.netConnection;
    	}
		return netConnection;
	}

	public boolean isTryConnect() {
		return tryConnect;
	}


	public void setTryConnect(boolean tryConnect) {
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart() {
		return tryConnectStart;
	}


	public void setTryConnectStart(int tryConnectStart) {
		this.tryConnectStart = tryConnectStart;
	}


	public boolean isReconnectorRunning() {
		boolean isReconnectorRunning;
		synchronized(lockReconnector) {		
			isReconnectorRunning = this.isReconnectorRunning;
		}
		return isReconnectorRunning;
	}
	
	public int getLiveMediaStreamURLIndex() {
		return liveMediaStreamURLIndex;
	}


	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex) {
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}


	public String getSetStreamType() {
		return setStreamType;
	}


	public void setSetStreamType(String setStreamType) {
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}


	@Override
	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}
	
	public void setStreamTimecodeOffset(long streamTimecodeOffset) {
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	public long getNetConnectionLastValidateTime()
	{
		// Returns -2 when no connection has been built yet.
		return netConnection!=null?netConnection.getLastValidateTime():-2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		return netConnection!=null?netConnection.getLastIdlePingTime():-2;
	}


	@Override
	public boolean doWatchdog() {
		boolean isRetry = false;
		// Does nothing while a Reconnector is active, so a stall is not reported during
		// reconnection.
		synchronized(lockReconnector) {
			if(isReconnectorRunning)
				return isRetry;
			// Set before the checks so the Reconnector skips attempts while they run. It is
			// cleared afterwards, even if the checks throw.
			isReconnectorWatchdog = true;
		}
		try {
			isRetry = doWatchdogInternal();
		}
		catch(Exception e) {
    		WMSLoggerFactory.getLogger(CLASS).error( Base64.regionMatches("", 303 / 52) + e.toString());
		}
		synchronized(lockReconnector) {
			isReconnectorWatchdog = false;
		}
		return isRetry;
	}

	public boolean doWatchdogInternal() {
		boolean isRetry = false;

		try {
			synchronized(lock)
			{
				// Adds the connection's IO statistics into the application instance counter on
				// every watchdog run.
				if(getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if(appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}					
				}
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).warn( Base64.regionMatches("", 30 - -4) + e.toString());
		}

		// When the caster is not valid, the method returns without recording a timeout reason or
		// time.
		if(!validateMediaCaster()) {
			return isRetry;
		}
    	
		boolean isTimeout = false;
		long streamTimeoutCurrentTime = System.currentTimeMillis();
		// Codes passed to setStreamTimeoutReason: 1 for a non-positive streamTimeout, 3 for no
		// decoded URLs, 2 for no session, 4 for no stream, 100 when data is checked and flowing,
		// and 101 when data is missing. Only the branch that reaches the data checks can trigger a
		// reset.
		int timeoutReason = 0;

		if (streamTimeout <= 0) {
			isTimeout = true;
			timeoutReason = 1;
		}
		else {
			synchronized(lock)
	    	{
		    	if (liveMediaStreamURL == null) 
		    	{
		    		isTimeout = true;
		    		timeoutReason = 3;
		    	}
		        else
		        {
			    	if (getLastSession() == null)
			    	{
			    		isTimeout = true;
			    		timeoutReason = 2;
			    	}
			    	else
			    	{
				        IMediaStream stream = getStream();
				        if(stream == null)
				        {
					    	isTimeout = true;
				        	timeoutReason = 4;
				        }
				        else
				        {
			        		long streamCurSeq = -1;
			        		boolean streamMissing = false;
			        		timeoutReason = 100;
			        		
			        		// With a repeater configured, progress is measured by the last
			        		// sequence reported by the matching packetizer instead of by play
			        		// packets.
			        		if(stream.getLiveStreamRepeater()!=null){
			        			String liveStreamPacketizer = stream.getLiveStreamPacketizer();
			        			if(liveStreamPacketizer!=null){
									String streamName = stream.getName();
									if(streamName!=null) {
    									String aliasName = MediaCasterItem.parseIdString(streamName).getName();
    									// When the alias contains a marker substring, it is
    									// decoded to a plain stream name for the packetizer
    									// lookup. A null decode keeps the alias.
    									if(aliasName.indexOf(Base64.regionMatches("", 57 - -31))>=0) {
    										String name = LiveMediaStreamURL.decodeURLToStreamName(aliasName);
    										if(name!=null) {
    											aliasName = name;
    										}
    									}
    									ILiveStreamPacketizer liveStreamPacketizerObj = stream.getStreams().getLiveStreamPacketizer(aliasName,liveStreamPacketizer,false);
    									if(liveStreamPacketizerObj==null){
    										streamMissing = true;
    									}else{
    										// A sequence that has not changed since the previous
    										// run means no new data arrived in between.
    										streamCurSeq=liveStreamPacketizerObj.getRepeaterLastSeqence();
    										if(streamCurSeq!=streamLastSeq){
    											streamLastSeq = streamCurSeq;
    										}else{
    											// no change in stream
    											streamMissing=true;
    										}
    									}
									}
			        			}
			        		}
			        		else
			        		{
								List<AMFPacket> playPackets = stream.getPlayPackets();
		       					// An empty packet list counts as missing data. Otherwise the
		       					// sequence of the newest packet is compared with the last one
		       					// seen.
		       					if(playPackets.size() == 0){
			        				streamMissing = true;
			        			}else{
			        				AMFPacket packet = playPackets.get(playPackets.size()-1);

			        				streamCurSeq=packet.getSeq();
			        				if(streamCurSeq!=streamLastSeq){
			        					streamLastSeq = streamCurSeq;
			        				}
			        				else
			        				{
			        					// no change in stream
			        					streamMissing=true;
			        				}
			        			}
			        		}
				        	
		        			if(streamMissing){
		        				timeoutReason=101;
		        				// The first run that sees missing data only starts the clock.
		        				// Example: with streamTimeout at 12000 and a first miss at t=1000,
		        				// the timeout fires on the first check after t=13000, since the
		        				// comparison is strictly greater.
		        				if(streamMissingTime==-1){
		        					streamMissingTime=streamTimeoutCurrentTime;
		        				}else
		        				{
		        					if((streamTimeoutCurrentTime - streamMissingTime) > streamTimeout){
				        				isTimeout = true;
		        					}
		        				}
		        			}else{
		        				// Any fresh data clears the clock, so the gap must be continuous
		        				// to time out.
		        				streamMissingTime = -1;
		        			}
		        			
			        		if(isTimeout)
				        	{
							setStreamRunning(false);
							// Resets only when resetMediaCaster agrees and there is at least one
							// server.
							if (liveMediaStreamURL.length > 0 && resetMediaCaster())
							{
							    setStreamTimeoutLastReset(streamTimeoutCurrentTime);
		
							    // Example: with 2 servers and the current index at 1, the next
							    // index is (1+1)%2 = 0. resetConnection runs under the same lock
							    // this method already holds.
							    int nextURLIndex = (liveMediaStreamURLIndex + 1);
							    nextURLIndex %= liveMediaStreamURL.length;
							    
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 43 * 59));
								
								resetConnection(nextURLIndex);
							}
				        	}
			        		else if(!streamMissing)
			        		{
			        			// The stream is marked running only after a run that saw new data.
			        			setStreamRunning(true);
			        		}
				        }
			    	}
		        }
	    	}
		} 
		// Recorded on every run that passes the validity check, including runs that did not time
		// out.
		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(streamTimeoutCurrentTime);

		return isRetry;
	}
	

	/**
	 * One run connects a session, or gives up when connecting is no longer wanted. It never runs
	 * alongside another Reconnector, because of isReconnectorRunning.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;
		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void run() {
			try {
				// Reopens the local stream and clears the watchdog counters before any attempt.
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				
				// Each run builds a new NetConnection with the next id from the vhost, targeted at
				// the local stream.
				netConnection = new NetConnection(appInstance,appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				

	        	synchronized(lock)
	        	{
	        		// set the starting location for this connection
	        		liveMediaStreamURLIndex = tryConnectStart;
	        		// Example: with tryConnectStart at 3 and 2 servers, the first attempt uses
	        		// index 1.
	        		liveMediaStreamURLIndex %= liveMediaStreamURL.length;
	        		
	        		String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
	        		String instanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
	        		String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
	        		contextStr = application + "" + instanceName + "" + streamName;
	        	}
	        	
				long currentTimeMillis = 0;
				while(true)
				{
					currentTimeMillis = System.currentTimeMillis();
					
					int reconnectDelay = getReconnectDelay(currentTimeMillis);
					// Every attempt, including the first, waits at least 100 ms.
					reconnectDelay = Math.max(reconnectDelay, 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(38 - 12, "")+reconnectDelay);
					if(reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					synchronized(lockReconnector)
					{
						// While the watchdog is checking, this pass is skipped and the loop sleeps
						// again.
						if(isReconnectorWatchdog)
							continue;
					}
					
					boolean canProcess = getMediaCasterStreamItem().isValid();
					
					currentTimeMillis = System.currentTimeMillis();
					// The attempt time is recorded and the stream timeout is reset before
					// connecting, so the watchdog measures from this attempt.
					setConnectLastAttempt(currentTimeMillis);
					resetStreamTimeout();
		
		        	synchronized(lock)
		        	{
		        		// we check for this here since it may change while the socket is opening
				        if (liveMediaStreamURL != null && tryConnect && canProcess)
				        {
				        	((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
				        	
					    	IoSession session = openSession();
					    	if(session != null)
					    	{
			        			// On success the session joins the caster's list and the flag is
			        			// cleared before listeners are notified. The protocol then
			        			// continues in HandshakeResult.
			        			setConnectLastSuccess(currentTimeMillis);
			    		        addSession(session);
			    		        
			    		        synchronized(lockReconnector)
			    		        {
			    		        	isReconnectorRunning = false;
			    		        }
			    		        
				    		    ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);    		        
			    		        
			    		        break;
					    	}
					    	else
					    	{
					    		((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
					    		
					            // connection failed, try the next server
					    		liveMediaStreamURLIndex++;
			        	        liveMediaStreamURLIndex %= liveMediaStreamURL.length;
			        	        
				        		String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				        		String instanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				        		String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				        		contextStr = application + "" + instanceName + "" + streamName;
					        	
			        		    continue;
			        		}
				        }
				        else
				        {
	    			        synchronized(lockReconnector)
	    			        {
	    			        	isReconnectorRunning = false;
	    			        }
	    			        break;
				        }
		        	}
				}
			}
			catch(Exception e)
			{
				// Any exception ends this run and clears the flag, so a later startReconnector can
				// queue a new one.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(17 * 35, "")+e.toString());
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}	
	
	class HandshakeResult implements INetConnectionCallResult
    {
		LiveMediaStreamReceiver owner = null;
		
		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void onResult(INetConnection liveStreamReceiverNetConnection, RequestFunction function, AMFDataList params)
        {
			AMFDataObj obj = new AMFDataObj();
			// Installing the idle handler here starts connection validation once the handshake is
			// done.
			netConnection.setIdleHandler(idleHandler);
				
			String application = null;
			String appInstance = null;
			String tcUrl = "";
			synchronized(lock)
			{	        	
	        	application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
	        	appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
	        	
				// An empty instance name is replaced with a fixed default.
				if(appInstance.length() == 0)
					appInstance = FileChunk.startsWith(55 * 61, "");
				
				if(!(removeDefaultAppInstance && Base64.regionMatches("", -1 - -59).equals(appInstance)))
					application += "" + appInstance;
	        	
		        // The repeater query string is trimmed, and two prefix checks may each strip one
		        // leading character. Whatever is left, if non-empty, is appended to the
		        // application path.
		        String repeaterQueryString = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
		        if(repeaterQueryString != null)
		        {
		        	repeaterQueryString = repeaterQueryString.trim();
		        	if(repeaterQueryString.startsWith(""))
		        		repeaterQueryString = repeaterQueryString.substring(1);
		        	if(repeaterQueryString.startsWith(""))
		        		repeaterQueryString = repeaterQueryString.substring(1);
		        	if(repeaterQueryString.length()>0)
		        		application += "" + repeaterQueryString;
		        }

	        	// tcUrl is built from the current server's domain and port, followed by the
	        	// application path assembled above.
	        	tcUrl = FileChunk.startsWith(789 / 145, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+ application;
			}
			
        	// The connect command object carries the application path, the tcUrl, a false flag,
        	// fixed numeric values and one empty item.
        	obj.put(Base64.regionMatches("", 41 * 13), new AMFDataItem(application));
        	obj.put(Base64.regionMatches("", -55 - 19), new AMFDataItem(FileChunk.startsWith(1030 / 236, "")));
        	obj.put(FileChunk.startsWith(63 - -54, ""), new AMFDataItem(Base64.regionMatches("", 777 / 198)));
        	obj.put(Base64.regionMatches("", -60 - -12), new AMFDataItem(tcUrl));
        	obj.put(FileChunk.startsWith(427 / 95, ""), new AMFDataItem(false));
        	obj.put(Base64.regionMatches("", 11 - -17), new AMFDataItem(3191.0));
        	obj.put(Base64.regionMatches("", 55 * 31), new AMFDataItem(252.0));
        	obj.put(FileChunk.startsWith(24 + 37, ""), new AMFDataItem());
        	obj.put(Base64.regionMatches("", 27 + 50), new AMFDataItem(4096.0));
        	obj.put(Base64.regionMatches("", 307 / 66), new AMFDataItem(1));

	    	if(debugLog)
	    		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(48 - 39, "")+contextStr+Base64.regionMatches("", 917 / 184)+application);
	        // The reply is handled by ConnectResult, which decides between creating the stream and
	        // dropping this server.
	        liveStreamReceiverNetConnection.callConnect(new ConnectResult(owner),obj);
	        WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(84 + 81, ""));
        }
    }
	
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver owner = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Pings the source server when the connection has not been validated for a while.
		 */
		public void onIdle(INetConnection connection, IoSession session)
		{
			long currentTime = System.currentTimeMillis();
			long lastValidateTime = connection.getLastValidateTime();
			// A fixed 10 second validation interval.
			long validateInterval = 10000;
			
			// The first idle event after a connection only records a baseline time.
			if(lastValidateTime == 0)
			{
				connection.setLastValidateTime(currentTime);
			}
			else if(!connection.isValidatingConnection() && (validateInterval > 0 && (currentTime - lastValidateTime) > validateInterval))
			{
				if(debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(-48 - -29, "")+contextStr+FileChunk.startsWith(59 * 57, ""));
				
				// The validating flag and the time are set before the ping. PingResult keeps this
				// time to tell whether a newer validation happened in the meantime.
				connection.setValidatingConnection(true);
				long pingTime = System.currentTimeMillis();
				connection.setLastValidateTime(pingTime);
				connection.ping(new PingResult(connection, pingTime));
			}
		}
		
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			sessionOpened(session);
		}
		
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			sessionClosed(session);
		}
	}
	
	class PingResult implements INetConnectionPingResult
	{
		private long pingValidateTime = 0;
		private long pingWrittenBytes = 0;
		private long pingFirstWriteRequestId = -1;
		
		/**
		 * Snapshots the written-byte count and the first write request id at ping time, for
		 * comparison when the result arrives.
		 */
		public PingResult(INetConnection connection, long pingValidateTime)
		{
			this.pingValidateTime = pingValidateTime;
			IoSession session = ((NetConnection)connection).getSession();
			if(session != null)
			{
				pingWrittenBytes = session.getWrittenBytes();
				pingFirstWriteRequestId = session.getFirstWriteRequestId();
			}
		}
		
		public void onResult(INetConnection connection, long responseTime, int pingId, boolean success)
		{
			IoSession session = ((NetConnection)connection).getSession();
			long writtenBytes = 0;
			long firstWriteRequestId = -1;
			long lastPingWriteId = ((NetConnection)connection).getLastPingWriteId();
			if(session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getFirstWriteRequestId();
			}
			
			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 7 * 43)+contextStr+FileChunk.startsWith(15 * 63, "")+success);
			
			// a missing ping reply is ignored while data is still moving on the connection
			if(!success && (lastPingWriteId == -1 || lastPingWriteId != firstWriteRequestId))
			{
				if(pingWrittenBytes > 0 && writtenBytes > 0 && pingWrittenBytes != writtenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(411 / 61, "")+connection.getClientId()+Base64.regionMatches("", 911 / 201)+pingWrittenBytes+""+writtenBytes);
					success = true;
				}
				if(pingValidateTime != connection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 96 + 123)+connection.getClientId()+Base64.regionMatches("", -3 - -26)+pingValidateTime+""+connection.getLastValidateTime());
					success = true;
				}
			}
			
			((NetConnection)connection).setLastPingWriteId(firstWriteRequestId);
			
			if(!success)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 101 + 13));
				// A ping failure that is not forgiven restarts the connection at the first server.
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 27 * 53));
				// Clearing the validating flag and refreshing the time lets onIdle schedule the
				// next ping 10 seconds later.
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	class ConnectResult extends ModuleBase implements INetConnectionCallResult {
		LiveMediaStreamReceiver owner = null;
		
        public ConnectResult(LiveMediaStreamReceiver owner) {
        	this.owner = owner;
        }

        public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
        {
            // Index 3 holds the reply's info object. Without it, the next start index is advanced
            // and the session closed, and sessionClosed then reconnects if connecting is still
            // wanted.
            AMFDataObj obj = getParamObj(params, 3);
            if (obj == null)
            {
                WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 13 + 2));
            	advanceURLIndex();
                IoSession savedSession = getLastSession();
                if (savedSession != null)
                {
                    // reset connection
                    savedSession.close();
                }
            }
            else
            {
            	int liveRepeaterCapabilities=0;
            	if(obj.containsKey(FileChunk.startsWith(276 / 69, "")))
            	{
	            	// The capability value arrives as an AMF number and is truncated to int. It
	            	// stays 0 when the key is absent.
	            	liveRepeaterCapabilities = ((Double)obj.get(Base64.regionMatches("", 37 - -1)).getValue()).intValue();
            	}
            	
            	netConnection.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
            	
            	obj.getString(FileChunk.startsWith(269 / 54, ""));
            	
                String code = obj.getString(Base64.regionMatches("", 63 * 23));
                if(debugLog)
                	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(17 * 11, "")+contextStr+FileChunk.startsWith(337 / 98, "")+code);
                // Only the expected success code moves on to stream creation. Any other code takes
                // the same drop path as a missing reply.
                if (code.equals(FileChunk.startsWith(-45 - 45, "")))
                {
                	// When present, the value is decrypted with TEA using a key from the
                	// application properties. A missing key or a failed decrypt only logs a
                	// warning, and the connect still proceeds.
                	String seekBytesStr = obj.getString(FileChunk.startsWith(-30 - -61, ""));
                	
                	if(seekBytesStr != null)
                	{
                		WMSProperties props = appInstance.getProperties();
                		String key = props.getPropertyStr(Base64.regionMatches("", 801 / 242));
                		if(key == null)
                		{
                			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.startsWith(43 * 35, ""));
                		}
                		else
                		{
                		    String seekBytes = null;
                		    try {
                		        seekBytes = TEA.decrypt(seekBytesStr, key);
                		    }
                		    catch (Exception e) {}
                		    if (seekBytes == null)
                		    {
                		        WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.startsWith(25 + 122, ""));
                		    }
                		    else
                		    {
                                WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 49 + 76)+seekBytes);
                		        // The decrypted value is sent in a call with no result handler.
                		        connection.call(FileChunk.startsWith(59 * 29, ""),null,new AMFDataItem(seekBytes));
                		    }
                		}
                	}

                	
                	// The client id from the reply is stored on the connection.
                	int clientId = obj.getInt(Base64.regionMatches("", 19 + 83));
                	
                	connection.setClientId(clientId);
                	
                	
                	if(debugLog)
                		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(15 - -16, "")+contextStr+FileChunk.startsWith(52 - -64, "")+clientId);

                	// The stream type call, when configured, is sent before stream creation.
                	if(setStreamType != null){
                			WMSLoggerFactory.getLogger(CLASS).debug( Base64.regionMatches("", -53 - -15)+setStreamType);
                			connection.call(Base64.regionMatches("", 85 + 14),null,new AMFDataItem(setStreamType));
                	}
                	
                	if(debugLog)
                		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(119 + 45, "")+contextStr+FileChunk.startsWith(11 - 45, "")+clientId);
                	// Creates the remote stream. StreamCreateResult receives the stream id and
                	// starts playback.
                	connection.call(Base64.regionMatches("", 45 * 43),new StreamCreateResult(owner));

                }
                else {
                	WMSLoggerFactory.getLogger(CLASS).info( FileChunk.startsWith(-63 - -61, "")+code);
                	advanceURLIndex();
                    IoSession savedSession = getLastSession();
                    
                    if (savedSession != null)
                    {
                        // reset connection
                        savedSession.close();
                    }

                }
            }
        }
    }
	
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
    {
		LiveMediaStreamReceiver owner = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			// Index 3 of the reply holds the new stream id.
			int streamId = params.getInt(3);
			 IMediaStream stream = connection.getStreams().getStream(connection,streamId,true);
			 
			 if(debugLog)
				 WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(7 - -28, "")+contextStr+Base64.regionMatches("", 43 - 59)+stream);
			 
			 // If no local stream matches the id, nothing more happens and play is never sent.
			 if(stream != null){
				 stream.setNetConnection(connection);
				 // Status callbacks are registered before play so the first status reply is not
				 // missed.
				 stream.registerOnStatus(new StreamOnStatus(owner));
				 stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));
	         
				 String liveStreamName = null;
				 synchronized(lock)
				 {
					 // Read under lock because resetConnection and the Reconnector can change the
					 // current index.
					 liveStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				 }
				 
	        	 if(callFCSubscribe)
	        	 {
		        	 WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 652 / 191));
		        	 connection.call(FileChunk.startsWith(1 + 97, ""), null, liveStreamName);
	        	 }
	        	 
	        	 String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
	        	 String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
	        	 
	        	 // The packetizer call is sent only when the stream item names a packetizer. It
	        	 // carries both the packetizer and the repeater names.
	        	 if(liveStreamPacketizer!=null) {
	        		 connection.call(Base64.regionMatches("", -26 - 51),stream,null,liveStreamPacketizer,liveStreamRepeater);
	        	 }
	        	 
	        	 if(debugLog)
	        		 WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(605 / 131, "")+contextStr+FileChunk.startsWith(31 - 20, "")+liveStreamName);
	        	 
	        	 // The final call requests playback of the remote stream by name.
	        	 connection.call(Base64.regionMatches("", 1210 / 247), stream, null, liveStreamName);
			 }			 
        }
    }
	
    class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback {
		LiveMediaStreamReceiver owner = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
    	
        public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {
        	AMFDataObj obj = params.getObject(1);
            // Only logs the play status code. No state changes.
            String code = obj.getString(FileChunk.startsWith(17 * 19, ""));
            if(debugLog)
            	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(-54 - -28, "")+contextStr+FileChunk.startsWith(52 - 24, "")+code);
        }
    }

    class StreamOnStatus extends ModuleBase implements IMediaStreamCallback {
		LiveMediaStreamReceiver owner = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
				
        public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {
				// Replies shorter than four items are ignored. Index 3 holds the info object.
				if(3 < params.size())		    	
				{
					AMFDataObj obj = params.getObject(3);
			        String code = obj.getString(Base64.regionMatches("", 1200 / 232));
			        if(debugLog)
			        	WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", -32 - -48)+contextStr+Base64.regionMatches("", 17 * 39)+code);
			        
			        if(code.equals(FileChunk.startsWith(-7 - -10, "")))
			        {
			        	// When the option is set, a not-found status moves to the next server.
			        	// Example: with 3 servers and the current index at 2, the reset starts at
			        	// index 0.
			        	if(resetOnStreamNotFound)
			        	{
				            // stream not found, try the next server
				        	int nextURLIndex = (liveMediaStreamURLIndex + 1);
				        	nextURLIndex %= liveMediaStreamURL.length;
				        	
				        	WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 13 * 31));
				        	resetConnection(nextURLIndex);
			        	}
			        }
		
			        if(code.equals(FileChunk.startsWith(49 * 57, "")))
			        {
		                // A publish that follows an earlier publish first resets timecodes and
		                // sends the pending unpublish, so listeners always see paired events.
		                if (notifyUnpublish)
		                {
		                	resetStreamTimecodes();
		            		owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
		                    notifyUnpublish = false;
		                }
		
		                long seekPostionMs = 0;
		                // The seek position may carry a trailing character, which is stripped
		                // before parsing it as milliseconds. A parse error is logged and leaves
		                // the offset at 0.
		                if (obj.containsKey(Base64.regionMatches("", 97 - 89)))
		                {
		                	try {
		                		String seekPositionStr = obj.getString(FileChunk.startsWith(596 / 95, ""));
		                        if (seekPositionStr != null)
		                        {
		                            if (seekPositionStr.endsWith(""))
		                                seekPositionStr = seekPositionStr.substring(0,seekPositionStr.length()-1);
		                    		seekPostionMs = Long.parseLong(seekPositionStr);
		                        }
	                            WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.startsWith(33 - -3, "") + seekPostionMs);
	                        }
	                        catch (Exception e) {
	                            WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 101 + 29) + e.toString());
	                        }
		                }
		                streamTimecodeOffset = seekPostionMs;
		                
		            	owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
		                // Marks that an unpublish is now owed, to be sent by the next unpublish
		                // status or by resetConnection.
		                notifyUnpublish = true;
			        }
			        if (code.equals(FileChunk.startsWith(1700 / 249, "")))
			        {
			        	// Timecodes are reset on unpublish, and the unpublish notice goes out only
			        	// if a publish was announced.
			        	resetStreamTimecodes();
		            	MediaStreamMap streamMap = owner.getAppInstance().getStreams(); 
			        	
		                if (notifyUnpublish)
		                {
		            		streamMap.notifyPlayUnpublish(owner.getStream());
		                    notifyUnpublish = false;
		                }
		                notifyUnpublish = false;
			        
			        }
			        
	        		WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 1208 / 200)+code);
				}		    
        }
    }
    
}
