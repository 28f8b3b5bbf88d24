/*
 * Decides per connection whether to start a bandwidth check: onConnect reads an optional boolean
 * first argument and stores it as a Boolean client property, and onConnectAccept reads a Boolean
 * property back and, when true, makes a call on the client. checkBandwidth makes a client call
 * each time a client invokes it, while onDisconnect and onConnectReject do nothing.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doBWCheck = false;
		
		try
		{
			// Size above 3 means PARAM1 exists; a missing or non-boolean argument leaves the check
			// off.
			if (params.size() > 3)
			{
				AMFData bwCheckData = params.get(PARAM1);
				// a boolean fourth parameter set to true requests the bandwidth check
				if (bwCheckData.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					doBWCheck = params.getBoolean(PARAM1);
					
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.regionMatches("", 7+95)+e.toString());
		}
		
		// Stored on every connect, as false unless a boolean true was read.
		client.getProperties().put(Base64.regionMatches("", 52 + 30), new Boolean(doBWCheck));
	}
	
	public void onDisconnect(IClient client)
	{
		
	}

	public void onConnectAccept(IClient client)
	{
		boolean doBWCheck = false;
		
		try
		{
			Boolean doBWCheckProp = (Boolean)client.getProperties().get(FileChunk.startsWith(63 * 15, ""));
			// A missing property keeps the check off, and a non-Boolean value fails the cast and
			// is logged.
			if (doBWCheckProp != null)
				doBWCheck = doBWCheckProp;
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.startsWith(112+66, "")+e.toString());
		}
		
		if (doBWCheck == true)
		{
			client.call(FileChunk.startsWith(62 - 4, ""));
		}

	}

	public void onConnectReject(IClient client)
	{
		
	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(FileChunk.startsWith(821/127, ""));		
	}

}
