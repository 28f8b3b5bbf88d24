/*
 * Indexes an H.264 MP4 and an AAC M4A through MediaReaderH264SanJose and HTTPStreamerSanJoseIndex.
 * It then checks the fragment table, the bootstrap from getABSTData, the manifest from
 * getPlaylistStr and the FLV tags of single fragments. The helpers index and addItem build an
 * index with an initialized San Jose context and append one item with its already opened reader.
 * indexFile must run after that, since the item's fragment table, duration and codec data are only
 * read back once it has. The MP3 test reuses both helpers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.audioFrame;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.avcc;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.fileStream;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.vodInstance;
import static com.lanteza.wms.mediareader.h264.MP4TestSupport.*;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.FLVTag;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

/**
 * An H.264 MP4 file (samples written by the MP4 writer, 30 fps, a key frame each second, 12 s) is indexed into
 * two second fragments at key frames; its bootstrap lists them, the manifest carries the duration and the
 * bootstrap, and a fragment holds the file's samples as FLV tags. The MP4 parser and the reader factory are
 * reached through hidden strings, so the test hands the reader its track tables as the parser would.
 */
public class MediaReaderH264SanJoseTest
{
	/**
	 * Runs after every test, pass or fail, so the I/O schedulers the readers used are shut down
	 * before the next test starts.
	 */
	@After
	public void stopIOSchedulers()
	{
		CupertinoTestSupport.terminateIOSchedulers();
	}

	public static HTTPStreamerSanJoseIndex index(IApplicationInstance appInstance, String streamName)
	{
		HTTPStreamerApplicationContextSanJoseStreamer appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
		appContext.init(appInstance, new HTTPStreamerItem("sanjosestreaming", HTTPStreamerAdapterSanJoseStreamer.class.getName()));
		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		index.appContext = appContext;
		index.appInstance = appInstance;
		index.streamName = streamName;
		return index;
	}

	/**
	 * The item goes into index.order, and its position there is the first argument of getChunk, so
	 * the first item added is reached with getChunk(0, n).
	 */
	public static HTTPStreamerSanJoseIndexItem addItem(HTTPStreamerSanJoseIndex index, String streamName, IMediaReaderSanJose reader)
	{
		HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(index);
		item.setStreamName(streamName);
		item.mediaReader = reader;
		index.order.add(item);
		return item;
	}

	/**
	 * playStart and playDuration are in milliseconds; a duration of -1 leaves the whole 12 s movie
	 * in play, as the first test shows.
	 */
	static HTTPStreamerSanJoseIndex indexMovie(long playStart, long playDuration) throws Exception
	{
		IApplicationInstance appInstance = vodInstance();
		MediaReaderH264SanJose reader = new MediaReaderH264SanJose();
		openMovie(reader, appInstance, fileStream(appInstance), avcc());

		HTTPStreamerSanJoseIndex index = index(appInstance, "movie.mp4");
		HTTPStreamerSanJoseIndexItem item = addItem(index, "movie.mp4", reader);
		item.setPlayStart(playStart);
		item.setPlayDuration(playDuration);
		index.indexFile(null);
		return index;
	}

	/**
	 * The timeout fails the test if indexing or fragment reads take more than 20 s.
	 */
	@Test(timeout = 20000)
	public void mp4FileIsIndexedIntoFragmentsWithBootstrapManifestAndSamples() throws Exception
	{
		HTTPStreamerSanJoseIndex index = indexMovie(0, -1);
		HTTPStreamerSanJoseIndexItem item = index.order.get(0);

		// key frames each second, fragments of at least two seconds less the overlap: six fragments of 2 s
		assertEquals(12000, item.getDuration());
		// getIndexItem is zero based while fragment numbers start at 1, so item f holds fragment f
		// + 1, starting at f * 2000 ms and at video sample f * 60 (60 frames per 2 s at 30 fps).
		assertEquals(6, item.getIndexCount());
		assertEquals(320, item.getWidth());
		assertEquals(66, item.getAvcProfile());
		for (int f = 0; f < 6; f++)
		{
			HTTPStreamerSanJoseIndexItemH264 frag = (HTTPStreamerSanJoseIndexItemH264)item.getIndexItem(f);
			assertEquals(f + 1, frag.getIndex());
			assertEquals(f * 2000, frag.getStartTimecode());
			assertEquals((f + 1) * 2000, frag.getStopTimecode());
			assertEquals(f * 60, frag.getStartVideoSample());
		}

		byte[] abst = index.getABSTData((String)null);
		assertNotNull(abst);
		Bootstrap bs = readABST(abst);
		assertEquals(false, bs.live);
		assertEquals(1000, bs.timescale);
		// Unlike the DVR bootstrap, the file bootstrap's current media time is the full 12000 ms
		// duration, and all six fragments have the same 2000 ms length.
		assertEquals(12000, bs.currentMediaTime);
		assertEquals(1, bs.firstSegment);
		assertEquals(6, bs.fragmentsPerSegment);
		assertEquals(6, bs.fragments.size());
		for (int f = 0; f < 6; f++)
		{
			assertEquals(f + 1, bs.fragments.get(f).number);
			assertEquals(f * 2000, bs.fragments.get(f).timestamp);
			assertEquals(2000, bs.fragments.get(f).duration);
		}

		// the manifest's element names are hidden strings; the duration and the bootstrap remain
		String manifest = index.getPlaylistStr();
		assertTrue(manifest, manifest.contains("12.0"));
		// The manifest embeds the bootstrap base64 encoded, so this ties it to the exact bytes
		// getABSTData returned.
		assertTrue(manifest.contains(Base64.encodeBytes(abst, 8)));

		// fragment 3: frames 120..179 as FLV video tags after the codec config
		LiveStreamPacketizerSanJoseChunk chunk = index.getChunk(0, 3);
		assertNotNull(chunk);
		assertEquals(4000, chunk.getStartTimecode());
		assertEquals(2000, chunk.getDuration());
		// Fragment 3 covers 4000 to 6000 ms, frames 120 to 179; its tags are read from offset 0,
		// where the live packetizer's fragments are read from offset 8.
		byte[] bytes = chunkBytes(chunk);
		// the mdat box name is a hidden string: the header write stops there and the fragment is its tags
		List<FLVTag> tags = readTags(bytes, 0);
		assertEquals(1 + 60, tags.size());
		// The first tag is the AVC sequence header: FLV type 9 is video, and AVC packet type 0 in
		// data[1] marks the codec config.
		assertEquals(9, tags.get(0).type);
		assertEquals(0, tags.get(0).data[1]);
		for (int v = 120; v < 180; v++)
		{
			FLVTag tag = tags.get(1 + v - 120);
			assertEquals(9, tag.type);
			// Frame v is expected at round(v * 1000 / 30) ms, e.g. frame 121 at 4033 ms, with 1 ms
			// slack for rounding.
			assertEquals(Math.round(v * 1000.0 / 30), tag.timecode, 1);
			// The first FLV byte packs frame type and codec: 0x17 is an AVC key frame, 0x27 an AVC
			// inter frame, and key frames fall on every multiple of MOVIE_KEY_INTERVAL.
			assertEquals(v % MOVIE_KEY_INTERVAL == 0 ? 0x17 : 0x27, tag.data[0] & 0xff);
			// The five-byte AVC tag header (codec byte, packet type, three-byte composition time)
			// is skipped, leaving the sample as written to the file.
			byte[] sample = new byte[tag.data.length - 5];
			System.arraycopy(tag.data, 5, sample, 0, sample.length);
			assertArrayEquals("frame " + v, sample(v), sample);
		}
	}

	@Test(timeout = 20000)
	public void playRangeStartsAtTheKeyFrameAndEndsAtTheRangeEnd() throws Exception
	{
		// A 3000 to 8000 ms range starts on the key frame at 3 s and splits into 3000-5000,
		// 5000-7000 and 7000-8000, so the last fragment starts at sample 7 * 30 = 210 and lasts
		// 1000 ms.
		HTTPStreamerSanJoseIndex index = indexMovie(3000, 5000);
		HTTPStreamerSanJoseIndexItem item = index.order.get(0);

		assertEquals(3, item.getIndexCount());
		assertEquals(5000, item.getTrimmedDuration());
		HTTPStreamerSanJoseIndexItemH264 last = (HTTPStreamerSanJoseIndexItemH264)item.getIndexItem(2);
		assertEquals(7000, last.getStartTimecode());
		assertEquals(8000, last.getStopTimecode());
		assertEquals(210, last.getStartVideoSample());
		// The manifest's duration is the trimmed 5 s, not the file's 12 s.
		assertTrue(index.getPlaylistStr().contains("5.0"));

		Bootstrap bs = readABST(index.getABSTData((String)null));
		// Bootstrap times stay on the file's timeline: the first fragment is stamped 3000 and the
		// current media time is the range end, 8000.
		assertEquals(8000, bs.currentMediaTime);
		assertEquals(3000, bs.fragments.get(0).timestamp);

		List<FLVTag> tags = readTags(chunkBytes(index.getChunk(0, 3)), 0);
		// The short last fragment holds the codec config plus 30 frames, 210 to 239.
		assertEquals(1 + 30, tags.size());
		for (int v = 210; v < 240; v++)
			assertArrayEquals("frame " + v, sample(v), Arrays.copyOfRange(tags.get(1 + v - 210).data, 5, tags.get(1 + v - 210).data.length));
	}

	@Test(timeout = 20000)
	public void aacFileFragmentsHoldEachFrameOnce() throws Exception
	{
		IApplicationInstance appInstance = vodInstance();
		MediaReaderH264SanJose reader = new MediaReaderH264SanJose();
		// A temporary file, removed when the JVM exits, is given both to open and to audioTrak,
		// together with the count of 517 frames the last assertion expects.
		File mdat = File.createTempFile("song", ".m4a");
		mdat.deleteOnExit();
		open(reader, appInstance, fileStream(appInstance), mdat, audioTrak(mdat, 517), true);
		HTTPStreamerSanJoseIndex index = index(appInstance, "song.m4a");
		HTTPStreamerSanJoseIndexItem item = addItem(index, "song.m4a", reader);
		index.indexFile(null);

		// 12 s of AAC in fragments of 2 s: the frames in order, each once (frame 86 at 1996 ms ends fragment 1)
		int n = 0;
		// Fragments are numbered 1 to getIndexCount and n keeps counting across them, so a frame
		// repeated or dropped at a fragment boundary would shift every later comparison.
		for (int f = 1; f <= item.getIndexCount(); f++)
		{
			for (FLVTag tag : readTags(chunkBytes(index.getChunk(0, f)), 0))
			{
				// AAC packet type 1 in data[1] marks a raw frame, so the sequence header at each
				// fragment's start is skipped; the frame follows the two-byte AAC tag header.
				if (tag.data[1] == 1)
					assertArrayEquals("frame " + n + " in fragment " + f, audioFrame(n++), Arrays.copyOfRange(tag.data, 2, tag.data.length));
			}
		}
		assertEquals(517, n);
	}
}
