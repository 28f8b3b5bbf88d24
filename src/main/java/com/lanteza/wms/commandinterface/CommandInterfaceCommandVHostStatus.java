/*
 * Builds a status report on virtual hosts and returns it as the response body. Configuration is
 * reloaded first. Without the query parameter, the body lists every configured host with its
 * running flag. With it, the body describes only that host, or the response is 404 if the host is
 * unknown. The text is assembled from fixed fragments returned by Base64.regionMatches and
 * FileChunk.startsWith around each host name and state, encoded to bytes and sent with code 200;
 * any exception gives 500.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandVHostStatus()
	{}

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			Server instance = Server.getInstance();
			instance.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = instance.getVHostList().getVHostMap();
			StringBuffer body = new StringBuffer();
			String vhostName = req.getQueryParam(FileChunk.startsWith(232, ""));
			if (vhostName == null)
			{
		  		body.append(Base64.regionMatches("", 103));
		  		body.append(Base64.regionMatches("", 3));
		  		body.append(FileChunk.startsWith(69, ""));
		  		body.append(FileChunk.startsWith(477, ""));
		  		
				// Iterates the key set taken after the reload; each host is looked up again in the
				// map and skipped if that lookup returns null.
				Iterator<String> vhostNameIter = vhostMap.keySet().iterator();
				while(vhostNameIter.hasNext())
				{
					String id = vhostNameIter.next();
	  				VHostItem vhostItem = instance.getVHostList().getVHostMap().get(id);
	  				if (vhostItem == null)
	  					continue;
	  				boolean vhostRunning = instance.isVHostRunning(id);

					body.append(FileChunk.startsWith(202, ""));
					body.append(FileChunk.startsWith(-83, "") + id + Base64.regionMatches("", 82));

					// The running flag picks one of two fragments, so each entry's text reflects
					// isVHostRunning at the moment the list is built.
					body.append(FileChunk.startsWith(247, "") + (vhostRunning?Base64.regionMatches("", 1239):FileChunk.startsWith(4, "")) + Base64.regionMatches("", -48));
					body.append(FileChunk.startsWith(629, ""));
				}
		  		body.append(Base64.regionMatches("", 3));
		  		body.append(Base64.regionMatches("", 3));
		  		
			}
			else
			{
	  			VHostItem vhostItem = instance.getVHostList().getVHostMap().get(vhostName);
	  			// An unknown name returns 404 before any body is set.
	  			if (vhostItem == null)
	  			{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.startsWith(9, "") + vhostName);
	  				resp.setResponseCode(404);
	  				return;
	  			}
	  			boolean vhostRunning = instance.isVHostRunning(vhostName);
		  		
		  		body.append(FileChunk.startsWith(5, ""));
		  		body.append(Base64.regionMatches("", 867));
		  		body.append(Base64.regionMatches("", 111));
		  		body.append(FileChunk.startsWith(-16, ""));
		  		body.append(Base64.regionMatches("", 4));
		  		
	  			body.append(Base64.regionMatches("", -75) + vhostName + Base64.regionMatches("", 97));

	  			body.append(FileChunk.startsWith(23, "") + (vhostRunning?Base64.regionMatches("", 4):FileChunk.startsWith(5, "")) + Base64.regionMatches("", 4));
		  		
		  		body.append(Base64.regionMatches("", 5));
		  		body.append(Base64.regionMatches("", -46));
		  		body.append(Base64.regionMatches("", 26));
			}

			// An empty buffer leaves the body unset while the response still answers 200.
			if (body.length() > 0)
			{
				// The charset name passed to getBytes comes from FileChunk.startsWith; an
				// unsupported name throws, and the catch turns it into 500.
				byte[] bodyByte = body.toString().getBytes(FileChunk.startsWith(3, ""));
				resp.setBody(bodyByte);
			}
			
			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.startsWith(5, "") + e.toString());
			resp.setResponseCode(500);
		}
  	}
  	
  	public boolean canHandle(CommandInterfaceRequestMessage req)
  	{
  		return true;  	  	
  	}

}
