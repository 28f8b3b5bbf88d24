/*
 * Holds the server-side state of one RTP/RTSP stream: its RTP tracks, the media stream or file
 * reader it is bound to, and the RTSP, SDP and MPEG-TS settings read from application properties.
 * A typical life runs through createStream, which binds a clientless media stream and opens a
 * reader for on-demand content. describe then builds the SDP text and creates the tracks it
 * announces, play or record starts publishing or playback and computes RTP-Info, periodic idle
 * calls check timeouts and pump the player, and shutdown tears everything down. Most mutable state
 * is guarded by streamLock, which is also handed to the RTP player so both serialize on one
 * monitor; repeater acquisition and the timeout counters each use a separate monitor.
 * getAppInstance resolves the application on every call and triggers initProperties once, so
 * property-driven fields take their configured values only after the first successful lookup.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * SDP placement codes stored in RTSPExtraLine.type. describe emits STREAM lines after the
	 * session header and AUDIO lines in the audio media section. It emits VIDEO lines in the video
	 * section and also in the single MPEG-TS section.
	 */
	public static final int SDPLOCATION_STREAM		= 0;
	public static final int SDPLOCATION_AUDIO 		= 1;
	public static final int SDPLOCATION_VIDEO 		= 2;

	/**
	 * Set by the first startPlayback call while still MODE_UNKNOWN (play passes MODE_PLAY, record
	 * passes MODE_PUBLISH), or directly through setMode. isModePublish chooses between the publish
	 * and play paths in createStream, startPlayback and idle.
	 */
	public static final int MODE_UNKNOWN 			= 0;
	public static final int MODE_PLAY 				= 1;
	public static final int MODE_PUBLISH 			= 2;

	/**
	 * Sync method codes. avSyncNameToId maps configuration names to these values, and
	 * isAVSyncNonSR returns true for SYSTEMCLOCK and RTPTIMECODE only.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN 			= 0;
	public static final int AVSYNCMETHODS_SENDERREPORT 		= 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK 		= 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE 		= 3;

	//*******************************************************
	// SDP and RTSP related stream info.
	//*******************************************************
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";

	public static final String STREAMINFO_SESSIONNAME = "";

	public static final String STREAMINFO_SESSIONINFORMATION = "";

	public static final String STREAMINFO_SESSIONURI = "uri";

	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";

	public static final String STREAMINFO_SESSIONPHONENUMBER = "";

	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";

	public static final String STREAMINFO_SESSIONBANDWIDTH = "";

	public static final String STREAMINFO_SESSIONTIMING = "";

	public static final String STREAMINFO_SESSIONREPEATTIMES = "";

	public static final String STREAMINFO_SESSIONTIMEZONES = "";

	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	//*******************************************************
	// RTP tracks
	//*******************************************************
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Tracks added through addTrackInternal. getMetadataPacket describes these instead of the
	 * public tracks whenever at least one exists, while describe, play, pause and shutdown only
	 * use the public map. clearTracks and shutdown leave this map untouched.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps a caller-supplied name to a track ID for addTrackId and getTrackId. It is kept
	 * separately from the track maps, so removing a track does not remove its entry here.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Shared monitor for the tracks, stream, reader, playback flags and most settings;
	 * createStream passes it to the RTP player through setLock. Methods that call getAppInstance
	 * while holding it also take the vhost application write lock inside it, so the order in use
	 * is streamLock first, then the application lock.
	 */
	private Object streamLock = new Object();
	
	/**
	 * Exposed through isResyncAudioVideoOnSR; initProperties sets it from an RTP property.
	 */
	private boolean resyncAudioVideoOnSR = false;
	
	//*******************************************************
	// Stream info
	//*******************************************************
	private Map<String, String> streamInfo = new HashMap<String, String>();
	
	private Map<String, String> streamAttributes = new HashMap<String, String>();

	/**
	 * Track IDs for which checkSendMetadata has already pushed a metadata packet.
	 * resetSentMetadataFlag empties it, so the next packet on each track sends metadata again.
	 */
	private Set<String> sentMetadataTracks = new HashSet<String>();
	
	//*******************************************************
	// Stream type
	//*******************************************************
	private String streamType = null;
	
	//*******************************************************
	// Misc. info
	//*******************************************************
	private String host = null;
	private String outHost = null;
	/**
	 * appName and appInstanceName together select the application instance in getAppInstance,
	 * which returns null while either of them is null.
	 */
	private String appName = FileChunk.startsWith(-39 - -14, "");
	private String appInstanceName = Base64.regionMatches("", 43 * 13);
	private String streamName = FileChunk.startsWith(87 + 28, "");
	private String streamNameLogging = Base64.regionMatches("", 15 * 11);
	private String streamExt = FileChunk.startsWith(13 * 63, "");
	private String streamQueryStr = "";
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.regionMatches("", 58 - -41);
	private String rtspConnectionAddressType = FileChunk.startsWith(1 + 125, "");
	private String rtspOriginIpAddress = Base64.regionMatches("", 7 * 27);
	private String rtspOriginAddressType = Base64.regionMatches("", 960 / 165);
	private boolean rtspAlwaysUseSDPPorts = false;
	
	/**
	 * Starts at -1 and is only stored and returned here. describe takes the session ID for its
	 * origin line from the RTP session instead.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	/**
	 * Created lazily by getUDPTransport, then unbound and dropped in shutdown.
	 */
	private IUDPTransport udpTransport = null;
	
	/**
	 * Starts as sender-report sync. createStream replaces it with the application's setting, and
	 * startPlayback switches to system clock on the first start when at most one public track
	 * exists.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Replaced by the application's value in createStream.
	 */
	private int maxRTCPWaitTime = 10000;

	/**
	 * A value of -1 means not set; these MPEG-TS values are only stored and returned in this
	 * class.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	
	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	
	// Used to normalize timecodes to start at 0
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * Timecode of the first value passed to getNormalizedNTPTimecode, or -1 until then. Together
	 * with startTimeMillis, the object's creation time, it maps later timecodes onto wall-clock
	 * time.
	 */
	private long normalizedBaseTimecode = -1;
	
	// Lock and list of acquired repeater streams
	private List<String> repeaterLock = new ArrayList<String>();
	/**
	 * repeaterLock above serves only as the monitor for lockRepeaterStreams and
	 * unlockRepeaterStreams. repeaterStreamItems keeps what acquire returned, so unlock releases
	 * exactly those items.
	 */
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set at the start of the first lockRepeaterStreams call, before any check that can return
	 * early. Later calls therefore return at once, even when the first call acquired nothing.
	 */
	private boolean repeaterStreamsLocked = false;
	
	/**
	 * Makes initProperties apply configured values only once, even though getAppInstance calls it
	 * on every successful lookup.
	 */
	private boolean propertiesInitialized = false;
	/**
	 * Milliseconds, compared against the live stream's elapsed time in isPublishStreamReady. A
	 * value of 0 or less disables the timeout, so readiness then depends on packets alone.
	 */
	private int publishReadyTimeout = 10000;
	
	/**
	 * Optional class name. When set, sendMetadata instantiates this class by reflection on each
	 * send and uses it instead of getMetadataPacket.
	 */
	private String metadataProviderClassName = null;
	
	/**
	 * forceMPEGTSOut is the configured default. mpegtsOut is the value actually in effect, and
	 * each describe call recomputes it from its forceMpegtsOut argument or the RTP destination.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;

	/**
	 * Read from media-caster properties in lockRepeaterStreams. isPublishStreamReady requires a
	 * recent audio or video frame only for the flags that remain true.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	/**
	 * Extra SDP lines, each with a placement code; describe copies each line into the section that
	 * matches its code.
	 */
	private List<RTSPExtraLine> rtspSessionExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	
	/**
	 * Next RTSP interleaved channel number given out by getAutoAllocateInterleavePorts, which
	 * advances it by two on each call.
	 */
	private int nextInterleavedChannel = 0;
	
	/**
	 * initProperties sets live from the stream-type properties, but only when that key exists
	 * there. It selects a live IMediaStream over a file reader in describe, getRTPInfo,
	 * switchSetupToMPEGTS and isPublishStreamReady. readFromFile controls whether createStream
	 * opens a reader.
	 */
	private boolean live = false;
	private IMediaReader mediaReader = null;
	private boolean readFromFile = true;

	/**
	 * Milliseconds without a touch() call after which idle closes the RTSP connection; 0 or less
	 * disables the check. initProperties overwrites it with the application's value.
	 */
	private int rtspSessionTimeout = 90000;
	
	private boolean rtpIgnoreProfileLevelId = false;
	
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * touch increments touchCount. isTimeout compares it with lastTouchCount to tell whether any
	 * activity happened since its previous call, and lastTouchTime holds when that last change was
	 * seen. All three are guarded by timeoutLock, not streamLock, so touch never waits on stream
	 * work.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTouchTime = -1;
	
	/**
	 * Starts true. startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Set by startPlayback when an already started stream is played again without a seek; it is
	 * cleared only through setResetPlayStream.
	 */
	private boolean resetPlayStream = false;
	
	/**
	 * Becomes true at the end of the first startPlayback that gets past its stream check. It skips
	 * the one-time stream setup and separates a resume from a first play.
	 */
	private boolean streamStarted = false;
	
	/**
	 * Millisecond timecodes for on-demand play. vodStartTimeTC is where playback started and
	 * vodLastTimeTC is reset to it on each non-seek play. vodPlayLen is an end limit, set only
	 * when the requested range end matches the file duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When non-null, it overrides describe's connection address, ports and MPEG-TS choice. It also
	 * stops idle from pumping the player and skips the RTP-Info work in startPlayback.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = FileChunk.startsWith(124 - 37, "");
	
	/**
	 * Set in initProperties; only stored and returned in this class.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;

	/**
	 * Only records the context and ID. Tracks, the media stream and the settings are filled in
	 * later by addTrack or describe, createStream and getAppInstance.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}
	
	/**
	 * Lets other components serialize with this stream's state. Because Java monitors are
	 * reentrant, a holder of this lock may still call the synchronized methods here.
	 */
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Adds an RTP track.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			// The track is bound to this stream before it is stored. A track with an ID already
			// present replaces the earlier one, which is not shut down.
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	/**
	 * Removes an RTP track.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			// Returns null when no track had that ID; the removed track is not shut down here.
			track = tracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Adds an RTP internal track.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	/**
	 * Removes an RTP internal track.
	 */
	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Clears all RTP tracks
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			// Only the public track map is emptied; internal tracks and the sent-metadata set are
			// kept.
			tracks.clear();
		}
	}
	
    /**
     * Increments the media-in byte count of the stream.
     */
    public void incrementMediaInBytes(long bytesInDelta)
    {
    	synchronized(streamLock)
    	{
    		// Byte counts that arrive before createStream or after shutdown are dropped, because
    		// stream is null at those times.
    		if (stream != null)
    			stream.incrementMediaInBytes(bytesInDelta);
    	}
    }

	/**
	 * Gets an RTP track by a sloppy match of the track ID (suffix or
	 * case-insensitive match).
	 */
	public RTPTrack sloppyGetTrack(String name)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			String trackName = name;
			
			for(RTPTrack trackCur : tracks.values())
			{
				// The suffix match is tried first, then a case-insensitive full match, and the
				// loop stops at the first track that passes either. When several IDs qualify, for
				// example IDs 1 and 11 for a name ending in 11, HashMap iteration order decides
				// which track is returned.
				if (trackName.endsWith(trackCur.getTrackId()))
				{
					track = trackCur;
				}
				else if (trackName.equalsIgnoreCase(trackCur.getTrackId()))
				{
					track = trackCur;
				}
				if (track != null)
					break;
			}
		}
		return track;
	}

	/**
	 * Gets an RTP track.
	 */
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String name, String trackId)
	{
		synchronized(streamLock)
		{
			// A later call with the same name replaces the ID mapped earlier.
			trackIds.put(name, trackId);
		}
	}
	
	public String getTrackId(String name)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = trackIds.get(name);
		}
		return trackId;
	}

	/**
	 * Gets a list of all RTP track IDs
	 */
	public List<String> getTrackNames()
	{
		// Returns a snapshot copy, so callers may iterate it while tracks are added or removed.
		List<String> trackNames = new ArrayList<String>();
		synchronized(streamLock)
		{
			trackNames.addAll(this.tracks.keySet());
		}
		return trackNames;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}
	
	public IMediaStream getStream()
	{
		synchronized(streamLock)
		{
			return stream;
		}
	}
	
	/**
	 * Gets the RTP audio track.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			// Returns the first audio track in HashMap order; with several audio tracks, which one
			// comes back is not fixed. The video and stream-track lookups below follow the same
			// rule.
			for(RTPTrack trackCur : tracks.values())
			{
				if (trackCur.isAudio())
				{
					track = trackCur;
					break;
				}
			}
		}
		return track;
	}

	/**
	 * Gets the RTP video track.
	 */
	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack trackCur : tracks.values())
			{
				if (trackCur.isVideo())
				{
					track = trackCur;
					break;
				}
			}
		}
		return track;
	}

	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack trackCur : tracks.values())
			{
				if (trackCur.isStreamTrack())
				{
					track = trackCur;
					break;
				}
			}
		}
		return track;
	}
	
	public void addStreamInfo(String name, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(name, value);
		}
	}
	public String getStreamInfo(String name)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfo.get(name);
		}
		return value;
	}
	
	public void addStreamAttribute(String name, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(name, value);
		}
	}

	public IVHost getVHost()
	{
		// The session is read under streamLock, but its vhost is fetched outside the lock. Returns
		// null until setSession has been called.
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}
		if (session != null)
			return session.getVHost();
		return null;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean streamExists()
	{
		// An unsynchronized check that is true between createStream and shutdown.
		return stream != null;
	}

	public boolean isPublishStreamReady()
	{
		// Streams without a media-caster type, and on-demand streams, count as ready at once. Only
		// live media-caster streams wait for packets, and a missing application instance counts as
		// not ready.
		if (getMediaCasterType() == null)
			return true;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return false;
		
		boolean live = isLive();
		if (!live)
			return true;
		
		IMediaStream stream = null;
		
		Object reader = null;
		
		if (live)
		{
			// The live stream is looked up by name in the application rather than taken from this
			// object's stream field.
			stream = appInstance.getStreams().getStream(getStreamName());
			if (stream == null)
				return false;
		}
		else 
		{
			reader = mediaReader;
			if (reader == null)
				return false;
		}
		
		// Once the stream has existed longer than publishReadyTimeout it counts as ready even
		// without packets. With the default of 10000 ms, a stream that never gets one of its
		// tracks is accepted after ten seconds.
		if (publishReadyTimeout > 0)
		{
			// check for timeout
			if (stream.getElapsedTime().getTime() > publishReadyTimeout)
				return true;
		}
		
		if (!stream.isPublishStreamReady(waitForAudio, waitForVideo))
			return false;
		
        // Index 0 holds the newest audio frame and index 1 the newest video frame, as found by
        // scanning the stream's play queue.
        AMFPacket[] lastPackets = getLastPacketsByType(stream);
        AMFPacket audioPacket = lastPackets[0];
        AMFPacket videoPacket = lastPackets[1];
       
		if (waitForAudio && audioPacket == null)
			return false;
		if (waitForVideo && videoPacket == null)
			return false;
		
		return true;
	}
	
	@SuppressWarnings("rawtypes")
	public void lockRepeaterStreams(List<String> streamNames)
	{
		// Holds repeaterLock for the whole body, so a concurrent unlockRepeaterStreams waits until
		// acquisition and logging are done.
		synchronized(repeaterLock)
		{
			if (repeaterStreamsLocked)
				return;
			repeaterStreamsLocked = true;
		
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamMap repeaterStreams = appInstance.getMediaCasterStreams();
			
			MediaCasterItem repeaterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			WMSProperties repeaterProps = repeaterDef == null ? null : repeaterDef.getProperties();
			// The canonical-name flag defaults to false when the media-caster definition or its
			// properties are missing.
			boolean lockCanonical = repeaterProps != null && repeaterProps.getPropertyBoolean(FileChunk.startsWith(59 * 33, ""), false);
			
			if (repeaterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.startsWith(66 + 116, "")+mediaCasterType);
				return;
			}
	
			// Each wait flag starts from its current value, is read from the media-caster
			// definition, and is then overridden by the application's media-caster properties.
			waitForAudio = repeaterDef.getProperties().getPropertyBoolean(FileChunk.startsWith(-61 - 5, ""), waitForAudio);
			waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.regionMatches("", 215 / 36), waitForAudio);
			waitForVideo = repeaterDef.getProperties().getPropertyBoolean(FileChunk.startsWith(29 - -35, ""), waitForVideo);
			waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.startsWith(20 + 92, ""), waitForVideo);
			
			// All names are acquired under the map's write lock as one step relative to other
			// users of that lock. An exception stops the loop, and whatever was acquired so far
			// stays in repeaterStreamItems for unlock.
			WMSReadWriteLock repeaterReadWriteLock = repeaterStreams.getLock();
			repeaterReadWriteLock.writeLock().lock();
			try
			{
				for(String streamName : streamNames)
				{
					// With the canonical flag on, each name is mapped before acquiring and also
					// stored as this stream's name. When several names are passed, the last mapped
					// one remains as the stream name.
					if (lockCanonical)
					{
						streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
						setStreamName(streamName);
					}
					
					MediaCasterStreamItem repeaterStreamItem = repeaterStreams.acquire(streamName, repeaterDef);
					
					// A null result is skipped and not retried.
					if (repeaterStreamItem != null)
						repeaterStreamItems.add(repeaterStreamItem);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(86 + 121, "") + e.toString());
			}
			finally
			{
				repeaterReadWriteLock.writeLock().unlock();
			}
			
			// output the acquired streams
			for(String streamName : streamNames)
			{
				// Logs every requested name, including those that failed to acquire. Where names
				// were mapped, the log shows the original inputs, since only the loop variable was
				// reassigned.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.startsWith(827 / 177, "") + streamName);
			}
		}
	}
	
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterLock)
		{
			// Acts only after a lock call that acquired at least one item and only when the
			// application instance can still be found.
			if (!repeaterStreamsLocked)
				return;
			
			if (repeaterStreamItems.size() == 0)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
			
			List<String> streamNames = new ArrayList<String>();
			
			MediaCasterStreamMap repeaterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock readWriteLock = repeaterStreams.getLock();
			readWriteLock.writeLock().lock();
			try
			{
				// Releases each item under the map's write lock and collects its media-caster ID
				// for the log lines below. An exception stops the release of the remaining items.
				for(MediaCasterStreamItem repeaterStreamItem : repeaterStreamItems)
				{
					if (repeaterStreamItem == null)
						continue;
					
					repeaterStreamItem.release();

					streamNames.add(repeaterStreamItem.getMediaCasterId());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("", 7 + 62) + e.toString());
			}
			finally
			{
				readWriteLock.writeLock().unlock();
			}
			
			for(String streamName : streamNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.startsWith(-43 - 36, "") + streamName);
			}
		}
	}
	
	public String getMediaCasterType()
	{
		// Resolves the stream type (this stream's own setting, else the application default) and
		// looks up its definition. It then reads the media-caster type from that definition,
		// letting the application's stream properties override it. Returns null without an
		// application instance, a definition or such a property.
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return mediaCasterType;
		
		String streamType = getStreamType();
		if (streamType == null)
	        streamType = appInstance.getStreamType();
		
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem == null)
			return mediaCasterType;
		
		mediaCasterType = streamItem.getProperties().getPropertyStr(Base64.regionMatches("", 110 + 29), mediaCasterType);
		mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.regionMatches("", 1437 / 254), mediaCasterType);
		
		return mediaCasterType;
	}
	
    
	/**
	 * Picks a reader implementation by file extension from the vhost's reader list and initializes
	 * it against the application's storage path. The file is opened only when openFile is set.
	 * Errors are logged, and the reader created so far, possibly null or unopened, is returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openFile)
    {
    	IMediaReader mediaReader = null;
    	try
		{
	        mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);

	        if (mediaReader != null)
	        {
	        	String path = appInstance.getStreamStoragePath();
	        	
	        	mediaReader.init(appInstance, stream, streamExt, path, streamName);
	            
	        	if (openFile)
	        		mediaReader.open(path, streamName);
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(-61 - -55, "") + e.toString());
		}
        return mediaReader;
    }    
    

	/**
	 * Creates and binds the clientless media stream once. Returns false if a stream already
	 * exists, the application is missing or the stream map gives none. On success the media stream
	 * points back to this object, the RTP player shares streamLock, and for on-demand content a
	 * reader is already open.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		try
		{
			synchronized(streamLock)
			{
				if (stream != null)
					return false;
				
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance == null)
					return false;

				// The sync method and RTCP wait time are reset from the application on each
				// successful creation, replacing the field defaults.
				setAVSyncMethod(appInstance.getRTPAVSyncMethod());
				setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
		        
	        	MediaStreamMap streams = appInstance.getStreams();
	        	int id = streams.getNextStreamIndex();
	        	
				String streamType = getStreamType();
		        if (streamType == null)
		        	streamType = appInstance.getStreamType();

		        // Only publish mode keeps the configured stream type; play and unknown modes use a
		        // fixed type. setMode must therefore precede this call for a publish stream to get
		        // its configured type.
		        if (!isModePublish())
		        {
		        	streamType = Base64.regionMatches("", 41 * 9);
		        }
		        
		        stream = streams.getStreamClientless(id, streamType);
		        if (stream == null)
		        	return false;
		        
		        stream.setRTPStream(this);

		        RTPPlayer rtpPlayer = getRTPPlayer();
		        if (rtpPlayer != null)
		        	rtpPlayer.setLock(streamLock);

		        appInstance.getModFunctions();
		        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 29 - 6), appInstance.getVHost().getName());
		        WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(255 / 55, ""), appInstance.getApplication().getName());
		        WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 671 / 107), appInstance.getName());
				WMSLoggerFactory.getLogger(null).info(null, stream, Base64.regionMatches("", 19 + 14), "", 200, Base64.regionMatches("", -59 - -17) + streamType + Base64.regionMatches("", 3 * 61) + id);
		        
		        // Live streams get no reader. On-demand streams open the file here, so describe
		        // and play can read from it.
		        if (readFromFile)
		        {
		        	if (!isLive())
		        	{
		        		// Set up reader so that it is ready when play is issued.
			        	mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
		        	}
		        }
		        
		        return true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 709 / 123) + e.toString());
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Releases the repeater streams first, outside streamLock, then tears down under streamLock in
	 * a fixed order: tracks, reader, media stream, UDP transport. Finally the fields are cleared
	 * so streamExists reports false. Each step has its own try block, so one failure does not skip
	 * the rest.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams();

		try
		{
			synchronized(streamLock)
			{
				// Works on local snapshots, so the loops still hold the objects while the fields
				// are nulled at the end. The prefix string puts all four of them into every error
				// line.
				List<RTPTrack> tracks = new ArrayList<RTPTrack>();
				tracks.addAll(this.tracks.values());

				IMediaReader mediaReader = this.mediaReader;

				IMediaStream stream = this.stream;

				IUDPTransport udpTransport = this.udpTransport;

				IApplicationInstance appInstance = getAppInstance();
				
				String finalizeMsgPrefix = FileChunk.startsWith(-56 - 19, "")+mediaReader+Base64.regionMatches("", 225 / 53)+stream+FileChunk.startsWith(-27 - -12, "")+udpTransport+FileChunk.startsWith(43 * 61, "")+appInstance+"";
				
				for(RTPTrack track : tracks)
				{
					try
					{
						track.shutdown(status);
					}
					catch(Exception e)
					{
				    	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 189 / 60) + finalizeMsgPrefix + FileChunk.startsWith(-42 - -1, "")+e.toString());
					}
				}
				
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch(Exception e)
					{
				    	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 57 - -23) + finalizeMsgPrefix + Base64.regionMatches("", 72 + 64)+e.toString());
					}
				}
				
				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
						    WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 428 / 66), appInstance.getVHost().getName());
						    WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(43 * 25, ""), appInstance.getApplication().getName());
						    WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 94 + 20), appInstance.getName());
						}
						
						if (stream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(43 - 34, ""), "", 200, stream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", -51 - 36), "", 200, stream.getName());
					}
					catch(Exception e)
					{
				    	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 25 * 27) + finalizeMsgPrefix + FileChunk.startsWith(13 * 31, "")+e.toString());
					}

					try
					{
						// A published stream is closed and then passed through publish and
						// stopPublishing; a played one is removed from the application's play list
						// by name. The stop or unpublish notification follows, and the play-stop
						// event is sent at most once because its flag is cleared first.
						stream.close();
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else if (appInstance != null)
							appInstance.removePlayStreamByName(stream);
						if (stream.isPlay())
						{
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
						{
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					}
					catch(Exception e)
					{
						// Logs the first stack frame of the cause (class, method, file, line) to
						// show where teardown failed.
						Throwable cause = e.getCause()!=null ? e.getCause() : e;
						String className = Base64.regionMatches("", 35 - 13);
						StackTraceElement[] stackTrace = cause.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0)
							className = stackTrace[0].getClassName()+""+stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";
				    	WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(84 - 8, "") + finalizeMsgPrefix + ""+className+Base64.regionMatches("", 1705 / 251)+e.toString());
					}
					
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					}
					catch(Exception e)
					{
				    	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 33 * 59) + finalizeMsgPrefix + Base64.regionMatches("", 17 - 7)+e.toString());
					}
				}

				try
				{
					// Unbinds every port the transport holds before the reference is dropped.
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 45 - -30) + finalizeMsgPrefix + FileChunk.startsWith(760 / 124, "")+e.toString());
				}
				
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				
				// Only public tracks are cleared; internalTracks and streamStarted keep their
				// values.
				this.tracks.clear();
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 57 - 13) + e.toString());
		}
	}

	/**
	 * Applies configuration once. The RTSP address settings come from the application and are then
	 * overridden by the application's RTP properties; the other RTP-property flags and the stream
	 * type's live flag follow. The unlocked check is a fast path, and the second check under
	 * streamLock keeps two threads from applying the settings twice.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		
		if (appInstance == null || propertiesInitialized)
			return;
		try
		{
			synchronized(streamLock)
			{
				if (propertiesInitialized)
					return;

				WMSProperties streamInfoProps = appInstance.getRTPProperties();

				setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
				setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
				setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
				setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
				setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
				
				// Override with the values from the RTP properties

				// Set RTSP connection properties
				setRTSPBindIpAddress(streamInfoProps.getPropertyStr(FileChunk.startsWith(-52 - -16, ""), getRTSPBindIpAddress()));
				setRTSPConnectionIpAddress(streamInfoProps.getPropertyStr(Base64.regionMatches("", 21 - -46), getRTSPConnectionIpAddress()));
				setRTSPConnectionAddressType(streamInfoProps.getPropertyStr(Base64.regionMatches("", -7 - -57), getRTSPConnectionAddressType()));
				setRTSPOriginIpAddress(streamInfoProps.getPropertyStr(FileChunk.startsWith(532 / 136, ""), getRTSPOriginIpAddress()));
				setRTSPOriginAddressType(streamInfoProps.getPropertyStr(FileChunk.startsWith(5 + 80, ""), getRTSPOriginAddressType()));
				
				publishReadyTimeout = streamInfoProps.getPropertyInt(Base64.regionMatches("", 1086 / 159), publishReadyTimeout);
				
				metadataProviderClassName = streamInfoProps.getPropertyStr(Base64.regionMatches("", 5 * 17), metadataProviderClassName);
				
				forceMPEGTSOut = streamInfoProps.getPropertyBoolean(FileChunk.startsWith(39 + 13, ""), forceMPEGTSOut);
				forceRTSPInterleaved = streamInfoProps.getPropertyBoolean(Base64.regionMatches("", 41 - 1), forceRTSPInterleaved);
				
				udpManagedDeliveryDelay = streamInfoProps.getPropertyInt(FileChunk.startsWith(213 / 32, ""), udpManagedDeliveryDelay);
				udpManagedDeliveryCount = streamInfoProps.getPropertyInt(FileChunk.startsWith(80 - 75, ""), udpManagedDeliveryCount);
				
				rtspSessionName = streamInfoProps.getPropertyStr(Base64.regionMatches("", 34 + 30), rtspSessionName);
				rtspSessionDescription = streamInfoProps.getPropertyStr(FileChunk.startsWith(21 - 8, ""), rtspSessionDescription);
				
				sendSDESEvents = streamInfoProps.getPropertyBoolean(FileChunk.startsWith(21 * 55, ""), sendSDESEvents);
				readFromFile = streamInfoProps.getPropertyBoolean(FileChunk.startsWith(51 * 13, ""), readFromFile);
				
				rtspAlwaysUseSDPPorts = streamInfoProps.getPropertyBoolean(Base64.regionMatches("", 340 / 74), rtspAlwaysUseSDPPorts);
				
				rtpIgnoreProfileLevelId = streamInfoProps.getPropertyBoolean(FileChunk.startsWith(27 * 13, ""), rtpIgnoreProfileLevelId);
				
				resyncAudioVideoOnSR = streamInfoProps.getPropertyBoolean(Base64.regionMatches("", 469 / 104), resyncAudioVideoOnSR);
				
				blockUDPOut = streamInfoProps.getPropertyBoolean(Base64.regionMatches("", -7 + 34), blockUDPOut);

				// These two values come straight from the application, with no RTP-property
				// override.
				setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
				setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());

				String streamType = getStreamType();
		        if (streamType == null)
		        	streamType = appInstance.getStreamType();

				// live changes only if the stream type defines the key; otherwise a value set
				// through setLive is kept.
				StreamItem streamTypeItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
				if (streamTypeItem != null)
				{
					WMSProperties streamTypeProps = streamTypeItem.getProperties();
					if (streamTypeProps.containsKey(Base64.regionMatches("", 27 - -53)))
						live = streamTypeProps.getPropertyBoolean(FileChunk.startsWith(29 * 5, ""), live);
				}

				// Set only after every value has been read. An exception leaves it false, so the
				// next getAppInstance call retries the whole method.
				propertiesInitialized = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(-19 - 34, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the application and instance by name under the vhost application write lock on
	 * every call, without caching. A missing application is logged as a warning and null is
	 * returned. A found instance triggers initProperties, which does nothing after its first
	 * complete run.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		
		IVHost vhost = getVHost();
		if (vhost == null || appName == null || appInstanceName == null)
			return null;
		
		WMSReadWriteLock applicationReadWriteLock = vhost.getApplicationLock();
		applicationReadWriteLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
			{
				WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.startsWith(50 - -50, "")+appName+Base64.regionMatches("", -68 + 91));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.regionMatches("", 482 / 85) + e.toString());
		}
		finally
		{
			applicationReadWriteLock.writeLock().unlock();
		}
		
		if (appInstance != null)
			initProperties(appInstance);
		
		return appInstance;
	}
	
	public boolean isPaused()
	{
		synchronized(streamLock)
		{
			return paused;
		}
	}
	
	/**
	 * Converts the reader's millisecond duration to seconds, so 90500 becomes 90.5. Returns -1
	 * without a reader or when the duration is 0 or less.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long durationTimecode = mediaReader.getDuration();
				if (durationTimecode > 0)
					duration = durationTimecode/1000.0;
			}
			
			return duration;
		}
	}
	
	public boolean isResetPlayStream()
	{
		synchronized(streamLock)
		{
			return resetPlayStream;
		}
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Requires stream to be set. Returns the internal RTP player only when the stream's player is
	 * a MediaStreamRTPPlay, otherwise null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		
		IMediaStreamPlay player = stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
		
		return rtpPlayer;
	}
	
	/**
	 * Result of getRTPInfo: the RTP-Info text and the sequence numbers of the packets it was built
	 * from, with -1 meaning none was found.
	 */
	class RTPInfo
	{
		String value = null;
		long videoSeq = -1;
		long audioSeq = -1;
	}
	
	/**
	 * Shared by play and record. lengthCheck and start are the requested range start and stop in
	 * seconds, and a negative lengthCheck means no range was given. The result's range starts as
	 * the raw arguments and is replaced only in the cases below. If createStream has not run, the
	 * result is returned unchanged.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int mode, double lengthCheck, double start)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(lengthCheck);
		result.setRangeStop(start);
		
		if (stream == null)
		{
			return result;
		}
		
		boolean record = false;
		boolean append = false;
		boolean seek = false;
		
		String streamNamePrefix = null;
		
		try
		{
    		String rtpInfo = null;
    		RTPInfo rtpInfoData = null;

			synchronized(streamLock)
			{
				// The first call fixes the mode; later play or record calls keep it.
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
				
				// seek is true for an on-demand request with no range, which then starts from the
				// position found by peeking below. A play on an already started stream that is not
				// such a seek sets resetPlayStream instead.
				seek = lengthCheck < 0 && !isLive();

				paused = false;
				
				if (streamStarted && !seek) 
					resetPlayStream = true;

				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				RTPSession rtpSession = getSession();
				
	        	// Without a range, the session's stored range is reported. With a range, it is
	        	// saved on the session for later range-less calls.
	        	if (lengthCheck < 0)
	        	{
	        		result.setRangeStart(rtpSession.getRTSPPlayRangeStart());
	        		result.setRangeStop(rtpSession.getRTSPPlayRangeStop());
	        	}
	        	else
	        	{
	        		rtpSession.setRTSPPlayRangeStart(lengthCheck);
	        		rtpSession.setRTSPPlayRangeStop(start);
	        	}

	        	append = stream.isAppend();

				// Reader positioning and RTP-Info are computed only in play mode and only without
				// a fixed RTP destination.
				if (this.mode == MODE_PLAY && rtpDestination == null)
				{
					// A non-seek on-demand play repositions the reader: no range, or a start of 0,
					// rewinds it, and a positive start seeks.
					if (!isLive() && !seek)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;

						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null)
						{
							if (lengthCheck >= 0.0)
							{
								// Seconds become milliseconds with rounding. A range of 10.0 to
								// 120.0 gives startTC 10000 and endTC 120000. If the file lasts
								// 120001 ms, the 1 ms gap is within the allowed 2, so vodPlayLen
								// becomes 120000.
								long startTC = Math.round(lengthCheck*1000.0);
								long endTC = Math.round(start*1000.0);
								// allow a small difference between the end timecode and the file duration
								if (endTC > 0 && Math.abs(mediaReader.getDuration()-endTC) <= 2)
									vodPlayLen = endTC;

								if (startTC > 0)
								{
				        			PlaylistSeekResult seekResult = mediaReader.seek(startTC, 3);
				        			// A failed seek falls back to playing from the beginning of
				        			// the file.
				        			if (seekResult == null)
				        			{
				        				vodStartTimeTC = 0;
				        				mediaReader.rewind();
				        			}
				        			else
				        			{
										long playStartTC = 0;
				        				// The selector is the constant 1, so only the first case
				        				// runs. It uses the video stream position when valid and
				        				// the combined position otherwise, and the matching
				        				// timecode becomes vodStartTimeTC.
				        				switch(1)
				        				{
				        					case 1:
				        					{
				        						boolean videoPosValid = (seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid());
				        						if (videoPosValid)
				        						{
				        							playStartTC = seekResult.getResultVideoTimecode();
				        							mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
				        						}
				        						else
				        						{
				        							playStartTC = seekResult.getResultTimecode();
				        							mediaReader.setStreamPosition(seekResult.getStreamPos());
				        						}
				        						break;
				        					}
				        					case 3:
				        					{
				        						playStartTC = seekResult.getResultTimecode();
				        						mediaReader.setStreamPosition(seekResult.getStreamPos());
				        						break;
				        					}
				        					case 4:
				        					{
				        						playStartTC = seekResult.getResultTimecode();
				        						mediaReader.setStreamPosition(seekResult.getStreamPos());
				        						break;
				        					}
				        					default:
				        						break;
				        				}
			        					
				        				vodStartTimeTC = playStartTC;
				        			}
								}
								else
				        		{
				        			vodStartTimeTC = 0;
				        			mediaReader.rewind();
				        		}
							}
							else
				        	{
				        		vodStartTimeTC = 0;
				        		mediaReader.rewind();
				        	}
				        }
				        // The last-sent marker restarts at the start position on every non-seek
				        // on-demand play.
				        vodLastTimeTC = vodStartTimeTC;
					}
					
			        // Sequence numbers default to 1 and come from the player when there is one, so
			        // RTP-Info continues the player's numbering.
			        int videoSeq = 1;
			        int audioSeq = 1;
			        RTPPlayer rtpPlayer = getRTPPlayer();
			        if (rtpPlayer != null)
			        {
				        videoSeq = rtpPlayer.getNextVideoSequence();
				        audioSeq = rtpPlayer.getNextAudioSequence();
			        }

					// The player is asked for on-demand packets with a second argument growing
					// from 1000 to 8000 over at most eight tries. The first audio (type 8) or
					// video (type 9) packet's absolute timecode becomes the reported range start,
					// the RTP-Info base and the throttling restart point. If none is found, the
					// range stays as set above and RTP-Info stays null.
					if (seek)
					{
						// Peek ahead for the first audio or video packet to find the play start
				  		List<AMFPacket> peekPackets = null;
						long resultTC = -1;
						
				  		for(int i = 0; i < 8; i++)
				  		{
				  			peekPackets = rtpPlayer.peekVODPackets(this, 1000+(1000*i));
				  			
					  		for(AMFPacket peekPacket : peekPackets)
					  		{
					  			int packetType = peekPacket.getType();
					  			if (packetType == 8 || packetType == 9)
					  			{
					  				resultTC = peekPacket.getAbsTimecode();
					  				break;
					  			}
					  		}
				  			
			  				if (resultTC >= 0)
			  					break;
				  		}
				  		
						if (resultTC >= 0)
						{
							result.setRangeStart(resultTC/1000.0);
							rtpInfo = formatRTPInfo(resultTC, videoSeq, audioSeq);
							rtpPlayer.resetVODThrottling(resultTC);
						}
					}
					else
					{
				        // The non-seek path builds RTP-Info from the first packets at the
				        // requested start through getRTPInfo and keeps their sequence numbers for
				        // the player below.
				        rtpInfoData = getRTPInfo(lengthCheck, videoSeq, audioSeq);
			    		if (rtpInfoData != null)
							rtpInfo = rtpInfoData.value;
					}
					
					result.setRTPInfo(rtpInfo);
				}
				
				// Locks the media stream object itself, inside streamLock, for the first-start
				// setup and the notifications.
				synchronized(stream)
				{
					if (!streamStarted)
					{
						// Publish sets the name, extension and query string on the stream, tells
						// the stream map, then starts publishing. record is the local set to false
						// above and append is the stream's current flag.
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							// Play names the stream and restarts its player: reset, interrupt any
							// running play, then start.
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, streamNamePrefix, streamExt, streamQueryStr, 0.0, -1, 1);							
							stream.setIsPlaying(true);
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
					
		            WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(113 - 91, ""), appInstance.getVHost().getName());
		            WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(989 / 147, ""), appInstance.getApplication().getName());
		            WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(61 + 118, ""), appInstance.getName());
					
					if (isModePublish())
					{
				        getSession().updateLoggingValues();
				        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 51 * 33), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(-42 - 20, ""), "", 200, streamName);
						getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName, record, append);
					}
					else 
					{
						// resume means an on-demand stream played again after its first start.
						// Listeners get it as a seek to vodStartTimeTC instead of a new play.
						boolean resume = streamStarted && !isLive();
				        getSession().updateLoggingValues();
			        	if (seek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(989 / 170, ""), "", 200, streamName);
					    else if (resume)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(22 - 52, ""), "", 200, streamName);
					    else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(889 / 147, ""), "", 200, streamName);
						getSession().clearLoggingValues();
	
						stream.setSendPlayStopLogEvent(true);
						// The RTP session is registered with the application for play only on the
						// first start.
						if (rtpSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);
						
						if (resume)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0.0, -1, 1);
					}
				}
				
				// The player gets the sequence numbers RTP-Info was built from; values of -1 are
				// not passed on.
				IMediaStream stream = getStream();
				if (rtpInfoData != null && stream != null)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && player instanceof MediaStreamRTPPlay)
					{
						if (rtpInfoData.audioSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetAudioPacketSeq(rtpInfoData.audioSeq);
						if (rtpInfoData.videoSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetVideoPacketSeq(rtpInfoData.videoSeq);
					}
				}

				if (tracks.size() <= 1 && !streamStarted)
				{
					// Default to using system clock for av sync when only 1 track exists
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}
				
				// Set on every call that gets this far, so all later calls take the resume or
				// reset paths.
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 529 / 91) + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Starts the RTPStream in publish mode.
	 * 
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		// -1 for both range values means no range; see startPlayback. The play overloads follow
		// the same convention.
		return record(status, -1, -1);
	}
	
	/**
	 * Starts the RTPStream in publish mode.
	 * 
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status, double duration, double startPos)
	{
		return startPlayback(status, MODE_PUBLISH, duration, startPos);
	}

	/**
	 * Starts the RTPStream in play mode.
	 * 
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1, -1);
	}
	
	/**
	 * Starts the RTPStream in play mode.
	 * 
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status, double duration, double startPos)
	{
		return startPlayback(status, MODE_PLAY, duration, startPos);
	}

	/**
	 * Attaches all RTPTracks to an RTMP client.
	 * 
	 */
	public void attachToWMSSession(RtmpSessionInfo wmsSesionInfo)
	{
		// Attaches each public track under streamLock; internal tracks are not attached.
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(wmsSesionInfo);
			}
		}
	}
	
	/**
	 * Detaches all RTPTracks from an RTMP client.
	 * 
	 */
	public void detachFromWMSSession(RtmpSessionInfo wmsSesionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(wmsSesionInfo);
			}
		}
	}

	/**
	 * Marks the stream paused, logs it and pauses each public track. The loop stops at the first
	 * track that leaves status not good, so later tracks are not paused.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 10 + 16), "", 200, streamName);
				}
				
				for(RTPTrack track : tracks.values())
				{
					track.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(-36 - -27, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same early stop as pause but iterates the tracks without taking streamLock.
	 */
	public void announce(RTPRequestStatus status)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return this.resyncAudioVideoOnSR;
	}
	
	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds the metadata packet from the track info, the stream info and the stream attributes.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metadata = null;
		
		try
		{
			AMFDataMixedArray metaDataObj = new AMFDataMixedArray();
	
			IMediaStream stream = getStream();
			// Codec IDs default to AAC and H.264 and are replaced by the stream's published codec
			// IDs once a stream exists. They decide how the codec config is parsed below.
			int audioCodec = FLVUtils.CODEC_AUDIO_AAC;
			int videoCodec = FLVUtils.CODEC_VIDEO_H264;
			if (stream != null)
			{
				audioCodec = stream.getPublishAudioCodecId();
				videoCodec = stream.getPublishVideoCodecId();
			}
		
			AMFDataObj trackObj = null;
	
			AMFDataArray trackArray = new AMFDataArray();
	
			// Describes the internal tracks when any exist, otherwise the public ones; the
			// iteration is not under streamLock.
			Iterator<RTPTrack> it = internalTracks.size() > 0 ? internalTracks.values().iterator() : tracks.values().iterator();
			while(it.hasNext())
			{
				RTPTrack track = it.next();
				trackObj = new AMFDataObj();
				// Each track gets its own object in the track array, holding its timescale and a
				// one-element sample description with the sample type.
				trackObj.put(Base64.regionMatches("", -58 - 33), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.regionMatches("", 890 / 204), new AMFDataItem(Base64.regionMatches("", 57 * 17)));
				AMFDataArray sampleDescArray = new AMFDataArray();
				AMFDataObj sampleDescObj = new AMFDataObj();
				sampleDescObj.put(Base64.regionMatches("", 7 * 33), new AMFDataItem(track.getSampleType()));
				sampleDescArray.add(sampleDescObj);
				trackObj.put(Base64.regionMatches("", 913 / 131), sampleDescArray);
	
				int bitrate = track.getBitrate();
				
				byte[] configData = track.getCodecConfig();
	
				if (track.isAudio())
				{
					trackObj.put(Base64.regionMatches("", 35 * 45), "");
					int audioChannels = track.getChannelCount();
					int sampleRate = track.getTimescale();
					// When codec config bytes exist, their hex form is added. For AAC the decoded
					// config also replaces the channel count and sample rate read from the track.
					if (configData != null)
					{
						trackObj.put(Base64.regionMatches("", -35 - 6), BufferUtils.encodeHexString(configData));
						
						if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configData, 0);
							if (aacFrame != null)
							{
								trackObj.put(FileChunk.startsWith(17 * 5, ""), aacFrame.toString());
								audioChannels = aacFrame.getChannels();
								sampleRate = aacFrame.getSampleRate();
							}
						}
					}
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodec);
					metaDataObj.put(FileChunk.startsWith(51 * 45, ""), new AMFDataItem(audioChannels));
					metaDataObj.put(Base64.regionMatches("", 45 - 21), new AMFDataItem(sampleRate));
					metaDataObj.put(Base64.regionMatches("", 13 * 31), new AMFDataItem(audioCodecStr));
					
					// Bitrate is divided by 1024, so 131072 becomes 128; bitrates of 0 or less are
					// left out.
					if (bitrate > 0)
						metaDataObj.put(FileChunk.startsWith(49 * 41, ""), new AMFDataItem(bitrate/1024));
				}
				if (track.isVideo())
				{
					trackObj.put(Base64.regionMatches("", 53 + 102), "");
	
					// setup from track
					int width = track.getDisplayWidth();
					int height = track.getDisplayHeight();
					int displayWidth = track.getFrameWidth();
					int displayHeight = track.getFrameHeight();
					int outputWidth = track.getDisplayWidth();
					int outputHeight = track.getDisplayHeight();
					double fps = 0.0;
					
					// For video, the config is split as an AVCC record to add the profile-level
					// and parameter-set strings. It is also parsed with the published codec ID for
					// a description and frame rate.
					if (configData != null)
					{
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(configData, 0, configData.length);
						if (configParts != null)
						{
							String profileLevelId = configParts.getProfileLevelIdStr();
							String spropParamSets = configParts.getSpropParameterSetsStr();
		
							trackObj.put(Base64.regionMatches("", 48 + 25), profileLevelId);
							trackObj.put(FileChunk.startsWith(34 - -8, ""), spropParamSets);
						}
		
						ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodec, configData);
						if (videoInfo != null)
						{
							trackObj.put(Base64.regionMatches("", 72 + 7), videoInfo.toString());
							
							// Dimensions from the parsed config are used only when the track gives
							// neither a positive width nor a positive height.
							if (width <= 0 && height <= 0)
							{
								width = videoInfo.getDisplayWidth();
								height = videoInfo.getDisplayHeight();
								displayWidth = videoInfo.getFrameWidth();
								displayHeight = videoInfo.getFrameHeight();
								outputWidth = videoInfo.getDisplayWidth();
								outputHeight = videoInfo.getDisplayHeight();
							}

							fps = videoInfo.getFrameRate();
						}
					}
	
					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodec);
					metaDataObj.put(Base64.regionMatches("", 51 * 39), new AMFDataItem(videoCodecStr));
					
					// Size entries appear only when both width and height are positive; frame rate
					// appears only when positive.
					if (width > 0 && height > 0)
					{
						metaDataObj.put(FileChunk.startsWith(5 * 11, ""), new AMFDataItem(width));
						metaDataObj.put(Base64.regionMatches("", 33 * 63), new AMFDataItem(height));
						metaDataObj.put(Base64.regionMatches("", 94 + 53), new AMFDataItem(displayWidth));
						metaDataObj.put(Base64.regionMatches("", 72 + 108), new AMFDataItem(displayHeight));
						metaDataObj.put(Base64.regionMatches("", 1029 / 204), new AMFDataItem(outputWidth));
						metaDataObj.put(Base64.regionMatches("", 53 * 37), new AMFDataItem(outputHeight));
					}
					if (fps > 0.0)
						metaDataObj.put(Base64.regionMatches("", -57 - 59), new AMFDataItem(fps));

					if (bitrate > 0)
						metaDataObj.put(FileChunk.startsWith(29 + 27, ""), new AMFDataItem(bitrate/1024));
				}
				trackArray.add(trackObj);
			}
			// Stream info and stream attributes go in as string items, skipping null values, with
			// the attributes nested inside the stream-info object.
			metaDataObj.put(Base64.regionMatches("", 35 * 29), trackArray);
	
			AMFDataObj streamInfoObj = new AMFDataObj();
			Iterator<String> it2;
			String val, name;
			it2 = streamInfo.keySet().iterator();
			while(it2.hasNext())
			{
				name = it2.next();
				val = streamInfo.get(name);
				if (val == null)
					continue;
				streamInfoObj.put(name, new AMFDataItem(val));
			}
			
			AMFDataObj streamAttribObj = new AMFDataObj();
			it2 = streamAttributes.keySet().iterator();
			while(it2.hasNext())
			{
				name = it2.next();
				val = streamAttributes.get(name);
				if (val == null)
					continue;
				streamAttribObj.put(name, new AMFDataItem(val));
			}
			streamInfoObj.put(FileChunk.startsWith(32 + 118, ""), streamAttribObj);
			metaDataObj.put(Base64.regionMatches("", 12 + 108), streamInfoObj);
	
			// The packet is an AMF list of a name item followed by the mixed array, serialized to
			// bytes. Any exception makes the method return null.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(Base64.regionMatches("", 1177 / 223)));
			list.add(metaDataObj);
			metadata = list.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(1008 / 247, "") + e.toString());
			e.printStackTrace();
		}
		
		return metadata;
	}
	
	/**
	 * Instantiates the configured class through its no-argument constructor on every call. Returns
	 * null when no class is set, the application is missing, or loading or casting fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null && metadataProviderClassName != null)
		{
			try
			{
				Class<?> tempClass = Class.forName(metadataProviderClassName);
				if (tempClass != null)
				{
					metadataProvider = (IRTPMetadataProvider)tempClass.newInstance();
					
					if (metadataProvider == null)
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.regionMatches("", 636 / 170) + metadataProviderClassName);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.regionMatches("", 60 - 42) + metadataProviderClassName);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.startsWith(412 / 66, "") + e.toString());
			}
		}
		
		return metadataProvider;
	}
	
	/**
	 * Writes the packet into the media stream as a data packet of type 18 at dataTC, using a
	 * provider when one is configured. A null buffer sends nothing.
	 */
	private final void sendMetadata(long dataTC)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			byte[] metadataBuf = null;
			if (metadataProvider != null)
				metadataBuf = metadataProvider.getMetadataPacket(this);
			else
			 	metadataBuf = getMetadataPacket();
			
			if (metadataBuf != null)
			{
				stream.setDataType(18);
				stream.setDataTC(dataTC, true);
				stream.setDataSize(metadataBuf.length);
				stream.startDataPacket();
				stream.addDataData(metadataBuf, 0, metadataBuf.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", -14 - -18) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTracks.clear();
		}
	}
	
	/**
	 * Sends at most once per track ID until resetSentMetadataFlag is called. The ID is recorded
	 * under streamLock right after the send, even when sendMetadata only logged a failure, so two
	 * threads cannot both send for the same track.
	 */
	public void checkSendMetadata(long dataTC, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTracks.contains(track.getTrackId()))
			{
				sendMetadata(dataTC);
				sentMetadataTracks.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Lets each public track derive its codec config from its track info; this loop does not take
	 * streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : tracks.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}
	
	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}
	
	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	
	
	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}
	
	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		// Created once and cached, so isMulticast only matters on the first call. Sources are
		// tried in order: a class named in the stream properties, the server's port-sharing
		// manager, then the built-in multicast or unicast transport.
		if (udpTransport == null)
		{
			// Check for a transport provider class in the stream properties
			String udpProviderClassName = null;
			IMediaStream stream = getStream();
			if (stream != null)
				udpProviderClassName = stream.getProperties().getPropertyStr(isMulticast ? FileChunk.startsWith(1126 / 180, "") : FileChunk.startsWith(46 - -59, ""), udpProviderClassName);

			if (udpProviderClassName != null)
			{
				try
				{
					Class<?> tempClass = Class.forName(udpProviderClassName);
					// A class that cannot be loaded or cast is logged, and the code falls through
					// to the next source.
					if (tempClass != null)
						udpTransport = (IUDPTransport)tempClass.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.startsWith(1007 / 164, "") + udpProviderClassName + Base64.regionMatches("", 1033 / 179) + e.toString());
				}
				
				if (udpTransport == null)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.regionMatches("", 69 - 60) + udpProviderClassName);
				}
			}
			
			// If not set in the stream properties, check the manager
			if (udpTransport == null)
			{
				UDPPortSharingManager udpManager = Server.getInstance().getUDPPortSharingManager();
				if (udpManager != null)
					udpTransport = udpManager.getTransport(isMulticast);
			}
			
			// If not set by the manager either, use the default transport
			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		
		return udpTransport;
	}
	
	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}
	
	public void setAVSyncMethod(int av_sync_method)
	{
		avSyncMethod = av_sync_method;
	}
	
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	public Map<String, String> getStreamInfo()
	{
		// Returns a copy taken under streamLock; changes to it do not reach this stream.
		// getStreamAttributes below works the same way.
		Map<String, String> siCopy = new HashMap<String, String>();
		synchronized(streamLock)
		{
			siCopy.putAll(this.streamInfo);
		}
		return siCopy;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> ssCopy = new HashMap<String, String>();
		synchronized(streamLock)
		{
			ssCopy.putAll(this.streamAttributes);
		}
		return ssCopy;
	}

	public static int avSyncNameToId(String name)
	{
		// Lower-cases the name and checks three prefixes in order, returning the first match's
		// code, or AVSYNCMETHODS_UNKNOWN when none fits.
		int result = AVSYNCMETHODS_UNKNOWN;
		if (name.toLowerCase().startsWith(Base64.regionMatches("", -38 - 24)))
			result = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(Base64.regionMatches("", -65 - -13)))
			result = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.regionMatches("", 1026 / 251)))
			result = AVSYNCMETHODS_RTPTIMECODE;
		return result;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtsppull)
	{
		this.rtspPull = rtsppull;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}
	
	public String getOutHost()
	{
		return outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Called repeatedly with the RTSP connection and an optional response. It first checks the
	 * inactivity timeout, but only with a connection and a positive timeout, and closes the
	 * connection and any tunneling POST sessions on expiry. Otherwise, for a playing non-publish
	 * stream with no fixed destination, the player writes pending media to the response's output
	 * stream. stage records how far the method got, for the error log.
	 */
	public void idle(IoSession session, RtmpResponseMessage response)
	{
		String stageStr = FileChunk.startsWith(76 + 54, "");
		int stage = 0;
		try
		{
			synchronized(streamLock)
			{
				boolean timedOut = false;
				if (session != null)
				{
					stage = 1;
					int timeout = getRTSPSessionTimeout();
					if (timeout > 0)
					{
						// The timeout is rechecked on every idle call. Expiry is logged with the
						// session ID, application context and stream name gathered into stageStr.
						timedOut = isTimeout(System.currentTimeMillis(), timeout);
						stage = 2;
						if (timedOut)
						{
							RTPSession rtpSession = getSession();
							if (rtpSession != null)
								stageStr = rtpSession.getSessionId()+"";
		                    IApplicationInstance appInstance = getAppInstance();
		                    if (appInstance != null)
		                    	stageStr = stageStr+appInstance.getContextStr()+"";
		                    IMediaStream mediaStream = getStream();
		                    if (mediaStream != null)
		                    	stageStr = stageStr+mediaStream.getName();
							stage = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.startsWith(47 * 9, "")+stageStr+FileChunk.startsWith(-18 - -52, "")+timeout);
						
							// Closing is wrapped in its own try block, so a failure here still
							// lets the tunneling cleanup below run.
							try
							{
								// Close the RTSP connection
								session.close();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.startsWith(1 - -55, "")+stageStr+Base64.regionMatches("", 5 * 27)+e.toString());
							}

							stage = 4;
							// Check for and close all active RTSP tunneling POST sessions
							if (rtpSession != null)
							{
								String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								if (rtspTunnelingSessionId != null && vhost != null)
								{
									RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
									if (rtspTunnelingSession != null)
									{
										try
										{
											rtspTunnelingSession.closeAllPOSTSessions();
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.startsWith(21 * 29, "")+stageStr+FileChunk.startsWith(-16 - -49, "")+e.toString());
										}
									}
								}
							}
							stage = 5;
						}
					}
				}

				if (!timedOut)
				{
					stage = 6;
					if (!isModePublish())
					{
						stage = 7;
						IMediaStream mediaStream = getStream();
						if (mediaStream != null)
						{
							stage = 8;
							if (mediaStream.isPlaying())
							{
								stage = 9;
								IMediaStreamPlay mediaStreamPlay = mediaStream.getPlayer();
								if (mediaStreamPlay != null)
								{
									stage = 10;
									if (rtpDestination == null)
									{
										// A fresh 8-slot array is passed on each call, and its
										// contents are not kept afterwards.
										long[] playOptimizeInfo = new long[8];
										mediaStreamPlay.play(response == null ? null : response.getOutputStream(), null, null, null, playOptimizeInfo);
										stage = 11;
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.regionMatches("", 417 / 69)+stageStr+""+stage+FileChunk.startsWith(743 / 242, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Scans the stream's play queue from newest to oldest and returns audio, video, audio config
	 * and video config, in that order; all four are null for an empty queue. For H.264 video or
	 * AAC audio, only packets whose second byte is 1 count as frames. Other codecs take any packet
	 * of 2 bytes or more. Configs come from the stream at the chosen frame's timecode, and the
	 * scan stops once both frames are found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
        AMFPacket[] packets = new AMFPacket[4];
        int audioCodec = stream.getPublishAudioCodecId();
        int videoCodec = stream.getPublishVideoCodecId();
        AMFPacket peekAudioPacket = null;
        AMFPacket peekVideoPacket = null;
        AMFPacket peekAudioConfigPacket = null;
        AMFPacket peekVideoConfigPacket = null;
    	List<AMFPacket> queuePackets = stream.getPlayPackets();
    	if (queuePackets == null || queuePackets.size() <= 0)
    		return packets;
        AMFPacket queuePacket = null;
        for(int idx = queuePackets.size()-1; idx >= 0; idx--)
        {
        	queuePacket = queuePackets.get(idx);
        	switch(queuePacket.getType())
        	{
        		case 9:
        		{
        			if (peekVideoPacket != null || queuePacket.getSize() < 2)
        				break;
        			int videoFirstByte = queuePacket.getSecondByte();
        			if (videoCodec != FLVUtils.CODEC_VIDEO_H264 || (videoFirstByte == 1))
        			{
        				peekVideoPacket = queuePacket;
						peekVideoConfigPacket = stream.getVideoCodecConfigPacket(queuePacket.getAbsTimecode());
        			}
					break;
        		}
        		case 8:
        		{
        			if (peekAudioPacket != null || queuePacket.getSize() < 2)
        				break;
        			int audioFirstByte = queuePacket.getSecondByte();
        			if (audioCodec != FLVUtils.CODEC_AUDIO_AAC || (audioFirstByte == 1))
        			{
        				peekAudioPacket = queuePacket;
						peekAudioConfigPacket = stream.getAudioCodecConfigPacket(queuePacket.getAbsTimecode());
        			}
					break;
        		}
        		default:
        	}
        	if (peekAudioPacket != null && peekVideoPacket != null)
        		break;
        }
        
        packets[0] = peekAudioPacket;
        packets[1] = peekVideoPacket;
        packets[2] = peekAudioConfigPacket;
        packets[3] = peekVideoConfigPacket;
        
 		return packets;
	}


	/**
	 * Reads forward from the requested start (maxPlayLength in seconds, with a negative value
	 * meaning 0) in windows that end 1000 ms later on each pass, up to 12000 ms past the start.
	 * From 0 the windows end at 1000, 2000 and so on up to 12000, so there are at most 12 passes.
	 * The reader position is bookmarked first and restored at the end, so peeking does not move
	 * playback.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double maxPlayLength)
	{
        AMFPacket[] packets = new AMFPacket[4];
        AMFPacket peekAudioPacket = null;
        AMFPacket peekVideoPacket = null;
        AMFPacket peekAudioConfigPacket = null;
        AMFPacket peekVideoConfigPacket = null;
       
        PlaylistCursor peekCursor = new PlaylistCursor();
        long[] peekPlayOptimizeInfo = new long[8];
        PlaylistWriteControl writeControl = peekCursor.getWriteControl();
        PlaylistReaderWriteResults writeResults = peekCursor.getWriteResults();
        
        List<AMFPacket> queuePackets = new ArrayList<AMFPacket>();
        long startTC = maxPlayLength < 0 ? 0 : Math.round(maxPlayLength*1000.0);
        long firstDuration = 1000;
        long duration = 1000;
        long maxEndTC = startTC+(12*1000);
        IMediaReaderStreamPosition mediaBookmark = mediaReader.getStreamPosition();
        
        long endTC = startTC+firstDuration;
        do
        {
	        queuePackets.clear();
	        writeControl.setMaxTC(endTC);
	        // The list is cleared before each pass, so only packets from this pass are examined.
	        mediaReader.writePackets(queuePackets, peekCursor, writeControl, writeResults, peekPlayOptimizeInfo, null);

	        AMFPacket queuePacket = null;
	        for(int idx = 0; idx < queuePackets.size(); idx++)
	        {
	        	queuePacket = queuePackets.get(idx);
	        	switch(queuePacket.getType())
	        	{
	        		case 9:
	        		{
	        			if (peekVideoPacket != null)
	        				break;
	        			
	        			if (queuePacket.getSize() < 2)
	        				break;
	        			
	        			int videoFirstByte = queuePacket.getSecondByte();
						int videoCodec = FLVUtils.getVideoCodec(queuePacket);
	        			// The codec is read from each packet here, not from the stream. For H.264
	        			// or AAC a second byte of 0 marks a config packet and 1 a frame. Configs
	        			// are taken only while no frame of that kind has been found, so a later
	        			// config replaces an earlier one until then.
	        			if (videoCodec != FLVUtils.CODEC_VIDEO_H264 || (videoFirstByte == 1))
	        			{
	        				peekVideoPacket = queuePacket;
	        			}
	        			else if (videoFirstByte == 0)
	        			{
	        				peekVideoConfigPacket = queuePacket;
	        			}
						break;
	        		}
	        		case 8:
	        		{
	        			if (peekAudioPacket != null)
	        				break;
	        			if (queuePacket.getSize() < 2)
	        				break;
	        			
	        			int audioFirstByte = queuePacket.getSecondByte();
						int audioCodec = FLVUtils.getAudioCodec(queuePacket);
	        			if (audioCodec != FLVUtils.CODEC_AUDIO_AAC || (audioFirstByte == 1))
	        			{
	        				peekAudioPacket = queuePacket;
	        			}
	        			else if (audioFirstByte == 0)
	        			{
	        				peekAudioConfigPacket = queuePacket;
	        			}
						break;
	        		}
	        		default:
	        	}
	        	if (peekVideoPacket != null && peekAudioPacket != null)
	        		break;
	        }
	        if (peekVideoPacket != null && peekAudioPacket != null)
	        	break;
	        
	        endTC = endTC+duration;
	        
        } while (endTC <= maxEndTC);

        mediaReader.setStreamPosition(mediaBookmark);

        packets[0] = peekAudioPacket;
        packets[1] = peekVideoPacket;
        packets[2] = peekAudioConfigPacket;
        packets[3] = peekVideoConfigPacket;
        
 		return packets;
	}
	
	/**
	 * Provides the DESCRIBE response.
	 * 
	 * @return The content of the response.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus status)
	{
		// Passing 0 leaves the MPEG-TS choice to the configured default unless an RTP destination
		// decides it.
		return describe(rtpSession, 0, status);
	}

	/**
	 * Replaces variables in the configured session name with the vhost name, vhost home path,
	 * application name, instance name and stream name. Without a configured name, the stream name
	 * is used as is.
	 */
	private final String expandRTSPSessionName(IApplicationInstance appInstance)
	{
		String rtspSessionNameTmp = rtspSessionName;
		if (rtspSessionNameTmp != null)
		{
			Map<String, String> elems = new HashMap<String, String>();
			elems.put(Base64.regionMatches("", 19 * 57), appInstance.getVHost().getName());
			elems.put(FileChunk.startsWith(13 * 17, ""), appInstance.getVHost().getHomePath());
			elems.put(FileChunk.startsWith(30 + 26, ""), appInstance.getApplication().getName());
			elems.put(FileChunk.startsWith(710 / 115, ""), appInstance.getName());
			elems.put(FileChunk.startsWith(59 * 53, ""), getStreamName());
			rtspSessionNameTmp = SystemUtils.expandEnvironmentVariables(rtspSessionNameTmp, elems);
		}
		if (rtspSessionNameTmp == null)
			rtspSessionNameTmp = getStreamName();
		return rtspSessionNameTmp;
	}
	
	/**
	 * Applies the same substitution to the description, but null stays null so describe can leave
	 * that line out.
	 */
	private final String expandRTSPSessionDescription(IApplicationInstance appInstance)
	{
		String rtspSessionDescriptionTmp = rtspSessionDescription;
		if (rtspSessionDescriptionTmp != null)
		{
			Map<String, String> elems = new HashMap<String, String>();
			elems.put(FileChunk.startsWith(461 / 97, ""), appInstance.getVHost().getName());
			elems.put(FileChunk.startsWith(-43 - 10, ""), appInstance.getVHost().getHomePath());
			elems.put(FileChunk.startsWith(1185 / 217, ""), appInstance.getApplication().getName());
			elems.put(FileChunk.startsWith(51 * 31, ""), appInstance.getName());
			elems.put(Base64.regionMatches("", 571 / 82), getStreamName());
			rtspSessionDescriptionTmp = SystemUtils.expandEnvironmentVariables(rtspSessionDescriptionTmp, elems);
		}
		return rtspSessionDescriptionTmp;
	}
	
	/**
	 * Acts only when mpegtsOut is already set. It replaces all public tracks with one stream track
	 * of type 0, driven by packetizer 0, primed with the newest audio and video packets and
	 * configs, and timed with the timescale the packetizer reports. It returns early, with the
	 * tracks already cleared, when the live stream or reader is missing.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
		int timescale = -1;
		
		if (mpegtsOut)
		{
			clearTracks();
	
			boolean live = isLive();
	
			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			if (live)
			{
				mediaStream = appInstance.getStreams().getStream(getStreamName());
				if (mediaStream == null)
					return;
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return;
			}
			
	        // Find the most recent packets to extract the audio and video
	        // codec configs from.
	        AMFPacket[] lastPackets = live ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, -1.0);
	        AMFPacket audioPacket = lastPackets[0];
	        AMFPacket videoPacket = lastPackets[1];
	        AMFPacket audioConfigPacket = lastPackets[2];
	        AMFPacket videoConfigPacket = lastPackets[3];
	
			int pktzrId = 0;
			
			RTPPacketizerItem rtpPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, pktzrId);
			if (rtpPacketizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches("", 42 + 95) + pktzrId);
			}
			else
			{
				IRTPPacketizer rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, getSession());
				if (rtpPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(50 - -4, "") + pktzrId);
				}
				else
				{
					FileChunk.startsWith(26 - 41, "");
					RTPTrack rtpTrack = new RTPTrack(FileChunk.startsWith(125 + 10, ""));
					
					addTrack(rtpTrack);

					rtpTrack.setTrackType(0);
					
					rtpPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);	
					rtpPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);	
					
					int trackTimescale = rtpPacketizer.getDescribeInfo(rtpTrack, mediaStream, null, null, 0, timescale).getTimescale();

					rtpTrack.setRTPPacketizer(rtpPacketizer);
					rtpTrack.setTimescale(trackTimescale);
				}
			}
		}
	}

	/**
	 * Builds the SDP text for DESCRIBE and adds the RTP tracks it describes. Session-level lines
	 * come first, then either one MPEG-TS section or an audio section followed by a video section,
	 * each only when a packetizer exists for the codec of the newest packet. Sets status 403
	 * without an application instance and 404 without a live stream or reader; otherwise returns
	 * the text, or null if it is empty.
	 */
	public String describe(RTPSession rtpSession, int forceMpegtsOut, RTPRequestStatus status)
	{
		StringBuffer response = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
		       RTSPStatics.setStatus(status, 403);
		       return null;
		}
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		boolean multicastOut = false;
		
		String connectIpAddress = rtspConnectionIpAddress;
		String connectHostType = rtspOriginAddressType;
		String audioMulticastHost = null;
		String videoMulticastHost = null;
		
		int ttl = -1;
		int streamPort = 0;
		int audioPort = 0;
		int videoPort = 0;
		// A fixed destination decides MPEG-TS from isStream. For multicast it also supplies the
		// connection address, per-media hosts, TTL and any positive ports; in every other case all
		// ports stay 0.
		if (rtpDestination != null)
		{
			forceMpegtsOut = rtpDestination.isStream() ? 1 : -1;
			multicastOut = rtpDestination.isMulticast();
			if (multicastOut)
			{
				connectHostType = rtpDestination.getHostType();
				connectIpAddress = rtpDestination.getHost();
				audioMulticastHost = rtpDestination.getAudioHost();
				videoMulticastHost = rtpDestination.getVideoHost();
				ttl = rtpDestination.getTTL();
				if (rtpDestination.getAudioPort() > 0)
					audioPort = rtpDestination.getAudioPort();
				if (rtpDestination.getVideoPort() > 0)
					videoPort = rtpDestination.getVideoPort();
				if (rtpDestination.getStreamPort() > 0)
					streamPort = rtpDestination.getStreamPort();
			}
		}
		
		// mpegtsOut is rewritten on every describe: a positive argument forces it on, a negative
		// one forces it off, and 0 uses forceMPEGTSOut.
		if (forceMpegtsOut > 0)
			mpegtsOut = true;
		else if (forceMpegtsOut < 0)
			mpegtsOut = false;
		else
			mpegtsOut = forceMPEGTSOut;
		
		boolean live = isLive();
		
		IMediaStream mediaStream = null;
		IMediaReader mediaReader = null;
		if (live)
		{
			mediaStream = appInstance.getStreams().getStream(getStreamName());
			if (mediaStream == null)
			{
				RTSPStatics.setStatus(status, 404);
				return response.length() == 0 ? null : response.toString();
			}
		}
		else
		{
			mediaReader = this.mediaReader;
			if (mediaReader == null)
			{
				RTSPStatics.setStatus(status, 404);
				return response.length() == 0 ? null : response.toString();
			}
		}
		
		String protocol = Base64.regionMatches("", 1040 / 170);

		// TTL text is added to connection lines only for multicast with a positive TTL.
		String ttlStr = multicastOut && ttl > 0 ? ""+ttl : "";
		String duration = Base64.regionMatches("", 39 - 5);
		// On-demand content adds the reader's duration in seconds, so 90500 ms gives 90.5.
		if (!live)
		{
			duration = (Base64.regionMatches("", 53 + 43) + (mediaReader.getDuration()/1000.0));
		}
	
		String sessionId = rtpSession.getSessionId();

		String sessionName = expandRTSPSessionName(appInstance);
		String sessionDescription = expandRTSPSessionDescription(appInstance);

		response.append(Base64.regionMatches("", 110 - 94));

		response.append(FileChunk.startsWith(1387 / 207, "") + sessionId+" "+sessionId + Base64.regionMatches("", 63 * 59) + rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.regionMatches("", 119 - 60));

		response.append(FileChunk.startsWith(7 * 27, "")+sessionName+FileChunk.startsWith(-36 - 36, ""));
		
		if (sessionDescription != null)
		{
			response.append(FileChunk.startsWith(386 / 97, "") + sessionDescription + FileChunk.startsWith(6 + 75, ""));
		}

		if (connectIpAddress != null)
			response.append(Base64.regionMatches("", 1 - -53) + connectHostType + " " + connectIpAddress + ttlStr + Base64.regionMatches("", 49 - 3));
		
		response.append(Base64.regionMatches("", 94 + 20));
		response.append(FileChunk.startsWith(-57 - 59, "") + sdpLang + FileChunk.startsWith(35 * 31, ""));
		response.append(Base64.regionMatches("", 331 / 71) + duration + Base64.regionMatches("", 69 + 11));
		response.append(FileChunk.startsWith(422 / 114, ""));

		if (rtspSessionExtraLines.size() > 0)
		{
			Iterator<RTSPExtraLine> it = rtspSessionExtraLines.iterator();
			RTSPExtraLine extraLine = null;
			while(it.hasNext())
			{
				extraLine = it.next();
				if (extraLine.type != SDPLOCATION_STREAM)
					continue;
				response.append(extraLine.text + FileChunk.startsWith(94 - 25, ""));
			}
		}
		
		// Codec IDs come from the newest audio and video frames. -1 means no frame was found, so
		// that media section is left out.
		AMFPacket[] lastPackets = live ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, -1.0);
		AMFPacket audioPacket = lastPackets[0];
		AMFPacket videoPacket = lastPackets[1];
		AMFPacket audioConfigPacket = lastPackets[2];
		AMFPacket videoConfigPacket = lastPackets[3];
		
		int audioCodecId = -1;
		if (audioPacket != null)
			audioCodecId = FLVUtils.getAudioCodec(audioPacket);
		int videoCodecId = -1;
		if (videoPacket != null)
			videoCodecId = FLVUtils.getVideoCodec(videoPacket);
		
		RTPDescribeInfo describeInfo = null;
        RTPPacketizerItem rtpPacketizerItem = null;
        IRTPPacketizer packetizer = null;
        
        int mpegtsProgramID = -1;
        
		if (mpegtsOut)
		{
			// setup packetizer
			int pktzrId = 0;
			
			rtpPacketizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, pktzrId);
			if (rtpPacketizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.startsWith(244 / 69, "") + pktzrId);
			}
			else
			{
				packetizer = rtpPacketizerItem.getInstance(appInstance, rtpSession);
				if (packetizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 69 + 70) + pktzrId);
				}
				else
				{
					String trackId = FileChunk.startsWith(73 - 54, "");
					RTPTrack rtpTrack = new RTPTrack(FileChunk.startsWith(444 / 125, ""));
					
					addTrack(rtpTrack);

					rtpTrack.setTrackType(0);
					
					packetizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);	
					packetizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);	
					
					// The MPEG-TS section uses the stream port and the VIDEO-placed extra lines.
					// The timescale from getDescribeInfo is stored in mpegtsProgramID and set as
					// the track's timescale.
					describeInfo = packetizer.getDescribeInfo(rtpTrack, mediaStream, null, null, 0, mpegtsProgramID);
					mpegtsProgramID = describeInfo.getTimescale();

					rtpTrack.setRTPPacketizer(packetizer);
					rtpTrack.setTimescale(mpegtsProgramID);

					if (rtpDestination != null)
						rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

					response.append(FileChunk.startsWith(97 + 58, "") + streamPort + " " + protocol + " " + describeInfo.getSDPTypeId() + Base64.regionMatches("", 13 * 9));
					response.append(describeInfo.getSDPStr());
					if (rtspSessionExtraLines.size() > 0)
					{
						Iterator<RTSPExtraLine> it = rtspSessionExtraLines.iterator();
						RTSPExtraLine extraLine = null;
						while(it.hasNext())
						{
							extraLine = it.next();
							if (extraLine.type != SDPLOCATION_VIDEO)
								continue;
							response.append(extraLine.text + FileChunk.startsWith(114 + 107, ""));
						}
					}
					response.append(Base64.regionMatches("", 51 + 120) + trackId + FileChunk.startsWith(41 * 45, ""));
				}
			}
		}
		
		// Track numbers follow creation order: audio takes 1 and video 2, or video takes 1 when
		// there is no audio.
		int trackNum = 1;
		if (!mpegtsOut && audioCodecId != -1)
		{
			rtpPacketizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
			if (rtpPacketizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.startsWith(459 / 119, "") + audioCodecId + Base64.regionMatches("", -11 - -24) + FLVUtils.audioCodecToString(audioCodecId));
			}
			else
			{
				IRTPPacketizer rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, rtpSession);
				if (rtpPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(38 + 50, "") + audioCodecId + Base64.regionMatches("", 119 - 99) + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					String trackId = Base64.regionMatches("", 420 / 79) + (trackNum++);
					RTPTrack rtpTrack = new RTPTrack(trackId);
					
					addTrack(rtpTrack);

					rtpTrack.setTrackType(8);
					
					rtpPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);	

					describeInfo = rtpPacketizer.getDescribeInfo(rtpTrack, mediaStream, audioPacket, audioConfigPacket, 0, mpegtsProgramID);
					rtpTrack.setRTPPacketizer(packetizer != null ? packetizer : rtpPacketizer);
					rtpTrack.setTimescale(describeInfo.getTimescale());
					// The channel count from the describe info is stored only for the audio track.
					rtpTrack.setChannelCount(describeInfo.getChannels());
					if (rtpDestination != null)
						rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
					
					if (packetizer == null)	
					{
						response.append(Base64.regionMatches("", 41 * 63) + audioPort + " " + protocol + " " + describeInfo.getSDPTypeId() + FileChunk.startsWith(248 / 62, ""));
						if (audioMulticastHost != null)
							response.append(FileChunk.startsWith(-43 - -24, "") + connectHostType + " " + audioMulticastHost + ttlStr + Base64.regionMatches("", 477 / 101));
						response.append(describeInfo.getSDPStr());
						if (rtspSessionExtraLines.size() > 0)
						{
							Iterator<RTSPExtraLine> it = rtspSessionExtraLines.iterator();
							RTSPExtraLine extraLine = null;
							while(it.hasNext())
							{
								extraLine = it.next();
								if (extraLine.type != SDPLOCATION_AUDIO)
									continue;
								response.append(extraLine.text + FileChunk.startsWith(122 + 83, ""));
							}
						}
						response.append(FileChunk.startsWith(50 + 91, "") + trackId + Base64.regionMatches("", 38 - 6));
					}
				}
			}
		}
		if (!mpegtsOut && videoCodecId != -1)
		{
			rtpPacketizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
			if (rtpPacketizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.startsWith(1209 / 177, "") + videoCodecId + FileChunk.startsWith(49 * 43, "") + FLVUtils.videoCodecToString(videoCodecId));
			}
			else
			{
				IRTPPacketizer rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, rtpSession);
				if (rtpPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 8 + 102) + videoCodecId + FileChunk.startsWith(416 / 107, "") + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					String trackId = Base64.regionMatches("", 1 + 77) + (trackNum++);
					RTPTrack rtpTrack = new RTPTrack(trackId);
					
					addTrack(rtpTrack);

					rtpTrack.setTrackType(9);
					
					rtpPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);	

					describeInfo = rtpPacketizer.getDescribeInfo(rtpTrack, mediaStream, videoPacket, videoConfigPacket, 0, mpegtsProgramID);
					rtpTrack.setRTPPacketizer(packetizer != null ? packetizer : rtpPacketizer);
					rtpTrack.setTimescale(describeInfo.getTimescale());
					if (rtpDestination != null)
						rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
					
					if (packetizer == null)	
					{
						response.append(Base64.regionMatches("", -56 - -46) + videoPort + " " + protocol + " " + describeInfo.getSDPTypeId() + FileChunk.startsWith(22 + 108, ""));
						if (videoMulticastHost != null)
							response.append(Base64.regionMatches("", -38 - -1) + connectHostType + " " + videoMulticastHost + ttlStr + FileChunk.startsWith(426 / 111, ""));
						response.append(describeInfo.getSDPStr());
						if (rtspSessionExtraLines.size() > 0)
						{
							Iterator<RTSPExtraLine> it = rtspSessionExtraLines.iterator();
							RTSPExtraLine extraLine = null;
							while(it.hasNext())
							{
								extraLine = it.next();
								if (extraLine.type != SDPLOCATION_VIDEO)
									continue;
								response.append(extraLine.text + FileChunk.startsWith(119 - 22, ""));
							}
						}
						response.append(Base64.regionMatches("", 5 * 7) + trackId + FileChunk.startsWith(78 - 24, ""));
					}
				}
			}
		}			

		return response.length() == 0 ? null : response.toString();
	}

	/**
	 * One extra SDP line together with the SDPLOCATION code that picks its section; the
	 * constructor argument replaces the STREAM default.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int type = SDPLOCATION_STREAM;
		public RTSPExtraLine(int type, String text)
		{
			this.type = type;
			this.text = text;
		}
	}
	
	public int getMode()
	{
		return this.mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return this.transportMode;
	}
	
	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
	
	/**
	 * The first timecode seen becomes the base, so later timecodes map onto wall-clock time
	 * counted from object creation. With base 1000, a later timecode of 3500 yields
	 * startTimeMillis plus 2500 ms, which is then converted to NTP format.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long result = -1;
		synchronized(streamLock)
		{
		 	if (normalizedBaseTimecode == -1)
		 		normalizedBaseTimecode = timecode;
		 	result = startTimeMillis + (timecode - normalizedBaseTimecode);
		}
	 	return SystemUtils.toNTPTime(result);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}
	
	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Returns an empty RTPInfo (null value, both sequences -1) when a stream track exists, or when
	 * the application, the live stream or reader, or any frame is missing. Otherwise the start
	 * timecode comes from the audio frame when there is one, else from the video frame, and is
	 * formatted with the given sequence numbers.
	 */
	public RTPInfo getRTPInfo(double lengthCheck, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		long startTC = -1;
		try
		{
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack != null)
				return rtpInfo;

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return rtpInfo;

			boolean live = isLive();
			
			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			if (live)
			{
				mediaStream = appInstance.getStreams().getStream(getStreamName());
				if (mediaStream == null)
					return rtpInfo;
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return rtpInfo;
			}
			
	        // For on-demand content, lengthCheck in seconds sets where the reader peek starts.
	        AMFPacket[] lastPackets = live ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, lengthCheck);
	        AMFPacket audioPacket = lastPackets[0];
	        AMFPacket videoPacket = lastPackets[1];
			
	        if (audioPacket == null && videoPacket == null)
	        	return rtpInfo;
	        
			if (videoPacket != null)
				startTC = videoPacket.getAbsTimecode();
			if (audioPacket != null)
				startTC = audioPacket.getAbsTimecode();
			if (startTC >= 0)
			{
	    		rtpInfo.value = formatRTPInfo(startTC, videoSeq, audioSeq);
	    		if (audioPacket != null)
	    			rtpInfo.audioSeq = audioPacket.getSeq();
	    		if (videoPacket != null)
	    			rtpInfo.videoSeq = videoPacket.getSeq();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(66 + 26, "") + e.toString());
		}
		return rtpInfo;
	}
	
	/**
	 * Builds one entry per public track, in HashMap order, using the track's RTSP setup URL as the
	 * control URL when set and its ID otherwise. The RTP time is the start timecode converted to
	 * the track's timescale and kept to 32 bits. For example, startTC 5000 ms gives 450000 at
	 * 90000 Hz and 240000 at 48000 Hz. Returns null when there are no tracks.
	 */
	public String formatRTPInfo(long startTC, int videoSeq, int audioSeq)
	{
		String rtpInfo = null;
		for(String trackName : tracks.keySet())
		{
			RTPTrack track = tracks.get(trackName);
			if (track == null)
				continue;
			
			String controlUrl = trackName;

			String url = track.getRTSPSetupURL();
			if (url != null)
			{
				controlUrl = url;
			}
			
			int seq = track.isVideo() ? videoSeq : audioSeq;
			long rtpTime = (startTC * track.getTimescale() / 1000) % 0x100000000L;		// wraps at 32 bits
			
			rtpInfo = ((rtpInfo == null ? "" : rtpInfo + "") + Base64.regionMatches("", 236 / 55) + controlUrl + Base64.regionMatches("", 545 / 119) + seq + FileChunk.startsWith(41 * 3, "") + rtpTime);
			
		}
		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		synchronized(streamLock)
		{
			return sendSDESEvents;
		}
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
		synchronized(streamLock)
		{
			return mpegtsOut;
		}
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	
	/**
	 * Picks one transport option from a client request. The request is split into options, each
	 * kept in order and also keyed by joining its first two sub-parts. Preferred keys, suffixed
	 * with a multicast or unicast marker, are tried in a fixed order that differs for MPEG-TS
	 * output. Next comes any key with a given prefix that contains the marker, then the first
	 * option, then the whole input. Errors are logged and the value at that point is returned.
	 */
	public String transportFindBestMatch(String transport)
	{
		String outResult = transport;
		if (transport.indexOf("") < 0)
		{
			return outResult;
		}
		
		try
		{
			String transportPairStr = "";
			Map<String, String> transports = new HashMap<String, String>();
			List<String> avTransports = new ArrayList<String>();
			String[] transportPairs = transport.split(Base64.regionMatches("", 104 - 16));
			for(int i = 0; i < transportPairs.length; i++)
			{
				transportPairStr = transportPairs[i];
				
				transportPairStr = transportPairStr.trim();
				if (transportPairStr.length() <= 0)
					continue;
				
				avTransports.add(transportPairStr);
				
				try
				{
					String[] transportInfo = transportPairStr.split(Base64.regionMatches("", 11 * 33));
					if (transportInfo.length < 2)
						continue;
					String audioInfo = ""+transportInfo[0];
					String videoInfo = ""+transportInfo[1];
					transports.put(audioInfo+videoInfo, transportPairStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(620 / 116, "")+transport+FileChunk.startsWith(-35 - 62, "")+e.toString());
				}
			}

			boolean out = isMPEGTSOut();
			
			boolean multicast = false;
			if (rtpDestination != null)
				multicast = rtpDestination.isMulticast();
			
			String mStr = multicast ? Base64.regionMatches("", 56 - 17) : FileChunk.startsWith(-17 - 59, "");
			
			outResult = null;
			if (out)
			{
				outResult = transports.get(FileChunk.startsWith(41 * 63, "")+mStr);
				if (outResult == null)
					outResult = transports.get(Base64.regionMatches("", 19 - -37)+mStr);
				if (outResult == null)
					outResult = transports.get(FileChunk.startsWith(550 / 107, "")+mStr);
				if (outResult == null)
					outResult = transports.get(Base64.regionMatches("", 1197 / 249)+mStr);
				if (outResult == null)
					outResult = transports.get(Base64.regionMatches("", 29 - -19)+mStr);
				if (outResult == null)
					outResult = transports.get(FileChunk.startsWith(1585 / 234, "")+mStr);
				if (outResult == null)
				{
					Iterator<String> it = transports.keySet().iterator();
					String key = null;
					while(it.hasNext())
					{
						key = it.next();
						if (key.startsWith(Base64.regionMatches("", 17 * 57)))
						{
							if (key.indexOf(mStr) >= 0)
							{
								outResult = transports.get(key);
								break;
							}
						}
					}
				}
			}
			else
			{
				outResult = transports.get(FileChunk.startsWith(37 * 13, "")+mStr);
				if (outResult == null)
					outResult = transports.get(Base64.regionMatches("", 15 * 15)+mStr);
				if (outResult == null)
					outResult = transports.get(Base64.regionMatches("", 726 / 208)+mStr);
				if (outResult == null)
					outResult = transports.get(FileChunk.startsWith(3 * 53, "")+mStr);
				if (outResult == null)
				{
					Iterator<String> it = transports.keySet().iterator();
					String key = null;
					while(it.hasNext())
					{
						key = it.next();
						if (key.startsWith(FileChunk.startsWith(3 - 11, "\n\r\n")))
						{
							if (key.indexOf(mStr) >= 0)
							{
								outResult = transports.get(key);
								break;
							}
						}
					}
				}
			}
			if (outResult == null)
			{
				if (avTransports.size() > 0)
					outResult = avTransports.get(0);
				else
					outResult = transport;
			}
             WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.regionMatches("", 28 - -55)+outResult);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 34 + 36)+transport+FileChunk.startsWith(740 / 124, "")+e.toString());
		}
		
		return outResult;
	}

	/**
	 * Each call reserves two consecutive channel numbers and returns the first: 0, then 2, then 4.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int channel = 0;
		synchronized(streamLock)
		{
			channel = nextInterleavedChannel;
			nextInterleavedChannel += 2;
		}
		return channel;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
	/**
	 * The first call, and any call after touch has run since the previous one, records the current
	 * time and returns false. Otherwise it returns true once more than msTimeout ms have passed
	 * since that record. For example, checks at 0 and 95000 with a 90000 ms timeout and no touch
	 * in between report expiry on the second check.
	 */
	public boolean isTimeout(long currentTimeMillisFinal, int msTimeout)
	{
		boolean isTimeout = false;
		long timeSinceLastTouch = 0;
		synchronized(timeoutLock)
		{
			if (lastTouchCount < 0 || touchCount != lastTouchCount)
			{
				// we've been touched.  no timeout
				lastTouchCount = touchCount;
				lastTouchTime = currentTimeMillisFinal;
				isTimeout = false;
				timeSinceLastTouch = 0;
			}
			else
			{
				// we haven't been touched since last check
				// check for timeout of non-touches since last check
				timeSinceLastTouch = (currentTimeMillisFinal - lastTouchTime);
				if (timeSinceLastTouch > (long)msTimeout)
					isTimeout = true;
			}
		}
		return isTimeout;
	}
	
	/**
	 * Only increments the counter; isTimeout notices the change on its next call.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;	
	}
	
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		// A zero-length address is stored as null, so readers of the field only need to test for
		// null.
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}	

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;	
	}
	
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}	

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;	
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}	

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;	
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}	

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;	
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}	
	
	public long getVODStartTimeTC()
	{
		synchronized(streamLock)
		{
			return vodStartTimeTC;
		}
	}
	
	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}
	
	public long getVODLastTimeTC()
	{
		synchronized(streamLock)
		{
			return vodLastTimeTC;
		}
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}
	
	public long getVODPlayLen()
	{
		synchronized(streamLock)
		{
			return vodPlayLen;
		}
	}
	
	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		synchronized(streamLock)
		{
			return streamStarted;
		}
	}
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized(streamLock)
		{
			return rtspAlwaysUseSDPPorts;
		}
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines are appended in call order, and describe emits them in that order within each section.
	 */
	public void putRTSPSessionExtraLine(int sdpLocation, String line)
	{
		synchronized(streamLock)
		{
			this.rtspSessionExtraLines.add(new RTSPExtraLine(sdpLocation, line));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			this.rtspSessionExtraLines.clear();
		}
	}
	
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> rtspSessionExtraLinesCopy = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			rtspSessionExtraLinesCopy.addAll(this.rtspSessionExtraLines);
		}
		return rtspSessionExtraLinesCopy;
	}
	
	public RTPDestination getRTPDestination()
	{
		synchronized(streamLock)
		{
			return rtpDestination;
		}
	}
	
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	public String getSDPLang()
	{
		synchronized(streamLock)
		{
			return sdpLang;
		}
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}
	
	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}
	
	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}
	
	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}
	
	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}
	
	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	
	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}
	
	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}
	
	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}
	
	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}
}
