/*
 * Turns FLV Speex audio packets into RTP packets and describes the track for SDP. handleAMFPacket
 * first lets the inherited RTCP sender emit any report. It then strips the one-byte FLV audio
 * header and slices the rest into payloads of at most maxPacketSize bytes, each padded to a 4-byte
 * multiple. The slices are queued as pending blocks that share one RTP timestamp and are written
 * within the same call. getDescribeInfo works out the timescale and channel count that both the
 * SDP text and the returned description carry.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer {
	/**
	 * Upper bound on payload bytes per RTP packet before padding; 1438 is not a multiple of 4, so
	 * a full slice grows to 1440 bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex() {
		super();
		// 96 is the first value of the dynamic RTP payload type range.
		this.sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long clockPos)
	{
		int bytesWritten = 0;

		bytesWritten = rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, clockPos);
		
		try {

			// At least the header byte and one data byte are needed, so bufferlen below is at
			// least 1 and the do-while emits at least one packet.
			if (amfPacket.getSize() >= 2)
			{
				int hdrByte = amfPacket.getFirstByte();
				int audioCodec = FLVUtils.getAudioCodec(hdrByte);
				// FLV audio codec id 11 is Speex
				if (audioCodec == 11) {

					byte[] audioBuffer = amfPacket.getData();

					int audioOffset = 1;
					// The payload skips the FLV header byte at index 0, and offset below counts
					// from audioOffset.
					int bufferlen = amfPacket.getSize()-audioOffset;
					
					int audioTimescale = track.getTimescale();
					
					int offset = 0;
					int payloadlen = 0;
					do
					{
						
						// Example: 3000 data bytes give slices of 1438, 1438 and 124.
						payloadlen = maxPacketSize;
						if (payloadlen > (bufferlen - offset))
						{
							payloadlen = bufferlen - offset;
						}
						
						// pad the payload up to a 4-byte boundary
						int endTagLen = 0;
						if ((payloadlen % 4) > 0) {
							endTagLen = 4-(payloadlen % 4);
						}
						
						byte[] packetBuffer = new byte[RTPHEADERSIZE+payloadlen+endTagLen];

						// Converts clockPos milliseconds to the track timescale, e.g. 2000 ms at
						// 16000 gives 32000; every slice of one AMF packet carries this same
						// value.
						RTPPacketizerBase.PendingBlock thePB = new RTPPacketizerBase.PendingBlock(packetBuffer, packetBuffer.length, clockPos*((long)audioTimescale)/((long)1000));
						
						addPendingBlock(thePB);

						System.arraycopy (audioBuffer, audioOffset+offset, packetBuffer, RTPHEADERSIZE, payloadlen);
						
						// The first pad byte is 127 and any further ones are 255; with 37 payload
						// bytes endTagLen is 3 and the tail is 127, 255, 255, while 124 bytes need
						// none.
						for(int e=0;e<endTagLen;e++) {
							packetBuffer[RTPHEADERSIZE+payloadlen+e] = (byte) (e==0?127:255);
						}

						offset += payloadlen;
					} while (offset < bufferlen);
					
					// All slices are sent here, so nothing stays pending after the call; the
					// result adds to the RTCP byte count.
					bytesWritten += writePendingBlocks(outputStream, track, sdpTypeId);
					
				}
			}
		} catch (Exception e) {
			// On error the RTCP bytes already counted are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.startsWith(31 * 23, "")+e.toString()); e.printStackTrace();
		}

		return bytesWritten;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		// Returns 0 because handleAMFPacket writes every block it queues before returning.
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet1, AMFPacket packet2, int videoTimescale, int dataTimescale)
	{
		StringBuffer sbInfo = new StringBuffer();

		// These fields are reset on every call before packet1 is inspected.
		channels = 1;
		timescale = dataTimescale;

		try {

			if (packet1 != null)
			{
				byte[] buf = packet1.getData();
				int bufferlen = packet1.getSize()-1;
				// 16000 applies only when packet1 exists and no positive data timescale was
				// passed; with a null packet1 the passed value is kept as is.
				if (timescale <= 0) {
					timescale = 16000;
				}
				int hdrByte = buf[0];

				// The low bit of the FLV audio header byte marks stereo, giving 2 channels.
				if ((hdrByte & 1) == 1) {
					channels = 2;
				}
			}
			
			sbInfo.append(FileChunk.startsWith(-9 + 26, "")+sdpTypeId+FileChunk.startsWith(83 + 100, "")+timescale+""+channels+Base64.regionMatches("", 31 + 95));
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.startsWith(32 + 54, "")+e.toString());
		}

		// If building the text fails, a description is still returned with whatever text had been
		// appended.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sbInfo.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
	
	
}
