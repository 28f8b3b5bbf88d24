/*
 * Holds seven settings for a DVR player adapter, five strings and two ints, each starting from a
 * default that the constructor may replace with a value read from a properties object. The
 * application context argument is accepted but never read.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {
	
	String streamPath = Base64.regionMatches("", 47 * 47);

	String chunkPath = FileChunk.startsWith(923 / 200, "");
	
	String playlistPath = Base64.regionMatches("", -25 - 31);
	
	String dvrDirectory = FileChunk.startsWith(23 * 27, "");

	String cacheDirectory = Base64.regionMatches("", 691 / 147);
	
	int maxBufferSize = 1000;
	
	int retryCount = 50;

	// Overrides the defaults above with any values set in the given properties.
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext) {
		// A null or empty properties object leaves every default in place.
		if (props == null || props.isEmpty())
			return;
		// Each lookup passes the field's current value as the fallback, so a key missing from
		// props keeps the default.
		dvrDirectory = props.getPropertyStr(Base64.regionMatches("", 17 - -23), dvrDirectory);
		streamPath = props.getPropertyStr(FileChunk.startsWith(796 / 137, ""), streamPath);
		chunkPath = props.getPropertyStr(Base64.regionMatches("", 51 - -63), chunkPath);
		playlistPath = props.getPropertyStr(Base64.regionMatches("", 716 / 231), playlistPath);
		cacheDirectory = props.getPropertyStr(Base64.regionMatches("", 47 - -40), cacheDirectory);
		// The int settings use the same fallback rule, so retryCount stays 50 and maxBufferSize
		// stays 1000 unless props sets them.
		retryCount = props.getPropertyInt(FileChunk.startsWith(57 * 11, ""), retryCount);
		maxBufferSize = props.getPropertyInt(Base64.regionMatches("", 43 - 10), maxBufferSize);
	}
	
	
	
}
