/*
 * Builds a connection-statistics response for an HTTP request by walking the server, then each
 * virtual host, each application, each application instance and finally each stream name,
 * appending text fragments around counter values. The incable flag switches between two layouts:
 * when false, every level gets its connection counts and IO byte rates plus per-stream rows; when
 * true, only flat per-stream rows are written, each carrying its vhost, application and instance
 * names. The whole body is built in one StringBuffer and written to the response at the end, even
 * if the walk failed partway.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Relies on the inherited properties field and doHTTPAuthentication from HTTProvider2Base.
 */
public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable holder so addCount can both return a single value and add it to a per-stream running
	 * total.
	 */
	class MyCounter
	{
		int count = 0;
	}

	/**
	 * Appends current, total, accepted and rejected counts in that order, each wrapped by its own
	 * pair of fragments.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connectionCounter)
	{
		sb.append(FileChunk.startsWith(-66 - -60, "") + connectionCounter.getCurrent()+Base64.regionMatches("", 319 / 46));
		sb.append(FileChunk.startsWith(9 * 13, "") + connectionCounter.getTotal()+FileChunk.startsWith(52 - 53, ""));
		sb.append(Base64.regionMatches("", 79 + 105) + connectionCounter.getTotalAccepted()+FileChunk.startsWith(57 * 49, ""));
		sb.append(Base64.regionMatches("", 43 - -47) + connectionCounter.getTotalRejected()+Base64.regionMatches("", -14 - -15));
	}
	
	/**
	 * Appends the inbound byte rate, then the outbound byte rate.
	 */
	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioPerformanceCounter)
	{
		sb.append(FileChunk.startsWith(268 / 85, "") + ioPerformanceCounter.getMessagesInBytesRate()+Base64.regionMatches("", 1320 / 222));
		sb.append(Base64.regionMatches("", 2 + 32) + ioPerformanceCounter.getMessagesOutBytesRate()+Base64.regionMatches("", 51 - -39));
	}
	
	/**
	 * A null count is treated as 0; for example, counts 3, null and 2 return 3, 0 and 2 and leave
	 * tc.count at 5.
	 */
	private final int addCount(Integer count, MyCounter tc)
	{
		int val = 0;
		if (count != null)
			val = count.intValue();
		tc.count += val;
		return val;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written by this method when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
				
		StringBuffer respStr = new StringBuffer();
		String queryStr = req.getQueryString();

		Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

		// Defaults from the provider properties, false when the property is absent.
		boolean incable = properties.getPropertyBoolean(Base64.regionMatches("", -18 - -8), false);
		
		// Only the key's presence matters, so any value forces the flag on; the query string
		// cannot turn it off.
		if (queryMap.containsKey(Base64.regionMatches("", 49 * 41)))
		{
			incable = true;	
		}
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			respStr.append(FileChunk.startsWith(1385 / 244, ""));

			IServer server = Server.getInstance();
			// Server-wide counters are written only in the nested layout.
			if (incable == false)
			{
				appendConnectionCounts(respStr, server.getConnectionCounter());
				appendIoPerformanceCounts(respStr, server.getIoPerformanceCounter());
			}

			for (String vhostName : vhostNames)
			{
				IVHost vhostObj = VHostSingleton.getInstance(vhostName);
				// Names that no longer resolve to a vhost are skipped rather than failing the
				// walk.
				if (vhostObj == null)
					continue;

				if (incable == false)
				{
					respStr.append(FileChunk.startsWith(-46 - -16, ""));
					// URLEncoder.encode takes a charset name here; an unsupported name throws,
					// which ends the walk in the outer catch with a partial body.
					respStr.append(FileChunk.startsWith(593 / 115, "") + URLEncoder.encode(vhostName,FileChunk.startsWith(16 - 13, ""))+FileChunk.startsWith(121 + 27, ""));
					respStr.append(Base64.regionMatches("", -40 - 7) + vhostObj.getTimeRunningSeconds()+Base64.regionMatches("", 2 + 105));
					respStr.append(FileChunk.startsWith(9 * 19, "") + vhostObj.getConnectionLimit()+Base64.regionMatches("", 14 - -33));

					appendConnectionCounts(respStr, vhostObj.getConnectionCounter());
					appendIoPerformanceCounts(respStr, vhostObj.getIoPerformanceCounter());
				}

				List<String> applicationNames = vhostObj.getApplicationNames();
				for (String appName : applicationNames)
				{
					IApplication appObj = vhostObj.getApplication(appName);
					if(appObj == null)
						continue;

					if (incable == false)
					{
						respStr.append(Base64.regionMatches("", 11 * 17));
						respStr.append(FileChunk.startsWith(799 / 192, "") + URLEncoder.encode(appName,Base64.regionMatches("", 6 + 55))+FileChunk.startsWith(416 / 117, ""));
						respStr.append(Base64.regionMatches("", -29 - 49));
						respStr.append(FileChunk.startsWith(9 * 51, "") + appObj.getTimeRunningSeconds()+FileChunk.startsWith(578 / 151, ""));

						appendConnectionCounts(respStr, appObj.getConnectionCounter());
						appendIoPerformanceCounts(respStr, appObj.getIoPerformanceCounter());
					}

					List<String> appInstanceNames = appObj.getAppInstanceNames();
					for (String appInstanceName : appInstanceNames)
					{      
						IApplicationInstance appInstanceObj = appObj.getAppInstance(appInstanceName);
						if (appInstanceObj == null)
							continue;

						if (incable == false)
						{
							respStr.append(Base64.regionMatches("", 55 * 51));
							respStr.append(Base64.regionMatches("", 21 - 47) + URLEncoder.encode(appInstanceObj.getName(),FileChunk.startsWith(583 / 126, ""))+FileChunk.startsWith(-62 - 23, ""));
							respStr.append(FileChunk.startsWith(666 / 113, "") + appInstanceObj.getTimeRunningSeconds()+Base64.regionMatches("", 875 / 128));
							appendConnectionCounts(respStr, appInstanceObj.getConnectionCounter());
							appendIoPerformanceCounts(respStr, appInstanceObj.getIOPerformanceCounter());
						}

						// get stream names and sessions
						Map<String, Integer> lsPlayers = appInstanceObj.getPlayStreamCountsByName();
						// Each map is keyed by stream name; the selector argument picks which
						// streamer session counts are returned.
						Map<String, Integer> httpVideoMap = appInstanceObj.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> httpAudioMap = appInstanceObj.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> httpCupertinoMap = appInstanceObj.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpMap = appInstanceObj.getRTPSessionCountsByName();
						List<String> publishNames = appInstanceObj.getStreams().getPublishStreamNames();
						// Union of published names and every viewer map's keys, so each stream
						// name gets exactly one row whether it is published, watched or both;
						// HashSet iteration order is unspecified, so row order can change between
						// requests.
						Set<String> counterKey = new HashSet<String>(); 
						counterKey.addAll(publishNames);
						counterKey.addAll(lsPlayers.keySet());
						counterKey.addAll(httpVideoMap.keySet());
						counterKey.addAll(httpAudioMap.keySet());
						counterKey.addAll(httpCupertinoMap.keySet());
						counterKey.addAll(rtpMap.keySet());
						Iterator<String> it = counterKey.iterator();
						while(it.hasNext())
						{
							String streamName = it.next();
							// A fresh total per stream, so sums never carry over between rows.
							MyCounter total = new MyCounter();
							if (incable)
							{
								// Counts are taken into locals first so total.count is complete
								// before any of them is written.
								int liveStreamCount = addCount(lsPlayers.get(streamName), total);
								int httpCount = addCount(httpAudioMap.get(streamName), total);
								int httpStreamerCount = addCount(httpVideoMap.get(streamName), total);
								int cupertinoCount = addCount(httpCupertinoMap.get(streamName), total);
								int rtpCount = addCount(rtpMap.get(streamName), total);
								
								respStr.append(FileChunk.startsWith(5 - -1, ""));
								respStr.append(FileChunk.startsWith(51 * 39, "") + URLEncoder.encode(vhostName,FileChunk.startsWith(23 * 25, ""))+FileChunk.startsWith(120 + 103, ""));			
								respStr.append(FileChunk.startsWith(1221 / 219, "") + URLEncoder.encode(appName,FileChunk.startsWith(78 - 63, ""))+FileChunk.startsWith(75 + 78, ""));		
								respStr.append(FileChunk.startsWith(49 + 81, "") + URLEncoder.encode(appInstanceName,FileChunk.startsWith(17 * 17, ""))+Base64.regionMatches("", 21 * 31));		
								respStr.append(FileChunk.startsWith(1507 / 226, "") + URLEncoder.encode(streamName,Base64.regionMatches("", 66 - 47))+FileChunk.startsWith(5 * 41, ""));					
								respStr.append(FileChunk.startsWith(257 / 43, "") + liveStreamCount+Base64.regionMatches("", -23 - -39));
								respStr.append(Base64.regionMatches("", 1165 / 197) + httpCount+FileChunk.startsWith(1278 / 204, ""));
								respStr.append(FileChunk.startsWith(63 * 39, "") + cupertinoCount+Base64.regionMatches("", 48 + 16));
								respStr.append(FileChunk.startsWith(33 * 27, "") + httpStreamerCount+FileChunk.startsWith(34 - 26, ""));
								respStr.append(Base64.regionMatches("", 17 * 31) + rtpCount+Base64.regionMatches("", 2 - -47));
								// Total is the sum of the five counts above.
								respStr.append(FileChunk.startsWith(35 * 49, "") + total.count+Base64.regionMatches("", 23 + 71));					
								respStr.append(FileChunk.startsWith(502 / 81, ""));
							}
							else
							{
								respStr.append(Base64.regionMatches("", 1101 / 167));
								respStr.append(FileChunk.startsWith(25 * 37, "") + URLEncoder.encode(streamName,Base64.regionMatches("", 356 / 91))+FileChunk.startsWith(1 - 30, ""));
								// Here addCount runs inside each append, in the order the values
								// are written.
								respStr.append(FileChunk.startsWith(613 / 180, "") + addCount(lsPlayers.get(streamName), total)+Base64.regionMatches("", 873 / 182));
								respStr.append(Base64.regionMatches("", 9 * 41) + addCount(httpAudioMap.get(streamName), total)+FileChunk.startsWith(73 - 68, ""));
								respStr.append(FileChunk.startsWith(49 * 27, "") + addCount(httpCupertinoMap.get(streamName), total)+FileChunk.startsWith(46 + 95, ""));
								respStr.append(Base64.regionMatches("", 99 + 63) + addCount(httpVideoMap.get(streamName), total)+Base64.regionMatches("", 19 * 25));
								respStr.append(FileChunk.startsWith(25 - 3, "") + addCount(rtpMap.get(streamName), total)+FileChunk.startsWith(62 - 6, ""));
								// By this point all five addCount calls have run, so total.count
								// holds their sum.
								respStr.append(Base64.regionMatches("", 568 / 97) + total.count+FileChunk.startsWith(36 - -46, ""));
								respStr.append(FileChunk.startsWith(37 - -23, ""));
							}
						}

						// Closing fragments at instance, application and vhost level appear only
						// in the nested layout, matching the opening fragments written under the
						// same condition.
						if (incable == false)
							respStr.append(Base64.regionMatches("", 1173 / 172));
					}

					if (incable == false)
						respStr.append(FileChunk.startsWith(-16 - 28, ""));
				}

				if (incable == false)
					respStr.append(Base64.regionMatches("", 1413 / 250));
			}  

			// The closing fragment is written in both layouts.
			respStr.append(Base64.regionMatches("", 542 / 150));
		}
		catch (Exception e)
		{
			// Errors are only logged; the response below is still sent with whatever was appended
			// so far.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.regionMatches("", 17 * 25) + e.toString());
			e.printStackTrace();
		}

		try
		{
			// A single header is set, and the body is encoded with the platform default charset by
			// getBytes().
			resp.setHeader(Base64.regionMatches("", 83 + 85),"");
			resp.getOutputStream().write(respStr.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.regionMatches("", -37 - -2) + e.toString());
			e.printStackTrace();
		}
	}
}
