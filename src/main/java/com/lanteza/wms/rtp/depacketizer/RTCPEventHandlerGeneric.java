/*
 * Turns RTCP SDES items reported for a track into an AMF data packet and injects it into the
 * track's media stream at the stream's latest audio or video timecode. RTCPHandler calls onSDES
 * once per SDES source chunk, after this object is registered as a listener.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider	timecodeProvider	= null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{
		try
		{
			// Each SDES chunk is ignored unless the RTP stream is configured to forward SDES
			// events.
			if (!track.getRTPStream().isSendSDESEvents())
				return;

			AMFDataMixedArray event = new AMFDataMixedArray();
			for(String key : items.keySet())
			{
				event.put(key, new AMFDataItem(items.get(key)));
			}
			
			AMFDataList prop = new AMFDataList();
			// The list holds two entries: a leading string item, then the mixed array of SDES
			// key/value pairs.
			prop.add(new AMFDataItem(FileChunk.startsWith(70 + 29, "")));
			prop.add(event);

			byte[] propbuf = prop.serialize();
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream == null || propbuf == null)
				return;

			// The data type, timecode, size, start and payload calls form one packet, so they run
			// under the stream lock and cannot be interleaved with other writers.
			synchronized (track.getRTPStream().getStreamLock())
			{
				// The event is placed at the later of the audio and video positions. If neither
				// has moved past zero, the event is dropped because there is no point on the
				// timeline to attach it to.
				long timecode = Math.max(stream.getAudioTC(),stream.getVideoTC());
				if (timecode<=0)
					return;
				
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(propbuf.length);
				stream.startDataPacket();
				stream.addDataData(propbuf, 0, propbuf.length);					
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.regionMatches("", 106 + 67) + e.toString());
			e.printStackTrace();
		}

	}
	
}
