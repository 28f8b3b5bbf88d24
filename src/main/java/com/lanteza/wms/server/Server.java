/*
 * Runs a media server process as a process-wide singleton. startServer reads the settings file and
 * server XML, checks a licence key, builds thread pools and the admin agent, then brings up each
 * virtual host by binding MINA socket acceptors with an RTMP codec, and finally opens an optional
 * command interface, a watchdog thread and a JVM shutdown hook. stopServer undoes these steps in
 * roughly reverse order, and waitForStop blocks on stopLock until running drops. Per-licence-type
 * counters and trackers, indexed 0 to 31, are shared with two validators that refuse everything
 * while the licensed flag is false. Lifecycle listeners are called on a snapshot of the listener
 * set.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class Server implements IServer
{
	/**
	 * Size of every per-licence-type array, so valid types are 0 to 31; only getLicenseTracker and
	 * ProtocolUsageSessionTracker.touch check the range, and the other indexed getters throw for
	 * anything outside it.
	 */
	public static final int LICENSETYPE_COUNT = 32;

	public static ILogNotify logNotifier = null;

	/**
	 * Guarded by instanceLock; getInstance creates it lazily, and clearInstance drops it so the
	 * next getInstance builds a fresh Server with new GUIDs and counters.
	 */
	private static Server instance = null;
	private static final Object instanceLock = new Object();

	/**
	 * Integrates the concurrent session count of one licence type over time, keeping a peak count
	 * and a running total of session-seconds for the current reporting period.
	 */
	public class LicenseSessionTracker
	{
		private int licenseType = 0;
		private long sessionCount = 0;
		private long sessionMax = 0;
		private long sessionSeconds = 0;
		private long lastTime = System.currentTimeMillis();

		public LicenseSessionTracker(int licenseType)
		{
			this.licenseType = licenseType;
		}

		public int getLicenseType()
		{
			return licenseType;
		}

		/**
		 * The old count is charged for the interval since lastTime before it is replaced, so the
		 * new count only accrues from now on; e.g. 3 sessions held for 2500 ms add 7500/1000 = 7
		 * session-seconds, then sessionCount becomes current. Integer division drops less than one
		 * session-second per call.
		 */
		public synchronized void update(long current)
		{
			long now = System.currentTimeMillis();
			sessionSeconds += (sessionCount * (now - lastTime)) / 1000;
			lastTime = now;
			sessionCount = current;
			if (current > sessionMax)
				sessionMax = current;
		}

		/**
		 * Re-applies the current count first so the time since the last update is folded in, then
		 * returns {count, peak, seconds}. The next period starts with the peak set to the
		 * still-open count rather than zero, and the seconds set to zero.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			update(sessionCount);
			long[] ret = new long[] { sessionCount, sessionMax, sessionSeconds };
			sessionMax = sessionCount;
			sessionSeconds = 0;
			return ret;
		}
	}

	/**
	 * Records which licence types saw use since the last getAndClear, with column 0 for
	 * non-publish use and column 1 for publish use.
	 */
	public class ProtocolUsageSessionTracker
	{
		private boolean[][] usage = new boolean[LICENSETYPE_COUNT][2];

		public synchronized void touch(int licenseType, boolean isPublish)
		{
			// Out-of-range types are ignored instead of throwing.
			if (licenseType >= 0 && licenseType < usage.length)
				usage[licenseType][isPublish ? 1 : 0] = true;
		}

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			// Returns the old array itself and swaps in a fresh one, so later touch calls never
			// write into the snapshot the caller holds.
			boolean[][] ret = usage;
			usage = new boolean[LICENSETYPE_COUNT][2];
			return ret;
		}
	}

	/**
	 * Admits a connection only while licensed and, when connectionLimit is positive, while the
	 * server-wide current count in Server.this.connectionCounter is below it; e.g. a limit of 100
	 * admits at 99 and refuses at 100, and a limit of zero or less means no cap.
	 */
	class ServerConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] key)
		{
			if (!isLicensed())
				return false;
			return (connectionLimit <= 0 || Server.this.connectionCounter.getCurrent() < connectionLimit);
		}
	}

	/**
	 * Refuses while unlicensed; otherwise it pushes the type's current count plus one into its
	 * tracker, so the figure already includes the session being validated. It always returns true
	 * when licensed, so there is no per-type cap here.
	 */
	class ServerLicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] key)
		{
			if (!isLicensed())
				return false;
			LicenseSessionTracker tracker = getLicenseTracker(licenseCounter.getLicenseType());
			if (tracker != null)
				tracker.update(getLicenseCounter(licenseCounter.getLicenseType()).getCurrent() + 1);
			return true;
		}
	}

	private WMSProperties properties = new WMSProperties();
	private Properties settings = new Properties();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * The four per-type arrays are filled for every index in the constructor, so their getters
	 * never return null for types 0 to 31.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[LICENSETYPE_COUNT];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[LICENSETYPE_COUNT];
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSETYPE_COUNT];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSETYPE_COUNT];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private IConnectionValidator connectionValidator = new ServerConnectionValidator();
	private ILicenseValidator licenseValidator = new ServerLicenseValidator();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private VHostList vhostList = new VHostList();
	private Set<IServerNotify> serverListeners = new HashSet<IServerNotify>();
	private Set<String> dynamicLogContexts = new HashSet<String>();
	/**
	 * Keyed by transcoder and guarded by its own monitor; registering the same transcoder again
	 * replaces its stored key.
	 */
	private Map<ILiveStreamTranscoder, byte[]> liveStreamTranscoders = new HashMap<ILiveStreamTranscoder, byte[]>();
	private Properties dynamicLogProperties = null;
	private int coreHandlerPoolSize = 0;
	private int coreTransportPoolSize = 0;
	/**
	 * Zero or less means unlimited; loadSettings sets it from server.connectionlimit.
	 */
	private int connectionLimit = 0;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private HostPort commandInterfaceHostPort = null;
	private IoAcceptor commandInterfaceAcceptor = null;
	private String[] userAgents = null;
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	private Map<String, List<IoAcceptor>> vhostAcceptors = new HashMap<String, List<IoAcceptor>>();
	/**
	 * Both GUIDs are drawn once per Server instance, so they change only after clearInstance.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = null;
	private VHostItem defaultVHostItem = null;
	/**
	 * Set only in startServer from loadLicense; until then both validators refuse everything.
	 */
	private boolean licensed = false;
	/**
	 * running and stopping are read and written under stopLock, which is also the monitor that
	 * waitForStop waits on.
	 */
	private boolean running = false;
	private boolean stopping = false;
	private final Object stopLock = new Object();

	/**
	 * Each LicenseCounter gets the shared licenseValidator, so every licence type is checked by
	 * ServerLicenseValidator.
	 */
	public Server()
	{
		for (int i = 0; i < LICENSETYPE_COUNT; i++)
		{
			connectionCounters[i] = new ConnectionCounterSimple();
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker(i);
		}
	}

	public static Server getInstance()
	{
		synchronized (instanceLock)
		{
			if (instance == null)
				instance = new Server();
			return instance;
		}
	}

	public static void clearInstance()
	{
		synchronized (instanceLock)
		{
			instance = null;
		}
	}

	public static String fS(byte[] inBytes, String inString)
	{
		return inString;
	}

	/**
	 * Trims the key and removes dashes, then rejects null keys, keys shorter than 30 characters
	 * and keys with any character that is not a letter or digit before calling
	 * LicenseServerClient.verify. It reads the settings through getInstance(), so calling it can
	 * create the singleton.
	 */
	public static boolean decodeSS(String serialKey)
	{
		if (serialKey == null)
			return false;
		String key = serialKey.trim().replace("-", "");
		if (key.length() < 30)
			return false;
		for (int i = 0; i < key.length(); i++)
		{
			if (!Character.isLetterOrDigit(key.charAt(i)))
				return false;
		}
		return LicenseServerClient.verify(getInstance().settings, key);
	}

	/**
	 * Returns the whole file as UTF-8 text, or null when it is missing or reading fails; failures
	 * are logged and not thrown.
	 */
	public static String readXMLConfig(String path)
	{
		File file = new File(path);
		if (!file.exists())
			return null;
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			// The buffer is sized from the length at open time, cast to int.
			byte[] data = new byte[(int) file.length()];
			int pos = 0;
			// read may return fewer bytes than asked, so the loop keeps going; at end of file it
			// stops and decodes only the pos bytes actually read.
			while (pos < data.length)
			{
				int len = in.read(data, pos, data.length - pos);
				if (len < 0)
					break;
				pos += len;
			}
			return new String(data, 0, pos, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + path + ": " + e.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	/**
	 * Creates missing parent directories and overwrites the file. Null arguments return false
	 * without touching the disk, and any write failure is logged and returns false.
	 */
	public static boolean writeXMLConfig(String path, String xml)
	{
		if (path == null || xml == null)
			return false;
		OutputStream out = null;
		try
		{
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(xml.getBytes("UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + path + ": " + e.toString());
		}
		finally
		{
			// Close runs after the result is already decided, so an exception from close is
			// swallowed and does not change the return value.
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	private final boolean isLicensed()
	{
		return licensed;
	}

	/**
	 * A JVM system property with the same name takes precedence over the settings file; e.g.
	 * -Dserver.connectionlimit=50 overrides the file's value. Found values are trimmed, but the
	 * default is returned as given.
	 */
	private final String getSetting(String name, String defaultValue)
	{
		String value = System.getProperty(name);
		if (value == null)
			value = settings.getProperty(name);
		return value == null ? defaultValue : value.trim();
	}

	/**
	 * Missing or unparsable values fall back to the default; e.g. "abc" gives defaultValue.
	 */
	private final int getSettingInt(String name, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getSetting(name, String.valueOf(defaultValue)));
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Order matters here. The properties file is loaded first, then the server XML through
	 * ServerUtils.loadConfigFile, then listeners are told the config is loaded. Only after that do
	 * settings fill what the XML left unset.
	 */
	public void loadSettings()
	{
		String confHome = Bootstrap.getServerHome(Bootstrap.CONFIGHOME);
		File file = new File(confHome, Bootstrap.SERVER_SETTINGS);
		if (file.exists())
		{
			InputStream in = null;
			try
			{
				in = new FileInputStream(file);
				// Properties.load adds to the existing table, so repeated calls keep keys that
				// were removed from the file.
				settings.load(in);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("loadSettings: " + file + ": " + e.toString());
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		String configFile = new File(confHome, Bootstrap.SERVER_XML).getPath();
		if (new File(configFile).exists())
			ServerUtils.loadConfigFile(this, configFile);
		notifyServerConfigLoaded();

		// The command interface comes from settings only when the XML did not set a host port. The
		// default port of -1 leaves it off, while port 0 passes the check.
		if (commandInterfaceHostPort == null)
		{
			int port = getSettingInt("server.commandinterface.port", -1);
			if (port >= 0)
				commandInterfaceHostPort = newHostPort(getSetting("server.commandinterface.address", "127.0.0.1"), port);
		}
		// JMX is taken from settings only when the XML did not already enable it; the address is
		// used both for the bind address and the RMI server host name.
		if (!jmxRemoteConfig.isEnabled() && Boolean.parseBoolean(getSetting("server.jmx.enable", "false")))
		{
			jmxRemoteConfig.setEnabled(true);
			jmxRemoteConfig.setIpAddress(getSetting("server.jmx.address", "127.0.0.1"));
			jmxRemoteConfig.setRmiServerHostName(getSetting("server.jmx.address", "127.0.0.1"));
			jmxRemoteConfig.setRmiRegistryPort(getSettingInt("server.jmx.registryport", jmxRemoteConfig.getRmiRegistryPort()));
			jmxRemoteConfig.setRmiConnectionPort(getSettingInt("server.jmx.connectionport", jmxRemoteConfig.getRmiConnectionPort()));
		}
		// Unlike the command interface and JMX, these two always come from settings, even when the
		// XML is loaded.
		this.connectionLimit = getSettingInt("server.connectionlimit", 0);
		this.adminGUID = getSetting("server.commandinterface.adminguid", null);
	}

	/**
	 * The key file name comes from settings, defaulting to Server.license under the config home.
	 * Its text is read with readXMLConfig, and a missing, unreadable or blank file returns false
	 * after a warning.
	 */
	public boolean loadLicense()
	{
		File keyFile = new File(Bootstrap.getServerHome(Bootstrap.CONFIGHOME), getSetting("server.license.keyfile", "Server.license"));
		String key = null;
		if (keyFile.exists())
			key = readXMLConfig(keyFile.getPath());
		if (key == null || key.trim().length() == 0)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("No licence key (" + keyFile + "): the server runs unlicensed and refuses client connections");
			return false;
		}
		boolean valid = decodeSS(key.trim());
		if (!valid)
			WMSLoggerFactory.getLogger(Server.class).warn("Licence key refused: the server runs unlicensed and refuses client connections");
		return valid;
	}

	private final HostPort newHostPort(String address, int port)
	{
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress(address);
		hostPort.setPort(port);
		return hostPort;
	}

	/**
	 * The running flag is set under stopLock before anything else, so a second call returns at
	 * once. Settings are loaded before the licence because the key file path comes from them.
	 */
	public void startServer()
	{
		synchronized (stopLock)
		{
			if (running)
				return;
			running = true;
			stopping = false;
		}

		VHostSingleton.setServer(this);
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		notifyServerCreate();
		loadSettings();
		clientIdGenerator.init(properties);
		licensed = loadLicense();

		// A pool is created only when its size is positive; otherwise the getter returns null.
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(null, "ServerHandler");
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(null, "ServerTransport");
			transportThreadPool.init(coreTransportPoolSize);
		}
		udpPortSharingManager.init(this);

		// A failing JMX connector is logged, and the server keeps starting.
		adminAgent = new AdminAgent(this, vhostList);
		try
		{
			adminAgent.start(jmxRemoteConfig);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Admin agent: JMX connector not started: " + e.toString());
		}

		vhostList.loadConfig();
		List<String> vhostNames = new ArrayList<String>(vhostList.getVHostNames());
		String defaultVHost = getSetting("server.vhost.name", null);
		// When no vhost is configured and server.vhost.name is set, a vhost item rooted at the app
		// home is synthesized. It is kept in defaultVHostItem so reloadVHostConfig can put it
		// back.
		if (vhostNames.isEmpty() && defaultVHost != null)
		{
			defaultVHostItem = new VHostItem();
			defaultVHostItem.setName(defaultVHost);
			defaultVHostItem.setConfigDir(Bootstrap.getServerHome(Bootstrap.APPHOME));
			vhostList.getVHostMap().put(defaultVHost, defaultVHostItem);
			vhostList.notifyVHostItemCreate(defaultVHostItem);
			vhostNames.add(defaultVHost);
		}
		for (String vhostName : vhostNames)
			startVHost(vhostName);

		startCommandInterface();

		// The interval defaults to 1000; the watchdog is a daemon thread, so it does not keep the
		// JVM alive on its own.
		watchdog = new ServerWatchdog(this, getSettingInt("server.watchdog.interval", 1000));
		watchdog.setDaemon(true);
		watchdog.start();

		// Registered last; stopServer removes it unless stopServer is running on the hook's own
		// thread.
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		notifyServerInit();
		WMSLoggerFactory.getLogger(Server.class).info("Server started: vhosts=" + VHostSingleton.getVHostNames() + " command interface=" + commandInterfaceHostPort);
	}

	/**
	 * Does nothing without a host port. commandInterfaceAcceptor is set only after bind succeeds,
	 * so a failed bind is logged and stopServer has nothing to unbind.
	 */
	private final void startCommandInterface()
	{
		if (commandInterfaceHostPort == null)
			return;
		try
		{
			SocketAcceptor acceptor = new SocketAcceptor();
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new CommandInterfaceCodecFactory()));
			acceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), config);
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface listening: " + commandInterfaceHostPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("startCommandInterface: " + commandInterfaceHostPort + ": " + e.toString());
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Returns when the server is not running or is already stopping. running stays true until the
	 * end, so waitForStop keeps blocking and startServer cannot restart mid-shutdown.
	 */
	public void stopServer()
	{
		synchronized (stopLock)
		{
			if (!running || stopping)
				return;
			stopping = true;
		}
		notifyServerShutdownStart();

		// The watchdog is halted first so it stops sampling counters while vhosts are torn down.
		if (watchdog != null)
			watchdog.halt();

		if (commandInterfaceAcceptor != null)
		{
			commandInterfaceAcceptor.unbindAll();
			commandInterfaceAcceptor = null;
		}

		// Iterates a copy of the names so that stopping a vhost does not disturb the loop; a
		// failing vhost is logged and the rest are still stopped.
		for (Object vhostName : new ArrayList<Object>(VHostSingleton.getVHostNames()))
		{
			try
			{
				stopVHost((String) vhostName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("stopVHost: " + vhostName + ": " + e.toString());
			}
		}

		try
		{
			if (adminAgent != null)
				adminAgent.shutdown();
			udpPortSharingManager.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("stopServer: " + e.toString());
		}

		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		// removeShutdownHook throws IllegalStateException once the JVM is already shutting down,
		// and removing the hook from inside its own thread is skipped.
		if (shutdownHook != null && Thread.currentThread() != shutdownHook)
		{
			try
			{
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}
			catch (Exception e)
			{
			}
		}

		notifyServerShutdownComplete();
		// notifyAll wakes every thread blocked in waitForStop.
		synchronized (stopLock)
		{
			running = false;
			stopping = false;
			stopLock.notifyAll();
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
	}

	/**
	 * Returns at once when the server is not running; an interrupt ends the wait even if the
	 * server is still running.
	 */
	public void waitForStop()
	{
		synchronized (stopLock)
		{
			while (running)
			{
				try
				{
					stopLock.wait();
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	public boolean isVHostRunning(String vhostName)
	{
		return VHostSingleton.getInstance(vhostName) != null;
	}

	/**
	 * Synchronized together with stopVHost, so starting and stopping vhosts never overlap. It does
	 * nothing if the vhost already exists.
	 */
	public synchronized void startVHost(String vhostName)
	{
		if (isVHostRunning(vhostName))
			return;

		String vhostHome = null;
		VHostItem item = vhostList.getVHostMap().get(vhostName);
		if (item != null)
			vhostHome = item.getConfigDir();
		if (vhostHome == null)
			vhostHome = Bootstrap.getServerHome(Bootstrap.APPHOME);

		// Init failures are logged and binding still proceeds with whatever host ports the vhost
		// has.
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		try
		{
			VHostSingleton.init(vhostName, vhostHome);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("startVHost: " + vhostName + ": init: " + e.toString());
		}

		// With no configured host ports, they are built from the RTMP and HTTP port settings; a
		// port of -1 (the default) is skipped, and only the HTTP port gets providers attached.
		if (vhost.getHostPortsList().size() == 0)
		{
			String address = getSetting("server.vhost.address", "127.0.0.1");
			String[] keys = new String[] { "server.vhost.rtmp.port", "server.vhost.http.port" };
			for (String key : keys)
			{
				int port = getSettingInt(key, -1);
				if (port >= 0)
				{
					HostPort hostPort = newHostPort(address, port);
					if (key.equals("server.vhost.http.port"))
						addHTTPProviders(vhost, hostPort);
					vhost.getHostPortsList().add(hostPort);
				}
			}
		}

		List<IoAcceptor> acceptors = new ArrayList<IoAcceptor>();
		// Each host port binds independently, so one failed bind does not stop the others; only
		// bound acceptors are recorded for stopVHost.
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			try
			{
				SocketAcceptor acceptor = null;
				ThreadPool transportPool = vhost.getTransportThreadPool();
				// The acceptor runs on the vhost transport executor when there is one, with the
				// host port's processor count or else the CPU count plus one; e.g. 4 cores give 5
				// processors.
				if (transportPool != null && transportPool.getExecutor() != null)
					acceptor = new SocketAcceptor(hostPort.getProcessorCount() > 0 ? hostPort.getProcessorCount() : Runtime.getRuntime().availableProcessors() + 1, transportPool.getExecutor());
				else
					acceptor = new SocketAcceptor();
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setReuseAddress(true);
				hostPort.configureSocketAcceptor(config);
				config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				IoHandlerAdapter handler = new ServerHandler(vhostName, false, hostPort, this);
				ThreadPool handlerPool = vhost.getHandlerThreadPool();
				// With a handler pool executor, the plain handler is wrapped so events are handled
				// on that executor.
				if (handlerPool != null && handlerPool.getExecutor() != null)
					handler = new ServerHandlerThreaded((ServerHandler) handler, handlerPool.getExecutor());
				acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);
				vhost.addAcceptor(hostPort, acceptor, handler);
				acceptors.add(acceptor);
				// Providers are told about the binding only after bind has succeeded.
				List httpProviders = hostPort.getHttpProviders();
				if (httpProviders != null)
				{
					for (Object httpProvider : httpProviders)
					{
						if (httpProvider != null)
							((IHTTPProvider)httpProvider).onBind(vhost, hostPort);
					}
				}
				WMSLoggerFactory.getLogger(Server.class).info("VHost " + vhostName + " listening: " + hostPort);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("startVHost: " + vhostName + ": " + hostPort + ": " + e.toString());
			}
		}
		vhostAcceptors.put(vhostName, acceptors);
	}

	// the HTTP providers (class:request filters) and HTTP streamer adapters (id:class:request filter) listed in the settings
	private final void addHTTPProviders(IVHost vhost, HostPort hostPort)
	{
		// Entries look like "pkg.Provider:filters"; split with limit 2, so the filters may contain
		// colons. An empty setting yields one empty entry, which the length check skips, and each
		// failing entry is logged without stopping the rest.
		for (String entry : getSetting("server.vhost.http.providers", "").split(","))
		{
			String[] parts = entry.trim().split(":", 2);
			try
			{
				if (parts[0].length() == 0)
					continue;
				IHTTPProvider provider = (IHTTPProvider) Class.forName(parts[0]).newInstance();
				// Request filters are set before the provider is added to the host port, and init
				// runs after it is added.
				if (provider instanceof IHTTPProvider2 && parts.length > 1)
					((IHTTPProvider2) provider).setRequestFilters(parts[1]);
				hostPort.addHttpProvider(provider);
				if (provider instanceof IHTTPProvider2)
					((IHTTPProvider2) provider).init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("addHTTPProviders: " + entry + ": " + e.toString());
			}
		}
		for (String entry : getSetting("server.vhost.http.streamers", "").split(","))
		{
			// Entries look like "id:pkg.Adapter:filter". Those with fewer than two parts,
			// including the empty default, are skipped.
			String[] parts = entry.trim().split(":", 3);
			try
			{
				if (parts.length < 2)
					continue;
				HTTPStreamerItem streamerItem = new HTTPStreamerItem(parts[0], parts[1]);
				if (parts.length > 2)
					streamerItem.setRequestFilter(parts[2]);
				// The definition and order entry are stored before the adapter class is loaded, so
				// a failed load leaves them in place.
				vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(parts[0], streamerItem);
				vhost.getHTTPStreamerList().getOrder().add(parts[0]);
				IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter) Class.forName(parts[1]).newInstance();
				adapter.setID(parts[0]);
				adapter.setHTTPStreamerItem(streamerItem);
				adapter.setVHost(vhost);
				adapter.setProperties(streamerItem.getProperties());
				vhost.putHTTPStreamerAdapter(parts[0], adapter);
				hostPort.addHTTPStreamerAdapterID(parts[0]);
				adapter.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("addHTTPProviders: " + entry + ": " + e.toString());
			}
		}
	}

	/**
	 * Unbinds this server's acceptors first so no new connections arrive, then drops the vhost's
	 * acceptor entries, and finally shuts the vhost down if it still exists.
	 */
	public synchronized void stopVHost(String vhostName)
	{
		List<IoAcceptor> acceptors = vhostAcceptors.remove(vhostName);
		if (acceptors != null)
		{
			for (IoAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		}
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
			{
				if (vhost.getAcceptors().containsKey(hostPort))
					vhost.removeAcceptor(hostPort);
			}
		}
		if (isVHostRunning(vhostName))
			VHostSingleton.shutdown(vhostName);
	}

	/**
	 * Puts the synthesized default vhost item back and fires the create notice when the reloaded
	 * map lacks it.
	 */
	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
		if (defaultVHostItem != null && !vhostList.getVHostMap().containsKey(defaultVHostItem.getName()))
		{
			vhostList.getVHostMap().put(defaultVHostItem.getName(), defaultVHostItem);
			vhostList.notifyVHostItemCreate(defaultVHostItem);
		}
	}

	/**
	 * Samples every licence counter into its tracker so session-seconds keep accruing between
	 * validation events. Passing the connection limit only logs a warning.
	 */
	public void doWatchdog()
	{
		long current = connectionCounter.getCurrent();
		for (int i = 0; i < LICENSETYPE_COUNT; i++)
			licenseTrackers[i].update(licenseCounters[i].getCurrent());
		if (connectionLimit > 0 && current > connectionLimit)
			WMSLoggerFactory.getLogger(Server.class).warn("Server connection limit passed: " + current + " > " + connectionLimit);
	}

	/**
	 * key is stored as the map value for the transcoder; unregister removes by transcoder alone.
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.put(liveStreamTranscoder, key);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	/**
	 * Callbacks run on a snapshot outside the lock, so a listener that adds a listener during a
	 * callback neither deadlocks nor breaks iteration.
	 */
	private final List<IServerNotify> copyListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private final void notifyServerCreate()
	{
		for (IServerNotify listener : copyListeners())
			listener.onServerCreate(this);
	}

	/**
	 * Only listeners that implement IServerNotify2 receive this event.
	 */
	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : copyListeners())
		{
			if (listener instanceof IServerNotify2)
				((IServerNotify2) listener).onServerConfigLoaded(this);
		}
	}

	private final void notifyServerInit()
	{
		for (IServerNotify listener : copyListeners())
			listener.onServerInit(this);
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify listener : copyListeners())
			listener.onServerShutdownStart(this);
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : copyListeners())
			listener.onServerShutdownComplete(this);
	}

	public void updateLoggingDuration()
	{
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String) vhostName);
			if (vhost != null)
				vhost.updateLoggingDuration();
		}
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * No bounds check: type must be 0 to 31, or the array access throws.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}

	public LicenseCounter getLicenseCounter(int type)
	{
		return licenseCounters[type];
	}

	public LicenseSessionTracker getLicenseTracker(int type)
	{
		return (type >= 0 && type < licenseTrackers.length) ? licenseTrackers[type] : null;
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * Tests and marks in one step, so the first call for a name returns false and every later call
	 * returns true.
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			return !dynamicLogContexts.add(contextName);
		}
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}
}
