/*
 * Writer contract for one chunk: startChunk receives the stream mode, codec ids, codec info and
 * the start timecode in both millisecond and 90-unit form; addToChunk receives packet holders;
 * endChunk receives an end timecode.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, long timecode, long timecode90);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio info);
	public void setCodecInfoVideo(MediaCodecInfoVideo info);
	/**
	 * These flags report which media kinds the writer will take.
	 */
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
