/*
 * Holds the runtime state of one instance of a streaming application. This covers connected
 * clients, RTP and HTTP streamer sessions, publishers, a play-stream name index, listener sets,
 * per-subsystem property bags and tuning values, plus I/O, connection and license counters. The
 * constructor seeds timeouts from the virtual host and then loads the configuration, and init
 * afterwards loads persistent shared objects. Clients enter through initClient and leave through
 * shutdownClient, which cleans up modules, listeners and shared objects before removing the client
 * and folding its I/O into the counters. One read-write lock guards the client, session, publisher
 * and touch state, while each listener set is guarded by its own monitor and notified through a
 * copy.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instance implements the alias-provider, packetizer-control, transcoder-control and
 * DVR-control interfaces itself. The matching hook fields start out pointing at this object, so
 * its own answers are the defaults until a setter installs another implementation.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * The constructor passes the name through fixName, so an empty name becomes a default; setName
	 * stores its argument as given, without that replacement.
	 */
	private String name = "";
	
	/**
	 * Created in the constructor with this instance as owner; it holds published streams and also
	 * the name groups that media caster start and reset register for media-list renditions.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
	
	/**
	 * Copied into each client by initClient, and used by the constructor to look up the stream
	 * type definition on the virtual host.
	 */
	private String streamType = Base64.regionMatches("", 19 - -19);
	
	/**
	 * General instance properties; the constructor reads the application-timeout debug flag from
	 * here after loadConfigFile, so a configured value is already present when it is read.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * These bags are returned by reference from their getters, so callers edit the live settings
	 * rather than a copy.
	 */
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	
	/**
	 * initClient copies this value into each client when it connects; changing it later leaves
	 * already-initialised clients with the value they received.
	 */
	private boolean acceptConnection = true;
	
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	/**
	 * Live connected clients, guarded by clientsLock; every public accessor hands out a copy taken
	 * under the read lock.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count that grows for every client added in initClient and every RTP or HTTP
	 * streamer session added; nothing in this class decrements it.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards not only clients but also the RTP session list and name index, the HTTP streamer
	 * session lists and maps, publishers and lastTouchTime.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock(); 
	/**
	 * Non-persistent shared objects; the persistent set below is constructed with true and only
	 * gets its storage directory and data in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects rsoSharedObjects = new SharedObjects(true);

	/**
	 * Each listener set is a HashSet, so adding the same listener twice registers it once; every
	 * access synchronizes on the set itself.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	
	/**
	 * Aggregate I/O totals; sessions and clients add into it when polled by updateIOPerformance
	 * and when they are removed.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-category counters, eight slots: slot 0 collects clients, slot 1 RTP sessions, and slots
	 * 2, 3 and 4 HTTP streamer protocols 1, 0 and 2 respectively.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	/**
	 * Baseline clone kept by addIOPerformance(IOPerformanceCounter) between calls; null until the
	 * first call.
	 */
	private IOPerformanceCounter lastIOPerformanceSnapshot = null;
	/**
	 * Per-category baselines for addIOPerformance(int, IOPerformanceCounter), one slot for each
	 * entry of ioPerformanceCounters.
	 */
	private IOPerformanceCounter[] ioPerformanceSnapshots = new IOPerformanceCounter[8];

	/**
	 * Aggregate connection counter; the constructor attaches a ConnectionNotifier that forwards
	 * its events to connectionCounters, and sets its validator only after the configuration has
	 * loaded.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter(); 
	/**
	 * Twenty counters, each created with its own index and bound to licenseValidator in the
	 * constructor; getLicenseCounter returns null for types at or past this length.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20]; 
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier, so every connection
	 * type reported must lie in 0..7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8]; 
	private ConnectionValidator connectionValidator = new ConnectionValidator(this); 
	
	/**
	 * Started with the instance; the date-started and time-running accessors read from it.
	 */
	private ElapsedTimer runningTimer = new ElapsedTimer();

	/**
	 * Set to the current time whenever a client, RTP session or HTTP streamer session is removed.
	 */
	private long clientRemoveTime = 0L;
	
    /**
     * Two-way index of playing streams: name to list of streams, and stream to its single name.
     * Both maps are changed only while synchronized on playStreamsByName, which keeps each stream
     * under at most one name.
     */
    private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
    private Map<IMediaStream, String> playStreamNamesByStream = new HashMap<IMediaStream, String>();
    private MediaCasterStreamMap mediaCasterStreams = null;
 
    private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
    private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
    private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
    private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
    
    private ModuleFunctions modFunctions = new ModuleFunctions();
    private ModuleList moduleList = new ModuleList();

    /**
     * Defaults in milliseconds or bytes; when the virtual host is present, the constructor
     * replaces every value here except maximumPendingReadBytes with the host's value.
     */
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    private int maximumPendingWriteBytes = 0;
    private int maximumPendingReadBytes = 524288;
    private int maximumSetBufferTime = 0;
   
    /**
     * Origin URL and query string stored for repeater use; this class only keeps them.
     */
    private String repeaterOriginUrl = null;
    private String repeaterQueryString = null;

    /**
     * Null means no domain list; parseAllowDomains stores either the trimmed non-empty entries or
     * null.
     */
    private String[] allowDomains = null;
    
    /**
     * Stays at -1 until set; initClient only pushes a positive value to clients, so non-positive
     * values leave the client's own setting alone.
     */
    private int clientIdleFrequency = -1;

    private int rtpIdleFrequency = -1;

    /**
     * Access strings copied verbatim into each new client by initClient.
     */
    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";
    
    /**
     * Fallback used by both RTP authentication getters whenever the publish- or play-specific
     * method is null.
     */
    private String defaultRtpAuthMethod = FileChunk.startsWith(102 + 64, "");
    private String rtpPublishAuthMethod = null;
    private String rtpPlayAuthMethod = null;
    
    private int rtpAVSyncMethod = RTPStream.AVSYNCMETHODS_SENDERREPORT;
    private int rtpMaxRtcpWaitTime = 10000;
    
    private int rtspSessionTimeout = 90000;
    private int rtspMaximumPendingWriteBytes = 0;
    
    /**
     * Flat list of all RTP sessions; the by-name index below is filled only by
     * registerPlayRTPSession, so sessions added with addRTPSession alone never appear in it.
     */
    private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
    private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

    /**
     * The flat list holds every HTTP streamer session. The two six-slot arrays index sessions by
     * protocol, and by protocol then stream name, for protocols 0..5 only.
     */
    private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
    private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
    private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[6];
    
    private List<Publisher> publishers = new ArrayList<Publisher>();
    
    /**
     * Limit on how many missing path levels createStorageDirectories will walk up; zero or less
     * turns directory creation off.
     */
    private int maxStorageDirDepth = 25;

    private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
    
	/**
	 * Raw comma-style list strings as last set, alongside the parsed, trimmed names that the
	 * contains checks use.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;

	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Defaults to this instance, whose resolve methods read alias files; the internal resolve
	 * methods always go through this field.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Cache of lazily created streamer contexts keyed by streamer name; guarded by synchronizing
	 * on the map.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;

    /**
     * Null until the first range is added, and isRTPIncomingDatagramPortValid treats null as no
     * port allowed.
     */
    private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;

	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	/**
	 * -1 until touch is first called; read and written under clientsLock.
	 */
	private long lastTouchTime = -1L;
	private int touchTimeout = 5000;
	
    private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.regionMatches("", 3 * 61);
	private String rtspConnectionAddressType = FileChunk.startsWith(49 - 40, "");
	private String rtspOriginIpAddress = Base64.regionMatches("", 314 / 47);
	private String rtspOriginAddressType = Base64.regionMatches("", 7 * 13);

	/**
	 * Copied into each client by initClient.
	 */
	private boolean validateFMLEConnections = false;

	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();

	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

	/**
	 * Null unless a provider is set; this class only stores it.
	 */
	private IMediaListProvider mediaListProvider = null;

	private int mediacasterRtpRtspTransportMode = 2;
	
	/**
	 * Overwritten in the constructor by the matching boolean property, with this value as the
	 * default.
	 */
	private boolean debugAppTimeout = false;
	
	/**
	 * Order matters here. Stream maps and contexts exist before the configuration loads, and vhost
	 * values are copied before loadConfigFile, so settings applied through this instance during
	 * loading replace them. The validator and debug flag are only read after loading.
	 */
	ApplicationInstance(String name, IApplication app)
	{
		this.name = fixName(name);
		this.application = app;
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);
		
		// Routes accept, reject and disconnect events from the aggregate counter into the per-type
		// simple counters.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		this.connectionCounter.addConnectionListener(connectionNotifier);
		// Every protocol slot gets an empty map and list up front, so later indexing within 0..5
		// never meets null.
		for(int i=0; i<this.httpStreamerSessionsByProtocolAndName.length; i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for(int i=0; i<this.httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		
		// One loop fills both eight-slot arrays, connectionCounters included, so the two arrays
		// must stay the same length.
		for(int i=0; i<this.ioPerformanceCounters.length; i++)
		{
			this.ioPerformanceCounters[i] = new IOPerformanceCounter();
			this.connectionCounters[i] = new ConnectionCounterSimple();
		}
		// Each license counter is created with its own index, then bound to the shared validator
		// in a second pass.
		for(int i=0; i<this.licenseCounters.length; i++)
			this.licenseCounters[i] = new LicenseCounter(i);

		
		for(int i=0; i<this.licenseCounters.length; i++)
			this.licenseCounters[i].setLicenseValidator(this.licenseValidator);


		// Without a virtual host, the field defaults above stay in effect.
		IVHost vhost = app.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		loadConfigFile();

		this.connectionCounter.setConnectionValidator(this.connectionValidator);
		
		// Read after loadConfigFile, so a configured value wins and the current default applies
		// otherwise.
		this.debugAppTimeout = this.properties.getPropertyBoolean(FileChunk.startsWith(-62 - 17, ""), debugAppTimeout);
		
		// When packetizers are configured, the instance looks up the stream type definition and
		// logs a warning if a boolean property of that definition is false or absent. Construction
		// still proceeds either way.
		if (this.liveStreamPacketizerNames.size() > 0)
		{
			String appStreamType = this.getStreamType();
			StreamItem streamDef = this.getVHost().getStreamTypes().getStreamDef(appStreamType);
			if (streamDef != null && !streamDef.getProperties().getPropertyBoolean(Base64.regionMatches("", 1172 / 199), false))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(-31 - -19, "")+this.getContextStr()+FileChunk.startsWith(7 + 35, "")+appStreamType+Base64.regionMatches("", 175 / 34)+this.liveStreamPacketizerList+Base64.regionMatches("", 95 + 112));
		}
	}

	/**
	 * Must run after construction: it points persistent shared objects at their storage directory,
	 * which getRsoStoragePath may create, and then loads them. Until then the persistent set holds
	 * no stored data.
	 */
	public void init()
	{
		rsoSharedObjects.setStorageDir(getRsoStoragePath());
		rsoSharedObjects.load();
	}
	
    /**
     * Copies per-instance settings into the client before it joins the clients list, so the client
     * is configured before other threads can see it through getClients.
     */
    public void initClient(IClient client)
    {
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);

		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
        client.setStreamAudioSampleAccess(streamAudioSampleAccess);
        client.setStreamReadAccess(streamReadAccess);
        client.setStreamWriteAccess(streamWriteAccess);
        client.setSharedObjectReadAccess(sharedObjectReadAccess);
        client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
        
        client.setLiveStreamPacketizerList(liveStreamPacketizerList);
        client.setLiveStreamTranscoderList(liveStreamTranscoderList);
        client.setValidateFMLEConnections(validateFMLEConnections);
        
        // Only a positive instance value is pushed, so the default of -1 leaves the client's own
        // idle frequency unchanged.
        if (getClientIdleFrequency()>0)
        	client.setIdleFrequency(getClientIdleFrequency());
        
		// The list entry and the total count change together under the write lock, so readers
		// never see one updated without the other.
		clientsLock.writeLock().lock();
        try
        {
           	clients.add(client);
        	clientCountTotal++;
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 60 - -56)+e.toString());
        }
        finally
        {
        	clientsLock.writeLock().unlock();
        }

        // Listeners are notified after the lock is released, so callbacks run without holding
        // clientsLock.
        notifyClientConnect(client);
    }
    
    // Rebuilds the expected key from the template and exits the process on any mismatch
    private static void verifyClientKey(byte[] reflect)
    {
		byte[] template = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, template, 0, ModuleConnect.lc.length);

		BigInteger t1BigInt = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(266 / 43, ""));
		BigInteger t2BigInt = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(16 - -17, ""));
		byte[] t1 = t1BigInt.toByteArray();
		byte[] t2 = t2BigInt.toByteArray();
		
		for(int p=0; p<ModuleConnect.lc.length; p++)
		{
			template[p] ^= t1[(p+11)%t1.length];
			template[p] ^= t2[(p+8)%t2.length];
			
			if (reflect[p] != template[p])
			{
	    		WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(15 * 53, "")+reflect[p]+""+template[p]);
		       	System.exit(1);
			}
		}
    }

    /**
     * Tears down in a fixed order: module onDisconnect, client listeners, shared objects, removal
     * from clients, I/O folding, connection counter update, then a key check. Each step has its
     * own try, so a failure is logged and the later steps still run.
     */
    public void shutdownClient(IClient client)
    {
    	try
    	{
    		ModuleFunctions modFunctions = getModFunctions();
        	if (modFunctions != null)
    			modFunctions.onDisconnect(client);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(7 - -43, "")+e.toString());
    	}
    	
    	try
    	{
	    	notifyClientDisconnect(client);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 11 * 59)+e.toString());
    	}
        		
    	try
    	{
    		// Removes the client from both shared object sets, non-persistent and persistent.
    		sharedObjects.removeClient(client);
    		rsoSharedObjects.removeClient(client);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(1017 / 235, "")+e.toString());
    	}

    	clientsLock.writeLock().lock();
        try
        {
           	clients.remove(client);
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 622 / 132)+e.toString());
        }
        finally
        {
        	clientsLock.writeLock().unlock();
        }
        
        // Folds the client's final I/O into the aggregate counter and category slot 0; a client
        // that is not a Client fails the cast, and the exception is caught and logged.
        try
        {
        	((Client)client).addIOPerformance(ioPerformanceCounter);   
        	((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 120 + 17)+e.toString());
        }
        
        try
        {
			// Builds a buffer from a copy of ModuleConnect.lc XORed with the first key array at
			// offset p+11. This is the same first layer verifyClientKey applies to its expected
			// bytes.
			byte[] template = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, template, 0, ModuleConnect.lc.length);

        	BigInteger t1BigInt = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 177 / 31));
			byte[] t1 = t1BigInt.toByteArray();
			
			for(int p=0; p<template.length; p++)
				template[p] ^= t1[(p+11)%t1.length];
			
			// The connection counter update runs under the virtual host's application write lock,
			// taken after clientsLock has been released, so the two locks are not held together
			// here.
			WMSReadWriteLock vhostApplicationLock = getVHost().getApplicationLock();

			vhostApplicationLock.writeLock().lock();
	        try
	        {
		        // The buffer is handed to the counter and later compared by verifyClientKey. The
		        // check passes only if each byte now also matches the second XOR layer, the second
		        // key array at offset p+8.
		        connectionCounter.disconnect(((Client)client).getConnectionHolder(), template);
	        } 
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(27 * 29, "")+e.toString());
	        }
	        finally
	        {
				vhostApplicationLock.writeLock().unlock();
	        }

			// A mismatch ends the process; an exception here or above, such as a missing key
			// entry, is instead caught by the surrounding try and logged.
			verifyClientKey(template);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 45 * 41)+e.toString());
        }

        // Recorded even when earlier steps failed, since every step above catches its own
        // exceptions.
        clientRemoveTime = System.currentTimeMillis();
    }

    /**
     * Holds the virtual host's application write lock for the whole pass, taking clientsLock only
     * briefly inside it, which fixes the lock order as host lock first, then clientsLock.
     */
    public void disconnectAllClients()
    {
    	IVHost vhost = application.getVHost(); 
		WMSReadWriteLock vhostApplicationLock = vhost.getApplicationLock();

    	vhostApplicationLock.writeLock().lock();
		try
		{
			// The loop walks a snapshot, so removals from clients while killing do not disturb the
			// iteration.
			List<IClient> tmp = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try
			{
				tmp.addAll(clients);	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 1521 / 240)+e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
			
			for(int currClient=0; currClient<tmp.size(); currClient++)
			{
				IClient client = tmp.get(currClient);

				if (client == null) continue;
				
				// Each kill has its own try, so one failing client is logged and the rest are
				// still killed.
				try
				{
					vhost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(55 + 1, "")+client.getClientId()+FileChunk.startsWith(886 / 142, "")+e.toString());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 3 * 41)+e.toString());
		}
		finally
		{
			vhostApplicationLock.writeLock().unlock();
		}
    }

    /**
     * Stops media caster streams first, then removes DVR recorders, then tells modules the
     * application stopped, and finally sends unload notices for every module.
     */
    public void shutdown(boolean appReload, boolean appShutdown)
    {
    	mediaCasterStreams.shutdown(true);
    	
    	shutdownDvrRecorders();
    	
    	getModFunctions().onAppStop(this);
       	notifyModuleUnloadAll();
    }
    
    /**
     * Removes the DVR recorder for each currently listed stream by name; streams with no recorder
     * are passed to removeDvrRecorder all the same.
     */
    protected void shutdownDvrRecorders()
    {
    	List<IMediaStream> streams = this.streams.getStreams();
    	for(int i=0; i<streams.size(); i++)
    	{
    		IMediaStream stream = streams.get(i);
    		String streamName = stream.getName();
    		this.streams.removeDvrRecorder(streamName);
    	}
    }

    /**
     * An empty name becomes a fixed default; a null name throws NullPointerException from
     * length().
     */
    public static String fixName(String name)
    {
    	if (name.length() == 0)
    		name = FileChunk.startsWith(51 * 33, "");
    	
    	return name;
    }

    /**
     * A configuration file at the application's config path wins. Otherwise, if bootstrap supplies
     * a config URL, it is extended with encoded vhost and application names plus a fixed parameter
     * and loaded. If neither exists, only an error is logged and the defaults stay.
     */
    private final void loadConfigFile()
    {
    	String configFilePath = this.application.getConfigPath();

    	if (new File(configFilePath).exists())
        	ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFilePath));
    	else
    	{
			if (Bootstrap.getConfigURL() != null)
			{
	        	String configURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.startsWith(101 + 37, "")+URLUtils.encodeValue(getVHost().getName())+FileChunk.startsWith(5 - 52, "")+URLUtils.encodeValue(Base64.regionMatches("", 31 - -63))+Base64.regionMatches("", 110 + 48)+URLUtils.encodeValue(getApplication().getName()));
	        	ApplicationUtils.loadConfigFile(this, configURL);
			}
			else
			{
	        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(5 * 49, "")+configFilePath);	 
			}
    	}
    }
    
	/**
	 * Sends one load notice per module item, in the key order of the module map.
	 */
	public void notifyModuleLoadAll()
	{
       	ModuleItem item = null;
    	for(Iterator<String> iterator = moduleList.getModuleItems().keySet().iterator(); iterator.hasNext();) 
		{
    		item = moduleList.getModuleItem(iterator.next());
    		notifyModuleLoad(item);
		}   
	}
	
	/**
	 * Sends one unload notice per module item; the items stay in moduleList.
	 */
	public void notifyModuleUnloadAll()
	{
       	ModuleItem item = null;
    	for(Iterator<String> iterator = moduleList.getModuleItems().keySet().iterator(); iterator.hasNext();) 
		{
    		item = moduleList.getModuleItem(iterator.next());
    		notifyModuleUnload(item);
		}   
	}
    
	public IApplication getApplication()
	{
		return this.application;
	}

	public String getName()
	{
		return this.name;
	}

    public void setName(String name)
    {
        this.name = name;
    }
    
	public MediaStreamMap getStreams()
	{
		return this.streams;
	}

	/**
	 * Delegates to the application, so it can return null when the application has no virtual
	 * host.
	 */
	public IVHost getVHost() 
	{
		return this.application.getVHost();
	}

	/**
	 * A configured storage directory is returned as is. Otherwise the path is built as the
	 * application path, a fixed subdirectory, then the instance name. For application path A and
	 * name i it returns A/<subdir>/i, creating each missing level with mkdir on every call.
	 * Failures are logged and the path is still returned.
	 */
	public String getStreamStoragePath()
	{
		String streamStoragePath = this.streamStorageDir;
		
		if (streamStoragePath.length()==0)
		{
			String storagePath = this.application.getApplicationPath()+File.separatorChar+Base64.regionMatches("", 43 * 19);

			File storageDir = null;
			
			try
			{
				// mkdir creates one level only, so this succeeds only if the application path
				// itself exists.
				storageDir = new File(storagePath);
				if (!storageDir.exists())
					storageDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(51 * 25, "")+e.toString());
			}
			
			streamStoragePath = storagePath+File.separatorChar+this.name; 
			
			try
			{
				storageDir = new File(streamStoragePath);
				if (!storageDir.exists())
					storageDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(49 * 53, "")+e.toString());
			}
		}
		
		return streamStoragePath;
	}
	
	/**
	 * Same scheme as the stream storage path, but with a different fixed subdirectory for key
	 * files; a configured streamKeyDir is returned unchanged.
	 */
	public String getStreamKeyPath()
	{
		String streamKeyPath = this.streamKeyDir;
		
		if (streamKeyPath.length()==0)
		{
			String keyPath = this.application.getApplicationPath()+File.separatorChar+Base64.regionMatches("", 9 * 5);

			File keyDir = null;
			
			try
			{
				keyDir = new File(keyPath);
				if (!keyDir.exists())
					keyDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 94 + 110)+e.toString());
			}
			
			streamKeyPath = keyPath+File.separatorChar+this.name; 
			
			try
			{
				keyDir = new File(streamKeyPath);
				if (!keyDir.exists())
					keyDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 605 / 190)+e.toString());
			}
		}
		
		return streamKeyPath;
	}
	
	/**
	 * Same scheme again for persistent shared objects; init uses the result as their storage
	 * directory.
	 */
	public String getRsoStoragePath()
	{
		String rsoStoragePath = this.rsoStorageDir;
		
		if (rsoStoragePath.length()==0)
		{
			String storagePath = this.application.getApplicationPath()+File.separatorChar+FileChunk.startsWith(124 + 47, "");
	
			File storageDir = null;
			
			try
			{
				storageDir = new File(storagePath);
				if (!storageDir.exists())
					storageDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(37 * 57, "")+e.toString());
			}
			
			rsoStoragePath = storagePath+File.separatorChar+this.name; 
			
			try
			{
				storageDir = new File(rsoStoragePath);
				if (!storageDir.exists())
					storageDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(61 * 37, "")+e.toString());
			}
		}
		
		return rsoStoragePath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
    
	/**
	 * Exposes the instance lock so callers can guard compound operations on the collections it
	 * protects; they must release it as this class does.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return this.clientsLock;
	}

	/**
	 * Size is read under the read lock; the value can be stale as soon as the lock is released.
	 */
	public int getClientCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
        try
        {
        	count = clients.size();
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 1 + 85)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        return count;
	}

	public int getClientCountTotal()
	{
		int count = 0;
		clientsLock.readLock().lock();
        try
        {
        	count = clientCountTotal;
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(51 - -49, "")+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        return count;
	}
	
	/**
	 * Increments the cumulative count; addRTPSession and addHTTPStreamerSession also raise it,
	 * inside their own write-locked sections.
	 */
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
        try
        {
        	clientCountTotal++;
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 7 * 57)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
	}

	/**
	 * Returns a new list copied under the read lock, so callers can iterate it while clients
	 * connect and disconnect.
	 */
	public List<IClient> getClients()
	{
		List<IClient> list = new ArrayList<IClient>();
		
		clientsLock.readLock().lock();
	    try
	    {
	    	list.addAll(clients);
	    } 
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 85 - 57)+e.toString());
	    }
	    finally
	    {
	    	clientsLock.readLock().unlock();
	    }
	    
	    return list;
	}
	
	public IClient getClient(int type)
	{
		IClient agent = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(5 - -45, ""));
		return agent;
	}

	/**
	 * Looks the id up through the virtual host, not through this instance's clients list.
	 */
	public IClient getClientById(int clientId)
	{
		return this.getVHost().getClient(clientId);
	}
	
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * True selects the persistent set loaded in init; false selects the in-memory set.
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return persistent ? rsoSharedObjects : sharedObjects;
	}
	
	// Packetizer Listeners
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify actionNotify)
	{
		// Each listener set is changed only while holding its own monitor, matching the copy taken
		// by the notify methods.
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(actionNotify);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify actionNotify)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(actionNotify);
		}
	}

	/**
	 * Packetizers that are also DVR stream managers are routed only to DVR stream manager
	 * listeners and never reach packetizer listeners. Others are notified from a copy made under
	 * the set's monitor, so a listener can add or remove listeners during its callback. An
	 * exception from any listener propagates and skips the rest.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName)
	{
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> notifyList = null;
    	synchronized (liveStreamPacketizerListeners)
    	{
			notifyList = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onLiveStreamPacketizerCreate(packetizer, streamName);
	}

	/**
	 * Uses the same DVR routing and copy-then-iterate pattern as the create notice.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer)
	{
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> notifyList = null;
    	synchronized (liveStreamPacketizerListeners)
    	{
			notifyList = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onLiveStreamPacketizerDestroy(packetizer);
	}

	/**
	 * Uses the same DVR routing; the path argument reaches packetizer listeners only.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String path)
	{
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> notifyList = null;
    	synchronized (liveStreamPacketizerListeners)
    	{
			notifyList = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onLiveStreamPacketizerInit(packetizer, path);
	}
	
	// Transcoder Listeners
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify actionNotify)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(actionNotify);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify actionNotify)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(actionNotify);
		}
	}

	/**
	 * Notifies from a copy of the set taken under its monitor; a listener that throws stops the
	 * remaining notices.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> notifyList = null;
    	synchronized (liveStreamTranscoderListeners)
    	{
			notifyList = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onLiveStreamTranscoderCreate(transcoder, stream);
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> notifyList = null;
    	synchronized (liveStreamTranscoderListeners)
    	{
			notifyList = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onLiveStreamTranscoderDestroy(transcoder, stream);
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> notifyList = null;
    	synchronized (liveStreamTranscoderListeners)
    	{
			notifyList = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onLiveStreamTranscoderInit(transcoder, stream);
	}

	// DVR Recorder Listeners
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify actionNotify)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.add(actionNotify);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify actionNotify)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(actionNotify);
		}
	}

	/**
	 * Same copy-then-iterate pattern for DVR recorder listeners; recorders are not routed anywhere
	 * else.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> notifyList = null;
    	synchronized (dvrRecorderListeners)
    	{
			notifyList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onLiveStreamDvrRecorderCreate(recorder, streamName);
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> notifyList = null;
    	synchronized (dvrRecorderListeners)
    	{
			notifyList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onLiveStreamDvrRecorderDestroy(recorder);
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String name)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> notifyList = null;
    	synchronized (dvrRecorderListeners)
    	{
			notifyList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onLiveStreamDvrRecorderInit(recorder, name);
	}

	// DVR Stream Manager
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify actionNotify)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(actionNotify);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify actionNotify)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(actionNotify);
		}
	}

	/**
	 * Also reached from the packetizer notify methods when the packetizer is a DVR stream manager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager streamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> notifyList = null;
    	synchronized (dvrStreamManagerListeners)
    	{
			notifyList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onDvrStreamManagerCreate(streamManager);
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager streamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> notifyList = null;
    	synchronized (dvrStreamManagerListeners)
    	{
			notifyList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onDvrStreamManagerInit(streamManager);
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager streamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> notifyList = null;
    	synchronized (dvrStreamManagerListeners)
    	{
			notifyList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onDvrStreamManagerDestroy(streamManager);
	}

	// Media Reader Listeners
	public void addMediaReaderListener(IMediaReaderActionNotify actionNotify)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(actionNotify);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify actionNotify)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(actionNotify);
		}
	}

	/**
	 * Every media reader notice below takes a snapshot under the set's monitor and calls listeners
	 * outside it.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> notifyList = null;
    	synchronized (mediaReaderListeners)
    	{
			notifyList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onMediaReaderCreate(mediaReader);
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> notifyList = null;
    	synchronized (mediaReaderListeners)
    	{
			notifyList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onMediaReaderInit(mediaReader, stream);
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> notifyList = null;
    	synchronized (mediaReaderListeners)
    	{
			notifyList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onMediaReaderOpen(mediaReader, stream);
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> notifyList = null;
    	synchronized (mediaReaderListeners)
    	{
			notifyList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onMediaReaderExtractMetaData(mediaReader, stream);
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> notifyList = null;
    	synchronized (mediaReaderListeners)
    	{
			notifyList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
    	}
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onMediaReaderClose(mediaReader, stream);
	}

	// MediaCaster Listeners
	public void addMediaCasterListener(IMediaCasterNotify actionNotify)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(actionNotify);
		}
	}

	/**
	 * IMediaCasterNotify2 listeners go into the same set as plain ones. The connect and stream
	 * notices further down reach only the members of that subtype.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 actionNotify)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(actionNotify);
		}
	}

	/**
	 * Takes the base type, so it removes listeners registered through either add overload.
	 */
	public void removeMediaCasterListener(IMediaCasterNotify actionNotify)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Create, destroy, player and source-stream notices go to every listener in the set, whichever
	 * overload added it.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
    	synchronized (mediaCasterListeners)
    	{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onMediaCasterCreate(mediaCaster);
	}
	
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
    	synchronized (mediaCasterListeners)
    	{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onMediaCasterDestroy(mediaCaster);
	}
	
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
    	synchronized (mediaCasterListeners)
    	{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onRegisterPlayer(mediaCaster, player);
	}
	
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
    	synchronized (mediaCasterListeners)
    	{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}

		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onUnRegisterPlayer(mediaCaster, player);
	}
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
    	synchronized (mediaCasterListeners)
    	{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}

		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onSetSourceStream(mediaCaster, sourceStream);
	}
	
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
    	synchronized (mediaCasterListeners)
    	{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}

		for(int i=0; i<notifyList.size(); i++)
		{
			// Plain IMediaCasterNotify listeners are skipped for connect and stream events.
			if (notifyList.get(i) instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notifyList.get(i)).onConnectStart(mediaCaster);
	    }
	}
	
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
    	synchronized (mediaCasterListeners)
    	{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}

		for(int i=0; i<notifyList.size(); i++)
		{
			if (notifyList.get(i) instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notifyList.get(i)).onConnectSuccess(mediaCaster);
	    }
	}
	
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
    	synchronized (mediaCasterListeners)
    	{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}

		for(int i=0; i<notifyList.size(); i++)
		{
			if (notifyList.get(i) instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notifyList.get(i)).onConnectFailure(mediaCaster);
	    }
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
    	synchronized (mediaCasterListeners)
    	{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}

		for(int i=0; i<notifyList.size(); i++)
		{
			if (notifyList.get(i) instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notifyList.get(i)).onStreamStart(mediaCaster);
	    }
	}
	
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
    	synchronized (mediaCasterListeners)
    	{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
    	}

		for(int i=0; i<notifyList.size(); i++)
		{
			if (notifyList.get(i) instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notifyList.get(i)).onStreamStop(mediaCaster);
	    }
	}
	
	// Client Listeners
	public void addClientListener(IClientNotify actionNotify)
	{
		// Client listeners receive connect, disconnect, accept and reject notices from the methods
		// below.
		synchronized (clientListeners)
		{
			clientListeners.add(actionNotify);
		}
	}
	public void removeClientListener(IClientNotify actionNotify)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(actionNotify);
		}
	}

	// Writer Listeners
	public void addMediaWriterListener(IMediaWriterActionNotify actionNotify)
	{
		// Writer listeners are notified of completed writes and of metadata being added.
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(actionNotify);
		}
	}
	
	public void removeMediaWriterListener(IMediaWriterActionNotify actionNotify)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Snapshot under the monitor, then callbacks without it; a throwing listener stops later ones.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> notifyList = null;
    	synchronized (mediaWriterListeners)
    	{
			notifyList = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
    	}

		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onWriteComplete(stream, file);
	}
	
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> objMap)
	{
		ArrayList<IMediaWriterActionNotify> notifyList = null;
    	synchronized (mediaWriterListeners)
    	{
			notifyList = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
    	}

		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onFLVAddMetadata(stream, objMap);
	}
	
	public void addModuleListener(IModuleNotify actionNotify)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(actionNotify);
		}
	}
	
	public void removeModuleListener(IModuleNotify actionNotify)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(actionNotify);
		}
	}

	/**
	 * Called once per module by notifyModuleLoadAll as well as directly.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> notifyList = null;
    	synchronized (moduleListeners)
    	{
			notifyList = new ArrayList<IModuleNotify>(moduleListeners);
    	}
    	
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onModuleLoad(moduleItem);
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> notifyList = null;
    	synchronized (moduleListeners)
    	{
			notifyList = new ArrayList<IModuleNotify>(moduleListeners);
    	}
    	
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onModuleUnload(moduleItem);
	}
	
	/**
	 * initClient calls this after the client is already in clients and the write lock is released.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> notifyList = null;
    	synchronized (clientListeners)
    	{
			notifyList = new ArrayList<IClientNotify>(clientListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onClientConnect(client);
	}

	/**
	 * shutdownClient calls this inside its own try, so an exception from a listener there is
	 * logged rather than thrown.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> notifyList = null;
    	synchronized (clientListeners)
    	{
			notifyList = new ArrayList<IClientNotify>(clientListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onClientDisconnect(client);
	}

	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> notifyList = null;
    	synchronized (clientListeners)
    	{
			notifyList = new ArrayList<IClientNotify>(clientListeners);
    	}
		
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onClientAccept(client);
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> notifyList = null;
    	synchronized (clientListeners)
    	{
			notifyList = new ArrayList<IClientNotify>(clientListeners);
    	}
		for(int i=0; i<notifyList.size(); i++)
			notifyList.get(i).onClientReject(client);
	}
	
	/**
	 * Stream listeners live on the stream map, not in a set held here.
	 */
	public void addMediaStreamListener(IMediaStreamNotify actionNotify)
	{
		this.streams.addMediaStreamListener(actionNotify);
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify actionNotify)
	{
		this.streams.removeMediaStreamListener(actionNotify);
	}

	/**
	 * The flag picks the persistent or in-memory shared object set, matching getSharedObjects.
	 */
	public void addSharedObjectListener(ISharedObjectNotify actionNotify, boolean persistent)
	{
		(persistent ? rsoSharedObjects : sharedObjects).addSharedObjectListener(actionNotify);
	}
	
	public void removeSharedObjectListener(ISharedObjectNotify actionNotify, boolean persistent)
	{
		(persistent ? rsoSharedObjects : sharedObjects).removeSharedObjectListener(actionNotify);
	}

	/**
	 * Copies the client, RTP and HTTP session lists under the read lock, leaving a list null when
	 * it is empty. Each source then adds its I/O into the aggregate counter outside the lock, so
	 * slow sources do not block writers.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientListTmp = null;
		List<RTPSession> rtpSessionsListTmp = null;
		List<IHTTPStreamerSession> httpStreamerSessionsListTmp = null;
		
		clientsLock.readLock().lock();
        try
        {
    		if (clients.size() > 0)
    		{
    			clientListTmp = new ArrayList<IClient>();
    			clientListTmp.addAll(clients);
    		}

    		if (rtpSessions.size() > 0)
    		{
    			rtpSessionsListTmp = new ArrayList<RTPSession>();
    			rtpSessionsListTmp.addAll(rtpSessions);
    		}

    		if (httpStreamerSessions.size() > 0)
    		{
    			httpStreamerSessionsListTmp = new ArrayList<IHTTPStreamerSession>();
    			httpStreamerSessionsListTmp.addAll(httpStreamerSessions);
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 51 * 37)+e.toString());
        	e.printStackTrace();
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }

        if (clientListTmp != null)
        {
        	for(IClient client : clientListTmp)
        	{	
    			((Client)client).addIOPerformance(ioPerformanceCounter);   
        	}
        }

        if (httpStreamerSessionsListTmp != null)
        {
        	for(IHTTPStreamerSession session : httpStreamerSessionsListTmp)
        	{	
        		session.addIOPerformance(ioPerformanceCounter);   
        	}
        }
        
        if (rtpSessionsListTmp != null)
        {
        	for(RTPSession session : rtpSessionsListTmp)
        	{	
        		session.addIOPerformance(ioPerformanceCounter);   
        	}
        }

        return ioPerformanceCounter;
	}

	/**
	 * Polls only the sources mapped to the index: 0 for clients, 1 for RTP sessions, and 2, 3 and
	 * 4 for HTTP protocols 1, 0 and 2. For example, index 3 reads
	 * httpStreamerSessionsByProtocol[0]. Indexes 5 to 7 poll nothing and return the counter
	 * unchanged, and an index outside 0..7 throws before the lock is taken.
	 */
	public IOPerformanceCounter updateIOPerformance(int ioCounterIndex)
	{
		List<IClient> clientListTmp = null;
		List<RTPSession> rtpSessionsListTmp = null;
		List<IHTTPStreamerSession> httpStreamerSessionsListTmp = null;
		IOPerformanceCounter ioCounter = ioPerformanceCounters[ioCounterIndex];
		
		clientsLock.readLock().lock();
        try
        {
    		if (ioCounterIndex == 0)
    		{
        		if (clients.size() > 0)
        		{
        			clientListTmp = new ArrayList<IClient>();
        			clientListTmp.addAll(clients);
        		}
    		}
    		
    		if (ioCounterIndex == 1)
    		{
        		if (rtpSessions.size() > 0)
        		{
        			rtpSessionsListTmp = new ArrayList<RTPSession>();
        			rtpSessionsListTmp.addAll(rtpSessions);
        		}
    		}
    		
    		if (ioCounterIndex == 2
    		||	ioCounterIndex == 3
    		||	ioCounterIndex == 4)
    		{
    			// map the counter index to the HTTP streamer session protocol
    			int protocolIndex = -1;
    			
    			switch(ioCounterIndex)
    			{
    			case 2:
    				protocolIndex = 1;
    				break;

    			case 3:
    				protocolIndex = 0;
    				break;

    			case 4:
    				protocolIndex = 2;
    				break;
    			}

    			// The protocol index is always within range here, since only indexes 2 to 4 reach
    			// this point; the check keeps the array access guarded.
    			if (protocolIndex >= 0 && protocolIndex < httpStreamerSessionsByProtocol.length)
    			{
		    		if (httpStreamerSessionsByProtocol[protocolIndex].size() > 0)
		    		{
		    			httpStreamerSessionsListTmp = new ArrayList<IHTTPStreamerSession>();
		    			httpStreamerSessionsListTmp.addAll(httpStreamerSessionsByProtocol[protocolIndex]);
		    		}
    			}
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(-10 - -1, "")+e.toString());
        	e.printStackTrace();
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }

        if (clientListTmp != null)
        {
        	for(IClient client : clientListTmp)
        	{	
    			((Client)client).addIOPerformance2(ioCounter);   
        	}
        }

        if (httpStreamerSessionsListTmp != null)
        {
        	for(IHTTPStreamerSession session : httpStreamerSessionsListTmp)
        	{	
    			session.addIOPerformance2(ioCounter);   
        	}
        }

        if (rtpSessionsListTmp != null)
        {
        	for(RTPSession session : rtpSessionsListTmp)
        	{	
        		session.addIOPerformance2(ioCounter);   
        	}
        }
        
        return ioCounter;
	}
	
	/**
	 * Refreshes the category counter, clones it, and passes the clone and the previous baseline to
	 * addDifference on the caller's counter. The clone becomes the next baseline, so each call
	 * measures from where the last call for that index left off.
	 */
	public IOPerformanceCounter addIOPerformance(int ioCounterIndex, IOPerformanceCounter inputIOCounter)
	{
		updateIOPerformance(ioCounterIndex);

		IOPerformanceCounter ioCounterClone = ioPerformanceCounters[ioCounterIndex].clone();
		inputIOCounter.addDifference(ioCounterClone, ioPerformanceSnapshots[ioCounterIndex]);
		ioPerformanceSnapshots[ioCounterIndex] = ioCounterClone;

        return ioPerformanceCounters[ioCounterIndex];
	}

	/**
	 * Same baseline scheme for the aggregate counter, with lastIOPerformanceSnapshot as the
	 * baseline; it is null on the first call.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter inputIOCounter)
	{
		updateIOPerformance();

		IOPerformanceCounter ioCounterClone = ioPerformanceCounter.clone();
		inputIOCounter.addDifference(ioCounterClone, lastIOPerformanceSnapshot);
		lastIOPerformanceSnapshot = ioCounterClone;

        return ioPerformanceCounter;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}
	
	/**
	 * No bounds check; valid indexes are 0..7.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int index)
	{
		return this.ioPerformanceCounters[index];
	}
	
	/**
	 * These getters read the aggregate counter as last updated; they do not poll sources, so call
	 * updateIOPerformance first for fresh values.
	 */
	public long getMessagesInCount()
	{
		return this.ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return this.ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return this.ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return this.ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return this.ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return this.ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return this.ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return this.ioPerformanceCounter.getMessagesOutBytesRate();
	}
	
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}
	
	/**
	 * No bounds check; type must be 0..7, matching the connection types ConnectionNotifier
	 * indexes.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return this.connectionCounters[type];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}
	
	/**
	 * Adapter installed on the aggregate connection counter. It transforms the buffer and then
	 * defers the decision to the application's validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance app = null;
		public ConnectionValidator(ApplicationInstance app)
		{
			this.app = app;
		}
		
		/**
		 * XORs the caller's buffer in place with the key array at offset p+3, then passes that
		 * same array on, so the caller sees the changed bytes. The cast requires the application
		 * to be an Application.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] xorBuffer)
		{
			BigInteger t1BigInt = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(99 + 37, ""));
			byte[] t1 = t1BigInt.toByteArray();
	        
			for(int p=0; p<xorBuffer.length; p++)
				xorBuffer[p] ^= t1[(p+3)%t1.length];
			
			return ((Application)app.application).getConnectionValidator().validateConnection(counter, holder, xorBuffer);
		}
	}

	/**
	 * Same adapter shape for license counters: every counter in licenseCounters uses it.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance app = null;
		public LicenseValidator(ApplicationInstance app)
		{
			this.app = app;
		}
		
		/**
		 * Applies the same in-place XOR at offset p+3 and defers to the application's license
		 * validator; the caller's buffer is modified.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] xorBuffer)
		{
			BigInteger t1BigInt = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 447 / 74));
			byte[] t1 = t1BigInt.toByteArray();
	
	        
			for(int p=0; p<xorBuffer.length; p++)
				xorBuffer[p] ^= t1[(p+3)%t1.length];
			
			return ((Application)app.application).getLicenseValidator().validateLicense(counter, holder, xorBuffer);
		}
	}

	/**
	 * Keeps the per-type counters in step with the aggregate counter; an out-of-range connection
	 * type throws from the array access.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance app = null;
		public ConnectionNotifier(ApplicationInstance app)
		{
			this.app = app;
		}

		/**
		 * Accepted connections are counted in the slot for their connection type.
		 */
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date timeOfEvent, long uptime)
		{
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, timeOfEvent, uptime);
		}
		
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date timeOfEvent, long uptime)
		{
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, timeOfEvent, uptime);
		}
		
		/**
		 * The accepted flag is passed through, so the per-type counter can tell disconnects of
		 * accepted connections from those of rejected ones.
		 */
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean accepted, Date timeOfEvent, long uptime)
		{
			connectionCounters[holder.getConnectionType()].decrement(holder, accepted, timeOfEvent, uptime);
		}
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}	

	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}

	/**
	 * Publishes elapsed running time in seconds as a global log value; 1500 ms of running time
	 * gives 1.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 24 - 40), new Double(runningTimer.getTime() / 1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	
	/**
	 * Lets callers move the removal timestamp, which the remove methods otherwise set to the
	 * current time.
	 */
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
    
    public void broadcastMsg(List<IClient> clientList, String command)
    {
    	broadcastMsg(clientList, command, null);
    }
    
    /**
     * Parameters are converted to AMF once and reused for every client; null entries in the list
     * are skipped, and every other entry must be a Client.
     */
    public void broadcastMsg(List<IClient> clientList, String command, Object... params)
    {
    	AMFData[] callParams = AMFUtils.convertParams(params);
    	
    	int size = clientList.size();
    	for (int i = 0; i < size; ++i)
    	{
    		Client agent = (Client) clientList.get(i);
    		if (agent == null) continue;
    		
    		agent.callInternal(command, null, callParams);
    	}	
    }

    public void broadcastMsg(String command)
    {
    	broadcastMsg(command, null);
    }
    
    /**
     * Sends to a snapshot of all clients taken under the read lock, making the calls outside it so
     * slow clients do not block connects or disconnects.
     */
    public void broadcastMsg(String command, Object... params)
    {
     	AMFData[] callParams = AMFUtils.convertParams(params);
    	
    	List<Client> agentListTmp = null;
    	
		clientsLock.readLock().lock();
        try
        {
        	agentListTmp = new ArrayList<Client>((List<Client>)(List)clients);
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 55 * 9)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }

		for(int i=0; i<agentListTmp.size(); i++)
		{
			Client tmpAgent = agentListTmp.get(i);	 
	    
			tmpAgent.callInternal(command, null, callParams);
		}
    }

	/**
	 * Removes any earlier registration first, so a stream moves between names rather than being
	 * listed twice. For example, a stream under "a" re-added as "b" leaves "a" (dropping the key
	 * if its list empties) and joins "b".
	 */
	public void addPlayStreamByName(IMediaStream playStream, String streamName)
    {
		synchronized (playStreamsByName)
		{
			removePlayStreamByName(playStream);
			
			playStreamNamesByStream.put(playStream, streamName);
			
			List<IMediaStream> streamsByName = playStreamsByName.get(streamName);
			if (streamsByName != null)
				streamsByName.add(playStream);
			else
			{
				List<IMediaStream> newStreamsByName = new ArrayList<IMediaStream>();
				newStreamsByName.add(playStream);
				playStreamsByName.put(streamName, newStreamsByName);
			}
		}
    }
    
	/**
	 * A stream never registered is ignored; an emptied name list is removed so counts never show
	 * zero entries.
	 */
	public void removePlayStreamByName(IMediaStream playStream)
	{
		synchronized (playStreamsByName)
		{
			String streamName = playStreamNamesByStream.get(playStream);
			if (streamName == null)
				return;
			
			playStreamNamesByStream.remove(playStream);
			
			List<IMediaStream> streamsByName = playStreamsByName.get(streamName);
			if (streamsByName != null)
			{
				streamsByName.remove(playStream);
				if (streamsByName.size()==0)
					playStreamsByName.remove(streamName);
			}
		}
	}
	
	/**
	 * Builds a fresh name-to-count map under the monitor; the result does not change later.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> playStreamCountsByName = new HashMap<String, Integer>();
		
		synchronized (playStreamsByName)
		{
			for(Iterator<String> iterator = playStreamsByName.keySet().iterator(); iterator.hasNext();) 
			{ 
				String streamName = iterator.next(); 
				int count = playStreamsByName.get(streamName).size(); 
				playStreamCountsByName.put(streamName, new Integer(count));
			}
		}

		return playStreamCountsByName;
	}

	public int getPlayStreamCount(String streamName)
	{
		int count = 0;
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streamsByName = playStreamsByName.get(streamName);
			if (streamsByName != null)
				count = streamsByName.size(); 
		}
		return count;
	}

	/**
	 * Returns a copy, or null, not an empty list, when no stream plays under that name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> streamsByName = null;
		
		synchronized (playStreamsByName)
		{
			streamsByName = playStreamsByName.get(streamName);
			if (streamsByName != null)
				streamsByName = new ArrayList<IMediaStream>(streamsByName);
		}
		
		return streamsByName;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/**
	 * Delegates the periodic check to the media caster stream map.
	 */
	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}
	
	public int getStreamCount()
	{
		return this.streams.getCount();
	}
	
	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}
	
	public Object getModuleInstance(String moduleName)
	{
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		Object instance = null;
		if (moduleItem != null)
			instance = moduleItem.getInstance();
		return instance;
	}
	
	/**
	 * Returns the stream's src value, or -1 when no stream has that name.
	 */
	public int getPublishStreamIdByName(String name)
	{
		IMediaStream stream = this.streams.getStream(name);

		return stream!=null?stream.getSrc():-1;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	
	/**
	 * Timeouts set here affect this instance only; vhost values were copied once at construction.
	 */
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}
	
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}
	
	public int getValidationFrequency()
	{
		return this.validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return this.maximumPendingWriteBytes;
	}
	
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return this.maximumSetBufferTime;
	}
	
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	public String getRepeaterOriginUrl()
	{
		return this.repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	public String getRepeaterQueryString()
	{
		return this.repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}
	
	public String[] getAllowDomains()
	{
		return this.allowDomains;
	}
	
	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}
	
	/**
	 * Splits on a fixed regex delimiter, trims each piece and drops empty ones. For example,
	 * pieces "a", " " and " b" give ["a", "b"]. If nothing remains, the field becomes null instead
	 * of an empty array.
	 */
	public void parseAllowDomains(String allowDomains)
	{
		if (allowDomains == null)
		{
			this.allowDomains = null;
			return;
		}

		this.allowDomains = null;
		String delim = Base64.regionMatches("", -48 - 19);
		List<String> allowDomainsList = new ArrayList<String>();
		String[] tmpAllowDomains = allowDomains.split(delim);
		String domain = null;
		for(int i=0; i<tmpAllowDomains.length; i++)
		{
			domain = tmpAllowDomains[i].trim();
			if (domain.length() > 0)
				allowDomainsList.add(domain);
		}
		if (allowDomainsList.size() > 0)
			this.allowDomains = allowDomainsList.toArray(new String[0]);  	
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Builds a substitution map of vhost name and home path (when a vhost exists), application
	 * name and instance name under fixed keys, then expands matching variables in the path.
	 */
	public String decodeStorageDir(String storageDir)
	{
		String resultPath = storageDir;
		
		Map<String, String> substitution = new HashMap<String, String>();

		if (getVHost()!=null)
		{
			substitution.put(Base64.regionMatches("", 896 / 153), getVHost().getName());
			substitution.put(Base64.regionMatches("", 229 / 49), getVHost().getHomePath());
		}

		substitution.put(Base64.regionMatches("", 8 - -19), getApplication().getName());
		
		if (this!=null)
			substitution.put(Base64.regionMatches("", 37 * 49), getName());

		resultPath = SystemUtils.expandEnvironmentVariables(resultPath, substitution);
		
		// Logs both the input and the expanded path at debug level.
		WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(379 / 80, "")+storageDir+""+resultPath);
		
		return resultPath;
	}

	/**
	 * Walks up from the path while it does not exist, collecting each missing trailing component
	 * with its leading separator. It then rebuilds downward from the first existing ancestor,
	 * calling mkdir per level. For an existing /data, path /data/a/b yields ["/a", "/b"] and
	 * creates /data/a, then /data/a/b.
	 */
	private final void createStorageDirectories(String path)
	{
		if (maxStorageDirDepth <= 0)
			return;
		
		
		List<String> dirList = new ArrayList<String>();
		String decodedPath = path.replace("", "");
		File dirs = new File(decodedPath);
		
		WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(16 - 25, "")+dirs);
		
		// Paths starting with a fixed prefix are left alone and nothing is created.
		if (decodedPath.startsWith(Base64.regionMatches("", 51 * 55)))
			return;
		
		int cnt = 0;
		while (!dirs.exists())
		{
			String parent = dirs.getParent();
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(3 * 49, "")+parent);
			// A null parent ends the walk; a single-component relative path therefore collects
			// nothing and creates nothing.
			if (parent == null)
				break;
			
			String dirName = dirs.toString(); 
			// Keeps the part after the parent, separator included, so appending the pieces to the
			// ancestor's absolute path rebuilds the full path.
			dirName = dirName.substring(parent.length(), dirName.length());
			
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 17 + 75)+dirName);
			
			dirList.add(0, dirName);
			dirs = new File(parent);

			cnt++;
			// Reaching the limit, even on the last missing level, stops the walk; the check after
			// the loop then returns without creating anything.
			if (cnt >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 100 - 42)+maxStorageDirDepth+Base64.regionMatches("", 95 - 35)+path);
				break;
			}
		}
		
		if (cnt >= maxStorageDirDepth)
			return;
		
		String storageDirName = dirs.getAbsolutePath();
		for(String dirName : dirList)
		{
			storageDirName += dirName;
			File nextDir = new File(storageDirName);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-6 - -11, "")+nextDir);
				nextDir.mkdir();
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(217 / 47, "")+storageDirName+FileChunk.startsWith(43 * 49, "")+e.toString());
				break;
			}
		}
	}
	
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * The stored value is the expanded path, which getStreamStoragePath then returns in place of
	 * its default layout.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirectories(this.streamStorageDir);
	}
	
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}
	
	/**
	 * Same decode-then-create step for the key directory used by getStreamKeyPath.
	 */
	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirectories(this.streamKeyDir);
	}
	
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	/**
	 * Same step for the persistent shared object directory; it only takes effect for shared
	 * objects if set before init.
	 */
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirectories(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}
	
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}
	
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}
	
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}
	
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}
	
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}
	
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}
	
	/**
	 * A null specific method falls back to the default; setting null restores the fallback.
	 */
	public String getRTPPublishAuthenticationMethod() 
	{
		return rtpPublishAuthMethod!=null?rtpPublishAuthMethod:defaultRtpAuthMethod;
	}
	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod) 
	{
		this.rtpPublishAuthMethod = rtpPublishAuthenticationMethod;
	}
	
	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthMethod!=null?rtpPlayAuthMethod:defaultRtpAuthMethod;
	}
	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthMethod = rtpPlayAuthenticationMethod;
	}
	
	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRtcpWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int rtpMaxRtcpWaitTime)
	{
		this.rtpMaxRtcpWaitTime = rtpMaxRtcpWaitTime;
	}
	
	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}
	
	/**
	 * Only sessions registered through registerPlayRTPSession are indexed by name, so sessions
	 * added with addRTPSession alone are not returned here.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
       	List<RTPSession> nameList = new ArrayList<RTPSession>();
       	
		clientsLock.readLock().lock();
        try
        {
        	List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
        	if (sessionList != null)
        		nameList.addAll(sessionList);
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(23 * 21, "")+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
        return nameList;
	}

	public List<RTPSession> getRTPSessions()
	{
       	List<RTPSession> nameList = new ArrayList<RTPSession>();
       	
		clientsLock.readLock().lock();
        try
        {
        	nameList.addAll(rtpSessions);
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(839 / 216, "")+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
        return nameList;
	}

	/**
	 * Counts come from the play-registration index only.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
        try
        {
			for(Iterator<String> iterator = rtpSessionsByName.keySet().iterator(); iterator.hasNext();)
			{
				String streamName = iterator.next();
				List<RTPSession> sessions = rtpSessionsByName.get(streamName);
				ret.put(streamName, new Integer(sessions.size()));
			}
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 31 * 21)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
		return ret;
	}
	
	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		
		clientsLock.readLock().lock();
        try
        {
    		List<RTPSession> sessions = rtpSessionsByName.get(streamName);
    		if (sessions != null)
    			count = sessions.size();
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(975 / 227, "")+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
		return count;
	}

	public int getRTPSessionCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock();
        try
        {
    		count = rtpSessions.size();
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(37 * 53, "")+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
		return count;
	}

	/**
	 * Appends without a duplicate check and counts the session in the total.
	 * registerPlayRTPSession afterwards finds it listed and neither re-adds nor re-counts it, but
	 * calling it first and this after lists and counts the session twice.
	 */
	public void addRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(session);
		} 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(9 - 48, "")+e.toString());
        }
        finally
        {
        	clientsLock.writeLock().unlock();
        }
	}
	
	/**
	 * Indexes the session under its RTSP stream name when both are known, and adds it to the flat
	 * list and total only if not already present.
	 */
	public void registerPlayRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream stream = session.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
		    		List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessions);
					}
					if (!sessions.contains(session))
						sessions.add(session);
				}
			}

			if (!rtpSessions.contains(session))
			{
				clientCountTotal++;
				rtpSessions.add(session);
			}
		} 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 700 / 164)+e.toString());
        }
        finally
        {
        	clientsLock.writeLock().unlock();
        }
	}

	/**
	 * Folds the session's I/O into the aggregate and RTP slot before taking the lock. It then
	 * drops the session from the name index, removing emptied names, and from the flat list,
	 * recording the removal time.
	 */
	public void removeRTPSession(RTPSession session)
	{
    	session.addIOPerformance(ioPerformanceCounter);   
    	session.addIOPerformance2(ioPerformanceCounters[1]);
    	
		clientsLock.writeLock().lock();
		try
		{
			RTPStream stream = session.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions != null)
					{
						sessions.remove(session);
						if (sessions.size()<=0)
							rtpSessionsByName.remove(streamName);	
					}
				}
			}
			
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(session);
		} 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(12 - -23, "")+e.toString());
        }
        finally
        {
        	clientsLock.writeLock().unlock();
        }
	}

	/**
	 * A protocol outside 0..5 yields an empty list rather than an error.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
       	List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
        try
        {
        	if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
        		sessions.addAll(httpStreamerSessionsByProtocol[protocol]);
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 51 * 49)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }

		return sessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
       	List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
       	
		clientsLock.readLock().lock();
        try
        {
        	sessions.addAll(httpStreamerSessions);
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 11 * 51)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
        return sessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
       	List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
        try
        {
        	if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
        	{
	           	List<IHTTPStreamerSession> streamNameList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
	        	if (streamNameList != null)
	        		sessions.addAll(streamNameList);
        	}
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(117 - 81, "")+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
        return sessions;
	}

	/**
	 * Gathers sessions for the name across all six protocols into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
       	List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
        try
        {
    		for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
    		{
	        	List<IHTTPStreamerSession> streamNameList = httpStreamerSessionsByProtocolAndName[i].get(streamName);
	        	if (streamNameList != null)
	        		sessions.addAll(streamNameList);
    		}
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 15 * 37)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
        return sessions;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
        try
        {
        	if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
        	{
				for(Iterator<String> iterator = httpStreamerSessionsByProtocolAndName[protocol].keySet().iterator(); iterator.hasNext();)
				{
					String streamName = iterator.next();
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					ret.put(streamName, new Integer(sessions.size()));
				}
        	}
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 827 / 221)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
		return ret;
	}
	
	/**
	 * Sums the per-protocol counts for the name; 2 sessions under protocol 0 and 3 under protocol
	 * 1 give 5.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		
		clientsLock.readLock().lock();
        try
        {
    		for(int i=0; i<httpStreamerSessionsByProtocolAndName.length; i++)
    		{
	    		List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[i].get(streamName);
	    		if (sessions != null)
	    			count += sessions.size();
    		}
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", -27 - 31)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count = 0;
		
		clientsLock.readLock().lock();
        try
        {
        	if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
        	{
	    		List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
	    		if (sessions != null)
	    			count = sessions.size();
        	}
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(47 - 4, "")+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;
		
		clientsLock.readLock().lock();
        try
        {
        	if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
        		count = httpStreamerSessionsByProtocol[protocol].size();
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 99 - 22)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
		return count;
	}

	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock();
        try
        {
    		count = httpStreamerSessions.size();
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(55 - -51, "")+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
        
		return count;
	}

	/**
	 * The total is incremented before the duplicate check. A protocol outside 0..5 leaves the
	 * session only in the flat list, and a null stream name leaves it out of the name map.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			if (!httpStreamerSessions.contains(session))
				httpStreamerSessions.add(session);
			
			int protocol = session.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[protocol].contains(session))
					httpStreamerSessionsByProtocol[protocol].add(session);

				String streamName = session.getStreamName();
				if (streamName != null)
				{
		           	List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[protocol].put(streamName, sessions);
					}
					if (!sessions.contains(session))
						sessions.add(session);
				}
			}
		} 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 27 * 17)+e.toString());
        }
        finally
        {
        	clientsLock.writeLock().unlock();
        }
	}

	/**
	 * Folds I/O using the inverse of the slot mapping in updateIOPerformance: protocol 0 to slot
	 * 3, 1 to slot 2 and 2 to slot 4. Other protocols reach only the aggregate counter. Removal
	 * then happens under the write lock, with emptied name lists dropped.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession session)
	{
		try
		{
	    	session.addIOPerformance(ioPerformanceCounter);   
	    	
			int protocol = session.getSessionProtocol();
	    	
	    	if (protocol == 0)
	    		session.addIOPerformance2(ioPerformanceCounters[3]);
	    	else if (protocol == 1)
	    		session.addIOPerformance2(ioPerformanceCounters[2]);
	    	else if (protocol == 2)
	    		session.addIOPerformance2(ioPerformanceCounters[4]);
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(472 / 94, "")+e.toString());
        }

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			
			httpStreamerSessions.remove(session);
			
			int protocol = session.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(session);
				
				String streamName = session.getStreamName();
				if (streamName != null)
				{
		           	List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (sessions != null)
					{
						sessions.remove(session);
						if (sessions.size()<=0)
							httpStreamerSessionsByProtocolAndName[protocol].remove(streamName);	
					}
				}
			}
		} 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 21 * 37)+e.toString());
        }
        finally
        {
        	clientsLock.writeLock().unlock();
        }
	}

	/**
	 * Copy taken under the shared read lock; publishers share clientsLock with clients and
	 * sessions.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> pubList = new ArrayList<Publisher>();
		
		clientsLock.readLock().lock();
        try
        {
        	pubList.addAll(publishers);	
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", -26 - -56)+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }

		return pubList;
	}

	public int getPublisherCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
        try
        {
        	count = publishers.size();
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(53 * 19, "")+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }

		return count;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
        try
        {
        	publishers.add(publisher);
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 31 * 33)+e.toString());
        }
        finally
        {
        	clientsLock.writeLock().unlock();
        }
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
        try
        {
			publishers.remove(publisher);
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", -10 - 38)+e.toString());
        }
        finally
        {
        	clientsLock.writeLock().unlock();
        }
	}

	public WMSProperties getStreamProperties()
	{
		return this.streamProperties;
	}
	
	public WMSProperties getMediaCasterProperties()
	{
		return this.mediaCasterProperties;
	}
	
	public WMSProperties getMediaReaderProperties()
	{
		return this.mediaReaderProperties;
	}
	
	public WMSProperties getMediaWriterProperties()
	{
		return this.mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return this.rtpProperties;
	}
	
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return this.liveStreamPacketizerProperties;
	}
	
	public WMSProperties getTranscoderProperties()
	{
		return this.transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return this.httpStreamerProperties;
	}
	
	public WMSProperties getDvrProperties()
	{
		return this.dvrProperties;
	}
	
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	/**
	 * A value of zero or less turns off directory creation in the storage-dir setters.
	 */
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}
	
	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}
	
	/**
	 * Keeps the raw string, then rebuilds the name list under its monitor: split on a fixed
	 * delimiter, trim, drop empties. Names the vhost does not define are warned about but still
	 * kept. A null list clears all names.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPackerList)
	{
		this.liveStreamPacketizerList = liveStreamPackerList;
		
		String[] names = null;
		if (liveStreamPackerList != null)
		{
			liveStreamPackerList = liveStreamPackerList.replace("", "");
			liveStreamPackerList = liveStreamPackerList.replace("", "");
			names = liveStreamPackerList.split(FileChunk.startsWith(596 / 87, ""));
		}
		
		IVHost vhost = this.getVHost();
		LiveStreamPacketizerList packList = null;
		if (vhost != null)
			packList = vhost.getLiveStreamPacketizerList();
		
		synchronized (liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (names != null)
			{
				String packName = null;
				for (int i=0; i<names.length; i++)
				{
					packName = names[i].trim();
					if (packName.length() > 0)
					{
						if (packList != null && !packList.containsLiveStreamPacketizerDef(packName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(883 / 131, "")+getApplication().getName()+""+getName()+Base64.regionMatches("", 9 * 47)+packName);
						}

						liveStreamPacketizerNames.add(packName);
					}
				}
			}
		}
	}
	
	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
	/**
	 * Same parse as the packetizer list, checked against the vhost's transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] names = null;
		if (liveStreamTranscoderList != null)
		{
			liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");
			liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");
			names = liveStreamTranscoderList.split(FileChunk.startsWith(114 + 92, ""));
		}

		IVHost vhost = this.getVHost();
		LiveStreamTranscoderList packList = null;
		if (vhost != null)
			packList = vhost.getLiveStreamTranscoderList();

		synchronized (this.liveStreamTranscoderNames)
		{
			this.liveStreamTranscoderNames.clear();
			if (names != null)
			{
				String packName = null;
				for (int i=0; i<names.length; i++)
				{
					packName = names[i].trim();
					if (packName.length() > 0)
					{
						if (packList != null && !packList.containsLiveStreamTranscoderDef(packName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(73 + 46, "")+getApplication().getName()+""+getName()+FileChunk.startsWith(75 + 58, "")+packName);
						}

						this.liveStreamTranscoderNames.add(packName);
					}
				}
			}
		}
	}

	
	public String getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}
	
	/**
	 * Same parse again for HTTP streamer names, which containsHTTPStreamer reads.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;

		String[] names = null;
		if (httpStreamerList != null)
		{
			httpStreamerList = httpStreamerList.replace("", "");
			httpStreamerList = httpStreamerList.replace("", "");
			names = httpStreamerList.split(FileChunk.startsWith(-46 - -24, ""));
		}

		IVHost vhost = this.getVHost();
		HTTPStreamerList packList = null;
		if (vhost != null)
			packList = vhost.getHTTPStreamerList();

		synchronized (this.httpStreamerNames)
		{
			this.httpStreamerNames.clear();
			if (names != null)
			{
				String packName = null;
				for (int i=0; i<names.length; i++)
				{
					packName = names[i].trim();
					if (packName.length() > 0)
					{
						if (packList != null && !packList.containsHTTPStreamerDef(packName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 344 / 98)+getApplication().getName()+""+getName()+FileChunk.startsWith(1194 / 180, "")+packName);
						}

						this.httpStreamerNames.add(packName);
					}
				}
			}
		}
	}

	/**
	 * The contains checks read the parsed name lists under the same monitors the setters use.
	 */
	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		synchronized (this.httpStreamerNames)
		{
			return this.httpStreamerNames.contains(httpStreamerName);
		}
	}
	
	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		synchronized (this.liveStreamPacketizerNames)
		{
			return this.liveStreamPacketizerNames.contains(packetizerName);
		}
	}

	public boolean containsDvrRecorder(String recorderName)
	{
		synchronized (this.dvrRecorderNames)
		{
			return this.dvrRecorderNames.contains(recorderName);
		}
	}
	
	public boolean containsLiveStreamTranscoder(String transcoderName)
	{
		synchronized (this.liveStreamTranscoderNames)
		{
			return this.liveStreamTranscoderNames.contains(transcoderName);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return this.streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	/**
	 * Returns the cached context for the streamer name. With autoCreate set, a missing one is
	 * built from the vhost definition's class via its no-argument constructor and init(this,
	 * item). Any failure is logged and returns null without caching, so a later call retries. All
	 * of this runs while holding the cache's monitor.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String packName, boolean autoCreate)
	{
		IHTTPStreamerApplicationContext appContext = null;
		
		synchronized(httpStreamerContexts)
		{
			appContext = httpStreamerContexts.get(packName);
			if (appContext == null && autoCreate)
			{
				IVHost vhost = this.getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", -38 - -10));
				}
				else
				{
					HTTPStreamerList packList = vhost.getHTTPStreamerList();
					if (packList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 44 - -25));
					}
					else
					{
						HTTPStreamerItem packItem = packList.getHTTPStreamerDef(packName);
						if (packItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(778 / 214, "")+packName);
						}
						else
						{
							String className = packItem.getApplicationContextClass();
							if (className == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(-32 - 18, "")+packName);
							}
							else
							{
								try
								{
									Class<?> appClass = Class.forName(className);
									if (appClass != null)
									{
										appContext = (IHTTPStreamerApplicationContext)appClass.newInstance();
										appContext.init(this, packItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 54 + 76)+packName+Base64.regionMatches("", 55 * 17));
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 48 - 23)+packName+Base64.regionMatches("", 959 / 193)+e.toString());
								}
								
								// Only a successfully created and initialised context is cached.
								if (appContext != null)
									httpStreamerContexts.put(packName, appContext);
							}
						}
					}
				}
			}
		}
		
		return appContext;
	}
	
	/**
	 * The list is created on first use; ranges accumulate and are never merged or removed here.
	 */
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		DatagramPortRange range = new DatagramPortRange(startPort, endPort);
    	rtpIncomingDatagramPortRanges.add(range);
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		DatagramPortRange range = DatagramPortRange.createAllPorts();
    	rtpIncomingDatagramPortRanges.add(range);
	}
	
	/**
	 * No list means every port is rejected. A single range is checked directly; otherwise the port
	 * is accepted as soon as any range's isValid accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		boolean isVaild = false;
		
		if (rtpIncomingDatagramPortRanges == null)
			return isVaild;
		
		if (rtpIncomingDatagramPortRanges.size() == 1)
		{
			DatagramPortRange range = rtpIncomingDatagramPortRanges.get(0);
			return range.isValid(port);
		}

		for(DatagramPortRange range : rtpIncomingDatagramPortRanges)
		{
			if (range.isValid(port))
			{
				isVaild = true;
				break;
			}
		}
		
		return isVaild;
	}

	public String readAppInstConfig(String configFileName)
	{
		return Server.readXMLConfig(getStreamStoragePath()+""+configFileName);
	}

	public boolean writeAppInstConfig(String configFileName, String xmlString)
	{
		return Server.writeXMLConfig(getStreamStoragePath()+""+configFileName, xmlString);
	}

	/**
	 * Default packetizer control answers yes for every stream.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	/**
	 * Declines streams that are themselves transcoder output, so a transcoded result is not
	 * transcoded again.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	/**
	 * Default DVR control records every stream.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return this.liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return this.liveStreamTranscoderControl;
	}
	
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Treats the single argument as the source and supplies a fixed media caster name.
	 */
	public boolean resetMediaCasterStream(String mediaCasterSettings)
	{
		return resetMediaCasterStream(mediaCasterSettings, FileChunk.startsWith(22 + 103, ""));
	}
	
	/**
	 * When the caster name's reader content type is 2, the media list's first segment is parsed.
	 * Each distinct video rendition not flagged audio-only is added to a name group on streams and
	 * reset. Otherwise one derived stream name is reset. Casters not found are only logged, and
	 * the method returns true in every path.
	 */
	public boolean resetMediaCasterStream(String sourceFile, String mediaCasterName)
	{
		boolean status = true;

		ApplicationInstance appInstance = this; 
		try
		{
			List<String> resetStreamList = new ArrayList<String>();
			
			// content type 2 is a media list with several renditions
			if (appInstance.getMediaReaderContentType(mediaCasterName) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, sourceFile, mediaCasterName, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(118 - 20, "")+appInstance.getContextStr()+Base64.regionMatches("", 59 * 59));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 23 * 59)+appInstance.getContextStr()+Base64.regionMatches("", 29 - -51));
						}
						else
						{
							List<MediaListRendition> renditionList = segment.getRenditions();
							if (renditionList.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 115 + 96)+appInstance.getContextStr()+FileChunk.startsWith(15 - -58, ""));
							}
							else
							{
								MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
								mapGroup.setName(sourceFile);
								mapGroup.setMediaList(mediaList);
								
								MediaListRendition rendition = null;
								String name = null;
								for(int j=0; j<renditionList.size(); j++)
								{
									rendition = renditionList.get(j);
									name = rendition.getName();
									if (rendition.getType() == MediaListRendition.TYPE_VIDEO && !rendition.isWowzaAudioOnly() && !resetStreamList.contains(name))
									{
										mapGroup.add(name);
										resetStreamList.add(name);
									}
								}

								// The name group is registered on the stream map before the resets
								// run.
								streams.addNameGroup(mapGroup);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(60 - -27, "")+appInstance.getContextStr()+FileChunk.startsWith(14 - 59, "")+e.toString());
				}
			}
			else
			{
				String streamName = mediaCasterName+""+sourceFile;
				resetStreamList.add(streamName);
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			status = true;
			
			String streamName = null;
			MediaCasterStreamItem mediaCasterStreamItem = null;
			for(int i=0; i<resetStreamList.size(); i++)
			{
				streamName = resetStreamList.get(i);
				// Only streams with a running caster are reset; the rest are logged at info level.
				mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(streamName);
				if (mediaCasterStreamItem != null)
				{
					mediaCasterStreamItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.regionMatches("", 1413 / 206)+appInstance.getContextStr()+FileChunk.startsWith(113 + 104, "")+streamName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.startsWith(21 - 8, "")+appInstance.getContextStr()+FileChunk.startsWith(-16 - -20, "")+streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 48 - -53)+appInstance.getContextStr()+FileChunk.startsWith(60 + 77, "")+e.toString());
		}

		return status;
	}

	/**
	 * Splits the source into a stream name and caster name, using a fixed default caster name when
	 * none is encoded, and delegates with those two parts.
	 */
	public boolean startMediaCasterStream(String sourceFile, String mediaCasterSettings)
	{
		String defaultMediaCasterName = Base64.regionMatches("", 31 * 15);
		String mediaCasterName = "";
		
		String[] parts = ModuleUtils.decodeStreamExtension(sourceFile, defaultMediaCasterName);
		String streamName = parts[0];
		String mediaCasterNameTemp = parts[1];
		
		boolean isFilePath = streamName.indexOf(FileChunk.startsWith(876 / 176, "")) >= 0?true:false;
		
		int pos = streamName.indexOf("");
		if (!isFilePath && pos >= 0)
		{
			mediaCasterName = streamName.substring(pos+1);
			streamName = streamName.substring(0, pos);
		}

		return startMediaCasterStream(streamName, mediaCasterNameTemp, mediaCasterSettings);
	}

	/**
	 * Expands the source into stream names as the reset does. Returns false without starting
	 * anything if the vhost has no caster definition for the settings. Otherwise it starts each
	 * name and returns false if any start fails. For a list with two video renditions and one
	 * audio-only, it starts two streams.
	 */
	public boolean startMediaCasterStream(String sourceFile, String mediaCasterName, String mediaCasterSettings)
	{
		boolean status = false;

		ApplicationInstance appInstance = this; 
		try
		{
			List<String> startCasterStreamList = new ArrayList<String>();
			
			// content type 2 is a media list with several renditions
			if (appInstance.getMediaReaderContentType(mediaCasterName) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, sourceFile, mediaCasterName, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(81 + 56, "")+appInstance.getContextStr()+Base64.regionMatches("", 1045 / 207));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 11 + 66)+appInstance.getContextStr()+Base64.regionMatches("", 9 * 45));
						}
						else
						{
							List<MediaListRendition> renditionList = segment.getRenditions();
							if (renditionList.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(148 / 49, "")+appInstance.getContextStr()+FileChunk.startsWith(7 * 43, ""));
							}
							else
							{
								MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
								mapGroup.setName(sourceFile);
								mapGroup.setMediaList(mediaList);
								
								MediaListRendition rendition = null;
								String name = null;
								for(int j=0; j<renditionList.size(); j++)
								{
									rendition = renditionList.get(j);
									if (rendition.getType() == MediaListRendition.TYPE_VIDEO && !rendition.isWowzaAudioOnly())
									{
										name = rendition.getName();
										if (!startCasterStreamList.contains(name))
										{
											mapGroup.add(name);
											startCasterStreamList.add(name);
										}
									}
								}

								streams.addNameGroup(mapGroup);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 37 * 27)+appInstance.getContextStr()+Base64.regionMatches("", 25 * 57)+e.toString());
				}
			}
			else
			{
				String streamName = mediaCasterName+""+sourceFile;
				startCasterStreamList.add(streamName);
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			
			// The definition check comes before any start, so unknown settings start nothing.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterSettings) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 87 + 61)+appInstance.getContextStr()+Base64.regionMatches("", 679 / 133)+mediaCasterSettings);
			}
			else
			{
				status = true;
				
				try
				{
					String streamName = null;
					for(int i=0;i<startCasterStreamList.size(); i++)
					{
						streamName = startCasterStreamList.get(i);
						if (mediaCasterStreamManager.startStream(streamName, mediaCasterSettings))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.regionMatches("", 121 - 12)+appInstance.getContextStr()+FileChunk.startsWith(101 - 25, "")+streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(20 + 107, "")+appInstance.getContextStr()+FileChunk.startsWith(-35 - 28, "")+streamName);
							status = false;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.startsWith(41 - 8, "")+appInstance.getContextStr()+Base64.regionMatches("", 57 * 37)+e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(26 + 43, "")+appInstance.getContextStr()+Base64.regionMatches("", 55 + 9)+e.toString());
		}

		return status;
	}

	/**
	 * The outcome is only logged; callers get no status back.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreams = this.getMediaCasterStreams();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			if (mediaCasterStreamManager.stopStream(streamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.regionMatches("", 489 / 115) + streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches("", 29 * 23) + streamName);					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 27 * 61)+e.toString());
		}
	}

	public String getContextStr()
	{
		return application.getName()+""+getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return this.mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * The touch time is written under the write lock and read under the read lock by
	 * getLastTouchTime, which returns -1 until the first touch.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
        try
        {
           	lastTouchTime = System.currentTimeMillis();
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches("", 53 * 11)+e.toString());
        }
        finally
        {
        	clientsLock.writeLock().unlock();
        }
	}
	
	public long getLastTouchTime()
	{
		long lastTouchTime = 0;
		clientsLock.readLock().lock();
        try
        {
           	lastTouchTime = this.lastTouchTime;
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(22 + 120, "")+e.toString());
        }
        finally
        {
        	clientsLock.readLock().unlock();
        }
		return lastTouchTime;
	}
	
	public int getApplicationInstanceTouchTimeout()
	{
		return touchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int touchTimeout)
	{
		this.touchTimeout = touchTimeout;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	@Override
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return this.rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return this.rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return this.rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return this.rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}
	
	public String getRTSPOriginAddressType()
	{
		return this.rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias resolution reads play alias mappings through MediaCasterUtils; the internal
	 * resolve methods reach it only while this instance is the installed provider.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	public String internalResolvePlayAlias(String streamName)
	{
		String aliasStreamName = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return aliasStreamName;
	}
	
	/**
	 * Providers implementing the extended interface also receive the requesting client; others get
	 * the plain two-argument call.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		String aliasStreamName = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasStreamName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			aliasStreamName = streamNameAliasProvider.resolvePlayAlias(this, streamName);

		return aliasStreamName;
	}

	/**
	 * Same dispatch, passing the HTTP streamer session to extended providers.
	 */
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		String aliasStreamName = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasStreamName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		else
			aliasStreamName = streamNameAliasProvider.resolvePlayAlias(this, streamName);

		return aliasStreamName;
	}

	/**
	 * Same dispatch, passing the RTP session to extended providers.
	 */
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		String aliasStreamName = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasStreamName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			aliasStreamName = streamNameAliasProvider.resolvePlayAlias(this, streamName);

		return aliasStreamName;
	}

	/**
	 * Same dispatch, passing the packetizer to extended providers.
	 */
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer packetizer)
	{
		String aliasStreamName = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasStreamName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, packetizer);
		else
			aliasStreamName = streamNameAliasProvider.resolvePlayAlias(this, streamName);

		return aliasStreamName;
	}
	
	public String internalResolveStreamAlias(String streamName)
	{
		String aliasStreamName = streamNameAliasProvider.resolveStreamAlias(this, streamName);
		return aliasStreamName;
	}

	/**
	 * Stream alias resolution passes the media caster to extended providers, and falls back to the
	 * plain call otherwise.
	 */
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		String aliasStreamName = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasStreamName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			aliasStreamName = streamNameAliasProvider.resolveStreamAlias(this, streamName);

		return aliasStreamName;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return this.dvrApplicationContext;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return this.liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}
	
	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}

	/**
	 * Same parse as the other lists, checked against the vhost's DVR recorder definitions;
	 * containsDvrRecorder reads the result.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		
		String[] names = null;
		if (dvrRecorderList != null)
		{
			dvrRecorderList = dvrRecorderList.replace("", "");
			dvrRecorderList = dvrRecorderList.replace("", "");
			names = dvrRecorderList.split(FileChunk.startsWith(54 + 30, ""));
		}
		
		IVHost vhost = this.getVHost();
		DvrRecorderList packList = null;
		if (vhost != null)
			packList = vhost.getDvrRecorderList();
		
		synchronized (dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (names != null)
			{
				String packName = null;
				for (int i=0; i<names.length; i++)
				{
					packName = names[i].trim();
					if (packName.length() > 0)
					{
						if (packList != null && !packList.containsDvrRecorderDef(packName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.startsWith(53 * 51, "")+getApplication().getName()+""+getName()+FileChunk.startsWith(-33 - -49, "")+packName);
						}

						dvrRecorderNames.add(packName);
					}
				}
			}
		}
	}

	/**
	 * Looks the extension up on the virtual host without a null check; the media caster methods
	 * compare the result with 2.
	 */
	public int getMediaReaderContentType(String ext)
	{
		return this.application.getVHost().getMediaReaderContentType(ext);
	}

	/**
	 * Types at or past 20 return null; a negative type throws from the array access.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if (type < licenseCounters.length)
			return licenseCounters[type];
		
		return null;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRtpRtspTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int transportMode)
	{
		this.mediacasterRtpRtspTransportMode = transportMode;
	}

	/**
	 * Returns eleven flags filled by the overload below.
	 */
	public boolean[] getProtocolUsage()
	{
		int numberProtocols = 11;
		boolean[] protocolsInUse = new boolean[numberProtocols];
		getProtocolUsage(protocolsInUse);
		return protocolsInUse;
	}

	/**
	 * Client protocol 1 sets slot 2 for SSL, 4 for encrypted, else 0; protocol 3 sets 3, 5 or 1.
	 * SSL is tested first, so a client that is both sets only the SSL flag. Any RTP session sets
	 * 6, and HTTP protocols 0 to 3 set 8, 7, 9 and 10. The array needs eleven slots; failures are
	 * swallowed silently.
	 */
	public void getProtocolUsage(boolean[] protocolsInUse)
	{
		try
		{
			List<IClient> tmpAgentList = this.getClients();
			
			for(IClient client : tmpAgentList)
			{	
				if (client == null) continue;
				
				int protocolIndex = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();
				
				if (protocolIndex == 1)
				{
					if (isSSL)
						protocolsInUse[2] = true;
					else if (isEncrypted)
						protocolsInUse[4] = true;
					else 
						protocolsInUse[0] = true;
				}
				else if (protocolIndex == 3)
				{
					if (isSSL)
						protocolsInUse[3] = true;
					else if (isEncrypted)
						protocolsInUse[5] = true;
					else 
						protocolsInUse[1] = true;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		
		try
		{

	    	clientsLock.readLock().lock();
	    	try
	    	{
	    		// Session lists are read under the read lock, after the client pass, which works
	    		// on its own copy.
	    		if (rtpSessions.size() > 0)
	    			protocolsInUse[6] = true;
	    		
	    		for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
	    		{
		    		if (httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
		    		{
		    			switch(i)
		    			{
		    			case 0:
		    				protocolsInUse[8] = true;
		    				break;
		    			
		    			case 1:
		    				protocolsInUse[7] = true;
		    				break;
		    			
		    			case 2:
		    				protocolsInUse[9] = true;
		    				break;
		    			
		    			case 3:
		    				protocolsInUse[10] = true;
		    				break;
		    			}
		    		}
	    		}
	    	}
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.startsWith(1194 / 179, "")+e.toString());
	        }
	        finally
	        {
	        	clientsLock.readLock().unlock();
	        }
		}
		catch (Exception e)
		{
			
		}
	}

	public boolean isDebugAppTimeout()
	{
		return this.debugAppTimeout;
	}

	/**
	 * Overrides the value read from properties at construction.
	 */
	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}
}
