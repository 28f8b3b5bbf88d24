/*
 * Records a live stream's FLV-style audio, video and data packets into a QuickTime-layout file,
 * one batch per call, with a sibling temporary file alongside. The first batch (isInitialWrite)
 * settles the output file: it deletes a stale temporary file, then appends to, versions or deletes
 * an existing recording and writes a new header when not appending. Each batch sniffs codec
 * details once, interleaves the lists by time through FLVUtils, rebases timecodes to the first
 * written packet and hands each payload, minus its FLV tag header, to its track. The final batch
 * flushes the temporary file into the output, writes the moov atom, removes the temporary file and
 * notifies the application instance once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Source of the output path, client id, properties and append flag; writePacketsInternal
	 * dereferences it without a null check, so setParent must run before the first write.
	 */
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;
	private Map extraMetadata = new HashMap();
	private boolean versionFile = false;

	/**
	 * Each pending flag is cleared once codec details for that track have been read from a
	 * non-empty first buffer, so sniffing runs once per writer.
	 */
	private boolean audioInfoPending = true;
	private boolean videoInfoPending = true;
	private boolean dataInfoPending = true;
	/**
	 * While set, the next written audio or video packet has its timecode forced to 0 even if the
	 * shared time base came from another track.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean firstDataPacket = true;
	/**
	 * Codec ids taken from the FLV tag's first byte: the upper nibble for audio and the lower
	 * nibble for video; -1 until one is seen.
	 */
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Bytes of FLV tag header stripped from each payload before it reaches the track, raised to 2
	 * for AAC and 5 for H.264 when the codec is detected.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	private int reservedIndex = 1;
	/**
	 * Holds the output path, the temporary output and the tracks; the track getters on it are
	 * called lazily during codec sniffing.
	 */
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Kept across calls and passed to FLVUtils.interleavePackets each time.
	 */
	private long[] interleaveTimes = new long[3];
	private boolean warnUnknownAudio = true;
	private boolean warnUnknownVideo = true;
	/**
	 * With waitForVideoKeyFrame set, video is dropped until keyFrameFound becomes true, and audio
	 * is dropped while skipUntilKeyFrame is set.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipUntilKeyFrame = false;
	private boolean keyFrameFound = false;
	/**
	 * Absolute timecode of the first written packet of any kind; subtracted from later packets
	 * once timecodeBaseSet is true.
	 */
	private long timeOffset = 0;
	private boolean timecodeBaseSet = false;
	private double reservedValue = 0;
	private long duration = 0;
	private boolean debugLogging = false;
	/**
	 * Length of the recording already on disk when appending, added to onCuePoint times so they
	 * continue after the earlier content.
	 */
	private long appendDuration = 0;
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the stream properties have been read on the first write call.
	 */
	private boolean propertiesLoaded = true;

	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(60 + 72, ""));
	}

	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 17 + 41) + getClientLabel() + FileChunk.startsWith(9 * 27, "") + writerItem);
		this.writerItem = writerItem;
	}
	
	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(33 * 37, "") + getClientLabel() + FileChunk.startsWith(37 * 11, "") + stream);
	}

	/**
	 * Writes one batch and then clears every list it was given, so the caller's buffers are
	 * consumed; extraList may be null.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraList, boolean isInitialWrite, boolean isFinalWrite)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 477 / 120) + getClientLabel() + Base64.regionMatches("", 5 * 29) + isInitialWrite + FileChunk.startsWith(1047 / 198, "") + isInitialWrite);
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, extraList, isInitialWrite, isFinalWrite);
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (extraList != null)
			extraList.clear();
	}
	
	/**
	 * Falls back to a fixed label when there is no stream or client, otherwise uses the client id.
	 */
	private final String getClientLabel()
	{
		String clientLabel = FileChunk.startsWith(40 + 55, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientLabel = client.getClientId() + "";
		}
		return clientLabel;
	}

	/**
	 * The temporary file shares the output's path with a suffix added; the context uses it as
	 * temporary output, and it is opened, extended and closed on every call, then deleted only on
	 * the final write.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List extraList, boolean isInitialWrite, boolean isFinalWrite)
	{
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(3 * 27, "") + getClientLabel() + Base64.regionMatches("", 101 + 33) + isInitialWrite + Base64.regionMatches("", 113 + 59) + isInitialWrite + FileChunk.startsWith(13 * 25, "") + stream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.startsWith(53 * 47, "") + isInitialWrite + Base64.regionMatches("", 56 - 11) + isFinalWrite + FileChunk.startsWith(53 - -1, "") + audioBuffers.size() + FileChunk.startsWith(45 * 7, "") + videoBuffers.size() + FileChunk.startsWith(37 + 116, "") + dataBuffers.size());
		
        File streamFile = stream.getStreamFileForWrite();
		File tmpFile = new File(streamFile.getAbsolutePath() + Base64.regionMatches("", 52 - -40));
		
		// Properties override the recordData and recordOnMetaData values but never reset them,
		// because this block runs once.
		if (propertiesLoaded)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				recordData = props.getPropertyBoolean(Base64.regionMatches("", 520 / 100), recordData);
				recordOnMetaData = props.getPropertyBoolean(FileChunk.startsWith(63 * 59, ""), recordOnMetaData);
			}
			propertiesLoaded = false;
		}
		
		boolean isAppend = false;
		if (isInitialWrite)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.startsWith(-66 - -40, "") + streamFile.getAbsolutePath() + FileChunk.startsWith(100 + 80, "") + tmpFile.getAbsolutePath());
			boolean srcFileExists = false;
			// Local copy, so a failed append forces versioning for this recording without changing
			// the field that isVersionFile reports.
			boolean versionFile = this.versionFile;
			isAppend = stream.isAppend();
			notifyWriteComplete = true;
			
			context.setOutPath(streamFile.getAbsolutePath());

			// A temporary file left from an earlier recording would otherwise be extended by the
			// seek-to-end below.
			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 52 + 124) + getClientLabel() + FileChunk.startsWith(475 / 145, ""));
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			if (streamFile.exists())
			{
				srcFileExists = true;
				if (isAppend)
				{
					RandomAccessFile sourceFile = null;
					RandomAccessFile tmpFileRAF = null;
					try
					{
						sourceFile = new LantezaRandomAccessFile(streamFile, Base64.regionMatches("", 230 / 63));
					}
					catch (Exception e)
					{
					}
					if (sourceFile != null)
					{
						try
						{
							tmpFileRAF = new LantezaRandomAccessFile(tmpFile, Base64.regionMatches("", 110 - 19));
						}
						catch (Exception e)
						{
						}
						if (tmpFileRAF != null)
						{
							// If the existing file cannot be loaded for append, the write falls
							// back to a fresh file and the old one is versioned rather than
							// deleted.
							if (!QTWriterUtils.loadForAppend(sourceFile, tmpFileRAF, context))
							{
								isAppend = false;
								versionFile = true;
							}
							// Read even after a failed load.
							appendDuration = context.getAppendDurationMillis();
						}
					}

					if (tmpFileRAF != null)
					{
						try
						{
							tmpFileRAF.close();
						}
						catch (Exception e)
						{
						}
						tmpFileRAF = null;
					}
					if (sourceFile != null)
					{
						try
						{
							sourceFile.close();
						}
						catch (Exception e)
						{
						}
						sourceFile = null;
					}
				}

				// Not appending: the old file is either moved aside by FileUtils.versionFile or
				// deleted, so the seek to its end below starts at 0.
				if (!isAppend)
				{
					if (versionFile)
						FileUtils.versionFile(streamFile);
					else
					{
						try
						{
							streamFile.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}

			// new file
			if (srcFileExists == false)
			{
				isAppend = false;
			}

		}

		// Only the first buffer of the first non-empty audio batch is inspected; an empty buffer
		// leaves the flag set so a later batch is tried.
		if (audioInfoPending && audioBuffers.size()>0 )
		{
			long atimecode = audioTimecodes.get(0);
            
			ByteBuffer audioBuffer = audioBuffers.get(0);
			if (audioBuffer.limit() > 0)
			{
				// Example: a first byte of 0xAF gives (0xAF >> 4) & 0xf = 10, which is AAC in FLV.
				audioCodecType = (audioBuffer.get(0) >> 4) & 0xf;
				String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.startsWith(1117 / 243, "") + atimecode + FileChunk.startsWith(9 * 7, "") + Integer.toHexString(audioCodecType) + FileChunk.startsWith(29 * 15, "") + audioCodecTypeStr + Base64.regionMatches("", 163 / 53) + audioHeaderSize);

				if (audioCodecType == 10)
				{
					// An AAC tag carries the flags byte plus the AACPacketType byte, so a 100-byte
					// packet writes 98 bytes starting at offset 2.
					audioHeaderSize = 2;
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, atimecode);
				}
				else if (audioCodecType == 2)
				{
					// MP3 codec info is read from the packet bytes themselves, while AAC takes its
					// config from the stream at that timecode.
					byte[] audioData = audioBuffers.get(0).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterUtils.extractMP3CodecInfoFromPacket(audioData, audioTrack);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.startsWith(1175 / 171, "") + audioCodecTypeStr);
				}
				audioInfoPending  = false;
			}
		}

		if (videoInfoPending && videoBuffers.size()>0 )
		{
			long vtimecode = videoTimecodes.get(0);
            
			ByteBuffer videoBuffer = videoBuffers.get(0);
			if (videoBuffer.limit() > 0)
			{
				// Example: a first byte of 0x17 gives 0x17 & 0xf = 7, which is H.264 (AVC).
				videoCodecType = videoBuffer.get(0) & 0xf;
				String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.startsWith(-44 - -18, "") + vtimecode + Base64.regionMatches("", -1 - -37) + Integer.toHexString(videoCodecType) + FileChunk.startsWith(5 * 23, "") + videoCodecTypeStr + Base64.regionMatches("", 334 / 96) + videoHeaderSize);
				if (videoCodecType == 7)
				{
					// An AVC tag has a flags byte, an AVCPacketType byte and a three-byte
					// composition time before the NAL data.
					videoHeaderSize = 5;
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();
					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, vtimecode);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.regionMatches("", 873 / 165) + videoCodecTypeStr);
				}
				videoInfoPending  = false;
			}
		}
		
		// The data track is set up on the first non-empty data batch, with a timescale of 1000 so
		// one tick is one millisecond.
		if (dataInfoPending  && dataBuffers.size()>0 )
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();
			if (dataTrack != null)
			{

				// set up data track codec info
				QTWriterContextTrackCodecConfig dataConfig = new QTWriterContextTrackCodecConfig();
				dataConfig.addDataType(Base64.regionMatches("", 21 - -40));
				dataConfig.addDataType(FileChunk.startsWith(-28 - 7, ""));
				dataTrack.addCodecConfig(dataConfig);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000L);
				dataInfoPending = false;
			}
		}
		
		if (isInitialWrite && waitForVideoKeyFrame)
		{
			// Skipping of audio is armed only when the first batch holds more than two video
			// buffers.
			skipUntilKeyFrame = videoBuffers.size() > 2;
		}
		
		RandomAccessFile outFile = null;
		RandomAccessFile tmpFileRAF = null;
		
		try
		{
			// Both files are opened for each batch and positioned at their ends, so successive
			// calls extend what earlier calls wrote.
			outFile = new LantezaRandomAccessFile(streamFile, Base64.regionMatches("", 55 * 15));
			outFile.seek(outFile.length());
			
			tmpFileRAF = new LantezaRandomAccessFile(tmpFile, Base64.regionMatches("", 13 + 74));
			tmpFileRAF.seek(tmpFileRAF.length());

			context.setTmpOut(tmpFileRAF);

			// Appended files already have their header from the earlier recording.
			if (isInitialWrite)
			{
				if (!isAppend)
					QTWriterUtils.writeNewFileHeader(outFile, context);
			}			
			
			List<AMFPacket> packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, extraList, interleaveTimes);

			int packetCount = packets.size();
			for (int i = 0; i < packetCount; i++)
			{
				AMFPacket packet = packets.get(i);
				// Example: if the first written packet is at 5000 ms it sets timeOffset to 5000
				// and is written at 0; a later packet at 5040 becomes 40, and anything before 5000
				// is clamped to 0.
				long timecodeValue = packet.getAbsTimecode();
				timecodeValue -=timeOffset;
				if (timecodeValue < 0)
					timecodeValue = 0L;
				
				int packetType = packet.getType();

				// Types 18 and 15 are data messages; they are dropped when data recording is off,
				// or when they are onMetaData and onMetaData recording is off.
				if ((packetType == 18 || packetType == 15) && (!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(packet))))
					continue;

				byte[] packetData = packet.getData();
				int packetSize = packet.getSize();
				
				if(packetSize <= 0)
					continue;
				
				int packetFirstByte = packet.getFirstByte();

				if (packetType == 18 || packetType == 15)
				{
					// Whichever track first reaches this point fixes the shared time base for all
					// tracks.
					if(!timecodeBaseSet)
					{
						timeOffset = timecodeValue;
						timecodeValue = 0;
						timecodeBaseSet = true;
					}
					
					// Once per recording, a packet built by the data track for time 0.0 is written
					// ahead of the first data packet if the track returns one.
					if (firstDataPacket)
					{
						byte[] packetOnTextDataBytes = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (packetOnTextDataBytes != null)
							dataTrack.addPacket(outFile, packetOnTextDataBytes, 0, packetOnTextDataBytes.length, false, dataTrack.millisToTimecode(0L));
						firstDataPacket = false;
					}
					
					// Only the cue-point payload is shifted by appendDuration, while the sample
					// itself is placed at the unshifted timecode.
					AMFPacket modifiedPacket = FLVUtils.updateOnCuePointTimecode(packet, timecodeValue + appendDuration);
					if(modifiedPacket != null)
					{
						packet = modifiedPacket;
						packetData = packet.getData();
						packetSize = packet.getSize();
					}
					
					dataTrack.addPacket(outFile, packetData, 0, packetSize, false, dataTrack.millisToTimecode(timecodeValue));
					if (timecodeValue > duration)
						duration = timecodeValue;
				}
				else if (packetType == 8)
				{
					int audioCodecTypeInt = FLVUtils.getAudioCodec(packetFirstByte);
					if (audioCodecTypeInt == FLVUtils.CODEC_AUDIO_AAC || audioCodecTypeInt == 2)	// aac or mp3
					{
						if (packetSize >= 2)
						{
							int packetSecondByte = packet.getSecondByte();
							// AAC packets whose second byte is not 1 carry the decoder config
							// rather than raw audio and are not written as samples.
							if (audioCodecTypeInt == FLVUtils.CODEC_AUDIO_AAC && packetSecondByte != 1)	// not aac raw
									continue; // skip aac headers with no time
						}

						// Audio is dropped until the first video key frame so the recording does
						// not open with sound before a picture.
						if (skipUntilKeyFrame)
							continue;
						
						if(!timecodeBaseSet)
						{
							timeOffset = timecodeValue;
							timecodeValue = 0;
							timecodeBaseSet = true;
						}
						
						if (firstAudioPacket)
						{
							firstAudioPacket = false;
							timecodeValue = 0;
						}
						
						audioTrack.addPacket(outFile,packetData,audioHeaderSize,packetSize-audioHeaderSize, false, audioTrack.millisToTimecode(timecodeValue));
						if (timecodeValue > duration)
							duration = timecodeValue;
					}
					else if (warnUnknownAudio == true)
					{
						String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecTypeInt); 
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.startsWith(15 * 59, "") + audioCodecTypeStr);
						warnUnknownAudio = false;
					}
				}
				else if (packetType == 9)
				{
					int videoCodecTypeInt = FLVUtils.getVideoCodec(packetFirstByte);
					if (videoCodecTypeInt == FLVUtils.CODEC_VIDEO_H264)	// h264
					{
						if (packetSize >= 2)
						{
							int packetSecondByte = packet.getSecondByte();
							// Two-byte packets whose first byte has the bits of 80 set and whose
							// second byte is 0 or 1 are skipped, as are AVC packets that are not
							// NAL units (second byte other than 1).
							if (packetSize == 2 && ((packetFirstByte & 80) == 80) && (packetSecondByte == 0 || packetSecondByte == 1))
								continue;	// skip two-byte video command frames
							else if ((videoCodecTypeInt == FLVUtils.CODEC_VIDEO_H264)
									&& packetSecondByte != 1)	// not avc nalu
								continue; // skip avc headers with no time
						}
						
						// Frame type is read from the first byte's frame-type field and compared
						// with FLVUtils.FLV_KFRAME.
						boolean keyFrame = FLVUtils.getFrameType(packetFirstByte) == FLVUtils.FLV_KFRAME;
						// The first key frame both starts video recording and clears
						// skipUntilKeyFrame so audio resumes from then on.
						if(waitForVideoKeyFrame && !keyFrameFound)
						{
							if(keyFrame)
							{
								keyFrameFound = true;
								skipUntilKeyFrame = false;
							}
							else
								continue;
						}
						
						if(!timecodeBaseSet)
						{
							timeOffset = timecodeValue;
							timecodeValue = 0;
							timecodeBaseSet = true;
						}
						
						if (firstVideoPacket)
						{
							firstVideoPacket = false;
							timecodeValue = 0;
						}
						
					    // The composition offset is the difference of the presentation and decode
					    // times after each is converted to track units, so both go through the
					    // same rounding; it stays 0 when the packet has no offset or is 5 bytes or
					    // shorter.
					    long ctsOffset = 0L;
					    if(videoCodecTypeInt == FLVUtils.CODEC_VIDEO_H264 && packetSize > 5)
					    {
						    long vtc = FLVUtils.getVideoTimecodeOffset(packetData);
						    if(vtc != 0)
						    {
						        long pts_time = timecodeValue + vtc;
						        ctsOffset = videoTrack.millisToTimecode(pts_time) - videoTrack.millisToTimecode(timecodeValue);
						    }
					    }

						videoTrack.addPacket(outFile,packetData,videoHeaderSize,packetSize-videoHeaderSize, keyFrame, videoTrack.millisToTimecode(timecodeValue),ctsOffset);
						if (timecodeValue > duration)
							duration = timecodeValue;
					}
					else if (warnUnknownVideo == true)
					{
						String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecTypeInt);
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.regionMatches("", -4 - -61) + videoCodecTypeStr);
						warnUnknownVideo = false;
					}
				}

			}

			// The moov atom goes after the flushed data; a write that fails partway skips both
			// steps because of the exception handler.
			if (isFinalWrite)
			{
				QTWriterUtils.flush(outFile, tmpFileRAF, context);
				QTWriterUtils.writeMOOVAtom(outFile, context);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.startsWith(49 + 44, "") + streamFile.getPath() + FileChunk.startsWith(41 * 27, "") + e.toString());
			e.printStackTrace();
		}

		if (outFile != null)
		{
			try
			{
				outFile.close();
			}
			catch (Exception e)
			{
			}
			outFile = null;
		}
		
		if (tmpFileRAF != null)
		{
			try
			{
				tmpFileRAF.close();
			}
			catch (Exception e)
			{
			}
			tmpFileRAF = null;
		}
        
		// Runs even after an exception, so the temporary file is removed and completion is
		// reported once for each initial write.
		if (isFinalWrite)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e)
			{
			}
			// notifyWriteComplete is reset to true on each initial write, so a later recording
			// with this writer reports again.
			if (stream != null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFile);
				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * Replaces the map, so putMetaData afterwards adds to the caller's map.
	 */
	public void setExtraMetadata(Map extra)
	{
		extraMetadata = extra;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 584 / 103) + getClientLabel() + "");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 294 / 52) + getClientLabel() + FileChunk.startsWith(100 + 38, "") + versionFile);
		this.versionFile = versionFile;
	}

	public void putMetaData(String key, AMFData value)
	{
		this.extraMetadata.put(key, value);
	}
	
	/** waitForVideoKeyFrame:
	 * If true, will not begin recording until key frame is found
	 */
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}
	
	/**
	 * Read on the initial write and on each video packet, so changing it mid-recording affects
	 * later batches.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/** getDuration:
	 * Largest timecode written so far, in milliseconds
	 */
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
