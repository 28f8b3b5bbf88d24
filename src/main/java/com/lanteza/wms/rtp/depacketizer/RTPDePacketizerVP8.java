/*
 * Rebuilds VP8 video frames from RTP packets. Payload fragments collect in one open packet until a
 * packet with the RTP marker bit set arrives; the frame is then sent through the shared sendPacket
 * step. A sequence tracker spots discontinuities. A forward jump, or more than 30 discontinuities
 * in a row, switches to a waiting state in which everything is dropped until the next marker
 * packet. An older (reordered) packet is dropped alone. keyframeTimecode follows the newest
 * accepted packet and feeds getAdjTimecode once startup has registered this object with the RTCP
 * event handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] pendingBytes = null;
	private byte[] scratchBytes = null;
	private Object lock = new Object();


	/**
	 * Extended timestamp of the last accepted packet, or -1 before any; getAdjTimecode converts
	 * it.
	 */
	private long keyframeTimecode=-1;
	/**
	 * Extended sequence number of the last accepted packet; -1 disables gap detection for the next
	 * packet.
	 */
	private long lastSequence = -1;
	/**
	 * While true, all RTP payloads are discarded until a packet with the marker bit set arrives.
	 */
	private boolean waitForFirstEnd = false;
	private int waitingPacketCount = 0;
	private boolean pendingFlag = false;
	private int pendingCount = 0;
	private byte[] pendingBuffer = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	private boolean started = false;	
	
	private long firstTimecode = -1;
	private long lastSeqTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts discontinuities since the last packet accepted in order; once above 30, the decoder
	 * resynchronizes even on older packets.
	 */
	private int gapCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext,packetizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(59 * 59, "")); 
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.startsWith(-54 - -2, ""))){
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(396 / 65, "")+rtcpDstTrack.getTrackId()+""+length+Base64.regionMatches("", 260 / 49)+DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}
		
		if(!checkRTCPSSRC(socketAddress, rtcpDstTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtcpDstTrack, buffer, offset, length);
	}
	
	/**
	 * Opens a new inter frame with codec id 8 only if none is open, so the timecode stays that of
	 * the frame's first fragment.
	 */
	private final void startPacket(long timecode)
	{
		if(packet == null)
		{
			packet = new RTPPacket();
			packet.setType(RTPPacket.TYPE_VIDEO);				
			packet.setCodec(8);
			packet.setFrameType(RTPPacket.FRAMETYPE_INTER);				
			packet.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or a fixed text when the track is null, and the
	 * current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rpTrack)
	{
		String logContext = "";
    	Date date = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(1050 / 167, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        String timestamp = dateFormat.format(date);

        logContext = (rpTrack==null?FileChunk.startsWith(57 + 88, ""):rpTrack.getStream().getStreamName()) +FileChunk.startsWith(325 / 57, "") + timestamp + Base64.regionMatches("", -62 - 5);
    	
		return logContext;    	
	}


	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rpDstTrack, byte[] buffer, int offset, int length)
	{
		if(debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-56 - -59, "")+rpDstTrack.getTrackId()+""+length+FileChunk.startsWith(-7 - 18, "")+DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}

		receiverReportHandler.handleRTPPacket(socketAddress, rpDstTrack, buffer, offset, length);
		
		if(!checkRTPSSRC(socketAddress, rpDstTrack, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(rpDstTrack, buffer, offset, length);

		long ts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		rolloverTimestamp.set(ts);		
		
		setVideoCodecId(rpDstTrack, 8);

		try
		{
			int skip = 0;
			int currentOffset = skip + offset;
			
			skip = skipRTPExtensions(buffer, offset, length, 12);

			// This is the RTP marker bit, the high bit of header byte 1; here it marks the packet
			// that completes a frame.
			boolean isFirst = (((buffer[offset+1] >> 7) & 0x01)==1)?true:false;
			
			
			if(waitForFirstEnd)
			{
				// The marker packet ends the wait but is itself dropped; recording its sequence
				// number lets the next packet count as contiguous and start a fresh frame.
				if(isFirst)
				{
					keyframeTimecode=rolloverTimestamp.get();
					lastSequence = rtpSequence.longValue();
					
					waitForFirstEnd = false;		
				}
				
				waitingPacketCount++;

				// The partial frame is thrown away so that fragments from before the wait are
				// never combined with later ones.
				packet = null;
				if(debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rpDstTrack) + FileChunk.startsWith(715 / 143, "") + waitingPacketCount);
				
				return;
			}

			long seq = rtpSequence.longValue();
			
			// Example with lastSequence 100: seq 101 proceeds. Seq 103 enters waiting, records 103
			// and returns. Seq 99 is dropped and leaves 100 in place unless gapCount already
			// exceeds 30.
			if(lastSequence != -1)
			{
				if(lastSequence + 1 != seq)				
				{
					gapCount++;
					
					if(gapCount>30)
					{
						waitForFirstEnd = true;
						waitingPacketCount = 0;
						if(debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rpDstTrack) + FileChunk.startsWith(639 / 184, "") + seq + FileChunk.startsWith(75 + 81, "") + lastSequence + FileChunk.startsWith(680 / 197, "") + gapCount);
					}
					else
					{						
						if(seq>lastSequence)
						{
							waitForFirstEnd = true;
							waitingPacketCount = 0;
							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rpDstTrack) + Base64.regionMatches("", -35 - -50) + seq + Base64.regionMatches("", 126 - 86) + lastSequence + FileChunk.startsWith(82 + 92, "") + gapCount);
						}
						else
						{
							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rpDstTrack) + FileChunk.startsWith(537 / 85, "") + seq + FileChunk.startsWith(1161 / 202, "") + lastSequence + FileChunk.startsWith(48 - 41, "") + gapCount);							
							// An older packet is discarded without changing lastSequence, so the
							// stream carries on from where it was.
							return;
						}
					}

					if(waitForFirstEnd)
					{
						packet = null;
						lastSequence = rtpSequence.longValue();
						return;
					}
				}				
			}

			// Reached only for packets in sequence, so the gap counter restarts here.
			keyframeTimecode=rolloverTimestamp.get();
			lastSequence = rtpSequence.longValue();
			gapCount = 0;

			// first byte of the VP8 payload descriptor
			if(skip<length)
			{
				// The first payload byte is taken as the VP8 descriptor. Its low bit decides the
				// key flag, and the byte is left out of the fragment.
				byte descriptor = buffer[offset+skip];
				skip++;
				boolean isKey = ((descriptor & 0x01)==1);
				if(skip<length)
				{
					startPacket(rolloverTimestamp.get());
								
					PacketFragment fragment = new PacketFragment(buffer, currentOffset + skip, length - skip);
					packet.addFragment(fragment);	
					
					// The key flag comes from the descriptor of the marker packet, that is, the
					// frame's last fragment.
					if(isFirst==true)
					{
						if(packet!=null)
						{
							if(isKey)
								packet.setFrameType(RTPPacket.FRAMETYPE_KEY);
							sendPacket(rpDstTrack, packet, false);
						}
						// Cleared after sending so that the next packet opens a new frame through
						// startPacket.
						packet = null;
					}	
				}
			}
		}
		catch (Exception e)
		{
			// On an exception the open frame is kept, so the next packet's fragment is appended to
			// it.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.startsWith(14 + 91, "") + e.toString());						
			e.printStackTrace();
		}
	}


	public void startup(RTPTrack rpTrack)
	{
		// A track configured to wait starts in the dropping state until its first marker packet.
		waitForFirstEnd = rpTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rpTrack);		
	}

	public void shutdown(RTPTrack rpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rpTrack)
	{
		// Returns -1 until a packet has been accepted and time sync covers its timestamp.
		if (keyframeTimecode == -1 || !rtcpHandler.isTimeSyncReady(rpTrack, keyframeTimecode))
			return -1L;
		return rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, rpTrack.getTimescale());
	}
}
