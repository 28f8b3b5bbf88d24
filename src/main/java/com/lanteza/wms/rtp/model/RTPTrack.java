/*
 * Keeps the per-track state of an RTPStream: track type, codec configuration, RTP and RTCP port
 * numbers and sockets, transport options, and the depacketizer or packetizer that moves media
 * through it. A session typically calls announce to choose a depacketizer name, setup to parse the
 * client transport and allocate ports, bind (via record or play) to open sockets, and shutdown to
 * release everything. Incoming packets reach the inner RTP and RTCP handlers, which pass them to
 * the depacketizer under the owning stream's lock. Outgoing packets go through sendRTPMessage or
 * sendRCTPMessage, either framed on the RTSP connection when interleaved or sent over UDP. Most
 * accessors lock on the stream's lock, so a stream must be set before they are used.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * RTPTrack holds the state of a single track (stream, audio or video) of an RTPStream,
 * including its ports, codec configuration and depacketizer.
 */

public class RTPTrack {

    /**
     * Keys used to look up values in the track info and stream info maps filled from the session
     * description.
     */
    public static final String STREAMINFO_SAMPLETYPE = "sample-type";
    public static final String STREAMINFO_TIMESCALE = "timescale";
    public static final String STREAMINFO_CHANNELCOUNT = "channel-count";

	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";

    public static final String STREAMINFO_CLIPRECT = "cliprect";

	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";

	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";

	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";

	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";

	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";

	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";

	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";

	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";

	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Default for samplesPerFrame; each new track starts with this value until setSamplesPerFrame
	 * changes it.
	 */
	public static final int SAMPLES_PERFRAME = 1024;

	/**
	 * Numeric map types a caller can store with setRTPMapType; this class does not read them
	 * itself.
	 */
	public static final int RTPMAPTYPE_MP3 = 0x0e;
	public static final int RTPMAPTYPE_H264 = 0x60;
	public static final int RTPMAPTYPE_AAC = 0x61;
	
	/*
	 * track properties
	 */

	private String trackId = Base64.regionMatches("",618/117);

	/**
	 * Owning stream; host lookups, port allocation and every method that locks on
	 * stream.getStreamLock() fail with a null pointer until setStream has been called.
	 */
	private RTPStream stream = null;
	/**
	 * Attribute map read by getTrackInfo; guarded by the stream lock, not by this track's monitor.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	/**
	 * Compared against 0, 8 and 9 by isStreamTrack, isAudio and isVideo; any other value makes all
	 * three return false.
	 */
	private int trackType = 0; // stream, audio, or video
	/**
	 * Zero means unknown; the dimension getters then try to fill these from the codec config.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	/**
	 * Each track owns one RTP and one RTCP handler; bind installs them on the UDP ports and
	 * attachToWMSSession registers them for interleaved channels.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	/**
	 * Created in setup for publish mode only, and cleared by shutdown.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	
	private String announceData = "";

	private boolean interleaved = false;
	private boolean autoAllocated = false;
	/**
	 * Parsed into sps and pps by setCodecConfig; extractCodecConfigFromTrackInfo writes it without
	 * clearing an existing value when nothing new is found.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Recomputed by setup for RTSP publish: true only when not interleaved and the bind address is
	 * multicast.
	 */
	private boolean waitForFirstEnd = true;
	private String host = null;
	private String outHost = null;

	private long ssrc = 0L;

	/**
	 * Default payload limit, 1470 - 32 = 1438 bytes.
	 */
	private int maxPacketSize = 1470 - 32;

	/**
	 * -1 means unset for the map type, mmap type and bitrate.
	 */
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	
	// send errors are logged only once per bind
	private boolean rtpErrorLogged = true;
	private boolean rtcpErrorLogged = true;
	
	/**
	 * Created lazily by bind and set back to null by unbind or clearPorts.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;

	/**
	 * Out numbers hold client ports for UDP or channel numbers when interleaved; in numbers hold
	 * the local ports; -1 means unassigned.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;

	/**
	 * Applied to the ports on bind; setup and the connection data in
	 * extractCodecConfigFromTrackInfo may replace them.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	
	/**
	 * Turned off by setup when the client gives only one port or channel; bind then opens no RTCP
	 * port.
	 */
	private boolean rtcpEnabled = true;
	/**
	 * Copied into the packetizer on bind; setup may change it for MPEG-TS output.
	 */
	private boolean rtpWrapped = true;
	
	/**
	 * Set in play mode when the stream's preset destination matches the requested multicast flag;
	 * bind then opens no sockets and getTransportStr reports the destination.
	 */
	private boolean destinationSet = false;
	private String rtspSetupURL = null;

	/**
	 * Cached on first successful build; later port number changes do not rebuild them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer rtpPacketizer = null;

	/**
	 * The field initializer for trackId is always replaced here; the SSRC comes from the shared
	 * generator, so each new track gets the generator's next value.
	 */
	public RTPTrack(String trackId) {
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public RTPStream getStream() {
		return stream;
	}

	public void setStream(RTPStream stream) {
		this.stream = stream;
	}
	
	/**
	 * A null override falls back to the stream's value, so a stream must be set.
	 */
	public String getOutHost() {
		return outHost == null ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost) {
		this.outHost = outHost;
	}

	public String getHost() {
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Reads under the stream lock so it sees writes made by setTrackType on other threads.
	 */
	public boolean isStreamTrack() {
		synchronized (stream.getStreamLock()) {
			return trackType == 0;
		}
	}

	public boolean isAudio() {
		synchronized (stream.getStreamLock()) {
			return trackType == 8;
		}
	}

	public boolean isVideo() {
		synchronized (stream.getStreamLock()) {
			return trackType == 9;
		}
	}
	
	public int getTrackType() {
		synchronized (stream.getStreamLock()) {
			return trackType;
		}
	}

	public void setTrackType(int value) {
		synchronized (stream.getStreamLock()) {
			trackType = value;
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate without holding it while other
	 * threads add entries.
	 */
	public List<String> getTrackInfoKeys() {
		List<String> trackInfoKeys = new ArrayList<String>();
		synchronized (stream.getStreamLock()) {
			trackInfoKeys.addAll(trackInfo.keySet());
		}
		return trackInfoKeys;
	}

	public void addTrackInfo(String key, String value) {
		synchronized (stream.getStreamLock()) {
			trackInfo.put(key, value);
		}
	}

	public String getTrackInfo(String key) {
		String value = null;
		synchronized (stream.getStreamLock()) {
			value = trackInfo.get(key);
		}
		return value;
	}

    /**
     * Returns -1 when the stream has no media stream yet.
     */
    public int getVideoCodecId() {
    	int videoCodecId = -1;
    	IMediaStream mediaStream = stream.getStream();
    	if (mediaStream != null) {
    		videoCodecId = mediaStream.getPublishVideoCodecId();
    	}
    	return videoCodecId;
    }
    
    public int getAudioCodecId() {
    	int audioCodecId = -1;
    	IMediaStream mediaStream = stream.getStream();
    	if (mediaStream != null) {
    		audioCodecId = mediaStream.getPublishAudioCodecId();
    	}
    	return audioCodecId;
    }
    
    /**
     * Does nothing for non-video tracks, with no config, or when parsing returns null; the four
     * fields are written under the stream lock, which the calling getters already hold (Java
     * monitors are reentrant).
     */
    private final void updateCodecDimensions() {
    	if (isVideo()) {
    		
    		byte[] vtConfig = codecConfig;
    		if (vtConfig != null) {

		    	ICodecConfigInfoVideo vInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), vtConfig);
		    	if (vInfo != null) {

		    		synchronized (stream.getStreamLock()) {
				        frameWidth = vInfo.getFrameWidth();
				        frameHeight = vInfo.getFrameHeight();
				        displayWidth = vInfo.getDisplayWidth();
				        displayHeight = vInfo.getDisplayHeight();
			    	}
		    	}
    		}
    	}
    }
    
 	/**
 	 * Tries the codec config only while the display width is not positive, then falls back to the
 	 * frame width: with display 0 and frame 1280 it returns 1280.
 	 */
 	public int getDisplayWidth() {
 		synchronized (stream.getStreamLock()) {
 		 	if (displayWidth <= 0) {
 		 		updateCodecDimensions();
 		 	}
 			return displayWidth > 0 ? displayWidth : frameWidth;
 		}
	}

	/**
	 * Zero stays zero when no codec config exists or parsing fails, so callers must handle an
	 * unknown width.
	 */
	public int getFrameWidth() {
 		synchronized (stream.getStreamLock()) {
 			if (frameWidth <= 0) {
 				updateCodecDimensions();
 			}
 			return frameWidth;
 		}
	}

	public void setFrameWidth(int value) {
 		synchronized (stream.getStreamLock()) {
			frameWidth = value;
 		}
	}

	public void setDisplayWidth(int value) {
 		synchronized (stream.getStreamLock()) {
			displayWidth = value;
 		}
	}

	public int getDisplayHeight() {
 		synchronized (stream.getStreamLock()) {
 			if (displayHeight <= 0) {
 				updateCodecDimensions();
			}
			return displayHeight > 0 ? displayHeight : frameHeight;
 		}
	}

	public int getFrameHeight() {
 		synchronized (stream.getStreamLock()) {
 			if (frameHeight <= 0) {
 				updateCodecDimensions();
			}
			return frameHeight;
 		}
	}

	public void setDisplayHeight(int value) {
 		synchronized (stream.getStreamLock()) {
			displayHeight = value;
 		}
	}

	public void setFrameHeight(int value) {
 		synchronized (stream.getStreamLock()) {
			frameHeight = value;
 		}
	}

	/**
	 * True whenever any config bytes are stored, even if they did not split into SPS and PPS.
	 */
	public boolean isCodecConfig() {
		synchronized (stream.getStreamLock()) {
			return codecConfig != null;
		}
	}
	
	public byte[] getSPS() {
		byte[] value = null;
		synchronized (stream.getStreamLock()) {
			value = sps;
		}
		return value;
	}
	
	public List<byte[]> getPPS() {
		List<byte[]> value = null;
		synchronized (stream.getStreamLock()) {
			value = pps;
		}
		return value;
	}

	public byte[] getCodecConfig() {
		byte[] value = null;
		synchronized (stream.getStreamLock()) {
			value = codecConfig;
		}
		return value;
	}

	/**
	 * Clears sps and pps first so that stale parameter sets never outlive a new config; when the
	 * bytes are not valid AVCC, both stay null while codecConfig keeps the raw value.
	 */
	public void setCodecConfig(byte[] value) {
		synchronized (stream.getStreamLock()) {
			codecConfig = value;
			pps = null;
			sps = null;
			if (codecConfig != null) {
				H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
				if (h264Parts != null) {
					pps = h264Parts.ppss;
					sps = h264Parts.sps;
				}
			}
		}
	}

	/**
	 * Hex-decodes a track info entry; returns null when that entry is absent.
	 */
	public byte[] getConfigBytes() {
		byte[] out = null;
		String config = getTrackInfo(FileChunk.startsWith(47 - -20, ""));
		if (config != null) {
			out = BufferUtils.decodeHexString(config);
		}
		return out;
	}

	/**
	 * Returns null when the stream asks to ignore the profile level id, when the entry is missing,
	 * or when hex decoding throws.
	 */
	public byte[] getProfileLevelIdBytes() {
		byte[] out = null;
		String profileLevelId = getTrackInfo(Base64.regionMatches("", 37 * 21));
		boolean ignoreProfileLevelId = false;
		RTPStream rtpStream = getStream();
		if(rtpStream != null){
			ignoreProfileLevelId = rtpStream.isRTPIgnoreProfileLevelId();
		}
		if(!ignoreProfileLevelId){
			if (profileLevelId != null) {
				try {
					profileLevelId = profileLevelId.replace("", "");
					profileLevelId = profileLevelId.replace("", "");
					out = BufferUtils.decodeHexString(profileLevelId);
				}
				catch(Exception e) {
					out = null;
				}
			}
		}
		return out;
	}

	/**
	 * Builds codec config from the session description attributes: SPS and PPS for video, a raw
	 * config for audio, then applies connection data for host, TTL and address count. It should
	 * run after the track type and track info are set, because every branch depends on them.
	 */
	public void extractCodecConfigFromTrackInfo() {
		byte[] spsNew = null;
		List<byte[]> ppsNew = null;
		String config = null;
		byte[] codecConfigNew = null;
		
		if (isVideo()) {
			if (codecConfigNew == null) {
				config = getTrackInfo(FileChunk.startsWith(59 + 78, ""));
				if (config != null) {
					// Each non-blank part is Base64-decoded and sorted by NAL type, the low five
					// bits of its first byte: 0x67 & 0x1f = 7 is taken as SPS (a later one
					// replaces an earlier one), and 0x68 & 0x1f = 8 is appended as a PPS.
					String[] parts = config.split(FileChunk.startsWith(1107 / 191, ""));
					int nalType;

					int ppsCount = 0;
					for(int i=0; i<parts.length; i++) {

						if (parts[i].trim().length() <= 0)
							continue;

						byte[] nalBytes = Base64.decode(parts[i].trim());
						if (nalBytes != null) {

							nalType = nalBytes[0] & 0x1f;
							switch (nalType) {
								case 7:
									spsNew = nalBytes;
									break;
								case 8:
									if (ppsNew == null)
										ppsNew = new ArrayList<byte[]>();
									ppsNew.add(nalBytes);
									ppsCount++;
									break;
							}
						}
					}
					// A config is built only when at least one SPS and one PPS were found; a
					// formatting exception is logged and leaves codecConfigNew null.
					if (spsNew != null && ppsCount > 0) {
						try {
							codecConfigNew = RTPUtils.formatH264CodecConfig(spsNew, ppsNew, getProfileLevelIdBytes());
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.startsWith(113 + 36, "")+e.toString());
						}
					}
					else {
						if (spsNew == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.startsWith(587 / 153, ""));
						if (ppsNew == null) {
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.startsWith(27*15, ""));
						}
						else if (ppsNew.size() == 0) {
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches("", -31 - 43));
						}
					}
				}
			}
		}
		else if (isAudio()) {
			// The Base64 config is used only when the stream type entry matches the expected
			// value, ignoring case.
			String streamType = getTrackInfo(FileChunk.startsWith(-53 - -55, ""));
			if (streamType != null &&
				streamType.equalsIgnoreCase(FileChunk.startsWith(230 / 34, ""))) {
				config = getTrackInfo(FileChunk.startsWith(212 / 36, ""));
				if (config != null) {
					codecConfigNew = Base64.decode(config);
				}
			}

			// a hex-encoded config, when present, takes precedence
			config = getTrackInfo(FileChunk.startsWith(29 * 41, ""));
			if (config != null) {
				codecConfigNew = BufferUtils.decodeHexString(config);
			}
		}

		// An existing config survives when nothing new was decoded, so a config set earlier by
		// setCodecConfig is not lost.
		if (codecConfigNew != null) {
			this.codecConfig = codecConfigNew;
		}
		
		// For video the parameter sets are always replaced, so they become null when the
		// attributes held none even if codecConfig was kept.
		if (isVideo()) {
			sps = spsNew;
			pps = ppsNew;
		}

		// The track's own connection data overrides the stream-level entry.
		config = getTrackInfo(FileChunk.startsWith(83 - 56, ""));
    	if (config == null) {
    		config = getStream().getStreamInfo(Base64.regionMatches("", 48+116));
    	}

    	if (config != null) {
			String[] fields = config.split(Base64.regionMatches("", 1027 / 236));
			// Fewer than three fields leaves host, TTL and address count unchanged; otherwise the
			// third field holds the address.
			if (fields.length >= 3) {
				config = fields[2];
				
				int ttl = -1;
	    		String ttlStr = null;
	    		String[] ttlParts = null;
				if (config.indexOf("") >= 0) {
					// Part 0 becomes the host, part 1 a TTL and part 2 an address count, each
					// copied to both RTP and RTCP; with parts host, "127" and "3", TTL becomes 127
					// and the count 3, while an unparsable number stays -1 and is ignored.
					ttlParts = config.split("");
					if (ttlParts != null) {
						if (ttlParts.length > 0) {
							host = ttlParts[0];
						}
			    		if (ttlParts.length > 1) {
			    			ttlStr = ttlParts[1];
			    			try {
			    				ttl = Integer.parseInt(ttlStr);
			    			}
			    			catch(Exception ignore) {}
			    			if (ttl >= 0) {
			    				rtpTTL = ttl;
			    				rtcpTTL = ttl;
			    			}
			    		}
			    		if (ttlParts.length > 2) {
			    			ttlStr = ttlParts[2];
			    			ttl = -1;
			    			try {
			    				ttl = Integer.parseInt(ttlStr);
			    			}
			    			catch(Exception ignore) {}
			    			if (ttl >= 0) {
			    				rtpAddressCount = ttl;
			    				rtcpAddressCount = ttl;
			    			}
			    		}
					}
				}
				else {
					host = config;
				}
			}
		}
	    		
    }
	
	/**
	 * These four accessors lock on the track itself, not the stream lock used elsewhere.
	 */
	public synchronized int getRTPOutPortNum() {
		return rtpOutPortNum;
	}
	
	public synchronized void setRTPOutPortNum(int rtpOutPortNum) {
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum() {
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum) {
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost() {
		return stream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no virtual host; callers that allocate or release ports
	 * dereference the result directly.
	 */
	public RTPContext getRTPContext() {
		RTPContext rtpContext = null;
		IVHost vhost = stream.getVHost();
		if (vhost != null) {
			rtpContext = vhost.getRTPContext();
		}
		return rtpContext;
	}
	
	/**
	 * Opens the UDP sockets for this track; it skips them when a preset destination is in use or
	 * when data travels interleaved on the RTSP connection. Port objects are created once and
	 * reused, but the handler, TTL and address count are applied again on every call.
	 */
	public void bind() {
		
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null) {
			packetizer.setRTPWrapped(rtpWrapped);
		}
		
		if (!destinationSet && !interleaved) {
	
			String bindAddress = resolveBindHost();
	
			String outHost = getOutHost();
			if (outHost == null) {
				outHost = getRTPStream().getOutHost();
			}
			
			boolean isMulticast = false;
			// Publishing checks the local bind address for multicast; playing checks the
			// destination host.
			if (getRTPStream().isModePublish()) {
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			}
			else {
				isMulticast = NetworkUtils.isAddressMulticast(outHost); 
			}
			
			// A multicast socket keeps the given port numbers; for unicast with no local port, a
			// pair is allocated and RTCP takes RTP + 1, e.g. 6970 and 6971.
			if (!isMulticast && rtpInPortNum < 0) {
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum + 1;
			}

			// Mode 1 is passed for publish and 2 for play.
			int bindMode = getRTPStream().isModePublish() ? 1 : 2;
	
			if (rtpPort == null) {
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, outHost, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null) {
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(bindMode);
				
			}
			if (isRTCP()) {
				if (rtcpPort == null) {
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, outHost, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null) {
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(bindMode);
				}
			}
		}
		
		// Re-arms the one-time send error logging so each bind can log a failure again.
		rtpErrorLogged = true;
		rtcpErrorLogged = true;
	}
	
	/**
	 * Shuts down and forgets both sockets, then returns the local ports to the context and marks
	 * them unassigned.
	 */
	public void unbind() {
		
		if (rtpPort != null) {
			rtpPort.shutdown();
		}
		rtpPort = null;
		
		if (rtcpPort != null) {
			rtcpPort.shutdown();
		}
		rtcpPort = null;
		
		if (rtpInPortNum > 0) {
			RTPContext rtpContext = getRTPContext();
			// An even RTP port followed by RTCP = RTP + 1 came from one pair and is released once
			// (6970/6971); any other layout, such as 6971/6972, releases each number separately.
			if (rtpInPortNum % 2 == 0 && rtpInPortNum+1 == rtcpInPortNum) {
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else {
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}

		rtpInPortNum = -1;
		rtcpInPortNum = -1;
		
	}
	
	/**
	 * Unbinding comes first so no packet reaches the depacketizer after it is shut down.
	 */
	public void shutdown(RTPRequestStatus status) {
		unbind();
		
		if (dePacketizer != null) {
			dePacketizer.shutdown(this);
		}
		dePacketizer = null;
	}
	
	/**
	 * Unicast RTSP sessions bind to the RTSP bind address of the stream; multicast groups and
	 * non-RTSP streams bind to the track or stream host.
	 */
	private final String resolveBindHost() {
		
		String host = null;
		boolean isMulticast = false;
		
		host = getHost();
		if (host != null && host.length() > 0) {
			isMulticast = NetworkUtils.isAddressMulticast(host);
		}
		
		if (!isMulticast && stream.isRTSP()) {
			host = stream.getRTSPBindIpAddress();
		}
		else {
			host = getHost();
		}

		return host;
	}
	
	/**
	 * Allocates only when both numbers are non-positive; setup resets them to 0 to force a fresh
	 * pair.
	 */
	public void addPorts() {
		
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0) {
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}
	
	public void setRTPInPortNum(int value) {
		rtpInPortNum = value;
	}

	public void setRTCPInPortNum(int value) {
		rtcpInPortNum = value;
	}

	public int getRTPInPortNum() {
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum() {
		return rtcpInPortNum;
	}
	
	public RTPPort getRTPPort() {
		return rtpPort;
	}

	public RTPPort getRTCPPort() {
		return rtcpPort;
	}

	/**
	 * Registers the handlers under the interleaved channel numbers held in the out port fields;
	 * non-interleaved tracks register nothing.
	 */
	public void attachToWMSSession(RtmpSessionInfo sesInfo) {
		if (interleaved) {
			sesInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sesInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sesInfo) {
		sesInfo.clearRTPInterleaveHandler();
	}

	/**
	 * alreadySet skips binding when the caller has bound the track already; record and play share
	 * this behaviour.
	 */
	public void record(RTPRequestStatus status, boolean alreadySet) {
		if (!alreadySet) {
			bind();
		}
	}
	
	public void play(RTPRequestStatus status, boolean alreadySet) {
		if (!alreadySet) {
			bind();
		}
	}

	public void pause(RTPRequestStatus status) {
	}

	public int getTimescale() {
		synchronized (stream.getStreamLock()) {
			return timescale;
		}
	}

	public void setTimescale(int value) {
		synchronized (stream.getStreamLock()) {
			timescale = value;
		}
	}

	public int getChannelCount() {
		synchronized (stream.getStreamLock()) {
			return channelCount;
		}
	}

	public void setChannelCount(int value) {
		synchronized (stream.getStreamLock()) {
			channelCount = value;
		}
	}

	public String getSampleType() {
		synchronized (stream.getStreamLock()) {
			return sampleType;
		}
	}
	
	public void setSampleType(String sampleType) {
		synchronized (stream.getStreamLock()) {
			this.sampleType = sampleType;
		}
	}
	
	public RTPStream getRTPStream() {
		return stream;
	}
	
	/**
	 * Drops the port references without shutting the sockets down or releasing port numbers,
	 * unlike unbind.
	 */
	public void clearPorts() {
		
		synchronized (stream.getStreamLock()) {
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * Applies the client transport header: first the best match offered by the stream is split
	 * into parameters and scanned, then, under the stream lock, a depacketizer is created for
	 * publish or the destination and interleave choices are made for play, and finally local ports
	 * are allocated for unicast UDP.
	 */
	public void setup(RTPRequestStatus status, String transport) {
		int autoStreamPort = -1;
		String[] transportNames;
		String firstTransport = null;
		boolean multicast = false;
		
		try {
			if (transport != null) {
				String bestTransport = null;
				
				bestTransport = getRTPStream().transportFindBestMatch(transport);
				
				transportNames = bestTransport.split(FileChunk.startsWith(50 + 58, ""));
				for (int t = 0; t < transportNames.length; t++) {
					String trans = transportNames[t].trim();
					if(trans.length() > 0) {
						// Only a non-blank parameter at index 0 is taken as the transport name
						// used later in play mode.
						if (t == 0) {
							firstTransport = trans;
						}
						if (trans.startsWith(Base64.regionMatches("", 1490 / 253))) {
							multicast = true;
						} else if (trans.startsWith(FileChunk.startsWith(361 / 62, ""))) {
							multicast = false;
						} else if (trans.startsWith(Base64.regionMatches("", 281 / 60))) {
							int ndx = trans.indexOf("");
							if (ndx >= 0) {
								trans = trans.substring(0, ndx);
							}
							ndx = trans.indexOf("");
							if (ndx < 0) {
								ndx = trans.indexOf("");
							}
							if (ndx >= 0) {
								trans = trans.substring(ndx + 1);
								// Two numbers set the RTP and RTCP out ports; a single number sets
								// only the RTP port and disables RTCP. A parse failure keeps the
								// earlier values, and a failure on the second number leaves only
								// the RTP port updated.
								String[] portParts = trans.split(Base64.regionMatches("", 43 - -46));
								if (portParts.length >= 2) {
									try {
										rtpOutPortNum = Integer.parseInt(portParts[0]);
										rtcpOutPortNum = Integer.parseInt(portParts[1]);
									} catch (Exception ignore) {
									}
									continue;
								} else if (portParts.length >= 1) {
									try {
										rtpOutPortNum = Integer.parseInt(portParts[0]);
										setRTCP(false);
									} catch (Exception ignore) {
									}
									continue;
								}
							}
						} else if (trans.startsWith(FileChunk.startsWith(242 / 42, ""))) {
							int ndx = trans.indexOf("");
							if (ndx >= 0) {
								trans = trans.substring(ndx + 1);
								int ttl = -1;
								try {
									ttl = Integer.parseInt(trans);
								} catch (Exception ignore) {
								}
								// A non-positive or unparsable TTL is ignored.
								if (ttl > 0) {
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						} else if (trans.startsWith(FileChunk.startsWith(33 - 25, ""))) {
							// Marks the track interleaved before reading channel numbers, which
							// are parsed like the client ports above.
							interleaved = true;
							int ndx = trans.indexOf("");
							if (ndx < 0) {
								ndx = trans.indexOf("");
							}
							if (ndx >= 0) {
								trans = trans.substring(ndx + 1);
								String[] portParts = trans.split(FileChunk.startsWith(43 * 25, ""));
								if (portParts.length >= 2) {
									try {
										rtpOutPortNum = Integer.parseInt(portParts[0]);
										rtcpOutPortNum = Integer.parseInt(portParts[1]);
									} catch (Exception ignore) {
									}
									continue;
								} else if (portParts.length >= 1) {
									try {
										rtpOutPortNum = Integer.parseInt(portParts[0]);
										setRTCP(false);
									} catch (Exception ignore) {
									}
									continue;
								}
							}
						}
					}
				}
			}
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try {
				synchronized (stream.getStreamLock()) {
					if (getRTPStream().isModePublish()) {
						// The depacketizer is looked up by the name chosen in announce; a missing
						// item is logged and the track gets no depacketizer, so incoming packets
						// are then dropped by the handlers.
						RTPDePacketizerItem dePacketizerItem = rtpContext
								.getDePacketizerList()
								.getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream()
								.getAppInstance();

						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull()) {
							boolean mcast = false;
							String bindAddress = resolveBindHost();
							if (bindAddress != null) {
								mcast = NetworkUtils.isAddressMulticast(bindAddress);
							}

							setWaitForFirstEnd(!isInterleaved() && mcast);
						}
						
						if (dePacketizerItem != null) {
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						} else {
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(
									Base64.regionMatches("", 121 + 87)
											+ getSampleType() + "");
						}
						if (dePacketizer != null) {
							dePacketizer.startup(this);
						}
					} else {
						if (firstTransport != null) {
							RTPStream stream = getRTPStream(); 
							RTPDestination destination = stream
									.getRTPDestination();
							if (destination != null) {
								// A destination is kept only when its multicast flag agrees with
								// the request; otherwise it is cleared from the stream and
								// per-client ports are used.
								if (multicast == destination.isMulticast()) {
									destinationSet = true;
									if (destination.isMulticast()) {
										rtpTTL = destination.getTTL();
										rtcpTTL = destination.getTTL();
									}
								} else {
									stream.setRTPDestination(null);
								}
							}
							if (!destinationSet) {
								if(stream.isMPEGTSOut()){
									if(firstTransport.startsWith(Base64.regionMatches("", 11*43))){
										rtpWrapped = false;
									}
									else if(firstTransport.startsWith(Base64.regionMatches("", 46+10))){
										rtpWrapped = true;
									}
								}
								
								// When the transport name has the matching suffix, interleave
								// channels come from the stream: a base of 4 gives RTP channel 4
								// and RTCP channel 5, and autoAllocated makes getTransportStr
								// report them.
								if (firstTransport.endsWith(Base64.regionMatches("", 1127/220)) && !interleaved) {
									autoStreamPort = getRTPStream().getAutoAllocateInterleavePorts();
									interleaved = true;
									autoAllocated = true;
									rtpOutPortNum = autoStreamPort;
									rtcpOutPortNum = autoStreamPort + 1;
								}
							}
						}
					}
					
					if (!destinationSet && !interleaved) {
						
			    		String dest = null;
			    		boolean isDest = false;
			    		dest = getHost();
						if (dest != null && dest.length() > 0) {
							isDest = NetworkUtils.isAddressMulticast(dest);
						}
						
						// For unicast RTSP the SDP ports are discarded unless the stream requests
						// them, and addPorts then allocates a new pair.
						if (!isDest && stream.isRTSP()) {
							if (!stream.isRTSPAlwaysUseSDPPorts()) {
								rtpInPortNum = 0;
								rtcpInPortNum = 0;
							}
						}
						addPorts();
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 382/62) + e.toString());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 382/62) + e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData() {
		return announceData;
	}

	public void setAnnounceData(String announceData) {
		this.announceData = announceData;
	}
	
	public IRTPDePacketizer getRTPDePacketizer() {
		synchronized (stream.getStreamLock()) {
			return dePacketizer;
		}
	}
	
	public String getRTPDePacketizerName() {
		synchronized (stream.getStreamLock()) {
			return dePacketizerName;
		}
	}
	
	public void setRTPDePacketizerName(String dePacketizerName) {
		this.dePacketizerName = dePacketizerName;
	}
	
	/**
	 * Resolves the depacketizer name from the context when none was set; if still none, the status
	 * is set to 461 and setup later logs a warning for the missing item.
	 */
	public void announce(RTPRequestStatus status) {
		
		try {
			if (dePacketizerName == null) {
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			}
			
			if (dePacketizerName == null) {
				RTSPStatics.setStatus(status, 461, FileChunk.startsWith(-2 - -17, ""));
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 27 - 42)+e.toString());
		} 
	}
	
	/**
	 * Builds the transport reply from the best matching transport, appending the destination, the
	 * auto-allocated channels or the local address and ports; in play mode an uppercase hex SSRC
	 * is added in each case that appends anything. Interleaved tracks without auto-allocated
	 * channels get only the matched transport.
	 */
	public String getTransportStr(String transport) {

		RTPStream stream = getRTPStream();

		transport = stream.transportFindBestMatch(transport);
		
		String clkInfo = "";
		
		if (stream.getMode() == RTPStream.MODE_PLAY) {
			
			long ssrcOut = getSSRC();
			String ssrcValue = Long.toHexString(ssrcOut);
			while (ssrcValue.length() < 8) {
				ssrcValue = "" + ssrcValue; 
			}
			
			ssrcValue = ssrcValue.toUpperCase();
			clkInfo = FileChunk.startsWith(29 * 47, "") + ssrcValue;
		}
		
		if (destinationSet) {
			RTPDestination destination = stream.getRTPDestination();
			if (destination != null) {
				String host = FileChunk.startsWith(55 - 6, "");
				int p = -1;
				if (destination.isStream()) {
					host += destination.getHost();
					p = destination.getStreamPort();
				} else if (isVideo()) {
					host += destination.getVideoHost();
					p = destination.getVideoPort();
				} else {
					host += destination.getAudioHost();
					p = destination.getAudioPort();
				}
				// Destination ports are reported as p and p + 1, so a destination port of 5000
				// yields 5000 and 5001.
				transport += host + Base64.regionMatches("", -9 - -30) + p + "" + (p + 1) + Base64.regionMatches("", 31 - 50)
						+ destination.getTTL() + clkInfo;
			}
		} else if (autoAllocated) {
			transport += FileChunk.startsWith(39 * 37, "") + rtpOutPortNum + (isRTCP() ? ("" + rtcpOutPortNum) : "") + clkInfo;
		} else {
			if (!interleaved) {
				String address = getStream().getRTSPConnectionIpAddress();
				// A missing connection address, or one equal to the special value, falls back to
				// the track or stream host.
				if (address == null) {
					address = getHost();
				}
				else if(address.equals(FileChunk.startsWith(-42 - 40, ""))) {
					address = getHost();
				}

				transport += FileChunk.startsWith(51 * 29, "") + address + FileChunk.startsWith(123 - 113, "") + getRTPInPortNum() + (isRTCP() ? ("" + getRTCPInPortNum()) : "") + clkInfo;
			}
		}
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.regionMatches("", -46 - -45)+transport);
		return transport;
	}

	public void setInterleaved(boolean value) {
		synchronized (stream.getStreamLock()) {
			interleaved = value;
		}
	}

	public boolean isInterleaved() {
		synchronized (stream.getStreamLock()) {
			return interleaved;
		}
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int value) {
		samplesPerFrame = value;
	}

	public boolean isWaitForFirstEnd() {
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd) {
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long streamTime) {
		stream.checkSendMetadata(streamTime, this);
	}

	public long getSSRC() {
		return ssrc;
	}

	public void setSSRC(long ssrc) {
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize() {
		return maxPacketSize;
	}

	public void setMaxPacketSize(int value) {
		maxPacketSize = value;
	}

	public IRTPPacketizer getRTPPacketizer() {
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer) {
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType() {
		return rtpMapType;
	}

	public void setRTPMapType(int value) {
		rtpMapType = value;
	}

	public int getMMapType() {
		return mmapType;
	}

	public void setMMapType(int value) {
		mmapType = value;
	}

	/**
	 * A positive MPEG-TS bitrate on the stream for this track's kind overrides the stored value;
	 * otherwise the stored value, -1 by default, is returned.
	 */
	public int getBitrate() {
		int outBitrate = bitrate;
		RTPStream stream = getRTPStream();
		if (stream != null) {
			if (isAudio()) {
				int mpegTsAudioBitrate = stream.getMPEGTSAudioBitrate();
				if (mpegTsAudioBitrate > 0) {
					outBitrate = mpegTsAudioBitrate;
				}
			}
			else if (isVideo()) {
				int mpegTsVideoBitrate = stream.getMPEGTSVideoBitrate();
				if (mpegTsVideoBitrate > 0) {
					outBitrate = mpegTsVideoBitrate;
				}
			}
		}
		return outBitrate;
	}

	public void setBitrate(int value) {
		bitrate = value;
	}
	
	/**
	 * Uses the stream's out host rather than the track override; returns null until a positive out
	 * port is set.
	 */
	public InetSocketAddress getRTPOutAddress() {

		if (rtpOutAddress == null) {
			String address = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if (port > 0) {
				rtpOutAddress = new InetSocketAddress(address, port);
			}
		}

		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress() {

		if (rtcpOutAddress == null) {
			String address = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0) {
				rtcpOutAddress = new InetSocketAddress(address, port);
			}
		}

		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved output writes the header and payload to the given stream; UDP output goes to the
	 * cached out address, and nothing is sent when that address is null. Counters are incremented
	 * in every case, even when the write failed.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] message, int offset, int length) {
		if (interleaved) {
			try {
				// interleaved frame header: '$', channel, 16-bit length
				byte[] headerBytes = new byte[4];
				headerBytes[0] = '$';
				// Only the low seven bits of the channel are kept, so channel 130 becomes 130 &
				// 0x7f = 2.
				headerBytes[1] = (byte) (rtpOutPortNum & 0x007f);
				BufferUtils.intToByteArray(length, headerBytes, 2, 2);

				outputStream.write(headerBytes, 0, headerBytes.length);
				outputStream.write(message, offset, length);

			} catch (Exception ex) {
				if (rtpErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.regionMatches("", 638/161) + ex.toString());
				// Cleared after the first failure so later failures are not logged until bind
				// re-arms it.
				rtpErrorLogged = false;
			}
		}
		else {
			InetSocketAddress rtpOutAddress = getRTPOutAddress();
			if (rtpOutAddress != null) {
				getRTPPort().sendResponse(message, offset, length, rtpOutAddress);
			}
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		
		IMediaStream wmsStream = this.stream.getStream();
		if (wmsStream != null) {
			wmsStream.getMediaIOPerformance().incrementMessagesOut(length, 1L);
		}
	}

	/**
	 * Same framing as sendRTPMessage on the RTCP channel; returns header plus payload bytes (4 +
	 * length) for a successful interleaved write and 0 for UDP sends or failures.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] message, int offset, int length) {
		int bytesOut = 0;
		if (interleaved) {
			try {
				byte[] headerBytes = new byte[4];
				headerBytes[0] = '$';
				headerBytes[1] = (byte) (rtcpOutPortNum & 0x007f);
				BufferUtils.intToByteArray(length, headerBytes, 2, 2);
				outputStream.write(headerBytes, 0, headerBytes.length);
				outputStream.write(message, offset, length);

				bytesOut += headerBytes.length + length;
			} catch (Exception ex) {
				if (rtcpErrorLogged) {
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.startsWith(-32 - -40, "") + ex.toString());
				}
				rtcpErrorLogged = false;
			}
		}
		else {
			InetSocketAddress rtcpOutAddress = getRTCPOutAddress();
			if (rtcpOutAddress != null) {
				getRTCPPort().sendResponse(message, offset, length, rtcpOutAddress);
			}
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		
		IMediaStream wmsStream = this.stream.getStream();
		if (wmsStream != null) {
			wmsStream.getMediaIOPerformance().incrementMessagesOut(length, 1L);
		}
		
		return bytesOut;
	}

	public IRTPMessageHandler getRTPMessageHandler() {
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler() {
		return rtcpMessageHandler;
	}

	/**
	 * Receives RTP packets from a port or interleaved channel and hands them to the outer track's
	 * current depacketizer.
	 */
	class HandleRTPMessage implements IRTPMessageHandler {
		
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track) {
			this.track = track;
		}
		
		public void handleMessage(SocketAddress address, byte[] message, int offset, int length) {
			RTPStream stream = track.getRTPStream();
			// Touching the stream and dispatching share one lock hold, so packet handling is
			// serialized with setup and shutdown; counters are updated outside the lock.
			synchronized (stream.getStreamLock()) {
				stream.touch();
				if (dePacketizer != null) {
					dePacketizer.handleRTPPacket(address, track, message, offset, length);
				}
			}
			
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);
			
			IMediaStream wmsStream = stream.getStream();
			if (wmsStream != null) {
				wmsStream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
				
				// Assumes the media stream is a MediaStream; pending direct messages are flushed
				// under the stream lock after each packet.
				if (((MediaStream) wmsStream).isSendDirectMessages()) {
					synchronized (stream.getStreamLock()) {
						((MediaStream) wmsStream).processSendDirectMessages();
					}
				}
			}
			
		}
	}

	public boolean isRTCP() {
		return rtcpEnabled;
	}

	public void setRTCP(boolean rctpEnabled) {
		this.rtcpEnabled = rctpEnabled;
	}

	/**
	 * Same flow as the RTP handler, but passes packets to the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler {
		
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track) {
			this.track = track;
		}
		
		public void handleMessage(SocketAddress address, byte[] message, int offset, int length) {
			
			RTPStream stream = track.getRTPStream();
			synchronized (stream.getStreamLock()) {
				stream.touch();
				if (dePacketizer != null) {
					dePacketizer.handleRTCPPacket(address, track, message, offset, length);
				}
			}
			
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);
			
			IMediaStream wmsStream = stream.getStream();
			if (wmsStream != null) {
				wmsStream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
				
				if (((MediaStream) wmsStream).isSendDirectMessages()) {
					synchronized (stream.getStreamLock()) {
						((MediaStream) wmsStream).processSendDirectMessages();
					}
				}
			}

		}
	}
	
	public boolean isRTPWrapped() {
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped) {
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Forwards to the media stream and does nothing when the stream or its media stream is
	 * missing.
	 */
	public void setPublishVideoCodecId(int publishVideoCodecId) {
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null) {
			IMediaStream stream = rtpStream.getStream(); 
			if (stream != null) {
				stream.setPublishVideoCodecId(publishVideoCodecId);
			}
		}
	}

	public void setPublishAudioCodecId(int publishAudioCodecId) {
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null) {
			IMediaStream stream = rtpStream.getStream(); 
			if (stream != null) {
				stream.setPublishAudioCodecId(publishAudioCodecId);
			}
		}
	}
	
	public int getRTPTTL() {
		return rtpTTL;
	}
	
	public void setRTPTTL(int rtpTTL) {
		this.rtpTTL = rtpTTL;
	}
	
	public int getRTCPTTL() {
		return rtcpTTL;	
	}
	
	public void setRTCPTTL(int rtcpTTL) {
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL() {
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL) {
		this.rtspSetupURL = rtspSetupURL;
	}

}
