package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder holder);
	public boolean addVideo(TranscoderPacketSorterHolder holder);
	public boolean addAudio(TranscoderPacketSorterHolder holder);
	public boolean addData(TranscoderPacketSorterHolder holder);
}
