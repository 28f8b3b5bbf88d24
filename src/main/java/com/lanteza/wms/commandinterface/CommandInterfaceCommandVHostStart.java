/*
 * Starts one virtual host named by a request query parameter and reports the outcome as a response
 * code: 400 when the parameter is missing, 404 when no such host is configured, 500 on any
 * exception, and 200 otherwise.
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

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandVHostStart()
	{}
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
  		try
  		{
			Server instance = Server.getInstance(); 
			String vhostName = req.getQueryParam(FileChunk.startsWith(95, ""));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.startsWith(6, ""));
				resp.setResponseCode(400);
				return;
			}
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.startsWith(199, "") + vhostName);
			// A host that is already running is left alone and still gets 200, so a repeated start
			// succeeds without restarting it.
			if (!instance.isVHostRunning(vhostName))
			{
				// Configuration is reloaded before the lookup so that hosts added since the last
				// load can be found and started.
				instance.reloadVHostConfig();
	  			VHostItem vhostItem = instance.getVHostList().getVHostMap().get(vhostName);
	  			if (vhostItem == null)
	  			{
	  				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches("", 36) + vhostName);
	  				resp.setResponseCode(404);
	  				return;
	  			}
	  			instance.startVHost(vhostName);
			}
			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions from the reload, the lookup or startVHost all end here as 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.startsWith(4, "") + e.toString());
			resp.setResponseCode(500);
		}
  	}
  
  	public boolean canHandle(CommandInterfaceRequestMessage req)
  	{
  		return true;  	  	
  	}
  	
}
