package com.lanteza.wms.vhost;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.nio.file.Files;

/** A listed vhost started by the server in a new temporary home, with the folder of the application of its own name. */
public class TestVHost
{
	public static IVHost start(String name) throws Exception
	{
		File home = Files.createTempDirectory("lanteza-home").toFile();
		new File(home, "conf").mkdirs();
		System.setProperty(Bootstrap.HOME_PROPERTY, home.getPath());
		Server.clearInstance();
		Server server = Server.getInstance();
		VHostSingleton.setServer(server);
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(home.getPath());
		server.getVHostList().getVHostMap().put(name, item);
		server.startVHost(name);
		IVHost vhost = VHostSingleton.getInstance(name);
		new File(vhost.getHomePath() + name).mkdirs();
		return vhost;
	}

	public static void stop(String name)
	{
		if (VHostSingleton.getInstance(name) != null)
			Server.getInstance().stopVHost(name);
		Server.clearInstance();
		System.clearProperty(Bootstrap.HOME_PROPERTY);
	}
}
