/*
 * Contract for a connection tied to an application instance. It covers handshake state, buffered
 * leftover input, partial request functions, queued outgoing response functions, pending call
 * results, pings and byte counters. Outgoing calls are queued on getRespFunctions, and replies are
 * matched through getCallResults by transaction ID. NetConnection is the implementation shown
 * here.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public INetConnectionIdle getIdleHandler();
	public INetConnectionPublisher getPublishHandler();
	public int getIdleFrequency();
	public void doIdle();
	public byte[] getLeftOverData();
	/**
	 * In NetConnection the given range is copied, so callers may reuse their array. A length of
	 * zero or less clears the stored data.
	 */
	public void setLeftOverData(byte[] data, int offset, int len);
	public void clearLeftOverData();
	public Map getPartialFunctions();
	public void addPartialFunction(Integer key, RequestFunction function);
	public void clearPartialFunctions();
	public List getReqAMFObjs();
	public AMFObj getResponseAMFObj(int id);
	public MediaStreamMap getStreams();
	public String getStreamType();
	public int getObjectEncoding();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	public ResponseFunctions getRespFunctions();
	public NetConnectionCallResults getCallResults();
	public void handleCallback(RequestFunction function);
	public void handlePingResult(int pingId, boolean success);
	/**
	 * Registers pingResult under a fresh ping ID and queues the ping message. handlePingResult or
	 * checkPingTimeout later settles it.
	 */
	public void ping(INetConnectionPingResult pingResult);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public void packetComplete();
	public long getTotalInBytes();
	/**
	 * NetConnection starts this threshold at CONFIRM_BYTESRECEIVED, and each
	 * incrementNextConfirmBytesReceived call adds that amount again.
	 */
	public long getNextConfirmBytesReceived();
	public long incrementNextConfirmBytesReceived();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	/**
	 * With a stream, the message is addressed to that stream's source; without one, it goes to
	 * source 0. A null callResult sends transaction ID 0 and registers nothing to await.
	 */
	public void call(String methodName, INetConnectionCallResult callResult, Object... params);
	public void call(String methodName, IMediaStream stream, INetConnectionCallResult callResult, Object... params);
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj);
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public void close();
}
