/*
 * Receives RTP and RTCP traffic for one video track whose sample type matches a prefix, and parses
 * the start of each RTP payload. RTCP packets pass an SSRC check and then go to the shared
 * rtcpHandler. RTP packets go through these steps in order: receiver-report accounting, SSRC
 * check, padding removal, sequence tracking and 32-bit timestamp extension. Then three one-bit
 * fields are read after the RTP extensions. startup must run before timecodes can be resolved,
 * because it makes this object the timecode provider for the RTCP event handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no timecode yet; getAdjTimecode returns -1 while it holds that value.
	 */
	private long timecode=-1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp so that wraparound does not make values jump backwards.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 314 / 91)); 

	}

	/**
	 * Returns true only for a video track whose lowercased sample type starts with the expected
	 * prefix; a null sample type gives false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.regionMatches("", 587 / 154))){
				return true;
			}
		}
		return false;
	}


	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtcpDstTrack, byte[] buffer, int offset, int length)
	{
		if(debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 52 + 84)+rtcpDstTrack.getTrackId()+""+length+FileChunk.startsWith(116 / 35, "") + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}

		// Packets from an unexpected SSRC are dropped here and never reach the time-sync state.
		if(!checkRTCPSSRC(socketAddress, rtcpDstTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtcpDstTrack, buffer, offset, length);
	}


	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpDstTrack, byte[] buffer, int offset, int length)
	{
		if(debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(683 / 110, "")+rtpDstTrack.getTrackId()+""+length+FileChunk.startsWith(516 / 120, "") + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}

		// Runs before the SSRC check, so receiver statistics also count packets that are rejected
		// next.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpDstTrack, buffer, offset, length);
		
		if(!checkRTPSSRC(socketAddress, rtpDstTrack, buffer, offset, length))
			return;

		// Every later step uses the reduced length, so padding bytes are never parsed as payload.
		length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(rtpDstTrack, buffer, offset, length);

		// Reads the 32-bit timestamp at byte 4 of the fixed RTP header.
		long ts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		rolloverTimestamp.set(ts);		
		long timescale = rtpDstTrack.getTimescale();

		setVideoCodecId(rtpDstTrack, 2);

		try
		{
			// Log First Bytes of Packet
			{
				int len = 128;
				if(length < len)
					len = length;

				System.out.println(DebugUtils.formatBytes(buffer, offset, len));
				System.out.println(FileChunk.startsWith(1691 / 254, "") + rolloverTimestamp.get() + Base64.regionMatches("", -43 + 60) + length + Base64.regionMatches("", 43 * 39) + rtpSequence.longValue());
			}

			int skip = 0;
			int currentOffset = skip + offset;

			// 12 is the size of the fixed RTP header; the returned skip is the payload position
			// relative to offset.
			skip = skipRTPExtensions(buffer, offset, length, 12);

			int prefixSkip = 0;
			// Reading is bounded by offset+length. The start is given in bits, so with offset 0
			// and skip 12 the reader skips 96 bits, then 1 more.
			BitReader br = new BitReader(buffer, offset+length);
			br.skip((skip+currentOffset+prefixSkip)<<3);
			br.skip(1);
			
			int frameType = br.getInt(1);
			int codecVersion = br.getInt(1);
			int frameSize = br.getInt(1);
		}
		catch (Exception e)
		{
			// Any parse failure is logged and only this packet is affected.
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 124 + 29) + e.toString());						
		}
	}

	/**
	 * The provider is set before the listener is registered, so RTCP events always find a
	 * provider.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
		
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a timecode exists and RTCP time sync covers it; otherwise it returns
		// the timecode converted with the track timescale.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			return -1L;
		return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
	}

}
