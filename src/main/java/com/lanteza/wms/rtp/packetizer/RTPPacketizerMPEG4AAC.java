/*
 * Packs AAC frames from audio packets into RTP payloads that carry a 16-bit AU-headers-length
 * field and one 2-byte AU header per frame. Small frames wait in pendingFragments until the group
 * reaches maxAudioGroupSize or maxPacketSize, a large frame arrives, or flushPackets is called;
 * writeAggregate then builds one packet from them. Frames too big for one packet are split across
 * several. RTP timestamps run at the AAC sample rate, taken from getDescribeInfo or from the
 * stream's config packet, and step by sampleCount per frame to stay continuous.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit on the payload after the RTP header; both the splitting test and the grouping test
	 * measure against it.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected int maxAudioGroupSize = 4;

	/**
	 * These three hold the count, total bytes and RTP timestamp of the frames waiting in
	 * pendingFragments. A timestamp of -1 means no frame is waiting, and all three are reset
	 * together after each aggregate is written.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;

	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;
	/**
	 * Rate and RTP timestamp of the previous frame, used to step timestamps by sampleCount instead
	 * of rescaling each millisecond value.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;



	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}

	/**
	 * Returns RTCP bytes plus every RTP packet written, headers included. rtcpSender must already
	 * have been set by init.
	 */
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		int ret = 0;

		// Reads the group-size property once, on the first packet; a null stream keeps the default
		// of 4.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(FileChunk.startsWith(25 * 37, ""), maxAudioGroupSize);
			}
			
			inited = true;
		}
		
		ret += rtcpSender.sendRTCP(out, this, stream, rtpTrack, packet, timecode);

		try
		{
			if (packet.getSize() >= 4)
			{
				int firstByte = packet.getFirstByte();
				int secondByte = packet.getSecondByte();
				int codec = FLVUtils.getAudioCodec(firstByte);
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					// The lookup runs only while timescale is negative, so a rate set by
					// getDescribeInfo skips it. The config bytes start after the two leading
					// packet bytes.
					if (timescale < 0)
					{
						AMFPacket configPacket = stream.getAudioCodecConfigPacket(timecode);
						if (configPacket != null && configPacket.getSize() >= 4)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
							if (frame != null)
							{
								timescale = frame.getSampleRate();
								channels = frame.getChannels();
								sampleCount = frame.getSampleCount();
							}
						}
					}

					if (timescale > 0)
					{
						long aacTimecode = Math.round((timecode * timescale) / 1000.0);
						
						// With the rate unchanged, the next timestamp is predicted as the last one
						// plus sampleCount, and it is used if it maps back to within 1 ms of the
						// packet time. Example at 44100 Hz: 44100 + 1024 = 45124, which is 1023.2
						// ms, so a packet at 1022 to 1024 ms takes 45124. Otherwise the counter
						// resyncs to the rescaled value.
						if(lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							long tempTimecode = lastAACTimecode + (long)(sampleCount);
							int timecodeDiff = (int)Math.abs(Math.round(((double)tempTimecode*1000.0)/((double)lastAACSampleRate)) - timecode);
							if(timecodeDiff<=1)
							{
								aacTimecode=tempTimecode;
								lastAACTimecode=aacTimecode;
							}
							else
							{
								lastAACTimecode=Math.round((timecode*lastAACSampleRate)/1000.0);
							}
						}						
						else
						{
							// On the first frame or after a rate change, the counter starts from
							// the rescaled time, e.g. 1000 ms at 44100 Hz gives 44100.
							lastAACSampleRate=timescale;
							lastAACTimecode=Math.round((timecode*lastAACSampleRate)/1000.0);
						}

						byte[] data = packet.getData();
						// Skips the two leading bytes read as firstByte and secondByte; the rest
						// is the frame.
						int offset = 2;
						int len = packet.getSize() - offset;
						// AU size in bits
						int auLen = len * 8;

						// The frame does not fit once the 4 payload header bytes are added, which
						// means more than 1356 bytes at the default size. Frames already queued go
						// out first, so output keeps frame order.
						if ((4 + len) > maxPacketSize)
						{
							// write any pending aggregates
							writeAggregate(out, pendingCount, pendingSize, pendingTimecode);
							ret += writePendingBlocks(out, rtpTrack, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							int dataPacketSize = maxPacketSize - 2 - 2;
							// Uses as few packets as fit, then evens out their sizes. 3000 bytes
							// gives 3 packets of 1000. 1357 bytes gives 2 packets with blockSize
							// 679, and the last one is clamped to 678 below.
							int numPackets = (len / dataPacketSize ) + ( (len % dataPacketSize > 0) ? 1 : 0);
							int blockSize = (len / numPackets) + ((len % numPackets > 0) ? 1 : 0);
							
							int p = 0;
							int i = 0;
							do
							{
								int bytesToSend = blockSize;
								if (p + bytesToSend > len)
									bytesToSend = len - p;
								int blockLen = RTPHEADERSIZE + 4 + bytesToSend;
								byte[] block = new byte[blockLen];
								// Every fragment of a frame carries the same timestamp.
								PendingBlock pb = new PendingBlock(block,blockLen,timecode * timescale / 1000);
								addPendingBlock(pb);

								// Payload(0): AU Header Length
								BufferUtils.intToByteArray(0x0010, block, RTPHEADERSIZE + 0, 2);
								// Payload(2): AU Header
								BufferUtils.intToByteArray(auLen, block, RTPHEADERSIZE + 2, 2);

								// Each fragment's AU header repeats the whole frame's size, not
								// the fragment's; in the 3000-byte example all three carry 24000.
								System.arraycopy(data, offset + p, block, RTPHEADERSIZE + 4, bytesToSend);

								i++;
								p += bytesToSend;
							}
							while (p < len);

							// The marker goes only on the last fragment, because
							// writePendingBlocks marks the final block of a batch.
							ret+=writePendingBlocks(out, rtpTrack, sdpTypeId);
						}
						else
						{
							// Payload size if this frame joined the group: the 2-byte
							// AU-headers-length, 2 bytes per AU header, and all frame bytes. With
							// 3 waiting frames totalling 900 bytes and a new 400-byte frame: 2 + 8
							// + 1300 = 1310, which is within 1360.
							int expectedSize = 2 + 2 * (pendingCount + 1) + (pendingSize + len);

							// When the group is full or would overflow, it is flushed first so the
							// new frame starts a fresh group.
							if (pendingCount >= maxAudioGroupSize || expectedSize > maxPacketSize)
							{
								writeAggregate(out, pendingCount, pendingSize, pendingTimecode);
								ret += writePendingBlocks(out, rtpTrack, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}

							pendingFragments.add(new PacketFragment(data, offset, len));
							pendingCount++;
							pendingSize += len;
							// The group's timestamp is taken from its first frame.
							if (pendingTimecode < 0)
								pendingTimecode = aacTimecode;
						}
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches("", 10 - -38) + e.toString());
			e.printStackTrace();
		}

		
		return ret;
	}

	/**
	 * Builds one queued block from pendingFragments without sending it, so writePendingBlocks must
	 * follow. After the RTP header come the AU-headers-length in bits (16 per frame, so 48 for 3
	 * frames), each frame's 2-byte size header, then the frame bytes in the same order. The count
	 * argument must match the list size, which handleAMFPacket keeps true by incrementing
	 * pendingCount on each add. With no fragments, nothing is queued.
	 */
	private final void writeAggregate(OutputStream out, int pendingFragmentCount, int pendingFragmentSize, long pendingFragmentTimecode)
	{
		int count = pendingFragments.size();
		if (count > 0)
		{
			// RTP header(RTPHEADERSIZE) + AU Header Length (2 octets) + (AU Header(2 octets) * # of AUs) + len
			int len = RTPHEADERSIZE + 2 + (pendingFragmentCount * 2) + pendingFragmentSize;
			
			byte[] block = new byte[len];
			PendingBlock pb = new PendingBlock(block,len,pendingFragmentTimecode);
			addPendingBlock(pb);

			// Payload(0): AU Header Length
			int payloadOffset = 0;
			BufferUtils.intToByteArray(pendingFragmentCount * 2 * 8, block, RTPHEADERSIZE + payloadOffset, 2);
			payloadOffset += 2;

			for (int i = 0; i < count; i++)
			{
				PacketFragment pf = pendingFragments.get(i);
				BufferUtils.intToByteArray(pf.getLen() * 8, block, RTPHEADERSIZE + payloadOffset, 2);
				payloadOffset += 2;
			}

			for (int i = 0; i < count; i++)
			{
				PacketFragment pf = pendingFragments.get(i);
				System.arraycopy(pf.getBuffer(), pf.getOffset(), block, RTPHEADERSIZE + payloadOffset, pf.getLen());
				payloadOffset += pf.getLen();

			}

			pendingFragments.clear();
		}

	}

	/**
	 * Sends a partly filled group. Call it when no more packets will come, so the last frames are
	 * not held back.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack)
	{
		int ret = 0;
		
		if (pendingCount > 0)
		{
			writeAggregate(out, pendingCount, pendingSize, pendingTimecode);
			ret += writePendingBlocks(out, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return ret;
	}

	/**
	 * Sets this.timescale and channels as side effects that handleAMFPacket then uses. A positive
	 * timescale argument wins; otherwise the config's sample rate is used. Without a config
	 * packet, the encoded config data is a one-byte zero array.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket audioPacketConfig, int videoTypeId, int timescale)
	{
		StringBuffer ret = new StringBuffer();

		channels = 0;

		this.timescale = timescale;

		try
		{

			long timecode = (audioPacket == null) ? 0 : audioPacket.getAbsTimecode();

			byte[] audioExtraData = new byte[1];
			if (audioPacketConfig != null && audioPacketConfig.getSize() >= 4)
			{
				int len = audioPacketConfig.getSize() - 2;
				audioExtraData = new byte[len];
				System.arraycopy(audioPacketConfig.getData(), 2, audioExtraData, 0, audioExtraData.length);
				AACFrame frame = AACUtils.decodeAACCodecConfig(audioExtraData, 0);
				if (frame != null)
				{
					if (this.timescale <= 0)
						this.timescale = frame.getSampleRate();
					channels = frame.getChannels();
				}
			}

			// The first line carries payload type, clock rate and channel count; the second
			// carries the payload type and the hex-encoded config bytes.
			ret.append(Base64.regionMatches("", 4 - -12) + sdpTypeId + Base64.regionMatches("", 49 * 15) + this.timescale + "" + channels + FileChunk.startsWith(15 * 49, ""));
			ret.append(FileChunk.startsWith(1097 / 180, "") + sdpTypeId + Base64.regionMatches("", 11 * 55) + BufferUtils.encodeHexString(audioExtraData) + FileChunk.startsWith(30 + 33, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches("", 12 + 36) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(ret.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int blockCount)
	{
		this.maxAudioGroupSize = blockCount;
	}

}
