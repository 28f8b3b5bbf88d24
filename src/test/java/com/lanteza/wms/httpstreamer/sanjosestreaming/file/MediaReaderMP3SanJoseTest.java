/*
 * Checks MediaReaderMP3SanJose by opening an MP3 through the FileReader subclass and indexing it
 * with the H.264 test's index and addItem helpers. It then compares the duration, the bitrate, the
 * two bootstrap fragments and every FLV audio tag against the frames the support code generated.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.*;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.FLVTag;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaStream;

/**
 * An MP3 file (700 frames of 1152 samples at 44.1 kHz, 18.3 s) is indexed into ten second fragments and a
 * fragment holds the file's frames as FLV audio tags. The reader's file opener is named by a hidden string,
 * so the test sets up the reader the way its init would with the plain file reader.
 */
public class MediaReaderMP3SanJoseTest
{
	@After
	public void stopIOSchedulers()
	{
		CupertinoTestSupport.terminateIOSchedulers();
	}

	/**
	 * openFile sets the application instance, stream, base path and media name, and builds
	 * fileStream and the scheduled fileReader, before open runs, since open reads the file through
	 * them.
	 */
	static class FileReader extends MediaReaderMP3SanJose
	{
		void openFile(IApplicationInstance appInstance, IMediaStream stream, File file) throws Exception
		{
			this.appInstance = appInstance;
			this.stream = stream;
			this.basePath = file.getParent();
			this.mediaName = file.getName();
			fileStream = new FileRandomAccessReader(file.getPath());
			fileStream.open();
			// The wrapper reads ahead using the reader's own readAheadSize and readAheadTrigger.
			fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger);
			open(file.getParent(), file.getName());
		}
	}

	@Test(timeout = 20000)
	public void mp3FileIsIndexedIntoFragmentsOfItsFrames() throws Exception
	{
		IApplicationInstance appInstance = vodInstance();
		FileReader reader = new FileReader();
		reader.openFile(appInstance, fileStream(appInstance), mp3File("sanjose"));

		HTTPStreamerSanJoseIndex index = MediaReaderH264SanJoseTest.index(appInstance, "song.mp3");
		HTTPStreamerSanJoseIndexItem item = MediaReaderH264SanJoseTest.addItem(index, "song.mp3", reader);
		index.indexFile(null);

		// 700 frames of 1152 samples at 44100 Hz last 806400000 / 44100 = 18285.7 ms, about 18286,
		// checked with 1 ms slack.
		long durationMillis = Math.round(MP3_FRAMES * 1152 * 1000.0 / 44100.0);
		assertEquals(durationMillis, item.getDuration(), 1);
		assertEquals(2, item.getIndexCount());
		assertEquals(128000, item.getCalculatedBitrate(), 1000);

		Bootstrap bs = readABST(index.getABSTData((String)null));
		assertEquals(2, bs.fragments.size());
		assertEquals(10000, bs.fragments.get(0).duration);
		assertEquals(10000, bs.fragments.get(1).timestamp);
		// The second fragment holds the rest, about 18286 - 10000 = 8286 ms.
		assertEquals(item.getDuration() - 10000, bs.fragments.get(1).duration);

		// Integer division gives 441000000 / 1152 = 382812, then 382. Frame 382 starts at about
		// 9979 ms and frame 383 at about 10005 ms, so frames 0 to 382 fill fragment 1 and frames
		// 383 to 699 fill fragment 2.
		int lastFrameOfFirst = (int)(10000 * 44100L / 1152 / 1000);
		for (int c = 0; c < 2; c++)
		{
			LiveStreamPacketizerSanJoseChunk chunk = index.getChunk(0, c + 1);
			assertEquals(LiveStreamPacketizerSanJose.STREAMMODE_MP3, chunk.getStreamMode());
			assertEquals(c * 10000, chunk.getStartTimecode());
			List<FLVTag> tags = readTags(chunkBytes(chunk), 0);
			int first = c == 0 ? 0 : lastFrameOfFirst + 1;
			int last = c == 0 ? lastFrameOfFirst : MP3_FRAMES - 1;
			assertEquals(last - first + 1, tags.size());
			for (int i = first; i <= last; i++)
			{
				FLVTag tag = tags.get(i - first);
				// FLV tag type 8 is audio, and the upper four bits of the first data byte are the
				// sound format, 2 for MP3; the frame follows that single byte.
				assertEquals(8, tag.type);
				assertEquals(Math.round(i * 1152 * 1000.0 / 44100.0), tag.timecode, 1);
				assertEquals(2, (tag.data[0] & 0xff) >> 4);
				byte[] mp3Frame = new byte[tag.data.length - 1];
				System.arraycopy(tag.data, 1, mp3Frame, 0, mp3Frame.length);
				assertArrayEquals("frame " + i, mp3Frame(i), mp3Frame);
			}
		}
		// The manifest states the duration in seconds, e.g. 18.286.
		assertTrue(index.getPlaylistStr().contains(String.valueOf(item.getDuration() / 1000.0)));
	}
}
