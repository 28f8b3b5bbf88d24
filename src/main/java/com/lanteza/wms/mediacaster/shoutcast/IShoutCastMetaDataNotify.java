/*
 * Listener told of metadata and header maps and of AAC or MP3 sample rate, channels and samples
 * per frame, each tagged with its ShoutCastReceiver.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int samplesPerSecond, int channels, int samplesPerFrame);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int samplesPerSecond, int channels, int samplesPerFrame);
}
