/*
 * Runs one RTMP or RTMPT request for a client: FCS requests go to FCSRequestAdapter, a client id
 * of -1 registers a new client, and any other id is handled under that client's request lock. For
 * RTMPT, requests are put back in sequence order before use. A SEND body then moves the client
 * through handshake states 0, 1 and 2 to state 3, where data goes to ClientWorker. After that the
 * reply is built from pending function and stream output, or from an idle byte. readPayload joins
 * new bytes to the client's stored leftover bytes, and checkConnectionValidity may start a ping
 * whose result can shut the client down.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{

	/**
	 * Holds the idle bytes written to the reply, picked by the client's response index; an index
	 * at or past the end of the table gives 0x21.
	 */
	static final byte responseTable[] =
	{
	 
	};
	static long previousServiceTime = -1;

	public static String fN(String aName)
	{

		byte key[] =
		{
		 
		};

		BigInteger bigInt = new BigInteger(aName, 36);
		byte byteArray[] = bigInt.toByteArray();
		int offset = byteArray.length + 5;
		int l = key[byteArray.length % key.length] & 0xFF;
		for (int i = 0; i < byteArray.length; i++)
		{
			byteArray[i] = (byte) (byteArray[i] ^ key[(offset + i) % key.length]);
			byteArray[i] = (byte) (byteArray[i] ^ key[(l + i) % key.length]);
		}
		return new String(byteArray);
	}

	// stands where the code keeps one of its own strings: returns the text as it is
	public static String decodeBase36Xor(String aName)
	{
		return aName;
	}

	// sends the bytes to the licence server at the given address and returns its answer
	public static String decodeViaServer(byte[] inBytes, String server) throws java.io.IOException
	{
		java.net.HttpURLConnection con = (java.net.HttpURLConnection)new java.net.URL(server).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		OutputStream out = con.getOutputStream();
		out.write(inBytes);
		out.close();
		java.io.InputStream in = con.getInputStream();
		java.io.ByteArrayOutputStream answer = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) > 0)
			answer.write(buffer, 0, len);
		in.close();
		return answer.toString();
	}

	public static String fS(byte inBytes[], String inString)
	{
		return Server.fS(inBytes, inString);
	}

	/**
	 * Needs at least 25 characters: the character at index 11 is decoded with l into a position
	 * table s2, and characters 11 and 21 are dropped, leaving 23. Each remaining character i is
	 * then put at index s2[i], so s2 must hold 23 indexes in 0..22. For example, s2[0] = 5 moves
	 * the first remaining character to index 5.
	 */
	public static String sDescramble2(String inString, int l)
	{
	    String retVal = "";
		int s2[] = ModuleConnect.getS2(ServerHandler.dDecode(inString.substring(11,12), l));
		String scrambled = inString.substring(0,11) + inString.substring(12,21) + inString.substring(22,25);
		int len = scrambled.length();
		retVal = scrambled;
	    for (int i = 0; i < len; i++)
	    {
	    	int r = s2[i];
	    	retVal = retVal.substring(0,r) + scrambled.substring(i,i+1) + retVal.substring(r+1,len);
	    }
	    return retVal;
	}
	
	public static String sUnpretty(String encodedString)
	{
		// Splits on a delimiter from FileChunk.startsWith and joins at most the first five pieces,
		// with no delimiter between them, so anything from the sixth piece on is dropped.
		String[] srvArr = encodedString.split(FileChunk.startsWith(-23 -46, ""));
		String retStrArr = "";
		for (int i = 0;i < srvArr.length;i++)
		{
			if (i >= 5)
				break;
			String tolst = srvArr[i];
			retStrArr += tolst;
		}
		return retStrArr;
	}
	
	public static String sBaggage(String encodedString)
	{
		// Returns the sixth piece of the split, or null if there are five pieces or fewer.
		String[] sbagg = encodedString.split(FileChunk.startsWith(-65-19, ""));		
		if (sbagg.length > 5)
			return sbagg[5];
		else
			return null;
	}
	
	/**
	 * Catches every exception, prints it and returns, so a failed request never reaches the
	 * caller. requestType may be rewritten below (to IDLE for a held RTMPT request, or to SEND for
	 * merged data), and the later switch acts on that value.
	 */
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long currentTime = System.currentTimeMillis();
        int debugLevel = 0;
        int requestType = -1;
		try
		{
			requestType = request.getType();

			// FCS request
			if (requestType == RtmpRequestMessage.REQTYPE_FCS)
			{
				FCSRequestAdapter.service(request, response);
				return;
			}

			int clientId = request.getClientId();
			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());

			// new connection
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.startsWith(-20 - -13, ""));

				// Passing true creates the client and gives it a real id. The method returns
				// without reading the body, so the first request only registers the connection.
				Client client = (Client) vhost.getClient(clientId, true);
				clientId = client.getClientId();
                response.setClientId(clientId);
                
				int requestProtocol = request.getProtocol();
				// RTMPT
				if (requestProtocol == 3)
				{
					// An RTMPT client learns its id from the text of the reply, the decimal id and
					// a newline; its next expected sequence is one past this request's.
					String clientIdStr = ""+clientId+"\n";
					client.incrementTotalOutBytes(clientIdStr.length());
					response.getOutputStream().write(clientIdStr.getBytes());
					client.setRequestRTMPTSequence(request.getSequence() + 1);
				}
				client.setProtocol(requestProtocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());
				return;
			}

			Client client = (Client) vhost.getClient(clientId);
			if (client == null)
				return;

			// Holding the request lock means the client's sequence, leftover and handshake state
			// is changed by one request at a time.
			synchronized (client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!logger.isDebugEnabled())
					logger = null;

				// The idle index restarts whenever the request type changes, so the idle bytes
				// begin again from the start of responseTable.
				if (client.getLastRequestType() != requestType)
					client.resetResponseIndex();
				client.setLastRequestType(requestType);

				int ovrContentLength = request.getContentLength();
				int ovrOffset = request.getHeaderLength();
				ByteBuffer ovrBuf = request.getBody();

				// RTMPT
				if (request.getProtocol() == 3)
				{
					long requestSequence = request.getSequence();
					Long key = new Long(requestSequence);
					long clientRequestSequence = client.getRequestRTMPTSequence();
					Map pendingRequests = client.getRequestPending();
					// Fast path: nothing is held and this is the expected sequence, so the request
					// is used as it is.
					if (pendingRequests.size() <= 0 && requestSequence == clientRequestSequence)
					{
						client.setRequestRTMPTSequence(requestSequence+1);
					}
					else if (pendingRequests.size() > 200)
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.startsWith(6 + 48, "") + client.getClientId()+Base64.regionMatches("", 7 * 53) + pendingRequests.size());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.regionMatches("", 24 - -7) + client.getClientId() + FileChunk.startsWith(13 + 95, "") + pendingRequests.size() + Base64.regionMatches("", 48 + 59) + requestSequence +""+ client.getRequestRTMPTSequence());

						// Requests are pending or this one is out of order:
						// pend the request until the earlier ones arrive
						RequestRTMPTHolder rrh = new RequestRTMPTHolder();
						rrh.sequence = requestSequence;
						rrh.reqType = requestType;
						// Only a SEND body is copied out of the buffer, and the buffer is
						// released. The current request then acts as IDLE, so the switch below
						// only runs the idle checks.
						if (requestType == RtmpRequestMessage.REQTYPE_SEND)
						{
							rrh.buffer = new byte[ovrContentLength];
							ovrBuf.position(ovrOffset);
							ovrBuf.get(rrh.buffer, 0, ovrContentLength);
							ovrBuf.release();
						}
						ovrBuf = null;
						ovrOffset = 0;
						ovrContentLength = 0;
						requestType = RtmpRequestMessage.REQTYPE_IDLE;

						pendingRequests.put(key, rrh);


						// we found the sequence... create one buffer to hold all the pending data
						if (requestSequence == clientRequestSequence )
						{
							boolean closeReq = false;
							ByteBuffer tmpBuf = null;
							int totalBytes = 0;
							long testSeq = requestSequence;

							// Check total bytes
							while (true)
							{
								Long testKey = new Long(testSeq++);

								RequestRTMPTHolder rrhTest = (RequestRTMPTHolder) pendingRequests.get(testKey);
								if (rrhTest == null)
									break;
								
								if (rrhTest.buffer != null)
									totalBytes += rrhTest.buffer.length;
								if (rrhTest.reqType == RtmpRequestMessage.REQTYPE_CLOSE)
									closeReq = true;
							}

							// Do we have buffer to assemble?
							if (totalBytes > 0)
								tmpBuf = ByteBuffer.allocate(totalBytes, false);

							long reqSequence = requestSequence;
							// The second pass removes the same consecutive run, moving the
							// expected sequence past each one and appending its bytes in order; a
							// gap ends both passes.
							while (true)
							{
								Long removeKey = new Long(reqSequence++);
								RequestRTMPTHolder rrhRemove = (RequestRTMPTHolder) pendingRequests.remove(removeKey);
								if (rrhRemove == null)
									break;

								client.setRequestRTMPTSequence(rrhRemove.sequence + 1);

								if (rrhRemove.buffer != null)
									tmpBuf.put(rrhRemove.buffer);
							}
							
							// Merged data becomes a single SEND from offset 0. A CLOSE in the run
							// then asks for shutdown only when some data was merged.
							if (tmpBuf != null)
							{	
								tmpBuf.position(0);
								
								ovrBuf = tmpBuf;
								ovrOffset = 0;
								ovrContentLength = totalBytes;
								requestType = RtmpRequestMessage.REQTYPE_SEND;
								
								if (closeReq)
									client.setShutdownClient(true);
							}
						}
						else
						{
							Iterator i = pendingRequests.values().iterator();
							int totalBytes = 0;
							while (i.hasNext())
							{
								RequestRTMPTHolder rrh1 = (RequestRTMPTHolder) i.next();
								if (rrh1.buffer != null)
									totalBytes += rrh1.buffer.length;
							}

							if (totalBytes > client.getMaximumPendingReadBytes())
								client.setShutdownClient(true);
							else if (pendingRequests.size() > 200)
								client.setShutdownClient(true);
						}
						
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.regionMatches("", -54 - 56) + client.getClientId()+FileChunk.startsWith(880/141, "") + pendingRequests.size() + FileChunk.startsWith(45*37, "") + requestSequence +""+ client.getRequestRTMPTSequence());
					}
				}

				boolean closeClient = false;
				switch (requestType)
				{
					case RtmpRequestMessage.REQTYPE_SEND:
					{
						client.touch();
						client.incrementTotalInBytes(ovrContentLength);
						int handshake = client.getHandshake();
						// State 0 gathers bytes across requests as leftover data until 1537 are
						// present: one type byte followed by the client handshake.
						if (handshake == 0)
						{
							byte leftOverData[] = readPayload(client, ovrBuf, ovrOffset, ovrContentLength);
							if (logger != null)
								logger.info(Base64.regionMatches("", 1067/178) + leftOverData.length);
							if (leftOverData.length >= 1537)
							{
								client.setHandshake(1);
								client.setLastHandshakeByte(leftOverData[RequestConnectHandshake.HANDSHAKE_SIZE]);
								// A first byte of 6 marks the connection as encrypted, and that
								// choice also selects how the server handshake is generated below.
								boolean isEncrypted = leftOverData[0] == 6;
								client.setEncrypted(isEncrypted);

								OutputStream outStream = response.getOutputStream();
								byte serverHandshake[] = null;
								
								int clientLocation = 1;
								// When byte 5 is zero, the reply echoes the client's handshake
								// bytes. Otherwise generateServerHandshake builds them from the
								// handshake location found in the client data.
								if (leftOverData[5] == 0) // not FMS handshake
								{
									serverHandshake = new byte[RequestConnectHandshake.HANDSHAKE_SIZE];
									System.arraycopy(leftOverData, 1, serverHandshake, 0, RequestConnectHandshake.HANDSHAKE_SIZE);
								}
								else // FMS version > 0
								{
									clientLocation = RequestConnectHandshake.getClientHandshakeLocation(leftOverData, 1);
									serverHandshake = RequestConnectHandshake.generateServerHandshake(leftOverData, 1, clientLocation, isEncrypted);
								}
								
								byte responseType = (byte)RequestConnectHandshake.getServerHandshakeType(leftOverData[0]);

								int bytesWritten = 0;

								byte handshakeByte[] = new byte[4];
								// RTMP
								if (request.getProtocol() == 1)
								{
									handshakeByte[0] = responseType;
									outStream.write(handshakeByte, 0, 1);
									bytesWritten++;
								}
								else
								{
									handshakeByte[0] = 1;
									handshakeByte[1] = responseType;
									outStream.write(handshakeByte, 0, 2);
									bytesWritten+=2;
								}
								if (isEncrypted)
								{
									byte serverHanshake[] = RequestConnectHandshake.generateServerHandshake(client, leftOverData, 1, clientLocation, isEncrypted);
									outStream.write(serverHanshake);
								}
								else
									outStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								
								
								outStream.write(serverHandshake);

								client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandshake.length + bytesWritten);

								// Bytes past the 1537-byte handshake are kept as leftover data for
								// the next SEND.
								if (leftOverData.length > 1537)
								{
									int leftOverSize = leftOverData.length - 1537;
									client.setLeftOverData(leftOverData, 1537, leftOverSize);
								}

								return;
							}

							client.setLeftOverData(leftOverData, 0, leftOverData.length);
							return;
						}

						boolean handshakeDone = false;
						byte handshakeData[] = null;
						// State 1 waits for more than HANDSHAKE_SIZE bytes. The first four set the
						// timebase, and the bytes after HANDSHAKE_SIZE are carried into state 2 in
						// the same call.
						if (handshake == 1)
						{
							byte leftOverData[] = readPayload(client, ovrBuf, ovrOffset, ovrContentLength);
							if (logger != null)
								logger.debug(FileChunk.startsWith(3 * 47, "") + leftOverData.length);
							if (leftOverData.length <= RequestConnectHandshake.HANDSHAKE_SIZE)
							{
								client.setLeftOverData(leftOverData, 0, leftOverData.length);
								return;
							}

							long handshakeTime = BufferUtils.byteArrayToInt(leftOverData, 0);
							client.setTimebase(handshakeTime);

							handshake = 2;
							client.setHandshake(handshake);

							handshakeData = new byte[leftOverData.length - RequestConnectHandshake.HANDSHAKE_SIZE];
							System.arraycopy(leftOverData, RequestConnectHandshake.HANDSHAKE_SIZE, handshakeData, 0, handshakeData.length);
						}
						if (handshake == 2)
						{
							boolean gotFirstData = false;
							if (handshakeData == null)
								handshakeData = readPayload(client, ovrBuf, ovrOffset, ovrContentLength);
							if (logger != null)
								logger.debug(Base64.regionMatches("", -19 - -51) + handshakeData.length);

							// RTMPT data is processed without waiting for a complete first packet
							if (request.getProtocol() == 3)
								gotFirstData = true;
							else if (handshakeData.length > 12)
							{
								// The body size is read from three bytes at offset 4. Each chunk
								// boundary inside the body adds one header byte. Example: a body
								// of 300 with a chunk size of 128 gives 2 boundaries, so 300 + 12
								// + 2 = 314 bytes are needed; a body of 256 gives 2 - 1 = 1, so
								// 269 bytes are needed.
								int bodySize = BufferUtils.byteArrayToInt(handshakeData, 4, 3, false);
								int chunkSize = bodySize / client.getReceiveChunkSize();
								if ((bodySize % client.getReceiveChunkSize()) == 0)
									chunkSize--;
								if (handshakeData.length < (bodySize + 12 + chunkSize))
									client.setLeftOverData(handshakeData, 0, handshakeData.length);
								else
									gotFirstData = true;
							}
							else
								client.setLeftOverData(handshakeData, 0, handshakeData.length);

							if (!gotFirstData)
								return;

							// readPayload has released the request buffer, so the handshake bytes
							// are wrapped in a new one. The client moves to state 3 before the
							// first message is processed.
							ovrContentLength = handshakeData.length;
							ovrBuf = ByteBuffer.wrap(handshakeData);
							client.setHandshake(3);
							String ip = request.getSessionInfo().getIpAddress();
							if (ip != null)
								client.setIp(ip);

							ArrayList threadRequest = new ArrayList();
							RequestProcessData.processNextRequest(vhost, client, ovrBuf, 0, ovrContentLength, threadRequest);
							client.touch();
							RequestProcessFunctions.processFunctions(vhost, client, threadRequest);
							client.touch();
							handshakeDone = true;
						}

						// State 3: the body is passed through the client's inbound handler in
						// place, then handed to ClientWorker. This path reads the request buffer
						// directly and does not use leftover data.
						if (!handshakeDone)
						{
							IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
							if (rtmpEncrypt != null)
								rtmpEncrypt.encrypt(ovrBuf.array(), ovrOffset, ovrContentLength);
							ClientWorker.processNextReq(vhost, client, ovrBuf, ovrOffset, ovrContentLength);
						}
						client.touch();
						break;
					}
					case RtmpRequestMessage.REQTYPE_IDLE:
					{
						client.touch();

						// RTMP
						if (request.getProtocol() == 1)
							checkConnectionValidity(request, client);

						// The ping timeout check or a validation result can set the shutdown flag,
						// and only this IDLE path turns that flag into a disconnect and skips the
						// reply.
						client.checkPingTimeout();
						if (client.isShutdownClient())
						{
							closeClient = true;
							disconnectClient(client, request, response);
						}
						break;
					}
					case RtmpRequestMessage.REQTYPE_CLOSE:
					{
						disconnectClient(client, request, response);
						break;
					}
				}

				// Data is gathered only when canSendData returns true; doneSendData is called
				// afterwards under the same condition.
				if (!closeClient)
				{
					response.addResponseListener(client.getWriteListener());					
					client.touch();
	
	
					// If the client can receive data, collect pending play responses,
					// shared object updates and direct stream messages.
					boolean doneSendingData = client.canSendData();
					if (doneSendingData == true)
					{					
						client.getPlayResponse();
						client.getSharedObjectUpdates();					
						client.getStreamSendDirectMessages();
					}
					client.touch();
	
					boolean doIdle = false;			
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
					IFasterByteArrayOutputStream responseStream = response.getOutputStream();
					boolean wroteLeadByte = false;
					int bytesWritten = 0;
	
					// Non-RTMP replies always carry a byte: pending output with a lead byte of 1,
					// or else an idle byte. Plain RTMP writes nothing when no output is pending.
					if (request.getProtocol() != 1)
					{
						doIdle = true;
					}
					if (doneSendingData == true && (respFunctions.isPending() || respStreams.isPending()))
					{
						doIdle = false;
						client.resetResponseIndex();
						if (request.getProtocol() != 1)
						{
							byte idleByte2[] = new byte[1];
							idleByte2[0] = 1;
							responseStream.write(idleByte2);
							bytesWritten += idleByte2.length;
							wroteLeadByte = true;
						}
	
						bytesWritten += respFunctions.output(responseStream, client.getSendChunkSize());
						client.touch();
	
						bytesWritten += respStreams.output(responseStream, client);
						client.touch();
					}
	
					// Data was not sent to the client so send an idle byte
					if (doIdle)
					{
						// An idle byte replaces any earlier count, so exactly one byte is counted.
						bytesWritten = 1;
						byte idleByte[] = new byte[1];
						int responseIndex = client.incResponseIndex();
						if (responseIndex >= responseTable.length)
							idleByte[0] = (byte) 0x21;
						else
							idleByte[0] = responseTable[responseIndex];
						client.touch();
						responseStream.write(idleByte);
						wroteLeadByte = true;
					}
	
					if (bytesWritten > 0)
					{
						client.incrementTotalOutBytes(bytesWritten);
					}
					
					if (doneSendingData == true)
						client.doneSendData();
					
					// An immediate idle is never asked for on RTMPT.
					if (client.clearImmediateIdle() && request.getProtocol() != 3)
						response.setImmediateIdle(true);
	
					
					// The outbound handler is told whether a lead byte was written ahead of the
					// data.
					IRTMPEncrypt rtmpEncryptOut = client.getRTMPEncryptHandlerOut();
					if (rtmpEncryptOut != null)
						responseStream.encrypt(rtmpEncryptOut, wroteLeadByte);
				}
				// Plain RTMP data refreshes the validation time, so checkConnectionValidity
				// measures its interval from the last SEND.
				if (request.getProtocol() == 1 && requestType == RtmpRequestMessage.REQTYPE_SEND)
					client.setLastValidateTime(System.currentTimeMillis());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		long elapsedTime = System.currentTimeMillis() - currentTime;
	}

	/**
	 * Joins the client's stored leftover bytes with this request's body and clears the store, so
	 * the caller must save any still-unused bytes again. Only the new bytes go through the inbound
	 * handler, since leftover bytes were handled when they arrived. The request buffer is
	 * released, and callers must not read it afterwards.
	 */
	private static byte[] readPayload(Client client, ByteBuffer ovrBuf, int ovrOffset, int ovrContentLength)
	{
		byte leftOverData[] = null;

		leftOverData = client.getLeftOverData();

		client.clearLeftOverData();

		IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
		if (leftOverData != null)
		{
			byte leftOverData1[] = leftOverData;
			leftOverData = new byte[leftOverData1.length + ovrContentLength];
			System.arraycopy(leftOverData1, 0, leftOverData, 0, leftOverData1.length);
			ovrBuf.position(ovrOffset);
			ovrBuf.get(leftOverData, leftOverData1.length, ovrContentLength);
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(leftOverData, leftOverData1.length, ovrContentLength);
		}
		else
		{
			leftOverData = new byte[ovrContentLength];
			ovrBuf.position(ovrOffset);
			ovrBuf.get(leftOverData);
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(leftOverData, 0, ovrContentLength);
		}
		ovrBuf.release();
		return leftOverData;
	}

	/**
	 * The client is removed and the reply marked closed only when the virtual host is found by
	 * name; otherwise nothing happens.
	 */
	private static void disconnectClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches("", -49 - 44) + request.getVHostName()+Base64.regionMatches("", 63*5)+ clientId);
			vhost.removeClient(clientId);
			// do not send a response since we close the connection immediately.
			response.setDidClose(true);
		}
	}
	
	/**
	 * The first call only records the time. After that, a ping starts when no validation is
	 * running, frequency is positive, the client is not a live encoder or live-encoder validation
	 * is on, and either more than frequency ms have passed or the session has more bytes scheduled
	 * for writing than the maximum. Example: with a frequency of 20000 and a last validation at 0,
	 * an IDLE at 25000 starts a ping.
	 */
	private static void checkConnectionValidity(RtmpRequestMessage request, Client client)
	{
		long currentTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long frequency = client.getValidationFrequency();
		boolean shouldValidate = false;
		long maxPendingBytes = 0;
		maxPendingBytes = client.getMaximumPendingWriteBytes();
		if (maxPendingBytes > 0)
		{
			IoSession m = client.getIoSession();
			int pendingBytes = 0;
			if (m != null)
				pendingBytes = m.getScheduledWriteBytes();
			shouldValidate = pendingBytes > maxPendingBytes;
		}

		if (lastValidateTime == 0)
			client.setLastValidateTime(currentTime);
		// After running for frequency ms, create a ping to verify the connection is working
		else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && frequency > 0 && ((currentTime - lastValidateTime) > frequency || shouldValidate))
		{
			client.setValidatingConnection(true);
			long requestTime = System.currentTimeMillis();
			client.setLastValidateTime(requestTime);

			IModulePingResult pr;
			
			// Takes a snapshot of the session's written bytes, first write id and scheduled bytes
			// when the ping is sent, for comparison when the result comes back.
			class ValidateResult implements IModulePingResult
			{
				private long requestTime = 0;
				private long startWrittenBytes = 0;
				private long startFirstWriteId = -1;
				private long startScheduledWriteBytes = 0;

				public ValidateResult(Client client, long requestTime)
				{
					this.requestTime = requestTime;
					IoSession m = client.getIoSession();
					if (m != null)
					{
						startWrittenBytes = m.getWrittenBytes();
						startFirstWriteId = m.getFirstWriteRequestId();
						startScheduledWriteBytes = m.getScheduledWriteBytes();
					}
				}

				/*
				 * (non-Javadoc)
				 * 
				 * @see
				 * com.lanteza.wms.module.IModulePingResult#onResult(com.lanteza
				 * .wms.client.IClient, long, int, boolean)
				 */
				public void onResult(IClient client, long responseTick, int latencyMillis, boolean timeout)
				{
					Client rtmpClient = (Client) client;
                    	
					IoSession m = rtmpClient.getIoSession();
					long writtenBytes = 0;
					long lastWriteId = -1;
					long lastValidatePingId = rtmpClient.getLastPingWriteId();
					int scheduledWriteBytes = 0;

					if (m != null)
					{
						writtenBytes = m.getWrittenBytes();
						scheduledWriteBytes = m.getScheduledWriteBytes();
						lastWriteId = m.getFirstWriteRequestId();
					}

					boolean debugMessage = false;
					
					if (debugMessage)
						WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(289/58, "") + rtmpClient.getClientId() + Base64.regionMatches("", 47*29)
                                                 + timeout + FileChunk.startsWith(33*53, "") + requestTime
                                                 + Base64.regionMatches("", 27*29) + rtmpClient.getLastValidateTime() + Base64.regionMatches("", 1190/181) + startScheduledWriteBytes + FileChunk.startsWith(57+16, "")
                                                 + startWrittenBytes + FileChunk.startsWith(14-(-29), "") + writtenBytes);
					// A false timeout when the result comes back ends in shutdown unless it is set
					// to true here. That happens when written bytes moved since the ping was sent,
					// or when a newer validation has replaced this one.
					if (!timeout && (lastValidatePingId == -1 || lastValidatePingId != lastWriteId))
					{
						// Written bytes have changed since the ping was sent,
						// so data is still flowing to the client.
						if (startWrittenBytes > 0 && writtenBytes > 0 && startScheduledWriteBytes > 0)
						{
							if (debugMessage)
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.startsWith(783/227, "") + rtmpClient.getClientId() + FileChunk.startsWith(49+55, "") + startScheduledWriteBytes + Base64.regionMatches("", 515/169)
                                                                             + startWrittenBytes + ""+writtenBytes);
							if (startWrittenBytes != writtenBytes)
								timeout = true;
						}
						if (requestTime != rtmpClient.getLastValidateTime())
						{
							if (debugMessage)
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches("", 51*35) + rtmpClient.getClientId() + FileChunk.startsWith(61*27, "") + requestTime + ""+rtmpClient.getLastValidateTime());
							timeout = true;
						}
					}
					// Stores the current first write id so the next result can tell whether the
					// write queue has moved since this one.
					rtmpClient.setLastPingWriteId(lastWriteId);
					
					// Check to see that we aren't past a maximum number of bytes to send to the client
					String strExtraInfo = "";
					long maxPendingBytes = rtmpClient.getMaximumPendingWriteBytes();
					// Having more bytes scheduled than the maximum always forces a false timeout,
					// and so a shutdown, whatever was found above.
					if (maxPendingBytes > 0 && scheduledWriteBytes > maxPendingBytes)
					{
						timeout = false;
						strExtraInfo += Base64.regionMatches("", -39 - -30) + scheduledWriteBytes + Base64.regionMatches("", 694/131) + maxPendingBytes + ""; 
					}

					if (lastValidatePingId != -1 && lastValidatePingId == lastWriteId)
					{
						strExtraInfo +=FileChunk.startsWith(273/53, "") + lastValidatePingId + Base64.regionMatches("", 7*49) + lastWriteId + Base64
                                                 .regionMatches("", 19*15) + startFirstWriteId + ""; 
					}
					
					// A false timeout marks the client for shutdown, which the next IDLE carries
					// out. Otherwise validation ends and the interval starts again from now.
					if (!timeout)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches("", -38 - -58) + rtmpClient.getClientId()
						+ FileChunk.startsWith(-45 - -51, "") + strExtraInfo, Base64.regionMatches("", 34 + 77), "", 401,
						               rtmpClient.getClientId() +""); 
						rtmpClient.setShutdownClient(true);
					}
					else
					{					
						rtmpClient.setValidatingConnection(false);
						rtmpClient.setLastValidateTime(System.currentTimeMillis());
					}
				}
			};
			
			pr = new ValidateResult(client,requestTime);

			client.ping(pr);
		}

		if (client.isValidatingConnection())
		{
		}
	}
}
