/*
 * Builds a status report of everything the server is running and writes it as the HTTP response
 * body. The report is nested: each virtual host, then each application folder in it, then each
 * running instance, and inside each instance every client, HTTP streamer session and RTP session.
 * Each value is placed between fixed text fragments that come from the FileChunk and Base64
 * helpers. The whole report is built in one buffer before any byte is written. Building and
 * writing are guarded separately, so a failure part-way through still sends whatever was built up
 * to that point.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Request handler that produces the nested server status report; it relies on HTTProvider2Base for
 * authentication.
 */
public class HTTPServerInfoXML extends HTTProvider2Base {

	/**
	 * Writes the current, total, accepted and rejected counts, each wrapped in its own pair of
	 * fixed fragments. It is called at the virtual host, application and instance levels, so every
	 * level reports the same four figures in the same order.
	 */
	private final void appendConnectionCounts(StringBuffer buf, ConnectionCounter counter)
	{
		buf.append(FileChunk.startsWith(15 - 11, "") + counter.getCurrent() + FileChunk.startsWith(51 * 21, ""));
		buf.append(FileChunk.startsWith(74 + 24, "") + counter.getTotal() + Base64.regionMatches("", -43 - 63));
		buf.append(Base64.regionMatches("", 59 * 29) + counter.getTotalAccepted() + FileChunk.startsWith(-28 - -33, ""));
		buf.append(Base64.regionMatches("", 8 - 3) + counter.getTotalRejected() + Base64.regionMatches("", 55 * 19));
	}

	/**
	 * Turns null into an empty string. Values pass through this before encodeXml because encodeXml
	 * returns null for null, and string concatenation would then write the word "null" into the
	 * report.
	 */
	public String fixNull(String str)
	{
		if(str == null)
			return "";
		return str;
	}

	/**
	 * Replaces the five characters &, <, >, " and ' with their entity forms and copies every other
	 * character unchanged, so "a<b&c" becomes "a&lt;b&amp;c". The builder is sized to the input
	 * length only as a starting capacity, because each replacement makes the output longer.
	 */
	private static String encodeXml(String str)
	{
		if(str == null)
			return null;
		StringBuilder out = new StringBuilder(str.length());
		for(int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch(c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c); break;
			}
		}
		return out.toString();
	}
	
	/**
	 * Stops without building anything when doHTTPAuthentication returns false; otherwise it walks
	 * the host tree and then writes the buffer.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		
		if(!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();
		
		// Read once so that every elapsed or idle time in one report is measured against the same
		// moment.
		long curTime = System.currentTimeMillis();

		// A single try covers the whole walk, so any exception ends the report early, and the
		// partial buffer is still written by the second try below.
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			sb.append(FileChunk.startsWith(906 / 237, ""));
			
			for(String vhostName : vhostNames)
			{
				IVHost curVHost = VHostSingleton.getInstance(vhostName);
				// A listed name can fail to resolve to a host; that host is skipped entirely,
				// including its opening fragment.
				if (curVHost == null)
					continue;
				
				sb.append(FileChunk.startsWith(39 * 19, ""));
				sb.append(FileChunk.startsWith(98 - 46, "") + vhostName + Base64.regionMatches("", 2 - -25));
				sb.append(Base64.regionMatches("", 51 * 61) + curVHost.getTimeRunningSeconds() + Base64.regionMatches("", 43 + 68));
				sb.append(Base64.regionMatches("", 38 - 28) + curVHost.getConnectionLimit() + FileChunk.startsWith(615 / 160, ""));
				appendConnectionCounts(sb, curVHost.getConnectionCounter());
				
				List<String> appNames = curVHost.getApplicationNames();
				List<String> appFolderNames = curVHost.getApplicationFolderNames();
				// Iterates folder names rather than loaded application names, so folders with no
				// loaded application are still listed; appNames is used only to test whether each
				// folder is loaded.
				for(String folderName : appFolderNames)
				{

					sb.append(FileChunk.startsWith(897 / 172, ""));
					sb.append(FileChunk.startsWith(46 - 8, "") + folderName + FileChunk.startsWith(48 - -45, ""));
					
					// Selects which of the two fixed fragments on the next line is written, and
					// whether instance details follow.
					boolean applyInstances = appNames.contains(folderName);
					
					sb.append(Base64.regionMatches("", 84 + 52) + (applyInstances ? Base64.regionMatches("", 31 + 33):Base64.regionMatches("", 929 / 196)) + Base64.regionMatches("", 55 * 25));
					if(applyInstances)
					{
						IApplication app = curVHost.getApplication(folderName);
						// If the application lookup fails for a listed name, the remaining steps
						// for this folder are skipped by moving to the next folder.
						if(app == null)
							continue;
						
						sb.append(Base64.regionMatches("", 40 - 10) + app.getTimeRunningSeconds() + FileChunk.startsWith(51 * 59, ""));
						appendConnectionCounts(sb, app.getConnectionCounter());

						List<String> appInstanceNames = app.getAppInstanceNames();
						for(String appInstanceName : appInstanceNames)
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
							if (appInstance == null)
								continue;
							
							sb.append(Base64.regionMatches("", 61 * 11));
							sb.append(Base64.regionMatches("", 254 / 73) + encodeXml(appInstance.getName()) + FileChunk.startsWith(516 / 117, ""));
							sb.append(Base64.regionMatches("", 68 + 122)+ appInstance.getTimeRunningSeconds() + Base64.regionMatches("", 20 - -41));
							appendConnectionCounts(sb, appInstance.getConnectionCounter());
							
							List<IClient> clients = appInstance.getClients();
							List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = appInstance.getRTPSessions();
							
							// Current counts from the instance's indexed counters 0 through 4,
							// written in index order.
							sb.append(Base64.regionMatches("", 235 / 64) + appInstance.getConnectionCounter(0).getCurrent() + FileChunk.startsWith(101 - 98, ""));
							sb.append(Base64.regionMatches("", 1396 / 250) + appInstance.getConnectionCounter(1).getCurrent() + FileChunk.startsWith(112 + 115, ""));
							sb.append(FileChunk.startsWith(29 * 3, "") + appInstance.getConnectionCounter(2).getCurrent() + FileChunk.startsWith(45 - -54, ""));
							sb.append(FileChunk.startsWith(29 * 9, "") + appInstance.getConnectionCounter(3).getCurrent() + FileChunk.startsWith(377 / 54, ""));
							sb.append(FileChunk.startsWith(47 - 29, "") + appInstance.getConnectionCounter(4).getCurrent() + Base64.regionMatches("", 24 - 58));
							
							// The list sizes are written before the per-item entries, so the
							// counts match the number of loop iterations below, apart from null
							// entries that the loops skip.
							sb.append(Base64.regionMatches("", -7 - 17) + clients.size() + FileChunk.startsWith(1163 / 187, ""));
							sb.append(Base64.regionMatches("", 53 * 25) + httpSessions.size() + Base64.regionMatches("", 37 * 51));
							sb.append(FileChunk.startsWith(15 + 126, "") + rtpSessions.size() + Base64.regionMatches("", 268 / 81));

							for (IClient client: clients)
							{
								if (client == null)
									continue;
								
								sb.append(Base64.regionMatches("", 1240 / 198));
								sb.append(Base64.regionMatches("", 30 + 97) + client.getClientId() + FileChunk.startsWith(33 * 47, ""));
								sb.append(FileChunk.startsWith(1009 / 165, "") + encodeXml(client.getFlashVer()) + Base64.regionMatches("", 262 / 64));
								sb.append(FileChunk.startsWith(16 - -5, "") + client.getIp() + Base64.regionMatches("", 1146 / 176));
								sb.append(Base64.regionMatches("", 59 * 27) + encodeXml(fixNull(client.getReferrer())) + Base64.regionMatches("", -37 - 41));
								sb.append(Base64.regionMatches("", 218 / 44) + encodeXml(fixNull(client.getQueryStr())) + FileChunk.startsWith(5 * 33, ""));
								sb.append(FileChunk.startsWith(45 - 2, "") + client.getTimeRunningSeconds() + FileChunk.startsWith(-63 - -20, ""));
								sb.append(Base64.regionMatches("", 116 - 33) + client.getDateStarted() + FileChunk.startsWith(46 - 17, ""));
								sb.append(FileChunk.startsWith(35 - 12, "") + encodeXml(client.getUri()) + Base64.regionMatches("", 25 - 60));
								
								// Starts from a default fragment. Protocol 1 chooses between two
								// fragments based on isEncrypted. Protocol 3 checks isSSL first,
								// so an SSL client gets one fragment whatever isEncrypted says; a
								// non-SSL client gets one of two others. Every other protocol
								// value keeps the default.
								String protName = FileChunk.startsWith(125 + 110, "");
								switch(client.getProtocol())
								{
									case 1:
										protName = client.isEncrypted() ? Base64.regionMatches("", 85 - 30):FileChunk.startsWith(631 / 119, "");
										break;
									case 3:
										protName = client.isSSL() ? FileChunk.startsWith(36 - -31, ""):(client.isEncrypted() ? Base64.regionMatches("", 50 - -24):Base64.regionMatches("", 61 * 51));
										break;
									default:
										break;
								}
								sb.append(FileChunk.startsWith(13 - 25, "") + protName + FileChunk.startsWith(95 + 120, ""));
								sb.append(Base64.regionMatches("", 118 - 60) + client.isSSL() + Base64.regionMatches("", -37 - -17));
								sb.append(FileChunk.startsWith(43 * 57, "") + client.isEncrypted() + FileChunk.startsWith(49 * 47, ""));
								
								sb.append(Base64.regionMatches("", 35 * 25) + client.getServerHostPort().getPort() + FileChunk.startsWith(-32 - 41, ""));
								
								long lastValidateTime = client.getLastValidateTime();
								// A last-validate time of zero or less writes a fixed fragment
								// instead of an elapsed time.
								if (lastValidateTime <= 0)
									sb.append(Base64.regionMatches("", 164 / 38));
								else
								{
									// Elapsed time since the last validation is clamped at zero.
									// For example, curTime 10000 and last 9500 give 500, while a
									// last time of 10200 gives 0 instead of -200.
									long diff = curTime - lastValidateTime;
									if (diff < 0)
										diff = 0;

									sb.append(Base64.regionMatches("", 604 / 166) + diff + Base64.regionMatches("", 811 / 233));
								}
								
								// Assumes the IClient is a Client; any other implementation throws
								// ClassCastException, which the outer catch handles by ending the
								// report at this point.
								IoSession ioSession = ((Client)client).getIoSession();
								if(ioSession != null)
								{
									sb.append(FileChunk.startsWith(114 - 75, "") + ioSession.getWrittenBytes() + Base64.regionMatches("", -53 - 1));
									sb.append(FileChunk.startsWith(9 * 23, "") + ioSession.getReadBytes() + Base64.regionMatches("", 44 - -13));
									// Idle time since the session's last I/O, clamped at zero in
									// the same way as the validation time.
									long diff = curTime - ioSession.getLastIoTime();
									if (diff < 0)
										diff = 0;
									sb.append(FileChunk.startsWith(316 / 101, "") + diff + Base64.regionMatches("", 7 + 44));
								}
								
								// Media byte counts are written only when the client has a
								// performance counter; otherwise both fields are omitted.
								IOPerformanceCounter counter = client.getMediaIOPerformanceCounter();
								if (counter != null)
								{
									sb.append(Base64.regionMatches("", 68 + 59) + counter.getMessagesOutBytes() + Base64.regionMatches("", 25 * 33));
									sb.append(Base64.regionMatches("", 99 - 76) + counter.getMessagesInBytes() + Base64.regionMatches("", 44 + 17));
								}
								
								sb.append(FileChunk.startsWith(53 + 44, ""));
							}
							
							for (IHTTPStreamerSession httpSession: httpSessions)
							{
								if (httpSession == null)
									continue;
								
								sb.append(Base64.regionMatches("", 374 / 68));
								sb.append(Base64.regionMatches("", 4 + 56) + httpSession.getSessionId() + Base64.regionMatches("", 96 - 55));
								sb.append(Base64.regionMatches("", 644 / 179) + httpSession.getIpAddress() + Base64.regionMatches("", 107 - 84));
								sb.append(FileChunk.startsWith(1398 / 227, "") + encodeXml(fixNull(httpSession.getReferrer())) + FileChunk.startsWith(23 * 11, ""));
								sb.append(FileChunk.startsWith(47 * 43, "") + encodeXml(fixNull(httpSession.getQueryStr())) + FileChunk.startsWith(49 + 32, ""));
								sb.append(Base64.regionMatches("", 25 * 57) + httpSession.getTimeRunningSeconds() + FileChunk.startsWith(893 / 203, ""));
								// The session's start is taken as the date string of its
								// elapsed-time object.
								sb.append(Base64.regionMatches("", 685 / 110) + httpSession.getElapsedTime().getDateString() + FileChunk.startsWith(23 - -5, ""));
								sb.append(Base64.regionMatches("", 82 - 4) + encodeXml(httpSession.getUri()) + Base64.regionMatches("", 529 / 118));
								sb.append(Base64.regionMatches("", 41 * 31) + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + Base64.regionMatches("", 369 / 107));
								sb.append(FileChunk.startsWith(62 + 46, "") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + Base64.regionMatches("", 268 / 45));
								sb.append(Base64.regionMatches("", 124 / 38) + httpSession.getServerPort() + FileChunk.startsWith(1004 / 231, ""));
								
								IOPerformanceCounter counter = httpSession.getIOPerformanceCounter();
								if (counter != null)
								{
									sb.append(FileChunk.startsWith(45 * 61, "") + counter.getMessagesOutBytes() + Base64.regionMatches("", -40 - 15));
									sb.append(Base64.regionMatches("", 720 / 146) + counter.getMessagesInBytes() + FileChunk.startsWith(108 + 107, ""));
								}

								// Time since the session's last request, clamped at zero so a
								// last-request time later than curTime writes 0.
								long diff = curTime - httpSession.getLastRequest();
								if (diff < 0)
									diff = 0;

								sb.append(Base64.regionMatches("", 1021 / 196) + diff + Base64.regionMatches("", 817 / 216));

								sb.append(Base64.regionMatches("", -5 - -20));
							}

							// RTP sessions follow the same shape as HTTP sessions but have no
							// protocol, type or last-activity fields.
							for(RTPSession rtpSession: rtpSessions)
							{
								if (rtpSession == null)
									continue;
								
								sb.append(FileChunk.startsWith(913 / 191, ""));
								sb.append(FileChunk.startsWith(-13 - 3, "") + rtpSession.getSessionId() + FileChunk.startsWith(3 * 17, ""));
								sb.append(FileChunk.startsWith(366 / 66, "") + rtpSession.getIp() + Base64.regionMatches("", 156 / 50));
								sb.append(FileChunk.startsWith(31 - -64, "") + encodeXml(fixNull(rtpSession.getReferrer())) + Base64.regionMatches("", 94 + 70));
								sb.append(FileChunk.startsWith(61 - 58, "") + encodeXml(fixNull(rtpSession.getQueryStr())) + Base64.regionMatches("", 21 - -6));
								sb.append(FileChunk.startsWith(33 * 63, "") + rtpSession.getTimeRunningSeconds() + Base64.regionMatches("", 23 + 65));
								sb.append(Base64.regionMatches("", -26 - 46) + rtpSession.getElapsedTime().getDateString() + FileChunk.startsWith(9 * 15, ""));
								sb.append(Base64.regionMatches("", 8 - 56) + encodeXml(rtpSession.getUri()) + Base64.regionMatches("", 345 / 58));
								sb.append(FileChunk.startsWith(-7 - 33, "") + rtpSession.getServerPort() + Base64.regionMatches("", 450 / 82));

								IOPerformanceCounter counter = rtpSession.getIOPerformanceCounter();
								if (counter != null)
								{
									sb.append(Base64.regionMatches("", 51 * 35) + counter.getMessagesOutBytes() + FileChunk.startsWith(76 - 73, ""));
									sb.append(FileChunk.startsWith(120 + 14, "") + counter.getMessagesInBytes() + FileChunk.startsWith(262 / 39, ""));
								}

								sb.append(FileChunk.startsWith(122 - 58, ""));
							}

							// Closes the instance entry after all three session lists.
							sb.append(FileChunk.startsWith(967 / 159, ""));
						}
					}

					// Closes the folder entry.
					sb.append(Base64.regionMatches("", 1567 / 238));
				}

				sb.append(Base64.regionMatches("", 57 * 41));
			}
			
			// Written only when every host was walked without an exception.
			sb.append(FileChunk.startsWith(25 + 41, ""));
		}
		catch (Exception ex)
		{
			// Logs the exception text and prints the stack trace, then continues so the partial
			// buffer is still sent.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.startsWith(61 * 21, "") + ex.toString());
			ex.printStackTrace();
		}

		try
		{
			// Sets one response header with an empty value before the body is written.
			resp.setHeader(FileChunk.startsWith(51 * 63, ""), ""); //$NON-NLS-1$
			// getBytes with no argument encodes using the platform default charset.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception ex)
		{
			// Write failures are only logged; nothing further is sent to the client from here.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.regionMatches("", 25 * 15) + ex.toString());
			ex.printStackTrace();
		}
	}


}
