/*
 * Packs FLV-style audio and video packets into 188-byte MPEG transport stream packets and sends
 * them in blocks over a transport track, with an RTP header in front of each block when
 * isRTPWrapped is set. handleAMFPacket repeats PAT/PMT on a wall-clock interval. It groups audio
 * frames into one PES per group and rewrites length-prefixed H.264 NAL units with start codes,
 * adding AUD, SPS and PPS where needed, before slicing each PES across TS packets. The block
 * buffer, pcount and pptr are filled through reserveBlockPacket and sent by sendBlock. Continuity
 * counters and last timecodes persist between calls, and the codec fields that extractStreamInfo
 * sets decide the PMT stream types and whether audio carries the PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	
	/**
	 * Milliseconds between PAT/PMT repeats, compared against differences of
	 * System.currentTimeMillis().
	 */
	public final static int PATINTERVAL = 1000;
	public final static int PCRINTERVAL = 36;
	/**
	 * Fixed TS packet size; every slot in a block is exactly this long and every packet writer
	 * fills it to this length.
	 */
	public final static int TS_PACKETLEN = 188;
	public final static int TS_RTPHEADER = 12;
	/**
	 * 71 is 0x47, the first byte of every TS packet.
	 */
	public final static int TS_SYNCBYTE = 71;
	/**
	 * Default packets per block; with the RTP header a full block is 12 + 7 * 188 = 1328 bytes.
	 */
	public final static int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames collected before they are written as one PES.
	 */
	public final static int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Track that all TS output goes through, looked up from the RTP stream on first use and then
	 * cached.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time of the last PAT/PMT; -1 forces one on the first packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	/**
	 * Block being filled. pcount counts reserved packets and pptr is the byte offset of the packet
	 * currently being written.
	 */
	protected byte block[] = null;
	protected int pcount = 0;
	protected int pptr = 0;
	
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xE0;
	/**
	 * Stays -1 until extractStreamInfo sees a video config; while -1, audio packets carry the PCR.
	 */
	protected int videoCodec = -1;
	
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	
	/**
	 * Continuity counters; only the low 4 bits reach the TS header, and the first packet of each
	 * PID uses 1.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;

	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	/**
	 * Millisecond timecodes that computePcrTimecode combines; lastPCRTimecode holds the value
	 * after pcrBufferTime was subtracted.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	/**
	 * Each flag is set only until the first packet of its kind is written; that packet gets the
	 * discontinuity bit 0x80 in its adaptation flags.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	protected WaitingAAC waitingAAC = new WaitingAAC();
	
	protected boolean inited = false;
	
	/**
	 * Milliseconds subtracted from the PCR so the clock runs behind the PES timestamps.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When set, PES length fields are written as 0 and a video frame is not split into several PES
	 * packets.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	/**
	 * Sample-rate clock for AAC; lastAACTimecode counts samples since a resync point.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;

	/**
	 * Values of 0 or more replace the stream types derived from the codecs in the PMT.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;
	
	public RTPPacketizerMPEGTS()
	{
		super();
		// 33 is the static RTP payload type for MPEG-2 transport streams.
		sdpTypeId = 33;
	}
	
	/**
	 * Collects audio frames until a group is complete. Timestamps are in milliseconds, timecodes
	 * in 90 kHz units, and fragments are header and payload slices in arrival order.
	 */
	class WaitingAAC
	{
		long startTimestamp = -1;
		long startTimecode = -1;
		long endTimestamp = -1;
		long endTimecode = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
		/**
		 * startTimecode and endTimecode keep their values, but because startTimestamp goes back to
		 * -1 the next frame overwrites startTimecode.
		 */
		public void clear()
		{
			startTimestamp = -1;
			endTimestamp = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}
	
	/**
	 * Moves pptr to the next free 188-byte slot. When there is no block or it already holds
	 * mpegtsPacketsPerBlock packets, the full block is sent and a new zeroed one is allocated.
	 * With RTP and 7 per block, slots start at 12, 200, 388 and so on, and reserving an eighth
	 * packet sends the first seven.
	 */
	private final void reserveBlockPacket(OutputStream outputStream, RTPTrack rtpTrack, long timecode)
	{
		if (block != null && pcount < mpegtsPacketsPerBlock)
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
		else
		{
			if (block != null)
				sendBlock(outputStream, rtpTrack, false, timecode, false);			
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}		
	}

	/**
	 * Sends a partial block and drops it, so the next reserve starts a new block.
	 */
	private final void finishBlock(OutputStream outputStream, RTPTrack rtpTrack, boolean useSkipList, long timecode, boolean marker)
	{
		if (block != null)
			sendBlock(outputStream, rtpTrack, useSkipList, timecode, marker);
		block = null;
	}

	/**
	 * Sends only the pcount packets reserved so far. Three packets with RTP give 12 + 3 * 188 =
	 * 576 bytes, and each send bumps the RTP sequence number first.
	 */
	private final void sendBlock(OutputStream outputStream, RTPTrack rtpTrack, boolean useSkipList, long timecode, boolean marker)
	{
		if (block != null)
		{
 		    if (isRTPWrapped)
		    {
                long ssrc = rtpTrack.getSSRC();
	            sequence++;
	            fillHeader(block, marker, sequence, timecode, ssrc, sdpTypeId);
		    }

		    int pktsize = (isRTPWrapped ? RTPPacketizerMPEGTS.TS_RTPHEADER : 0) + pcount * RTPPacketizerMPEGTS.TS_PACKETLEN;
		    rtpTrack.sendRTPMessage(outputStream, block, 0, pktsize);
		}		
	}

	/**
	 * Reserves one slot for the PAT and one for the PMT, both stamped with the same patCCounter,
	 * which is then advanced. offset grows by TS_PACKETLEN four times, so it returns 752.
	 */
	private final int writePatPmt(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, long timecode)
	{
		int offset = 0;
		reserveBlockPacket(outputStream, transportTrack, timecode);
		offset += TS_PACKETLEN;
		
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		offset += TS_PACKETLEN;
		
		
		// Stream types come from the codecs that extractStreamInfo recorded, unless a configured
		// override is 0 or more.
		int videoType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		if (audioStreamType >= 0 )
			audioType = audioStreamType;
		if (videoStreamType >= 0)
			videoType = videoStreamType;
		
		reserveBlockPacket(outputStream, transportTrack, timecode);
		offset += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoType, audioType);
		offset += TS_PACKETLEN;
		
		patCCounter++;
		return offset;
	}
	
	/**
	 * Takes the lower of the last audio and video millisecond timecodes, or the one that is known.
	 * It holds at the last PCR if that value would move backwards, then subtracts pcrBufferTime
	 * when the result is at least that large. Example: audio 5000 and video 4800 give 4800, and
	 * 4800 - 750 = 4050 is stored and returned. A value of 500 stays 500.
	 */
	private final long computePcrTimecode()
	{
		long timecode = -1;
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			timecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			timecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			timecode = lastVideoTimecode;
		
		if (lastPCRTimecode != -1 && timecode < lastPCRTimecode)
			timecode = lastPCRTimecode;
		
		if (timecode < 0)
			timecode = 0;
		
		if (timecode >= pcrBufferTime)
			timecode -= pcrBufferTime;

		lastPCRTimecode = timecode;
		return timecode;
	}


	/**
	 * Returns the number of TS bytes reserved during this call, or 0 when nothing was written.
	 * timecode is taken as milliseconds.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{		
		int offset = 0;

		// timecode in the 90kHz clock
		long rtpTimecode = timecode*90;
		// timecode of the last reserved block, used when flushing
		long blockTimecode = rtpTimecode;

		// Configuration is read once. When no stream is passed, it comes from the track's RTP
		// stream.
		if (!inited)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null )
				{
					// Each lookup passes the current field as its default, so an absent property
					// keeps the built-in value. The second pcrBufferTime read can override the
					// first.
					pcrBufferTime = props.getPropertyInt(Base64.regionMatches("", 836 / 174), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(Base64.regionMatches("", -30 - -47), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.regionMatches("", -61 - -57), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.startsWith(971 / 231, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.startsWith(285 / 70, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.startsWith(9 + 125, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.regionMatches("", 47 + 68), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(FileChunk.startsWith(29 + 73, ""), moreAccurateTimecodes);
					
					videoPID = props.getPropertyInt(Base64.regionMatches("", 1257 / 214), videoPID);
					// Only the low byte of the configured stream ID is kept.
					videoStreamID = (byte)(props.getPropertyInt(FileChunk.startsWith(-41 - -46, ""), videoStreamID) & 0xff);
					videoStreamType = props.getPropertyInt(FileChunk.startsWith(1458 / 224, ""), videoStreamType);

					audioPID = props.getPropertyInt(FileChunk.startsWith(53 * 61, ""), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(FileChunk.startsWith(65 + 29, ""), audioStreamID) & 0xff);
					audioStreamType = props.getPropertyInt(FileChunk.startsWith(57 - 19, ""), audioStreamType);
					
					patInterval = props.getPropertyInt(FileChunk.startsWith(42 + 59, ""), patInterval);

					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(FileChunk.startsWith(37 * 5, "")+mpegtsFlushEveryPacket);
				}
			}
		
			inited = true;
		}
		
		long now = System.currentTimeMillis();
		// Repetition follows wall-clock time, not media timecodes, so a stalled stream resends
		// nothing until packets arrive again.
		if (lastPAT == -1 || (now - lastPAT) > patInterval)
		{
			lastPAT = now;
			offset += writePatPmt(outputStream, stream, rtpTrack, rtpTimecode);
		}
		
		int amfType = amfPacket.getType();

		// Cached after the first successful lookup.
		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(FileChunk.startsWith(816 / 130, ""));

		// Without a transport track no media is packed, and only the bytes already counted are
		// returned.
		if (transportTrack == null)
			return offset;

		// Breaking out of this block skips to the optional flush at the end.
		process:
		{
			// The codec byte and the packet-type byte are both needed below.
			if (amfPacket.getSize() < 2)
				break process;

			int pb0 = amfPacket.getFirstByte();
			int pb1 = amfPacket.getSecondByte();

			if (amfType == 8)
			{

				byte bodyData[] = amfPacket.getData();
				int bodySize = amfPacket.getSize();
				int codec = FLVUtils.getAudioCodec(pb0);
				
				// An AAC packet whose second byte is not 1 emits nothing. When that byte is 0 it
				// holds the codec config, which later raw frames need.
				if (codec == FLVUtils.CODEC_AUDIO_AAC && pb1 != 1)
				{
					if (pb1 == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(bodyData,2);
					}
					break process;
				}

				// Raw AAC that arrives before any config cannot get a frame header and is dropped.
				if ((codec == FLVUtils.CODEC_AUDIO_AAC && aacFrame == null))
					break process;

				if (codec == FLVUtils.CODEC_AUDIO_AAC)
				{

					// Tracks time by counting samples. At 44100 Hz and 1000 ms the counter starts
					// at 44100. A 1024-sample frame moves it to 45124, which rounds to 1023 ms. If
					// the packet says 1023 ms, the PTS becomes round(45124 * 90000 / 44100) =
					// 92090 instead of 92070. A gap over 1 ms resyncs the counter and keeps
					// timecode * 90.
					if (moreAccurateTimecodes)
					{
						if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round(timecode*lastAACSampleRate/1000.0);
						}
						else
						{
							lastAACTimecode += aacFrame.getSampleCount();
							
							long roundedTimecode = Math.round(lastAACTimecode*1000.0/lastAACSampleRate);
							int diff = (int) Math.abs(roundedTimecode - timecode);
							if (debugAACTimecodes)
								System.out.println(Base64.regionMatches("", 34 - -26)+diff+FileChunk.startsWith(21 + 76, "")+roundedTimecode+""+timecode+""+lastAACSampleRate);
							if (diff <= 1)
								rtpTimecode = Math.round((double)(lastAACTimecode*90000L)/lastAACSampleRate);
							else
							{
								lastAACTimecode = Math.round(timecode*lastAACSampleRate/1000.0);
								if (debugAACTimecodes)
								{
									System.out.println(Base64.regionMatches("", 3 * 51)+diff+Base64.regionMatches("", 63 * 39)+lastAACTimecode);							
								}
							}
						}
					}
					
					// The header's length covers its own 7 bytes plus the payload after the two
					// FLV bytes: a 300-byte packet gives 305.
					aacFrame.setSize(bodySize - 2 + 7);
					
					byte dtsBytes[] = new byte[7];	
					AACUtils.frameToDTSBuffer(aacFrame, dtsBytes, 0);
					
					waitingAAC.fragments.add(new PacketFragment(dtsBytes, 0, dtsBytes.length));
					waitingAAC.byteCount += dtsBytes.length;
					
					waitingAAC.fragments.add(new PacketFragment(bodyData, 2, bodySize - 2));
					waitingAAC.byteCount += bodySize - 2;
				}
				else if (codec == 2)
				{
					waitingAAC.fragments.add(new PacketFragment(bodyData, 1, bodySize - 1));
					waitingAAC.byteCount += bodySize - 1;
				}
				else
				{
					break process;
				}
				
				waitingAAC.frameCount++;
					
				if (waitingAAC.startTimestamp == -1)
				{
					waitingAAC.startTimestamp = timecode;
					waitingAAC.startTimecode = rtpTimecode;
				}
				waitingAAC.endTimestamp = timecode;
				waitingAAC.endTimecode = rtpTimecode;

				// With the default of 3, the first two frames only queue and the third writes all
				// three as one PES.
				if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					break process;
				
				// The group's first millisecond timestamp feeds the PCR calculation.
				lastAudioTimecode = waitingAAC.startTimestamp;
				int byteCount = waitingAAC.byteCount;
				long startTimecode = waitingAAC.startTimecode;
				// Audio PES packets carry only a PTS, so the header is 9 + 5 = 14 bytes.
				boolean hasDts = false;
				int totalWritten = 0;
				
				PacketFragment fragment = waitingAAC.fragments.remove(0);
				int fragmentRead = 0;
				int fragmentOffset = fragment.getOffset(); 
				int fragmentLen = fragment.getLen();
				byte[] fragmentBuffer = fragment.getBuffer();
				
				boolean isPESHeader = true;
				boolean isPCR = false;
				long pcrTimecode = startTimecode;
				// With no video codec known, audio supplies the PCR, and only the group's first TS
				// packet carries it because isPCR is cleared after that packet.
				if (videoCodec == -1)
				{
					pcrTimecode = computePcrTimecode();
					isPCR = true;
				}

				// Each pass fills exactly one 188-byte TS packet.
				do
				{
					
					int index = 0;
					blockTimecode = startTimecode;
					reserveBlockPacket(outputStream, transportTrack, blockTimecode);
					offset += TS_PACKETLEN;
									
					block[pptr + (index++)] = (byte)TS_SYNCBYTE;
					// The top 5 PID bits plus 0x40, the payload-unit-start flag, on the packet
					// that begins the PES.
					block[pptr + (index++)] = (byte)((0x1f & (audioPID >> 8)) + ((isPESHeader ? 0x40 : 0x00)));
					block[pptr + (index++)] = (byte)(audioPID & 0xff);
					if (audioCCounter == -1)
						audioCCounter = 1;	
					else
						audioCCounter++;

					// 0x10 marks payload only; adding 0x20 later turns it into adaptation field
					// plus payload.
					block[pptr + (index++)] = (byte)(0x10 + (audioCCounter & 0xf));

					
					int pesLen = 0;
					if (isPESHeader)
						pesLen = 9 + (hasDts ? 10 : 5);
					
					int maxRead = TS_PACKETLEN - index - pesLen;
					
					if (maxRead > byteCount - totalWritten)
						maxRead = byteCount - totalWritten;

					// The adaptation field takes 8 bytes: length, flags and 6 PCR bytes. Example
					// on a first packet: 188 - 4 - 14 - 8 = 162 bytes of room. With 100 bytes
					// queued, 62 fill bytes pad the field and its length byte reads 7 + 62 = 69.
					if (isPCR)
					{
						block[pptr + 3] |= 0x20; // adaptation field flag

						int adLen = 8;
						maxRead = TS_PACKETLEN - index - pesLen - adLen;
						
						if (maxRead > byteCount - totalWritten)
							maxRead = byteCount - totalWritten;
						
						int fillLen = TS_PACKETLEN - index - maxRead - pesLen - adLen;
						if ( fillLen < 0 )
							fillLen = 0;

						
						block[pptr + (index++)] = (byte)(((adLen - 1 + fillLen) & 0xff)); // adaptation field length

						// 0x10 is the PCR flag; 0x90 also sets discontinuity.
						block[pptr + (index++)] = (byte)(isFirstAudioPacket ? 0x90 : 0x10);

						// Milliseconds times 90 gives the 33-bit PCR base, shifted up 7 bits.
						// pcrB[3] to pcrB[7] hold the base, with 0x7E filling the reserved bits.
						// The sixth PCR byte is left zero from the freshly allocated block.
						long pcr = (pcrTimecode * 90)<<7;
						byte pcrB[] = BufferUtils.longToByteArray(pcr);
						
						block[pptr + index + 4] = (byte)((pcrB[7] & 0x80) + 0x7E);
						block[pptr + index + 3] = (byte)(pcrB[6] & 0xff);
						block[pptr + index + 2] = (byte)(pcrB[5] & 0xff);
						block[pptr + index + 1] = (byte)(pcrB[4] & 0xff);
						block[pptr + index + 0] = (byte)(pcrB[3] & 0xff);
						
						index += 6;

						if ( fillLen > 0 )
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + index, fillLen);
							index += fillLen;
						}
						
						// index has moved past the adaptation field, so the room for payload is
						// computed again.
						maxRead = TS_PACKETLEN - index - pesLen;
						if (maxRead > byteCount - totalWritten)
							maxRead = byteCount - totalWritten;
					}
					else
					{

						// Short payloads are padded with a stuffing adaptation field. With 40
						// bytes left after a 4-byte header, fillLen is 144: a length byte of 143,
						// a zero flags byte and 142 fill bytes. When only one byte is missing, a
						// lone zero length byte covers it.
						if (index + maxRead + pesLen < TS_PACKETLEN)
						{
							int fillLen = TS_PACKETLEN - (index + maxRead + pesLen);
					 		
							block[pptr + 3] |= 0x20;
					 		if (fillLen > 1)
					 		{
					 			fillLen--;
					 			block[pptr + (index++)] = (byte)(fillLen & 0xff);
								block[pptr + (index++)] = 0;
								fillLen--;
					 	 		if (fillLen > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + index, fillLen);
								}
								index += fillLen;
					 		}
					 		else
					 			block[pptr + (index++)] = 0;
						}
					}

					isPCR = false;

					if (isPESHeader)
					{
						// The PES start code 00 00 01 followed by the stream ID.
						block[pptr + (index++)] = 0;	
						block[pptr + (index++)] = 0;
						block[pptr + (index++)] = 1;
						block[pptr + (index++)] = (byte)audioStreamID;
						int timestampLen = hasDts ? 10 : 5;
						// The length counts the payload, the timestamp bytes and the 3 header
						// bytes after the length field: 100 bytes of audio give 108.
						int pesPacketLen = byteCount + timestampLen + 3;
						if ( mpegtsAlwaysSendZeroPacketLen )
							pesPacketLen = 0;
						BufferUtils.intToByteArray(pesPacketLen, block, pptr + index, 2);
						index += 2;

						block[pptr + (index++)] = (byte)(0x80);	
						block[pptr + (index++)] = (byte)(hasDts ? 0xC0 : 0x80);
						block[pptr + (index++)] = (byte)timestampLen;
						long pts = startTimecode;					

						// The 33-bit timestamp is spread over 5 bytes with marker bits set. The
						// high nibble is 0x20 for PTS only and 0x30 when a DTS follows.
						block[pptr + index + 4] = (byte)((0x01) + ((pts & 0x7F) << 1));
						pts >>= 7;
						block[pptr + index + 3] = (byte)(pts & 0xff);
						pts >>= 8;
						block[pptr + index + 2] = (byte)(0x01 + ((pts & 0x7F) << 1));
						pts >>= 7;
						block[pptr + index + 1] = (byte)(pts & 0xff);
						pts >>= 8;
						block[pptr + index + 0] = (byte)(0x01 + ((0x07 & pts) << 1) + (hasDts ? 0x30 : 0x20));
						index += 5;

						if (hasDts)
						{
							long dts = startTimecode;					
							block[pptr + index + 4] = (byte)((0x01) + ((dts & 0x7F) << 1));
							dts >>= 7;
							block[pptr + index + 3] = (byte)(dts & 0xff);
							dts >>= 8;
							block[pptr + index + 2] = (byte)(0x01 + ((dts & 0x7F) << 1));
							dts >>= 7;
							block[pptr + index + 1] = (byte)(dts & 0xff);
							dts >>= 8;
							block[pptr + index + 0] = (byte)(0x01 + ((0x07 & dts) << 1) + (hasDts ? 0x10 : 0x20));	
							index += 5;
						}
						
					}
					
					// Copies across fragment boundaries until the TS packet is full or the whole
					// group is written.
					do
					{
						int toRead = maxRead;
						if (toRead > fragmentLen - fragmentRead)
							toRead = fragmentLen - fragmentRead;
						
						System.arraycopy(fragmentBuffer, fragmentOffset + fragmentRead, block, pptr + index, toRead);
						
						fragmentRead += toRead;
						index += toRead;
						totalWritten += toRead;
						maxRead -= toRead;
						
						// A finished fragment is replaced by the next queued one. Once the queue
						// is empty, the outer loop's end condition on byteCount stops further
						// copies.
						if (fragmentRead >= fragmentLen)
						{
							fragmentRead = 0;
							if (waitingAAC.fragments.size() > 0)
							{
								fragment = waitingAAC.fragments.remove(0);
								fragmentOffset = fragment.getOffset(); 
								fragmentLen = fragment.getLen();
								fragmentBuffer = fragment.getBuffer();
							}
						}
						
					} while (index < TS_PACKETLEN && totalWritten < byteCount);

					isPESHeader = false;
					isFirstAudioPacket = false;
					
				} while (totalWritten < byteCount);
				
				// The queue is emptied only after the whole group has been written.
				waitingAAC.clear();
	            
			}
			else if (amfType == 9)
			{
				
				// Set before the packet type is checked, so config packets also move the video
				// timecode used for the PCR.
				lastVideoTimecode = timecode;
				
				int codec = FLVUtils.getVideoCodec(pb0);
				
				byte bodyData[] = amfPacket.getData();
				int bodySize = amfPacket.getSize();


				// A packet whose second byte is not 1 emits nothing. A second byte of 0 supplies
				// the SPS/PPS and the NAL length size, read after the 5-byte FLV video header.
				if (codec == FLVUtils.CODEC_VIDEO_H264 && pb1 != 1)
				{
					if (pb1 == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(bodyData, 5, bodySize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(bodyData, 5);
					}
					break process;
				}
				
				// The composition offset separates PTS from DTS. At 1000 ms with a 40 ms offset,
				// DTS is 90000 and PTS is 93600.
				int compositionTimecode = FLVUtils.getVideoTimecodeOffset(bodyData);	    				
				boolean hasDts = false;
				
				long dts = timecode*90;					
				long pts = dts;
				if (compositionTimecode != 0)
				{
					pts = 90*(timecode + compositionTimecode);
					hasDts = true;
				}
				
				List<PacketFragment> nalUnits = new ArrayList<PacketFragment>();
				
				// One shared 4-byte start code 00 00 00 01 is placed before every NAL unit from
				// the packet.
				byte nbytes[] = new byte[4];
				nbytes[3] = 1;
			
				int nalTotal = 0;
				int dataOffset = 5;
				int nalUnitCount = 0;
				int nalUnitInsertPos = 0;
				
				boolean hasSPS = false;
				boolean hasPPS = false;
				boolean hasAUD = false;
				
				// The size of each NAL length prefix comes from the decoded config and is 4 when
				// no config has been seen.
				int nalUnitLen = 4;
				if (h264CodecConfigInfo != null)
					nalUnitLen = h264CodecConfigInfo.nalUnitLen;

				// Converts length-prefixed NAL units into start-code form. A 4-byte prefix of 10
				// followed by 10 bytes adds two fragments and 14 bytes to nalTotal. A zero or
				// overrunning length ends the scan and keeps the units found so far.
				do
				{
					if ((dataOffset + nalUnitLen) > bodySize)
						break;
					
					int naluLen = BufferUtils.byteArrayToInt(bodyData, dataOffset, nalUnitLen);
					dataOffset += nalUnitLen;
					// stop on an invalid or truncated nal unit
					if ((naluLen <= 0) || (dataOffset + naluLen) > bodySize)
						break;
					
					// The low 5 bits are the NAL type: 7 is SPS, 8 is PPS and 9 is an access unit
					// delimiter.
					int nb = bodyData[dataOffset] & 0x1f;
					if (nb == 7)
						hasSPS = true;
					else if (nb == 8)
						hasPPS = true;
					else if (nb == 9)
						hasAUD = true;
					
					nalUnits.add(new PacketFragment(nbytes, 0, nbytes.length));
					nalUnits.add(new PacketFragment(bodyData, dataOffset, naluLen));
					nalTotal += naluLen + nbytes.length;
					nalUnitCount++;
					// advance to next nal unit (if there are any)
					dataOffset += naluLen;
				} while (dataOffset < bodySize);
				
				int frameType = FLVUtils.getFrameType(pb0);
				
				// The inserted delimiter is 00 00 00 01 09 plus a picture-type byte: 0x10 for
				// frame type 1, 0x50 for type 3 and 0x30 otherwise.
				if (!hasAUD)
				{
					// send aud at the start of the frame
					byte aud[] = new byte[6];
					aud[3] = 1;
					aud[4] = 9;
					if (frameType == 1)
						aud[5] = 0x10;
					else if (frameType == 3)
						aud[5] = 0x50;
					else
						aud[5] = 0x30;
					
					// nalUnitInsertPos marks where SPS and PPS go. Skipping existing units by 2
					// fragments each assumes they arrive first, in the order AUD, SPS, PPS.
					nalUnits.add(nalUnitInsertPos++, new PacketFragment(aud, 0, aud.length));
					nalTotal += aud.length;
					nalUnitCount++;
				}
				else
				{
					nalUnitInsertPos += 2; // skip the aud already included
				}
				
				// output sps and pps (if needed)
				if (frameType == 1 && (!hasSPS || !hasPPS))
				{
					if (frameType == 1)
					{
						if (hasSPS)
						{
							nalUnitInsertPos += 2; // skip the sps already included
						}
						else if (h264CodecConfigPart != null && h264CodecConfigPart.sps!=null)
						{
							// add sps
							nbytes = new byte[4];
							nbytes[3] = 1;
							
							nalUnits.add(nalUnitInsertPos++, new PacketFragment(nbytes, 0, nbytes.length));
							nalUnits.add(nalUnitInsertPos++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
							nalTotal += h264CodecConfigPart.sps.length + nbytes.length;
							nalUnitCount++;
						}
					}
		
					if (frameType == 1)
					{
						if (hasPPS)
						{
							nalUnitInsertPos += 2; // skip the pps already included
						}
						else if (h264CodecConfigPart != null && h264CodecConfigPart.ppss!=null)
						{
							
							// add pps's						
							for (byte[] nb : h264CodecConfigPart.ppss)
							{
								// add pps
								nbytes = new byte[4];
								nbytes[3] = 1;
							
								nalUnits.add(nalUnitInsertPos++, new PacketFragment(nbytes, 0, nbytes.length));
								nalUnits.add(nalUnitInsertPos++, new PacketFragment(nb, 0, nb.length));
								nalTotal += nb.length + nbytes.length;
								nalUnitCount++;
							}
						}
					}
				}
		
				// A packet with no usable NAL units writes no video.
				if (nalUnitCount <= 0)
					break process;

				int totalWritten = 0;
				
				PacketFragment fragment = nalUnits.remove(0);
				int fragmentRead = 0;
				int fragmentOffset = fragment.getOffset(); 
				int fragmentLen = fragment.getLen();
				byte[] fragmentBuffer = fragment.getBuffer();
				
				// Computed once per frame; the first TS packet of every PES of this frame carries
				// this PCR.
				long pcrTimecode = computePcrTimecode();

				int pesPos = 0;
				// 65522 + 10 + 3 = 65535, so even with a DTS the PES length fits in 16 bits.
				// Zero-length mode lifts the limit so a frame is never split.
				int maxPayloadLen = 65522;
				if ( mpegtsAlwaysSendZeroPacketLen )
					maxPayloadLen = Integer.MAX_VALUE;
				// Each pass writes one PES. A 100000-byte frame becomes PES packets of 65522 and
				// 34478 bytes.
				do
				{
					// every PES packet starts with a PES header and a PCR
					boolean isPESHeader = true;
					boolean isPCR = true;
					int leftToWrite = nalTotal - totalWritten;
					if (leftToWrite > maxPayloadLen)
						leftToWrite = maxPayloadLen;
					
					int writtenPES = 0;
					pesPos++;				
									
					do
					{
						int index = 0;
						blockTimecode = rtpTimecode;	
						reserveBlockPacket(outputStream, transportTrack, blockTimecode);
						offset += TS_PACKETLEN;

						block[pptr + (index++)] = (byte)TS_SYNCBYTE;
						block[pptr + (index++)] = (byte)((0x1f & (videoPID >> 8)) + ((isPESHeader ? 0x40 : 0x00)));
						block[pptr + (index++)] = (byte)(videoPID & 0xff);
						if (videoCCounter == -1)
							videoCCounter = 1;	
						else
							videoCCounter++;
		
						block[pptr + (index++)] = (byte)(0x10 + (videoCCounter & 0xf));
						
						int pesLen = 0;
						if (isPESHeader)
							pesLen = 9 + (hasDts ? 10 : 5);
						
						int maxBytesInPacket = TS_PACKETLEN - index - pesLen;
		
						int bytesRead = maxBytesInPacket;
						if (bytesRead > leftToWrite - writtenPES)
							bytesRead = leftToWrite - writtenPES;
						
						if (isPCR)
						{
							block[pptr + 3] |= 0x20; // adaptation field flag
							
							int adLen = 8;
							maxBytesInPacket = TS_PACKETLEN - index - pesLen - adLen;
							
							bytesRead = maxBytesInPacket;						
							if (bytesRead > leftToWrite - writtenPES)
								bytesRead = leftToWrite - writtenPES;

							int fillLen = 0;
							if (index + bytesRead + pesLen + adLen < TS_PACKETLEN)
								fillLen = TS_PACKETLEN - (index + bytesRead + pesLen + adLen);
							
							block[pptr + (index++)] = (byte)(((adLen - 1 + fillLen) & 0xff)); // adaptation field length
							
							// 0x10 is the PCR flag, 0x80 marks the first video packet and 0x40
							// marks random access on frame type 1.
							block[pptr + (index++)] = (byte)(0x10 + ((isFirstVideoPacket ? 0x80 : 0) | (frameType == 1 ? 0x40 : 0x00)));

							long pcr = (pcrTimecode * 90)<<7;
							byte pcrB[] = BufferUtils.longToByteArray(pcr);
							
							block[pptr + index + 4] = (byte)((pcrB[7] & 0x80) + 0x7E);
							block[pptr + index + 3] = (byte)(pcrB[6] & 0xff);
							block[pptr + index + 2] = (byte)(pcrB[5] & 0xff);
							block[pptr + index + 1] = (byte)(pcrB[4] & 0xff);
							block[pptr + index + 0] = (byte)(pcrB[3] & 0xff);
							
							index += 6;

							if ( fillLen > 0 )
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + index, fillLen);
								index += fillLen;
							}
							
							maxBytesInPacket = TS_PACKETLEN - index - pesLen;
							bytesRead = maxBytesInPacket;						
							if (bytesRead > leftToWrite - writtenPES)
								bytesRead = leftToWrite - writtenPES;
						}

						else 
						{
							if (index + bytesRead + pesLen < TS_PACKETLEN)
							{
								int fillLen = TS_PACKETLEN - (index + bytesRead + pesLen);
						 		
								block[pptr + 3] |= 0x20;
						 		if (fillLen > 1)
						 		{
						 			fillLen--;
						 			block[pptr + (index++)] = (byte)(fillLen & 0xff);
									block[pptr + (index++)] = 0;
									fillLen--;
						 	 		if (fillLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + index, fillLen);
									}
									index += fillLen;
						 		}
						 		else
						 			block[pptr + (index++)] = 0;
							}
						}

						isPCR = false;

						if (isPESHeader)
						{
							block[pptr + (index++)] = 0;	
							block[pptr + (index++)] = 0;
							block[pptr + (index++)] = 1;	
							block[pptr + (index++)] = (byte)videoStreamID;
							int timestampLen = hasDts ? 10 : 5;
							int pesPacketLen = leftToWrite + timestampLen + 3;
							if ( mpegtsAlwaysSendZeroPacketLen )
								pesPacketLen = 0;

							if (pesPacketLen >= 65536)
								System.out.println(FileChunk.startsWith(163 / 47, "")+pesPacketLen);
							
							BufferUtils.intToByteArray(pesPacketLen, block, pptr + index, 2);
							index += 2;

							// 0x84 sets data alignment on the first PES of a frame; later PES
							// packets of the same frame use 0x80.
							byte pesFlags = (byte)0x84;
							if (pesPos > 1)
								pesFlags = (byte)0x80;
							block[pptr + (index++)] = (byte)pesFlags;
							block[pptr + (index++)] = (byte)(hasDts ? 0xC0 : 0x80);
							block[pptr + (index++)] = (byte)timestampLen;

							long pts2 = pts;					

							block[pptr + index + 4] = (byte)((0x01) + ((pts2 & 0x7F) << 1));
							pts2 >>= 7;
							block[pptr + index + 3] = (byte)(pts2 & 0xff);
							pts2 >>= 8;
							block[pptr + index + 2] = (byte)(0x01 + ((pts2 & 0x7F) << 1));
							pts2 >>= 7;
							block[pptr + index + 1] = (byte)(pts2 & 0xff);
							pts2 >>= 8;
							block[pptr + index + 0] = (byte)(0x01 + ((0x07 & pts2) << 1) + (hasDts ? 0x30 : 0x20));
							index += 5;

							if (hasDts)
							{
								long dts2 = dts;					
								block[pptr + index + 4] = (byte)((0x01) + ((dts2 & 0x7F) << 1));
								dts2 >>= 7;
								block[pptr + index + 3] = (byte)(dts2 & 0xff);
								dts2 >>= 8;
								block[pptr + index + 2] = (byte)(0x01 + ((dts2 & 0x7F) << 1));
								dts2 >>= 7;
								block[pptr + index + 1] = (byte)(dts2 & 0xff);
								dts2 >>= 8;
								block[pptr + index + 0] = (byte)(0x01 + ((0x07 & dts2) << 1) + (hasDts ? 0x10 : 0x20));	
								index += 5;
							}
							
						}
						
						// Also stops at the PES limit, so the next PES starts in a fresh TS
						// packet.
						do
						{
							int toRead = bytesRead;
							if (toRead > fragmentLen - fragmentRead)
								toRead = fragmentLen - fragmentRead;
							
							System.arraycopy(fragmentBuffer, fragmentOffset + fragmentRead, block, pptr + index, toRead);
							
							fragmentRead += toRead;
							index += toRead;
							totalWritten += toRead;
							bytesRead -= toRead;
							writtenPES += toRead;
							
							if (fragmentRead >= fragmentLen)
							{
								fragmentRead = 0;
								if (nalUnits.size() > 0)
								{
									fragment = nalUnits.remove(0);
									fragmentOffset = fragment.getOffset(); 
									fragmentLen = fragment.getLen();
									fragmentBuffer = fragment.getBuffer();
								}
							}
							
						} while (index < TS_PACKETLEN && writtenPES < leftToWrite && totalWritten < nalTotal);

						isPESHeader = false;
						isFirstVideoPacket = false;
						
					} while (writtenPES < leftToWrite && totalWritten < nalTotal);

				} while (totalWritten < nalTotal);
			}
		}

		// When flushing per packet, the partial block goes out at once, with the RTP marker set
		// for video. Otherwise it waits until it fills up.
		if (transportTrack != null && offset > 0 && mpegtsFlushEveryPacket)
			finishBlock(outputStream, transportTrack, false, blockTimecode, amfType == 9);

		return offset;
	}

	/**
	 * Sends nothing and reports 0; a partial block and any queued audio stay where they are.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	/**
	 * Only the first packet's type is checked. Type 8 sets the audio codec from it and, for AAC,
	 * reads the object type from audioConfig after its 2-byte header. Type 9 sets the video codec.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket videoConfig, AMFPacket audioConfig)
	{
		if (videoConfig != null)
		{
			if (videoConfig.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(videoConfig);
				if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
				{
					if (audioConfig != null && audioConfig.getSize() > 2)
					{
						byte[] configData = audioConfig.getData();
						if (configData != null)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configData, 2);
							if (aacFrame != null)
								audioObjectType = aacFrame.getProfileObjectType();
						}
					}
				}

			}
			else if (videoConfig.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(videoConfig);
			}
		}
	}
	
	/**
	 * Builds the SDP text from the payload type and the 90000 Hz clock. If building it throws, the
	 * error is logged and whatever was appended so far is used.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoConfig, AMFPacket audioConfig, int sampleRate, int channelCount)
	{
		StringBuffer sdpStr = new StringBuffer();
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		int timescale = 90000;
		try
		{
			sdpStr.append(FileChunk.startsWith(1401 / 203, "")+sdpTypeId+Base64.regionMatches("", 28 - -33)+timescale+FileChunk.startsWith(39 * 9, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches("", 105 + 8)+e.toString());
		}

		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}
}
