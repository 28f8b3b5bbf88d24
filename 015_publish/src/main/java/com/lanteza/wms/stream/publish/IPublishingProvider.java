package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public void close();
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStart);
	public boolean isSendOnMetadata();
	public void setSendOnMetadata(boolean sendOnMetadata);
}
