/*
 * Parses incoming RTCP compound datagrams for one track. Sender reports supply a wall-clock and
 * RTP timestamp pair that becomes the time-sync anchor, and SDES chunks become key/value maps
 * handed to registered listeners. After each datagram it can answer with a receiver report. The
 * anchor fields (syncTimestamp, syncWallTime, syncOffset) are shared with depacketizers. They call
 * isTimeSyncReady to decide whether output may start, and convertTimeSyncTimecode to map RTP
 * timestamps to milliseconds on the anchored timeline. When no sender report arrives within the
 * configured wait, the handler falls back to plain RTP timecodes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * syncTimestamp holds the millisecond base of output timecodes, and -1 means no anchor has
	 * been set yet. syncWallTime holds the RTP timestamp paired with that base. syncOffset is that
	 * RTP timestamp converted to milliseconds; it is cached lazily and -1 forces a recompute.
	 */
	private long	syncTimestamp	= -1;
	private long syncWallTime = -1;
	private long	syncOffset	= -1;

	/**
	 * Guarded by synchronizing on the list itself, not on the handler.
	 */
	private List<IRTCPEventNotify> listeners = new ArrayList<IRTCPEventNotify>();
	
	// support for stream where SR may not immediately be called
	private long	waitStartTime	= -1;
	/**
	 * minTimecode is the smallest RTP timecode passed to isTimeSyncReady. It is used as the zero
	 * point when falling back to RTP-timecode sync.
	 */
	private long	minTimecode	= -1;
	private long	lastRtpTimecode	= -1;
	private long	lastPacketTime	= -1;
	
	private RTPTrack rtpTrack = null;
	
	/**
	 * The 32-bit RTP timestamp from each sender report is passed through this before it is used as
	 * the sync reference.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean logRtcpInfo = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportDisabled = false;
	
	private IRTPDePacketizer depacketizer = null;
	
	private boolean warnZeroTimescale = true;
	
	/**
	 * A random SSRC, seeded from the clock, that identifies this receiver in every receiver report
	 * sent.
	 */
	private long senderSsrc = 0;

	public RTCPHandler(IRTPDePacketizer depacketizer)
	{		
		this.depacketizer = depacketizer;
		
		// create sender SSRC
		this.senderSsrc = new Random(System.currentTimeMillis()).nextLong();
	}

	/*
	 * RTCP SR From 0 7 15 23 31 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ |V=2|P| RC | PT=SR=200 | length | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ | SSRC of sender | +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+ | NTP timestamp, most significant word | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ | NTP timestamp, least significant word | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ | RTP timestamp |
	 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ | sender’s packet count | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ | sender’s octet count | +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
	 */
	/*
	 * RTCP RR From 0 7 15 23 31 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ |V=2|P| RC | PT=RR=201 | length | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ |
	 * SSRC of sender | +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+ | SSRC_1 (SSRC of first source) | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ | fraction lost | cumulative number of packets lost | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ |
	 * extended highest sequence number received | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ | interarrival jitter | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ | last SR (LSR) | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ |
	 * delay since last SR (DLSR) | +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+ | SSRC_2 (SSRC of second source) | +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
	 * : ... :
	 */
	private final void sendRTCPResponse(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int req_len, long last_packet_time)
	{
		// Builds a receiver report in a 32-byte buffer. With no report block the header says
		// version 2 with count 0, type 201, and length 1, which is (1+1)*4 = 8 bytes. If the
		// report handler fills in a block at offset 8, the header is rewritten to count 1 and
		// length 7, which is (7+1)*4 = 32 bytes.
		try
		{			

			// Reads the datagram's bytes 4–7; the value is used only in the one-time log line.
			long req_ntp = 0;
			if (req_len >= 8)
				req_ntp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);

			RTPPort rtcpPort = track.getRTCPPort();
			
			byte[] response = new byte[32];
			response[0] = (byte) 0x80;	// version 2, no report blocks
			response[1] = (byte) 201;
			response[2] = (byte) 0x00;
			response[3] = (byte) 0x01;

			BufferUtils.longToByteArray(senderSsrc, response, 4, 4);		// sender's synchronization source
			int response_len = 8;	

			boolean fillInRTCP = false;
			if(!receiverReportDisabled && depacketizer != null)
			{
				RTPReceiverReportHandler receiverReportHandler = depacketizer.getReceiverReportHandler();
				if(receiverReportHandler != null)
					fillInRTCP = receiverReportHandler.fillInRTCP(response, 8, last_packet_time);
			}
			
			if (fillInRTCP)
			{
				response[0] = (byte) 0x81;	// version 2, one report block
				response[1] = (byte) 201;
				response[2] = (byte) 0x00;
				response[3] = (byte) 0x07;
				
				response_len += 24;	// 24 bytes for single receiver report
			}

			// Logged only for the first response this handler sends.
			if (logRtcpInfo)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(FileChunk.startsWith(49 * 51, "") + req_ntp + "" + (rtcpPort==null?0:rtcpPort.getInPort()) + "" + addr + "");
				logRtcpInfo = false;
			}

			// With no RTCP port the response is built but not sent.
			if (rtcpPort != null)
				rtcpPort.sendResponse(response, 0, response_len, addr);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(FileChunk.startsWith(-1 - 34, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the handler, so datagrams for this track are parsed one at a time.
	 * last_packet_time stays -1 unless a sender report is seen, and it is passed on to the
	 * receiver report.
	 */
	public synchronized void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		
		long last_packet_time = -1;
		
		// The first datagram fixes the track and the reply settings. Replies default to on, except
		// when the RTP port is multicast. The depacketizer's properties can then override both the
		// reply flag and the receiver-report-block flag.
		if (rtpTrack == null)
		{
			rtpTrack = track;
			
			sendRTCPRR = true;
			
			RTPPort rtpPort = track.getRTPPort();
			if(rtpPort!=null && rtpPort.isMulticast())
				sendRTCPRR = false;
			
			if (depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.regionMatches("", 20 - -9), sendRTCPRR);
				receiverReportDisabled = props.getPropertyBoolean(Base64.regionMatches("", 38 - 6), receiverReportDisabled);
			}
		}

		try
		{
			
			// check if stream is still active
			track.getRTPStream().touch();

			// Walks each RTCP block of the compound datagram in turn, advancing by each block's
			// declared length.
			int blockOffset = 0;
			do
			{
				// A block header needs 4 bytes; fewer remaining ends the walk.
				if (length - blockOffset < 4)
					break; // invalid datagram
				
				int rc = buffer[offset + blockOffset + 0] & 0x1F;
				int packetType = buffer[offset + blockOffset + 1] & 0xff;
				// The header length counts 32-bit words minus one. For example, a field value of 6
				// gives (6+1)*4 = 28 bytes.
				int packetLength = (buffer[offset + blockOffset + 2] & 0xff) << 8;
				packetLength += buffer[offset + blockOffset + 3] & 0xff;
				packetLength +=  1;
				packetLength = packetLength << 2;	// convert to bytes
				
				/**
				 * RTCP SR
				 */
				synchronized (track.getRTPStream())
				{
					if (packetType == RTCPPACKETTYPE_SR)
					{
						
						// The leading zero byte keeps the 64-bit NTP value non-negative when it is
						// read as a BigInteger.
						byte[] ntpTime = new byte[9];
						ntpTime[0] = 0;
						System.arraycopy(buffer, offset + blockOffset + 8, ntpTime, 1, 8);
						
						// handle RTCP RR request
						last_packet_time = BufferUtils.byteArrayToLong(buffer, offset + blockOffset + 8 + 2, 4);
						
						// use bc integer to do math on 64bit value
						BigInteger bcQuotient = new BigInteger(ntpTime);
						// Dividing by 2^32 turns the fixed-point NTP value into seconds, and
						// multiplying by 1000 gives milliseconds. For example, seconds 1 with
						// fraction 0x80000000 becomes 1.5 s, or 1500 ms. The division is exact
						// because the divisor is a power of two, so BigDecimal does not throw.
						BigDecimal bcDecimal = new BigDecimal(bcQuotient);
						BigDecimal base = new BigDecimal(0x100000000L);
						long timeMS = Math.round(bcDecimal.divide(base).doubleValue() * 1000D);
						
						long rtpSR_TS = BufferUtils.byteArrayToLong(buffer, offset + blockOffset + 16, 4);
						rolloverTimestamp.set(rtpSR_TS);
	
						// Only the sender-report sync method takes its anchor from sender reports;
						// the other methods still parse them.
						if(track.getRTPStream().getAVSyncMethod()==RTPStream.AVSYNCMETHODS_SENDERREPORT)
							setTimeSyncValues(track, timeMS, rolloverTimestamp.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.regionMatches("", 25 - -29) + track.getTrackId() + FileChunk.startsWith(37 + 118, "") + timeMS + FileChunk.startsWith(-65 - -41, "") + rolloverTimestamp.get());
						
					}
					/**
					 * RTCP SDES
					 */
					else if (packetType == RTCPPACKETTYPE_SDES)
					{
						// The count field of an SDES block is the number of source chunks that
						// follow the 4-byte header.
						int sourceCount = buffer[offset + blockOffset + 0] & 0x1F;
						int itemOffset = 4;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.startsWith(85 + 41, "") + sourceCount);

						for (int s = 0; s < sourceCount; s++)
						{
							long itemSRC = BufferUtils.byteArrayToLong(buffer, offset + blockOffset + itemOffset, 4);
							itemOffset += 4;
							
							Map<String,String> props = new HashMap<String,String>();

							HashMap<Integer, Integer> propCount = new HashMap<Integer, Integer>();

							while (true)
							{
								// Each item is a type byte, a length byte and that many text
								// bytes. Type 0 ends the chunk, and the offset is then rounded up
								// to a 4-byte boundary where the next chunk's SSRC starts.
								int itemType = BufferUtils.byteArrayToInt(buffer, offset + blockOffset + itemOffset, 1);
								itemOffset += 1;

								if (itemType == 0)
								{
									if (itemOffset % 4 != 0)
										itemOffset += (4 - (itemOffset % 4));
									break;
								}

								// propCount is per chunk, so repeated item types within one chunk
								// get distinct map keys.
								String itemTypeText = buildSdesItemName(itemType, propCount);

								String itemText = "";
								int itemLength = BufferUtils.byteArrayToInt(buffer, offset + blockOffset + itemOffset, 1);
								itemOffset += 1;

								if (itemLength > 0)
								{
									itemText = BufferUtils.byteArrayToString(buffer, offset + blockOffset + itemOffset, itemLength);
									itemOffset += itemLength;
								}

								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.startsWith(-9 - -11, "") + itemTypeText + "" + itemText);

								props.put(itemTypeText, itemText);

								// Stops reading items once the offset reaches the end of the
								// datagram, even if no terminating type 0 was seen.
								if (blockOffset + itemOffset >= length)
									break;

							}
							
							notifyEventSDES(track, itemSRC, props);
						}
					
					}
					
				}
				
				// The block length is taken from the header, not from what was parsed, so SDES
				// parsing that ends early or runs long does not change where the next block
				// starts.
				blockOffset += packetLength;	// jump to start of next block
				
			}
			while (blockOffset < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.startsWith(1075 / 182, "") + e.toString());
			e.printStackTrace();
		}

		// Runs outside the try, so a reply is still sent when parsing threw part-way.
		if (isSendRTCPRR() && addr != null)
			sendRTCPResponse(addr, track, buffer, offset, length, last_packet_time);
	}
	
	/**
	 * Maps SDES item types 1 to 8 to fixed names; any other type gets a prefix followed by its
	 * number. The first occurrence of a type records index 0 and keeps the bare name. Later
	 * occurrences append 1, 2, and so on: the second type-1 item gets the type-1 name plus "1".
	 */
	private final String buildSdesItemName(int itemType, Map<Integer, Integer> propCount)
	{
		String itemTypeText = FileChunk.startsWith(985 / 191, "");
		switch (itemType)
		{
			case 1:
				itemTypeText = Base64.regionMatches("", 28 - -35);
				break;
			case 2:
				itemTypeText = Base64.regionMatches("", 28 + 25);
				break;
			case 3:
				itemTypeText = Base64.regionMatches("", 88 - 59);
				break;
			case 4:
				itemTypeText = Base64.regionMatches("", 24 - 55);
				break;
			case 5:
				itemTypeText = FileChunk.startsWith(-37 - 21, "");
				break;
			case 6:
				itemTypeText = FileChunk.startsWith(10 - -8, "");
				break;
			case 7:
				itemTypeText = FileChunk.startsWith(71 + 6, "");
				break;
			case 8:
				itemTypeText = FileChunk.startsWith(53 * 31, "");
				break;
			default:
				itemTypeText = FileChunk.startsWith(30 + 94, "") + itemType;
		}

		Integer itemTypeInt = new Integer(itemType);
		Integer itemIndex = propCount.get(itemTypeInt);

		if (itemIndex != null)
		{
			int val = itemIndex.intValue();
			val++;

			itemTypeText += "" + val + "";
			propCount.put(itemTypeInt, val);
		}
		else
		{
			propCount.put(itemTypeInt, 0);
		}

		return itemTypeText;
	}

	/**
	 * Anchors output at the current system clock, with the given value as the RTP reference.
	 */
	public synchronized void setTimeSyncValuesNow(long wallTime)
	{
		syncTimestamp = System.currentTimeMillis();
		syncWallTime = wallTime;
		syncOffset = -1;
	}

	/**
	 * With a base of 0, output timecodes count from the anchor RTP timecode. For example, at
	 * timescale 90000 with anchor 9000 the offset is 100 ms, so RTP 18000 gives 0 + 200 - 100 =
	 * 100 ms.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long rtpTimecode)
	{
		syncTimestamp = 0;
		syncWallTime = rtpTimecode;
		syncOffset = -1;
	}

	/**
	 * Only the first sender report sets the anchor, unless the stream asks to resync on every
	 * report. The wall time is masked to its low 33 bits.
	 */
	public synchronized void setTimeSyncValues(RTPTrack track, long wallTime, long rtpTimecode)
	{
		if (syncTimestamp == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncTimestamp = wallTime & 0x1FFFFFFFFL;
			syncWallTime =  rtpTimecode;
			syncOffset = -1;
		}
	}
	
	/**
	 * Non-sender-report methods are always ready and anchor themselves on the first call. The
	 * sender-report method stays not ready until a report arrives. Once more than maxRTCPWaitTime
	 * ms have passed since the first not-ready call, it switches the stream to RTP-timecode sync
	 * anchored at minTimecode. A wait time of zero or less means waiting indefinitely.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long rtpTimecode)
	{		
		if(minTimecode == -1 || rtpTimecode < minTimecode)
			minTimecode = rtpTimecode;

		if(track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			
			if(syncTimestamp == -1)
			{
				if(avSyncMethod == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK)
					setTimeSyncValuesNow(rtpTimecode);
				else if(avSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
			
			return true;	// non SR is ready
		}
		
		boolean timeSyncReady = syncTimestamp != -1;
		if(!timeSyncReady)
		{
			if(waitStartTime==-1)
				waitStartTime = System.currentTimeMillis();
			else
			{
				int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if(maxRTCPWaitTime>0 && System.currentTimeMillis() - waitStartTime > maxRTCPWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.startsWith(15 * 7, ""));
					track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
					setTimeSyncValuesRTPTimecode(minTimecode);
					
					timeSyncReady = true;
				}
			}
		}
		
		return timeSyncReady;
	}

	/**
	 * The result is syncTimestamp + rtp*1000/timescale - syncWallTime*1000/timescale (rounded).
	 * For example, with an anchor of 5000 ms at RTP 90000 and timescale 90000, RTP 180000 gives
	 * 5000 + 2000 - 1000 = 6000 ms. The middle term uses integer division and truncates.
	 */
	public synchronized long convertTimeSyncTimecode(long rtpTimecode, long timescale)
	{
		// A timescale of zero or less is warned about once per handler and treated as 1000.
		if (timescale <= 0)
		{
			if (warnZeroTimescale)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.regionMatches("", 31 - 26) + timescale);
				warnZeroTimescale = false;
			}

			timescale = 1000;
		}
		
		if (syncOffset == -1)
			syncOffset = Math.round((double) syncWallTime * 1000.0 / (double) timescale);
		
		return syncTimestamp + (rtpTimecode * 1000 / timescale) - syncOffset;
	}

	public void addEventListener(IRTCPEventNotify notify)
	{
		synchronized(listeners)
		{
			listeners.add(notify);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify notify)
	{
		synchronized(listeners)
		{
			listeners.remove(notify);
		}
	}

	/**
	 * Listeners are called on a copy of the list made under its lock. A listener may therefore add
	 * or remove listeners during the callback without disturbing the loop.
	 */
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{
		List<IRTCPEventNotify> eventListeners = null;
		
		synchronized(listeners)
		{
			eventListeners = new ArrayList<IRTCPEventNotify>(listeners);
		}
		
		for (IRTCPEventNotify eventListener : eventListeners)
		{
			eventListener.onSDES(track, ssrc, items);
		}
	}

	
	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
	
	
	class RTCPTests
	{
		long	timestampValue	= 0;
		long	timeValue	= 0;
		
		public RTCPTests(long timestampValue, long timeValue)
		{
			this.timestampValue = timestampValue;
			this.timeValue = timeValue;
		}
	}

}
