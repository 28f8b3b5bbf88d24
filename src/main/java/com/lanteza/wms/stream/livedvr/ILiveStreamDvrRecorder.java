/*
 * Declares a recorder that captures a live stream for DVR. It is set up by init with stream name,
 * recorder name, application instance and recorder definition, bound to a stream by startStream or
 * resetStream, fed each packet through handlePacket and ended by shutdown.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public IMediaStream getStream();

	/**
	 * Assigns the numeric id this recorder is known by.
	 */
	public void setDvrRecorderId(int id);

	public LicenseHolder getLicenseHolder();

	public void shutdown();
}
