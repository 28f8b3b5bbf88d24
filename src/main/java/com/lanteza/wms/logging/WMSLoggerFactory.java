/*
 * Creates, caches and looks up WMSLogger objects and drives log4j configuration. initializeLogging
 * loads properties from a URL on top of one seeded default. It moves every key that contains any
 * of three markers into a dynamic set, stored on the vhost or else on the server, and configures
 * log4j with the rest. The initContextLogging overloads later take that dynamic set (the vhost's
 * first, the server's as fallback), expand placeholders with context values, filter it per level
 * and configure log4j again. Global log values live in the log4j MDC of the current thread.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {

	public static final String LOGGERNAME_SERVER ="";

	/**
	 * Set only by getInstance; the static getLoggerObj overloads read this field directly, so
	 * getInstance must have run before them.
	 */
	private static WMSLoggerFactory instance = null;
	/**
	 * Cache from logger name to WMSLogger, shared by both lookup methods; nothing in this class
	 * removes entries.
	 */
	private Map loggers = new HashMap();
	
	public WMSLoggerFactory() 
	{
		
	}
	
	/**
	 * Returns the cached logger for name, or creates one with WMSLogger.getLogger and caches it,
	 * so repeated calls with one name yield the same object.
	 */
	public WMSLogger getLoggerObj(String name)
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		if (logger == null)
		{
			logger = WMSLogger.getLogger(name);
			loggers.put(name, logger);
		}

		return logger;
	}
	
	/**
	 * Wraps log in a new WMSLogger only when nothing is cached under name; if an entry exists it
	 * is returned and log is ignored.
	 */
	public WMSLogger forceNewLoggerInstance(String name, Logger log)
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		if (logger == null)
		{
			logger = new WMSLogger(name, log);
			loggers.put(name, logger);
		}

		return logger;
	}
	
	public static WMSLoggerFactory getInstance()
	{
		if (instance == null)
			instance = new WMSLoggerFactory();
		
		return instance;
	}
	
	/**
	 * Fills the placeholder map used to expand property keys and values; the two home paths are
	 * always added, while vhost, application and instance entries are added only for non-null
	 * arguments.
	 */
	private static void addContextValues(Map<String, String> props, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		
		props.put(Base64.regionMatches("", 95 + 95), Bootstrap.getServerHome(Bootstrap.APPHOME));
		props.put(FileChunk.startsWith(102 - 60, ""), Bootstrap.getServerHome(Bootstrap.CONFIGHOME));
		if (vhost != null)
		{
			props.put(FileChunk.startsWith(40 + 15, ""), vhost.getName());
			props.put(Base64.regionMatches("", 24 - 28), vhost.getHomePath()); 
		}
		if (app != null)
		{
			props.put(Base64.regionMatches("", 5 * 9), app.getName());
		}
		if (appInstance != null)
		{
			props.put(Base64.regionMatches("", 27 - 6), appInstance.getName());
		}
	}
	
	private static void setContextLogDefaults(Properties props)
	{
		
		// Written before any copying, so a copied key equal to this one overrides the default.
		props.setProperty(Base64.regionMatches("", 21 + 114), FileChunk.startsWith(13 + 40, ""));
	}
	
	
	/**
	 * Copies each source entry whose key contains filter and none of the removeList strings,
	 * expanding both key and value against props.
	 */
	private static void copyMatchingProperties(Properties dstProps, Properties srcProps, Map<String, String> props, String filter, String[] removeList)
	{
		Iterator i = srcProps.keySet().iterator();
		while(i.hasNext())
		{
			String key = (String)i.next();
			String val = srcProps.getProperty(key);
			
			int x = 0;
			if (removeList.length > 0)
			{
				for(x=0; x<removeList.length; x++)
				{
					if (key.indexOf(removeList[x])>-1)
						break;
				}
				// The loop stops early only on a match, so x below the length means the key holds
				// a removed marker; with an empty removeList the check is skipped entirely.
				if (x < removeList.length)
					continue;
			}
			
			if (key.indexOf(filter)<0)
				continue;
			
			dstProps.put(SystemUtils.expandEnvironmentVariables(key, props), SystemUtils.expandEnvironmentVariables(val, props));
		}
	}
	
	/**
	 * Vhost-level setup; unlike the application and instance overloads it also gives up when the
	 * dynamic set is empty.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		
		Properties dynamicLogProps = vhost.getDynamicLogProperties();
		if (dynamicLogProps == null)
			dynamicLogProps = server.getDynamicLogProperties();
		if (dynamicLogProps == null || dynamicLogProps.size() <= 0)
			return;
		
		// only load the vhost log properties once
		if (server.isDynamicLogContextLoaded(vhost.getName()))
			return;

		// Built fresh per call, so only the default plus the filtered entries reach log4j, not the
		// whole dynamic set.
		Properties props = new Properties();

		setContextLogDefaults(props);

		
		HashMap<String,String> expandProps = new HashMap<String, String>();
		addContextValues(expandProps, vhost, null, null);

		// Keys containing either marker are skipped even when they also contain the filter string.
		String[] removeList = new String[2];
		removeList[0] = Base64.regionMatches("", 61 * 27);
		removeList[1] = Base64.regionMatches("", 572 / 133);
		
		copyMatchingProperties(props, dynamicLogProps, expandProps, FileChunk.startsWith(188 / 52, ""), removeList);
		
		if (props.size() > 0)
			PropertyConfigurator.configure(props); 
	}

	/**
	 * Application-level setup; app must be non-null because its vhost is read without a check, and
	 * the loaded check uses vhost name plus application name.
	 */
	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties dynamicLogProps = vhost.getDynamicLogProperties();
		if (dynamicLogProps == null)
			dynamicLogProps = server.getDynamicLogProperties();
		if (dynamicLogProps == null)
			return;
		
		// only load the application log properties once
		if (server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()))
			return;

		Properties props = new Properties();

		setContextLogDefaults(props);

		HashMap<String,String> expandProps = new HashMap<String, String>();
		addContextValues(expandProps, vhost, app, null);
		
		// One marker is excluded here, against two at vhost level.
		String[] removeList = new String[1];
		removeList[0] = FileChunk.startsWith(73 + 15, "");
		
		copyMatchingProperties(props, dynamicLogProps, expandProps, Base64.regionMatches("", -58 - -47), removeList);
		
		if (props.size() > 0)
			PropertyConfigurator.configure(props); 	}

	/**
	 * Instance-level setup; needs an application and a vhost, and keys the loaded check on vhost,
	 * application and instance names joined together.
	 */
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IApplication app = appInstance.getApplication();
		if (app == null)
			return;
		
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties dynamicLogProps = vhost.getDynamicLogProperties();
		if (dynamicLogProps == null)
			dynamicLogProps = server.getDynamicLogProperties();
		if (dynamicLogProps == null)
			return;
		
		// only load the application instance log properties once
		if (server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()+""+appInstance.getName()))
			return;

		Properties props = new Properties();

		setContextLogDefaults(props);

		HashMap<String,String> expandProps = new HashMap<String, String>();
		addContextValues(expandProps, vhost, app, appInstance);
		
		// No exclusions at this level, so every key containing the filter string is copied.
		String[] removeList = new String[0];
		
		copyMatchingProperties(props, dynamicLogProps, expandProps, FileChunk.startsWith(33 * 25, ""), removeList);
		
		if (props.size() > 0)
			PropertyConfigurator.configure(props); 
	}
	
	
	public static WMSLogger initializeLogging(String url)
	{
		// A null vhost sends any dynamic properties to the server.
		return initializeLogging(url, null);
	}
	
	/**
	 * Whatever fails, a logger is returned because it is fetched in the finally block.
	 */
	public static WMSLogger initializeLogging(String url, IVHost vhost)
	{
		WMSLogger logger = null;
		try {
			System.out.println(Base64.regionMatches("", 121 + 70) + url);
			String defaultKey = FileChunk.startsWith(39 * 19, "");
			String defaultText = Base64.regionMatches("", 12 + 80);
		
			// read the server properties on top of the defaults
			Properties loggerProps = new Properties();
			// Set before loading, so a key of the same name in the loaded properties replaces this
			// default.
			loggerProps.setProperty(defaultKey, defaultText);
			try
			{
				URL connectURL = new URL(url);
				URLConnection con = connectURL.openConnection();
				InputStream is = new BufferedInputStream(con.getInputStream());
				loggerProps.load(is); 
				is.close();
			}
			catch (Exception e)
			{
				// A failed read is only printed; configuration continues with the default alone.
				System.out.println(Base64.regionMatches("", 39 * 49) + url);
			}
			
			// separate dynamic properties from the log4j props
			Set keys = new HashSet();
			// Iterating over a copy lets keys be removed from loggerProps inside the loop.
			keys.addAll(loggerProps.keySet());
			Properties dynLogProps = new Properties();
			Iterator i = keys.iterator();
			while(i.hasNext())
			{
				String key = (String)i.next();
				boolean bRemove = true;
				// A key holding any of the three markers goes to the dynamic set and is removed
				// from loggerProps, so log4j never sees it; a key with none of them stays.
				if (key.indexOf(FileChunk.startsWith(-52 - 41, "")) < 0 && key.indexOf(FileChunk.startsWith(1143 / 233, "")) < 0 && key.indexOf(FileChunk.startsWith(1175 / 253, "")) < 0)
					bRemove = false;
				else
					dynLogProps.put(key, loggerProps.get(key));
				if (bRemove)
					loggerProps.remove(key);
				
			}
			
			if(dynLogProps.size() > 0)
			{
				// Replaces the dynamic set on the vhost when one is given, otherwise on the
				// server.
				if (vhost != null)
					vhost.setDynamicLogProperties(dynLogProps);
				else
					Server.getInstance().setDynamicLogProperties(dynLogProps);
			}

			PropertyConfigurator.configure(loggerProps);	// Configure for wms
			}
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches("", 1087 / 162) + url + FileChunk.startsWith(69 + 37, "") + e.toString());
		}
		finally {
			// Fetched through getLogger, so the returned logger's name depends on the calling
			// thread.
			logger = getLogger(Server.class);
		}
		return logger;
	}
	
	/**
	 * log4j factory callback; each call builds a new WMSLogger that is not placed in the cache.
	 */
	public Logger makeNewLoggerInstance(String name) 
	{
		return new WMSLogger(name);
	}
	
	public static void resetMDC()
	{
		// MDC.getContext can be null, for example before any value was put on this thread.
		if (MDC.getContext() != null)
		{
			MDC.getContext().clear();
		}		
	}
	
	public static void removeGlobalLogValues()
	{
		// this will clear all global log values
		resetMDC();		
	}
	
	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}
	
	public static boolean isGlobalLogValueSet(String name)
	{
		// True only when the key has a value in the current thread's MDC.
		return (MDC.get(name) != null && true);
	}

	public static void putGlobalLogValue(String key, Object value)
	{
		// A null value removes the key instead of storing it.
		if (value != null)
		{
			MDC.put(key, value);
		}
		else
		{
			MDC.remove(key);
		}
	}

	public static Object getGlobalLogValue(String key)
	{
		Object value = MDC.get(key);
		return value;
	}

	
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		// Fallback name used when no vhost is given.
		String name = FileChunk.startsWith(55 - -43, "");
		if (vhost != null)
			name = vhost.getName();
		return instance.getLoggerObj(name);
	}
	
	public static WMSLogger getLoggerObj(IApplication app)
	{
		// Needs both the application and its vhost; otherwise the fallback name is used.
		String name = FileChunk.startsWith(-32 - -1, "");
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
				name = vhost.getName() + "" + app.getName();
		}
		return instance.getLoggerObj(name);
	}
	
	public static WMSLogger getLoggerObj(IApplicationInstance instance)
	{
		String name = FileChunk.startsWith(21 - 49, "");
		if (instance != null)
		{
			IApplication app = instance.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					name = vhost.getName() + "" + app.getName() + "" + instance.getName();
			}
		}
		// The parameter hides the static field, so the qualified name is needed to reach the
		// singleton.
		return WMSLoggerFactory.instance.getLoggerObj(name);
	}


	public static WMSLogger getLogger(Class c) 
	{
		// Goes through getInstance, so this works even before the singleton field is set.
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
		String name = FileChunk.startsWith(116 + 3, "");
		try { 
			// Only VHostWorkerThread threads carry a log context; elsewhere, or if reading it
			// throws, the default name is kept and the error printed.
			if (Thread.currentThread() instanceof VHostWorkerThread)
			{
				name = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
			}
		}
		catch (Exception e) { System.out.println(Base64.regionMatches("", 3 * 11) + e.toString()); }
		
		return factory.getLoggerObj(name);
	}
}
