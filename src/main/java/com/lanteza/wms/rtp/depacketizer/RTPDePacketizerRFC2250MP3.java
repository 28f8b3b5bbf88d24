/*
 * Reassembles MPEG audio frames from RTP packets whose payload starts with two zero bytes and a
 * 16-bit fragment offset, then writes each complete frame to the track with an RTCP-adjusted
 * timecode. Every RTP packet first goes through the receiver-report handler, the SSRC check,
 * padding removal and the sequence tracker. A zero fragment offset starts a frame, and the frame's
 * size comes from decoding its 4-byte header with jlayer. Later fragments are added to the one
 * shared packet only while sequence numbers stay consecutive, and the frame is written once its
 * bytes reach that size.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * RTP timecode that getAdjTimecode converts; -1 means there is none, and that method then
	 * returns -1.
	 */
	private long syncTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);

	/**
	 * Frame being reassembled. createPacket fills it lazily, and it is cleared when a frame is
	 * written, dropped, or replaced by a new frame start.
	 */
	private RTPPacket packet = null;

	/**
	 * Extended sequence number of the last packet handled without an exception. A continuation
	 * fragment is accepted only if its number is exactly one higher.
	 */
	private long lastSequenceNumber = -1;

	/**
	 * True until a frame start is seen, and set again after a sequence gap, so continuation
	 * fragments are ignored until the next zero fragment offset.
	 */
	private boolean awaitingSync = true;
	/**
	 * Total frame bytes including the 4-byte header, or -1 when no frame size is known; for
	 * example, a decoded size of 413 gives 417.
	 */
	private int expectedFrameSize = -1;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 3));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.regionMatches("", -33)))
			{
				if (rtpTrack.getRTPMapType() == RTPTrack.RTPMAPTYPE_MP3)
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(175,"")+rtpTrack.getTrackId()+""+length+Base64.regionMatches("", 1431)+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);
	}

	/**
	 * Returns the pending packet and creates it only when none exists, so the timecode of the
	 * first fragment sticks for the whole frame. Codec id 2 matches the id given to
	 * setAudioCodecId.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(RTPPacket.TYPE_AUDIO);
			packet.setCodec(2);
			packet.setFrameType(15);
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
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 5)+rtpTrack.getTrackId()+""+length+Base64.regionMatches("", 146)+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}

		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		// Padding is stripped before anything reads length, so fragment sizes count payload bytes
		// only.
		length = removeRTPPadding(buffer, offset, length);

		this.sequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timecodeRollover.set(timecode);
		
		int timeScale = rtpTrack.getTimescale();

		setAudioCodecId(rtpTrack, 2);

		try
		{
			int pos = 0;

			// pos starts at the offset that skipRTPExtensions returns for the 12-byte RTP fixed
			// header; the 4-byte payload header follows it.
			pos += skipRTPExtensions(buffer, offset, length, 12);

			pos += 2;	// skip MBZ

			int fragmentOffset = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
			pos += 2;

			RTPPacket currentPacket = null;

			// A continuation fragment is appended only after a frame start with no gap in between.
			// A gap drops the rest of this frame.
			if (fragmentOffset > 0)
			{
				if (awaitingSync)
				{
					// awaiting sync
				}
				else if (sequence.longValue() != lastSequenceNumber + 1)
				{
					awaitingSync = true; // skipped packets
				}
				else
				{
					currentPacket = createPacket(timecodeRollover.get());
					currentPacket.addFragment(new PacketFragment(buffer, offset + pos, length - pos));
				}
			}
			else
			{
				// A frame start discards any unfinished frame and resets the state before the
				// header is parsed.
				awaitingSync = false;
				expectedFrameSize = -1;
				this.packet = null;
				
				// parse the header using jlayer
				byte[] header = new byte[4];
				// If the buffer holds fewer than 4 bytes here, arraycopy throws, the catch logs
				// the error, and lastSequenceNumber is not updated.
				System.arraycopy(buffer, offset + pos, header, 0, header.length);

				MP3HeaderData hdr = new MP3HeaderData();
				
				int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, header, hdr);
				// syncHeader returns 0 when no sync word is found. No packet is started then, and
				// expectedFrameSize stays -1, so nothing from this frame is written.
				if (syncHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncHeader, 0, hdr);
					expectedFrameSize = MP3BufferedDecoder.calculateFrameSize(hdr)+4; // include the header size
					currentPacket = createPacket(timecodeRollover.get());
					currentPacket.addFragment(new PacketFragment(buffer, offset + pos, length - pos));
				}
			}

			// Without time sync the partial frame is dropped and the RTCP-missing warning is
			// checked.
			if (currentPacket != null && expectedFrameSize != -1)
			{
				boolean syncValid = rtcpHandler.isTimeSyncReady(rtpTrack, this.packet.getTimecode());
				if (!syncValid)
				{
					this.packet = null;
					expectedFrameSize = -1;

					if (!syncValid)
						checkRTCPMissingWarning();
				}
				else
				{
					// Example: with expectedFrameSize 1444, a first fragment of 1000 bytes waits,
					// and a following 444-byte fragment brings the size to 1444, so the frame is
					// written.
					if (currentPacket.getSize() >= expectedFrameSize)
					{
						long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timeScale);
						if (debugLog)
							currentPacket.setDebugLog(true);
						currentPacket.write(rtpTrack, adjTimecode);
						
						this.packet = null;
						expectedFrameSize = -1;
					}
				}
			}
			
			// Reached only on success, so the next packet's gap check compares against this
			// packet.
			lastSequenceNumber = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(24,"")+e.toString());
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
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
