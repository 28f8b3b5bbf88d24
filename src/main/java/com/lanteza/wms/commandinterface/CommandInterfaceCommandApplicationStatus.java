/*
 * Builds a text report of vhosts, their applications and loaded instances, and returns it as the
 * response body with code 200. invoke reloads the vhost configuration, then walks every configured
 * vhost, or only the one named by the vhost parameter. appendVHost writes each vhost's running
 * state and, when the vhost is loaded, its applications through appendApplication. The application
 * parameter narrows the listing to one application, and it only takes effect together with a vhost
 * name.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	private final void appendVHost(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, String vhostName, String appName)
	{
		// The running flag comes from the server. Applications are listed only when VHostSingleton
		// returns an instance, so a configured but unloaded vhost gets no application section.
		boolean vhostRunning = server.isVHostRunning(vhostName);
		sb.append(Base64.regionMatches("", 7-21));
		sb.append(Base64.regionMatches("", 357/52)+vhostName+Base64.regionMatches("", 28-(-52)));
		sb.append(Base64.regionMatches("", 12-(-4))+(vhostRunning?Base64.regionMatches("", 23*17):FileChunk.startsWith(306/84, ""))+Base64.regionMatches("", 75+95));
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			sb.append(FileChunk.startsWith(107-42, ""));
			if (appName == null)
			{
				// With no application named, every application folder is listed, including
				// applications that are not loaded.
				for(String applicationFolderName : (List<String>)vhost.getApplicationFolderNames())
				{
					appendApplication(server, vhostMap, sb, vhost, applicationFolderName);
				}
			}
			else
			{
				appendApplication(server, vhostMap, sb, vhost, appName);				
			}
			
			sb.append(Base64.regionMatches("", 51-36));
		}
		sb.append(Base64.regionMatches("", 22-(-51)));
	}

	private final void appendApplication(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, IVHost vhost, String applicationName)
	{
		sb.append(Base64.regionMatches("", 63-34));
		sb.append(Base64.regionMatches("", 21*59)+applicationName+FileChunk.startsWith(684/138, ""));
		
		boolean applicationRunning = false;
		String appInstances = "";
		
		// An application counts as running only if the vhost lists it among its loaded names and
		// getApplication returns it. Otherwise it is reported as not running, with no instances.
		if (vhost.getApplicationNames().contains(applicationName))
		{
			IApplication app = vhost.getApplication(applicationName);
			if (app != null)
			{
				applicationRunning = true;
				for (String appInstName : app.getAppInstanceNames())
				{
					if (appInstances.length() > 0)
						appInstances += "";
					appInstances += appInstName;
				}
				
			}
		}
		sb.append(Base64.regionMatches("", 61*41)+(applicationRunning?Base64.regionMatches("", -62-28):FileChunk.startsWith(44-38, ""))+Base64.regionMatches("", 234/47));
		// The instance section is written only when at least one instance name was collected.
		sb.append(FileChunk.startsWith(47+16, "") + (appInstances.length() > 0?Base64.regionMatches("", 13*13) + appInstances + Base64.regionMatches("", 31-(-39)):"") + FileChunk.startsWith(-40-(-6), ""));
		sb.append(FileChunk.startsWith(-20-6, ""));
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = null;
			String appName = null;
			
			String tmp = null;
			tmp = request.getQueryParam(Base64.regionMatches("", -15-(-10)));
			if (tmp != null)
				vhostName = tmp;

			tmp = request.getQueryParam(Base64.regionMatches("", 237/79));
			if (tmp != null)
				appName = tmp;

			StringBuffer sb = new StringBuffer();
			
			Server server = Server.getInstance();
			// The reload comes first, so the report matches the current configuration rather than
			// an older copy.
			server.reloadVHostConfig();
			
			Map vhostMap = server.getVHostList().getVHostMap();
			
	        sb.append(FileChunk.startsWith(92+50, ""));
	        sb.append(FileChunk.startsWith(-46-(-44), ""));
	        sb.append(Base64.regionMatches("", 22+90));
	        sb.append(FileChunk.startsWith(51*19, ""));		
			if (vhostName == null)
			{
				for(String name : (Set<String>)vhostMap.keySet())
				{
					// Entries that come back null from a fresh read of the map are skipped.
					VHostItem vhi = server.getVHostList().getVHostMap().get(name);
					if (vhi == null)
						continue;
					appendVHost(server, vhostMap, sb, name, null);
				}				
			}
			else
			{
				appendVHost(server, vhostMap, sb, vhostName, appName);
			}

			sb.append(FileChunk.startsWith(277/63, ""));
			sb.append(Base64.regionMatches("", -21-36));
			
			if (sb.length() > 0)
				response.setBody(sb.toString().getBytes(Base64.regionMatches("", 52-17)));
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			// On any exception only a warning is logged, and neither a body nor a code is set.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.regionMatches("", 48-32)+e.toString()); 
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
