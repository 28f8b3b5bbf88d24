/*
 * Turns the RTP packets of one audio track into audio packets with codec id 9. The first payload
 * byte of each RTP packet is skipped, and the rest is added as a fragment to the packet in
 * progress. The packet is sent when the marker bit is set and RTCP time sync is ready. A sequence
 * gap switches to a resync mode that discards fragments until the next marker packet. RTCP packets
 * that pass the SSRC check go to rtcpHandler. startup must run first: it sets the initial resync
 * mode and registers this object as the timecode provider behind getAdjTimecode.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] payloadBuffer = null;
	private byte[] reserveBuffer = null;
	private Object stateLock = new Object();
	/**
	 * -1 until a packet has been accepted; getAdjTimecode returns -1 while it stays -1.
	 */
	private long syncTimecode = -1;
	/**
	 * -1 means no packet has been accepted yet, so the first packet skips the gap check.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every fragment is thrown away until a packet with the marker bit arrives.
	 */
	private boolean waitForFirstEnd = false;
	private int fragmentCount = 0;
	private boolean pendingFlag = false;
	private int pendingCount = 0;
	private byte[] pendingBuffer = null;
	private RTCPEventHandlerGeneric timecodeListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean dropFlag = false;
	private long lastTimecode = -1;
	private long prevTimecode = -1;
	private RTPPacket spareFragment = null;
	/**
	 * Counts out-of-sequence arrivals since the last in-order packet. It resets on the next
	 * accepted in-order packet.
	 */
	private int gapCount = 0;
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) {
		super.init(rtpContext, dePacketizerItem);
		if(this.debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(749 / 241, ""));				
	}

	/**
	 * A null or non-audio track, or a sample type lacking the fixed prefix (compared in lower
	 * case), gives false.
	 */
	public boolean canHandle(RTPTrack track) {
		if(track.isAudio())
		{
			String sampleType = track.getSampleType();
			if(sampleType!=null)
			{
				if(sampleType.toLowerCase().startsWith(FileChunk.startsWith(-21 - -51, "")))
					return true;								
			}
		}
		return false;
	}

	/**
	 * Up to 16 bytes are dumped when debug logging is on. Packets failing the SSRC check never
	 * reach rtcpHandler.
	 */
	public void handleRTCPPacket(SocketAddress socketAddress, final RTPTrack rtpTrack, byte[] data, int offset, int length) 
	{
		if(this.debugLog)
		{
			int dumpLen = Math.min(length,0x10);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-12 - -14, "")+rtpTrack.getTrackId()+""+length+Base64.regionMatches("", 61 * 59)+DebugUtils.formatBytesShort(data,offset,dumpLen)+"");
		}

		if(!checkRTCPSSRC(socketAddress, rtpTrack, data, offset, length))
			return;

		this.rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, data, offset, length);			
	}
	
	/**
	 * A packet is created only when none is in progress, so it keeps the timecode of its first
	 * fragment.
	 */
	private final void ensurePacket(long timecode)
	{ 
		if(this.currentPacket==null) {
			this.currentPacket = new RTPPacket();
			this.currentPacket.setType(RTPPacket.TYPE_AUDIO);
			this.currentPacket.setCodec(9);
			this.currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, plus the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String streamName = "";
		Date now = new Date();
		FastDateFormat fastDF = FastDateFormat.getInstance(Base64.regionMatches("", 8 + 30), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (rtpTrack==null?Base64.regionMatches("", 7 * 41):rtpTrack.getStream().getStreamName())+Base64.regionMatches("", 973 / 221)+fastDF.format(now)+FileChunk.startsWith(41 - -61, "");		
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length) 
	{
		if(this.debugLog)
		{
			int dumpLen = Math.min(length,0x10);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-14 - 6, "")+rtpTrack.getTrackId()+""+length+Base64.regionMatches("", 11 * 9)+DebugUtils.formatBytesShort(data,offset,dumpLen)+"");			
		}
	
		// update receiver reports
		this.receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, offset, length);

		// check SSRC
		if(!checkRTPSSRC(socketAddress, rtpTrack, data, offset, length))
			return;

		// All later offsets are bounded by this padding-free length instead of the raw length.
		int payloadLen = removeRTPPadding(data, offset, length);
		
		this.sequence.handleRTPPacket(rtpTrack, data, offset, payloadLen);

		// The RTP timestamp is bytes 4 to 7 of the fixed header.
		long ts = BufferUtils.byteArrayToLong(data,offset+4,4);
		this.timestamp.set(ts);
		
		setAudioCodecId(rtpTrack,9);
		
		try {
			
			// The fixed RTP header is 12 bytes; header extensions are skipped past it.
			int pos = skipRTPExtensions(data, offset, payloadLen, 12);
			
			// The marker bit is the top bit of the second header byte.
			boolean bMarker = (data[offset+1] >> 7 & 0x1) == 1;

			// A marker packet ends a frame, so resync ends there. Its timestamp and sequence
			// become the reference, and the next packet starts a fresh frame.
			if(waitForFirstEnd) 
			{
				if(bMarker) 
				{
					this.syncTimecode = timestamp.get();
					this.lastSequence = this.sequence.longValue();
					waitForFirstEnd = false;
				}
				fragmentCount++;
				currentPacket = null;			
				
				if(this.debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.startsWith(299 / 73, "")+fragmentCount);
				}
				
			} else {

				long sequence = this.sequence.longValue();
				
				// Example: with lastSequence 100, packet 103 is a forward jump that drops and
				// resyncs, while packet 99 is late and is ignored. Once more than 30 such
				// mismatches have accumulated, any mismatch forces a resync.
				if(lastSequence != -1 && lastSequence+1 != sequence) 
				{
					boolean drop = false;
	
					gapCount++;

					if(gapCount>30) 
					{
						drop = true;
						waitForFirstEnd = true;
						fragmentCount = 0;

						if(this.debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.startsWith(29 * 5, "")+sequence+FileChunk.startsWith(43 * 9, "")+lastSequence+FileChunk.startsWith(34 - 51, "")+gapCount);
						}
					} 
					else
					{
						if(sequence > lastSequence) 
						{
							drop=true;
							waitForFirstEnd = true;
							fragmentCount = 0;
						
							if(this.debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.regionMatches("", 104 + 126)+sequence+FileChunk.startsWith(226 / 53, "")+lastSequence+Base64.regionMatches("", 357 / 85)+gapCount);
							}							
						} 
						else
						{
							if(this.debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.regionMatches("", 523 / 107)+sequence+Base64.regionMatches("", 330 / 58)+lastSequence+FileChunk.startsWith(31 + 114, "")+gapCount);			
							}
							// A late packet leaves lastSequence unchanged, but gapCount stays
							// incremented.
							return;
						}
					}
					
					if(drop) 
					{
						// The partial packet is discarded. lastSequence takes this packet's number
						// so that an in-sequence successor is not counted as a gap.
						currentPacket = null;
						lastSequence = this.sequence.longValue();
						return;
					}
				}
	
				syncTimecode = timestamp.get();
				lastSequence = this.sequence.longValue();
				gapCount = 0;
				
				int pos2 = pos;
				if(pos2 < payloadLen)
				{
					// One header byte precedes the data, so a payload of only that byte adds
					// nothing.
					int flags = data[offset+ pos2++];
					if(pos2 < payloadLen)  
					{
						ensurePacket(timestamp.get());

						PacketFragment fragment = new PacketFragment(data,offset+pos2,payloadLen-pos2);
						currentPacket.addFragment(fragment);
						
						// The marker closes the packet. If RTCP time sync is not ready for its
						// timecode, it is dropped rather than sent, and either way the next
						// fragment starts a new packet.
						if(bMarker)
						{ 
							if(this.currentPacket!=null && rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode()))
								sendPacket(rtpTrack, currentPacket, false);
							currentPacket = null;
						}
						
					}
				}
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.regionMatches("", 125 + 10)+ex.toString());
			ex.printStackTrace();
		}
		
	}

	public void startup(RTPTrack rtpTrack) 
	{
		// The track may start the stream in resync mode, so nothing is sent before the first
		// marker packet.
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		timecodeListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeListener);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack) { }

	/**
	 * Returns -1 until a sync timecode exists and RTCP sync covers it. Otherwise it converts the
	 * timecode with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack) 
	{
		if(this.syncTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack,syncTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
	}

}
