/*
 * Sends each AAC frame as its own RTP packet behind a LATM length prefix, with no grouping, so
 * flushPackets has nothing to send. Timestamps use the same sample-rate scaling and sampleCount
 * stepping as the grouped AAC packetizer. getDescribeInfo builds the session description. Rate and
 * channels come from the config packet or from an RTP source track. Format parameters come from
 * that track's info or from defaults, with a 6-byte config string built bit by bit when the track
 * supplies none.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer 
{
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	
	
	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}

	/**
	 * Returns RTCP bytes plus the RTP packet size; rtcpSender must already have been set by init.
	 */
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		int ret = 0;

		ret += rtcpSender.sendRTCP(out, this, stream, rtpTrack, packet, timecode);
		
		try
		{
			if (packet.getSize() >= 4)
			{
				int firstByte = packet.getFirstByte();
				int secondByte = packet.getSecondByte();
				int codec = FLVUtils.getAudioCodec(firstByte);
				// In FLV audio data, a second byte of 1 marks raw AAC frames. AAC packets with any
				// other value, such as config packets, are skipped, while packets of other codecs
				// pass.
				if(codec != FLVUtils.CODEC_AUDIO_AAC || secondByte == 1)
				{
					// The stream's config packet is consulted only while timescale is negative, so
					// a rate set by getDescribeInfo stays.
					if (timescale < 0)
					{
						AMFPacket configPacket = stream.getAudioCodecConfigPacket(timecode);
						if (configPacket != null && configPacket.getSize() >= 4)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
							if (frame!=null)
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
						
						// Keeps timestamps on a sampleCount grid while they stay within 1 ms of
						// the packet time, and otherwise resyncs to the rescaled value.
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
								lastAACTimecode=Math.round((timecode * lastAACSampleRate)/1000.0);
							}
						}						
						else
						{			
							lastAACSampleRate=timescale;
							lastAACTimecode=Math.round((timecode * lastAACSampleRate)/1000.0);
						}
						
						byte[] data = packet.getData();
						int offset = 2;
						int len = packet.getSize() - offset;
						
						// LATM PayloadLengthInfo: runs of 0xff followed by the remainder
						byte[] auMuxLenBuf = new byte[6];
						int p=0;
						int remain = len;
						// Example: a 600-byte frame gives ff ff 5a, which is 255 + 255 + 90.
						while(remain > 0xff)
						{
							auMuxLenBuf[p++] = (byte)0xff;
							remain-=0xff;
						}
						
						// Exactly 255 left, e.g. a 510-byte frame after one run, is written as ff
						// 00, because a 0xff byte means another length byte follows.
						if (remain==0xff)
						{
							auMuxLenBuf[p++] = (byte)0xff;
							auMuxLenBuf[p++] = (byte)0x00;
						}
						else
							auMuxLenBuf[p++] = (byte)remain;
						
						int auMuxLenBufLen = p;
						int blockLen = RTPHEADERSIZE + auMuxLenBufLen + len;
						
						byte[] block = new byte[blockLen];
						PendingBlock pb = new PendingBlock(block,blockLen,aacTimecode);
						addPendingBlock(pb);
	
						System.arraycopy(auMuxLenBuf, 0, block, RTPHEADERSIZE,auMuxLenBufLen);
						System.arraycopy(data, offset, block, RTPHEADERSIZE + auMuxLenBufLen, len);
						
						// Sent at once as a one-block batch, so every packet carries the marker
						// bit.
						ret +=writePendingBlocks(out, rtpTrack, sdpTypeId);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.startsWith(35 * 5, "") + e.toString());
			e.printStackTrace();
		}
 
		return ret;
	}
	
	/**
	 * Frames are never held back between calls.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	/**
	 * Sets this.timescale, channels and possibly sampleCount as side effects that handleAMFPacket
	 * uses.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket audioPacketConfig, int videoTypeId, int timescale)
	{
		StringBuffer ret = new StringBuffer();

		channels = 0;
		this.timescale = timescale;

		try
		{
			long timecode = (audioPacket == null)? 0:audioPacket.getAbsTimecode();
		
			// Defaults for when no RTP source track supplies values. A numeric -1 drops that
			// parameter from the format line; a null cpresent is replaced by a generated config.
			String cpresent = null;
			int bufferFullness = 0;
			int streamType = 15;
			int profileLevelId = 2;
			int objectType = -1;
			int audioTimescale=-1;
			int audioChannelCount=-1;
			int profileObjectType = 2;
			int sampleRate = 4;
			int channelConfig = 2;
			int frameLengthType = 0;
			int latmBufferFullness = 0xff;
	        
	        
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						// Only an RTP source audio track whose encoding info matches the expected
						// name is read. A missing numeric entry sets its value to -1, so it is
						// left out; an entry that fails to parse keeps its default.
						String encodingType = audioTrack.getTrackInfo(FileChunk.startsWith(10 - -10, ""));
						if (encodingType != null
								&& encodingType.equalsIgnoreCase(FileChunk.startsWith(15 - 20, "")))
						{							
							String bufferFullnessStr=audioTrack.getTrackInfo(FileChunk.startsWith(118 + 12, ""));
							if(bufferFullnessStr!=null)
							{
								try
								{
									bufferFullness = Integer.parseInt(bufferFullnessStr);
								}
								catch(Exception e){}
							}
							else
								bufferFullness=-1;
						
							String cpresentstr = audioTrack.getTrackInfo(FileChunk.startsWith(43 - -30, ""));
							if(cpresentstr!=null)
								cpresent = cpresentstr;
							
							String objectTypeStr=audioTrack.getTrackInfo(Base64.regionMatches("", 1116 / 248));
							if(objectTypeStr!=null)
							{
								try
								{
									objectType = Integer.parseInt(objectTypeStr);
								}
								catch(Exception e){}
							}
							else
								objectType = -1;
							
							String streamTypeStr=audioTrack.getTrackInfo(FileChunk.startsWith(61 * 29, ""));
							if(streamTypeStr!=null)
							{
								try
								{
									streamType = Integer.parseInt(streamTypeStr);
								}
								catch(Exception e){}
							}
							else
								streamType=-1;
							
							String profileLevelIdStr=audioTrack.getTrackInfo(Base64.regionMatches("", 7 * 13));
							if(profileLevelIdStr!=null)
							{
								try
								{
									profileLevelId = Integer.parseInt(profileLevelIdStr);
								}
								catch(Exception e){}
							}
							else
								profileLevelId=-1;
							
							audioTimescale = audioTrack.getTimescale();
							audioChannelCount = audioTrack.getChannelCount();
						}
					}					
				}
			}
			
			// Without a config packet, the defaults 2, 4 and 2 for object type, rate index and
			// channel index go into the generated config.
			byte[] audioExtraData = new byte[1];
			if (audioPacketConfig != null && audioPacketConfig.getSize() >= 4)
			{
				int size = audioPacketConfig.getSize() - 2;
				audioExtraData = new byte[size];
				System.arraycopy(audioPacketConfig.getData(), 2, audioExtraData, 0, audioExtraData.length);
				AACFrame frame = AACUtils.decodeAACCodecConfig(audioExtraData, 0);
				if (frame!=null)
				{
					if (this.timescale <= 0)
						this.timescale = frame.getSampleRate();
					channels = frame.getChannels();
		        	profileObjectType = frame.getProfileObjectType();
		    		sampleRate = frame.getRateIndex();
		    		channelConfig = frame.getChannelIndex();
		        }				
			}
			
            // Writes 48 bits, exactly filling the 6-byte buffer, so the hex string is 12
            // characters. Object type, rate index and channel index sit in the middle as 5, 4 and
            // 4 bits.
            if(cpresent==null)
            {
				byte[] audioExtraDataTemp = new byte[6];
				BitWriter bw = new BitWriter(audioExtraDataTemp);
				bw.putInt(1, 0);
				bw.putInt(1, 1);
				bw.putInt(6, 0);
				bw.putInt(4, 0);
				bw.putInt(3, 0);
				bw.putInt(5, profileObjectType);
				bw.putInt(4, sampleRate);
				bw.putInt(4, channelConfig);
				bw.putInt(3, frameLengthType); // GASpecificConfig (3 bits)
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(8, latmBufferFullness);
				bw.putInt(6, 0);
				cpresent = BufferUtils.encodeHexString(audioExtraDataTemp);
			}
			
			// A track rate above the current rate doubles sampleCount, e.g. 24000 from the config
			// and 48000 from the track turn 1024 into 2048, which handleAMFPacket then steps by.
			if(audioTimescale>0)
			{
				if(audioTimescale>this.timescale)
					sampleCount = sampleCount<<1;
				this.timescale=audioTimescale;
				this.channels = audioChannelCount;
			}
            
            ret.append(FileChunk.startsWith(11 * 47, "") + sdpTypeId + FileChunk.startsWith(28 - 21, "") + this.timescale + "" + channels + Base64.regionMatches("", 1403 / 230));
            
            // Parameters are added in a fixed order (stream type, profile level, buffer fullness,
            // upper-cased config, object type), each only when it is set.
            String fmtpLines = "";
            if(streamType>=0)
            	fmtpLines +=Base64.regionMatches("", 31 + 65) + streamType;            
            if(profileLevelId>=0)
            	fmtpLines +=Base64.regionMatches("", 335 / 51) + profileLevelId;
            if(bufferFullness>=0)
            	fmtpLines +=FileChunk.startsWith(56 - 24, "") + bufferFullness;            
            if(cpresent!=null)
            	fmtpLines +=FileChunk.startsWith(822 / 124, "") + cpresent.toUpperCase();
            if(objectType>=0)            	
            	fmtpLines +=FileChunk.startsWith(16 - 38, "") + objectType;
            // Removes the first character of the joined list before the list follows the payload
            // type and a space.
            if(fmtpLines.length()>0)
            	fmtpLines = fmtpLines.substring(1);
            ret.append(Base64.regionMatches("", 6 - 22) + sdpTypeId + " " + fmtpLines + Base64.regionMatches("", 21 * 31));
            
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches("", 77 - 58) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(ret.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;	
	}
}
