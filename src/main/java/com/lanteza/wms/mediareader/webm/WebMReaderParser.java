/*
 * Walks EBML elements from a WebMRandomAccessReaderBuffer, gathers the fields of each TrackEntry
 * and hands them to the context's listener. parseTracks scans elements until the buffer runs out.
 * It steps into the Tracks element rather than over it, passes each TrackEntry's extent to
 * parseTrackEntry, and skips every other element by its size. parseTrackEntry reads child elements
 * up to that extent and descends one level into the Video and Audio groups. It then seeks to the
 * entry's end and fires onTrackVideo, onTrackAudio and finally onTrack. Every size is clamped to
 * its enclosing extent, so a damaged or unknown size cannot carry reading past it.
 */
package com.lanteza.wms.mediareader.webm;

import java.nio.charset.StandardCharsets;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

public class WebMReaderParser
{
	public static final long ID_TRACKS = 0x1654ae6bL;
	public static final long ID_TRACKENTRY = 0xaeL;
	public static final long ID_TRACKNUMBER = 0xd7L;
	public static final long ID_TRACKTYPE = 0x83L;
	public static final long ID_NAME = 0x536eL;
	public static final long ID_DEFAULTDURATION = 0x23e383L;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_CODECPRIVATE = 0x63a2L;
	public static final long ID_VIDEO = 0xe0L;
	public static final long ID_PIXELWIDTH = 0xb0L;
	public static final long ID_PIXELHEIGHT = 0xbaL;
	public static final long ID_DISPLAYWIDTH = 0x54b0L;
	public static final long ID_DISPLAYHEIGHT = 0x54baL;
	public static final long ID_FRAMERATE = 0x2383e3L;
	public static final long ID_FLAGINTERLACED = 0x9aL;
	public static final long ID_AUDIO = 0xe1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xb5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78b5L;
	public static final long ID_CHANNELS = 0x9fL;
	public static final long ID_BITDEPTH = 0x6264L;

	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int len)
	{
		while (reader.remaining() > 0)
		{
			long id = reader.readId();
			long size = reader.readSize();
			// A negative ID or size means a header was cut short or had no valid length marker, so
			// the scan stops here.
			if (id < 0 || size < 0)
				break;
			// Long.MAX_VALUE is readSize's marker for an unknown size. That value, and any size
			// that runs past the data, is clamped to what remains: a claim of 500 bytes with 120
			// left becomes 120.
			if (size == Long.MAX_VALUE || size > reader.remaining())
				size = reader.remaining();
			// Tracks is a container element. Continuing without skipping its size leaves the next
			// read on its first child, so the TrackEntry elements inside it are reached.
			if (id == ID_TRACKS)
				continue;
			if (id == ID_TRACKENTRY)
				parseTrackEntry(reader, context, reader.getFilePointer() + size);
			else
				reader.skip(size);
		}
	}

	/**
	 * Reads one TrackEntry's children until the file pointer reaches end, then reports the entry
	 * once. Fields the entry omits keep the starting values below, such as an 8000.0 sampling
	 * frequency and one channel.
	 */
	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long end)
	{
		long trackNumber = 0;
		long trackType = 0;
		byte[] trackName = null;
		long units = 0;
		String codecID = null;
		byte[] codecPrivate = null;
		boolean haveVideo = false;
		long pixelWidth = 0;
		long pixelHeight = 0;
		// Holds width then height, and is handed to onTrackVideo as this same array.
		long[] displaySize = new long[]{0, 0};
		double frameRate = 0;
		boolean interlacing = false;
		boolean haveAudio = false;
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;

		while (reader.getFilePointer() < end)
		{
			long id = reader.readId();
			long size = reader.readSize();
			if (id < 0 || size < 0)
				break;
			// Each child's extent is clamped to the entry's end. With end at 100, the pointer at
			// 90 and a claimed size of 30, elementEnd becomes 100 and len becomes 10. An unknown
			// size is clamped the same way.
			long elementEnd = size > end - reader.getFilePointer() ? end : reader.getFilePointer() + size;
			int len = (int)(elementEnd - reader.getFilePointer());
			if (id == ID_TRACKNUMBER)
				trackNumber = reader.readUnsigned(len);
			else if (id == ID_TRACKTYPE)
				trackType = reader.readUnsigned(len);
			else if (id == ID_NAME)
				trackName = reader.readBytes(len);
			else if (id == ID_DEFAULTDURATION)
				units = reader.readUnsigned(len);
			else if (id == ID_CODECID)
				codecID = new String(reader.readBytes(len), StandardCharsets.UTF_8);
			else if (id == ID_CODECPRIVATE)
				codecPrivate = reader.readBytes(len);
			else if (id == ID_VIDEO)
			{
				haveVideo = true;
				while (reader.getFilePointer() < elementEnd)
				{
					long subId = reader.readId();
					long subSize = reader.readSize();
					if (subId < 0 || subSize < 0)
						break;
					// Payload lengths inside the group are clamped to the group's end, so a bad
					// sub-size cannot read into the next sibling element.
					int subLen = (int)Math.min(subSize, elementEnd - reader.getFilePointer());
					if (subId == ID_PIXELWIDTH)
						pixelWidth = reader.readUnsigned(subLen);
					else if (subId == ID_PIXELHEIGHT)
						pixelHeight = reader.readUnsigned(subLen);
					else if (subId == ID_DISPLAYWIDTH)
						displaySize[0] = reader.readUnsigned(subLen);
					else if (subId == ID_DISPLAYHEIGHT)
						displaySize[1] = reader.readUnsigned(subLen);
					else if (subId == ID_FRAMERATE)
						frameRate = reader.readFloat(subLen);
					else if (subId == ID_FLAGINTERLACED)
						interlacing = reader.readUnsigned(subLen) != 0;
					else
						reader.skip(subLen);
				}
			}
			else if (id == ID_AUDIO)
			{
				haveAudio = true;
				while (reader.getFilePointer() < elementEnd)
				{
					long subId = reader.readId();
					long subSize = reader.readSize();
					if (subId < 0 || subSize < 0)
						break;
					int subLen = (int)Math.min(subSize, elementEnd - reader.getFilePointer());
					if (subId == ID_SAMPLINGFREQUENCY)
						samplingFrequency = reader.readFloat(subLen);
					else if (subId == ID_OUTPUTSAMPLINGFREQUENCY)
						outputSamplingFrequency = reader.readFloat(subLen);
					else if (subId == ID_CHANNELS)
						channels = reader.readUnsigned(subLen);
					else if (subId == ID_BITDEPTH)
						bitDepth = reader.readUnsigned(subLen);
					else
						reader.skip(subLen);
				}
			}
			else
				reader.skip(len);
			// Seeking to elementEnd after every branch realigns the pointer when a branch consumed
			// less than its element, for example a Video group that stopped early on a bad
			// sub-header.
			reader.seek(elementEnd);
		}
		// Leaves the reader exactly at the entry's end for parseTracks, even when the loop broke
		// on a bad header.
		reader.seek(end);

		WebMReaderParserNotifyBase listener = context.getParserListener();
		// The reader has already been positioned, so returning here does not disturb the outer
		// scan.
		if (listener == null)
			return;
		if (haveVideo)
			listener.onTrackVideo(trackNumber, trackType, pixelWidth, pixelHeight, displaySize, frameRate, interlacing);
		if (haveAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
		// ISO-8859-1 maps each byte to exactly one char, so the string has the same length as
		// codecPrivate and keeps every byte value.
		String codecPrivateStr = codecPrivate == null ? null : new String(codecPrivate, StandardCharsets.ISO_8859_1);
		// onTrack always fires, and always after that entry's video and audio callbacks, so a
		// listener can collect the per-type details first.
		listener.onTrack(trackNumber, trackType, trackName, units, codecID, codecPrivateStr, codecPrivate);
	}
}
