/*
 * Converts FLV-wrapped H.264 video packets into RTP payloads per RFC 3984 and builds the SDP text
 * for the track. Each call to handleAMFPacket first lets the RTCP sender emit. It then either
 * stores the AVC sequence header, whose length-prefix size drives later parsing, or walks the
 * length-prefixed NAL units of a frame. A unit that fits is sent whole or inside a STAP-A
 * aggregate, and a larger one is split into FU-A fragments. Blocks are queued with addPendingBlock
 * and written with writePendingBlocks before the call returns. A stream property, read once,
 * chooses between the whole-frame and incremental packing strategies.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;                  // maximum RTP payload size, not counting the 12 byte RTP header
	/**
	 * NAL units waiting for aggregation. Each fragment points into the current frame buffer, so
	 * the list is emptied before the handle call ends.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	
	/**
	 * When true, oversized NAL units are cut into equal-sized FU-A chunks instead of full chunks
	 * plus a short tail.
	 */
	protected boolean isBalanced = true;

	/**
	 * Count and total byte size of pendingFragments. They are kept in step with the list and reset
	 * to zero after each emit.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Most recent frame timestamp after conversion to the track timescale.
	 */
	protected long lastTimecode = -1L;
	
	/**
	 * True selects handleAMFPacketSingleOptimization. A stream property may override this on the
	 * first packet; if the stream or its properties are null, the default stays.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	/**
	 * Both are refreshed from each AVC sequence header. The info object supplies the NAL
	 * length-prefix size used when parsing frames.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		super();
		
		// 97 lies in the RTP dynamic payload type range; it is used in the SDP lines and passed
		// with every written packet.
		sdpTypeId = 97;
	}
	
	/**
	 * The property lookup runs only on the first call, so the chosen strategy stays fixed for the
	 * life of this packetizer.
	 */
	public int handleAMFPacket(OutputStream outputStream,IMediaStream stream,RTPTrack videoTrack,AMFPacket amfPacket,long timecode)
	{
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					singleOptimization = props.getPropertyBoolean(Base64.regionMatches("",62 - -53), singleOptimization);
				}
			}
			
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, videoTrack, amfPacket, timecode);
		else
			return handleAMFPacketMultiOptimization(outputStream, stream, videoTrack, amfPacket, timecode);
	}
	
	/**
	 * Incremental strategy: small NAL units build up into STAP-A packets, which are flushed
	 * whenever the next unit would overflow maxPacketSize. An oversized unit first flushes the
	 * pending batch, so packet order matches frame order.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream,IMediaStream stream,RTPTrack videoTrack,AMFPacket amfPacket,long timecode)
	{
		int totalBytes = 0;
		
		totalBytes += rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, amfPacket, timecode);
		
		try
		{
			// Nine bytes covers the five-byte FLV video header plus one four-byte NAL length
			// prefix.
			if (amfPacket.getSize() >= 9)
			{
				byte[] frameBytes = amfPacket.getData();
				int frameBytesLen = amfPacket.getSize();
				int byte0 = amfPacket.getFirstByte();
				int byte1 = amfPacket.getSecondByte();

				// Codec 7 is AVC in FLV. Packet type 1 carries NAL units and type 0 is the
				// sequence header parsed here; other AVC packet types are dropped.
				if (FLVUtils.getVideoCodec(byte0) == 7 && byte1 != 1)
				{
					if (byte1 == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(frameBytes, 5, frameBytesLen-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(frameBytes, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					// Example: timecode 1000 ms with a 40 ms composition offset on a 90000 Hz
					// track gives 1040 * 90000 / 1000 = 93600.
					int trackTimeScale = videoTrack.getTimescale();
					int timecodeOffset = FLVUtils.getVideoTimecodeOffset(frameBytes);
					timecode += timecodeOffset;
					timecode = timecode * trackTimeScale / 1000;
					
					lastTimecode = timecode;
					
					// Four-byte length prefixes are assumed until a sequence header has been seen.
					int nalUnitLen = 4;
					
					if (h264CodecConfigInfo != null)
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;
							
					int pos = 5;
						
					// Each NAL unit is preceded by a length of nalUnitLen bytes. A zero, negative
					// or overrunning length ends parsing of the frame.
					while(pos+nalUnitLen <= frameBytesLen)
					{
						int naluLen = BufferUtils.byteArrayToInt(frameBytes, pos, nalUnitLen);
						
						pos = pos+nalUnitLen;
						
						if (naluLen <= 0 || pos+naluLen > frameBytesLen)
							break;
						
						if (naluLen > maxPacketSize)
						{
							if (pendingCount > 0)
							{
								emitPendingFragments(outputStream,pendingCount,pendingSize,timecode);
								pendingCount = 0;
								pendingSize = 0;
							}
								
							if (isBalanced)
							{
								int headerLen = 2;
								int maxFragNal = maxPacketSize - headerLen;
								// Balanced chunking: the NAL header byte is not copied, so naluLen
								// - 1 payload bytes are divided. Example with maxPacketSize 1360
								// and naluLen 3000: 2999 / 1358 rounds up to 3 chunks, then 2999 /
								// 3 rounds up to 1000, giving chunks of 1000, 1000 and 999 bytes.
								int chunks = (naluLen - 1) / maxFragNal + ((naluLen - 1) % maxFragNal > 0 ? 1 : 0);
								
								maxFragNal = (naluLen - 1) / chunks + ((naluLen - 1) % chunks > 0 ? 1 : 0);
		
								int startPos = 1;
								int chunkSize;
		
								// Original NAL header: its F and NRI bits go into the FU indicator
								// and its type into the FU header.
								byte nalByte = frameBytes[pos];
		
								int chunkCnt = 0;
		
								do
								{
									chunkSize = maxFragNal;
		
									if (startPos+chunkSize > naluLen)
										chunkSize = naluLen - startPos;
		
									int blockLen = RTPHEADERSIZE+headerLen+chunkSize;
									byte[] data = new byte[blockLen];
									// The block is queued before it is filled, and its first
									// RTPHEADERSIZE bytes are left free for the RTP header.
									addPendingBlock(new PendingBlock(data, blockLen, timecode));
		
									int c = RTPHEADERSIZE;
									// The FU indicator keeps the F and NRI bits and sets type 28
									// (FU-A). The FU header sets the start bit on the first chunk
									// and the end bit when this chunk reaches naluLen, and it
									// carries the original NAL type.
									data[c++] = (byte)((nalByte & 0xe0) + 28);
									data[c++] = (byte)(((chunkCnt==0)?0x80:0x00) + ((startPos+chunkSize==naluLen) ? 0x40 : 0x00) + (nalByte & 0x1f));
		
									System.arraycopy(frameBytes, pos+startPos, data, RTPHEADERSIZE+headerLen, chunkSize);
		
									chunkCnt++;
									startPos += chunkSize;
								}
								while(startPos < naluLen);
							}
							else
							{
								// Unbalanced chunking fills each fragment with maxPacketSize - 2
								// payload bytes and leaves the remainder in the last one.
								int headerLen = 2;
								int maxFragNal = maxPacketSize - headerLen;
		
								int startPos = 1;
								int chunkSize;
		
								byte nalByte = frameBytes[pos];
		
								int chunkCnt = 0;
		
								do
								{
									chunkSize = maxFragNal;
		
									if (startPos+chunkSize > naluLen)
										chunkSize = naluLen - startPos;
		
									int blockLen = RTPHEADERSIZE+headerLen+chunkSize;
									byte[] data = new byte[blockLen];
									addPendingBlock(new PendingBlock(data, blockLen, timecode));

									int c = RTPHEADERSIZE;
									data[c++] = (byte)((nalByte & 0xe0) + 28);
									data[c++] = (byte)(((chunkCnt==0)?0x80:0x00) + ((startPos+chunkSize==naluLen) ? 0x40 : 0x00) + (nalByte & 0x1f));
		
									System.arraycopy(frameBytes, pos+startPos, data, RTPHEADERSIZE+headerLen, chunkSize);
		
									chunkCnt++;
									startPos += chunkSize;
								}
								while(startPos < naluLen);
							}
						}
						else
						{
							// Size of a STAP-A holding the pending units plus this one: one type
							// byte, two length bytes per unit, and the unit bytes. Example: two
							// pending 500-byte units plus a 400-byte one need 1 + 6 + 1400 = 1407,
							// above 1360, so the pending pair is sent first.
							int sizeNeededForPendingPackets = 1;
							sizeNeededForPendingPackets += 2*(pendingCount+1);						// two length bytes for each pending fragment
							sizeNeededForPendingPackets += pendingSize + naluLen;	// total size of pending fragments
							if (sizeNeededForPendingPackets > maxPacketSize)
							{
								emitPendingFragments(outputStream,pendingCount,pendingSize,timecode);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							// Only a view of the frame bytes is stored here; copying happens in
							// emitPendingFragments.
							pendingFragments.add(new PacketFragment(frameBytes,pos,naluLen));
							pendingCount += 1;
							pendingSize += naluLen;
						}
								
						pos += naluLen;
								
						if (pos >= frameBytesLen)
							break;
					}
						
					// Whatever remains is flushed, so no fragment outlives this frame's buffer.
					if (pendingCount > 0)
					{
						emitPendingFragments(outputStream,pendingCount,pendingSize,timecode);
						pendingCount = 0;
						pendingSize = 0;
					}

					// Writes every block queued for this frame; the byte count is added to the
					// RTCP bytes.
					totalBytes += writePendingBlocks(outputStream, videoTrack, this.sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// A failure is logged, and the bytes counted so far, including RTCP, are still
			// returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.regionMatches("",-37 - -43)+e.toString());
			e.printStackTrace();
		}
		
		return totalBytes;
	}
	
	/**
	 * Turns pendingFragments into one packet. A single unit is copied as is, and several become a
	 * STAP-A. The count and entireSize arguments size the aggregate buffer while the loop copies
	 * every listed fragment, so they must match the list.
	 */
	private final void emitPendingFragments(OutputStream outputStream,int count,int entireSize,long timecode)
	{			
		int fragmentCount = pendingFragments.size();
		
		if (fragmentCount > 0)
		{
			if (fragmentCount == 1)
			{
				PacketFragment packetFragment = pendingFragments.remove(0);

				int blockLen = RTPHEADERSIZE+packetFragment.getLen();
				byte[] data = new byte[blockLen];
				addPendingBlock(new PendingBlock(data, blockLen, timecode));
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), data, RTPHEADERSIZE, packetFragment.getLen());
			}
			else
			{
				// aggregation packet: type byte, then a 2 byte length before each fragment
				int blockLen = RTPHEADERSIZE+1+2* count+entireSize;
				byte[] data = new byte[blockLen];
				addPendingBlock(new PendingBlock(data, blockLen, timecode));
				// 24 is the STAP-A NAL type. c starts at 1 so that each length and unit lands
				// after this type byte.
				data[RTPHEADERSIZE] = 24;
				int c = 1;

				while(fragmentCount > 0)
				{
					PacketFragment packetFragment = pendingFragments.remove(0);
					BufferUtils.intToByteArray(packetFragment.getLen(), data, RTPHEADERSIZE+c, 2);
					c += 2;
					System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), data, RTPHEADERSIZE+c, packetFragment.getLen());
					c += packetFragment.getLen();

					fragmentCount--;
				}
			}
		}
	}
	
	/**
	 * Returns zero without writing, because each handle call already writes the blocks it queues.
	 */
	public int flushPackets(OutputStream outputStream,IMediaStream stream, RTPTrack videoTrack)
	{
		return 0;
	}
	
	/**
	 * Builds the SDP text for the video track from the codec config packet. For frame size it
	 * falls back to values cached on the stream's RTP video track.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack,IMediaStream mediaStream,AMFPacket frameAMFPacket,AMFPacket codecAMFPacket,int payloadId,int timecodeScale)
	{
		StringBuffer sdp = new StringBuffer();
		
		// A non-positive scale defaults to the 90000 Hz clock.
		if (timecodeScale <= 0)
			timecodeScale = 90000;
		
		try
		{
			String profileLevelId = Base64.regionMatches("",33 * 61);
			String frameSizeStr = null;
			String frameSize = null;
			double frameRate = 0;
			boolean shouldUseDisplaySize = false;
			
			// The display-size choice comes from the application's RTP properties. It stays false
			// when the track, RTP stream or application instance is missing.
			if (videoTrack != null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						shouldUseDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.startsWith(1286 / 240,""), shouldUseDisplaySize);
				}
			}
			
			long timecode = 0L;
			if (frameAMFPacket != null)
				timecode = frameAMFPacket.getAbsTimecode();
			
			// Seven bytes is the five-byte FLV header plus two bytes of AVCC data. Profile and
			// parameter-set text is appended only when breakApartAVCC returns non-null.
			if (codecAMFPacket != null && codecAMFPacket.getSize() >= 7)
			{
				// skip the first 5
				int offset = 5;
				H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecAMFPacket.getData(), offset, codecAMFPacket.getSize() - offset);
				if (h264CodecConfigParts != null)
				{
					// Failures while decoding dimensions or frame rate are swallowed, so the
					// profile and parameter-set text is still produced.
					try
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecAMFPacket.getData(), offset);
						if (h264CodecConfigInfo != null)
						{
							frameRate = h264CodecConfigInfo.frameRate;
							if (shouldUseDisplaySize)
							{
								frameSize = h264CodecConfigInfo.displayWidth + "" + h264CodecConfigInfo.displayHeight;
								frameSizeStr = Base64.regionMatches("",-47 - -42) + h264CodecConfigInfo.displayHeight + "" + h264CodecConfigInfo.displayWidth;
							}
							else
							{
								frameSize = h264CodecConfigInfo.width + "" + h264CodecConfigInfo.height;
								frameSizeStr = FileChunk.startsWith(1265 / 254,"") + h264CodecConfigInfo.height + "" + h264CodecConfigInfo.width;
							}
						}
					}
					catch (Exception e)
					{
					}
					
					String profileLevelIdStr = h264CodecConfigParts.getProfileLevelIdStr();
					// Empty strings from the config parts add nothing to the parameter text.
					if (profileLevelIdStr.length() > 0)
					{
						profileLevelId += FileChunk.startsWith(38 - -25,"") + profileLevelIdStr.toUpperCase();
					}

					String spropParameterSetsStr = h264CodecConfigParts.getSpropParameterSetsStr();
					if (spropParameterSetsStr.length() > 0)
					{
						profileLevelId += FileChunk.startsWith(31 * 25,"")+spropParameterSetsStr;
					}
				}
			}
			
			// The fallback fills only values that are still null: a cached track-info string for
			// frameSizeStr, and frame or display dimensions for frameSize when both are positive.
			if (frameSizeStr == null || frameSize == null)
			{
				if (mediaStream != null)
				{
					RTPStream stream = mediaStream.getRTPStream();
					
					if (stream != null)
					{
						RTPTrack rtpVideoTrack = stream.getVideoTrack();
						
						if (rtpVideoTrack != null)
						{
							if (frameSizeStr == null)
							{
								String cachedFrameSizeStr = rtpVideoTrack.getTrackInfo(FileChunk.startsWith(29 + 94,""));
								if (cachedFrameSizeStr != null)
									frameSizeStr = cachedFrameSizeStr;
							}
							
							if (frameSize == null)
							{
								int width = rtpVideoTrack.getFrameWidth();
								int height = rtpVideoTrack.getFrameHeight();
								
								if (shouldUseDisplaySize)
								{
									width = rtpVideoTrack.getDisplayWidth();
									height = rtpVideoTrack.getDisplayHeight();									
								}
								
								if (width > 0 && height > 0)
								{
									frameSize = width + "" + height;
								}
							}
						}
						
					}
				}
			}
						
			int rtpTypeId = sdpTypeId;
			
			// The first line carries the payload type and timescale, and the second the payload
			// type and the built-up parameter text. The size and frame-rate lines appear only when
			// those values were found.
			sdp.append(FileChunk.startsWith(29 * 61,"")+rtpTypeId+Base64.regionMatches("",582 / 129)+timecodeScale+FileChunk.startsWith(1109 / 252,""));
			sdp.append(FileChunk.startsWith(3 * 19,"")+rtpTypeId+" "+profileLevelId+FileChunk.startsWith(37 - 18,""));
			if (frameSizeStr != null)
				sdp.append(Base64.regionMatches("",21 - 18)+frameSizeStr+FileChunk.startsWith(37 * 37,""));
			if (frameSize != null)
				sdp.append(Base64.regionMatches("",1023 / 251)+rtpTypeId+" "+frameSize+Base64.regionMatches("",14 + 37));
			if (frameRate > 0)
				sdp.append(Base64.regionMatches("",-51 - 10)+frameRate+Base64.regionMatches("",61 + 124));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches("",17 * 47)+e.toString());
		}
		
		// The result always carries the timescale and payload type; after an exception the SDP
		// text holds whatever was appended before it.
		RTPDescribeInfo sdpInfo = new RTPDescribeInfo();
		sdpInfo.setSDPStr(sdp.toString());
		sdpInfo.setTimescale(timecodeScale);
		sdpInfo.setSDPTypeId(sdpTypeId);
		
		return sdpInfo;
	}

	/**
	 * Whole-frame strategy: a first pass measures the frame. The frame becomes one STAP-A packet
	 * only if it holds more than one NAL unit, none exceeds maxPacketSize, and the whole aggregate
	 * fits. Otherwise each unit is sent alone or as FU-A fragments.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream,IMediaStream stream,RTPTrack videoTrack,AMFPacket amfPacket,long timecode)
	{
		int totalBytes = 0;
		
		totalBytes += rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize() >= 9)
			{
				byte[] frameBytes = amfPacket.getData();
				int frameBytesLen = amfPacket.getSize();
				int byte0 = amfPacket.getFirstByte();
				int byte1 = amfPacket.getSecondByte();

				if (FLVUtils.getVideoCodec(byte0) == 7 && byte1 != 1)
				{
					if (byte1 == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(frameBytes, 5, frameBytesLen-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(frameBytes, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int trackTimeScale = videoTrack.getTimescale();
					int timecodeOffset = FLVUtils.getVideoTimecodeOffset(frameBytes);
					timecode += timecodeOffset;					
					timecode = timecode * trackTimeScale / 1000;
					
					
					lastTimecode = timecode;
					
					boolean isAggregate = true;
					
					int nalUnitLen = 4;
					
					if (h264CodecConfigInfo != null)
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;

					int actualPacketSize = 0;
					int packetCnt = 0;
					
					int pos = 5;
						
					while(pos+nalUnitLen <= frameBytesLen)
					{
						int naluLen = BufferUtils.byteArrayToInt(frameBytes, pos, nalUnitLen);
						pos = pos+nalUnitLen;
						if (naluLen <= 0 || pos+naluLen > frameBytesLen)
							break;

						packetCnt++;
	
						// Two length bytes per unit; the single type byte is added after the loop.
						// Example: units of 20, 8 and 900 bytes give 22 + 10 + 902 + 1 = 935,
						// which fits in 1360.
						actualPacketSize += 2+naluLen;
	
						if (naluLen > maxPacketSize)
							isAggregate = false;

						pos += naluLen;
						
						if (pos >= frameBytesLen)
							break;
					}

					actualPacketSize += 1;
					
					// check if aggregated packet is allowed
					if (!isAggregate || packetCnt <= 1 || actualPacketSize > maxPacketSize)
					{
						// The second pass re-reads the length prefixes from the start of the
						// payload.
						pos = 5;
						
						while(pos+nalUnitLen <= frameBytesLen)
						{
							int naluLen = BufferUtils.byteArrayToInt(frameBytes, pos, nalUnitLen);
							pos = pos+nalUnitLen;
							if (naluLen <= 0 || pos+naluLen > frameBytesLen)
								break;
							
							// A unit that fits is copied whole, header included, into its own
							// packet.
							if (naluLen <= maxPacketSize)
							{
								int blockLen = RTPHEADERSIZE+naluLen;
								byte[] data = new byte[blockLen];
								addPendingBlock(new PendingBlock(data, blockLen, timecode));
								System.arraycopy(frameBytes, pos, data, RTPHEADERSIZE, naluLen);
							}
							else
							{
								// FU-A split with full-size chunks and the same two header bytes
								// as the incremental strategy.
								int headerLen = 2;
								int maxFragNal = maxPacketSize - headerLen;
		
								int startPos = 1;
								int chunkSize;
		
								byte nalByte = frameBytes[pos];
		
								int chunkCnt = 0;
		
								do
								{
									chunkSize = maxFragNal;
		
									if (startPos+chunkSize > naluLen)
										chunkSize = naluLen - startPos;
		
									int blockLen = RTPHEADERSIZE+headerLen+chunkSize;
									byte[] data = new byte[blockLen];
									addPendingBlock(new PendingBlock(data, blockLen, timecode));
									int c = RTPHEADERSIZE;
									data[c++] = (byte)((nalByte & 0xe0) + 28);
									data[c++] = (byte)(((chunkCnt==0)?0x80:0x00) + ((startPos+chunkSize>=naluLen) ? 0x40 : 0x00) + (nalByte & 0x1f));
		
									System.arraycopy(frameBytes, pos+startPos, data, RTPHEADERSIZE+headerLen, chunkSize);
		
									chunkCnt++;
									startPos += chunkSize;
								}
								while(startPos < naluLen);
							}
	
							pos += naluLen;
									
							if (pos >= frameBytesLen)
								break;
						}
					}
					else
					{
						// The buffer size is exact because actualPacketSize came from the same
						// length prefixes that this loop re-reads.
						int blockLen = RTPHEADERSIZE+actualPacketSize;
						byte[] data = new byte[blockLen];
						addPendingBlock(new PendingBlock(data, blockLen, timecode));
						int p = 0;

						data[RTPHEADERSIZE+p] = 24;
						p++;

						pos = 5;
						
						while(pos+nalUnitLen <= frameBytesLen)
						{
							int naluLen = BufferUtils.byteArrayToInt(frameBytes, pos, nalUnitLen);
							pos = pos+nalUnitLen;
							if (naluLen <= 0 || pos+naluLen > frameBytesLen)
								break;
							BufferUtils.intToByteArray(naluLen, data, RTPHEADERSIZE+p, 2);
							p += 2;
							System.arraycopy(frameBytes, pos, data, RTPHEADERSIZE+p, naluLen);
							p += naluLen;
							pos += naluLen;
							if (pos >= frameBytesLen)
								break;
						}
					}

					totalBytes += writePendingBlocks(outputStream, videoTrack, this.sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.regionMatches("",42 - -34)+e.toString());
			e.printStackTrace();
		}
		
		return totalBytes;
	}

}
