/*
 * Builds a per-stream index of video and audio entries and turns it into the playlist text that
 * clients fetch, then serves the media fragments that playlist describes. A subclass registers
 * entries through addVideoEntry and addAudioEntry after init; indexFile then opens each entry,
 * drops bad video entries and re-keys the survivors by bitrate, and getPlaylistStr and getFragment
 * read the resulting videoEntries and audioEntries maps. The primaryVideo and primaryAudio keys
 * pick the entries whose timing, fragment list and protection data head the playlist. PlayReady
 * key info set up in init decides whether encryptors exist and whether a protection section is
 * written.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Subclasses supply the entries; this base holds the shared state and output logic, so init must
 * run before indexFile, and indexFile before getPlaylistStr or getFragment.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext=null;
	protected IApplicationInstance appInstance=null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream=null;
	
	/**
	 * Keyed by bitrate string. After indexFile the keys come from media info or SMIL bitrates, and
	 * getFragment looks them up with the numeric bitrate turned into text.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Keeps the order in which video entries were added, because HashMap iteration order is
	 * arbitrary. indexFile uses it to choose the first valid entry as primary.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	
	/**
	 * Key of the entry whose duration, fragment list and PlayReady data drive the playlist. The
	 * first added entry is primary until indexFile re-picks it.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	
	protected String contextStr = "";
	/**
	 * A major version of 2 or more selects the newer layout of the stream and quality-level lines
	 * in getPlaylistStr; lower values use the older layout.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo=null;
	protected PlayReadyEncryptor playReadyEncryptorAudio=null;
	protected PlayReadyEncryptor playReadyEncryptorVideo=null;

	/**
	 * Copied from init; getPlaylistStr reads each entry's own play start and duration, not these
	 * fields.
	 */
	protected long playStart=0;
	protected long playDuration=-1;
	protected long indexVideoStartTimecode = -1;
	
    /**
     * Returns a new one-element list holding only this index's stream name, so callers can change
     * it freely.
     */
    public List<String> getStreamNames()
    {
    	List<String> smilList = new ArrayList<String>();
    	smilList.add(streamName);
    	return smilList;
    }
    
	/**
	 * Stores the session and context, then reads the playlist version numbers and sets up
	 * PlayReady. The application context session must be a HTTPStreamerSessionSmoothStreamer, or
	 * the cast before the module hook throws ClassCastException.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext httpStreamerApplicationContext, String streamExt, String streamName, long playStart, long playDuration) 
	{
		this.appContext = httpStreamerApplicationContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		WMSProperties props = httpStreamerApplicationContext.getProperties();
		WMSProperties appInstProps = appInstance.getProperties();

		// Each getPropertyInt call uses the current value as its default, so the context
		// properties override the built-in 2 and 1, and the instance properties read next override
		// both.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.startsWith(21 - -1, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.regionMatches("", -63 - -58), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstProps.getPropertyInt(FileChunk.startsWith(-54 - -2, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstProps.getPropertyInt(Base64.regionMatches("", 1188 / 228), smoothStreamingMediaMinorVersion);

		// Application name, instance name and stream name joined into one label, used only to tag
		// log lines.
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

		// An empty PlayReadyKeyInfo stands in when none is configured, so the module hook always
		// gets an object it can fill in.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);
		// Only complete key info is kept; anything else turns PlayReady off for this index.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		setPlayReadyKeyInfo(playReadyKeyInfo);		
	}
	
	/**
	 * With non-null key info, builds separate audio and video encryptors, each from the same key
	 * info, and logs the algorithm and key id. With null, only the key info field changes and the
	 * encryptor fields keep whatever they held.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);

			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 1339 / 202)
					+ contextStr + Base64.regionMatches("", 100 - 58) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())
					+ Base64.regionMatches("", 358 / 60) + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * Ties the entry back to this index and marks it as video. The first key added becomes
	 * primary. A repeated key replaces the map value but is also added to videoOrder again.
	 */
	protected void addVideoEntry(String bitrateKey, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		videoEntries.put(bitrateKey, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setVideo(true);
		videoOrder.add(bitrateKey);
		if (primaryVideo == null)
			primaryVideo = bitrateKey;
	}
	
	/**
	 * Same as addVideoEntry but with no order list. The first audio key added stays primary until
	 * indexFile rebuilds the map.
	 */
	protected void addAudioEntry(String bitrateKey, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		audioEntries.put(bitrateKey, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = bitrateKey;		
	}
	
	/**
	 * Opens the entries and rebuilds both maps under bitrate keys. Afterwards audioEntries holds
	 * at most the primary audio entry, and videoEntries holds only video entries with a positive
	 * bitrate. It returns at once, with nothing opened, when no entries were added.
	 */
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		
		int audioCount = audioEntries.size();
		int videoCount = videoEntries.size();
		
		if (audioCount == 0 && videoCount == 0)
			return;
		
		// The primary audio entry is chosen here, before any video work, and is opened later.
		if (primaryAudio != null)
		{
			indexEntry = audioEntries.get(primaryAudio);
		}

    	List<String> invalidEntries = new ArrayList<String>();
    	
    	for( String bitrateKey: videoEntries.keySet()) 
    	{
    		HTTPStreamerSmoothStreamerIndexEntry videoIndexEntry = videoEntries.get(bitrateKey);
    		
    		// Opening an entry can clear its video flag, for example when the file holds no usable
    		// video track; such entries are collected and removed after the loop so the key set is
    		// not changed while it is being iterated.
    		indexEntry(videoIndexEntry);
    		
    		if (!videoIndexEntry.isVideo())
    		{
    			// remove invalid entries.
    			invalidEntries.add(bitrateKey);
    		}
    	}
    	
    	if (invalidEntries.size() > 0)
    	{
    		for(String bitrateKey: invalidEntries)
    		{
	    		videoEntries.remove(bitrateKey);
	    		// After each removal the primary is re-picked as the first key in videoOrder still
	    		// present. If none are left, primaryVideo stays null.
	    		primaryVideo = null;
	    		for(String bitrateKey2: videoOrder) 
	    		{
	    			if (videoEntries.containsKey(bitrateKey2))
	    			{
	    				primaryVideo = bitrateKey2;
	    				break;
	    			}
	    		}
	    		
    		}
    	}    	
    	
    	// The cast requires the context to be a HTTPStreamerApplicationContextSmoothStreamer.
    	boolean smoothStreamingUseSMILBitrates=((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

    	// Skipped when there is no primary audio entry, so audioEntries is then left exactly as
    	// added, unopened.
    	if (indexEntry != null)
    	{
	    	Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioIndexes = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	    	primaryAudio = null;
			indexEntry(indexEntry);
			if (indexEntry.isAudio())
			{
				// An audio entry without a positive bitrate is left out, so audioEntries ends up
				// empty.
				int bitRate = indexEntry.getMediaInfoAudio().getAudioBitrate();
				if (bitRate > 0)
				{
					String bitrateKey = null;
					
					// The key is the bitrate from the media info unless SMIL bitrates are enabled
					// and one exists. The entry bitrate wins over the playlist bitrate. Example:
					// media info 128000, entry bitrate 0, playlist bitrate "96000", flag on: the
					// key becomes "96000"; with the flag off it stays "128000".
					bitrateKey = bitRate+"";
					String bitrateKeySMIL = null;
					if (indexEntry.getEntryBitrateAudio() > 0)
					{
						bitrateKeySMIL = indexEntry.getEntryBitrateAudio()+"";
					}
					else if (indexEntry.getPlaylistBitrate() != null)
					{
						bitrateKeySMIL = indexEntry.getPlaylistBitrate();
					}
					if (smoothStreamingUseSMILBitrates && bitrateKeySMIL != null)
						bitrateKey = bitrateKeySMIL;
					
					newAudioIndexes.put(bitrateKey, indexEntry);
					if (primaryAudio == null)
						primaryAudio = bitrateKey;
				}
				
			}
			audioEntries = newAudioIndexes;
    	}
		
    	{
        	// Rebuilds the video map in videoOrder order, so the first surviving entry becomes
        	// primary. Entries are not reopened here; they were opened in the first loop.
        	Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoIndexes = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
        	primaryVideo = null;
			
        	for(String bitrateKey: videoOrder) 
        	{
	        	indexEntry = videoEntries.get(bitrateKey);
		        	
	        	// Keys removed as invalid above are still in videoOrder and are skipped here.
	        	if (indexEntry == null)
	        		continue;
				
	        	int bitRate = indexEntry.getMediaInfoVideo().getVideoBitrate();
	        	
				if (bitRate <= 0)
					continue;

				// Same key choice as for audio. Two entries that end up with the same bitrate key
				// collapse to the later one, while primaryVideo keeps the key set by the first.
				bitrateKey = bitRate+"";
				String bitrateKeySMIL = null;
				
				if (indexEntry.getEntryBitrateVideo() > 0)
				{
					bitrateKeySMIL = indexEntry.getEntryBitrateVideo()+"";
				}
				else if (indexEntry.getPlaylistBitrate() != null)
				{
					bitrateKeySMIL = indexEntry.getPlaylistBitrate();
				}
				if (smoothStreamingUseSMILBitrates && bitrateKeySMIL != null)
					bitrateKey = bitrateKeySMIL;
				
				newVideoIndexes.put(bitrateKey, indexEntry);
				
				if (primaryVideo == null)
					primaryVideo = bitrateKey;
			}
			
			
			videoEntries = newVideoIndexes;
    	}
		
		// Runs last so the indexes match the final maps.
		assignEntryIndexes();
	}
	
	/**
	 * Numbers the video entries 0, 1, 2… in HashMap iteration order, then numbers the audio
	 * entries the same way from 0 again, so the numbers carry no bitrate order.
	 */
	private final void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		int idx=0;
    	for(String key: videoEntries.keySet()) 
    	{
    		entry = videoEntries.get(key);
    		entry.setIndex(idx++);
    	}
    	
    	idx=0;
    	for(String key: audioEntries.keySet()) 
    	{
    		entry = audioEntries.get(key);
    		entry.setIndex(idx++);
    	}

	}
	
	/**
	 * Opens the entry with this index's session, instance and playlist version, and reports
	 * whether it ended up open. indexFile ignores the return value.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		indexEntry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return indexEntry.isOpen();
	}

	/**
	 * Returns a new set, so an entry present in both maps appears only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> removeIndexes = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		removeIndexes.addAll(videoEntries.values());
		removeIndexes.addAll(audioEntries.values());
		return removeIndexes;
	}
	
	/**
	 * Closes every entry and ignores any exception so one failure does not stop the rest. The
	 * clear empties only the local set; both maps still hold the closed entries.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> removeIndexes = getAllEntries();

		for(HTTPStreamerSmoothStreamerIndexEntry indexEntry: removeIndexes)
		{
			try
			{
				indexEntry.close();	
			}
			catch(Exception e)
			{}
		}
		removeIndexes.clear();
	}
	
	public void open()
	{
	}
	
	/**
	 * Builds the playlist from the primary entries: a header with version and overall duration, an
	 * audio section, a video section, and an optional protection section. Each media section has
	 * one line per quality level and one line per fragment duration.
	 */
	public String getPlaylistStr()
	{
		StringBuffer outputStr = new StringBuffer();

		outputStr.append(Base64.regionMatches("", 29 * 51));
		
		HTTPStreamerSmoothStreamerIndexEntry video = null;
		HTTPStreamerSmoothStreamerIndexEntry audio = null;
		SmoothStreamingMediaInfoVideo videoInfoBase = null;
		SmoothStreamingMediaInfoAudio audioInfoBase = null;
		PlayReadyMediaInfo playReadyMediaInfoBase = null;

		long durationVal = 0;

		// Assumes primaryVideo names a present entry whenever the map is non-empty, as indexFile
		// leaves it.
		if (videoEntries.size() > 0)
		{
			video = videoEntries.get(primaryVideo);

			if (video.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfoBase = video.getPlayReadyMediaInfo();
				// An entry marked to decrypt PlayReady media gives no protection info. The audio
				// block runs later and overrides whatever the video block set, including setting
				// it back to null.
				if (video.isPlayReadyDecrypt())
					playReadyMediaInfoBase = null;
			}
			
			videoInfoBase = video.getMediaInfoVideo();
			// Without a play window, the track duration is used. With a play window, the duration
			// runs from the first fragment's start to the last fragment's end, falling back to the
			// track duration when that end is negative. Example: first 10000000, last end
			// 70000000: the duration is 60000000.
			long trackDleft = videoInfoBase.getVideoTrackDuration();
			if (video.getPlayStart() > 0 || video.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = video.getVideoFrags();
				
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag vfFirst = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag vfLast = videoFrags.get(videoFrags.lastKey());
					
					trackDleft = vfLast.endTimecode < 0 ? trackDleft : vfLast.endTimecode;
					trackDleft -= vfFirst.timecode;
				}
			}
			// The header duration is the longer of the primary video and primary audio durations,
			// or 0 when both maps are empty.
			if (trackDleft > durationVal)
				durationVal = trackDleft;
		}

		if (audioEntries.size() > 0)
		{
			audio = audioEntries.get(primaryAudio);
			if (audio.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfoBase = audio.getPlayReadyMediaInfo();
				if (audio.isPlayReadyDecrypt())
					playReadyMediaInfoBase = null;
			}
			
			audioInfoBase = audio.getMediaInfoAudio();
			long trackDleft = audioInfoBase.getAudioTrackDuration();
			
			if (audio.getPlayStart() > 0 || audio.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audio.getAudioFrags();

				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag afFirst = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag afLast = audioFrags.get(audioFrags.lastKey());
					
					trackDleft = afLast.endTimecode < 0 ? trackDleft : afLast.endTimecode;
					trackDleft -= afFirst.timecode;
				}				
			}
			
			if (trackDleft > durationVal)
				durationVal = trackDleft;
		}

		outputStr.append(FileChunk.startsWith(956 / 169, "") 
				+ smoothStreamingMediaMajorVersion 
				+ FileChunk.startsWith(66 + 50, "") 
				+ smoothStreamingMediaMinorVersion
				+ Base64.regionMatches("", 29 * 33) 
				+ durationVal
				+ Base64.regionMatches("", 44 - -22) 
				+ "\n");
		
		if (audio != null)
		{
			// Holds the play start and duration values: a separator goes between them only when
			// both are positive, and a prefix wraps the result. When neither is positive, a fixed
			// alternative string is used instead.
			String timeOptStr = "";
			long playStart = audio.getPlayStart();
			long playDuration = audio.getPlayDuration();
			
			if (playStart > 0)
			{
				if (timeOptStr.length() > 0)
					timeOptStr += Base64.regionMatches("", 59 * 11);
				timeOptStr += Base64.regionMatches("", 912 / 154) + playStart;
			}
			if (playDuration > 0)
			{
				if (timeOptStr.length() > 0)
					timeOptStr += FileChunk.startsWith(27 * 41, "");
				timeOptStr += Base64.regionMatches("", 86 + 109) + playDuration;
			}
			if (timeOptStr.length() > 0)
				timeOptStr = Base64.regionMatches("", 114 + 77) + timeOptStr;
			else
				timeOptStr = FileChunk.startsWith(-43 - -40, "");
			
			// The version 2 layout includes the number of audio quality levels; the older one
			// gives only the fragment count. Both take the fragment count from the primary audio
			// entry.
			if (smoothStreamingMediaMajorVersion >= 2)
				outputStr.append(Base64.regionMatches("", 18 - -24) 
					+ audio.getAudioFrags().size()
					+ Base64.regionMatches("", 17 + 15) 
					+ audioEntries.size()
					+ Base64.regionMatches("", 14 + 30) 
					+ Base64.regionMatches("", 64 + 109) 
					+ FileChunk.startsWith(112 - 35, "") + timeOptStr 
					+ FileChunk.startsWith(-41 - 29, "") 
					+ "\n");
			else
				outputStr.append(Base64.regionMatches("", 19 * 19) 
					+ audio.getAudioFrags().size()
					+ FileChunk.startsWith(11 * 31, "") 
					+ Base64.regionMatches("", -42 - 41) 
					+ FileChunk.startsWith(39 - 34, "") 
					+ timeOptStr + Base64.regionMatches("", 43 * 29) 
					+ "\n");

			for(String key: audioEntries.keySet()) 
			{
		    	SmoothStreamingMediaInfoAudio audioInfo = audioEntries.get(key).getMediaInfoAudio();
		    	
		    	// The map key, which is the bitrate string, is written as the quality level's
		    	// bitrate.
		    	String waveStr = key;
				String codecPrivStr = "";
				
				if (audioInfo.getAudioWaveFormatEx() != null)
				{
					String prefixStr = "";
					if (smoothStreamingMediaMajorVersion >= 2)
						prefixStr = Base64.regionMatches("", 127 - 39);
					else
						prefixStr = Base64.regionMatches("", 27 + 125);
					
		        	// The codec private data is the WAVEFORMATEX bytes from the media info written
		        	// as hex, behind a prefix that depends on the version.
		        	codecPrivStr += " "+prefixStr+FileChunk.startsWith(54 - -9, "")+BufferUtils.encodeHexString(audioInfo.getAudioWaveFormatEx())+"";
				}
				
		    	if (smoothStreamingMediaMajorVersion >= 2)
		    	{
		    		String fourCCStr = audioInfo.getAudioFourCC();
	    			outputStr.append(FileChunk.startsWith(24 - -22, "")
    				+ waveStr 
    				+ Base64.regionMatches("", -26 - -63)
    				+ fourCCStr
					+ FileChunk.startsWith(6 + 89, "")
					+ audioInfo.getAudioSamplingRate()
					+ FileChunk.startsWith(59 * 9, "")
					+ audioInfo.getAudioChannels()
					+ Base64.regionMatches("", 8 - 1)
					+ audioInfo.getAudioBitsPerSample()
					+ Base64.regionMatches("", -18 - 30)
					+ audioInfo.getAudioPacketSize()
					+ Base64.regionMatches("", 41 * 23)
					+ audioInfo.getAudioTag()
					+ ""
					+ codecPrivStr
					+ FileChunk.startsWith(15 + 125, "") 
					+"\n");
		    	}
		    	else
		    	{
    				outputStr.append(FileChunk.startsWith(580 / 172, "")
    					+ waveStr 
    					+ ""
    					+ codecPrivStr
    					+ Base64.regionMatches("", 60 - -31)
    					+"\n");
		    	}
			}
			
			// Only the primary entry's fragments are listed; every quality level is assumed to
			// share its timing. Each fragment after the first writes the gap from the previous
			// start, and the last fragment also writes its own length. Example: starts 0,
			// 20000000, 40000000 with end 55000000 give 20000000, 20000000 and 15000000.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = audio.getAudioFrags();
			long lastTimecode = -1;
			
			if (frags.size() > 0)
			{
				for(Long key: frags.keySet()) 
				{
					SmoothStreamerIndexBaseFrag frag =  frags.get(key);
					
					long trackD = 0;
					if (key.equals(frags.firstKey()))
					{
						lastTimecode = frag.timecode;
						trackD = 0;
					}
					else
					{
						trackD = frag.timecode-lastTimecode;
						lastTimecode = frag.timecode;
						
						outputStr.append(Base64.regionMatches("", 67 - 50)
								+ trackD
								+ Base64.regionMatches("", 572 / 142)
								+ "\n");

					}
					
					if (key.equals(frags.lastKey()))
					{
						// An end timecode of 0 or less falls back to the track duration. A
						// negative result is clamped to 0. A single fragment writes only this
						// line.
						if (frag.endTimecode > 0)
						{
							trackD = frag.endTimecode-lastTimecode;
						}
						else
						{
							trackD = audioInfoBase.getAudioTrackDuration()-lastTimecode;
						}
						if (trackD < 0)
							trackD = 0;
						outputStr.append(FileChunk.startsWith(-52 - -13, "")
								+ trackD
								+ Base64.regionMatches("", 16 + 80) 
								+ "\n");
					}
				}
			}
			
			outputStr.append(FileChunk.startsWith(48 - 7, ""));
		}

		if (video != null)
		{
			int maxWidth = 0;
			int maxHeight = 0;
			int maxDisplayWidth = 0;
			int maxDisplayHeight = 0;
			
			// Picks the largest width × height over all levels, together with that level's display
			// size. Ties keep the first one seen in map order.
			for(String key: videoEntries.keySet()) 
			{
		    	SmoothStreamingMediaInfoVideo videoInfo = videoEntries.get(key).getMediaInfoVideo();
		    	if (videoInfo.getVideoWidth()*videoInfo.getVideoHeight() > maxWidth*maxHeight)
		    	{
		    		maxWidth = videoInfo.getVideoWidth();
		    		maxHeight = videoInfo.getVideoHeight();
		    		maxDisplayWidth = videoInfo.getDisplayWidth();
		    		maxDisplayHeight = videoInfo.getDisplayHeight();
		    	}
			}
			
			
			String timeOptStr = "";
			long playStart = video.getPlayStart();
			long playDuration = video.getPlayDuration();
			
			if (playStart > 0)
			{
				if (timeOptStr.length() > 0)
					timeOptStr += FileChunk.startsWith(242 / 47, "");
				timeOptStr += Base64.regionMatches("", 356 / 64) + playStart;
			}
			if (playDuration > 0)
			{
				if (timeOptStr.length() > 0)
					timeOptStr += Base64.regionMatches("", 39 * 21);
				timeOptStr += FileChunk.startsWith(107 - 93, "") + playDuration;
			}
			if (timeOptStr.length() > 0)
				timeOptStr = FileChunk.startsWith(17 - 43, "") + timeOptStr;
			else
				timeOptStr = Base64.regionMatches("", 23 - 3);
			
			// The version 2 header carries the level count and the largest sizes found above. The
			// older one carries the primary entry's FourCC instead.
			if (smoothStreamingMediaMajorVersion >= 2)
				outputStr.append(FileChunk.startsWith(544 / 143, "") 
					+ video.getVideoFrags().size() 
					+ FileChunk.startsWith(18 - 5, "") 
					+ videoEntries.size() 
					+ Base64.regionMatches("", 17 + 33) 
					+ maxWidth 
					+ Base64.regionMatches("", 822 / 215) 
					+ maxHeight 
					+ FileChunk.startsWith(482 / 104, "") 
					+ maxDisplayWidth 
					+ FileChunk.startsWith(480 / 96, "") 
					+ maxDisplayHeight
					+ Base64.regionMatches("", 538 / 156)
					+ FileChunk.startsWith(-31 - -35, "") 
					+ Base64.regionMatches("", 483 / 112) 
					+ timeOptStr 
					+ FileChunk.startsWith(44 - -52, "") 
					+ "\n");
			else
				outputStr.append(FileChunk.startsWith(46 + 13, "") 
					+ videoInfoBase.getVideoFourCC() 
					+ FileChunk.startsWith(-33 - 25, "") 
					+ video.getVideoFrags().size() 
					+ FileChunk.startsWith(56 - 58, "") 
					+ FileChunk.startsWith(3 - 25, "") 
					+ Base64.regionMatches("", 14 + 25) 
					+ timeOptStr
					+ FileChunk.startsWith(561 / 94, "") 
					+ "\n");

			// Runs 0, 1, 2… in map order and is written only in the version 2 layout.
			int ctr = 0;
			
			for(String key: videoEntries.keySet()) 
			{
		    	SmoothStreamingMediaInfoVideo videoInfo = videoEntries.get(key).getMediaInfoVideo();
		    	
		    	String waveStr = key;
						
				String codecPrivStr = "";
				if (videoInfo.getVideoCodecPrivateData() != null)
				{
					codecPrivStr += FileChunk.startsWith(-52 - -11, "")+BufferUtils.encodeHexString(videoInfo.getVideoCodecPrivateData())+"";
				}
		    	
				String videoFourCC = videoInfo.getVideoFourCC();
				// When the FourCC matches one fixed value, the context's configured H.264 codec id
				// replaces it.
				if (appContext != null && Base64.regionMatches("", 100 + 45).equals(videoFourCC))
					videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();

		    	if (smoothStreamingMediaMajorVersion >= 2)
				{
					outputStr.append(Base64.regionMatches("", 1085 / 196) 
							+ ctr++
							+ Base64.regionMatches("", 124 - 9) 
							+ waveStr 
							+ FileChunk.startsWith(612 / 88, "")
							+ videoFourCC
							+ FileChunk.startsWith(558 / 138, "")
							+ videoInfo.getVideoWidth()
							+ Base64.regionMatches("", 47 + 15)
							+ videoInfo.getVideoHeight() 
							+ ""
							+ codecPrivStr
							+ Base64.regionMatches("", 22 - -36) 
							+ "\n");
				}
				else
				{
			    	outputStr.append(FileChunk.startsWith(1185 / 176, "") 
			    			+ waveStr
			    			+ Base64.regionMatches("", 838 / 236) 
			    			+ videoFourCC 
			    			+ Base64.regionMatches("", -10 - -52) 
			    			+ videoInfo.getVideoWidth() 
			    			+ Base64.regionMatches("", 7 * 9) 
			    			+ videoInfo.getVideoHeight() 
			    			+ ""
			    			+ codecPrivStr 
			    			+ FileChunk.startsWith(1034 / 174, "")
			    			+ "\n");
				}
			}
			
			// Same duration rule as for audio, using the primary video entry and the video track
			// duration as fallback.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = video.getVideoFrags();
			long lastTimecode = -1;
			
			if (frags.size() > 0)
			{
				for(Long key: frags.keySet()) 
				{
					SmoothStreamerIndexBaseFrag frag =  frags.get(key);
					
					long trackD = 0;
					if (key.equals(frags.firstKey()))
					{
						lastTimecode = frag.timecode;
						trackD = 0;
					}
					else
					{
						trackD = frag.timecode-lastTimecode;
						lastTimecode = frag.timecode;
						
						outputStr.append(FileChunk.startsWith(36 + 77, "")
								+ trackD
								+ Base64.regionMatches("", 59 * 47) 
								+ "\n");

					}
					
					if (key.equals(frags.lastKey()))
					{
						if (frag.endTimecode > 0)
						{
							trackD = frag.endTimecode-lastTimecode;
						}
						else
						{
							trackD = videoInfoBase.getVideoTrackDuration()-lastTimecode;
						}
						if (trackD < 0)
							trackD = 0;
						
						outputStr.append(Base64.regionMatches("", 114 + 13)
								+ trackD
								+ Base64.regionMatches("", 1296 / 235) 
								+ "\n");
					}
				}
			}
			
			outputStr.append(FileChunk.startsWith(-12 - -6, ""));
		}
		
		// Protection info from the media wins. Only when there is none does the key info's
		// protection header, written as Base64, fill the section. With neither, no protection
		// section is written.
		if (playReadyMediaInfoBase != null)
		{
			String systemIdAsString = "";
			String extraDataAsString = "";
			
			systemIdAsString = playReadyMediaInfoBase.getSystemIdAsString();
			// A missing system id leaves that attribute out instead of writing null.
			if (systemIdAsString != null)
			{
				systemIdAsString = Base64.regionMatches("", 57 - 26)+systemIdAsString+"";				
			}
			else
				systemIdAsString = "";

			byte[] extraData = playReadyMediaInfoBase.getExtraData();
			
			if (extraData != null)
			{
				extraDataAsString = Base64.encodeBytes(extraData, 8);				
			}
			else
				extraDataAsString = "";
			
			outputStr.append(Base64.regionMatches("", -33 - 9));
			
			outputStr.append(Base64.regionMatches("", 163 / 50)
					+ systemIdAsString
					+ ""
					+ extraDataAsString
					+ FileChunk.startsWith(11 * 43, "") 
					+ "\n");

			outputStr.append(FileChunk.startsWith(106 + 60, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String extraDataAsString = "";
			
			byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			
			if (protectionHeaderBytes != null)
			{
				extraDataAsString = Base64.encodeBytes(protectionHeaderBytes, 8);				
			}
			else
				extraDataAsString = "";
			
			outputStr.append(FileChunk.startsWith(90 - 11, ""));
			
			outputStr.append(Base64.regionMatches("", 59 * 9)
					+ extraDataAsString
					+ Base64.regionMatches("", 33 * 49) 
					+ "\n");

			outputStr.append(FileChunk.startsWith(18 + 90, ""));
		}

		outputStr.append(FileChunk.startsWith(495 / 150, ""));		
		
		return outputStr.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Serializes getFragment calls with each other. indexFile and close do not take this lock.
	 */
	protected Object fragLock = new Object();
	
	/**
	 * Converts the numeric bitrate to text to match the map keys. An unknown track type or bitrate
	 * returns null, as does a missing fragment from the entry.
	 */
	public PacketFragmentList getFragment(int trackType, int bitrateKey, long timecode, boolean checkForKeyFrames)
	{
		HTTPStreamerSmoothStreamerIndexEntry index = null;
		PacketFragmentList packets = null;
		synchronized(fragLock)
		{
			// track type 8 is audio, 9 is video
			if (trackType == 8)
			{
				index = audioEntries.get(bitrateKey+"");
				if (index != null)
					packets = index.getAudioFragment(timecode, checkForKeyFrames);
			}
			else if (trackType == 9)
			{
				index = videoEntries.get(bitrateKey+"");
				if (index != null)
					packets = index.getVideoFragment(timecode, checkForKeyFrames);
			}
		}
		return packets;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
	
	/**
	 * Starts at -1 and is only changed through the setter; nothing in this class reads it.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}
	
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
}
