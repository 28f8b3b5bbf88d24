package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WebMConstants
{
	public static final String DOCTYPE_WEBM = "";
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;
	
	public static final long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;
	public static final long NANOSECONDS = 1000000000L;

	// Track types
	public final static int TRACKTYPE_UNKNOWN = 0x00;
	public final static int TRACKTYPE_VIDEO = 0x01;
	public final static int TRACKTYPE_AUDIO = 0x02;
	public final static int TRACKTYPE_COMPLEX = 0x03;
	public final static int TRACKTYPE_LOGO = 0x10;
	public final static int TRACKTYPE_SUBTITLE = 0x11;
	public final static int TRACKTYPE_BUTTONS = 0x12;
	public final static int TRACKTYPE_CONTROL = 0x20;

	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";

	public static final int PIXELCROP_BOTTOM = 0x00;
	public static final int PIXELCROP_TOP = 0x01;
	public static final int PIXELCROP_LEFT = 0x02;
	public static final int PIXELCROP_RIGHT = 0x03;
	public static final int PIXELCROP_TOTAL = 0x04;
	
	public final static long[] LENGTH_DESCRIPTOR = {};

	public final static long[] VALUE_MASK = {};

	public static final long EBML_VERSION = 1L;
	
	public final static long EBML_ID_HEADER =				0x1A45DFA3L;
	public final static long EBML_ID_EBMLVERSION =			0x4286L; // Version of the EBML parser used to create the file. 
	public final static long EBML_ID_EBMLREADVERSION = 		0x42F7L; // Minimum version of the EBML parser required to read the file. 
	public final static long EBML_ID_EBMLMAXIDLENGTH =		0x42F2L; // Maximum length of the IDs you'll find in this file (4 or less in Matroska).
	public final static long EBML_ID_EBMLMAXSIZELENGTH = 	0x42F3L; // Maximum length of the sizes you'll find in this file (8 or less in Matroska). This does not override the element size indicated at the beginning of an element. Elements that have an indicated size which is larger than what is allowed by EBMLMaxSizeLength shall be considered invalid. 
	public final static long EBML_ID_DOCTYPE =				0x4282L; // A string that describes the type of document that follows this EBML header.
	public final static long EBML_ID_DOCTYPEVERSION =		0x4287L; // The version of DocType interpreter used to create the file. 
	public final static long EBML_ID_DOCTYPEREADVERSION =	0x4285L; // The minimum DocType version an interpreter has to support to read this file. 
	public final static long EBML_ID_VOID = 				0xECL;
	public final static long EBML_ID_CRC32 = 				0xBFL;
	
	public final static long MATROSKA_ID_SEGMENT =			0x18538067L;

	public final static long MATROSKA_ID_INFO = 			0x1549A966L;
	public final static long MATROSKA_ID_TRACKS = 			0x1654AE6BL;
	public final static long MATROSKA_ID_CUES = 			0x1C53BB6BL;
	public final static long MATROSKA_ID_TAGS = 			0x1254C367L;
	public final static long MATROSKA_ID_SEEKHEAD =			0x114D9B74L;
	public final static long MATROSKA_ID_ATTACHMENTS =		0x1941A469L;
	public final static long MATROSKA_ID_CLUSTER = 			0x1F43B675L;
	public final static long MATROSKA_ID_CHAPTERS = 		0x1043A770;


	public final static long MATROSKA_ID_TIMECODESCALE = 	0x002AD7B1L; // Timestamp scale in nanoseconds (1.000.000 means all timestamps in the segment are expressed in milliseconds)
	public final static long MATROSKA_ID_DURATION = 		0x4489L; //- Duration of the segment (based on TimeCodeScale)
	public final static long MATROSKA_ID_TITLE = 			0x7BA9L; // General name of the segment.
	public final static long MATROSKA_ID_WRITINGAPP = 		0x5741L; // Writing application.
	public final static long MATROSKA_ID_MUXINGAPP = 		0x4D80L; // Muxing application.
	public final static long MATROSKA_ID_DATEUTC = 			0x4461L; // Date of the origin of timestamp (video capture date).
	public final static long MATROSKA_ID_SEGMENTUID = 		0x73A4L;
	
	public final static long MATROSKA_ID_TRACKENTRY = 		0xAEL;
	public final static long MATROSKA_ID_TRACKNUMBER = 		0xD7L; //The track number as used in the Block Header (using more than 127 tracks is not encouraged, though the design allows an unlimited number).
	public final static long MATROSKA_ID_TRACKUID= 			0x73C5L; //The unique ID to identify the Track. This should be kept the same when making a direct stream copy of the Track to another file
	public final static long MATROSKA_ID_TRACKTYPE =		0x83L; //A set of track types coded on 8 bits
	public final static long MATROSKA_ID_TRACKAUDIO = 		0xE1L;
	public final static long MATROSKA_ID_TRACKVIDEO = 		0xE0L;
	public final static long MATROSKA_ID_CODECID =			0x86L; // An ID corresponding to the codec, see the codec page for more info.
	public final static long MATROSKA_ID_CODECPRIVATE = 	0x63A2L; // Private data only known to the codec.
	public final static long MATROSKA_ID_CODECNAME = 		0x258688L;
	public final static long MATROSKA_ID_CODECINFOURL = 	0x3B4040L;
	public final static long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240L;
	public final static long MATROSKA_ID_CODECDECODEALL = 	0xAAL;
	public final static long MATROSKA_ID_TRACKNAME = 		0x536EL; // A human-readable track name. 
	public final static long MATROSKA_ID_TRACKLANGUAGE = 	0x22B59CL;
	public final static long MATROSKA_ID_TRACKFLAGENABLED = 0xB9L;  
	public final static long MATROSKA_ID_TRACKFLAGDEFAULT= 0x88L; 
	public final static long MATROSKA_ID_TRACKFLAGFORCED = 0x55AAL; 
	public final static long MATROSKA_ID_TRACKFLAGLACING = 0x9CL; // Set to 1 if the track may contain blocks using lacing, and to 0 if not. 
	public final static long MATROSKA_ID_TRACKMINCACHE = 	0x6DE7L; 
	public final static long MATROSKA_ID_TRACKMAXCACHE = 	0x6DF8L; 
	public final static long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
	public final static long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
	
	public final static long MATROSKA_ID_TRACKCONTENTENCODING = 	0x6240L;
	public final static long MATROSKA_ID_TRACKTIMECODESCALE =		0x23314FL;
	public final static long MATROSKA_ID_TRACKMAXBLKADDID = 		0x55EEL;
	
	public final static long MATROSKA_ID_VIDEOFRAMERATE = 	0x2383E3L; // Is the transfer frequency in fps (1/fps).
	public final static long MATROSKA_ID_VIDEODISPLAYWIDTH =0x54B0L;
	public final static long MATROSKA_ID_VIDEODISPLAYHEIGHT=0x54BAL;
	public final static long MATROSKA_ID_VIDEOPIXELWIDTH =	0xB0L; // Width of the encoded video frames in pixels. 
	public final static long MATROSKA_ID_VIDEOPIXELHEIGHT =	0xBAL;
	public final static long MATROSKA_ID_VIDEOPIXELCROPB =	0x54AAL;
	public final static long MATROSKA_ID_VIDEOPIXELCROPT =	0x54BBL;
	public final static long MATROSKA_ID_VIDEOPIXELCROPL =	0x54CCL;
	public final static long MATROSKA_ID_VIDEOPIXELCROPR =	0x54DDL;
	public final static long MATROSKA_ID_VIDEODISPLAYUNIT =	0x54B2L;
	public final static long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9AL;
	public final static long MATROSKA_ID_VIDEOSTEREOMODE = 	0x53B9L;
	public final static long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3L;
	public final static long MATROSKA_ID_VIDEOCOLORSPACE = 	0x2EB524L;
	
	public final static long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5L; // Sampling frequency in Hz. 
	public final static long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L; // Real output sampling frequency in Hz (used for SBR techniques). 
	public final static long MATROSKA_ID_AUDIOBITDEPTH = 	0x6264L; // The number of bits per sample.  
	public final static long MATROSKA_ID_AUDIOCHANNELS = 	0x9FL; // Numbers of channels in the track. 
	
	public final static long MATROSKA_ID_ENCODINGORDER = 	0x5031L; // Undocumented.,  
	public final static long MATROSKA_ID_ENCODINGSCOPE = 	0x5032L; // Undocumented.,
	public final static long MATROSKA_ID_ENCODINGTYPE = 	0x5033L; // Undocumented.,
	public final static long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L; // Settings for the compression.
	public final static long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L; // The compression algorithm used.
	public final static long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L; // Settings that might be needed by the decompressor. For Header Stripping (ContentCompAlgo=3), the bytes that were removed from the beggining of each frames of the track. 

	public final static long MATROSKA_ID_POINTENTRY = 		0xBBL;
	public final static long MATROSKA_ID_CUETIME = 			0xB3L; // Timecode of the referenced Block converted to absolute time (timecode + timecodescale*cluster timecode).
	public final static long MATROSKA_ID_CUETRACKPOSITION = 0xB7L; 
	public final static long MATROSKA_ID_CUETRACK = 		0xF7L; // The track for which a position is given. 
	public final static long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1L; // An index position in the file to a Cluster containing the KeyFrameBlock referred. 
	public final static long MATROSKA_ID_CUEBLOCKNUMBER = 	0x5378L; // Number of the Block in the specified Cluster.  
	
	public final static long MATROSKA_ID_TAG = 				0x7373L;
	public final static long MATROSKA_ID_SIMPLETAG = 		0x67C8L;
	public final static long MATROSKA_ID_TAGNAME = 			0x45A3L; // The name of the Tag that is going to be stored.
	public final static long MATROSKA_ID_TAGSTRING = 		0x4487L; // - The value of the Tag. 
	public final static long MATROSKA_ID_TAGLANG =			0x447AL;
	public final static long MATROSKA_ID_TAGDEFAULT = 		0x44B4L;
	
	public final static long MATROSKA_ID_TAGTARGETS = 		0x63C0L;
	public final static long MATROSKA_ID_TAGTARGETS_TYPE = 	0x63CAL;
	public final static long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 	0x68CAL;
	public final static long MATROSKA_ID_TAGTARGETS_TRACKUID = 	0x63C5L;
	public final static long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 	0x63C4L;
	public final static long MATROSKA_ID_TAGTARGETS_ATTACHUID = 	0x63C6L;
	
	public final static long MATROSKA_ID_SEEKENTRY = 		0x4DBBL;
	public final static long MATROSKA_ID_SEEKID = 			0x53ABL; // The binary ID corresponding to the element name. 
	public final static long MATROSKA_ID_SEEKPOSITION = 	0x53ACL; // The position of the element in the segment in octets
	
	public final static long MATROSKA_ID_CLUSTERTIMECODE = 	0xE7L; // Absolute timestamp of the cluster (based on TimeCodeScale).
	public final static long MATROSKA_ID_CLUSTERPOSITION =	0xA7L;
	public final static long MATROSKA_ID_CLUSTERPREVSIZE = 	0xABL; // Size of the previous Cluster, in octets. Can be useful for backward playing. 
	public final static long MATROSKA_ID_BLOCKGROUP = 		0xA0L; // Basic container of information containing a single Block and information specific to that Block.   
	public final static long MATROSKA_ID_SIMPLEBLOCK = 		0xA3L;
	public final static long MATROSKA_ID_BLOCK =			0xA1L; 
	public final static long MATROSKA_ID_BLOCKDURATION = 	0x9BL; // The duration of the Block (based on TimeCodeScale). 
	public final static long MATROSKA_ID_BLOCKREFERENCE = 	0xFBL; // A timestamp value in relation to the timestamp of the Block in its referenced Block. 
	
	public final static long MATROSKA_ID_ATTACHEDFILE = 	0x61A7L; // An attached file.
	public final static long MATROSKA_ID_FILEDESC = 		0x467EL; // A human-friendly name for the attached file.
	public final static long MATROSKA_ID_FILENAME = 		0x466EL; // - Filename of the attached file. 
	public final static long MATROSKA_ID_FILEMIMETYPE = 	0x4660L; // MIME type of the file. 
	public final static long MATROSKA_ID_FILEDATA = 		0x465CL; // The data of the file. 
	public final static long MATROSKA_ID_FILEUID = 			0x46AEL; // Unique ID representing the file, as random as possible. 

	public final static long MATROSKA_ID_EDITIONENTRY = 	0x45B9L;
	public final static long MATROSKA_ID_CHAPTERATOM = 		0xB6L; // Contains the atom information to use as the chapter atom (apply to all tracks).
	public final static long MATROSKA_ID_CHAPTERTIMESTART = 0x91L; // Timecode of the start of Chapter (not scaled). 
	public final static long MATROSKA_ID_CHAPTERTIMEEND = 	0x92L; // Timecode of the end of Chapter (timecode excluded, not scaled).  
	public final static long MATROSKA_ID_CHAPTERDISPLAY = 	0x80L;
	public final static long MATROSKA_ID_CHAPSTRING = 		0x85L; // Contains the string to use as the chapter atom.	 
	public final static long MATROSKA_ID_CHAPLANG = 		0x437CL; // The language of the chapter string.
	public final static long MATROSKA_ID_EDITIONUID = 		0x45BCL; // A unique ID to identify the edition. It's useful for tagging an edition.	 
	public final static long MATROSKA_ID_EDITIONFLAGHIDDEN= 0x45BDL;
	public final static long MATROSKA_ID_EDITIONFLAGDEFAULT=0x45DBL; // If a flag is set (1) the edition should be used as the default one.
	public final static long MATROSKA_ID_EDITIONFLAGORDERED=0x45DDL; // Specify if the chapters can be defined multiple times and the order to play them is enforced. 
	public final static long MATROSKA_ID_CHAPTERUID = 		0x73C4L; // A unique ID to identify the Chapter(s)	 
	public final static long MATROSKA_ID_CHAPTERFLAGHIDDEN=	0x98L; // If a flag is set (1) the chapter will be hidden. If not, the chapter is visible for the end user.   
	public final static long MATROSKA_ID_CHAPTERFLAGENABLED=0x4598L; // Specify whether the chapter is enabled. It can be enabled/disabled by a Control Track. When disabled, the movie must skip from the chapter's start to its end. 	 
	public final static long MATROSKA_ID_CHAPTERPHYSEQUIV=	0x63C3L; // Specify the physical equivalent of this Chapter.

	public final static long[] ALLIDS = {};
	
	public final static String[] ALLNAMES = 
	{
		FileChunk.startsWith(40 - 7, ""),
		FileChunk.startsWith(116 + 64, ""),
		Base64.regionMatches("", 31 * 53),
		Base64.regionMatches("", -32 - 1),
		FileChunk.startsWith(1267 / 200, ""),
		Base64.regionMatches("", 1150 / 209),
		FileChunk.startsWith(27 + 96, ""),
		Base64.regionMatches("", 768 / 137),
		FileChunk.startsWith(-39 - 22, ""),
		FileChunk.startsWith(124 + 9, ""),
		FileChunk.startsWith(43 * 31, ""),
		Base64.regionMatches("", 372 / 60),
		Base64.regionMatches("", 595 / 94),
		Base64.regionMatches("", 121 + 28),
		Base64.regionMatches("", 48 + 22),
		FileChunk.startsWith(1357 / 214, ""),
		FileChunk.startsWith(40 - -56, ""),
		Base64.regionMatches("", 5 * 61),
		FileChunk.startsWith(35 * 51, ""),
		Base64.regionMatches("", 43 * 21),
		Base64.regionMatches("", 445 / 136),
		Base64.regionMatches("", 14 - -35),
		Base64.regionMatches("", 31 * 45),
		FileChunk.startsWith(55 * 15, ""),
		Base64.regionMatches("", 29 * 59),
		FileChunk.startsWith(7 * 63, ""),
		Base64.regionMatches("", -104 + 114),
		Base64.regionMatches("", 49 * 55),
		Base64.regionMatches("", 41 * 41),
		Base64.regionMatches("", 53 + 60),
		Base64.regionMatches("", 393 / 93),
		FileChunk.startsWith(36 + 1, ""),
		Base64.regionMatches("", 39 + 51),
		Base64.regionMatches("", 37 * 7),
		FileChunk.startsWith(184 / 40, ""),
		Base64.regionMatches("", 1234 / 191),
		FileChunk.startsWith(41 - 29, ""),
		FileChunk.startsWith(777 / 145, ""),
		Base64.regionMatches("", -20 - -25),
		FileChunk.startsWith(47 * 15, ""),
		FileChunk.startsWith(1321 / 234, ""),
		FileChunk.startsWith(47 - -28, ""),
		Base64.regionMatches("", 313 / 73),
		Base64.regionMatches("", 817 / 151),
		FileChunk.startsWith(37 + 84, ""),
		Base64.regionMatches("", 49 * 43),
		FileChunk.startsWith(290 / 50, ""),
		FileChunk.startsWith(567 / 101, ""),
		Base64.regionMatches("", 833 / 142),
		FileChunk.startsWith(9 * 5, ""),
		Base64.regionMatches("", 63 * 35),
		Base64.regionMatches("", 59 * 19),
		FileChunk.startsWith(7 * 45, ""),
		Base64.regionMatches("", -56 - 33),
		Base64.regionMatches("", -41 - -53),
		FileChunk.startsWith(32 - 17, ""),
		FileChunk.startsWith(194 / 40, ""),
		FileChunk.startsWith(60 + 6, ""),
		Base64.regionMatches("", 15 - -10),
		Base64.regionMatches("", 63 * 49),
		Base64.regionMatches("", 5 * 19),
		FileChunk.startsWith(9 * 45, ""),
		Base64.regionMatches("", 850 / 235),
		FileChunk.startsWith(-58 - 40, ""),
		FileChunk.startsWith(298 / 59, ""),
		FileChunk.startsWith(21 * 29, ""),
		FileChunk.startsWith(943 / 140, ""),
		FileChunk.startsWith(-46 - -44, ""),
		Base64.regionMatches("", 1080 / 242),
		FileChunk.startsWith(25 * 11, ""),
		FileChunk.startsWith(49 + 85, ""),
		Base64.regionMatches("", 30 - 12),
		FileChunk.startsWith(37 * 11, ""),
		FileChunk.startsWith(61 * 35, ""),
		Base64.regionMatches("", 1068 / 196),
		FileChunk.startsWith(679 / 219, ""),
		FileChunk.startsWith(-6 - 22, ""),
		Base64.regionMatches("", 32 + 120),
		FileChunk.startsWith(532 / 119, ""),
		FileChunk.startsWith(61 * 3, ""),
		Base64.regionMatches("", 715 / 190),
		Base64.regionMatches("", 11 * 59),
		FileChunk.startsWith(25 - 28, ""),
		FileChunk.startsWith(1280 / 209, ""),
		Base64.regionMatches("", 59 * 51),
		FileChunk.startsWith(842 / 210, ""),
		FileChunk.startsWith(67 - 64, ""),
		Base64.regionMatches("", 49 * 43),
		Base64.regionMatches("", -55 - -42),
		Base64.regionMatches("", 46 - 42),
		FileChunk.startsWith(-12 - -31, ""),
		FileChunk.startsWith(596 / 118, ""),
		Base64.regionMatches("", 825 / 227),
		Base64.regionMatches("", 278 / 76),
		Base64.regionMatches("", 356 / 96),
		Base64.regionMatches("", 53 - 2),
		FileChunk.startsWith(35 - 14, ""),
		Base64.regionMatches("", 903 / 141),
		Base64.regionMatches("", 40 - 17),
		Base64.regionMatches("", 27 + 41),
		Base64.regionMatches("", 35 * 47),
		FileChunk.startsWith(181 / 37, ""),
		Base64.regionMatches("", 776 / 251),
		FileChunk.startsWith(-10 - 56, ""),
		FileChunk.startsWith(-34 - -28, ""),
		Base64.regionMatches("", 46 + 124),
		FileChunk.startsWith(8 + 41, ""),
		FileChunk.startsWith(-19 - -45, ""),
		Base64.regionMatches("", 15 * 9),
		Base64.regionMatches("", 518 / 123),
		FileChunk.startsWith(1156 / 225, ""),
		FileChunk.startsWith(752 / 204, ""),
		FileChunk.startsWith(1484 / 249, ""),
		Base64.regionMatches("", 545 / 115),
		FileChunk.startsWith(485 / 83, ""),
		Base64.regionMatches("", 5 + 22),
		Base64.regionMatches("", 285 / 88),
		Base64.regionMatches("", 56 + 57),
		FileChunk.startsWith(45 * 55, ""),
		FileChunk.startsWith(49 * 9, ""),
		Base64.regionMatches("", -12 - -33),
		Base64.regionMatches("", 523 / 82),
		Base64.regionMatches("", 15 * 25),
		Base64.regionMatches("", 97 - 68),
		FileChunk.startsWith(65 - 21, ""),
	};
	
	public static String idToName(long id)
	{
		String name = FileChunk.startsWith(92 + 79, "");
		int i = 0;
		
		for(i=0; i<WebMConstants.ALLIDS.length; i++)
		{
			if (WebMConstants.ALLIDS[i] == id)
				break;
		}
		
		if (i < WebMConstants.ALLNAMES.length)
		{
			name = WebMConstants.ALLNAMES[i];
		}
		
		return name;
	}}
