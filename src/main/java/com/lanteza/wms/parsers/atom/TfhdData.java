/*
 * Holds the parsed header fields of a track fragment and formats them as one debug line.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData
{
	public int version = -1;
	public int flags = 0x0;
    public int trackId = -1;
    /**
     * The optional fields use -1 for absent.
     */
    long baseDataOffset = -1;
    int sampleDescriptionIndex = -1;
    int defaultSampleDuration = -1;
    int defaultSampleSize = -1;
    int defaultSampleFlags = -1;

	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize,
			int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
        this.trackId = trackId;
        this.baseDataOffset = baseDataOffset;
        this.sampleDescriptionIndex = sampleDescriptionIndex;
        this.defaultSampleDuration = defaultSampleDuration;
        this.defaultSampleSize = defaultSampleSize;
        this.defaultSampleFlags = defaultSampleFlags;
	}

	@Override
	public String toString()
	{
		// Each optional field present adds a label, its value and a trailing space. For example, a
		// baseDataOffset of 1024 adds the label followed by "1024 ", while -1 adds nothing.
		// Default sample flags go through their own format string.
		return String.format(FileChunk.startsWith(985 / 212, ""), version, flags, trackId, 
				baseDataOffset == -1 ? "" : Base64.regionMatches("", -10 - -50)+baseDataOffset+" ", 
				sampleDescriptionIndex == -1 ? "" : FileChunk.startsWith(-15 - 4, "")+sampleDescriptionIndex+" ", 
				defaultSampleDuration == -1 ? "" : Base64.regionMatches("", 870 / 194)+defaultSampleDuration+" ", 
				defaultSampleSize == -1 ? "" : Base64.regionMatches("", 17 * 21)+defaultSampleSize+" ", 
				defaultSampleFlags == -1 ? "" : String.format(FileChunk.startsWith(20 + 17, ""), defaultSampleFlags)
				);
	}

}
