/*
 * Checks that fragment sample tables collected per movie fragment become ordinary track tables
 * after QTMediaContainer.flush, so an H264Cursor can walk the samples. A one-track moov with a
 * 1000-tick timescale is built, then two fragment runs are added through addRun, which updates
 * both the container's per-track fragment data and the moof's per-track run state. The first run
 * gets its chunk offset directly; the second is marked to take its offset from the mdat position
 * set afterwards. Each sample's location, size, time and key flag are then traced.
 */
package com.lanteza.wms.mediareader.h264.atom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.mediareader.h264.H264Cursor;

/**
 * Fragment sample tables (moof/traf/trun as the MP4 parser collects them) are moved into the track
 * at flush, including a run whose data offset is only known once the following mdat is seen, and
 * key frames marked by both trun sample flags and sdtp are stored once.
 */
public class QTMediaContainerTest
{
	@Test
	public void fragmentsBecomeReadableSamples()
	{
		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 0);
		QTAtomminf minf = new QTAtomminf("", 0, 0, 0);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 0);
		mdia.setMinfAtom(minf);
		// A 1000-tick timescale makes the 40-tick deltas read directly as 40 ms steps.
		mdia.setTimescale(1000);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 0);
		trak.setMdiaAtom(mdia);
		QTAtommoov moov = new QTAtommoov("", 0, 0, 0);
		moov.putTrack(1, trak);
		moov.addTrak(trak);

		QTMediaContainer container = new QTMediaContainer("", 0, 0, 0);
		container.setMoovAtom(moov);

		// first moof: its trun carries a data offset from the moof start
		QTAtommoof moof1 = new QTAtommoof("", 0, 0, 0);
		moof1.setMoofFileOffset(108);
		addRun(container, moof1, new int[]{100, 50, 60}, 0);
		// The first chunk is placed at 180, so its samples of 100, 50 and 60 bytes sit at 180, 280
		// and 330.
		container.getFragmentTrakData(1).addChunkFileOffset(100 + 80);

		// second moof: no offset, the data follows in the next mdat
		QTAtommoof moof2 = new QTAtommoof("", 0, 0, 0);
		addRun(container, moof2, new int[]{120, 40}, 3);
		// The offset flag must be set before setMdatFileOffset, so that the mdat position 5000
		// becomes this run's chunk offset; the samples then sit at 5000 and 5120.
		moof2.getFragmentTrakData(1).doFileoffset = true;
		moof2.setMdatFileOffset(5000, container);

		container.setFragmented(true);
		container.flush();

		H264Cursor cursor = new H264Cursor(trak, null, null);
		// Expected file positions: each equals its chunk offset plus the sizes of the earlier
		// samples in the same run.
		long[] locs = {180, 280, 330, 5000, 5120};
		int[] sizes = {100, 50, 60, 120, 40};
		for (int i = 0; i < locs.length; i++)
		{
			assertEquals(9, cursor.getCurrentType());
			assertEquals(locs[i], cursor.getFileLoc());
			assertEquals(sizes[i], cursor.getSize());
			assertEquals(i * 40, cursor.getTimeMillis());
			// Sample 0 starts the first run and sample 3 starts the second; each was added as sync
			// twice but must count once.
			assertEquals(i == 0 || i == 3, cursor.isKeyFrame());
			cursor.moveNextSample();
		}
		assertEquals(true, cursor.isAtEnd());
		assertEquals(2, cursor.getVideoKeyFrameCount());
		// Key frames are indexed from zero, so key frame 1 is the fourth sample overall.
		assertEquals(3, cursor.getVideoKeyFrameSample(1));
	}

	/**
	 * Appends one run of samples to track 1: all deltas are 40, only the first sample is a key
	 * frame, and the whole run goes into one chunk. firstSample is the running sample count the
	 * container must already have reached, 0 for the first run and 3 for the second.
	 */
	static void addRun(QTMediaContainer container, QTAtommoof moof, int[] sizes, int firstSample)
	{
		QTFragmentMfhdData mfhd = moof.getFragmentTrakData(1);
		QTFragmentTrakData trakData = container.getFragmentTrakData(1);
		// The run's first sample number comes from the container's count before it is advanced, so
		// runs number their samples consecutively.
		mfhd.startSampleOffset = trakData.getCurrentSample();
		assertEquals(firstSample, mfhd.startSampleOffset);
		trakData.incCurrentSample(sizes.length);
		for (int i = 0; i < sizes.length; i++)
		{
			trakData.addTimeToSample(40);
			trakData.addSampleSize(sizes[i]);
			if (i == 0)
			{
				// the key frame is marked both by the trun sample flags and by sdtp
				trakData.addSyncSample(mfhd.startSampleOffset + mfhd.trunSampleOffset + i);
				// For a first run in a moof, trunSampleOffset is still zero, so both calls add the
				// same sample number and flush has to drop the duplicate.
				trakData.addSyncSample(mfhd.startSampleOffset + i);
			}
			trakData.addCTTS(0);
		}
		// Advancing the per-moof offset makes a later run in the same moof number its samples
		// after this one.
		mfhd.trunSampleOffset += sizes.length;
		trakData.addChunk(sizes.length, 1);
	}
}
