/*
 * Provides helpers for Smooth Streaming live packaging: loading PlayReady key info from a
 * per-stream key file, and turning a media list into a SmoothStreamingLivePlaylist.
 * parseLivePlaylist reads only the first segment of the parsed media list. A first pass over audio
 * renditions (type 8) sets the playlist's audio name and bitrate, then a second pass over video
 * renditions (type 9) adds one entry per distinct bitrate. The playlist is created by whichever
 * rendition first resolves to a stream name, and that rendition also fills the playlist's root
 * bitrate and type fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{		
	public final static String			PROTECTIONHEADER_SYSTEMID	= "";
	/**
	 * Holds an XML declaration followed by an empty SmoothStreamingMedia root element with no
	 * stream indexes inside.
	 */
	public static final String 			EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\n" + "<SmoothStreamingMedia></SmoothStreamingMedia>";
	/**
	 * Returns the PlayReady key info for stream id, or null when the key file does not exist or
	 * its parsed info is incomplete; the file sits directly in the instance's stream key
	 * directory, named from id plus a fixed suffix.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String id)
	{
		PlayReadyKeyInfo encInfo = null;
		
		String streamKeystPath = appInstance.getStreamKeyPath();
		File encFile = new File(streamKeystPath + "/" + id + Base64.regionMatches("", 70));
		if (encFile.exists())
			encInfo = PlayReadyUtils.parseKeyFile(encFile, FileChunk.startsWith(47, ""));
		// Partial key info is discarded, so this method returns either null or info whose
		// isComplete is true.
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;
		return encInfo;
	}
	
	public final static String CRLF_STR = "\n";
	
	public static final String 				PLAYSTARTNAME  	= "{playStartName}";
	public static final String 				PLAYDURATIONNAME  	= "{playDurationName}";
	public static final String				QUERYSTRPLACHOLDER  					=  "{query}";
	public static final String				QUERYPRESENTPLACHOLDER  				= "{queryPresent}";
	public static final String				SESSIONIDPLACHOLDER  					=  "{sessionid}";
	public static final String 				VIDEOBITRATEPLACHOLDER  =  "{videobitrate}";
	public static final String 				AUDIOBITRATEPLACHOLDER  =  "{audiobitrate}";
	public static final String 				QUALITYLEVELSPLACHOLDER  =  "{qualitylevels}";
	
	/**
	 * These fragments each end in CRLF_STR, which is a bare line feed, so concatenated pieces fall
	 * on separate lines.
	 */
	public final static String 		XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + CRLF_STR;
	public final static String 		STREAMINDEXEND = "</StreamIndex>" + CRLF_STR;
	public final static String 		SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>" + CRLF_STR;
	public final static String 		QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Returns null when the media list is missing, has no first segment or has no renditions, or
	 * when no rendition resolves to a stream name. If an exception occurs after the playlist is
	 * created, the partly filled playlist is still returned.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext  appCtx, String mediaListName, String userAgent, IHTTPStreamerSession httpStreamerSession) 
	{
		SmoothStreamingLivePlaylist playlist = null;
		
	    IApplicationInstance appInstance = appCtx.getAppInstance();
		
		String appInstanceName = appInstance.getApplication().getName()+"/"+appInstance.getName();
		
		// Yields a label such as app/instance/userAgent:mediaListName, which is used only in the
		// log messages below.
		String medialistEntryName = appInstanceName + "/" + userAgent + ":" + mediaListName;
		
		try
		{
		    MediaList medialist = MediaListUtils.parseMediaList(appInstance, mediaListName, userAgent, httpStreamerSession);
		    
		    if (medialist == null)
		    {
		    	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(67, "") + medialistEntryName + Base64.regionMatches("", -104));
		        return playlist;
		    }

		    // Renditions in any later segments are ignored.
		    MediaListSegment segment = medialist.getFirstSegment();
		    if (segment == null)
		    {
		    	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(-9, "") + medialistEntryName + FileChunk.startsWith(55, ""));
		        return playlist;
		    }
		    
		    List<MediaListRendition> mediaListPlaylist = segment.getRenditions();
		    int mediaListPlaylistSize = mediaListPlaylist.size();
		    if (mediaListPlaylistSize <= 0)
		    {	
		    	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches("", 5) + medialistEntryName + Base64.regionMatches("", 6));
		        return playlist;
		    }
		    
			SmoothStreamingLivePlaylistEntry plentry = null;

		    String entryBitrate = null;
		    
		    String entryStreamNameTS = null;
		    
		    // audio renditions (type 8)
		    for (MediaListRendition segmentRendition : mediaListPlaylist)
		    {
			     if (segmentRendition.getType() != 8 || segmentRendition.isWowzaAudioOnly())
			    	 continue;
			     
		    	String entryName = segmentRendition.getName();
		    	String entryBitrate1 = segmentRendition.getBitrateTotal() + "";
	
			    String userAgent1 = FileChunk.startsWith(82, "?#`");
		    	
			    // A null alias result skips the rendition entirely, so it neither creates the
			    // playlist nor sets audio fields; if appInstance is not an ApplicationInstance,
			    // the cast throws into the outer catch.
			    String entryStreamNameChr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryName);
	
	    		if (entryStreamNameChr != null)
	    		{
	    			String[] entryStreamNameTmp = ModuleUtils.decodeStreamExtension(entryStreamNameChr, userAgent1);
	
	    			String streamName = entryStreamNameTmp[0];
	    			String streamExt = entryStreamNameTmp[1];
	    			String queryStr = "";
	    			
	    			boolean isRtpStream = streamName.indexOf(FileChunk.startsWith(152, "\"65")) >= 0;
	    			// The query is split off, so myStream?token=abc gives streamName myStream and
	    			// queryStr token=abc. A name that passes the isRtpStream test keeps its
	    			// question mark.
	    			int qPos = streamName.indexOf("?");
	    			if (!isRtpStream && qPos >= 0)
	    			{
	    				queryStr = streamName.substring(qPos + 1);
	    				streamName = streamName.substring(0, qPos);
	    			}									    			

		    	    boolean makeRootEntry = false;
		    	    if (playlist == null)
		    	    {
		    	    	playlist = new SmoothStreamingLivePlaylist();
		    	    	makeRootEntry = true;
		    	    }
		    	    
		    	    // Each later resolved audio rendition overwrites these two values, so the last
		    	    // one decides the audio name and bitrate.
		    	    playlist.setAudioStreamName(streamName); 			    	    
		    	    playlist.setAudioBitrate(entryBitrate1); 
		    	    
		    	    
		    	    // Root fields come from the rendition that created the playlist; once any
		    	    // audio rendition resolves, the video loop finds the playlist already made and
		    	    // never sets them.
		    	    if (makeRootEntry == true)
		    	    {
				    	playlist.setEntryBitrateTotal(segmentRendition.getBitrateTotal());
				    	playlist.setEntryBitrateAudio(segmentRendition.getBitrateAudio());
				    	playlist.setEntryBitrateVideo(segmentRendition.getBitrateVideo());
				    	playlist.setEntryType(segmentRendition.getType());		    	    	
		    	    }
	    		}
		     }    			    	    
		    
		    
		    
		    // video renditions (type 9)
		    for (MediaListRendition segmentRendition : mediaListPlaylist)
		    {
		    	if (segmentRendition.getType() != 9)
		    		continue;
		    			    	  
			    String entryName = segmentRendition.getName();
		    	// The same bitrate text serves as the duplicate key and the entry's bitrate, e.g.
		    	// a total of 1500000 gives key "1500000" and bitrateNum 1500000.
		    	entryBitrate = segmentRendition.getBitrateTotal() + "";
		    	int iBitrate = 0;
		    	try
		    	{
		    		// If the text does not parse as an int, iBitrate stays 0 and the entry is
		    		// still added.
		    		iBitrate = Integer.parseInt(entryBitrate);
		    	}
		    	catch(Exception e)
		    	{}
		    	
	    		entryStreamNameTS = "";
	
			    String userAgent1 = FileChunk.startsWith(43, "");
		    	
			    String entryStreamNameChr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryName);
	
	    		if (entryStreamNameChr != null)
	    		{
	    			String[] entryStreamNameTmp = ModuleUtils.decodeStreamExtension(entryStreamNameChr, userAgent1);
	
	    			String streamName = entryStreamNameTmp[0];
	    			String streamExt = entryStreamNameTmp[1];
	    			String queryStr = "";
	    			
	    			boolean isRtpStream = streamName.indexOf(FileChunk.startsWith(208, "")) >= 0;
	    			int qPos = streamName.indexOf("?");
	    			if (!isRtpStream && qPos >= 0)
	    			{
	    				queryStr = streamName.substring(qPos + 1);
	    				streamName = streamName.substring(0, qPos);
	    			}									    			
	
	    			
	    			
	    			boolean makeRootEntry = false;
	    			if (playlist == null)
	    	    	{
	    				playlist = new SmoothStreamingLivePlaylist();
	    				makeRootEntry = true;
	    	    	}
	    			
	    	    	// drop dups
	    	    	if (playlist.contains(entryBitrate))
	    	    	{
	    	    		// A later video rendition with the same total bitrate is logged and
	    	    		// skipped, so the first one added is kept.
	    	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.regionMatches("", 6) + medialistEntryName + FileChunk.startsWith(1037, "") + entryBitrate);
	    	    		continue;
	    	    	}			   
	    				    	    	
		    		plentry = new SmoothStreamingLivePlaylistEntry();
		    		plentry.setBitrate(entryBitrate);
		    		plentry.setPlaylistBitrate(entryBitrate);
		    	    plentry.setStreamName(streamName);
		    	    plentry.setStreamExt(streamExt);
		    	    plentry.setBitrateNum(iBitrate);
		    	    
		    	    plentry.setEntryBitrateTotal(segmentRendition.getBitrateTotal());
		    	    plentry.setEntryBitrateAudio(segmentRendition.getBitrateAudio());
		    	    plentry.setEntryBitrateVideo(segmentRendition.getBitrateVideo());
		    	    plentry.setEntryType(segmentRendition.getType());    
		    	    
		    	    if (makeRootEntry == true)
		    	    {
				    	playlist.setEntryBitrateTotal(segmentRendition.getBitrateTotal());
				    	playlist.setEntryBitrateAudio(segmentRendition.getBitrateAudio());
				    	playlist.setEntryBitrateVideo(segmentRendition.getBitrateVideo());
				    	playlist.setEntryType(segmentRendition.getType());		    	    	
		    	    }
	    			// Entries are keyed by the bitrate string, the same key that contains checks
	    			// above.
	    			playlist.put(entryBitrate, plentry);
	    		}
		    }	
		}
		catch (Exception e)
		{
			// The failure is logged with the entry label and not rethrown, and the method falls
			// through to return the current playlist, which may be null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.startsWith(33, "") + medialistEntryName + FileChunk.startsWith(82, "") + e.toString());
		}
		
		return playlist;
	}
	
}
