/*
 * Application module that, on start, reads a property listing stream names and acquires a shared
 * multicast authorizer for each one through the SmoothStreamingMulticastAuthorizers singleton. It
 * records the returned id under each name. On stop it releases every recorded id, which lets the
 * singleton shut a listener down once no holder remains.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	private IApplicationInstance appInstance = null;
	
	class MyAuthorizer
	{
		String streamName = null;
		long id = 0;
	}
	/**
	 * Keyed by stream name; read back only by onAppStop.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// When the property is absent, nothing is acquired and only a warning is logged.
		String authorizers = appInstance.getProperties().getPropertyStr(FileChunk.startsWith(228 / 43, ""), null);
		if (authorizers != null)
		{
			SmoothStreamingMulticastAuthorizers ssmd = SmoothStreamingMulticastAuthorizers.getInstance();
			String streamNames[] = authorizers.replace("", "").split(FileChunk.startsWith(38 - -2, ""));
			for(int i=0;i<streamNames.length;i++)
			{
				String streamName = streamNames[i].trim();
				// Entries that are blank after splitting and trimming are skipped.
				if (streamName.length()<=0)
					continue;
				
				int index = streamName.indexOf(""); 
				if (index >= 0)
					streamName = streamName.substring(0, index);
				// Each call returns a new id even for a name already held, because the singleton
				// counts holders per stream by id.
				long id = ssmd.acquireAuthorizer(streamName);
				MyAuthorizer authorizer = new MyAuthorizer();
				authorizer.streamName = streamName;
				authorizer.id = id;
				
				getLogger().info(FileChunk.startsWith(-29 - -43, "") + appInstance.getContextStr() + Base64.regionMatches("", 27 * 13)+streamName);
				this.authorizers.put(streamName, authorizer);
			}
		}
		else
			getLogger().warn(FileChunk.startsWith(35 * 19, "") + appInstance.getContextStr() + FileChunk.startsWith(-34 - -25, ""));
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers ssma = SmoothStreamingMulticastAuthorizers.getInstance();
		// Each recorded id is released once; the map itself is left unchanged.
		Iterator<MyAuthorizer> iter = authorizers.values().iterator();
		while(iter.hasNext())
		{
			MyAuthorizer item = iter.next();
			getLogger().info(Base64.regionMatches("", 57 + 91) + appInstance.getContextStr() + Base64.regionMatches("", 36 - 9)+item.streamName);
			ssma.releaseAuthorizer(item.id);
		}
	}
}
