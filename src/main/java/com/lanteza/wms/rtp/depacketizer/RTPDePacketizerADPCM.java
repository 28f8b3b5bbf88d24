/*
 * Depacketizes ADPCM audio carried in RTP, with each RTP payload turned into one audio packet. The
 * packet's frame type is derived from the channel count and sample rate, and it is written with a
 * timecode converted through the shared RTCP handler. RTCP datagrams are forwarded to that handler
 * after an SSRC check. startup registers an SDES event handler with this object as its timecode
 * provider. getAdjTimecode reports the converted timecode of the last RTP packet seen.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * pendingTimecode is the rollover-extended timecode of the last RTP packet, and -1 means none
	 * has been seen yet.
	 */
	private long pendingTimecode = -1;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;
	
	private int fragmentCount = 0;
	private boolean awaitingFirstPacket = true;

	public RTPDePacketizerADPCM()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext,item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(981 / 202, ""));
	}
	
	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with a fixed prefix.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(FileChunk.startsWith(34 - -47, "")))
				{
					return true;
				}			
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int disp = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 612 / 105) + track.getTrackId() + "" + length + FileChunk.startsWith(13 * 13, "") + DebugUtils.formatBytesShort(buffer, offset, disp) + "");
		}

		if (!checkRTCPSSRC(addr, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, buffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int disp = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 43 * 29) + track.getTrackId() + "" + length + FileChunk.startsWith(353 / 51, "") + DebugUtils.formatBytesShort(buffer, offset, disp) + "");
		}

		// The receiver report handler sees every packet before the SSRC check, so its statistics
		// include packets this depacketizer then rejects.
		receiverReportHandler.handleRTPPacket(addr, track, buffer, offset, length);

		if (!checkRTPSSRC(addr, track, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);

		// check for duplicates or gaps in RTP sequence
		rtpSequence.handleRTPPacket(track, buffer, offset, length);

		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);			// 4 bytes
		rolloverTimestamp.set(rtpTimecode);
		pendingTimecode = rolloverTimestamp.get();

		int timescale = track.getTimescale();
		int channels = track.getChannelCount();
		setAudioCodecId(track,0);

		try
		{
			int headerSize = 12;			
			headerSize = skipRTPExtensions(buffer, offset, length, headerSize);
			// No per-packet fragment header is used, so the payload starts right after the RTP
			// header and any extensions.
			int fragmentInfoSize = 0;

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();

				currentPacket.setType(RTPPacket.TYPE_AUDIO);
				currentPacket.setCodec(0);

				// setup complete frame type value
				int frameType = 2 + (channels - 1);
				
				if (timescale > 22050)
					frameType |= 0x0C;
				else if (timescale > 11025)
					frameType |= 0x08;
				else if (timescale > 8000)
					frameType |= 0x04;

				System.out.println(FileChunk.startsWith(9 * 41, "")+timescale+""+channels+""+Integer.toHexString(frameType & 0xFF));
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(rolloverTimestamp.get());
			}

			PacketFragment fragment = new PacketFragment(buffer, offset+headerSize+fragmentInfoSize, length - (headerSize+fragmentInfoSize));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			// The sync check also feeds the RTCP handler's minimum timecode. A packet that arrives
			// before sync is ready is dropped, not queued.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track,currentPacket.getTimecode());
			if (!timeSyncReady)
			{
				if(!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track,adjTimecode);
			}
			
			// done
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(51 * 45, "")+e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}

	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * Returns -1 until an RTP packet has been seen and the RTCP handler reports sync ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if(pendingTimecode == -1 || !rtcpHandler.isTimeSyncReady(track,pendingTimecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, track.getTimescale()); 
	}

}
