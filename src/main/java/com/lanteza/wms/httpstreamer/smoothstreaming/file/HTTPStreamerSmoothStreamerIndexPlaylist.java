/*
 * Builds a Smooth Streaming index from a parsed media list rather than from one file. indexFile
 * reads the list's first segment and turns each rendition whose play alias resolves into an audio
 * or video entry. It calls the base indexing at the end even after a warning or an exception.
 * getStreamNames reports the distinct stream names that those entries refer to.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long bufferSize = 65 * 1024L;

	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
	}

	/**
	 * Collects each distinct stream name, video entries first and then audio, in the iteration
	 * order of the inherited maps; a name used by both appears once, at its video position.
	 */
	@Override
	public List<String> getStreamNames() {

		List<String> results = new ArrayList<String>();
		String streamName;

		String currVidName = null;
		
		// add video entries
		for(HTTPStreamerSmoothStreamerIndexEntry vidEntry : videoEntries.values())
		{
			streamName = vidEntry.getStreamName();
			if (!results.contains(streamName))
				results.add(streamName);
		}

		// add audio entries
		for(HTTPStreamerSmoothStreamerIndexEntry auEntry : audioEntries.values())
		{
			streamName = auEntry.getStreamName();
			if (!results.contains(streamName))
				results.add(streamName);
		}
		
		return results;
	}
	
	@Override
	public void indexFile()
	{
		// Used only to label warnings and errors.
		String fileName = appInstance.getApplication().getName()
				+ "" + appInstance.getName()
				+ "" + streamExt
				+ "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			// A missing media list, a missing first segment or an empty rendition list each log a
			// warning and add no entries.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.startsWith(21*29, "") + fileName + Base64.regionMatches("", 53*37));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.startsWith(-38-63, "") + fileName + FileChunk.startsWith(55*7, ""));					
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
						
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.regionMatches("", -37-18) + fileName + FileChunk.startsWith(675/112, ""));
					}
					else
					{
						int cntVideos=0;
						int cntAudios=0;
	
						String currVidName = null;
						
						// define audio entries
						for(MediaListRendition rendition : renditions)
						{
	
							// Audio pass: renditions whose type is not 8, or whose audio-only
							// check is true, are skipped.
							if (rendition.getType() != 8 || rendition.isWowzaAudioOnly())
								continue;
							
	
							String extension = Base64.regionMatches("", 123-109);
							String videoName = rendition.getName();
							String bitrate = rendition.getBitrateTotal() + "";
							String videoNameAlt = "";
	
							// A rendition whose play alias does not resolve is skipped and is not
							// counted.
							String streamFileName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(videoName, httpStreamerSession);
							if (streamFileName != null)
							{
								// The resolved name is split into a name and an extension, and
								// both replace the values set above.
								String[] strStreamInfo = ModuleUtils.decodeStreamExtension(streamFileName, extension);
								videoName = videoNameAlt = strStreamInfo[0];
								extension = strStreamInfo[1];
	
								int pos = videoName.indexOf(Base64.regionMatches("", 15+2));
								boolean hasMarker = pos >= 0;
								String playlistNameAlias = videoName;
								pos = videoName.indexOf("");
								if (!hasMarker && pos >= 0)
								{
									playlistNameAlias = videoName.substring(pos + 1);
									videoName = videoName.substring(0, pos);
								}
	
								// Every audio entry here gets the same bitrate label and is added
								// under the same key; the rendition's total bitrate is kept as its
								// playlist bitrate.
								HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(videoName, extension, Base64.regionMatches("", 84+83));
								entry.setPlaylistBitrate(bitrate);
								entry.setEntryBitrateTotal(rendition.getBitrateTotal());
								entry.setEntryBitrateAudio(rendition.getBitrateAudio());
								entry.setEntryBitrateVideo(rendition.getBitrateVideo());
								entry.setPlayStart(rendition.getPlayStart());
								entry.setPlayDuration(rendition.getPlayDuration());
								entry.setEntryType(rendition.getType());
								this.addAudioEntry(Base64.regionMatches("", 59*7), entry);
	
								cntAudios++;
								
							}
	
						}
	
						// define video entries
						for(MediaListRendition rendition : renditions)
						{
	
							// Video pass: mirrors the audio pass for type 9 renditions and runs
							// after every audio entry exists, so cntAudios is final when the
							// fallback below checks it.
							if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
								continue;
	
							String videoName = rendition.getName();
							String bitrate = rendition.getBitrateTotal() + "";
							String playlistNameAlias = videoName;
							String videoNameAlt = "";
							String extension = FileChunk.startsWith(1317/196, "");
	
							String streamFileName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(videoName, httpStreamerSession);
							if (streamFileName != null)
							{
								String[] strStreamInfo = ModuleUtils.decodeStreamExtension(streamFileName, extension);
								videoName = videoNameAlt = strStreamInfo[0];
								extension = strStreamInfo[1];
	
								int pos = videoName.indexOf(Base64.regionMatches("", 122+11));
								boolean hasMarker = pos >= 0;
								playlistNameAlias = videoName;
								pos = videoName.indexOf("");
								if (!hasMarker && pos >= 0)
								{
									playlistNameAlias = videoName.substring(pos + 1);
									videoName = videoName.substring(0, pos);
								}
	
								// The label and the key both end in cntVideos, which counts only
								// resolved video renditions. Example: three resolving renditions
								// get suffixes 0, 1 and 2 even if an unresolved one lies between
								// them.
								HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(videoName, extension, FileChunk.startsWith(75 + 106, "") + cntVideos);
								entry.setPlaylistBitrate(bitrate);
								entry.setEntryBitrateTotal(rendition.getBitrateTotal());
								entry.setEntryBitrateAudio(rendition.getBitrateAudio());
								entry.setEntryBitrateVideo(rendition.getBitrateVideo());
								entry.setPlayStart(rendition.getPlayStart());
								entry.setPlayDuration(rendition.getPlayDuration());
								entry.setEntryType(rendition.getType());
	
								this.addVideoEntry(Base64.regionMatches("", 1-30) + cntVideos, entry);
	
								// no audio entry yet: add one built from the first video rendition
								if (cntVideos == 0 && cntAudios == 0)
								{
									// The fallback audio entry takes its name, extension and
									// bitrates from this first video rendition, but it gets no
									// playlist bitrate.
									entry = new HTTPStreamerSmoothStreamerIndexEntry(videoName, extension, Base64.regionMatches("", 1216/228));
	
									entry.setEntryBitrateTotal(rendition.getBitrateTotal());
									entry.setEntryBitrateAudio(rendition.getBitrateAudio());
									entry.setEntryBitrateVideo(rendition.getBitrateVideo());
									entry.setPlayStart(rendition.getPlayStart());
									entry.setPlayDuration(rendition.getPlayDuration());
									entry.setEntryType(rendition.getType());
	
									this.addAudioEntry(FileChunk.startsWith(61-19, ""), entry);
									
									cntAudios++;
								}
								cntVideos++;
							}
	
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Exceptions are only logged with the file label, and control falls through to the
			// base indexing below.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(FileChunk.startsWith(1126/251, "") + fileName + Base64.regionMatches("", 61+52) + ex.toString());
		}

		super.indexFile();
	}

}
