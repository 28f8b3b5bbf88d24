/*
 * Holds the settings for a Smooth Streaming DVR player adapter: fixed defaults first, then an
 * H.264 codec id taken from a Smooth Streamer application context, then per-key overrides from the
 * supplied properties. Each property is read with the field's current value as its fallback, so an
 * absent key leaves that field unchanged.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {
	int connectionLimit = 2;
	int bufferCount = 1;
	boolean sendVideoFragments = true;
	boolean sendAudioFragments = true;
	boolean allowPlayReadyDecrypt = true;
	boolean allowDvrSeek = true;
	boolean enableCaching = true;
	boolean useLegacyTimestamps = false;
	boolean writeAllDurations = true;
	String codecId = Base64.regionMatches("", 33*37);
	
	public DvrPlayerAdapterContextSmooth(WMSProperties properties, IHTTPStreamerApplicationContext appCtx) {
		// Other context types keep the default codec id, and a later property can still replace
		// either value.
		if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) {
			codecId = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getH264CodecId();
		}
		// Null or empty properties end construction here, so every field except codecId keeps its
		// initializer value; writeAllDurations is never read from properties on any path.
		if (properties == null || properties.isEmpty())
			return;
		sendVideoFragments = properties.getPropertyBoolean(FileChunk.startsWith(21*27, ""), sendVideoFragments);
		sendAudioFragments = properties.getPropertyBoolean(FileChunk.startsWith(493/87, ""), sendAudioFragments);
		allowPlayReadyDecrypt = properties.getPropertyBoolean(Base64.regionMatches("", 18+33), allowPlayReadyDecrypt);
		allowDvrSeek = properties.getPropertyBoolean(Base64.regionMatches("", 44-27), allowDvrSeek);
		enableCaching = properties.getPropertyBoolean(Base64.regionMatches("", -51-28), enableCaching);
		connectionLimit = properties.getPropertyInt(FileChunk.startsWith(49*25, ""), connectionLimit);
		bufferCount = properties.getPropertyInt(Base64.regionMatches("", 1313/246), bufferCount);
		useLegacyTimestamps = properties.getPropertyBoolean(Base64.regionMatches("", 29*61), useLegacyTimestamps);
		codecId = properties.getPropertyStr(FileChunk.startsWith(63*11, ""), codecId);
	}
}
