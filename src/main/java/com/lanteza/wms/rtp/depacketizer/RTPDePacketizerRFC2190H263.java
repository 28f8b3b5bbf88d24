/*
 * Assembles H.263 video frames from RTP packets that carry a short per-packet payload header,
 * grouping packets by RTP timestamp. When the timestamp changes, the pending frame is sent and
 * frameCounter advances. Media bytes are added only once RTCP time sync is ready for the frame's
 * timecode. The first payload of each frame decides whether it is a key or inter frame, with a
 * forced key-frame schedule when no key frame appears within keyFrameTimeoutFrames. startup
 * registers this object as the RTCP timecode provider, and getAdjTimecode answers from
 * timecodeBase.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under assembly; its timecode is compared against each new packet's timestamp.
	 */
	private RTPPacket packet = null;
	private byte[] scratchBuffer = null;
	private BitWriter bitWriter = null;
	private long pendingTimecode = -1;
	private int sliceCount = 0;
	private int gobCount = 0;
	private H263Frame lastFrame = null;
	private byte[] unsusedBuffer = null;
	private byte[] reference = null;
	private Object lock = new Object();
	private long timecodeBase = -1;
	private long lastRtpTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int fragmentCount = 0;
	private boolean isLastFrag = false;
	private int lastFragPackets = 0;
	private byte[] fragmentBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private boolean deltaFrame = false;
	private long deltaTimecode = -1;
	private RTPPacket deltaPacket = null;
	private boolean IBMode = true;
	private byte[] headerBuffer = null;
	/**
	 * Number of frames sent; used as the frame index for key-frame scheduling.
	 */
	private long frameCounter = 0;
	/**
	 * Index of the last key frame seen, or -1 if none.
	 */
	private long lastKeyFrame = -1;
	private boolean forceKeyFrame = false;
	/**
	 * With no key frame by frame 300, frames 300, 348, 396 and so on are marked as key frames.
	 */
	private int keyFrameTimeoutFrames = 300;
	private int keyFrameInterval = 48;

	public RTPDePacketizerRFC2190H263()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 61 * 15)); 
		headerBuffer = new byte[2];
	}
	
	@Override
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
			if (sampleType.startsWith(Base64.regionMatches("", 776 / 164)))
				return true;
		}

    	return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 320 / 51) + track.getTrackId() + "" + length + FileChunk.startsWith(5 * 53, "") + DebugUtils.formatBytesShort(data, offset, len) + "");
		}
		
		if (!checkRTCPSSRC(inetSocketAddress, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(inetSocketAddress, track, data, offset, length);
		return;
    }
	
	/**
	 * Creates the frame lazily as an inter frame with codec id 9, the same value passed to
	 * setVideoCodecId.
	 */
	private RTPPacket getOrCreatePacket(long outputTimecode)
	{
		if (packet == null)
        {
        	packet = new RTPPacket();
        	packet.setType(RTPPacket.TYPE_VIDEO);
        	packet.setCodec(9);
        	packet.setFrameType(RTPPacket.FRAMETYPE_INTER);
        	packet.setTimecode(outputTimecode);
        }
		return packet;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(736 / 232, "") + track.getTrackId() + "" + length + Base64.regionMatches("", 413 / 113) + DebugUtils.formatBytesShort(data, offset, len) + "");
		}

		receiverReportHandler.handleRTPPacket(inetSocketAddress, track, data, offset, length);
		
		if (!checkRTPSSRC(inetSocketAddress, track, data, offset, length))
			return;
		
		length = removeRTPPadding(data, offset, length);
		
		sequence.handleRTPPacket(track, data, offset, length);

		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);	// assumes the timecode is in the second 32 bit word
		timecodeRollover.set(rtpTimecode);
			
		int timescale = track.getTimescale();
		
		setVideoCodecId(track, 9);

		long streamTimecode = timecodeRollover.get();
		
		// A timestamp change, not the marker bit, closes the previous frame.
		if (packet != null && packet.getTimecode() != streamTimecode)
		{
    		sendPacket(track, packet, false);
            frameCounter++;
            packet = null;
		}
		if (packet == null)
			packet = getOrCreatePacket(streamTimecode);
		try
		{ 
	        int skipRtspHeader = 12;
	        int offsetRtspHeader = skipRTPExtensions(data, offset, length, skipRtspHeader);
	        boolean error = ((data[offset + offsetRtspHeader + 0] >> 1) & 0x01) == 1;
	        boolean IMode = ((data[offset + offsetRtspHeader + 0] >> 2) & 0x01) == 1;
	        
	        // Six-bit value built from bit 0 of byte 0 and the top five bits of byte 1; for
	        // example, 0x01 and 0x18 give 32 + 3 = 35.
	        int sourceFormat = ((data[offset + offsetRtspHeader + 0] & 0x01)<<5) + ((data[offset + offsetRtspHeader + 1] >> 3) & 0x1F);
	        int plen = data[offset + offsetRtspHeader + 1] & 0x07;
	        
	        // The fixed payload header is 2 bytes, and a set flag bit adds a third.
	        offsetRtspHeader += 2;
	        
	        // one extra header byte when this flag is set
	        if (error)
	        	offsetRtspHeader += 1;
	        
	        if (packet != null)
	        {        	
	
	        	boolean haveTimecode = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
	        	
	        	// Until sync is ready, no bytes are added, so the pending frame stays empty.
	        	if (!haveTimecode)
	        	{
	        		if (!haveTimecode)
	                	checkRTCPMissingWarning();
	        	}
	        	else
	        	{
	        		boolean emptyPacket = false;
	        		// The sourceFormat value is skipped as further header bytes.
	        		if (sourceFormat > 0)
	        			offsetRtspHeader += sourceFormat;
	        		
	        		// Emptiness is checked before the inserted header bytes are added, so the
	        		// first payload is still recognised.
	        		if (packet.getSize() <= 0)
	        			emptyPacket = true;
	        		
	        		if (IMode)
	        			packet.addFragment(new PacketFragment(headerBuffer));

	        		int payloadSize = length - offsetRtspHeader;
	        		
	        		if  (payloadSize > 0)
	        		{
	            		// The frame type is decided only on a frame's first payload, and only when
	            		// it has at least 5 bytes; a null decode leaves the frame as inter.
	            		if (emptyPacket && payloadSize >= 5)
	            		{
		            		int frameType = RTPPacket.FRAMETYPE_INTER;
		            		H263Frame h263Frame = H263Utils.decodeH263Header(data, offset + offsetRtspHeader, payloadSize);
		            		if (h263Frame != null)
		            		{
		           				frameType = h263Frame.frameType;
		            		}
		            		if (frameType == RTPPacket.FRAMETYPE_KEY)
		            		{
		            			lastKeyFrame = frameCounter;
		            		}
		            		
		            		// The forced schedule starts only if no key frame has been seen when
		            		// frameCounter is exactly 300.
		            		if (lastKeyFrame < 0  && frameCounter == keyFrameTimeoutFrames)
		            		{
		            			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 683 / 216) + keyFrameTimeoutFrames);
		            			forceKeyFrame = true;
		            		}
		            		
		            		if (forceKeyFrame)
		            		{
		            			if ((frameCounter - keyFrameTimeoutFrames) % keyFrameInterval == 0)
		            			{
		            				frameType = RTPPacket.FRAMETYPE_KEY;
		            			}
		            		}
		            		
		            		packet.setFrameType(frameType);
	            		}
	            		packet.addFragment(new PacketFragment(data, offset + offsetRtspHeader, payloadSize));
		        	}
	        	}
	        	
	        }
        }
        catch (Exception e)
        {
            // Errors are logged, and the partly filled frame stays pending.
            WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 33 * 9) + e.toString());
        }
        
    }
	
	/**
	 * Must run before packets arrive so the RTCP listener and the timecode provider are
	 * registered.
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
     * Returns -1 while timecodeBase is -1 or sync is not ready for it; otherwise it converts using
     * the track timescale.
     */
    public long getAdjTimecode(RTPTrack track)
    {
    	if (timecodeBase == -1)
    		return -1;
    	
    	if (!rtcpHandler.isTimeSyncReady(track, timecodeBase))
    		return -1;
    	
    	return rtcpHandler.convertTimeSyncTimecode(timecodeBase, track.getTimescale());
    }
	
}
