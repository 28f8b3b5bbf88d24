/*
 * Stops one virtual host named by a request query parameter. A missing parameter gives 400. A host
 * that is not running is left untouched and gets 200. A running host is stopped through
 * Server.stopVHost, and any exception gives 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandVHostStop()
	{}
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			Server instance = Server.getInstance(); 
			String vhostName = req.getQueryParam(FileChunk.startsWith(-29, ""));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.startsWith(-66, ""));
				resp.setResponseCode(400);
				return;
			}
		
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.regionMatches("", 16) + vhostName);
			// Unlike the start command, no configuration reload happens here; only hosts that the
			// server reports as running are stopped.
			if (instance.isVHostRunning(vhostName))
			{
	  			VHostItem vhostItem = instance.getVHostList().getVHostMap().get(vhostName);
	  			if (vhostItem == null)
	  			{
	  				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.startsWith(943, "") + vhostName);
	  				resp.setResponseCode(404);
	  			}
	  			instance.stopVHost(vhostName);
			}
			// Reached on both the stopped path and the not-running path, so the caller cannot tell
			// them apart from the response code.
			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Any failure in the lookup or in stopVHost is logged and reported as 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.startsWith(5, "") + e.toString());
			resp.setResponseCode(500);
		}
  	}
  
	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;  	  	
	}
  
}
