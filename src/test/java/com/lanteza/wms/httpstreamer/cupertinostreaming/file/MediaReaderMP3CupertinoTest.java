package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.io.IOScheduler;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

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

	static final int FRAMES = 700;

	static byte[] frame(int index)
	{
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0x40;
		byte[] body = new byte[frame.length - 4];
		new java.util.Random(index).nextBytes(body);
		System.arraycopy(body, 0, frame, 4, body.length);
		return frame;
	}

	static IApplicationInstance appInstance()
	{
		IOScheduler ioScheduler = CupertinoTestSupport.ioScheduler();
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getIOScheduler", ioScheduler);
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getName", "vod");
		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getVHost", stub(IVHost.class, vhost));
		inst.put("getApplication", stub(IApplication.class, app));
		inst.put("getName", "_definst_");
		inst.put("getProperties", new WMSProperties());
		inst.put("getHTTPStreamerProperties", new WMSProperties());
		return stub(IApplicationInstance.class, inst);
	}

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
		File mp3 = File.createTempFile("cupertino", ".mp3");
		mp3.deleteOnExit();
		FileOutputStream out = new FileOutputStream(mp3);
		for (int i = 0; i < FRAMES; i++)
			out.write(frame(i));
		out.close();

		IApplicationInstance appInstance = appInstance();
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getStreams", new MediaStreamMap(appInstance));
		IMediaStream stream = stub(IMediaStream.class, s);

		FileReader reader = new FileReader();
		reader.openFile(appInstance, stream, mp3);

		HTTPStreamerCupertinoIndexFile index = index(appInstance);
		reader.indexFile(index);

		// 700 frames of 1152 samples at 44.1 kHz: 18.286 s in two chunks
		long durationMillis = Math.round(FRAMES * 1152 * 1000.0 / 44100.0);
		assertEquals(durationMillis / 1000.0, index.getDuration(), 0.01);
		assertEquals(2, index.getIndexCount());
		assertEquals(0, index.getIndexItem(0).getStartTimecode());
		assertEquals(10000, index.getIndexItem(0).getStopTimecode());
		assertEquals(durationMillis, index.getIndexItem(1).getStopTimecode());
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
		assertEquals("8", lines.get(4));

		// chunks are read in order, as a player fetches them: frames starting before 10 s, then the rest
		HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)index.getApplicationContext();
		int lastFrameOfFirst = (int)(10000 * 44100L / 1152 / 1000);
		for (int c = 0; c < 2; c++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(c + 1);
			reader.fillChunk(appContext, index, index.getIndexItem(c), chunk, false, index.getID3FramesHeader(), index.getID3FramesFooter(), null);
			assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_MP3, chunk.getStreamMode());
			assertEquals(c * 10000, chunk.getStartTimecode());

			byte[] bytes = chunkBytes(chunk);
			assertEquals('I', bytes[0]);
			assertEquals('D', bytes[1]);
			assertEquals('3', bytes[2]);
			int first = c == 0 ? 0 : lastFrameOfFirst + 1;
			int last = c == 0 ? lastFrameOfFirst : FRAMES - 1;
			for (int i = first; i <= last; i++)
				assertTrue("frame " + i + " in chunk " + (c + 1), contains(bytes, frame(i)));
			assertTrue(!contains(bytes, frame(c == 0 ? last + 1 : first - 1)));
		}
	}
}
