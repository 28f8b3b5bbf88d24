/*
 * Converts FLV-style H.264 video, audio and ID3 data packets into MPEG-2 transport stream packets
 * of 188 bytes for Cupertino segments, and can also return raw audio elementary data and
 * standalone ID3 tags. getTSHeader must run first for a segment: it caches H.264 and AAC codec
 * configuration, decides whether video or audio carries the PCR, and emits the PAT and PMT.
 * videoPacketToTS, audioPacketsToTS and dataPacketsToTS then build an elementary-stream payload,
 * wrap it in one PES packet and split it over TS packets through packetizePES. The per-PID
 * continuity counters, the cached codec config and the PCR choice are instance state that every
 * call reads and advances, so interleaving two outputs on one instance would mix their sequences.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class CupertinoTSPacketizer
{
	/**
	 * Fixed TS packet size; every packet built here, including the PAT and PMT, is exactly this
	 * long.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;

	/**
	 * PIDs for the single program: the PAT at 0, the PMT, and one elementary PID each for video,
	 * audio and ID3 data.
	 */
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x0100;
	public static final int PID_VIDEO = 0x0101;
	public static final int PID_AUDIO = 0x0102;
	public static final int PID_DATA = 0x0103;

	/**
	 * PES stream ids; STREAMID_PRIVATE1 carries both codec-1 audio and the ID3 data PES.
	 */
	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	/**
	 * PMT stream_type values; the SAMPLEAES variants are chosen when sampleEncryption is
	 * requested, except for MP3, which has no such variant.
	 */
	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_AC3 = 0x81;
	public static final int STREAMTYPE_AAC_SAMPLEAES = 0xCF;
	public static final int STREAMTYPE_AC3_SAMPLEAES = 0xC1;
	public static final int STREAMTYPE_H264_SAMPLEAES = 0xDB;

	/**
	 * Owner identifiers of the PRIV frames built by getAudioID3TagHeader.
	 */
	public static final String TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";
	public static final String AUDIODESCRIPTION_OWNER = "com.apple.streaming.audioDescription";

	/**
	 * 4-bit continuity counters, one per PID, advanced by nextCounter.
	 */
	private int counterPAT = 0;
	private int counterPMT = 0;
	private int counterVideo = 0;
	private int counterAudio = 0;
	private int counterData = 0;

	/**
	 * Which PID carries the PCR and whether the program has video; getTSHeader recomputes both,
	 * and the audio and video packetizing paths read them.
	 */
	private int pcrPID = PID_VIDEO;
	private boolean hasVideoStream = true;

	/**
	 * Output options that are read on each call; a forceAACProfile below zero means no override.
	 */
	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;
	private ICupertinoEncryptor encryptor = null;

	/**
	 * Codec configuration cached from sequence headers or codec info. nalUnitLen is the size of
	 * the length prefix before each NAL unit in video packets and stays 4 until an AVCC says
	 * otherwise.
	 */
	private H264CodecConfigParts h264CodecConfigParts = null;
	private int nalUnitLen = 4;
	private AACFrame aacFrame = null;

	public CupertinoTSPacketizer()
	{
	}

	/**
	 * Sets all five continuity counters back to 0, so the next packet on each PID carries counter
	 * 0.
	 */
	public void resetCounters()
	{
		counterPAT = 0;
		counterPMT = 0;
		counterVideo = 0;
		counterAudio = 0;
		counterData = 0;
	}

	/**
	 * Returns the current counter for the PID and advances it modulo 16, so 15 is followed by 0.
	 * Any PID other than PAT, PMT, video or audio shares the data counter.
	 */
	private final int nextCounter(int pid)
	{
		int counter = 0;
		switch (pid)
		{
		case PID_PAT:
			counter = counterPAT;
			counterPAT = (counterPAT + 1) & 0x0f;
			break;
		case PID_PMT:
			counter = counterPMT;
			counterPMT = (counterPMT + 1) & 0x0f;
			break;
		case PID_VIDEO:
			counter = counterVideo;
			counterVideo = (counterVideo + 1) & 0x0f;
			break;
		case PID_AUDIO:
			counter = counterAudio;
			counterAudio = (counterAudio + 1) & 0x0f;
			break;
		default:
			counter = counterData;
			counterData = (counterData + 1) & 0x0f;
			break;
		}
		return counter;
	}

	/**
	 * Only codec id 7 maps to a stream type; anything else yields -1, which leaves video out of
	 * the PMT and makes audio carry the PCR.
	 */
	public static int videoCodecToStreamType(int videoCodec, boolean sampleEncryption)
	{
		if (videoCodec == 7)
			return sampleEncryption ? STREAMTYPE_H264_SAMPLEAES : STREAMTYPE_H264;
		return -1;
	}

	/**
	 * Codec 10 maps to AAC, 2 to MP3 and 1 to AC-3, using the encrypted types when
	 * sampleEncryption is set; MP3 ignores the flag. Any other codec gives -1, and the PMT then
	 * lists no audio stream.
	 */
	public static int audioCodecToStreamType(int audioCodec, boolean sampleEncryption)
	{
		switch (audioCodec)
		{
		case 10:
			return sampleEncryption ? STREAMTYPE_AAC_SAMPLEAES : STREAMTYPE_AAC;
		case 2:
			return STREAMTYPE_MP3;
		case 1:
			return sampleEncryption ? STREAMTYPE_AC3_SAMPLEAES : STREAMTYPE_AC3;
		}
		return -1;
	}

	/**
	 * Codec 1 audio goes in a private_stream_1 PES; all other audio uses the generic audio stream
	 * id.
	 */
	private static int audioCodecToStreamId(int audioCodec)
	{
		return (audioCodec == 1) ? STREAMID_PRIVATE1 : STREAMID_AUDIO;
	}

	/**
	 * Prepares a PSI packet. It fills the whole buffer with 0xff stuffing so the bytes after the
	 * section need no further writing, then writes the TS header with payload_unit_start set and
	 * payload-only control, and a zero pointer_field at byte 4. It returns 5, the offset where the
	 * section begins, and consumes one counter value for the PID.
	 */
	private final int startSection(byte[] buffer, int pid)
	{
		for (int i = 0; i < TS_PACKETLEN; i++)
			buffer[i] = (byte)0xff;
		buffer[0] = (byte)TS_SYNCBYTE;
		buffer[1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		buffer[2] = (byte)(pid & 0xff);
		buffer[3] = (byte)(0x10 | nextCounter(pid));
		buffer[4] = 0;
		return 5;
	}

	private final byte[] buildPAT()
	{
		byte[] buffer = new byte[TS_PACKETLEN];
		int start = startSection(buffer, PID_PAT);
		int pos = start;
		// table_id 0 (PAT); the two section-length bytes after it are skipped and never written by
		// this method itself.
		buffer[pos++] = 0x00;
		pos += 2;
		// transport_stream_id 1, then version 0 with current_next_indicator set, section 0 of last
		// section 0.
		buffer[pos++] = 0x00;
		buffer[pos++] = 0x01;
		buffer[pos++] = (byte)0xc1;
		buffer[pos++] = 0x00;
		buffer[pos++] = 0x00;
		// Program number 1 mapped to the PMT PID, with the three reserved bits set.
		buffer[pos++] = 0x00;
		buffer[pos++] = 0x01;
		buffer[pos++] = (byte)(0xe0 | ((PID_PMT >> 8) & 0x1f));
		buffer[pos++] = (byte)(PID_PMT & 0xff);
		TransportStreamUtils.finishSection(buffer, start, pos);
		return buffer;
	}

	/**
	 * Appends one PMT elementary-stream entry and returns the new write position. With no
	 * privateDataId, ES_info_length is 0. Otherwise a 6-byte descriptor holding the 4-character id
	 * follows, and setup data adds a second descriptor of 6 + audioSetup.length bytes. Example: a
	 * 2-byte AAC config gives a 10-byte audioSetup and ES_info_length 6 + 16 = 22. The id must
	 * have at least 4 bytes.
	 */
	private static int writeStreamEntry(byte[] buffer, int pos, int streamType, int pid, String privateDataId, byte[] audioSetup)
	{
		buffer[pos++] = (byte)streamType;
		buffer[pos++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		buffer[pos++] = (byte)(pid & 0xff);
		if (privateDataId == null)
		{
			buffer[pos++] = (byte)0xf0;
			buffer[pos++] = 0x00;
		}
		else
		{
			buffer[pos++] = (byte)0xf0;
			buffer[pos++] = (byte)(0x06 + (audioSetup == null ? 0 : 6 + audioSetup.length));
			// Private data indicator descriptor (tag 0x0f, length 4) carrying the id.
			buffer[pos++] = 0x0f;
			buffer[pos++] = 0x04;
			byte[] idBytes = privateDataId.getBytes();
			System.arraycopy(idBytes, 0, buffer, pos, 4);
			pos += 4;
			if (audioSetup != null)
			{
				// registration descriptor: apad, then the audio setup information
				buffer[pos++] = 0x05;
				buffer[pos++] = (byte)(4 + audioSetup.length);
				System.arraycopy("apad".getBytes(), 0, buffer, pos, 4);
				pos += 4;
				System.arraycopy(audioSetup, 0, buffer, pos, audioSetup.length);
				pos += audioSetup.length;
			}
		}
		return pos;
	}

	/**
	 * Builds the PMT for program 1: the PCR PID from pcrPID, no program descriptors, then entries
	 * for video, audio and, when data events are enabled, the ID3 metadata stream, in that order.
	 * A stream type of 0 or -1 omits that entry. Under sample encryption, video is tagged zavc,
	 * AAC or AC-3 audio is tagged aacd or ac3d together with its setup information, and MP3 gets
	 * no tag.
	 */
	private final byte[] buildPMT(int videoStreamType, int audioStreamType, int audioCodec, MediaCodecInfoAudio audioInfo, boolean sampleEncryption)
	{
		byte[] buffer = new byte[TS_PACKETLEN];
		int start = startSection(buffer, PID_PMT);
		int pos = start;
		// table_id 2 (PMT); as in the PAT, the two length bytes are skipped.
		buffer[pos++] = 0x02;
		pos += 2;
		// program_number 1, version 0 current, section 0 of 0, then the PCR PID with reserved bits
		// set.
		buffer[pos++] = 0x00;
		buffer[pos++] = 0x01;
		buffer[pos++] = (byte)0xc1;
		buffer[pos++] = 0x00;
		buffer[pos++] = 0x00;
		buffer[pos++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		buffer[pos++] = (byte)(pcrPID & 0xff);
		buffer[pos++] = (byte)0xf0;
		buffer[pos++] = 0x00;
		if (videoStreamType > 0)
			pos = writeStreamEntry(buffer, pos, videoStreamType, PID_VIDEO, sampleEncryption ? "zavc" : null, null);
		if (audioStreamType > 0)
		{
			String privateDataId = null;
			if (sampleEncryption && audioCodec == 10)
				privateDataId = "aacd";
			else if (sampleEncryption && audioCodec == 1)
				privateDataId = "ac3d";
			pos = writeStreamEntry(buffer, pos, audioStreamType, PID_AUDIO, privateDataId, privateDataId == null ? null : getAudioSetupInformation(audioCodec, audioInfo));
		}
		if (enableDataEvents)
			pos = writeStreamEntry(buffer, pos, STREAMTYPE_METADATA, PID_DATA, null, null);
		TransportStreamUtils.finishSection(buffer, start, pos);
		return buffer;
	}

	/**
	 * Returns the PAT followed by the PMT, 376 bytes. Codec config is ingested only when none is
	 * cached, and AAC config only for codec 10. The call also fixes hasVideoStream and pcrPID for
	 * the packets that follow, so it must run before a segment's media is packetized, or the PCR
	 * may land on the default video PID.
	 */
	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, boolean sampleEncryption)
	{
		if (videoInfo != null && h264CodecConfigParts == null)
			ingestVideoCodecConfig(videoInfo.getCodecConfig());
		if (audioInfo != null && aacFrame == null && audioCodec == 10)
			ingestAudioCodecConfig(audioInfo.getCodecConfig(), 0);

		int videoStreamType = videoCodecToStreamType(videoCodec, sampleEncryption);
		int audioStreamType = audioCodecToStreamType(audioCodec, sampleEncryption);

		// Without a mappable video codec, the audio PID carries the PCR and every audio PES is
		// marked random access.
		hasVideoStream = videoStreamType > 0;
		pcrPID = hasVideoStream ? PID_VIDEO : PID_AUDIO;

		byte[] pat = buildPAT();
		byte[] pmt = buildPMT(videoStreamType, audioStreamType, audioCodec, audioInfo, sampleEncryption);

		byte[] header = new byte[TS_PACKETLEN * 2];
		System.arraycopy(pat, 0, header, 0, TS_PACKETLEN);
		System.arraycopy(pmt, 0, header, TS_PACKETLEN, TS_PACKETLEN);
		return header;
	}

	/**
	 * Packs a value into ID3 sync-safe form, 7 bits per byte with the top bit clear, keeping at
	 * most 28 bits. Example: 200 (0xC8) becomes 0x148 and is stored as 00 00 01 48.
	 */
	private static int syncSafe(int value)
	{
		return ((value & 0x0fe00000) << 3) | ((value & 0x001fc000) << 2) | ((value & 0x00003f80) << 1) | (value & 0x7f);
	}

	/**
	 * Wraps already-serialized ID3 frames in an ID3v2.4 header with no flags; the size field holds
	 * len in sync-safe form, and the frame bytes are copied after the header.
	 */
	public static byte[] buildID3Tag(byte[] frameBytes, int offset, int len)
	{
		byte[] tag = new byte[ID3Frames.ID3HEADER_SIZE + len];
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		tag[3] = 0x04;
		tag[4] = 0x00;
		tag[5] = 0x00;
		BufferUtils.intToByteArray(syncSafe(len), tag, 6, 4);
		System.arraycopy(frameBytes, offset, tag, ID3Frames.ID3HEADER_SIZE, len);
		return tag;
	}

	// audio_setup_information of sample encryption: audio type, priming (unknown: 0), version 1, the codec config
	private static byte[] getAudioSetupInformation(int audioCodec, MediaCodecInfoAudio audioInfo)
	{
		// A missing config yields empty setup data rather than null, so the result is then only
		// the 8-byte prefix.
		byte[] setupData = (audioInfo == null || audioInfo.getCodecConfig() == null) ? new byte[0] : audioInfo.getCodecConfig();
		String audioType = null;
		if (audioCodec == 10)
		{
			// The AAC audio type follows the config's object type: 5 gives zach, 29 gives zacp and
			// anything else zaac. An undecodable config is treated as type 2. Codecs other than 10
			// and 1 return null, which callers treat as having no setup descriptor.
			AACFrame frame = AACUtils.decodeAACCodecConfig(setupData, 0);
			int objectType = frame == null ? 2 : frame.getProfileObjectType();
			audioType = objectType == 5 ? "zach" : (objectType == 29 ? "zacp" : "zaac");
		}
		else if (audioCodec == 1)
			audioType = "zac3";
		else
			return null;
		// Bytes 4 and 5 stay zero. Byte 7 holds the config length in one byte, so only its low 8
		// bits are kept. A 2-byte config gives a 10-byte result.
		byte[] info = new byte[8 + setupData.length];
		System.arraycopy(audioType.getBytes(), 0, info, 0, 4);
		info[6] = 0x01;
		info[7] = (byte)setupData.length;
		System.arraycopy(setupData, 0, info, 8, setupData.length);
		return info;
	}

	/**
	 * Writes an ID3v2.4 PRIV frame header at pos: the id, the sync-safe size of the owner plus its
	 * NUL plus dataLen payload bytes, two zero flag bytes, then the owner string and its NUL. It
	 * returns where the dataLen bytes go; the caller writes them and must have sized the buffer
	 * for all of it.
	 */
	private static int writePrivateFrame(byte[] buffer, int pos, byte[] owner, int dataLen)
	{
		int frameDataLen = owner.length + 1 + dataLen;
		buffer[pos] = 'P';
		buffer[pos + 1] = 'R';
		buffer[pos + 2] = 'I';
		buffer[pos + 3] = 'V';
		BufferUtils.intToByteArray(syncSafe(frameDataLen), buffer, pos + 4, 4);
		buffer[pos + 8] = 0;
		buffer[pos + 9] = 0;
		System.arraycopy(owner, 0, buffer, pos + 10, owner.length);
		buffer[pos + 10 + owner.length] = 0;
		return pos + 10 + owner.length + 1;
	}

	/**
	 * Builds the ID3 tag placed in front of raw audio. It holds a PRIV frame with the 33-bit 90
	 * kHz timestamp in 8 bytes and, under sample encryption with codec 10 or 1, a second PRIV
	 * frame carrying the audio setup information.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio audioInfo, boolean sampleEncryption)
	{
		byte[] owner = TIMESTAMP_OWNER.getBytes();
		byte[] audioSetup = sampleEncryption ? getAudioSetupInformation(audioCodec, audioInfo) : null;
		byte[] setupOwner = AUDIODESCRIPTION_OWNER.getBytes();
		// The size is exact: a 10-byte frame header, the owner, its NUL and 8 timestamp bytes,
		// plus the same layout for the optional second frame.
		byte[] frame = new byte[10 + owner.length + 1 + 8 + (audioSetup == null ? 0 : 10 + setupOwner.length + 1 + audioSetup.length)];
		int pos = writePrivateFrame(frame, 0, owner, 8);
		BufferUtils.longToByteArray(timecode90 & 0x1ffffffffL, frame, pos, 8);
		if (audioSetup != null)
		{
			// The second frame starts after the 8 timestamp bytes, which the position returned by
			// writePrivateFrame does not include.
			pos = writePrivateFrame(frame, pos + 8, setupOwner, audioSetup.length);
			System.arraycopy(audioSetup, 0, frame, pos, audioSetup.length);
		}
		return buildID3Tag(frame, 0, frame.length);
	}

	/**
	 * Encodes a 33-bit PES timestamp in 5 bytes: a 4-bit prefix, then bits 32-30, 29-15 and 14-0,
	 * each followed by a marker bit of 1. Prefix 2 marks a PTS alone, 3 a PTS followed by a DTS,
	 * and 1 the DTS.
	 */
	private static void writeTimestamp(byte[] buffer, int pos, int prefix, long ts)
	{
		buffer[pos] = (byte)(((prefix & 0x0f) << 4) | ((ts >> 29) & 0x0e) | 0x01);
		buffer[pos + 1] = (byte)((ts >> 22) & 0xff);
		buffer[pos + 2] = (byte)(((ts >> 14) & 0xfe) | 0x01);
		buffer[pos + 3] = (byte)((ts >> 7) & 0xff);
		buffer[pos + 4] = (byte)(((ts << 1) & 0xfe) | 0x01);
	}

	/**
	 * Wraps the payload in one PES packet and splits it over as many TS packets as needed,
	 * returning them concatenated. Only the first packet sets payload_unit_start and may carry the
	 * random-access flag and the PCR. The last packet is padded with adaptation-field stuffing so
	 * that every packet is full, and each packet consumes a continuity counter value for pid.
	 */
	private final byte[] packetizePES(int pid, int streamId, long pts, long dts, byte[] payload, int payloadLen, boolean writePCR, long pcr90, boolean randomAccess)
	{
		// Timestamps are cut to 33 bits. A DTS is written only when one is given (>= 0) and it
		// differs from the PTS, so audio and data, which pass -1, get a PTS only.
		pts &= 0x1ffffffffL;
		boolean hasDTS = dts >= 0 && (dts & 0x1ffffffffL) != pts;
		dts &= 0x1ffffffffL;

		// The header data is 5 bytes for a PTS alone or 10 for PTS and DTS, after 9 fixed bytes,
		// so the full PES header is 14 or 19 bytes.
		int pesHeaderDataLen = hasDTS ? 10 : 5;
		int pesHeaderLen = 9 + pesHeaderDataLen;
		byte[] pesHeader = new byte[pesHeaderLen];
		pesHeader[0] = 0;
		pesHeader[1] = 0;
		pesHeader[2] = 1;
		pesHeader[3] = (byte)streamId;
		// PES_packet_length counts the bytes after the length field: 3 flag bytes, the header data
		// and the payload. Above 65535 it is written as 0, meaning unbounded, which is what large
		// video frames get.
		int pesPacketLen = 3 + pesHeaderDataLen + payloadLen;
		if (pesPacketLen > 0xffff)
			pesPacketLen = 0;
		BufferUtils.intToByteArray(pesPacketLen, pesHeader, 4, 2);
		// 0x84 sets the '10' marker bits and data_alignment_indicator; byte 7 flags a PTS only
		// (0x80) or a PTS and DTS (0xc0).
		pesHeader[6] = (byte)0x84;
		pesHeader[7] = (byte)(hasDTS ? 0xc0 : 0x80);
		pesHeader[8] = (byte)pesHeaderDataLen;
		writeTimestamp(pesHeader, 9, hasDTS ? 0x03 : 0x02, pts);
		if (hasDTS)
			writeTimestamp(pesHeader, 14, 0x01, dts);

		int totalLen = pesHeaderLen + payloadLen;
		// Capacity estimate: each packet carries at least 176 payload bytes (188 minus 4 header
		// and 8 adaptation bytes), plus two spare packets. Example: 1000 bytes reserves 7 packets.
		ByteArrayOutputStream out = new ByteArrayOutputStream(((totalLen / 176) + 2) * TS_PACKETLEN);
		byte[] packet = new byte[TS_PACKETLEN];

		int written = 0;
		boolean first = true;
		while (written < totalLen)
		{
			int pos = 0;
			packet[pos++] = (byte)TS_SYNCBYTE;
			packet[pos++] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1f));
			packet[pos++] = (byte)(pid & 0xff);
			// The counter byte is filled in once the adaptation field is known, because its
			// control bits depend on it.
			int counterPos = pos++;
			int counter = nextCounter(pid);

			int adaptationLen = 0;
			// The first packet's adaptation field is 8 bytes with a PCR (length byte, flags byte,
			// 6 PCR bytes), 2 bytes for the random-access flag alone, or otherwise none.
			boolean pcr = first && writePCR;
			if (pcr)
				adaptationLen = 8;
			else if (first && randomAccess)
				adaptationLen = 2;

			int remaining = totalLen - written;
			int space = TS_PACKETLEN - 4 - adaptationLen;
			// When the rest of the PES fits with room to spare, the gap becomes stuffing. Example:
			// with 100 bytes left and no other adaptation data, space is 184 and adaptationLen
			// becomes 84: length byte 83, flags 0, 82 bytes of 0xff, then the 100 bytes fill
			// offsets 88 to 187. A gap of exactly 1 gives adaptationLen 1, which is just a zero
			// length byte.
			if (remaining < space)
			{
				int stuffing = space - remaining;
				if (adaptationLen == 0)
					adaptationLen = stuffing;
				else
					adaptationLen += stuffing;
			}

			if (adaptationLen > 0)
			{
				// Control bits 11 mean an adaptation field followed by payload; the length byte
				// excludes itself.
				packet[counterPos] = (byte)(0x30 | counter);
				packet[pos++] = (byte)(adaptationLen - 1);
				if (adaptationLen > 1)
				{
					int flags = 0;
					// 0x40 is random_access_indicator and 0x10 is PCR_flag.
					if (first && randomAccess)
						flags |= 0x40;
					if (pcr)
						flags |= 0x10;
					packet[pos++] = (byte)flags;
					if (pcr)
					{
						// The PCR is the 33-bit 90 kHz base, then six reserved 1 bits and a zero
						// 9-bit extension, over 6 bytes.
						long pcrBase = pcr90 & 0x1ffffffffL;
						packet[pos++] = (byte)((pcrBase >> 25) & 0xff);
						packet[pos++] = (byte)((pcrBase >> 17) & 0xff);
						packet[pos++] = (byte)((pcrBase >> 9) & 0xff);
						packet[pos++] = (byte)((pcrBase >> 1) & 0xff);
						packet[pos++] = (byte)(((pcrBase & 0x01) << 7) | 0x7e);
						packet[pos++] = 0x00;
					}
					// The adaptation field ends at 4 + adaptationLen; everything between the
					// written fields and that end is stuffing.
					int adaptationEnd = 5 + adaptationLen - 1;
					for (int i = pos; i < adaptationEnd; i++)
						packet[i] = (byte)0xff;
					pos = adaptationEnd;
				}
			}
			else
				packet[counterPos] = (byte)(0x10 | counter);

			// Fills the rest of the packet first from the PES header and then from the payload. A
			// chunk never straddles the two, so the loop runs twice when the header ends
			// mid-packet.
			while (pos < TS_PACKETLEN && written < totalLen)
			{
				int chunkLen = Math.min(TS_PACKETLEN - pos, totalLen - written);
				if (written < pesHeaderLen)
				{
					int headerLen = Math.min(chunkLen, pesHeaderLen - written);
					System.arraycopy(pesHeader, written, packet, pos, headerLen);
					pos += headerLen;
					written += headerLen;
				}
				else
				{
					System.arraycopy(payload, written - pesHeaderLen, packet, pos, chunkLen);
					pos += chunkLen;
					written += chunkLen;
				}
			}

			out.write(packet, 0, TS_PACKETLEN);
			first = false;
		}

		return out.toByteArray();
	}

	/**
	 * Takes the codec config from a video sequence-header packet by dropping its 5-byte video tag
	 * header and caching the AVCC that remains; packets of 5 bytes or less are ignored.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null || packet.getSize() <= 5)
			return;
		byte[] data = packet.getData();
		byte[] config = new byte[packet.getSize() - 5];
		System.arraycopy(data, 5, config, 0, config.length);
		ingestVideoCodecConfig(config);
	}

	/**
	 * Caches the SPS and PPS sets and the NAL length-prefix size from an AVCC record. Inputs under
	 * 7 bytes, or ones that fail to split, leave the previous cache untouched. A positive
	 * nalUnitLen from decodeAVCC takes precedence over the one from breakApartAVCC.
	 */
	private final void ingestVideoCodecConfig(byte[] avcc)
	{
		if (avcc == null || avcc.length < 7)
			return;
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		if (parts != null)
		{
			h264CodecConfigParts = parts;
			nalUnitLen = parts.nalUnitLen;
			H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc, 0);
			if (info != null && info.nalUnitLen > 0)
				nalUnitLen = info.nalUnitLen;
		}
	}

	/**
	 * Decodes an AAC AudioSpecificConfig starting at offset and caches it; fewer than 2 bytes or a
	 * failed decode keep the previous frame.
	 */
	private final void ingestAudioCodecConfig(byte[] data, int offset)
	{
		if (data == null || data.length - offset < 2)
			return;
		AACFrame frame = AACUtils.decodeAACCodecConfig(data, offset);
		if (frame != null)
			aacFrame = frame;
	}

	/**
	 * Annex B start code 00 00 00 01, written before every NAL unit.
	 */
	private static void writeStartCode(ByteArrayOutputStream out)
	{
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
	}

	/**
	 * Turns one H.264 video packet into TS packets. It converts the length-prefixed NAL units to
	 * Annex B, adds an access unit delimiter and, on key frames, any missing SPS or PPS from the
	 * cache, optionally encrypts slices, then packetizes with PTS and DTS. Sequence headers only
	 * update the cache and return null, as do packets of 5 bytes or less.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getSize() <= 5)
			return null;

		if (FLVUtils.isVideoCodecConfig(packet))
		{
			videoCodecConfigIngest(packet);
			return null;
		}

		byte[] data = packet.getData();
		int size = packet.getSize();
		int frameType = FLVUtils.getFrameType(data[0]);
		// A frame is a key frame if the holder flags it or the FLV frame type marks it so.
		boolean isKey = holder.isKey() || frameType == FLVUtils.FLV_KFRAME;

		boolean hasAUD = false;
		boolean hasSPS = false;
		boolean hasPPS = false;
		// The first pass only records which of AUD, SPS and PPS the frame already has; NAL data
		// starts after the 5-byte tag header. A length of zero or less, or one that runs past
		// size, ends the scan, and the second pass stops at the same point.
		int offset = 5;
		while (offset + nalUnitLen <= size)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, offset, nalUnitLen);
			offset += nalUnitLen;
			if (nalLen <= 0 || offset + nalLen > size)
				break;
			int nalType = data[offset] & 0x1f;
			if (nalType == H264Utils.NALTYPE_AUD)
				hasAUD = true;
			else if (nalType == H264Utils.NALTYPE_SPS)
				hasSPS = true;
			else if (nalType == H264Utils.NALTYPE_PPS)
				hasPPS = true;
			offset += nalLen;
		}

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		// An AUD is synthesized when missing so that the access unit always starts with one: the
		// NAL header byte, then primary_pic_type 0 for key frames or 1 otherwise, followed by the
		// stop bit.
		if (!hasAUD)
		{
			writeStartCode(es);
			es.write(H264Utils.NALTYPE_AUD);
			es.write(isKey ? 0x10 : 0x30);
		}

		boolean configWritten = false;
		offset = 5;
		while (offset + nalUnitLen <= size)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, offset, nalUnitLen);
			offset += nalUnitLen;
			if (nalLen <= 0 || offset + nalLen > size)
				break;
			int nalType = data[offset] & 0x1f;

			// Missing parameter sets are inserted once, before the first NAL that is neither AUD
			// nor SEI, so they follow the delimiter and come before the slices. Example: AUD, SEI,
			// IDR with no SPS or PPS becomes AUD, SEI, SPS, PPS, IDR.
			if (isKey && !configWritten && (!hasSPS || !hasPPS) && nalType != H264Utils.NALTYPE_AUD && nalType != H264Utils.NALTYPE_SEI)
			{
				writeParameterSets(es, !hasSPS, !hasPPS);
				configWritten = true;
			}

			byte[] nalBytes = null;
			// Only slice and IDR NAL units are encrypted, while parameter sets, SEI and AUD stay
			// clear. The encryptor's output replaces the NAL bytes and may differ in length.
			if (encryptor != null && encryptor.isSampleEncryptor() && (nalType == H264Utils.NALTYPE_SLICE || nalType == H264Utils.NALTYPE_IDR))
				nalBytes = encryptor.encryptVideoNALUnit(data, offset, nalLen);

			writeStartCode(es);
			if (nalBytes != null)
				es.write(nalBytes, 0, nalBytes.length);
			else if (nalType == H264Utils.NALTYPE_SPS && forceH264BaselineProfile)
				es.write(toBaselineSPS(data, offset, nalLen), 0, nalLen);
			else
				es.write(data, offset, nalLen);
			offset += nalLen;
		}

		// A key frame holding only AUD or SEI units never reached the insertion point in the loop,
		// so the parameter sets are appended at the end.
		if (isKey && !configWritten && (!hasSPS || !hasPPS))
			writeParameterSets(es, !hasSPS, !hasPPS);

		byte[] esBytes = es.toByteArray();

		// The DTS is the holder's 90 kHz timecode, and the PTS adds the composition offset in
		// milliseconds times 90. Example: dts 900000 with an offset of 40 gives pts 903600.
		long dts = holder.getTimecode90();
		long pts = dts + (90L * FLVUtils.getVideoTimecodeOffset(packet));

		// Every video PES carries a PCR equal to its DTS when video is the PCR PID, and key frames
		// set random_access_indicator.
		return packetizePES(PID_VIDEO, STREAMID_VIDEO, pts, dts, esBytes, esBytes.length, pcrPID == PID_VIDEO, dts, isKey);
	}

	/**
	 * Returns a copy of the SPS NAL unit with byte 1, profile_idc after the NAL header, set to 66;
	 * no other SPS field is touched, and a 1-byte unit is copied unchanged.
	 */
	private final byte[] toBaselineSPS(byte[] data, int offset, int len)
	{
		byte[] sps = new byte[len];
		System.arraycopy(data, offset, sps, 0, len);
		if (len > 1)
			sps[1] = 66;
		return sps;
	}

	/**
	 * Appends the cached parameter sets as Annex B units and does nothing before an AVCC has been
	 * cached. The single sps field is used only when the spss list is null or empty; otherwise
	 * every SPS in the list is written, then every PPS.
	 */
	private final void writeParameterSets(ByteArrayOutputStream es, boolean writeSPS, boolean writePPS)
	{
		if (h264CodecConfigParts == null)
			return;
		if (writeSPS)
		{
			List<byte[]> spss = h264CodecConfigParts.spss;
			if ((spss == null || spss.size() == 0) && h264CodecConfigParts.sps != null)
			{
				writeStartCode(es);
				byte[] sps = h264CodecConfigParts.sps;
				if (forceH264BaselineProfile)
					sps = toBaselineSPS(sps, 0, sps.length);
				es.write(sps, 0, sps.length);
			}
			else if (spss != null)
			{
				for (byte[] sps : spss)
				{
					writeStartCode(es);
					if (forceH264BaselineProfile)
						sps = toBaselineSPS(sps, 0, sps.length);
					es.write(sps, 0, sps.length);
				}
			}
		}
		if (writePPS && h264CodecConfigParts.ppss != null)
		{
			for (byte[] pps : h264CodecConfigParts.ppss)
			{
				writeStartCode(es);
				es.write(pps, 0, pps.length);
			}
		}
	}

	/**
	 * Returns the cached AAC config, first trying the holder's audio codec info when nothing is
	 * cached. It stays null if neither has one, and the caller then drops the frame.
	 */
	private final AACFrame resolveAACFrame(CupertinoPacketHolder holder)
	{
		if (aacFrame == null)
		{
			IMediaCodecInfo codecInfo = holder.getCodecInfo();
			if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
				ingestAudioCodecConfig(((MediaCodecInfoAudio)codecInfo).getCodecConfig(), 0);
		}
		return aacFrame;
	}

	/**
	 * Appends the payload of each usable audio packet to es and returns the 90 kHz timecode of the
	 * first packet that contributed, or -1 if none did. Each packet's codec is read from its own
	 * first byte. AAC sequence headers only update the cached config, and unknown codecs or
	 * packets under 2 bytes are skipped.
	 */
	private final long audioElementaryStream(List<CupertinoPacketHolder> holders, int audioCodec, ByteArrayOutputStream es)
	{
		long timecode90 = -1;
		if (holders == null)
			return timecode90;

		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;

			int codec = FLVUtils.getAudioCodec(packet.getFirstByte());
			byte[] data = packet.getData();
			int size = packet.getSize();

			if (codec == 10)
			{
				if (holder.isCodecConfig() || FLVUtils.isAudioCodecConfig(packet))
				{
					ingestAudioCodecConfig(data, 2);
					continue;
				}

				AACFrame frame = resolveAACFrame(holder);
				if (frame == null)
					continue;

				// Raw AAC follows the 2-byte audio tag header, and each frame gets its own ADTS
				// header sized for the header plus the payload.
				int rawLen = size - 2;
				byte[] adts = new byte[AACUtils.ADTS_HEADER_SIZE];
				// The ADTS profile field covers only object types 1 to 4, so profiles above 4,
				// such as 5 or 29, are written as 2 unless forceAACProfile overrides. The cached
				// frame's profile is restored afterwards because the same object is reused for
				// every frame.
				int profile = frame.getProfileObjectType();
				if (forceAACProfile >= 0)
					frame.setProfileObjectType(forceAACProfile);
				else if (profile > 4)
					frame.setProfileObjectType(2);
				frame.setErrorBitsAbsent(true);
				frame.setSize(rawLen + AACUtils.ADTS_HEADER_SIZE);
				AACUtils.frameToDTSBuffer(frame, adts, 0);
				frame.setProfileObjectType(profile);

				byte[] encBytes = null;
				// Under sample encryption the ADTS header size is passed along with the raw frame
				// bytes. The output replaces the raw frame, while the ADTS header is written in
				// the clear.
				if (encryptor != null && encryptor.isSampleEncryptor())
					encBytes = encryptor.encryptAudioFrame(10, data, 2, rawLen, AACUtils.ADTS_HEADER_SIZE);

				es.write(adts, 0, adts.length);
				if (encBytes != null)
					es.write(encBytes, 0, encBytes.length);
				else
					es.write(data, 2, rawLen);
			}
			else if (codec == 2 || codec == 14)
			{
				if (size <= 1)
					continue;
				// MP3, which is codec 2 or 14, and codec 1 audio drop only the 1-byte audio tag
				// header.
				es.write(data, 1, size - 1);
			}
			else if (codec == 1)
			{
				if (size <= 1)
					continue;
				byte[] encBytes = null;
				if (encryptor != null && encryptor.isSampleEncryptor())
					encBytes = encryptor.encryptAudioFrame(1, data, 1, size - 1, 0);
				if (encBytes != null)
					es.write(encBytes, 0, encBytes.length);
				else
					es.write(data, 1, size - 1);
			}
			else
				continue;

			// Only the first contributing packet's timecode is kept, because all frames go into
			// one PES with a single PTS.
			if (timecode90 < 0)
				timecode90 = holder.getTimecode90();
		}
		return timecode90;
	}

	/**
	 * Returns the codec of the first holder with a non-empty packet, or -1; the whole batch's
	 * stream id is chosen from it.
	 */
	private final int holdersAudioCodec(List<CupertinoPacketHolder> holders)
	{
		if (holders != null)
		{
			for (CupertinoPacketHolder holder : holders)
			{
				if (holder.getPacket() != null && holder.getPacket().getSize() > 0)
					return FLVUtils.getAudioCodec(holder.getPacket().getFirstByte());
			}
		}
		return -1;
	}

	/**
	 * Packs a batch of audio packets into one PES on the audio PID and returns its TS packets, or
	 * null if nothing was usable. Without video, the audio PES carries the PCR and is marked
	 * random access.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		int audioCodec = holdersAudioCodec(holders);
		long timecode90 = audioElementaryStream(holders, audioCodec, es);
		if (timecode90 < 0 || es.size() <= 0)
			return null;
		byte[] esBytes = es.toByteArray();
		return packetizePES(PID_AUDIO, audioCodecToStreamId(audioCodec), timecode90, -1, esBytes, esBytes.length, pcrPID == PID_AUDIO, timecode90, !hasVideoStream);
	}

	/**
	 * Builds the same elementary data as audioPacketsToTS, without PES or TS framing; the AAC, MP3
	 * and AC-3 variants below all return it unchanged.
	 */
	private final byte[] audioPacketsToRaw(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		long timecode90 = audioElementaryStream(holders, holdersAudioCodec(holders), es);
		if (timecode90 < 0 || es.size() <= 0)
			return null;
		return es.toByteArray();
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToRaw(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToRaw(holders);
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToRaw(holders);
	}

	/**
	 * Serializes the frames and wraps them in an ID3 header; returns null for null or empty frames
	 * or an empty serialization.
	 */
	private static byte[] id3FramesToTag(ID3Frames id3Frames)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		byte[] frameBytes = id3Frames.serialize(false, false, 0);
		if (frameBytes == null || frameBytes.length <= 0)
			return null;
		return buildID3Tag(frameBytes, 0, frameBytes.length);
	}

	/**
	 * Sends the ID3 tag as a private_stream_1 PES on the data PID with a PTS only, never the PCR
	 * or the random-access flag, and returns null when there are no frames. The PMT lists this PID
	 * only if enableDataEvents was set when getTSHeader ran.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = id3FramesToTag(id3Frames);
		if (tag == null)
			return null;
		return packetizePES(PID_DATA, STREAMID_PRIVATE1, timecode90, -1, tag, tag.length, false, 0, false);
	}

	/**
	 * The raw variants return the bare ID3 tag for all three audio formats.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3FramesToTag(id3Frames);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3FramesToTag(id3Frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		return id3FramesToTag(id3Frames);
	}

	/**
	 * Read each time an SPS is written, so a change applies from the next video packet.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	/**
	 * The profile written into every ADTS header; a negative value restores the default rule that
	 * maps profiles above 4 to 2.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	/**
	 * Consulted only when the PMT is built, so it must be set before getTSHeader.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Consulted for each video slice and audio frame, and used only when isSampleEncryptor returns
	 * true; null disables encryption.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}
}
