/*
 * Turns each RTP packet of an audio track with a matching sample type into one audio packet with
 * codec id 11. Each packet goes through SSRC filtering, padding removal, sequence tracking and
 * timestamp extension. Then the payload after the RTP extensions, minus up to two trailing
 * terminator bytes, is wrapped as a single fragment. The packet is written with an
 * RTCP-synchronized timecode only once time sync is ready; otherwise it is discarded and a
 * missing-RTCP warning is checked. startup registers this object as timecode provider, and
 * getAdjTimecode reads the timecode stored by the last written packet.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();	
	/**
	 * Holds the extended RTP timestamp of the last packet that was written, or -1 before any was
	 * written.
	 */
	private long timecode=-1;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	/**
	 * Created fresh for each RTP packet and cleared after it is handled, so audio is never
	 * gathered across packets.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * Makes the sample-rate warning appear at most once per instance.
	 */
	private boolean warnSampleRate = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext,packetizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 25 + 49)); 
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			// Only audio tracks whose lowercased sample type starts with the prefix qualify; a
			// null sample type is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.regionMatches("", 630 / 154))){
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
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 649 / 154)+rtcpDstTrack.getTrackId()+""+length+FileChunk.startsWith(111 - 55, "") + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}

		// RTCP from another SSRC is ignored before it can affect time sync.
		if(!checkRTCPSSRC(socketAddress, rtcpDstTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtcpDstTrack, buffer, offset, length);
	}


	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpDstTrack, byte[] buffer, int offset, int length)
	{
		if(debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(43 * 5, "")+rtpDstTrack.getTrackId()+""+length+FileChunk.startsWith(-58 - -35, "") + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}

		// Receiver statistics see every packet, including ones that the SSRC check then drops.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpDstTrack, buffer, offset, length);
		
		if(!checkRTPSSRC(socketAddress, rtpDstTrack, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(rtpDstTrack, buffer, offset, length);

		long ts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		rolloverTimestamp.set(ts);		
		int timescale = rtpDstTrack.getTimescale();
		int channels = rtpDstTrack.getChannelCount();

		setAudioCodecId(rtpDstTrack, 11);

		try
		{
			int skip = 0;
			int currentOffset = skip + offset;

			// 12 is the fixed RTP header size; skip becomes the payload start relative to offset.
			skip = skipRTPExtensions(buffer, offset, length, 12);

			int prefixSkip = 0;
			
			if(packet == null)
			{
				packet = new RTPPacket();
				packet.setType(RTPPacket.TYPE_AUDIO);				
				packet.setCodec(11);
				// The frame type grows with the channel count: mono gives 2 and stereo gives 3.
				int frameType = 2 + (channels - 1);
				// Any timescale other than 16000 triggers a single warning; the packet is still
				// built.
				if(timescale != 16000 && warnSampleRate)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 364 / 95));
					warnSampleRate = false;
				}
				packet.setFrameType(frameType);				
				packet.setTimecode(rolloverTimestamp.get());
			}

			int trailingSize = 0;
			// Scans at most the last two bytes, from the end. Each 0xFF is trimmed, and a 0x7F is
			// trimmed and ends the scan. For example, ...7F FF trims 2 bytes, ...FF 7F trims 1,
			// and ...12 34 trims none.
			for(int i=1;i<3;i++)
			{
				if((buffer[offset+length-i] == (byte)0xFF) || (buffer[offset+length-i] == 0x7F))
				{
					trailingSize++;
					// Trailing 0x7f byte
					if(buffer[offset+length-i] == 0x7F)
						break;
				}
				else
					break;
			}

			
			// The fragment starts right after the extensions (currentOffset is offset and
			// prefixSkip is 0) and excludes the header and the trimmed trailing bytes.
			PacketFragment fragment = new PacketFragment(buffer, prefixSkip + currentOffset + skip, length - prefixSkip - skip - trailingSize);
			packet.addFragment(fragment);
			fragmentCount++;

			// Synchronization is judged on the packet's own extended RTP timestamp.
			boolean canSendData = rtcpHandler.isTimeSyncReady(rtpDstTrack, packet.getTimecode());
			if(canSendData)
			{
				// Stored only when the packet is written, so getAdjTimecode reflects audio that
				// was actually delivered.
				timecode = rolloverTimestamp.get();
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
				if(debugLog)
					packet.setDebugLog(true);

				packet.write(rtpDstTrack, adjTimecode);
			}
			else
			{
				if(!canSendData)
					checkRTCPMissingWarning();
			}
			// The reset happens whether or not the packet was written, so audio that arrives
			// before time sync is dropped rather than queued.
			packet = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 26 + 10) + e.toString());						
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);		
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been written and time sync covers its timestamp.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			return -1L;
		return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
	}
}
