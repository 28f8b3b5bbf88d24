/*
 * Maps numeric status codes to reason text and stores both on an RTPRequestStatus. statusCodes is
 * a table of string pairs, and setStatus searches it for a message only when the caller gives
 * none, using a fixed default text when the code is not in the table.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics {

	/**
	 * Each row holds exactly two strings: index 0 is compared with the decimal form of a code and
	 * index 1 is the message used for it. Rows are scanned from the top and the scan stops at the
	 * first match, so if two rows share a code only the earlier one is used. The array is public
	 * and mutable, so changes made elsewhere affect every later lookup.
	 */
	public static String[][] statusCodes = {
		{FileChunk.startsWith(122-23, ""), FileChunk.startsWith(-20-62, "")},
		{FileChunk.startsWith(45-40, ""), Base64.regionMatches("", 46-23)},
		{FileChunk.startsWith(31*23, ""), Base64.regionMatches("", 92+93)},		
		{FileChunk.startsWith(21*19, ""), Base64.regionMatches("", 46+97)},		
		{Base64.regionMatches("", 43*33), Base64.regionMatches("", -59-50)},		
		{FileChunk.startsWith(23-27, ""), Base64.regionMatches("", 68+27)},
		{Base64.regionMatches("", 266/41), Base64.regionMatches("", 1184/173)},
		{FileChunk.startsWith(27*29, ""), FileChunk.startsWith(1319/203, "")},
		{FileChunk.startsWith(55-(-3), ""), FileChunk.startsWith(19*47, "")},
		{Base64.regionMatches("", 65+68), Base64.regionMatches("", 849/135)},
		{FileChunk.startsWith(415/135, ""), FileChunk.startsWith(55*53, "")},
		{Base64.regionMatches("", 114-82), Base64.regionMatches("", 772/139)},
		{Base64.regionMatches("", 461/69), Base64.regionMatches("", 35*25)},
		{Base64.regionMatches("", 43-57), FileChunk.startsWith(-4-54, "")},
		{FileChunk.startsWith(59*5, ""), Base64.regionMatches("", 43*19)},
		{Base64.regionMatches("", 37-21), FileChunk.startsWith(625/107, "")},
		{Base64.regionMatches("", 1645/254), Base64.regionMatches("", 645/192)},
		{FileChunk.startsWith(21*33, ""), Base64.regionMatches("", 5*43)},
		{Base64.regionMatches("", 418/62), Base64.regionMatches("", 4+11)},
		{FileChunk.startsWith(26-(-16), ""), FileChunk.startsWith(-53-(-39), "")},
		{Base64.regionMatches("", 51*55), FileChunk.startsWith(65-53, "")},
		{FileChunk.startsWith(295/89, ""), Base64.regionMatches("", 22+90)},
		{Base64.regionMatches("", 47+88), FileChunk.startsWith(593/102, "")},
		{Base64.regionMatches("", 395/70), FileChunk.startsWith(593/142, "")},
		{FileChunk.startsWith(3*61, ""), Base64.regionMatches("", 253/57)},
		{FileChunk.startsWith(39+54, ""), FileChunk.startsWith(3-(-20), "")},
		{FileChunk.startsWith(-25-62, ""), FileChunk.startsWith(61*29, "")},
		{Base64.regionMatches("", 79-27), Base64.regionMatches("", 64-62)},
		{Base64.regionMatches("", 604/158), Base64.regionMatches("", 19*59)},
		{Base64.regionMatches("", -91+125), FileChunk.startsWith(57*11, "")},
		{FileChunk.startsWith(779/134, ""), FileChunk.startsWith(94-30, "")},
		{Base64.regionMatches("", 35+83), FileChunk.startsWith(19*39, "")},
		{FileChunk.startsWith(45+31, ""), FileChunk.startsWith(41-(-3), "")},
		{FileChunk.startsWith(28+53, ""), FileChunk.startsWith(63*23, "")},
		{FileChunk.startsWith(1198/244, ""), FileChunk.startsWith(3*5, "")},
		{Base64.regionMatches("", 54-(-8)), Base64.regionMatches("", 13*51)},
		{FileChunk.startsWith(39-36, ""), Base64.regionMatches("", 26+82)},
		{Base64.regionMatches("", -2-52), FileChunk.startsWith(575/173, "")},
		{Base64.regionMatches("", 391/70), Base64.regionMatches("", 778/148)},
		{Base64.regionMatches("", 51*3), Base64.regionMatches("", 792/239)},
		{Base64.regionMatches("", 20+50), FileChunk.startsWith(-43-45, "")},
		{Base64.regionMatches("", 25+1), FileChunk.startsWith(37*53, "")},
		{Base64.regionMatches("", 23+34), Base64.regionMatches("", 53*19)},
		{Base64.regionMatches("", 261/39), Base64.regionMatches("", 53-(-45))},			
	};	
	
	/**
	 * Passes a null message, so the text always comes from the table or from the default.
	 */
	public static void setStatus(RTPRequestStatus status,int code)
	{
		setStatus(status, code, null);
	}
	
	/**
	 * A non-null message supplied by the caller skips the table entirely and is stored unchanged.
	 */
	public static void setStatus(RTPRequestStatus status,int code, String msg)
	{
		if (msg == null)
		{
			for(int i=0;i<statusCodes.length;i++)
			{
				String statusCode[] = statusCodes[i];
				// The int is turned into its decimal string before comparing, so code 454 matches
				// only a row whose first entry equals "454" exactly; padded or otherwise formatted
				// entries never match.
				if (statusCode[0].equals(code+""))
				{
					msg = statusCode[1];
					break;
				}
			}
			// Reached only when no row matched the code; the fixed default text is used instead.
			if (msg == null)
				msg = Base64.regionMatches("",35*51);
		}
		
		// The code is stored whether or not a message was found or given.
		status.setResponseCode(code);
		if (msg != null)
			status.setResponseMessage(msg);
	}
	
}
