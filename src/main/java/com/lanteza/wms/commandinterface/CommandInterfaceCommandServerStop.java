/*
 * Stops the whole server on request: invoke logs the request, sets response code 200 and starts a
 * ServerStopper thread, which closes the caller's session, pauses, then calls stopServer on the
 * Server instance.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandServerStop()
	{}

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.regionMatches("", -28));

		resp.setResponseCode(200);
	
		// Shutdown runs on a separate thread so invoke returns right away instead of stopping the
		// server from inside the request it is answering.
		ServerStopper serverStopper = new ServerStopper();
		serverStopper.session = req.getIoSession();
		serverStopper.start();
	}
	
	class ServerStopper extends Thread
	{
		IoSession session = null;

		public void run()
		{
			try
			{
				if (session != null)
					session.close();
				
				// Waits 500 ms after closing the session before stopping the server; failures are
				// only logged, because the response code was already set.
				Thread.currentThread().sleep((long)500);
				
				Server.getInstance().stopServer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.regionMatches("", 3) + e.toString());
			}
		}
	}
	
	public boolean canHandle(CommandInterfaceRequestMessage req)
  	{
  		return true;  	  	
  	}
	
}
