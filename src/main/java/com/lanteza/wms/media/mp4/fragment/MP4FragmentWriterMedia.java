/*
 * Holds the per-track settings and counters a fragmented-MP4 writer reads, all as public fields
 * with defaults that callers set directly. The only logic is in the constructor, which stamps
 * createTime once when the object is built. MP4TextTrackFragmentWriter.getFragmentSize reads
 * readAheadDurations from it.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;

	public PlayReadySampleData playReadySampleData = null;
	
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0x000000c0;
	public int firstSampleFlags = 0x00000040;
	
	public long lastTimecode = 0;
	public boolean writeUUID = true;

	public long timescaleAdjust = 10000L;
	public long timescale = 90000L;
	public long startTimecode = 0;
	public long duration = 0;

	public int trunFlags = 0x00000b00;
	public long tfhdDefaultSampleFlags = -1;
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	
	public String majorBrand = Base64.regionMatches("", 1225 / 214);
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = {Base64.regionMatches("", -26 - -33), FileChunk.startsWith(57 - 34, ""), FileChunk.startsWith(11 - 36, "")};
	public String componentName = Base64.regionMatches("", 101 - 36);
	
	public long createTime = 0;
	public int mediaSize = 0;

	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;

	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000L;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;

	/**
	 * Both arrays start empty; each readAheadDurations entry adds 16 bytes to the size
	 * MP4TextTrackFragmentWriter.getFragmentSize computes.
	 */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	
	public MP4FragmentWriterMedia()
	{
		// Milliseconds since 1970; the next step divides by 1000 and adds 2082844800, the number
		// of seconds between the 1904 and 1970 epochs.
		createTime = new Date().getTime();
		// seconds since 1904-01-01, as used by MP4 timestamps
		createTime = (int)(createTime/1000L) + 2082844800L;
	}

}
