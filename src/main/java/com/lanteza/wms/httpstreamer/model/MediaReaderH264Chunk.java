/*
 * Input and output of MediaReaderH264HTTPBase.fillChunk: the request describes a time window and
 * video sample range, and packets collects the result.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264Chunk
{
	/**
	 * Start and duration in milliseconds; the reader stops non-video samples at start plus
	 * duration.
	 */
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	/**
	 * A value of -1 means no video; the reader needs a value of 0 or more to emit video.
	 */
	public long sampleVideoStart = -1;
	/**
	 * A value of -1 means no sample bound on video.
	 */
	public long sampleVideoStop = -1;
	public boolean audioOnly = false;
	public int chunkDurationTarget = 10000;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
