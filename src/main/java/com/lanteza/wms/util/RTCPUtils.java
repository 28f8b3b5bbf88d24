/*
 * Builds RTCP sender report packets and converts Unix millisecond times into 64-bit NTP
 * timestamps. createSenderReport copies the SR_PACKET template and writes the track's SSRC and the
 * caller's timestamps and counts at fixed offsets; toNtpTime produces values in the form taken as
 * ntpTimestamp.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils {
	protected static final long msb0baseTime = 2085978496000L; // Unix time in ms of the NTP era rollover: Feb 7, 2036 06:28:16 UTC
	protected static final long msb1baseTime = -2208988800000L; // Unix time in ms of the NTP epoch: Jan 1, 1900 00:00 UTC
	
	public static final byte[] SR_PACKET={};
	
	public static byte[] createSenderReport(RTPTrack track, long ntpTimestamp, long rtpTimestamp, long senderPacketCount, long senderOctetCount) {
		byte[] srep = null;
		
		try {
			srep = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, srep, 0, srep.length);
			
			long ssrc = track.getSSRC();
			// Field offsets: SSRC at 4, NTP timestamp at 8 (8 bytes), RTP timestamp at 16, packet
			// count at 20 and octet count at 24, so the template must be at least 28 bytes long.
			int offset = 4;
			BufferUtils.longToByteArray(ssrc, srep, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(ntpTimestamp, srep, offset, 8);
			offset += 8;

			BufferUtils.longToByteArray(rtpTimestamp, srep, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(senderPacketCount, srep, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(senderOctetCount, srep, offset, 4);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(FileChunk.startsWith(37 - 33, "") + e.toString());
			e.printStackTrace();
		}
		
		// If a write fails after the copy, the error is logged and the partly filled array is
		// still returned.
		return srep;
	}
	
	public static long toNtpTime(long currentTime) {
        boolean useBase1 = currentTime < msb0baseTime; // time < Feb-2036
        long baseTime;
        if (useBase1) { 
            baseTime = currentTime - msb1baseTime;    // dates < Feb-2036
        }
        else {
            baseTime = currentTime - msb0baseTime; // dates >= Feb-2036
        }
        
        // The fraction scales the leftover milliseconds to units of 1/2^32 second; for example,
        // 500 ms gives 500 * 0x100000000 / 1000 = 0x80000000, and the product fits in a long for
        // any remainder up to 999.
        long seconds = baseTime / 1000;
        long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;
        // Set the MSB (the msb is 1)
        if (useBase1) {
            // Example: currentTime 0 gives baseTime 2208988800000 and seconds 2208988800
            // (0x83AA7E80), whose top bit is already set; times from the rollover on count from
            // msb0baseTime and keep the top bit clear.
            seconds |= 0x80000000L;
        }
		
		// Seconds fill the upper 32 bits and the fraction fills the lower 32.
		return seconds << 32 | fraction;
	}
}
