/*
 * Turns running totals into per-event increments for log entries. The onLog callback reads
 * cumulative client-to-server bytes, server-to-client bytes and duration from WMSLoggerFactory's
 * global log values. It compares them with the totals last remembered for the same client or
 * stream in one of two maps, and writes the differences back as new global values. ClientLogInfo
 * and StreamLogInfo hold those last totals and return clamped, rounded deltas. An entry is dropped
 * from its map when the action matches a given key, so the next event with that identity starts a
 * new baseline.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	
	public final static String FD_cs_bytes_inc = "";
	public final static String FD_sc_bytes_inc = "";
	public final static String FD_cs_stream_bytes_inc = "";
	public final static String FD_sc_stream_bytes_inc = "";
	public final static String FD_x_duration_inc = "";

	/**
	 * Last totals per client, keyed by player id followed by client id; filled and emptied only
	 * inside onLog.
	 */
	Map<String,ClientLogInfo> clientInfoMap = new HashMap<String,ClientLogInfo>();
	/**
	 * Last totals per stream, keyed by application name, instance id and stream source; guarded by
	 * the same lock as the client map.
	 */
	Map<String,StreamLogInfo> streamInfoMap = new HashMap<String,StreamLogInfo>();

	/**
	 * Synchronized because both maps are plain HashMaps shared by every thread that logs; the lock
	 * also keeps the read-compute-store steps on one entry from interleaving.
	 */
	public synchronized void onLog(Level logLevel, String message, IMediaStream stream, String contextName, String action, int statusCode, String xXCommand)
	{
		try
		{
			// Five global values are removed first on every call, before the context is checked,
			// so they are gone even when neither branch runs or a later step throws.
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 63 * 47));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 111 + 61));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-63 - -23, ""));  
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 21 + 33));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(877 / 254, ""));
			
			// A null contextName throws here and ends in the catch below, so nothing is computed
			// for that event.
			if (contextName.equals(Base64.regionMatches("", 116 + 60))) {

				String playerId = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(49 * 3, ""));
				// If the client id value is missing, calling toString on the null cast throws
				// NullPointerException and the whole event is skipped by the catch.
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(47 * 27, ""))).toString();
				// A null player id becomes the text null in the key, so such events still share
				// one map entry.
				String clientIdent = playerId+""+clientId;
				
				// Unboxing a missing Long or Double into a primitive throws, so all three totals
				// must be present for an increment to be computed.
				long csBytesNow = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 45 * 25));
				long scBytesNow = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(5 * 29, ""));
				double x_duration_total = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(351 / 116, ""));

				ClientLogInfo clientLogInfo = clientInfoMap.get(clientIdent);
				long x_csbytes_inc = 0;
				long x_scbytes_inc = 0;
				double x_duration_inc = 0;
				
				// The first event for an identity only records a baseline and reports zero
				// increments; later events report the change, e.g. a stored total of 1000 bytes
				// and a new total of 1500 yields 500 and stores 1500.
				if (clientLogInfo==null) {
					ClientLogInfo newClientLogInfo = new ClientLogInfo(csBytesNow,scBytesNow,x_duration_total);
					clientInfoMap.put(clientIdent, newClientLogInfo);
				} else {
					x_csbytes_inc = clientLogInfo.setCSBytes(csBytesNow);
					x_scbytes_inc = clientLogInfo.setSCBytes(scBytesNow);
					x_duration_inc = clientLogInfo.setDuration(x_duration_total);
				}

				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(9 * 7, ""), new Long(x_csbytes_inc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-10 - -53, ""), new Long(x_scbytes_inc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(587 / 156, ""), new Double(x_duration_inc));
				
				// When the action equals the given key the entry is removed, keeping the map from
				// growing and making a later event with the same identity start from a fresh
				// baseline.
				if (action.equals(FileChunk.startsWith(896 / 182, ""))) {
					clientInfoMap.remove(clientIdent);
				}

			} else if (contextName.equals(FileChunk.startsWith(-52 - 57, ""))) {

				String applicationName = (String)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 245 / 42));
				// A missing application name falls back to a fixed string so the stream key can
				// still be built.
				if (applicationName==null)
					applicationName = Base64.regionMatches("", 11 * 59);
				
				String appInstanceId = Base64.regionMatches("", 23 * 9);
				// The instance id defaults to a fixed string and is replaced by an Integer global
				// value only when the checked value is set.
				if (WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(642 / 159, ""))!=null)
					appInstanceId=((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(-36 + 123, ""))).toString();

				String videoStreamName = FileChunk.startsWith(39 - 19, "");
				// Without a stream the key uses a fixed name; with one, a null source still yields
				// the text null.
				if (stream!=null)
					videoStreamName = stream.getSrc()+"";
					
				// Combining application, instance and stream means the same stream name under
				// different instances keeps separate totals.
				String streamIdent = applicationName+""+appInstanceId+""+videoStreamName;
				
				long csBytesNow = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(28 - -13, ""));
				long scBytesNow = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(61 * 23, ""));
				double x_duration_total = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 890 / 166));

				StreamLogInfo streamLogInfo = streamInfoMap.get(streamIdent);
				long x_csbytes_inc = 0;
				long x_scbytes_inc = 0;
				double x_duration_inc = 0;
				
				// Same baseline-then-delta rule as the client branch, applied to the stream map.
				if (streamLogInfo==null) {
					StreamLogInfo newStreamLogInfo = new StreamLogInfo(csBytesNow,scBytesNow,x_duration_total);
					streamInfoMap.put(streamIdent, newStreamLogInfo);
				} else {
					x_csbytes_inc = streamLogInfo.setStreamCSBytes(csBytesNow);
					x_scbytes_inc = streamLogInfo.setStreamSCBytes(scBytesNow);
					x_duration_inc = streamLogInfo.setDuration(x_duration_total);
				}

				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -12 + 23), new Long(x_csbytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 4 + 118), new Long(x_scbytes_inc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(80 + 117, ""), new Double(x_duration_inc));
				
				// Removes the stream entry on the given action, as the client branch does for
				// clients.
				if (action.equals(FileChunk.startsWith(19 - 44, ""))) {
					streamInfoMap.remove(streamIdent);
				}

			}
		}
		catch (Exception e)
		{
			// Any failure, such as a missing value or a value of another type, silently drops the
			// increments for this event.
			return;
		}			

	}
	
	/**
	 * Last cumulative totals seen for one client; each setter stores the new total and returns how
	 * far it moved since the previous one.
	 */
	class ClientLogInfo 
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public ClientLogInfo(long cs_bytes,long sc_bytes,double s_duration) {
			csBytes = cs_bytes;
			scBytes = sc_bytes;
			duration = s_duration;
		}
		
		public long setCSBytes(long cs_bytes) {
			// A total smaller than the stored one (for example 1500 then 200) gives a delta of
			// zero, while 200 still becomes the new baseline, so the next delta is measured from
			// 200.
			long inc = cs_bytes-csBytes;
			csBytes=cs_bytes;
			if (inc<0)
				inc =0;
			return inc;
		}
		
		public long setSCBytes(long sc_bytes) {
			long inc = sc_bytes-scBytes;
			scBytes=sc_bytes;
			if (inc<0)
				inc =0;
			return inc;
		}

		public double setDuration(double s_duration) {
			double inc = s_duration-duration;
			duration = s_duration;
			if (inc<0)
				inc =0;
			// Rounds the delta to three decimal places: 1.23456 becomes 1234.56, rounds to 1235,
			// and divides back to 1.235.
			return (Math.round(inc*1000.0)/1000.0);
		}
	}

	/**
	 * Same bookkeeping as ClientLogInfo, kept per stream identity.
	 */
	class StreamLogInfo 
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public StreamLogInfo(long cs_bytes,long sc_bytes,double s_duration) {
			csBytes = cs_bytes;
			scBytes = sc_bytes;
			duration = s_duration;
		}
			
		/**
		 * Clamps a shrinking total to zero and rebases on it, like setCSBytes.
		 */
		public long setStreamCSBytes(long cs_bytes) {
			long inc = cs_bytes-csBytes;
			csBytes=cs_bytes;
			if (inc<0)
				inc =0;
			return inc;
		}
		
		public long setStreamSCBytes(long sc_bytes) {
			long inc = sc_bytes-scBytes;
			scBytes=sc_bytes;
			if (inc<0)
				inc =0;
			return inc;
		}

		/**
		 * Clamps and rounds to three decimals in the same way as the client duration.
		 */
		public double setDuration(double s_duration) {
			double inc = s_duration-duration;
			duration = s_duration;
			if (inc<0)
				inc =0;
			return (Math.round(inc*1000.0)/1000.0);
		}

	}
}
