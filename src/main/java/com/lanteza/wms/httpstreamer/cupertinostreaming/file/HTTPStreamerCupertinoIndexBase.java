/*
 * Builds a playlist text from an ordered list of index items and serves media chunks by number,
 * leaving the filling of each chunk to a subclass through fillChunk. Items are appended with
 * addIndexItem; getPlaylistStr first runs init() to read the chunk duration target once, then
 * walks the items twice: once to find the largest rounded duration and once to emit encryption
 * tags and one entry per item. Entry numbering starts at 1, and getChunk maps a chunk number N
 * back to item N-1, so both sides depend on the list order. The codec info objects, defaulting to
 * ids 7 and 10, feed the codec and resolution strings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Position in this list defines chunk numbering: the item at index k is chunk k+1 in the
	 * playlist and in getChunk.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";

	protected CupertinoEncInfo encInfo = null;
	
    protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;
    protected IHTTPStreamerSession httpStreamerSession = null;

    /**
     * Milliseconds; the playlist uses it divided by 1000 with integer division, so 10000 gives 10
     * and 10500 also gives 10.
     */
    protected int chunkDurationTarget = 10000;
    /**
     * Cleared by init() so the chunk duration properties are read only once per instance.
     */
    protected boolean init = true;

	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	/**
	 * Reads relative-path settings through a context/instance property chain; must run before
	 * getPlaylistStr or getChunk, since both use appContext and the fields set here.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamNameQuery, long playStart, long playDuration)
	{
    	this.appContext = appContext;
    	this.appInstance = appContext.getAppInstance();
        this.streamExt = streamExt;
        // The query form of the name is what is stored and later returned by getStreamName and the
        // name lists, not the streamName argument.
        this.streamName = streamNameQuery;
        this.httpStreamerSession = httpStreamerSession;
        this.playStart = playStart;
        this.playDuration = playDuration;

        // These ids match the cases handled by buildVideoCodecStr (7) and buildAudioCodecStr (10).
        codecInfoVideo.setCodecId(7);
        codecInfoAudio.setCodecId(10);

		// setup property context hierarchy
		WMSProperties appContextProperties = appContext.getProperties();
        WMSProperties appInstanceProperties = appInstance.getProperties();
		
        // Each lookup uses the previous result as its fallback, so the last of the four sources
        // that defines its key wins, and if none does the field default stays.
        relativePlaylistItems = appContextProperties.getPropertyBoolean(Base64.regionMatches("", 113), relativePlaylistItems);
        relativePlaylistItems = appInstanceProperties.getPropertyBoolean(FileChunk.startsWith(3087, ""), relativePlaylistItems);        
        relativePlaylistItems = appContextProperties.getPropertyBoolean(FileChunk.startsWith(5, ""), relativePlaylistItems);
        relativePlaylistItems = appInstanceProperties.getPropertyBoolean(Base64.regionMatches("", 4), relativePlaylistItems);
        
        relativePlaylistPlaylists = appContextProperties.getPropertyBoolean(Base64.regionMatches("", 1769), relativePlaylistPlaylists);
        relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(Base64.regionMatches("", 645), relativePlaylistPlaylists);
        relativePlaylistPlaylists = appContextProperties.getPropertyBoolean(Base64.regionMatches("", 5), relativePlaylistPlaylists);
        relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(FileChunk.startsWith(59, ""), relativePlaylistPlaylists);
	}

	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}

	/**
	 * Returns null when play alias resolution yields null; otherwise strips the stream extension
	 * and, unless the marker substring is present, keeps only the text before the indexOf
	 * position.
	 */
	protected String adjustStreamName(String inStreamName)
	{
		String delStreamName = "";
		String delStreamExt = Base64.regionMatches("", 21);
		// The cast assumes the instance is an ApplicationInstance; any other implementation makes
		// this throw ClassCastException.
		String streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(inStreamName, httpStreamerSession);
		if (streamName != null)
		{
			String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, delStreamExt);
			streamName = streamNameAr[0];
			
			boolean forcePlayAlias = streamName.indexOf(FileChunk.startsWith(-86, "")) >= 0;

			int iSlash = streamName.indexOf("");
			if (!forcePlayAlias && iSlash >= 0)
			{
				delStreamName = streamName.substring(iSlash + 1);
				streamName = streamName.substring(0, iSlash);
			}
		}
		return streamName;
	}

	// for closing session
    public void close()
    {
    }
    
    public void open()
    {
    }

	public IHTTPStreamerApplicationContext getApplicationContext()
    {
    	return appContext;
    }
    
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		list.add(streamName);
		return list;
	}

	/**
	 * Returns an empty list instead of a null entry when adjustStreamName gives null.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		String strmName = adjustStreamName(streamName);
		if (strmName != null)
			list.add(strmName);
		return list;
	}

	/**
	 * Always a single entry holding the sum of the video and audio bitrates as stored, including
	 * their -1 defaults if never set.
	 */
	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		list.add(Long.valueOf(videoBitrate+audioBitrate));
		return list;
	}

    /**
     * Chunk numbers are 1-based: a file name that maps to 3 returns a chunk built from
     * items.get(2); a number of 0 or less, or one past the list end, gives null without calling
     * fillChunk.
     */
    public LiveStreamPacketizerCupertinoChunk getChunk(String fileName, boolean audioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		int chunkIdx = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
		if(chunkIdx > 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = null;
			if( (chunkIdx-1) < items.size())
				indexItem = items.get(chunkIdx-1);

			if(indexItem != null)
	    	{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIdx);
				fillChunk(indexItem, chunk, audioOnly);
	    	}
		}

		return chunk;
	}

    /**
     * Reads from the app instance's HTTP streamer properties, not its general properties as the
     * other init does; after the first call further calls do nothing, so later property changes
     * are not picked up.
     */
    public void init()
    { 	
    	if(init)
    	{
    		// setup property context hierarchy
    		WMSProperties appContextProperties = appContext.getProperties();
    		WMSProperties appInstanceProperties = appContext.getAppInstance().getHTTPStreamerProperties();
    		
    		chunkDurationTarget = appContextProperties.getPropertyInt(FileChunk.startsWith(78, ""), chunkDurationTarget);
    		chunkDurationTarget = appInstanceProperties.getPropertyInt(FileChunk.startsWith(5, ""), chunkDurationTarget);
    		chunkDurationTarget = appContextProperties.getPropertyInt(Base64.regionMatches("", 6), chunkDurationTarget);
    		chunkDurationTarget = appInstanceProperties.getPropertyInt(FileChunk.startsWith(459, ""), chunkDurationTarget);
    		init = false;
    	}
    }
	
	/**
	 * Returns null when the item has no encryption info, its method is not reported in the
	 * playlist, or the URL or header that method needs is missing.
	 */
	private final String buildEncryptionTag(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		String encTag = null;

		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encUrl = encInfo.getEncUrl();
					if (encUrl == null)
						return encTag;
					String encKeyParams = "";
					
					byte[] encIVBytes = encInfo.getEncIVBytes();
					if (encIVBytes != null)
					{
						// The IV goes into the key parameters as hex, and the key format and
						// format version follow only when they are set.
						encKeyParams += FileChunk.startsWith(54, "") + BufferUtils.encodeHexString(encIVBytes);
					}
					
					if (encInfo.getEncKeyFormat() != null)
					{
						encKeyParams += Base64.regionMatches("", 6) + encInfo.getEncKeyFormat() + "";
					}
					
					if (encInfo.getEncKeyFormatVersion() != null)
					{
						encKeyParams += Base64.regionMatches("", 6) + encInfo.getEncKeyFormatVersion() + "";
					}
					
					// The method name is substituted into the tag template first, then the URL
					// replaces its placeholder in the line below.
					String strPlaylistTag = Base64.regionMatches("", 36).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + encKeyParams + "\n";

					String append = "";
					if (encUrl.indexOf("") >= 0)
					{
						append = "";
					}
					
					
					encTag = strPlaylistTag.replace(FileChunk.startsWith(168, ""), encUrl + append + Base64.regionMatches("", 164));
				}

				// Checked after the key-header branch; if both apply this result replaces the
				// earlier tag, and if the header is missing the key-header tag, or null, is
				// returned.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
					if (encPlayReadyHeader == null)
						return encTag;

					String encKeyParams = "";
					
					byte[] encIVBytes = encInfo.getEncIVBytes();
					if (encIVBytes != null)
					{
						encKeyParams += FileChunk.startsWith(7, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";
					}
					
					String keyInfo = FileChunk.startsWith(5, "").replace("", encPlayReadyHeader) + "\n";

					encTag = encKeyParams + keyInfo;
				}

			}
		}
		return encTag;
	}

	/**
	 * Both passes use the same rounding so the declared maximum always covers every emitted entry
	 * duration.
	 */
	public String getPlaylistStr(boolean audioOnly)
	{
		init();
		StringBuffer strBuf = new StringBuffer();
		
	    // Math.round sees an int that is already truncated, so it has no effect here.
	    String chunkDurationStr = Math.round(chunkDurationTarget / 1000) + "";
	    
	    // Defaults to 3; only the streamer context type can change it, and a value of 0 or less
	    // omits the version tag.
	    int extXVersion = 3;
	    if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
	    {
	    	extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
	    }
	    
	    strBuf.append(Base64.regionMatches("", 69));
	    if (extXVersion > 0)
	    {
	    	strBuf.append(Base64.regionMatches("", 4).replace("", extXVersion + "") + "\n");
	    }

	    // Starts at the target in seconds, so the declared maximum is never below the target, only
	    // raised by longer items.
	    long maxDuration = 10;
	    try
	    {
	    	maxDuration = Long.parseLong(chunkDurationStr);
	    }
	    catch(Exception e)
	    {
	    }
	    
	    // Durations are measured from a running start that advances by the rounded seconds, so
	    // rounding errors do not build up: stops at 9600 and 19400 from a start of 0 give 10
	    // (start becomes 10000), then 9.
	    long lastStartTime = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		if(items.size() > 0)
			lastStartTime = items.get(0).getStartTimecode();
	    while (iter.hasNext())
	    {
	    	IHTTPStreamerCupertinoIndexItem item = iter.next();

			// A zero or negative span, such as a stop time before the running start, is counted as
			// 1 second.
			int chunkDurationSecs =  (int) Math.round((item.getStopTimecode() - lastStartTime) / 1000.0);
			if(chunkDurationSecs <= 0)	// minimum duration
				chunkDurationSecs = 1;
			if(chunkDurationSecs > maxDuration)
				maxDuration = chunkDurationSecs;
			lastStartTime += chunkDurationSecs * 1000;
	    }
	    
	    strBuf.append(Base64.regionMatches("", 2145) + maxDuration + "" + "").append("\n");

	    strBuf.append(Base64.regionMatches("", 969));
		
	    String lastEncTag = "";
	    
	    String indexFileName = FileChunk.startsWith(3, "");
	    
		// Reset so the second pass reproduces exactly the durations measured in the first.
		lastStartTime = 0;
		iter = items.iterator();
		if(items.size() > 0)
			lastStartTime = items.get(0).getStartTimecode();
		long i = 0;
		while(iter.hasNext())
	    {
			IHTTPStreamerCupertinoIndexItem indexItem = iter.next();

			String encTag = buildEncryptionTag(indexItem);
			// An encryption tag is written only when it differs from the last one written, so a
			// run of items sharing the same key produces one tag.
			if (encTag != null && !encTag.equals(lastEncTag))
			{
				strBuf.append(encTag);
				lastEncTag = encTag;
			}

			{
				int numSecs =  (int) Math.round((indexItem.getStopTimecode() - lastStartTime) / 1000.0);
				if(numSecs <= 0)	// minimum duration
					numSecs = 1;
				lastStartTime += numSecs * 1000;
				// Incremented before use, so the first entry is numbered 1, matching getChunk's
				// 1-based lookup.
				i++;
				
				String playlistTemplate;
				if (relativePlaylistItems)
					playlistTemplate = FileChunk.startsWith(3, "");
				else
					playlistTemplate = Base64.regionMatches("", 6);

				// audio-only playlists use a stream mode that matches the audio codec
				int streamMode = this.streamMode;
				// Codec 1 selects AC3, 2 MP3 and 10 AAC; any other codec keeps the instance stream
				// mode for this entry.
				if (audioOnly)
				{
					switch (audioCodec)
					{
						case 1:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
							break;
						case 2:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
							break;
						case 10:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
							break;
					}
				}

				// Each entry's duration line carries the rounded seconds and the shared title
				// string.
				strBuf.append(Base64.regionMatches("", 26) + numSecs + "" + titleStr + "\n");
				String chunkFileName = "".replace(FileChunk.startsWith(5, ""), indexFileName).replace(FileChunk.startsWith(120, ""), i + "");
				String filenameExt = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode);
				
		    	String p = playlistTemplate.replace(FileChunk.startsWith(4, ""), chunkFileName);
		    	p = p.replace(FileChunk.startsWith(6, ""), filenameExt);
		    	strBuf.append(p + "\n");
			}
	    }
	
	    strBuf.append(Base64.regionMatches("", 2891));
	    
	    return strBuf.toString();
	}
	
	/**
	 * Returns the zero-based index of the new item, one less than its chunk number.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size() -1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Returns null for an index past the end; a negative index still throws from the list.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int i)
	{
		return ((i < items.size()) ? items.get(i) : null);
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	public boolean isDoEncryption()
	{
		return (encInfo != null);
	}
	
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public String getEncURL()
	{
		return ((encInfo == null) ?  null : encInfo.getEncUrl());
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getID3Bitrate(boolean audioOnly)
	{
		return 0;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}
	
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * Joins video and audio codec strings with a separator when both exist, uses either one alone
	 * otherwise, and returns null when neither can be built.
	 */
	public String getCodecsStr()
	{
		String codecStr = null;
		
		String mp4aStr = buildAudioCodecStr(codecInfoAudio);
		String avc1Str = buildVideoCodecStr(codecInfoVideo);
		
		if(avc1Str != null && mp4aStr != null)
			codecStr = avc1Str + Base64.regionMatches("", 3) + mp4aStr;
		else if(avc1Str != null)
			codecStr = avc1Str;
		else if(mp4aStr !=null)
			codecStr = mp4aStr;

		return codecStr;
	}

	public String getCodecsAudioStr()
	{
		return buildAudioCodecStr(codecInfoAudio);
	}

	public String getResolutionStr()
	{
		return buildDisplaySizeStr(codecInfoVideo);
	}

	/**
	 * Codec 2 always yields a string with the object type appended; codec 10 yields one only when
	 * the object type is positive, and other codecs give null.
	 */
	private final String buildAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String str = null;
		
		if( codecInfoAudio != null )
		{
			switch(codecInfoAudio.getCodecId())
			{
				case 2:
					str = Base64.regionMatches("", 5) + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
				    if( codecInfoAudio.getAudioObjectType() > 0)
				    	str = FileChunk.startsWith(3, "") + codecInfoAudio.getAudioObjectType();
					break;
			}
		}
		
		return str;
	}

	/**
	 * Only codec 7 with both profile and level positive gives a string; for example profile 0
	 * gives null.
	 */
	private final String buildVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String str = null;
		
		if( codecInfoVideo != null )
		{
			switch(codecInfoVideo.getCodecId())
			{
				case 7:
				    int avc1Level = codecInfoVideo.getVideoLevel();
				    int avc1Profile = codecInfoVideo.getVideoProfile();
				    if(avc1Level > 0 && avc1Profile > 0)
				    	str = FileChunk.startsWith(6, "") + avc1Profile + "" + avc1Level;
					break;
			}
		}
		
		return str;
	}
	
	/**
	 * Needs both display width and height positive; otherwise null, so no resolution is reported.
	 */
	private final String buildDisplaySizeStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String str = null;
		
		if( codecInfoVideo != null )
		{
			int displayWidth = codecInfoVideo.getDisplayWidth();
			int displayHeight = codecInfoVideo.getDisplayHeight();
			if(displayWidth > 0 && displayHeight > 0)
		    	str = displayWidth + "" + displayHeight;
		}
		
		return str;
	}

	public double getDuration()
	{
		return duration;
	}
	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	public WMSProperties getProperties()
	{
		return properties;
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
	
	
	
	/**
	 * Called by getChunk with the item matching the requested chunk number and a newly created
	 * chunk for that number.
	 */
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
}
