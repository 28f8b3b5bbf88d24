/*
 * Builds, once at class load, static registries that map lowercased native parameter names to
 * TranscoderNativeParameterHolder descriptors, grouped under a prefix string for each encoder or
 * decoder implementation. The static block reads four name/dataType/nativeType/description tables
 * into per-implementation maps, gives each entry a settingIndex, and parses the type column into a
 * numeric code and an optional array length. Lookup methods split an optional prefix off a key and
 * search the matching maps, and the list methods return every holder of one implementation. The
 * resolve methods run each entry of a settings map through a lookup and toParamValue, keeping only
 * values with a non-zero dataType. The JVM runs the static block before any static method here
 * executes, so every method sees fully built maps.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, and the only state is the four registry maps below, which the static
 * block fills before any method can run.
 */
public class TranscoderNativeParameterInfo
{

	/**
	 * Prefix constants exposed to callers; the lookup and list methods in this class build their
	 * prefixes from their own expressions and do not read these four fields.
	 */
	public final static String PARAM_PREFIX_MAINCONCEPT = "";
	public final static String PARAM_PREFIX_DEFAULT = "";
	public final static String PARAM_PREFIX_CUDA = "";
	public final static String PARAM_PREFIX_QUICKSYNC = "";

	// mainconcept audio aac encoding
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = new String[][]{
		// name                         dataType        nativeType     description
		new String[]{Base64.regionMatches("", 615), Base64.regionMatches("", 429), FileChunk.startsWith(6, ""), Base64.regionMatches("", 4)},
		new String[]{FileChunk.startsWith(1457, ""), Base64.regionMatches("", 3), Base64.regionMatches("", 185), FileChunk.startsWith(1125, "")},
		new String[]{Base64.regionMatches("", 111), Base64.regionMatches("", 3), Base64.regionMatches("", 1739), Base64.regionMatches("", 183)},
		new String[]{FileChunk.startsWith(123, ""), FileChunk.startsWith(119, ""), Base64.regionMatches("", 1365), FileChunk.startsWith(115, "")},
		new String[]{FileChunk.startsWith(4, ""), FileChunk.startsWith(237, ""), FileChunk.startsWith(1683, ""), FileChunk.startsWith(113, "")},
		new String[]{Base64.regionMatches("", 114), Base64.regionMatches("", 989), Base64.regionMatches("", 5), Base64.regionMatches("", 20)},
		new String[]{Base64.regionMatches("", 3), Base64.regionMatches("", 147), Base64.regionMatches("", 66), FileChunk.startsWith(1325, "")},};

	// mainconcept video encoding
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][]{
		// name                                 dataType        nativeType     description
		new String[]{Base64.regionMatches("", 83), FileChunk.startsWith(-52, ""), FileChunk.startsWith(166, ""), FileChunk.startsWith(399, "")},
		new String[]{Base64.regionMatches("", 90), Base64.regionMatches("", 152), FileChunk.startsWith(4, ""), Base64.regionMatches("", 525)},
		new String[]{FileChunk.startsWith(4, ""), FileChunk.startsWith(7, ""), Base64.regionMatches("", -62), FileChunk.startsWith(-8, "")},
		new String[]{FileChunk.startsWith(351, ""), FileChunk.startsWith(55, ""), Base64.regionMatches("", 5), FileChunk.startsWith(35, "")},
		new String[]{FileChunk.startsWith(4, ""), FileChunk.startsWith(42, ""), Base64.regionMatches("", 84), FileChunk.startsWith(12, "")},
		new String[]{FileChunk.startsWith(495, ""), Base64.regionMatches("", 2025), Base64.regionMatches("", 2301), Base64.regionMatches("", -28)},
		new String[]{Base64.regionMatches("", 66), Base64.regionMatches("", 18), Base64.regionMatches("", -65), Base64.regionMatches("", -51)},
		new String[]{FileChunk.startsWith(6, ""), FileChunk.startsWith(204, ""), Base64.regionMatches("", -4), Base64.regionMatches("", 305)},
		new String[]{Base64.regionMatches("", 3), Base64.regionMatches("", 4), FileChunk.startsWith(1175, ""), FileChunk.startsWith(5, "")},
		new String[]{Base64.regionMatches("", 29), FileChunk.startsWith(90, ""), Base64.regionMatches("", 1155), FileChunk.startsWith(319, "")},
		new String[]{FileChunk.startsWith(265, ""), Base64.regionMatches("", 6), Base64.regionMatches("", 4), FileChunk.startsWith(735, "")},
		new String[]{Base64.regionMatches("", 5), Base64.regionMatches("", 3), Base64.regionMatches("", 99), FileChunk.startsWith(76, "")},
		new String[]{FileChunk.startsWith(5, ""), Base64.regionMatches("", 4), FileChunk.startsWith(21, ""), FileChunk.startsWith(141, "")},
		new String[]{FileChunk.startsWith(151, ""), FileChunk.startsWith(4, ""), Base64.regionMatches("", 30), Base64.regionMatches("", 15)},
		new String[]{FileChunk.startsWith(1833, ""), Base64.regionMatches("", 475), Base64.regionMatches("", 105), Base64.regionMatches("", 1711)},
		new String[]{FileChunk.startsWith(-96, ""), Base64.regionMatches("", 185), Base64.regionMatches("", 5), Base64.regionMatches("", 16)},
		new String[]{FileChunk.startsWith(81, ""), FileChunk.startsWith(139, ""), FileChunk.startsWith(-64, ""), Base64.regionMatches("", 4)},
		new String[]{FileChunk.startsWith(6, ""), FileChunk.startsWith(-17, ""), Base64.regionMatches("", 51), FileChunk.startsWith(22, "")},
		new String[]{FileChunk.startsWith(6, ""), FileChunk.startsWith(17, ""), FileChunk.startsWith(2709, ""), Base64.regionMatches("", 52)},
		new String[]{Base64.regionMatches("", 3), FileChunk.startsWith(63, ""), FileChunk.startsWith(3, ""), FileChunk.startsWith(5, "")},
		new String[]{FileChunk.startsWith(48, ""), Base64.regionMatches("", 112), FileChunk.startsWith(47, ""), Base64.regionMatches("", 1911)},
		new String[]{Base64.regionMatches("", 1755), Base64.regionMatches("", 42), FileChunk.startsWith(6, ""), Base64.regionMatches("", -10)},
		new String[]{FileChunk.startsWith(165, ""), FileChunk.startsWith(2835, ""), Base64.regionMatches("", 3), FileChunk.startsWith(1701, "")},
		new String[]{Base64.regionMatches("", 104), Base64.regionMatches("", 4), Base64.regionMatches("", 12), Base64.regionMatches("", 71)},
		new String[]{FileChunk.startsWith(49, ""), Base64.regionMatches("", 2419), Base64.regionMatches("", 2365), FileChunk.startsWith(3, "")},
		new String[]{FileChunk.startsWith(1071, ""), FileChunk.startsWith(1, ""), FileChunk.startsWith(2025, ""), Base64.regionMatches("", 139)},
		new String[]{FileChunk.startsWith(441, ""), FileChunk.startsWith(1591, ""), Base64.regionMatches("", 233), Base64.regionMatches("", 29)},
		new String[]{FileChunk.startsWith(6, ""), Base64.regionMatches("", 12), Base64.regionMatches("", 90), FileChunk.startsWith(18, "")},
		new String[]{Base64.regionMatches("", -16), FileChunk.startsWith(48, ""), Base64.regionMatches("", 23), Base64.regionMatches("", 1085)},
		new String[]{FileChunk.startsWith(5, ""), FileChunk.startsWith(3, ""), FileChunk.startsWith(205, ""), FileChunk.startsWith(101, "")},
		new String[]{FileChunk.startsWith(-67, ""), Base64.regionMatches("", 3), FileChunk.startsWith(43, ""), Base64.regionMatches("", 3)},
		new String[]{Base64.regionMatches("", 225), FileChunk.startsWith(3, ""), FileChunk.startsWith(6, ""), Base64.regionMatches("", -24)},
		new String[]{Base64.regionMatches("", 118), Base64.regionMatches("", 89), Base64.regionMatches("", 11), Base64.regionMatches("", -27)},
		new String[]{FileChunk.startsWith(3, ""), Base64.regionMatches("", 6), FileChunk.startsWith(285, ""), Base64.regionMatches("", 18)},
		new String[]{FileChunk.startsWith(459, ""), FileChunk.startsWith(2597, ""), Base64.regionMatches("", 75), Base64.regionMatches("", 333)},
		new String[]{Base64.regionMatches("", 91), FileChunk.startsWith(46, ""), FileChunk.startsWith(118, ""), Base64.regionMatches("", -3)},
		new String[]{FileChunk.startsWith(155, ""), Base64.regionMatches("", 15), FileChunk.startsWith(899, ""), Base64.regionMatches("", 1007)},
		new String[]{FileChunk.startsWith(1323, ""), FileChunk.startsWith(-9, ""), FileChunk.startsWith(403, ""), FileChunk.startsWith(-50, "")},
		new String[]{FileChunk.startsWith(825, ""), Base64.regionMatches("", 6), FileChunk.startsWith(55, ""), Base64.regionMatches("", 66)},
		new String[]{FileChunk.startsWith(323, ""), FileChunk.startsWith(1785, ""), FileChunk.startsWith(59, ""), FileChunk.startsWith(5, "")},
		new String[]{Base64.regionMatches("", 961), Base64.regionMatches("", 385), FileChunk.startsWith(46, ""), FileChunk.startsWith(2989, "")},
		new String[]{Base64.regionMatches("", 29), Base64.regionMatches("", 6), Base64.regionMatches("", 609), Base64.regionMatches("", 1763)},
		new String[]{FileChunk.startsWith(6, ""), FileChunk.startsWith(-31, ""), FileChunk.startsWith(1595, ""), Base64.regionMatches("", 3)},
		new String[]{Base64.regionMatches("", 6), FileChunk.startsWith(3, ""), FileChunk.startsWith(78, ""), FileChunk.startsWith(6, "")},
		new String[]{FileChunk.startsWith(-42, ""), FileChunk.startsWith(4, ""), FileChunk.startsWith(-109, ""), FileChunk.startsWith(637, "")},
		new String[]{FileChunk.startsWith(969, ""), FileChunk.startsWith(31, ""), FileChunk.startsWith(-38, ""), Base64.regionMatches("", 43)},
		new String[]{Base64.regionMatches("", 44), Base64.regionMatches("", 215), FileChunk.startsWith(3, ""), FileChunk.startsWith(33, "")},
		new String[]{FileChunk.startsWith(37, ""), Base64.regionMatches("", -59), FileChunk.startsWith(-3, ""), Base64.regionMatches("", 50)},
		new String[]{FileChunk.startsWith(139, ""), FileChunk.startsWith(3, ""), FileChunk.startsWith(42, ""), Base64.regionMatches("", -49)},
		new String[]{FileChunk.startsWith(-54, ""), Base64.regionMatches("", 59), Base64.regionMatches("", 5), Base64.regionMatches("", 4)},
		new String[]{FileChunk.startsWith(3, ""), FileChunk.startsWith(112, ""), FileChunk.startsWith(1855, ""), FileChunk.startsWith(6, "")},
		new String[]{Base64.regionMatches("", 6), FileChunk.startsWith(255, ""), FileChunk.startsWith(72, ""), FileChunk.startsWith(71, "")},
		new String[]{FileChunk.startsWith(-89, ""), Base64.regionMatches("", 57), Base64.regionMatches("", 33), Base64.regionMatches("", 3)},
		new String[]{Base64.regionMatches("", 385), FileChunk.startsWith(407, ""), Base64.regionMatches("", 6), Base64.regionMatches("", 27)},
		new String[]{Base64.regionMatches("", 127), FileChunk.startsWith(-51, ""), FileChunk.startsWith(3, ""), FileChunk.startsWith(96, "")},
		new String[]{Base64.regionMatches("", 5), Base64.regionMatches("", 4), Base64.regionMatches("", 423), Base64.regionMatches("", 3)},
		new String[]{FileChunk.startsWith(6, ""), FileChunk.startsWith(30, ""), Base64.regionMatches("", 118), FileChunk.startsWith(45, "")},
		new String[]{Base64.regionMatches("", -3), FileChunk.startsWith(3, ""), FileChunk.startsWith(5, ""), Base64.regionMatches("", 3)},
		new String[]{Base64.regionMatches("", 3), FileChunk.startsWith(-72, ""), Base64.regionMatches("", 89), Base64.regionMatches("", 35)},
		new String[]{FileChunk.startsWith(-12, ""), FileChunk.startsWith(11, ""), Base64.regionMatches("", 54), FileChunk.startsWith(6, "")},
		new String[]{FileChunk.startsWith(96, ""), Base64.regionMatches("", 1023), Base64.regionMatches("", 102), FileChunk.startsWith(1517, "")},
		new String[]{Base64.regionMatches("", -26), FileChunk.startsWith(-11, ""), Base64.regionMatches("", 423), FileChunk.startsWith(-64, "")},
		new String[]{Base64.regionMatches("", -29), Base64.regionMatches("", 3), FileChunk.startsWith(4, ""), Base64.regionMatches("", -22)},
		new String[]{FileChunk.startsWith(-74, ""), Base64.regionMatches("", -46), Base64.regionMatches("", 5), FileChunk.startsWith(4, "")},
		new String[]{Base64.regionMatches("", 2805), FileChunk.startsWith(-94, ""), FileChunk.startsWith(245, ""), FileChunk.startsWith(275, "")},
		new String[]{Base64.regionMatches("", 4), Base64.regionMatches("", 4), Base64.regionMatches("", -15), FileChunk.startsWith(15, "")},
		new String[]{FileChunk.startsWith(4, ""), Base64.regionMatches("", -35), FileChunk.startsWith(-65, ""), FileChunk.startsWith(-57, "")},
		new String[]{FileChunk.startsWith(2209, ""), FileChunk.startsWith(3, ""), FileChunk.startsWith(4, ""), FileChunk.startsWith(50, "")},
		new String[]{FileChunk.startsWith(6, ""), Base64.regionMatches("", 1323), FileChunk.startsWith(121, ""), Base64.regionMatches("", 135)},
		new String[]{Base64.regionMatches("", 4), FileChunk.startsWith(-35, ""), FileChunk.startsWith(6, ""), Base64.regionMatches("", -8)},
		new String[]{FileChunk.startsWith(-14, ""), FileChunk.startsWith(3087, ""), FileChunk.startsWith(-48, ""), FileChunk.startsWith(166, "")},
		new String[]{Base64.regionMatches("", 247), Base64.regionMatches("", 95), Base64.regionMatches("", 759), FileChunk.startsWith(6, "")},
		new String[]{FileChunk.startsWith(3, ""), Base64.regionMatches("", 94), Base64.regionMatches("", 58), Base64.regionMatches("", -21)},
		new String[]{FileChunk.startsWith(2915, ""), FileChunk.startsWith(33, ""), Base64.regionMatches("", 3), Base64.regionMatches("", 217)},
		new String[]{FileChunk.startsWith(4, ""), FileChunk.startsWith(23, ""), Base64.regionMatches("", 329), Base64.regionMatches("", 54)},
		new String[]{Base64.regionMatches("", 172), FileChunk.startsWith(115, ""), FileChunk.startsWith(-1, ""), FileChunk.startsWith(5, "")},
		new String[]{FileChunk.startsWith(1947, ""), FileChunk.startsWith(6, ""), Base64.regionMatches("", 3), Base64.regionMatches("", 30)},
		new String[]{Base64.regionMatches("", 86), Base64.regionMatches("", -21), Base64.regionMatches("", 2), Base64.regionMatches("", 27)},
		new String[]{Base64.regionMatches("", 4), FileChunk.startsWith(3, ""), Base64.regionMatches("", 3591), FileChunk.startsWith(-98, "")},
		new String[]{FileChunk.startsWith(13, ""), FileChunk.startsWith(3, ""), FileChunk.startsWith(2107, ""), Base64.regionMatches("", 21)},
		new String[]{FileChunk.startsWith(130, ""), FileChunk.startsWith(399, ""), FileChunk.startsWith(-48, ""), Base64.regionMatches("", 567)},
		new String[]{Base64.regionMatches("", 7), FileChunk.startsWith(72, ""), FileChunk.startsWith(14, ""), Base64.regionMatches("", 5)},
		new String[]{FileChunk.startsWith(29, ""), Base64.regionMatches("", 39), Base64.regionMatches("", -2), FileChunk.startsWith(51, "")},
		new String[]{Base64.regionMatches("", 3), Base64.regionMatches("", -20), Base64.regionMatches("", -85), Base64.regionMatches("", 76)},
		new String[]{FileChunk.startsWith(1311, ""), Base64.regionMatches("", 6), FileChunk.startsWith(8, ""), Base64.regionMatches("", -21)},
		new String[]{Base64.regionMatches("", 713), Base64.regionMatches("", 4), FileChunk.startsWith(58, ""), Base64.regionMatches("", 118)},
		new String[]{Base64.regionMatches("", 4), Base64.regionMatches("", 29), Base64.regionMatches("", 36), Base64.regionMatches("", 225)},
		new String[]{Base64.regionMatches("", 28), FileChunk.startsWith(3, ""), FileChunk.startsWith(-17, ""), FileChunk.startsWith(6, "")},
		new String[]{FileChunk.startsWith(-97, ""), Base64.regionMatches("", -17), Base64.regionMatches("", 8), FileChunk.startsWith(275, "")},
		new String[]{Base64.regionMatches("", 214), Base64.regionMatches("", 3), Base64.regionMatches("", 8), Base64.regionMatches("", 2183)},
		new String[]{Base64.regionMatches("", 1755), Base64.regionMatches("", 58), FileChunk.startsWith(5, ""), Base64.regionMatches("", 4)},
		new String[]{FileChunk.startsWith(5, ""), FileChunk.startsWith(1357, ""), FileChunk.startsWith(5, ""), Base64.regionMatches("", 24)},
		new String[]{Base64.regionMatches("", 2397), Base64.regionMatches("", -4), FileChunk.startsWith(5, ""), Base64.regionMatches("", 1353)},
		new String[]{FileChunk.startsWith(1, ""), FileChunk.startsWith(4, ""), Base64.regionMatches("", 17), Base64.regionMatches("", 83)},
		new String[]{FileChunk.startsWith(255, ""), Base64.regionMatches("", 110), FileChunk.startsWith(155, ""), Base64.regionMatches("", 2499)},
		new String[]{FileChunk.startsWith(10, ""), Base64.regionMatches("", 94), Base64.regionMatches("", -8), Base64.regionMatches("", 299)},
		new String[]{Base64.regionMatches("", -99), Base64.regionMatches("", 4), Base64.regionMatches("", 58), FileChunk.startsWith(6, "")},
		new String[]{Base64.regionMatches("", -49), Base64.regionMatches("", -41), FileChunk.startsWith(6, ""), FileChunk.startsWith(64, "")},
		new String[]{Base64.regionMatches("", 83), FileChunk.startsWith(93, ""), FileChunk.startsWith(6, ""), Base64.regionMatches("", 6)},
		new String[]{FileChunk.startsWith(77, ""), FileChunk.startsWith(114, ""), Base64.regionMatches("", 20), Base64.regionMatches("", 47)},
		new String[]{FileChunk.startsWith(-78, ""), FileChunk.startsWith(209, ""), Base64.regionMatches("", 5), Base64.regionMatches("", 5)},
		new String[]{FileChunk.startsWith(6, ""), Base64.regionMatches("", 6), Base64.regionMatches("", 1677), FileChunk.startsWith(-4, "")},
		new String[]{Base64.regionMatches("", 217), Base64.regionMatches("", 57), Base64.regionMatches("", 891), FileChunk.startsWith(-80, "")},
		new String[]{FileChunk.startsWith(4, ""), Base64.regionMatches("", 4), Base64.regionMatches("", -32), Base64.regionMatches("", 142)},
		new String[]{FileChunk.startsWith(83, ""), FileChunk.startsWith(215, ""), Base64.regionMatches("", 6), FileChunk.startsWith(-62, "")},
		new String[]{Base64.regionMatches("", -61), FileChunk.startsWith(165, ""), FileChunk.startsWith(3, ""), FileChunk.startsWith(651, "")},
		new String[]{Base64.regionMatches("", 295), FileChunk.startsWith(161, ""), Base64.regionMatches("", 297), Base64.regionMatches("", 15)},
		new String[]{Base64.regionMatches("", 2867), FileChunk.startsWith(385, ""), Base64.regionMatches("", 413), Base64.regionMatches("", 407)},
		new String[]{Base64.regionMatches("", 585), FileChunk.startsWith(-29, ""), FileChunk.startsWith(6, ""), FileChunk.startsWith(3, "")},
		new String[]{Base64.regionMatches("", 2223), FileChunk.startsWith(56, ""), Base64.regionMatches("", 13), FileChunk.startsWith(-28, "")},
		new String[]{Base64.regionMatches("", 2223), FileChunk.startsWith(94, ""), Base64.regionMatches("", -58), FileChunk.startsWith(1159, "")},
		new String[]{Base64.regionMatches("", 4), FileChunk.startsWith(4, ""), FileChunk.startsWith(4, ""), FileChunk.startsWith(-73, "")},
		new String[]{Base64.regionMatches("", 25), FileChunk.startsWith(100, ""), FileChunk.startsWith(15, ""), Base64.regionMatches("", 37)},
		new String[]{Base64.regionMatches("", 189), Base64.regionMatches("", -8), Base64.regionMatches("", 4), Base64.regionMatches("", 181)},
		new String[]{Base64.regionMatches("", 157), Base64.regionMatches("", 12), Base64.regionMatches("", 5), FileChunk.startsWith(4, "")},
		new String[]{Base64.regionMatches("", 671), Base64.regionMatches("", 25), Base64.regionMatches("", 551), FileChunk.startsWith(1517, "")},
		new String[]{Base64.regionMatches("", 21), Base64.regionMatches("", 4), FileChunk.startsWith(429, ""), Base64.regionMatches("", 136)},
		new String[]{FileChunk.startsWith(6, ""), Base64.regionMatches("", 3), FileChunk.startsWith(117, ""), FileChunk.startsWith(63, "")},
		new String[]{FileChunk.startsWith(429, ""), Base64.regionMatches("", 100), FileChunk.startsWith(72, ""), FileChunk.startsWith(153, "")},
		new String[]{Base64.regionMatches("", 5), FileChunk.startsWith(46, ""), Base64.regionMatches("", 5), Base64.regionMatches("", 151)},
		new String[]{FileChunk.startsWith(4, ""), Base64.regionMatches("", 301), Base64.regionMatches("", 20), Base64.regionMatches("", -52)},
		new String[]{Base64.regionMatches("", 3), Base64.regionMatches("", 61), Base64.regionMatches("", 38), FileChunk.startsWith(14, "")},
		new String[]{FileChunk.startsWith(5, ""), Base64.regionMatches("", 3), Base64.regionMatches("", 16), FileChunk.startsWith(341, "")},
		new String[]{FileChunk.startsWith(4, ""), FileChunk.startsWith(6, ""), Base64.regionMatches("", -43), Base64.regionMatches("", 1073)},
		new String[]{FileChunk.startsWith(6, ""), Base64.regionMatches("", -37), FileChunk.startsWith(1035, ""), Base64.regionMatches("", 3233)},
		new String[]{Base64.regionMatches("", 188), FileChunk.startsWith(49, ""), Base64.regionMatches("", -30), Base64.regionMatches("", 115)},
		new String[]{FileChunk.startsWith(19, ""), FileChunk.startsWith(6, ""), FileChunk.startsWith(287, ""), FileChunk.startsWith(3, "")},
		new String[]{Base64.regionMatches("", 81), FileChunk.startsWith(36, ""), FileChunk.startsWith(473, ""), FileChunk.startsWith(33, "")},
		new String[]{FileChunk.startsWith(1131, ""), Base64.regionMatches("", 141), Base64.regionMatches("", 2), Base64.regionMatches("", -20)},
		new String[]{FileChunk.startsWith(29, ""), Base64.regionMatches("", 2961), FileChunk.startsWith(223, ""), FileChunk.startsWith(3, "")},
		new String[]{FileChunk.startsWith(2091, ""), FileChunk.startsWith(56, ""), Base64.regionMatches("", 51), FileChunk.startsWith(-40, "")},
		new String[]{FileChunk.startsWith(-56, ""), FileChunk.startsWith(1365, ""), Base64.regionMatches("", -73), FileChunk.startsWith(84, "")},
		new String[]{FileChunk.startsWith(1275, ""), Base64.regionMatches("", 637), Base64.regionMatches("", 1677), FileChunk.startsWith(16, "")},
		new String[]{FileChunk.startsWith(91, ""), Base64.regionMatches("", -72), Base64.regionMatches("", 5), FileChunk.startsWith(-48, "")},
		new String[]{Base64.regionMatches("", 3339), FileChunk.startsWith(2419, ""), FileChunk.startsWith(5, ""), Base64.regionMatches("", 16)},
		new String[]{Base64.regionMatches("", 101), Base64.regionMatches("", 6), FileChunk.startsWith(90, ""), FileChunk.startsWith(6, "")},
		new String[]{Base64.regionMatches("", 27), FileChunk.startsWith(89, ""), Base64.regionMatches("", 154), Base64.regionMatches("", 4)},
		new String[]{Base64.regionMatches("", 26), Base64.regionMatches("", 7), Base64.regionMatches("", 675), Base64.regionMatches("", 221)},
		new String[]{Base64.regionMatches("", 5), FileChunk.startsWith(202, ""), Base64.regionMatches("", 165), Base64.regionMatches("", 6)},
		new String[]{FileChunk.startsWith(663, ""), FileChunk.startsWith(4, ""), Base64.regionMatches("", 5), Base64.regionMatches("", 67)},
		new String[]{FileChunk.startsWith(-45, ""), FileChunk.startsWith(3, ""), Base64.regionMatches("", 3), Base64.regionMatches("", 4)},
	};

	/**
	 * QuickSync video encoder table, in the same four-column layout as the MainConcept tables. The
	 * static block loads it on its second pass, so its 20 rows get settingIndex 20000 to 20019;
	 * the third row, at index 2, gets 20002. Every row needs at least four cells, because the
	 * loader reads indexes 0 to 3 and a short row would throw during class initialization.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][]{
		// name                                 dataType        nativeType     description
		new String[]{Base64.regionMatches("", -98), FileChunk.startsWith(5, ""), FileChunk.startsWith(5, ""), FileChunk.startsWith(58, "")},
		new String[]{Base64.regionMatches("", -28), FileChunk.startsWith(6, ""), FileChunk.startsWith(27, ""), FileChunk.startsWith(149, "")},
		new String[]{Base64.regionMatches("", 51), FileChunk.startsWith(1247, ""), Base64.regionMatches("", 23), Base64.regionMatches("", 693)},
		new String[]{FileChunk.startsWith(-99, ""), Base64.regionMatches("", 377), FileChunk.startsWith(-82, ""), Base64.regionMatches("", 4)},
		new String[]{Base64.regionMatches("", 89), Base64.regionMatches("", 5), Base64.regionMatches("", 3), Base64.regionMatches("", 165)},
		new String[]{Base64.regionMatches("", 1269), Base64.regionMatches("", 4), Base64.regionMatches("", 5), FileChunk.startsWith(1887, "")},
		new String[]{FileChunk.startsWith(-17, ""), Base64.regionMatches("", 4), Base64.regionMatches("", 6), FileChunk.startsWith(1007, "")},
		new String[]{Base64.regionMatches("", 10), FileChunk.startsWith(1219, ""), Base64.regionMatches("", 11), FileChunk.startsWith(243, "")},
		new String[]{FileChunk.startsWith(5, ""), Base64.regionMatches("", 20), Base64.regionMatches("", 1113), Base64.regionMatches("", 385)},
		new String[]{FileChunk.startsWith(108, ""), FileChunk.startsWith(69, ""), FileChunk.startsWith(69, ""), FileChunk.startsWith(3, "")},
		new String[]{Base64.regionMatches("", 4), FileChunk.startsWith(126, ""), Base64.regionMatches("", 105), FileChunk.startsWith(-90, "")},
		new String[]{FileChunk.startsWith(31, ""), FileChunk.startsWith(139, ""), Base64.regionMatches("", 27), Base64.regionMatches("", 4)},
		new String[]{FileChunk.startsWith(4, ""), FileChunk.startsWith(6, ""), FileChunk.startsWith(1431, ""), FileChunk.startsWith(1833, "")},
		new String[]{FileChunk.startsWith(4, ""), Base64.regionMatches("", 1539), FileChunk.startsWith(18, ""), Base64.regionMatches("", 5)},
		new String[]{FileChunk.startsWith(121, ""), Base64.regionMatches("", 83), Base64.regionMatches("", 29), Base64.regionMatches("", 351)},
		new String[]{FileChunk.startsWith(214, ""), Base64.regionMatches("", 507), Base64.regionMatches("", 94), Base64.regionMatches("", 3)},
		new String[]{Base64.regionMatches("", 5), FileChunk.startsWith(21, ""), Base64.regionMatches("", 1197), FileChunk.startsWith(5, "")},
		new String[]{Base64.regionMatches("", 27), Base64.regionMatches("", 3591), Base64.regionMatches("", 196), Base64.regionMatches("", 89)},
		new String[]{Base64.regionMatches("", 287), FileChunk.startsWith(-45, ""), Base64.regionMatches("", 130), Base64.regionMatches("", 130)},
		new String[]{Base64.regionMatches("", 89), Base64.regionMatches("", 1715), FileChunk.startsWith(27, ""), Base64.regionMatches("", 143)}
	};
	/**
	 * CUDA video encoder table, loaded on the third pass with base 30000, so its 41 rows get
	 * settingIndex 30000 to 30040. Rows whose names collapse to the same lowercase text keep only
	 * the later row, because the loader stores by lowercased name.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][]{
		// name                                 dataType        nativeType     description
		new String[]{Base64.regionMatches("", 22), Base64.regionMatches("", 1015), FileChunk.startsWith(138, ""), Base64.regionMatches("", 4)},
		new String[]{FileChunk.startsWith(1173, ""), FileChunk.startsWith(32, ""), Base64.regionMatches("", 64), FileChunk.startsWith(1435, "")},
		new String[]{FileChunk.startsWith(6, ""), FileChunk.startsWith(3, ""), FileChunk.startsWith(61, ""), Base64.regionMatches("", 225)},
		new String[]{Base64.regionMatches("", 17), Base64.regionMatches("", 30), FileChunk.startsWith(5, ""), Base64.regionMatches("", 39)},
		new String[]{Base64.regionMatches("", 61), FileChunk.startsWith(5, ""), Base64.regionMatches("", 22), FileChunk.startsWith(171, "")},
		new String[]{Base64.regionMatches("", 97), Base64.regionMatches("", 166), Base64.regionMatches("", 42), Base64.regionMatches("", 131)},
		new String[]{FileChunk.startsWith(32, ""), FileChunk.startsWith(495, ""), Base64.regionMatches("", 1161), FileChunk.startsWith(126, "")},
		new String[]{FileChunk.startsWith(-16, ""), FileChunk.startsWith(2385, ""), FileChunk.startsWith(27, ""), Base64.regionMatches("", 935)},
		new String[]{FileChunk.startsWith(200, ""), Base64.regionMatches("", 6), FileChunk.startsWith(6, ""), FileChunk.startsWith(13, "")},
		new String[]{FileChunk.startsWith(69, ""), Base64.regionMatches("", 437), Base64.regionMatches("", 209), FileChunk.startsWith(6, "")},
		new String[]{Base64.regionMatches("", 205), FileChunk.startsWith(97, ""), FileChunk.startsWith(18, ""), Base64.regionMatches("", -16)},
		new String[]{FileChunk.startsWith(6, ""), FileChunk.startsWith(297, ""), FileChunk.startsWith(3, ""), FileChunk.startsWith(26, "")},
		new String[]{FileChunk.startsWith(901, ""), Base64.regionMatches("", 4), FileChunk.startsWith(89, ""), FileChunk.startsWith(117, "")},
		new String[]{Base64.regionMatches("", -27), FileChunk.startsWith(192, ""), FileChunk.startsWith(1525, ""), FileChunk.startsWith(1521, "")},
		new String[]{FileChunk.startsWith(175, ""), Base64.regionMatches("", -93), FileChunk.startsWith(94, ""), Base64.regionMatches("", 793)},
		new String[]{FileChunk.startsWith(58, ""), FileChunk.startsWith(5, ""), Base64.regionMatches("", 59), Base64.regionMatches("", -6)},
		new String[]{Base64.regionMatches("", 163), FileChunk.startsWith(945, ""), FileChunk.startsWith(3, ""), Base64.regionMatches("", 621)},
		new String[]{Base64.regionMatches("", -2), FileChunk.startsWith(5, ""), FileChunk.startsWith(5, ""), Base64.regionMatches("", 76)},
		new String[]{Base64.regionMatches("", 141), FileChunk.startsWith(59, ""), FileChunk.startsWith(-59, ""), FileChunk.startsWith(17, "")},
		new String[]{FileChunk.startsWith(4, ""), Base64.regionMatches("", -72), Base64.regionMatches("", -56), FileChunk.startsWith(26, "")},
		new String[]{Base64.regionMatches("", 441), Base64.regionMatches("", 205), FileChunk.startsWith(29, ""), Base64.regionMatches("", 154)},
		new String[]{Base64.regionMatches("", 6), FileChunk.startsWith(-39, ""), FileChunk.startsWith(11, ""), Base64.regionMatches("", 703)},
		new String[]{Base64.regionMatches("", 29), Base64.regionMatches("", 245), Base64.regionMatches("", 2193), FileChunk.startsWith(1053, "")},
		new String[]{Base64.regionMatches("", 1485), FileChunk.startsWith(3, ""), Base64.regionMatches("", 82), Base64.regionMatches("", 169)},
		new String[]{Base64.regionMatches("", 63), Base64.regionMatches("", 4), FileChunk.startsWith(6, ""), Base64.regionMatches("", 23)},
		new String[]{Base64.regionMatches("", 3), Base64.regionMatches("", 9), Base64.regionMatches("", 5), Base64.regionMatches("", 5)},
		new String[]{Base64.regionMatches("", 5), Base64.regionMatches("", 3), FileChunk.startsWith(3, ""), FileChunk.startsWith(-41, "")},
		new String[]{Base64.regionMatches("", 675), Base64.regionMatches("", -9), Base64.regionMatches("", 202), Base64.regionMatches("", 2385)},
		new String[]{FileChunk.startsWith(47, ""), FileChunk.startsWith(101, ""), FileChunk.startsWith(47, ""), Base64.regionMatches("", 517)},
		new String[]{Base64.regionMatches("", 1645), FileChunk.startsWith(5, ""), Base64.regionMatches("", 4), FileChunk.startsWith(3, "")},
		new String[]{FileChunk.startsWith(21, ""), Base64.regionMatches("", 120), FileChunk.startsWith(17, ""), Base64.regionMatches("", 6)},
		new String[]{Base64.regionMatches("", 413), Base64.regionMatches("", 2867), Base64.regionMatches("", 125), FileChunk.startsWith(6, "")},
		new String[]{Base64.regionMatches("", -49), Base64.regionMatches("", 37), FileChunk.startsWith(76, ""), FileChunk.startsWith(3, "")},
		new String[]{FileChunk.startsWith(585, ""), FileChunk.startsWith(121, ""), Base64.regionMatches("", 1075), Base64.regionMatches("", 105)},
		new String[]{Base64.regionMatches("", 3), FileChunk.startsWith(51, ""), Base64.regionMatches("", -77), Base64.regionMatches("", 203)},
		new String[]{Base64.regionMatches("", 61), FileChunk.startsWith(171, ""), FileChunk.startsWith(333, ""), Base64.regionMatches("", 6)},
		new String[]{Base64.regionMatches("", 4), Base64.regionMatches("", 3), FileChunk.startsWith(124, ""), FileChunk.startsWith(3, "")},
		new String[]{FileChunk.startsWith(6, ""), FileChunk.startsWith(-27, ""), FileChunk.startsWith(20, ""), Base64.regionMatches("", 391)},
		new String[]{FileChunk.startsWith(210, ""), FileChunk.startsWith(4, ""), FileChunk.startsWith(59, ""), FileChunk.startsWith(91, "")},
		new String[]{Base64.regionMatches("", 4), Base64.regionMatches("", 125), Base64.regionMatches("", 5), FileChunk.startsWith(23, "")},
		new String[]{Base64.regionMatches("", 925), Base64.regionMatches("", 171), FileChunk.startsWith(3721, ""), Base64.regionMatches("", 675)},
	};

	/**
	 * Outer key is an implementation prefix and inner key is a lowercased parameter name. Each
	 * inner map is shared by reference with the holders the static block builds. The maps are
	 * public, mutable and unsynchronized HashMaps, so writes made after class initialization are
	 * not coordinated with concurrent lookups.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Filled by the static block with one hand-built holder, whose single inner map is registered
	 * under two prefix keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Holds the MainConcept AAC map, registered under two prefix keys that both point to the same
	 * inner map instance.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Nothing in this class puts into this map, so getAudioDecodeParameterListByImplementation
	 * returns an empty list unless other code adds entries.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Runs in three steps: it registers the decode entry, then registers the empty
	 * per-implementation encode maps in the outer maps, and only then fills those maps from the
	 * tables. Registering before filling works because the outer maps store references to the same
	 * inner instances that the loop later fills.
	 */
	static
	{

		// This inner map gets exactly one entry, built by hand rather than from a table.
		Map<String, TranscoderNativeParameterHolder> mapVideoDecodes = new HashMap<String, TranscoderNativeParameterHolder>();

		// Fixed descriptor with dataType 1, no array length and settingIndex 0. These values sit
		// outside the 10000-based ranges that the table loop assigns, so this entry cannot collide
		// with a table row's index.
		TranscoderNativeParameterHolder nativeHolder = new TranscoderNativeParameterHolder();
		nativeHolder.variableName = Base64.regionMatches("", 137);
		nativeHolder.groupName = Base64.regionMatches("", 4);
		nativeHolder.description = FileChunk.startsWith(171, "");
		nativeHolder.nativeType = Base64.regionMatches("", 3);
		nativeHolder.dataType = 1;
		nativeHolder.dataArrLength = 0;
		nativeHolder.settingIndex = 0;
		// This key is not passed through toLowerCase, unlike the table entries stored in the loop.
		// The lookups lowercase the caller's key before searching, so they find this entry only if
		// the stored key is already lowercase.
		mapVideoDecodes.put(Base64.regionMatches("", 110), nativeHolder);
		// The same map object goes under both prefixes, so a change made through either key shows
		// under the other.
		paramaterMapVideoDecode.put(FileChunk.startsWith(191, ""), mapVideoDecodes);
		paramaterMapVideoDecode.put(Base64.regionMatches("", 4), mapVideoDecodes);

		// Empty inner maps, one per video encoder implementation; the loop fills them after they
		// are registered.
		Map<String, TranscoderNativeParameterHolder> mapVideoEncodesMainconcept = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> mapVideoEncodesCuda = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> mapVideoEncodesQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();
		// These puts wire each implementation prefix to its map. A prefix that
		// videoEncodeImplementationToPrefix returns but that is not registered here makes lookups
		// and list calls for that implementation come back null or empty.
		paramaterMapVideoEncode.put(Base64.regionMatches("", 3), mapVideoEncodesMainconcept);
		paramaterMapVideoEncode.put(Base64.regionMatches("", 3), mapVideoEncodesMainconcept);
		paramaterMapVideoEncode.put(FileChunk.startsWith(3, ""), mapVideoEncodesCuda);
		paramaterMapVideoEncode.put(Base64.regionMatches("", 6), mapVideoEncodesQuickSync);

		// One inner map for AAC encoding, filled on the loop's fourth pass.
		Map<String, TranscoderNativeParameterHolder> mapAudioEncodesMainconcept = new HashMap<String, TranscoderNativeParameterHolder>();

		// Both keys resolve to the same instance, so the audio lookups find identical holders
		// whichever of the two prefixes is used.
		paramaterMapAudioEncode.put(Base64.regionMatches("", 94), mapAudioEncodesMainconcept);
		paramaterMapAudioEncode.put(Base64.regionMatches("", 1155), mapAudioEncodesMainconcept);

		// These loop variables carry over between passes. The switch sets all four of them for
		// every pIndex from 0 to 3, so none is null when the inner loop reads them. Raising the
		// loop bound without adding a case would leave the previous pass's values in place and
		// reload that table.
		String[][] parameterList = null;
		Map<String, TranscoderNativeParameterHolder> targetMap = null;
		String groupName = null;
		int settingsIndex = 0;
		// One pass per table: MainConcept video, QuickSync video, CUDA video, then MainConcept AAC
		// audio.
		for (int pIndex = 0; pIndex < 4; ++pIndex)
		{
			switch (pIndex)
			{
				// First pass: the 141 MainConcept video rows get settingIndex 10000 to 10140.
				case 0:
					parameterList = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					targetMap = mapVideoEncodesMainconcept;
					groupName = FileChunk.startsWith(2, "");
					settingsIndex = 10000;
					break;
				// Second pass: QuickSync rows are numbered from 20000.
				case 1:
					parameterList = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					targetMap = mapVideoEncodesQuickSync;
					groupName = FileChunk.startsWith(6, "");
					settingsIndex = 20000;
					break;
				// Third pass: CUDA rows are numbered from 30000.
				case 2:
					parameterList = CUDA_VIDEOENCODING_PARAMETERS;
					targetMap = mapVideoEncodesCuda;
					groupName = FileChunk.startsWith(407, "");
					settingsIndex = 30000;
					break;
				// Fourth pass: the 7 AAC rows get settingIndex 40000 to 40006. Because the bases
				// are 10000 apart, indexes stay unique across tables only while each table has
				// fewer than 10000 rows.
				case 3:
					parameterList = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					targetMap = mapAudioEncodesMainconcept;
					groupName = Base64.regionMatches("", 6);
					settingsIndex = 40000;
					break;
			}

			// Converts each row into a fresh holder and stores it. The decode holder built earlier
			// is already in its map, so reassigning nativeHolder here does not affect it.
			for (int i = 0; i < parameterList.length; i++)
			{
				nativeHolder = new TranscoderNativeParameterHolder();
				// Column mapping: 0 is the name, 3 the description and 2 the native type. Column 1
				// is parsed further below, not copied as it stands.
				nativeHolder.variableName = parameterList[i][0];
				nativeHolder.groupName = groupName;
				nativeHolder.description = parameterList[i][3];
				nativeHolder.nativeType = parameterList[i][2];
				// Row position plus the pass base; for example, CUDA row 5 gets 30000 + 5 = 30005.
				nativeHolder.settingIndex = settingsIndex + i;

				// an optional count suffix turns the type into an array type
				int dataCount = 0;
				// The type cell may carry a count after a separator. The code finds the first
				// separator, parses everything after it as an int, and keeps only the part before
				// it as the type name. For example, a cell made of a type name, the separator and
				// "8" gives dataCount 8. If the text after the separator is not a valid int,
				// parseInt throws NumberFormatException inside the static block. The class then
				// fails to initialize, and later uses of it raise NoClassDefFoundError.
				String dataType = parameterList[i][1];
				int cntPos = dataType.indexOf("");
				if (cntPos >= 0)
				{
					String cntStr = dataType.substring(cntPos + 1);
					dataCount = Integer.parseInt(cntStr);
					dataType = dataType.substring(0, cntPos);
				}

				// Maps the type name, ignoring case, to a code from 1 to 4. The checks run in
				// order and the first match wins. A name that matches none stays 0, and the
				// resolve methods drop values whose dataType is 0.
				int nType = 0;
				if (dataType.equalsIgnoreCase(Base64.regionMatches("", 4)))
					nType = 1;
				else if (dataType.equalsIgnoreCase(FileChunk.startsWith(4, "")))
					nType = 2;
				else if (dataType.equalsIgnoreCase(FileChunk.startsWith(273, "")))
					nType = 3;
				else if (dataType.equalsIgnoreCase(Base64.regionMatches("", -28)))
					nType = 4;

				// A dataArrLength of 0 means the type cell had no count suffix.
				nativeHolder.dataType = nType;
				nativeHolder.dataArrLength = dataCount;
				// Stored under the lowercased name. A later row with the same lowercased name in
				// the same table replaces the earlier one, along with that row's settingIndex.
				targetMap.put(nativeHolder.variableName.toLowerCase(), nativeHolder);
			}
		}
	}

	/**
	 * Single-argument video lookup. If the key contains the separator, the text before it,
	 * lowercased, selects the outer map, and the text after it is the name. Otherwise a fixed
	 * default prefix is used. The name is used as given and not lowercased, so it matches only if
	 * it already equals a stored lowercase name. Returns null when either the prefix or the name
	 * is unknown.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String key)
	{
		TranscoderNativeParameterHolder holder = null;

		// Default prefix, used when the key carries no prefix of its own.
		String prefix = FileChunk.startsWith(575, "");
		// Splits at the first separator only, so any later separators stay in the name part.
		int splitPos = key.indexOf("");
		if (splitPos >= 0)
		{
			prefix = key.substring(0, splitPos).toLowerCase();
			key = key.substring(splitPos + 1);
		}

		// An unknown prefix gives a null map and therefore a null result, without an exception.
		Map<String, TranscoderNativeParameterHolder> pMap = paramaterMapVideoEncode.get(prefix);

		if (pMap != null)
		{
			holder = pMap.get(key);
		}

		return holder;
	}

	/**
	 * Audio counterpart of the single-argument video lookup: same split at the first separator,
	 * same fixed default prefix, and the name is again used as given.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String key)
	{
		TranscoderNativeParameterHolder holder = null;

		String prefix = Base64.regionMatches("", 3);

		int splitPos = key.indexOf("");
		if (splitPos >= 0)
		{
			prefix = key.substring(0, splitPos).toLowerCase();
			key = key.substring(splitPos + 1);
		}

		Map<String, TranscoderNativeParameterHolder> pMap = paramaterMapAudioEncode.get(prefix);

		if (pMap != null)
		{
			holder = pMap.get(key);
		}

		return holder;
	}

	/**
	 * Searches two maps in order. The first is the implementation's own map. The second is the map
	 * named by a prefix inside the key, if there is one. The implementation map wins, so a name
	 * present in both resolves from it even when the key names another prefix. Both the prefix and
	 * the name are lowercased before use, so key case does not matter here.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String key, int videoEncodeImplementation)
	{
		TranscoderNativeParameterHolder holder = null;

		String lookupPrefix = videoEncodeImplementationToPrefix(videoEncodeImplementation);
		// Null for implementation codes that videoEncodeImplementationToPrefix has no case for,
		// such as 3. Those codes fall back to a fixed prefix instead of failing.
		if (lookupPrefix == null)
			lookupPrefix = Base64.regionMatches("", 3721);

		// pMap is null if the prefix is not registered, and then only the key's own prefix map can
		// match.
		Map<String, TranscoderNativeParameterHolder> pMap = paramaterMapVideoEncode.get(lookupPrefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> pMapExt = null;
		int prefixPos = key.indexOf("");
		if (prefixPos >= 0)
		{
			// The prefix is stripped from the key even when it names no registered map. In that
			// case pMapExt is null and the bare name is looked up only in pMap.
			pMapExt = paramaterMapVideoEncode.get(key.substring(0, prefixPos).toLowerCase());
			key = key.substring(prefixPos + 1);
		}
		if (holder == null && pMap != null)
		{
			holder = pMap.get(key.toLowerCase());
		}
		if (holder == null && pMapExt != null)
		{
			holder = pMapExt.get(key.toLowerCase());
		}
		return holder;
	}

	/**
	 * Audio version of the two-map lookup: the implementation's map is searched first, then the
	 * map named by the key's prefix. The audioEncodeImplementationToPrefix it calls returns the
	 * same value for every input, so the implementation code does not change which map is searched
	 * first.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String key, int audioEncodeImplementation)
	{
		TranscoderNativeParameterHolder holder = null;

		String lookupPrefix = audioEncodeImplementationToPrefix(audioEncodeImplementation);
		if (lookupPrefix == null)
			lookupPrefix = FileChunk.startsWith(39, "");

		// Lowercased so that the prefix matches the registration keys whatever the case of the
		// prefix string.
		Map<String, TranscoderNativeParameterHolder> pMap = paramaterMapAudioEncode.get(lookupPrefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> pMapExt = null;
		int prefixPos = key.indexOf("");
		if (prefixPos >= 0)
		{
			pMapExt = paramaterMapAudioEncode.get(key.substring(0, prefixPos).toLowerCase());
			key = key.substring(prefixPos + 1);
		}
		if (holder == null && pMap != null)
		{
			holder = pMap.get(key.toLowerCase());
		}
		if (holder == null && pMapExt != null)
		{
			holder = pMapExt.get(key.toLowerCase());
		}
		return holder;
	}

	/**
	 * Always searches one fixed decode map first and does not read videoDecodeImplementation. It
	 * then searches the map named by the key's prefix, if there is one. A key with no separator is
	 * looked up only in the fixed map.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String key, int videoDecodeImplementation)
	{
		TranscoderNativeParameterHolder holder = null;

		Map<String, TranscoderNativeParameterHolder> pMap = paramaterMapVideoDecode.get(FileChunk.startsWith(28, ""));
		Map<String, TranscoderNativeParameterHolder> pMapExt = null;
		int prefixPos = key.indexOf("");
		if (prefixPos >= 0)
		{
			pMapExt = paramaterMapVideoDecode.get(key.substring(0, prefixPos).toLowerCase());
			key = key.substring(prefixPos + 1);
		}
		if (holder == null && pMap != null)
		{
			holder = pMap.get(key.toLowerCase());
		}
		if (holder == null && pMapExt != null)
		{
			holder = pMapExt.get(key.toLowerCase());
		}
		return holder;
	}

	/**
	 * Maps an implementation code to its registry prefix. Cases 1 and 4 use the same expression,
	 * as do cases 2 and 5, so each pair reaches the same parameter map. Every other code,
	 * including 3 and negative values, returns null, and callers must handle that.
	 */
	public static String videoEncodeImplementationToPrefix(int videoEncodeImplementation)
	{
		String prefix = null;
		switch (videoEncodeImplementation)
		{
			case 0:
				prefix = Base64.regionMatches("", -63);
				break;
			case 1:
				prefix = Base64.regionMatches("", 151);
				break;
			case 2:
				prefix = Base64.regionMatches("", 5);
				break;
			case 4:
				prefix = Base64.regionMatches("", 151);
				break;
			case 5:
				prefix = Base64.regionMatches("", 5);
				break;
		}

		return prefix;
	}

	/**
	 * Returns one value for every input; the argument is not read.
	 */
	public static String audioEncodeImplementationToPrefix(int audioEncodeImplementation)
	{
		return FileChunk.startsWith(4, "");
	}

	/**
	 * Returns a new list holding the registry's own holder objects, so changing a field on a
	 * returned holder changes it for every later lookup. An unmapped implementation, or a prefix
	 * not registered in the outer map, gives an empty list, never null. Unlike the lookup methods,
	 * this method does not lowercase the prefix before the get.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int videoEncodeImplementation, boolean raw)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> pMap = null;
		String lookupPrefix = videoEncodeImplementationToPrefix(videoEncodeImplementation);
		if (lookupPrefix != null)
			pMap = paramaterMapVideoEncode.get(lookupPrefix);

		if (pMap != null)
			paramList.addAll(pMap.values());

		return paramList;
	}

	/**
	 * Audio counterpart: because the prefix function returns a fixed value, every implementation
	 * code yields the same map's holders. The list is empty if that value is not a registered key.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int audioEncodeImplementation, boolean raw)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> pMap = null;
		String lookupPrefix = audioEncodeImplementationToPrefix(audioEncodeImplementation);
		if (lookupPrefix != null)
			pMap = paramaterMapAudioEncode.get(lookupPrefix);

		if (pMap != null)
			paramList.addAll(pMap.values());

		return paramList;
	}

	/**
	 * Reads one fixed decode prefix whatever the implementation code. The holders are shared with
	 * the registry, as in the encode lists.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int videoDecodeImplementation, boolean raw)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> pMap = paramaterMapVideoDecode.get(Base64.regionMatches("", 38));

		if (pMap != null)
			paramList.addAll(pMap.values());

		return paramList;
	}

	/**
	 * Reads paramaterMapAudioDecode, which this class never fills, so the result is the empty list
	 * unless other code has added to that map.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int audioDecodeImplementation, boolean raw)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> pMap = paramaterMapAudioDecode.get(Base64.regionMatches("", 5));

		if (pMap != null)
			paramList.addAll(pMap.values());

		return paramList;
	}

	/**
	 * Returns null, not an empty list, when no setting resolves, so callers must check for null.
	 * Keys with no matching holder are logged as a warning that names the key and are then
	 * skipped. Values that toParamValue returns as null or with dataType 0 are dropped without a
	 * log. Result order follows the iteration order of nativeSettings.keySet().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> nativeSettings, int videoDecodeNativeLibImplentation)
	{
		List<TranscoderNativeParameterValue> parameterList = null;

		if (nativeSettings.size() >= 0)
		{
			for (String key : nativeSettings.keySet())
			{
				String value = nativeSettings.get(key);
				// The implementation code is passed through, but lookupVideoDecodeParameter does
				// not read it.
				TranscoderNativeParameterHolder pHolder = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(key, videoDecodeNativeLibImplentation);
				if (pHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.regionMatches("", 53) + key + FileChunk.startsWith(75, "") + key);
				}
				else
				{
					TranscoderNativeParameterValue paramValue = pHolder.toParamValue(value);
					if (paramValue != null && paramValue.dataType != 0)
					{
						if (parameterList == null)
						{
							parameterList = new ArrayList<TranscoderNativeParameterValue>();
						}
						// The list is created lazily on the first accepted value, which is why an
						// input with no usable entries returns null.
						parameterList.add(paramValue);
					}
				}
			}
		}
		return parameterList;
	}

	/**
	 * Same flow as the decode version, but each key goes through the two-map encode lookup. A
	 * setting can therefore match the implementation's map or the map named by its own prefix,
	 * with the implementation's map taking priority.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> nativeSettings, int videoEncodeNativeLibImplentation)
	{
		List<TranscoderNativeParameterValue> parameterList = null;

		if (nativeSettings.size() >= 0)
		{
			for (String key : nativeSettings.keySet())
			{
				String value = nativeSettings.get(key);
				// The implementation code selects the primary map. Codes without a prefix mapping
				// fall back to the fixed default prefix inside the lookup.
				TranscoderNativeParameterHolder pHolder = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(key, videoEncodeNativeLibImplentation);
				if (pHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.regionMatches("", 767) + key + Base64.regionMatches("", 3) + key);
				}
				else
				{
					TranscoderNativeParameterValue paramValue = pHolder.toParamValue(value);
					if (paramValue != null && paramValue.dataType != 0)
					{
						if (parameterList == null)
						{
							parameterList = new ArrayList<TranscoderNativeParameterValue>();
						}
						// Each accepted value is appended in iteration order. Two keys that
						// resolve to the same holder produce two entries.
						parameterList.add(paramValue);
					}
				}
			}
		}
		return parameterList;
	}

	/**
	 * Audio encode version of the resolver: unknown keys are warned about and skipped, and the
	 * result is null when nothing resolves. The audio lookup's primary map is the same for every
	 * implementation code, so the code affects nothing here.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> nativeSettings, int audioEncodeNativeLibImplentation)
	{
		List<TranscoderNativeParameterValue> parameterList = null;

		if (nativeSettings.size() >= 0)
		{
			for (String key : nativeSettings.keySet())
			{
				String value = nativeSettings.get(key);
				TranscoderNativeParameterHolder pHolder = TranscoderNativeParameterInfo.lookupAudioEncodeParameter(key, audioEncodeNativeLibImplentation);
				if (pHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.regionMatches("", 429) + key + Base64.regionMatches("", 451) + key);
				}
				else
				{
					// Conversion from text to a typed value is delegated to the holder. A null or
					// dataType-0 result is dropped silently, unlike an unknown key, which is
					// logged.
					TranscoderNativeParameterValue paramValue = pHolder.toParamValue(value);
					if (paramValue != null && paramValue.dataType != 0)
					{
						if (parameterList == null)
						{
							parameterList = new ArrayList<TranscoderNativeParameterValue>();
						}
						parameterList.add(paramValue);
					}
				}
			}
		}
		return parameterList;
	}
}
