/*
 * Contract for one HTTP streaming session. It carries identity (session id, virtual host,
 * application instance, adapter), request time and timeout state, the active and validated flags,
 * origin and type settings, and the stream it plays. It also holds client request details taken
 * from an IHTTPRequest, IO performance counters and logging values. Cached name parts and file
 * info, allowed stream domains, repeater stream locks, accept and redirect handling, DVR info and
 * play timing complete it. getLock returns an object for callers to synchronize on.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IHTTPStreamerSession
{
	public Object getLock();

	public String getSessionId();

	public void setSessionId(String sessionId);

	public void setVHost(IVHost virtualHost);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);

	/**
	 * touch takes the current time from the caller; isTimeout takes the time to test against.
	 */
	public void touch(long curTime);

	public long getLastRequest();

	public boolean isTimeout(long curTime);

	public void setSessionTimeout(int sessionTimeout);

	public void setTimeoutSession(boolean timeoutSession);

	public boolean isActive();

	public void setActive(boolean isActive);

	public boolean isValidated();

	public void shutdown();

	public boolean isHTTPOrigin();

	public void setHTTPOrigin(boolean isHTTPOrigin);

	public int getSessionType();

	public void setSessionType(int sessionType);

	public int getSessionProtocol();

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public String getStreamName();

	public void setStreamName(String streamName);

	public void setStreamExt(String streamExt);

	public ConnectionHolder getConnectionHolder();

	public String getIpAddress();

	public int getServerPort();

	public String getUri();

	public String getReferrer();

	public String getQueryStr();

	public String getUserQueryStr();

	public ElapsedTimer getElapsedTime();

	public double getTimeRunningSeconds();

	public IOPerformanceCounter getIOPerformanceCounter();

	/**
	 * Two separate entry points for adding performance counters.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerf);

	public void addIOPerformance2(IOPerformanceCounter ioPerf);

	public void extractHTTPRequestInfo(IHTTPRequest req);

	public void addUserHTTPHeaders(IHTTPResponse resp);

	public void updateLoggingValues();

	public void clearLoggingValues();

	/**
	 * Stream name parts are cached per user agent string.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String userAgent);

	public void putStreamNameParts(String userAgent, HTTPStreamerStreamNameParts parts);

	public void putFileInfo(String key, HTTPStreamerFileInfo fileInfo);

	public boolean isValidStreamDomainStr(String streamDomainStr);

	public String validStreamDomainToString();

	public void addStreamDomainStr(String streamDomainStr);

	public void addStreamDomainStrs(List<String> streamNameList);

	/**
	 * Takes the stream names together with the client's source address, query string and user
	 * agent.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String sourceIp, String streamQueryStr, String userAgent);

	public boolean isAcceptSession();

	public boolean isRedirectSession();

	public String getRedirectSessionURL();

	public void doSessionRedirect(IHTTPResponse resp);

	/**
	 * Returns a boolean, so a caller can check whether play was already logged and mark it in one
	 * call.
	 */
	public boolean checkAndSetPlayLogged();

	public DvrSessionInfo getDvrSessionInfo();

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public long getPlayStart();

	public long getPlayDuration();
}
