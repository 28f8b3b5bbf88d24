/*
 * Reassembles screen video frames from RTP. Each payload begins with a 2-byte header whose first
 * byte carries frame-start (0x40) and frame-end (0x20) flags, a 2-bit frame type and a 2-bit codec
 * field. Data after the header is appended to currentPacket from a start-flagged packet onward,
 * and any sequence gap discards the partial frame until the next start. On the end-flagged packet,
 * the frame is written directly with an RTCP-converted timecode, or dropped when RTCP sync is not
 * ready. startup registers the RTCP listener that getAdjTimecode relies on.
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

/**
 * 
 * Reassembles screen video data packets from RTP packets and syncs the timestamps to outgoing data packets.
 * 
 */
public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean waitForStart = false;
	private RTPPacket currentPacket = null;
	/**
	 * -1 before the first packet, which is therefore treated like a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While true, nothing is collected. It is set by a sequence gap and cleared by a start-flagged
	 * packet.
	 */
	private boolean needsFrameStart = true;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(context, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 464 / 68));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Accepts a video track whose sample type begins with a fixed prefix, compared in
			// lower case.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.startsWith(63 * 17, "")))
			{
				return true;
			}
		}

		return false;
	}

	/** 
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#handleRTCPPacket(java.net.SocketAddress, com.lanteza.wms.rtp.model.RTPTrack, byte[], int, int)
	 */
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, final byte[] buffer, final int offset, final int length)
	{
		if (debugLog)
		{
			int maxLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -23 - 25) + rtpTrack.getTrackId() + "" + length + FileChunk.startsWith(241 / 37, "") + DebugUtils.formatBytesShort(buffer, offset, maxLen) + "");
		}

		// Check that this RTCP was actually sent for this RTP packets.
		if (!checkRTCPSSRC(address, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, buffer, offset, length);
	}

	private final void clearPacket()
	{
		currentPacket = null;
	}

	/**
	 * Creates the frame once: codec id 3 when the header's codec field is 0, otherwise 6, with the
	 * 2-bit frame type. The timecode comes from the first fragment.
	 */
	private final RTPPacket obtainPacket(long timecode, int prevByte, int prevByte2)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(RTPPacket.TYPE_VIDEO);
			currentPacket.setCodec(prevByte == 0 ? 3 : 6);
			currentPacket.setFrameType(prevByte2);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, final byte[] buffer, final int offset, final int length)
	{
		if (debugLog)
		{
			int maxLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(875 / 157, "") + rtpTrack.getTrackId() + "" + length + Base64.regionMatches("", 1005 / 193) + DebugUtils.formatBytesShort(buffer, offset, maxLen) + "");
		}

		receiverReportHandler.handleRTPPacket(address, rtpTrack, buffer, offset, length);

		// Check that this RTP was actually sent from the SrcIP and SrcPort
		if (!checkRTPSSRC(address, rtpTrack, buffer, offset, length))
			return;

		// strip the RTP padding
		int addLength = removeRTPPadding(buffer, offset, length);

		// track the RTP packet sequence
		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, addLength);

		// get the RTP Timecode so we can calculate the packet timecode for when we write it out later.
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);

		// track rollover of the timecode
		rtpTimestamp.set(rtpTimecode);

		int timeScale = rtpTrack.getTimescale();

		try
		{
			// remove the RTP Extensions if present.
			int payloadOffset = skipRTPExtensions(buffer, offset, addLength, 12);

			// read the payload header flags from the first byte
			int headerOffset = 0;
			// Example first byte 0x6A: start 1, end 1, frameType (0x6A >> 3) & 3 = 1, and
			// codecType (0x6A >> 1) & 3 = 1. The second header byte is skipped without being read.
			int frameStart = (buffer[offset + payloadOffset + headerOffset] & 0x40) == 0x40 ? 1 : 0;
			int frameEnd = (buffer[offset + payloadOffset + headerOffset] & 0x20) == 0x20 ? 1 : 0;
			int frameType = (buffer[offset + payloadOffset + headerOffset] >> 3) & 0x03;
			int codecType = (buffer[offset + payloadOffset + headerOffset] >> 1) & 0x03;
			headerOffset += 2;

			setVideoCodecId(rtpTrack, codecType == 0 ? 3 : 6);

			RTPPacket packet = null;
			// starting a new frame?
			if (lastSequence == -1 || lastSequence + 1 != rtpSequence.longValue())
			{
				// Any gap, or the first packet, discards the current frame until a start-flagged
				// packet arrives.
				needsFrameStart = true;
			}

			if (needsFrameStart && frameStart != 0)
			{
				// A start fragment drops any partial frame and begins collecting into a new one.
				needsFrameStart = false;
				clearPacket();
			}

			if (needsFrameStart)
			{
				clearPacket();
			}
			else
			{
				packet = obtainPacket(rtpTimestamp.get(), codecType, frameType);
				// Everything after the 2-byte header is frame data.
				packet.addFragment(new PacketFragment(buffer, offset + payloadOffset + headerOffset, addLength - (payloadOffset + headerOffset)));
			}

			if (packet != null && frameEnd != 0)
			{
				// A complete frame is published only if rtcpHandler can map its timestamp to
				// output time.
				boolean readyToPublish = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());

				if (!readyToPublish)
				{
					// The frame is dropped, and the missing-RTCP warning check runs.
					clearPacket();

					if (!readyToPublish)
						checkRTCPMissingWarning();
				}
				else
				{
					// Converts the timestamp using the track timescale, writes the frame, then
					// clears it so that the next start begins fresh.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timeScale);

					if (debugLog)
						packet.setDebugLog(true);

					packet.write(rtpTrack, adjTimecode);

					clearPacket();
				}
			}

			// what was the last sequence we processed
			lastSequence = rtpSequence.longValue();
		}
		catch (Exception e)
		{
			// lastSequence is not updated on this path, so the next packet is seen as a gap and
			// waits for a frame start.
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(19 * 11, "") + e.toString());
		}
	}

	/**
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#startup(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public void startup(RTPTrack rtpTrack)
	{
		waitForStart = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	/**
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#shutdown(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider#getAdjTimecode(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 unless syncTimecode holds a timestamp that rtcpHandler reports as
		// synchronized.
		long adjTimeCode = -1;
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
		{
			int timescale = rtpTrack.getTimescale();
			adjTimeCode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, timescale);
		}
		return adjTimeCode;
	}

}
