/*
 * Builds MP4 test fixtures by writing frames through the MP4 writer's track, then turning the
 * writer's sample-table blocks into the reader-side atom objects a parsed file would produce.
 * writeTrack produces the media file and the track, readerTables copies its stsz, stts, stsc and
 * stco tables (plus stss and ctts for video) into a QTAtomstbl, trak wraps that in minf, mdia and
 * trak, and open installs the result into a MediaReaderH264 by setting its fields directly.
 * openMovie and audioTrak chain these steps for a video movie and an AAC track respectively.
 */
package com.lanteza.wms.mediareader.h264;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.AAC_CONFIG;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.audioFrame;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.lengthPrefixed;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.videoNAL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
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

/**
 * MP4 files written by the MP4 writer and handed to the readers as the MP4 parser would hand them over (its box
 * names are hidden strings): the track's sample tables in a stbl, the track in a moov. The movie is 360 H.264
 * frames at 30 fps with a key frame each second.
 */
public class MP4TestSupport
{
	/**
	 * 360 frames at 30 fps is a 12-second movie; with a key frame every 30 frames there are 12 key
	 * frames, at frames 0, 30, ..., 330.
	 */
	public static final int MOVIE_FRAMES = 360;
	public static final int MOVIE_KEY_INTERVAL = 30;

	/**
	 * Joins the writer's blocks for one table, in order, into a single array the reader-side
	 * buffers can index.
	 */
	static byte[] table(QTWriterContextTrackAtomBase atom)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < atom.getBlockCount(); i++)
			out.write(atom.getBlock(i), 0, atom.getBlock(i).length);
		return out.toByteArray();
	}

	/**
	 * Each entry is fields consecutive 4-byte integers: 1 for stsz sizes, 2 for stts count/delta
	 * pairs and ctts pairs, 3 for stsc entries.
	 */
	static FastIntDirect ints(byte[] data, int fields)
	{
		FastIntDirect buffer = new FastIntDirect();
		buffer.setEntrySize(4 * fields);
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	/**
	 * Entries of width bytes read as one value: 8 for the chunk offsets, 4 for the sync-sample
	 * numbers.
	 */
	static FastLongDirect longs(byte[] data, int width)
	{
		FastLongDirect buffer = new FastLongDirect();
		buffer.setEntrySize(width);
		buffer.setDataSize(width);
		buffer.setData(data);
		return buffer;
	}

	/** The sample tables the writer built for the track (stsz, stts, stsc, stco; stss and ctts for video). */
	public static QTAtomstbl readerTables(QTWriterContextTrack track)
	{
		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 0);
		stbl.setSampleSizes(ints(table(track.getSTSZ()), 1));
		stbl.setTimeToSample(ints(table(track.getSTTS()), 2));
		stbl.setSampleToChunk(ints(table(track.getSTSC()), 3));
		// Chunk offsets are read as 8-byte entries, so the writer's stco blocks must hold 64-bit
		// offsets for the reader to find the right file positions.
		stbl.setChunkOffsets(longs(table(track.getSTCO()), 8));
		if (track.isVideo())
		{
			stbl.setSyncSamples(longs(table(track.getSTSS()), 4));
			stbl.setCttsValues(ints(table(track.getCTTS()), 2));
		}
		return stbl;
	}

	/**
	 * Atom names are empty and positions zero because nothing is parsed; only the tables,
	 * timescale and duration matter to the reader.
	 */
	public static QTAtomtrak trak(QTAtomstbl stbl, long timescale, long duration)
	{
		QTAtomminf minf = new QTAtomminf("", 0, 0, 0);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 0);
		mdia.setMinfAtom(minf);
		mdia.setTimescale(timescale);
		mdia.setDuration(duration);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 0);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	/** Frame n of the movie as the file holds it: its NAL unit with a 4-byte length prefix. */
	public static byte[] sample(int n)
	{
		// Frames 0, 30, 60 and so on are the key frames, matching the sync flag passed in
		// writeTrack.
		return lengthPrefixed(videoNAL(n, n % MOVIE_KEY_INTERVAL == 0));
	}

	/** Writes the movie's frames, or for audio count AAC frames at 44.1 kHz, to mdat through the writer's track. */
	public static QTWriterContextTrack writeTrack(File mdat, boolean video, int count) throws Exception
	{
		// The writer needs a second scratch file for its tmpOut alongside the media file.
		File tmp = File.createTempFile("movie-mp4", ".tmp");
		tmp.deleteOnExit();
		RandomAccessFile out = new RandomAccessFile(mdat, "rw");
		RandomAccessFile tmpOut = new RandomAccessFile(tmp, "rw");
		QTWriterContext context = new QTWriterContext();
		context.setTmpOut(tmpOut);
		QTWriterContextTrack track = video ? context.getVideoTrack() : context.getAudioTrack();
		// Video keeps the writer's own timescale; audio uses 44100 so that one AAC frame advances
		// the clock by 1024 ticks.
		if (!video)
			track.setTimescale(44100);
		for (int n = 0; n < count; n++)
		{
			byte[] data = video ? sample(n) : audioFrame(n);
			// Timestamps are n * 3000 for video, a 30 fps step on a 90 kHz clock, and n * 1024 for
			// audio; every audio frame is marked sync, video only every 30th frame.
			track.addPacket(out, data, 0, data.length, !video || n % MOVIE_KEY_INTERVAL == 0, n * (video ? 3000L : 1024L), 0);
		}
		// The tables are read only after flush, so callers must not read the returned track's
		// tables before this point.
		context.flush(out);
		out.close();
		tmpOut.close();
		return track;
	}

	/** Writes count stereo AAC frames at 44.1 kHz to mdat and returns their track as the parser would hand it over. */
	public static QTAtomtrak audioTrak(File mdat, int count) throws Exception
	{
		QTAtomstbl stbl = readerTables(writeTrack(mdat, false, count));
		stbl.addDataType("mp4a");
		ESDSData esds = new ESDSData();
		esds.specData = AAC_CONFIG;
		stbl.addESDSData(esds);
		stbl.setAudioChannels(2);
		// The duration is in track ticks, for example 100 frames give 102400 ticks, about 2.32 s
		// at 44100.
		return trak(stbl, 44100, count * 1024L);
	}

	/** Writes the movie to a temporary file and sets the reader up on it with its 320x240 video track of the given AVCC. */
	public static void openMovie(MediaReaderH264 reader, IApplicationInstance appInstance, IMediaStream stream, byte[] avcc) throws Exception
	{
		File mdat = File.createTempFile("movie", ".mp4");
		mdat.deleteOnExit();
		QTWriterContextTrack track = writeTrack(mdat, true, MOVIE_FRAMES);
		QTAtomstbl stbl = readerTables(track);
		stbl.addDataType("avc1");
		AVCCData avccData = new AVCCData();
		avccData.setAvccBytes(avcc);
		// Profile and level are stored as given and are not taken from the avcc bytes.
		avccData.setAvcProfile(66);
		avccData.setAvcLevel(13);
		stbl.addAVCCData(avccData);
		stbl.setFrameWidth(320);
		stbl.setFrameHeight(240);
		stbl.setDisplayWidth(320);
		stbl.setDisplayHeight(240);
		// Converts the 90 kHz span of 360 * 3000 = 1,080,000 ticks into the track's timescale; if
		// that timescale is 90000 the duration is 1,080,000 ticks, 12 s.
		open(reader, appInstance, stream, mdat, trak(stbl, track.getTimescale(), MOVIE_FRAMES * 3000L * track.getTimescale() / 90000L), false);
	}

	/** Sets the reader up on the file movie.mp4 as its open would after parsing it, the track as its video or audio track. */
	public static void open(MediaReaderH264 reader, IApplicationInstance appInstance, IMediaStream stream, File mdat, QTAtomtrak trak, boolean audio) throws Exception
	{
		reader.appInstance = appInstance;
		reader.stream = stream;
		reader.mediaName = "movie.mp4";
		QTAtommoov moov = new QTAtommoov("", 0, 0, 0);
		// The track is both registered under id 1 and added to the track list, so lookups by id
		// and by iteration find the same trak.
		moov.putTrack(1, trak);
		moov.addTrak(trak);
		reader.container = new QTMediaContainer("", 0, 0, 0);
		reader.container.setMoovAtom(moov);
		// The same trak fills either the video or the audio slot of the cursor; the read-ahead
		// cursor mirrors it without the reader's cursor type.
		reader.cursor = audio ? new H264Cursor(null, trak, null, reader.cursorType) : new H264Cursor(trak, null, null, reader.cursorType);
		reader.cursorReadAhead = audio ? new H264Cursor(null, trak, null) : new H264Cursor(trak, null, null);
		reader.videoFileStream = new FileRandomAccessReader(mdat.getPath());
		reader.videoFileStream.open();
		// The opened file reader stays open; the caller must close the reader to release it.
		reader.length = mdat.length();
		// 360 frames at 30 fps gives 12000 ms; this is set for audio tracks as well, whatever the
		// track's real length.
		reader.duration = MOVIE_FRAMES * 1000L / 30;
		reader.metaData = new ArrayList<Object>();
	}
}
