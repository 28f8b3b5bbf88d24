/*
 * Rebuilds MPEG video pictures from RTP packets that carry the RFC 2250 video-specific header and
 * writes them, with codec configuration, to the track. The payload of every packet sharing one RTP
 * timestamp goes into a single shared packet. The first packet with a different timestamp flushes
 * that picture, so a picture is written only once the next one begins. The very first flush only
 * ends the wait for sync and drops its picture. Codec config is taken from the stream once and
 * written ahead of the first picture flushed after it is found.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Picture for the current RTP timestamp; it is set to null at each flush and recreated by
	 * createPacket.
	 */
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timecodeRollover = new RolloverLong(32);

	/**
	 * True until the first timestamp change, so the first collected picture, which may have begun
	 * mid-stream, is discarded instead of written.
	 */
	private boolean awaitingSync = true;
	/**
	 * Config found in the stream; once set, it is reused for every later picture.
	 */
	private byte[] codecConfig = null;
	/**
	 * Ensures the config is written to the track only once, at the first flush after it is found.
	 */
	private boolean configPending = true;

	private String dumpPath = FileChunk.startsWith(52,"");
	/**
	 * When true, init deletes the file at dumpPath and the payload of each written picture is
	 * appended to it.
	 */
	private boolean dumpEnabled = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(1403,""));

		if (dumpEnabled)
		{
			try
			{
				File destFile = new File(dumpPath);
				if (destFile.exists())
					destFile.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(Base64.regionMatches("", 1475)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 483)+rtpTrack.getTrackId()+""+length+Base64.regionMatches("", 1305)+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);
	}

	/**
	 * Creates the picture lazily with the first packet's timecode. It starts as an inter frame,
	 * and each packet's payload header may change that type. Codec id 11 matches the id given to
	 * setVideoCodecId.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(RTPPacket.TYPE_VIDEO);
			packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 3)+rtpTrack.getTrackId()+""+length+Base64.regionMatches("", 116)+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}
		
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);

		this.sequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timecodeRollover.set(timecode);
		
		int timeScale = rtpTrack.getTimescale();
		
		setVideoCodecId(rtpTrack, 11);

		long rtpTimecode = timecodeRollover.get();

		// A new timestamp means the held picture is complete. Any change of value, not only an
		// increase, triggers the flush.
		if (packet != null && packet.getTimecode() != rtpTimecode)
		{
			if (!awaitingSync)
			{
				// The timecode is taken from the picture being flushed, not from the packet that
				// just arrived.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
				if (codecConfig == null)
				{
					codecConfig = MPEG2Utils.extractCodecBytes(packet);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 117) + configInfo.toString());
					}
				}
	
				// The config is written at the same timecode and before the picture it was found
				// in.
				if (codecConfig != null && configPending)
				{
					rtpTrack.setCodecConfig(codecConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(rtpTrack, 11, adjTimecode, codecConfig);
					configPending = false;
				}
	
	
				// formatPacket runs even without a config. The picture is written only if a config
				// exists and formatPacket returns true; otherwise it is dropped.
				boolean foundKeyFrame = MPEG2Utils.formatPacket(packet, codecConfig);
				if (codecConfig != null)
				{
					if (foundKeyFrame)
					{
						packet.write(rtpTrack,adjTimecode);
						
						if (dumpEnabled)
						{
							try
							{
								File destFile = new File(dumpPath);
								RandomAccessFile outFile = new RandomAccessFile(destFile, FileChunk.startsWith(35,""));
								// Seeking to the current length makes each write append instead of
								// overwrite.
								outFile.seek(outFile.length());
								
								for (IPacketFragment fragment : packet.getFragments())
									outFile.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
								
								outFile.close();
								
							}
							catch (Exception e)
							{								
							}
						}
					}
				}
			}

			// Runs whether or not the picture was written, which frees the field for the packet
			// that just arrived.
			awaitingSync = false;
			packet = null;
		}

		if (packet == null)
			packet = createPacket(rtpTimecode);

		try
		{
			// pos starts at the offset that skipRTPExtensions returns for the 12-byte RTP fixed
			// header; the 4-byte video-specific header follows it.
			int pos = 0;
			pos += skipRTPExtensions(buffer, offset, length, 12);

			int mpeg2PSHeader0 = buffer[offset + pos] & 0xFF;
			pos += 2;	// skip the temporal reference
			
			// Bit 2 of the first header byte is the T flag, which marks a 4-byte MPEG-2 extension
			// header after the video-specific header.
			boolean isval = ((mpeg2PSHeader0 >> 2) & 0x01) == 1;
			
			//RTP MPEG2 Video header
			
			if (pos >= length)
				return;
			
			int mpeg2PSHeader1 = buffer[offset + pos] & 0xFF;
			pos += 1;

			boolean activeN = ((mpeg2PSHeader1 >> 7) & 0x01) == 1;
			boolean newPictureHeader = ((mpeg2PSHeader1 >> 6) & 0x01) == 1;
			boolean sequenceHeader = ((mpeg2PSHeader1 >> 5) & 0x01) == 1;
			boolean beginOfSlice = ((mpeg2PSHeader1 >> 4) & 0x01) == 1;
			boolean endOfSlice = ((mpeg2PSHeader1 >> 3) & 0x01) == 1;
			// The low 3 bits hold the MPEG picture type, where 1 is I, 3 is B and 4 is D. These
			// map below to key, disposable and inter frames.
			int mpegFrameType = mpeg2PSHeader1 & 0x07;
			
			if (pos >= length)
				return;
			
			int mpeg2PSHeader2 = buffer[offset + pos] & 0xFF;
			pos += 1;

			boolean fbv = ((mpeg2PSHeader2 >> 7) & 0x01) == 1;
			int bfc = (mpeg2PSHeader2 >> 4) & 0x07;
			boolean ffv = ((mpeg2PSHeader2 >> 3) & 0x01) == 1;
			int ffc = mpeg2PSHeader2 & 0x07;

			// Each pos >= length check returns before reading past the payload. The picture then
			// gets no data from this packet but stays pending.
			if (pos >= length)
				return;
			
			if (isval)
			{
				// Shifting the signed byte and masking with 1 still isolates bit 6, for negative
				// values as well.
				boolean ehfs = (buffer[offset + pos + 0] >> 6 & 1) == 1;
				boolean ehfe = (buffer[offset + pos + 3] >> 6 & 1) == 1;
				pos += 4;
				if (pos >= length)
					return;

				if (ehfe)
				{
					pos += 4;
					if (pos >= length)
						return;
				}
				// The length byte counts 4-byte words measured from the length byte itself; for
				// example, a value of 3 moves pos 12 bytes.
				if (ehfs)
				{
					int extHeaderLen = buffer[offset + pos + 0] & 0xFF;
					extHeaderLen = extHeaderLen << 2;
					pos += extHeaderLen;
					if (pos >= length)
						return;
				}
			}

			if (packet != null)
			{
				// The frame type is set from every packet, so the last packet of the picture
				// decides it.
				if (mpegFrameType == 1)
					packet.setFrameType(RTPPacket.FRAMETYPE_KEY);
				else if (mpegFrameType == 3 || mpegFrameType == 4)
					packet.setFrameType(RTPPacket.FRAMETYPE_DISPOSABLE);
				else
					packet.setFrameType(RTPPacket.FRAMETYPE_INTER);

				// Without RTCP time sync no bytes are collected, but the picture still exists and
				// is flushed at the next timestamp change.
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
					{
						packet.addFragment(new PacketFragment(buffer, offset + pos, dataSize));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(31,"")+e.toString());
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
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
