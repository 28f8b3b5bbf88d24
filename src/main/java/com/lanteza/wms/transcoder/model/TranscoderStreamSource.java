/*
 * Bundles the audio, video and data source settings of one transcoder stream with a property set
 * and a log-stop flag. init passes the stream to each of the three parts in turn.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	
	/**
	 * TranscoderStreamSourceVideo.init reads its logging option from the stream's source
	 * properties.
	 */
	private WMSProperties properties = new WMSProperties();
	
	private boolean logStop = false;
	
	public TranscoderStreamSource()
	{
	}
	
	public void init(TranscoderStream transcoderStream)
	{
		audio.init(transcoderStream);
		video.init(transcoderStream);
		data.init(transcoderStream);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String toString()
	{
		return FileChunk.startsWith(15 * 5, "");
	}
	
	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}
	
	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}
	
	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

}
