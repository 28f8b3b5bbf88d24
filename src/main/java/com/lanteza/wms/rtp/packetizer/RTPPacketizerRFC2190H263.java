/*
 * Splits each incoming FLV video frame into RTP packets that carry a 2-byte payload header, and
 * builds the SDP description for the track. handleAMFPacket first lets the inherited RTCP sender
 * run and then checks the codec id. It cuts the frame into pieces that fit maxPacketSize and
 * queues each piece as a pending block with the same RTP timestamp. The queue is written once the
 * whole frame has been queued.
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Bytes allowed per packet after the RTP header, shared by the 2-byte payload header and the
	 * frame data.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}
	
	/**
	 * Returns the sum of what sendRTCP and writePendingBlocks report. Frames shorter than 2 bytes,
	 * or whose codec id is not 9, return only the RTCP part. An exception is logged and the count
	 * so far is returned.
	 */
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long clockTime)
	{
		int rc = 0;

		rc += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, packet, clockTime);
		
		try
		{	
			
			int frameSize = packet.getSize();
			if (frameSize < 2)
				return rc;
			
			int firstByte = packet.getFirstByte();
			packet.getSecondByte();
			
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			
			if (videoCodec != 9)
				return rc;

			int clockRate = rtpTrack.getTimescale();

			int rtpPacketSize = 0;
			int pos = 0;
	
			byte[] packetData =packet.getData();
			
			int h263Offset = 3; 			// skip the FLV video tag header
			int h263FrameSize = frameSize - h263Offset;
			
			// build header
			int h263Hdr = 2;
			// Example: frameSize 3000 gives 2997 data bytes and 1436 bytes per packet, so
			// fragments of 1436, 1436 and 125 bytes are queued before pos reaches 2997.
			while (true)
			{
				int availableRTPPacketSize = maxPacketSize - h263Hdr;
				int remainingH63Size = h263FrameSize - pos;
				
				if (availableRTPPacketSize > remainingH63Size)
				{
					rtpPacketSize = remainingH63Size;
				}
				else
				{
					rtpPacketSize = availableRTPPacketSize;
				}

				int rtpBlockSize = RTPHEADERSIZE + h263Hdr + rtpPacketSize;
				byte[] rtpPacketData = new byte[rtpBlockSize];
				// Every fragment of one frame shares this timestamp, which is clockTime in
				// milliseconds scaled to the track rate; for example, 2000 ms at 90000 gives
				// 180000.
				PendingBlock pb = new PendingBlock(rtpPacketData,rtpBlockSize,clockTime*clockRate/1000);
				addPendingBlock(pb);
				
				// mark the first fragment of the frame in the payload header; later fragments keep 0
				if (pos == 0)
					rtpPacketData[RTPHEADERSIZE] = 0x04;

				System.arraycopy(packetData,h263Offset+pos,rtpPacketData,RTPHEADERSIZE+h263Hdr,rtpPacketSize);
				pos += rtpPacketSize;
				if (pos >= h263FrameSize)
					break;
			}
			
			rc += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.startsWith(51 * 29, "")+e.toString());
			e.printStackTrace();
		}	
		
		
		return rc;	
	}

	/**
	 * Each frame's blocks are already written inside handleAMFPacket, so this writes nothing and
	 * returns 0.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}	

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstAudioPacket, AMFPacket firstVideoPacket, int spropOffset, int timescale)
	{
		StringBuffer sdpData = new StringBuffer();

		// A non-positive timescale falls back to 90000, so the SDP string and the returned info
		// carry the same rate.
		if (timescale <= 0)
			timescale = 90000;

		try
		{	
			sdpData.append(FileChunk.startsWith(1256 / 208, "")+sdpTypeId+Base64.regionMatches("",86+70)+timescale+FileChunk.startsWith(3 * 11, ""));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.startsWith(33 * 33, "")+e.toString());
		}	

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpData.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}

}
