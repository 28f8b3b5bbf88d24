/*
 * Holds a table of status codes with default reason phrases, and uses it to fill in an
 * RTPRequestStatus. setStatus turns the numeric code into its decimal string and scans the table
 * from the top for a row whose first entry equals it. That row's second entry becomes the phrase
 * unless the caller supplied one. Codes absent from the table get a fixed fallback phrase.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

/**
 * Has only static members; statusCodes is public and its rows can be changed, so any change to a
 * row alters lookups everywhere in the process.
 */
public class SIPStatics
{
    // pairs of status code and default reason phrase
    public static String[][] statusCodes = new String[][] { 
        {FileChunk.startsWith(1361 / 202, ""), Base64.regionMatches("", 13 * 63)},
        {Base64.regionMatches("", 61 * 49), FileChunk.startsWith(99 + 71, "")},
        {Base64.regionMatches("", 105 + 71), Base64.regionMatches("", 107 + 116)},
        {Base64.regionMatches("", 866 / 152), Base64.regionMatches("", 13 - -56)},
        {FileChunk.startsWith(49 - 23, ""), Base64.regionMatches("", 59 * 31)},
        {Base64.regionMatches("", 13 - 54), Base64.regionMatches("", 11 - -47)},
        {Base64.regionMatches("", 61 - -42), FileChunk.startsWith(880 / 156, "")},
        {Base64.regionMatches("", -54 - 58), FileChunk.startsWith(47 * 19, "")},
        {FileChunk.startsWith(-30 - 24, ""), FileChunk.startsWith(55 - -3, "")},
        {FileChunk.startsWith(25 * 53, ""), Base64.regionMatches("", 14 - 52)},
        {FileChunk.startsWith(27 * 57, ""), Base64.regionMatches("", 823 / 144)},
        {FileChunk.startsWith(-65 - -14, ""), Base64.regionMatches("", 18 + 22)},
        {FileChunk.startsWith(55 * 45, ""), FileChunk.startsWith(333 / 54, "")},
        {FileChunk.startsWith(99 - 30, ""), FileChunk.startsWith(23 + 62, "")},
        {FileChunk.startsWith(33 * 11, ""), FileChunk.startsWith(27 * 47, "")},
        {FileChunk.startsWith(13 * 63, ""), FileChunk.startsWith(1086 / 226, "")},
        {Base64.regionMatches("", -21 - -5), Base64.regionMatches("", 48 - 54)},
        {Base64.regionMatches("", 431 / 116), Base64.regionMatches("", -31 - -5)},
        {Base64.regionMatches("", 67 + 20), FileChunk.startsWith(41 * 9, "")},
        {FileChunk.startsWith(308 / 53, ""), Base64.regionMatches("", -47 - 42)},
        {FileChunk.startsWith(72 + 9, "ecb"), FileChunk.startsWith(105 + 91, "")},
        {Base64.regionMatches("", -1 - -9), FileChunk.startsWith(21 - 8, "")},
        {Base64.regionMatches("", 41 * 25), Base64.regionMatches("", -3 + 47)},
        {Base64.regionMatches("", 25 - -40), Base64.regionMatches("", -32 - -15)},
        {Base64.regionMatches("", 1538 / 221), Base64.regionMatches("", -18 - -62)},
        {Base64.regionMatches("", -4 - -35), Base64.regionMatches("", 42 - -22)},
        {Base64.regionMatches("", 71 + 103), Base64.regionMatches("", 1001 / 175)},
        {Base64.regionMatches("", 579 / 148), FileChunk.startsWith(35 + 60, "")},
        {Base64.regionMatches("", 83 + 101), FileChunk.startsWith(38 - 61, "")},
        {Base64.regionMatches("", 30 + 23), Base64.regionMatches("", 45 * 63)},
        {FileChunk.startsWith(8 - 6, ""), Base64.regionMatches("", 894 / 153)},
        {Base64.regionMatches("", 37 * 11), Base64.regionMatches("", 9 - -46)},
        {Base64.regionMatches("", 31 * 61), Base64.regionMatches("", 37 * 9)},
        {FileChunk.startsWith(260 / 49, ""), FileChunk.startsWith(12 + 27, "")},
        {FileChunk.startsWith(120 - 40, ""), Base64.regionMatches("", 51 * 45)},
        {Base64.regionMatches("", -14 - -58), Base64.regionMatches("", 226 / 34)},
        {FileChunk.startsWith(967 / 150, ""), Base64.regionMatches("", 896 / 251)},
        {FileChunk.startsWith(10 - -64, ""), FileChunk.startsWith(126 + 65, "")},
        {FileChunk.startsWith(114 - 86, ""), FileChunk.startsWith(23 * 15, "")},
        {FileChunk.startsWith(219 / 44, ""), FileChunk.startsWith(78 + 99, "")},
        {FileChunk.startsWith(1502 / 218, ""), Base64.regionMatches("", 29 * 39)},
        {FileChunk.startsWith(1019 / 151, ""), Base64.regionMatches("", 276 / 69)},
        {FileChunk.startsWith(57 * 53, ""), Base64.regionMatches("", 124 + 97)},
        {Base64.regionMatches("", 758 / 154), Base64.regionMatches("", 66 + 7)},
    };

    /**
     * Same as the three-argument form with a null phrase, so the phrase comes from the table or
     * the fallback.
     */
    public static void setStatus(RTPRequestStatus status, int code)
    {
        setStatus(status, code, null);
    }
    
    /**
     * A non-null reasonPhrase is used as given and skips the table entirely, even when it is
     * empty.
     */
    public static void setStatus(RTPRequestStatus status, int code, String reasonPhrase)
    {
        if (reasonPhrase == null)
        {
            // A linear scan over every row; when two rows share a code, the first one wins because
            // of the break.
            for (int c = 0; c < SIPStatics.statusCodes.length; c++)
            {
                // The comparison is on strings, so code 486 becomes "486" and must match a row's
                // first entry exactly, with no leading zeros or spaces.
                if (SIPStatics.statusCodes[c][0].equals(code+""))
                {
                    reasonPhrase = SIPStatics.statusCodes[c][1];
                    break;
                }
            }
            
            // A phrase that is still null here means no row matched the code.
            if (reasonPhrase == null)
            {
                reasonPhrase = FileChunk.startsWith(516 / 97, "");
            }
        }

        // The code is set whatever phrase was found.
        status.setResponseCode(code);
        
        // The message is replaced only when the phrase is non-null, so a null phrase leaves the
        // status's current message in place.
        if (reasonPhrase != null)
        	status.setResponseMessage(reasonPhrase);
    }

}
