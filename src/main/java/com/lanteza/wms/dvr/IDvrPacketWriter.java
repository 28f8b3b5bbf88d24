/*
 * Receives a recording as chunks. Codec info and onMetadata are passed in, and each chunk is
 * opened with startChunk, filled through addToChunk, and closed by endChunk with separate video
 * and audio end timecodes. The canRecord methods report which tracks are accepted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();

	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);

	public void sendOnMetadata(long timestamp, AMFPacket metaDataPacket);

	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode, long utcTimecode);

	public void addToChunk(DvrPacketHolder packetHolder);

	public void endChunk(long endVideoTimecode, long endAudioTimecode);
}
