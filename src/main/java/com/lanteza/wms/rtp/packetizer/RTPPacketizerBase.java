/*
 * Shared machinery for RTP packetizers. Subclasses build blocks that leave RTPHEADERSIZE spare
 * bytes at the start and queue them with addPendingBlock, then call writePendingBlocks, which
 * stamps an RTP header into each block and sends it through the track. The sequence counter, the
 * packet and byte counters used for RTCP, and the payload type id live here. init must run before
 * any media is handled, because it creates the RTCP sender that subclasses call on every packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;

	/**
	 * Holds one outgoing packet. data begins with RTPHEADERSIZE bytes that fillHeader overwrites,
	 * and length counts those header bytes too.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int length = 0;
		long timecode= 0;
		
		public PendingBlock(byte[] data, int length, long timecode)
		{
			super();
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}
		
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();

	protected long sequence = 0;

	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();

	protected boolean isRTPWrapped = false;

	protected String baseType = FileChunk.startsWith(487 / 77, "");
	protected int sdpTypeId = 0; // must be individually set in each packetizer
	

	public RTPPacketizerBase()
	{
		super();
	}

	public void init(IApplicationInstance instance, RTPSession rtpSession)
	{
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(instance, rtpSession, this);
	}


	protected void addPendingBlock(PendingBlock pb)
	{
		pendingBlocks.add(pb);
	}

	/**
	 * Byte 0 is 0x80, which is RTP version 2 with no padding, extension or CSRCs. Byte 1 adds 0x80
	 * for the marker, so payload type 96 with the marker set gives 0xE0.
	 */
	protected void fillHeader(byte[] header, boolean marker, long sequence, long timecode, long SSRC, int sdpTypeId)
	{
		// Version, P, X, CC
		header[0] = (byte)0x80;
		// M, PT
		header[1] = (byte) (sdpTypeId+(marker?0x80:0));
		// Sequence
		BufferUtils.longToByteArray(sequence, header, 2, 2);
		// Timecode
		BufferUtils.longToByteArray(timecode, header, 4, 4);
		// SSRC
		BufferUtils.longToByteArray(SSRC, header, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}
	
	/**
	 * byteCount includes the 12-byte header of every packet, so subtracting those leaves payload
	 * octets: 20 packets totalling 10,000 bytes give 9,760.
	 */
	public long getRTCPOctetCount()
	{
		return byteCount.get()-(packetCount.get()*RTPHEADERSIZE);
	}
	
	/**
	 * Sends the whole queue in order, then empties it. sequence is incremented before use, so the
	 * first packet after resetSequence carries 1. Only the last block of the batch gets the marker
	 * bit. Returns the bytes sent, headers included.
	 */
	protected int writePendingBlocks(OutputStream out, RTPTrack rtpTrack, int streamType)
	{
		int ret = 0;
		int count = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				PendingBlock pb = pendingBlocks.get(i);
				sequence++;
				fillHeader(pb.data, i == count - 1, sequence, pb.timecode, ssrc, streamType);
				rtpTrack.sendRTPMessage(out, pb.data, 0, pb.length);
				ret += pb.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pb.length);
			}
			pendingBlocks.clear();
		}
		return ret;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}


	public void resetSequence()
	{
		sequence = 0;
	}

	/**
	 * Masks to the 16 bits that fillHeader gives the field, so a sequence of 65535 yields 0.
	 */
	public int getNextSequence()
	{
		return (int)((sequence + 1) & 0xffff);
	}

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket)
	{
	}
	
	public int getSDPTypeId()
	{
		return sdpTypeId;		
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
	
}
