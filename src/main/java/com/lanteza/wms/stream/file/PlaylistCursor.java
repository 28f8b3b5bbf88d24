/*
 * Holds the per-play read state for one playlist stream: the current node, timecode tracking, seek
 * bookkeeping, codec config memory, packet counts and the flags the player and reader use to
 * coordinate. The reader brackets its work with enterReader and leaveReader, and other callers can
 * only break its loop through setInterruptPlay in that window or through setSeeking. calcTCAdj
 * maps raw timecodes back to the playback clock while fast play is active. It also owns one
 * PlaylistWriteControl and one PlaylistReaderWriteResults, which are reused across passes rather
 * than recreated.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistCursor
{
	/**
	 * The playlist node currently being read; cleared to null by reset.
	 */
	private PlaylistNode node = null;
	/**
	 * Created once and reset in place, so callers holding the reference from getWriteControl keep
	 * seeing the live instance.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * True only between enterReader and leaveReader; gates setInterruptPlay.
	 */
	private boolean inReader = false;
	private boolean interruptPlay = false;
	private boolean seeking = false;

	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;

	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;

	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * Starts at -1, and reset restores -1 here and in forceVideoTC, unlike the other timecodes
	 * which go back to 0.
	 */
	private long endTC = -1;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;

	/**
	 * seekTarget and seekVideoTarget are not touched by reset, so a value set by a caller survives
	 * every reset.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private int seekType = 0;
	/**
	 * Live list handed out by getSeekTypes; callers share this instance.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;

	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;

	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private boolean lastAudioWasZero = false;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	// firstStream and playlistReset are left alone: the player sets them itself (reset(true), play start)
	public void reset()
	{
		// Besides firstStream and playlistReset, reset leaves inReader, seeking, seekTarget and
		// seekVideoTarget unchanged, so a reset during a seek does not end the seek.
		node = null;
		writeControl.reset();
		writeResults.reset();
		fastPlaySettings = null;
		interruptPlay = false;
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		startTC = 0;
		startTCOffset = 0;
		endTC = -1;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		realStartTC = 0;
		realStartTime = 0;
		seekType = 0;
		seekTypes.clear();
		seekReqLocation = 0;
		seekResLocation = 0;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		lastSendBufferTime = 0;
		sendSeqCount = 0;
		lastAudioWasZero = false;
		videoCanPFrame = true;
		videoCanDFrame = true;
		// Clears the sample descriptions and both stored codec configs, so the next compareAndSet
		// call always reports a change.
		resetSampleDesc();
		resetPacketCounts();
	}

	public void enterReader()
	{
		// Clearing interruptPlay on entry drops any request that arrived before this pass began.
		inReader = true;
		interruptPlay = false;
	}

	public void leaveReader()
	{
		inReader = false;
		// Clearing on exit means a late interrupt cannot carry over into the next reader pass.
		interruptPlay = false;
	}

	public void setInterruptPlay()
	{
		// Ignored outside the reader, so an interrupt only affects a pass that is running.
		if (inReader)
			interruptPlay = true;
	}

	public boolean isBreakLoop()
	{
		// The read loop should stop when either an interrupt or a seek is pending.
		return interruptPlay || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public long calcTCAdj(long timecode)
	{
		// No fast play settings means timecodes pass through unchanged.
		if (fastPlaySettings == null)
			return timecode;
		// Example: start 1000, offset 0, multiplier 4, forward: timecode 5000 gives delta 4000,
		// 4000 / 4 = 1000, result 2000. In reverse, timecode 600 gives delta -400, negated to 400,
		// divided to 100, result 1100.
		long baseTC = fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		double multiplier = fastPlaySettings.getMultiplier();
		// A zero or negative multiplier is treated as 1, which also avoids dividing by zero.
		if (multiplier <= 0)
			multiplier = 1.0;
		long delta = timecode - baseTC;
		if (fastPlaySettings.getDirection() < 0)
			delta = -delta;
		return baseTC + Math.round(delta / multiplier);
	}

	public long getLastTCAdj()
	{
		// Uses lastTC, which setLastAudioTC and setLastVideoTC both advance, so this follows
		// whichever track was written last.
		return calcTCAdj(lastTC);
	}

	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Returns true only when a config is stored, the new one is non-null and their bytes
		// match. Otherwise the new array itself (possibly null) replaces the stored one and false
		// is returned, so two calls with equal bytes give false, then true.
		if (lastAudioCodecConfig != null && codecConfig != null && Arrays.equals(lastAudioCodecConfig, codecConfig))
			return true;
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		if (lastVideoCodecConfig != null && codecConfig != null && Arrays.equals(lastVideoCodecConfig, codecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void addSeekType(int seekType)
	{
		// Duplicates are kept; the list records every type added, in order.
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public List<Integer> getSeekTypes()
	{
		// Returns the live list, so changes by the caller alter the cursor's state.
		return seekTypes;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		// Each call clears the shared results object before handing it out, so the counts and
		// timecodes from any earlier pass are lost.
		writeResults.reset();
		return writeResults;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// Audio and video setters also move lastTC; setLastBroadcastTC does not.
		this.lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Adds to the stored fast-play video timecode; a negative delta moves it back.
		this.lastVideoFastTC += delta;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}
}
