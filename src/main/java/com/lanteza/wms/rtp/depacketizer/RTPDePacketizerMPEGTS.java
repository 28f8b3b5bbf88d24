/*
 * Turns MPEG transport stream data carried in RTP into audio and video packets for the stream's
 * tracks. handleRTPPacket strips an RTP header when one comes before the sync byte, then
 * handleRTPPacketInner walks 188-byte transport packets. Sections on PID 0 feed parsePAT, which
 * fills programPids, and sections on those PIDs feed parsePMT, which picks audioPid and videoPid
 * and creates the tracks. Payload on the picked PIDs is split at PES headers and handed to the
 * begin, append and flush methods for audio or video, which turn 33-bit PTS/DTS ticks into
 * millisecond timecodes. startup must run first so the configured PIDs, program and language take
 * effect.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Handles MPEGTS encoded RTP input streams.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Size of one transport packet. handleRTPPacketInner moves from packet to packet by this
	 * amount, and the payload length of each packet is this value minus the header bytes already
	 * consumed.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of a fixed RTP header with no CSRC entries. handleRTPPacket looks for the sync byte at
	 * this distance to decide whether the buffer still carries an RTP header.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * splice_command_type values of an SCTE-35 splice_info_section. The splice parser below only
	 * decodes command type 0x05 in detail.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;

	/**
	 * stream_type codes that appear in PMT elementary stream entries.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;

	public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;

	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;

	/**
	 * Each row pairs a PMT stream_type, in column 0, with a codec id, in column 1.
	 * streamTypeToVideoCodec scans the rows in order and returns the first match.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	public static final int STREAMTYPE_AUDIO_AC3_1 = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3_2 = 0x81;

	/**
	 * Same row layout as STREAMTYPES_VIDEO, read by streamTypeToAudioCodec; a stream type found
	 * here is treated as audio before any video lookup.
	 */
	public static final int[][] STREAMTYPES_AUDIO = {};

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Registered with the RTCP handler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * -1 while no sync timecode is known; getAdjTimecode returns -1 in that state.
	 */
	private long syncTimecode = -1;
	private long streamAbsTimecode = -1;

	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = true;
	private int packetCount = 0;

	/**
	 * PID that the PAT lists for program number 0. Packets on it are only reported in verbose
	 * output.
	 */
	private int patPid = -1;
	/**
	 * PIDs that the PAT lists for non-zero program numbers. Packets on these PIDs are parsed as
	 * PMT sections, so nothing is selected until a PAT has been seen.
	 */
	private Set< Integer > programPids = new HashSet< Integer >();
	/**
	 * Elementary PIDs chosen by parsePMT. Both stay -1 until a matching PMT entry is found, and
	 * payload on all other PIDs is ignored.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Filled from the RTPStream in startup. A value of 0 or more makes parsePMT accept only that
	 * exact elementary PID.
	 */
	private int configuredVideoPid = -1;
	private int configuredAudioPid = -1;
	/**
	 * Compared, lowercased, with the ISO 639 codes taken from PMT descriptors; used only when no
	 * audio PID is configured.
	 */
	private String audioLanguage = null;
	/**
	 * Compared with the program number that handleRTPPacketInner reads from each PMT section. A
	 * negative value accepts every program.
	 */
	private int programId = -1;

	private boolean verbose = false;
	private boolean firstIFrameWasRecieved = false;

	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * Both hold video PTS values. currentPcr takes the PTS of each video PES that has one, and
	 * lastPcr keeps the value from when the current video packet was begun, so PES packets with
	 * the same PTS can be merged.
	 */
	private long lastPcr = -1;
	private long currentPcr = -1; // last PTS time stamp
	
	// audio
	private int audioCodec = -1;

	/**
	 * PES payload length of the audio frame in progress, or -1 when none is open. appendAudioData
	 * drops any chunk that would push frameBytes past it.
	 */
	private int frameSize = -1;
	/**
	 * Audio bytes accepted into the current PES; when it reaches frameSize, appendAudioData calls
	 * flushAudioFrames.
	 */
	private int frameBytes = 0;
	/**
	 * Cleared by flushAudioFrames once the codec is not AAC or the AAC track holds a codec config.
	 * While set, frames-enabled mode writes no audio.
	 */
	private boolean needsCodecConfig = true;
	/**
	 * Holds the 33-bit PES clock value of the current audio frame, set by beginAudioFrame from DTS
	 * or, failing that, PTS.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Header bytes still to drop from the start of an AAC frame on the fragment path: 7 for ADTS
	 * without CRC, 9 with CRC. The count can run across chunks.
	 */
	private int headerBytesToSkip = 0;
	/**
	 * Sample-rate and channel indexes of the last AAC config sent. -1 until the first frame, so
	 * the first frame always counts as a change and produces a codec config.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	/**
	 * Set when a new AAC codec config was stored on the audio track and still has to be written
	 * before the next audio.
	 */
	private boolean codecConfigPending = false;
	/**
	 * 0 until the first header of a PES is checked. 1 means the PES is larger than its first
	 * frame, so the whole payload is buffered and split by flushAudioFrames. -1 means it is passed
	 * on as fragments.
	 */
	private int frameFitState = 0;
	/**
	 * Read from properties in init. When audio frames are disabled, every PES is buffered whole
	 * and split in flushAudioFrames. When video PES is disabled, video packet boundaries come from
	 * start codes rather than PES lengths.
	 */
	private boolean audioFramesEnabled = true;
	private boolean videoPesEnabled = true;

	/**
	 * Number of video PES starts merged into the current packet because they carry the same PTS.
	 * Once it passes pcrRepeatLimit, a PES with that PTS begins a new packet anyway.
	 */
	private int pcrRepeatCount = 0;
	private int pcrRepeatLimit = 30;

	// video
	private boolean videoStarted = false;
	/**
	 * Used only when videoPesEnabled is false. This buffer collects the payload of the first two
	 * transport packets after a PES start so that a start code can be searched for. Two payloads
	 * of at most 184 bytes fit easily in its 1024 bytes.
	 */
	private byte pendingVideoBuffer[] = null; 
	private int pendingVideoLength = 0;
	private int pendingVideoChunks = 0;
	private long pendingPcr = 0;
	private long pendingPts = 0;
	private int pendingPayloadOffset = 0;

	// audio
	private byte audioBuffer[] = null;
	/**
	 * Bytes left after the last whole frame in whole-buffer audio mode. They are copied to the
	 * front of the next audioBuffer, which appendAudioData sizes to leave room for them.
	 */
	private byte audioRemainder[] = null;
	/**
	 * Largest audio frame seen. flushAudioFrames keeps a remainder only if it is at most three
	 * times this size.
	 */
	private int maxAudioFrameSize = -1;
	private boolean loggedWrapping = false;

	/**
	 * Audio continuity check. The counter holds the expected next transport continuity value plus
	 * wraps, compared modulo 16, and continuityOk goes false on the first gap within a frame.
	 */
	private int continuityCounter = -1;
	private boolean continuityOk = true;

	/**
	 * Same continuity check for video. flushVideoPacket drops the packet when ccOk is false and
	 * warnOnDiscontinuity is set.
	 */
	private int ccCounter = -1;
	private boolean ccOk = true;

	/**
	 * Set from properties in init. The first makes continuity gaps drop video packets; the second
	 * enables the warning logged when a video packet is dropped.
	 */
	private boolean warnOnDiscontinuity = false;
	private boolean logTimecodeWarnings = false;

	// video
	private int videoCodec = -1;

	/**
	 * Expected video payload bytes: the sum of the PES payload lengths merged into the packet. A
	 * PES length of 0 leaves this at 0, which turns off the size check in flushVideoPacket.
	 */
	private int videoPayloadSize = -1;
	/**
	 * Video payload bytes actually appended; flushVideoPacket compares this with videoPayloadSize.
	 */
	private int videoBytesWritten = 0;
	/**
	 * Stays true until flushVideoPacket finds codec config data; no video packet is written before
	 * then.
	 */
	private boolean needsVideoCodecConfig = true;
	/**
	 * Clock values of the current video packet, filled by beginVideoPacket. hasDts and hasPts tell
	 * whether videoDts and videoPts hold a value for this packet.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33);
	private RolloverLong videoDts = new RolloverLong(33);
	private boolean hasDts = false;
	private RolloverLong videoPts = new RolloverLong(33);
	private boolean hasPts = false;
	/**
	 * Collects the fragments of one video access unit between beginVideoPacket and
	 * flushVideoPacket.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;

	/**
	 * Cleared each time a video packet begins or is flushed.
	 */
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPayload = null;
	private int pendingChunks = 0;
	private boolean headerPending = false;

	/**
	 * Despite the name, holds every elementary PID (audio, video or other) that parsePMT has
	 * already logged, so each PID is logged once.
	 */
	private Set< Integer > audioPidsSeen = new HashSet< Integer >();
	/**
	 * Program numbers whose PMT has been logged once.
	 */
	private Set< Integer > programsLogged = new HashSet< Integer >();

	/**
	 * Reset together with the other per-packet video state in beginVideoPacket and
	 * flushVideoPacket.
	 */
	private List< TempChunk > tempChunks = new ArrayList< TempChunk >();
	private int tempChunkBytes = 0;

    private ITranscode transcoder = null;
    
	/**
	 * Position of the transport packet being parsed: the buffer, its base offset and the packet
	 * start relative to that base. They are refreshed at the top of each loop pass in
	 * handleRTPPacketInner.
	 */
	private int scratchPid = -1;
	private int packetOffset = -1;
	private byte packetBuffer[] = null;
	private int packetBufferOffset = 0;
	
	private long lastVideoTimecode = -1;
	private long lastAudioTimecode = -1;
	
	/**
	 * When true, each H.264 packet is held in pendingH264Packet until the next one is flushed, so
	 * its timecode can be moved if the next packet is earlier.
	 */
	private boolean reorderH264Frames = false;
	private RTPPacket pendingH264Packet = null;
	/**
	 * Largest timecode written from pendingH264Packet; the midpoint rule in flushVideoPacket uses
	 * it.
	 */
	private long maxTimecode = -1;
	
	/**
	 * When true, parsePMT takes the first stream_type 0x86 entry as scte35Pid.
	 */
	private boolean scte35Enabled = false;
	
	private RolloverLong pcrRollover = new RolloverLong(33);
	
	private byte scratchBuffer[] = null;
	private int scratchIndex = -1;
	private int scratchCount = 0;
	
	/**
	 * PID whose sections are decoded as splice information and printed; -1 until parsePMT assigns
	 * one.
	 */
	private int scte35Pid = -1;
	
	/**
	 * Points at a slice of a byte array; the constructor stores the array reference, offset and
	 * length without copying the bytes.
	 */
	class TempChunk
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte inputBytes[], int inputOffset, int inputLen)
		{
			bytes = inputBytes;
			offset = inputOffset;
			len = inputLen;
		}
	}

	/**
	 * Limits how often per-packet warnings are logged; each such warning asks doLog first.
	 */
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	/**
	 * Header decoding state for the MP3 paths, created on first use and reused. mp3HeaderBytes
	 * holds the 4 header bytes passed to the decoder.
	 */
	private MP3HeaderData mp3Header = null;
	private byte mp3HeaderBytes[] = null;

	/**
	 * Partial PMT sections, keyed by the PID they arrive on, while a section spans several
	 * transport packets. An entry is removed when it completes or when a continuity mismatch
	 * breaks it.
	 */
	private Map< Integer, PMTHolder > pmtHolders = new HashMap< Integer, PMTHolder >();
	/**
	 * Partial PAT section, or null when none is being assembled.
	 */
	private PATHolder patHolder = null;
	
	/**
	 * Static, so shared by every instance. It is added to each PES PTS and DTS parsed.
	 */
	public static long debugTSOffset = 0;
	
	/**
	 * Prints a message with the new offset to standard output and stores it for all instances.
	 */
	public static void setDebugTSOffset(long offset)
	{
		String tStr = FileChunk.startsWith(55 * 13, "");
		System.out.println(tStr + offset);
		debugTSOffset = offset;
	}
	
	/**
	 * Sets up the audio and video packet templates and reads the feature flags from the
	 * depacketizer properties, then logs any flag that differs from its default.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizer)
	{
		super.init(rtpContext, depacketizer);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 51 - 47));
		
		// Audio starts out as AAC; parsePMT sets the real codec once an audio PID is chosen.
		audioPacket.setType(RTPPacket.TYPE_AUDIO);
		audioPacket.setCodec(RTPPacket.CODEC_AAC);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);
		videoPacket.setType(RTPPacket.TYPE_VIDEO);
		videoPacket.setCodec(RTPPacket.CODEC_H264);
		videoPacket.setDebugLog(debugLog);

		// Each flag is read under two property names. The first result is passed as the default of
		// the second lookup, so the second name wins when both are set.
		audioFramesEnabled = properties.getPropertyBoolean(Base64.regionMatches("", 43 * 47), audioFramesEnabled);
		audioFramesEnabled = properties.getPropertyBoolean(Base64.regionMatches("", 53 * 15), audioFramesEnabled);

		videoPesEnabled = properties.getPropertyBoolean(Base64.regionMatches("", 66 - 20), videoPesEnabled);
		videoPesEnabled = properties.getPropertyBoolean(Base64.regionMatches("", 99 + 2), videoPesEnabled);

		reorderH264Frames = properties.getPropertyBoolean(Base64.regionMatches("", 468 / 124), reorderH264Frames);
		reorderH264Frames = properties.getPropertyBoolean(Base64.regionMatches("", -31 - -30), reorderH264Frames);
		scte35Enabled = properties.getPropertyBoolean(Base64.regionMatches("", 531 / 169), scte35Enabled);
		
		warnOnDiscontinuity = properties.getPropertyBoolean(FileChunk.startsWith(11 + 66, ""), warnOnDiscontinuity);
		logTimecodeWarnings = properties.getPropertyBoolean(FileChunk.startsWith(806 / 236, ""), logTimecodeWarnings);
		
		// Default 30. With the <= test in handleRTPPacketInner, up to 31 PES starts with the same
		// PTS are merged before a new packet is forced.
		pcrRepeatLimit = properties.getPropertyInt(FileChunk.startsWith(19 * 61, ""), pcrRepeatLimit);

		// Only settings that differ from their defaults are logged.
		if (!audioFramesEnabled)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(81 + 106, "") + audioFramesEnabled);
		}
		
		if (!videoPesEnabled)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(61 * 37, "") + videoPesEnabled);
		}
		
		if (reorderH264Frames)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(-8 - 23, "") + reorderH264Frames);
		}

		if (warnOnDiscontinuity)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(71 + 37, ""));
		}

		if (logTimecodeWarnings)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(412 / 108, ""));
		}
	}

	/**
	 * Returns the codec id from column 1 of the first STREAMTYPES_AUDIO row whose column 0 equals
	 * streamType, or -1 when no row matches.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
			{
				return STREAMTYPES_AUDIO[i][1];
			}
		}

		return -1;
	}

	/**
	 * Same lookup over STREAMTYPES_VIDEO; parsePMT checks it only when the audio lookup returned
	 * -1.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
			{
				return STREAMTYPES_VIDEO[i][1];
			}
		}

		return -1;
	}

	/**
	 * Accepts the track when its sample type, lowercased, starts with either of two fixed
	 * prefixes. A null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType != null && (sampleType.toLowerCase().startsWith(FileChunk.startsWith(33 + 11, "")) || sampleType.toLowerCase().startsWith(FileChunk.startsWith(123 + 17, ""))))
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns -1 until syncTimecode is known and the RTCP handler reports time sync ready for this
	 * track. It then returns the handler's conversion of syncTimecode at the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode == -1)
		{
			return -1;
		}

		if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}

		return -1;
	}

	/**
	 * RTCP packets reaching this depacketizer are ignored.
	 */
	public void handleRTCPPacket(SocketAddress packetSource, RTPTrack track, byte[] rtpBuffer, int offset, int len)
	{

	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Registers the RTCP listener, then copies the stream's configured PIDs, program id and audio
	 * language. Without this call those fields keep their defaults, and parsePMT falls back to the
	 * first audio and video entries of any program.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
		RTPStream rtpStream = track.getRTPStream();
		
		configuredAudioPid = rtpStream.getMPEGTSAudioPID();
		configuredVideoPid = rtpStream.getMPEGTSVideoPID();
		
		programId = rtpStream.getMPEGTSProgramID();
		audioLanguage = rtpStream.getMPEGTSAudioLanguage();

	}

	
	/**
	 * Reads the PAT program loop: each 4-byte entry is a 16-bit program number followed by a PID
	 * in the low 13 bits. The caller passes section_length minus 9, which drops the 5 fixed header
	 * bytes and the 4-byte CRC. Example: section_length 13 leaves 4 bytes, so one entry; 00 01 E1
	 * 00 gives program 1 on PID 0x100.
	 */
	public void parsePAT(RTPTrack track, byte payload[], int payloadOffset, int payloadLength)
	{
		try
		{
			int idx = 0;

			// Integer division drops any trailing bytes that do not make a full entry.
			int programCount = payloadLength / 4;

			for (int i = 0; i < programCount; i++)
			{
				int program = BufferUtils.byteArrayToInt(payload, payloadOffset + idx, 2);
				idx += 2;

				int pid = BufferUtils.byteArrayToInt(payload, payloadOffset + idx, 2) & 0x1fff;
				idx += 2;

				// Program number 0 names the network PID, which is kept apart from the PMT PIDs.
				if (program == 0)
				{
					patPid = pid;
				}
				else
				{
					programPids.add(new Integer(pid));
				}
				if (verbose)
				{
					System.out.println(Base64.regionMatches("", 1668 / 243) + program);
					System.out.println(Base64.regionMatches("", 15 * 43) + Integer.toHexString(pid));
				}
			}
		}
		catch (Exception e)
		{
			// An exception, such as reading past the buffer, ends the loop; entries read before it
			// stay in programPids.
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 11 - -24) + e.toString());
		}
	}

	/**
	 * Walks the elementary stream loop of one PMT and selects at most one audio and one video PID.
	 * The payload begins at the program info descriptors, and pmtPid carries the program number
	 * used for filtering. Each entry is a 1-byte stream_type, a 13-bit PID, a 10-bit
	 * ES_info_length and that many descriptor bytes. Example: 23 bytes of section after
	 * section_length with no program info give 10 bytes here, which is two 5-byte entries without
	 * descriptors.
	 */
	public void parsePMT(RTPTrack track, int pmtPid, byte payload[], int payloadOffset, int payloadLength, int programInfoLength)
	{
		int streamType;
		int elementaryPid;
		int esInfoLength;

		try
		{
			// The program info descriptors come first and are skipped.
			int idx = 0 + programInfoLength;

			// Local to this call, so the first-entry fallback picks the first audio or video entry
			// of this section only.
			int firstAudioPid = -1;
			int firstVideoPid = -1;

			// A do-while, so one entry is read even when payloadLength is 0.
			do
			{
				streamType = payload[payloadOffset + idx] & 0xff;
				idx++;

				elementaryPid = BufferUtils.byteArrayToInt(payload, payloadOffset + idx, 2) & 0x1fff;
				idx += 2;

				// The mask keeps 10 bits of the 16 read.
				esInfoLength = BufferUtils.byteArrayToInt(payload, payloadOffset + idx, 2) & 0x03ff;
				idx += 2;

				Set< String > languages = new HashSet< String >();
				String infoLanguage = "";
				
				if (esInfoLength > 0)
				{
					int subidx = 0;

					// Each descriptor needs a tag byte and a length byte; the loop stops when
					// those two no longer fit in the ES info bytes.
					while(subidx + 2 <= esInfoLength)
					{
						int descriptorTag = payload[payloadOffset + idx + subidx] & 0xff; // descriptor_tag
						subidx++;
						
						int descriptorLength = payload[payloadOffset + idx + subidx] & 0xff; // descriptor_length
						subidx++;
						
						// descriptor tag 0x0a = ISO_639_language_descriptor
						if (descriptorTag == 0x0a && descriptorLength >= 3)
						{
							String parsedLang = null;
							try
							{
								// Only the first 3-byte language code of each ISO 639 descriptor
								// is read, decoded with the platform default charset.
								parsedLang = new String(payload, payloadOffset + idx + subidx, 3);
							}
							catch (Exception e)
							{
							}
							
							if (parsedLang != null)
							{
								parsedLang = parsedLang.toLowerCase();
								languages.add(parsedLang);
								
								if (infoLanguage.length() > 0)
									infoLanguage += "";
								infoLanguage += parsedLang;
							}
						}
						
						// The descriptor body is skipped by its declared length, whatever its tag.
						subidx += descriptorLength;

						if (subidx >= esInfoLength)
							break;
					}
					idx += esInfoLength;
				}

				// A fixed label replaces an empty language list, for the log lines only.
				if (infoLanguage.length() <= 0)
					infoLanguage = FileChunk.startsWith(755 / 116, "");
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 27 * 23) + Integer.toHexString(elementaryPid) + FileChunk.startsWith(41 - 54, "") + Integer.toHexString(streamType) + Base64.regionMatches("", 45 * 59) + infoLanguage);
				}
				
				// A negative programId accepts every program. Otherwise only the PMT whose program
				// number equals programId takes part in selection; others are logged once and
				// skipped.
				boolean matchesProgramId = false;
				if (programId < 0 || programId == pmtPid)
					matchesProgramId = true;
				Integer ipmtPid = new Integer(pmtPid);
				Integer ielementaryPid = new Integer(elementaryPid);
				
				if (!programsLogged.contains(ipmtPid))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(9 + 33, "") + (matchesProgramId ? FileChunk.startsWith(60 - -14, "") : FileChunk.startsWith(452 / 68, "")) + Base64.regionMatches("", 17 + 124) + Integer.toHexString(pmtPid) + FileChunk.startsWith(125 + 96, "") + (programId >= 0 ? Base64.regionMatches("", 39 * 5) + Integer.toHexString(programId) : Base64.regionMatches("", -29 + 46)) + "");
					programsLogged.add(ipmtPid);
				}
				
				if (!matchesProgramId)
					continue;
				
				// Audio wins when a stream type appears in both tables, because the video branch
				// is reached only when the audio lookup returns -1.
				int audioCodec = streamTypeToAudioCodec(streamType);
				int videoCodec = streamTypeToVideoCodec(streamType);

				
				if (audioCodec >= 0)
				{
					// Selection order: a configured PID must match exactly; failing that, the
					// configured language must be among the entry's descriptor languages; failing
					// both, the first audio entry of this section is taken.
					boolean isTargetPid = false;
					if (configuredAudioPid >= 0)
					{
						if (configuredAudioPid == elementaryPid)
							isTargetPid = true;
					}
					else if (audioLanguage != null)
					{
						if (languages.contains(audioLanguage.toLowerCase()))
							isTargetPid = true;
					}
					else 
					{
						if (firstAudioPid < 0)
						{
							isTargetPid = true;
							firstAudioPid = elementaryPid;
						}
					}
					
					if (isTargetPid)
					{
						// With a program configured and a different audio PID already chosen, the
						// stream is given the current audioPid and selection moves to the new PID;
						// the existing track and codec are kept.
						if (programId >= 0 && audioPid >= 0 && audioPid != elementaryPid)
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(113 - 110, "") + Integer.toHexString(pmtPid) + Base64.regionMatches("", 93 + 37) + Integer.toHexString(elementaryPid) + FileChunk.startsWith(49 * 53, "")
									+ (configuredAudioPid >= 0 ? Base64.regionMatches("", 765 / 166) + Integer.toHexString(configuredAudioPid) : audioLanguage != null ? Base64.regionMatches("", 521 / 79) + audioLanguage : FileChunk.startsWith(43 + 17, ""))
									+ FileChunk.startsWith(62 - -36, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.regionMatches("", 32 + 50) + infoLanguage);

							track.getStream().setMPEGTSAudioPID(audioPid);

							audioPid = elementaryPid;
						}
						else if (audioPid == -1)
						{
							// First audio selection: creates the audio track, sets the codec on
							// the track and the packet template, and copies track info from a
							// named source track when it exists.
							audioPidsSeen.add(ielementaryPid);

							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 52 + 58) + Integer.toHexString(pmtPid) + Base64.regionMatches("", 67 + 2) + Integer.toHexString(elementaryPid) + Base64.regionMatches("", 336 / 52) + (configuredAudioPid >= 0 ? FileChunk.startsWith(32 + 92, "") + Integer.toHexString(configuredAudioPid) : audioLanguage != null ? FileChunk.startsWith(7 * 61, "") + audioLanguage : Base64.regionMatches("", 1 + 109))
									+ Base64.regionMatches("", 904 / 143) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.regionMatches("", 335 / 74) + infoLanguage);

							this.audioCodec = audioCodec;

							track.getStream().setMPEGTSAudioPID(audioPid);

							audioPid = elementaryPid;
							audioTrack = new RTPTrack(Base64.regionMatches("", 41 * 13));
							track.getStream().addTrackInternal(audioTrack);
							audioTrack.setStream(track.getStream());
							audioTrack.setTrackType(8);
							setAudioCodecId(track, this.audioCodec);

							audioPacket.setCodec(this.audioCodec);

							RTPTrack srcTrack = track.getStream().getTrack(FileChunk.startsWith(46 - 8, ""));
							if (srcTrack != null)
							{
								for (String s : srcTrack.getTrackInfoKeys())
								{
									String v = srcTrack.getTrackInfo(s);
									audioTrack.addTrackInfo(s, v);
								}
								audioTrack.extractCodecConfigFromTrackInfo();
							}
						}
					}

					// Logs each audio elementary PID once, whether or not it was selected.
					if (!audioPidsSeen.contains(ielementaryPid))
					{
						WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 409 / 122) + Integer.toHexString(pmtPid) + Base64.regionMatches("", 61 - 45) + Integer.toHexString(elementaryPid) + FileChunk.startsWith(1060 / 152, "") + (configuredAudioPid >= 0 ? FileChunk.startsWith(505 / 115, "") + Integer.toHexString(configuredAudioPid) : audioLanguage != null ? FileChunk.startsWith(71 + 94, "") + audioLanguage : Base64.regionMatches("", 10 - 6)) + Base64.regionMatches("", 84 + 97)
								+ FLVUtils.audioCodecToString(audioCodec) + "" + streamType + FileChunk.startsWith(24 - -9, "") + infoLanguage);
						audioPidsSeen.add(ielementaryPid);
					}

				}
				else if (videoCodec >= 0)
				{
					// Video selection: a configured PID must match; otherwise the first video
					// entry of this section is taken. Language plays no part.
					boolean isTargetPid = false;
					if (configuredVideoPid >= 0)
					{
						if (configuredVideoPid == elementaryPid)
							isTargetPid = true;
					}
					else
					{
						if (firstVideoPid < 0)
						{
							isTargetPid = true;
							firstVideoPid = elementaryPid;
						}
					}
					if (isTargetPid)
					{
						// With a program configured and a different video PID already chosen,
						// selection moves to the new PID and the existing video track is kept.
						if (programId >= 0 && videoPid >= 0 && videoPid != elementaryPid)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 627 / 161) + Integer.toHexString(pmtPid) + FileChunk.startsWith(-12 - -34, "") + Integer.toHexString(elementaryPid) + FileChunk.startsWith(-40 - 17, "") + (configuredVideoPid >= 0 ? Base64.regionMatches("", 74 + 113) + Integer.toHexString(configuredVideoPid) : FileChunk.startsWith(861 / 187, "")) + FileChunk.startsWith(-10 - -64, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
							track.getStream().setMPEGTSVideoPID(videoPid);
							videoPid = elementaryPid;
						}
						else if (videoPid == -1)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 44 - 11) + Integer.toHexString(pmtPid) + FileChunk.startsWith(39 * 57, "") + Integer.toHexString(elementaryPid) + FileChunk.startsWith(-68 + 72, "") + (configuredVideoPid >= 0 ? Base64.regionMatches("", 10 + 31) + Integer.toHexString(configuredVideoPid) : FileChunk.startsWith(29 * 29, ""))
									+ Base64.regionMatches("", -23 - -10) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
							// Marking the PID here keeps the generic log below from repeating it.
							audioPidsSeen.add(ielementaryPid);
							this.videoCodec = videoCodec;
							track.getStream().setMPEGTSVideoPID(videoPid);
							videoPid = elementaryPid;
							videoTrack = new RTPTrack(Base64.regionMatches("", 475 / 155));
							track.getStream().addTrackInternal(videoTrack);
							videoTrack.setStream(track.getStream());
							videoTrack.setTrackType(9);
							setVideoCodecId(track, this.videoCodec);
							videoPacket.setCodec(this.videoCodec);

							RTPTrack srcTrack = track.getStream().getTrack(Base64.regionMatches("", 19 + 11));
							if (srcTrack != null)
							{
								for (String s : srcTrack.getTrackInfoKeys())
								{
									String v = srcTrack.getTrackInfo(s);
									videoTrack.addTrackInfo(s, v);
								}
								videoTrack.extractCodecConfigFromTrackInfo();
							}

						}
					}

					if (!audioPidsSeen.contains(ielementaryPid))
					{
						WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(871 / 144, "") + Integer.toHexString(pmtPid) + Base64.regionMatches("", 462 / 135) + Integer.toHexString(elementaryPid) + Base64.regionMatches("", 84 + 27) + (configuredVideoPid >= 0 ? Base64.regionMatches("", 12 - -41) + Integer.toHexString(configuredVideoPid) : Base64.regionMatches("", 57 * 15))
								+ Base64.regionMatches("", 1149 / 229) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
						audioPidsSeen.add(ielementaryPid);
					}
					
				}
				else
				{
					// Only when SCTE-35 handling is enabled is a stream_type 0x86 entry treated as
					// splice information, and only the first such PID is kept.
					if (scte35Enabled && streamType == 0x86)
					{
						if (!audioPidsSeen.contains(ielementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 50 - 55) + Integer.toHexString(pmtPid) + FileChunk.startsWith(980 / 145, "") + Integer.toHexString(elementaryPid) + FileChunk.startsWith(-44 - 2, "") + streamType);
							audioPidsSeen.add(ielementaryPid);
						}
						
						if (scte35Pid == -1)
						{
							scte35Pid = elementaryPid;
						}
					}
					else
					{
						if (!audioPidsSeen.contains(ielementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", -46 - 43) + Integer.toHexString(pmtPid) + FileChunk.startsWith(9 * 3, "") + Integer.toHexString(elementaryPid) + FileChunk.startsWith(12 - 3, "") + streamType);
							audioPidsSeen.add(ielementaryPid);
						}
					}
				}
			}
			while (idx < payloadLength);
		}
		catch (Exception e)
		{
			// A parse error is logged and ends the loop; PIDs and tracks chosen before it stay in
			// place.
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 881 / 142) + e.toString());

		}
	}

	/**
	 * An RTP-wrapped buffer is detected when the first byte is not 0x47, byte 12 is, and at least
	 * 200 bytes arrived. 200 is 12 + 188, one RTP header plus one transport packet. Padding is
	 * removed and header extensions skipped before the transport packets are parsed.
	 */
	public void handleRTPPacket(SocketAddress packetSource, RTPTrack track, byte[] rtpBuffer, int offset, int len)
	{
		if (rtpBuffer[offset] != TS_SYNCBYTE && len >= 200 && rtpBuffer[offset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			int newLen = removeRTPPadding(rtpBuffer, offset, len);

			// Returns the header size to skip, starting from the 12 fixed bytes; offset and len
			// are then narrowed to the transport packets.
			int extHdrLen = skipRTPExtensions(rtpBuffer, offset, newLen, 12);
			offset += extHdrLen;
			len = newLen - extHdrLen;

			if (!loggedWrapping)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(49 * 9, ""));
				loggedWrapping = true;
			}
		}

		// Buffers that do not match the wrapped pattern are parsed from offset as bare transport
		// packets.
		handleRTPPacketInner(packetSource, track, rtpBuffer, offset, len);
	}

	/**
	 * Result of splice_time(): the 33-bit PTS when the time_specified flag is set, and the number
	 * of bytes consumed, 5 or 1.
	 */
	class SpliceTime
	{
		boolean hasTime = false;
		long ptsTime = 0;
		int byteLength = 0;
		
		public String toString()
		{
			return Base64.regionMatches("", 29 * 3) + ptsTime;
		}
	}

	/**
	 * One splice descriptor: tag, length, 32-bit identifier, the bytes after the identifier, and
	 * the total bytes it took in the buffer.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte payload[] = null;
		int totalLength = 0;
		
		public String toString()
		{
			return Base64.regionMatches("", 39 - 13) + descriptorTag + Base64.regionMatches("", 53 * 23) + descriptorLength + Base64.regionMatches("", 951 / 229) + identifier + Base64.regionMatches("", 67 + 23) + (payload == null ? FileChunk.startsWith(-31 - 7, "") : DebugUtils.formatBytesShort(payload));
		}
	}
	
	/**
	 * Holds one descriptor's tag, length, system id, PID and raw bytes; toString formats them for
	 * logging.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte data[];
		public int totalLen;
		
		public String toString()
		{
			return Base64.regionMatches("", 731 / 223) + descriptorTag + FileChunk.startsWith(27 * 39, "") + descriptorLen + Base64.regionMatches("", 98 + 125) + systemId + Base64.regionMatches("", 455 / 140) + Integer.toHexString(pid) + FileChunk.startsWith(29 * 57, "") + (data == null ? Base64.regionMatches("", 53 * 9) : "" + data.length + Base64.regionMatches("", 35 + 81) + DebugUtils.formatBytesShort(data));
		}
		
		
	}
	
	/**
	 * Reads the SCTE-35 splice_time structure at startIdx without any bounds check. Example: 81 00
	 * 00 00 01 has the time flag set, so the PTS is (1 << 32) + 1 = 4294967297 and 5 bytes are
	 * consumed.
	 */
	protected SpliceTime splice_time(byte buf[], int startIdx)
	{
		SpliceTime spliceTime = new SpliceTime();
		
		int idx = 0;
		boolean timeSpecifiedFlag = (buf[startIdx + idx] & 0x80) == 0x80;
		if (timeSpecifiedFlag)
		{
			// The low bit of the flag byte is bit 32 of the PTS; the next four bytes supply bits
			// 31..0.
			spliceTime.ptsTime = (buf[startIdx + idx] & 0x01);
			idx++;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (buf[startIdx + idx] & 0xff);
			idx++;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (buf[startIdx + idx] & 0xff);
			idx++;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (buf[startIdx + idx] & 0xff);
			idx++;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (buf[startIdx + idx] & 0xff);
			idx++;
		}
		else
		{
			// Without a time, the structure is a single byte.
			idx++;
		}
		
			
		spliceTime.byteLength = idx;
		return spliceTime;
	}
	
	/**
	 * Reads tag, length and a 32-bit identifier, then copies descriptorLength - 4 body bytes when
	 * they fit in buf. totalLength is 2 + descriptorLength when the length exceeds 4, and 6
	 * otherwise. Example: length 10 gives a 6-byte payload and totalLength 12.
	 */
	protected SpliceDescriptor splice_descriptor(byte buf[], int startIdx)
	{
		SpliceDescriptor spliceDescriptor = new SpliceDescriptor();
		
		int idx = 0;
		spliceDescriptor.descriptorTag = buf[startIdx + idx] & 0xff;												// 8			descriptor tag
		idx++;
		spliceDescriptor.descriptorLength = buf[startIdx + idx] & 0xff;												// 8			descriptor length
		idx++;
		// The identifier is built big-endian in a long so the 32-bit value stays unsigned.
		spliceDescriptor.identifier = buf[startIdx + idx] & 0xff;													// 32			identifier as an unsigned long integer value
		idx++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (buf[startIdx + idx] & 0xff);
		idx++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (buf[startIdx + idx] & 0xff);
		idx++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (buf[startIdx + idx] & 0xff);
		idx++;
		
		// When the body does not fit in buf, no payload is copied, but idx still advances so the
		// caller's position stays consistent.
		if (spliceDescriptor.descriptorLength > 4 && startIdx + idx + (spliceDescriptor.descriptorLength - 4) <= buf.length)
		{
			spliceDescriptor.payload = new byte[spliceDescriptor.descriptorLength - 4];
			try
			{
				System.arraycopy(buf, startIdx + idx, spliceDescriptor.payload, 0, spliceDescriptor.descriptorLength - 4);
			}
			catch (Exception e)
			{
			}
			idx += (spliceDescriptor.descriptorLength - 4);
		}
		else if (spliceDescriptor.descriptorLength > 4)
		{
			idx += (spliceDescriptor.descriptorLength - 4);
		}
		
		spliceDescriptor.totalLength = idx;
		return spliceDescriptor;
	}

	
	/**
	 * Parses transport packets from offset onward, with idx relative to offset. Each pass reads
	 * one packet's header and optional adaptation field, then routes its payload by PID: PAT, PMT,
	 * splice information, or the selected audio or video PID. The next pass always starts 188
	 * bytes after the previous start, whatever the payload parsing consumed. The method returns
	 * when the buffer ends exactly on a packet boundary and logs a throttled warning when a
	 * partial packet is left over.
	 */
	protected void handleRTPPacketInner(SocketAddress packetSource, RTPTrack track, byte[] rtpBuffer, int offset, int len)
	{
		int idx = 0;

		do
		{
			// idx runs over the whole buffer; startIdx marks the start of the current 188 byte TS packet
			int startIdx = idx;

			// Records where the current packet sits, so the fields describe the packet being
			// parsed.
			packetOffset = idx;
			packetBuffer = rtpBuffer;
			packetBufferOffset = offset;

			int b;
			b = rtpBuffer[offset + idx];
			idx++;
			
			// A packet without the sync byte is only logged; no resync search is done, so parsing
			// resumes 188 bytes later.
			if (b != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 61 - 41) + Integer.toHexString(b & 0xff));
			}
			else
			{
				// Byte 1 carries the error, payload-start and priority flags and the top 5 PID
				// bits; byte 2 the low 8 PID bits. Example: 47 41 00 10 gives payload start set,
				// PID 0x100, adaptation_field_control 1 (payload only) and continuity 0.
				boolean transportErrorIndicator = (rtpBuffer[offset + idx] & 0x80) == 0x80;
				boolean payloadUnitStartIndicator = (rtpBuffer[offset + idx] & 0x40) == 0x40;
				boolean transportPriority = (rtpBuffer[offset + idx] & 0x20) == 0x20;
				int pidHigh = rtpBuffer[offset + idx] & 0x1f;
				idx++;
				int pid = (pidHigh << 8) + (rtpBuffer[offset + idx] & 0xff);
				Integer ipid = new Integer(pid);
				idx++;
				// Byte 3 holds scrambling control, adaptation_field_control and the 4-bit
				// continuity counter.
				int transportScramblingControl = (rtpBuffer[offset + idx] >> 6) & 0x03;

				int adaptationFieldControl = (rtpBuffer[offset + idx] >> 4) & 0x03;
				int packetContinuityCounter = rtpBuffer[offset + idx] & 0x0f;
				idx++;


				if (verbose)
				{
					System.out.println(Base64.regionMatches("", 676 / 177) + Integer.toHexString(pid));
					System.out.println(FileChunk.startsWith(79 + 16, "") + Integer.toHexString(b));
					System.out.println(FileChunk.startsWith(17 - 15, "") + transportErrorIndicator);
					System.out.println(Base64.regionMatches("", 52 - 47) + payloadUnitStartIndicator);
					System.out.println(Base64.regionMatches("", 21 + 28) + transportPriority);
					System.out.println(Base64.regionMatches("", 51 - 13) + transportScramblingControl);
					System.out.println(Base64.regionMatches("", 41 * 11) + adaptationFieldControl);
					System.out.println(Base64.regionMatches("", 115 + 35) + packetContinuityCounter);
				}

				boolean hasPcr = false;
				boolean hasOpcr = false;
				long pcrBase = 0;
				long pcrExtension = 0;
				long opcrBase = 0;
				long opcrExtension = 0;

				// Value 0 is reserved; after the warning, neither bit test below passes, so the
				// packet is skipped.
				if (adaptationFieldControl == 0x00)
				{
					// '00b' = Reserved for future use by ISO/IEC
					if (loggingThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 1374 / 247));
				}
				
				// Bit 2 of adaptation_field_control means an adaptation field is present; its
				// length byte does not count itself.
				if ((adaptationFieldControl & 0x02) == 0x02)
				{
					b = (int) rtpBuffer[offset + idx] & 0xff;
					idx++;

					int adaptationLength = b;
					if (adaptationLength > 0)
					{
						// Marks the start of the field so idx can be set past it at the end,
						// however much of it the code below reads.
						int adaptationFieldOffset = idx;

						if (verbose)
							System.out.println(FileChunk.startsWith(43 * 35, "") + adaptationLength + FileChunk.startsWith(181 / 53, "") + DebugUtils.formatBytes(rtpBuffer, offset + idx, adaptationLength));

						boolean discontinuityIndicator;
						boolean randomAccessIndicator;
						boolean elementaryStreamPriorityIndicator;
						boolean splicingPointFlag;
						boolean transportPrivateDataFlag;
						boolean adaptationFieldExtensionFlag;

						
						int flags;
						flags = rtpBuffer[offset + idx] & 0xff;
						discontinuityIndicator = (rtpBuffer[offset + idx] & 0x80) == 0x80;
						randomAccessIndicator = (rtpBuffer[offset + idx] & 0x40) == 0x40;
						elementaryStreamPriorityIndicator = (rtpBuffer[offset + idx] & 0x20) == 0x20;
						hasPcr = (rtpBuffer[offset + idx] & 0x10) == 0x10;
						hasOpcr = (rtpBuffer[offset + idx] & 0x08) == 0x08;
						splicingPointFlag = (rtpBuffer[offset + idx] & 0x04) == 0x04;
						transportPrivateDataFlag = (rtpBuffer[offset + idx] & 0x02) == 0x02;
						adaptationFieldExtensionFlag = (rtpBuffer[offset + idx] & 0x01) == 0x01;
						idx++;
						
						if (verbose)
						{
							System.out.println(Base64.regionMatches("", 39 * 19) + adaptationLength);
							System.out.println(Base64.regionMatches("", 756 / 224) + Integer.toHexString(flags));
							System.out.println(Base64.regionMatches("", 19 * 55) + discontinuityIndicator);
							System.out.println(FileChunk.startsWith(32 - 5, "") + randomAccessIndicator);
							System.out.println(FileChunk.startsWith(37 * 3, "") + elementaryStreamPriorityIndicator);
							System.out.println(FileChunk.startsWith(750 / 223, "") + hasPcr);
							System.out.println(Base64.regionMatches("", 56 - 16) + hasOpcr);
							System.out.println(Base64.regionMatches("", 478 / 136) + splicingPointFlag);
							System.out.println(Base64.regionMatches("", 25 * 13) + transportPrivateDataFlag);
							System.out.println(Base64.regionMatches("", 35 * 21) + adaptationFieldExtensionFlag);
						}

						if (hasPcr)
						{							
							int pcrStart = offset + idx;
							
							// PCR is 6 bytes. Reading 5 bytes and shifting right by 7 keeps the
							// 33-bit base; the 2 bytes starting at the fifth byte, masked to 9
							// bits, give the extension. Example: 00 00 00 00 80 00 gives base 1,
							// extension 0.
							pcrBase = BufferUtils.byteArrayToLong(rtpBuffer, offset + idx, 5) >> 7; //33
							idx += 4;
							pcrExtension = BufferUtils.byteArrayToLong(rtpBuffer, offset + idx, 2) & 0x1ff; //9
							idx += 2;
						}
						
						// OPCR uses the same 6-byte layout as PCR.
						if (hasOpcr)
						{
							opcrBase = BufferUtils.byteArrayToLong(rtpBuffer, offset + idx, 5) >> 7; //33
							idx += 4;
							opcrExtension = BufferUtils.byteArrayToLong(rtpBuffer, offset + idx, 2) & 0x1ff; //9
							idx += 2;
						}

						if (verbose)
						{
							System.out.println(Base64.regionMatches("", 1151 / 201) + pcrBase);
							System.out.println(Base64.regionMatches("", 7 * 61) + pcrExtension);
							System.out.println(Base64.regionMatches("", 37 * 23) + opcrBase);
							System.out.println(FileChunk.startsWith(16 - -32, "") + opcrExtension);
						}

						int spliceCountdown = 0;
						
						if (splicingPointFlag)
						{
							b = (int)rtpBuffer[offset + idx] & 0xff;
							idx++;
							spliceCountdown = b;
						}

						byte[] privateData = null;
						
						if (verbose)
							System.out.println(FileChunk.startsWith(53 * 21, "") + spliceCountdown);

						// Private data is copied by its length byte; a copy that runs past the
						// buffer is dropped silently, but idx still advances.
						if (transportPrivateDataFlag)
						{
							
							b = (int) rtpBuffer[offset + idx] & 0xff;
							idx++;
							int privateDataLength = b;
							privateData = new byte[privateDataLength];
							try
							{
								System.arraycopy(rtpBuffer, offset + idx, privateData, 0, privateDataLength);
							}
							catch (Exception e)
							{
							}
							
							idx += privateDataLength;
						}
						
						if (verbose && privateData != null)
							System.out.println(FileChunk.startsWith(855 / 127, "") + privateData.length + FileChunk.startsWith(27 - -58, "") + DebugUtils.formatBytesShort(privateData));
						
						// Only the extension length is read; its contents are passed over by the
						// jump below.
						if (adaptationFieldExtensionFlag)
						{
							b = (int) rtpBuffer[offset + idx] & 0xff;
							idx++;
							int adaptationFieldExtensionLength = b;
							int marker = idx + adaptationFieldExtensionLength;
						}
					
						
						// Moves idx to the first payload byte, covering stuffing bytes and any
						// unparsed extension.
						idx = adaptationFieldOffset + adaptationLength;
					}
				}

				// Bit 1 of adaptation_field_control means the packet carries payload.
				if ((adaptationFieldControl & 0x01) == 0x01)
				{
					// PID 0 carries the PAT.
					if (pid == 0)
					{
						if (this.verbose)
							System.out.println(FileChunk.startsWith(126 - 53, "")); // PAT
						
						// A PAT continuation is appended only while its continuity counter equals
						// the value expected by patHolder; any mismatch drops the partial section.
						if (!payloadUnitStartIndicator)
						{
							// We have a partial PAT to continue processing in the patHolder
							if (patHolder != null)
							{
								// Payload bytes left in this transport packet after the header and
								// adaptation field.
								int nbrBytesToCopy = TS_PACKETLEN - (idx - startIdx);
								if (nbrBytesToCopy > 0 && patHolder.continuity == packetContinuityCounter)
								{
									// The copy is clamped to the room left in the holder, so
									// padding after the section end is not copied.
									if (patHolder.fill + nbrBytesToCopy > patHolder.data.length)
									{
										nbrBytesToCopy = patHolder.data.length - patHolder.fill;
									}
						
									try
									{
										System.arraycopy(rtpBuffer, offset + idx, patHolder.data, patHolder.fill, nbrBytesToCopy);
									}
									catch (Exception e)
									{
									}
									patHolder.fill += nbrBytesToCopy;
									// Expected counter for the next packet, wrapping 15 to 0.
									patHolder.continuity = (packetContinuityCounter + 1) % 16;
									// Once the holder is full it holds exactly the program loop,
									// which is parsed and released.
									if (patHolder.fill >= patHolder.data.length)
									{
										parsePAT(track, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
						else
						{
							// we have a new PAT either one that spans more that a single packet or one that fits within this packet
							b = (int) rtpBuffer[offset + idx] & 0xff;
							idx++;
	
							// The pointer field gives the number of bytes before the section
							// starts; they are skipped.
							int pointerField = b;
	
							idx += pointerField;
	
							int tableId;
							boolean sectionSyntaxIndicator = false;
							int sectionLength;
							int transportStreamId;
							int versionNumber;
							boolean currentNextIndicator = false;
							int sectionNumber = 0;
							int lastSectionNumber = 0;
	
							tableId = (int) rtpBuffer[offset + idx] & 0xff;
	
							idx++;
	
							sectionSyntaxIndicator = (rtpBuffer[offset + idx] & 0x80) == 0x80;
							
							// The low 4 bits of this byte and the next byte form the 12-bit
							// section_length.
							b = (int) rtpBuffer[offset + idx] & 0x0f;
							idx++;
	
							sectionLength = b;
							b = (int) rtpBuffer[offset + idx] & 0xff;
							idx++;
	
							sectionLength = (sectionLength << 8) + b;
	
							transportStreamId = BufferUtils.byteArrayToInt(rtpBuffer, offset + idx, 2);
							idx += 2;
	
							versionNumber = (rtpBuffer[offset + idx] >> 1) & 0x1f;
							currentNextIndicator = (rtpBuffer[offset + idx] & 0x01) == 0x01;
							idx++;
	
							b = (int) rtpBuffer[offset + idx] & 0xff;
							idx++;
	
							sectionNumber = b;
	
							b = rtpBuffer[offset + idx] & 0xff;
							idx++;
	
							lastSectionNumber = b;
	
							if (verbose)
							{
								System.out.println(FileChunk.startsWith(-56 - -35, "") + tableId);
								System.out.println(Base64.regionMatches("", 15 - -16) + sectionSyntaxIndicator);
								System.out.println(Base64.regionMatches("", 37 * 35) + sectionLength);
								System.out.println(FileChunk.startsWith(49 * 23, "") + transportStreamId);
								System.out.println(FileChunk.startsWith(32 + 126, "") + versionNumber);
								System.out.println(FileChunk.startsWith(278 / 85, "") + currentNextIndicator);
								System.out.println(FileChunk.startsWith(59 * 25, "") + sectionNumber);
								System.out.println(FileChunk.startsWith(45 * 63, "") + lastSectionNumber);
							}
							
							// nbrBytesToEnd is section_length minus 9: the 5 header bytes after
							// section_length and the 4-byte CRC, which leaves only the program
							// loop.
							int nbrBytesToCopy = TS_PACKETLEN - (idx - startIdx);
							int nbrBytesToEnd = sectionLength - 9;
	
							// Loops that are empty, negative, or 5120 bytes or more are ignored
							// and any partial PAT is dropped.
							if (nbrBytesToCopy > 0 && nbrBytesToEnd > 0 && nbrBytesToEnd < 5120)
							{
								// The loop runs past this packet, so a holder is started with the
								// bytes here and the next expected continuity value. Any trailing
								// bytes copied here are overwritten by the next continuation.
								if (nbrBytesToEnd > nbrBytesToCopy)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[nbrBytesToEnd];
									try
									{
										System.arraycopy(rtpBuffer, offset + idx, patHolder.data, patHolder.fill, nbrBytesToCopy);
									}
									catch (Exception e)
									{
									}
									patHolder.fill += nbrBytesToCopy;
									patHolder.continuity = (packetContinuityCounter + 1) % 16;
								}
								else
								{
									// The whole loop is in this packet, so it is parsed directly.
									parsePAT(track, rtpBuffer, offset + idx, sectionLength - 9);
									patHolder = null;
								}
							}
							else
							{
								patHolder = null;
							}
						}
					}
					else // handle PMT and others
					{
						// PMT sections arrive on the PIDs listed by the PAT.
						if (programPids.contains(ipid))
						{
							if (this.verbose)
								System.out.println(FileChunk.startsWith(39 * 61, ""));
							// PMT
							
							if (!payloadUnitStartIndicator)
							{
								// continue a PMT that spans multiple packets
								PMTHolder pmtHolder = pmtHolders.get(ipid);
								// Continuation of a PMT on this PID, accepted under the same
								// continuity rule as the PAT; a missing holder or a mismatch
								// removes the entry.
								boolean removeHolder = false;
								
								if (pmtHolder != null)
								{
									int nbrBytesToCopy = TS_PACKETLEN - (idx - startIdx);			
									if (nbrBytesToCopy > 0 && pmtHolder.continuity == packetContinuityCounter)
									{
										if (pmtHolder.fill + nbrBytesToCopy > pmtHolder.data.length)
										{
											nbrBytesToCopy = pmtHolder.data.length - pmtHolder.fill;
										}
										try
										{
											System.arraycopy(rtpBuffer, offset + idx, pmtHolder.data, pmtHolder.fill, nbrBytesToCopy);
										}
										catch (Exception e)
										{
										}
										pmtHolder.fill += nbrBytesToCopy;
										pmtHolder.continuity = (packetContinuityCounter + 1) % 16;
										
										if (pmtHolder.fill >= pmtHolder.data.length)
										{
											// The stored program number and program info length
											// are replayed into parsePMT once the section is
											// complete.
											parsePMT(track, pmtHolder.pmtPid, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.programInfoLength);
											removeHolder = true;
										}
									}
									else
									{
										removeHolder = true;
									}
								}
								else
									removeHolder = true;
								
								if (removeHolder)
								{
									pmtHolders.remove(ipid);
								}
							}
							else
							{
								// Pointer field, then the section header of a new PMT section.
								b = (int) rtpBuffer[offset + idx] & 0xff;
								idx++;
	
								int pointerField = b;
								idx += pointerField;
	
								int tableId;
								boolean sectionSyntaxIndicator = false;
								int sectionLength;
								int sectionDataLength = 0;
								int dataStartIdx = 0;
		
								int programInfoLength = 0;
	
								int program;
								int version;
								boolean currentNextIndicator = false;
		
								tableId = (int) rtpBuffer[offset + idx] & 0xff;
	
								idx++;
	
								sectionSyntaxIndicator = (rtpBuffer[offset + idx] & 0x80) == 0x80;
	
								b = (int) rtpBuffer[offset + idx] & 0x0f;
								idx++;
	
								sectionLength = b;
								b = (int) rtpBuffer[offset + idx] & 0xff;
								idx++;
	
								// The mask keeps 10 bits of section_length.
								sectionLength = ((sectionLength << 8) + b) & 0x03ff;
								
								dataStartIdx = idx;
	
								// The program number read here is what parsePMT compares with
								// programId, and it is stored in the holder as pmtPid.
								program = BufferUtils.byteArrayToInt(rtpBuffer, offset + idx, 2);
								idx += 2;
	
								version = (rtpBuffer[offset + idx] >> 1) & 0x1f;
								currentNextIndicator = (rtpBuffer[offset + idx] & 0x01) == 0x01;
								idx++;
	
								int sectionNumber = rtpBuffer[offset + idx] & 0xff;
								idx++;
	
								int lastSectionNumber = rtpBuffer[offset + idx] & 0xff;
								idx++;
	
								int pcrPid = BufferUtils.byteArrayToInt(rtpBuffer, offset + idx, 2) & 0x1fff;
								idx += 2;
	
								programInfoLength = BufferUtils.byteArrayToInt(rtpBuffer, offset + idx, 2) & 0x03ff;
								idx += 2;
		
								if (verbose)
								{
									System.out.println(FileChunk.startsWith(17 * 53, "") + tableId);
									System.out.println(FileChunk.startsWith(997 / 161, "") + sectionSyntaxIndicator);
									System.out.println(FileChunk.startsWith(19 * 7, "") + sectionLength);
									System.out.println(Base64.regionMatches("", 29 * 43) + program);
									System.out.println(FileChunk.startsWith(6 - 18, "") + currentNextIndicator);
									System.out.println(Base64.regionMatches("", 68 - 16) + sectionNumber);
									System.out.println(FileChunk.startsWith(26 - -19, "") + lastSectionNumber);
									System.out.println(Base64.regionMatches("", 692 / 183) + Integer.toHexString(pcrPid));
									System.out.println(FileChunk.startsWith(633 / 149, "") + programInfoLength);
								}
								
								// Bytes from the program number through program_info_length: 9 in
								// total, which is deducted from section_length below.
								sectionDataLength = idx - dataStartIdx;
	
								dataStartIdx = idx;
								int dataEndIdx; // marker to end of fixed fields plus end of program info
	
								if (programInfoLength > 0)
								{
									dataEndIdx = idx + programInfoLength;
								}
	
								// Only table_id 0x02, a program map section, is handled.
								if (tableId == 0x02)
								{
	
									// Section bytes from program_info onward, minus the 4-byte
									// CRC; this covers the program descriptors and the ES loop.
									// nbrBytesToCopy counts what this packet holds from the same
									// point.
									int nbrBytesToRead = sectionLength - sectionDataLength - 4;
									int nbrBytesToCopy = TS_PACKETLEN - (dataStartIdx - startIdx);
	
									int nbrBytesToEnd = nbrBytesToRead;
									
									boolean removeHolder = false;
									
									// Same size limits and split-or-parse choice as for the PAT.
									if (nbrBytesToCopy > 0 && nbrBytesToEnd > 0 && nbrBytesToEnd < 5120)
									{
										
										if (nbrBytesToEnd > nbrBytesToCopy)
										{
											PMTHolder pmtHolder = new PMTHolder();
											pmtHolder.data = new byte[nbrBytesToEnd];
											pmtHolder.fill = 0;
											// The next packet on this PID must carry this
											// continuity value to continue the section.
											pmtHolder.continuity = (packetContinuityCounter + 1) % 16;
											pmtHolder.pmtPid = program;
											pmtHolder.programInfoLength = programInfoLength;
											
											try
											{
												System.arraycopy(rtpBuffer, offset + dataStartIdx, pmtHolder.data, pmtHolder.fill, nbrBytesToCopy);
											}
											catch (Exception e)
											{
											}
											pmtHolder.fill += nbrBytesToCopy;
											pmtHolders.put(ipid, pmtHolder);
										}
										else
										{
											// The whole section is in this packet and is parsed at
											// once.
											parsePMT(track, program, rtpBuffer, offset + dataStartIdx, sectionLength - sectionDataLength - 4, programInfoLength);
											removeHolder = true;
										}
									}
									else
										removeHolder = true;
									
									if (removeHolder)
									{
										pmtHolders.remove(ipid);
									}
								}
							}
						}
						else if (patPid != -1 && pid == patPid)
						{
							// Packets on the network PID are only reported in verbose output.
							if (this.verbose)
								System.out.println(FileChunk.startsWith(-18 - 6, ""));
						}
						else if (scte35Pid != -1 && pid == scte35Pid)
						{
							// Splice-information sections are printed field by field to standard
							// output; no stream state changes here.
							System.out.println(DebugUtils.formatBytes(rtpBuffer, offset + idx, TS_PACKETLEN - (idx - startIdx)));
							
							// Pointer field, then table_id and the 12-bit section_length.
							b = (int) rtpBuffer[offset + idx] & 0xff;
							idx++;
							int pointerField = b;
							idx += pointerField;
							
							b = (int) rtpBuffer[offset + idx] & 0xff;
							idx++;
							int tableId = b;
							System.out.println(Base64.regionMatches("", 24 - -43) + Integer.toHexString(0xff & tableId));
							
							boolean sectionSyntaxIndicator = (rtpBuffer[offset + idx] & 0x80) == 0x80;
							boolean privateIndicator = (rtpBuffer[offset + idx] & 0x40) == 0x40;
							int sectionLength = (rtpBuffer[offset + idx] & 0x0f) << 8;
							idx++;
							sectionLength += (rtpBuffer[offset + idx] & 0xff);
							idx++;
							System.out.println(Base64.regionMatches("", 7 * 9) + sectionSyntaxIndicator);
							System.out.println(Base64.regionMatches("", 11 - 21) + privateIndicator);
							System.out.println(Base64.regionMatches("", 65 - 15) + sectionLength);
							
							int protocolVersion = rtpBuffer[offset + idx] & 0xff;
							idx++;

							System.out.println(FileChunk.startsWith(13 - -10, "") + protocolVersion);
							
							boolean encryptedPacket = (rtpBuffer[offset + idx] & 0x80) == 0x80;
							int encryptionAlgorithm = (rtpBuffer[offset + idx] >> 1) & 0x3f;
							System.out.println(FileChunk.startsWith(57 * 33, "") + encryptedPacket);
							System.out.println(Base64.regionMatches("", 61 * 45) + encryptionAlgorithm);
							// pts_adjustment is 33 bits: the low bit of this byte followed by four
							// more bytes, the same layout splice_time uses.
							long ptsAdj = (rtpBuffer[offset + idx] & 0x01);
							idx++;
							ptsAdj <<= 8;
							ptsAdj += (rtpBuffer[offset + idx] & 0xff);
							idx++;
							ptsAdj <<= 8;
							ptsAdj += (rtpBuffer[offset + idx] & 0xff);
							idx++;
							ptsAdj <<= 8;
							ptsAdj += (rtpBuffer[offset + idx] & 0xff);
							idx++;
							ptsAdj <<= 8;
							ptsAdj += (rtpBuffer[offset + idx] & 0xff);
							idx++;
							System.out.println(Base64.regionMatches("", 676 / 121) + ptsAdj);
							
							// After the control word one more byte is stepped over before the tier
							// bytes are read.
							int controlWord = rtpBuffer[offset + idx] & 0xff;
							idx++;
							System.out.println(FileChunk.startsWith(547 / 82, "") + controlWord);
							idx++;
							
							int tier = (rtpBuffer[offset + idx] & 0x0f) << 8;
							idx++;
							tier += rtpBuffer[offset + idx] & 0xff;
							idx++;
							System.out.println(Base64.regionMatches("", 57 * 35) + tier);
							
							// Only command type 0x05 is decoded further. Any other type is logged
							// and its descriptor loop is skipped.
							int spliceCommandType = rtpBuffer[offset + idx] & 0xff;
							idx++;
							
							System.out.println(FileChunk.startsWith(-33 - 11, "") + spliceCommandType);
							boolean dispatch = true;
							
							if (spliceCommandType == 0x05)
							{
								long spliceEventId = rtpBuffer[offset + idx] & 0xff;
								idx++;
								spliceEventId <<= 8;
								spliceEventId += (rtpBuffer[offset + idx] & 0xff);
								idx++;
								spliceEventId <<= 8;
								spliceEventId += (rtpBuffer[offset + idx] & 0xff);
								idx++;
								spliceEventId <<= 8;
								spliceEventId += (rtpBuffer[offset + idx] & 0xff);
								idx++;
								System.out.println(FileChunk.startsWith(653 / 157, "") + spliceEventId);
								// The top bit of this byte is the cancel flag; event details
								// follow only when it is 0.
								int spliceEventCancelIndicator = (rtpBuffer[offset + idx] >> 7) & 0x01;
								idx++;
								System.out.println(Base64.regionMatches("", 27 * 49) + spliceEventCancelIndicator);
								if (spliceEventCancelIndicator == 0)
								{
									boolean outOfNetworkIndicator = (rtpBuffer[offset + idx] & 0x80) == 0x80;
									boolean programSpliceFlag = (rtpBuffer[offset + idx] & 0x40) == 0x40;
									boolean durationFlag = (rtpBuffer[offset + idx] & 0x20) == 0x20;
									boolean spliceImmediateFlag = (rtpBuffer[offset + idx] & 0x10) == 0x10;
									idx++;
									System.out.println(Base64.regionMatches("", 51 * 43) + outOfNetworkIndicator);
									System.out.println(Base64.regionMatches("", 1296 / 222) + programSpliceFlag);
									System.out.println(FileChunk.startsWith(78 + 45, "") + durationFlag);
									System.out.println(FileChunk.startsWith(404 / 82, "") + spliceImmediateFlag);
									
									// A program-level time is present only when the event is
									// program-wide and not immediate.
									if (programSpliceFlag && !spliceImmediateFlag)
									{
										SpliceTime spliceTime;
										
										spliceTime = splice_time(rtpBuffer, offset + idx);
										idx += spliceTime.byteLength;
										System.out.println(FileChunk.startsWith(-46 - -12, "") + spliceTime.ptsTime);
									}
									
									// A component-level event lists component tags, each followed
									// by a splice_time unless the splice is immediate.
									if (!programSpliceFlag)
									{
										int componentCount = rtpBuffer[offset + idx] & 0xff;
										idx++;
										System.out.println(Base64.regionMatches("", 41 * 15) + componentCount);
										
										for (int comp = 0; comp < componentCount; comp++)
										{
											int componentTag = rtpBuffer[offset + idx] & 0xff;
											idx++;
											System.out.println(Base64.regionMatches("", -26 - 49) + comp + FileChunk.startsWith(3 * 5, "") + componentTag);
											
											if (!spliceImmediateFlag)
											{
												SpliceTime spliceTime;
												
												spliceTime = splice_time(rtpBuffer, offset + idx);
												idx += spliceTime.byteLength;
												System.out.println(Base64.regionMatches("", 224 / 74) + spliceTime.ptsTime);
											}
										}
									}
									
									// break_duration: the auto-return flag in the top bit, then a
									// 33-bit tick count laid out like splice_time.
									if (durationFlag)
									{
										boolean autoReturn = (rtpBuffer[offset + idx] & 0x80) == 0x80;
										System.out.println(Base64.regionMatches("", 667 / 115) + autoReturn);
										long durationTicks = (rtpBuffer[offset + idx] & 0x01);
										idx++;
										durationTicks <<= 8;
										durationTicks += (rtpBuffer[offset + idx] & 0xff);
										idx++;
										durationTicks <<= 8;
										durationTicks += (rtpBuffer[offset + idx] & 0xff);
										idx++;
										durationTicks <<= 8;
										durationTicks += (rtpBuffer[offset + idx] & 0xff);
										idx++;
										durationTicks <<= 8;
										durationTicks += (rtpBuffer[offset + idx] & 0xff);
										idx++;
										System.out.println(Base64.regionMatches("", 798 / 123) + durationTicks);
									}
									
									int uniqueProgramId = rtpBuffer[offset + idx] & 0xff;
									idx++;
									uniqueProgramId <<= 8;
									uniqueProgramId += (rtpBuffer[offset + idx] & 0xff);
									idx++;
									System.out.println(Base64.regionMatches("", 457 / 103) + uniqueProgramId);
									
									// Both counts are read from the same byte, and idx does not
									// move past it.
									int availNum = rtpBuffer[offset + idx] & 0xff;
									System.out.println(FileChunk.startsWith(31 - -29, "") + availNum);
									int availsExpected = rtpBuffer[offset + idx] & 0xff;
									System.out.println(Base64.regionMatches("", 12 - -52) + availsExpected);
									
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 844 / 189) + spliceCommandType);
								dispatch = false;
							}
						
							// Reads the 16-bit descriptor loop length, then decodes descriptors
							// while they fit.
							if (dispatch)
							{
							
								int descriptorLoopLength = rtpBuffer[offset + idx] & 0xff;
								idx++;
								descriptorLoopLength <<= 8;
								descriptorLoopLength += (rtpBuffer[offset + idx] & 0xff);
								idx++;
								System.out.println(Base64.regionMatches("", 211 / 31) + descriptorLoopLength);
								
								int descIdx = 0;
								
								// Each pass needs at least the 6 fixed descriptor bytes, both
								// within the remaining loop length and within this packet and
								// buffer. totalLength is subtracted, so the loop stops once the
								// declared length is used up.
								while(descriptorLoopLength >= 6 && (idx - startIdx) + 6 <= TS_PACKETLEN && offset + idx + 6 <= rtpBuffer.length)
								{
									SpliceDescriptor spliceDescriptor;
									
									spliceDescriptor = splice_descriptor(rtpBuffer, offset + idx);
									System.out.println(FileChunk.startsWith(875 / 178, "") + descIdx + FileChunk.startsWith(-51 - -17, "") + spliceDescriptor.toString());
									idx += spliceDescriptor.totalLength;
									descriptorLoopLength -= spliceDescriptor.totalLength;
									
									descIdx++;
								}
							}
						}
						else if (this.audioPid != -1 && pid == this.audioPid || this.videoPid != -1 && pid == this.videoPid)
						{
							// Audio and video PES handling. payloadLength and the timestamps stay
							// -1 unless this packet starts a PES.
							int payloadLength = -1;
							long currentPts = -1;
							long currentDts = -1;

							if (verbose)
							{
								if (pid == this.audioPid)
									System.out.println(Base64.regionMatches("", 635 / 121));
								else if (pid == this.videoPid)
									System.out.println(FileChunk.startsWith(-45 - -24, ""));
								else if (pid == this.scte35Pid)
									System.out.println(FileChunk.startsWith(17 * 31, ""));
								else
									System.out.println(Base64.regionMatches("", 127 - 108));
							}
							if (payloadUnitStartIndicator)
							{
								// bytes before the PES start code still belong to the previous frame
								int nbrSkip = 0;
								// The search for the 00 00 01 prefix stops at offset 185 inside
								// the packet, so the three bytes compared never pass the packet's
								// last byte, at offset 187.
								int startOffset = idx;
								while((idx - startIdx) < 185 && (rtpBuffer[offset + idx] != 0 || rtpBuffer[offset + idx + 1] != 0 || rtpBuffer[offset + idx + 2] != 1))
								{
									idx++;
									nbrSkip++;
								}
								// Skipped bytes are appended before the flush and begin calls
								// below, so they end up in the frame that is still open.
								if (nbrSkip > 0)
								{
									if (pid == this.audioPid)
									{
										appendAudioData(track, packetContinuityCounter, rtpBuffer, offset+startOffset, nbrSkip);
									}
									else if (pid == this.videoPid)
									{
										appendVideoData(track, packetContinuityCounter, rtpBuffer, offset+startOffset, nbrSkip);
									}
								}
								
								// The 3-byte start code prefix and the stream_id byte come first.
								int startCodePrefix = BufferUtils.byteArrayToInt(rtpBuffer, offset + idx, 3);
								idx += 3;
								
								int streamId = rtpBuffer[offset + idx] & 0xff;
								idx++;
								
								// PES_packet_length counts bytes after this field; video streams
								// may leave it at 0.
								int pesPacketLength = BufferUtils.byteArrayToInt(rtpBuffer, offset + idx, 2);
								idx += 2;
								
								// 3 covers the two flag bytes and the header length byte. Example:
								// PES_packet_length 2048 with header length 5 gives payload 2048 -
								// 8 = 2040.
								int pesHeaderDataTotalLength = 3;
								long pts = -1;
								long dts = -1;

								int scramblingControl = (rtpBuffer[offset + idx] >> 4) & 0x03;
								
								boolean priority = (rtpBuffer[offset + idx] & 0x08) == 0x08;
								boolean dataAlignmentIndicator = (rtpBuffer[offset + idx] & 0x04) == 0x04;
								boolean copyright = (rtpBuffer[offset + idx] & 0x02) == 0x02;
								boolean originalOrCopy = (rtpBuffer[offset + idx] & 0x01) == 0x01;
								idx++;
								
								b = (int) rtpBuffer[offset + idx] & 0xff;
								int ptsDtsIndicator = (rtpBuffer[offset + idx] >> 6) & 0x03;
								boolean escrFlag = (rtpBuffer[offset + idx] & 0x20) == 0x20;
								boolean esRateFlag = (rtpBuffer[offset + idx] & 0x10) == 0x10;
								boolean dsmTrickModeFlag = (rtpBuffer[offset + idx] & 0x08) == 0x08;
								boolean additionalCopyInfoFlag = (rtpBuffer[offset + idx] & 0x04) == 0x04;
								boolean crcFlag = (rtpBuffer[offset + idx] & 0x02) == 0x02;
								boolean extensionFlag = (rtpBuffer[offset + idx] & 0x01) == 0x01;
								idx++;
								
								
								int pesHeaderLengthField = rtpBuffer[offset + idx] & 0xff;
								idx++;
								
								int headerDataStart = idx;

								pesHeaderDataTotalLength += pesHeaderLengthField;
								payloadLength = (pesPacketLength - pesHeaderDataTotalLength) + 0;
								// A length of 0, for an unbounded PES, becomes 0 rather than
								// negative. The audio and video paths treat a 0 size as no size.
								if (payloadLength < 0)
								{
									payloadLength = 0;
								}
								
								if (verbose)
								{
									System.out.println(Base64.regionMatches("", 10 + 39) + Integer.toHexString(b));
									System.out.println(FileChunk.startsWith(10 - 59, "") + startCodePrefix);
									System.out.println(Base64.regionMatches("", 624 / 91) + Integer.toHexString(streamId));
									System.out.println(FileChunk.startsWith(17 * 51, "") + payloadLength);
									System.out.println(FileChunk.startsWith(49 * 59, "") + scramblingControl);
									System.out.println(FileChunk.startsWith(112 - 50, "") + priority);
									System.out.println(FileChunk.startsWith(29 * 49, "") + dataAlignmentIndicator);
									System.out.println(Base64.regionMatches("", 117 - 45) + copyright);
									System.out.println(FileChunk.startsWith(1192 / 236, "") + originalOrCopy);
									System.out.println(Base64.regionMatches("", 47 * 43) + ptsDtsIndicator);
									System.out.println(Base64.regionMatches("", 11 * 47) + escrFlag);
									System.out.println(FileChunk.startsWith(83 + 65, "") + esRateFlag);
									System.out.println(Base64.regionMatches("", -54 - -3) + dsmTrickModeFlag);
									System.out.println(FileChunk.startsWith(-1 - 11, "") + additionalCopyInfoFlag);
									System.out.println(Base64.regionMatches("", 584 / 99) + crcFlag);
									System.out.println(FileChunk.startsWith(37 * 11, "") + extensionFlag);
									System.out.println(FileChunk.startsWith(637 / 187, "") + pesHeaderLengthField);
									if (pesHeaderLengthField > 0)
									{
										byte pesHeaderData[] = new byte[pesHeaderLengthField];
										try
										{
											System.arraycopy(rtpBuffer, offset+idx, pesHeaderData, 0, pesHeaderData.length);
										}
										catch (Exception e)
										{
											
										}
										System.out.println(Base64.regionMatches("", 54 - -51) + DebugUtils.formatBytes(pesHeaderData));
									}
								}
								// Flag bit 2 means PTS present, and with bit 1 also set, DTS
								// follows. Each value takes 5 bytes: 3 bits, then 15, then 15,
								// each group followed by a marker bit that the shifts drop.
								// Example: 21 00 05 BF 21 decodes to 90000.
								if ((ptsDtsIndicator & 0x02) == 0x02)
								{
									pts = 0L + ((rtpBuffer[offset + idx] >> 1) & 0x07);
									idx++;
									pts = (pts << 8) + (rtpBuffer[offset + idx] & 0xff);
									idx++;
									pts = (pts << 7) + ((rtpBuffer[offset + idx] >> 1) & 0x7f);
									idx++;
									pts = (pts << 8) + (rtpBuffer[offset + idx] & 0xff);
									idx++;
									pts = (pts << 7) + ((rtpBuffer[offset + idx] >> 1) & 0x7f);
									idx++;
									// The static test offset is added to every PTS and DTS read.
									pts = pts + debugTSOffset;
									if ((ptsDtsIndicator & 0x01) == 0x01)
									{
										dts = 0L + ((rtpBuffer[offset + idx] >> 1) & 0x07);
										idx++;
										dts = (dts << 8) + (rtpBuffer[offset + idx] & 0xff);
										idx++;
										dts = (dts << 7) + ((rtpBuffer[offset + idx] >> 1) & 0x7f);
										idx++;
										dts = (dts << 8) + (rtpBuffer[offset + idx] & 0xff);
										idx++;
										dts = (dts << 7) + ((rtpBuffer[offset + idx] >> 1) & 0x7f);
										idx++;
										dts = dts + debugTSOffset;
									}
								}
								
								if (verbose)
								{
									System.out.println(FileChunk.startsWith(82 + 122, "") + Integer.toHexString(pid) + FileChunk.startsWith(27 + 17, "") + ptsDtsIndicator + FileChunk.startsWith(48 - -56, "") + pts + Base64.regionMatches("", 9 * 45) + dts);
								}
								
								// Kept for the audio and video routing below.
								currentPts = pts;
								currentDts = dts;
								
								int pcrExt = 0;
								int pcr = 0;
								
								// ESCR is 6 bytes; its base is gathered from 3, 15 and 15 bits
								// around the marker bits, then the 9-bit extension is read.
								if (escrFlag)
								{
									byte escr[] = new byte[6];
									
									try
									{
										System.arraycopy(rtpBuffer, offset+idx, escr, 0, escr.length);
									}
									catch (Exception e)
									{
										
									}
									
									idx += escr.length;
									
									BitReader bitReader = new BitReader(escr);
									
									bitReader.skip(2);
									pcr += bitReader.getInt(3);
									pcr <<= 15;
									bitReader.skip(1);
									pcr += bitReader.getInt(15);
									pcr <<= 15;
									bitReader.skip(1);
									pcr += bitReader.getInt(15);
	
									bitReader.skip(1);
									int escrExtension = pcrExt + bitReader.getInt(9);
								}

								if (verbose)
									System.out.println(Base64.regionMatches("", 513 / 155) + pcr);
								
								
								// ES_rate is 22 bits between two marker bits in 3 bytes.
								int esRate = 0;
								if (esRateFlag)
								{
									int x = BufferUtils.byteArrayToInt(rtpBuffer, offset + idx, 3);
									idx += 3;
									
									esRate = (x >> 1) & 0x3fffff;
								}
								
								if (verbose)
									System.out.println(Base64.regionMatches("", 56 - -6) + esRate);
								
								// The trick mode and additional copy info fields take one byte
								// each.
								if (dsmTrickModeFlag)
								{
									idx++;
								}
								
								if (additionalCopyInfoFlag)
								{
									idx++;
								}
								
								// The previous PES CRC is 2 bytes.
								int prevPesPacketCrc = 0;
								if (crcFlag)
								{
									prevPesPacketCrc = BufferUtils.byteArrayToInt(rtpBuffer, offset + idx, 2);
									idx += 2;
								}
								
								if (verbose)
									System.out.println(FileChunk.startsWith(844 / 226, "") + prevPesPacketCrc);

								boolean	privateDataFlag = false;
								boolean packHeaderFieldFlag = false;
								boolean programPacketSequenceCounterFlag = false;
								boolean pstdBufferFlag = false;
								boolean pesExtensionFlag2 = false;
								
								byte privateData[] = null;
								byte packHeaderField[] = null;
								
								int pppSequenceCounter = 0;
								int pppMpegIdentifier = 0;
								int pstdBufferSize = 0;
								byte extensionFlag2Data[] = null;
								
								// PES extension: private data is 16 bytes, the pack header and
								// extension-2 fields are length-prefixed, and the sequence counter
								// takes 2 bytes.
								if (extensionFlag)
								{
									privateDataFlag = (rtpBuffer[offset + idx] & 0x80) == 0x80;
									packHeaderFieldFlag = (rtpBuffer[offset + idx] & 0x40) == 0x40;
									programPacketSequenceCounterFlag = (rtpBuffer[offset + idx] & 0x20) == 0x20;
									pstdBufferFlag = (rtpBuffer[offset + idx] & 0x10) == 0x10;
									pesExtensionFlag2 = (rtpBuffer[offset + idx] & 0x01) == 0x01;
									idx++;

									if (privateDataFlag)
									{
										privateData = new byte[16];
										try
										{
											System.arraycopy(rtpBuffer, offset+idx, privateData, 0, privateData.length);
										}
										catch (Exception e)
										{
											
										}
										idx += privateData.length;
									}
									
									if (packHeaderFieldFlag)
									{
										int packLen = rtpBuffer[offset + idx] & 0xff;
										idx++;
										
										packHeaderField = new byte[packLen];
										
										if (packLen > 0)
										{
											try
											{
												System.arraycopy(rtpBuffer, offset+idx, packHeaderField, 0, packHeaderField.length);
											}
											catch (Exception e)
											{
												
											}
											idx += packHeaderField.length;
										}
									}
									
									if (programPacketSequenceCounterFlag)
									{
										pppSequenceCounter = rtpBuffer[offset + idx] & 0x7f;
										idx++;

										pppMpegIdentifier = rtpBuffer[offset + idx] & 0x3f;
										idx++;
									}
									
									if (pstdBufferFlag)
									{
										pstdBufferSize = rtpBuffer[offset + idx] & 0x1f;
										if ((rtpBuffer[offset + idx] & 0x20) == 0x20)
											pstdBufferSize = pstdBufferSize << 10;
										else
											pstdBufferSize = pstdBufferSize << 7;

										idx++;
									}
									
									if (pesExtensionFlag2)
									{
										int pesExtensionFieldLength = rtpBuffer[offset + idx] & 0x7f;
										idx++;
										
										extensionFlag2Data = new byte[pesExtensionFieldLength];
										if (pesExtensionFieldLength > 0)
										{
											try
											{
												System.arraycopy(rtpBuffer, offset+idx, extensionFlag2Data, 0, extensionFlag2Data.length);
											}
											catch (Exception e)
											{
												
											}
											idx += extensionFlag2Data.length;
										}
									}
								}

								if (verbose)
								{
									System.out.println(FileChunk.startsWith(31 - 16, "") + privateDataFlag);
									System.out.println(Base64.regionMatches("", 27 * 3) + (privateData == null ? FileChunk.startsWith(35 * 61, "") : "" + privateData.length + Base64.regionMatches("", -43 - -29) + DebugUtils.formatBytesShort(privateData)));
									System.out.println(Base64.regionMatches("", 21 * 9) + packHeaderFieldFlag);
									System.out.println(FileChunk.startsWith(49 * 25, "") + (packHeaderField == null ? FileChunk.startsWith(32 + 36, "") : "" + packHeaderField.length + FileChunk.startsWith(13 - -24, "") + DebugUtils.formatBytesShort(packHeaderField)));
									System.out.println(FileChunk.startsWith(-32 - 43, "") + programPacketSequenceCounterFlag);
									System.out.println(Base64.regionMatches("", 19 * 61) + pppSequenceCounter);
									System.out.println(FileChunk.startsWith(5 * 19, "") + pppMpegIdentifier);
									System.out.println(FileChunk.startsWith(51 - 1, "") + pstdBufferFlag);
									System.out.println(FileChunk.startsWith(-34 - -45, "") + pstdBufferSize);
									System.out.println(Base64.regionMatches("", 672 / 179) + pesExtensionFlag2);
									System.out.println(Base64.regionMatches("", 470 / 81) + (extensionFlag2Data == null ? FileChunk.startsWith(109 - 50, "") : "" + extensionFlag2Data.length + FileChunk.startsWith(61 * 9, "") + DebugUtils.formatBytesShort(extensionFlag2Data)));
								}
								
								// skip to the end of the PES header
								if (idx - headerDataStart != pesHeaderLengthField)
								{
									// When the optional fields ran past the declared header
									// length, the overrun is logged.
									if (idx - headerDataStart > pesHeaderLengthField && loggingThrottle.doLog())
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 873 / 248) + (idx - headerDataStart) + "" + pesHeaderLengthField);
									}
									// idx is always set to the end of the header declared by
									// PES_header_data_length, so the payload start does not depend
									// on how the optional fields were parsed.
									idx = headerDataStart + pesHeaderLengthField;
								}
							}
							
							// An audio PES start flushes the previous frame before opening the new
							// one; every packet's remaining bytes are then appended.
							if (pid == this.audioPid)
							{
								if (payloadUnitStartIndicator)
								{
									flushAudioFrames(track);

									beginAudioFrame(track, payloadLength, currentPts, currentDts);
								}
								// TS_PACKETLEN minus the bytes consumed since startIdx is the
								// payload left in this transport packet.
								appendAudioData(track, packetContinuityCounter, rtpBuffer, offset + idx, TS_PACKETLEN - (idx - startIdx));
							}
							else if (pid == this.videoPid)
							{
								// Only a PES that carries a PTS updates currentPcr; continuation
								// packets keep the previous value.
								if (currentPts >= 0)
									currentPcr = currentPts;
								
								
								if (videoPesEnabled)
								{
									if (payloadUnitStartIndicator)
									{
										// A PES start with the same PTS as the open packet is
										// merged into it, up to pcrRepeatLimit times, adding its
										// payload length to the expected size. Example: with limit
										// 30 the count runs 0 to 30, so 31 such starts are merged
										// and the 32nd begins a new packet.
										if (pcrRepeatCount <= pcrRepeatLimit && lastPcr == currentPcr)
										{
											if (videoStarted)
												addExpectedVideoBytes(track, payloadLength);
											pcrRepeatCount++;
										}
										else
										{
											// The open packet is flushed only after the first
											// packet has been begun; before that there is nothing
											// to flush.
											if (videoStarted)
												flushVideoPacket(track);
										
											beginVideoPacket(track, payloadLength, currentPts, currentDts);
											videoStarted = true;
											lastPcr = currentPcr;
											pcrRepeatCount = 0;
										}
									}
									// Payload is appended whether or not this packet started a
									// PES.
									appendVideoData(track, packetContinuityCounter, rtpBuffer, offset + idx, TS_PACKETLEN - (idx - startIdx));
								}
								else
								{
									// Start-code mode: after a PES start, two transport payloads
									// are gathered before any video packet decision is made.
									if (pendingVideoBuffer != null)
									{
										try
										{
											System.arraycopy(rtpBuffer, offset+idx, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN-(idx - startIdx));
										}
										catch (Exception e)
										{
											
										}
										
										pendingVideoLength += (TS_PACKETLEN-(idx - startIdx));
										pendingVideoChunks++;
										
										// After the second chunk, the buffer is searched for 00 00
										// 01. Bytes before the start code, with a preceding zero
										// counted as part of a 4-byte code, go to the open packet;
										// a new packet then begins at the start code.
										if (pendingVideoChunks >= 2)
										{
											for(int i = 0; i < pendingVideoLength-2; i++)
											{
												if (pendingVideoBuffer[i+0] != 0 || pendingVideoBuffer[i+1] != 0 || pendingVideoBuffer[i+2] != 1)
												{
													continue;
												}
												
												if (i > 0 && pendingVideoBuffer[i-1] == 0)
												{
													i--;
												}
												
												if (i > 0)
												{
													if (videoStarted)
														appendVideoData(track, -1, pendingVideoBuffer, 0, i);
												}
												
												if (videoStarted)
													flushVideoPacket(track);
												// The size is 0, so flushVideoPacket skips the
												// byte-count check for this packet.
												beginVideoPacket(track, 0, pendingPcr, pendingPts);
												videoStarted = true;
												
												appendVideoData(track, -1, pendingVideoBuffer, i, pendingVideoLength-i);
												
												break;
											}
											// The buffer is released after the second chunk; when
											// no start code was found, its bytes are not appended
											// anywhere.
											pendingVideoBuffer = null;
											pendingVideoChunks = 0;
											pendingVideoLength = 0;
										}
									}
									else
									{
										// Same PTS merge rule as PES mode, except that the
										// expected size grows by 0.
										if (payloadUnitStartIndicator)
										{
											if (pcrRepeatCount <= pcrRepeatLimit && lastPcr == currentPcr)
											{
												if (videoStarted)
													addExpectedVideoBytes(track, 0);
												pcrRepeatCount++;
											}
											else
											{
												// The payload of the starting packet is held in
												// pendingVideoBuffer instead of being appended.
												pendingPayloadOffset = payloadLength;
												pendingPcr = currentPts;
												pendingPts = currentDts;
												
												pendingVideoBuffer = new byte[1024];
												pendingVideoChunks = 0;
												pendingVideoLength = 0;
												
												
												try
												{
													System.arraycopy(rtpBuffer, offset+idx, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN-(idx - startIdx));
												}
												catch (Exception e)
												{
													
												}
												
												pendingVideoLength += (TS_PACKETLEN-(idx - startIdx));
												pendingVideoChunks++;
												lastPcr = currentPcr;
												pcrRepeatCount = 0;
											}
										}
										// Payload goes straight into the open packet when no
										// collection is in progress; the packet that just started
										// a collection is not appended twice.
										if (pendingVideoBuffer == null)
										{
											appendVideoData(track, -1, rtpBuffer, offset + idx, TS_PACKETLEN - (idx - startIdx));
										}
									}
								}
							}
						}
					}
				}
			}

			// The next packet always starts 188 bytes after this one, whatever the payload parsing
			// consumed.
			idx = startIdx + TS_PACKETLEN;
			if (idx == len)
				return;
		}
		while (idx + TS_PACKETLEN <= len);

		if (loggingThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(108 - 89, "") + (idx + TS_PACKETLEN) + "" + len);
	}
	
	

	/**
	 * Writes the finished audio PES. It acts only when frameSize is positive and exactly frameSize
	 * bytes arrived, so a short or overlong PES is dropped. Whole-buffer mode, with audio frames
	 * disabled, scans the buffer for frames and keeps a remainder. In frames-enabled mode the code
	 * either splits a buffered multi-frame PES or writes the collected fragments as one frame.
	 * Frame state is reset at the end even after an exception, which is swallowed.
	 */
	private final void flushAudioFrames(RTPTrack track)
	{
		try
		{
			if (frameSize > 0 && frameBytes == frameSize)
			{
				int timescale = track.getTimescale();
				long timecode = audioTimestamp.get();
				// Milliseconds from PES ticks. Example: timecode 180000 at timescale 90000 gives
				// 2000 ms.
				long abstime = Math.round((timecode * 1000d) / timescale);

				// Whole-buffer mode: the remainder from the previous PES is copied into the room
				// appendAudioData left at the front.
				if (!audioFramesEnabled && audioBuffer != null)
				{
					if (audioRemainder != null)
					{
						try
						{
							System.arraycopy(audioRemainder, 0, audioBuffer, 0, audioRemainder.length);
						}
						catch (Exception e)
						{
						}
						audioRemainder = null;
					}

					int len = 0;
					int frameCount = 0;

					timecode = audioTimestamp.get();

					// AAC scan: an ADTS header found by decodeFrame is accepted only if another
					// sync word follows right after the frame. The last frame of a buffer
					// therefore stays unwritten and is carried into the remainder.
					if (audioCodec == RTPPacket.CODEC_AAC)
					{
						int idx = 0;
						while (true)
						{
							boolean paramsChanged = false;
							
							final AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, idx);
							if (aacFrame == null)
							{
								idx++;
								continue;
							}
							
							// A zero or negative size would stall the scan, so the scan slides
							// forward one byte instead.
							int totalFrameLength = aacFrame.getSize();
							if (totalFrameLength <= 0)
							{
								idx++;
								continue;
							}

							// the next frame must also start with an ADTS sync word
							int nextFrameIdx = idx + totalFrameLength;
							// Stops when the next frame's first two bytes would lie outside the
							// buffer.
							if (nextFrameIdx + 2 >= audioBuffer.length)
							{
								break;
							}
							
							if ((audioBuffer[nextFrameIdx + 0] & 0xff) == 0xff && (audioBuffer[nextFrameIdx + 1] & 0xf0) == 0xf0)
							{
								// A change in sample-rate or channel index, or the first frame
								// ever, rebuilds the 2-byte AAC codec config and marks it pending.
								if (aacRateIndex >= 0)
								{
									paramsChanged = !AACUtils.compareFrameParams(audioBuffer, idx, aacRateIndex, aacChannelIndex);
								}
								else
								{
									paramsChanged = true;
								}
								
								// The ADTS header is 7 bytes, or 9 when a CRC is present; only the
								// raw frame after it is written.
								int crcLen = aacFrame.isErrorBitsAbsent() ? 0 : 2;
								
								if (paramsChanged)
								{
									aacRateIndex = aacFrame.getRateIndex();
									aacChannelIndex = aacFrame.getChannelIndex();
																										
									byte codecConfig[] = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
									audioTrack.setCodecConfig(codecConfig);
									track.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}
								
								abstime = Math.round((timecode * 1000d) / timescale);
														
								// The pending config is written with this frame's timestamp,
								// before the frame itself.
								if (codecConfigPending)
								{
									if (audioCodec == RTPPacket.CODEC_AAC)
									{
										byte codecConfig[] = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 21 - 6) + DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioTrack, abstime, codecConfig);
									}
									codecConfigPending = false;
								}
								
								audioPacket.clearFragments();
								
								audioPacket.setTimecode(abstime);

								PacketFragment fragment = new PacketFragment(audioBuffer, idx + (7 + crcLen), totalFrameLength - (7 + crcLen));
								audioPacket.addFragment(fragment);
								
								audioPacket.write(audioTrack, abstime);

								// Advances the clock by one frame in PES ticks. Example: 1024
								// samples at 48000 Hz and timescale 90000 give 1024 * 90000 /
								// 48000 = 1920 ticks. With no sample rate, the raw sample count is
								// added.
								int sampleRate = aacFrame.getSampleRate();
								if (sampleRate > 0)
									timecode += (((aacFrame.getSampleCount() * timescale) / sampleRate));
								else
									timecode += aacFrame.getSampleCount();

								idx += totalFrameLength;

								// len marks the end of the last written frame; everything after it
								// is a candidate remainder.
								len = idx;

								maxAudioFrameSize = Math.max(maxAudioFrameSize, totalFrameLength);

								frameCount++;
							}
							else
							{
								idx++;
							}
							
							// Fewer than 7 bytes left cannot hold another ADTS header.
							if (idx >= audioBuffer.length - 7)
							{
								break;
							}
						}
					}
					else if (audioCodec == 2)
					{
						// audioCodec 2 is scanned with the MP3 header decoder. The computed frame
						// size excludes the 4-byte header, so each written frame is that size plus
						// 4.
						for (int idx = 0; idx < audioBuffer.length;)
						{
							if (idx + 4 >= audioBuffer.length)
								break;
							
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							
							try
							{
								System.arraycopy(audioBuffer, idx, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}

							// syncHeader returns 0 when no frame header starts at idx, and the
							// scan moves on one byte.
							int syncWord = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (syncWord == 0)
							{
								idx++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3Header);
							
							int totalFrameLengthNoHdr = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							
							if (totalFrameLengthNoHdr <= 0)
							{
								idx++;
								continue;
							}
							
							
							// A frame cut off by the buffer end ends the scan once at least one
							// frame was written; before that the scan keeps sliding to look for a
							// whole frame.
							if (idx + totalFrameLengthNoHdr + 4 > audioBuffer.length)
							{
								if (frameCount > 0)
								{
									break;
								}
								
								idx++;
								continue;
							}
							
							abstime = Math.round((timecode * 1000d) / timescale);

							audioPacket.clearFragments();
							
							audioPacket.setTimecode(abstime);

							PacketFragment fragment = new PacketFragment(audioBuffer, idx, totalFrameLengthNoHdr + 4);
							audioPacket.addFragment(fragment);
							
							audioPacket.write(audioTrack, abstime);

							int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
							int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
							if (sampleRate > 0)
								timecode += (((sampleCount * timescale) / sampleRate));
							else
								timecode += sampleCount;

							idx += (totalFrameLengthNoHdr + 4);

							len = idx;

							maxAudioFrameSize = Math.max(maxAudioFrameSize, totalFrameLengthNoHdr);

							frameCount++;
						}
					}
					else if (audioCodec == 1)
					{
						// audioCodec 1 is scanned with the AC-3 frame decoder, using the same
						// slide-on-failure and partial-frame rules as the MP3 scan.
						for (int idx = 0; idx < audioBuffer.length;)
						{
							
							if (idx + 8 >= audioBuffer.length)
								break;
							
							final AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioBuffer, idx, audioBuffer.length - idx);
							if (ac3Frame == null)
							{
								idx++;
								continue;
							}
							
							int totalFrameLength = ac3Frame.getFrameSize();
							if (totalFrameLength <= 0)
							{
								idx++;
								continue;
							}
							
							if (idx + totalFrameLength > audioBuffer.length)
							{
								if (frameCount > 0)
								{
									break;
								}
								
								idx++;
								continue;
							}
							
							abstime = Math.round((timecode * 1000d) / timescale);

							audioPacket.clearFragments();
							
							audioPacket.setTimecode(abstime);

							PacketFragment fragment = new PacketFragment(audioBuffer, idx, totalFrameLength);
							audioPacket.addFragment(fragment);
							
							audioPacket.write(audioTrack, abstime);

							int sampleRate = ac3Frame.getSampleRate();
							int sampleCount = ac3Frame.getSamplesPerFrame();
							if (sampleRate > 0)
								timecode += (((sampleCount * timescale) / sampleRate));
							else
								timecode += sampleCount;

							idx += totalFrameLength;

							len = idx;

							maxAudioFrameSize = Math.max(maxAudioFrameSize, totalFrameLength);

							frameCount++;
						}
					}
					
					// keep unparsed trailing bytes for the next frame
					int nbrRemainder = audioBuffer.length - len;
					// A tail is kept unless it exceeds three times the largest frame seen; with no
					// frame size known yet, any tail is kept. Example: a 768-byte largest frame
					// allows up to 2304 trailing bytes.
					if (nbrRemainder > 0 && (maxAudioFrameSize <= 0 || nbrRemainder <= maxAudioFrameSize * 3))
					{
						audioRemainder = new byte[nbrRemainder];
						try
						{
							System.arraycopy(audioBuffer, len, audioRemainder, 0, audioRemainder.length);
						}
						catch (Exception e)
						{
						}
					}
					
					// The buffer is consumed; appendAudioData allocates a new one for the next
					// PES.
					audioBuffer = null;
				}

				// Non-AAC codecs need no config; AAC waits until the audio track holds one.
				if (needsCodecConfig && (audioCodec != RTPPacket.CODEC_AAC || audioTrack.isCodecConfig()))
				{
					needsCodecConfig = false;
				}

				if (codecConfigPending)
				{
					if (audioCodec == RTPPacket.CODEC_AAC)
					{
						byte codecConfig[] = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 29 * 35) + DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioTrack, abstime, codecConfig);
					}
					
					codecConfigPending = false;
				}

				// Nothing more is written while a config is still needed, or in whole-buffer mode,
				// which was handled above.
				if (needsCodecConfig || !audioFramesEnabled)
				{
					
				}
				else
				{
					// A buffer exists in frames-enabled mode only when frameFitState was positive,
					// meaning the PES holds more than one frame.
					if (audioBuffer != null)
					{
						timecode = audioTimestamp.get();

						int idx = 0;
						int nbr = frameBytes;

						if (audioCodec == RTPPacket.CODEC_AAC)
						{
							// nbr starts at frameBytes, which equals frameSize here. Example: a
							// 700-byte PES holding two 350-byte frames without CRC yields two
							// writes of 343 bytes, at idx 7 and 357.
							while(nbr > 7)
							{
								abstime = Math.round((timecode * 1000d) / timescale);

								// Unlike the whole-buffer scan, this loop stops at the first
								// position that does not decode rather than sliding forward.
								final AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, idx);
								if (aacFrame == null)
									break;

								nbr -= 7;
								idx += 7;

								int totalFrameLength = aacFrame.getSize();

								// Stops when the frame size cannot hold a payload or the rest of
								// the frame is not in the buffer.
								if (totalFrameLength <= 7 || nbr < totalFrameLength - 7)
									break;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 13 * 27) + abstime);


								int crcLen = aacFrame.isErrorBitsAbsent() ? 0 : 2;

								audioPacket.clearFragments();
								
								audioPacket.setTimecode(abstime);

								// idx already points past the 7-byte header; crcLen skips the 2
								// CRC bytes when present.
								PacketFragment fragment = new PacketFragment(audioBuffer, idx+crcLen, totalFrameLength - 7 - crcLen);
								audioPacket.addFragment(fragment);
								
								audioPacket.write(audioTrack, abstime);

								nbr -= totalFrameLength - 7;
								idx += totalFrameLength - 7;

								// The clock advances only when more bytes follow, so the timestamp
								// of the last frame is unaffected.
								if (nbr <= 0)
								{
									break;
								}

								int sampleRate = aacFrame.getSampleRate();
								if (sampleRate > 0)
									timecode += (((aacFrame.getSampleCount() * timescale) / sampleRate));
								else
									timecode += aacFrame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							// MP3 frames are taken in sequence from the start of the PES; the
							// first position without a sync header or with a partial frame ends
							// the loop.
							while (true)
							{
								if (idx + 4 >= audioBuffer.length)
									break;
								
								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								
								try
								{
									System.arraycopy(audioBuffer, idx, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
								}

								// A missing sync header at idx ends the split; later bytes of this
								// PES are not written.
								int syncWord = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								if (syncWord == 0)
								{
									break;
								}
								
								MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3Header);
								
								int totalFrameLengthNoHdr = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								
								if (totalFrameLengthNoHdr <= 0)
								{
									break;
								}
								
								
								if (idx + totalFrameLengthNoHdr + 4 > audioBuffer.length)
								{
									break;
								}
								
								abstime = Math.round((timecode * 1000d) / timescale);
								
								audioPacket.clearFragments();
								
								audioPacket.setTimecode(abstime);

								PacketFragment fragment = new PacketFragment(audioBuffer, idx, totalFrameLengthNoHdr + 4);
								audioPacket.addFragment(fragment);
								
								audioPacket.write(audioTrack, abstime);

								nbr -= totalFrameLengthNoHdr + 4;
								idx += totalFrameLengthNoHdr + 4;

								if (nbr <= 0)
								{
									break;
								}

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (sampleRate > 0)
									timecode += (((sampleCount * timescale) / sampleRate));
								else
									timecode += sampleCount;
							}
						}
						else if (audioCodec == 1)
						{
							// AC-3 frames are taken in sequence the same way, with no sliding
							// search.
							while (true)
							{
								if (idx + 8 >= audioBuffer.length)
									break;
								
								final AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioBuffer, idx, audioBuffer.length - idx);
								if (ac3Frame == null)
								{
									break;
								}
								
								int totalFrameLength = ac3Frame.getFrameSize();
								if (totalFrameLength <= 0)
								{
									break;
								}
								
								if (idx + totalFrameLength > audioBuffer.length)
								{
									break;
								}
								
								abstime = Math.round((timecode * 1000d) / timescale);

								audioPacket.clearFragments();
								
								audioPacket.setTimecode(abstime);

								PacketFragment fragment = new PacketFragment(audioBuffer, idx, totalFrameLength);
								audioPacket.addFragment(fragment);
								
								audioPacket.write(audioTrack, abstime);

								int sampleRate = ac3Frame.getSampleRate();
								int sampleCount = ac3Frame.getSamplesPerFrame();
								if (sampleRate > 0)
									timecode += (((sampleCount * timescale) / sampleRate));
								else
									timecode += sampleCount;

								nbr -= totalFrameLength;
								idx += totalFrameLength;

								if (nbr <= 0)
								{
									break;
								}
							}
						}
					}
					else
					{
						// Fragment path: the fragments collected by appendAudioData, with the
						// header bytes already removed, are written as one frame at the PES
						// timestamp.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-23 - -24, "") + abstime);

						audioPacket.setTimecode(abstime);
						audioPacket.write(audioTrack, abstime);
					}
				}
			}

		}
		catch (Exception e)
		{
		}
		// Frame and continuity state are reset on every call, whether or not anything was written.
		frameSize = -1;
		frameBytes = 0;

		audioPacket.clearFragments();
		
		frameFitState = 0;
		audioBuffer = null;

		continuityCounter = -1;
		continuityOk = true;
	}
	
	/**
	 * Writes the video packet assembled since beginVideoPacket, then clears all per-packet state.
	 * The packet is dropped when a positive expected size differs from the bytes written, or when
	 * a continuity gap was seen and warnOnDiscontinuity is set. Nothing is written until codec
	 * config has been found. Exceptions are logged through the throttle, and the reset below still
	 * runs.
	 */
	private final void flushVideoPacket(RTPTrack track)
	{
		try
		{
			// && binds tighter than ||, so this is two separate drop conditions.
			if (videoPayloadSize > 0 && videoBytesWritten != videoPayloadSize || warnOnDiscontinuity && !ccOk)
			{
				if (logTimecodeWarnings)
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", -43 - 43) + videoBytesWritten + "" + videoPayloadSize + "" + ccOk + FileChunk.startsWith(33 * 9, "") + videoTimestamp.get());
			}
			else
			{
				int timescale = track.getTimescale();
				long timecode = videoTimestamp.get();
				
				
				long currentPTSDelta = 0;
				long abstime = -1;
				
				// By default the timestamp is the ticks from beginVideoPacket (DTS if present,
				// else PTS) converted to milliseconds.
				abstime = Math.round((timecode * 1000d) / timescale);
				
				// When both values are present, abstime comes from videoPts and the time offset is
				// videoDts minus videoPts, each converted to milliseconds first. Example: 93600
				// and 90000 at timescale 90000 give an offset of 1040 - 1000 = 40 ms.
				if (hasDts && hasPts)
				{
					currentPTSDelta = Math.round((videoDts.get() * 1000d) / timescale) - Math.round((videoPts.get() * 1000d) / timescale);
					abstime = Math.round((videoPts.get() * 1000d) / timescale);
				}
				
				// H.264 data arrives with Annex B start codes; the packet is rewritten to 4-byte
				// length prefixes before codec config is searched and before writing.
				if (videoCodec == RTPPacket.CODEC_H264)
				{
					convertStartCodesToLengths(videoPacket);
				}
				
				// Codec config comes from the video track or the packet's own SPS/PPS for H.264,
				// and from the packet bytes for codec ids 10 and 11. Until one is found, every
				// packet is dropped.
				if (needsVideoCodecConfig)
				{
					byte codecConfig[] = null;
					switch (videoCodec)
					{
						case RTPPacket.CODEC_H264:
							codecConfig = videoTrack.getCodecConfig();
							// With no stored config, one is built from the SPS and PPS found in
							// this packet plus the track's profile-level bytes.
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (codecConfigInfo != null)
								{
									byte ppsLevelId[] = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, ppsLevelId);
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(121 + 122, "") + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						default:
							break;
					}
	
					// The config is stored on the track, the stream is told to resend metadata,
					// and the config is written at this packet's timestamp before the packet
					// itself.
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, abstime, codecConfig);
						needsVideoCodecConfig = false;
					}
				}

				if (!needsVideoCodecConfig)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(895 / 150, "") + abstime);
	
					videoPacket.setTimecode(abstime);
					videoPacket.setTimeoffset(currentPTSDelta);
					
					// Reorder mode writes the previous packet here and holds a clone of this one,
					// so one packet is always waiting until the next flush.
					if (videoCodec == RTPPacket.CODEC_H264 && reorderH264Frames)
					{
						
						if (pendingH264Packet != null)
						{
							long bpTimecode = pendingH264Packet.getTimecode();
							
							// Fix b-frame reorder
							if (abstime < bpTimecode)
							{
								// When the new packet is earlier than the held one, the held
								// packet is moved to the midpoint of the new time and maxTimecode,
								// and its offset keeps its original time. Example: maxTimecode
								// 1000, held 1080, new 1040 gives timecode 1020 with offset 60.
								long newTimecode = (abstime + maxTimecode) / 2 ;
								long newOffset = bpTimecode - newTimecode;
								pendingH264Packet.setTimecode(newTimecode);
								pendingH264Packet.setTimeoffset(newOffset);
							}
							
							// maxTimecode only grows, so later midpoints use the largest timecode
							// written so far.
							maxTimecode = Math.max(maxTimecode, pendingH264Packet.getTimecode());
							pendingH264Packet.write(videoTrack, pendingH264Packet.getTimecode());
						}
						
						pendingH264Packet = videoPacket.clone();
					}
					else
					{		
						// Codec 10 packets go out only if formatPacket accepts them; codec 11
						// packets may come back split into several packets, each written at its
						// own millisecond timecode.
						boolean write = true;
						
						videoPacket.setTimecodeMillis(abstime);
						List formattedPackets = null;
						
						switch (videoCodec)
						{
							case 10:
								write = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								formattedPackets = MPEG2Utils.formatPacket(videoPacket, abstime);
								write = formattedPackets.size() > 0;
								break;
							default:
								break;
						}
						
						if (write)
						{
							if (formattedPackets != null)
							{
								for (RTPPacket formattedPacket : (List<RTPPacket>) formattedPackets)
								{
									formattedPacket.setFixH264WrappingProblems(false);
									formattedPacket.write(videoTrack, formattedPacket.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Failures are logged through the throttle with a stack trace; the packet is lost, but
			// the reset still happens.
			if (loggingThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -7 - 35) + track.getTrackId() + Base64.regionMatches("", -40 - 46) + e.toString());
				e.printStackTrace();
			}
		}
		
		
		// Clears the size check, fragments, pending data and continuity state so the next packet
		// starts fresh.
		videoPayloadSize = -1;
		videoBytesWritten = 0;
		videoFragmentCount = 0;
		
		videoPacket.clearFragments();
		pendingFragment.clear();
		pendingPayload = null;
		headerPending = false;
		pendingChunks = 0;
		
		tempChunks.clear();
		tempChunkBytes = 0;
		
		ccCounter = -1;
		ccOk = true;
	}
	
	/**
	 * Opens an audio frame of frameLen PES payload bytes, with DTS preferred over PTS as its
	 * clock. A length of 0 leaves frameSize at 0, so appendAudioData drops every chunk of that
	 * PES.
	 */
	private final void beginAudioFrame(RTPTrack track, int frameLen, long currentPts, long currentDts)
	{
		frameSize = frameLen;
		frameBytes = 0;

		headerBytesToSkip = 0;

		// skip the 7 byte ADTS header
		if (audioCodec == RTPPacket.CODEC_AAC)
		{
			// Starts the AAC header skip at 7; appendAudioData recomputes it from the first chunk,
			// adding 2 when a CRC is present.
			headerBytesToSkip += 7;
		}

		audioPacket.clearFragments();
		
		audioTimestamp.set(currentDts >= 0 ? currentDts : currentPts);

		// The fit decision and the buffer are made again from the first chunk of this PES.
		frameFitState = 0;
		audioBuffer = null;
	}
	
	/**
	 * Grows the expected byte count when a same-PTS PES is merged into the open packet.
	 */
	private final void addExpectedVideoBytes(RTPTrack track, int frameLen)
	{
		this.videoPayloadSize += frameLen;
	}
	
	/**
	 * Opens a video packet expecting frameLen bytes and records the PES clock values; frameLen 0
	 * turns off the size check.
	 */
	private final void beginVideoPacket(RTPTrack track, int frameLen, long currentPts, long currentDts)
	{
		this.videoPayloadSize = frameLen;
		videoBytesWritten = 0;

		videoPacket.clearFragments();
		videoFragmentCount = 0;

		// The packet clock changes only when the PES carried a PTS or DTS, so a PES without one
		// keeps the previous packet's time.
		if (currentDts >= 0 || currentPts >= 0)
			videoTimestamp.set(currentDts >= 0 ? currentDts : currentPts);

		// videoDts receives the PES PTS and videoPts the PES DTS, and each flag records whether
		// that value was present.
		hasDts = false;
		if (currentPts >= 0)
		{
			videoDts.set(currentPts);
			hasDts = true;
		}

		hasPts = false;
		if (currentDts >= 0)
		{
			videoPts.set(currentDts);
			hasPts = true;
		}
		
		pendingFragment.clear();
		pendingPayload = null;
		headerPending = false;
		pendingChunks = 0;
		
		tempChunks.clear();
		tempChunkBytes = 0;
	}
	
	/**
	 * Adds one chunk of PES payload to the current audio frame. It tracks continuity, checks the
	 * first chunk's header to choose buffering or fragments, and flushes once frameSize bytes have
	 * arrived. Chunks with continuity -1 skip the continuity check.
	 */
	private final void appendAudioData(RTPTrack track, int nextContinuityCounter, byte[] rtpBuffer, int offset, int len)
	{

		// The counter stores the next expected value and is compared modulo 16. Example: a first
		// chunk with counter 15 stores 16, and a next chunk with counter 0 matches because 16 % 16
		// = 0.
		if (nextContinuityCounter >= 0)
		{
			if (continuityCounter >= 0)
			{
				if (continuityCounter % 16 != nextContinuityCounter)
				{
					continuityOk = false;
				}
				
				continuityCounter++;
			}
			else
			{
				continuityCounter = (nextContinuityCounter + 1);
				continuityOk = true;
			}
		}
		
		// No audio track means no PID was selected, so the data is dropped after the continuity
		// update.
		if (audioTrack == null)
			return;

		// Chunks are dropped when no frame is open or when they would overflow it. Example:
		// frameSize 2040 with 1840 bytes held accepts a 184-byte chunk (2024) but drops the next
		// (2208).
		if (frameSize < 0 || (frameBytes + len) > frameSize)
			return;

		byte buf[] = rtpBuffer;
		int entryLen = len;
		int entryStart = offset;

		boolean parametersChanged = false;

		if (audioFramesEnabled)
		{
			if (audioCodec == RTPPacket.CODEC_AAC)
			{
				AACFrame aacFrame = null;
				
				if (frameBytes == 0)
				{
					// The first chunk must hold a full 7-byte ADTS header to be decoded; otherwise
					// no fit state or config change is derived for this PES.
					if (entryLen >= 7)
					{
						aacFrame = AACUtils.decodeFrame(buf, entryStart);
						
						if (aacRateIndex >= 0)
							parametersChanged = !AACUtils.compareFrameParams(buf, entryStart, aacRateIndex, aacChannelIndex);
						else
							parametersChanged = true;
							
						headerBytesToSkip = 7;
						if (aacFrame != null)
						{
							headerBytesToSkip += (aacFrame.isErrorBitsAbsent() ? 0 : 2);
						}
	
					}
				}
	
				// Set once per PES: 1 when the PES is larger than its first frame, so it holds
				// several frames; -1 when one frame fills it.
				if (frameFitState == 0 && aacFrame != null)
					frameFitState = frameSize > aacFrame.getSize() ? 1 : -1;
	
				// A new sample rate or channel layout stores a fresh 2-byte config on the audio
				// track and marks it to be written before the next frame.
				if (parametersChanged && aacFrame != null)
				{
					
					aacRateIndex = aacFrame.getRateIndex();
					aacChannelIndex = aacFrame.getChannelIndex();
						
					byte codecConfig[] = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
					audioTrack.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					codecConfigPending = true;
				}
			}
			else if (audioCodec == 2)
			{
				if (frameBytes == 0)
				{
					if (entryLen >= 4)
					{
						if (mp3Header == null)
						{
							mp3Header = new MP3HeaderData();
							mp3HeaderBytes = new byte[4];
						}
						
						try
						{
							System.arraycopy(buf, entryStart, mp3HeaderBytes, 0, mp3HeaderBytes.length);
						}
						catch (Exception e)
						{
						}
						
						int syncWord = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
						
						if (syncWord != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3Header);
							int totalFrameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							// The MP3 header size excludes the 4 header bytes, so 4 is added
							// before comparing with the PES size.
							frameFitState = frameSize > totalFrameLength+4 ? 1 : -1;
						}
					}
				}
			}
			else if (audioCodec == 1)
			{
				if (frameBytes == 0)
				{
					if (entryLen >= 8)
					{
						final AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(buf, entryStart, entryLen);
						if (ac3Frame != null)
						{
							int totalFrameLength = ac3Frame.getFrameSize();
							// The AC-3 frame size is compared with the PES size the same way.
							frameFitState = frameSize > totalFrameLength ? 1 : -1;
						}
					}
				}
			}
		}

		// Whole-buffer mode and multi-frame PES data are copied; a single-frame PES is kept as
		// fragments, with the header bytes removed.
		if (!audioFramesEnabled || frameFitState > 0)
		{
			int remainderLen = audioRemainder != null ? audioRemainder.length : 0;

			// Sized for the whole PES plus the previous remainder, which flushAudioFrames copies
			// to the front.
			if (audioBuffer == null)
				audioBuffer = new byte[frameSize + remainderLen];
			
			try
			{
				// Chunks are placed after the remainder at their running position. A failed copy
				// is dropped silently, but frameBytes still advances.
				System.arraycopy(buf, offset, audioBuffer, remainderLen + frameBytes, len);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			// The header skip can span chunks. Example: a 9-byte header and a 5-byte first chunk
			// drop all 5 bytes here and 4 from the next chunk.
			if (headerBytesToSkip > 0)
			{
				if (headerBytesToSkip <= entryLen)
				{
					entryLen -= headerBytesToSkip;
					entryStart += headerBytesToSkip;
					headerBytesToSkip = 0;
				}
				else
				{
					headerBytesToSkip -= entryLen;
					entryStart += entryLen;
					entryLen = 0;
				}
			}

			// A chunk taken up entirely by header bytes adds no fragment.
			if (entryLen > 0)
			{
				PacketFragment fragment = new PacketFragment(buf, entryStart, entryLen);
				audioPacket.addFragment(fragment);
			}
		}

		frameBytes += len;

		// Reaching exactly frameSize writes the frame right away, without waiting for the next PES
		// start.
		if (frameBytes == frameSize)
		{
			flushAudioFrames(track);
		}
	}
	
	/**
	 * Every video append goes through appendVideoPayload.
	 */
	private final void appendVideoData(RTPTrack track, int nextContinuityCounter, byte[] rtpBuffer, int offset, int len)
	{
		appendVideoPayload(track, nextContinuityCounter, rtpBuffer, offset, len, false);
	}
	
	// replaces Annex B start codes with 4 byte NAL unit lengths
	private final void convertStartCodesToLengths(final RTPPacket videoPacket)
	{
		// Rewrites the packet's fragments so each Annex B start code becomes a 4-byte big-endian
		// NAL length. A 4-byte code 00 00 00 01 is overwritten in place. A 3-byte code gets a zero
		// byte inserted, in a new array, to make room. Each length is written once the next start
		// code, or the end of the packet, shows where the NAL unit ends. offset counts packet
		// bytes before the current fragment. A start code split across fragments is not seen here;
		// appendVideoPayload merges fragments to avoid that.
		int offset = 0;
		
		// lastLenOffset, skip, lastOffset and lastBuf locate the length field of the previous NAL
		// unit, which is filled in when its end is found.
		int lastLenOffset = -1;
		int skip = -1;
		int lastOffset = -1;
		byte lastBuf[] = null;

		for (IPacketFragment fragment : videoPacket.getFragments())
		{
			boolean modifiedFragment = false;
			
			byte buf[] = fragment.getBuffer();
			int len = fragment.getLen();
			int fragmentOffset = fragment.getOffset();

			// Stepping by 3 is enough because any 00 00 01 has one of its three bytes at a
			// multiple of 3, and the search below backs up at most two bytes from there.
			for (int i = 0; i < len; i+=3)
			{
				
				// Start codes contain only bytes 0 and 1, so any larger byte rules out a code at
				// this position.
				if ((buf[fragmentOffset + i] & 0xff) > 1)
				{
					continue;
				}
				
				boolean found = false;
				boolean shiftLeft = false;
				int startI = i;
				
				int nb = 0;
				// Backs up over bytes 0 or 1, at most two steps, checking each position for 00 00
				// 01.
				while ((buf[fragmentOffset + i] & 0xff) <= 1)
				{
					if (i < len - 2)
					{
						if (buf[fragmentOffset + i + 0] == 0 && buf[fragmentOffset + i + 1] == 0 && buf[fragmentOffset + i + 2] == 1)
						{
							found = true;
							break;
						}
					}
					
					nb++;
					if (nb > 2 || i <= 0)
						break;
					i--;
				}
				
				// No start code here: the scan resumes from the original position.
				if (!found)
				{
					i = startI;
					continue;
				}
				
				// A zero before the 3-byte code makes it a 4-byte code; i moves back to cover it.
				if (i > 0 && buf[fragmentOffset + i - 1] == 0)
				{
					shiftLeft = true;
					i--;
				}	
				
				if (lastLenOffset >= 0)
				{
					// The previous NAL's length is the distance from just after its 4-byte length
					// field to this start code. Example: a length field at packet offset 0 and the
					// next code at 104 give 100.
					BufferUtils.intToByteArray(offset + i - (lastLenOffset + skip) - 4, lastBuf, lastOffset + skip, 4);
				}
				
				// 3 byte start code: insert a zero byte to make room for the 4 byte length
				if (!shiftLeft)
				{
					// The fragment is rebuilt one byte longer, with a zero inserted before the
					// 3-byte code so it now spans 4 bytes.
					byte newBuf[] = new byte[len + 1];
					int bufOffset = 0;
					if (i > 0)
					{
						try
						{
							System.arraycopy(buf, fragmentOffset, newBuf, bufOffset, i);
						}
						catch (Exception e)
						{
						}
						bufOffset += i;
						
					}
					
					newBuf[bufOffset] = 0;
					bufOffset++;
					
					try
					{
						System.arraycopy(buf, fragmentOffset + i, newBuf, bufOffset, len - i);
					}
					catch (Exception e)
					{
					}
					
					bufOffset += (len - i);
					
					modifiedFragment = true;
					buf = newBuf;
					fragmentOffset = 0;
					len++;
				}

				
				// Remembers where this NAL's length field sits so it can be filled once the NAL's
				// end is known.
				lastLenOffset = offset;
				skip = i;
				lastOffset = fragmentOffset;
				lastBuf = buf;
				
				// Together with the loop step, moves i past the start code bytes just handled.
				i += 2;
				
			}
			
			// A rebuilt fragment gets its new array, offset 0 and longer length.
			if (modifiedFragment)
			{
				fragment.setBuffer(buf);
				fragment.setOffset(fragmentOffset);
				fragment.setLen(len);
			}
			
			offset += len;
		}
		
		// The last NAL runs to the end of the packet.
		if (lastLenOffset >= 0)
		{
			BufferUtils.intToByteArray(offset - (lastLenOffset + skip) - 4, lastBuf, lastOffset + skip, 4);
		}
		
		// The packet size is set to the total after any inserted bytes.
		videoPacket.setSize(offset);
	}

	/**
	 * Adds video payload to the packet, checking continuity as appendAudioData does. When the last
	 * fragment ends in a 0 or 1 byte, which could be the start of a split start code, the new
	 * bytes are merged into it so convertStartCodesToLengths sees the whole code.
	 */
	private final void appendVideoPayload(RTPTrack track, int nextContinuityCounter, byte[] rtpBuffer, int offset, int len, boolean isPartial)
	{
		
		// Chunks with continuity -1, from the start-code collection path, skip the check.
		if (nextContinuityCounter >= 0)
		{
			if (ccCounter >= 0)
			{
				if (ccCounter % 16 != nextContinuityCounter)
				{
					ccOk = false;
				}
				
				ccCounter++;
			}
			else
			{
				ccCounter = (nextContinuityCounter + 1);
				ccOk = true;
			}
		}

		final IPacketFragment lastFragment = videoPacket.getLastFragment();
		
		if (lastFragment != null)
		{
			byte lastFragmentBuffer[] = lastFragment.getBuffer();
			int lastFragmentLen = lastFragment.getLen();
			int lastFragmentOffset = lastFragment.getOffset();
			
			// a start code may span the fragment boundary, so merge with the previous fragment
			if (lastFragmentLen > 0 && (lastFragmentBuffer[lastFragmentOffset + (lastFragmentLen-1)] & 0xff) <= 1)
			{
				// Merging copies both ranges into a new array that replaces the last fragment's
				// buffer. Example: a fragment ending 00 00 followed by a chunk starting 01 becomes
				// one fragment holding 00 00 01.
				int combinedLen = lastFragmentLen + len;
				byte buf[] = new byte[combinedLen];
				int bufOffset = 0;
				
				try
				{
					System.arraycopy(lastFragmentBuffer, lastFragmentOffset, buf, bufOffset, lastFragmentLen);
				}
				catch (Exception e)
				{
				}

				bufOffset += lastFragmentLen;

				try
				{
					System.arraycopy(rtpBuffer, offset, buf, bufOffset, len);
				}
				catch (Exception e)
				{
				}

				bufOffset += len;
				
				lastFragment.setBuffer(buf);
				lastFragment.setOffset(0);
				lastFragment.setLen(bufOffset);
				
				videoBytesWritten += len;
				videoPacket.incSize(len);
				return;
			}
		}
		
		// Otherwise the chunk becomes a new fragment over the given range of rtpBuffer.
		videoPacket.addFragment(new PacketFragment(rtpBuffer, offset, len));
		videoBytesWritten += len;
	}
	
	/**
	 * A PAT program loop being assembled: the buffer sized to the loop, the bytes filled so far,
	 * and the continuity value the next packet must carry.
	 */
	class PATHolder
	{
		   private byte data[] = null;
		   private int fill = 0;
		   private int continuity = -1;
	}
	
	/**
	 * Like PATHolder, plus the program number and program info length that parsePMT needs once the
	 * section is complete.
	 */
	class PMTHolder
	{
		   private byte data[] = null;
		   private int fill = 0;
		   private int continuity = -1;
		   private int pmtPid = 0;
		   private int programInfoLength = 0;
	}

	/**
	 * Its clear method resets the reference, offset, length and index; it is called when a video
	 * packet begins or is flushed.
	 */
	class PendingFragment
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;
		public int i = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			i = 0;
		}
	}
}
