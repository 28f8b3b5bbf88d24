/*
 * Writes interleaved H.264 video and AAC audio samples into an mdat file through the writer's
 * track objects, then reads them back through the reader's cursor and read-ahead. Each sample's
 * bytes, order, time, key flag and composition offset are checked. Samples are written with
 * addPacket and the context is flushed. readerTables and trak then turn each track's tables into a
 * reader trak. One cursor pass queues every sample's location into a read-ahead request, which run
 * loads from the file. A second cursor pass compares each loaded packet with the payload rebuilt
 * from its type and index.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static com.lanteza.wms.mediareader.h264.MP4TestSupport.readerTables;
import static com.lanteza.wms.mediareader.h264.MP4TestSupport.trak;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264ReadAheadRequest;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Writes H.264/AAC samples through the MP4 writer's track tables and reads them back with the MP4
 * reader's cursor and read-ahead: the sample tables the writer builds (stsz, stts, stsc, stco,
 * stss, ctts) are handed to the reader's stbl as the parser would hand them over from the file.
 */
public class QTWriterReadBackTest
{
	/**
	 * Builds each sample body from track type and index alone, so the read side can rebuild the
	 * expected bytes without storing them. Lengths run from 20 to 69 bytes; for example, index 2
	 * gives 20 + 74 % 50 = 44 bytes.
	 */
	static byte[] payload(int type, int index)
	{
		byte[] data = new byte[20 + (index * 37) % 50];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(type * 31 + index * 7 + i);
		return data;
	}

	@Test
	public void samplesWrittenAreReadBackInTimeOrder() throws Exception
	{
		File mdatFile = File.createTempFile("media-mp4", ".mdat");
		File tmpFile = File.createTempFile("media-mp4", ".tmp");
		mdatFile.deleteOnExit();
		tmpFile.deleteOnExit();
		RandomAccessFile out = new RandomAccessFile(mdatFile, "rw");
		RandomAccessFile tmpOut = new RandomAccessFile(tmpFile, "rw");

		QTWriterContext context = new QTWriterContext();
		context.setTmpOut(tmpOut);
		QTWriterContextTrack video = context.getVideoTrack();
		QTWriterContextTrack audio = context.getAudioTrack();
		// Only audio gets an explicit timescale. The interleaving and the timing checks below
		// treat video ticks as 90000 per second, so 3000 ticks per frame is 30 frames per second.
		audio.setTimescale(44100);

		int videoCount = 75;
		int audioCount = 110;
		int a = 0;
		for (int v = 0; v < videoCount; v++)
		{
			long vtc = v * 3000L;
			// Each audio sample lasts 1024 ticks at 44100; scaling to 90000 lets audio that starts
			// at or before the current video frame go first. For example, audio 3 starts at
			// 3*1024*90000/44100 = 6269, so it is written after video 2 (6000) and before video 3
			// (9000).
			while (a < audioCount && a * 1024L * 90000L / 44100L <= vtc)
			{
				byte[] data = payload(8, a);
				audio.addPacket(out, data, 0, data.length, true, a * 1024L);
				a++;
			}
			byte[] data = payload(9, v);
			// Every 25th frame is a key frame, and the composition offset cycles through 0, 3000
			// and 6000 ticks.
			video.addPacket(out, data, 0, data.length, v % 25 == 0, vtc, (v % 3) * 3000L);
		}
		// The last video frame is at 74*3000 = 222000 ticks, which audio reaches only through
		// sample 106. The remaining samples 107 to 109 are therefore written after all the video.
		while (a < audioCount)
		{
			byte[] data = payload(8, a);
			audio.addPacket(out, data, 0, data.length, true, a * 1024L);
			a++;
		}
		context.flush(out);

		QTAtomtrak videoTrak = trak(readerTables(video), video.getTimescale(), 0);
		QTAtomtrak audioTrak = trak(readerTables(audio), audio.getTimescale(), 0);
		FileRandomAccessReader reader = new FileRandomAccessReader(mdatFile.getPath());
		reader.open();
		H264ReadAheadRequest readAhead = new H264ReadAheadRequest();
		readAhead.setFileStream(reader);
		// The first pass only records type, index, file location, size and sample description in
		// cursor order. run then reads them all, so the second pass can look up packets by type
		// and index.
		H264Cursor aheadCursor = new H264Cursor(videoTrak, audioTrak, null);
		while (!aheadCursor.isAtEnd())
		{
			readAhead.addPacket(aheadCursor.getCurrentType(), aheadCursor.getSample(), aheadCursor.getFileLoc(), aheadCursor.getSize(), aheadCursor.getSampleDesc());
			aheadCursor.moveNextSample();
		}
		readAhead.run();

		// Uses a fresh cursor because the one above is already at its end.
		H264Cursor cursor = new H264Cursor(videoTrak, audioTrak, null);
		assertEquals(videoCount, cursor.getVideoSampleCount());
		assertEquals(audioCount, cursor.getAudioSampleCount());

		List<Integer> videoSeen = new ArrayList<Integer>();
		int audioSeen = 0;
		long lastMillis = -1;
		while (!cursor.isAtEnd())
		{
			int type = cursor.getCurrentType();
			int index = (int)cursor.getSample();
			byte[] expected = payload(type, index);
			H264ReadAheadPacket packet = readAhead.getReadAheadPacket(type, index);
			assertEquals(expected.length, packet.getSize());
			assertArrayEquals(expected, Arrays.copyOfRange(packet.getBuffer(), packet.getBufferOffet(), packet.getBufferOffet() + expected.length));
			// Non-decreasing times across both tracks show that the cursor merges the two tracks
			// by time.
			assertTrue(cursor.getTimeMillis() >= lastMillis);
			lastMillis = cursor.getTimeMillis();
			if (type == 9)
			{
				// At 3000 ticks per frame on a 90000 timescale, frame time is index*1000/30 ms
				// with integer division; for example, frame 7 is at 233 ms.
				assertEquals(index * 1000L / 30, cursor.getTimeMillis());
				assertEquals(index % 25 == 0, cursor.isKeyFrame());
				// Offsets of 0, 3000 and 6000 ticks become 0, 33 and 66 ms.
				assertEquals((index % 3) * 1000 / 30, cursor.getCTTSMillis());
				videoSeen.add(index);
			}
			else
			{
				assertEquals(8, type);
				// For example, audio sample 10 is at 10*1024*1000/44100 = 232 ms.
				assertEquals(index * 1024L * 1000L / 44100L, cursor.getTimeMillis());
				audioSeen++;
			}
			cursor.moveNextSample();
		}
		assertEquals(videoCount, videoSeen.size());
		assertEquals(audioCount, audioSeen);

		// Key frames are 0, 25 and 50, so this search from sample 60 gives 50. 2000 ms is 180000
		// ticks, which is frame 60, so the search through the time conversions also gives 50.
		assertEquals(50, cursor.videoFindKeySample(60, 1));
		assertEquals(50, cursor.videoFindKeySample(cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(2000)), 1));
		assertEquals(25, cursor.videoFindKeySample(20, 2));
		assertEquals(50, cursor.videoFindKeySample(74, 2));
		reader.close();
		out.close();
		tmpOut.close();
	}
}
