/*
 * Builds an MP3 file from an ID3v2 tag, 200 generated frames and an ID3v1 tag, opens it with
 * MediaReaderMP3 and checks the tag offsets, frame count, duration, channel count and the ID3v2
 * title in the metadata. The reader's collaborators are set up by hand: an IO scheduler and an
 * empty tag map reached through stubbed vhost and application objects, a file stream from the
 * factory for FileRandomAccessReader, and a scheduled wrapper around it. The scheduler is started
 * inside the test and stopped after it.
 */
package com.lanteza.wms.mediareader.mp3;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.fileStream;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.io.IOScheduler;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

/**
 * An MP3 file made here (ID3v2 tag, MPEG-1 layer III frames, ID3v1 tag) is opened by the MP3 reader:
 * the frames are found between the tags, and the ID3v2 title comes out in its metadata (the ID3v1
 * field names are hidden strings, so those fields share one name and overwrite each other). The reader's
 * file reader class is named by a hidden string, so the test names a plain file reader and sets up
 * the reader as its init would. The first frame is padded: the frame count is not thrown off by it.
 */
public class MediaReaderMP3Test
{
	private IOScheduler ioScheduler = null;

	/**
	 * Runs even when the test fails or times out, so the scheduler's threads do not outlive the
	 * test.
	 */
	@After
	public void stopIOScheduler()
	{
		if (ioScheduler != null)
			ioScheduler.terminate();
	}

	/**
	 * Builds frame index: every third frame, starting with frame 0, is one byte longer and has a
	 * different third header byte; the payload bytes are (index + i) cut to a byte so frames
	 * differ. Of the 200 frames, indices 0, 3, ..., 198 are padded, 67 in all.
	 */
	static byte[] frame(int index)
	{
		boolean padded = index % 3 == 0;
		byte[] frame = new byte[padded ? 418 : 417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)(padded ? 0x92 : 0x90);
		frame[3] = (byte)0x40;
		for (int i = 4; i < frame.length; i++)
			frame[i] = (byte)(index + i);
		return frame;
	}

	/**
	 * Builds an ID3v2 tag holding one TIT2 frame followed by 20 zero bytes of padding; the title
	 * is encoded with the platform charset.
	 */
	static byte[] id3v2(String title)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] text = title.getBytes();
		// The frame size counts the text encoding byte written before the text.
		int frameSize = text.length + 1;
		body.write('T');
		body.write('I');
		body.write('T');
		body.write('2');
		body.write(0);
		body.write(0);
		// Only the low two bytes of the four-byte frame size are written, so the frame must stay
		// under 65536 bytes.
		body.write(frameSize >> 8);
		body.write(frameSize);
		body.write(0);
		body.write(0);
		body.write(0);
		body.write(text, 0, text.length);
		for (int i = 0; i < 20; i++)
			body.write(0);
		int size = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('I');
		out.write('D');
		out.write('3');
		out.write(3);
		out.write(0);
		out.write(0);
		// The tag size is written as four 7-bit bytes and excludes the 10-byte header; for "Test
		// Song" the frame is 10 + 1 + 9 = 20 bytes, plus 20 padding gives 40, so the tag is 50
		// bytes.
		out.write((size >> 21) & 0x7f);
		out.write((size >> 14) & 0x7f);
		out.write((size >> 7) & 0x7f);
		out.write(size & 0x7f);
		out.write(body.toByteArray(), 0, size);
		return out.toByteArray();
	}

	/**
	 * Builds the fixed 128-byte ID3v1 tag with the title starting after "TAG" and the last byte
	 * set to 0xff.
	 */
	static byte[] id3v1(String title)
	{
		byte[] tag = new byte[128];
		tag[0] = 'T';
		tag[1] = 'A';
		tag[2] = 'G';
		// Copies title.length() bytes, which equals the byte length only for single-byte
		// characters.
		System.arraycopy(title.getBytes(), 0, tag, 3, title.length());
		tag[127] = (byte)0xff;
		return tag;
	}

	@Test(timeout = 20000)
	public void opensTaggedFile() throws Exception
	{
		File mp3 = File.createTempFile("media-mp3", ".mp3");
		mp3.deleteOnExit();
		byte[] head = id3v2("Test Song");
		int frames = 200;
		FileOutputStream out = new FileOutputStream(mp3);
		out.write(head);
		for (int i = 0; i < frames; i++)
			out.write(frame(i));
		out.write(id3v1("Old Title"));
		out.close();

		ioScheduler = new IOScheduler();
		ioScheduler.init(1);
		// The vhost and application stubs are given values under getter names: the scheduler, an
		// empty MP3 tag map, and the vhost itself.
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getIOScheduler", ioScheduler);
		vhost.put("getMp3TagMap", new HashMap<Object, Object>());
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getVHost", stub(IVHost.class, vhost));
		IApplicationInstance appInstance = stub(IApplicationInstance.class, app);
		IMediaStream stream = fileStream(appInstance);

		MediaReaderMP3 reader = new MediaReaderMP3();
		reader.appInstance = appInstance;
		reader.stream = stream;
		reader.basePath = mp3.getParent();
		reader.mediaName = mp3.getName();
		// Setting the reader class, file stream and wrapper by hand stands in for the reader's
		// init, which would otherwise choose them.
		reader.randomAccessReaderClass = FileRandomAccessReader.class.getName();
		reader.fileStream = RandomAccessReaderFactory.createInstance(appInstance, reader.randomAccessReaderClass, reader.basePath, reader.mediaName, reader.mediaExtension, stream);
		reader.fileReader = new ScheduledRandomAccessReaderWrapper(stream, reader.fileStream, reader.readAheadSize, reader.readAheadTrigger);
		reader.open(reader.basePath, reader.mediaName);
		try
		{
			// The header offset is the full ID3v2 tag, 50 bytes for this title.
			assertEquals(head.length, reader.headerOffset);
			assertEquals(128, reader.tailOffset);
			// 200 frames even though 67 of them are one byte longer.
			assertEquals(200, reader.maxFrames);
			// Matches 200 frames of 1152 samples at 44100 Hz: 200 * 1152 * 1000 / 44100 = 5224.49,
			// truncated to 5224 ms.
			assertEquals(5224, reader.getDuration());
			assertEquals(2, reader.channels);

			List metaData = reader.getMetadata();
			StringBuilder text = new StringBuilder();
			for (Object item : metaData)
			{
				ByteBuffer data = (ByteBuffer)item;
				// Metadata items are joined as ISO-8859-1 text so the title can be searched for
				// without knowing how the items are laid out.
				text.append(new String(data.array(), data.arrayOffset(), data.limit(), "ISO-8859-1"));
			}
			assertTrue(text.toString().contains("Test Song"));
		}
		finally
		{
			reader.close();
		}
	}
}
