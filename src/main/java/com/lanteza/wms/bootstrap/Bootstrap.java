package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Optional;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.apache.mina.common.ByteBuffer;

public class Bootstrap
{
	public static final int SERVERHOME = 0;
	public static final int APPHOME = 1;
	public static final int CONFIGHOME = 2;

	public static final String HOME_PROPERTY = "lanteza.home";
	public static final String CONFIGURL_PROPERTY = "lanteza.configurl";
	public static final String NATIVELIBPATH_PROPERTY = "lanteza.nativelibpath";
	public static final String SERVER_SETTINGS = "Server.properties";
	public static final String SERVER_XML = "Server.xml";
	public static final String VHOSTS_XML = "VHosts.xml";
	public static final String PID_FILE = "server.pid";
	public static final String LOG_CONFIG = "log4j.properties";

	public static String getServerHome(int type)
	{
		String home = System.getProperty(HOME_PROPERTY);
		if (home == null || home.length() == 0)
			home = System.getProperty("user.dir");
		File homeDir = new File(home).getAbsoluteFile();
		switch (type)
		{
			case CONFIGHOME:
				return new File(homeDir, "conf").getPath();
			case SERVERHOME:
			case APPHOME:
			default:
				return homeDir.getPath();
		}
	}

	public static String getConfigURL()
	{
		String url = System.getProperty(CONFIGURL_PROPERTY);
		return (url == null || url.length() == 0) ? null : url;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getVHostsXMLURL()
	{
		File file = new File(getServerHome(CONFIGHOME), VHOSTS_XML);
		return file.exists() ? file.getPath() : null;
	}

	public static String getNativeLibPath()
	{
		String path = System.getProperty(NATIVELIBPATH_PROPERTY);
		if (path == null || path.length() == 0)
			path = new File(getServerHome(SERVERHOME), "lib-native").getPath();
		return path;
	}

	private static File getPidFile()
	{
		return new File(getServerHome(CONFIGHOME), PID_FILE);
	}

	public static void initLogging()
	{
		File logConfig = new File(getServerHome(CONFIGHOME), LOG_CONFIG);
		if (logConfig.exists())
			PropertyConfigurator.configure(logConfig.getPath());
		else
			BasicConfigurator.configure();
	}

	public static void startServer()
	{
		initLogging();
		// the request code reads the decoder's buffers with array(), which direct buffers don't have
		ByteBuffer.setUseDirectBuffers(false);
		Server server = Server.getInstance();
		server.startServer();
		try
		{
			Writer out = new FileWriter(getPidFile());
			out.write(String.valueOf(ProcessHandle.current().pid()));
			out.close();
			getPidFile().deleteOnExit();
		}
		catch (Exception e)
		{
			System.err.println("Bootstrap: cannot write " + getPidFile() + ": " + e.toString());
		}
	}

	public static boolean stopServer()
	{
		File pidFile = getPidFile();
		if (!pidFile.exists())
		{
			System.err.println("Bootstrap: no running server (" + pidFile + " missing)");
			return false;
		}
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(pidFile));
			long pid = Long.parseLong(in.readLine().trim());
			in.close();
			Optional<ProcessHandle> handle = ProcessHandle.of(pid);
			if (!handle.isPresent())
			{
				pidFile.delete();
				System.err.println("Bootstrap: server process " + pid + " not running");
				return false;
			}
			handle.get().destroy();
			handle.get().onExit().get();
			System.out.println("Bootstrap: server " + pid + " stopped");
			return true;
		}
		catch (Exception e)
		{
			System.err.println("Bootstrap: stop failed: " + e.toString());
			return false;
		}
	}

	public static void main(String[] args)
	{
		String command = args.length > 0 ? args[0].toLowerCase() : "start";
		if (command.equals("stop"))
		{
			System.exit(stopServer() ? 0 : 1);
		}
		else if (command.equals("start"))
		{
			startServer();
			Server.getInstance().waitForStop();
			System.exit(0);
		}
		else
		{
			System.err.println("usage: Bootstrap [start|stop]");
			System.exit(2);
		}
	}
}
