/*
 * Handles a command-interface request to start one application instance. Fixed default vhost,
 * application and instance names are each replaced by a query parameter when one is present. The
 * vhost must be both configured and loaded, and then the instance is started and 200 is returned.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
        {
			String vhostName = FileChunk.startsWith(-60-(-42), "");
			String appName = FileChunk.startsWith(476/87, "");
			String appInstName = FileChunk.startsWith(1082/223, "");
			
			String tmp = null;
			tmp = request.getQueryParam(FileChunk.startsWith(57 * 21, ""));
			if (tmp != null)
				vhostName = tmp;

			tmp = request.getQueryParam(Base64.regionMatches("", 654/193));
			if (tmp != null)
				appName = tmp;

			tmp = request.getQueryParam(Base64.regionMatches("", 872/216));
			if (tmp != null)
				appInstName = tmp;

			// A vhost missing from the server's configured map gets 404 before any attempt is made
			// to load it.
			VHostItem vhi = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhi == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches("", 13*49) + vhostName); 
				response.setResponseCode(404);			
				return;
			}
			
			// Being configured is not enough: a null from VHostSingleton also gives 404.
			IVHost host = VHostSingleton.getInstance(vhostName);
			if (host == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.startsWith(357/109, "") + vhostName); 
				response.setResponseCode(404);			
				return;
			}
			
			host.startApplicationInstance(appName,appInstName);
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			// On any exception only a warning is logged, and no response code is set here.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.startsWith(15-(-3), "")+e.toString()); 
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Accepts every request, and invoke's lookups decide the outcome.
		return true;
	}
}
