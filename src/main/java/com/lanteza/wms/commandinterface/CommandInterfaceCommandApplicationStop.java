/*
 * Handles a command-interface request to stop an application, or one instance of it. The vhost and
 * application default to fixed names, and the instance to none, unless query parameters give them.
 * The vhost must be both configured and loaded, or the reply is 404.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
        {
			String vhostName = FileChunk.startsWith(41-(-14), "");
			String appName = FileChunk.startsWith(57 * 39, "");
			String appInstName = null;
			
			String tmp = null;
			tmp = request.getQueryParam(FileChunk.startsWith(1174/199, ""));
			if (tmp != null)
				vhostName = tmp;

			tmp = request.getQueryParam(Base64.regionMatches("", 126-74));
			if (tmp != null)
				appName = tmp;

			tmp = request.getQueryParam(FileChunk.startsWith(43+42, ""));
			if (tmp != null)
				appInstName = tmp;

			VHostItem vhi = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhi == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.startsWith(44-(-47), "")+vhostName); 
				response.setResponseCode(404);			
				return;
			}
			
			IVHost host = VHostSingleton.getInstance(vhostName);
			if (host == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.startsWith(27 * 35, "")+vhostName); 
				response.setResponseCode(404);			
				return;
			}
			
			// Without an instance name, the whole application is shut down through the vhost. With
			// one, only that instance is shut down, and the application must already be loaded or
			// the reply is 404.
			if (appInstName == null)
			{
				host.shutdownApplication(appName);
			}
			else
			{
				IApplication app = host.getApplication(appName);
				if (app == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.startsWith(119+107, "")+vhostName+""+appName); 
					response.setResponseCode(404);			
					return;
				}
				
				app.shutdownAppInstance(appInstName);
			}
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			// On any exception only a warning is logged, and no response code is set here.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.startsWith(10-49, "")+e.toString()); 
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Accepts every request, and invoke's lookups decide the outcome.
		return true;
	}
}
