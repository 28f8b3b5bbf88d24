/*
 * Exposes media caster operations as client request handlers, each reading the caster id from
 * parameter index 3 and working on the application's MediaCasterStreamMap. acquireMediaCaster and
 * releaseMediaCaster keep one holder per id that counts how many acquires this module made on the
 * item. onAppStop uses those counts to release every outstanding acquire before clearing the
 * holders. All holder access synchronizes on the holders map. getLockCount, getPlayerCount and
 * getStreamNames answer through sendResult, while resetStream and shutdownStream send no result.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	class MediaCasterHolder
	{
		/**
		 * This counts acquires made through this module on streamItem. The holder is removed once
		 * it falls to 0.
		 */
		int acquireCount = 0;
		String mediaCasterId = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String mediacasterId, String streamType, MediaCasterStreamItem streamItem)
		{
			this.mediaCasterId = mediacasterId;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}

	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.startsWith(20 + 44, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches("", 43 * 47) + appInstance.getApplication().getName() + "" +appInstance.getName());
		synchronized(holders)
		{
			Collection<MediaCasterHolder> holdersvals = holders.values();
			for(MediaCasterHolder h : holdersvals)
			{
				// The loop releases once per recorded acquire, so the item's own count drops by
				// exactly what this module added. Acquires made elsewhere are left untouched.
				while(h.acquireCount > 0)
				{
					getLogger().info(FileChunk.startsWith(803 / 252, "") + h.mediaCasterId);
					h.streamItem.release();
					h.acquireCount--;
				}
			}
			holders.clear();
		}
	}

	public void getLockCount(IClient client, RequestFunction function, AMFDataList params) 
	{
		int count = 0;
		
		String mediacasterId = params.getString(3);
		// getMediaCaster does not create or acquire, so an unknown id answers 0 and is logged.
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediacasterId);
		
		if (mediaCasterItem != null)
			count = mediaCasterItem.getLockCount();
		else
			getLogger().info(Base64.regionMatches("", -36 - 40) + mediacasterId);
		
		sendResult(client, params, count);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params) 
	{
		int count = 0;
		
		String mediacasterId = params.getString(3);
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediacasterId);
		
		if (mediaCasterItem != null)
			count = mediaCasterItem.getPlayerCount();
		else
			getLogger().info(FileChunk.startsWith(55 * 53, "") + mediacasterId);
		
		sendResult(client, params, count);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params) 
	{
		AMFDataArray returnList = new AMFDataArray();
		
		// The names are the map's id strings, copied under its lock.
		List<String> streamNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for(String name : streamNames)
			returnList.add(new AMFDataItem(name));
		sendResult(client, params, returnList);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterStream = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterStream != null)
			mediaCasterStream.reset();
		else
			getLogger().info(FileChunk.startsWith(61 + 21, "") + streamName);
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params) 
	{
		String mediacasterId = params.getString(3);
		MediaCasterStreamItem mediaCasterStream = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediacasterId);
		if (mediaCasterStream != null)
			mediaCasterStream.shutdown(false);
		else
			getLogger().info(Base64.regionMatches("", 7 * 53) + mediacasterId);
	}

	/**
	 * An optional stream type is read from index 4. The first acquire of an id goes through the
	 * map's stream-type acquire, and later ones reuse the holder's item. The holder is keyed by id
	 * alone, so a later call with another type still reuses the first item. For example, acquiring
	 * "cam1" twice leaves acquireCount at 2.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params) 
	{
		String mediacasterId = params.getString(3);
		
		String streamType = null;
		
		if (4<params.size())
			streamType = params.getString(4);
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(mediacasterId);
			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (streamType==null)
					streamType = appInstance.getStreamType();
				// This is null when the type or config cannot be resolved. In that case no holder
				// is stored and only an error is logged.
				MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().acquire(mediacasterId, streamType);
				
				if (streamItem != null)
				{
					holder = new MediaCasterHolder(mediacasterId, streamType, streamItem);
					holder.acquireCount++;
					holders.put(mediacasterId, holder);
				}
				else
				{
					getLogger().error(Base64.regionMatches("", 45 * 21) + mediacasterId +
							FileChunk.startsWith(94 + 112, "") + streamType +
							Base64.regionMatches("", 90 + 122));
				}
			}
			else
			{
				holder.streamItem.acquire();
				holder.acquireCount++;
			}
			if (holder != null)
				getLogger().info(FileChunk.startsWith(24 - -7, "") + mediacasterId + FileChunk.startsWith(51 * 17, "") + streamType + FileChunk.startsWith(92 + 35, ""));
		}
	}
	
	/**
	 * Each call undoes one acquire, and at 0 the holder is dropped. An id with no holder is logged
	 * as an error and releases nothing.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params) 
	{
		String mediacasterId = params.getString(3);
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(mediacasterId);
			if (holder != null)
			{
				holder.streamItem.release();
				holder.acquireCount--;
				if (holder.acquireCount == 0)
					holders.remove(mediacasterId);
				getLogger().info(FileChunk.startsWith(220 / 39, "") + mediacasterId + Base64.regionMatches("", 27 - -34));
			}
			else
				getLogger().error(Base64.regionMatches("", -64 - -7) + mediacasterId + Base64.regionMatches("", 53 * 41));
		}
	}

}
