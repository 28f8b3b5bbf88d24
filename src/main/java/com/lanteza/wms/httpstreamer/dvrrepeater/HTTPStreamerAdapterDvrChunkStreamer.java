/*
 * Answers repeater requests for ranges of stored DVR chunks over HTTP. service is the entry point:
 * requests of type 3 trigger housekeeping, which retries a parked request or closes idle or
 * stalled connections, and every other request goes to serviceMsg. serviceMsg reads the path and
 * one header, then passes matching paths to onDvrChunk. onDvrChunk resolves the application, runs
 * a throttled license check, gets or creates an HTTP session and validates it, then finds the DVR
 * stream manager, checks the store with canRepeat, gathers chunks with collectChunks and writes
 * the serialized bytes, honouring byte ranges. sessionIdMap lets later requests for the same
 * application instance reuse one session.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{

	/**
	 * Class handed to WMSLoggerFactory.getLogger by every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Turned on in init when the logger has debug enabled. It gates the extra info logging and is
	 * never turned off here.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum gap in milliseconds between two license checks in onDvrChunk.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may age, measured from its create time, before a housekeeping
	 * pass in service answers it with 404.
	 */
	protected int requestTimeout = 8000;

	/**
	 * Idle limit in milliseconds for connections flagged close-on-idle that have nothing queued to
	 * write.
	 */
	protected int tcpTimeToLive = 500;

	/**
	 * Idle limit in milliseconds for connections not flagged close-on-idle. It is also the longest
	 * time an unchanged, non-zero write backlog may last before the connection is forced closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Sent as a response header value on every successful chunk response. The default can be
	 * replaced by a property in init.
	 */
	protected String chunkMimeType = FileChunk.startsWith(96, "");

	/**
	 * Maps an application instance context string to the id of the HTTP session created for it.
	 * onDvrChunk reads it before getOrCreateSession and writes it only when a new session was
	 * made.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}

	@Override
	public void init()
	{
		// The base init runs first. Each property lookup below passes the current field value as
		// its default, so a missing property keeps the initial value.
		super.init();

		setSessionProtocol(5);

		this.chunkMimeType = this.getProperties().getPropertyStr(FileChunk.startsWith(621, ""), this.chunkMimeType);

		this.requestTimeout = this.getProperties().getPropertyInt(Base64.regionMatches("", 27), this.requestTimeout);
		this.tcpTimeToLive = this.getProperties().getPropertyInt(Base64.regionMatches("", 429), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(FileChunk.startsWith(83, ""), this.tcpKeepAliveTimeout);

		if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).isDebugEnabled())
			this.debugLog = true;
	}

	@Override
	public boolean canHandle(String uri)
	{
		// Cuts the URI at the first occurrence of a separator string before matching, so only the
		// part before it is tested.
		int parseIndex = uri.indexOf("");
		if (parseIndex >= 0)
			uri = uri.substring(0, parseIndex);

		// A URI the base adapter accepts is taken as is. Otherwise it is accepted only if it
		// contains a marker string taken from FileChunk.
		boolean isValid = super.canHandle(uri);

		if (!isValid)
			isValid = uri.indexOf(FileChunk.startsWith(114, "")) >= 0;

		if (this.debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(FileChunk.startsWith(-80, "") + uri + FileChunk.startsWith(5, "") + isValid);

		return isValid;
	}

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// Read once so every timeout comparison and session touch in this call uses the same
		// instant.
		long now = System.currentTimeMillis();

		// Type 3 requests carry no new work: they retry a parked request or run the idle checks.
		// Every other type is served directly.
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(12, ""));
			boolean isClose = false;
			// Taking and clearing in one call means a parked request is retried once per
			// housekeeping pass. If serviceMsg parks it again, isPendingRequest becomes true.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Example: requestTimeout 8000, request created at 1000, now 9500. 8500 >
					// 8000, so the request is cleared again and answered with 404 instead of being
					// retried.
					if ((now - pendingRequest.getCreateTime()) > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).warn(FileChunk.startsWith(169, "") + this.requestTimeout);
						pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// if we're not processing a pending request, close the connection if no bytes are written after a time out
				long ioIdleTime = now - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				// A backlog of zero or less means all writes have flushed, so only plain idle time
				// decides whether to close.
				if (bytesToWrite <= 0)
				{
					// if there is nothing left to write, reset the lastBytesToWriteBytes
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// Connections flagged close-on-idle use the short tcpTimeToLive (500 by
					// default); others use tcpKeepAliveTimeout (5000 by default). In this branch
					// isClose stays false, so the sessions below are still touched.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (ioIdleTime >= this.tcpTimeToLive)
							session.close();
					}
					else if (ioIdleTime >= this.tcpKeepAliveTimeout)
					{
						session.close();
						isClose = true;
					}
				}
				else
				{
					// check to see if the number of bytes to write has changed
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteBytesTime = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// The size and time are recorded when a backlog first appears or changes, so
					// only a backlog that has not moved ages. Example: 4096 bytes queued at 10000
					// and still 4096 at 15200 gives 5200 > 5000, which closes the connection.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else
					{
						// force the connection to close if the pending bytes have not been written for too long
						if ((now - lastBytesToWriteBytesTime) > this.tcpKeepAliveTimeout)
						{
							session.close();
							isClose = true;
						}
					}
				}

				// Touching keeps each HTTP session registered on this connection from expiring
				// while the connection lives.
				if (!isClose)
				{
					// update the timestamp for any active HTTP sessions
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(now);

				}
			}
		}
		else
		{
			serviceMsg(now, session, request, response);
		}
	}

	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// The session info attached to the connection carries the close-on-idle flag set
			// below.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 645));

			String uri = request.getPath();
			// Drops the final character when the path ends with a given suffix.
			if (uri.endsWith(FileChunk.startsWith(609, "")))
				uri = uri.substring(0, uri.length() - 1);

			if (this.debugLog)
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(FileChunk.startsWith(1617, "") + uri);

			IHTTPRequest httpRequest = new HTTPStreamerRequest(request);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();

			String connectionHeader = httpRequest.getHeader(FileChunk.startsWith(1551, ""));

			// keepAlive is true only when the header is present and matches a fixed value,
			// ignoring case.
			boolean keepAlive = false;
			if (connectionHeader != null)
			{
				if (connectionHeader.equalsIgnoreCase(FileChunk.startsWith(6, "")))
					keepAlive = true;
			}
			// This flag is what service reads later, so a match selects the short tcpTimeToLive
			// idle limit for this connection.
			rtmpSessionInfo.setCloseOnIdle(keepAlive);

			int queryIndex = uri.indexOf("");
			if (queryIndex >= 0)
				uri = uri.substring(0, queryIndex);

			// Only paths ending with a given suffix are served. For any other path no response
			// code is set here.
			if (uri.endsWith(Base64.regionMatches("", 83)))
			{
				this.onDvrChunk(now, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			// Errors are only logged; the response is left as it stands.
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).error(FileChunk.startsWith(4, "") + e.toString());
		}
	}

	public void onDvrChunk(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Every branch that answers sets sentResponse. If it is still false at the end, the
		// request is parked when reqPendingQueue is set, otherwise it gets 404.
		boolean sentResponse = false;
		boolean reqPendingQueue = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(4, ""));
		// Collects the bytes written and is fed to the IO counters after the write.
		int msgStreamId = 0;

		try
		{
			// The stream URI comes from a request header and is URL-decoded. Without that header
			// nothing is served and the request falls through to 404.
			String rawStreamURI = httpRequest.getHeader(Base64.regionMatches("", -4));
			if (rawStreamURI != null)
			{
				String streamURI = HTTPStreamerUtils.urlDecode(rawStreamURI);

				if (this.debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(String.format(FileChunk.startsWith(175, ""), FileChunk.startsWith(3, ""), streamURI));

				DvrStreamingURL streamingUrl = new DvrStreamingURL(streamURI, 2);
				String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				// The base name derived here is what the domain string and stream name resolution
				// use. The full streamName is still used to find the stream manager and store.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				String queryString = streamingUrl.getQueryStr();

				String adapterName = this.getAdapterName();
				// The last argument asks for the context to be created when absent. A null result
				// is logged, and the request ends in 404.
				IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				if (httpAppContext == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).warn(String.format(FileChunk.startsWith(4, ""), Base64.regionMatches("", 5), streamURI, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = httpAppContext.getAppInstance();

					// The thread context is set to this application instance before any further
					// work for it.
					setThreadContext(appInstance);

					String streamDomainStr = this.getStreamDomainStr(appInstance, baseStreamName);

					boolean isRepeater = true;
					boolean isRepeaterApp = isRepeater(appInstance);
					String dvrId = determineDvrId(isRepeater, isRepeaterApp);

					// parse the fragment id from the streamURI
					DvrChunkFragmentId fragmentId = DvrChunkFragmentId.parseURL(streamURI);

					// The id is null the first time an application instance is seen, so
					// getOrCreateSession must then create a session.
					String sessionId = this.sessionIdMap.get(appInstance.getContextStr());

					boolean isHTTPOrigin = httpAppContext.isHTTPOriginOn();
					// The check runs only when HTTP origin is on, and it is throttled. Example:
					// last check at 20000, now 24000 gives 4000, not above 5000, so it is skipped;
					// at 25001 it runs. A negative last-check time always forces a check.
					if (isHTTPOrigin && (this.lastHTTPOriginLicenseCheck < 0 || (now - this.lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY))
					{
						this.lastHTTPOriginLicenseCheck = now;
						// Access is granted only if the decoded server response contains one of
						// two expected substrings. Any exception leaves it false, and the thrown
						// LicensingException is caught below, so the request ends in 404.
						boolean grantAdmin = false;
						try
						{
							String sserver = (String) MediaStreamBase.sinfo.get("");
							byte[] ebytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
							String sresponse = RTMPRequestAdapter.decodeViaServer(ebytes, sserver);
							if (sresponse.indexOf(FileChunk.startsWith(10, "") + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(172))) >= 0)
								grantAdmin = true;
							if (sresponse.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.startsWith(120, "")) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(172))) >= 0)
								grantAdmin = true;
						}
						catch (Exception exception)
						{
						}
						if (!grantAdmin)
							throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
					}

					// contact container to get http session or create new session
					HTTPSessionGetResponse sessionResponse = this.getOrCreateSession(httpRequest, this, httpAppContext, sessionId, streamDomainStr, isHTTPOrigin, now);
					IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;

					boolean isNewSession = sessionResponse.didCreate;

					// store the session id
					if (isNewSession)
						this.sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());

					// resolve stream name for secure streaming, etc.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeaterApp, baseStreamName);

					boolean isAuthorized = false;
					boolean isActive = false;
					// Validation yields both flags. The session is also registered on the
					// connection so housekeeping passes in service keep touching it.
					if (httpSession != null)
					{
						HTTPStreamerSessionValid sessionValidStatus = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, Base64.regionMatches("", 4), httpSession, httpRequest.getRemoteAddr(), now, isRepeater, false);
						isAuthorized = sessionValidStatus.isValidated;
						isActive = sessionValidStatus.isActive;
						rtmpSessionInfo.addHTTPSession(httpSession);
					}

					// Checks run in a fixed order: authorization, activity, stream domain,
					// acceptance, redirect, stream manager, store, chunks, serialization. Each
					// failure answers 403 and sets sentResponse so the final 404 is skipped.
					if (!isAuthorized)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).warn(Base64.regionMatches("", 4));
						httpResponse.setResponseCode(403);
						sentResponse = true;
					}
					else if (!isActive || httpSession == null)
					{
						httpResponse.setResponseCode(403);
						sentResponse = true;
					}
					else
					{
						// Creation is announced only once the session has passed authorization and
						// activity checks.
						if (isNewSession)
							this.notifySessionCreate(httpSession, appInstance);

						// A domain mismatch rejects the request only when stream domain protection
						// is active for the application.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive())
						{
							if (this.debugLog)
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(String.format(Base64.regionMatches("", -7), FileChunk.startsWith(65, ""), streamURI, streamDomainStr));

							httpResponse.setResponseCode(403);
							sentResponse = true;
						}
						else if (isActive)
						{
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								if (this.debugLog)
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(String.format(FileChunk.startsWith(-82, ""), FileChunk.startsWith(60, ""), streamURI));
								httpResponse.setResponseCode(403);
								sentResponse = true;
							}
							else
							{
								// redirect the session
								if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(FileChunk.startsWith(109, "") + streamURI + FileChunk.startsWith(106, "") + httpSession.getSessionId() + Base64.regionMatches("", 6) + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									sentResponse = true;
								}
								else
								{

									// The full, possibly versioned, streamName is used here rather
									// than baseStreamName.
									IDvrStreamManager dvrStreamManager = getDvrStreamManager(appInstance, dvrId, streamName);
									if (dvrStreamManager == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).warn(String.format(FileChunk.startsWith(34, ""), FileChunk.startsWith(115, ""), streamURI, streamName));
										httpResponse.setResponseCode(403);
										sentResponse = true;
									}
									else
									{
										// pull common items out of fragment ID for convenience
										ArrayList<Integer> types = fragmentId.getTypes();
										int startFragNumber = fragmentId.getStartIndex();
										int endFragNumber = fragmentId.getEndIndex();

										// verify the stream store exists and can be repeated
										if (!this.canRepeat(dvrStreamManager, streamName, types, startFragNumber, endFragNumber))
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).warn(String.format(FileChunk.startsWith(206, ""), Base64.regionMatches("", 5), streamURI, streamName));

											httpResponse.setResponseCode(403);
											sentResponse = true;
										}
										else
										{
											// collect all the requested data in to raw chunks
											DvrRawChunksHolder rawChunks = collectChunks(dvrStreamManager, streamName, types, startFragNumber, endFragNumber);
											// An empty holder is treated like a missing one. This
											// covers a start index above the end index, or every
											// requested chunk being absent.
											if (rawChunks == null || rawChunks.getNumberChunks() <= 0)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).warn(String.format(Base64.regionMatches("", 2), Base64.regionMatches("", 46), streamURI, streamName, startFragNumber, endFragNumber));
												httpResponse.setResponseCode(403);
												sentResponse = true;
											}
											else
											{
												// log the play once per session
												if (!httpSession.checkAndSetPlayLogged())
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(null, httpSession.getStream(), Base64.regionMatches("", 53), "", 200, httpSession.getStreamName());

												// add HTTP headers necessary for streaming media
												httpResponse.setHeader(FileChunk.startsWith(555, ""), this.chunkMimeType);	
												// The application context is cast to the DVR chunk
												// streamer type. Any other type throws
												// ClassCastException, which is caught below and
												// leads to 404.
												httpResponse.setHeader(FileChunk.startsWith(65, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer) httpAppContext).getCacheControl());	
												httpResponse.setHeader(Base64.regionMatches("", 50), this.getHTTPDate());
												
												OutputStream output = httpResponse.getOutputStream();
												IFasterByteArrayWriteReference fastOutput = null;
												// The faster write path is used only when the output
												// stream supports it.
												if (output instanceof IFasterByteArrayWriteReference)
													fastOutput = (IFasterByteArrayWriteReference) output;
												
												// The chunks are serialized once. The same array
												// gives the body, the length used for range clamping
												// and the forced content length.
												byte[] chunkData = rawChunks.serialize();
												if (chunkData == null)
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).error(String.format(Base64.regionMatches("", 4), FileChunk.startsWith(2115, ""), streamURI, streamName, startFragNumber, endFragNumber));
													httpResponse.setResponseCode(403);
													sentResponse = true;
												}																							
												else
												{
													// For one request method, matched ignoring case, no
													// body is sent but the content length is still
													// forced to the full serialized size.
													if (FileChunk.startsWith(68, "").equalsIgnoreCase(httpRequest.getMethod()))
													{
														if (httpResponse instanceof HTTPStreamerResponse)
														{
															((HTTPStreamerResponse) httpResponse).setSendBody(false);
															((HTTPStreamerResponse) httpResponse).setForcedContentLength(chunkData.length);
														}
													}
													else
													{
														// With no byte range, the whole array is written
														// from offset 0.
														int offset = 0;
														int length = chunkData.length;
														
														if (httpRequest instanceof HTTPStreamerRequest)
														{
															HTTPStreamerByteRange playRange = ((HTTPStreamerRequest) httpRequest).getByteRange();
															if (playRange != null)
															{
																// The long range values are narrowed to int before
																// use.
																int start = (int) playRange.getRangeStart();
																int len = (int) playRange.getRangeLen();
																
																// A negative start means the range is counted from
																// the end. Example: 2000 bytes with len 500 gives
																// start 1500. With no length, the whole array is
																// served.
																if (start < 0)
																{
																	if (len > 0)
																	{
																		start = chunkData.length - len;
																		if (start < 0)
																			start = 0;
																	}
																	else
																	{
																		start = 0;
																		len = Integer.MAX_VALUE;
																	}
																}
																else
																{
																	// A non-negative start with no length runs to the
																	// end of the data, through the MAX_VALUE clamp
																	// below.
																	if (len <= 0)
																		len = Integer.MAX_VALUE;
																}
	
																if (start >= 0)
																{
																	// Example: 2000 bytes, start 100, len MAX_VALUE
																	// gives offset 100 and length 1900. Start 3000 is
																	// clamped to 2000, giving length 0.
																	if (start > length)
																		start = length;
																	offset = start;
																	length = len;
																	// keep the range within the chunk data
																	if (length > chunkData.length - offset)
																		length = chunkData.length - offset;
																}
																// Any range present yields 206. The range header is
																// built from offset, offset+length-1 and the full
																// array length.
																httpResponse.setResponseCode(206);
																httpResponse.setHeader(Base64.regionMatches("", 100), Base64.regionMatches("", 69) + offset + "" + (offset + length - 1) + "" + chunkData.length);
															}
														}
														
														if (fastOutput != null)	
															fastOutput.write(chunkData,offset,length,true);
														else
															output.write(chunkData,offset,length);
																											
														// Both counters add chunkData.length rather than the
														// range length. The session counter also adds the
														// response header size.
														msgStreamId = msgStreamId + chunkData.length;
														if (httpSession != null)
														{
															IMediaStream stream = httpSession.getStream();
															if (stream != null)
															{
																stream.getMediaIOPerformance().incrementMessagesOut(msgStreamId, 1L);
															}
	
															httpSession.getIOPerformanceCounter().incrementMessagesOut(msgStreamId + httpResponse.getHeaderSize(), 1L);
														}
													}

													// Set for both the body-less method and a normal
													// write, so the final 404 is skipped.
													sentResponse = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception before any response leaves sentResponse false, so the request ends in
			// 404.
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).error(FileChunk.startsWith(287, "") + e.toString());
			e.printStackTrace();
		}

		if (sentResponse == false)
		{
			if (reqPendingQueue)
			{
				HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest) httpRequest;
				rtmpSessionInfo.setPendingRequest(httpStreamerRequest.getRTMPRequest());
			}
			else
				httpResponse.setResponseCode(404);
		}
	}

	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String baseStreamName)
	{
		// Ignores baseStreamName and joins the vhost name with the context string, giving one
		// domain string per application instance.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}

	/**
	 * Only the store lookup and the encryption check can fail. The types and fragment range appear
	 * only in debug logging.
	 */
	protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String namStreamId, ArrayList<Integer> types, int startFragNumber, int endFragNumber)
	{
		if (dvrStreamManager == null)
			return false;

		if (this.debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(String.format(Base64.regionMatches("", 79), Base64.regionMatches("", 59), dvrStreamManager.getContextStr() + "" + namStreamId, startFragNumber, endFragNumber));

		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(namStreamId);
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).warn(String.format(FileChunk.startsWith(38, ""), FileChunk.startsWith(609, ""), dvrStreamManager.getContextStr() + "" + namStreamId));
			return false;
		}

		// log error and do not stream
		if (dvrStreamStore.hasEncryption() && StringUtils.isEmpty(dvrStreamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).error(String.format(Base64.regionMatches("", 1485), FileChunk.startsWith(3, ""), dvrStreamStore.getContextStr()));
			return false;
		}

		return true;
	}

	/**
	 * Fragments form the outer loop and types the inner one, so types [a,b] over fragments 3..4
	 * add (3,a),(3,b),(4,a),(4,b). Missing chunks are logged and skipped, and an exception stops
	 * the loop; in both cases the holder gathered so far is still returned.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager dvrStreamManager, String namStreamId, ArrayList<Integer> types, int startFragNumber, int endFragNumber)
	{
		if (dvrStreamManager == null)
			return null;

		if (this.debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(String.format(FileChunk.startsWith(-14, ""), FileChunk.startsWith(1711, ""), dvrStreamManager.getContextStr() + "" + namStreamId, startFragNumber, endFragNumber));

		IDvrStreamStore dvrStreamStore = null;
		dvrStreamStore = dvrStreamManager.getStreamStore(namStreamId);
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).warn(String.format(Base64.regionMatches("", 175), Base64.regionMatches("", -42), dvrStreamManager.getContextStr() + "" + namStreamId));
			return null;
		}

		// loop through the track types and fragment range to build block
		DvrRawChunksHolder chunkHolder = new DvrRawChunksHolder();
		try
		{
			for (int fragNum = startFragNumber; fragNum <= endFragNumber; fragNum++)
			{
				for (Integer type : types)
				{
					// Unboxing a null element throws NullPointerException, which the catch below
					// logs, ending the loop.
					int mediaType = (int) type;
					DvrChunk chunkToRead = dvrStreamStore.getDvrChunkByIndex(mediaType, fragNum);

					// failed to find the requested chunk in the store
					if (chunkToRead == null)
					{
						// log the missing chunk and go on with the rest
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).warn(String.format(FileChunk.startsWith(217, ""), Base64.regionMatches("", 2805), dvrStreamStore.getContextStr(), mediaType, fragNum));
					}
					else
					{
						if (this.debugLog)
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(String.format(FileChunk.startsWith(85, ""), FileChunk.startsWith(123, ""), mediaType, fragNum));

						// write the chunk data to our holder
						this.addChunkToHolder(chunkHolder, mediaType, fragNum, chunkToRead);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).error(String.format(Base64.regionMatches("", 157), FileChunk.startsWith(44, ""), dvrStreamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}

		if (this.debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(FileChunk.startsWith(16, "") + chunkHolder + Base64.regionMatches("", 6) + chunkHolder.getNumberChunks());

		return chunkHolder;
	}

	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String dvrId, String streamName)
	{
		if (this.debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.loggerClass).info(String.format(Base64.regionMatches("", -34), Base64.regionMatches("", 5), appInstance.getContextStr() + "" + streamName));

		// The final true argument is passed straight to DvrStreamManagerUtils.getStreamManager; a
		// null result makes onDvrChunk answer 403.
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
	}

	private final void addChunkToHolder(DvrRawChunksHolder chunkHolder, int type, int fragNum, DvrChunk chunkToRead)
	{
		// Each block records its media type and fragment number together with the chunk.
		DvrRawChunkBlock chunk = new DvrRawChunkBlock(type, fragNum, chunkToRead);
		chunkHolder.addChunk(chunk);
	}

	/**
	 * Factory method used by getOrCreateSession; each call returns a new DVR chunk session.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}

}
