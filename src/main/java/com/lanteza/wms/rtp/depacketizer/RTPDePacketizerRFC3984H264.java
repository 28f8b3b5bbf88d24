/*
 * Rebuilds H.264 access units from RTP payloads in the RFC 3984 single-NAL, STAP-A and FU-A forms,
 * and turns each RTP timestamp into one RTPPacket of 4-byte length-prefixed NAL units.
 * handleRTPPacket checks the SSRC, strips padding and extensions, and tracks sequence gaps for
 * loss. It then appends fragments to currentPacket. When the timestamp changes, the finished
 * packet goes to sendPacket. sendPacket holds one packet back so that a later packet with an
 * earlier timestamp can pull the held packet's timecode down and attach a time offset. startup
 * must run before RTCP arrives, because it registers this object as the timecode provider that
 * getAdjTimecode serves from syncTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * 
 * Reassembled H.264 data packets from RTP packets and syncs the timestamps to outgoing data packets.
 * 
 */
public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Gives the extended sequence value that the loss check compares against lastSequence.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame under assembly. It is null between frames and is created lazily by startPacket.
	 */
	private RTPPacket currentPacket = null;
	private byte[] frameBuffer = null;
	private byte[] frameBuffer2 = null;
	private Object lock = new Object();
	/**
	 * Last accepted RTP timestamp, used by getAdjTimecode. -1 means no packet has been accepted
	 * yet.
	 */
	private long syncTimecode = -1;
	/**
	 * -1 means there is no baseline yet, so the loss check is skipped for the next packet.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until the RTP timestamp changes.
	 */
	private boolean waitForStart = false;
	private int skippedCount = 0;
	private boolean pendingFlag = false;
	/**
	 * FU-A bookkeeping: the NAL byte count gathered so far. flushHeader writes it into
	 * headerBytes[0..3].
	 */
	private int expectedLength = 0;
	/**
	 * Five-byte array queued in currentPacket at an FU-A start: four length bytes filled later,
	 * then the rebuilt NAL header.
	 */
	private byte[] headerBytes = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Widens the 32-bit RTP timestamp so that comparisons across a wrap stay ordered.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * Latches true once the track reports codec config, and is never reset afterwards.
	 */
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last packet passed to the base class. sendPacket averages it with a newer,
	 * earlier timestamp.
	 */
	private long previousTimecode = -1;
	/**
	 * Starts at -1 so that the first timestamp seen does not count as a new frame.
	 */
	private long lastRtpTimestamp = -1;
	/**
	 * Packet held back by sendPacket until the next one arrives.
	 */
	private RTPPacket previousPacket = null;
	/**
	 * Count of consecutive sequence gaps. An in-order packet resets it, and more than 30 forces a
	 * resync.
	 */
	private int lossCount = 0;
	
	/**
	 * Limits the warnings for packet types that are not reassembled.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * When true, payloads are stored raw and sendPacket converts start codes to lengths instead of
	 * parsing NAL types here.
	 */
	private boolean convertStartCodes = false;
	
    /**
     * Limit on an assembled packet's size. 0 disables the check.
     */
    private long maxPacketSize = 0;

	/**
	 * @see com.lanteza.wms.rtp.depacketizer.RTPDePacketizerBase#init(com.lanteza.wms.rtp.model.RTPContext, com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem)
	 */
	@Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(context, dePacketizerItem);

		// Each property falls back to the field's current value, so a missing key keeps the
		// default.
		convertStartCodes = properties.getPropertyBoolean(FileChunk.startsWith(574 / 121, ""), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(Base64.regionMatches("", 19 * 49), maxPacketSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-31 - 8, ""));
	}

	/**
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#canHandle(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}

	/** 
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#handleRTCPPacket(java.net.SocketAddress, com.lanteza.wms.rtp.model.RTPTrack, byte[], int, int)
	 */
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, final byte[] buffer, final int offset, final int length)
	{
		if (debugLog)
		{
			int maxLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(22 + 86, "") + rtpTrack.getTrackId() + "" + length + Base64.regionMatches("", 715 / 214) + DebugUtils.formatBytesShort(buffer, offset, maxLen) + "");
		}

		// Check that this RTCP was actually sent for this RTP packets.
		if (!checkRTCPSSRC(address, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, buffer, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// After the first positive answer, the track is no longer queried.
		if (!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	/**
	 * Writes expectedLength big-endian into the first four bytes of the pending FU-A header array
	 * (e.g. 2397 gives 00 00 09 5D), then clears both fields so that a second call does nothing.
	 * It runs before each new NAL and before a packet is sent.
	 */
	private final void flushHeader()
	{
		if (headerBytes != null)
		{
			headerBytes[0] = (byte) ((expectedLength >> 24) & 0xFF);
			headerBytes[1] = (byte) ((expectedLength >> 16) & 0xFF);
			headerBytes[2] = (byte) ((expectedLength >> 8) & 0xFF);
			headerBytes[3] = (byte) ((expectedLength) & 0xFF);
		}
		headerBytes = null;
		expectedLength = 0;
	}

	/**
	 * Does nothing when a packet is already open, so the frame keeps the timecode of its first
	 * fragment. New packets are typed as H.264 video with the key frame type.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(RTPPacket.TYPE_VIDEO);
			currentPacket.setCodec(RTPPacket.CODEC_H264);
			currentPacket.setFrameType(RTPPacket.FRAMETYPE_KEY);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Stream name, or fixed text for a null track, followed by the current time in the default
	 * zone and locale. Used only to prefix debug messages.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String name = "";
		Date date = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.regionMatches("", -40 - -22), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null?FileChunk.startsWith(95 - 27, ""):track.getStream().getStreamName()) + FileChunk.startsWith(23 - 1, "") + dateFormat.format(date) + Base64.regionMatches("", 61 * 41);
	}
	
	public static String logContext(RTPTrack track)
	{
		String name = "";
		return (track == null?Base64.regionMatches("", 931 / 254):track.getStream().getStreamName());
	}

	/** 
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#handleRTPPacket(java.net.SocketAddress, com.lanteza.wms.rtp.model.RTPTrack, byte[], int, int)
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, final byte[] buffer, final int offset, final int length)
	{
		if (debugLog)
		{
			int maxLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 581 / 150) + rtpTrack.getTrackId() + "" + length + Base64.regionMatches("", 1374 / 233) + DebugUtils.formatBytesShort(buffer, offset, maxLen) + "");
		}

		// Receiver reports see every packet, including those rejected by the SSRC check below.
		receiverReportHandler.handleRTPPacket(address, rtpTrack, buffer, offset, length);

		// Check that this RTP was actually sent from the SrcIP and SrcPort
		if (!checkRTPSSRC(address, rtpTrack, buffer, offset, length))
			return;

		// strip the RTP padding
		int addLength = removeRTPPadding(buffer, offset, length);

		// track the RTP packet sequence
		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, addLength);

		// Bytes 4 to 7 of the fixed RTP header hold the unsigned 32-bit timestamp.
		long packetTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		
		rtpTimestamp.set(packetTimecode);

		setVideoCodecId(rtpTrack, FLVUtils.CODEC_VIDEO_H264);

		try
		{
			boolean marker = ((buffer[offset + 1] >> 7) & 0x01) == 1;
			boolean newFrame = false;

			// marker bit is NOT used a frame boundary indicator.

			// start a new packet if the timecode has changed
			if (rtpTimestamp.get() != lastRtpTimestamp)
			{
				// A timestamp change closes the previous access unit: its FU length is patched and
				// it goes to sendPacket before a new one can begin.
				if (currentPacket != null)
				{
					flushHeader();
					sendPacket(rtpTrack, currentPacket, false);
				}
				currentPacket = null;
				// The very first timestamp does not set newFrame, so a waitForStart that is set
				// from startup lasts until a second timestamp appears.
				if (lastRtpTimestamp >= 0)
					newFrame = true;
				lastRtpTimestamp = rtpTimestamp.get();
			}
			
			// An oversized frame is discarded. Later payload with the same timestamp opens a fresh
			// packet through startPacket.
			if (currentPacket != null && (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize))
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 17 * 39) + logContext(rtpTrack) + Base64.regionMatches("", -11 - 36) + currentPacket.getSize() + FileChunk.startsWith(25 * 59, "") + maxPacketSize);
				currentPacket = null;
			}

			// Size of the fixed RTP header without CSRC entries.
			int fixedPayloadOffset = 12;
			// remove the RTP Extensions if present.
			int payloadOffset = skipRTPExtensions(buffer, offset, addLength, fixedPayloadOffset);

			// wait for the start of a new frame (timecode change)
			if (waitForStart)
			{
				// All packets of the current timestamp are skipped.
				if (!newFrame)
				{
					skippedCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches("", 29 * 47) + skippedCount);
					return;
				}

				// setup the Timer base for the sync
				syncTimecode = rtpTimestamp.get();
				// Setting the baseline to one below the current sequence makes the loss check
				// below treat this packet as in order.
				lastSequence = rtpSequence.longValue() - 1;
				waitForStart = false;
			}

			// track our packet losses.
			long sequence = rtpSequence.longValue();

			// monitor packet loss
			if (lastSequence != -1 && lastSequence + 1 != sequence)
			{
				// On a gap, the first test is the streak limit: more than 30 gaps in a row forces
				// a resync. Otherwise a forward jump (last 100, now 103) forces a resync, while a
				// backward or duplicate one (now 99) is simply dropped and leaves lastSequence as
				// it was.
				boolean resync = false;
				lossCount++;
				if (lossCount > 30)
				{
					resync = true;
					waitForStart = true;
					skippedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.startsWith(361 / 115, "") + sequence + Base64.regionMatches("", 53 - 46) + lastSequence + Base64.regionMatches("", 1543 / 233) + lossCount);
				}
				else if (sequence > lastSequence)
				{
					resync = true;
					waitForStart = true;
					skippedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches("", 23 * 61) + sequence + FileChunk.startsWith(-36 - -19, "") + lastSequence + Base64.regionMatches("", -46 - 43) + lossCount);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches("", -55 - -51) + sequence + FileChunk.startsWith(-44 - 45, "") + lastSequence + Base64.regionMatches("", 52 - -26) + lossCount);
					return;
				}
				if (waitForStart)
				{
					// Abandons the partial frame. Packets up to the next timestamp change are
					// skipped by the waitForStart block.
					currentPacket = null;
					lastSequence = rtpSequence.longValue();
					return;
				}
			}
			// An in-order packet advances the sync base and the sequence baseline and ends the
			// loss streak.
			syncTimecode = rtpTimestamp.get();
			lastSequence = rtpSequence.longValue();
			lossCount = 0;

			if (payloadOffset < addLength) // is there data to read in the packet?
			{
				if (convertStartCodes)
				{
					// The whole payload is appended as is. The NAL framing is left to
					// h264StartCodesToLengths in sendPacket.
					startPacket(rtpTimestamp.get());

					PacketFragment fragment = new PacketFragment(buffer, offset + payloadOffset, addLength - payloadOffset);
					currentPacket.addFragment(fragment);
				}
				else
				{
					// The NAL unit type is the low five bits of the first payload byte.
					int pktType = buffer[offset + payloadOffset + 0] & 0x1f;
					if (pktType == 30) // the NAL header follows 12 more bytes
					{
						payloadOffset += 12;
						pktType = buffer[offset + payloadOffset + 0] & 0x1f;
					}

					// single NAL unit packet
					if (pktType >= 0 && pktType <= 23)
					{
						// A single NAL gets a 4-byte big-endian length prefix, e.g. 300 bytes
						// gives 00 00 01 2C. flushHeader first finalizes any FU-A NAL that is
						// still open.
						int len = addLength - payloadOffset;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(41 * 11, "") + rtpTimestamp.get() + FileChunk.startsWith(60 - 55, "") + len);

						if (len > 0)
						{
							startPacket(rtpTimestamp.get());

							flushHeader();
							byte[] lenbytes = new byte[4];
							lenbytes[0] = (byte) ((len >> 24) & 0xFF);
							lenbytes[1] = (byte) ((len >> 16) & 0xFF);
							lenbytes[2] = (byte) ((len >> 8) & 0xFF);
							lenbytes[3] = (byte) ((len) & 0xFF);

							PacketFragment fragment = new PacketFragment(lenbytes, 0, lenbytes.length);
							currentPacket.addFragment(fragment);

							fragment = new PacketFragment(buffer, offset + payloadOffset, addLength - payloadOffset);
							currentPacket.addFragment(fragment);
						}
					}
					else if (pktType == 24) // an aggregation packet... this packet sum will send multiple NALUs as a single RTP packet. Wireshark references this as STAP-A.
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 25 - -56) + rtpTimestamp.get());

						// Each aggregated NAL is preceded by a 2-byte size. ptr walks the buffer
						// and ptrsize counts the bytes consumed. With pSize 20 and sizes 5 and 11,
						// 2+5+2+11 reaches 20 exactly. The loop stops at a zero size or when fewer
						// than 2 bytes remain.
						int pSize = addLength - payloadOffset - 1; // remove the one header byte and see how many bytes we got left to read.
						for (int ptr = offset + payloadOffset + 1, ptrsize = 0; ptrsize < pSize;)
						{
							if (pSize - ptrsize < 2) // check if buffer has 2 bytes
								break;

							int len = BufferUtils.byteArrayToInt(buffer, ptr, 2);
							if (len == 0)
								break;

							ptr += 2;
							ptrsize += 2;
							// A size larger than what remains is not appended, but ptr still
							// advances by it, which ends the loop.
							if (len > 0 && len <= pSize - ptrsize)
							{
								pktType = (buffer[ptr] & 0x1f);
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-64 - 40, "") + rtpTimestamp.get() + Base64.regionMatches("", 33 - 24) + len);

								// Type 0 is excluded here, although the single-NAL path above
								// accepts it.
								if (pktType >= 1 && pktType <= 23 && pktType != 14) // NAL unit type 14 is not appended
								{
									startPacket(rtpTimestamp.get());

									flushHeader();
									byte[] lenbytes = new byte[4];
									lenbytes[0] = (byte) ((len >> 24) & 0xFF);
									lenbytes[1] = (byte) ((len >> 16) & 0xFF);
									lenbytes[2] = (byte) ((len >> 8) & 0xFF);
									lenbytes[3] = (byte) ((len) & 0xFF);

									PacketFragment fragment = new PacketFragment(lenbytes, 0, lenbytes.length);
									currentPacket.addFragment(fragment);
									
									fragment = new PacketFragment(buffer, ptr, len);
									currentPacket.addFragment(fragment);
								}
							}
							ptr += len;
							ptrsize += len;
						}
					}
					else if (pktType == 28) // Fragmentation unit
					{
						// we need at least two bytes.
						if (payloadOffset + 1 < addLength)
						{
							// The second byte is the FU header, and its top bit marks the first
							// fragment of the NAL.
							boolean startPacket = ((buffer[offset + payloadOffset + 1] >> 7) & 0x01) == 1;

							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 387 / 94) + rtpTimestamp.get() + FileChunk.startsWith(120 + 124, "") + startPacket);

							startPacket(rtpTimestamp.get());

							if (startPacket)
							{
								flushHeader();

								// Rebuilds the original NAL header from the F and NRI bits (top
								// three) of the FU indicator and the type bits (low five) of the
								// FU header.
								int nri = buffer[offset + payloadOffset + 0] & 0xff;
								int type = buffer[offset + payloadOffset + 1] & 0xff & 0x1f;
								byte b = (byte) ((nri & 0xe0) | type);
								headerBytes = new byte[5];
								// The count includes the rebuilt header byte but not the two FU
								// bytes. A start FU with 1400 payload bytes gives 1399, and a
								// following FU with 1000 bytes adds 998, for 2397.
								expectedLength = addLength - payloadOffset - 2 + 1;
								headerBytes[4] = (byte) ((b) & 0xFF);

								PacketFragment fragment = new PacketFragment(headerBytes, 0, headerBytes.length);
								currentPacket.addFragment(fragment);
							}
							else
							{
								// A continuation with no preceding start leaves headerBytes null,
								// so flushHeader discards this count.
								expectedLength += addLength - payloadOffset - 2;
							}
							
							// + 2 for the header.
							PacketFragment fragment = new PacketFragment(buffer, offset + payloadOffset + 2, addLength - payloadOffset - 2);
							// The fragment data follows the two FU bytes.
							currentPacket.addFragment(fragment);

						}
					}
					else if (pktType == 25)
					{
						// STAP-B, MTAP16, MTAP24 and FU-B (types 25, 26, 27 and 29) are not
						// reassembled, and their payload is dropped with a throttled warning.
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.regionMatches("", 112 + 100));
					}
					else if (pktType == 26)
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.regionMatches("", 950 / 194));
					}
					else if (pktType == 27)
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.startsWith(108 + 61, ""));
					}
					else if (pktType == 29)
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.regionMatches("", 69 - 64));
					}
				}
			}
		}
		catch (Exception e)
		{
			// A parse error drops only the current packet's data. The assembly state is left as it
			// was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.regionMatches("", 872 / 239) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#startup(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public void startup(RTPTrack rtpTrack)
	{
		// The RTCP listener is registered here, so getAdjTimecode is reachable only after startup.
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
		// Returns -1 until a packet has been accepted and rtcpHandler reports sync for that
		// timestamp. Otherwise it converts syncTimecode using the track timescale.
		long adjTimeCode = -1;
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
		{
			int timescale = rtpTrack.getTimescale();
			adjTimeCode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, timescale);
		}
		return adjTimeCode;
	}

	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket newPacket, boolean codecConfig)
	{
		// Start codes are converted on the new packet before it is held.
		if (convertStartCodes)
			newPacket.h264StartCodesToLengths();

		// The previous packet is emitted only now that its successor is known. Example: last sent
		// 3000, held 9000, new 6000. The held packet gets (3000+6000)/2 = 4500 and an offset of
		// converted(9000) minus converted(4500). Without an earlier send it takes 6000.
		RTPPacket checkPacket = null;
		if (previousPacket != null)
		{
			checkPacket = previousPacket;

			long packetTimecode = checkPacket.getTimecode();
			long newPacketTimecode = newPacket.getTimecode();
			if (newPacketTimecode < packetTimecode)
			{
				// move the previous packet's timecode back and carry the difference as a time offset
				long newTimecode = newPacketTimecode;
				long packetTimecodeOld = packetTimecode;
				if (previousTimecode != -1)
					newTimecode = (previousTimecode + newPacketTimecode) / 2;
				int timescale = rtpTrack.getTimescale();
				long displayTimecode = rtcpHandler.convertTimeSyncTimecode(newTimecode, timescale);
				long displayTimecodeOld = rtcpHandler.convertTimeSyncTimecode(packetTimecodeOld, timescale);
				// set the new time code on the older packet.
				checkPacket.setTimecode(newTimecode);
				checkPacket.setTimeoffset(displayTimecodeOld - displayTimecode);

			}
		}
		// The first call sends nothing. Each call then emits the packet held from the call before.
		previousPacket = newPacket;
		if (checkPacket != null)
		{
			previousTimecode = checkPacket.getTimecode();
			super.sendPacket(rtpTrack, checkPacket, codecConfig);
		}
	}

}
