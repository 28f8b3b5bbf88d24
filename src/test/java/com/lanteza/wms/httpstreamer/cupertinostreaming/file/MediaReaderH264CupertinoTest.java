/*
 * Builds a stub application instance and opens a movie or an AAC track in the H.264 reader. It
 * then indexes the media through the MP3 test's shared index helper, fills each indexed chunk, and
 * parses the chunk back to compare it with the frames the support class generates. The reader must
 * be opened before indexFile runs. fillChunk takes its item from the filled index, so indexing
 * comes first. The @After hook stops the IO schedulers that reading starts, so their threads do
 * not carry into other tests.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.*;
import static com.lanteza.wms.mediareader.h264.MP4TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.TransportStream;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;

/**
 * An H.264 MP4 file (samples written by the MP4 writer, 30 fps, a key frame each second) is indexed
 * into chunks at key frames and a chunk is an MPEG-TS of the file's frames. The MP4 parser names its
 * boxes by hidden strings, so the test hands the reader the track tables as the parser would.
 */
public class MediaReaderH264CupertinoTest
{
	@After
	public void stopIOSchedulers()
	{
		CupertinoTestSupport.terminateIOSchedulers();
	}

	/**
	 * Splits a playlist on newlines and drops empty lines, so each tag or value is one list entry
	 * that can be compared as a whole; an empty playlist gives an empty list.
	 */
	static List<String> lines(String playlist)
	{
		List<String> lines = new ArrayList<String>();
		for (String line : playlist.split("\n"))
		{
			if (line.length() > 0)
				lines.add(line);
		}
		return lines;
	}

	@Test(timeout = 20000)
	public void mp4FileIsIndexedAtKeyFramesAndChunkedToTransportStream() throws Exception
	{
		IApplicationInstance appInstance = vodInstance();
		MediaReaderH264Cupertino reader = new MediaReaderH264Cupertino();
		openMovie(reader, appInstance, fileStream(appInstance), avcc());

		HTTPStreamerCupertinoIndexFile index = MediaReaderMP3CupertinoTest.index(appInstance);
		// Replaces the "song.mp3" name that the shared helper sets.
		index.streamName = "movie.mp4";
		reader.indexFile(index);

		// The 12 s movie is split at the key frame at 10 s, giving one 10 s item and one 2 s item.
		assertEquals(12.0, index.getDuration(), 0.001);
		assertEquals(2, index.getIndexCount());
		HTTPStreamerCupertinoIndexItemH264 item1 = (HTTPStreamerCupertinoIndexItemH264)index.getIndexItem(0);
		HTTPStreamerCupertinoIndexItemH264 item2 = (HTTPStreamerCupertinoIndexItemH264)index.getIndexItem(1);
		assertEquals(0, item1.getStartTimecode());
		// Timecodes are in milliseconds, and the first item stops at 10000. Its last video sample
		// and the second item's start sample are both 300, so the first item's end is exclusive:
		// the fill loop below expects frames 0 to 299 in it.
		assertEquals(10000, item1.getStopTimecode());
		assertEquals(300, item1.getLastVideoSample());
		assertEquals(300, item2.getStartVideoSample());
		assertEquals(12000, item2.getStopTimecode());
		// The codec string is built only when the codec id is 7; any other id gives null and fails
		// the compare. With profile 66 and level 13 it reads "avc1.66.13".
		assertEquals("avc1.66.13", index.getCodecInfoVideo().getCodecId() == 7 ? "avc1." + index.getCodecInfoVideo().getVideoProfile() + "." + index.getCodecInfoVideo().getVideoLevel() : null);

		// the playlist tags are hidden strings: version, target duration, then each chunk's duration and name
		assertEquals("[3, 10, 10, 1, 2, 2]", lines(index.getPlaylistStr(false)).toString());

		HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)index.getApplicationContext();
		for (int c = 0; c < 2; c++)
		{
			// Chunk numbers start at 1, while index items start at 0.
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(c + 1);
			reader.fillChunk(appContext, index, index.getIndexItem(c), chunk, false, index.getID3FramesHeader(), index.getID3FramesFooter(), null);
			int first = c == 0 ? 0 : 300;
			int last = c == 0 ? 299 : MOVIE_FRAMES - 1;
			assertEquals(last - first + 1, chunk.getVideoCount());
			// Counts the key frames in the inclusive range by integer division. With a key every
			// 30 frames, frames 0..299 give 299/30 - 0/30 + 1 = 10, and frames 300..359 give 11 -
			// 10 + 1 = 2.
			assertEquals(last / MOVIE_KEY_INTERVAL - first / MOVIE_KEY_INTERVAL + 1, chunk.getVideoKeyCount());

			TransportStream ts = readTS(chunkBytes(chunk));
			// 0x1b is the MPEG-TS stream type for H.264 video.
			assertEquals(Integer.valueOf(0x1b), ts.streamTypes.get(CupertinoTSPacketizer.PID_VIDEO));
			byte[] video = ts.payload(CupertinoTSPacketizer.PID_VIDEO);
			// The SPS must appear behind a start code, so the decoder setup travels inside every
			// chunk.
			assertTrue(contains(video, new byte[]{0, 0, 0, 1, SPS[0], SPS[1], SPS[2], SPS[3]}));
			for (int v = first; v <= last; v++)
			{
				byte[] nal = videoNAL(v, v % MOVIE_KEY_INTERVAL == 0);
				// Each frame's NAL must appear in the stream behind the four-byte start code 00 00
				// 00 01. The first three bytes of annexB are already zero from array creation.
				byte[] annexB = new byte[4 + nal.length];
				annexB[3] = 1;
				System.arraycopy(nal, 0, annexB, 4, nal.length);
				assertTrue("frame " + v, contains(video, annexB));
			}
			// PTS runs on a 90 kHz clock, so at 30 fps each frame is 3000 ticks. Frame 300
			// therefore starts at 900000, which is exactly 10 s.
			assertEquals(Long.valueOf(first * 3000L), ts.pts.get(CupertinoTSPacketizer.PID_VIDEO).get(0));
			// There is exactly one PTS per frame.
			assertEquals(last - first + 1, ts.pts.get(CupertinoTSPacketizer.PID_VIDEO).size());
		}
	}

	@Test(timeout = 20000)
	public void aacFileChunksHoldEachFrameOnce() throws Exception
	{
		IApplicationInstance appInstance = vodInstance();
		MediaReaderH264Cupertino reader = new MediaReaderH264Cupertino();
		// The temp file is handed to audioTrak and to open as the media data file for 517 AAC
		// frames, and it is removed when the JVM exits.
		File mdat = File.createTempFile("song", ".m4a");
		mdat.deleteOnExit();
		open(reader, appInstance, fileStream(appInstance), mdat, audioTrak(mdat, 517), true);
		HTTPStreamerCupertinoIndexFile index = MediaReaderMP3CupertinoTest.index(appInstance);
		reader.indexFile(index);
		assertEquals(2, index.getIndexCount());

		// 12 s of AAC in chunks of 10 s and 2 s: frame 430 (9984 ms) is the last of the first chunk
		HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)index.getApplicationContext();
		byte[][] chunks = new byte[2][];
		for (int c = 0; c < 2; c++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(c + 1);
			reader.fillChunk(appContext, index, index.getIndexItem(c), chunk, false, index.getID3FramesHeader(), index.getID3FramesFooter(), null);
			chunks[c] = chunkBytes(chunk);
		}
		for (int n = 0; n < 517; n++)
			assertTrue("frame " + n, contains(chunks[0], audioFrame(n)) == n <= 430 && contains(chunks[1], audioFrame(n)) == n > 430);
	}
}
