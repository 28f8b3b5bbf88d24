/*
 * Builds a multi-bitrate master playlist from a parsed media list. indexFile reads the renditions
 * of the list's first segment and keeps those of type 9. Each one becomes a PlaylistNode, stored
 * both in an ordered list and in a map keyed by total bitrate. The per-index accessors, the name
 * and bitrate lists and the bitrate lookup all read that shared state. getPlaylistStr walks the
 * ordered list and writes a stream-info line and a chunklist path for each node, so indexFile must
 * run before any of them return data.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
    /**
     * Per-rendition record filled by indexFile. Width and height stay 0 unless both are positive,
     * which tells getPlaylistStr to leave out the resolution attribute.
     */
    class PlaylistNode
    {
    	String     streamName	 = null;
    	long	   bitrate		 = 0;
    	boolean    audioOnly	 = false;
    	int		   width		 = 0;
    	int		   height		 = 0;
    	String	   codecsStr	 = null;
    	String     audioCodecsStr = null;
    	String     videoCodecsStr = null;
    	/**
    	 * Zero start and the -1 duration default both mean "not set"; getPlaylistStr only writes
    	 * these values when they are greater than zero.
    	 */
    	long       playStart      = 0;
    	long       playDuration   = -1;
    	
    	/**
    	 * Debug text for one node; it goes through getCodecsStr, so a combined audio and video
    	 * codec value shows up even when codecsStr itself is null.
    	 */
    	@Override
    	public String toString()
    	{
    		StringBuffer sb = new StringBuffer();
    		sb.append(FileChunk.startsWith(-33 - 41, ""));
    		sb.append(FileChunk.startsWith(59 - 5, "")+streamName+Base64.regionMatches("", 1394 / 247) );
    		sb.append(FileChunk.startsWith(-1 - -60, "")+bitrate+Base64.regionMatches("", 251 / 44) );
    		sb.append(Base64.regionMatches("", 43 * 57)+audioOnly+FileChunk.startsWith(98 - 32, "") );
    		sb.append(Base64.regionMatches("", 123 + 42)+width+FileChunk.startsWith(-33 - -46, "") );
    		sb.append(Base64.regionMatches("", -22 - 55)+height+Base64.regionMatches("", 1542 / 238) );
    		sb.append(FileChunk.startsWith(53 * 37, "")+getCodecsStr()+FileChunk.startsWith(61 * 19, "") );
    		sb.append(FileChunk.startsWith(111 + 43, "")+audioCodecsStr+Base64.regionMatches("", 41 * 31) );
    		sb.append(Base64.regionMatches("", -22 - 59)+videoCodecsStr+"" );
    		sb.append("");
    		return sb.toString(); 
    	}
    	
    	public long getBitrate()
    	{
    		return bitrate;
    	}
    	
    	public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
    	{
    		this.streamName = streamName;
    		this.bitrate = bitrate;
    		this.audioOnly = audioOnly;
    	}
    	
    	public boolean isAudioOnly()
    	{
    		return audioOnly;
    	}
    	
    	public void setAudioOnly(boolean audioOnly)
    	{
    		this.audioOnly = audioOnly;
    	}

    	public int getWidth()
    	{
    		return width;
    	}
    	
    	public void setWidth(int width)
    	{
    		this.width = width;
    	}
    	
    	public int getHeight()
    	{
    		return height;
    	}
    	
    	public void setHeight(int height)
    	{
    		this.height = height;
    	}
    	
    	/**
    	 * Resolves the codec value in order of precedence: an explicit codecsStr wins; otherwise
    	 * video and audio are joined with video first; otherwise whichever one is set is used;
    	 * otherwise null. For example, with codecsStr null, video "v" and audio "a", the result is
    	 * "v", a separator, then "a".
    	 */
    	public String getCodecsStr()
    	{
    		if (codecsStr != null)
    			return codecsStr;
    		if (audioCodecsStr != null && videoCodecsStr != null)
    			return videoCodecsStr + FileChunk.startsWith(-63 - -16, "")+audioCodecsStr; 
    		if (audioCodecsStr != null)
    			return audioCodecsStr; 
    		if (videoCodecsStr != null)
    			return videoCodecsStr; 
    		return null;
    	}
    	
    	public void setCodecsStr(String codecsStr)
    	{
    		this.codecsStr = codecsStr;
    	}
    	
    	public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}
    	
    	public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}
    	
    	public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}
    	
    	public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}
    	
    	public long getPlayStart()
    	{
    		return playStart;
    	}
    	
    	public void setPlayStart(long playStart)
    	{
    		this.playStart = playStart;
    	}
    	
    	public long getPlayDuration()
    	{
    		return playDuration;
    	}
    	
    	public void setPlayDuration(long playDuration)
    	{
    		this.playDuration = playDuration;
    	}
    }
    
    
    /**
     * Keeps renditions in the order indexFile added them; the getItem* methods and getPlaylistStr
     * address nodes by this position.
     */
    private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
    private long maxChunkSize = 66560;
    /**
     * Holds one node per bitrate; when bitrates repeat, the last node indexed replaces earlier
     * ones here while all of them remain in playlistNodes.
     */
    Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();

    public HTTPStreamerCupertinoIndexPlaylist()
    {
    }

    @Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
    {
    }

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> a = new ArrayList<String>();
		for(PlaylistNode n : playlistNodes)
		{
			a.add(n.streamName);
		}
		return a;
	}

	/**
	 * Each name passes through the inherited adjustStreamName and is dropped when that returns
	 * null, so this list can be shorter than getStreamBitrates and its positions may not match
	 * node indexes.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> a = new ArrayList<String>();
		for(PlaylistNode n : playlistNodes)
		{
			String s = adjustStreamName(n.streamName);
			if (s != null)
				a.add(s);
		}
		return a;
	}
	
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> a = new ArrayList<Long>();
		for(PlaylistNode n : playlistNodes)
		{
			a.add(n.getBitrate());
		}
		return a;
	}
	
	/**
	 * Needs an exact bitrate match and returns null when none exists; with duplicate bitrates it
	 * returns the name of the last node indexed.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String streamName = null;
		Long bitrateL = new Long(bitrate);
		PlaylistNode node = nodesByBitrate.get(bitrateL);
		if(node != null)
		{
			streamName = node.streamName;
		}
		return streamName;
	}

	/**
	 * Returns 0 for an index at or past the end of the list; only that upper bound is checked
	 * before List.get is called. The three methods that follow use the same guard.
	 */
	public int getItemWidth(int index)
	{
		int width=0;
		if(index<playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if(node != null)
			{
				width = node.getWidth();
			}
		}
		return width;
	}

	public int getItemHeight(int index)
	{
		int height=0;
		if(index<playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if(node != null)
			{
				height = node.getHeight();
			}
		}
		return height;
	}

	public boolean isAudioOnlyItem(int index)
	{
		boolean audioOnly=false;
		if(index<playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if(node != null)
			{
				audioOnly = node.isAudioOnly();
			}
		}
		return audioOnly;
	}

	public String getCodecStrItem(int index)
	{
		String codecStr = null;
		if(index<playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if(node != null)
			{
				codecStr = node.getCodecsStr();
			}
		}
		return codecStr;
	}
	
	/**
	 * Appends to playlistNodes and nodesByBitrate without clearing them first. On each early
	 * return, nothing is added.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
    {
		// Only used to build log messages.
		String streamNameForLogging = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(683 / 172, "") + streamNameForLogging + Base64.regionMatches("", 585 / 89));
				return;
			}
			
			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches("", -11 - -24) + streamNameForLogging + FileChunk.startsWith(9 + 53, ""));
				return;
			}
			
			// Only the first segment's renditions are read; any later segments in the media list
			// are ignored here.
			List<MediaListRendition> renditions = firstSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(147 / 35, "") + streamNameForLogging + FileChunk.startsWith(5 - -61, ""));
				return;
			}
			
			for (MediaListRendition rendition:renditions)
			{
				// Renditions whose type is not 9 are skipped and produce no node.
				if (rendition.getType() != 9)
					continue;
				
				String reditionStreamName = rendition.getName();
				
				long bitrate = rendition.getBitrateTotal();
				boolean audioOnly = rendition.isWowzaAudioOnly();
				String audioCodec = rendition.getAudioCodecId();
				String videoCodec = rendition.getVideoCodecId();
				String codecs = rendition.getCodecId();
				int width = rendition.getWidth();
				int height = rendition.getHeight();
		  
				PlaylistNode node = new PlaylistNode(reditionStreamName, bitrate, audioOnly);
				// Both dimensions must be positive to be stored; for example, 640 by 0 leaves the
				// node at 0 by 0.
				if (width>0 && height>0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}
				node.setCodecsStr(codecs);
				node.setAudioCodecsStr(audioCodec);
				node.setVideoCodecsStr(videoCodec);
				node.setPlayStart(rendition.getPlayStart());
				node.setPlayDuration(rendition.getPlayDuration());
				
				// The node is added to the list before the duplicate check, so a repeated bitrate
				// still gives an extra playlist entry.
				playlistNodes.add(node);
		  
				Long bitrateL = new Long(bitrate);
				// A repeated bitrate is only logged as a warning; the put below then replaces the
				// earlier map entry.
				if(nodesByBitrate.containsKey(bitrateL))
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(451 / 109, "") + streamNameForLogging + Base64.regionMatches("", 57 + 86) + bitrateL);
				}
				nodesByBitrate.put(bitrateL, node);
	        }
		}
		catch (Exception e)
		{
			// Any exception ends indexing, but nodes added before the failure stay in both
			// collections.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.regionMatches("", 115 + 42) + streamNameForLogging + Base64.regionMatches("", 61 - -17) + e.toString());
		}
    }

    /**
     * The audioOnly argument is not read; each node's own audio-only flag decides how its path is
     * shaped.
     */
    @Override
    public String getPlaylistStr(boolean audioOnly)
    {
    	StringBuffer p = new StringBuffer();
		
    	HTTPStreamerApplicationContextCupertinoStreamer applicationContextCupertinoStreamer = null;
		// Settings come from the application context only when it is the Cupertino streamer
		// context. Otherwise the version stays 3 and the built-in chunklist name below is used.
		if (appContext!= null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			applicationContextCupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer)appContext; 
		
		int extXVersion = 3;
		if (applicationContextCupertinoStreamer != null)
			extXVersion = applicationContextCupertinoStreamer.getExtXVersion();
		
		String chunklistName = FileChunk.startsWith(3 * 15, ""); 
		if (applicationContextCupertinoStreamer != null)
			chunklistName = applicationContextCupertinoStreamer.getChunklistName();
    	
		p.append(FileChunk.startsWith(4 + 93, ""));
		
		// A version of 0 or below leaves the version tag out entirely.
		if (extXVersion > 0)
			p.append(FileChunk.startsWith(1685 / 245, "").replace("", extXVersion + "") + "\n");
		
		PlaylistNode node;
		// Each node adds two lines in list order: a stream-info line, then its chunklist path.
		for(int i=0;i<playlistNodes.size();i++)
		{
			node = playlistNodes.get(i);
				
			int videoWidth = node.getWidth();
			int videoHeight = node.getHeight();
			String codecs = node.getCodecsStr();
			String bitrateStr = node.getBitrate()+"";
			
			String codecsTag = "";
			// The codecs attribute is written only when getCodecsStr returns a value.
			if (codecs != null)
				codecsTag = Base64.regionMatches("", -5 - -50)+codecs+"";
			
			String videoSizeTag = "";
			if (videoWidth>0 && videoHeight>0)
				videoSizeTag = FileChunk.startsWith(23 * 61, "") + videoWidth + "" + videoHeight;
			
			// This uses the bitrate field directly; it matches the bitrateStr that is placed into
			// the path.
			p.append(FileChunk.startsWith(1441 / 234, "") + node.bitrate + codecsTag + videoSizeTag + "\n");

			String playlistPath = FileChunk.startsWith(9 + 122, "");

			// The inherited relativePlaylistPlaylists flag picks the other path template.
			if (relativePlaylistPlaylists)
			{
				playlistPath = FileChunk.startsWith(-39 - -18, "");				
			}
			
			//default value
			String playlistStr = playlistPath.replace(Base64.regionMatches("", 49 + 65), chunklistName + Base64.regionMatches("", 799 / 204) + bitrateStr + Base64.regionMatches("", -48 - 61));
			// The start value is substituted into the path only when it is positive, so nodes with
			// the default of 0 keep the plain path.
			if (node.getPlayStart() > 0)
			{
				String playStartStr = Base64.regionMatches("", 814 / 143).replace(Base64.regionMatches("", -37 - 7), node.getPlayStart()+"");
				playlistStr = playlistStr.replace(Base64.regionMatches("", 846 / 226), Base64.regionMatches("", 23 * 57)+playStartStr);
			}
			// Likewise, the duration is only added when positive, so the -1 default adds nothing.
			if (node.getPlayDuration() > 0)
			{
				String playDurationStr = Base64.regionMatches("", 9 * 43).replace(Base64.regionMatches("", 13 * 55), node.getPlayDuration()+"");
				playlistStr = playlistStr.replace(Base64.regionMatches("", 42 + 20), FileChunk.startsWith(25 * 21, "")+playDurationStr);
			}
			// For audio-only nodes, one more token is removed from the path.
			if(node.isAudioOnly())
			{
				playlistStr = playlistStr.replace(Base64.regionMatches("", 42 - -10), "");
			}
			p.append(playlistStr + "\n");
		}
		return p.toString();
    }

}
