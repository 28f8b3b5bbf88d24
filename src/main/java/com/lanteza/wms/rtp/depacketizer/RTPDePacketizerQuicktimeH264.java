/*
 * Reassembles H.264 video frames from RTP packets that carry a 4-byte payload header, and sends
 * each frame on when a packet with the marker bit arrives. Each packet first updates the receiver
 * report, passes an SSRC check, loses its padding, and advances the sequence tracker and the
 * extended timecode. Its payload header is then read. An optional payload description is collected
 * across consecutive packets until codec config is known, and parsePayloadDescription pulls the
 * config out of it. Optional aux data is skipped, and the remaining bytes become fragments of the
 * pending frame. Sequence gaps flush or drop the pending frame and can return the depacketizer to
 * waiting for a marker; startup registers this object as the RTCP timecode provider, and
 * getAdjTimecode uses the last frame start timecode.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * The value from longValue(), read after each packet's handleRTPPacket call, is compared
	 * against lastSequence and fragmentStartSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null when no frame is pending.
	 */
	private RTPPacket packet = null;
	/**
	 * Payload description bytes collected so far; fragmentStartSequence holds the sequence of the
	 * last packet appended, or -1 when no collection is in progress.
	 */
	private byte[] fragmentBuffer = null;
	private long fragmentStartSequence = -1;
	private Object lock = new Object();
	/**
	 * Timecode of the most recently accepted packet, or -1 before the first marker; getAdjTimecode
	 * converts it.
	 */
	private long frameStartTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until one carries the marker bit, so output starts on a
	 * frame boundary; startup overwrites it from the track.
	 */
	private boolean waitForFirstEnd = true;
	/**
	 * Counts packets dropped while waiting for a marker; reset to 0 whenever a gap forces a
	 * resync.
	 */
	private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Fed each packet's 32-bit RTP timestamp; get() supplies the timecode used for frames and
	 * sync.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	/**
	 * Latches to true once config is stored or the track reports it; it is never reset.
	 */
	private boolean codecConfigReceived = false;

	public RTPDePacketizerQuicktimeH264()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(1066 / 185, "")); 		
	}
	
    /**
     * Only video tracks whose lowercased sample type starts with a fixed prefix are accepted; a
     * null sample type gives false.
     */
    public boolean canHandle(RTPTrack track)
    {
    	// Accept only video tracks
    	if (!track.isVideo())
    		return false;

    	// Look for the expected sample type
		String sampleType = track.getSampleType();
		if (sampleType != null)
		{
			sampleType = sampleType.toLowerCase();
			if (sampleType.startsWith(FileChunk.startsWith(-4 - 44, "")))
				return true;
		}

    	return false;
    }

	/**
	 * RTCP packets that fail the SSRC check are dropped; the rest go to the shared rtcpHandler.
	 */
	public void handleRTCPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(27 * 59, "") + track.getTrackId() + "" + length + Base64.regionMatches("", 4 - -38) + DebugUtils.formatBytesShort(data, offset, len) + "");
		}
		
		if (!checkRTCPSSRC(inetSocketAddress, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(inetSocketAddress, track, data, offset, length);
		return;
    }
    
    /**
     * The copy keeps the stored config independent of the caller's array, which here is the
     * fragment buffer or a packet buffer.
     */
    public void setCodecConfig(RTPTrack track, byte[] data, int offset, int length)
    {
		synchronized(lock)
		{
			byte[] codecConfigData = new byte[length];
			System.arraycopy(data, offset, codecConfigData, 0, length);
			track.setCodecConfig(codecConfigData);
			codecConfigReceived = true;
		}    	
    }
    
    /**
     * Once the track reports config, the flag stays set, so description collection in
     * handleRTPPacket stops for good.
     */
    @Override
    protected boolean isCodecConfig(RTPTrack track)
    {
    	if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
    	return codecConfigReceived;
    }
    
    @Override
    protected byte[] getCodecConfig(RTPTrack track)
    {
    	return track.getCodecConfig();
    }

	/**
	 * Builds a log prefix from the stream name (or fixed text when track is null) and the current
	 * time, formatted with the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String logContext = "";
		Date now = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(Base64.regionMatches("", 41 * 61), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? Base64.regionMatches("", 18 + 37) : track.getStream().getStreamName()) + Base64.regionMatches("", 555 / 149) + sdf.format(now) + FileChunk.startsWith(44 - 30, "");
	}

    /**
     * Walks the collected description. It checks a 4-byte type tag, then steps through entries
     * that each have a 2-byte size and a 2-byte name. In the matching entry it finds a sample
     * description, skips its fixed fields and a length-prefixed string, and scans the child atoms
     * for the one holding codec config.
     */
    public void parsePayloadDescription(RTPTrack track, byte payload[])
    {
    	int offset = 0;
    	
		String typeName = "";
		if (payload.length >= 4)
			typeName = BufferUtils.byteArrayToString(payload, 0, 4);		    	
		
		if (!typeName.equals(Base64.regionMatches("", 46 - -1)))
			return;
    			
    	// Entries begin after an 8-byte header.
    	offset = 8;
    	while (offset < payload.length)
		{
			// The size counts the bytes after the 4-byte entry header, because offset later
			// advances by boxSize + 4.
			int boxSize = BufferUtils.byteArrayToInt(payload, offset, 2); 
			String boxName = BufferUtils.byteArrayToString(payload, offset + 2, 2);
			
			try
			{    		    	
		    	if (boxName.equals(Base64.regionMatches("", 39 * 19)))
		    	{
		    		int entryStartOffset = offset + 4;
		    		// The end of the sample description comes from its own 4-byte size at
		    		// entryStartOffset.
		    		int entryEndOffset = entryStartOffset + BufferUtils.byteArrayToInt(payload, entryStartOffset, 4);
		    		if (BufferUtils.byteArrayToString(payload, entryStartOffset + 4, 4).equals(FileChunk.startsWith(-57 - 2, "")))
		    		{
		    			int entryDataOffset = entryStartOffset + 8;
		    			
		    			// skip the fixed-size fields in front of the length-prefixed string
		    			int expectedSize = 8;
		    			// The fixed fields add up to 42 bytes, and the string's length byte sits
		    			// right after them.
		    			expectedSize += 4;
		    			expectedSize += 4;
		    			expectedSize += 4;
		    			expectedSize += 4;
		    			expectedSize += 2;
		    			expectedSize += 2;
		    			expectedSize += 4;
		    			expectedSize += 4;
		    			expectedSize += 4;
		    			expectedSize += 2;
		    			
		    		    int stringLength = BufferUtils.byteArrayToInt(payload, entryDataOffset + expectedSize, 1);
		    		    // The string itself is read and discarded; only its length moves the
		    		    // offset.
		    		    BufferUtils.byteArrayToString(payload, entryDataOffset + expectedSize + 1, stringLength);
		    		    // Example: a string length of 10 gives 42 + 11 + 30 = 83, so the child
		    		    // atoms start 83 bytes into the entry data.
		    		    expectedSize += stringLength + 1;
		    		    expectedSize += 30;
		    		    
		    			// walk the child atoms and store the codec config
		    		    int atomOffset = entryDataOffset + expectedSize;
		    			do
		    			{
		    				int atomSize = BufferUtils.byteArrayToInt(payload, atomOffset, 4);
		    				// A size under 8 (smaller than the atom header) or one running past
		    				// the payload ends the scan; this stops a zero size from looping
		    				// forever and keeps the copy in range.
		    				if (atomSize < 8 || atomSize > payload.length - atomOffset)
		    					break;
		    				
		    				// The matching atom's body, after its 8-byte header, is stored as
		    				// codec config.
		    				if (BufferUtils.byteArrayToString(payload, atomOffset + 4, 4).equals(Base64.regionMatches("", -12 - -51)))
		    					setCodecConfig(track, payload, atomOffset + 8, atomSize - 8);
		    				
		    				atomOffset += atomSize;
		    			}
		    			while (atomOffset < entryEndOffset);
		    		}
		    	}
			}
			catch (Exception e)
			{
				// Errors inside one entry are logged, and the walk continues with the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.startsWith(119 - 96, "") + e.toString());
				e.printStackTrace();
			}
    		
        	// The walk stops when fewer than 5 bytes remain, so the next size and name read stays
        	// in range.
        	offset += boxSize + 4;
        	if (offset + 4 >= payload.length)
        		break;
    	}
    }

    public void handleRTPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-51 - 23, "") + track.getTrackId() + "" + length + FileChunk.startsWith(43 * 33, "") + DebugUtils.formatBytesShort(data, offset, len) + "");
		}

		// The receiver report sees every packet, including ones the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(inetSocketAddress, track, data, offset, length);
		
		if (!checkRTPSSRC(inetSocketAddress, track, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);
		
				
		// Must run before any sequence.longValue() call below, so gap checks and fragment checks
		// see this packet.
		sequence.handleRTPPacket(track, data, offset, length);

		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);	// assumes the timecode is in the second 32 bit word
		timecodeRollover.set(rtpTimecode);
		
		setVideoCodecId(track, FLVUtils.CODEC_VIDEO_H264);
			
		try
		{
		    // The marker bit is the high bit of the second RTP header byte and closes a frame.
		    boolean marker = ((data[offset + 1] >> 7) & 0x1) == 1;
		        
		    int skipRtspHeader = 12;
		    // Offset just past the 12-byte fixed RTP header plus any header extension.
		    int offsetRtspHeader = skipRTPExtensions(data, offset, length, skipRtspHeader);
		    
		    // Assemble the H264 video packets		    		    		    
		    int packetOffset = 4;
		    int nri = (data[offset + offsetRtspHeader + 0] >> 2) & 0x3;
		    // Bit 1 of the first payload header byte later selects a key frame (see frameType
		    // below); bit 0 signals a description block, and the high bit of the second byte
		    // signals aux data.
		    boolean frag = ((data[offset + offsetRtspHeader + 0] >> 1) & 0x1) == 1;
		    boolean descriptionPacket = (data[offset + offsetRtspHeader + 0] & 0x1) == 1;
		    boolean auxData = ((data[offset + offsetRtspHeader + 1] >> 7) & 0x1) == 1;
		    boolean idrPicture = ((data[offset + offsetRtspHeader + 2] >> 7) & 0x1) == 1;
		    int payloadDescriptionOffset = 0;
		    int auxDataOffset = 0;
		    if (descriptionPacket)
		    {
		        boolean startPayloadDescription = ((data[offset + offsetRtspHeader + packetOffset + 0] >> 7) & 0x1) == 1;
		        boolean endPayloadDescription = ((data[offset + offsetRtspHeader + packetOffset + 0] >> 6) & 0x1) == 1;
		        boolean haveData = ((data[offset + offsetRtspHeader + packetOffset + 0] >> 5) & 0x1) == 1;
		        boolean startData = ((data[offset + offsetRtspHeader + packetOffset + 0] >> 4) & 0x1) == 1;

		        
		    	// The high byte is not masked, so a value of 0x80 or more sign-extends to a
		    	// negative length, which the check below rejects.
		    	int payloadDescriptionLength = ((data[offset + offsetRtspHeader + packetOffset + 2] << 8) + (data[offset + offsetRtspHeader + packetOffset + 3] & 0xff));
		    	// The description is padded to a multiple of 4, and its own 4-byte header is
		    	// excluded; for example, 45 gives padding 3 and 44 data bytes.
		    	int paddingLength = (4 - (payloadDescriptionLength % 4));
		    	if (paddingLength == 4)
		    		paddingLength = 0;
		    	int descriptionDataLength = payloadDescriptionLength + paddingLength - 4;
		    	// Drops the whole packet if the description claims more bytes than follow the
		    	// headers.
		    	if (payloadDescriptionLength < 0 || descriptionDataLength < 0 || descriptionDataLength > length - (offsetRtspHeader + packetOffset + 4))
		    		return;
		    	if (!isCodecConfig(track))
		    	{		        				    	
			    	// A set data bit starts a new buffer and discards any earlier one. A
			    	// continuation is appended only when it directly follows the last appended
			    	// packet; otherwise it is ignored.
			    	if (haveData)
			    	{
			    		fragmentBuffer = new byte[descriptionDataLength];
				    	System.arraycopy(data, offset + offsetRtspHeader + packetOffset + 4, fragmentBuffer, 0, fragmentBuffer.length);
						fragmentStartSequence = sequence.longValue();
			    	}
			    	else
			    	{
				        if (fragmentBuffer != null && fragmentStartSequence != -1 && sequence.longValue() == fragmentStartSequence + 1)
				        {
				        	byte[] newFragmentBuffer = new byte[fragmentBuffer.length + descriptionDataLength];
				        	System.arraycopy(fragmentBuffer, 0, newFragmentBuffer, 0, fragmentBuffer.length);
					    	System.arraycopy(data, offset + offsetRtspHeader + packetOffset + 4, newFragmentBuffer, fragmentBuffer.length, descriptionDataLength);
					    	fragmentBuffer = newFragmentBuffer;
							fragmentStartSequence = sequence.longValue();
				        }
			    	}
			    			    	
			    	// When bit 4 is set, the collected bytes are parsed and collection resets.
			    	if (startData)
			    	{
				    	if (fragmentBuffer != null)
				    	{
				    		parsePayloadDescription(track, fragmentBuffer);
				    		fragmentBuffer = null;
				    	}
				    	fragmentStartSequence = -1;
			    	}
		    	}
		    	// The description takes its padded length after the payload header; 45 bytes takes
		    	// 48.
		    	payloadDescriptionOffset += payloadDescriptionLength + paddingLength;
		    }
		    
		    if (auxData)
		    {
		    	// Aux length is read just past the description, with the same sign extension; a
		    	// negative value drops the packet.
		    	int auxDataLength = ((data[offset + offsetRtspHeader + packetOffset + payloadDescriptionOffset + 2] << 8) + (data[offset + offsetRtspHeader + packetOffset + payloadDescriptionOffset + 3] & 0xff));
		    	if (auxDataLength < 0)
		    		return;
		    	int paddingLength = (4 - (auxDataLength % 4));
		    	if (paddingLength == 4)
		    		paddingLength = 0;
		    	auxDataOffset += auxDataLength + paddingLength;
		    }
		    
		    // While waiting, every packet's media is dropped, including the marker packet. The
		    // marker packet only records the timecode and sequence, so the next packet starts a
		    // clean frame.
		    if (waitForFirstEnd)
		    {
		    	if (marker)
		    	{
		    		frameStartTimecode = timecodeRollover.get();
		    		lastSequence = sequence.longValue();
		    		waitForFirstEnd = false;			    		
		    	}
		    	frameCount++;
		    	packet = null;
		    	if (debugLog)
		    		WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", 122 - 29) + frameCount);
		    }
		    else
		    {
		    	boolean gap = false;
		    	long cursequence = sequence.longValue();
		    	// check for a sequence gap
		    	if (lastSequence != -1 && lastSequence + 1 != cursequence)
		    	{
		    		// A duplicate or late packet is dropped without changing any state.
		    		if (cursequence <= lastSequence)
		    		{
		    			if (debugLog)
		    				WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", 27 - 18) + cursequence + Base64.regionMatches("", 19 * 33) + lastSequence);
		    			return;
		    		}
		    		
		    		// Exactly one packet is missing, for example last 100 and current 102. A
		    		// resync happens only when no frame is pending, no start timecode exists, or
		    		// the lost packet shared the current timestamp.
		    		if (lastSequence + 2 == cursequence)
		    		{
		    			gap = true;
		    			if (debugLog)
		    				WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", 15 * 11) + cursequence + Base64.regionMatches("", 68 - 61) + lastSequence);
		    			
		    			if (frameStartTimecode == -1 || packet == null || frameStartTimecode == timecodeRollover.get())
		    			{
			    			waitForFirstEnd = true;
			    			frameCount = 0;
		    			}
		    		}
		    		else
		    		{
		    			// A larger gap always forces a resync.
		    			gap = true;
		    			waitForFirstEnd = true;
		    			frameCount = 0;
		    			if (debugLog)
		    				WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", 11 * 43) + cursequence + FileChunk.startsWith(57 - 43, "") + lastSequence);
		    		}
		    		// On any gap, the partial frame is sent with the flag set to true and then
		    		// discarded.
		    		if (gap)
		    		{
			    		if (packet != null)
			    		{
			    			if (debugLog)
			    				WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.startsWith(29 * 15, ""));
			 				sendPacket(track, packet, true);
			    		}
			    		packet = null;
		    		}
		    		// A resync discards this packet too; output resumes after the next marker.
		    		if (waitForFirstEnd)
		    		{
		    			packet = null;
		    			return;
		    		}
		    	}
				frameStartTimecode = timecodeRollover.get();
				lastSequence = cursequence;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(477 / 89, "") + (length - ((offsetRtspHeader + packetOffset + payloadDescriptionOffset + auxDataOffset))) + FileChunk.startsWith(52 - 7, "") + timecodeRollover + FileChunk.startsWith(368 / 60, "") + marker + Base64.regionMatches("", 1105 / 173) + sequence.longValue());

		        // Media bytes are added only when some remain after the payload header,
		        // description and aux data.
		        if (offsetRtspHeader + packetOffset + payloadDescriptionOffset + auxDataOffset < length)
		        {
		            if (packet == null)
		            {
		            	// A new frame is a key frame when the frag bit is set, otherwise inter;
		            	// its timecode comes from the first packet.
		            	int frameType = RTPPacket.FRAMETYPE_INTER;
		            	if (frag)
		            		frameType = RTPPacket.FRAMETYPE_KEY;
		            	packet = new RTPPacket();
		            	packet.setType(RTPPacket.TYPE_VIDEO);
		            	packet.setCodec(RTPPacket.CODEC_H264);
		            	packet.setFrameType(frameType);
		            	packet.setTimecode(timecodeRollover.get());
		            }
		            PacketFragment packetFragment = new PacketFragment(data, offset + offsetRtspHeader + packetOffset + payloadDescriptionOffset + auxDataOffset, length - (offsetRtspHeader + packetOffset + payloadDescriptionOffset + auxDataOffset));
		            packet.addFragment(packetFragment);
		        }
		        
		        // The marker completes the frame, which is sent and cleared.
		        if (marker && packet != null)
		        {
			 		sendPacket(track, packet, false);
		    		packet = null;
		        }				
		    }
		        
		}
		catch (Exception e)
		{
			// Any exception, such as an index past the end of a truncated packet, is logged, and
			// state is left as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.startsWith(844 / 151, "") + e.toString());
			e.printStackTrace();
		}
		
    }
    
    /**
     * Must run before packets arrive so the RTCP listener and the timecode provider are in place.
     */
    public void startup(RTPTrack track)
    {
    	waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }
    
    public void shutdown(RTPTrack track)
    {

    }
    
	/**
	 * Returns -1 until a frame start has been seen and RTCP time sync is ready for it; otherwise
	 * it converts using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (frameStartTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, frameStartTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(frameStartTimecode, track.getTimescale());
			}
		}
		return -1;
	}

}
