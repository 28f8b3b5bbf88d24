/*
 * Thread whose run logs a message, then casts the IServer to Server and calls stopServer, so it
 * needs a Server instance.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server		= null;

	public ServerShutdownHook(IServer server)
	{
		super();
		this.server = server;
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.regionMatches("", 268 / 44));
		((Server)server).stopServer();
	}
}
