/*
 * Packs each FLV audio frame into RTP packets with a 4-byte payload header that holds the fragment
 * offset, and derives the SDP rate and channel count from the first audio frame. handleAMFPacket
 * sends RTCP through the inherited sender and checks the codec id. It then queues one pending
 * block per fragment of up to maxPacketSize minus 4 data bytes and writes them all together.
 * getDescribeInfo stores its timescale and channel results in fields, so each call overwrites the
 * values from the previous one.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Bytes allowed per packet after the RTP header, including the 4-byte payload header.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerRFC2250MP3()
	{
		 sdpTypeId = 14;
	}

	/**
	 * Returns the sum of what sendRTCP and writePendingBlocks report. Frames under 2 bytes, or
	 * whose codec id from the first byte is not 2, return only the RTCP part. An exception is
	 * logged and the count so far is returned.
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
			int soundCodec = FLVUtils.getAudioCodec(firstByte);
			
			if (soundCodec != 2)
				return rc;

			int clockRate = rtpTrack.getTimescale();

			int rtpPacketSize = 0;
			int pos = 0;
			
			byte[] packetData =packet.getData();

			// The first byte is the FLV audio tag header, so the payload starts at packetData[1].
			int mp4aAacFrameSize = frameSize - 1;

			// Example: frameSize 3000 gives 2999 payload bytes split into 1356, 1356 and 287, with
			// header offsets 0, 1356 and 2712. Bytes 0 and 1 of the payload header stay zero.
			while (true)
			{
				int availableRTPPacketSize = maxPacketSize - 4;
				int remainingPacketSize = mp4aAacFrameSize - pos;
				if (availableRTPPacketSize > remainingPacketSize)
				{
					rtpPacketSize = remainingPacketSize;
				}
				else
				{
					rtpPacketSize = availableRTPPacketSize;
				}

				
				int rtpBlockSize = RTPHEADERSIZE + 4 + rtpPacketSize;
				byte[] rtpPacketData = new byte[rtpBlockSize];
				/* the is the offset from the start of this block data to the start of the frame */
				BufferUtils.intToByteArray(pos,rtpPacketData,RTPHEADERSIZE+2,2);
			
				System.arraycopy(packetData,1+pos,rtpPacketData,RTPHEADERSIZE+4,rtpPacketSize);
				
				// The RTP timestamp is clockTime in milliseconds scaled by the track's rate, not
				// by this.timescale, and is the same for every fragment of the frame.
				PendingBlock pb = new PendingBlock(rtpPacketData,rtpBlockSize,clockTime*clockRate/1000);
				addPendingBlock(pb);
	
				pos += rtpPacketSize;
				if (pos >= mp4aAacFrameSize)
					break;
	
			}
	
			rc += writePendingBlocks(outStream, rtpTrack, sdpTypeId);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.startsWith(16 - -60, "")+e.toString());
			e.printStackTrace();
		}	
		
		
		return rc;	
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstAudioPacket, AMFPacket firstVideoPacket, int spropOffset, int timescale)
	{
		StringBuffer sdpData = new StringBuffer();

		// Channels stays 0 when there is no first packet, the header does not sync, or the mode is
		// outside 0 to 3.
		channels = 0;
		
		// set the rtptimescale to the sampleRatePerSecond
		this.timescale = timescale; 

		try
		{
			
			if (firstAudioPacket != null)
			{
				byte[] packetData = firstAudioPacket.getData();
				int mp4aAacFrameSize = firstAudioPacket.getSize() - 1;

				byte hdr[] = new byte[4];
				// Needs at least 5 bytes of data. A shorter packet throws here, and the catch
				// leaves the SDP string empty while the info still carries the current timescale
				// and channels.
				System.arraycopy(packetData, 1, hdr, 0, hdr.length);
				
				MP3HeaderData mp3h = new MP3HeaderData();
				// A zero result means no valid frame header was found, so the rate and channel
				// count are left unchanged.
				int synch = MP3BufferedDecoder.syncHeader((byte)0,hdr,mp3h);
				if (synch != 0)
				{
					MP3BufferedDecoder.decodeHeader(synch, 0, mp3h);
					
					// A positive timescale argument takes priority over the header's sample rate.
					// If neither gives a positive rate, the non-positive value is passed on as is.
					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(mp3h);
					
					channels = 0;
					
					switch(mp3h.h_mode)
					{
					case 0: // stereo
						channels = 2;
						break;
					case 1: // joint_stereo
						channels = 2;
						break;
					case 2: // dual_channel
						channels = 2;
						break;
					case 3: // single_channel
						channels = 1;
						break;
					}
				}
			}

			sdpData.append(FileChunk.startsWith(-43 - -38, "")+sdpTypeId+FileChunk.startsWith(27 + 71, "")+this.timescale+""+channels+FileChunk.startsWith(-65 - 43, ""));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.startsWith(45 - -25, "")+e.toString());
		}	

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpData.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}

}
