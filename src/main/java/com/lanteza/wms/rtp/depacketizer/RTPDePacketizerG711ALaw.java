/*
 * Turns each accepted RTP packet of an audio track into one audio packet written to the track. It
 * checks the source, strips padding and any header extension, and unwraps the 32-bit RTP timestamp
 * into a timecode. The payload is written only once RTCP time sync is ready, using the
 * synchronized timecode; earlier packets are dropped while the missing-RTCP warning is
 * rate-limited. canHandle sets the codec id from the sample type, and startup registers this
 * object as the timecode provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Added to rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	/**
	 * Built with width 32 to match the RTP timestamp; each accepted packet sets it, and get
	 * supplies the timecode used for writing and for getAdjTimecode.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);

	/**
	 * Created for each RTP packet and cleared after it is written or dropped, so no audio carries
	 * over between packets.
	 */
	private RTPPacket currentPacket = null;

	private int packetCount = 0;
	private boolean enabled = true;
	private int codecId = 0;
	
	public RTPDePacketizerG711ALaw()
	{
	}
			
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext,rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -27 - -46));
	}
	
	/**
	 * Accepts audio tracks whose lower-cased sample type starts with one of two prefixes,
	 * recording codec id 7 or 8 for later packets. Any other track returns false and leaves
	 * codecId unchanged.
	 */
	public boolean canHandle(RTPTrack track)
	{
		boolean result = false;
		
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(Base64.regionMatches("", 1295 / 224)))
				{
					codecId = 7;
					result = true;
				}
				else if (sampleType.toLowerCase().startsWith(FileChunk.startsWith(29 * 3, "")))
				{
					codecId = 8;
					result = true;
				}
			}
		}
		
		return result;
	}

	public void handleRTCPPacket(SocketAddress clientAddress, RTPTrack track, byte[] parentBuffer, int parentBufferOffset,int parentBufferSize)
	{
		if (debugLog)
		{
			int displayLen = Math.min(parentBufferSize, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(485 / 97, "")+track.getTrackId()+""+parentBufferSize+Base64.regionMatches("", 50 - -8)+DebugUtils.formatBytesShort(parentBuffer, parentBufferOffset, displayLen)+"");
		}

		// Packets from an unexpected host or source never reach the RTCP handler.
		if (!checkRTCPSSRC(clientAddress, track, parentBuffer, parentBufferOffset, parentBufferSize))
			return;
		
		rtcpHandler.handleRTCPPacket(clientAddress, track, parentBuffer, parentBufferOffset, parentBufferSize);
	}
	
	public void handleRTPPacket(SocketAddress clientAddress, RTPTrack track,byte[] parentBuffer, int parentBufferOffset,int parentBufferSize)
	{
		if (debugLog)
		{
			int displayLen = Math.min(parentBufferSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 31 * 57)+track.getTrackId()+""+parentBufferSize+Base64.regionMatches("", 38 - -20)+DebugUtils.formatBytesShort(parentBuffer, parentBufferOffset, displayLen)+"");
			
		}

		// The receiver report handler sees every packet, including ones the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(clientAddress, track, parentBuffer, parentBufferOffset, parentBufferSize);

		if (!checkRTPSSRC(clientAddress, track, parentBuffer, parentBufferOffset, parentBufferSize))
			return;
		
		// Padding is removed before sequence tracking and fragment sizing, so pad bytes never
		// reach the payload.
		parentBufferSize = removeRTPPadding(parentBuffer, parentBufferOffset, parentBufferSize);
		rtpSequence.handleRTPPacket(track, parentBuffer, parentBufferOffset, parentBufferSize);

		// Bytes 4 to 7 of the RTP header hold the media timestamp.
		long timestamp = BufferUtils.byteArrayToLong(parentBuffer, parentBufferOffset + 4, 4);
		
		timestampRollover.set(timestamp);
		lastTimecode = timestampRollover.get();
		
		int trackTimeScale = track.getTimescale();
		
		int channelCount = track.getChannelCount();
		// A track that reports no channel count is treated as mono.
		if (channelCount <= 0)
			channelCount = 1;
		
		setAudioCodecId(track,codecId);

		try
		{
			// The payload begins after the 12-byte fixed header plus any extension that
			// skipRTPExtensions finds.
			int rtpHeaderSize = 12;
			int fragOffset = 0;
			int finalfragOffset;

			// handle any rtp extensions
			finalfragOffset = skipRTPExtensions(parentBuffer, parentBufferOffset, parentBufferSize, rtpHeaderSize + fragOffset);
			
			// Fallback for when canHandle did not set an id; it tries two sample-type prefixes on
			// each packet until one matches.
			if (codecId <= 0)
			{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.regionMatches("", 45 - 3)))
						codecId = 7;
					else if (sampleType.toLowerCase().startsWith(FileChunk.startsWith(21 - 20, "")))
						codecId = 8;
				}
			}

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(RTPPacket.TYPE_AUDIO);
				currentPacket.setCodec(codecId);
				
				// Bit 1 is always set, bit 0 is set for two channels, and bits 2-3 hold a rate
				// index: above 22050 Hz gives 3, above 11025 gives 2, above 8000 gives 1,
				// otherwise 0. For example, 8000 Hz mono gives 2, and 44100 Hz stereo gives 3 | 12
				// = 15.
				byte frameType = 2;
				frameType += (channelCount - 1);
				if (trackTimeScale > 22050)
					frameType |= 3 << 2;
				else if (trackTimeScale > 11025)
					frameType |= 2 << 2;
				else if (trackTimeScale > 8000)
					frameType |= 1 << 2;
				
				currentPacket.setFrameType(frameType);

				currentPacket.setTimecode(timestampRollover.get());
			}

			// The fragment covers the bytes from the payload offset to the padding-stripped end.
			PacketFragment fragment = new PacketFragment(parentBuffer, parentBufferOffset + finalfragOffset, parentBufferSize - (finalfragOffset));
			currentPacket.addFragment(fragment);

			packetCount++;
			
			// Until sync is ready the packet is discarded and only the missing-RTCP warning check
			// runs.
			boolean rtcpSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			
			if (rtcpSyncReady)
			{
				long adjTC = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), trackTimeScale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, adjTC);
			}
			else if (!rtcpSyncReady)
				checkRTCPMissingWarning();
			
			currentPacket = null;
			packetCount = 0;
		}
		catch (Exception e)
		{
			// Failures are logged only at debug level and are not rethrown, so the caller's packet
			// loop continues.
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 37 * 55)+e.toString());
		}
	}

	/**
	 * Must run before packets arrive so that RTCP events reach both the generic handler and any
	 * handler the application configures.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
    
	// converts the last timecode to RTCP-synchronized time, or returns -1 when unavailable
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1)
		{
			// lastTimecode is the unwrapped timestamp of the latest accepted packet, set even when
			// that packet was not written.
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}

		return -1;
	}

}
