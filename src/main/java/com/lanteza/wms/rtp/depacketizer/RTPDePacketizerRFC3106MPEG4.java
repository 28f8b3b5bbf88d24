/*
 * Rebuilds MPEG-4 video frames from RTP packets and writes them, with codec configuration, to the
 * track. Each packet's payload after the RTP header is appended to one shared packet per RTP
 * timestamp. The first packet with a new timestamp flushes the previous frame, so output lags
 * input by one frame, and the very first flush only ends the wait for sync and drops its frame.
 * Codec config is taken from the track's out-of-band bytes when present, otherwise from the
 * stream, and is written once. Frames are written only when a config exists and formatPacket
 * returns true.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame for the current RTP timestamp; it is set to null at each flush and recreated by
	 * createPacket.
	 */
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timecodeRollover = new RolloverLong(32);

	/**
	 * True until the first timestamp change, so the first collected frame, which may have begun
	 * mid-stream, is dropped.
	 */
	private boolean awaitingSync = true;
	/**
	 * Found once and then reused; configPending ensures it goes to the track only once.
	 */
	private byte[] codecConfig = null;
	private boolean configPending = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(37, ""));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(FileChunk.startsWith(93, "")))
					return true;
			}
		}
		return false;		
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 3)+rtpTrack.getTrackId()+""+length+FileChunk.startsWith(110, "")+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}
		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);
	}

	/**
	 * Creates the frame lazily with its timecode fixed by the first packet and its type starting
	 * as inter. Codec id 10 matches the id given to setVideoCodecId.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(RTPPacket.TYPE_VIDEO);
			packet.setCodec(10);
			packet.setFrameType(RTPPacket.FRAMETYPE_INTER);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 10)+rtpTrack.getTrackId()+""+length+FileChunk.startsWith(-56, "")+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}
		
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);

		this.sequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		// Bytes 4 to 7 hold the RTP timestamp, and the rollover value is what frames are grouped
		// and stamped by.
		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timecodeRollover.set(timecode);
		
		int timeScale = rtpTrack.getTimescale();
		
		setVideoCodecId(rtpTrack, 10);

		long rtpTimecode = timecodeRollover.get();

		// Any change of timestamp, up or down, ends the held frame.
		if (packet != null && packet.getTimecode() != rtpTimecode)
		{
			if (!awaitingSync)
			{
				// Converted from the held frame's timecode, not from the arriving packet's.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
				// Out-of-band config from the track is used first; in-band extraction from the
				// frame is tried only when the track has none.
				if (codecConfig == null)
				{	
					// check out of band config
					if (codecConfig == null)
						codecConfig = rtpTrack.getConfigBytes();
					
					// check in band config
					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(packet);
					
					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(95, "") + configInfo.toString());
					}
				}
	
				// Written at the frame's timecode, ahead of the frame itself.
				if (codecConfig != null && configPending)
				{
					rtpTrack.setCodecConfig(codecConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(rtpTrack, 10, adjTimecode, codecConfig);
					configPending = false;
				}
	
	
				// formatPacket runs even without a config, but nothing is written then, so frames
				// before any config appears are lost.
				boolean foundKeyFrame = MPEG4Utils.formatPacket(packet, codecConfig);
				if (codecConfig != null)
				{
					if (foundKeyFrame)
						packet.write(rtpTrack,adjTimecode);
				}
			}

			// Cleared whether or not the frame was written.
			awaitingSync = false;
			packet = null;
		}

		if (packet == null)
			packet = createPacket(rtpTimecode);

		try
		{
			int pos = 0;
			// pos is the offset that skipRTPExtensions returns for the 12-byte RTP fixed header.
			// Everything after it is treated as frame data, with no payload header.
			pos += skipRTPExtensions(buffer, offset, length, 12);
			
			if (packet != null)
			{
				// Data is kept only when RTCP time sync is ready for this frame's timecode;
				// otherwise the RTCP-missing warning is checked.
				boolean syncValid = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
				if (!syncValid)
				{
					if (!syncValid)
						checkRTCPMissingWarning();
				}
				else
				{
					int dataSize = length - pos;
					if (dataSize > 0)
						packet.addFragment(new PacketFragment(buffer, offset + pos, dataSize));
				}
			}
		}
		catch (Exception e)
		{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(783, "")+e.toString());
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		// The provider is set before the handler is added as a listener, so it is already in place
		// when RTCP events arrive.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 unless a sync timecode exists and RTCP time sync is ready for it.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		return -1;
	}	
}
