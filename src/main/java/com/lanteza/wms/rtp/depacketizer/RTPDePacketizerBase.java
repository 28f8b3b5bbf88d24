/*
 * Provides the packet checks and state that RTP depacketizers share. Subclasses call checkRTPSSRC
 * or checkRTCPSSRC on each packet to drop ones from another host or source, then call
 * removeRTPPadding and skipRTPExtensions to find the payload. setProperties should come before
 * init, because init reads the RTCP warning interval from the merged properties. A single ssrc
 * field serves both checks, so whichever packet is checked first fixes the expected source.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

abstract public class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	
	// used to track and validate RTP packets
	private long ssrc = -1;
	/**
	 * Each flag limits its warning to once per instance; ssrcWarned is set by host mismatches in
	 * both checks as well as by RTP SSRC mismatches.
	 */
	private boolean ssrcWarned = false;
	private boolean rtcpSsrcWarned = false;
	
	// used for log debugging
	protected boolean debugLog = false;

	// used to track RTP packets
	private boolean rtpFirstPacket = true;
	/**
	 * Latched from the track's stream on the first RTP packet; the initial true value only holds
	 * until then.
	 */
	private boolean checkSSRC = true;
	private String rtpHostAddress = null;

	// used to track RTCP packets
	private boolean rtcpFirstPacket = true;
	private boolean checkRtcpSSRC = true;
	private String rtcpHostAddress = null;

	// used for receiver report handling
	protected RTPReceiverReportHandler receiverReportHandler = null;

	// used to handle RTCP packets
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	/**
	 * A value of zero or less turns the RTCP-missing warning off; init may replace it from
	 * properties.
	 */
	protected int rtcpMissingWarningTime = 6000; // milliseconds
	/**
	 * Stays -1 until checkRTCPMissingWarning first runs; after that it marks the start of the
	 * current warning interval.
	 */
	protected long lastRTCPCheckTime = -1; // milliseconds

	protected WMSProperties properties = new WMSProperties();

	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;

	public RTPDePacketizerBase()
	{
		receiverReportHandler = new RTPReceiverReportHandler();
	}
	
	/**
	 * Only the first call publishes; later calls are ignored even with a different track or id.
	 */
	protected void setVideoCodecId(RTPTrack track, int videoCodecId)
	{
		if (setVideoCodecId == false)
		{
			track.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack track, int audioCodecId)
	{
		if (setAudioCodecId == false)
		{
			track.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}
	}
	
	/**
	 * Bit 5 of the first byte is the RTP padding flag, and the last byte holds the pad count. For
	 * example, size 172 with a last byte of 4 gives 168. A count larger than the size clamps to 0,
	 * and a size of 0 is returned as is.
	 */
	protected int removeRTPPadding(byte[] parentBuf, int parentBufOffset, int parentBufSize)
	{
		int newBufSize = parentBufSize;
		
		if (parentBufSize > 0)
		{
			boolean hasPadding = ((parentBuf[parentBufOffset + 0] >> 5) & 0x01) == 1;
			if (hasPadding)
			{
				int paddingSize = parentBuf[parentBufOffset + (parentBufSize - 1)] & 0xFF;
				newBufSize = parentBufSize - paddingSize;
				if (newBufSize < 0)
					newBufSize = 0;
			}
		}
		
		return newBufSize;
	}
	
	/**
	 * Merges the entries into the existing map, so keys that are not supplied keep their earlier
	 * values.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The current interval is the default when the property is absent, so it stays 6000 ms unless
	 * it is configured.
	 */
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		rtcpMissingWarningTime = properties.getPropertyInt(FileChunk.startsWith(1024 / 165, ""), rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	/**
	 * The first call only starts the clock. A later call logs once the interval has passed and
	 * then restarts it, so with 6000 ms and one call per second a warning appears about every
	 * seven seconds.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else
		{
			if (rtcpMissingWarningTime > 0 && (System.currentTimeMillis()-lastRTCPCheckTime) > rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(207 / 34, ""));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
			
		}
	}
	
	/**
	 * On the first RTP packet this latches whether to check the SSRC and, if the stream checks IP
	 * addresses, the sender's host. After that, a packet from another host, or with an SSRC in
	 * header bytes 8 to 11 that differs from the recorded one, returns false. If the first address
	 * is not an InetSocketAddress, no host is latched and host checks never apply.
	 */
	public boolean checkRTPSSRC(SocketAddress clientAddress, 
			RTPTrack track,
			byte[] parentBuf, int parentBufOffset,int parentBufSize)
	{
		boolean hostMatch = true;
		boolean ssrcMatch = true;
		
		if (rtpFirstPacket)
		{
			checkSSRC = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr())
			{
				if (clientAddress != null && clientAddress instanceof InetSocketAddress)
					rtpHostAddress = ((InetSocketAddress)clientAddress).getAddress().getHostAddress();
			}

			rtpFirstPacket = false;
		}
		
		if (rtpHostAddress != null && clientAddress != null && clientAddress instanceof InetSocketAddress)
		{
			if (!((InetSocketAddress)clientAddress).getAddress().getHostAddress().equals(rtpHostAddress))
			{
				hostMatch = false;
				if (!hostMatch && !ssrcWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches("", 55 * 19)+((InetSocketAddress)clientAddress).getAddress().getHostAddress()+""+rtpHostAddress);
					ssrcWarned = true;
				}
			}			
		}
		
		if (checkSSRC)
		{
			ssrcMatch = false;
		
			long pktSSRC = BufferUtils.byteArrayToLong(parentBuf, parentBufOffset + 8, 4);
			if (ssrc == -1)
			{
				ssrc = pktSSRC;
				ssrcMatch = true;
			}
			else if (pktSSRC == ssrc)
				ssrcMatch = true;
			
			if (!ssrcMatch)
			{
				if (!ssrcWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(-26 - -34, "")+Long.toHexString(ssrc)+""+Long.toHexString(pktSSRC));
					ssrcWarned = true;
				}
			}
		}
		
		return hostMatch && ssrcMatch;
	}

	/**
	 * Runs the same checks for RTCP with its own first-packet latch and host, but reads the sender
	 * SSRC from bytes 4 to 7 of the RTCP header and compares it with the ssrc field that RTP also
	 * uses.
	 */
	public boolean checkRTCPSSRC(SocketAddress clientAddress, 
			RTPTrack track,
			byte[] parentBuf, int parentBufOffset,int parentBufSize)
	{
		boolean hostMatch = true;
		boolean ssrcMatch = true;
		
		if (rtcpFirstPacket)
		{
			checkRtcpSSRC = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr())
			{
				if (clientAddress != null && clientAddress instanceof InetSocketAddress)
				{
					rtcpHostAddress = ((InetSocketAddress)clientAddress).getAddress().getHostAddress();
				}
			}
			
			rtcpFirstPacket = false;
		}
		
		if (rtcpHostAddress != null && clientAddress != null && clientAddress instanceof InetSocketAddress)
		{
			if (!((InetSocketAddress)clientAddress).getAddress().getHostAddress().equals(rtcpHostAddress))
			{
				hostMatch = false;
				if (!hostMatch && !ssrcWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(-31 - -61, "")+((InetSocketAddress)clientAddress).getAddress().getHostAddress()+""+rtcpHostAddress);
					ssrcWarned = true;
				}
			}			
		}
		
		if (checkRtcpSSRC)
		{
			ssrcMatch = false;
		
			long pktSSRC = BufferUtils.byteArrayToLong(parentBuf, parentBufOffset + 4, 4);
			if (ssrc == -1)
			{
				ssrc = pktSSRC;
				ssrcMatch = true;
			}
			else if (pktSSRC == ssrc)
				ssrcMatch = true;
			
			if (!ssrcMatch)
			{
				if (!rtcpSsrcWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(29 - 58, "")+Long.toHexString(ssrc)+""+Long.toHexString(pktSSRC));
					rtcpSsrcWarned = true;
				}
			}
		}
		
		return hostMatch && ssrcMatch;
	}
	

	// allow additional RTCP handlers to be added
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider,RTCPHandler rtcpHandler,RTPTrack track)
	{
		if (track.getStream().getAppInstance() != null)
		{
			String rtcpEventNotifyClass = properties.getPropertyStr(FileChunk.startsWith(320 / 62, ""));
			if (rtcpEventNotifyClass != null)
			{
				try
				{
					Class<?> clazz = Class.forName(rtcpEventNotifyClass);
					if (clazz != null)
					{
						IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)clazz.newInstance();
						if (rtcpEventNotify != null)
						{
							rtcpEventNotify.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.startsWith(-38 - -54, "")+rtcpEventNotifyClass);

					}
					else
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.startsWith(27 - 10, "")+rtcpEventNotifyClass);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.startsWith(-52 - 46, "")+e.toString());
				}				
			}
		}
		
		
	}
	
	/**
	 * Bit 4 of byte 0 is the extension flag. The 16-bit length at pktFragOffset+2 counts 32-bit
	 * words after the 4-byte extension header, so the code adds 1 and shifts by 2 to get bytes.
	 * For example, length 2 at offset 12 gives 12 + 12 = 24. If the result reaches the buffer
	 * size, the original offset is returned.
	 */
	public int skipRTPExtensions(byte[] parentBuffer, int parentBufferOffset, int parentBufSize, int pktFragOffset)
	{
		int finalfragOffset = pktFragOffset;
		
		boolean hasExtension = ((parentBuffer[parentBufferOffset + 0] >> 4) & 0x01) == 1;
		if (hasExtension)
		{
			int hdrExtLen = ((parentBuffer[parentBufferOffset + (finalfragOffset+2)] & 0xFF) << 8) + (parentBuffer[parentBufferOffset + (finalfragOffset+3)] & 0xFF) + 1;
			finalfragOffset += (hdrExtLen << 2);

			if (finalfragOffset >= parentBufSize)
				finalfragOffset = pktFragOffset;
		}
		
		return finalfragOffset;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
}
