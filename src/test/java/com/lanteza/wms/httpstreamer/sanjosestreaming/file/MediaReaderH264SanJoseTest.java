package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.avcc;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.videoNAL;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport;
import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.SanJoseTestSupport.FLVTag;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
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
import com.lanteza.wms.vhost.IVHost;

/**
 * An H.264 MP4 file (samples written by the MP4 writer, 30 fps, a key frame each second, 12 s) is indexed into
 * two second fragments at key frames; its bootstrap lists them, the manifest carries the duration and the
 * bootstrap, and a fragment holds the file's samples as FLV tags. The MP4 parser and the reader factory are
 * reached through hidden strings, so the test hands the reader its track tables as the parser would.
 */
public class MediaReaderH264SanJoseTest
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
			out.write(atom.getBlock(i), 0, atom.getBlock(i).length);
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
		File tmp = File.createTempFile("sanjose-mp4", ".tmp");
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

	static class FileReader extends MediaReaderH264SanJose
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
			cursor = new H264Cursor(trak, null, null, 0);
			cursorReadAhead = new H264Cursor(trak, null, null);
			videoFileStream = new FileRandomAccessReader(mdat.getPath());
			videoFileStream.open();
			length = mdat.length();
			duration = FRAMES * 1000L / 30;
			metaData = new ArrayList<Object>();
		}
	}

	public static IApplicationInstance appInstance()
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

	public static HTTPStreamerSanJoseIndexItem addItem(HTTPStreamerSanJoseIndex index, String streamName, IMediaReaderSanJose reader)
	{
		HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(index);
		item.setStreamName(streamName);
		item.mediaReader = reader;
		index.order.add(item);
		return item;
	}

	static HTTPStreamerSanJoseIndex indexMovie(long playStart, long playDuration) throws Exception
	{
		File mdat = File.createTempFile("sanjose", ".mp4");
		mdat.deleteOnExit();
		QTAtomtrak trak = writeVideoFile(mdat);

		IApplicationInstance appInstance = appInstance();
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getStreams", new MediaStreamMap(appInstance));
		IMediaStream stream = stub(IMediaStream.class, s);

		FileReader reader = new FileReader();
		reader.openFile(appInstance, stream, mdat, trak);

		HTTPStreamerSanJoseIndex index = index(appInstance, "movie.mp4");
		HTTPStreamerSanJoseIndexItem item = addItem(index, "movie.mp4", reader);
		item.setPlayStart(playStart);
		item.setPlayDuration(playDuration);
		index.indexFile(null);
		return index;
	}

	@Test(timeout = 20000)
	public void mp4FileIsIndexedIntoFragmentsWithBootstrapManifestAndSamples() throws Exception
	{
		HTTPStreamerSanJoseIndex index = indexMovie(0, -1);
		HTTPStreamerSanJoseIndexItem item = index.order.get(0);

		// key frames each second, fragments of at least two seconds less the overlap: six fragments of 2 s
		assertEquals(12000, item.getDuration());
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
		assertTrue(manifest.contains(Base64.encodeBytes(abst, 8)));

		// fragment 3: frames 120..179 as FLV video tags after the codec config
		LiveStreamPacketizerSanJoseChunk chunk = index.getChunk(0, 3);
		assertNotNull(chunk);
		assertEquals(4000, chunk.getStartTimecode());
		assertEquals(2000, chunk.getDuration());
		byte[] bytes = chunkBytes(chunk);
		// the mdat box name is a hidden string: the header write stops there and the fragment is its tags
		List<FLVTag> tags = readTags(bytes, 0);
		assertEquals(1 + 60, tags.size());
		assertEquals(9, tags.get(0).type);
		assertEquals(0, tags.get(0).data[1]);
		for (int v = 120; v < 180; v++)
		{
			FLVTag tag = tags.get(1 + v - 120);
			assertEquals(9, tag.type);
			assertEquals(Math.round(v * 1000.0 / 30), tag.timecode, 1);
			assertEquals(v % KEY_INTERVAL == 0 ? 0x17 : 0x27, tag.data[0] & 0xff);
			byte[] sample = new byte[tag.data.length - 5];
			System.arraycopy(tag.data, 5, sample, 0, sample.length);
			assertArrayEquals("frame " + v, sample(v), sample);
		}
	}

	@Test(timeout = 20000)
	public void playRangeStartsAtTheKeyFrameAndEndsAtTheRangeEnd() throws Exception
	{
		HTTPStreamerSanJoseIndex index = indexMovie(3000, 5000);
		HTTPStreamerSanJoseIndexItem item = index.order.get(0);

		assertEquals(3, item.getIndexCount());
		assertEquals(5000, item.getTrimmedDuration());
		HTTPStreamerSanJoseIndexItemH264 last = (HTTPStreamerSanJoseIndexItemH264)item.getIndexItem(2);
		assertEquals(7000, last.getStartTimecode());
		assertEquals(8000, last.getStopTimecode());
		assertEquals(210, last.getStartVideoSample());
		assertTrue(index.getPlaylistStr().contains("5.0"));

		Bootstrap bs = readABST(index.getABSTData((String)null));
		assertEquals(8000, bs.currentMediaTime);
		assertEquals(3000, bs.fragments.get(0).timestamp);

		List<FLVTag> tags = readTags(chunkBytes(index.getChunk(0, 3)), 0);
		assertEquals(1 + 30, tags.size());
		for (int v = 210; v < 240; v++)
			assertArrayEquals("frame " + v, sample(v), Arrays.copyOfRange(tags.get(1 + v - 210).data, 5, tags.get(1 + v - 210).data.length));
	}
}
