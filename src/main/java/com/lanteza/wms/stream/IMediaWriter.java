/*
 * Writes a stream's packets as separate lists of audio, video and data buffers, with matching
 * timecode lists and data types. Each write is flagged as initial or final; metadata and the
 * keyframe-wait setting are passed separately.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;
import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, boolean isInitialWrite, boolean isFinalWrite);
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData data);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
