/*
 * Static helpers for raw MPEG audio bytes. They read the layer bits of a frame header, map a layer
 * to an object-type code, build an 18-byte format block from one header, and find the first frame
 * start in a buffer that can be relied on. MP3BufferedDecoder does the header parsing: syncHeader
 * tests four bytes for a frame header, and decodeHeader fills an MP3HeaderData that the methods
 * then read for rate, layer, mode and frame size. decodeFirstChunkMP3 tries every byte position,
 * groups the candidate headers by their fixed bits, and picks the group whose frames most often
 * follow one another directly.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on the frame size decodeFirstChunkMP3 accepts; a header that decodes to a larger
	 * size is dropped as a false sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 0x22;	// AKA mp3

	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";

	/**
	 * Layers 1 to 3 map to their own codes. Any other value falls to the layer 3 code, including
	 * -1 from getLayer on short input and 4 when the layer bits are 00.
	 */
	public static int layerToObjectType(int layer)
	{
		switch (layer)
		{
			case 1:
				return OBJECTTYPE_MPEG1_LAYER1;
			case 2:
				return OBJECTTYPE_MPEG1_LAYER2;
			case 3:
				return OBJECTTYPE_MPEG1_LAYER3;
			default:
				return OBJECTTYPE_MPEG1_LAYER3;		// use layer 3 if no layer found..
		}
	}

	/**
	 * Reads bits 1-2 of the second header byte. For example, 0xFB gives (0xFB >> 1) & 3 = 1, so
	 * the layer is 4 - 1 = 3. The mask to 3 discards the sign bits that the byte shift brings in.
	 * Returns -1 when fewer than 2 bytes are available.
	 */
	public static int getLayer(byte[] data, int startPos, int len)
	{
		int layerID = -1;
		if (len >= 2)
			layerID = 4 - ((data[startPos + 1] >> 1) & 3);
		return layerID;
	}

	/**
	 * headb must start with a frame header. Returns null when syncHeader finds none; otherwise it
	 * returns the 18-byte block filled in below.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte headb[])
	{
		byte wfex[] = null;

		MP3HeaderData hdr = new MP3HeaderData();
		int mh = MP3BufferedDecoder.syncHeader((byte) 0, headb, hdr);
		if (mh != 0)
		{
			// 2 + 2 + 4 + 4 + 6 = 18 bytes: tag, channels, sample rate, average bytes per second,
			// then three 2-byte words (block align, bits per sample, cbSize).
			wfex = new byte[2 + 2 + 4 + 4 + 6];

			MP3BufferedDecoder.decodeHeader(mh, 0, hdr);

			int sampleRate = MP3BufferedDecoder.frequency(hdr);
			// Layers 1 and 2 get tag 0x50; layer 3 gets 0x55.
			int waveFormatTag = (hdr.h_layer < 3) ? 0x50 : 0x55;
			MP3BufferedDecoder.samples_per_frame(hdr);
			int channelCount = 2;
			// Only mode 3 yields one channel; every other mode is written as two.
			switch (hdr.h_mode)
			{
				case 3:		// mono
					channelCount = 1;
					break;
				case 2:
					channelCount = 2;
					break;
				default:
					channelCount = 2;
			}

			int nAvgBytesPerSec = 0;

			int b = 0;

			// 2 byte word - wFormatTag: Format type
			wfex[b + 0] = (byte) waveFormatTag;		// MP3_WAVE_FORMAT_LAYER1:0x50, MP3_WAVE_FORMAT_LAYER2:0x50, MP3_WAVE_FORMAT_LAYER3:0x55
			wfex[b + 1] = 0;
			b += 2;

			// 2 byte word - nChannels: Number of channels (i.e. mono, stereo...).
			BufferUtils.intToByteArray(channelCount, wfex, b, 2, true);
			b += 2;

			// 4 byte dword -nSamplesPerSec: Sample rate.
			BufferUtils.intToByteArray(sampleRate, wfex, b, 4, true);
			b += 4;

			// 4 byte dword -nAvgBytesPerSec: for buffer estimation
			BufferUtils.intToByteArray(nAvgBytesPerSec, wfex, b, 4, true);
			b += 4;

			// 2 byte word - nBlockAlign: Block size of data
			wfex[b + 0] = (byte) 1;
			wfex[b + 1] = 0;
			b += 2;

			// 2 byte word - wBitsPerSample: Number of bits per sample of mono data
			wfex[b + 0] = 0;
			wfex[b + 1] = 0;
			b += 2;

			// 2 byte word - cbSize: The count in bytes of the extra size
			BufferUtils.intToByteArray(0, wfex, b, 2, true);
			b += 2;
		}

		return wfex;
	}

	/**
	 * Returns the chosen frame start relative to offset, or -1. dataBuf must hold offset + length
	 * bytes. scHeaderDataRate appears only in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte dataBuf[], int offset, long length, int scHeaderDataRate)
	{
		int offsetGood = -1;

		// frames sharing the same header bits; a frame counts when another one starts right after it
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;

			public FrameInfo(int offset)
			{
				this.offset = offset;
			}

			public void addFrame(int offset, int framesize)
			{
				Integer i = new Integer(offset);
				offsets.add(i);
				offsetMap.put(i, i);
				framesizes.add(new Integer(framesize));
			}
		}

		FrameInfo frameGood = null;
		byte headb[] = new byte[4];

		MP3HeaderData hdr = new MP3HeaderData();
		Map works = new HashMap();

		// Each position copies four bytes from dataBuf[offset + i]. The last start tried is length
		// - 5, so a header beginning at length - 4 is never examined.
		for (int i = 0; i < length - 4; i++)
		{
			System.arraycopy(dataBuf, i + offset, headb, 0, 4);
			int mh = MP3BufferedDecoder.syncHeader((byte) 0, headb, hdr);
			if (mh != 0)
			{
				MP3BufferedDecoder.decodeHeader(mh, 0, hdr);
				int frameSize = MP3BufferedDecoder.calculateFrameSize(hdr);
				int spf = MP3BufferedDecoder.samples_per_frame(hdr);
				int dataRate = hdr.bitrate_instant();
				if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && dataRate > 0 && spf > 0)
				{
					// ~0x7f3ff clears bits 0-9 and 12-18 of the header. Headers that differ only
					// in those bits share one key and so one FrameInfo.
					String headStr = Integer.toHexString(mh & (~0x7f3ff));
					FrameInfo finfo = null;
					// The first header seen for a key fixes the group's start offset and its log
					// text; later matches only add offsets and sizes.
					if (works.containsKey(headStr) == false)
					{
						finfo = new FrameInfo(i);
						finfo.info = FileChunk.startsWith(29 * 47, "") + frameSize + FileChunk.startsWith(53 * 51, "") + spf + FileChunk.startsWith(15 * 17, "") + dataRate;
						works.put(headStr, finfo);
					}
					else
						finfo = (FrameInfo) works.get(headStr);

					if (finfo != null)
						finfo.addFrame(i, frameSize);
				}
			}
		}

		for (Iterator it = works.keySet().iterator(); it.hasNext();)
		{
			String id = (String) it.next();
			FrameInfo frameInfo = (FrameInfo) works.get(id);

			// The last offset in a group has no successor to test, so the loop stops one short.
			for (int i = 0; i < frameInfo.offsets.size() - 1; i++)
			{
				int frameOffset = ((Integer) frameInfo.offsets.get(i)).intValue();
				int frameSize = ((Integer) frameInfo.framesizes.get(i)).intValue();
				// The next header is expected frameSize + 4 bytes on. For example, a frame at 100
				// with frameSize 413 counts only if the same group also holds a header at 517.
				int nextFrameOffset = frameOffset + frameSize + 4;
				// Each map entry uses the same Integer as key and value, so containsValue tests
				// whether that offset was seen.
				if (frameInfo.offsetMap.containsValue(new Integer(nextFrameOffset)))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = frameOffset;
				}
			}
		}

		FrameInfo headMax = frameGood;
		if (headMax == null)
		{
			// A group wins only with a count above the running maximum, which starts at 0. Groups
			// with no chained frame are never chosen, and on a tie the group met first in HashMap
			// order wins.
			int max = 0;
			for (Iterator it = works.keySet().iterator(); it.hasNext();)
			{
				String id = (String) it.next();
				FrameInfo fi = (FrameInfo) works.get(id);
				if (fi.count > max)
				{
					max = fi.count;
					headMax = fi;
				}
			}
		}

		if (headMax != null)
		{
			// When a group wins, this is its first chained frame; when none wins, the method keeps
			// -1.
			offsetGood = headMax.offsetGood;
			if (offsetGood == -1)
				offsetGood = headMax.offset;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.startsWith(171 / 31, "") + headMax.info + Base64.regionMatches("", 1 + 66) + scHeaderDataRate + Base64.regionMatches("", 104 + 33) + offsetGood + FileChunk.startsWith(39 + 14, "") + headMax.count + Base64.regionMatches("", 27 * 57) + frameGood);
		}

		return offsetGood;
	}
}
