/*
 * Cuts a live stream into numbered chunks for HTTP segmented delivery and keeps a rolling window
 * of finished chunks, plus playlist text built from that window. Packets enter through
 * internalHandlePacket and go to a CupertinoPacketHandler, which is given the chunk writer (this
 * object by default). The writer methods startChunk, addToChunk and endChunk turn packets into TS
 * or raw-audio blocks, interleave audio and video by timecode in sortTS, and pass each block
 * through encryptTS with a one-block delay. endChunkTS and endChunkAudioTS then store the chunk,
 * trim the window and rebuild the playlist. Every step also appends a CupertinoRepeaterHolder with
 * a rising sequence number so getRepeaterItems can replay the events; chunkLock, playlistLock and
 * encLock guard the chunk, playlist and encryption state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Sliding-window bitrate over the last three chunks, in bits per second: total bytes times
	 * 8000 divided by total milliseconds. For example, three chunks of 125000 bytes lasting 10000
	 * ms each give 375000 * 8000 / 30000 = 100000.
	 */
	class BitrateCalculator
	{
		/**
		 * Circular slots indexed by count modulo the window length, so the fourth chunk overwrites
		 * slot 0.
		 */
		int[] sizeWindow = new int[3];
		long[] durationWindow = new long[3];

		/**
		 * Stays -1 until the first addChunk, so getBitrate reports -1 before any chunk has ended.
		 */
		long bitrate = -1;
		int count = 0;
		long sizeSum = 0L;
		long durationSum = 0L;
		
		public void addChunk(int size, long duration)
		{
			// Once the window is full, the values in the slot about to be overwritten are
			// subtracted first, so the sums always cover at most the three newest chunks.
			if (count >= sizeWindow.length)
			{
				sizeSum -= (long)sizeWindow[count%sizeWindow.length];
				durationSum -= durationWindow[count%durationWindow.length];
			}

			sizeSum += (long)size;
			durationSum += duration;

			sizeWindow[count%sizeWindow.length] = size;
			durationWindow[count%durationWindow.length] = duration;
			
			// A total duration of zero or less yields 1 rather than dividing by zero.
			if (durationSum > 0)
				bitrate = sizeSum * 8L * 1000L / durationSum;
			else
				bitrate = 1;
			
			count++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}

	class FlushResults
	{
	}
	
	/**
	 * Stream mode codes stored by startChunk; addToChunk picks its conversion from them and
	 * streamModeName turns them into log labels.
	 */
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	public final static int STREAMMODE_AC3 = 4;

	public final static String STREAMMODE_TS_FILEEXTENSION = "";
	public final static String STREAMMODE_MP3_FILEEXTENSION = "";
	public final static String STREAMMODE_AAC_FILEEXTENSION = "";
	public final static String STREAMMODE_AC3_FILEEXTENSION = "";

	/**
	 * Defaults for the per-instance settings below; init may replace each one from properties.
	 */
	public final static int MAXCHUNKCOUNT = 10;
	public final static int MAXCHUNKLOGCOUNT = 10;
	public final static int PLAYLISTCHUNKCOUNT = 3;
	public final static int REPEATERCHUNKCOUNT = 3;
	/**
	 * Default chunk length in milliseconds (10 seconds). It is also the fallback in the static
	 * getChunkDurationTarget.
	 */
	public final static int CHUNKDURATIONTARGET = 1000 * 10;
	public final static int CHUNKDURATIONTOLERANCE = 500;
	public final static int PLAYSTARTTOLERANCE = 500;
	public final static int AUDIOGROUPCOUNT = 3;
	public final static int WAITFORCODECTIME = 8000;
	
	/**
	 * Working copies of the defaults. chunkDurationTarget also bounds the playlist target duration
	 * and spreads the ID3 byte cost in the bitrate getters.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;

	private boolean forceH264BaselineProfile = false;
	private boolean audioOnlyRendition = false;
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Settings from here to packetSortTime are only forwarded to the packet handler by
	 * configurePacketHandler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * keyUrlPrefix, modEncryptionEnabled and encRepeaterKey pick which encryption branch init
	 * takes and whether repeater key bytes are derived.
	 */
	private String keyUrlPrefix = null;
	private boolean modEncryptionEnabled = false;
	private String encRepeaterKey = null;
	private boolean playlistTagsEnabled = true;
	private boolean logChunkOverhead = false;
	private String title = "";
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * When true, startChunk resets the video packetizer counters before writing each TS header.
	 */
	private boolean onChunkStartResetCounter = false;

	/**
	 * Guards both chunk maps, the repeater list and the bitrate calculators. The playlists are
	 * also rebuilt while it is held.
	 */
	private Object chunkLock = new Object();

	/**
	 * Finished chunks keyed by chunk index. The sorted order lets trimming drop firstKey as the
	 * oldest chunk and lets playlist building start from it.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented once per startChunk. The video chunk and the audio-only chunk share this value
	 * as their index.
	 */
	private int chunkCounter = 0;
	private int endedChunkCount = 0;
	
	/**
	 * Replaced as a whole string by buildVideoPlaylist under playlistLock, so readers never see a
	 * half-built playlist.
	 */
	String playlistStr = FileChunk.startsWith(51 - 22, "");
	/**
	 * Codec and resolution strings stay null until a playlist build finds codec info on a chunk in
	 * the window.
	 */
	String codecsStr = null;
	String resolutionStr = null;

	String playlistAudioStr = Base64.regionMatches("", 57 * 49);
	String codecsAudioStr = null;

	/**
	 * Guards the playlist, codecs and resolution strings. getPlaylistLock hands it out so callers
	 * can read several of them consistently.
	 */
	private Object playlistLock = new Object();

	/**
	 * Separate packetizers: videoPacketizer serves the main rendition in every stream mode, and
	 * audioPacketizer only the audio-only rendition. Each keeps its own counters and encryptor.
	 */
	private CupertinoTSPacketizer videoPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioPacketizer = new CupertinoTSPacketizer();
	
	/**
	 * Replaced by a fresh instance in internalResetStream, which discards whatever the old handler
	 * had buffered.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

	/**
	 * Each new repeater holder takes the next number, and the list is only appended to and trimmed
	 * from the front. That is why getRepeaterItems can turn a sequence into a list index by
	 * subtraction.
	 */
	private long repeaterSequence = 0L;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * Both stay -1 until the first startChunk; audioStreamMode is only set when audioOnlyRendition
	 * is on.
	 */
	private int streamMode = -1;
	private int audioStreamMode = -1;
	/**
	 * A codec of -1 makes sortTS skip interleaving, because only one kind of media is expected.
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	
	/**
	 * Chunks currently being filled. They are null between endChunk and the next startChunk, and
	 * the add methods drop blocks while they are null.
	 */
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	
	/**
	 * Codec info of the previous finished chunk. endChunkTS and endChunkAudioTS compare it with
	 * the current chunk to set the new-codec-info flag.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastVideoAudioInfo = null;
	private MediaCodecInfoAudio lastAudioChunkInfo = null;
	
	/**
	 * Guards encInfo and both encryptors, which module callbacks and the chunk path may touch from
	 * different calls.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private ICupertinoEncryptor videoEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;

	/**
	 * Block held back by encryptTS / encryptAudioTS. It is emitted only when the next block or a
	 * flush arrives, so chunk encryption knows whether it is the last block of the chunk.
	 */
	private CupertinoTSHolder videoHolder = null;
	private CupertinoTSHolder audioHolder = null;
	/**
	 * Per-media queues that sortTS drains in timecode order.
	 */
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSQueue = new ArrayList<CupertinoTSHolder>();
	
	private BitrateCalculator videoBitrateCalc = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalc = new BitrateCalculator();
	
	/**
	 * If non-empty and data events are enabled, these are serialized into every chunk at start
	 * (header) or end (footer). Their size is added to the bitrate estimate.
	 */
	private ID3Frames id3HeaderFrames = new ID3Frames();
	private ID3Frames id3FooterFrames = new ID3Frames();

	private ID3Frames id3HeaderAudioFrames = new ID3Frames();
	private ID3Frames id3FooterAudioFrames = new ID3Frames();
	
	/**
	 * Handed to the packet handler only in configurePacketHandler, so setChunkWriter takes effect
	 * on the next init or internalResetStream.
	 */
	private ICupertinoChunkWriter chunkWriter = this;

	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	/**
	 * Largest chunk duration seen for each playlist's target-duration line; -1 until the first
	 * build.
	 */
	private long maxVideoChunkDuration = -1;
	private long maxAudioChunkDuration = -1;

	private IHTTPStreamerApplicationContext appContext = null;
	
	/**
	 * May be replaced in init by a fixed part plus eight random characters; it prefixes every
	 * chunk name in both playlists.
	 */
	private String chunkNamePrefix = Base64.regionMatches("", 514 / 111);

	public LiveStreamPacketizerCupertino()
	{
	}
	
	/**
	 * Resolves the chunk duration target without an instance. It starts at the default and reads
	 * packetizer-definition properties, then app-instance packetizer properties, then the
	 * definition again under another key, then the app instance again. Each lookup defaults to the
	 * previous result, so the last source that defines its key wins. For example, with only the
	 * definition setting 6000, the result is 6000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String cupertinoPacketizerName)
	{
		WMSProperties appInstanceProperties = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties packetizerProperties = null;
		
		// The packetizer definition is looked up by name on the vhost; when absent, only the
		// app-instance properties can change the default.
		LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(cupertinoPacketizerName);
		if (packetizerItem != null)
			packetizerProperties = packetizerItem.getProperties();
			
		int chunkDurationTarget = CHUNKDURATIONTARGET;

		if (packetizerProperties != null)
			chunkDurationTarget = packetizerProperties.getPropertyInt(Base64.regionMatches("", 55 - 21), chunkDurationTarget);
		
		chunkDurationTarget = appInstanceProperties.getPropertyInt(FileChunk.startsWith(574 / 104, ""), chunkDurationTarget);
		
		if (packetizerProperties != null)
			chunkDurationTarget = packetizerProperties.getPropertyInt(Base64.regionMatches("", 37 + 82), chunkDurationTarget);
		
		return appInstanceProperties.getPropertyInt(Base64.regionMatches("", -58 - 34), chunkDurationTarget);
	}

	@Override
	public void init(String streamName, String cupertinoPacketizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base init runs first, since getProperties below reads state it sets up.
		super.init(streamName, cupertinoPacketizerName, appInstance, packetizerItem);
	
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.regionMatches("", 47 * 53), true);
		
		WMSProperties instanceProperties = getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();
		WMSProperties appInstanceHTTPProperties = appInstance.getHTTPStreamerProperties();

		// Each setting below is read from its sources in turn, each read defaulting to the value
		// so far, so a later source overrides an earlier one only when it defines the key.
		title = instanceProperties.getPropertyStr(Base64.regionMatches("", -63 - 7), title);
		// Four lookups; the two app-instance reads come last, so they take precedence over the
		// packetizer instance properties.
		playlistTagsEnabled = instanceProperties.getPropertyBoolean(Base64.regionMatches("", 24 - 17), playlistTagsEnabled);
		playlistTagsEnabled = instanceProperties.getPropertyBoolean(FileChunk.startsWith(44 + 81, ""), playlistTagsEnabled);
		playlistTagsEnabled = appInstanceProperties.getPropertyBoolean(FileChunk.startsWith(49 * 21, ""), playlistTagsEnabled);
		playlistTagsEnabled = appInstanceProperties.getPropertyBoolean(FileChunk.startsWith(23 * 25, ""), playlistTagsEnabled);

		maxChunkCount = instanceProperties.getPropertyInt(FileChunk.startsWith(-24 - 8, ""), maxChunkCount);
		maxChunkCount = instanceProperties.getPropertyInt(FileChunk.startsWith(602 / 114, ""), maxChunkCount);
		
		maxChunkLogCount = instanceProperties.getPropertyInt(Base64.regionMatches("", -19 - 32), maxChunkLogCount);
		maxChunkLogCount = instanceProperties.getPropertyInt(FileChunk.startsWith(70 - 9, ""), maxChunkLogCount);

		playlistChunkCount = instanceProperties.getPropertyInt(FileChunk.startsWith(13 * 31, ""), playlistChunkCount);
		playlistChunkCount = instanceProperties.getPropertyInt(FileChunk.startsWith(55 - 37, ""), playlistChunkCount);

		repeaterChunkCount = instanceProperties.getPropertyInt(Base64.regionMatches("", 525 / 89), repeaterChunkCount);
		repeaterChunkCount = instanceProperties.getPropertyInt(FileChunk.startsWith(20 - 41, ""), repeaterChunkCount);
		
		// Read only from the instance properties here, unlike the static getChunkDurationTarget,
		// which also consults the app instance and the vhost definition.
		chunkDurationTarget = instanceProperties.getPropertyInt(Base64.regionMatches("", 43 * 11), chunkDurationTarget);
		chunkDurationTarget = instanceProperties.getPropertyInt(Base64.regionMatches("", 1135 / 194), chunkDurationTarget);

		chunkDurationTolerance = instanceProperties.getPropertyInt(FileChunk.startsWith(-8 - -42, ""), chunkDurationTolerance);
		chunkDurationTolerance = instanceProperties.getPropertyInt(FileChunk.startsWith(97 + 33, ""), chunkDurationTolerance);

		waitForCodecTime = instanceProperties.getPropertyInt(FileChunk.startsWith(120 - 99, ""), waitForCodecTime);
		waitForCodecTime = instanceProperties.getPropertyInt(Base64.regionMatches("", 57 * 41), waitForCodecTime);

		maxSaveHolderSize = instanceProperties.getPropertyInt(FileChunk.startsWith(49 + 3, ""), maxSaveHolderSize);
		maxSaveHolderSize = instanceProperties.getPropertyInt(Base64.regionMatches("", 584 / 122), maxSaveHolderSize);
		
		maxChunkKeyCount = instanceProperties.getPropertyInt(FileChunk.startsWith(-22 - -58, ""), maxChunkKeyCount);
		maxChunkKeyCount = instanceProperties.getPropertyInt(FileChunk.startsWith(62 + 43, ""), maxChunkKeyCount);
		
		chunkBreakOnPTS = instanceProperties.getPropertyBoolean(Base64.regionMatches("", 25 * 59), chunkBreakOnPTS);
		chunkBreakOnPTS = instanceProperties.getPropertyBoolean(FileChunk.startsWith(-60 - -28, ""), chunkBreakOnPTS);
		
		assumeStreamHasVideo = instanceProperties.getPropertyBoolean(Base64.regionMatches("", 41 * 51), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = instanceProperties.getPropertyBoolean(Base64.regionMatches("", 48 - -3), packetizeAllStreamsAsTS);
		
		packetSortTime = instanceProperties.getPropertyInt(Base64.regionMatches("", 11 - -48), packetSortTime);
		packetSortTime = instanceProperties.getPropertyInt(FileChunk.startsWith(39 - -5, ""), packetSortTime);

		forceH264BaselineProfile = instanceProperties.getPropertyBoolean(FileChunk.startsWith(56 - -23, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = instanceProperties.getPropertyBoolean(FileChunk.startsWith(-14 - -62, ""), forceH264BaselineProfile);
		// The HTTP streamer properties are read last, so they override the instance value for the
		// baseline-profile flag.
		forceH264BaselineProfile = appInstanceHTTPProperties.getPropertyBoolean(Base64.regionMatches("", 17 * 21), forceH264BaselineProfile);
		forceH264BaselineProfile = appInstanceHTTPProperties.getPropertyBoolean(Base64.regionMatches("", -40 - 16), forceH264BaselineProfile);

		audioOnlyRendition = instanceProperties.getPropertyBoolean(FileChunk.startsWith(1 + 60, ""), audioOnlyRendition);
		audioOnlyRendition = appInstanceHTTPProperties.getPropertyBoolean(FileChunk.startsWith(50 - -36, ""), audioOnlyRendition);

		forceAACProfile = instanceProperties.getPropertyInt(Base64.regionMatches("", 109 + 123), forceAACProfile);
		forceAACProfile = instanceProperties.getPropertyInt(FileChunk.startsWith(38 - 21, ""), forceAACProfile);

		debugAACTimecodes = instanceProperties.getPropertyBoolean(Base64.regionMatches("", 3 * 41), debugAACTimecodes);
		debugAACTimecodes = instanceProperties.getPropertyBoolean(FileChunk.startsWith(18 - -28, ""), debugAACTimecodes);
		
		debugMP3Timecodes = instanceProperties.getPropertyBoolean(Base64.regionMatches("", 121 + 53), debugMP3Timecodes);
		debugMP3Timecodes = instanceProperties.getPropertyBoolean(FileChunk.startsWith(-2 - 15, ""), debugMP3Timecodes);
		
		logChunkOverhead = instanceProperties.getPropertyBoolean(FileChunk.startsWith(25 - 1, ""), logChunkOverhead);
		
		cacheable =  instanceProperties.getPropertyBoolean(FileChunk.startsWith(21 - -38, ""), cacheable);
		cacheable =  instanceProperties.getPropertyBoolean(FileChunk.startsWith(672 / 115, ""), cacheable);
		
		audioGroupCount = instanceProperties.getPropertyInt(FileChunk.startsWith(362 / 86, ""), audioGroupCount);
		audioGroupCount = instanceProperties.getPropertyInt(FileChunk.startsWith(-55 - -57, ""), audioGroupCount);
		
		// For the encryption settings, the app-instance values override the instance values.
		keyUrlPrefix = instanceProperties.getPropertyStr(Base64.regionMatches("", 49 - -3), keyUrlPrefix);
		keyUrlPrefix = appInstanceProperties.getPropertyStr(Base64.regionMatches("", -65 - 7), keyUrlPrefix);
		modEncryptionEnabled = instanceProperties.getPropertyBoolean(FileChunk.startsWith(73 - 16, ""), modEncryptionEnabled);
		modEncryptionEnabled = appInstanceProperties.getPropertyBoolean(FileChunk.startsWith(-58 - -28, ""), modEncryptionEnabled);
		encRepeaterKey = instanceProperties.getPropertyStr(FileChunk.startsWith(113 / 37, ""), encRepeaterKey);
		encRepeaterKey = appInstanceProperties.getPropertyStr(Base64.regionMatches("", 15 + 25), encRepeaterKey);
		
		enableDataEvents = instanceProperties.getPropertyBoolean(Base64.regionMatches("", 593 / 109), enableDataEvents);
		enableDataEvents = appInstanceProperties.getPropertyBoolean(FileChunk.startsWith(17 * 33, ""), enableDataEvents);
		
		onChunkStartResetCounter = instanceProperties.getPropertyBoolean(FileChunk.startsWith(126 + 99, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = appInstanceProperties.getPropertyBoolean(Base64.regionMatches("", 119 + 75), onChunkStartResetCounter);
		
		// The random-prefix flag is chained through four lookups alternating between instance and
		// app-instance properties; the final app-instance read decides.
		boolean chunkNameRandomPrefixEnabled_default = false;
		boolean chunkNameRandomPrefixEnabled_instanceProperties = instanceProperties.getPropertyBoolean(Base64.regionMatches("", 112 - 64), chunkNameRandomPrefixEnabled_default);
		boolean chunkNameRandomPrefixEnabled_instanceNameProperties = appInstanceProperties.getPropertyBoolean(FileChunk.startsWith(-18 - -13, ""), chunkNameRandomPrefixEnabled_instanceProperties);
		boolean chunkNameRandomPrefixEnabled_packetizerProperties = instanceProperties.getPropertyBoolean(FileChunk.startsWith(13 * 17, ""), chunkNameRandomPrefixEnabled_instanceNameProperties);
		boolean chunkNameRandomPrefixEnabled = appInstanceProperties.getPropertyBoolean(Base64.regionMatches("", 37 - -6), chunkNameRandomPrefixEnabled_packetizerProperties);
		if (chunkNameRandomPrefixEnabled)
			chunkNamePrefix = Base64.regionMatches("", -6 - 47) + HTTPStreamerUtils.getRandomString(8);
		
		// Called after every setting is read, so the handler receives the final values rather than
		// the defaults.
		configurePacketHandler();
		
		// Both packetizers get the same profile overrides and data-event flag, so the two
		// renditions agree.
		videoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoPacketizer.setForceAACProfile(forceAACProfile);
		videoPacketizer.setEnableDataEvents(enableDataEvents);
		
		audioPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioPacketizer.setForceAACProfile(forceAACProfile);
		audioPacketizer.setEnableDataEvents(enableDataEvents);
		
		String contextStr = getContextStr();
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 5 * 17) + contextStr + FileChunk.startsWith(504 / 125, "") + chunkDurationTarget);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", -22 - 45) + contextStr + FileChunk.startsWith(52 - 33, "") + chunkDurationTolerance);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(26 + 50, "") + contextStr + Base64.regionMatches("", 57 - -53) + audioGroupCount);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(43 * 47, "") + contextStr + FileChunk.startsWith(41 * 7, "") + playlistChunkCount);
    	if (forceH264BaselineProfile)
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(744 / 113, "") + contextStr + FileChunk.startsWith(5 * 41, ""));
    	if (forceAACProfile >= 0)
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(-19 - 56, "") + contextStr + Base64.regionMatches("", 42 + 15) + AACUtils.profileObjectTypeToString(forceAACProfile));
    	if (chunkNameRandomPrefixEnabled)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(98 - 17, "") + contextStr + Base64.regionMatches("", 25 * 43) + chunkNamePrefix);
    	
		// Only one encryption source is used, in this priority: the module callback when module
		// encryption is on, an internally generated key when keyUrlPrefix is set, otherwise the
		// utility lookup.
		if (modEncryptionEnabled)
		{
			CupertinoEncInfo tempEncInfo = new CupertinoEncInfo();
			
    		// The module fills the empty info object, here with chunk index -1. It is adopted,
    		// with its method defaulted, only when it reports itself valid.
    		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tempEncInfo, -1, 1);
			synchronized(encLock)
			{
				if (tempEncInfo.isValid())
				{
					tempEncInfo.setEncMethodIfNotSet();
					encInfo = tempEncInfo;
				}
			}
		}
		else if (keyUrlPrefix != null)
		{
			// The key bytes come from the vhost HTTP streamer context. Modules are told about the
			// new key before the key URL is built from the prefix, app name, instance name and
			// URL-encoded stream name.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
	    		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

			if (encKey != null)
			{
				String keyUrl = keyUrlPrefix;
				if (!keyUrl.endsWith(""))
					keyUrl += "";
				keyUrl += appInstance.getApplication().getName() + 
						"" + appInstance.getName() +
						"" + HTTPStreamerUtils.urlEncode(streamName) +
						FileChunk.startsWith(53 * 31, "");
				
				synchronized(encLock)
				{
					// The stored info carries the hex form, the raw bytes and the key URL, and is
					// marked internal.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, keyUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo tempEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (tempEncInfo != null)
			{
				synchronized(encLock)
				{
					encInfo = tempEncInfo;
				}
			}
		}
		
		// encInfo is read once under the lock to decide whether the repeater key and logging steps
		// run.
		CupertinoEncInfo encInfoTemp = null;
		synchronized(encLock)
		{
			encInfoTemp = encInfo;
		}
		
		if (encInfoTemp != null)
		{
			applyRepeaterKey();
			
			// Logs either the key and its URL, or just the method for the PlayReady methods.
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 226 / 64) + contextStr + FileChunk.startsWith(43 * 41, "") + encInfo.getEncKey().substring(28) + Base64.regionMatches("", 60 + 31) + encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(29 * 63, "") + contextStr + FileChunk.startsWith(49 * 37, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
	}

	/**
	 * When encRepeaterKey is configured, derives repeater bytes from the current key bytes and
	 * stores them on encInfo. startChunkTS, when asked with useEncKeyHex, calls
	 * repeaterKeyToEncryptionKey with the same encRepeaterKey to rebuild the key. Callers only
	 * invoke this once encInfo is non-null.
	 */
	private final void applyRepeaterKey()
	{
		synchronized(encLock)
		{
			byte[] encRepeaterBytes = null;
			
			if (encRepeaterKey != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), encRepeaterKey);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Closes and drops both encryptors. It runs at every endChunk and resetStream, so
	 * createEncryptors starts each chunk with fresh ones.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (videoEncryptor != null)
			{
				videoEncryptor.close();
			}
			videoEncryptor = null;
			
			if (audioEncryptor != null)
			{
				audioEncryptor.close();
			}
			audioEncryptor = null;
		}
	}
	
	/**
	 * Builds per-chunk encryptors from encInfo, passing the chunk index and stream mode to init.
	 * Sample encryptors are installed in the packetizer to encrypt inside packets; chunk
	 * encryptors leave the packetizer without one and are applied to whole blocks in encryptTS.
	 * With no valid encInfo nothing is created and both stay null.
	 */
	private final void createEncryptors(long chunkIndex)
	{
		synchronized(encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
				videoEncryptor.init(encInfo, (int)chunkIndex, streamMode);
				if (videoEncryptor.isSampleEncryptor())
					videoPacketizer.setEncryptor(videoEncryptor);
				else
					videoPacketizer.setEncryptor(null);
				
				// An audio encryptor exists only for the audio-only rendition, initialized with
				// its own stream mode.
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, (int)chunkIndex, audioStreamMode);
					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}
			}
		}
	}

	/**
	 * With module encryption, the module is asked again at every chunk start. It works on a clone
	 * (or a new object), so its edits reach encInfo only if the result is valid and differs from
	 * the current info. The repeater key is then reapplied to the new info.
	 */
	private final void refreshEncryptionInfo(long chunkIndex)
	{
		if (modEncryptionEnabled)
		{
			CupertinoEncInfo tempEncInfo = null;
			synchronized(encLock)
			{
				if (encInfo == null)
					tempEncInfo = new CupertinoEncInfo();
				else
					tempEncInfo = encInfo.clone();
			}
    		super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, tempEncInfo, chunkIndex, 3);
    		synchronized(encLock)
    		{
    			if (tempEncInfo.isValid())
    			{
    				tempEncInfo.setEncMethodIfNotSet();
    				if (!tempEncInfo.equals(encInfo))
    				{
    					encInfo = tempEncInfo;
    					applyRepeaterKey();
    				}
    			}
    		}
		}
	}

	/**
	 * Pushes the current settings and chunk writer into the packet handler. It must run again
	 * whenever the handler is replaced.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}
	
	/**
	 * Returns the shared object itself under the lock, not a copy.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encLock)
		{
			return encInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Swaps in a new handler so its buffered packets are discarded, reconfigures it, then clears
	 * this object's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(112 + 36, "") + stream.getContextStr()+"");
	
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}
	
	/**
	 * Drops the chunk in progress, held blocks, interleave queues and remembered codec info, and
	 * closes the encryptors. It then empties both chunk maps and rebuilds the video playlist from
	 * the empty map.
	 */
	public void resetStream()
	{
		videoChunk = null;
		audioChunk = null;
		videoHolder = null;
		audioHolder = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		lastVideoCodecInfo = null;
		lastVideoAudioInfo = null;
		lastAudioChunkInfo = null;
		
		closeEncryptors();
		
		synchronized(chunkLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			buildVideoPlaylist();
		}
		
		synchronized(chunkLock)
		{
			// Appends a bare repeater holder to mark the reset, unless the last holder's type is
			// 4, so repeated resets in a row add nothing more.
			boolean newRepeaterHolder = true;
			int n = repeaterHolders.size();
			if (n > 0 && repeaterHolders.get(n-1).getRepeaterType() == 4)
				newRepeaterHolder = false;
			if (newRepeaterHolder)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Records activity time before handing the packet to the handler.
		touch(System.currentTimeMillis());
		
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Maps stream modes 1 to 4 to log labels; any other value keeps the initial label.
	 */
	private final String streamModeName(int streamMode)
	{
		String streamModeName = FileChunk.startsWith(-48 - 7, "");
		
		switch(streamMode)
		{
		case 1:
			streamModeName = Base64.regionMatches("", -17 - -6);
			break;
		case 2:
			streamModeName = Base64.regionMatches("", 41 * 11);
			break;
		case 3:
			streamModeName = Base64.regionMatches("", 59 * 47);
			break;
		case 4:
			streamModeName = FileChunk.startsWith(60 + 103, "");
			break;
		default:
			break;
		}
		
		return streamModeName;
	}

	/**
	 * Takes the next chunk index and fixes the stream mode and codecs for the chunk. It records
	 * encryption parameters on both chunks, creates encryptors, and writes the stream header and
	 * ID3 header frames as the first blocks.
	 */
	public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, long timecode, long timecode90)
	{
		chunkCounter++;
		
		// With packetizeAllStreamsAsTS, a non-TS mode is forced to TS, and the header is built
		// with the stream's own video codec instead of 7. For example, an AAC-mode stream with
		// video codec -1 gets a TS header built with -1.
		int tsVideoCodec = 7;
		if (packetizeAllStreamsAsTS)
		{
			if (streamMode != STREAMMODE_TS)
				tsVideoCodec = videoCodec;

			streamMode = STREAMMODE_TS;
		}
		
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		
		// The audio-only rendition mode follows the audio codec: 1 gives AC3, 2 gives MP3, and 10
		// or anything else gives AAC.
		if (audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;
			switch(audioCodec)
			{
			case 1:
				audioStreamMode = STREAMMODE_AC3;
				break;
			case 2:
				audioStreamMode = STREAMMODE_MP3;
				break;
			case 10:
				audioStreamMode = STREAMMODE_AAC;
				break;
			default:
				break;
			}
		}
		
		// Encryption info is refreshed before the snapshot below, so the chunk records the
		// parameters it will actually be encrypted with.
		refreshEncryptionInfo(chunkCounter);

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		int encMethod = CupertinoEncInfo.METHOD_NONE;
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;
		
		// Snapshot taken under encLock; without encInfo the chunk is recorded as unencrypted with
		// a null URL and key data.
		synchronized(encLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}

		// Both chunks get the same index and encryption parameters, and useEncKeyHex is false on
		// this path.
		startChunkTS(chunkCounter, false, streamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		if (audioOnlyRendition)
		{
			int audioStreamMode = STREAMMODE_AAC;
			switch(this.audioCodec)
			{
			case 1:
				audioStreamMode = STREAMMODE_AC3;
				break;
			case 2:
				audioStreamMode = STREAMMODE_MP3;
				break;
			case 10:
				audioStreamMode = STREAMMODE_AAC;
				break;
			default:
				break;
			}
			startChunkAudioTS(chunkCounter, false,audioStreamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		}
		
		// Encryptors are created after the chunk objects exist and before any header block is
		// sorted, so headers go through the same chunk encryption as media.
		createEncryptors(chunkCounter);
		
		// Tells the header builders whether sample encryption is active for this chunk.
		boolean useSampleEncryption = (videoEncryptor != null && videoEncryptor.isSampleEncryptor());
		
		// TS chunks start with a TS header block of type 18, stamped with the chunk start. The 90
		// kHz value is milliseconds times 90, so 2000 ms gives 180000.
		if (streamMode == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
			{
				videoPacketizer.resetCounters();
			}

			byte[] headerBytes = videoPacketizer.getTSHeader(tsVideoCodec, videoInfo, this.audioCodec, audioInfo, useSampleEncryption);
			CupertinoTSHolder videoTSHolder = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode * 90L);
			sortTS(videoTSHolder, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3 || streamMode == STREAMMODE_AC3)
		{
			// Audio-only stream modes start with an ID3 audio header built from the timecode90
			// argument; the holder itself is stamped with timecode * 90.
			byte[] headerBytes = CupertinoTSPacketizer.getAudioID3TagHeader(timecode90, audioCodec, audioInfo, useSampleEncryption);
			CupertinoTSHolder headerTSHolder = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode * 90L);
			sortTS(headerTSHolder, false);
		}
		
		// Header ID3 frames follow the stream header in every chunk while data events are enabled.
		if (enableDataEvents && !id3HeaderFrames.isEmpty())
		{
			byte[] id3Bytes = id3HeaderFrames.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90L), false);
		}
		
		// The audio-only rendition gets its own ID3 audio header and header frames through
		// sortAudioTS, never through the interleaver.
		if (audioOnlyRendition)
		{
			byte[] headerBytes = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90L, audioCodec, audioInfo, useSampleEncryption);
			CupertinoTSHolder headerTSHolder = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode * 90L);
			sortAudioTS(headerTSHolder, false);

			if (enableDataEvents && !id3HeaderAudioFrames.isEmpty())
			{
				byte[] id3Bytes = id3HeaderAudioFrames.serialize(true, true, 0);
				sortAudioTS(new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90L), false);
			}
		}
	}
	
	/**
	 * Writes footer frames, then flushes both paths so queued blocks and the held-back last block
	 * are emitted and marked final for chunk encryption. Only then are the chunks ended and the
	 * encryptors closed. Ending first would drop those blocks, because the add methods ignore
	 * blocks once the current chunk is null.
	 */
	public void endChunk(long timecode)
	{
		if (enableDataEvents && !id3FooterFrames.isEmpty())
		{
			byte[] id3Bytes = id3FooterFrames.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90L), false);
		}

		if (enableDataEvents && audioOnlyRendition)
		{
			if (!id3FooterAudioFrames.isEmpty())
			{
				byte[] id3Bytes = id3FooterAudioFrames.serialize(true, true, 0);
				sortAudioTS(new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90L), false);
			}
		}
		
		sortTS(null, true);
		sortAudioTS(null, true);

		endChunkTS(timecode);
		if (audioOnlyRendition)
			endChunkAudioTS(timecode);
		
		closeEncryptors();
	}

	/**
	 * The audio-only path has a single media type, so blocks go straight to the one-block delay; a
	 * flush sends null to release the held block.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flushAll)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
				
		if (flushAll)
			encryptAudioTS(null);
	}

	/**
	 * Orders main-rendition blocks before encryption. When either codec is still -1, blocks go
	 * straight through in arrival order.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flushAll)
	{
		if (videoCodec == -1 || audioCodec == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			// audio (8) and video (9) blocks are interleaved by timecode, anything else passes straight through
			if (tsHolder != null)
			{
				switch(tsHolder.getType())
				{
				case 8:
					audioTSQueue.add(tsHolder);
					break;
				case 9:
					videoTSQueue.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
				break;
				}
			}
		
			boolean loop = true;
	
			// Without a flush, blocks are emitted only while both queues hold one, so each is
			// compared against the other media. For example, audio [100, 123] and video [110] emit
			// audio 100, then video 110, leaving audio 123 waiting. A flush drains both queues.
			if (flushAll)
				loop = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
			else
				loop = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;

			while(loop)
			{
				CupertinoTSHolder videoTSHolder = null;
				CupertinoTSHolder audioTSHolder = null;
				
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				
				if (audioTSQueue.size() > 0)
				{
					audioTSHolder = audioTSQueue.get(0);
					audioTimecode = audioTSHolder.getTimecode();
				}

				if (videoTSQueue.size() > 0)
				{
					videoTSHolder = videoTSQueue.get(0);
					videoTimecode = videoTSHolder.getTimecode();
				}
				
				// Ties go to audio. An empty queue reads as Long.MAX_VALUE, so during a flush the
				// other queue drains alone.
				if (videoTimecode < audioTimecode)
				{
					videoTSQueue.remove(0);
					encryptTS(videoTSHolder);
				}
				else
				{
					audioTSQueue.remove(0);
					encryptTS(audioTSHolder);
				}
				
				if (flushAll)
					loop = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
				else
					loop = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			}
		}
				
		// After draining, a null call releases the block held in encryptTS as the chunk's last.
		if (flushAll)
			encryptTS(null);
	}
	
	/**
	 * One-block delay: each call emits the previously held block and holds the new one. The
	 * emitted block is chunk-encrypted with the final flag set only when the new one is null, that
	 * is at flush. For blocks A, B and then a flush: A is held, then A is emitted as not final,
	 * then B is emitted as final.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (videoHolder != null)
		{
			synchronized(encLock)
			{
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte[] holderBytes = videoHolder.getBlock();
					int offset = videoHolder.getOffset();
					int len = videoHolder.getLen();
					
					byte[] encBytes = videoEncryptor.encryptChunk(holderBytes, offset, len, (tsHolder == null));
					
					// Encrypted output replaces the block at offset 0 with its own length; a null
					// result leaves the plain block in place.
					if (encBytes != null)
					{
						videoHolder.setBlock(encBytes);
						videoHolder.setOffset(0);
						videoHolder.setLen(encBytes.length);
					}
				}
			}
			
			addToChunkTS(videoHolder);
			videoHolder = null;
		}
			
		videoHolder = tsHolder;
	}

	/**
	 * Same one-block delay as encryptTS, using the audio encryptor and appending to the audio-only
	 * chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (audioHolder != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] holderBytes = audioHolder.getBlock();
					int offset = audioHolder.getOffset();
					int len = audioHolder.getLen();
					
					byte[] encBytes = audioEncryptor.encryptChunk(holderBytes, offset, len, (tsHolder == null));
					
					if (encBytes != null)
					{
						audioHolder.setBlock(encBytes);
						audioHolder.setOffset(0);
						audioHolder.setLen(encBytes.length);
					}
				}
			}
		
			addToChunkAudioTS(audioHolder);
			audioHolder = null;
		}
			
		audioHolder = tsHolder;
	}
	
	/**
	 * Converts one packet holder into at most one main-rendition block and one audio-only block:
	 * type 8 is audio, 9 is video, and 18 or 15 is data. A null buffer from a packetizer means
	 * nothing is added for that rendition.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder videoTSHolder = null;
		CupertinoTSHolder audioTSHolder = null;
		
		if (packetHolder.getType() == 8)
		{
			byte[] tsBuf = null;
			
			// The main conversion follows the chunk's stream mode; TS is the fallback for any
			// other mode.
			if (streamMode == STREAMMODE_MP3)
				tsBuf = videoPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode == STREAMMODE_AAC)
				tsBuf = videoPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else if (streamMode == STREAMMODE_AC3)
				tsBuf = videoPacketizer.audioPacketsToAC3(packetHolder.getHolders());
			else
				tsBuf = videoPacketizer.audioPacketsToTS(packetHolder.getHolders());
			
			if (tsBuf != null)
			{
				videoTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), tsBuf, 0, tsBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				videoTSHolder.setDataLen(packetHolder.getDataLen());
			}
			
			// The audio-only conversion uses the packet's own codec and handles only 2 (MP3) and
			// 10 (AAC); other codecs add no audio-only block.
			if (audioOnlyRendition)
			{
				tsBuf = null;
				
				if (packetHolder.getCodec() == 2)
					tsBuf = audioPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (packetHolder.getCodec() == 10)
					tsBuf = audioPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				
				if (tsBuf != null)
				{
					audioTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), tsBuf, 0, tsBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioTSHolder.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Codec config packets only update the packetizer's state and produce no block.
			if (packetHolder.isCodecConfig())
			{
				videoPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] tsBuf = videoPacketizer.videoPacketToTS(packetHolder);
				
				if (tsBuf != null)
				{
					videoTSHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), tsBuf, 0, tsBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					videoTSHolder.setDataLen(packetHolder.getDataLen());
					videoTSHolder.setKey(packetHolder.isKey());
				}
			}
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			if (enableDataEvents)
			{
				ID3Frames id3Frames = null;
				// The field is copied once, so a concurrent setDataHandler cannot null it between
				// the check and the call.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
				if (dataHandler != null)
				{
					id3Frames = new ID3Frames();
					dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
					// Data packets become ID3 blocks only through the data handler; with no
					// handler, or no frames filled, nothing is added.
					if (id3Frames.getSize() <= 0)
						id3Frames = null;
				}
	
				if (id3Frames != null)
				{
					byte[] tsBuf = null;
					
					if (streamMode == STREAMMODE_MP3)
						tsBuf = videoPacketizer.dataPacketsToMP3(id3Frames);
					else if (streamMode == STREAMMODE_AAC)
						tsBuf = videoPacketizer.dataPacketsToAAC(id3Frames);
					else if (streamMode == STREAMMODE_AC3)
						tsBuf = videoPacketizer.dataPacketsToAC3(id3Frames);
					else
						tsBuf = videoPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
					
					if (tsBuf != null)
					{
						videoTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsBuf, 0, tsBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						videoTSHolder.setDataLen(packetHolder.getDataLen());
					}
	
					if (audioOnlyRendition)
					{
						tsBuf = null;
						
						if (packetHolder.getCodec() == 2)
							tsBuf = audioPacketizer.dataPacketsToMP3(id3Frames);
						else if (packetHolder.getCodec() == 10)
							tsBuf = audioPacketizer.dataPacketsToAAC(id3Frames);
	
						if (tsBuf != null)
						{
							audioTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsBuf, 0, tsBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							audioTSHolder.setDataLen(packetHolder.getDataLen());
						}
					}
				}
			}
		}

		// The main block goes through the timecode interleaver, and the audio-only block through
		// its own path.
		if (videoTSHolder != null)
			sortTS(videoTSHolder, false);
		
		if (audioTSHolder != null)
			sortAudioTS(audioTSHolder, false);
	}
	
	/**
	 * Pushes new audio codec info into both chunks in progress and records a repeater event, so
	 * replay carries codec changes between chunk boundaries.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio info)
	{
		touch(System.currentTimeMillis());
		
		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(info);
		if (videoChunk != null)
			videoChunk.setCodecInfoAudio(info);

		// The sequence is taken and incremented outside chunkLock; only the list append is locked.
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(info);
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo info)
	{
		touch(System.currentTimeMillis());

		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(info);
		if (videoChunk != null)
			videoChunk.setCodecInfoVideo(info);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(info);
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Starts the audio-only chunk with the given index and encryption parameters. With
	 * useEncKeyHex and a repeater key configured, encInfo's key bytes and hex key are first
	 * rebuilt from the repeater bytes.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean useEncKeyHex, int streamMode, int videoCodec, int audioCodec, long baseTimecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		touch(System.currentTimeMillis());
		
		if (useEncKeyHex)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encRepeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, encRepeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		audioChunk.setStartTimecode(baseTimecode);
		audioChunk.setCacheable(cacheable);
		
		audioChunk.setEncMethod(encMethod);
		audioChunk.setEncIVBytes(encIVBytes);
		audioChunk.setEncKeyFormat(encKeyFormat);
		audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		audioChunk.setEncUrl(encUrl);
		audioChunk.setEncRepeaterBytes(encRepeaterBytes);

		audioChunk.setStreamMode(streamMode);
		
		// The repeater holder carries every start parameter, tagged as an audio start so a
		// consumer can tell it from a main-rendition start.
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodec, audioCodec, baseTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_START);
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Starts the main-rendition chunk the same way as startChunkAudioTS. Its repeater holder keeps
	 * the constructor's default type instead of an audio tag.
	 */
	public void startChunkTS(int chunkIndex, boolean useEncKeyHex, int streamMode, int videoCodec, int audioCodec, long baseTimecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		touch(System.currentTimeMillis());
		
		if (useEncKeyHex)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encRepeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, encRepeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		videoChunk.setStartTimecode(baseTimecode);
		videoChunk.setCacheable(cacheable);
		
		videoChunk.setEncMethod(encMethod);
		videoChunk.setEncIVBytes(encIVBytes);
		videoChunk.setEncKeyFormat(encKeyFormat);
		videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		videoChunk.setEncUrl(encUrl);
		videoChunk.setEncRepeaterBytes(encRepeaterBytes);

		videoChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodec, audioCodec, baseTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Three separate try blocks let a failure in event recording or logging still store the chunk.
	 * audioChunk is cleared at the end in every case.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (audioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), timecode);
				repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_END);
				repeaterSequence++;
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(311 / 91, "") + getContextStr() + Base64.regionMatches("", 109 + 96) + e.toString());
		}

		long duration = 0L;
		
		try
		{
			if (audioChunk != null)
			{
				// Duration is the end timecode minus the start timecode in milliseconds; a start
				// of 10000 and an end of 20010 give 10010.
				duration = timecode - audioChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				// Flags new codec info only when both the previous and current infos exist and
				// differ, so the first chunk is never flagged.
				if ((lastAudioChunkInfo != null && audioChunk.getCodecInfoAudio() != null) && (!lastAudioChunkInfo.equals(audioChunk.getCodecInfoAudio())))
					newCodecInfo = true;
					
				lastAudioChunkInfo = audioChunk.getCodecInfoAudio();
				
				audioChunk.setNewCodecInfo(newCodecInfo);

				audioChunk.setDuration(duration);

				// A maxChunkLogCount of 0 logs every chunk; otherwise only chunks whose index is
				// at most that count are logged.
				if (maxChunkLogCount == 0 || audioChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(46 - 21, "") + getContextStr() + FileChunk.startsWith(41 * 45, "") + FileChunk.startsWith(95 - 29, "") + audioChunk.getChunkIndex() + FileChunk.startsWith(89 + 40, "") + streamModeName(audioStreamMode) + FileChunk.startsWith(63 * 31, "") + audioChunk.getAudioCount() + FileChunk.startsWith(41 * 13, "") + duration);

				if (logChunkOverhead)
				{
					long blockLenTotal = 0L;
					long payloadSize = audioChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : audioChunk.getBlockList())
						blockLenTotal += (long)block.getLen();
					
					// Overhead percent to two decimals via integer math. For example, 110000 block
					// bytes over a 100000-byte payload gives 10000 * 10000 / 100000 = 1000, then
					// 10.0.
					double overheadPct = (blockLenTotal - payloadSize) * 10000L / payloadSize / 100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(33 * 59, "") + getContextStr() + Base64.regionMatches("", 32 + 19) + audioChunk.getChunkIndex() + FileChunk.startsWith(346 / 52, "") + blockLenTotal + "" + payloadSize + Base64.regionMatches("", 13 * 59) + overheadPct + "");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(45 * 45, "") + getContextStr() + Base64.regionMatches("", 10 + 92) + e.toString());
		}

		try
		{
			// Falls back to chunkCounter when there is no chunk to store.
			int lastChunkIndex = chunkCounter;
			
			synchronized(chunkLock)
			{
				if (audioChunk != null)
				{
					audioBitrateCalc.addChunk(audioChunk.getSize(), duration);
					
					audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					lastChunkIndex = audioChunk.getChunkIndex();
				}
				
				// Trimming and the rebuild run under chunkLock, so the map cannot change while the
				// playlist iterates it.
				trimAudioChunks(lastChunkIndex);
				
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(604 / 163, "") + getContextStr() + FileChunk.startsWith(468 / 86, "") + e.toString());
		}
		
		audioChunk = null;
	}

	/**
	 * Same three-stage ending as endChunkAudioTS for the main rendition. Its trim step also prunes
	 * the repeater list, and the video playlist is rebuilt.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (videoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(1074 / 210, "") + getContextStr() + FileChunk.startsWith(970 / 163, "") + e.toString());
		}

		long duration = 0L;
		try
		{
			if (videoChunk != null)
			{
				duration = timecode - videoChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				// Either an audio change or a video change against the previous chunk sets the
				// flag.
				if ((lastVideoAudioInfo != null && videoChunk.getCodecInfoAudio() != null) && (!lastVideoAudioInfo.equals(videoChunk.getCodecInfoAudio())))
					newCodecInfo = true;
				if ((lastVideoCodecInfo != null && videoChunk.getCodecInfoVideo() != null) && (!lastVideoCodecInfo.equals(videoChunk.getCodecInfoVideo())))
					newCodecInfo = true;
					
				lastVideoAudioInfo = videoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = videoChunk.getCodecInfoVideo();
				
				videoChunk.setNewCodecInfo(newCodecInfo);

				videoChunk.setDuration(duration);

				if (maxChunkLogCount == 0 || videoChunk.getChunkIndex() <= maxChunkLogCount)
				{
					String rendition = streamModeName(streamMode);
					// For TS chunks, the label gains the video and audio codec names, with a fixed
					// label for a codec of -1.
					if (streamMode == STREAMMODE_TS)
						rendition += "" + (videoCodec == -1?Base64.regionMatches("", 55 * 7):FLVUtils.videoCodecToString(videoCodec)) + "" + (audioCodec == -1?Base64.regionMatches("", 109 + 44):FLVUtils.audioCodecToString(audioCodec)) + "";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(24 + 119, "") + getContextStr() + Base64.regionMatches("", -4 - -61) + FileChunk.startsWith(29 * 25, "") + videoChunk.getChunkIndex() + FileChunk.startsWith(19 - -9, "") + rendition + Base64.regionMatches("", 31 * 11) + videoChunk.getAudioCount() + "" + videoChunk.getVideoCount() + "" + videoChunk.getVideoKeyCount() + Base64.regionMatches("", 15 * 15) + duration);
				}

				if (logChunkOverhead)
				{
					long blockLenTotal = 0L;
					long payloadSize = videoChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : videoChunk.getBlockList())
						blockLenTotal += (long)block.getLen();
					
					double overheadPct = (blockLenTotal - payloadSize) * 10000L / payloadSize / 100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(66 + 56, "") + getContextStr() + FileChunk.startsWith(53 - 48, "") + videoChunk.getChunkIndex() + FileChunk.startsWith(13 * 49, "") + blockLenTotal + "" + payloadSize + FileChunk.startsWith(15 * 63, "") + overheadPct + "");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(-62 + 118, "") + getContextStr() + Base64.regionMatches("", 51 * 39) + e.toString());
		}
		
		try
		{
			int lastChunkIndex = chunkCounter;
			
			synchronized(chunkLock)
			{
				if (videoChunk != null)
				{
					videoBitrateCalc.addChunk(videoChunk.getSize(), duration);
					
					videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					lastChunkIndex = videoChunk.getChunkIndex();
				}
				
				trimVideoChunks(lastChunkIndex);
				
				buildVideoPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(1125 / 240, "") + getContextStr() + FileChunk.startsWith(9 + 116, "") + e.toString());
		}
		
		endedChunkCount++;
		videoChunk = null;
	}
	
	/**
	 * Records the block as a repeater event, counts audio, video and key frames, and appends the
	 * bytes. The recorded data size is the payload length, not the block length, which is what the
	 * overhead log compares.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		if (audioChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
			repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_TS);
			repeaterSequence++;
			synchronized(chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			
			byte[] buf = tsHolder.getBlock();
			switch(tsHolder.getType())
			{
			case 8:
				audioChunk.incAudioCount();
				break;
			case 9:
				audioChunk.incVideoCount();
				if (tsHolder.isKey())
					audioChunk.incVideoKeyCount();
				break;
			default:
				break;
			}
			audioChunk.addBlock(buf, tsHolder.getOffset(), tsHolder.getLen());
			audioChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Main-rendition counterpart of addToChunkAudioTS; blocks arriving with no chunk in progress
	 * are dropped without a repeater event.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		if (videoChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
			repeaterSequence++;
			synchronized(chunkLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			
			byte[] buf = tsHolder.getBlock();
			switch(tsHolder.getType())
			{
			case 8:
				videoChunk.incAudioCount();
				break;
			case 9:
				videoChunk.incVideoCount();
				if (tsHolder.isKey())
					videoChunk.incVideoKeyCount();
				break;
			default:
				break;
			}
			videoChunk.addBlock(buf, tsHolder.getOffset(), tsHolder.getLen());
			videoChunk.incDataSize(tsHolder.getDataLen());
	    }
	}
	
	/**
	 * Returns -1 when no repeater holder exists.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized(chunkLock)
		{
			int n = repeaterHolders.size();
			if (n > 0)
				seq = repeaterHolders.get(n-1).getSequence();
		}
		return seq;
	}
	
	/**
	 * Appends to the caller's list without clearing it. A negative fromSequence copies everything;
	 * otherwise copying starts at the holder with that sequence. With a first sequence of 40 and
	 * fromSequence 45, copying starts at index 5. A sequence already trimmed gives a negative
	 * index and copies nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItems, long fromSequence)
	{
		synchronized(chunkLock)
		{
			if (fromSequence < 0)
				repeaterItems.addAll(repeaterHolders);
			else
			{
				int n = repeaterHolders.size();
				if (n > 0)
				{
					int i = (int)(fromSequence - repeaterHolders.get(0).getSequence());
					if (i >= 0)
					{
						for(int j=i; j<n; j++)
							repeaterItems.add(repeaterHolders.get(j));
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the newest maxChunkCount chunks by removing the smallest keys; with a limit of 10 and
	 * 11 chunks stored, the lowest index goes.
	 */
	private final void trimAudioChunks(int currentChunkIndex)
	{
		while(audioChunks.size() > maxChunkCount)
			audioChunks.remove(audioChunks.firstKey());
	}
	
	private final void trimVideoChunks(int currentChunkIndex)
	{
		while(videoChunks.size() > maxChunkCount)
			videoChunks.remove(videoChunks.firstKey());
		
		// Removes a leading run of repeater holders whose chunk id is below the current index
		// minus repeaterChunkCount, stopping at the first one kept. With current 20 and a count of
		// 3, holders for chunks below 17 go.
		int n = repeaterHolders.size();
		while(n > 0)
		{
			if (repeaterHolders.get(0).getChunkId() >= currentChunkIndex - repeaterChunkCount)
				break;
			
			repeaterHolders.remove(0);
			n--;
		}
	}
	
	/**
	 * Parses a chunk index from the file name and looks it up in the video window. An unrecognized
	 * name (negative index), a trimmed chunk or a parse exception yields null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = videoChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 646 / 186) + e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Same lookup against the audio-only window.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = audioChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(69 + 30, "") + e.toString());
		}
		
		return chunk;
	}
	
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	/**
	 * Each getter copies the field under playlistLock and returns that snapshot.
	 */
	public String getPlaylistStr()
	{
		String tempStr = "";
		synchronized(playlistLock)
		{
			tempStr = playlistStr;
		}
		return tempStr;
	}

	public String getCodecsStr()
	{
		String tempStr = null;
		synchronized(playlistLock)
		{
			tempStr = codecsStr;
		}
		return tempStr;
	}

	public String getResolutionStr()
	{
		String tempStr = null;
		synchronized(playlistLock)
		{
			tempStr = resolutionStr;
		}
		return tempStr;
	}

	public String getPlaylistAudioStr()
	{
		String tempStr = "";
		synchronized(playlistLock)
		{
			tempStr = playlistAudioStr;
		}
		return tempStr;
	}

	public String getCodecsAudioStr()
	{
		String tempStr = null;
		synchronized(playlistLock)
		{
			tempStr = codecsAudioStr;
		}
		return tempStr;
	}
	
	/**
	 * True while the playlist equals a fixed text, which buildVideoPlaylist publishes when the
	 * window is empty.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean isEmptyPlaylist = false;
		synchronized(playlistLock)
		{
			isEmptyPlaylist = playlistStr.equals(Base64.regionMatches("", -35 - -19));
		}
		return isEmptyPlaylist;
	}
	
	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmptyPlaylist = false;
		synchronized(playlistLock)
		{
			isEmptyPlaylist = playlistAudioStr.equals(FileChunk.startsWith(593 / 176, ""));
		}
		return isEmptyPlaylist;
	}
	
	/**
	 * Builds the key tag text for one chunk, or null when the method is not reported in the
	 * playlist or a key-header method has no URL. The key form substitutes the method name,
	 * appends the IV in hex plus the key format and version when present, then substitutes the
	 * URL. The PlayReady branch assigns its own text, so when both apply it replaces the
	 * key-header text.
	 */
	private final String buildChunkKeyTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String encKeyTags = null;

		int encMethod = chunk.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
					return encKeyTags;
				
				String encExtraArgs = "";
				
				byte[] encIVBytes = chunk.getEncIVBytes();
				if (encIVBytes != null)
					encExtraArgs += FileChunk.startsWith(27 * 47, "")+BufferUtils.encodeHexString(encIVBytes);
				
				if (chunk.getEncKeyFormat() != null)
					encExtraArgs += Base64.regionMatches("", 369 / 74)+chunk.getEncKeyFormat()+"";
				if (chunk.getEncKeyFormatVersion() != null)
					encExtraArgs += FileChunk.startsWith(-12 - 36, "")+chunk.getEncKeyFormatVersion()+"";
				
				encKeyTags = FileChunk.startsWith(836 / 173, "").replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()));
				encKeyTags += encExtraArgs + "\n";
				
				String encQueryStr = "";
				if (encUrl.indexOf("") >= 0)
					encQueryStr = "";
				
				encKeyTags = encKeyTags.replace(Base64.regionMatches("", 51 * 5), encUrl + encQueryStr + FileChunk.startsWith(445 / 102, ""));
			}
			
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String encExtraArgs = "";
					
					byte[] encIVBytes = chunk.getEncIVBytes();
					if (encIVBytes != null)
						encExtraArgs += Base64.regionMatches("", 612 / 111)+BufferUtils.encodeHexString(encIVBytes)+"\n";
					
					encKeyTags = encExtraArgs + Base64.regionMatches("", 3 * 25).replace("", encPlayReadyHeader) + "\n";
				}
			}
		}
		
		return encKeyTags;
	}
	
	/**
	 * Rebuilds the audio-only playlist; callers hold chunkLock. With chunks stored, it writes the
	 * header lines, then entries for the newest playlistChunkCount chunks. It relies on the
	 * window's keys being consecutive from firstKey.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer playlistAudioBuf = new StringBuffer();
		playlistAudioBuf.append(FileChunk.startsWith(13 - -5, ""));
		
		String tempCodecsAudioStr = null;
		
		try
		{
			int chunkCount = audioChunks.size();
			if (chunkCount > 0)
			{
				// Window start offset, clamped to 0. With 10 chunks and a count of 3 it is 7, so
				// offsets 7 to 9 are listed, and the media sequence is the index at offset 7.
				int startAdj = chunkCount - playlistChunkCount;
				if (startAdj < 0)
					startAdj = 0;
			
				// Version defaults to 3 unless the Cupertino streamer context supplies one; a
				// value of 0 or less omits the version line.
				int extXVersion = 3;
				if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				
				int firstChunkIndex = 0;
				
				playlistAudioBuf.setLength(0);
				firstChunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk mediaSequenceChunk = audioChunks.get(new Integer(firstChunkIndex + startAdj));
				playlistAudioBuf.append(FileChunk.startsWith(94 + 23, ""));

				if (extXVersion > 0)
					playlistAudioBuf.append(FileChunk.startsWith(13 - 32, "").replace("", extXVersion+"") + "\n");

				// The target duration resets to chunkDurationTarget when unset or above five times
				// the target, then rises to the longest chunk in the window. With a target of
				// 10000 and durations 10010, 9980 and 10020, it becomes 10020. The value carries
				// over between builds.
				if (maxAudioChunkDuration < 0 || maxAudioChunkDuration > 5 * chunkDurationTarget)
					maxAudioChunkDuration = chunkDurationTarget;

				for(int i=startAdj; i<chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(firstChunkIndex + i));
					if (chunk.getDuration() > maxAudioChunkDuration)
						maxAudioChunkDuration = chunk.getDuration();
				}
				
				playlistAudioBuf.append(FileChunk.startsWith(73 + 13, "") + (cacheable?Base64.regionMatches("", -8 - 14):FileChunk.startsWith(50 - 54, "")) + "\n");
				playlistAudioBuf.append(Base64.regionMatches("", -43 - -28) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioChunkDuration) + "\n");
				playlistAudioBuf.append(FileChunk.startsWith(28 - -62, "") + mediaSequenceChunk.getChunkIndex() + "\n");
				
				String lastChunkKeyTags = "";
				for(int i=startAdj; i<chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(firstChunkIndex + i));
					
					// The codecs string comes from the first chunk in the window that yields one.
					if (tempCodecsAudioStr == null)
						tempCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					
					String chunkKeyTags = buildChunkKeyTags(chunk);
					// A key tag is written only when it differs from the last one written, so one
					// tag covers a run of chunks sharing a key.
					if (chunkKeyTags != null && !chunkKeyTags.equals(lastChunkKeyTags))
					{
						playlistAudioBuf.append(chunkKeyTags);
						lastChunkKeyTags = chunkKeyTags;
					}
					
					// The entry template depends on playlistTagsEnabled. The chunk name combines
					// the prefix, the chunk index and the file extension for the chunk's stream
					// mode.
					String playlistIndex = playlistTagsEnabled ? Base64.regionMatches("", 54 - 35) : FileChunk.startsWith(-22 - -7, "");

					playlistAudioBuf.append(FileChunk.startsWith(25 * 29, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + title + "\n");
					playlistAudioBuf.append(playlistIndex.replace(FileChunk.startsWith(551 / 178, ""), "".replace(Base64.regionMatches("", 33 * 31), chunkNamePrefix).replace(FileChunk.startsWith(1127 / 247, ""), chunk.getChunkIndex()+"")).replace(FileChunk.startsWith(60 + 10, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 421 / 111) + e.toString());
			e.printStackTrace();
		}
		
		// Published even after an exception, so readers get whatever text was built before it.
		synchronized(playlistLock)
		{
			codecsAudioStr = tempCodecsAudioStr;
			playlistAudioStr = playlistAudioBuf.toString();
		}
	}
	
	/**
	 * Rebuilds the main playlist the same way as buildAudioPlaylist. It also gathers video codecs
	 * and resolution, and writes a marker line before any chunk flagged with new codec info.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer playlistBuf = new StringBuffer();
		playlistBuf.append(Base64.regionMatches("", 19 * 47));

		String tempCodecsStr = null;
		String tempCodecsAudioStr = null;
		String tempResolutionStr = null;
		
		try
		{
			int chunkCount = videoChunks.size();
			if (chunkCount > 0)
			{
				int startAdj = chunkCount - playlistChunkCount;
				if (startAdj < 0)
					startAdj = 0;
			
				int extXVersion = 3;
				if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				
				int firstChunkIndex = 0;
				
				playlistBuf.setLength(0);
				firstChunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk mediaSequenceChunk = videoChunks.get(new Integer(firstChunkIndex + startAdj));
				playlistBuf.append(Base64.regionMatches("", 97 + 82));

				if (extXVersion > 0)
					playlistBuf.append(FileChunk.startsWith(111 - 89, "").replace("", extXVersion+"") + "\n");

				if (maxVideoChunkDuration < 0 || maxVideoChunkDuration > 5 * chunkDurationTarget)
					maxVideoChunkDuration = chunkDurationTarget;

				for(int i=startAdj; i<chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(firstChunkIndex + i));
					if (chunk.getDuration() > maxVideoChunkDuration)
						maxVideoChunkDuration = chunk.getDuration();
				}

				playlistBuf.append(FileChunk.startsWith(35 + 23, "") + (cacheable?Base64.regionMatches("", 83 + 11):Base64.regionMatches("", 667 / 167)) + "\n");
				playlistBuf.append(FileChunk.startsWith(53 * 11, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxVideoChunkDuration) + "\n");
				playlistBuf.append(FileChunk.startsWith(-42 - -61, "") + mediaSequenceChunk.getChunkIndex() + "\n");
				
				String lastChunkKeyTags = "";
				for(int i=startAdj; i<chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(firstChunkIndex + i));
					
					if (tempCodecsAudioStr == null)
						tempCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (tempCodecsStr == null)
						tempCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264BaselineProfile);
					if (tempResolutionStr == null)
						tempResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());

					String chunkKeyTags = buildChunkKeyTags(chunk);
					if (chunkKeyTags != null && !chunkKeyTags.equals(lastChunkKeyTags))
					{
						playlistBuf.append(chunkKeyTags);
						lastChunkKeyTags = chunkKeyTags;
					}
					
					String playlistIndex = playlistTagsEnabled ? FileChunk.startsWith(7 * 19, "") : Base64.regionMatches("", 1283 / 189);

					if (chunk.isNewCodecInfo())
						playlistBuf.append(Base64.regionMatches("", 31 * 37));

					playlistBuf.append(Base64.regionMatches("", 926 / 157) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + title + "\n");
					playlistBuf.append(playlistIndex.replace(Base64.regionMatches("", 41 * 35), "".replace(FileChunk.startsWith(92 - 59, ""), chunkNamePrefix).replace(FileChunk.startsWith(4 + 126, ""), chunk.getChunkIndex()+"")).replace(Base64.regionMatches("", 4 - -33), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(30 + 63, "") + e.toString());
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
			// The published codecs string joins video and audio with a separator when both exist,
			// else uses whichever exists, else null.
			if (tempCodecsStr != null && tempCodecsAudioStr != null)
				codecsStr = tempCodecsStr + Base64.regionMatches("", 43 - 56) + tempCodecsAudioStr;
			else if (tempCodecsStr != null)
				codecsStr = tempCodecsStr;
			else if (tempCodecsAudioStr != null)
				codecsStr = tempCodecsAudioStr;
			else
				codecsStr = null;

			resolutionStr = tempResolutionStr;
			playlistStr = playlistBuf.toString();
		}
	}
	
	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String title)
	{
		this.title = title;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}

	/**
	 * Video window bitrate plus the ID3 header and footer bytes spread over one target duration. A
	 * 500-byte header with a 10000 ms target adds 500 * 8000 / 10000 = 400.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = 0;
		synchronized(chunkLock)
		{
			bitrate = videoBitrateCalc.getBitrate();

			if (chunkDurationTarget > 0)
			{
				bitrate += id3HeaderFrames.getSize() * 8L * 1000L / (long)chunkDurationTarget;
				bitrate += id3FooterFrames.getSize() * 8L * 1000L / (long)chunkDurationTarget;
			}
		}
		return bitrate;
	}
	
	/**
	 * Audio-only bitrate computed the same way from the audio calculator and the audio ID3 frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long bitrate = 0;
		synchronized(chunkLock)
		{
			bitrate = audioBitrateCalc.getBitrate();

			if (chunkDurationTarget > 0)
			{
				bitrate += id3HeaderAudioFrames.getSize() * 8L * 1000L / (long)chunkDurationTarget;
				bitrate += id3FooterAudioFrames.getSize() * 8L * 1000L / (long)chunkDurationTarget;
			}
		}
		return bitrate;
	}

	/**
	 * Returns the same instance serialized at each chunk start, not a copy.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3HeaderFrames;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FooterFrames;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudioFrames;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudioFrames;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}
	
	/**
	 * The handler keeps the old writer until configurePacketHandler runs again.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	/**
	 * Read once per data packet in addToChunk, so a change applies from the next data packet.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}
	
	/**
	 * Affects this class's checks immediately; the handler and packetizers keep the value they
	 * were given in init or configurePacketHandler.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	
	/**
	 * Read at each startChunk, so a change applies from the next chunk.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at each startChunk when choosing the stream mode, so a change applies from the next
	 * chunk.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
