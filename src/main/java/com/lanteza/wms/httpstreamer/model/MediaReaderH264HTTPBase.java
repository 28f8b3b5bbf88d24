/*
 * Reads one time window of an MP4-style container into a MediaReaderH264Chunk for HTTP chunk
 * output. fillChunk positions the cursor's audio, data and video tracks at the window start, then
 * walks samples in cursor order. Each kept sample becomes an AMF packet with a millisecond
 * timecode and a 90000-per-second timecode, and a codec config packet is emitted whenever a
 * track's sample description changes. All work runs under the reader's lock, so chunk reads do not
 * interleave with other cursor use on the same reader.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 0x10000;

	/**
	 * Timescale of the selected video or audio track. When the track is missing or any lookup
	 * throws, it falls back to 1000, which makes toTimecode90 work like a milliseconds-times-90
	 * conversion.
	 */
	private final long trackTimescale(boolean video)
	{
		try
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = video ? moov.getVideoTrack(trackIndexVideo) : moov.getAudioTrack(trackIndexAudio);
			if (trak != null)
				return trak.getMdiaAtom().getTimescale();
		}
		catch (Exception e)
		{
		}
		return 1000;
	}

	/**
	 * Converts track units to 90000 per second; for example 48000 at timescale 48000 gives 90000.
	 * A timescale of zero or less is read as milliseconds. The multiply comes before the divide to
	 * keep precision.
	 */
	private static long toTimecode90(long trackTimecode, long timescale)
	{
		if (timescale <= 0)
			return trackTimecode * 90;
		return (trackTimecode * 90000L) / timescale;
	}

	/**
	 * Builds a config packet sized for a fixed header of 5 bytes for type 9 and 2 bytes otherwise,
	 * plus the config. For example, a 40-byte video config gives a 45-byte packet. It returns null
	 * when no config exists.
	 */
	private final AMFPacket createConfigPacket(int packetType, byte[] config)
	{
		if (config == null)
			return null;

		int headerSize = packetType == 9 ? 5 : 2;
		AMFPacket packet = new AMFPacket(packetType, 0, config.length + headerSize);
		byte[] b = packet.getData();
		if (packetType == 9)
		{
			b[0] = 0x17;
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			b[4] = 0;
		}
		else
		{
			// The audio header's first byte is the reader's current audioType.
			b[0] = (byte)audioType;
			b[1] = 0;
		}
		packet.addDataEx(config, 0, headerSize, config.length);
		return packet;
	}

	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized(lock)
		{
			// Returns with the chunk unchanged until a container and cursor exist.
			if (container == null || cursor == null)
				return;

			try
			{
				// The window is half-open: samples at exactly timeEnd belong to the next chunk.
				// For example, start 20000 and duration 10000 keep samples from 20000 up to 29999.
				long timeEnd = chunk.timecodeStart + chunk.timecodeDuration;
				boolean doVideo = !chunk.audioOnly && chunk.sampleVideoStart >= 0 && cursor.containsVideo();
				long videoTimescale = trackTimescale(true);
				long audioTimescale = trackTimescale(false);

				// the chunk before took every sample that starts before its end: start at the first one not before this start
				long audioSample = Math.max(0, cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(chunk.timecodeStart)));
				// When the matched sample starts before the window, the step moves to the next
				// one, so no sample is emitted twice across chunks.
				long dataSample = Math.max(0, cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(chunk.timecodeStart)));
				if (cursor.containsAudio())
					cursor.setAudioSample(cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(audioSample)) < chunk.timecodeStart ? audioSample + 1 : audioSample);
				if (cursor.containsData())
					cursor.setDataSample(cursor.dataTimecodeToTimeMillis(cursor.dataSampleToTimecode(dataSample)) < chunk.timecodeStart ? dataSample + 1 : dataSample);
				if (cursor.containsVideo())
				{
					// Parking video at the sample count puts that track at its end, so an
					// audio-only chunk never reads video.
					if (doVideo)
						cursor.setVideoSample(chunk.sampleVideoStart);
					else
						cursor.setVideoSample(cursor.getVideoSampleCount());
				}

				long lastVideoSampleDesc = -1;
				long lastAudioSampleDesc = -1;
				// Once set, every later video sample is skipped.
				boolean videoDone = !doVideo;

				while (!cursor.isAtEnd())
				{
					int packetType = cursor.getCurrentType();
					long timeMillis = cursor.getTimeMillis();
					long sample = cursor.getSample();

					if (packetType == 9)
					{
						if (videoDone || (chunk.sampleVideoStop >= 0 && sample >= chunk.sampleVideoStop) || (chunk.sampleVideoStop < 0 && chunk.sampleVideoStop != -1 && timeMillis >= timeEnd))
						{
							videoDone = true;
							cursor.moveNextSample();
							// With no audio track, passing the window end on video ends the read;
							// otherwise skipped video lets the loop go on to reach the remaining
							// audio.
							if (timeMillis >= timeEnd && !cursor.containsAudio())
								break;
							continue;
						}
					}
					else if (timeMillis >= timeEnd)
					{
						// Samples past the end are skipped until video is done, and only then does
						// the loop stop.
						if (videoDone)
							break;
						cursor.moveNextSample();
						continue;
					}

					chunkHeaderValues[0] = packetType;
					chunkHeaderValues[2] = (int)timeMillis;
					chunkHeaderValues[3] = getFirstByte(cursor);

					long sampleDesc = getSampleDesc(cursor, sample, packetType);
					// Video and audio use their track timescales; data and any other type use
					// milliseconds times 90.
					long timecode90 = packetType == 9 ? toTimecode90(cursor.videoSampleToTimecode(sample), videoTimescale) : (packetType == 8 ? toTimecode90(cursor.audioSampleToTimecode(sample), audioTimescale) : timeMillis * 90);

					// lastVideoSampleDesc starts at -1, so the first video sample always gets a
					// config packet ahead of it, and the config is sent again whenever the
					// description changes mid-chunk.
					if (packetType == 9 && sampleDesc != lastVideoSampleDesc)
					{
						AMFPacket config = createConfigPacket(9, getVideoCodecConfig(sampleDesc));
						if (config != null)
						{
							config.setAbsTimecode(timeMillis);
							chunk.packets.add(new MediaReaderH264Packet(9, config, timecode90));
						}
						lastVideoSampleDesc = sampleDesc;
					}
					else if (packetType == 8 && audioCodec == 10 && sampleDesc != lastAudioSampleDesc)
					{
						AMFPacket config = createConfigPacket(8, getAudioCodecConfig(sampleDesc));
						if (config != null)
						{
							config.setAbsTimecode(timeMillis);
							chunk.packets.add(new MediaReaderH264Packet(8, config, timecode90));
						}
						lastAudioSampleDesc = sampleDesc;
					}

					AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
					if (packet != null)
					{
						packet.setAbsTimecode(timeMillis);
						chunk.packets.add(new MediaReaderH264Packet(packetType, packet, timecode90));
					}

					cursor.moveNextSample();
				}
			}
			catch (Exception e)
			{
				// Any failure ends the read and is logged; packets already added stay in the
				// chunk.
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error("MediaReaderH264HTTPBase.fillChunk: " + e.toString());
			}
		}
	}
}
