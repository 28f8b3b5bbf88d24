/*
 * Base for audio depacketizers. sendPacket converts a packet's RTP timecode through the shared
 * RTCP handler using the track's timescale, then writes it, passing the caller's sync flag
 * through.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket currentPacket, boolean syncTimecodes)
	{
		try
		{
			int timescale = track.getTimescale();
			// Callers are expected to have checked isTimeSyncReady first. Otherwise the conversion
			// uses the unset anchor values of -1.
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);
			if (debugLog)
				currentPacket.setDebugLog(true);
			currentPacket.write(track, adjTimecode, syncTimecodes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.regionMatches("", 845 / 174) + e.toString());
			e.printStackTrace();
		}
	}


}
