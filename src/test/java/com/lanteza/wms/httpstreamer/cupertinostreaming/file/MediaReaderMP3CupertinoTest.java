/*
 * Opens a generated MP3 file in the MP3 reader without its usual init, indexes it, and checks the
 * index timing, the bitrate and the playlist values. It then fills both chunks and searches each
 * one's bytes for exactly the MP3 frames whose start falls in its range. The index helper here is
 * static so that the H.264 test can build its index the same way.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.IMediaStream;

/**
 * An MP3 file is indexed into ten second chunks and a chunk is packed audio: an ID3 timestamp
 * tag followed by the file's MP3 frames. The reader's file opener is named by a hidden string,
 * so the test sets up the reader the way its init would with the plain file reader.
 */
public class MediaReaderMP3CupertinoTest
{
	@After
	public void stopIOSchedulers()
	{
		CupertinoTestSupport.terminateIOSchedulers();
	}

	/**
	 * Wires a freshly initialised Cupertino app context and the given instance into a new index
	 * file by direct field writes. indexFile and fillChunk later read both of them from the index.
	 */
	static HTTPStreamerCupertinoIndexFile index(IApplicationInstance appInstance)
	{
		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(appInstance, new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName()));
		HTTPStreamerCupertinoIndexFile index = new HTTPStreamerCupertinoIndexFile();
		index.appContext = appContext;
		index.appInstance = appInstance;
		index.streamName = "song.mp3";
		return index;
	}

	static class FileReader extends MediaReaderMP3Cupertino
	{
		/**
		 * The fields are set first. The plain file reader must be open before it is wrapped in the
		 * scheduled read-ahead reader, and open(path, name) runs last, once both readers are in
		 * place. A failure to open is rethrown unchecked, so the calling test fails at once.
		 */
		void openFile(IApplicationInstance appInstance, IMediaStream stream, File file)
		{
			this.appInstance = appInstance;
			this.stream = stream;
			this.basePath = file.getParent();
			this.mediaName = file.getName();
			fileStream = new FileRandomAccessReader(file.getPath());
			try
			{
				fileStream.open();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger);
			open(file.getParent(), file.getName());
		}
	}

	@Test(timeout = 20000)
	public void mp3FileIsIndexedAndChunkedAsPackedAudio() throws Exception
	{
		IApplicationInstance appInstance = vodInstance();
		FileReader reader = new FileReader();
		reader.openFile(appInstance, fileStream(appInstance), mp3File("cupertino"));

		HTTPStreamerCupertinoIndexFile index = index(appInstance);
		reader.indexFile(index);

		// 700 frames of 1152 samples at 44.1 kHz: 18.286 s in two chunks
		long durationMillis = Math.round(MP3_FRAMES * 1152 * 1000.0 / 44100.0);
		assertEquals(durationMillis / 1000.0, index.getDuration(), 0.01);
		assertEquals(2, index.getIndexCount());
		assertEquals(0, index.getIndexItem(0).getStartTimecode());
		assertEquals(10000, index.getIndexItem(0).getStopTimecode());
		assertEquals(durationMillis, index.getIndexItem(1).getStopTimecode());
		// The bitrate is in bits per second and may differ from 128000 by up to 1000.
		assertEquals(128000, index.getAudioBitrate(), 1000);

		List<String> lines = new ArrayList<String>();
		for (String line : index.getPlaylistStr(false).split("\n"))
		{
			if (line.length() > 0)
				lines.add(line);
		}
		// the playlist tags are hidden strings: its values remain (version, target duration, then each chunk's duration)
		assertEquals("3", lines.get(0));
		assertEquals("10", lines.get(1));
		assertEquals("10", lines.get(2));
		// Entry 3 is the first chunk's name and is not checked. The second chunk lasts 18286 −
		// 10000 = 8286 ms, which shows as 8.
		assertEquals("8", lines.get(4));

		// chunks are read in order, as a player fetches them: frames starting before 10 s, then the rest
		HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)index.getApplicationContext();
		// In long integer arithmetic, 10000 × 44100 / 1152 = 382812 and 382812 / 1000 = 382. Frame
		// 382 starts near 9979 ms, the last start before 10 s, and frame 383 starts near 10005 ms,
		// opening the second chunk.
		int lastFrameOfFirst = (int)(10000 * 44100L / 1152 / 1000);
		for (int c = 0; c < 2; c++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(c + 1);
			reader.fillChunk(appContext, index, index.getIndexItem(c), chunk, false, index.getID3FramesHeader(), index.getID3FramesFooter(), null);
			// MP3 audio is packed as raw frames, not as a transport stream.
			assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_MP3, chunk.getStreamMode());
			assertEquals(c * 10000, chunk.getStartTimecode());

			byte[] bytes = chunkBytes(chunk);
			// A packed audio chunk opens with an ID3 tag, whose header begins with the bytes 'I',
			// 'D', '3'.
			assertEquals('I', bytes[0]);
			assertEquals('D', bytes[1]);
			assertEquals('3', bytes[2]);
			int first = c == 0 ? 0 : lastFrameOfFirst + 1;
			int last = c == 0 ? lastFrameOfFirst : MP3_FRAMES - 1;
			for (int i = first; i <= last; i++)
				assertTrue("frame " + i + " in chunk " + (c + 1), contains(bytes, mp3Frame(i)));
			// The frame just across the boundary (383 for the first chunk, 382 for the second)
			// must be absent, so no frame is sent twice.
			assertTrue(!contains(bytes, mp3Frame(c == 0 ? last + 1 : first - 1)));
		}
	}
}
