package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.TransportStream;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackAtomBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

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

	static final int FRAMES = 360;
	static final int KEY_INTERVAL = 30;

	static byte[] table(QTWriterContextTrackAtomBase atom)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < atom.getBlockCount(); i++)
		{
			byte[] block = atom.getBlock(i);
			out.write(block, 0, block.length);
		}
		return out.toByteArray();
	}

	static FastIntDirect ints(byte[] data, int fields)
	{
		FastIntDirect buffer = new FastIntDirect();
		buffer.setEntrySize(4 * fields);
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	static FastLongDirect longs(byte[] data, int width)
	{
		FastLongDirect buffer = new FastLongDirect();
		buffer.setEntrySize(width);
		buffer.setDataSize(width);
		buffer.setData(data);
		return buffer;
	}

	static byte[] sample(int n)
	{
		byte[] nal = videoNAL(n, n % KEY_INTERVAL == 0);
		byte[] sample = new byte[4 + nal.length];
		sample[3] = (byte)nal.length;
		System.arraycopy(nal, 0, sample, 4, nal.length);
		return sample;
	}

	static QTAtomtrak writeVideoFile(File mdat) throws Exception
	{
		File tmp = File.createTempFile("cupertino-mp4", ".tmp");
		tmp.deleteOnExit();
		RandomAccessFile out = new RandomAccessFile(mdat, "rw");
		RandomAccessFile tmpOut = new RandomAccessFile(tmp, "rw");
		QTWriterContext context = new QTWriterContext();
		context.setTmpOut(tmpOut);
		QTWriterContextTrack track = context.getVideoTrack();
		for (int v = 0; v < FRAMES; v++)
		{
			byte[] data = sample(v);
			track.addPacket(out, data, 0, data.length, v % KEY_INTERVAL == 0, v * 3000L, 0);
		}
		context.flush(out);
		out.close();
		tmpOut.close();

		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 0);
		stbl.setSampleSizes(ints(table(track.getSTSZ()), 1));
		stbl.setTimeToSample(ints(table(track.getSTTS()), 2));
		stbl.setSampleToChunk(ints(table(track.getSTSC()), 3));
		stbl.setChunkOffsets(longs(table(track.getSTCO()), 8));
		stbl.setSyncSamples(longs(table(track.getSTSS()), 4));
		stbl.setCttsValues(ints(table(track.getCTTS()), 2));
		stbl.addDataType("avc1");
		AVCCData avccData = new AVCCData();
		avccData.setAvccBytes(avcc());
		avccData.setAvcProfile(66);
		avccData.setAvcLevel(13);
		stbl.addAVCCData(avccData);
		stbl.setFrameWidth(320);
		stbl.setFrameHeight(240);
		stbl.setDisplayWidth(320);
		stbl.setDisplayHeight(240);
		QTAtomminf minf = new QTAtomminf("", 0, 0, 0);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 0);
		mdia.setMinfAtom(minf);
		mdia.setTimescale(track.getTimescale());
		mdia.setDuration(FRAMES * 3000L * track.getTimescale() / 90000L);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 0);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	static class FileReader extends MediaReaderH264Cupertino
	{
		void openFile(IApplicationInstance appInstance, IMediaStream stream, File mdat, QTAtomtrak trak) throws Exception
		{
			this.appInstance = appInstance;
			this.stream = stream;
			this.mediaName = "movie.mp4";
			QTAtommoov moov = new QTAtommoov("", 0, 0, 0);
			moov.putTrack(1, trak);
			moov.addTrak(trak);
			container = new QTMediaContainer("", 0, 0, 0);
			container.setMoovAtom(moov);
			cursor = new H264Cursor(trak, null, null, cursorType);
			cursorReadAhead = new H264Cursor(trak, null, null);
			videoFileStream = new FileRandomAccessReader(mdat.getPath());
			videoFileStream.open();
			length = mdat.length();
			duration = FRAMES * 1000L / 30;
		}
	}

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
		File mdat = File.createTempFile("cupertino", ".mp4");
		mdat.deleteOnExit();
		QTAtomtrak trak = writeVideoFile(mdat);

		IApplicationInstance appInstance = MediaReaderMP3CupertinoTest.appInstance();
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getStreams", new MediaStreamMap(appInstance));
		IMediaStream stream = stub(IMediaStream.class, s);

		FileReader reader = new FileReader();
		reader.openFile(appInstance, stream, mdat, trak);

		HTTPStreamerCupertinoIndexFile index = MediaReaderMP3CupertinoTest.index(appInstance);
		index.streamName = "movie.mp4";
		reader.indexFile(index);

		assertEquals(12.0, index.getDuration(), 0.001);
		assertEquals(2, index.getIndexCount());
		HTTPStreamerCupertinoIndexItemH264 item1 = (HTTPStreamerCupertinoIndexItemH264)index.getIndexItem(0);
		HTTPStreamerCupertinoIndexItemH264 item2 = (HTTPStreamerCupertinoIndexItemH264)index.getIndexItem(1);
		assertEquals(0, item1.getStartTimecode());
		assertEquals(10000, item1.getStopTimecode());
		assertEquals(300, item1.getLastVideoSample());
		assertEquals(300, item2.getStartVideoSample());
		assertEquals(12000, item2.getStopTimecode());
		assertEquals("avc1.66.13", index.getCodecInfoVideo().getCodecId() == 7 ? "avc1." + index.getCodecInfoVideo().getVideoProfile() + "." + index.getCodecInfoVideo().getVideoLevel() : null);

		// the playlist tags are hidden strings: version, target duration, then each chunk's duration and name
		assertEquals("[3, 10, 10, 1, 2, 2]", lines(index.getPlaylistStr(false)).toString());

		HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)index.getApplicationContext();
		for (int c = 0; c < 2; c++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(c + 1);
			reader.fillChunk(appContext, index, index.getIndexItem(c), chunk, false, index.getID3FramesHeader(), index.getID3FramesFooter(), null);
			int first = c == 0 ? 0 : 300;
			int last = c == 0 ? 299 : FRAMES - 1;
			assertEquals(last - first + 1, chunk.getVideoCount());
			assertEquals(last / KEY_INTERVAL - first / KEY_INTERVAL + 1, chunk.getVideoKeyCount());

			TransportStream ts = readTS(chunkBytes(chunk));
			assertEquals(Integer.valueOf(0x1b), ts.streamTypes.get(CupertinoTSPacketizer.PID_VIDEO));
			byte[] video = ts.payload(CupertinoTSPacketizer.PID_VIDEO);
			assertTrue(contains(video, new byte[]{0, 0, 0, 1, SPS[0], SPS[1], SPS[2], SPS[3]}));
			for (int v = first; v <= last; v++)
			{
				byte[] nal = videoNAL(v, v % KEY_INTERVAL == 0);
				byte[] annexB = new byte[4 + nal.length];
				annexB[3] = 1;
				System.arraycopy(nal, 0, annexB, 4, nal.length);
				assertTrue("frame " + v, contains(video, annexB));
			}
			assertEquals(Long.valueOf(first * 3000L), ts.pts.get(CupertinoTSPacketizer.PID_VIDEO).get(0));
			assertEquals(last - first + 1, ts.pts.get(CupertinoTSPacketizer.PID_VIDEO).size());
		}
	}
}
