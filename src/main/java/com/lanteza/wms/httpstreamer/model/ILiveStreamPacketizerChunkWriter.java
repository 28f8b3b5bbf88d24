/*
 * Chunk writer contract like the Cupertino one, but it takes LiveStreamPacketizerPacketHolder
 * items and a single start timecode. It adds isValidAudioCodec and isValidVideoCodec, which test
 * codec ids before the writer takes the media.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long startTimecode);

	public void endChunk(long endTimecode);

	public void addToChunk(LiveStreamPacketizerPacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();

	public boolean isValidAudioCodec(int codecId);

	public boolean isValidVideoCodec(int codecId);
}
