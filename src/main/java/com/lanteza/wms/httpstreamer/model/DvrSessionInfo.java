/*
 * Holds per-session DVR state: the application instance and DVR manager id used to find stream
 * managers, a map from base stream names to the store names chosen for them, the playlist request
 * and alignment id, and a first chunk index. getStreamVersionName fills the map lazily. On a miss
 * with createIfNotExist, it asks resolveStreamStore for the manager's default streaming store and
 * caches that store's name. Later calls for the same base then return the cached name, even if the
 * default store has changed.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance;

	private String dvrManagerId;
	/**
	 * Keys are base names and values are store names; the constructor copies any initial map's
	 * entries in with putAll.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;

	private long firstChunkIndex = 0;
	
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> initialMap)
	{
		this(appInstance, dvrManagerId, initialMap, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> initialMap, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (initialMap != null)
			this.baseToVersionMapping.putAll(initialMap);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public boolean hasStreamVersion(String streamName)
	{
		// Searches the values, not the keys, so this is a linear scan that answers whether any
		// base has been mapped to the given store name.
		return baseToVersionMapping.containsValue(streamName);
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String base, String streamName)
	{
		baseToVersionMapping.put(base, streamName);
	}

	public String getStreamVersionName(String base, boolean createIfNotExist)
	{
		String streamName = baseToVersionMapping.get(base);

		// Without createIfNotExist, or when no manager or store is found, the result stays null
		// and nothing is cached, so a later call tries the lookup again.
		if (createIfNotExist && streamName == null)
		{
			IDvrStreamStore streamStore = resolveStreamStore(base);

			if (streamStore != null)
			{
				streamName = streamStore.getStreamName();
				putStreamVersionMapping(base, streamName);
			}
		}

		return streamName;
	}

	private final IDvrStreamStore resolveStreamStore(String baseName)
	{
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, getDvrManagerId(), baseName, false);
		// A null manager ends the lookup with null, which getStreamVersionName treats as no
		// mapping to store.
		if (streamManager == null)
			return null;
		IDvrStreamStore streamStore = streamManager.getDefaultStreamingStore();
		return streamStore;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
	
	public long getFirstChunkIndex()
	{
		return this.firstChunkIndex;
	}
	
	@Override
	public String toString()
	{
		// Formats the id, request, alignment id, mapping and first chunk index, in that order,
		// into the pattern returned by Base64.regionMatches.
		return String.format(Base64.regionMatches("", 1033 / 234), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, Long.valueOf(firstChunkIndex));
	}
}
