/*
 * Runs one virtual host: it tracks its clients and lazily created applications, owns per-host
 * thread pools, acceptors and counters, and loads its configuration from files under its home path
 * or from a remote config URL. The constructor builds the per-type counters and tries to load a
 * plugin by reflection. init then loads configuration, starts the watchdog thread, I/O scheduler,
 * pools, idle workers and the UDP, RTP and HTTP streamer contexts, and shutdown stops them again.
 * clientMap and applicationMap share one reentrant read/write lock, applicationLock, which most
 * methods hold briefly and release before calling out. The watchdog drives doWatchdog, and inner
 * classes relay connection and license counter events from applications into host-level counters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost
{
	/**
	 * Maps client id to client. Guarded by applicationLock. Entries are added by getClient(-1,
	 * true) and reparentClient, and removed by removeClient and reparentClient.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
	/**
	 * Raw map of application name to Application. getApplication fills it lazily, and only for
	 * names that applicationExists accepts. removeApplicationInternal is the only place entries
	 * are removed. Reads and writes go through applicationLock.
	 */
	private Map applicationMap = new HashMap();
	private ClientID clientIdCounter = new ClientID(100);
	/**
	 * Starts at 100. getNextNetConnectionId synchronizes on this object before incrementing, so
	 * concurrent callers each receive a distinct id.
	 */
	private NetConnectionID netConnectionIdCounter = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdCounter = new MediaCasterID(100);
	/**
	 * Milliseconds. checkClientTimeout compares it against differences of System.currentTimeMillis
	 * values, so 90000 is 90 seconds without activity.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 524288 bytes is 512 * 1024, that is 512 KiB. The write limit above defaults to 0.
	 */
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	/**
	 * When a core pool size is zero or negative, init creates no pool for this host, and the pool
	 * getters fall back to the Server's shared pools.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;
	
	/**
	 * Created and started in init, halted in shutdown. The thread is a daemon, so it does not keep
	 * the JVM alive on its own.
	 */
	private VHostWatchdog watchdogThread = null;
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2; // default to 2
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();
	
	/**
	 * Maps HostPort to a two-entry map that holds the IoAcceptor and its handler. Every access in
	 * addAcceptor, removeAcceptor and getAcceptors synchronizes on this map, and getAcceptors
	 * hands out a copy.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();

	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();

	/**
	 * Host-wide I/O totals. Each application folds its own figures in during updateIOPerformance,
	 * and once more in removeApplicationInternal, so the figures of removed applications are kept.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per connection type, indexed directly by connectionType. A type outside 0..7
	 * throws ArrayIndexOutOfBoundsException in the getters and updaters.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, each constructed with its own index as its license type and all sharing
	 * licenseValidator. getLicenseCounter returns null for indexes at or beyond this length.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Filled in the same constructor loop as ioPerformanceCounters. The loop is bounded by that
	 * array's length, so the two arrays must stay the same size.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * A value of 0 means no host-level cap. ConnectionValidator enforces the limit only when it is
	 * greater than zero.
	 */
	private int connectionLimit = 0;
	public Map	mp3TagMap = new HashMap();
	/**
	 * Reentrant, which the code depends on. For example, shutdown holds the write lock while
	 * removeApplicationInternal and getApplication take it again on the same thread.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Set by setByteArrayOutputStreamBaseClassPath. It stays null when the class cannot be loaded,
	 * and getOutputStream then returns null.
	 */
	private Class byteArrayOutputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Shared with the Server instance. Ids are taken in getClient and handed back in removeClient.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * addStartupStream synchronizes on this list. getStartupStreams and the start/stop loops use
	 * the list directly.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreamsEnabled = true;
	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	 * Runs before init. It creates the connection helpers and idle-worker holder, takes the
	 * Server's shared client id generator, selects the output stream class, fills the counter
	 * arrays and finally tries the reflective plugin load. Nothing here depends on homePath, which
	 * is only known after init.
	 */
	public VHost(String name)
	{
		this.name = name;
		
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();

		// Loading the stream class happens here rather than in init. If the class is missing, an
		// error is logged and getOutputStream returns null until a later call to
		// setByteArrayOutputStreamBaseClassPath succeeds.
		setByteArrayOutputStreamBaseClassPath(Base64.regionMatches("", 116 - 38));
		
		// One loop fills both per-type arrays, because both have eight slots.
		for(int i=0; i<ioPerformanceCounters.length; i++)
		{
			this.ioPerformanceCounters[i] = new IOPerformanceCounter();
			this.connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Passing i gives each counter a license type equal to its array index. LicenseValidator
		// and LicenseNotifier later use that type to find the matching host counter through
		// getLicenseCounter.
		for(int i=0; i<licenseCounters.length; i++)
		{
			this.licenseCounters[i] = new LicenseCounter(i);
			this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
		}
		
		loadWinMediaPlugin();
	}
	
	/**
	 * Loads a class by name, instantiates it, calls its one-argument method that takes an IVHost
	 * with this host, and then stores both the instance and the Class in properties.
	 * invokeWinMediaMethod reads them back from there. Any exception, including a missing class,
	 * is swallowed, so without the class nothing is stored and the later init, start and stop
	 * calls do nothing.
	 */
	private final void loadWinMediaPlugin()
	{
		try
		{
			Class winmediaClass = Class.forName(Base64.regionMatches("", -4 - -45));
			if (winmediaClass != null)
			{
				Object pluginObject = winmediaClass.newInstance();
				if (pluginObject != null)
				{
					Method initMethod = winmediaClass.getMethod(FileChunk.startsWith(14, ""), IVHost.class);
					if(initMethod != null)
					{
						initMethod.invoke(pluginObject, this);
						// Both entries are stored only after the init method returned without
						// throwing. A failed init therefore leaves no half-registered plugin.
						properties.put(Base64.regionMatches("", 5 * 11), pluginObject);
						properties.put(Base64.regionMatches("", 17 * 41), winmediaClass);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
	}
	
	/**
	 * Fetches the stored Class and instance from properties and calls the named no-argument method
	 * on the instance. If either entry is missing, the method does not exist, or the call throws,
	 * nothing happens and nothing is logged.
	 */
	private final void invokeWinMediaMethod(String methodName)
	{
		try
		{
			Class winmediaClass = (Class)properties.get(Base64.regionMatches("", 78 - 14));
			if (winmediaClass != null)
			{
				Object pluginObject = properties.get(FileChunk.startsWith(4, ""));
				if (pluginObject != null)
				{
					Method initMethod = winmediaClass.getMethod(methodName);
					if(initMethod != null)
					{
						initMethod.invoke(pluginObject);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * initWinMedia, startWinMedia and stopWinMedia each forward a different method name to
	 * invokeWinMediaMethod. Only initWinMedia is called here, at the end of init.
	 */
	public void initWinMedia()
	{
		invokeWinMediaMethod(FileChunk.startsWith(3, ""));
	}
	
	public void startWinMedia()
	{
		invokeWinMediaMethod(FileChunk.startsWith(-61 - -22, ""));
	}
	
	public void stopWinMedia()
	{
		invokeWinMediaMethod(FileChunk.startsWith(693, ""));
	}

	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}
	
	/**
	 * Order matters. homePath is set first because loadConfigFiles and initLogging build their
	 * paths from it. Pool sizes and idle-worker settings are read only after loadConfigFiles, so
	 * any setter calls made while loading configuration take effect. initWinMedia runs last, once
	 * the contexts it may rely on are initialised.
	 */
	@NoMBean
	public void init(String homePath)
	{
		this.homePath = normalizePath(homePath);
		this.loadConfigFiles();
		this.initLogging();
		
		// The argument 500 is passed to the watchdog, which calls back into doWatchdog.
		this.watchdogThread = new VHostWatchdog(this, 500);
        this.watchdogThread.setName(Base64.regionMatches("", 13));
        this.watchdogThread.setDaemon(true);
        this.watchdogThread.start();
		
		// The scheduler is sized by fileIOPoolSize, which defaults to 20.
		this.ioScheduler.init(this.fileIOPoolSize);
		
		// Each pool is created only when its size is positive. Otherwise getTransportThreadPool
		// and getHandlerThreadPool return the Server's pools.
		if (this.coreTransportPoolSize > 0)
		{
			this.transportThreadPool = new ThreadPool(this, Base64.regionMatches("", 253) + this.name);
			this.transportThreadPool.init(this.coreTransportPoolSize);
		}

		if (this.coreHandlerPoolSize > 0)
		{
			this.handlerThreadPool = new ThreadPool(this, FileChunk.startsWith(-66 - -49, "") + this.name);
			this.handlerThreadPool.init(this.coreHandlerPoolSize);
		}
		
		// Worker count, poll frequency and minimum wait must be set before start() so the workers
		// begin with the configured values.
		idleWorkers.setWorkerCount(this.getIdleWorkerCount());
		idleWorkers.setPollFreq(this.getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(this.getIdleMinimumWaitTime());
		idleWorkers.start();
		
		udpTransportManager.init(this);
		rtpContext.init();
		httpStreamerContext.init();

		this.initWinMedia();
	}

	/**
	 * Returns false when the server uses URL-based configuration. Otherwise it compares File
	 * objects, which compare abstract path names rather than canonical paths, so "/srv/app" and
	 * "/srv/./app" count as different.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;
			
		String appPath = Bootstrap.getServerHome(Bootstrap.APPHOME);
		return new File(this.homePath).equals(new File(appPath));
	}

	/**
	 * When the host's home is not the application home, this host gets its own logging: a log
	 * configuration file under homePath takes priority, then a remote configuration URL carrying
	 * the host name as a parameter. With neither present, logging is left unchanged.
	 */
	private final void initLogging()
	{  
		if (isHomePathAppPath())
			return;
		
		String vhostLogPath = this.homePath + File.separatorChar + Base64.regionMatches("", 11 * 55) + File.separatorChar + Base64.regionMatches("", 669 / 196);
		if (new File(vhostLogPath).exists())
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(vhostLogPath), this);
		else if (Bootstrap.getConfigURL() != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.startsWith(11 * 23, "") + URLUtils.encodeValue(this.getName())+ Base64.regionMatches("", 78 - 7) + URLUtils.encodeValue(Base64.regionMatches("", 35 * 3)));
			WMSLoggerFactory.initializeLogging(remoteFullName, this);
		}
	}

	/**
	 * Stops the RTP and HTTP streamer contexts and idle workers, then, under the write lock, kills
	 * every client and removes every application immediately. Afterwards it halts the watchdog and
	 * terminates the pools and scheduler. Setting the pools to null makes the getters return the
	 * Server's pools, while getIOScheduler returns null from then on.
	 */
	public void shutdown()
	{
		List appNameList = new ArrayList();
		
		this.rtpContext.shutdown();
		this.httpStreamerContext.shutdown();
		
		this.idleWorkers.halt();

		this.applicationLock.writeLock().lock();
		try
		{
			// Keys are copied into a list before the loops because killClient and
			// removeApplicationInternal remove entries from the maps being iterated. Iterating the
			// maps directly would throw ConcurrentModificationException.
			appNameList.addAll(this.clientMap.keySet());
			for (Integer clientId : (List<Integer>)appNameList)
				killClient(clientId);
			appNameList.clear();

			for (String appName : (Set<String>)this.applicationMap.keySet())
				appNameList.add(new String(appName));

			for (String appName : (List<String>)appNameList)
			{
				IApplication app = this.getApplication(appName);
				// The logging context is cleared before and after each removal so one
				// application's context does not carry over to the next.
				VHostUtils.clearLoggingContext();
				// Removal is immediate here, passing true, whereas shutdownApplication and
				// removeIdleApplications pass false.
				if(app != null)
					this.removeApplicationInternal(app, true);
				VHostUtils.clearLoggingContext();
			}
			appNameList.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(13, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}

		
		this.watchdogThread.halt();
		
		if (this.transportThreadPool != null)
		{
			this.transportThreadPool.terminate();
			this.transportThreadPool = null;
		}

		if (this.handlerThreadPool != null)
		{
			this.handlerThreadPool.terminate();
			this.handlerThreadPool = null;
		}
		
		if (this.ioScheduler != null)
			this.ioScheduler.terminate();
		this.ioScheduler = null;
	
	}
	
	/**
	 * Shuts down each instance of the named application, then removes the application
	 * non-immediately. An unknown name does nothing. The whole sequence runs under the write lock,
	 * so no other thread can look up or create the application while it is being torn down.
	 */
	public void shutdownApplication(String appName)
	{
		this.applicationLock.writeLock().lock();
		try
		{
			Application app = (Application)this.applicationMap.get(appName);
			if(app != null)
			{
				for(String appInstanceName: app.getAppInstanceNames())
					app.shutdownAppInstance(appInstanceName);
				removeApplicationInternal(app, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(127 + 26, "") + e.toString());
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
	}

    /**
     * Passing null as the instance name makes the two-argument form substitute its default
     * instance name.
     */
    public boolean startApplicationInstance(String appName) {
        return startApplicationInstance(appName, null);
    }
    
    /**
     * Null names are replaced with defaults. Returns true only when getApplication finds or
     * creates the application and getAppInstance returns an instance. Holding the write lock keeps
     * the lookup and any creation inside getApplication in one critical section, because the lock
     * is reentrant.
     */
    public boolean startApplicationInstance(String appName, String appInstanceName)
    {    	
        boolean started = false;
        
        this.applicationLock.writeLock().lock();
		try
		{
			if(appName == null)
				appName = Base64.regionMatches("", 19 * 43);
			if(appInstanceName == null)
				appInstanceName = FileChunk.startsWith(4, "");
			
	        IApplication app = this.getApplication(appName);
	
	        if(app != null && app.getAppInstance(appInstanceName) != null)
	            started = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 2 - -47) + e.toString());
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
		
        return started;
    }
	
	
	public boolean touchApplicationInstance(String appName) {
		return touchApplicationInstance(appName, null);
    }

    /**
     * Works like startApplicationInstance, but also calls touch() on the instance it finds. The
     * result is true only if that touch was reached.
     */
    public boolean touchApplicationInstance(String appName, String appInstanceName)
    {
        boolean touched = false;
        
        this.applicationLock.writeLock().lock();
		try
		{
			if(appName == null)
				appName = FileChunk.startsWith(934 / 143, "");
			if(appInstanceName == null)
				appInstanceName = Base64.regionMatches("", 49);
			
	        IApplication app = this.getApplication(appName);
	
	        if(app != null)
	        {
	            IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
	            if(appInstance != null)
	            {
	                appInstance.touch();
	                touched = true;
	            }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(75, "")+ e.toString());
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
		
        return touched;
    }	


	/**
	 * Collects application names from the entries of the applications folder under homePath, then
	 * appends the names reported by the remote configuration URL when one is set. Both sources are
	 * added without a duplicate check, so a name present in both appears twice.
	 */
	public List getApplicationFolderNames()
	{
		List appNameList = new ArrayList();
		
		String apps = this.getHomePath() + FileChunk.startsWith(44, "");
		File appsDir = new File(apps);
		if(appsDir.exists())
		{
			File [] dirs = appsDir.listFiles();
			for(int i=0; i<dirs.length; i++)
			{
				File dir = dirs[i];
				
				if(dir.getName().startsWith("")
						|| !dir.exists()
						|| !dir.isDirectory())
					continue;

				appNameList.add(dir.getName());				
			}
		}

		if (Bootstrap.getConfigURL() != null)
			appNameList.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.regionMatches("", 29 * 31) + URLUtils.encodeValue(this.getName())+ Base64.regionMatches("", -53 - -45) + URLUtils.encodeValue(FileChunk.startsWith(33 * 43, "")))));

		return appNameList;
	}
	

	/**
	 * Lists only applications currently loaded in applicationMap, copied under the read lock. This
	 * differs from getApplicationFolderNames, which lists what could be loaded.
	 */
	public List getApplicationNames()
	{
		List appNameList = new ArrayList();
		
		this.applicationLock.readLock().lock();
		try
		{
			appNameList.addAll(this.applicationMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(49 + 15, "") + e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}
		
		return appNameList;
	}

	/**
	 * First folds the application's I/O figures into the host-wide counter so the totals survive
	 * removal, then shuts the application down before taking the lock. The map entry is removed
	 * under the write lock. Listeners are notified last, after this method's own hold on the lock
	 * is released, although a caller may still hold the lock.
	 */
	private final void removeApplicationInternal(IApplication app, boolean immediate)
	{
		Application copyApp = (Application)app;
		copyApp.addIOPerformance(ioPerformanceCounter);

		app.shutdown(immediate);
		
		this.applicationLock.writeLock().lock();
		try
		{
			String appName = app.getName();
			this.applicationMap.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 321 / 54) + e.toString());			
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}

		notifyApplicationDestroy(app);
	}
	
	private final String normalizePath(String path)
	{
		return path;
	}
	
	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}

	/**
	 * Each configuration kind follows the same three-way rule: a file under homePath is loaded
	 * through a file URL if it exists; otherwise, if Bootstrap has a config URL, it is loaded
	 * remotely with the host name and kind appended as parameters; otherwise an error naming the
	 * local path is logged. Stream types, readers and writers come first.
	 */
	private final void loadConfigFiles()
	{
		String vhostXMLUrl = Bootstrap.getConfigURL();
		String path;

		// stream types 
		path = this.homePath + File.separatorChar + FileChunk.startsWith(25 - 27, "") + File.separatorChar + Base64.regionMatches("", 23);
		// Stream types are loaded into this.streamTypes. Later blocks pass this host instead, or
		// the RTP context, depending on what each loader fills.
		if (new File(path).exists())
			StreamUtils.loadConfigFile(this.streamTypes, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, FileChunk.startsWith(40 - -45, "")+ URLUtils.encodeValue(this.getName())+ Base64.regionMatches("", 38 + 8)+ URLUtils.encodeValue(Base64.regionMatches("", -2 - 42)));
			StreamUtils.loadConfigFile(this.streamTypes, remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(966 / 196, "") + path);
		}

		// media readers
		path = this.homePath + File.separatorChar + FileChunk.startsWith(23 * 59, "") + File.separatorChar + FileChunk.startsWith(766 / 181, "");
		if (new File(path).exists())
			MediaReaderUtils.loadConfigFile(this.mediaReaders, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, FileChunk.startsWith(-63 - 17, "")+ URLUtils.encodeValue(this.getName())+ FileChunk.startsWith(71 - 42, "")+ URLUtils.encodeValue(Base64.regionMatches("", 53 * 27)));
			MediaReaderUtils.loadConfigFile(this.mediaReaders, remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(807 / 156, "") + path);
		}

		// media writers
		path = this.homePath + File.separatorChar + FileChunk.startsWith(809 / 209, "") + File.separatorChar + FileChunk.startsWith(10 - -31, "");
		if (new File(path).exists())
			MediaWriterUtils.loadConfigFile(this.mediaWriters, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, FileChunk.startsWith(56 - 61, "")+ URLUtils.encodeValue(this.getName())+ Base64.regionMatches("", 41 * 55)+ URLUtils.encodeValue(FileChunk.startsWith(89 + 95, "")));
			MediaWriterUtils.loadConfigFile(this.mediaWriters, remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(-30 + 83, "") + path);
		}

		// mp3 Tags
		path = this.homePath + File.separatorChar + FileChunk.startsWith(82 + 62, "") + File.separatorChar + FileChunk.startsWith(16 - 37, "");
		// MP3 tag mappings go straight into the public mp3TagMap field.
		if (new File(path).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, Base64.regionMatches("", 8 - 25)+ URLUtils.encodeValue(this.getName())+ FileChunk.startsWith(430 / 96, "")+ URLUtils.encodeValue(Base64.regionMatches("", 47 * 41)));
			VHostUtils.loadMP3TagMap(mp3TagMap, remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 26 + 109) + path);
		}

		// httpstreamer
		path = this.homePath + File.separatorChar + FileChunk.startsWith(429 / 130, "") + File.separatorChar + FileChunk.startsWith(-59 - 6, "");
		if (new File(path).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, Base64.regionMatches("", 49 * 3)+ URLUtils.encodeValue(this.getName())+ Base64.regionMatches("", 668 / 137)+ URLUtils.encodeValue(FileChunk.startsWith(59 - 58, "")));
			HTTPStreamerUtils.loadConfigFile(this, remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(5 * 23, "") + path);
		}

		// live stream packetizer
		path = this.homePath + File.separatorChar + Base64.regionMatches("", 105 - 97) + File.separatorChar + Base64.regionMatches("", 622 / 194);
		if (new File(path).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, Base64.regionMatches("", 6)+ URLUtils.encodeValue(this.getName())+ Base64.regionMatches("", 54)+ URLUtils.encodeValue(Base64.regionMatches("", 5 * 61)));
			LiveStreamPacketizerUtils.loadConfigFile(this, remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(906 / 196, "") + path);
		}

		// live stream transcoder
		path = this.homePath + File.separatorChar + FileChunk.startsWith(59 * 35, "") + File.separatorChar + Base64.regionMatches("", 43 * 27);
		// Unlike the other blocks, transcoder and DVR configuration have no final else, so a
		// missing local file with no config URL is skipped silently.
		if (new File(path).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, Base64.regionMatches("", 39 * 55)+ URLUtils.encodeValue(this.getName())+ FileChunk.startsWith(-37 - -53, "")+ URLUtils.encodeValue(FileChunk.startsWith(11 * 43, "")));
			LiveStreamTranscoderUtils.loadConfigFile(this, remoteFullName);
		}

		// dvr configuration
		path = this.homePath + File.separatorChar + FileChunk.startsWith(432 / 135, "") + File.separatorChar + FileChunk.startsWith(884 / 223, "");
		if (new File(path).exists())
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, FileChunk.startsWith(29 * 59, "")+ URLUtils.encodeValue(this.getName())+ Base64.regionMatches("", 36 + 94)+ URLUtils.encodeValue(FileChunk.startsWith(413 / 121, "")));
			DvrUtils.loadConfigFile(this, remoteFullName);
		}

		// vhost configuration 
		path = this.homePath + File.separatorChar + FileChunk.startsWith(27 - -22, "") + File.separatorChar + FileChunk.startsWith(51 - -11, "");
		// Host settings such as timeouts and pool sizes have setters on this class. Values set
		// while this file loads are read by the steps of init that follow loadConfigFiles.
		if (new File(path).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, FileChunk.startsWith(99 + 18, "")+ URLUtils.encodeValue(this.getName())+ Base64.regionMatches("", 948 / 147)+ URLUtils.encodeValue(Base64.regionMatches("", 15 * 19)));
			VHostUtils.loadConfigFile(this, remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(1092 / 250, "") + path);
		}
		
		// mediacaster configuration
		path = this.homePath + File.separatorChar + Base64.regionMatches("", 1 - -44) + File.separatorChar + Base64.regionMatches("", 600 / 187);
		if (new File(path).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, Base64.regionMatches("", 986 / 209)+ URLUtils.encodeValue(this.getName())+ FileChunk.startsWith(985 / 220, "")+ URLUtils.encodeValue(FileChunk.startsWith(152 / 48, "")));
			MediaCasterUtils.loadConfigFile(this, remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(122 - 18, "") + path);
		}
		
		// RTP configuration
		path = this.homePath + File.separatorChar + Base64.regionMatches("", 904 / 189) + File.separatorChar + FileChunk.startsWith(39 * 13, "");
		// RTP settings are loaded into the RTP context. rtpContext.init() runs later, in init.
		if (new File(path).exists())
			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, Base64.regionMatches("", -58 - -43)+ URLUtils.encodeValue(this.getName())+ Base64.regionMatches("", -33 - 5)+ URLUtils.encodeValue(FileChunk.startsWith(15 * 17, "")));
			RTPUtils.loadConfigFile(this.getRTPContext(), remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 49 * 31) + path);
		}

		// authentication configuration 
		path = this.homePath + File.separatorChar + Base64.regionMatches("", 51 * 27) + File.separatorChar + FileChunk.startsWith(30 - -1, "");
		if (new File(path).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, Base64.regionMatches("", 104 - 34)+ URLUtils.encodeValue(this.getName())+ FileChunk.startsWith(104 + 46, "")+ URLUtils.encodeValue(FileChunk.startsWith(77 + 65, "")));
			AuthenticationUtils.loadConfigFile(this, remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(-40 - -6, "") + path);
		}
		
		// startup streams configuration
		path = this.homePath + File.separatorChar + FileChunk.startsWith(-16 - 30, "") + File.separatorChar + FileChunk.startsWith(907 / 147, "");
		// Startup stream definitions are appended to startupStreams here. startStartupStreams acts
		// on them later.
		if (new File(path).exists())
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(path));
		else if (vhostXMLUrl != null)
		{
			String remoteFullName = URLUtils.appendParamsToUrl(vhostXMLUrl, FileChunk.startsWith(-62 + 119, "")+ URLUtils.encodeValue(this.getName())+ FileChunk.startsWith(379 / 74, "")+ URLUtils.encodeValue(FileChunk.startsWith(27 * 17, "")));
			VHostUtils.loadStartupStreams(this, remoteFullName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(51 * 49, "") + path);
		}

		// Runs after every loader, so any adapter registered through putHTTPStreamerAdapter while
		// loading gets init() called.
		this.initHTTPStreamerAdapters();
	}


	@NoMBean
	public StreamList getStreamTypes()
	{
		return this.streamTypes;
	}

	public int getClientTimeout()
	{
		return this.clientTimeout;
	}

	public int getNextNetConnectionId()
	{
		synchronized(this.netConnectionIdCounter)
		{
			return this.netConnectionIdCounter.incNetConnectionID();
		}
	}
	
	public int getNextMediaCasterId()
	{
		synchronized(this.mediaCasterIdCounter)
		{
			return this.mediaCasterIdCounter.incMediaCasterID();
		}
	}
	
	/**
	 * A clientId of -1 with alloc true takes a fresh id from the shared generator and registers a
	 * new Client under the write lock. A clientId of -1 with alloc false returns null. Any other
	 * id is a read-locked lookup that returns null if the id is absent. If the Client constructor
	 * throws, the error is logged and null is returned.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean alloc)
	{
		IClient client = null;
		
		if (clientId == -1)
		{
			if (alloc)
			{
				clientId = this.clientIdGenerator.getNextId();
				this.applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, clientId);
					this.clientMap.put(new Integer(clientId), client);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 13 * 29) + e.toString());				
				}
				finally
				{
					this.applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			this.applicationLock.readLock().lock();
			client = this.clientMap.get(new Integer(clientId));
			this.applicationLock.readLock().unlock();
		}

		return client;
	}
	
	/**
	 * Moves a client from its current host's map to this host's map. The source host's lock is
	 * released before this host's lock is taken, so the two locks are never held together. Between
	 * the two steps the client is in neither map. The source must be a VHost, or the cast throws
	 * ClassCastException.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		IVHost srcVHost = client.getVHost();
		
		// remove the client from the src vhost
		VHost vhost = (VHost)srcVHost;
		vhost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try
		{
			vhost.clientMap.remove(new Integer(clientId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 1164 / 176) + e.toString());				
		}
		finally
		{
			vhost.applicationLock.writeLock().unlock();
		}
		
		// add the client to the new vhost
		this.applicationLock.writeLock().lock();
		try
		{
			// The client is told about its new host before it becomes visible in this host's map.
			client.reparentClient(this);
			this.clientMap.put(new Integer(clientId), client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 17 * 15) + e.toString());				
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}
	}	
	
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}
	
	/**
	 * Snapshots application names under the read lock, then runs each application's own watchdog
	 * outside the lock. The instance-count check and the removal happen together under the write
	 * lock, so no other thread using the lock can create an instance between the check and the
	 * remove.
	 */
	private final void removeIdleApplications()
	{
		this.applicationLock.readLock().lock();
		List appNameList = new ArrayList(applicationMap.keySet());
		this.applicationLock.readLock().unlock();

		for (Iterator it = appNameList.iterator(); it.hasNext();)
		{
			final String appName = (String)it.next();
			Application app = (Application)this.getApplication(appName);
			if(app != null)
			{
				VHostUtils.clearLoggingContext();
				app.doWatchdog();
				WMSReadWriteLock lock = this.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					if (app.getInstanceCount() == 0)
						this.removeApplicationInternal((IApplication)app, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(41 * 17, "") + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}

				VHostUtils.clearLoggingContext();
			}
		}
		appNameList.clear();
	}

	/**
	 * Each housekeeping step has its own try block, so one step throwing does not skip the later
	 * ones. The order is client timeouts, idle application removal, I/O statistics, UDP transport
	 * idle work, then the RTP and HTTP streamer watchdogs.
	 */
	@NoMBean
	public void doWatchdog()
	{
        int debugLoop = 0;

		try
		{
	    	if (debugLoop != 0)
	    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(27 * 27, ""));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 41 * 17) + e.toString());
		}
		try
		{
	    	if (debugLoop != 0)
	    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(-43 - -2, ""));
			removeIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 2 + 106) + e.toString());
		}	
		
		try
		{
	    	if (debugLoop != 0)
	    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 64 + 88));
	        updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(35 - 4, "") + e.toString());
		}	
		
		try
		{
	        getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(475 / 105, "") + e.toString());
		}	
		
		try
		{
			getRTPContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", -10 - 21) + e.toString());
		}
		
		try
		{
	        getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(13 - 1, "") + e.toString());
		}	
	}

	
	/**
	 * The application list is copied under the read lock and the lock is released before
	 * updateIOPerformance runs on each application, so slow updates do not block lock writers.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
        int debugLoop = 0;

		this.applicationLock.readLock().lock();
		List tmpApplications = new ArrayList(applicationMap.values());
		this.applicationLock.readLock().unlock();

		if (debugLoop != 0)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 1256 / 180) + tmpApplications.size());
		for (Iterator<Application> it = tmpApplications.iterator(); it.hasNext();)
		{
			Application app = it.next();
			if (debugLoop != 0)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(47 * 7, "") + app.getName());
			app.updateIOPerformance();
		}
	}

	/**
	 * Works in two passes. The first collects expired client ids, fetching each client under a
	 * brief read lock. The second logs and kills them outside any lock, because killClient takes
	 * the write lock itself. A client removed between the passes is looked up as null, and setting
	 * its thread context is skipped.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		long now = System.currentTimeMillis();
		List cids = null;
		List tmpCIDs = new ArrayList();

		this.applicationLock.readLock().lock();
		tmpCIDs.addAll(this.clientMap.keySet());
		this.applicationLock.readLock().unlock();

		for (Iterator<Integer> it = tmpCIDs.iterator(); it.hasNext();)
		{
			Integer key = it.next();
			
			// get out of the critical section as quickly as possible
			this.applicationLock.readLock().lock();
			IClient client = this.clientMap.get(key);
			this.applicationLock.readLock().unlock();
			if (client == null)
				continue;
			
			long touch = ((Client)client).getTouch();

			// A client expires only if it is not waiting on I/O, has a nonzero touch time, and is
			// idle for strictly longer than clientTimeout. With a timeout of 90000, a touch at
			// 1000 and now at 91000, the gap is 90000 and the client is kept. At now = 91001 it
			// expires.
			if (!((Client)client).isWaitingForIO() && (touch > 0 && (now - touch) > clientTimeout))
			{
				if (cids == null)
					cids = new ArrayList();
				cids.add(key);
			}
			else
			{
				// A touch time of 0 means the client has never been touched. Stamping it now makes
				// the timeout count from this watchdog pass instead of leaving the client
				// unexpirable.
				if(touch == 0)
				{
					((Client)client).touch();
				}
			}
		}

		if (cids != null)
		{
			for (Iterator it = cids.iterator(); it.hasNext();)
			{
				Integer key = (Integer)it.next();
				int cid = key.intValue();
				
				this.applicationLock.readLock().lock();
				Client client = (Client)this.clientMap.get(key);
				this.applicationLock.readLock().unlock();
				
				try
				{
					// Setting the client's thread context before logging lets the log line and
					// killClient run in that client's context. Failures are ignored because the
					// kill must go ahead anyway.
					if (client != null)
						client.setThreadContext();
				}
				catch (Exception e)
				{
				}
				WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.startsWith(-3 - 27, "") + cid + Base64.regionMatches("", 41 * 45), FileChunk.startsWith(102 - 71, ""), "", 401, client.getClientId() + "");
				killClient(cid);
				try
				{
					// Clears per-thread state left by the killed client, but only when the
					// watchdog runs on a VHostWorkerThread.
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread) Thread.currentThread()).clear();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Scans the host's sessions for one whose stored RtmpSessionInfo carries the given RTSP
	 * session id, and closes the first match only. Sessions without that attribute or without an
	 * RTSP id are skipped. Unlike killClient, it neither calls removeSession nor removes a client.
	 */
	public void killRTSPSession(String sessionId)
	{
		try
		{
			@SuppressWarnings("unchecked")
			List sessionList = (List)this.sessionMap.getSessions();

			IoSession foundSession = null;
			for (Iterator<IoSession> it = sessionList.iterator(); it.hasNext();)
			{
				IoSession mSess = it.next();

				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) mSess.getAttribute(Base64.regionMatches("", 1168 / 208));
				if (sessionInfo == null)
					continue;
				String rtspSessionId = sessionInfo.getRTSPSessionId();
				if (rtspSessionId == null)
					continue;
				
				if (rtspSessionId.equals(sessionId))
				{
					foundSession = mSess;
					break;
				}
			}

			
	        WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(19 * 59, "") + sessionId);
			if (foundSession != null)
			{
				foundSession.close();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(21 + 124, "") + e.toString());
		}

	}
	
	/**
	 * First collects every session whose stored info names this client id, then closes and
	 * unregisters them in a second loop, so removeSession is never called while the session list
	 * is being iterated. Each close, each removal and the final removeClient sit in separate try
	 * blocks, so one failure does not stop the rest. removeClient runs even when no session
	 * matched.
	 */
	public void killClient(int clientId)
	{
		Iterator it = this.sessionMap.getSessions().iterator();

		List foundSessions = new ArrayList();
		while (it.hasNext())
		{
			IoSession mSess = (IoSession)it.next();

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)mSess.getAttribute(FileChunk.startsWith(-52 - 37, ""));
            if (sessionInfo == null)
                continue;

            if (sessionInfo.getClientId() == clientId)
            {
                foundSessions.add(mSess);
            }
		}
		
		for (Iterator iterator = foundSessions.iterator(); iterator.hasNext();)
		{
			IoSession mSess = (IoSession)iterator.next();
            WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.startsWith(3 + 116, "") + clientId + "");
			try { mSess.close(); } catch (Exception ce) {}
			try { this.removeSession(mSess); } catch (Exception ce) {}
		}
        WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.startsWith(-30 - 45, "") + clientId + "" + foundSessions.size() + "");
		try { this.removeClient(clientId); } catch (Exception ce) {}
		
	}
	
	/**
	 * The map entry is removed under the write lock. The id is handed back to the generator
	 * whether or not a client was found. shutdownClientInternal runs after the lock is released,
	 * so client teardown never holds applicationLock.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		this.applicationLock.writeLock().lock();
		try
		{
			client = this.clientMap.remove(new Integer(clientId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 62) + e.toString());				
		}
		finally
		{
			this.applicationLock.writeLock().unlock();
		}

		// Add it back to the available list
		this.clientIdGenerator.releaseId(clientId);
		
		if(client != null)
			((Client)client).shutdownClientInternal();
	}
	
	public int getClientCount()
	{
		int clientCount = 0;
		
		this.applicationLock.readLock().lock();
		clientCount = this.clientMap.size();
		this.applicationLock.readLock().unlock();

		return clientCount;
	}

	/**
	 * An empty name returns false and a null name throws NullPointerException. Only the map is
	 * checked, so unlike getApplication this never creates an application.
	 */
	public boolean isApplicationLoaded(String appName)
	{
		
		if (appName.length() == 0)
			return false;
		boolean bFound = false;

		this.applicationLock.readLock().lock();
		try
		{
			bFound = this.applicationMap.containsKey(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(15 * 39, "") + e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}

		return bFound;
	}
	
	/**
	 * Looks up the application under the read lock first. If it is absent, the write lock is taken
	 * and the map is checked again, since a read lock cannot be upgraded and another thread may
	 * have created the application in between. A new Application is created only if
	 * applicationExists is true. It gets a connection listener, one license listener per license
	 * type, and a create notification sent while the write lock is still held.
	 */
	@NoMBean
	public IApplication getApplication(String appName)
	{
		IApplication app = null;
		
		if (appName.length() == 0)
			return null;

		this.applicationLock.readLock().lock();
		try
		{
			app = (IApplication)this.applicationMap.get(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 692 / 150));
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}
		
		// We don't exist, need to explicit lock
		if (app == null)
		{
			this.applicationLock.writeLock().lock();
			try
			{
				// make sure no one got it
		  		app = (IApplication)this.applicationMap.get(appName);
		  		if (app == null)
		  		{
		  			if (this.applicationExists(appName))
		  			{
		  				app = new Application(appName, this);
		  	  			this.applicationMap.put(appName, app);
		  	  			
		  	  			WMSLoggerFactory.initContextLogging(app);

		  	  			// Apply global application connection notifier
		  				ConnectionNotifier notifier = new ConnectionNotifier(this);
		  	  			app.getConnectionCounter().addConnectionListener(notifier);

		  	  			// Apply global application license notifier
		  	  			for(int i=0; i<licenseCounters.length; i++)
		  	  			{
			  				LicenseNotifier licenseNotifier = new LicenseNotifier(this);
			  	  			((Application)app).getLicenseCounter(i).addLicenseListener(licenseNotifier);
		  	  			}

		  	  			
            			notifyApplicationCreate(app);
		  			}
		  		}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 41 - 16));
			}
			finally
			{
				this.applicationLock.writeLock().unlock();
			}
		}
		return app;
	}

	/**
	 * Treats a name as existing when a directory of that name sits under homePath. Otherwise it
	 * asks the remote configuration URL, when one is set, passing the host name and application
	 * name as parameters.
	 */
	public boolean applicationExists(String appName)
	{
		String appPath = this.getHomePath() + Base64.regionMatches("", 12 - -57) + appName;
		File appDir = new File(appPath);
		boolean appDirExists = appDir.exists() && appDir.isDirectory();
			
		if (!appDirExists && Bootstrap.getConfigURL() != null)
			appDirExists =  VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.regionMatches("", 63 * 61) + URLUtils.encodeValue(this.getName())+ FileChunk.startsWith(46 + 29, "") + URLUtils.encodeValue(Base64.regionMatches("", 1051 / 238))+ Base64.regionMatches("", 559 / 85) + URLUtils.encodeValue(appName)));
		
		return appDirExists;		
	}
	
	public String getHomePath()
	{
		return this.homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public int getCoreTransportPoolSize()
	{
		return this.coreTransportPoolSize;
	}
	
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}
	
	public int getCoreHandlerPoolSize()
	{
		return this.coreHandlerPoolSize;
	}
	
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}
	
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}
	
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return this.hostPortsList;
	}

	/**
	 * Same as getHandlerThreadPool, so it also falls back to the Server's handler pool when this
	 * host has none.
	 */
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}
	
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return this.transportThreadPool == null?Server.getInstance().getTransportThreadPool():this.transportThreadPool;
	}
	
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return this.handlerThreadPool == null?Server.getInstance().getHandlerThreadPool():this.handlerThreadPool;
	}

	public String getName()
	{
		return this.name;
	}
	
	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return this.adminInterfaceHostPort;
	}
	
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}
	
	/**
	 * Stores the acceptor and handler under two fixed keys and replaces any previous entry for the
	 * same HostPort. Listeners are notified while the acceptors monitor is still held.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandlerAdapter)
	{
		synchronized(this.acceptors)
		{
			Map bindings = new HashMap();
			bindings.put(FileChunk.startsWith(43 + 108, ""), acceptor);
			bindings.put(FileChunk.startsWith(15 * 13, ""), ioHandlerAdapter);
			this.acceptors.put(hostPort, bindings);
			notifyAcceptorCreate(hostPort, bindings);
		}
	}

	/**
	 * If the HostPort was not registered, remove returns null and listeners receive null bindings.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(this.acceptors)
		{
			Object obj = this.acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, (Map)obj);
		}
	}
	
	/**
	 * Returns a copy, so callers such as unbindAllHostPorts can iterate without holding the
	 * monitor and without seeing later changes.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		synchronized(this.acceptors)
		{
			return new HashMap(this.acceptors);
		}
	}
	
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify idleWorker)
	{
		this.idleWorkers.addIdleWorkerListener(idleWorker);
	}
	
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify idleWorker)
	{
		this.idleWorkers.removeIdleWorkerListener(idleWorker);
	}
	
	@NoMBean
	public void addSession(Object session)
	{
		this.sessionMap.addSession(session);
	}
	
	@NoMBean
	public void notifySessionOpen(Object session, int type, IClient client)
	{
		this.sessionMap.notifySessionOpen(session, type, client);
	}
	
	@NoMBean
	public void removeSession(Object session)
	{
		this.sessionMap.removeSession(session);
	}
	
	@NoMBean
	public List getSessions()
	{
		return this.sessionMap.getSessions();
	}
	
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}


	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return this.netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return this.mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection nc)
	{
		this.netConnectionConnection = nc;
	}

	public int getNetConnectionProcessorCount()
	{
		return this.netConnectionProcessorCount;
	}
	
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(this.applicationListeners)
		{
			this.applicationListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are copied under the set's monitor and called outside it. A listener can then add
	 * or remove listeners without a ConcurrentModificationException, and a slow listener does not
	 * block registration. Application destroy and the acceptor notifications below use the same
	 * pattern.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		ArrayList<IApplicationNotify> listeners = null;
		synchronized(this.applicationListeners)
		{
			listeners = new ArrayList<IApplicationNotify>(this.applicationListeners);
		}
		for (Iterator<IApplicationNotify> it = listeners.iterator(); it.hasNext();)
		{
			IApplicationNotify listener = it.next();
			listener.onApplicationCreate(app);
		}
	}
	
	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		ArrayList<IApplicationNotify> listeners = null;
		synchronized(this.applicationListeners)
		{
			listeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		for (Iterator<IApplicationNotify> it = listeners.iterator(); it.hasNext();)
		{
			IApplicationNotify listener = it.next();
			listener.onApplicationDestroy(app);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(this.acceptorListeners)
		{
			this.acceptorListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(this.acceptorListeners)
		{
			this.acceptorListeners.remove(listener);
		}
	}
	
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map bindings)
	{
		ArrayList<IAcceptorNotify> listeners = null;
		synchronized(this.acceptorListeners)
		{
			listeners = new ArrayList<IAcceptorNotify>(this.acceptorListeners);
		}
		for (Iterator<IAcceptorNotify> it = listeners.iterator(); it.hasNext();)
		{
			IAcceptorNotify listener = it.next();
			listener.onAcceptorCreate(hostPort, bindings);
		}
	}
	
	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map bindings)
	{
		ArrayList<IAcceptorNotify> listeners = null;
		synchronized(this.acceptorListeners)
		{
			listeners = new ArrayList<IAcceptorNotify>(this.acceptorListeners);
		}
		for (Iterator<IAcceptorNotify> it = listeners.iterator(); it.hasNext();)
		{
			IAcceptorNotify listener = it.next();
			listener.onAcceptorDestroy(hostPort, bindings);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return this.ioScheduler;
	}
	
	/**
	 * Adds each loaded application's figures into the host-wide counter and returns that same
	 * counter object. The application list is snapshotted under the read lock, and the additions
	 * run after the lock is released.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List appList = null;
		
		this.applicationLock.readLock().lock();
		try
		{
			appList = new ArrayList(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 9) + e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}		
				
		if (appList != null)
		{
			for (Iterator it = appList.iterator(); it.hasNext();)
			{
				Application app = (Application)it.next();
				app.addIOPerformance(this.ioPerformanceCounter);
			}
		}
		
		return this.ioPerformanceCounter;
	}

	/**
	 * Per-connection-type version of the method above. connectionType indexes an eight-slot array,
	 * so only 0 to 7 are valid.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		List appList = null;
		
		this.applicationLock.readLock().lock();
		try
		{
			appList = new ArrayList(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(2 - -30, "") + e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}		
				
		if (appList != null)
		{
			for (Iterator<Application> it = appList.iterator(); it.hasNext();)
			{
				Application app = it.next();
				app.addIOPerformance(connectionType, this.ioPerformanceCounters[connectionType]);
			}
		}
		
		return this.ioPerformanceCounters[connectionType];
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return this.ioPerformanceCounters[connectionType];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return this.connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	public String getDateStarted()
	{
		return this.elapsedTimer.getDateString();
	}
	
	public double getTimeRunningSeconds()
	{
		return this.elapsedTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return this.elapsedTimer.getTimeString();
	}
	
	public int getConnectionLimit()
	{
		return this.connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	
	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return this.mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return this.mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return this.mp3TagMap;
	}
	
	@NoMBean
	public void updateLoggingDuration()
	{
		// Converts elapsed milliseconds to seconds for the global log value; for example, 12500 ms
		// becomes 12.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(55 * 59, ""), new Double(this.elapsedTimer.getTime() / 1000.0));
	}

	public int getApplicationTimeout()
	{
		return this.applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}
	
	public int getPingTimeout()
	{
		return this.pingTimeout;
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

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return this.applicationLock;
	}

	
	public boolean isRemoveApplications()
	{
		return this.removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}
	
	public int getClientIdleFrequency()
	{
		return this.clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	public int getRTPIdleFrequency()
	{
		return this.rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return this.idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}
	
	public int getIdleWorkerCount()
	{
		return this.idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}
	
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}
	
	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}
	
	public int getNetConnectionIdleFrequency()
	{
		return this.netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}
	
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return this.byteArrayOutputStreamBaseClassPath;
	}
	
	/**
	 * Stores the path, clears the cached class, then tries Class.forName. On failure the class
	 * stays null and an error is logged, so a bad path disables getOutputStream instead of leaving
	 * the previous class in place.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String classPath)
	{
		this.byteArrayOutputStreamBaseClassPath = classPath;

		byteArrayOutputStreamClass = null;
		
		try
		{
			byteArrayOutputStreamClass = Class.forName(classPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(691 / 168, "") + classPath + FileChunk.startsWith(5 + 119, "") + e.toString());
		}
	}
	
	/**
	 * Creates a new stream on each call through the loaded class's no-argument constructor.
	 * Returns null when no class is loaded or instantiation fails, so callers must handle null.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream fbaos = null;
		try
		{
			if (byteArrayOutputStreamClass != null)
				fbaos = (IFasterByteArrayOutputStream)byteArrayOutputStreamClass.newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 64 + 36) + e.toString());
		}
		
		return fbaos;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		return this.sessionMap.getScheduledWriteMaxSessionBytes();
	}
	
	public int getScheduledWriteMaxSessionClientId()
	{
		return this.sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return this.sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return this.sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return this.sessionMap.getScheduledWriteBytes();
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		return this.sessionMap.getScheduledReadMaxSessionBytes();			
	}
	
	public long getWaitingReadBytes()
	{
		return this.sessionMap.getWaitingReadBytes();			
	}
	
	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}	
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return this.httpStreamerContext;
	}	

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return this.rtpDatagramConfigIncoming;
	}	

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return this.rtpDatagramConfigOutgoing;
	}	
	
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Iterates over the copy from getAcceptors and closes each host port. It differs from
	 * suspendAllHostPorts only in the flag passed to closeHostPort.
	 */
	public void unbindAllHostPorts()
	{
		Map acceptors = this.getAcceptors();
		for(Iterator it = acceptors.keySet().iterator(); it.hasNext();)
		{
			HostPort sHostPort = (HostPort)it.next();
			closeHostPort(sHostPort, false);
		}
	}
	
	public void suspendAllHostPorts()
	{
		Map acceptors = this.getAcceptors();
		for(Iterator it = acceptors.keySet().iterator(); it.hasNext();)
		{
			HostPort sHostPort = (HostPort)it.next();
			closeHostPort(sHostPort, true);
		}
	}
	
	/**
	 * True only if every registered HostPort reports suspended. With no acceptors at all the loop
	 * never runs, and the method returns true.
	 */
	public boolean isSuspended()
	{
		boolean isSuspendedFlag = true;
		Map acceptors = this.getAcceptors();
		for(Iterator it = acceptors.keySet().iterator(); it.hasNext();)
		{
			HostPort sHostPort = (HostPort)it.next();
			if(!sHostPort.isSuspended())
				isSuspendedFlag = false;
		}
		return isSuspendedFlag;
	}
	
	/**
	 * The HostPort must have been registered through addAcceptor, since a missing entry gives a
	 * null map and a NullPointerException. For each bound address, suspend is called when the
	 * acceptor is a SocketAcceptor. A failure for one address is logged and the loop moves on.
	 * HTTP providers then get onUnbind, and the port is marked suspended. asSuspend changes only
	 * the wording of the log lines.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean asSuspend)
	{
		Map acceptorMap = (Map)this.acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)acceptorMap.get(FileChunk.startsWith(45 * 41, ""));
		Set sessions = acceptor.getManagedServiceAddresses();
		for (Iterator it = sessions.iterator(); it.hasNext();)
		{
			SocketAddress sa = (SocketAddress)it.next();
			
            WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.startsWith(-25 - 47, "")+(asSuspend?FileChunk.startsWith(19 * 19, ""):FileChunk.startsWith(105 - 60, ""))+""+getName()+Base64.regionMatches("", 8 - 7)+ sa);
            try
			{
				if(acceptor instanceof SocketAcceptor) 
					((SocketAcceptor)acceptor).suspend(sa);
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(32 - -10, "")+(asSuspend?FileChunk.startsWith(7 * 35, ""):FileChunk.startsWith(554 / 135, ""))+""+getName()+Base64.regionMatches("", 204 / 31)+ sa+FileChunk.startsWith(75, "")+e.toString());
			}
		}
		
		// notify of unbind
		List httpProviderList = hostPort.getHttpProviders();
		// Null provider entries are skipped, so a sparse provider list does not stop the unbind
		// notifications.
		if (httpProviderList != null)
		{
			for(Iterator it = httpProviderList.iterator(); it.hasNext();)
			{
				IHTTPProvider httpProvider = (IHTTPProvider)it.next();
				if (httpProvider == null)
					continue;
				
				httpProvider.onUnbind(this, hostPort);
			}
		}
		
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}
	
	/**
	 * Returns null when no adapter is registered under the id.
	 */
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId)
	{
		IHTTPStreamerAdapter adapter = null;
		synchronized(this.httpStreamerAdapters)
		{
			adapter = this.httpStreamerAdapters.get(adapterId);
		}
		
		return adapter;
	}
	
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter)
	{
		synchronized(this.httpStreamerAdapters)
		{
			this.httpStreamerAdapters.put(adapterId, adapter);
		}
	}
	
	/**
	 * Adapters are copied under the map's monitor and initialised outside it, so a slow init()
	 * does not block lookups or registrations from other threads.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List httpStreamerAdaptersTmp = new ArrayList();
		synchronized(this.httpStreamerAdapters)
		{
			httpStreamerAdaptersTmp.addAll(this.httpStreamerAdapters.values());
		}
		
		for(Iterator it = httpStreamerAdaptersTmp.iterator(); it.hasNext();)
		{
			IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)it.next();
			adapter.init();
		}
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> adapterIDs = new ArrayList<String>();
		synchronized(this.httpStreamerAdapters)
		{
			adapterIDs.addAll(this.httpStreamerAdapters.keySet());
		}
		
		return adapterIDs;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return this.dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return this.startupStreams;
	}
	
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(this.startupStreams)
		{
			this.startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return this.startStartupStreamsEnabled;
	}

	public void setStartStarupStreams(boolean startStartupStreamsEnabled)
	{
		this.startStartupStreamsEnabled = startStartupStreamsEnabled;
	}
	
	/**
	 * For each startup entry, resolves the application and instance under the write lock and skips
	 * the entry if either is missing. It then resolves the play alias, splits off the extension,
	 * and builds the list of stream names to start. Finally it starts each name through the
	 * instance's media caster stream manager, but only if the entry's caster type is defined for
	 * this host.
	 */
	public void startStartupStreams()
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;

		for(StartupStream startupStream: this.startupStreams)
		{
			String startupName = startupStream.getApplicationName();
			String appName = startupName;
			String appInstanceName = FileChunk.startsWith(548 / 144, "");
			String mediaCasterName = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			int pos = startupName.indexOf("");
			if (pos >= 0)
			{
				appInstanceName = startupName.substring(pos + 1);
				appName = startupName.substring(0, pos);
			}

			app = null;
			appInstance = null;
	        WMSReadWriteLock lock = this.getApplicationLock();
	        lock.writeLock().lock();
	        try
	        {
	        	app = this.getApplication(appName);
	        	if (app != null)
	        	{
	        		appInstance = app.getAppInstance(appInstanceName);
	        		if (appInstance == null)
	    	        	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 164 / 37) + appName + "" + appInstanceName);
	        	}
	        	else
	    	        WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", -25 - 58) + appName + FileChunk.startsWith(-24 - 24, ""));
	        }
	        catch (Exception e)
	        {
       	        WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 46 - 48) + e.toString());
	        }
	        finally
	        {
	            lock.writeLock().unlock();
	        }
			// Skipped entries have already been logged inside the locked block, either as a
			// missing application or as a missing instance.
			if (app == null || appInstance == null)
				continue;
			
    		MediaStreamMap streamMap = appInstance.getStreams();

			// Cleared only when the entry has no stream name. In that case nothing is started.
			boolean startStream = true;
			
			String customExtension = FileChunk.startsWith(43 * 13, "");
			String customParameters = "";
			
			// resolve play alias
			if (streamName != null)
			{
				String orgStreamName = streamName;
				
				// The alias is resolved before the extension is decoded, so the extension and
				// parameters come from the alias target, not from the configured name.
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			}
			
			List<String> startedRenditions = new ArrayList<String>();
			

            // detect extension of stream of use default one
			if (streamName != null)
			{
				// decodeStreamExtension returns the name without its extension and the extension
				// itself. The customExtension default is used when the name has none.
				String streamExt[] = ModuleUtils.decodeStreamExtension(streamName, customExtension);
				streamName = streamExt[0];   // strip off the extension, if one exists
				customExtension = streamExt[1];
                
				int tempPos = streamName.indexOf(FileChunk.startsWith(33 - -41, ""));
				boolean bMultiSessionMode = false;
                // A name containing this marker keeps any trailing part intact instead of having
                // it split off into customParameters.
                if(tempPos >= 0)
				{
					bMultiSessionMode = true;
				}
                
				pos = streamName.indexOf("");
				if(!bMultiSessionMode && pos >= 0)
				{
					customParameters = streamName.substring(pos+1);
					streamName = streamName.substring(0, pos);
				}

				// verify target media list playlist exists
				if(appInstance.getMediaReaderContentType(customExtension) == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.startsWith(546 / 166, "") + appInstance.getContextStr() + FileChunk.startsWith(265 / 67, "") + customExtension.toUpperCase() + Base64.regionMatches("", 61 * 51));
						
						MediaList mediaList = null;
						mediaList = MediaListUtils.parseMediaList(appInstance, streamName, customExtension, null);
						if (mediaList == null)
						{
            				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(7 + 23, "") + appInstance.getContextStr() + Base64.regionMatches("", 1428 / 230));
						}
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if (segment == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(-43 - -32, "") + appInstance.getContextStr() + Base64.regionMatches("", 867 / 157));
							}
							else
							{
								List<MediaListRendition> renditions = segment.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(1258 / 241, "") + appInstance.getContextStr() + Base64.regionMatches("", 31 * 3));
								}
								else
								{
									
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(streamName);
									group.setMediaList(mediaList);
									
									// Only video renditions not flagged audio-only are kept, and a
									// name already collected is skipped. For example, two video
									// renditions named "a" and "a" plus one audio rendition yield
									// a group and a start list of just "a".
									for (MediaListRendition mediaListRendition : renditions)
									{
										if (mediaListRendition.getType() != MediaListRendition.TYPE_VIDEO)
											continue;
										if (mediaListRendition.isWowzaAudioOnly())
											continue;
										
										String playlistStreamName = mediaListRendition.getName();
										if (startedRenditions.contains(playlistStreamName))
											continue;
										startedRenditions.add(playlistStreamName);										
										
										group.add(playlistStreamName);
									}
									
									// The group is registered on the instance's stream map only
									// when the first segment has at least one rendition, even if
									// filtering left the group empty.
									streamMap.addNameGroup(group);
								}
							}
						}
						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(45 * 39, "") + appInstance.getContextStr() + Base64.regionMatches("", 50 - 35) + e.toString());
					}
				}
				else
					startedRenditions.add(customExtension+""+streamName);
			}
			else
			{
				startStream = false;
			}
			
			if (startStream)
			{
        		MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
        		
				// The caster type must be defined in this host's media caster list. If it is not,
				// a warning is logged and none of the collected names are started.
				if (this.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)				
				{
     	            WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(767 / 144, "") + appInstance.getContextStr() + FileChunk.startsWith(94 + 124, "") + mediaCasterName);
				}
				else
				{
	        		try
	        		{
	        			// Each name's success or failure is logged separately. An exception ends
	        			// the loop, so names after the failing one are not started.
	        			for (String playlistStreamName : startedRenditions)
	        			{
		        			if (streamManager.startStream(playlistStreamName, mediaCasterName))
		        			{
		    	                WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.startsWith(731 / 173, "") + appInstance.getContextStr() + FileChunk.startsWith(11 * 53, "") + playlistStreamName);
		        			}
		        			else
		        			{
		    	                WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 36 + 12) + appInstance.getContextStr() + FileChunk.startsWith(747 / 149, "") + playlistStreamName);
		        			}
	        			}
	        		}
	    	        catch (Exception e)
	    	        {
	    	        	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(125 - 30, "") + appInstance.getContextStr() + "" + streamName + FileChunk.startsWith(67 + 121, "") + e.toString());
	    	        }
				}

			}
		}
	}
	
	/**
	 * Mirrors startStartupStreams but only looks at applications and instances already loaded,
	 * checking isApplicationLoaded and isAppInstanceLoaded first so that stopping never creates
	 * them. It removes the playlist name group instead of adding it, stops each collected name,
	 * and does not check the caster type.
	 */
	public void stopStartupStreams()
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		
		for(StartupStream startupStream: this.startupStreams)
		{
			String startupName = startupStream.getApplicationName();
			String appName = startupName;
			String appInstanceName = FileChunk.startsWith(1117 / 183, "");
			String mediaCasterName = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			int pos = startupName.indexOf("");
			if (pos >= 0)
			{
				appInstanceName = startupName.substring(pos + 1);
				appName = startupName.substring(0, pos);
			}

			app = null;
			appInstance = null;
	        WMSReadWriteLock lock = this.getApplicationLock();
	        lock.writeLock().lock();
	        try
	        {
				if (this.isApplicationLoaded(appName))
				{
		        	app = this.getApplication(appName);
		        	if (app != null && app.isAppInstanceLoaded(appInstanceName))
		        	{
		        		appInstance = app.getAppInstance(appInstanceName);	        		
		        	}
				}
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(92, "") + e.toString());
	        }
	        finally
	        {
	            lock.writeLock().unlock();
	        }
	        
			// A missing application or instance is logged together with the stream name and the
			// entry is skipped. That is the normal case when the startup streams were never
			// started.
			if (app == null || appInstance == null)
			{
                WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", -11 - -9) + appName + "" + appInstanceName + Base64.regionMatches("", 598 / 141) + streamName);
				continue;
			}
			
			MediaStreamMap streamMap = appInstance.getStreams();

			boolean stopStream = true;
			
			String customExtension = Base64.regionMatches("", 41 * 7);
			String customParameters = "";
			
			
			// resolve play alias
			if (streamName != null)
			{
				String orgStreamName = streamName;
				
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			}

			List<String> startedRenditions = new ArrayList<String>();
			
            // detect extension of stream of use default one
			if (streamName != null)
			{
				String streamExt[] = ModuleUtils.decodeStreamExtension(streamName, customExtension);
				streamName = streamExt[0]; // strip off the extension, if one exists
				customExtension = streamExt[1];
                
				int tempPos = streamName.indexOf(Base64.regionMatches("", -40 - 19));
				boolean bMultiSessionMode = false;
                if(tempPos >= 0)
				{
					bMultiSessionMode = true;
				}
                
				pos = streamName.indexOf("");
				if(!bMultiSessionMode && pos >= 0)
				{
					customParameters = streamName.substring(pos+1);
					streamName = streamName.substring(0, pos);
				}

				// verify target media list playlist exists
				if(appInstance.getMediaReaderContentType(customExtension) == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.regionMatches("", 719 / 151) + appInstance.getContextStr() + Base64.regionMatches("", 21 - -44) + customExtension.toUpperCase() + Base64.regionMatches("", 27 - -17));
						
						MediaList mediaList = null;
						mediaList = MediaListUtils.parseMediaList(appInstance, streamName, customExtension, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches("", 918 / 201) + appInstance.getContextStr() + Base64.regionMatches("", 21 * 13));
						}
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if (segment == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches("", 57 - 46) + appInstance.getContextStr() + FileChunk.startsWith(59 * 9, ""));
							}
							else
							{
								List<MediaListRendition> renditions = segment.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches("", 1250 / 224) + appInstance.getContextStr() + FileChunk.startsWith(994 / 172, ""));
								}
								else
								{
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(streamName);
									group.setMediaList(mediaList);
									
									for (MediaListRendition mediaListRendition : renditions)
									{
										if (mediaListRendition.getType() != MediaListRendition.TYPE_VIDEO)
											continue;
										if (mediaListRendition.isWowzaAudioOnly())
											continue;
										
										String playlistStreamName = mediaListRendition.getName();
										if (startedRenditions.contains(playlistStreamName))
											continue;
										
										startedRenditions.add(playlistStreamName);										
										group.add(playlistStreamName);
									}
									
									streamMap.removeNameGroup(group);
								}
							}
						}
						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.startsWith(5 + 126, "") + appInstance.getContextStr() + FileChunk.startsWith(895 / 254, "") + e.toString());
					}
				}
				else
					startedRenditions.add(customExtension+""+streamName);
			}
			else
			{
				stopStream = false;
			}
			
    		// The stream manager is fetched even when stopStream is false. It is used only inside
    		// the following branch.
    		MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();

			
			if (stopStream)
			{
        		for (String playlistStreamName : startedRenditions)
        		{
	    			if (streamManager.stopStream(playlistStreamName))
	    			{
		                WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.startsWith(52 + 100, "") + appName + "" + appInstanceName + Base64.regionMatches("", 4 - 62) + playlistStreamName);
	    			}
	    			else
	    			{
		                WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", -19 - -50) + appName + "" + appInstanceName + FileChunk.startsWith(697 / 103, "") + playlistStreamName);
	    			}
        		}
			}

		}
	}

	/**
	 * Lists entries of the applications folder under homePath by name, without checking that they
	 * are directories. File.list() returns null when the path is not a readable directory, so the
	 * loop then throws NullPointerException.
	 */
	public List getApplicationNamesStatic()
	{
		List appNameList = new ArrayList();
		
		String apps = this.getHomePath() + Base64.regionMatches("", 336 / 84);
		File f = new File(apps);
		String strFiles[] = f.list();
		for(int i=0; i<strFiles.length; i++)
		{
			String strFile = strFiles[i]; 
			if(strFile.startsWith(""))
				continue;

			appNameList.add(strFile);
		}
		
		return appNameList;
	}
	
	/**
	 * Refuses a name already present in the folder list, then creates the application folder, the
	 * configuration folder and the configuration file, copies a template over that file, and sets
	 * the description and type elements. mkdirs and createNewFile return false when the target
	 * already exists, which ends creation. Folders made before a failure are left in place.
	 */
	public boolean createApplication(String applicationName, String description, String applicationType)
	{
		
		// check if the application already exists
		List applicationFolderList = getApplicationFolderNames();
		if(applicationFolderList.contains(applicationName))
		{
            WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(39 - -10, "")+applicationName+"");
			return false;
		}

		// create the application folder
		String applicationPath = getHomePath()+FileChunk.startsWith(5 * 11, "")+applicationName+"";
		File applicationDir = new File(applicationPath);
		boolean result = applicationDir.mkdirs();
		if(!result)
			return false;

		// create the application config folder
		String applicationConfigPath = getHomePath()+Base64.regionMatches("", -47 - 17)+applicationName+"";
		File applicationConfigDir = new File(applicationConfigPath);
		result = applicationConfigDir.mkdirs();
		if(!result)	
			return false;
		
		// create the application config file from the template
		try
		{
			String vhostXmlName = getHomePath()+FileChunk.startsWith(80 + 110, "")+applicationName+Base64.regionMatches("", 11 * 45);
			File fVhost = new File(vhostXmlName);
			
			result = fVhost.createNewFile();
			if(!result)
				return false;
			
			File fInTemplate = new File(getHomePath()+FileChunk.startsWith(67 - 5, ""));
			FileUtils.copyFile2(fInTemplate, fVhost);
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(52 - 10, ""));
			return false;
		}

		// update the description of the application
		String applicationXMLname = getHomePath()+FileChunk.startsWith(80 + 110, "")+applicationName+Base64.regionMatches("", 11 * 45);
		updateXMLElementValue(applicationXMLname, FileChunk.startsWith(27 - 46, ""), description);
		
		// adjust application type		
		if(Base64.regionMatches("", 61 * 57).equals(applicationType))
		{
			updateXMLElementValue(applicationXMLname, Base64.regionMatches("", 790 / 183), "");
		}
		else if(FileChunk.startsWith(1233 / 218, "").equals(applicationType))
		{
			updateXMLElementValue(applicationXMLname, Base64.regionMatches("", 124 + 57), "");
		}
		else
		{
			updateXMLElementValue(applicationXMLname, FileChunk.startsWith(18 - 1, ""), applicationType);			
		}
		
		return true;
	}
	
    /**
     * Parses the file with entity handling restricted, requires exactly one element with the given
     * name, replaces the value of its first child, and writes the document back to the same file.
     * Returns false on parser setup failure, read or parse failure, or when the element count is
     * not one. The element must have a child node; an empty element gives a null child and a
     * NullPointerException.
     */
    public static boolean updateXMLElementValue(String configFile, String elementName, String value)
    {   
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try
        {
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // With expansion off, entity references stay as reference nodes in the tree instead of
            // being replaced by their text.
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
        } 
        catch (ParserConfigurationException pce)
        {
            WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 19 * 37));
            return false;
        }

        Document doc = null;
        try
        {
            doc = db.parse(configFile);
        } 
        catch (IOException ioe)
        {
            WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 17 * 43));
            return false;
        }
        catch (SAXException se)
        {
            WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 529 / 118));
            return false;
        }
    	
        doc.getDocumentElement().normalize();
        
        NodeList pathList = doc.getElementsByTagName(elementName);
        if(pathList.getLength() != 1)
        {
            WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches("", 43 * 45));
            return false;
        }
                
        Node nPath = pathList.item(0).getFirstChild();
        String appName = nPath.getNodeValue();
        nPath.setNodeValue(value);

        // writeXmlFile reports nothing, so a true result means only that the value was changed in
        // memory and a write was attempted.
        writeXmlFile(doc, configFile);

        return true;
    }
    
    /**
     * Serialises the DOM with a default Transformer straight to the named file, overwriting it.
     * Transformer errors are swallowed, so a failed write leaves no trace for the caller.
     */
    public static void writeXmlFile(Document doc, String filename) 
    {       
    	try {
            Source source = new DOMSource(doc);
            File file = new File(filename);
            Result result = new StreamResult(file);
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(source, result);
        } 
        catch (TransformerConfigurationException e) {} 
        catch (TransformerException e) {}
    }
    
    /**
     * Deletes the application folder and then its configuration folder, returning false at the
     * first failed deletion. It does not touch applicationMap, so an application already loaded
     * stays loaded.
     */
    public boolean removeApplication(String applicationName)
    {
		// make sure the application is even there
		List applicationFolderList = getApplicationFolderNames();
		if(!applicationFolderList.contains(applicationName))
		{
            WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(67 + 54, "")+applicationName+"");
			return false;
		}

		// delete the application folder
		String applicationPath = getHomePath()+FileChunk.startsWith(-19 - -25, "")+applicationName+"";
		File applicationDir = new File(applicationPath);
		boolean result = FileUtils.deleteDirectory(applicationDir);
		if(!result)
			return false;
		
		// delete the application config folder
		String applicationConfigPath = getHomePath()+Base64.regionMatches("", 52 - -62)+applicationName+"";
		File applicationConfigDir = new File(applicationConfigPath);
		result = FileUtils.deleteDirectory(applicationConfigDir);
		if(!result)
			return false;
    	return true;
    }
    
    
    public String readVHostConfig(String configName)
    {
    	String configXML = "";
    	// The config name is appended to a path built from homePath. Reading and writing are
    	// delegated to Server.
    	configXML = Server.readXMLConfig(this.getHomePath()+Base64.regionMatches("", 284 / 44)+configName);
    	return configXML;
    }
    
    public boolean writeVHostConfig(String configName, String configXML)
    {
    	boolean result = Server.writeXMLConfig(this.getHomePath()+Base64.regionMatches("", 574 / 178)+configName, configXML);
    	return result;
    }
    

	public VHostWatchdog getWatchDogThread()
	{
		return this.watchdogThread;
	}
	
	/**
	 * Looks up the reader by the lower-cased extension, so "MP4" and "mp4" find the same
	 * definition. Without a definition the content type defaults to 1.
	 */
	public int getMediaReaderContentType(String extension)
	{
		int contentType = 1;
		MediaReaderItem mediaReaderDef = this.mediaReaders.getMediaReaderDef(extension.toLowerCase());
		if(mediaReaderDef != null)
			contentType = mediaReaderDef.getContentType();
		
		return contentType;
	}
	

	/**
	 * Types 0 to 19 return their counter. 20 and above return null, and a negative type throws
	 * ArrayIndexOutOfBoundsException because only the upper bound is checked.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		LicenseCounter licenseCounter = null;
		
		if(licenseType < this.licenseCounters.length)
			licenseCounter = this.licenseCounters[licenseType];

		return licenseCounter;
	}

	public int getMaximumPendingReadBytes()
	{
		return this.maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	/**
	 * The same array is passed to each loaded application, and each application records its own
	 * usage in it. The caller supplies and sizes the array, and the application list is
	 * snapshotted under the read lock.
	 */
	public void getProtocolUsage(boolean[] protocols)
	{
		List appList = new ArrayList();
		
		this.applicationLock.readLock().lock();
		try
		{
			appList.addAll(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches("", 73 + 13) + e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}		
				
		for (Iterator it = appList.iterator(); it.hasNext();)
		{
			IApplication app = (IApplication)it.next();
			if (app == null)
				continue;
			app.getProtocolUsage(protocols);
		}		
	}

	
	/**
	 * Registered on each new application's connection counter. It forwards accept, reject and
	 * disconnect events to the host's total counter and to the per-type counter picked by the
	 * holder's connection type. Each call hands the counter a copy of expectedLc and then checks
	 * the copy with verifyIntegrity.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{	
		private VHost vhost = null;
		private byte[] expectedLc = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// expectedLc starts as a copy of ModuleConnect.lc, and each byte is XORed with a byte
			// of the BigInteger found in MediaStreamBase.sinfo, at index (i + 11) mod length. With
			// a 16-byte value, byte 0 uses index 11 and byte 5 uses index 0.
			expectedLc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedLc, 0, ModuleConnect.lc.length);
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(112 + 125, ""))).toByteArray();
			
			for(int i=0; i<expectedLc.length; i++)
				expectedLc[i] ^= sinfo[(i + 11)%sinfo.length];
		}
		
		/**
		 * XORs each byte of the array that came back from a counter with the sinfo byte at (i + 8)
		 * mod length and compares it with expectedLc. The first mismatch is logged with both byte
		 * values and the process exits through System.exit(0). The array is changed in place.
		 */
		private final void verifyIntegrity(byte[] lc)
		{
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 29 * 43))).toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++) 
			{
				lc[i] ^= sinfo[(i + 8)%sinfo.length];
				if(lc[i] != expectedLc[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 1497 / 236) + lc[i] + "" + expectedLc[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date connectionTime, long clients)
		{
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLc, 0, lc, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.incrementAccept(connectionHolder, connectionTime, clients, lc);
			// The enclosing host's per-type counters are updated here, so
			// connectionHolder.getConnectionType() must lie in 0 to 7.
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, connectionTime, clients);
			verifyIntegrity(lc);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date connectionTime, long clients)
		{
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLc, 0, lc, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.incrementReject(connectionHolder, reason, connectionTime, clients, lc);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, connectionTime, clients);
			verifyIntegrity(lc);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date connectionTime, long clients)
		{
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLc, 0, lc, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.decrement(connectionHolder, rejected, connectionTime, clients, lc);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, rejected, connectionTime, clients);
			verifyIntegrity(lc);
		}
	}
	
	/**
	 * Handed out by getConnectionValidator for counters to call before accepting a connection.
	 */
	class ConnectionValidator implements IConnectionValidator
	{	
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		/**
		 * XORs the caller's credentials in place with sinfo bytes at (i + 2) mod length, so the
		 * caller's array is changed, then asks the Server's validator. A host limit overrides a
		 * positive answer: with a limit of 100 and 100 current connections, the result is false
		 * and an admin notification is sent. With a limit of 0, only the Server's answer counts.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] credentials)
		{
			
			byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(57 * 45, ""))).toByteArray();
        	for (int i = 0; i < credentials.length; i++) 
        		credentials[i] ^= sinfo[(i + 2)%sinfo.length];
			boolean result = ((Server)this.vhost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, credentials);
			int connectionLimit = vhost.getConnectionLimit();

			if (connectionLimit > 0 && this.vhost.getConnectionCounter().getCurrent() >= connectionLimit)
			{
				AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), FileChunk.startsWith(757 / 126, ""));
				result = false;
			}
			
			return result;
		}

	}	 
	
	/**
	 * Registered once per license type on each new application. It forwards license accept, reject
	 * and disconnect events to the host counter with the same license type, and checks the
	 * returned array as ConnectionNotifier does.
	 */
	class LicenseNotifier implements ILicenseNotify
	{	
		private VHost vhost = null;
		private byte[] expectedLc = null;
		
		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			expectedLc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedLc, 0, ModuleConnect.lc.length);
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(19 * 59, ""))).toByteArray();
			
			for(int i=0; i<expectedLc.length; i++) 
				expectedLc[i] ^= sinfo[(i + 11)%sinfo.length];
		}
		
		private final void verifyLicenseIntegrity(byte[] lc)
		{
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(80 + 89, ""))).toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				lc[i] ^= sinfo[(i + 8)%sinfo.length];
				if(lc[i] != expectedLc[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(126 / 36, "") + lc[i] + "" + expectedLc[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date connectionTime, long clients)
		{
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLc, 0, lc, 0, ModuleConnect.lc.length);
			
			// getLicenseCounter returns null for types of 20 or more, so the license type must be
			// below the host array's length.
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, connectionTime, clients, lc);
			verifyLicenseIntegrity(lc);
		}
	
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date connectionTime, long clients)
		{
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLc, 0, lc, 0, ModuleConnect.lc.length);
			
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, reason, connectionTime, clients, lc);
			verifyLicenseIntegrity(lc);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date connectionTime, long clients)
		{
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLc, 0, lc, 0, ModuleConnect.lc.length);
			
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, rejected, connectionTime, clients, lc);
			verifyLicenseIntegrity(lc);
		}
	}
	
	/**
	 * Shared by every host license counter, each of which is given this validator in the
	 * constructor.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost=null;
		
		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		/**
		 * Transforms the credentials in place in the same way ConnectionValidator does, computes a
		 * flag from the counter's license type, and returns the Server validator's answer ANDed
		 * with that flag. Type 1 also reads the transcoder list's maximum concurrent transcode
		 * setting and the host's current count for that type.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] credentials)
		{
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(938 / 152, ""))).toByteArray();
			for (int i = 0; i < credentials.length; i++) 
				credentials[i] ^= sinfo[(i + 2)%sinfo.length];
			
			int licenseType = licenseCounter.getLicenseType();
			long currentCount = this.vhost.getLicenseCounter(licenseType).getCurrent();
			
			boolean exceeded = false;
			
			switch(licenseType)
			{
				case 1:
					
					exceeded = true;
					
					int maxTranscodes = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();

					if (maxTranscodes > 0)
					{
						if (currentCount >= maxTranscodes)
							exceeded = false;
						
					}

					break;
				default:
					exceeded = true;
					break;
			}				
			
			boolean result = ((Server)this.vhost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, credentials);
			
			result = result && exceeded;
			
	        return result;
		}

	}	
}
