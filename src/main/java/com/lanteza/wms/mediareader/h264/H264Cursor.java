/*
 * Walks up to three QTMediaCursor tracks (video, audio and data) as one interleaved sequence of
 * samples. Each track has an at-end flag. After every move or seek, selectCurrent picks the
 * unfinished track with the smallest key, and the per-sample getters read that track. The key is
 * the file location for CURSORTYPE_FILEORDER and the time in milliseconds otherwise. Missing
 * tracks count as ended and empty, and the conversion helpers fall back to defaults for them.
 * getCurrentPosition and setCurrentPosition save and restore all three sample indexes and flags
 * together.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor
{
	/**
	 * Values returned by getCurrentType; 0 means no track is current.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	public static final int CURSORTYPE_FILEORDER = 1;
	public static final int CURSORTYPE_TIMEORDER = 2;

	private QTMediaCursor videoCursor = null;
	private QTMediaCursor audioCursor = null;
	private QTMediaCursor dataCursor = null;
	/**
	 * The flags start true so a track without a cursor is never selected; the constructor
	 * recomputes them for tracks that exist.
	 */
	private boolean videoAtEnd = true;
	private boolean audioAtEnd = true;
	private boolean dataAtEnd = true;
	private int cursorType = CURSORTYPE_TIMEORDER;
	private int currentType = 0;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, CURSORTYPE_TIMEORDER);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.cursorType = cursorType;
		if (videoTrack != null)
			videoCursor = new QTMediaCursor(videoTrack);
		if (audioTrack != null)
			audioCursor = new QTMediaCursor(audioTrack);
		if (dataTrack != null)
			dataCursor = new QTMediaCursor(dataTrack);
		// Seeks each track to sample 0, which also marks empty tracks as ended and picks the first
		// current track.
		setVideoSample(0);
		setAudioSample(0);
		setDataSample(0);
	}

	/**
	 * Absent tracks report 0 samples, so the contains methods return false for them.
	 */
	private static long count(QTMediaCursor cursor)
	{
		return cursor == null ? 0 : cursor.getSampleCount();
	}

	private void selectCurrent()
	{
		// Ties go to data, then video, then audio, because a later track must be strictly smaller.
		// Data 100, video 100 and audio 90 picks audio; with audio also at 100 it picks data. When
		// every track has ended, currentType stays 0.
		currentType = 0;
		long best = Long.MAX_VALUE;
		if (!dataAtEnd)
		{
			best = orderKey(dataCursor);
			currentType = TYPE_DATA;
		}
		if (!videoAtEnd)
		{
			long key = orderKey(videoCursor);
			if (key < best)
			{
				best = key;
				currentType = TYPE_VIDEO;
			}
		}
		if (!audioAtEnd)
		{
			long key = orderKey(audioCursor);
			if (key < best)
			{
				best = key;
				currentType = TYPE_AUDIO;
			}
		}
	}

	private long orderKey(QTMediaCursor cursor)
	{
		if (cursorType == CURSORTYPE_FILEORDER)
			return cursor.getFileLoc();
		return cursor.getTimeMillis();
	}

	private QTMediaCursor current()
	{
		switch (currentType)
		{
		case TYPE_AUDIO:
			return audioCursor;
		case TYPE_VIDEO:
			return videoCursor;
		case TYPE_DATA:
			return dataCursor;
		default:
			return null;
		}
	}

	public void close()
	{
		// Drops all cursors and marks everything ended, so the getters return their no-track
		// defaults afterwards.
		videoCursor = null;
		audioCursor = null;
		dataCursor = null;
		videoAtEnd = audioAtEnd = dataAtEnd = true;
		currentType = 0;
	}

	public long getVideoSampleCount()
	{
		return count(videoCursor);
	}

	public long getAudioSampleCount()
	{
		return count(audioCursor);
	}

	public long getDataSampleCount()
	{
		return count(dataCursor);
	}

	public boolean containsVideo()
	{
		return count(videoCursor) > 0;
	}

	public boolean containsAudio()
	{
		return count(audioCursor) > 0;
	}

	public boolean containsData()
	{
		return count(dataCursor) > 0;
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public boolean isAtEnd()
	{
		return videoAtEnd && audioAtEnd && dataAtEnd;
	}

	public boolean isAtDataEnd()
	{
		return dataAtEnd;
	}

	public long getSample()
	{
		// The per-sample getters read the current track and return -1 or 0 when none is current.
		QTMediaCursor cursor = current();
		return cursor == null ? -1 : cursor.getSample();
	}

	public long getSize()
	{
		QTMediaCursor cursor = current();
		return cursor == null ? 0 : cursor.getSize();
	}

	public long getFileLoc()
	{
		QTMediaCursor cursor = current();
		return cursor == null ? -1 : cursor.getFileLoc();
	}

	public long getSampleDesc()
	{
		QTMediaCursor cursor = current();
		return cursor == null ? 0 : cursor.getSampleDesc();
	}

	public long getTimeMillis()
	{
		QTMediaCursor cursor = current();
		return cursor == null ? 0 : cursor.getTimeMillis();
	}

	public int getCTTSMillis()
	{
		// CTTS millis and key-frame status come only from the video track; other tracks give 0 and
		// false.
		if (currentType != TYPE_VIDEO || videoCursor == null)
			return 0;
		return videoCursor.getCTTSMillis();
	}

	public boolean isKeyFrame()
	{
		if (currentType != TYPE_VIDEO || videoCursor == null)
			return false;
		return videoCursor.isKeyFrame();
	}

	public void moveNextSample()
	{
		QTMediaCursor cursor = current();
		if (cursor == null)
			return;
		// Advances the current track. When the index reaches the sample count (for example 10 of
		// 10), that track is marked ended before the next track is chosen.
		long next = cursor.getSample() + 1;
		cursor.setSample(next);
		if (next >= cursor.getSampleCount())
			setAtEnd(currentType);
		selectCurrent();
	}

	public void movePrevSample()
	{
		QTMediaCursor cursor = current();
		if (cursor == null)
			return;
		// Stepping back from sample 0 leaves the index at 0 and marks the track ended rather than
		// going negative.
		long prev = cursor.getSample() - 1;
		if (prev < 0)
			setAtEnd(currentType);
		else
			cursor.setSample(prev);
		selectCurrent();
	}

	private void setAtEnd(int type)
	{
		if (type == TYPE_AUDIO)
			audioAtEnd = true;
		else if (type == TYPE_VIDEO)
			videoAtEnd = true;
		else if (type == TYPE_DATA)
			dataAtEnd = true;
	}

	public long getVideoSample()
	{
		return videoCursor == null ? 0 : videoCursor.getSample();
	}

	public long getAudioSample()
	{
		return audioCursor == null ? 0 : audioCursor.getSample();
	}

	public long getDataSample()
	{
		return dataCursor == null ? 0 : dataCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		if (videoCursor != null)
		{
			videoCursor.setSample(sample);
			videoAtEnd = !videoCursor.isValidSample(sample);
		}
		selectCurrent();
	}

	public void setVideoSample(int sample)
	{
		setVideoSample((long)sample);
	}

	public void setAudioSample(long sample)
	{
		if (audioCursor != null)
		{
			audioCursor.setSample(sample);
			audioAtEnd = !audioCursor.isValidSample(sample);
		}
		selectCurrent();
	}

	public void setAudioSample(int sample)
	{
		setAudioSample((long)sample);
	}

	public void setDataSample(long sample)
	{
		if (dataCursor != null)
		{
			dataCursor.setSample(sample);
			dataAtEnd = !dataCursor.isValidSample(sample);
		}
		selectCurrent();
	}

	public void setDataSample(int sample)
	{
		setDataSample((long)sample);
	}

	public void setDataAtEnd()
	{
		// Ends only the data track without moving its index; resetDataAtEnd can reopen it.
		dataAtEnd = true;
		selectCurrent();
	}

	public void resetVideoAtEnd()
	{
		// Reopens the track if its current index is valid, undoing a flag set by stepping past
		// either end.
		videoAtEnd = videoCursor == null || !videoCursor.isValidSample(videoCursor.getSample());
		selectCurrent();
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = audioCursor == null || !audioCursor.isValidSample(audioCursor.getSample());
		selectCurrent();
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = dataCursor == null || !dataCursor.isValidSample(dataCursor.getSample());
		selectCurrent();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return audioCursor != null && audioCursor.isValidSample(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dataCursor != null && dataCursor.isValidSample(sample);
	}

	public H264CursorPosition getCurrentPosition()
	{
		// The constructor takes samples in audio, video, data order, then the flags in the same
		// order.
		return new H264CursorPosition(getAudioSample(), getVideoSample(), getDataSample(), audioAtEnd, videoAtEnd, dataAtEnd);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		// A null position is ignored, and missing tracks stay ended whatever the saved flags say.
		if (position == null)
			return;
		if (audioCursor != null)
			audioCursor.setSample(position.audioSample);
		if (videoCursor != null)
			videoCursor.setSample(position.videoSample);
		if (dataCursor != null)
			dataCursor.setSample(position.dataSample);
		audioAtEnd = position.audioAtEnd || audioCursor == null;
		videoAtEnd = position.videoAtEnd || videoCursor == null;
		dataAtEnd = position.dataAtEnd || dataCursor == null;
		selectCurrent();
	}

	public int getVideoKeyFrameCount()
	{
		return videoCursor == null ? 0 : videoCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return videoCursor == null ? -1 : videoCursor.getKeyFrameSample(index);
	}

	public long videoGetTotalTrackSize()
	{
		return videoCursor == null ? 0 : videoCursor.getTotalSize();
	}

	public long audioGetTotalTrackSize()
	{
		return audioCursor == null ? 0 : audioCursor.getTotalSize();
	}

	public long videoFindKeySample(long sample, int direction)
	{
		// direction is passed through to the video cursor; without video the result is -1.
		return videoCursor == null ? -1 : videoCursor.findKeySample(sample, direction);
	}

	/**
	 * Without the track, time conversion returns its input unchanged, sample lookup gives -1 and
	 * sample-to-timecode gives 0.
	 */
	private static long toTimecode(QTMediaCursor cursor, long timeMillis)
	{
		return cursor == null ? timeMillis : cursor.timeMillisToTimecode(timeMillis);
	}

	private static long toTimeMillis(QTMediaCursor cursor, long timecode)
	{
		return cursor == null ? timecode : cursor.timecodeToTimeMillis(timecode);
	}

	private static long toSample(QTMediaCursor cursor, long timecode)
	{
		return cursor == null ? -1 : cursor.timecodeToSample(timecode);
	}

	private static long toSampleTimecode(QTMediaCursor cursor, long sample)
	{
		return cursor == null ? 0 : cursor.sampleToTimecode(sample);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return toTimecode(videoCursor, timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return toTimeMillis(videoCursor, timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return toSample(videoCursor, timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return toSampleTimecode(videoCursor, sample);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return toTimecode(audioCursor, timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return toTimeMillis(audioCursor, timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return toSample(audioCursor, timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return toSampleTimecode(audioCursor, sample);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return toTimecode(dataCursor, timeMillis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return toTimeMillis(dataCursor, timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return toSample(dataCursor, timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return toSampleTimecode(dataCursor, sample);
	}
}
