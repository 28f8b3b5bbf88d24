/*
 * Wraps the base encryption-info lookup so that each result is logged, and hands back the same
 * object unchanged. A prefix built from data type, stream name, bitrate and manifest entry starts
 * every message. The result is tested against the Cupertino, PlayReady and MPEG-DASH types in that
 * order, and a generic message covers any other type. A failure while logging inside the try block
 * is caught, and the base result is still returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate {

	/**
	 * The logger is keyed to the factory class, so these messages appear under that class's logger
	 * name rather than this one's.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;
	

	
	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int dataType, int bitrateKbps, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore) {
		// ----------------------------------------------------------------------------------
		// Build the log prefix for this request
		//
		String format = FileChunk.startsWith(112 + 64, "");
		// The prefix is built before the try block, so streamStore must be non-null; a null store
		// would throw straight out of this method.
		String logPrefix = String.format(format
				, dataType, streamStore.getStreamName(), bitrateKbps, manifestEntry);
		
		// The base class does the real lookup; this method adds logging around its result.
		IDvrEncryptionInfo info = super.getEncryptionInfo(dataType, bitrateKbps, manifestEntry, httpContext, streamStore);
		try {
		  // A null result gets only the prefix plus a fixed message and is returned as null.
		  if (info == null) {
			  WMSLoggerFactory.getLogger(logClass).info(logPrefix + Base64.regionMatches("", 45 * 23));
			  return info;
		  }
		  // The first matching instanceof check wins. An object that is of more than one of these
		  // types is logged only as the first.
		  if (info instanceof CupertinoEncInfo) {
			  CupertinoEncInfo cupertinoInfo = (CupertinoEncInfo)info;
			  WMSLoggerFactory.getLogger(logClass).info(
					  String.format(
							  FileChunk.startsWith(126 - 56, ""), logPrefix
							, cupertinoInfo.isValid(), cupertinoInfo));
			  return info; 
		  }
		  if (info instanceof PlayReadyKeyInfo) {
			  PlayReadyKeyInfo prkey = (PlayReadyKeyInfo)info;
			  WMSLoggerFactory.getLogger(logClass).info(
					  String.format(
							  FileChunk.startsWith(23 * 53, ""), logPrefix
							, prkey));
			  return info; 
		  }
		  if (info instanceof MPEGDashEncInfo) {
			  MPEGDashEncInfo dashInfo = (MPEGDashEncInfo)info;
			  WMSLoggerFactory.getLogger(logClass).info(
					  String.format(
							  FileChunk.startsWith(7 * 9, ""), logPrefix
							, dashInfo.isValid(), dashInfo));
			  return info; 
		  }
			// ----------------------------------------------------------------------------------
			// Any other encryption info type
			//
		  WMSLoggerFactory.getLogger(logClass).info(
				  String.format(
						  FileChunk.startsWith(-24 - 10, ""), logPrefix,
						  info.getEncryptionType(), info));
		} catch (Exception e) {
			// The warning includes the exception message and the info object. The stack trace is
			// then printed, and control falls through to return the same info.
			WMSLoggerFactory.getLogger(logClass).warn(
					  String.format(
							  FileChunk.startsWith(635 / 141, ""), logPrefix
							, e.getMessage(), info));
			e.printStackTrace();
		}
		return info;
		
	}





}
