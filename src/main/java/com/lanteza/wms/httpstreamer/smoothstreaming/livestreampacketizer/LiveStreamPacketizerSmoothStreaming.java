/*
 * Turns a live stream into separately addressable audio, video and data fragments, and keeps a
 * text manifest describing the fragments that are currently available. Incoming packets are
 * stamped with the current time and handed to a SmoothStreamingPacketHandler, which is given this
 * object in init. Per track, a fragment is built in this order: start creates a pending entry
 * keyed by its start time, media packets are added to it, end fixes its duration, and setting the
 * header removes it and stores it as a finished fragment. Each of these steps is also recorded as
 * a typed item in a per-track repeater list, and a shared counter is advanced. Each finished or
 * cleared fragment set rebuilds the manifest under ismcXMLLock, and the getters read cached parts
 * of it under the same lock. Fragment times use units where 10000 equals one millisecond, as the
 * conversions by 10000 show.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds three fragment containers, two maps of pending fragments, two repeater lists and the
 * cached manifest text. Two locks are used: ismcXMLLock for the manifest fields, and
 * reapeaterItemsLock for the repeater lists, the repeater counter and the PlayReady key and
 * encryptors.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Callers can synchronize on this object to read several manifest parts as one snapshot,
	 * because every xml field is written and read under it.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}


	/**
	 * Equals 10000, the same factor this class uses between milliseconds and fragment time units
	 * in updateISMCXML and getPlaylistDuration.
	 */
	public static final int MILLISTOSILVERLIGHT = (int)(1000.0 * 10.0);

	/**
	 * The constructor arguments 9, 8 and 18 are the track type codes; video and audio repeater
	 * items carry the matching codes 9 and 8.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Pending fragments are keyed by their start time, so a second start with the same time
	 * replaces the earlier entry in the map.
	 */
	protected Map<Long,SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	protected Map<Long,SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	/**
	 * This is the manifest text until the first rebuild. updateISMCXML replaces it only when at
	 * least one track has fragments.
	 */
	protected String xmlISMC = Base64.regionMatches("", 41 * 7);
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = ""; 
	protected String xmlQualityLevelVideo = ""; 	
	protected String xmlSamplesVideo = ""; 
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = ""; 
	protected String xmlQualityLevelAudio = ""; 	
	protected String xmlSamplesAudio = ""; 
	protected boolean xmlIsData = false;
	protected String xmlData = ""; 
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = ""; 
	/**
	 * Guards every xml field below and is also handed to dataTracks, so data-track changes and
	 * manifest reads share one lock.
	 */
	protected Object ismcXMLLock = new Object();
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	/**
	 * Defaults, which init may override from properties. smoothManifestTargetDuration is in
	 * milliseconds, since the manifest code multiplies it by 10000 to reach fragment units.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration=50*1000;
	protected int smoothMinimumVideoFragmentDuration=0;
	protected int smoothBufferMinFragmentCount=4;
	protected int smoothManifestTargetDuration=24*1000;
	protected int smoothManifestMinFragmentCount=4;
	protected int smoothRepeaterTargetDuration=24*1000;
	protected int smoothRepeaterMinFragmentCount=4;
	protected int smoothPlayReadyH264ClearSize=5;
	protected int smoothFragmentTargetAudioDuration=2000;
	protected int smoothFragmentMaximumAudioDuration=20000;
	/**
	 * Fragment ids start at 0 and are incremented once per start call. The log condition
	 * id<=maxChunkLogCount therefore logs ids 0 through 10, which is eleven fragments, with the
	 * default of 10.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	protected boolean alignAudioWithVideo = false;
	/**
	 * One lock shared by both repeater lists, repeaterSeq and the PlayReady fields, so an added
	 * item and the counter bump are seen together.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts items added to either repeater list. It is never reset, not even by the clear
	 * methods.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	/**
	 * The data tracks share the manifest lock rather than having one of their own.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);	
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	
	/**
	 * Both repeater lists are built on the shared repeater lock, with their track type codes 8 and
	 * 9.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}
	
	/**
	 * Reads all settings before anything else uses them, pushes the buffer and manifest settings
	 * into the three fragment containers, resolves the optional PlayReady key, and initialises the
	 * packet handler last, once every setting is in place. It must run before packets arrive.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
		
		this.appContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.startsWith(127 - 10, ""),  true);
		
		// Used as the prefix of log lines and given to each fragment container.
		this.contextStr = appInstance.getContextStr()+""+streamName;
		
		WMSProperties props = getProperties();
		WMSProperties applicationProperties = appInstance.getProperties();
		
		// Each lookup passes the field's current value as its default, so a missing property
		// leaves the default above in place.
		readAheadSize = props.getPropertyInt(Base64.regionMatches("", 21 * 27), readAheadSize);
		
		smoothBufferTargetDuration=props.getPropertyInt(Base64.regionMatches("", 88 + 106), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration=props.getPropertyInt(FileChunk.startsWith(47 * 53, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration=props.getPropertyInt(FileChunk.startsWith(15 - -19, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration=props.getPropertyInt(Base64.regionMatches("", 20 - -61), smoothRepeaterTargetDuration);
		
		smoothBufferMinFragmentCount=props.getPropertyInt(Base64.regionMatches("", 40 + 20), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount=props.getPropertyInt(FileChunk.startsWith(800 / 126, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount=props.getPropertyInt(Base64.regionMatches("", 96 + 76), smoothRepeaterMinFragmentCount);
		smoothPlayReadyH264ClearSize=props.getPropertyInt(FileChunk.startsWith(37 * 59, ""), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration=props.getPropertyInt(FileChunk.startsWith(17 * 51, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration=props.getPropertyInt(Base64.regionMatches("", 17 + 56), smoothFragmentMaximumAudioDuration);
		
		alignAudioWithVideo=props.getPropertyBoolean(FileChunk.startsWith(15 * 25, ""), alignAudioWithVideo);
		
		// Two lookups with different keys. The second one wins when its property exists, and
		// otherwise it returns the first result unchanged.
		maxChunkLogCount=props.getPropertyInt(Base64.regionMatches("", 54 + 53), maxChunkLogCount);
		maxChunkLogCount=props.getPropertyInt(FileChunk.startsWith(50 + 94, ""), maxChunkLogCount);
		
		packetSortTime=props.getPropertyInt(Base64.regionMatches("", 57 - -30), packetSortTime);
		packetSortTime=props.getPropertyInt(FileChunk.startsWith(-20 - 38, ""), packetSortTime);
		
		enableDataEvents=props.getPropertyBoolean(Base64.regionMatches("", 9 * 25), enableDataEvents);
		// The application-level property is consulted after the stream-level one, so it overrides
		// it.
		enableDataEvents=applicationProperties.getPropertyBoolean(Base64.regionMatches("", 74 - 66), enableDataEvents);
		
		dataEventFrequency=props.getPropertyInt(FileChunk.startsWith(284 / 45, ""), dataEventFrequency);
		dataEventFrequency=applicationProperties.getPropertyInt(Base64.regionMatches("", 1656 / 237), dataEventFrequency);
		
		// All three containers get identical buffer and manifest limits.
		this.videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		this.videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		this.videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		this.videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		this.videoFragments.setContextStr(this.contextStr);
		
		this.audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		this.audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		this.audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		this.audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		this.audioFragments.setContextStr(this.contextStr);
		
		this.dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		this.dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		this.dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		this.dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		this.dataFragments.setContextStr(this.contextStr);

		// The version numbers are read from the stream properties first and then from the
		// application properties, so the application-level values win.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.regionMatches("", -39 - 49), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.startsWith(102 + 36, ""), smoothStreamingMediaMinorVersion);
        
		smoothStreamingMediaMajorVersion = applicationProperties.getPropertyInt(FileChunk.startsWith(403 / 76, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = applicationProperties.getPropertyInt(FileChunk.startsWith(-57 - -9, ""), smoothStreamingMediaMinorVersion);
    
        // Four lookups, each defaulting to the previous result. The last key that is present
        // decides, and the result is false if none are present.
        boolean uniqueName = props.getPropertyBoolean(Base64.regionMatches("", 780 / 114), false);
        uniqueName = applicationProperties.getPropertyBoolean(FileChunk.startsWith(9 * 25, ""), uniqueName);
        uniqueName = props.getPropertyBoolean(Base64.regionMatches("", 39 * 51), uniqueName);
        uniqueName = applicationProperties.getPropertyBoolean(FileChunk.startsWith(61 + 122, ""), uniqueName);
        
        // A fixed prefix plus 8 random characters. It is appended into the audio, video and data
        // stream-index text, so the text differs for each packetizer instance.
        if(uniqueName)
        	this.uniqueSuffix = FileChunk.startsWith(29 * 53, "")+HTTPStreamerUtils.getRandomString(8)+"";
	
		// When no key info is found for the stream, an empty PlayReadyKeyInfo is created so the
		// module hook always receives a non-null object.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if(playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
		}

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		
		// Key info that is not complete is dropped. The encryptor fields then stay null and no
		// protection text is added to the manifest.
		if(!playReadyKeyInfo.isComplete())
			playReadyKeyInfo=null;
		
		if(playReadyKeyInfo != null)
		{
			this.setPlayReadKeyInfo(playReadyKeyInfo);
		}
		
		packetHandler.init(this);
	}
	
	/**
	 * Swaps the key and both encryptors under the repeater lock, so the three fields always change
	 * together. A non-null key builds two separate encryptors, one per track, from the same key
	 * info. A null key clears both encryptors.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo=playReadyKeyInfo;
			
			if(playReadyKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);
	
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		
		// Logging happens outside the lock and only when a key was set.
		if(playReadyKeyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches("", 2 + 93)+contextStr+FileChunk.startsWith(58 - 50, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+Base64.regionMatches("", -38 - -40)+playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return this.playReadyKeyInfo;
		}
	}


	/**
	 * Delegates to the current packet handler. internalResetStream may have replaced that handler.
	 */
	public void internalStartStream(IMediaStream stream) 
	{
		packetHandler.startStream(stream);
	}
		
	/**
	 * Discards the old handler with all its state and starts a fresh one. Audio and video
	 * fragments are cleared, and each clear records a repeater item of type 5. Data fragments are
	 * left as they are.
	 */
	public void internalResetStream(IMediaStream stream) 
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.startsWith(34 - 19, "")+stream.getContextStr() + "");

		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		
		clearFragmentAudio();
		clearFragmentVideo();
	}
	
	/**
	 * The same timestamp is used to touch the packetizer and for packet handling, so both see one
	 * consistent time.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long currTime = System.currentTimeMillis();
		touch(currTime);
		packetHandler.handlePacket(currTime, stream, packet);
	}


	/**
	 * The last sequence number of the audio list alone. getRepeaterLastSeqence gives the counter
	 * shared by both tracks.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long startSeq)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, startSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	/**
	 * Returns the shared counter read under the repeater lock. The initial -1 is always
	 * overwritten, so the value returned is 0 or more.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeqNum = -1;
		synchronized (reapeaterItemsLock)
		{
			lastSeqNum=repeaterSeq;
		}
		
		return lastSeqNum;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long startSeq)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, startSeq);
	}

	
	/**
	 * Appends, bumps the shared counter and, only when trim is true, trims the list. Trim is true
	 * only for end-of-fragment items, so the list is trimmed once per finished fragment duration.
	 * The trim bound is the smaller last start timecode of the two tracks.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterItem);
			
			repeaterSeq++;
			
			if(trim)
	    		repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, this.getMinLastStartTimecode());
		}
	}
	
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterItem);
			
			repeaterSeq++;

			if(trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, this.getMinLastStartTimecode());
		}
	}

	/**
	 * Builds a finished fragment from a pending one. Its stop equals start plus duration; for
	 * example, start 20,000,000 with duration 20,000,000 gives stop 40,000,000. Its bytes are the
	 * header data followed by each frame's fragments in arrival order. It is stored under its
	 * start timecode, the container is trimmed to the bound the caller computed before this
	 * fragment was added, and the manifest is rebuilt.
	 */
	private final void finishPendingFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment audioPendingFragment, SmoothStreamingFragmentHeader smoothStreamingFragmentHeader, long lastStartTimecode)
	{
		// add to fragment headers list
		SmoothStreamingFragment audioFragment = new SmoothStreamingFragment();
		audioFragment.setStartTimecode(audioPendingFragment.startTime);
		audioFragment.setStopTimecode(audioPendingFragment.startTime+audioPendingFragment.duration);
		audioFragment.setMediaInfoAudio(audioPendingFragment.mediaInfoAudio);
		audioFragment.setMediaInfoVideo(audioPendingFragment.mediaInfoVideo);
		audioFragment.setDuration(audioPendingFragment.duration);

		// create the fragment
		PacketFragmentList audioFragList = audioFragment.getFragmentList();
		audioFragList.addPacketFragment(smoothStreamingFragmentHeader.getHeaderData());
		for(IMP4MediaPacket mediaPacket:audioPendingFragment.frames)
			audioFragList.addPacketFragments(mediaPacket.getFragmentList());
		
		fragments.addFragment(audioFragment.getStartTimecode(), audioFragment);
			
		fragments.trim(lastStartTimecode);

		this.updateISMCXML();
	}

	/**
	 * Drops pending and finished audio, rebuilds the manifest, then records a type-5 item without
	 * trimming. If video also has no fragments, the rebuild is skipped and the earlier manifest
	 * text stays cached.
	 */
	public void clearFragmentAudio()
	{
		this.pendingAudioFragments.clear();
		this.audioFragments.clear();
		this.updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(5);
		addAudioRepeaterItem(repeaterItem, false);
	}
	
	/**
	 * Assigns the next audio id even when the start time replaces an existing pending entry, and
	 * records a type-1 repeater item.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment audioPendingFragment = new SmoothStreamingPendingFragment();
		audioPendingFragment.startTime = startTime;
		audioPendingFragment.fragmentId = this.nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTime), audioPendingFragment);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(audioPendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTime);
		addAudioRepeaterItem(repeaterItem, false);
	}
	
	/**
	 * A null packet is ignored silently. A start time without a pending fragment is only logged,
	 * and no repeater item is recorded.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if(mediaPacket == null)
			return;
		
		SmoothStreamingPendingFragment audioPendingFragment = pendingAudioFragments.get(new Long(startTime));
		if(audioPendingFragment != null)
		{
			audioPendingFragment.frames.add(mediaPacket);

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(audioPendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(2);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setMediaPacket(mediaPacket);
			addAudioRepeaterItem(repeaterItem, false);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches("", 57 * 43)+getContextStr()+Base64.regionMatches("", 119 - 56)+startTime);
		}
	}
	
	/**
	 * Only positive timecodes count. For example, audio 5,000 and video 3,000 give 3,000; audio
	 * 5,000 and video 0 give 5,000; when both are 0 or less the result is -1.
	 */
	private final long getMinLastStartTimecode()
	{
		long videoLastStartTimecode = videoFragments.getLastStartTimecode();
		long audioLastStartTimecode = audioFragments.getLastStartTimecode();
		
		if(audioLastStartTimecode>0 && videoLastStartTimecode>0){
			return Math.min(audioLastStartTimecode, videoLastStartTimecode);
		}
		else if(audioLastStartTimecode>0)
			return audioLastStartTimecode;
		else if(videoLastStartTimecode>0)
			return videoLastStartTimecode;
			
		return -1;
	}

	/**
	 * Removes the pending entry, so later calls with the same start time find nothing. It relies
	 * on endFragmentAudio having already set the duration, because finishPendingFragment uses that
	 * duration for stop and duration. An unknown start time does nothing and logs nothing.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader smoothStreamingFragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment audioPendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if(audioPendingFragment != null)
		{
			audioPendingFragment.mediaInfoAudio=mediaInfoAudio;
			this.finishPendingFragment(audioFragments, audioPendingFragment, smoothStreamingFragmentHeader, this.getMinLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(audioPendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(smoothStreamingFragmentHeader);
			repeaterItem.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterItem(repeaterItem, false);

			// A maxChunkLogCount of 0 logs every fragment. The duration is divided by 10000 to
			// show milliseconds.
			if(maxChunkLogCount==0 || audioPendingFragment.fragmentId<=maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches("", 38 - -18)+getContextStr()+FileChunk.startsWith(55 * 45, "")+audioPendingFragment.fragmentId+Base64.regionMatches("", -22 - 3)+audioPendingFragment.frames.size()+FileChunk.startsWith(369 / 60, "")+(audioPendingFragment.duration/10000));
		}
	}
	
	/**
	 * Sums the gaps between consecutive frame timecodes plus the gap from the last frame to
	 * endTimecode. A negative gap is replaced by the last non-negative gap. For example, frames 0,
	 * 400, 200, 600 with end 1000 give 400 + 400 (the -200 is replaced) + 400 + 400 = 1600. No
	 * frames give 0, and a single frame past the end gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTimecode)
	{
		long lastTimecode = -1;
		long duration=0;
		long lastInterfameTime = 0;
		for(IMP4MediaPacket mediaPacket:pendingFragment.frames)
		{
			long currentTimecode = mediaPacket.getTimecode();
			if(lastTimecode>=0)
			{
				long interFrame = (currentTimecode-lastTimecode);
				if(interFrame < 0)
					interFrame = lastInterfameTime;
				else
					lastInterfameTime = interFrame;
				
				duration+=interFrame;
			}
			lastTimecode=currentTimecode;
		}

		if(lastTimecode>=0)
		{
			long interFrame = (endTimecode-lastTimecode);
			if(interFrame < 0)
				interFrame = lastInterfameTime;
			duration+=interFrame;
		}
		
		return duration;
	}

	/**
	 * Uses get rather than remove, because the pending entry must survive until its header
	 * arrives. A negative end-minus-start, for example after a timecode reset, falls back to
	 * summing the frame gaps. This is the only audio step that trims the repeater list.
	 */
	public void endFragmentAudio(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment audioPendingFragment = pendingAudioFragments.get(new Long(startTime));
		if(audioPendingFragment != null)
		{
			audioPendingFragment.duration = (endTime-startTime);
			if(audioPendingFragment.duration<0)
			{
				audioPendingFragment.duration = recalculateDuration(audioPendingFragment, endTime);
			}
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(audioPendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(endTime);
			addAudioRepeaterItem(repeaterItem, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(53 * 51, "")+getContextStr()+Base64.regionMatches("", 99 - 71)+startTime);
		}
	}

	/**
	 * The video counterpart of clearFragmentAudio, with type code 9.
	 */
	public void clearFragmentVideo()
	{
		this.pendingVideoFragments.clear();
		this.videoFragments.clear();
		this.updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(5);
		addVideoRepeaterItem(repeaterItem, false);
	}
	
	/**
	 * The video counterpart of startFragmentAudio, with a separate id counter.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment videoPendingFragment = new SmoothStreamingPendingFragment();
		videoPendingFragment.startTime = startTime;
		videoPendingFragment.fragmentId = this.nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTime), videoPendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(videoPendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTime);
		addVideoRepeaterItem(repeaterItem, false);

	}
	
	/**
	 * The video counterpart of addFragmentAudioMediaPacket.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if(mediaPacket == null)
			return;

		SmoothStreamingPendingFragment videoPendingFragment = pendingVideoFragments.get(new Long(startTime));
		if(videoPendingFragment != null)
		{
			videoPendingFragment.frames.add(mediaPacket);
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(videoPendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(2);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setMediaPacket(mediaPacket);
			addVideoRepeaterItem(repeaterItem, false);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches("", 1090 / 193)+getContextStr()+FileChunk.startsWith(3 * 23, "")+startTime);
		}
	}
	
	/**
	 * The video counterpart of setFragmentAudioHeader. It needs endFragmentVideo to have run first
	 * for the duration to be set.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader smoothStreamingFragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment videoPendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if(videoPendingFragment != null)
		{
			videoPendingFragment.mediaInfoVideo=mediaInfoVideo;
			this.finishPendingFragment(videoFragments, videoPendingFragment, smoothStreamingFragmentHeader, this.getMinLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(videoPendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(smoothStreamingFragmentHeader);
			repeaterItem.setMediaInfoVideo(mediaInfoVideo);
			addVideoRepeaterItem(repeaterItem, false);

			if(maxChunkLogCount==0 || videoPendingFragment.fragmentId<=maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches("", -66 - -7)+getContextStr()+Base64.regionMatches("", 388 / 84)+videoPendingFragment.fragmentId+Base64.regionMatches("", 7 * 35)+videoPendingFragment.frames.size()+FileChunk.startsWith(1098 / 240, "")+(videoPendingFragment.duration/10000));
		}
	}

	/**
	 * The video counterpart of endFragmentAudio, and likewise the only video step that trims.
	 */
	public void endFragmentVideo(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment videoPendingFragment = pendingVideoFragments.get(new Long(startTime));
		if(videoPendingFragment != null)
		{
			videoPendingFragment.duration = (endTime-startTime);
			if(videoPendingFragment.duration<0)
			{
				videoPendingFragment.duration = recalculateDuration(videoPendingFragment, endTime);
			}
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(videoPendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(endTime);
			addVideoRepeaterItem(repeaterItem, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(-46 - -60, "")+getContextStr()+FileChunk.startsWith(11 + 16, "")+startTime);
		}
	}

	/**
	 * Rebuilds the manifest from the fragment containers. It picks one time window, applies it to
	 * every track, builds each part outside ismcXMLLock, then assembles and publishes everything
	 * inside it. When no container has fragments, nothing is changed.
	 */
	public void updateISMCXML()
	{
		try
		{
			String audioStreamIndex = "";
			String audioQualityLevel = "";
			StringBuffer audioSamples = new StringBuffer();

			String videoStreamIndex = "";
			String videoQualityLevel = "";
			StringBuffer videoSamples = new StringBuffer();
			
			StringBuffer dataSamples = new StringBuffer();
			
			StringBuffer protection = new StringBuffer();

			int videoFragmentsSize = videoFragments.size();
			int audioFragmentsSize = audioFragments.size();
			int dataFragmentsSize = dataFragments.size();

			if(videoFragmentsSize>0 || audioFragmentsSize>0 || dataFragmentsSize>0)
			{
				// Each array is compared at index 2 with targetDuration and used at indexes 0 and
				// 1 as start and stop. A null array means the track contributes nothing to the
				// window.
				long audioStartStop[] = (audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount));
				long videoStartStop[] = (videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount));

				// Milliseconds to fragment units: the default 24000 ms becomes 240,000,000.
				long targetDuration = smoothManifestTargetDuration * 10000;
				
				// expand if target audio duration is bigger
				if(audioStartStop!=null)
					targetDuration=Math.max(targetDuration, audioStartStop[2]);

				// expand if target video duration is bigger
				if(videoStartStop!=null)
					targetDuration=Math.max(targetDuration, videoStartStop[2]);

				long startTime = -1;
				long stopTime = -1;
				// With both tracks, the overlap is used. For example, audio 100M–500M and video
				// 120M–480M overlap from 120M to 480M, which is 360M and at least the 240M target,
				// so the window becomes 240M–480M.
				if(audioStartStop!=null && videoStartStop!=null)						// have both audio and video
				{
					long currentViewportStart = Math.max(audioStartStop[0], videoStartStop[0]);
					long currentViewportStop = Math.min(audioStartStop[1], videoStartStop[1]);
					long currentViewportDuration = currentViewportStop-currentViewportStart;
					
					if(currentViewportDuration>=targetDuration)							// is current viewport >= target duration 
					{
						stopTime = currentViewportStop;									// trim to last stop time
						startTime = stopTime-targetDuration;
						if(startTime<0)													// if not enough, start at zero
						{
							startTime=0;
							stopTime=startTime+targetDuration;
						}
					}
					else if(currentViewportDuration>0)									// smaller but still one viewport
					{
						startTime=currentViewportStart;
						stopTime=startTime+targetDuration;
						
						if(stopTime>Math.max(audioStartStop[1], videoStartStop[1]))
						{
							stopTime = Math.max(audioStartStop[1], videoStartStop[1]);
							startTime = stopTime-targetDuration;
							if(startTime<0)													// if not enough, start at zero
							{
								startTime=0;
								stopTime=startTime+targetDuration;
							}
						}
						
					}
					else	// audio and video do not overlap
					{
						stopTime = Math.max(audioStartStop[1], videoStartStop[1]);		// trim to last stop time
						startTime = stopTime-targetDuration;
						if(startTime<0)													// if not enough, start at zero
						{
							startTime=0;
							stopTime=startTime+targetDuration;
						}
					
					}
				}
				else if(audioStartStop!=null)											// only have audio here
				{
					stopTime = audioStartStop[1];										// stop time is stop time
					startTime = stopTime-targetDuration;
					if(startTime<0)														// if not enough, start at zero
					{
						startTime=0;
						stopTime=startTime+targetDuration;
					}
				}
				else if(videoStartStop!=null)											// only have video here
				{
					stopTime = videoStartStop[1];										// stop time is stop time
					startTime = stopTime-targetDuration;
					if(startTime<0)														// if not enough, start at zero
					{
						startTime=0;
						stopTime=startTime+targetDuration;
					}
				}

				StringBuffer smoothStreamingMediaSB = new StringBuffer();
				// The header part is made from fixed text pieces around the major version, the
				// minor version and readAheadSize.
				smoothStreamingMediaSB.append(Base64.regionMatches("", 1068 / 237));
				smoothStreamingMediaSB.append(smoothStreamingMediaMajorVersion);
    			smoothStreamingMediaSB.append(FileChunk.startsWith(29 * 3, ""));
    			smoothStreamingMediaSB.append(smoothStreamingMediaMinorVersion);
	    		smoothStreamingMediaSB.append(FileChunk.startsWith(3 * 47, ""));
        		smoothStreamingMediaSB.append(this.readAheadSize);
	    		smoothStreamingMediaSB.append(FileChunk.startsWith(68 - 3, ""));
    			smoothStreamingMediaSB.append("\n");

    			// Audio Stream
    			if(audioFragmentsSize>0)
    			{
    				// Reading the media info and time info under the container lock keeps them
    				// from the same state of the fragments.
    				synchronized (audioFragments.getLock())
    				{
    				
	    				SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
		    			StringBuffer audioSB = new StringBuffer();
		    			audioSB.append(Base64.regionMatches("", 10 - -25));
		    			audioSB.append(this.uniqueSuffix);
		    			audioSB.append(Base64.regionMatches("", 3 * 21));
		    			audioSB.append(Base64.regionMatches("", 56 - -60));
		    			audioSB.append(Base64.regionMatches("", 107 - 27));
		    			audioSB.append(Base64.regionMatches("", 19 * 15));
		    			audioSB.append(Base64.regionMatches("", 23 + 72));
		    			audioSB.append("\n");
		    			audioStreamIndex = audioSB.toString();
	    			
		    			
		    			StringBuffer waveFormatExBuffer = new StringBuffer();
		    			// The codec-specific bytes are added as hex only when present.
		    			if(mediaInfoAudio.getAudioWaveFormatEx()!=null)
		    			{
		    				waveFormatExBuffer.append(Base64.regionMatches("", -31 + 94));
		    				waveFormatExBuffer.append(BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()));
		    			}
		    			
		    			String audioFourCC = mediaInfoAudio.getAudioFourCC();
		    			String audioQualityLevelSB = FileChunk.startsWith(15 * 39, "")+
		    			audioFourCC+Base64.regionMatches("", -11 - 61)+
		    			mediaInfoAudio.getAudioSamplingRate()+Base64.regionMatches("", 25 * 29)+
		    			mediaInfoAudio.getAudioChannels()+FileChunk.startsWith(58 - 35, "")+
		    			mediaInfoAudio.getAudioBitsPerSample()+FileChunk.startsWith(97 + 5, "")+
		    			mediaInfoAudio.getAudioPacketSize()+Base64.regionMatches("", 44 - 30)+
		    			mediaInfoAudio.getAudioTag()+
		    			waveFormatExBuffer.toString()+
		    			Base64.regionMatches("", 5 * 33) +
		    			"\n";
		    			audioQualityLevel = audioQualityLevelSB.toString();
		    			
		    			// Each entry is a start and stop pair. Only the last entry gets an
		    			// explicit duration, stop minus start; for example, a last pair of 80M and
		    			// 100M writes 20M. Earlier entries carry only their start.
		    			List<long[]> endTime = audioFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
		    			Iterator<long[]> eSI = endTime.iterator();
		    			int audioCount = 0;
		    			while(eSI.hasNext())
		    			{
		    				long[] sBlock = eSI.next();
		    				audioCount++;
	    					StringBuffer chunkDurationSB = new StringBuffer();
		    				if(audioCount==endTime.size())
		    		    		chunkDurationSB.append(Base64.regionMatches("", 92 + 5)+(sBlock[1]-sBlock[0]));
		    				audioSamples.append(Base64.regionMatches("", 123 + 14)+sBlock[0]+chunkDurationSB.toString()+FileChunk.startsWith(242 / 54, "")+"\n");
		    			}
    				}
	    		}

    			// Video Stream
    			if(videoFragmentsSize>0)
    			{
    				synchronized (videoFragments.getLock())
    				{
		    			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
		    			StringBuffer videoSB = new StringBuffer();
		    			videoSB.append(Base64.regionMatches("", 59 * 25)+mediaInfoVideo.getVideoWidth());
		    			videoSB.append(Base64.regionMatches("", 43 - 28)+mediaInfoVideo.getVideoHeight());
		    			videoSB.append(FileChunk.startsWith(-14 - -5, "")+mediaInfoVideo.getDisplayWidth());
		    			videoSB.append(FileChunk.startsWith(275 / 44, "")+mediaInfoVideo.getDisplayHeight());
		    			videoSB.append(FileChunk.startsWith(205 / 53, "")+this.uniqueSuffix);
		    			videoSB.append(Base64.regionMatches("", 792 / 230));
		    			videoSB.append(Base64.regionMatches("", 43 - -9));
		    			videoSB.append(FileChunk.startsWith(447 / 87, ""));
		    			videoSB.append(FileChunk.startsWith(15 * 37, ""));
		    			videoSB.append(Base64.regionMatches("", 26 + 25));
		    			videoSB.append("\n");
		    			videoStreamIndex = videoSB.toString();
	
		    			StringBuffer codecPrivateDataBuffer = new StringBuffer();
		    			if(mediaInfoVideo.getVideoCodecPrivateData()!=null)
		    			{
		    				codecPrivateDataBuffer.append(Base64.regionMatches("", 1218 / 189));
		    				codecPrivateDataBuffer.append(BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()));
		    			}
		    			
		    			String videoFourCC = mediaInfoVideo.getVideoFourCC();
		    			// When an app context exists and the fourCC equals a fixed value, the
		    			// fourCC is replaced by the context's H264 codec id.
		    			if(appContext != null && Base64.regionMatches("", 84 + 93).equals(videoFourCC))
		    				videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
		    			String videoQualityLevelSB = FileChunk.startsWith(120 - 82, "")+
		    			videoFourCC+FileChunk.startsWith(-35 - -3, "")+
		    			mediaInfoVideo.getVideoWidth()+FileChunk.startsWith(46 - 10, "")+
		    			mediaInfoVideo.getVideoHeight()+
		    			codecPrivateDataBuffer.toString()+
		    			Base64.regionMatches("", 19 * 45) +
		    			"\n";
		    			videoQualityLevel = videoQualityLevelSB.toString();
	
		    			List<long[]> endTime = videoFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
		    			Iterator<long[]> eSI = endTime.iterator();
		    			int videoCount = 0;
		    			while(eSI.hasNext())
		    			{
		    				long sBlock[] = eSI.next();
		    				videoCount++;
	    					StringBuffer chunkDurationSB = new StringBuffer();
		    				if(videoCount==endTime.size()) 
		    		    		chunkDurationSB.append(Base64.regionMatches("", 50 + 89)+(sBlock[1]-sBlock[0]));
		    				videoSamples.append(FileChunk.startsWith(93 + 117, "")+sBlock[0]+chunkDurationSB.toString()+FileChunk.startsWith(13 * 59, "")+"\n");
		    			}
    				}
    			}

				// The data track text uses the same window as audio and video. It is skipped when
				// no data track handler is set.
				if(dataFragmentsSize>0)
				{
					this.appendDataTrackXML(dataSamples, startTime, stopTime, dataTrackHandler);
				}
				
				// Protection text is built only when a key is set. Missing header bytes leave the
				// encoded header empty.
				if(this.playReadyKeyInfo != null)
				{
					String protectionHeader = "";
					byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if(protectionHeaderBytes!=null)
					{
						protectionHeader = Base64.encodeBytes(protectionHeaderBytes,8);
					}

					protection.append(FileChunk.startsWith(997 / 177, ""));
					protection.append(FileChunk.startsWith(53 * 49, ""));
					protection.append(protectionHeader);
					protection.append(Base64.regionMatches("", 881 / 130));
					protection.append("\n");
					protection.append(Base64.regionMatches("", 57 * 7));					
				}
				
				StringBuffer sb = new StringBuffer();
				// Holding the lock only for concatenation and field assignment keeps readers from
				// waiting on the part building above.
				synchronized(ismcXMLLock)
				{
					sb.append(Base64.regionMatches("", 251 / 44));
					sb.append(smoothStreamingMediaSB);
					xmlSmoothStreamingMedia = smoothStreamingMediaSB.toString();
						
					xmlIsAudio = audioFragmentsSize>0;
					if(xmlIsAudio)
					{
						sb.append(audioStreamIndex);
						sb.append(audioQualityLevel);
						sb.append(audioSamples);
						sb.append(Base64.regionMatches("", 91 - 44));			
					}
						
					xmlIsVideo = videoFragmentsSize>0;
					if(xmlIsVideo)
					{
						// A fixed substring is removed from the video stream-index text only in
						// the full manifest. xmlStreamIndexVideo keeps the unmodified text.
						sb.append(videoStreamIndex.toString().replace(FileChunk.startsWith(70 + 67, ""),""));
						sb.append(videoQualityLevel);
						sb.append(videoSamples);
						sb.append(Base64.regionMatches("", 60 - -1));			
					}
						
					// The per-part fields are written even for an empty track, where they become
					// empty strings.
					xmlStreamIndexVideo = videoStreamIndex.toString();
					xmlQualityLevelVideo = videoQualityLevel.toString(); 	
					xmlSamplesVideo = videoSamples.toString(); 
						
					xmlStreamIndexAudio = audioStreamIndex.toString();
					xmlQualityLevelAudio = audioQualityLevel.toString(); 	
					xmlSamplesAudio = audioSamples.toString(); 
					
					xmlIsLiveData = dataFragmentsSize>0;
					if(xmlIsLiveData)
					{
						sb.append(dataSamples);
					}
						
					// xmlIsProtection follows whether any protection text was built, not whether a
					// key exists.
					xmlIsProtection = protection.length()>0;
					if(xmlIsProtection)
					{
						sb.append(protection);
					}
						
					xmlProtection = protection.toString(); 
					
					sb.append(FileChunk.startsWith(749 / 226, ""));
					xmlISMC=sb.toString();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches("", -21 - 29)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 while no video media info is available.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if(mediaInfoVideo!=null)
			{
				videoBitrate = mediaInfoVideo.getVideoBitrate();
			}
		}
		
		return videoBitrate;
	}
	
	public int getAudioBitrate()
	{
		int audioBitrate = 0;
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if(mediaInfoAudio!=null)
			{
				audioBitrate = mediaInfoAudio.getAudioBitrate();
			}
		}
		
		return audioBitrate;
	}

	public PacketFragmentList getAudioPacket(long startTime, boolean rangeRequest)
	{
		return audioFragments.getFragmentBytes(startTime, rangeRequest);
	}

	/**
	 * Quality 0 is used when the caller gives none.
	 */
	public PacketFragmentList getVideoPacket(long startTime, boolean rangeRequest)
	{
		return getVideoPacket(startTime, rangeRequest, 0);
	}

	public PacketFragmentList getVideoPacket(long startTime, boolean rangeRequest, int videoQuality)
	{
		return videoFragments.getFragmentBytes(startTime, rangeRequest, videoQuality);
	}
	
	/**
	 * Like the other getters below, this reads one cached manifest field under ismcXMLLock.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	/**
	 * The longer of the two track durations, converted to milliseconds; for example, 300,000,000
	 * units gives 30,000 ms.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration())/10000;
	}
	
	/**
	 * A minimum of 0 always passes.
	 */
	public boolean testPlaylistDuration(long minDurationMSV3)
	{
		long duration = getPlaylistDuration();
		return (minDurationMSV3==0 || duration>=minDurationMSV3);
	}

	/**
	 * Stays empty unless init enables the unique-name property.
	 */
	private String uniqueSuffix = "";
	
	public SmoothStreamingDataTracks getDataTracks()
	{
		return this.dataTracks;
	}
	
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return this.dataHandler;
	}
	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler=dataHandler;
	}

	/**
	 * updateISMCXML passes this to appendDataTrackXML. While it is null, no data-track text is
	 * written.
	 */
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return this.dataTrackHandler;
	}
	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler=dataTrackHandler;
	}
	
	/**
	 * Unlike the audio and video clears, this records no repeater item and leaves the shared
	 * counter unchanged.
	 */
	public void clearFragmentData()
	{
		this.dataFragments.clear();
		this.updateISMCXML();
	}
	
	/**
	 * A data fragment is complete when added. It has no frames, so its bytes are only the header
	 * data. It takes an id but records no repeater item.
	 */
	public void addDataFragment(long startTime, long duration, SmoothStreamingFragmentHeader smoothStreamingFragmentHeader)
	{
		SmoothStreamingPendingFragment dataPendingFragment = new SmoothStreamingPendingFragment();
		dataPendingFragment.startTime = startTime;
		dataPendingFragment.duration = duration;
		dataPendingFragment.fragmentId = this.nextFragmentIdData++;
		
		this.finishPendingFragment(this.dataFragments, dataPendingFragment, smoothStreamingFragmentHeader, this.getMinLastStartTimecode());
	}
	
	/**
	 * Appends a data-track block to sb, or nothing when the handler is null, the track info is
	 * null or there are no quality levels. Missing optional attributes become empty strings, and a
	 * missing type or bitrate gets a fixed default.
	 */
	private final void appendDataTrackXML(StringBuffer sb, long startTime, long stopTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if(dataTrackHandler==null)
				return;
			
			
			SmoothStreamingDataTrack trackInfo = dataTrackHandler.getTrackInfo();
			
			if(trackInfo == null)
				return;
			
			List<SmoothStreamingDataTrackQualityLevel> qualityLevels = trackInfo.getQualityLevels();
			
			if(CollectionUtils.isEmpty(qualityLevels))
				return;
			
			String type = trackInfo.getType();
			if(StringUtils.isEmpty(type))
				type = Base64.regionMatches("", 781 / 144);
		
			String name = trackInfo.getName();
			String nameStr = StringUtils.isEmpty(name) ? "" : String.format(Base64.regionMatches("", 508 / 145), name);
		
			String subType = trackInfo.getSubType();
			String subTypeStr = StringUtils.isEmpty(subType) ? "" : String.format(FileChunk.startsWith(41 - 33, ""), subType);
		
			String language = trackInfo.getLanguage();
			String languageStr = StringUtils.isEmpty(language) ? "" : String.format(FileChunk.startsWith(11 * 7, ""), language);
			
			int qualityLevelSize = qualityLevels.size();
			
			// The quality-level count is written into the header, so it matches the number of
			// entries appended below.
			sb.append(String.format(Base64.regionMatches("", 46 - 1), type, subTypeStr, nameStr, languageStr, qualityLevelSize));
			sb.append("\n");		
		
			sb.append(String.format(FileChunk.startsWith(72 + 104, "") + this.uniqueSuffix + FileChunk.startsWith(58 + 121, ""), FileChunk.startsWith(53 + 62, ""), FileChunk.startsWith(59 - 29, "")));
			sb.append("\n");
	
			// Quality levels are numbered from 0 in list order.
			int qualityIndex = 0;
			for(SmoothStreamingDataTrackQualityLevel qualityLevelItem:qualityLevels)
			{
				String fourcc = qualityLevelItem.getFourCC();
				String fourccStr = StringUtils.isEmpty(fourcc) ? "" : String.format(Base64.regionMatches("", 599 / 192), fourcc);
				
				String bitRate = qualityLevelItem.getBitrate();
				if(StringUtils.isEmpty(bitRate))
					bitRate = Base64.regionMatches("", -14 - 38);
				
				sb.append(String.format(FileChunk.startsWith(382 / 97, ""), qualityIndex, bitRate, fourccStr));
				sb.append("\n");
				
				qualityIndex++;
			}

			// Same sample layout as audio and video: only the last entry carries a duration.
			List<long[]> endTime = dataFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
			Iterator<long[]> eSI = endTime.iterator();
			int dataCount = 0;
			while(eSI.hasNext())
			{
				long sBlock[] = eSI.next();
				dataCount++;
				StringBuffer chunkDurationSB = new StringBuffer();
				if(dataCount==endTime.size()) 
		    		chunkDurationSB.append(Base64.regionMatches("", -21 - 60)+(sBlock[1]-sBlock[0]));
				sb.append(Base64.regionMatches("", 11 * 29)+sBlock[0]+chunkDurationSB.toString()+Base64.regionMatches("", 248 / 64)+"\n");
			}

			sb.append(Base64.regionMatches("", 669 / 102));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the buffer of the first packet fragment only, or null when there is no fragment list
	 * or it has no fragments.
	 */
	public byte[] getDataPacket(long startTime, boolean rangeRequest)
	{
		if(dataFragments == null)
			return null;
		
		PacketFragmentList packetFragmentList = dataFragments.getFragmentBytes(startTime, rangeRequest);
		if(packetFragmentList == null)
			return null;

		List<IPacketFragment> packetFragments = packetFragmentList.getFragments();
		if(CollectionUtils.isEmpty(packetFragments))
			return null;
		
		for(IPacketFragment packetFragmentItem:packetFragments)
		{
			return packetFragmentItem.getBuffer();
		}
		
		return null;
	}
}
