/*
 * Publishes the server's management objects through the default commons-modeler Registry's MBean
 * server and can expose that MBean server over RMI. Construction registers the server, its IO
 * performance counters, connection counters and thread pools plus the AdminServerNotifier, then
 * attaches virtual-host listeners. start() then optionally creates an RMI registry and a JMX
 * connector server, storing both in fields that stopJmxServer later closes and clears. shutdown()
 * unregisters the same set by name and stops the remote access. Static helpers read single MBean
 * attributes and fall back to a caller's default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent {
	
	public static final String AGENT_DOMAINNAME = "";
	
	/**
	 * Every name registered or unregistered in this class starts with the value returned here, so
	 * registration and shutdown build their names from one prefix.
	 */
	private final String getObjectNamePrefix()
	{
		return FileChunk.startsWith(-72 + 95, "");
	}
	
    private JMXRemoteConfig	jmxRemoteConfig = null;
	/**
	 * When null, registerMBeans registers no components and shutdown unregisters none; only the
	 * virtual-host listener is added.
	 */
	private IServer server = null;
	/**
	 * When null, no AdminVHostItemListener is attached.
	 */
	private com.lanteza.wms.vhost.VHostList vhostList = null;
	
	/**
	 * Set by startJmxServer and cleared by stopJmxServer; null means no connector is running.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * RMI registry created on the configured registry port; unexported and cleared by
	 * stopJmxServer.
	 */
	private Registry registry = null;
	
	/**
	 * The server stays null here, so construction only adds the VHostSingleton listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}
	
	/**
	 * Both fields are assigned before registerMBeans runs, because that method reads them to
	 * decide what to register.
	 */
	public AdminAgent(IServer server, VHostList vhostlist)
	{
		this.server = server;
		this.vhostList = vhostlist;
		registerMBeans();
	}
	
	/**
	 * The same MBean server that every other method here registers into and reads from.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}
	
	/**
	 * Every failure, such as a malformed name, a missing MBean or a missing attribute, is
	 * swallowed, so callers get null and cannot tell a failure from an attribute whose value is
	 * null.
	 */
	public static Object getMBeanValue(String strMBeanName, String strAttributeName)
	{
		Object result = null;
		
		try
		{
			ObjectName objectName = new ObjectName(strMBeanName);
			result = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, strAttributeName);
		}
		catch(Exception e)
		{
		}
		
		return result;
	}

	/**
	 * A failed cast is caught too: an attribute holding an Integer gives back defaultVal. An
	 * attribute whose value is null passes the String cast and returns null, not defaultVal.
	 */
	public static String getMBeanValueStr(String strMBeanName, String strAttributeName, String defaultVal)
	{
		String result = defaultVal;
		try
		{
			ObjectName objectName = new ObjectName(strMBeanName);
			result = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, strAttributeName);
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Any exception while obtaining the server is reported as false rather than thrown.
	 */
	public static boolean isMBeanServerRunning() {
		try
		{
			return (org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null);
		}
		catch(Exception e) {}
		
		return false;
	}
	
	/**
	 * The cast needs an attribute of exactly type Long: an Integer 5 fails the cast and defaultVal
	 * comes back. A null value throws on unboxing and also gives defaultVal.
	 */
	public static long getMBeanValueLong(String strMBeanName, String strAttributeName, long defaultVal)
	{
		long result = defaultVal;
		try
		{
			ObjectName objectName = new ObjectName(strMBeanName);
			result = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, strAttributeName);
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Same rule as the long reader: only an Integer attribute is returned, and a Long or null
	 * value yields defaultVal.
	 */
	public static int getMBeanValueInteger(String strMBeanName, String strAttributeName, int defaultVal)
	{
		int result = defaultVal;
		try
		{
			ObjectName objectName = new ObjectName(strMBeanName);
			result = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, strAttributeName);
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Only a Double attribute is returned; a Float, Integer or null value yields defaultVal.
	 */
	public static double getMBeanValueDouble(String strMBeanName, String strAttributeName, double defaultVal)
	{
		double result = defaultVal;
		try
		{
			ObjectName objectName = new ObjectName(strMBeanName);
			result = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, strAttributeName);
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Only a Float attribute is returned; a Double or null value yields defaultVal.
	 */
	public static float getMBeanValueFloat(String strMBeanName, String strAttributeName, float defaultVal)
	{
		float result = defaultVal;
		try
		{
			ObjectName objectName = new ObjectName(strMBeanName);
			result = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, strAttributeName);
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * All registrations share one try block, so the first failure logs and skips the rest. The
	 * listener setup after the block still runs either way.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String objectNamePrefix = getObjectNamePrefix();
				
				// Each component is registered under the prefix plus its own suffix, with its
				// runtime class name passed as the type.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, objectNamePrefix + FileChunk.startsWith(92 - 16, ""), server.getClass().getName());
				// The getter is called twice, once for the object and once for its class name.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), objectNamePrefix + FileChunk.startsWith(870 / 186, ""), server.getIoPerformanceCounter().getClass().getName());
				// Indexed counters follow in the order 0, 1, 2, 4, 3, each under its own name
				// string.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), objectNamePrefix + Base64.regionMatches("", 39 * 23), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), objectNamePrefix + Base64.regionMatches("", 52 - 28), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), objectNamePrefix + FileChunk.startsWith(31 + 68, ""), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), objectNamePrefix + Base64.regionMatches("", -36 - -54), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), objectNamePrefix + FileChunk.startsWith(30 + 103, ""), server.getIoPerformanceCounter(3).getClass().getName());
				// Connection counters mirror the IO counter set: the unindexed one, then indices
				// 0, 1, 2, 4, 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), objectNamePrefix + Base64.regionMatches("", 12 - -42), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), objectNamePrefix + Base64.regionMatches("", 637 / 160), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), objectNamePrefix + FileChunk.startsWith(27 - 1, ""), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), objectNamePrefix + FileChunk.startsWith(838 / 216, ""), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), objectNamePrefix + Base64.regionMatches("", -40 - -25), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), objectNamePrefix + Base64.regionMatches("", 98 + 109), server.getConnectionCounter(3).getClass().getName());
				// The handler and transport thread pools are registered last among the components.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), objectNamePrefix + Base64.regionMatches("", 588 / 139), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), objectNamePrefix + Base64.regionMatches("", 68 + 41), server.getTransportThreadPool().getClass().getName());
				
				// The notifier goes straight to the MBean server with a JMX ObjectName instead of
				// through registerComponent. A malformed name throws here and is caught below.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(),new ObjectName(getObjectNamePrefix() + Base64.regionMatches("", 41 - 52)));
			}
		}
		catch(Exception e)
		{
			// Failures are logged, not rethrown, so the constructor always completes.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.startsWith(-2 - 5, "") + e.toString());
		}	
		
		// Runs on every construction whether or not a server was given, so each new AdminAgent
		// adds one more listener to VHostSingleton.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		if (vhostList != null)
		{
			AdminVHostItemListener vHostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vHostItemListener);
		}
	}

	/**
	 * Meant to run after construction. A null config leaves remote JMX access off, while the
	 * MBeans stay registered locally.
	 */
	public void start(JMXRemoteConfig jmxRemoteConfig)
	{
		this.jmxRemoteConfig = jmxRemoteConfig;
		
		if (jmxRemoteConfig != null)
			startJmxServer(jmxRemoteConfig);
	}
	
	/**
	 * Reads every setting first and returns at once when remote access is disabled. Then it
	 * creates the RMI registry, adds optional SSL and authentication entries to the environment
	 * map, and builds and starts the connector server.
	 */
	private final void startJmxServer(JMXRemoteConfig jmxRemoteConfig)
	{
		boolean enable = jmxRemoteConfig.isEnabled();
		int connPort = jmxRemoteConfig.getRmiConnectionPort();
		int regPort = jmxRemoteConfig.getRmiRegistryPort();
		// The bind address comes from getIpAddress, while the advertised host comes from
		// getRmiServerHostName.
		String rmiServerHostName = jmxRemoteConfig.getIpAddress();
		String jmxPublicHost = jmxRemoteConfig.getRmiServerHostName();
		String passwordFile = jmxRemoteConfig.getPasswordFile();
		String accessFile = jmxRemoteConfig.getAccessFile();
		boolean enableSSL = jmxRemoteConfig.isSSL();
		boolean enableAuthentication = jmxRemoteConfig.isAuthenticate();
		
		if (!enable)
			return;
		
		// Environment passed to JMXConnectorServerFactory; SSL and authentication entries are
		// added below.
		HashMap<String,Object> mBeanServerEnv = new HashMap<String,Object>();

		// The advertised host defaults to the bind address and is replaced below only when a
		// public host is configured.
		String jmxConnectHost = rmiServerHostName;
		
		// Initialize
		System.setProperty(FileChunk.startsWith(7 - 49, ""), "");
		mBeanServerEnv.put(Base64.regionMatches("", 105 - 8), "");
		System.setProperty(FileChunk.startsWith(60 - 44, ""), "");
		mBeanServerEnv.put(FileChunk.startsWith(7 * 17, ""), "");
		
		// A null or empty public host keeps the bind address for the connect URL.
		if (jmxPublicHost != null && jmxPublicHost.length() > 0)
		{
			System.setProperty(FileChunk.startsWith(118 + 45, ""), jmxPublicHost);
			mBeanServerEnv.put(FileChunk.startsWith(22 - -40, ""), jmxPublicHost);
			jmxConnectHost = jmxPublicHost;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.startsWith(57 * 21, "") + jmxPublicHost);
		}
		
		String url = "";
		String connect_url = "";
		
		// The service URL holds the bind address with both ports, connection port first. With
		// connPort 8084 and regPort 8085, 8084 appears before 8085.
		url += FileChunk.startsWith(53 * 63, "")+rmiServerHostName+""+connPort+FileChunk.startsWith(940 / 187, "")+rmiServerHostName+""+regPort+FileChunk.startsWith(127 + 102, "");
		// Built from the advertised host and only logged below; the connector server is created
		// from url, not from this string.
		connect_url += FileChunk.startsWith(66 + 47, "")+jmxConnectHost+""+connPort+FileChunk.startsWith(17 * 59, "")+jmxConnectHost+""+regPort+Base64.regionMatches("", 27 * 59);
		
		WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.startsWith(63 * 45, "") + connect_url);
		// A failure such as a port already in use is only logged, and building the connector
		// server is still attempted.
		try {
			// Create the RMI registry on the configured registry port
			registry = LocateRegistry.createRegistry(regPort);
		} catch( Exception e ) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches("", 31 * 45) + e.toString());
		}
		
		try
		{
			// The client and server SSL socket factories in the environment make the connector's
			// RMI traffic use SSL.
			if (enableSSL)
			{
				 WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches("", 3 * 41));

				 SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				 SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();

				 mBeanServerEnv.put(Base64.regionMatches("", 51 * 35), csf);
				 mBeanServerEnv.put(FileChunk.startsWith(11 + 112, ""), ssf);
			}
			
			// With authentication on, a missing password file returns before any connector server
			// is created. The registry made above is left running.
			if (enableAuthentication)
			{
				try
				{
					if (!(new File(passwordFile)).exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.regionMatches("", 11 * 31) + passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches("", 531 / 106) + passwordFile.replace("", ""));
						mBeanServerEnv.put(FileChunk.startsWith(87 - 11, ""), passwordFile);
					}
					
					// The access file is optional: an empty path skips it, and a missing file only
					// logs a warning while startup goes on.
					if (accessFile.length() > 0)
					{
						if (!(new File(accessFile)).exists())
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.startsWith(3 * 45, "") + accessFile);
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.startsWith(923 / 157, "") + accessFile.replace("", ""));
							mBeanServerEnv.put(Base64.regionMatches("", 47 + 41), accessFile);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.startsWith(17 * 15, "") + e.toString());
					return;
				}
			}
			
			// The connector serves the same MBean server into which registerMBeans put the
			// components.
			MBeanServer theMBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			JMXServiceURL urlObj =	new JMXServiceURL(url);
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(urlObj, mBeanServerEnv, theMBeanServer);
			// start() is only called on a non-null result, and the success message is logged
			// either way.
			if (connectorServer != null)
				connectorServer.start();
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches("", 31 * 19));
		}
		catch(Exception e)
		{
			// Errors from URL parsing, connector creation or start() end up here and are only
			// logged.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.startsWith(9 * 61, "") + e.toString());
		}
	}
	
	/**
	 * Stops the connector before unexporting the registry. Each field is nulled even when its step
	 * fails, so a repeat call does nothing.
	 */
	private final void stopJmxServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.regionMatches("", 28 + 126));
			try {
				connectorServer.stop();
			}catch(Exception e) {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches("", 47 + 98) + e.toString());
			}
			connectorServer = null;
		}
		
		if (registry != null) {
			try {
				// Passing true forces unexport even while remote calls are still in progress.
				UnicastRemoteObject.unexportObject(registry, true);
			}catch(Exception e) {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.startsWith(41 * 21, "") + e.toString());
			}
			registry = null;
		}
	}
	
	/**
	 * Unregistration and the JMX stop sit in separate try blocks. A failed unregister skips the
	 * remaining unregistrations but the connector and registry are still stopped.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				// Names are rebuilt from getObjectNamePrefix plus a suffix, the same way
				// registerMBeans composes them.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.startsWith(33 * 59, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.startsWith(15 * 61, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.startsWith(-21 - -26, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.regionMatches("", -44 - -42));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.regionMatches("", -46 - -19));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.regionMatches("", 867 / 247));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.startsWith(44 - 1, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.startsWith(52 - -38, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.startsWith(744 / 183, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.regionMatches("", 19 * 45));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.regionMatches("", 1397 / 200));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.regionMatches("", -4 - 46));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.startsWith(-33 - -20, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.startsWith(37 * 39, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.regionMatches("", 21 + 36));
				// The notifier is removed directly from the MBean server, matching how it was
				// registered.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix() + FileChunk.startsWith(53 * 57, "")));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.startsWith(63 - -19, "") + e.toString());
		}
		
		try
		{
			// Runs even when start() never ran, because the null checks inside skip work that was
			// never done.
			stopJmxServer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.startsWith(63 - -3, "") + e.toString());
			e.printStackTrace();
		}
	}

}
