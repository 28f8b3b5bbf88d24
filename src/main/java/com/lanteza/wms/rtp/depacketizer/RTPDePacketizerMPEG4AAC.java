/*
 * Turns RTP packets carrying MPEG-4 AAC access units into timed audio packets for an RTP track.
 * handleRTPPacket checks the SSRC, strips padding and follows the sequence, then reads the 32-bit
 * RTP timestamp into a rollover tracker. On each packet until it succeeds, it loads the AU-header
 * field widths from the track info. It then walks the AU headers bit by bit, giving each access
 * unit a timecode and slicing its bytes into a pending packet. Once RTCP time sync is ready, that
 * packet is written in milliseconds, after a one-time codec config. startup registers this object
 * as the timecode provider that getAdjTimecode serves from the last timecode seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Allows the codec config to be written once, before the first time-synced packet; it is then
	 * cleared even if the track had no config yet.
	 */
	private boolean aacHeaderEnabled = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();	
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Collects the fragment of the access unit being emitted; it is set back to null after a
	 * write, or when time sync is not yet ready.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Stays false until the track info gives a nonzero auSizeLength or timestampLength, so the
	 * widths below are re-read on every packet until then.
	 */
	private boolean configParsed = false;
	
	private int sizeLength=0;
	/**
	 * Extra bytes added to each access unit's payload offset, derived from sizeLength: 13 bits
	 * gives 13/8 = 1, plus 1 for the remainder, plus 2, so 4; it stays 0 when sizeLength is unset.
	 */
	private int auHeaderBytes = 0;
	private int constantSize=0;
	private int defaultDuration=0;
	private int indexLength=0;
	private int indexDeltaLength=0;
	private int auSizeLength=0;
	private int timestampLength=0;
	private int timestampDeltaLength=0;
	private int sizeDeltaLength=0;
	private int durationDeltaLength=0;
	private int randomAccessBitLength=0;
	private int auxDataLength = 0;
	
	/**
	 * A value of -1 means no packet has been processed yet, and getAdjTimecode returns -1 while it
	 * holds.
	 */
	private long lastTimecode = -1;
	/**
	 * Holds the 32-bit RTP timestamp as a long; the AU loop later overwrites it with setAbs so
	 * that get() yields each access unit's own timecode.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	private boolean aacHeaderFlag = false;
	
	public RTPDePacketizerMPEG4AAC()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem parentItem)
	{
		// The base init runs first so that properties and debugLog are set before they are read
		// below.
		super.init(rtpContext, parentItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 45 * 47));
	
		// Reads a boolean property, keeping the field's current value (false) when the property is
		// absent.
		aacHeaderFlag = properties.getPropertyBoolean(FileChunk.startsWith(-15 - 29, ""), aacHeaderFlag);
	}

	/**
	 * Accepts any audio track; the codec is not checked here.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
			return true;
		return false;
	}	

	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack inputTrack, byte[] rtcpData, int rtcpOffset, int rtcpLen)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 864 / 249) + inputTrack.getTrackId() + "" + rtcpLen + FileChunk.startsWith(60 - 55, "") + DebugUtils.formatBytesShort(rtcpData, rtcpOffset, Math.min(rtcpLen, 16)) + "");

		// Packets whose SSRC check fails are dropped before they reach the RTCP handler.
		if (!super.checkRTCPSSRC(fromAddress, inputTrack, rtcpData, rtcpOffset, rtcpLen))
			return;
			
		rtcpHandler.handleRTCPPacket(fromAddress, inputTrack, rtcpData, rtcpOffset, rtcpLen);
	}

	/**
	 * Returns defaultVal both when the key is missing and when its value does not parse as an int,
	 * so "abc" gives defaultVal.
	 */
	private final int getTrackIntInfo(RTPTrack track, String key, int defaultVal)
	{
		int ret = defaultVal;
		String szVal = track.getTrackInfo(key);
		if (szVal == null)
			return defaultVal;
		
		try
		{
			ret = Integer.parseInt(szVal);
		}
		catch(Exception e)
		{
			ret = defaultVal;
		}
		
		return ret;
	}
	
	
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack inputTrack, byte[] dataBuffer, int dataLen, int extLen)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 681 / 101) + inputTrack.getTrackId() + "" + extLen + FileChunk.startsWith(39 * 51, "") + DebugUtils.formatBytesShort(dataBuffer, dataLen, Math.min(extLen, 16)) + "");

		// The receiver-report handler sees every packet, including ones that the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(fromAddress, inputTrack, dataBuffer, dataLen, extLen);
		
		if (!super.checkRTPSSRC(fromAddress, inputTrack, dataBuffer, dataLen, extLen))
			return;

		// Throughout this method dataLen serves as the offset of the RTP packet inside dataBuffer,
		// and newDataLen as the packet length once padding is removed.
		int newDataLen = removeRTPPadding(dataBuffer, dataLen, extLen);

		sequence.handleRTPPacket(inputTrack,dataBuffer, dataLen, newDataLen);
		
		// The RTP timestamp is the four bytes at offset 4 of the fixed header.
		long rtpTimecode = BufferUtils.byteArrayToLong(dataBuffer, dataLen+4, 4);
		timecodeRollover.set(rtpTimecode);

		setAudioCodecId(inputTrack, FLVUtils.CODEC_AUDIO_AAC);
		
		try
		{
			// The marker is the top bit of header byte 1; here it is only logged.
			boolean marker = ((dataBuffer[dataLen + 1] >> 7) & 0x01) == 1;
			
			int hdrLen = 12;
			
			// extPos is the payload start relative to the packet start, measured from the 12-byte
			// fixed header past any header extension.
			int extPos = this.skipRTPExtensions(dataBuffer, dataLen, newDataLen, hdrLen);
			
			if (!configParsed)
			{
				sizeLength = getTrackIntInfo(inputTrack, Base64.regionMatches("", 25 * 23), 0);;
				constantSize = getTrackIntInfo(inputTrack, Base64.regionMatches("", 40 + 110), 0);;
				defaultDuration = getTrackIntInfo(inputTrack, Base64.regionMatches("", -43 - 53), 0);;
				indexLength = getTrackIntInfo(inputTrack, Base64.regionMatches("", 25 * 9), 0);;
				indexDeltaLength = getTrackIntInfo(inputTrack, FileChunk.startsWith(7 * 43, ""), 0);;
				
				auSizeLength = getTrackIntInfo(inputTrack, Base64.regionMatches("", 39 + 39), 0);;
				timestampLength = getTrackIntInfo(inputTrack, Base64.regionMatches("", 109 + 27), 0);;
				
				timestampDeltaLength = getTrackIntInfo(inputTrack, Base64.regionMatches("", 60 - 2), 0);;
				sizeDeltaLength = getTrackIntInfo(inputTrack, Base64.regionMatches("", 1067 / 220), 0);;
				durationDeltaLength = getTrackIntInfo(inputTrack, FileChunk.startsWith(55 * 39, ""), 0);;
				randomAccessBitLength = getTrackIntInfo(inputTrack, FileChunk.startsWith(414 / 121, ""), 0);;
				auxDataLength = getTrackIntInfo(inputTrack, FileChunk.startsWith(53 * 39, ""), 0);;
				
				// Same rounding as the AU-headers length below: whole bytes for sizeLength bits
				// plus two.
				if (sizeLength > 0)
					auHeaderBytes = sizeLength / 8 + (sizeLength % 8 > 0 ? 1 : 0) + 2;

				// With both widths zero, no AU header can be decoded, so the packet payload is
				// ignored and parsing is retried on the next packet.
				if (auSizeLength + timestampLength > 0)
					configParsed = true;
				
				if (configParsed)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(31 * 15, "") + sizeLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-36 - -28, "") + constantSize);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 23 + 109) + defaultDuration);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 61 * 41) + indexLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 633 / 163) + indexDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(45 * 7, "") + auSizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 47 * 5) + auSizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 371 / 121) + timestampDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 41 + 48) + sizeDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 49 * 37) + durationDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 43 * 21) + randomAccessBitLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(49 - 40, "") + auxDataLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(1497 / 234, "") + sizeLength);
					}	
				}
			}
			
			if (configParsed)
			{
				// The first two payload bytes give the AU-headers length in bits, high byte first.
				int auheaderLen = (dataBuffer[dataLen + extPos] & 0xFF) << 8;
				auheaderLen += dataBuffer[dataLen + extPos + 1] & 0xFF;
	
				// auLen covers the header bits rounded up to whole bytes plus the two length
				// bytes: 16 bits gives 2+0+2 = 4, and 13 bits gives 1+1+2 = 4.
				int auLen = auheaderLen / 8 + (auheaderLen % 8 > 0 ? 1 : 0) + 2;
	
				BitReader br = null;
				
				// If the AU-header section does not fit in the packet, br stays null and the loop
				// exits on its first pass, so nothing from this packet is emitted.
				if (auLen <= newDataLen - extPos)
				{
					byte[] bytesAuHeader = new byte[auLen - 2];
					System.arraycopy(dataBuffer,dataLen+extPos+2,bytesAuHeader,0,auLen-2);
							
					br = new BitReader(bytesAuHeader);
				}
				
				int nbrbits = auheaderLen;
	
				boolean first = true;
				int dataPos = 0;
	
				int index = 0;
				int auSize = 0;
				int cts = 0;
	
				int sizeDelta = 0;
				int sizeDeltaLen = 0;
				
				int durationDelta = 0;
				int durationDeltaLen = 0;
	
				int randomAccess = 0;
				int auxData = 0;
	
				int timescale = inputTrack.getTimescale();
				
				// RTP timecode of the packet before any access unit adjusts it
				long startTimecode = timecodeRollover.get();
	
				long newTimecode = 0;
	
				
				// Each pass decodes one AU header in field order (size, timestamp or delta, size
				// delta, duration delta, random access, aux), and ends the loop as soon as any
				// field lacks bits.
				do
				{
					if (br == null)
						break;
					
					auSize = 0;
					if (auSizeLength > 0)
					{
						if (br.remaining() < auSizeLength)
							break;
						auSize = br.getInt(auSizeLength);
					}
					else if (constantSize > 0)
					{
						auSize = constantSize;
					}
	
	
					// The first access unit carries an absolute value and later ones add deltas to
					// it; cts is only logged.
					if (first && timestampLength > 0)
					{
						if (br.remaining() < timestampLength)
							break;
						cts = br.getInt(timestampLength);
					}
					else if (!first && timestampDeltaLength > 0)
					{
						if (br.remaining() < timestampDeltaLength)
							break;
						cts += br.getInt(timestampDeltaLength);
					}
	
	
					sizeDelta = 0;
					sizeDeltaLen = 0;
					if (sizeDeltaLength > 0)
					{
						if (br.remaining() < 1)
							break;
						// A one-bit presence flag comes before the optional delta, so a 0 bit
						// reads no delta.
						sizeDeltaLen = br.getBit();
						if (sizeDeltaLen > 0)
						{
							if (br.remaining() < sizeDeltaLength)
								break;
							sizeDelta = br.getIntSigned(sizeDeltaLength);
						}
					}
					
					durationDelta = 0;
					durationDeltaLen = 0;
					if (durationDeltaLength > 0)
					{
						if (br.remaining() < 1)
							break;
						durationDeltaLen = br.getBit();
						if (durationDeltaLen > 0)
						{
							if (br.remaining() < durationDeltaLength)
								break;
							durationDelta = br.getIntSigned(durationDeltaLength);
						}
					}
	
					
					randomAccess = 0;
					if (randomAccessBitLength > 0)
					{
						if (br.remaining() < 1)
							break;
						randomAccess = br.getBit();
					}
					auxData = 0;
					if (auxDataLength > 0)
					{
						if (br.remaining() < auxDataLength)
							break;
						auxData = br.getInt(auxDataLength);
					}
	
	
					// The first access unit keeps the packet timestamp; with sizeDeltaLen 0, later
					// ones advance by defaultDuration or by samples per frame, so with 1024 the
					// second sits at start+1024 and the third at start+2048.
					if (!first)
					{
						newTimecode = timecodeRollover.get();
						if (sizeDeltaLen == 0)
						{
							int duration = defaultDuration>0?defaultDuration:inputTrack.getSamplesPerFrame();
							newTimecode += duration;
						}
						else
							newTimecode += startTimecode + sizeDelta;
						timecodeRollover.setAbs(newTimecode);
					}
	
					// The duration delta is applied on top of the timecode for every access unit,
					// including the first.
					if (durationDeltaLen > 0)
					{
						newTimecode = timecodeRollover.get() + durationDelta;
						timecodeRollover.setAbs(newTimecode);
					}
	
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 745 / 135) + marker + Base64.regionMatches("", 53 - -59) + timecodeRollover.get() + Base64.regionMatches("", 43 * 49) + auSize + FileChunk.startsWith(818 / 195, "") + cts + Base64.regionMatches("", 42 + 28) + sizeDelta + FileChunk.startsWith(-14 - -7, "") + durationDelta + Base64.regionMatches("", 43 * 19) + randomAccess + FileChunk.startsWith(63 * 21, "") + auxData);
	
					if (auSize > 0)
					{
						// The payload offset adds the AU-header section, auHeaderBytes and the
						// sizes of the earlier access units in this packet to the packet's start.
						int auBytesOffset = dataLen+extPos+auLen;
						
						auBytesOffset += this.auHeaderBytes;
						auBytesOffset += dataPos;
						
						// check to make sure there's enough data for the access unit... if not, skip it since it'll be corrupt
						if ((dataLen+newDataLen-auBytesOffset)>=auSize)
						{							
							// A new packet is stamped with the current access unit's timecode;
							// both branches below clear pendingPacket again after its fragment is
							// added.
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(RTPPacket.TYPE_AUDIO);
								pendingPacket.setCodec(RTPPacket.CODEC_AAC);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(timecodeRollover.get());
							}
							
							PacketFragment fragment = new PacketFragment(dataBuffer,auBytesOffset, auSize);
							pendingPacket.addFragment(fragment);
							
							IPacketFragment tmpfragment = (IPacketFragment) pendingPacket.getFragments().get(0);
							// Seven bytes is the size of an ADTS header without CRC, the most that
							// is stripped below.
							if (tmpfragment != null && tmpfragment.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(tmpfragment.getBuffer(), tmpfragment.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(-28 - 62, "") + pendingPacket.getSize() + FileChunk.startsWith(117 + 10, "") + aacFrame.toString());

									// if ADTS
									if (aacFrame.getSize() == pendingPacket.getSize())
									{
										if (inputTrack.getCodecConfig() == null)
										{
											// The header fields are packed into a two-byte AAC
											// codec config.
											byte[] trackCodecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, trackCodecConfig, 0);
											inputTrack.setCodecConfig(trackCodecConfig);
										}

										tmpfragment.setOffset(tmpfragment.getOffset() + 7);
										tmpfragment.setLen(tmpfragment.getLen() - 7);
										pendingPacket.setSize(pendingPacket.getSize() - 7);
									}
								}
							}
							
							// Until RTCP time sync is ready the access unit is discarded, and
							// checkRTCPMissingWarning is given a chance to report it.
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(inputTrack, pendingPacket.getTimecode());
							if (!isTimeSyncReady)
							{
								pendingPacket = null;
								if (!isTimeSyncReady)
									checkRTCPMissingWarning();
								
							}
							else
							{
								long forcedTimecode = timecodeRollover.get();
								
								// The extended RTP timecode is turned into the output time using
								// the track timescale.
								long timecodeMS = rtcpHandler.convertTimeSyncTimecode(forcedTimecode, timescale);
								
								if (aacHeaderEnabled)
								{					
									byte[] codecConfig = inputTrack.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", -36 - -25)+DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 951 / 193)+aacFrame.toString());
										}
										
										RTPUtils.writeCodecConfig(inputTrack, timecodeMS,codecConfig);
									}
									
									aacHeaderEnabled = false;
								}

																	
								if (debugLog)
									pendingPacket.setDebugLog(true); 
								
								// Once written, the pending packet is dropped so that the next
								// access unit starts a fresh one.
								pendingPacket.write(inputTrack,timecodeMS);      
								pendingPacket = null;
							}
						}
					}
	
					// dataPos advances even for access units skipped for lack of data, so later
					// units in the same packet keep their correct offsets.
					dataPos += auSize;
					index++;
					first = false;
	
					// The loop ends once the bits read reach the AU-headers length, so a 32-bit
					// length with 16-bit headers yields two access units.
					if (br.count() >= nbrbits)
						break;
				}
				while(true);
				
			}
			
			// Keeps the final access unit's timecode for getAdjTimecode.
			lastTimecode = timecodeRollover.get();
		}
		catch (Exception e)
		{
			// An exception ends work on this packet only; access units already written before it
			// stay written.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(121 - 112, "") + e.toString());
			e.printStackTrace();
		}
		
	}

	public void startup(RTPTrack seedTrack)
	{
		// Links the generic RTCP event handler back to getAdjTimecode and adds it as a listener on
		// rtcpHandler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, seedTrack);
	}
	
	public void shutdown(RTPTrack seedTrack)
	{
	}
	
	/**
	 * Returns -1 until a packet has been processed and time sync is ready for the last timecode;
	 * after that it returns that timecode converted with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale()); 
		return -1;
	}
}
