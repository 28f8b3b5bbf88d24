/*
 * Records a stream by forwarding incoming audio, video and data packets to a RecordReceiver
 * created in the constructor. Each packet is passed along with that type's current size and
 * timecode, read under the inherited lock. init reads two boolean properties and sets them on the
 * receiver before calling its init, so that setup must come first. Length and size come from the
 * superclass while isPlay() is true and from the receiver otherwise. Publishing, codec-id and
 * packet-start calls go straight to the receiver.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		recordReceiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap streamContainer, int mediaStreamId, WMSProperties mediaStreamProperties)
	{		
		super.init(streamContainer, mediaStreamId, mediaStreamProperties);
		
		boolean bVersionFile = getProperties().getPropertyBoolean(FileChunk.startsWith(46 + 77, "-9/-6ooDjh`"), false);
		boolean bWaitForKeyFrame = getProperties().getPropertyBoolean(Base64.regionMatches("v`ehzm]jeyH`bG{wqz]ra_hzqx", 268 / 55), false);
		
		recordReceiver.setVersionFile(bVersionFile);
		recordReceiver.setWaitForVideoKeyFrame(bWaitForKeyFrame);
		
		recordReceiver.init();

	}
	
	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}
	
	public void addVideoData(byte[] data, int offset, int len)
	{
		int size = 0;
		long tc = 0;
		// The size and timecode are copied together while holding the lock, so both come from the
		// same state. The receiver is called only after the lock is released, so the lock is not
		// held during that call.
		synchronized (this.lock)
        {
			tc = this.videoTC;
			size = this.videoSize;
        }
		recordReceiver.addVideoData(data, offset, len, size, tc);
	}

	public void addDataData(byte[] data, int offset, int len)
	{
		int size = 0;
		long tc = 0;
		synchronized (this.lock)
        {
			tc = this.dataTC;
			size = this.dataSize;
        }
		recordReceiver.addDataData(data, offset, len, size, tc);
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		int size = 0;
		long tc = 0;
		synchronized (this.lock)
        {
			tc = this.audioTC;
			size = this.audioSize;
        }
		recordReceiver.addAudioData(data, offset, len, size, tc);
	}
	
	public int getAudioMissing()
	{
		int size = 0;
		// Each missing-count method snapshots only its own size field under the lock, and the
		// receiver derives the count from that value.
		synchronized (this.lock)
        {
			size = this.audioSize;
        }

		return recordReceiver.getAudioMissing(size);
	}

	public int getVideoMissing()
	{
		int size = 0;
		synchronized (this.lock)
        {
			size = this.videoSize;
        }

		return recordReceiver.getVideoMissing(size);
	}

	public int getDataMissing()
	{
		
		int size = 0;
		synchronized (this.lock)
        {
			size = this.dataSize;
        }

		return recordReceiver.getDataMissing(size);
	}

	public boolean play()
	{
		return false;
	}
	
	public void resetNoLookup()
	{
		
	}

	@Override
	public void reset()
	{
		
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver values are refreshed only when not playing, matching the isPlay() split used by
		// length() and size().
		if(!isPlay())
			recordReceiver.updateLoggingValues();
	}
	
	@Override
	public double length()
    {
		if(isPlay())
			return super.length();
        return recordReceiver.length();
    }
	
	@Override
	public long size()
    {
		if(isPlay())
			return super.size();
		return recordReceiver.size();
    }

	public void publish()
	{
		// The receiver publishes first. Then super.reset() clears the inherited state; it must
		// name super because reset() is overridden here with an empty body.
		recordReceiver.publish();
		super.reset();
	}
	
	public void trim()
	{
		
	}
	
	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile)
	{
		// Overrides the value read from properties in init for later recording.
		recordReceiver.setVersionFile(versionFile);
	}
	
	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}
	
	
	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		recordReceiver.setAudioCodecId(audioCodecId);
	}

}
