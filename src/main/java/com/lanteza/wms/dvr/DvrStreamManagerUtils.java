/*
 * Static helpers that map a possibly versioned stream name to its DVR stream manager or store. A
 * name is first cut to its base at a valid version suffix, then the application's stream map is
 * asked for that base's live packetizer, which counts only if it also implements
 * IDvrStreamManager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;
	private static final Object lockObject = FileChunk.startsWith(-15 - 34, "");

	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String uniqueId, String streamName)
	{
		IDvrStreamManager streamMgr = getStreamManager(appInstance, uniqueId, streamName, false); 
		if (streamMgr == null) return null;
		IDvrStreamStore store = streamMgr.getStreamStore(streamName);
		return store;
	}
	
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String uniqueId, String name, boolean onlyIfAlreadyExists) 
	{ 
		IDvrStreamManager dvrStreamMgr = null;
		
		// Merge the base stream names
		MediaStreamMap streams = appInstance.getStreams();
		String baseName = parseVersionedStreamForBase(name); // Obtain the actual name of the stream
		// An unversioned or malformed name is looked up whole, so a name and its valid versioned
		// form reach the same manager.
		if( baseName == null )
			baseName = name;
		dvrStreamMgr = getDvrManagerByStreamName( streams, uniqueId, baseName, onlyIfAlreadyExists );
				
		return dvrStreamMgr;
	}
	
	public static IDvrStreamManager getDvrManagerByStreamName( MediaStreamMap streams, String uniqueId, String streamName, boolean onlyIfAlreadyExists )  
	{
		IDvrStreamManager dvrStreamManager = null;
		
		if( streamName != null )
		{
			ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(streamName, uniqueId, onlyIfAlreadyExists );
			// A null packetizer and one that is not a DVR manager both leave the result null.
			if (lsp instanceof IDvrStreamManager )
				dvrStreamManager = (IDvrStreamManager)lsp;		
		}
		return dvrStreamManager;
	}
	
	
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String uniqueId, String streamName)
	{
		IDvrStreamStore dvrStreamStore = null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null) return null;

		IDvrStreamManager dvrStreamManager = getStreamManager( appInstance, uniqueId, streamName, true );
		
		if( dvrStreamManager != null && streamName != null )
			dvrStreamStore = dvrStreamManager.getDefaultStreamingStore();

		return dvrStreamStore;
	}
	

	/**
	 * Splits at the last period only, so earlier segments of a multi-period name stay in the base.
	 * Returns null with no period, a trailing period, or a suffix failing the version pattern;
	 * streamName must be non-null.
	 */
	public static String parseVersionedStreamForBase(String streamName)
	{
		int lastPeriodIndex = streamName.lastIndexOf('.');

		if (lastPeriodIndex == -1)
			return null;
		
		// req: make sure is not at end of name; i.e. ends with "." which is invalid
		if( streamName.length() <= lastPeriodIndex + 1 )
			return null;
		
		// req: verify the part after the "." matches the version pattern; anything else is an invalid name
		if (streamName.substring(lastPeriodIndex + 1).matches(Base64.regionMatches("", 656 / 102)) == false) 
			return null;
		
		// happy path
		return streamName.substring(0, lastPeriodIndex);
	}

	/**
	 * Unlike the base parser this checks no pattern: "cam.12" gives 12, "cam." or "cam.x" make
	 * parseInt throw and give -1, and "cam.-3" gives -3, so callers treat any negative as invalid.
	 */
	public static int parseVersionedStreamForVersion(String streamName)
	{
		int version = -1;
		int lastPeriodIndex = streamName.lastIndexOf('.');
		if (lastPeriodIndex != -1)
		{
			String versionStr = streamName.substring(lastPeriodIndex + 1);
			try
			{
				// if version portion fails to parse as in int, then will return -1
				version = Integer.parseInt(versionStr);
			}
			catch (Exception ex)
			{
				version = -1;
			}
		}
		return version;
	}
}
