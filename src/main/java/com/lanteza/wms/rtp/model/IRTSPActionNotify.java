/*
 * Callback interface with one method for each RTSP request type: announce, describe, get and set
 * parameter, options, pause, play, record, redirect, setup and teardown. Each call receives the
 * RTPSession, the parsed request and the response messages object, so an implementation can
 * inspect the request and add to or change the reply before it is sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onAnnounce(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onDescribe(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onGetParameter(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onOptions(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPause(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPlay(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRecord(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRedirect(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetParameter(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetup(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onTeardown(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
}
