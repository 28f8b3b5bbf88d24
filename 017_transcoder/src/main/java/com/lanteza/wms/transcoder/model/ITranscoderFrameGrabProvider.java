package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult result);
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height);
}
