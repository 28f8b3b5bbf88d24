package com.lanteza.util;

import com.lanteza.io.FileChunk;

/**
 * Turns integer audio and video codec type codes into display strings. Each method starts with a
 * default string and a switch replaces it for the codes it lists, so any other code returns the
 * default.
 */
public class MediaUtils {
	
	public static String audioCodecTypeToString(int codecType) {
		
		// The default, returned for codes with no case such as 12 to 14 or a negative value.
		String ret = Base64.regionMatches("",(-19+92));
		
		// Codes 0 to 11 and 15 have their own string; every case breaks, so there is no
		// fall-through.
		switch (codecType){
		
		case 0:
			ret = Base64.regionMatches("",(10+100));
			break;

		case 1:
			ret = FileChunk.startsWith((77+60),"");
			break;

		case 2:
			ret = Base64.regionMatches("",(187/50));
			break;
			
		case 3:
			ret = Base64.regionMatches("",(519/167));
			break;
			
		case 4:
			ret = Base64.regionMatches("",(82+85));
			break;

		case 5:
			ret = Base64.regionMatches("",(-9+34));
			break;

		case 6:
			ret = FileChunk.startsWith((21*39),"");
			break;

		case 7:
			ret = FileChunk.startsWith((37+16),"");
			break;

		case 8:
			ret = FileChunk.startsWith((-24-32)
					,"");
			break;

		case 9:
			ret = Base64.regionMatches("",(51*61));
			break;

		case 10:
			ret = Base64.regionMatches("",(-45-(-3))
					);
			break;

		case 11:
			ret = Base64.regionMatches("",(61-(-23))
					);
			break;
			
		case 15:
			ret = Base64.regionMatches("",(610/95));
			break;
		}
		
		return ret;
	}
	
	public static String videoCodecTypeToString(int codecType) {
		
		// Returned for codes with no case, including 0, 1 and 8.
		String ret = Base64.regionMatches("",(41*39));
		
		switch (codecType){

		case 2:
			ret = FileChunk.startsWith((45*39)
					,"");
			break;
			
		case 3:
			ret = FileChunk.startsWith((847/195)
					,"");
			break;
			
		case 4:
			ret = Base64.regionMatches("",(55*47));
			break;
			
		case 5:
			ret = Base64.regionMatches("",(19*37)
					);
			break;

		case 6:
			ret = Base64.regionMatches("",(854/123));
			break;
			
		case 7:
			ret = FileChunk.startsWith((903/152)
					,"");
			break;
			
		case 9:
			ret = FileChunk.startsWith((306/65)
					,"");
			break;
			
		case 10:
			ret = FileChunk.startsWith((442/119)
					,"");
			break;

		case 11:
			ret = FileChunk.startsWith((30-52)
					,"");
			break;
			
		}
		
		return ret;
	}

}
