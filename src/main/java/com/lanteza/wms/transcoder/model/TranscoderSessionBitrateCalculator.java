/*
 * Estimates average video and audio bitrates from the first stretch of a stream, then stops
 * measuring. Each packet adds its size to its track's byte total and widens that track's timecode
 * span. Once either span reaches calculateDuration, both bitrates are fixed and later packets are
 * ignored until calculating is turned back on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	private Object lock = new Object();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;
	/**
	 * Starts true; handlePacket turns it off once results are computed. setCalculating(true)
	 * resumes accumulation without resetting the byte totals or timecodes.
	 */
	private boolean calculating = true;
	/**
	 * Compared against timecode spans; because the bitrate formula multiplies by 1000, the spans
	 * are treated as milliseconds.
	 */
	private long calculateDuration = 5000;

	private long videoBytes = 0;
	private long videoStartTimecode = -1;
	private long videoEndTimecode = -1;
	private long audioBytes = 0;
	private long audioStartTimecode = -1;
	private long audioEndTimecode = -1;

	private long videoBitrate = 0;
	private long audioBitrate = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			if (!calculating)
				return;

			long timecode = packet.getAbsTimecode();
			int size = packet.getSize();

			switch(packet.getType())
			{
			case 9:
				if (videoStartTimecode < 0)
					videoStartTimecode = timecode;
				// Taking the max keeps the span from shrinking when a packet arrives with an
				// earlier timecode.
				videoEndTimecode = Math.max(videoEndTimecode, timecode);
				videoBytes += size;
				break;
			case 8:
				if (audioStartTimecode < 0)
					audioStartTimecode = timecode;
				audioEndTimecode = Math.max(audioEndTimecode, timecode);
				audioBytes += size;
				break;
			default:
				// Packets of any other type are not counted and skip the duration check.
				return;
			}

			long videoDuration = videoStartTimecode < 0 ? 0 : videoEndTimecode - videoStartTimecode;
			long audioDuration = audioStartTimecode < 0 ? 0 : audioEndTimecode - audioStartTimecode;

			// Whichever track first reaches the limit ends the measurement for both tracks.
			if (Math.max(videoDuration, audioDuration) >= calculateDuration)
			{
				// Example: 625000 bytes over a 5000 span gives 625000*8*1000/5000 = 1000000 bits
				// per second. A track with a single packet has span 0 and gets bitrate 0.
				videoBitrate = videoDuration > 0 ? (videoBytes * 8 * 1000) / videoDuration : 0;
				audioBitrate = audioDuration > 0 ? (audioBytes * 8 * 1000) / audioDuration : 0;
				calculating = false;
			}
		}
	}

	public boolean isCalculating()
	{
		synchronized(lock)
		{
			return calculating;
		}
	}

	public void setCalculating(boolean calculating)
	{
		synchronized(lock)
		{
			this.calculating = calculating;
		}
	}

	public long getVideoBitrate()
	{
		synchronized(lock)
		{
			return videoBitrate;
		}
	}

	public long getAudioBitrate()
	{
		synchronized(lock)
		{
			return audioBitrate;
		}
	}
}
