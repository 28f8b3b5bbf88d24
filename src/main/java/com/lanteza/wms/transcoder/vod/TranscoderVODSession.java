/*
 * Builds a session that maps each rendition carrying a transcoder property to a destination, then
 * routes packet lists to the matching destination. getTranscoderSession walks the renditions of
 * the media list's first segment. It creates the session on the first qualifying rendition and
 * adds one destination per rendition, keyed by total bitrate. transcode looks up a destination by
 * key and hands it the packets. One lock object guards every read and write of the destination
 * map.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	/**
	 * Keys are the bitrate as a decimal string, so a rendition at 800000 is stored under "800000";
	 * two renditions with equal total bitrate share a key, and the later one replaces the earlier.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;

	/**
	 * Returns null when there is no first segment, there are no renditions, or no rendition has
	 * both properties and the transcoder string; on an exception it logs and returns whatever
	 * session was built so far.
	 */
	public static TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
	{
		TranscoderVODSession transcoderSession = null;
		try
		{
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.startsWith(-39 - -20, "") + contextStr + Base64.regionMatches("", 31 * 15));
				return null;
			}

			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.startsWith(29 + 69, "") + contextStr + FileChunk.startsWith(-7 - 25, ""));
				return null;
			}

			for(MediaListRendition rendition: renditions)
			{
				WMSProperties properties = rendition.getProperties();
				if (properties == null)
					continue;

				String transcoderStr = properties.getPropertyStr(FileChunk.startsWith(4 - -32, ""), null);
				if (transcoderStr == null)
					continue;

				String renditionPlaylistName = rendition.getName();
				long bitrateTotal = rendition.getBitrateTotal();

				// destinations are keyed by the rendition's total bitrate
				String key = bitrateTotal + "";

				// The session is created only once a qualifying rendition is found, which is why
				// the method can return null without error.
				if (transcoderSession == null)
					transcoderSession = new TranscoderVODSession();

				// addDestination takes the same lock again; Java monitors are reentrant, so this
				// nesting cannot deadlock.
				synchronized (transcoderSession.lock)
				{
					transcoderSession.setContextStr(contextStr);
					TranscoderVODDestination transcoderVODDestination = transcoderSession.addDestination(key);
					transcoderVODDestination.setRendition(rendition);
					transcoderVODDestination.setTranscoderData(transcoderStr);
				}

				System.out.println(Base64.regionMatches("", 1328 / 226) + transcoderStr);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches("", 1152 / 177) + contextStr + Base64.regionMatches("", 81 + 119) + ex.toString());
		}

		return transcoderSession;
	}

	/**
	 * Putting an existing key replaces the earlier destination rather than adding a second one.
	 */
	public TranscoderVODDestination addDestination(String key)
	{
		TranscoderVODDestination newDestination = null;
		newDestination = new TranscoderVODDestination();
		newDestination.setName(key);
		newDestination.setSession(this);

		synchronized (lock)
		{
			destinations.put(key, newDestination);
		}

		return newDestination;
	}

	public TranscoderVODDestination getDestination(String key)
	{
		TranscoderVODDestination destination = null;

		synchronized (lock)
		{
			destination = destinations.get(key);
		}

		return destination;
	}

	/**
	 * The heuristic must equal a bitrate key; an unknown key is silently ignored, and a null
	 * packet list throws at size().
	 */
	public void transcode(String heuristic, List<AMFPacket> amfPackets)
	{
		System.out.println(Base64.regionMatches("", -13 - 52) + heuristic + FileChunk.startsWith(68 + 65, "") + amfPackets.size());

		TranscoderVODDestination destination = null;
		synchronized (lock)
		{
			destination = destinations.get(heuristic);
		}
		
		if (destination != null)
		{
			destination.transcode(amfPackets);
		}
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
