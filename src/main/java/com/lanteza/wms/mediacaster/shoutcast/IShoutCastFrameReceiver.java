/*
 * Receives stream events: metadata and header maps, AAC config and AAC frames with a timecode
 * offset, MP3 frames with rate, frame size, channels, header and siData bytes, and a trim call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaData);
	public void onHeaderData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] sampleData, long timecodeOffset);
	public void onFrameAAC(AACFrame aacFrame, byte[] sampleData, long timecodeOffset);
	public void onFrameMP3(int samplesPerSecond, int samplesPerFrame, int channels, byte[] frame, byte[] header, byte[] siData);
	public void onTrim();
}
