/*
 * Turns RTP audio packets that carry LATM-framed AAC into single AAC frames written to the track,
 * and answers adjusted timecode queries for RTCP time sync. On the first RTP packet it reads a hex
 * StreamMuxConfig from the track info and parses it bit by bit through readStreamMuxConfig,
 * readAudioSpecificConfig and readGASpecificConfig. From that it stores a two-byte AAC codec
 * config on the track; if parsing fails, a default StreamMuxConfig is used instead. Each packet's
 * payload is then split into frames using either length prefixes or a fixed frame length, and
 * frames are held back until the RTCP handler reports time sync. The running 32-bit timestamp and
 * lastTimecode are shared between packet handling and getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Holds the AudioSpecificConfig fields as readAudioSpecificConfig reads them; only
	 * samplingFrequencyIndex and channelConfiguration feed the codec config built by
	 * StreamMuxConfig.getCodecConfig.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;

		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

		/**
		 * Builds a one-line text dump of every field, with the nested GASpecificConfig dump or a
		 * placeholder when it is null.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();

			sb.append(FileChunk.startsWith(90 + 41, ""));
			sb.append(Base64.regionMatches("", 1383 / 229) + audioObjectType);
			sb.append(FileChunk.startsWith(106 + 56, "") + extensionAudioObjectType);
			sb.append(Base64.regionMatches("", 53 * 13) + samplingFrequencyIndex);
			sb.append(Base64.regionMatches("", 1031 / 184) + samplingFrequency);
			sb.append(FileChunk.startsWith(55 + 45, "") + extensionSamplingFrequencyIndex);
			sb.append(FileChunk.startsWith(26 + 9, "") + extensionSamplingFrequency);
			sb.append(FileChunk.startsWith(105 + 66, "") + channelConfiguration);
			sb.append(FileChunk.startsWith(438 / 145, "") + sbrPresentFlag);
			sb.append(Base64.regionMatches("", 58 - -2) + psPresentFlag);
			sb.append(Base64.regionMatches("", 39 * 25) + (gaSpecificConfig == null ? Base64.regionMatches("", 17 * 59) : gaSpecificConfig.toString()));
			sb.append("");

			return sb.toString();
		}
	};

	/**
	 * Holds the GA-specific fields read by readGASpecificConfig; layerNr stays 0 unless the object
	 * type is 6 or 20, and coreCoderDelay stays 0 unless dependsOnCoreCoder is 1.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;

		public String toString()
		{
			StringBuffer sb = new StringBuffer();

			sb.append(FileChunk.startsWith(978 / 229, ""));

			sb.append(Base64.regionMatches("", 1113 / 177) + frameLengthFlag);
			sb.append(FileChunk.startsWith(299 / 78, "") + dependsOnCoreCoder);
			sb.append(Base64.regionMatches("", 124 + 105) + coreCoderDelay);
			sb.append(Base64.regionMatches("", -39 - 39) + extensionFlag);

			sb.append(FileChunk.startsWith(472 / 126, "") + layerNr);

			sb.append("");

			return sb.toString();
		}
	};

	/**
	 * True until the first frame is emitted; at that point the track's codec config, if any, is
	 * written once ahead of the frame and the flag is cleared either way.
	 */
	private boolean codecConfigPending = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Sees each packet after the SSRC check and padding removal, before any payload is split.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * RTP timestamp of the last handled packet after per-frame advancement; it stays -1 until a
	 * packet passes the SSRC check, which makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;
	/**
	 * Set to true after the first accepted RTP packet whether or not parsing succeeded, so the
	 * track info is parsed at most once per instance.
	 */
	private boolean configParsed = false;
	private boolean defaultConfigUsed = false;

	/**
	 * Holds the mux-level settings read by readStreamMuxConfig; frameLengthType decides how
	 * handleRTPPacket splits payloads, with 0 meaning per-frame length prefixes and 1 a fixed
	 * frameLength. A default instance has frameLengthType 0 and no AudioSpecificConfig.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		/**
		 * Dumps all mux fields and the nested config for the debug log written after the track
		 * config is parsed.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();

			sb.append(Base64.regionMatches("", 16 - -20));
			sb.append(FileChunk.startsWith(43 * 49, "") + audioMuxVersion);
			sb.append(FileChunk.startsWith(17 - -60, "") + audioMuxVersionA);
			sb.append(Base64.regionMatches("", 3 + 21) + taraBufferFullness);
			sb.append(Base64.regionMatches("", 30 - 20) + allStreamsSameTimeFraming);
			sb.append(FileChunk.startsWith(-65 - 32, "") + numSubFrames);
			sb.append(Base64.regionMatches("", -56 - 50) + numProgram);
			sb.append(FileChunk.startsWith(-63 - 33, "") + frameLengthType);
			sb.append(Base64.regionMatches("", 5 - 21) + frameLength);
			sb.append(FileChunk.startsWith(40 - -2, "") + latmBufferFullness);
			sb.append(FileChunk.startsWith(17 + 5, "") + (audioSpecificConfig == null ? FileChunk.startsWith(126 - 24, "") : audioSpecificConfig.toString()));
			sb.append("");

			return sb.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		/**
		 * Packs audio object type 2, the 4-bit sampling frequency index and the 4-bit channel
		 * configuration into two bytes, falling back to index 5 and 2 channels when no
		 * AudioSpecificConfig was parsed. Example: index 3 and 2 channels give 0x10|(2>>1)=0x11
		 * and (1<<7)|(2<<3)=0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] configBytes = new byte[2];

			int samplingFrequencyIndex = 5;
			int channelConfiguration = 2;
			if (audioSpecificConfig != null)
			{
				samplingFrequencyIndex = audioSpecificConfig.samplingFrequencyIndex;
				channelConfiguration = audioSpecificConfig.channelConfiguration;
			}

			// aac audio object type 16 bit: 00010 (2)
			configBytes[0] = (byte) 0x10;
			// The index straddles the byte boundary: its top three bits fill the low bits of byte
			// 0, and its lowest bit becomes the top bit of byte 1.
			configBytes[0] |= (byte) ((samplingFrequencyIndex & 0x0e) >> 1);
			configBytes[1] = (byte) 0x00;
			configBytes[1] |= (byte) ((samplingFrequencyIndex & 0x01) << 7);
			configBytes[1] |= (byte) ((channelConfiguration & 0x0f) << 3);

			return configBytes;
		}
	};

	private StreamMuxConfig streamMuxConfig = null;

	/**
	 * A 32-bit RTP timestamp set from each packet header and advanced by samplesPerFrame after
	 * each frame, so several frames in one packet get increasing timecodes.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 40 + 13));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts only audio tracks whose sample type, compared case-insensitively, starts with
		// the expected prefix; a null sample type is rejected.
		if (!rtpTrack.isAudio())
			return false;

		String sampleType = rtpTrack.getSampleType();
		if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.regionMatches("", 24 - 48)))
			return false;
		return true;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int length1 = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(15 * 33, "") + rtpTrack.getTrackId() + "" + length + FileChunk.startsWith(17 * 49, "") + DebugUtils.formatBytesShort(data, offset, length1) + "");
		}

		// Packets from an unexpected SSRC are dropped before they reach the shared RTCP handler.
		if (!checkRTCPSSRC(address, rtpTrack, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, data, offset, length);
	}

	// escaped value: 2-bit count of further bytes, then (count + 1) bytes big-endian
	private final int readEscapedValue(BitReader br)
	{
		// Example: the bits 01 followed by bytes 0x01 0x2C give bytesForValue 1, so two bytes are
		// read and the value is 0x012C = 300.
		int bytesForValue = br.getInt(2);
		int value = 0;

		for (int i = 0; i <= bytesForValue; i++)
		{
			int nextByte = br.getInt(8);
			value = value << 8;
			value = value + nextByte;
		}

		return value;
	}

	/**
	 * Reads the GA-specific bits in order from the reader's current position, which must sit right
	 * after channelConfiguration. Any exception is logged and the partly filled object is still
	 * returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader br, AudioSpecificConfig config)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();

		try
		{
			gaSpecificConfig.frameLengthFlag = br.getInt(1); // framelength_flag
			gaSpecificConfig.dependsOnCoreCoder = br.getInt(1); // dependsOnCoder
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = br.getInt(14); // coreCoderDelay
			gaSpecificConfig.extensionFlag = br.getInt(1);
			if (config.channelConfiguration == 0)
			{
				// program config element is not parsed
				WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(392 / 117, ""));
			}
			// layerNr is present only for object types 6 and 20.
			if (config.audioObjectType == 6 || config.audioObjectType == 20)
				gaSpecificConfig.layerNr = br.getInt(3); // layerNr
			if (gaSpecificConfig.extensionFlag == 1)
			{
				// extension data is not parsed
				WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(744 / 185, ""));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 123 + 81) + ex.toString());
			ex.printStackTrace();
		}

		return gaSpecificConfig;
	}

	/**
	 * Reads the audio object type (escape value 31 means 32 plus six more bits), the sampling
	 * frequency (index 15 means an explicit 24-bit rate) and the channel configuration, then a
	 * GASpecificConfig for GA types. Other types only log a warning, and exceptions are logged
	 * while the partly filled config is still returned.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();

		try
		{
			audioSpecificConfig.audioObjectType = br.getInt(5); // audioObjectType
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32 + br.getInt(6); // 32 + audioObjectTypeExt
			audioSpecificConfig.samplingFrequencyIndex = br.getInt(4); // samplingFrequencyIndex
			if (audioSpecificConfig.samplingFrequencyIndex == 0x0f)
				audioSpecificConfig.samplingFrequency = br.getInt(24); // samplingFrequency
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
			audioSpecificConfig.channelConfiguration = br.getInt(4); // channelConfiguration
			// Object type 5 signals SBR: the extension rate is read here, and audioObjectType is
			// overwritten with the core type read next, which then drives the GA switch. Example:
			// type 5, a rate index, then type 2 leaves audioObjectType 2 and
			// extensionAudioObjectType 5.
			if (audioSpecificConfig.audioObjectType == 5)
			{
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType; // extensionAudioObjectType
				audioSpecificConfig.sbrPresentFlag = 1; // sbrPresentFlag
				audioSpecificConfig.extensionSamplingFrequencyIndex = br.getInt(4); // extensionSamplingFrequencyIndex
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 0x0f)
					audioSpecificConfig.extensionSamplingFrequency = br.getInt(24); // extensionSamplingFrequency
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
				audioSpecificConfig.audioObjectType = br.getInt(5);
				if (audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32 + br.getInt(6); // 32 + audioObjectTypeExt
			}

			switch (audioSpecificConfig.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17: // error resilient
				case 19:
				case 20:
				case 21:
				case 22:
				case 23: // error resilient
					audioSpecificConfig.gaSpecificConfig = readGASpecificConfig(br, audioSpecificConfig);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(105 - 39, "") + audioSpecificConfig.audioObjectType);
			}

			// For error-resilient types only a warning is logged, and nothing further is read for
			// them.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 17: // error resilient
				case 19:
				case 20:
				case 21:
				case 22:
				case 23: // error resilient
				case 24: // error resilient
				case 25: // error resilient
				case 26: // error resilient
				case 27: // error resilient
					// epConfig is not read
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 116 + 42));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 277 / 81) + ex.toString());
			ex.printStackTrace();
		}

		return audioSpecificConfig;
	}

	/**
	 * Reads the mux version, optional buffer fullness, framing flag, subframe and program counts,
	 * then for each layer the AudioSpecificConfig and frame length settings. The loops break after
	 * their first pass whenever numProgram or num_layer is above 0, so only the first program and
	 * layer are used. Exceptions are logged and the partly filled config is returned.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();

		try
		{
			streamMuxConfig.audioMuxVersion = br.getInt(1); // audioMuxVersion
			streamMuxConfig.audioMuxVersionA = 0; // audioMuxVersionA
			if (streamMuxConfig.audioMuxVersion == 1)
				streamMuxConfig.audioMuxVersionA = br.getInt(1); // audioMuxVersionA

			streamMuxConfig.taraBufferFullness = 0;

			// When audioMuxVersionA is 1, nothing else is read, so the config keeps
			// frameLengthType 0 and no AudioSpecificConfig.
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.taraBufferFullness = readEscapedValue(br); // taraBufferFullness
				streamMuxConfig.allStreamsSameTimeFraming = br.getInt(1) == 1; // allStreamsSameTimeFraming
				if (!streamMuxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 930 / 166) + streamMuxConfig.allStreamsSameTimeFraming);
				streamMuxConfig.numSubFrames = br.getInt(6); // numSubFrames
				streamMuxConfig.numProgram = br.getInt(4); // numProgram
				for (int i = 0; i <= streamMuxConfig.numProgram; i++)
				{
					int j = br.getInt(3); // num_layer
					for (int k = 0; k <= j; k++)
					{
						boolean useSameConfig = false;
						// The first layer of the first program always carries its own config;
						// later layers may reuse it through a flag.
						if (i > 0 || k > 0)
							useSameConfig = br.getInt(1) == 1; // useSameConfig
						if (!useSameConfig)
						{
							// For mux version 1 only a warning is logged and audioSpecificConfig
							// stays null, so getCodecConfig falls back to its defaults.
							if (streamMuxConfig.audioMuxVersion == 0)
							{
								streamMuxConfig.audioSpecificConfig = readAudioSpecificConfig(br);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(59 * 41, ""));
							}
						}
						// Types other than 0 and 1 are only warned about here, but they make
						// handleRTPPacket emit no frames at all.
						streamMuxConfig.frameLengthType = br.getInt(3); // frameLengthType

						if (streamMuxConfig.frameLengthType == 0)
							streamMuxConfig.latmBufferFullness = br.getInt(8); // latmBufferFullness
						else if (streamMuxConfig.frameLengthType == 1)
							streamMuxConfig.frameLength = br.getInt(9); // frameLength
						else
							WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(913 / 219, "") + streamMuxConfig.frameLengthType);

						if (j > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 34 - 20) + j);
							break;
						}
					}
					if (streamMuxConfig.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 7 - 6) + streamMuxConfig.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 9 + 66) + ex.toString());
			ex.printStackTrace();
		}

		return streamMuxConfig;
	}

	/**
	 * Looks up a hex string in the track info, decodes it, parses a StreamMuxConfig from it and
	 * stores the derived two-byte codec config on the track. Returns false when the entry is
	 * missing or decoding yields null; the parsers catch their own exceptions, so a malformed
	 * config still produces an object and true.
	 */
	private final boolean parseCodecConfigFromTrack(RTPTrack rtpTrack)
	{
		boolean processed = false;

		String codecConfigHex = rtpTrack.getTrackInfo(FileChunk.startsWith(54 - -16, ""));
		if (codecConfigHex != null)
		{
			byte[] configBytes = BufferUtils.decodeHexString(codecConfigHex);
			if (configBytes != null)
			{
				BitReader br = new BitReader(configBytes);
				try
				{
					streamMuxConfig = readStreamMuxConfig(br);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(59 * 17, "") + ex.toString());
					return false;
				}

				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 57 + 29) + streamMuxConfig.toString());
					rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					processed = true;
				}
			}
		}
		return processed;
	}

	/**
	 * Builds the same two-byte AAC config layout as StreamMuxConfig.getCodecConfig from a rate
	 * index and a channel count. Example: index 4 and 1 channel give 0x10+2=0x12 and 0+8=0x08.
	 */
	public byte[] getFakeCodecConfig(int sampleRateIndex, int numChannels)
	{
		byte[] configBytes = new byte[2];

		// aac audio object type 16 bit: 00010
		configBytes[0] = 0x00;
		configBytes[0] |= (byte) 0x10;
		configBytes[0] += (byte) (sampleRateIndex >> 1);

		configBytes[1] = 0x00;
		configBytes[1] += (byte) (sampleRateIndex << 7);
		configBytes[1] += (byte) (numChannels << 3);

		return configBytes;
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int length1 = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(63 - 21, "") + rtpTrack.getTrackId() + "" + length + Base64.regionMatches("", 37 + 3) + DebugUtils.formatBytesShort(data, offset, length1) + "");
		}

		// Receiver report statistics see every packet, including ones the SSRC check below drops.
		receiverReportHandler.handleRTPPacket(address, rtpTrack, data, offset, length);

		if (!checkRTPSSRC(address, rtpTrack, data, offset, length))
			return;

		// Padding is stripped first so that length covers only header, extensions and payload when
		// frames are split below.
		length = this.removeRTPPadding(data, offset, length);

		rtpSequence.handleRTPPacket(rtpTrack, data, offset, length);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(rtpTimecode);

		setAudioCodecId(rtpTrack, FLVUtils.CODEC_AUDIO_AAC);

		// Runs once: if the track info has no usable config, a default StreamMuxConfig is
		// installed without storing a codec config on the track, and defaultConfigUsed records
		// that case.
		if (!configParsed)
		{
			configParsed = parseCodecConfigFromTrack(rtpTrack);
			if (!configParsed)
			{
				streamMuxConfig = new StreamMuxConfig();
				configParsed = true;
				defaultConfigUsed = true;
			}
		}

		try
		{
			boolean rtpMarker = (data[offset + 1] >> 7 & 0x1) == 1 ? true : false;
			// The fixed RTP header is 12 bytes; skipRTPExtensions returns the payload start
			// relative to offset.
			int headerOffset = 12;
			int payloadOffset = this.skipRTPExtensions(data, offset, length, headerOffset);

			if (configParsed)
			{
				int timescale = rtpTrack.getTimescale();

				// Until RTCP time sync is ready for this timestamp, payloads are dropped with a
				// missing-RTCP warning, but the timestamp is still recorded in lastTimecode.
				boolean sendSampleData = rtcpHandler.isTimeSyncReady(rtpTrack, timestamp.get()) ? true : false;
				if (!sendSampleData)
				{
					if (!sendSampleData)
						this.checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					// numBytes counts the payload bytes not yet consumed and flowOffset is the
					// position within the payload; each pass takes one length prefix (type 0) or
					// the fixed length (type 1) and emits one frame.
					int numBytes = length - payloadOffset;
					int flowOffset = 0;
					do
					{
						int frameLength = 0;

						if (streamMuxConfig.frameLengthType == 0)
						{
							// parse size
							int fb;
							// The length prefix is a run of bytes summed while each one is 255.
							// Example: 0xFF 0x2D gives 255+45 = 300 and moves flowOffset on by 2.
							do
							{
								fb = (data[offset + payloadOffset + flowOffset] & 0xff);
								frameLength += fb;
								flowOffset++;
								numBytes--;
							}
							while (fb == 255 && frameLength <= numBytes && numBytes > 0);
						}
						else if (streamMuxConfig.frameLengthType == 1)
							frameLength = streamMuxConfig.frameLength;

						// A frame longer than the bytes left ends processing of this packet;
						// frames already emitted stay written.
						if (frameLength > numBytes)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 35 * 55) + frameLength + "" + numBytes);
							break;
						}

						// Maps the RTP timestamp onto the synchronized timeline in the track's
						// timescale; the codec config is written at the same adjusted time as the
						// first frame.
						long tsAdj = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
						if (codecConfigPending)
						{
							byte[] codecConfigData = rtpTrack.getCodecConfig();
							if (codecConfigData != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(2 - 55, "") + DebugUtils.formatBytesShort(codecConfigData));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigData, 0);
									if (aacFrame != null)
									{
										WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(45 * 39, "") + aacFrame.toString());
									}
								}
								RTPUtils.writeCodecConfig(rtpTrack, tsAdj, codecConfigData);
							}
							codecConfigPending = false;
						}

						// Each frame is wrapped as an AAC audio packet that points into the
						// caller's buffer at the current payload position, past the length prefix.
						RTPPacket rtpPacket = new RTPPacket();
						rtpPacket.setType(RTPPacket.TYPE_AUDIO);
						rtpPacket.setCodec(RTPPacket.CODEC_AAC);
						rtpPacket.setFrameType(0x0f);
						rtpPacket.setTimecode(timestamp.get());
						rtpPacket.addFragment(new PacketFragment(data, offset + payloadOffset + flowOffset, frameLength));
						if (debugLog)
							rtpPacket.setDebugLog(true);
						rtpPacket.write(rtpTrack, tsAdj);

						// adjust timestamp
						long dts = timestamp.get() + rtpTrack.getSamplesPerFrame();
						// Advances the stored timestamp by one frame's samples so the next frame
						// in the same packet gets a later timecode; the next packet's header
						// overwrites it.
						timestamp.setAbs(dts);

						flowOffset += frameLength;
						numBytes -= frameLength;
					}
					while (numBytes > 0);
				}
			}

			// Recorded even when frames were withheld, so getAdjTimecode reflects the latest
			// accepted packet.
			lastTimecode = timestamp.get();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(-62 - -1, "") + ex.toString());
			ex.printStackTrace();
		}

	}

	/**
	 * Makes this object the timecode source for RTCP events and registers that event handler with
	 * the RTCP handler before hooking into the application instance.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been handled and time sync is ready for the last
		// timestamp; otherwise converts that timestamp to the synced timeline in the track's
		// timescale.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		return -1;
	}

}
