/*
 * Checks that a video-on-demand MP4 is indexed for smooth streaming. Each test fills a
 * MediaReaderH264SmoothStreamer with track tables from the MP4 test support, builds an index bound
 * to a smooth streaming application context, and calls indexFile. The IndexFile subclass routes
 * every entry through that same reader, so the entry maps, the manifest text and the fragment
 * packets all come from the test's own data. Results are read back in 100 ns units through the
 * entry's media info, its fragment map keyed by start time, getPlaylistStr and the reader's
 * getFragmentPackets.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.fileStream;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.vodInstance;
import static com.lanteza.wms.mediareader.h264.MP4TestSupport.*;
import static com.lanteza.wms.httpstreamer.smoothstreaming.SmoothTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.module.ModuleFunctions;

/**
 * An H.264 MP4 file (30 fps, a key frame each second, 12 s) is indexed into 2 s fragments at key frames,
 * the client manifest lists its duration and fragments, and a fragment holds the file's samples. The MP4
 * parser and the media reader lookup go through hidden strings, so the index is handed a reader holding
 * the track tables as the parser would build them.
 */
public class HTTPStreamerSmoothStreamerIndexFileTest
{
	/**
	 * Runs after every test, failing ones included, so schedulers started while one test runs are
	 * shut down before the next begins.
	 */
	@After
	public void stopIOSchedulers()
	{
		CupertinoTestSupport.terminateIOSchedulers();
	}

	/** The index file with the media reader lookup replaced by the reader of the test file. */
	static class IndexFile extends HTTPStreamerSmoothStreamerIndexFile
	{
		/**
		 * Must be assigned before indexFile runs, because indexEntry reads it for every entry;
		 * index() sets it right after construction.
		 */
		MediaReaderH264SmoothStreamer reader;

		/**
		 * Points both reader fields of the entry at the test's reader, then lets the reader fill
		 * the entry; the result is the entry's open state after that, not the outcome of any
		 * lookup.
		 */
		@Override
		protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
		{
			indexEntry.baseReader = reader;
			indexEntry.mediaReader = reader;
			reader.indexEntry(indexEntry);
			return indexEntry.isOpen();
		}
	}

	/**
	 * A VOD instance stub answering only the module functions and a key path under the system temp
	 * directory.
	 */
	static IApplicationInstance appInstance()
	{
		return vodInstance("getModFunctions", new ModuleFunctions(), "getStreamKeyPath", new File(System.getProperty("java.io.tmpdir"), "no-keys").getPath());
	}

	/**
	 * The application context is initialised with the instance and a smooth streaming item before
	 * the index is given it; the index is then opened as an mp4 named movie.mp4 with start 0 and
	 * end -1.
	 */
	static IndexFile index(IApplicationInstance appInstance, MediaReaderH264SmoothStreamer reader)
	{
		HTTPStreamerApplicationContextSmoothStreamer appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		appContext.init(appInstance, new HTTPStreamerItem("smoothstreaming", HTTPStreamerAdapterSmoothStreamer.class.getName()));

		IndexFile index = new IndexFile();
		index.reader = reader;
		index.init(null, appContext, "mp4", "movie.mp4", 0, -1);
		return index;
	}

	/**
	 * The timeout turns a hang while indexing or reading fragments into a failure instead of a
	 * stuck build.
	 */
	@Test(timeout = 20000)
	public void mp4FileIsIndexedIntoKeyFrameFragmentsWithItsSamples() throws Exception
	{
		IApplicationInstance appInstance = appInstance();
		MediaReaderH264SmoothStreamer reader = new MediaReaderH264SmoothStreamer();
		openMovie(reader, null, fileStream(appInstance), avcc());
		IndexFile index = index(appInstance, reader);
		((HTTPStreamerApplicationContextSmoothStreamer)index.appContext).setH264CodecId("codec-id");
		index.indexFile();

		// one video quality level keyed by the file's bitrate; the file has no audio track
		assertEquals(1, index.videoEntries.size());
		assertEquals(0, index.audioEntries.size());
		// primaryVideo is a String key, the bitrate, so it is compared as text and parsed where an
		// int is needed.
		HTTPStreamerSmoothStreamerIndexEntry entry = index.videoEntries.get(index.primaryVideo);
		long totalSize = 0;
		for (int v = 0; v < MOVIE_FRAMES; v++)
			totalSize += sample(v).length;
		// The bitrate is total sample bytes times 8 over the 12 s file, with integer division;
		// 150000 bytes would give 100000.
		assertEquals(String.valueOf(totalSize * 8 / 12), index.primaryVideo);
		// 12 s in 100 ns units is 120,000,000.
		assertEquals(120000000L, entry.getMediaInfoVideo().getVideoTrackDuration());
		// Key frames come every second but fragments are cut every 2 s, so the starts are 0, 2, 4,
		// 6, 8 and 10 s.
		assertEquals(Arrays.asList(0L, 20000000L, 40000000L, 60000000L, 80000000L, 100000000L), new ArrayList<Long>(entry.getVideoFrags().keySet()));
		// The last fragment, from 10 s, ends at the end of the file rather than 2 s later.
		assertEquals(120000000L, entry.getVideoFrags().get(100000000L).endTimecode);

		// the manifest's element names are hidden strings; what remains, line by line: version and duration,
		// fragment count and quality level count with the sizes, the quality level (the reader's H.264 FourCC, a hidden
		// string's value, is swapped for the application's codec id), then each fragment's duration
		List<String> lines = new ArrayList<String>();
		// Blank lines are dropped so only lines with content are compared.
		for (String line : index.getPlaylistStr().split("\n"))
		{
			if (line.trim().length() > 0)
				lines.add(line);
		}
		// The codec private data shows in the manifest as hex, so it is encoded the same way for
		// the expected string.
		String codecPrivateData = BufferUtils.encodeHexString(entry.getMediaInfoVideo().getVideoCodecPrivateData());
		assertEquals("[21120000000, 61320240320240, 0" + index.primaryVideo + "codec-id320240" + codecPrivateData
				+ ", 20000000, 20000000, 20000000, 20000000, 20000000, 20000000]", lines.toString());

		// the fragment header (moof) names its boxes by hidden strings: its write stops and no fragment is sent
		assertNull(index.getFragment(9, Integer.parseInt(index.primaryVideo), 40000000L, false));

		// behind that point: the fragment at 4 s holds frames 120..179 of the file with their times and key frame flag
		List<IMP4MediaPacket> packets = reader.getFragmentPackets(entry, 9, 40000000L);
		// 2 s at 30 fps is 60 frames.
		assertEquals(60, packets.size());
		for (int v = 120; v < 180; v++)
		{
			SmoothStreamingMediaPacket packet = (SmoothStreamingMediaPacket)packets.get(v - 120);
			// Frame v sits at v/30 s, so frame 120 is at 40,000,000 units; the delta of 1 allows
			// for rounding of the 100 ns value.
			assertEquals(v * 10000000.0 / 30, (double)packet.getTimecode(), 1.0);
			// 1 marks a key frame, every MOVIE_KEY_INTERVAL-th frame; all others are 2.
			assertEquals(v % MOVIE_KEY_INTERVAL == 0 ? 1 : 2, packet.getFrameType());
			assertArrayEquals("frame " + v, sample(v), packet.getFragmentList().toByteArray());
		}
		// 3 s is not a fragment start, so the reader returns no packets there.
		assertNull(reader.getFragmentPackets(entry, 9, 30000000L));
	}

	/**
	 * 300 AAC frames of 1024 samples at 44.1 kHz, about 6.97 s.
	 */
	static final int AUDIO_FRAMES = 300;

	static byte[] aacFrame(int n)
	{
		return CupertinoTestSupport.audioFrame(n);
	}

	static QTAtomtrak writeAudioFile(File mdat) throws Exception
	{
		// The track is written with one frame more than AUDIO_FRAMES, while the trak's duration
		// counts only AUDIO_FRAMES frames.
		QTAtomstbl stbl = readerTables(writeTrack(mdat, false, AUDIO_FRAMES + 1));
		stbl.addDataType("mp4a");
		ESDSData esds = new ESDSData();
		esds.specData = CupertinoTestSupport.AAC_CONFIG;
		stbl.addESDSData(esds);
		stbl.setAudioChannels(2);
		// The timescale is the sample rate, so the duration is in samples: 300 × 1024 = 307,200.
		return trak(stbl, 44100, AUDIO_FRAMES * 1024L);
	}

	@Test(timeout = 20000)
	public void aacFileIsIndexedIntoTwoSecondAudioFragments() throws Exception
	{
		File mdat = File.createTempFile("smooth-audio", ".mp4");
		// The file holds the media data that open reads and is removed when the JVM exits.
		mdat.deleteOnExit();
		IApplicationInstance appInstance = appInstance();
		MediaReaderH264SmoothStreamer reader = new MediaReaderH264SmoothStreamer();
		open(reader, null, fileStream(appInstance), mdat, writeAudioFile(mdat), true);
		IndexFile index = index(appInstance, reader);
		index.indexFile();

		assertEquals(0, index.videoEntries.size());
		assertEquals(1, index.audioEntries.size());
		HTTPStreamerSmoothStreamerIndexEntry entry = index.audioEntries.get(index.primaryAudio);
		SmoothStreamingMediaInfoAudio info = entry.getMediaInfoAudio();
		assertEquals(44100, info.getAudioSamplingRate());
		assertEquals(2, info.getAudioChannels());
		assertEquals(4, info.getAudioPacketSize());
		// 307,200 samples × 10,000,000 / 44,100, with integer division, is 69,659,863 units.
		long duration = AUDIO_FRAMES * 1024L * 10000000L / 44100;
		assertEquals(duration, info.getAudioTrackDuration());
		// WAVEFORMATEX: AAC format tag, channels, rate, then the codec config
		byte[] waveFormatEx = info.getAudioWaveFormatEx();
		// WAVEFORMATEX is little-endian: the format tag's low byte is byte 0, the sample rate sits
		// at bytes 4 to 7, and extra data starts at byte 18 after the 18-byte fixed part.
		assertEquals(0xff, waveFormatEx[0] & 0xff);
		assertEquals(44100, BufferUtils.byteArrayToLong(waveFormatEx, 4, 4, true));
		assertEquals(CupertinoTestSupport.AAC_CONFIG[0], waveFormatEx[18]);
		// the manifest's quality level: bitrate, FourCC (a hidden string's value), rate, channels, bits, packet size,
		// AudioTag (a hidden string's value), WAVEFORMATEX
		assertTrue(index.getPlaylistStr().contains("\n" + index.primaryAudio + "441002164 ff00"));

		// a fragment starts at the first frame 2 s or more after the previous start
		List<Long> starts = new ArrayList<Long>(entry.getAudioFrags().keySet());
		assertEquals(4, starts.size());
		// A frame lasts 1024/44100 s, about 23.2 ms: frame 86 starts at 1.997 s and frame 87 at
		// 2.020 s, so 87 opens the second fragment; 174 at 4.040 s and 261 at 6.060 s follow the
		// same rule.
		int[] firstFrames = {0, 87, 174, 261};
		for (int f = 0; f < 4; f++)
			assertEquals(firstFrames[f] * 1024L * 10000000L / 44100, starts.get(f).longValue());
		// The last fragment runs to the track's end, not 2 s past its start.
		assertEquals(duration, entry.getAudioFrags().get(starts.get(3)).endTimecode);

		// Track id 8 with the second fragment's start returns that fragment's 87 frames, 87 to
		// 173.
		List<IMP4MediaPacket> packets = reader.getFragmentPackets(entry, 8, starts.get(1));
		assertEquals(87, packets.size());
		for (int a = 87; a < 174; a++)
			assertArrayEquals("frame " + a, aacFrame(a), packets.get(a - 87).getFragmentList().toByteArray());
	}
}
