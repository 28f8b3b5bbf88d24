/*
 * Cuts a live media stream into numbered chunks and publishes the indexes that clients use to
 * fetch them. It also keeps a numbered feed of every write so that a repeater can replay the same
 * output. Packets go from internalHandlePacket to a SanJosePacketHandler, which calls back into
 * this class as its chunk writer: startChunk, then addToChunk, setMetaData and the codec-info
 * setters, then endChunk. Audio and video blocks are merged by timecode in sortTS and passed one
 * step late through encryptTS, so the encryptor knows which block is last. They are then appended
 * both to the current chunk and to the repeater list. At each chunk end, old chunks are pruned,
 * and the manifest text and bootstrap byte arrays are rebuilt under one lock that readers share.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Writer-side state (current chunk, sort queues, pending holder, encryptor) is changed without the
 * lock. Reader-facing state (chunk map, repeater list, playlist strings, bootstrap data) is
 * changed and read inside synchronized(lock). getLock exposes that monitor so that callers can
 * read several values consistently.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{

	/**
	 * Stream-mode codes handed to startChunk; this class only stores the value on the chunk and in
	 * the repeater feed.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Upper bound on chunks kept in the map; pruneChunks removes the lowest indexes above it.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true once the map holds at least this many chunks.
	 */
	private int playlistMinChunks = 1;
	/**
	 * End-of-chunk info lines are logged only for chunk indexes up to this value; 0 logs every
	 * chunk.
	 */
	private int debugChunkLimit = 10;
	/**
	 * Number of fragment entries in the start bootstrap; the full bootstrap lists one more.
	 */
	private int abstChunkWindow = 4;
	/**
	 * Repeater items tagged with a chunk id more than this many below the newest chunk index are
	 * pruned from the front of the list.
	 */
	private int repeaterChunkWindow = 4;
	/**
	 * How far back from the newest chunk the bootstrap's current media time is placed; the
	 * step-back applies only when this is above 1.
	 */
	private int livePointChunkCount = 1;
	/**
	 * Chunks that must stay between the oldest chunk and the chosen live point when buildABST
	 * steps back.
	 */
	private int minReserveChunkCount = 2;
	/**
	 * Duration target and tolerance are only copied into the packet handler, which decides when
	 * chunks break.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLog = false;
	private boolean debugAACTimecodes = false;
	/**
	 * These handler limits are read in init and copied to packetHandler by applyHandlerSettings.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, the key is fetched from the HTTP streamer context, and this password is extended
	 * per stream before it is stored in encInfo.
	 */
	private String encryptionPassword = null;
	private String repeaterKey = null;
	private boolean enableCaching = true;
	private boolean logOverhead = false;
	
	private String titleStr = null;
	private boolean cacheable = false;

	/**
	 * Monitor guarding chunks, repeaterItems, playlistStr, playlistFragmentStr and both ABSTData
	 * fields; also used by getMultibitratePlaylistF4M on other instances.
	 */
	private Object lock = new Object();
	/**
	 * Sorted by chunk index, so firstKey is the oldest chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Advanced once per startChunk; the new chunk and its encryptor both take the new value, so
	 * the first chunk is index 1.
	 */
	private int chunkIndexCounter = 0;

	private String playlistStr = "";
	private String playlistFragmentStr = "";
	
	private ABSTData fullAbstData = new ABSTData();
	private ABSTData startAbstData = new ABSTData();
	/**
	 * When true, getABSTStartData hands out the full bootstrap instead of the shorter start one.
	 */
	private boolean abstStartFull = true;
	/**
	 * Mirrors abstSequence after each rebuild; stays -1 until the first chunk is stored.
	 */
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set on the first audio-side startChunkTS call, so the repeater key is turned back into the
	 * encryption key at most once.
	 */
	private boolean encKeyResolved = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	/**
	 * Next repeater sequence number. Each increment is paired with exactly one append to
	 * repeaterItems, and pruning only removes from the front. The list therefore always holds
	 * consecutive sequences, which getRepeaterItemsSanJose relies on when it indexes by
	 * difference.
	 */
	private long repeaterSequence = 0L;
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
	
	private int streamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	/**
	 * Chunk being filled; null before the first startChunkTS and again after each endChunkTS.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * One-item delay slot in encryptTS; a holder waits here until the next one, or a flush,
	 * arrives.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Queues used by sortTS to release audio (type 8) and video (type 9) holders in timecode
	 * order.
	 */
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();
	
	class FlushResults
	{}
	
	private String streamName = null;
	private int abstSequence = 0;
	/**
	 * Largest size the repeater list has had after pruning, returned by getDebugRepeaterItemsSize.
	 */
	private int debugRepeaterMaxSize = 0;
	
	/**
	 * Bits per second estimated from the oldest chunk by refreshPlaylist; 0 means no estimate yet
	 * and makes buildPlaylists fall back to 125000.
	 */
	private int estimatedBitrate = 0;
	
	/**
	 * Stays empty unless random ids are enabled in init; substituted into the playlist templates.
	 */
	private String randomId = "";
		
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base class must be initialised first, since getProperties and getContextStr below
		// come from it.
		super.init(streamName, packetizerName, appInstance, packetizerItem);
		
		WMSProperties props = this.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		this.streamName = streamName;
		
		// Each setting is read with its current value as the default, so when several keys are
		// read in turn the last one present wins. Caching, the encryption password, the repeater
		// key and the random-id flag read the application instance properties after the packetizer
		// properties, so instance values override them.
		this.titleStr = props.getPropertyStr(FileChunk.startsWith(60 - -8, ""), this.titleStr);
		// With no title configured, the stream name is used; it becomes the movie identifier in
		// every bootstrap.
		if (this.titleStr == null)
			this.titleStr = streamName;

		enableCaching = props.getPropertyBoolean(FileChunk.startsWith(76 + 34, ""), enableCaching);		
		enableCaching = props.getPropertyBoolean(Base64.regionMatches("", 39 * 19), enableCaching);
		enableCaching = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", -55 - 42), enableCaching);
		enableCaching = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", -62 - 61), enableCaching);
		abstStartFull = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", 57 + 89), abstStartFull);
		
		maxChunkCount = props.getPropertyInt(FileChunk.startsWith(22 + 37, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.regionMatches("", 1478 / 236), maxChunkCount);
		playlistMinChunks = props.getPropertyInt(FileChunk.startsWith(17 * 53, ""), playlistMinChunks);
		playlistMinChunks = props.getPropertyInt(FileChunk.startsWith(45 - 6, ""), playlistMinChunks);
		debugChunkLimit = props.getPropertyInt(Base64.regionMatches("", -66 - 5), debugChunkLimit);
		debugChunkLimit = props.getPropertyInt(Base64.regionMatches("", 377 / 116), debugChunkLimit);
		abstChunkWindow = props.getPropertyInt(FileChunk.startsWith(70 + 108, ""), abstChunkWindow);
		abstChunkWindow = props.getPropertyInt(Base64.regionMatches("", -1 + 78), abstChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(FileChunk.startsWith(61 - 34, ""), repeaterChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(FileChunk.startsWith(5 * 57, ""), repeaterChunkWindow);
		livePointChunkCount = props.getPropertyInt(Base64.regionMatches("", 14 - 39), livePointChunkCount);
		minReserveChunkCount = props.getPropertyInt(Base64.regionMatches("", 42 + 76), minReserveChunkCount);
		chunkDurationTarget = props.getPropertyInt(Base64.regionMatches("", -15 - -30), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.startsWith(-36 - 61, ""), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(Base64.regionMatches("", 61 * 39), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.regionMatches("", 93 + 8), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(Base64.regionMatches("", 10 - 29), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.startsWith(18 + 91, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.startsWith(285 / 75, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.startsWith(7 * 33, ""), maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt(Base64.regionMatches("", 41 * 45), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.startsWith(61 * 27, ""), maxChunkKeyCount);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.regionMatches("", 49 * 15), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.regionMatches("", -56 - 31), chunkBreakOnPTS);
		packetSortTime = props.getPropertyInt(Base64.regionMatches("", 29 * 13), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.startsWith(13 * 51, ""), packetSortTime);
		debugLog = props.getPropertyBoolean(Base64.regionMatches("", 39 * 23), debugLog);
		debugLog = props.getPropertyBoolean(FileChunk.startsWith(863 / 246, ""), debugLog);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.startsWith(9 * 63, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.regionMatches("", 1587 / 234), debugAACTimecodes);
		logOverhead = props.getPropertyBoolean(FileChunk.startsWith(35 - 7, ""), logOverhead);
		cacheable = props.getPropertyBoolean(FileChunk.startsWith(40 - 10, ""), cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.startsWith(122 - 71, ""), cacheable);
		
		encryptionPassword = props.getPropertyStr(FileChunk.startsWith(58 - 30, ""), encryptionPassword);
		encryptionPassword = appInstanceProps.getPropertyStr(Base64.regionMatches("", -63 - 4), encryptionPassword);
		repeaterKey = props.getPropertyStr(Base64.regionMatches("", 53 + 15), repeaterKey);
		repeaterKey = appInstanceProps.getPropertyStr(Base64.regionMatches("", 393 / 76), repeaterKey);
		
		boolean createRandomId = false;		
		createRandomId = props.getPropertyBoolean(FileChunk.startsWith(226 / 72, ""), createRandomId);
		createRandomId = appInstanceProps.getPropertyBoolean(FileChunk.startsWith(904 / 145, ""), createRandomId);
		createRandomId = props.getPropertyBoolean(FileChunk.startsWith(533 / 172, ""), createRandomId);
		createRandomId = appInstanceProps.getPropertyBoolean(Base64.regionMatches("", -56 - 1), createRandomId);
		// A fixed prefix plus 8 random characters from HTTPStreamerUtils, used later in playlist
		// URLs.
		if (createRandomId)
			randomId = Base64.regionMatches("", 14 - 33)+HTTPStreamerUtils.getRandomString(8);
		
		// Must follow the property reads above, because it copies their final values into the
		// packet handler.
		applyHandlerSettings();
		
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(49 * 57, "")+contextStr+Base64.regionMatches("", 113 - 112)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(220 / 42, "")+contextStr+FileChunk.startsWith(28 - 23, "")+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(-33 - -40, "")+contextStr+FileChunk.startsWith(115 + 89, "")+abstChunkWindow);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(33 * 19, "")+contextStr+Base64.regionMatches("", 901 / 225));

		
		// With a password configured, the key comes from the HTTP streamer context. If that
		// returns null, no encInfo is built and chunks are written unencrypted. Otherwise, encInfo
		// comes from LiveStreamPacketizerSanJoseUtils and may also be null.
		if (encryptionPassword != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			
			if (encKey != null)
			{
				// The application's module functions are told about the new key before encInfo is
				// built from it.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String encPassword = encryptionPassword;
				if (!encPassword.endsWith(""))
					encPassword += "";
				
				// The application name, instance name and stream name are appended, so each stream
				// gets a distinct password string.
				encPassword += appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+FileChunk.startsWith(558 / 109, "");
				// The key is stored both as raw bytes and as a hex string, and marked internal.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encPassword);
				encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		
		if (encInfo != null)
		{
			byte[] repeaterKeyBytes = null;
			
			// With a repeater key configured, the encryption key bytes are converted into repeater
			// bytes. startChunkTS on a repeater can turn these back into the key with the same
			// repeater key.
			if (repeaterKey != null)
				repeaterKeyBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			
			if (repeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBytes);

			// Only the tail of the key string, from character 28 on, goes into the log.
			if (encInfo.getEncKey() != null) 
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches("", 41 - 27)+contextStr+Base64.regionMatches("", -38 - 47)+encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null) 
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches("", 11 - 54)+contextStr+Base64.regionMatches("", 574 / 110)+encInfo.getEncUrl());
		}
	}

	/**
	 * Copies the current settings into packetHandler and registers this object as its chunk
	 * writer. It must run again whenever packetHandler is replaced, or the new handler would have
	 * no writer.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}


	public byte[] getEncryptionKeyBytes()
	{
		// Null when no encryption info was resolved in init.
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		// Passes stream start to the handler; chunk boundaries are then driven by the handler's
		// callbacks.
		packetHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		// A new handler discards whatever the old one had buffered. Settings are re-applied so the
		// handler writes back here, and then chunk state is cleared.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(111 - 109, "")+stream.getContextStr()+"");
		this.packetHandler = new SanJosePacketHandler();
		this.applyHandlerSettings();

		resetStream();
	}
	
	/**
	 * Abandons the current chunk without ending it: the sort queues and pending holder are dropped
	 * and the encryptor is closed. The chunk map is emptied; refreshPlaylist does nothing with no
	 * chunks, so the last playlist strings and bootstrap data are kept. Repeater items are not
	 * removed.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		synchronized(lock)
		{
			chunks.clear();
			refreshPlaylist();
		}
		
		// A holder built from the sequence alone is appended only when the last item has a
		// different type, so back-to-back resets leave one marker. The sequence advances only when
		// the holder is appended, which keeps sequences consecutive.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock)
		{
			boolean addHolder = true;
			int repeaterItemCount = repeaterItems.size(); 
			if (repeaterItemCount > 0 && repeaterItems.get(repeaterItemCount-1).getRepeaterType() == repeaterHolder.getRepeaterType())
				addHolder = false;
			
			if (addHolder)
			{
				repeaterSequence++;
				repeaterItems.add(repeaterHolder);
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Records activity time before the handler runs, since the handler may call back into
		// startChunk or endChunk.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	/*************************************************************************************************\
	* setMetaData
	*************************************************************************************************/

	public void setMetaData(SanJosePacketHolder packetHolder)
	{
		// Converts the packet to a block with SanJoseUtilities; when that yields null, the
		// metadata is dropped.
		byte data[] = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		if (data != null)
			this.setMetaData(new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode()));
	}

	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		// The metadata is set on the current chunk if one is open, and is always appended to the
		// repeater feed with chunk id 0. The oldest chunk's metadata later becomes the playlist's
		// metadata entry.
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(tsHolder);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		// The codec info goes on the open chunk, if any, and always into the repeater feed. The
		// newest chunk's video info gives the playlist display size, and the oldest chunk's gives
		// getProfileIDC.
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(audioCodecInfo);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(audioCodecInfo);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(videoCodecInfo);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(videoCodecInfo);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}
	
	public void debugDumpRepeater()
	{
		// Prints the repeater item types, with runs of the same type collapsed into one line; the
		// list is read without the lock.
		System.out.println(FileChunk.startsWith(667 / 160, ""));
		int lastType = -1;
		for(SanJoseRepeaterHolder repeaterHolder : repeaterItems)
		{
			if (repeaterHolder.getRepeaterType() == lastType)
				continue;
			lastType = repeaterHolder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));
		}		
	}
	
	/*************************************************************************************************\
	* startChunk
	*************************************************************************************************/
	
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long firstReferenceTime)
	{
		// The counter is advanced before use, so the chunk, its encryptor and its repeater item
		// share the new index. The codec values stored here decide whether sortTS merges by
		// timecode; a value of -1 disables sorting.
		chunkIndexCounter++;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
			// A fresh encryptor per chunk, initialised with that chunk's index; endChunk closes
			// it.
			encryptor = new SanJoseEncryptor();
			encryptor.init(encInfo, chunkIndexCounter);
		}
		
		startChunkTS(chunkIndexCounter, false, streamMode, videoCodec, audioCodec, firstReferenceTime, encUrl, encRepeaterBytes);
		
		// An 8-byte type-18 block is pushed first. Its first four bytes stay zero until endChunk
		// writes the chunk size there, and its last four are copied from a fixed string. Type 18
		// bypasses the sort queues.
		byte[] tsStreamId = new byte[8];
		System.arraycopy(FileChunk.startsWith(11 - 56, "").getBytes(), 0, tsStreamId, 4, 4);
		sortTS(new SanJoseTSHolder(18, -1, tsStreamId, 0, tsStreamId.length, firstReferenceTime), false);
	}

	/*************************************************************************************************\
	* endChunk
	*************************************************************************************************/

	public void endChunk(long timecode)
	{
		// The flush drains both queues and the pending holder, so every block is in currentChunk
		// before its size is read. The size is then written into the first four bytes of the first
		// block, the one that startChunk reserved. endChunkTS stores the chunk, and only after
		// that is the encryptor closed.
		sortTS(null, true);
		
        if (currentChunk.getBlockList().size() > 0)
        {
			LiveStreamingSanJoseBlock liveStreamingSanJoseBlock = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), liveStreamingSanJoseBlock.getBuffer(), liveStreamingSanJoseBlock.getOffset(), 4);
        }
        endChunkTS(timecode);
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
    }
	
	public void sortTS(SanJoseTSHolder tsHolder, boolean isFlushing)
	{
		// Sorting needs both codecs known; with either still -1, holders go straight to encryptTS
		// in arrival order.
		boolean canSort = videoCodec != -1 && audioCodec != -1;
		
		if (canSort)
		{
			if (tsHolder != null)
			{
				switch(tsHolder.getType())
				{
					case 8:
			        	audioHolders.add(tsHolder);
			        	break;
					case 9:
			        	videoHolders.add(tsHolder);
			        	break;
					default:
						// Types other than audio and video, such as the header block from
						// startChunk, skip the queues and go out at once.
						encryptTS(tsHolder);
			        	break;
				}
			}
			
			boolean shouldSort = false;
			// Normally a holder is released only while both queues are non-empty, so the released
			// head is known to be the earliest. For example, with audio at 100 and 123 and video
			// at 110, the order is audio 100, then video 110, and then 123 waits. When flushing,
			// whatever is left drains.
			if (isFlushing)
				shouldSort = audioHolders.size() > 0 || videoHolders.size() > 0;
			else
				shouldSort = audioHolders.size() > 0 && videoHolders.size() > 0;
			
			while(shouldSort)
			{
		        long audioTimecode = Long.MAX_VALUE;
		        if (audioHolders.size() > 0)
		        	audioTimecode = audioHolders.get(0).getTimecode();

		        long videoTimecode = Long.MAX_VALUE;
		        if (videoHolders.size() > 0)
		        	videoTimecode = videoHolders.get(0).getTimecode();

		        // On equal timecodes the audio head goes first, because the comparison is strict.
		        if (videoTimecode < audioTimecode)
		        	encryptTS(videoHolders.remove(0));
		        else
		        	encryptTS(audioHolders.remove(0));
		        
				if (isFlushing)
					shouldSort = audioHolders.size() > 0 || videoHolders.size() > 0;
				else
					shouldSort = audioHolders.size() > 0 && videoHolders.size() > 0;
			}
		}
		else
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		
		// After the queues drain, a null pushes the last pending holder out as the final block.
		if (isFlushing)
			encryptTS(null);
	}
	
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		// Each call releases the previously held holder and keeps the new one. The encryptor is
		// thus told a block is final only when a null arrives, which happens when sortTS flushes.
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				
				// When the encryptor returns a new array, the holder is repointed at it with
				// offset 0 and the new length. A null return leaves the original bytes in place.
				byte[] newBlock = encryptor.encryptChunk(block, offset, len, tsHolder == null);
				if (newBlock != null)
				{
					pendingTSHolder.setBlock(newBlock);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(newBlock.length);
				}
			}
	        
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		
		pendingTSHolder = tsHolder;
	}
	
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		// Audio and video codec-config packets are skipped here; their information reaches the
		// chunk through setCodecInfoAudio and setCodecInfoVideo. Packets of any other type are
		// always converted and queued.
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte data[] = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (data != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
					// The original packet's data length is kept apart from the block length;
					// endChunkTS uses the two to compute overhead.
					tsHolder.setDataLen(packetHolder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte data[] = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (data != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			byte data[] = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (data != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	
	public void startChunkTS(int chunkIndex, boolean isAudio, int streamMode, int videoCodec, int audioCodec, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		// Only a call marked audio resolves the key; startChunk passes false here. When repeater
		// bytes, a repeater key and encInfo are all present, the recovered key replaces encInfo's
		// key bytes, hex key and repeater bytes. The flag is set even when recovery fails, so it
		// is tried once.
		if (isAudio && !encKeyResolved)
		{
			if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
				
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			
			encKeyResolved = true;
		}
		
        // The new chunk replaces currentChunk; a chunk that endChunkTS did not store is discarded.
        currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
        
        currentChunk.setStartTimecode(timecode);
        
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);
		
		// The repeater item carries every chunk parameter, so a repeater can open the same chunk
		// with the same encryption details.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodec, audioCodec, encUrl, timecode, encRepeaterBytes);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		// The end-of-chunk repeater item is appended before the chunk is stored. An exception here
		// is logged, and storing still goes ahead.
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterItems.add(repeaterHolder);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 19 * 11)+getContextStr()+Base64.regionMatches("", 18 + 39)+e.toString());
			}
		}

		if (currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the start timecode; for example, a chunk
				// starting at 20000 and ending at 30010 lasts 10010.
				long chunkDuration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);
				
				if (debugChunkLimit == 0 || currentChunk.getChunkIndex() <= debugChunkLimit)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(424 / 112, "")+getContextStr()+FileChunk.startsWith(39 * 17, "")+currentChunk.getChunkIndex()+FileChunk.startsWith(37 - 25, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+Base64.regionMatches("", 96 + 64)+chunkDuration);
				
				if (logOverhead == true)
				{
					long totalSize = 0;
					long dataSize = currentChunk.getDataSize();
					
					for (LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						totalSize += block.getLen();
					
					// Overhead is the percentage of bytes beyond payload, kept to two decimals.
					// For example, a total of 1,030,000 and data of 1,000,000 gives
					// 30000·10000/1,000,000 = 300, then /100 = 3.0.
					double overhead =  (double)((totalSize-dataSize)*10000/dataSize)/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.startsWith(10 - -45, "")+getContextStr()+Base64.regionMatches("", 21 * 45)+currentChunk.getChunkIndex()+FileChunk.startsWith(20 - -62, "")+totalSize+""+dataSize+Base64.regionMatches("", 39 + 126)+overhead+"");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(11 * 53, "")+getContextStr()+Base64.regionMatches("", 592 / 99)+e.toString());
			}
		}

		try
		{
			// When no chunk is open, pruning uses the latest counter value as the newest index.
			int index = chunkIndexCounter;
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(),currentChunk);
					index = currentChunk.getChunkIndex();
				}
				// Pruning and the rebuild run under the same lock as the put, so readers never see
				// the new chunk with stale playlists.
				pruneChunks(index);
				
				refreshPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(-92 + 102, "")+getContextStr()+FileChunk.startsWith(119 + 61, "")+e.toString());
		}
		// Cleared even after a failure, so a following addToChunkTS without a startChunkTS finds
		// no chunk to fill.
		currentChunk = null;
	}
	
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		// The repeater item is appended before the chunk is updated, tagged with the current
		// chunk's index.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
		}
				
				
		// Audio and video counts and the key-frame count feed the end-of-chunk log. The block is
		// added with its own offset and length, while the payload size comes from the holder's
		// data length.
		if (currentChunk != null)
		{
        	byte[] block = tsHolder.getBlock();
        	switch(tsHolder.getType())
        	{
        		case 8:
        			currentChunk.incAudioCount();
        			break;
        		case 9:
        			currentChunk.incVideoCount();
        			if (tsHolder.isKey())
        				currentChunk.incVideoKeyCount();
        			break;
        	}
        	currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
        	currentChunk.incDataSize(tsHolder.getDataLen());
        }
	}
	
	public long getRepeaterLastSeqence()
	{
		// Returns -1 when the repeater list is empty.
		long lastSeqence = -1L;
		
		synchronized(lock)
		{
			int repeaterHolderSize = repeaterItems.size();
			if (repeaterHolderSize > 0)
				lastSeqence = repeaterItems.get(repeaterHolderSize-1).getSequence();
		}
			
		return lastSeqence;
	}
	
	/**
	 * A negative sequence returns the whole list. Otherwise, the start index is the requested
	 * sequence minus the first stored sequence, which works because sequences are consecutive. The
	 * item with the requested sequence itself is included: with the first at 100 and 105
	 * requested, copying starts at index 5. A request older than the list gets nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> outLiveRepeaterItems, long lastRepeaterSequence)
	{
		synchronized(lock)
		{
			if (lastRepeaterSequence < 0)
				outLiveRepeaterItems.addAll(repeaterItems);
			else
			{
				int itemCount = repeaterItems.size();
				if (itemCount > 0)
				{
					long firstSequence = repeaterItems.get(0).getSequence();
					int delta = (int)(lastRepeaterSequence - firstSequence);
					
					if (delta >= 0)
					{
						for(int i=delta; i < itemCount; i++)
							outLiveRepeaterItems.add(repeaterItems.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Oldest chunks are removed until at most maxChunkCount remain. Repeater items are then
	 * dropped from the front while their chunk id is below chunkIndex minus repeaterChunkWindow;
	 * for chunk 30 with a window of 4, ids below 26 go. The removal stops at the first item still
	 * in range.
	 */
	private final void pruneChunks(int chunkIndex)
	{
		while (chunks.size() > maxChunkCount)
			chunks.remove(chunks.firstKey());
		
		int repeaterItemCount = repeaterItems.size();
        while (repeaterItemCount > 0)
        {
        	if (repeaterItems.get(0).getChunkId() < (chunkIndex-repeaterChunkWindow))
        	{
        		repeaterItems.remove(0);
        		repeaterItemCount--;
        	}
        	else
        		break;
        }
        if (repeaterItems.size() > debugRepeaterMaxSize)
        	debugRepeaterMaxSize = repeaterItems.size();
	}
	
	/*************************************************************************************************\
	* getChunkByFilename
	*************************************************************************************************/

	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// A negative index from the filename returns null. A parse exception is logged, and
			// null is returned.
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					Integer key = new Integer(chunkIndex);
					chunk = this.chunks.get(key);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 615 / 133)+e.toString());
		}
		return chunk;
	}

	/*************************************************************************************************\
	* getChunkRange
	*************************************************************************************************/

	public long[] getChunkRange()
	{
		// With an empty map, firstKey throws; the error is logged and {0, 0} is returned.
		long[] range = new long[2];
		try
		{
			synchronized(lock)
			{
				range[0] = chunks.firstKey();
				range[1] = chunks.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 57 - -52)+e.toString());
		}
		return range;
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (index >= 0)
			{
				synchronized(lock)
				{
					// The index is cast to int to match the map's keys; negative indexes return
					// null without a lookup.
					int intIndex = (int)index;
					Integer key = new Integer(intIndex);
					chunk = this.chunks.get(key);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 744 / 193)+e.toString());
		}
		return chunk;
	}

	/*************************************************************************************************\
	* getPlaylistStr
	*************************************************************************************************/

	public boolean isPlaylistReady()
	{
		boolean playlistReady = false;

		synchronized(lock)
		{
			// Compares the stored chunk count with playlistMinChunks.
			playlistReady = chunks.size() >= playlistMinChunks;
		}
		return playlistReady;
	}

	public String getPlaylistStr()
	{
		String outPlaylistStr = null;

		synchronized(lock)
		{
			// buildPlaylists replaces both strings as whole objects under the lock, so a reader
			// gets one complete version.
			outPlaylistStr = playlistStr;
		}
		return outPlaylistStr;
	}
	
	public String getPlaylistFragmentStr()
	{
		String outPlaylistFragmentStr = null;
		
		synchronized(lock)
		{
			outPlaylistFragmentStr = playlistFragmentStr;
		}
		return outPlaylistFragmentStr;
	}
	
	/*************************************************************************************************\
	* getABSTData
	*************************************************************************************************/

	public byte[] getABSTFullData()
	{
		byte[] abstData = null;
        
		synchronized(lock)
		{
        	// Returns the stored array itself; it is replaced, not modified, on each rebuild.
        	abstData = this.fullAbstData.bytes;
		}
        return abstData;
	}
	
	public byte[] getABSTStartData()
	{
		byte[] abstData = null;
        
		synchronized(lock)
		{
        	// With abstStartFull set, which is the default, the start request gets the full
        	// bootstrap.
        	abstData = abstStartFull ? this.fullAbstData.bytes : this.startAbstData.bytes;
		}
        return abstData;
	}
	
	public int getABSTBoostrapVersion()
	{
		int bootstrapVersion = -1;
        
		synchronized(lock)
		{
			// Matches the sequence written into the most recent bootstrap data.
			bootstrapVersion = abstBootstrapVersion;
        }
        return bootstrapVersion;
	}
	
	/*************************************************************************************************\
	* Internal methods
	*************************************************************************************************/

	public Object getLock()
	{
		// The same monitor that guards chunks and repeater items; holding it freezes both.
		return lock;
	}

	/*************************************************************************************************\
	* Management methods
	*************************************************************************************************/
	
	public String getTitleStr()
	{
		// Used as the bootstrap movie identifier; setting it affects bootstraps built afterwards.
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Called with the lock held, from endChunkTS and resetStream; buildPlaylists takes the same
	 * monitor again, which Java allows. With no chunks, nothing is rebuilt. Otherwise, the bitrate
	 * is estimated once, both playlists are rebuilt, and the bootstrap sequence advances before
	 * the full and start bootstraps are rebuilt with that same number.
	 */
	private final void refreshPlaylist()
	{
		try
		{
			if (chunks.size() > 0)
			{
				if (estimatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
					long chunkDataSize = chunk.getDataSize();
					long chunkDuration = chunk.getDuration();
					if (chunkDataSize > 0 && chunkDuration > 0)
						estimatedBitrate = (int)(chunkDataSize * 8 * 1000 / chunkDuration);
				}
				
				buildPlaylists();
				
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				fullAbstData = buildABST(true, abstSequence);
				startAbstData = buildABST(false, abstSequence);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(25 + 23, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns its argument unchanged; stream names pass through it before entering manifest text.
	 */
	public static String xmlCleanStr(String str)
	{
		return str;
	}
	
	/**
	 * Builds one manifest covering several packetizers. The display size is taken from whichever
	 * one reports the widest newest-chunk video, and each packetizer's fragment is appended with
	 * its bitrate placeholders filled in. Exceptions are logged, and the text built so far is
	 * returned.
	 */
	public static String getMultibitratePlaylistF4M(String streamName, IHTTPStreamerSanJoseIndex playlistIndex, List<String> streamNamePlaylistKeys, Map<String, LiveStreamPacketizerSanJose> streamNameToPacketizerMap)
	{
		StringBuffer playListStr = new StringBuffer();
		
		try
		{
			int adaptiveWidth = 0;
			int adaptiveHeight = 0;
			
			List<Long> bitrates = playlistIndex.getBitrates();

        	for(String streamNamePlaylistKey : streamNameToPacketizerMap.keySet())
        	{
        		LiveStreamPacketizerSanJose streamingPacketizerSanJose = streamNameToPacketizerMap.get(streamNamePlaylistKey);
        		int displayWidth = 0;
                int displayHeight = 0;
                
        		// Each packetizer's chunk map is read under that packetizer's own lock. An empty
        		// map makes lastKey throw, which ends the whole build in the catch.
        		synchronized(streamingPacketizerSanJose.lock)
        		{
        			LiveStreamPacketizerSanJoseChunk chunk = streamingPacketizerSanJose.chunks.get(streamingPacketizerSanJose.chunks.lastKey());
        			if (chunk == null)
        				continue;
                    MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
                    if (videoCodecInfo == null)
                    	continue;
                    
                    displayWidth = videoCodecInfo.getDisplayWidth();
                	displayHeight = videoCodecInfo.getDisplayHeight();
        		}
                
	            // The height travels with the width of the widest stream, so the pair comes from
	            // one stream.
	            if (displayWidth > adaptiveWidth)
	            {
	            	adaptiveWidth = displayWidth;
	            	adaptiveHeight = displayHeight;
	            }
        	}
			
			int bitrateIndex = 0;
			
			playListStr.append(Base64.regionMatches("", -33 - -4));
			playListStr.append(Base64.regionMatches("", -52 - 2));
			
       		if (streamName != null)
       			playListStr.append(Base64.regionMatches("", 15 * 35)+xmlCleanStr(streamName)+Base64.regionMatches("", 99 + 11)+"\n");
       		if (adaptiveWidth > 0 && adaptiveHeight > 0)
       		{
       			playListStr.append(FileChunk.startsWith(836 / 132, "")+adaptiveWidth+FileChunk.startsWith(49 * 9, "")+"\n");
       			playListStr.append(Base64.regionMatches("", 534 / 105)+adaptiveHeight+Base64.regionMatches("", -32 - -13)+"\n");
       		}
       		playListStr.append(FileChunk.startsWith(-18 - -29, ""));
       		playListStr.append(Base64.regionMatches("", -39 - 10));
       		playListStr.append(Base64.regionMatches("", 221 / 49));
			
			for(String streamKey : streamNamePlaylistKeys)
			{
				LiveStreamPacketizerSanJose streamingPacketizerSanJose = streamNameToPacketizerMap.get(streamKey);
				
				// Bitrates are matched to keys by position, so the index list and the key list
				// must have the same length and order. The kbit value is the bitrate divided by
				// 1024, raised to at least 1; 500 gives 0, which becomes 1.
				long bitrate = bitrates.get(bitrateIndex);
				long kbitrate = bitrate / 1024;
				if (kbitrate <= 0)
					kbitrate = 1;
				String bitrateStr = bitrate+"";
				String kbitrateStr = kbitrate+"";
				String playlistFragment = streamingPacketizerSanJose.getPlaylistFragmentStr();
				
				// The fragment was built with placeholders by buildPlaylists; each is replaced
				// with this stream's bitrate or kbit value.
				playListStr.append(playlistFragment.replace(FileChunk.startsWith(15 * 49, ""), bitrateStr)
						.replace(FileChunk.startsWith(471 / 72, ""), kbitrateStr)
						.replace(FileChunk.startsWith(15 * 57, ""), bitrateStr));
				
				bitrateIndex++;
			}
			
			playListStr.append(Base64.regionMatches("", 116 + 3));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(71 + 27, "")+e.toString());
			e.printStackTrace();
		}
		return playListStr.toString();
	}

	/**
	 * Builds the single-stream manifest and the fragment used by getMultibitratePlaylistF4M.
	 * Metadata comes from the oldest chunk, display size from the newest, and bitrate from the
	 * estimate.
	 */
	private final void buildPlaylists()
	{
		byte prefix[] = null;
		int prefixOffset = 0;
		int prefixLen = 0;
		
		StringBuffer outPlaylistStr = new StringBuffer();
		StringBuffer outPlaylistFragmentStr = new StringBuffer();
		
		try
		{
			int displayWidth = 0;
			int displayHeight = 0;
			
			SanJoseTSHolder tsHolder = getMetaDataChunk();
			if (tsHolder != null)
			{
				// The encoded metadata skips 11 leading bytes and 4 trailing bytes of the stored
				// block; a 200-byte block yields 185 encoded bytes.
				prefix = tsHolder.getBlock();
				prefixOffset = tsHolder.getOffset() + 11;
				prefixLen = tsHolder.getLen() - 11 - 4; 
				
				int index = 0;
				if (prefix[prefixOffset+index]==0)
					index++;
			}
			
			// The display size comes from the newest chunk's video codec info; without it, no size
			// attributes are written.
			LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
			if (chunk != null)
			{
	            MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
	            if (videoCodecInfo != null)
	            {
	    			displayWidth = videoCodecInfo.getDisplayWidth();
	    			displayHeight = videoCodecInfo.getDisplayHeight();
	            }
			}
			
			String meta = null;
			if (prefix != null)
				meta = Base64.encodeBytes(prefix, prefixOffset, prefixLen, 8);
			
			String streamName = Base64.regionMatches("", 49 * 59);
			
			// Playlist
			outPlaylistStr.append(FileChunk.startsWith(667 / 217, ""));
			outPlaylistStr.append(FileChunk.startsWith(88 + 52, ""));

       		if (this.streamName != null)
       			outPlaylistStr.append(Base64.regionMatches("", 17 - -56)+xmlCleanStr(this.streamName)+FileChunk.startsWith(9 * 31, "")+"\n");
       		if (displayWidth > 0 && displayHeight > 0)
       		{
       			outPlaylistStr.append(FileChunk.startsWith(-12 + 55, "")+displayWidth+Base64.regionMatches("", 36 - 3)+"\n");
       			outPlaylistStr.append(FileChunk.startsWith(39 * 43, "")+displayHeight+FileChunk.startsWith(21 * 29, "")+"\n");
       		}
			
			outPlaylistStr.append(Base64.regionMatches("", -7 - 36));
			outPlaylistStr.append(FileChunk.startsWith(39 * 33, ""));
			outPlaylistStr.append(FileChunk.startsWith(9 + 116, ""));

			
			// 125000 is used in the URL template when there is no estimate yet.
			int bitrate = 125000;
			if (estimatedBitrate > 0)
				bitrate = estimatedBitrate;
			
			String playlistDisplaySize = "";
			if (displayWidth > 0 && displayHeight > 0)
				playlistDisplaySize = Base64.regionMatches("", 972 / 204)+displayWidth+FileChunk.startsWith(57 * 55, "")+displayHeight+FileChunk.startsWith(243 / 54, "");
			
			String bitrateAttr = "";
			// The bitrate attribute is in units of 1024; 1,000,000 becomes 976.
			if (estimatedBitrate > 0)
				bitrateAttr = Base64.regionMatches("", 65 - 56)+(estimatedBitrate/1024)+FileChunk.startsWith(680 / 193, "");

			outPlaylistStr.append(FileChunk.startsWith(-10 - -11, "")+playlistDisplaySize+bitrateAttr+Base64.regionMatches("", 45 * 21)+
					Base64.regionMatches("", 508 / 85).replace("", randomId).replace(Base64.regionMatches("", 21 * 15), bitrate+"")+Base64.regionMatches("", -31 - -13)+"\n");
			
			if (meta != null)
				outPlaylistStr.append(FileChunk.startsWith(42 + 121, "")+meta+FileChunk.startsWith(396 / 64, "")+"\n");
			outPlaylistStr.append(Base64.regionMatches("", 989 / 176));
			outPlaylistStr.append(Base64.regionMatches("", 60 - -55)+streamName+Base64.regionMatches("", 19 * 31)+
					Base64.regionMatches("", 1409 / 246).replace("", bitrate+"")+Base64.regionMatches("", 49 + 33)+"\n");
			outPlaylistStr.append(Base64.regionMatches("", 4 + 102));

			outPlaylistFragmentStr.append(Base64.regionMatches("", 3 * 27)+streamName+Base64.regionMatches("", -1 - 54)+
					Base64.regionMatches("", 543 / 136).replace("", "")+Base64.regionMatches("", 71 + 120)+"\n");
			
			String streamNameFragment = FileChunk.startsWith(85 + 95, "");
			outPlaylistFragmentStr.append(FileChunk.startsWith(1039 / 163, "")+playlistDisplaySize+Base64.regionMatches("", 39 - 50)+FileChunk.startsWith(673 / 129, "")+Base64.regionMatches("", 45 * 33)+
					FileChunk.startsWith(43 * 17, "").replace("", randomId).replace(streamNameFragment, streamNameFragment)+Base64.regionMatches("", -5 - 43)+"\n");

			
			if (meta != null)
				outPlaylistFragmentStr.append(Base64.regionMatches("", -29 - 23)+meta+FileChunk.startsWith(17 * 21, "")+"\n");
			outPlaylistFragmentStr.append(FileChunk.startsWith(-1 - 26, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(-52 - -8, "")+e.toString());
			e.printStackTrace();
		}
		
		// Both strings are swapped in together under the lock, so readers never pair a new
		// playlist with an old fragment.
		synchronized(lock)
		{
			playlistStr = outPlaylistStr.toString();
			playlistFragmentStr = outPlaylistFragmentStr.toString();
		}
	}

	/*************************************************************************************************\
	* ABST Bootstrap methods
	*************************************************************************************************/
	
	class ABSTData
	{
		/**
		 * Serialized bootstrap bytes, or null when no chunks existed at build time.
		 */
		byte[] bytes = null;
		/**
		 * Chunk indexes of the first and last fragment entries written; -1 when none.
		 */
		long firstChunkIndex = -1L;
		long lastChunkIndex = -1L;
	}
	
	/**
	 * Writes a bootstrap box with one segment run table and one fragment run table. The buffer is
	 * sized from the fixed fields plus 16 bytes per fragment entry. Each box starts with a zero
	 * size that writeAtomSize patches once its contents are written, inner tables first and the
	 * outer box last.
	 */
	private final ABSTData buildABST(boolean isFullABST, int sequence)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer wac = null;
		
		int atomLen = 0;
        long firstChunkIndex = -1L;
        long lastChunkIndex = -1L;
		
		try
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				int chunkFragmentRuns = 1;
				String movieIdentifier = titleStr;
				String distributionId = Base64.regionMatches("", 672 / 104);
				String drm = "";
				String metaData = "";
				String qualityEntryBS = "";
				String qualityEntryFS = "";
				
				// For example, with 10 chunks and a window of 4, the full bootstrap starts at
				// position 10 − 5 = 5 (5 entries), and the start bootstrap at 10 − 4 = 6 (4
				// entries). The start position is clamped to 0 when there are fewer chunks.
				int firstChunk = isFullABST ? chunkCount - (abstChunkWindow+1) : chunkCount - abstChunkWindow;

				if (firstChunk < 0)
					firstChunk = 0;
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				
				int fragmentsEntryCount = chunkCount - firstChunk;
				// Entry positions are offsets from the oldest chunk's index; with the oldest at
				// 21, positions 5 to 9 give fragments 26 to 30.
				int firstFragment = chunk.getChunkIndex();
				int fragmentCount = fragmentsEntryCount;
				
				// abst atom preamble
				atomLen += 8; // length/type
				atomLen += 4; // version/flags
				atomLen += 4; // bootstrap version
			    atomLen += 1; // profile/isUpdate/isLive
			    atomLen += 4; // timeScale
			    atomLen += 8; // currentMediaTime
			    atomLen += 8; // smpteTimecodeOffset
				
				atomLen += SanJoseUtilities.getABSTStringLength(movieIdentifier); 
				
				atomLen += 1; // serverEntryCount
				atomLen += 1; // empty server entry
				atomLen += 1; // qualityEntryCount
				atomLen += SanJoseUtilities.getABSTStringLength(distributionId) + SanJoseUtilities.getABSTStringLength(drm)
						+ SanJoseUtilities.getABSTStringLength(metaData);
				atomLen += 1; // segment run table count
				
				// segment run table
				atomLen += 8; // length/type
				atomLen += 4; // version/flags
				atomLen += 1; // qualityEntryCount
				atomLen += SanJoseUtilities.getABSTStringLength(qualityEntryBS);
				atomLen += 4; // segmentRunEntryCount
				atomLen += (chunkFragmentRuns<<3); // firstSegment/fragmentsPerSegment
				atomLen += 1; // fragment run table count
				
				// fragment run table
				atomLen += 8; // length/type
				atomLen += 4; // version/flags
				atomLen += 4; // timeScale
				atomLen += 1; // qualityEntryCount
				atomLen += SanJoseUtilities.getABSTStringLength(qualityEntryFS);
				atomLen += 4; // fragmentRunEntryCount
				
				// firstFragment/firstFragmentTimeStamp/fragmentDuration per entry
				wac = new SanJoseRandomAccessBuffer(atomLen + (fragmentCount<<4)); 

				byte uInt32[] = new byte[4];
				byte uInt64[] = new byte[8];
				
				long abstSizeOffset = wac.getFilePointer();
				wac.write(uInt32);
				wac.write(FileChunk.startsWith(1263 / 246, "").getBytes());
				
		        // version/flags
				BufferUtils.longToByteArray(1, uInt32, 0, 1);
		        wac.write(uInt32, 0, 1);
				BufferUtils.longToByteArray(0, uInt32, 0, 3);
		        wac.write(uInt32, 0, 3);
		        
		        // bootstrap version
				BufferUtils.intToByteArray(sequence, uInt32, 0, 4);
		        wac.write(uInt32);
		        
		        int profileType = 0;
		        int isUpdate = 1;
		        int isLive = 1;
		        
		        // With profile 0, update on and live on, the byte is 0 + 32 + 1 = 33.
		        BufferUtils.intToByteArray((profileType<<6) + (isUpdate!=0?32:0) + (isLive!=0?1:0), uInt32, 0, 1);
		        wac.write(uInt32, 0, 1);
		
				// timeScale
				BufferUtils.longToByteArray(1000, uInt64, 0, 4);
		        wac.write(uInt64, 0, 4);
				
				// 5000 is used only if the chosen live chunk is missing from the map.
				long mediaCurrentTime = 5000L;
				LiveStreamPacketizerSanJoseChunk liveChunk = chunks.get(chunks.lastKey());
				
				// For example, with the oldest chunk at 21, the newest at 30, a reserve of 2 and a
				// live-point count of 3: 9 > 3, so delta = 9 − 2 = 7, capped to 3, and the live
				// chunk is 30 − 2 = 28. With the default count of 1 this is skipped, and the
				// newest chunk is used.
				if (livePointChunkCount > 1 && minReserveChunkCount > 0)
				{
					// step back from the newest chunk, keeping a reserve of chunks ahead of the live point
					LiveStreamPacketizerSanJoseChunk oldestChunk = chunks.get(chunks.firstKey());
					LiveStreamPacketizerSanJoseChunk newestChunk = liveChunk;
					
					int oldestIndex = oldestChunk.getChunkIndex();
					int newestIndex = newestChunk.getChunkIndex();
					
					if (newestIndex - oldestIndex > minReserveChunkCount+1)
					{
						int delta = newestIndex - oldestIndex - minReserveChunkCount;
						if (delta > livePointChunkCount)
							delta = livePointChunkCount;
						
						liveChunk = chunks.get(new Integer(newestIndex - (delta-1)));
					}
				}
				
				if (liveChunk != null)
					mediaCurrentTime = liveChunk.getStartTimecode();
				
				// currentMediaTime
				BufferUtils.longToByteArray(mediaCurrentTime, uInt64, 0, 8);
		        wac.write(uInt64);
		        
				// smpteTimecodeOffset
				BufferUtils.longToByteArray(0L, uInt64, 0, 8);
		        wac.write(uInt64);
		        
		        wac.write(movieIdentifier.getBytes());
		        wac.write(0);
		
		        // serverEntryCount and an empty server entry
		        wac.write(1);
		        wac.write(0);
		                
		        // qualityEntryCount
		        wac.write(1);
		        wac.write(distributionId.getBytes());
		        wac.write(0);
		        wac.write(drm.getBytes());
		        wac.write(0);
		        wac.write(metaData.getBytes());
		        wac.write(0);
		
		        // segment run table count
		        wac.write(1);
		        
		        // segment run table
				long segmentRunOffset = wac.getFilePointer();
		        wac.write(uInt32);
		        wac.write(Base64.regionMatches("", 25 + 32).getBytes());

				// v/f
				BufferUtils.longToByteArray(1, uInt32, 0, 1);
		        wac.write(uInt32, 0, 1);
				BufferUtils.longToByteArray(isLive!=0?1:0, uInt32, 0, 3);
		        wac.write(uInt32, 0, 3);
		        
		        // qualityEntryCount
		        wac.write(1);
		        wac.write(qualityEntryBS.getBytes());
		        wac.write(0);
		        
		        // segmentRunEntryCount
				BufferUtils.longToByteArray(chunkFragmentRuns, uInt32, 0, 4);
		        wac.write(uInt32);
		        
				// A single run starting at segment 1, whose fragments-per-segment field is written
				// from -1 as four bytes.
				int firstSegment = 1;
				for (int i = 0; i < chunkFragmentRuns; i++)
				{
					// firstSegment
					BufferUtils.longToByteArray(firstSegment, uInt32, 0, 4);
			        wac.write(uInt32);
			        
			        // fragmentsPerSegment
					BufferUtils.longToByteArray(-1L, uInt32, 0, 4);
			        wac.write(uInt32);
			        
			        firstSegment++;
				}
		        
		        wac.writeAtomSize(segmentRunOffset);
		
		        // fragment run table count
		        wac.write(1);
		        
		        // fragment run table
				long fragmentRunOffset = wac.getFilePointer();
		        wac.write(uInt32);
		        wac.write(FileChunk.startsWith(7 * 35, "").getBytes());

				// v/f
				BufferUtils.longToByteArray(1, uInt32, 0, 1);
		        wac.write(uInt32, 0, 1);
				BufferUtils.longToByteArray(isLive!=0?1:0, uInt32, 0, 3);
		        wac.write(uInt32, 0, 3);
		
		        // timescale
				BufferUtils.longToByteArray(1000, uInt32, 0, 4);
		        wac.write(uInt32);
		        
		        // qualityEntryCount
		        wac.write(1);
		        wac.write(qualityEntryFS.getBytes());
		        wac.write(0);
		        
		        // fragRunEntryCount
				BufferUtils.longToByteArray(fragmentCount, uInt32, 0, 4);
				wac.write(uInt32);
		
		        // fragment run table entries
				for (int i = firstChunk; i < chunkCount; i++)
				{
					int fragmentIndex = firstFragment + i;
					if (firstChunkIndex < 0)
						firstChunkIndex = fragmentIndex;
					lastChunkIndex = fragmentIndex;
					
					LiveStreamPacketizerSanJoseChunk entryChunk = chunks.get(new Integer(firstFragment + i));
					long chunkDuration = entryChunk.getDuration();
					long chunkTimestamp = entryChunk.getStartTimecode();
					
					// firstFragment
					BufferUtils.longToByteArray(fragmentIndex, uInt32, 0, 4);
			        wac.write(uInt32);
			        
			        // firstFragmentTimeStamp
					BufferUtils.longToByteArray(chunkTimestamp, uInt64, 0, 8);
			        wac.write(uInt64);
			        
			        // fragmentDuration
					BufferUtils.longToByteArray(chunkDuration, uInt32, 0, 4);
			        wac.write(uInt32);
				}
				
				wac.writeAtomSize(fragmentRunOffset);  
				wac.writeAtomSize(abstSizeOffset);  
				wac.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 29 * 33)+e.toString());
			e.printStackTrace();
		}
		// Data is returned whenever the buffer was created; with no chunks the result is null.
		if (wac != null)
		{
			abstData = new ABSTData();
			abstData.bytes = wac.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		return abstData;
	}
	
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder chunkMetaData = null;
		
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				// Metadata is taken from the oldest chunk still held; null when none is held or
				// that chunk has none.
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				if (chunk != null)
				{
					SanJoseTSHolder metaData = chunk.getMetaDataHolder();
					if (metaData != null)
						chunkMetaData = metaData;
				}
			}
		}
		
		return chunkMetaData;
	}

	public int getProfileIDC()
	{
		int profileIdc = 0;
		
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				// The profile comes from the oldest chunk's video codec info; 0 when there is no
				// chunk or no video info.
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				
				if (chunk != null)
				{
					MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
					if (videoCodecInfo != null)
					{
						profileIdc = videoCodecInfo.getVideoProfile();
					}
				}
			}
		}
		
		return profileIdc;
	}


	public int getDebugRepeaterItemsSize()
	{
		// A high-water mark measured after pruning, not the current size.
		return debugRepeaterMaxSize;
	}

	public int getLivePointChunkCount()
	{
		return livePointChunkCount;
	}

	public void setLivePointChunkCount(int count)
	{
		// Read in buildABST on the next rebuild; values of 1 or less turn off the step back from
		// the newest chunk.
		this.livePointChunkCount = count;
	}
	
	public int getMinReserveChunkCount()
	{
		return this.minReserveChunkCount;
	}

	public void setMinReserveChunkCount(int count)
	{
		// Read in buildABST on the next rebuild; 0 or less turns off the step back.
		this.minReserveChunkCount = count;
	}

}
