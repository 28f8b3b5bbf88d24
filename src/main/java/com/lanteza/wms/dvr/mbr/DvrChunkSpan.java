package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * Stores the chunk span and timing information for a range of media.
 * 
 */
public class DvrChunkSpan extends TimeMapRecord
{
	/**	The starting chunk offset. */
	public long startIndex;
	
	/**	The ending chunk offset. */
	public long endIndex;
	
	/**	The media duration for the time range. */
	public long duration;

	public DvrChunkSpan()
	{
		super();
	}
	
	/**
	 * Create a chunk span.
	 * @param startIndex The chunk span starting index.
	 * @param endIndex The chunk span ending index.
	 * @param duration The chunk span duration.
	 * @param dvrTime The chunk span starting time.
	 * @param utcTime The chunk UTC timecode.
	 * @param packetTime The chunk packet timecode.
	 */
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long utcTime, long packetTime)
	{
		super(dvrTime, utcTime, packetTime);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * Load up the DvrChunkSpan from a time map record.
	 * @param record The record containing the timing information.
	 * @return the chunk span with data.
	 */
	public static DvrChunkSpan create(TimeMapRecord record) {
		DvrChunkSpan cs = new DvrChunkSpan();
		cs.dvrTime = record.dvrTime;
		cs.packetTimecode = record.packetTimecode;
		cs.utcTimecode = record.utcTimecode;
		cs.name = record.name;
		return cs;
	}
	
	@Override
	public String toString() {
		long dur = this.duration;
		String utcStart = formatTime(this.utcTimecode);
		String utcEnd = formatTime(this.utcTimecode + dur);
		
		return String.format(FileChunk.startsWith(-9 - 32, ""), startIndex, endIndex, dur
				, (double) this.packetTimecode / (double) 1000
				, (double) (this.packetTimecode + dur) / (double) 1000
				, utcStart, utcEnd
				, (double) this.dvrTime / (double) 1000
				, (double) ((this.dvrTime + dur)) / (double) 1000
				);
	}
	
	private final String formatTime(long millis) {
		double secs = (double) millis / (double) 1000;
		String time = String.format(FileChunk.startsWith(112 + 121, ""), secs);
		return time.substring(10);
	}
}
