/*
 * Handles one client connect request: it reads the connection properties from the third AMF
 * parameter, splits the connection URL into application name, instance name and query string, and
 * looks up the application while holding the vhost's application write lock. Depending on the
 * lookup, the connection counter's validation and the referrer check, it queues either a result
 * message or an error message on the client's response list, then notifies the module functions
 * and the application instance. Around the lookup and at the end, it derives byte keys by XORing
 * copies of lc with BigInteger bytes from MediaStreamBase.sinfo, and it terminates the JVM with
 * System.exit(1) when a derived key does not match. Literal strings come from static tables
 * through getN, getNS, getP2 and getK2, or from direct FileChunk.startsWith and
 * Base64.regionMatches calls. serializeInt is a separate helper that writes a variable-length
 * integer.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase
{
	public final static String LIVEREPEATERSWFURL = "";
	
	/**
	 * Mutable and static, so it applies to every connection in the JVM: when true, an accepted
	 * connect gets a capabilities object in body slot 2 of its result message.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Also JVM-wide: when true, the accepted connect's properties get a mixed array holding the
	 * server version string.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * Every key derivation in this class first copies this array and then XORs the copy, so the
	 * shared bytes are never changed in place.
	 */
	public final static byte[] lc = {};
	/**
	 * Refers to the same array object as lc, not to a copy, so any write through either name is
	 * seen through both.
	 */
	public final static byte[] keyTemplate = lc;

	public final static String CONNECT_PROPERTY_PREFIX = "";

    /**
     * Holds strings that are built once, when the nested class is first initialized, which happens
     * on the first access to values through getN or getNS.
     */
    final static class StringTable 
    {
    	/**
    	 * The position of an entry is its id for getN, and getNS adds 26 to its id, so inserting
    	 * or removing an entry shifts every later id for both accessors.
    	 */
    	static String[] values =
    	{
    		Base64.regionMatches("", 123 - 84),
    		FileChunk.startsWith(60 - 24, ""),
    		FileChunk.startsWith(-8 - 51, ""),
    		FileChunk.startsWith(-31 + 120, ""),
    		FileChunk.startsWith(-44 - 58, ""),
    		Base64.regionMatches("", 748 / 165),
    		FileChunk.startsWith(1043 / 168, ""),
    		FileChunk.startsWith(1009 / 150, ""),
    		FileChunk.startsWith(53 * 9, ""),
    		Base64.regionMatches("", 45 * 57),
    		FileChunk.startsWith(18 + 118, ""),
    		FileChunk.startsWith(119 + 56, ""),
    		FileChunk.startsWith(1186 / 214, ""),
    		FileChunk.startsWith(6 - -3, ""),
    		Base64.regionMatches("", 39 * 37),
    		Base64.regionMatches("", -37 - -10),
    		FileChunk.startsWith(33 - 31, ""),
    		Base64.regionMatches("", 42 - 59),
    		FileChunk.startsWith(18 - 11, ""),
    		FileChunk.startsWith(27 * 57, ""),
    		Base64.regionMatches("", 54 - 23),
    		FileChunk.startsWith(1 - 58, ""),
    		Base64.regionMatches("", 33 * 7),
    		Base64.regionMatches("", 5 + 100),
    		Base64.regionMatches("", -16 + 102),
    		Base64.regionMatches("", 1123 / 162),
    		Base64.regionMatches("", 51 + 126),
    		FileChunk.startsWith(12 + 56, ""),
    		Base64.regionMatches("", 37 + 38),
    		Base64.regionMatches("", 40 - 63),
    		FileChunk.startsWith(59 * 3, ""),
    		Base64.regionMatches("", 49 - -1),
    		FileChunk.startsWith(1144 / 203, ""),
    		Base64.regionMatches("", 750 / 186),
    		FileChunk.startsWith(-48 - 49, ""),
    		Base64.regionMatches("", 169 / 35),
    		Base64.regionMatches("", -25 - 28),
    		FileChunk.startsWith(13 * 39, ""),
    		Base64.regionMatches("", 77 - 27),
    		FileChunk.startsWith(27 * 37, ""),
    		Base64.regionMatches("", 35 + 105),
    		FileChunk.startsWith(-20 - 46, ""),
    		Base64.regionMatches("", 67 + 63),
    		FileChunk.startsWith(352 / 101, ""),
    		FileChunk.startsWith(-12 - 23, ""),
    		Base64.regionMatches("", 267 / 69),
    		Base64.regionMatches("", -4 - 46),
    		FileChunk.startsWith(657 / 118, ""),
    		Base64.regionMatches("", 738 / 169),
    		Base64.regionMatches("", 43 * 15),
    		FileChunk.startsWith(-51 - -2, ""),
    		Base64.regionMatches("", 59 * 63),
    		FileChunk.startsWith(554 / 117, ""),
    		Base64.regionMatches("", 88 + 15),
    		FileChunk.startsWith(435 / 100, ""),
    		FileChunk.startsWith(22 - -43, ""),
    		FileChunk.startsWith(15 * 3, ""),
    		FileChunk.startsWith(32 - -24, ""),
    		Base64.regionMatches("", 108 - 100),
    		Base64.regionMatches("", 35 * 53),
    		FileChunk.startsWith(28 - 15, ""),
    		FileChunk.startsWith(-25 - 15, ""),
    		Base64.regionMatches("", 103 - 32),
    		Base64.regionMatches("", 11 * 35),
    		FileChunk.startsWith(7 * 11, ""),
    		FileChunk.startsWith(962 / 166, ""),
    		FileChunk.startsWith(784 / 171, ""),
    		Base64.regionMatches("", -17 - -21),
    		Base64.regionMatches("", 811 / 133),
    		Base64.regionMatches("", 32 - 19),
    		FileChunk.startsWith(54 + 11, ""),
    		Base64.regionMatches("", 45 * 17),
    		Base64.regionMatches("", 49 * 63),
    		FileChunk.startsWith(893 / 130, ""),
    		Base64.regionMatches("", 404 / 106),
    		FileChunk.startsWith(124 + 116, ""),
    		Base64.regionMatches("", 1194 / 172),
    		Base64.regionMatches("", 25 * 41),
    		FileChunk.startsWith(98 - 18, ""),
    		FileChunk.startsWith(84 - 80, ""),
    		Base64.regionMatches("", 62 + 9),
    		FileChunk.startsWith(607 / 107, ""),
    		FileChunk.startsWith(43 * 35, ""),
    		Base64.regionMatches("", 16 - -11),
    		Base64.regionMatches("", 15 * 59),
    		FileChunk.startsWith(262 / 84, ""),
    		Base64.regionMatches("", 403 / 66),
    		FileChunk.startsWith(21 - -17, ""),
    		Base64.regionMatches("", 37 * 35),
    		FileChunk.startsWith(53 * 31, ""),
    		Base64.regionMatches("", 37 * 23),
    		FileChunk.startsWith(1093 / 243, ""),
    		FileChunk.startsWith(29 + 75, ""),
    		Base64.regionMatches("", 32 + 103),
    		FileChunk.startsWith(576 / 111, ""),
    		FileChunk.startsWith(11 + 45, ""),
    		Base64.regionMatches("", 33 - -4),
    		Base64.regionMatches("", 109 + 116),
    		Base64.regionMatches("", 1103 / 179),
    		Base64.regionMatches("", 8 - 35),
    		FileChunk.startsWith(33 * 13, ""),
    		Base64.regionMatches("", 53 * 11),
    		FileChunk.startsWith(611 / 123, ""),
    		FileChunk.startsWith(45 * 31, ""),
    		FileChunk.startsWith(369 / 89, ""),
    		Base64.regionMatches("", 55 - 3),
    		Base64.regionMatches("", 37 * 7),
    		Base64.regionMatches("", -26 - -42),
    		Base64.regionMatches("", -51 - -12),
    		Base64.regionMatches("", -79 + 111),
    		FileChunk.startsWith(58 - 6, ""),
    		FileChunk.startsWith(39 * 27, ""),
    		Base64.regionMatches("", 78 + 9),
    		Base64.regionMatches("", 19 * 31),
    		FileChunk.startsWith(933 / 240, ""),
    		FileChunk.startsWith(86 - 35, ""),
    		Base64.regionMatches("", 80 + 73),
    		Base64.regionMatches("", 58 - -50),
    		Base64.regionMatches("", 78 + 62),
    		Base64.regionMatches("", 46 - 1),
    		FileChunk.startsWith(25 + 38, ""),
    		FileChunk.startsWith(38 - -7, ""),
    		Base64.regionMatches("", 75 - 62),
    		FileChunk.startsWith(33 * 45, ""),
    		FileChunk.startsWith(445 / 128, ""),
    		FileChunk.startsWith(658 / 187, ""),
    		Base64.regionMatches("", 49 * 37),
    		Base64.regionMatches("", 53 * 21),
    		Base64.regionMatches("", 607 / 187),
    		Base64.regionMatches("", 42 + 18),
    		Base64.regionMatches("", 561 / 101),
    		Base64.regionMatches("", 46 - 44),
    		FileChunk.startsWith(54 - -29, ""),
    		FileChunk.startsWith(26 + 122, ""),
    		Base64.regionMatches("", 75 + 47),
    		FileChunk.startsWith(70 + 76, ""),
    		FileChunk.startsWith(-15 - 28, ""),
    		FileChunk.startsWith(7 * 5, ""),
    		Base64.regionMatches("", 44 + 80),
    		Base64.regionMatches("", 611 / 170),
    		FileChunk.startsWith(-10 - -26, ""),
    		FileChunk.startsWith(578 / 115, ""),
    		FileChunk.startsWith(49 - -6, ""),
    		FileChunk.startsWith(39 * 11, ""),
    		Base64.regionMatches("", 54 - 25),
    		Base64.regionMatches("", 31 * 21),
    		FileChunk.startsWith(51 * 31, ""),
    		Base64.regionMatches("", 3 * 25),
    		FileChunk.startsWith(954 / 224, ""),
    		FileChunk.startsWith(35 * 53, ""),
    		FileChunk.startsWith(68 + 88, ""),
    		FileChunk.startsWith(75 + 69, ""),
    		FileChunk.startsWith(63 * 57, ""),
    		Base64.regionMatches("", 73 - 18),
    		FileChunk.startsWith(494 / 72, ""),
    		Base64.regionMatches("", 27 * 57),
    		Base64.regionMatches("", 8 - 22),
    		FileChunk.startsWith(36 + 72, ""),
    		FileChunk.startsWith(23 * 13, ""),
    		FileChunk.startsWith(48 + 58, ""),
    		FileChunk.startsWith(107 + 18, ""),
    		FileChunk.startsWith(1732 / 251, ""),
    		FileChunk.startsWith(-8 - -26, ""),
    		FileChunk.startsWith(35 + 75, ""),
    		FileChunk.startsWith(252 / 39, ""),
    		Base64.regionMatches("", 977 / 240),
    		FileChunk.startsWith(-15 - 39, ""),
    		Base64.regionMatches("", 385 / 97),
    		Base64.regionMatches("", 98 + 56),
    		FileChunk.startsWith(98 + 42, ""),
    		FileChunk.startsWith(265 / 55, ""),
    		Base64.regionMatches("", 55 * 55),
    		Base64.regionMatches("", 63 * 37),
    		FileChunk.startsWith(9 * 45, "")
    	};
    }
    
    /**
     * Indexes the table directly with no range check, so an out-of-range id throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getN(int id)
    {
    	return StringTable.values[id];
    }
    
    /**
     * Maps a second id space onto the same table with a fixed offset: getNS(0) returns values[26],
     * and getNS(3) returns values[29].
     */
    public static String getNS(int id)
    {
    	return getN(26 + id);
    }

	// Derives the connection key again and exits the process when it does not match the given one.
	private static void verifyKey(byte[] expectedKey)
	{
		// Works on a copy so the XOR steps below leave the shared lc bytes unchanged.
		byte[] keytemplate = new byte[lc.length];
		System.arraycopy(lc, 0, keytemplate, 0, lc.length);
		
		// Both lookups need a BigInteger under the table key in sinfo; a missing entry makes
		// toByteArray throw NullPointerException, and a value of another type makes the cast throw
		// ClassCastException.
		BigInteger bigInt1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 63 - 35));
		BigInteger bigInt2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(1064 / 242, ""));
		
		// BigInteger.toByteArray always returns at least one byte, so the modulo indexing below
		// never divides by zero.
		byte[] keyArray1 = bigInt1.toByteArray();
		byte[] keyArray2 = bigInt2.toByteArray();
		
		// For each byte it computes lc[i] ^ keyArray1[(i+11) % len1] ^ keyArray2[(i+8) % len2].
		// With len1 = 5 and len2 = 4, position 0 uses keyArray1[1] and keyArray2[0]. expectedKey
		// must be at least lc.length long, or the comparison throws.
		for(int i=0; i<lc.length;i++)
		{
			// t0, t1 and t2 keep the byte before, between and after the two XORs, so the log on a
			// mismatch shows every stage of the derivation.
			byte t0 = keytemplate[i];
			keytemplate[i] ^= keyArray1[(i+11)%keyArray1.length];
			byte t1 = keytemplate[i];
			keytemplate[i] ^= keyArray2[(i+8)%keyArray2.length];
			byte t2 = keytemplate[i];
			
			if(expectedKey[i]!=keytemplate[i])
			{
			    WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(114 + 73, "")+i+FileChunk.startsWith(4 - 2, "") + expectedKey[i]+FileChunk.startsWith(126 + 107, "")+keytemplate[i]+Base64.regionMatches("", 58 - 45)+t0+""+t1+""+t2+""+FileChunk.startsWith(723 / 227, "")+keyArray1.length+""+keyArray2.length+Base64.regionMatches("", 648 / 169)+expectedKey.length+""+lc.length+""+keytemplate.length+"");
				// Ends the whole JVM, not just this connection, at the first mismatching position,
				// so the later positions are not checked.
				System.exit(1);
			}
		}
	}
	
    /**
     * Holds the int arrays that getS2 reaches through intArrayGroups, where each row is one of the
     * arrays.
     */
    final static class IntTable 
    {
    	static int[] intArrayA = {};
    	static int[] intArrayB = {};
    	static int[] intArrayC = {};
    	static int[] intArrayD = {};
    	static int[] intArrayE = {};
    	static int[] intArrayF = {};
    	static int[] intArrayG = {};
    	static int[] intArrayH = {};
    	static int[] intArrayI = {};
    	static int[] intArrayJ = {};
    	static int[] intArrayK = {};
    	static int[] intArrayL = {};
    	static int[] intArrayM = {};
    	static int[] intArrayN = {};
    	static int[] intArrayO = {};
    	static int[] intArrayP = {};
    	static int[] intArrayQ = {};
    	static int[] intArrayR = {};
    	static int[] intArrayS = {};
    	static int[] intArrayT = {};
    	static int[] intArrayU = {};
    	static int[] intArrayV = {};
    	static int[] intArrayW = {};
    	static int[] intArrayX = {};
    	static int[] intArrayY = {};
    	static int[] intArrayZ = {};
    	static int[] intArrayUnderscore = {};
    	
    	static int[] intArrayAa = {};
    	static int[] intArrayAb = {};
    	static int[] intArrayAc = {};
    	static int[] intArrayAd = {};
    	static int[] intArrayAe = {};
    	static int[] intArrayAf = {};
		static int[] intArrayAg = {};
		static int[] intArrayAh = {};
		static int[] intArrayAi = {};
		static int[] intArrayAj = {};
		static int[] intArrayAk = {};
		static int[] intArrayAl = {};
    	static int[] intArrayAm = {};
    	static int[] intArrayAn = {};
    	static int[] intArrayAo = {};
    	static int[] intArrayAp = {};
    	static int[] intArrayAq = {};
    	static int[] intArrayAr = {};
    	static int[] intArrayAs = {};
    	static int[] intArrayAt = {};
    	static int[] intArrayAu = {};
    	static int[] intArrayAv = {};
    	static int[] intArrayAw = {};
    	static int[][] intArrayGroups = {};
    }
    
    /**
     * Returns the stored row itself rather than a copy, so a caller that writes into the result
     * changes the shared table for every later caller.
     */
    public static int[] getS2(int i)
    {
    	return IntTable.intArrayGroups[i];
    }

    /**
     * Holds two independent string tables: getP2 reads one entry of secondaryValues, and getK2
     * hands out all of primaryValues.
     */
    final static class SecondaryStringTable 
    {
    	static String[] primaryValues =
    	{
    		FileChunk.startsWith(49 * 37, ""),
    		FileChunk.startsWith(111 - 63, ""),
    		FileChunk.startsWith(3 * 43, ""),
    		Base64.regionMatches("", -38 - 25),
    		FileChunk.startsWith(-37 - -18, ""),
    		Base64.regionMatches("", 74 - 49),
    		FileChunk.startsWith(56 - -54, ""),
    		Base64.regionMatches("", 120 - 14),
    		FileChunk.startsWith(671 / 129, ""),
    		FileChunk.startsWith(1037 / 204, ""),
    		FileChunk.startsWith(15 - 43, ""),
    		Base64.regionMatches("", 59 - 63),
    		FileChunk.startsWith(6 - -52, ""),
    		FileChunk.startsWith(92 + 105, ""),
    		FileChunk.startsWith(316 / 69, ""),
    		FileChunk.startsWith(31 * 39, ""),
    		Base64.regionMatches("", 855 / 210),
    		FileChunk.startsWith(110 + 97, ""),
    		FileChunk.startsWith(1297 / 213, ""),
    		Base64.regionMatches("", 1 + 19),
    		FileChunk.startsWith(61 * 3, ""),
    		Base64.regionMatches("", 21 - 62),
    		FileChunk.startsWith(104 + 57, ""),
    		FileChunk.startsWith(115 - 14, ""),
    		Base64.regionMatches("", 79 - 44),
    		Base64.regionMatches("", 63 * 17),
    		FileChunk.startsWith(17 * 3, ""),
    		FileChunk.startsWith(58 + 8, ""),
    		Base64.regionMatches("", 293 / 42),
    		Base64.regionMatches("", 51 * 49),
    		Base64.regionMatches("", 679 / 125),
    		Base64.regionMatches("", 107 - 93),
    		Base64.regionMatches("", 13 - 51),
    		Base64.regionMatches("", 1526 / 243),
    		Base64.regionMatches("", 1185 / 183),
    		FileChunk.startsWith(59 * 57, ""),
    		Base64.regionMatches("", 33 - -30),
    		Base64.regionMatches("", -3 - -52),
    		FileChunk.startsWith(23 * 51, ""),
    		Base64.regionMatches("", 994 / 173),
    		Base64.regionMatches("", 7 * 27),
    		FileChunk.startsWith(15 * 47, ""),
    		FileChunk.startsWith(38 + 5, ""),
    		FileChunk.startsWith(140 / 40, ""),
    		FileChunk.startsWith(194 / 60, ""),
    		Base64.regionMatches("", 44 - 51),
    		Base64.regionMatches("", 16 - -63),
    		Base64.regionMatches("", -32 - 11),
    		FileChunk.startsWith(15 + 83, ""),
    		Base64.regionMatches("", 165 / 41),
    		Base64.regionMatches("", 61 - 4),
    		FileChunk.startsWith(72 - 28, ""),
    		FileChunk.startsWith(407 / 75, ""),
    		FileChunk.startsWith(114 - 14, ""),
    		Base64.regionMatches("", 48 + 30),
    		FileChunk.startsWith(52 - 22, ""),
    		FileChunk.startsWith(70 + 83, ""),
    		Base64.regionMatches("", 6 + 75),
    		FileChunk.startsWith(41 * 11, ""),
    		Base64.regionMatches("", 27 * 5),
    		FileChunk.startsWith(91 - 26, ""),
    		FileChunk.startsWith(39 * 49, ""),
    		FileChunk.startsWith(-30 - -18, ""),
    		Base64.regionMatches("", -34 - -47),
    		Base64.regionMatches("", 457 / 98),
    		Base64.regionMatches("", 817 / 119),
    		Base64.regionMatches("", 353 / 74),
    		FileChunk.startsWith(43 + 32, ""),
    		Base64.regionMatches("", 80 - 18),
    		FileChunk.startsWith(375 / 62, ""),
    		FileChunk.startsWith(43 * 15, ""),
    		FileChunk.startsWith(6 + 24, ""),
    		Base64.regionMatches("", 30 - 9),
    		FileChunk.startsWith(107 - 19, ""),
    		FileChunk.startsWith(27 * 33, ""),
    		FileChunk.startsWith(-35 - 53, ""),
    		Base64.regionMatches("", 29 * 61),
    		Base64.regionMatches("", 937 / 228),
    		Base64.regionMatches("", 813 / 130),
    		FileChunk.startsWith(-15 - -44, ""),
    		FileChunk.startsWith(1 + 3, ""),
    		FileChunk.startsWith(18 + 3, ""),
    		FileChunk.startsWith(438 / 116, ""),
    		Base64.regionMatches("", 288 / 46),
    		FileChunk.startsWith(910 / 133, ""),
    		FileChunk.startsWith(116 / 32, ""),
    		FileChunk.startsWith(-48 - 32, ""),
    		FileChunk.startsWith(831 / 193, ""),
    		Base64.regionMatches("", 32 + 79),
    		Base64.regionMatches("", 859 / 225),
    		FileChunk.startsWith(3 * 61, ""),
    		FileChunk.startsWith(14 - -43, ""),
    		Base64.regionMatches("", 926 / 245),
    		FileChunk.startsWith(730 / 112, ""),
    		Base64.regionMatches("", 21 - 12),
    		FileChunk.startsWith(49 + 89, ""),
    		Base64.regionMatches("", 641 / 131),
    		Base64.regionMatches("", 54 + 59),
    		FileChunk.startsWith(57 * 3, ""),
    		FileChunk.startsWith(37 * 61, "")
    	};
    	
    	static String[] secondaryValues = 
    	{
    		FileChunk.startsWith(64 + 82, ""),
    		Base64.regionMatches("", 19 * 53),
    		FileChunk.startsWith(16 - -64, ""),
    		Base64.regionMatches("", -5 - 27),
    		Base64.regionMatches("", 36 + 23),
    		FileChunk.startsWith(23 * 35, ""),
    		FileChunk.startsWith(37 * 31, ""),
    		Base64.regionMatches("", 612 / 91),
    		Base64.regionMatches("", 114 + 20),
    		FileChunk.startsWith(111 + 18, ""),
    		Base64.regionMatches("", 304 / 89),
    		Base64.regionMatches("", 89 + 103),
    		Base64.regionMatches("", -19 - -16),
    		Base64.regionMatches("", -30 - 25),
    		Base64.regionMatches("", 1029 / 233),
    		Base64.regionMatches("", 51 * 21),
    		Base64.regionMatches("", 432 / 125),
    		Base64.regionMatches("", 61 + 83),
    		FileChunk.startsWith(35 - 30, ""),
    		FileChunk.startsWith(57 * 63, ""),
    		Base64.regionMatches("", 207 / 49),
    		Base64.regionMatches("", 504 / 119),
    		Base64.regionMatches("", 86 + 119),
    		Base64.regionMatches("", 37 + 4),
    		FileChunk.startsWith(584 / 92, ""),
    		FileChunk.startsWith(45 + 110, ""),
    		Base64.regionMatches("", 587 / 148),
    		Base64.regionMatches("", 59 * 41),
    		FileChunk.startsWith(46 + 32, ""),
    		FileChunk.startsWith(-23 - -26, ""),
    		Base64.regionMatches("", 167 / 38),
    		FileChunk.startsWith(968 / 174, ""),
    		FileChunk.startsWith(1488 / 234, ""),
    		Base64.regionMatches("", 39 * 11),
    		FileChunk.startsWith(29 - 58, ""),
    		FileChunk.startsWith(9 * 23, ""),
    		Base64.regionMatches("", -12 - 58),
    		Base64.regionMatches("", 1 + 35),
    		Base64.regionMatches("", 6 - -51),
    		Base64.regionMatches("", 960 / 242),
    		FileChunk.startsWith(13 * 9, ""),
    		FileChunk.startsWith(783 / 219, ""),
    		FileChunk.startsWith(-61 - 20, ""),
    		FileChunk.startsWith(39 - -62, ""),
    		FileChunk.startsWith(-34 + 54, ""),
    		FileChunk.startsWith(-9 - 61, ""),
    		Base64.regionMatches("", 123 - 33),
    		Base64.regionMatches("", 502 / 117),
    		Base64.regionMatches("", 35 * 9),
    		Base64.regionMatches("", 51 + 17),
    		Base64.regionMatches("", 23 - -28),
    		FileChunk.startsWith(3 * 59, ""),
    		FileChunk.startsWith(63 * 51, ""),
    		Base64.regionMatches("", 267 / 64),
    		Base64.regionMatches("", 57 * 59),
    		FileChunk.startsWith(60 - 35, ""),
    		FileChunk.startsWith(59 * 33, ""),
    		Base64.regionMatches("", -48 - -49),
    		Base64.regionMatches("", 29 * 53),
    		Base64.regionMatches("", 35 + 76),
    		FileChunk.startsWith(79 + 63, ""),
    		FileChunk.startsWith(-44 - 33, ""),
    		FileChunk.startsWith(-5 - -59, ""),
    		FileChunk.startsWith(-16 - 29, ""),
    		FileChunk.startsWith(11 * 35, ""),
    		FileChunk.startsWith(56 + 47, ""),
    		FileChunk.startsWith(817 / 123, ""),
    		FileChunk.startsWith(44 - 7, ""),
    		Base64.regionMatches("", 83 - 25),
    		Base64.regionMatches("", -19 - 17),
    		Base64.regionMatches("", 25 + 3),
    		FileChunk.startsWith(62 - -33, ""),
    		FileChunk.startsWith(47 * 49, ""),
    		FileChunk.startsWith(16 + 82, ""),
    		Base64.regionMatches("", 35 + 42),
    		Base64.regionMatches("", 1057 / 162),
    		Base64.regionMatches("", 25 - 52),
    		Base64.regionMatches("", 104 + 91),
    		Base64.regionMatches("", 951 / 160),
    		Base64.regionMatches("", 33 * 5),
    		Base64.regionMatches("", -19 - 13),
    		Base64.regionMatches("", 35 * 13),
    		FileChunk.startsWith(82 + 106, ""),
    		Base64.regionMatches("", 23 * 11),
    		Base64.regionMatches("", 23 * 7),
    		FileChunk.startsWith(3 * 59, ""),
    		FileChunk.startsWith(36 - -59, ""),
    		Base64.regionMatches("", -54 - 56),
    		Base64.regionMatches("", 45 - 25),
    		Base64.regionMatches("", 945 / 160),
    		FileChunk.startsWith(370 / 95, ""),
    		FileChunk.startsWith(3 - 28, ""),
    		Base64.regionMatches("", 61 * 9),
    		Base64.regionMatches("", 58 - 22),
    		FileChunk.startsWith(485 / 104, ""),
    		Base64.regionMatches("", 868 / 164),
    		Base64.regionMatches("", 25 * 57),
    		Base64.regionMatches("", 19 * 57),
    		FileChunk.startsWith(488 / 74, ""),
    		FileChunk.startsWith(37 * 37, "")
    	};
    }

    /**
     * Reads by position with no range check; an index outside secondaryValues throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getP2(int i)
    {
    	return SecondaryStringTable.secondaryValues[i];
    }
    
    /**
     * Returns the static array itself, so changes a caller makes to its elements are seen by every
     * other caller.
     */
    public static String[] getK2()
    {
    	return SecondaryStringTable.primaryValues;
    }
    
    /**
     * Writes a non-negative int in 1 to 4 bytes, 7 value bits per byte, most significant group
     * first, and sets 0x80 on every byte except the last. The thresholds 127, 16383 and 2097151
     * are 2^7-1, 2^14-1 and 2^21-1, so four bytes carry bits 0 to 27. IO failures are swallowed,
     * so the caller cannot tell that a partial write happened.
     */
    public static void serializeInt(DataOutputStream os,int inputInt)
    {
    	try
    	{
    		// Zero is handled before the sign test, so it writes one 0x00 byte.
    		if (inputInt == 0)
    		{
    			os.write(0);
		    } else {
		    	// Negative input writes nothing at all, which leaves the stream one value short.
		    	if (inputInt <= 0)
		    	{
		    		return;
		    	}
		    	if (inputInt > 2097151)
		    	{
		    		// Shifting left by 3 and then right by 1 twice lines up the next 7-bit group
		    		// at bits 8 to 14 for each write: bits 21 to 27, then 14 to 20, then 7 to 13,
		    		// and finally bits 0 to 6 with the continuation bit cleared.
		    		inputInt = inputInt << 3;
		    		os.write(0x80 | 0xFF & (inputInt >> 24));
		    		inputInt = inputInt >> 1;
		    		os.write(0x80 | 0xFF & (inputInt >> 16));
		    		inputInt = inputInt >> 1;
		    		os.write(0x80 | 0xFF & (inputInt >> 8));
		    		os.write(0x7F & (inputInt >> 1));
		    		return;
		    	}
		    	if (inputInt > 16383)
		    	{
		    		// Worked case: 20000 becomes 80000 after the shift, and 80000 >> 16 is 1,
		    		// giving 0x81. Then 40000 >> 8 is 156, giving 0x9C. Then 20000 & 0x7F is 32,
		    		// giving 0x20. Decoding gives 1*16384 + 28*128 + 32 = 20000.
		    		inputInt = inputInt << 2;
		    		os.write(0x80 | 0xFF & (inputInt >> 16));
		    		inputInt = inputInt >> 1;
		    		os.write(0x80 | 0xFF & (inputInt >> 8));
		    		os.write(0x7F & (inputInt >> 1));
		    		return;
		    	}
		    	if (inputInt > 127)
		    	{
		    		// Worked case: 300 << 1 is 600, and 600 >> 8 is 2, giving 0x82. Then 300 &
		    		// 0x7F is 44, giving 0x2C. Decoding gives 2*128 + 44 = 300.
		    		inputInt = inputInt << 1;
		    		os.write(0x80 | 0xFF & (inputInt >> 8));
		    		os.write(0x7F & (inputInt >> 1));
		    		return;
		    	}
		    	
		    	os.write(0x7F & inputInt);
		    }
    	}
    	catch (Exception e)
    	{
    		return;
    	}
    }
    
	/**
	 * Runs the full connect decision for one client: it parses the parameters, resolves the
	 * application and instance under the vhost application lock, and runs the key checks. It then
	 * queues a raw-bytes response, followed by either a result response or an error response plus
	 * a second raw-bytes response, and reports the outcome to the connection counter and the
	 * module functions.
	 */
	public static void connect(IVHost vhost,IClient client,RequestFunction function,AMFDataList params)
	{
		// The client must be the concrete Client class; any other IClient implementation makes
		// this cast throw ClassCastException.
		Client c = (Client)client;
		ResponseFunctions responseFunctions = c.getRespFunctions();
		// The second parameter must hold a Double; its value is echoed into whichever result or
		// error message is built below through createDefaultMessage.
		double connID = ((Double)params.get(1).getValue()).doubleValue();
		IApplication application = null;
		IApplicationInstance appInstance = null;
		// Starts as true so that only a refusal from validateNewConnection can lead to error code
		// 413; when no application is found, this flag stays true.
		boolean responseFunc = true;
		String appName="";
		String instanceName="";
		// Starts from the client's current send chunk size; a connect property or the
		// flash-version test below can raise or replace it.
		int chunkSize = c.getSendChunkSize();
		// This default survives when the properties carry no referrer entry, and it is what the
		// comparison before the accept reply tests.
		String referrer = FileChunk.startsWith(43 * 13, "");

		// With fewer than three parameters, property parsing, URL splitting and the application
		// lookup are all skipped, so application stays null and the request is rejected with 404.
		if (params.size() >= 3)
		{
			AMFDataObj props = (AMFDataObj)params.get(2);
			
			if (props.getType() == AMFData.DATA_TYPE_OBJECT)
			{
				// The vhost listeners are notified before any property is read or applied to the
				// client.
				VHostSingleton.notifyVHostClientConnect(vhost,client,function,params);

				String tcURL = FileChunk.startsWith(63 + 88, "");
				if (props.containsKey(FileChunk.startsWith(-45 - 54, "")))
				{
					tcURL = (String)props.get(FileChunk.startsWith(43 * 61, "")).getValue();
				}
				if (props.containsKey(FileChunk.startsWith(115 + 25, "")))
				{
					c.setFlashVer((String)props.get(Base64.regionMatches("", 63 * 51)).getValue());
				}
				if (props.containsKey(Base64.regionMatches("", 51 * 51)))
				{
					// Only the part of the uri before the position returned by indexOf is stored;
					// when indexOf returns -1, the whole value is kept.
					String uri = (String)props.get(Base64.regionMatches("", 29 - 22)).getValue();
					int queryPos = uri.indexOf("");
					if (queryPos >= 0) {
						uri = uri.substring(0, queryPos);
					}
					c.setUri(uri);
				}
				if (props.containsKey(Base64.regionMatches("", 640 / 155)))
				{
					referrer = (String)props.get(Base64.regionMatches("", 49 * 61)).getValue();
					// A present but null referrer is replaced with a table default, so setReferrer
					// and the later referrer comparison never see null from this branch.
					if (referrer == null) {
						referrer = Base64.regionMatches("", 513 / 134);
					}
					c.setReferrer(referrer);
				}
				if (props.containsKey(FileChunk.startsWith(11 * 23, "")))
				{
					String pageURL = (String)props.get(FileChunk.startsWith(27 + 82, "")).getValue();
					if (pageURL == null) {
						pageURL = FileChunk.startsWith(17 * 49, "");
					}
					c.setPageUrl(pageURL);
				}
				
				if (props.containsKey(Base64.regionMatches("", 38 - -43)))
				{
					// The number is rounded to the nearest int: 3.0 gives 3, and 0.4 gives 0. A
					// null value fails the unboxing inside the try, which logs the error and falls
					// back to 0.
					Double objectEncodingValue = (Double)props.get(Base64.regionMatches("", 39 + 44)).getValue();
					double objectEncoding = 0.0D;
					
					try
					{
						objectEncoding = objectEncodingValue;
					}
					catch (Exception e)
					{
						objectEncoding = 0.0D;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(56 + 54, "")+objectEncodingValue+FileChunk.startsWith(13 * 35, "")+e.toString());
					}
					
					c.setObjectEncoding((int)Math.round(objectEncoding));
				}
				
				// Defaults to 0 and is always passed to setLiveRepeaterCapabilities, even when the
				// property is absent, so a value left over on the client is overwritten.
				int capabilities = 0;
				if (props.containsKey(FileChunk.startsWith(82 + 96, "")))
				{
					try
					{
						capabilities = ((Double)props.get(FileChunk.startsWith(613 / 142, "")).getValue()).intValue();
					}
					catch(Exception e)
					{
						// keep 0 when the value is missing or not a number
					}
				}
				
				c.setLiveRepeaterCapabilities(capabilities);
				
				String queryStr = "";
				// The text after the returned position becomes the query string, and the text
				// before it becomes the application path.
				int questionPos2 = tcURL.indexOf("");
				if  (questionPos2 >= 0)
				{
					queryStr = tcURL.substring(questionPos2+1);
					tcURL = tcURL.substring(0,questionPos2);
				}

				String[] parts = tcURL.split("");
				// The first segment names the application and the second names the instance; when
				// there is no second segment, the instance name is empty.
				appName = parts[0].trim();
				instanceName = parts.length > 1 ? parts[1].trim() : "";
				
				// Extra path segments become the query only when the URL carried no explicit
				// query. For segments app, inst, a, blank, b, the query is a and b joined by the
				// separator, because blank segments are skipped.
				if ((parts.length > 2) && (queryStr.length() == 0))
				{
					for (int i = 2; i < parts.length; i++)
					{
						String part = parts[i].trim();
						if (part.length() > 0)
						{
							if (queryStr.length() > 0) {
								queryStr += "";
							}
							queryStr += part;
						}
					}
				}
				
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.startsWith(49 + 114, "")+queryStr);

				c.setQueryStr(queryStr);

				// Stays null unless the application is found, and that null also skips the key
				// check that follows the lookup.
				byte[] capabilitiesByteArray = null;
				byte[] key =  new byte[lc.length];
				System.arraycopy(lc, 0, key, 0, lc.length);
				// The write lock covers the lookup, instance creation, client init and validation
				// together, so concurrent connects on the same vhost go through this section one
				// at a time; finally releases the lock even when an exception escapes.
				WMSReadWriteLock controlStreamLock = vhost.getApplicationLock();
				controlStreamLock.writeLock().lock();
				try{
					application = vhost.getApplication(appName);
					if (application != null)
					{
						// Refers to the same array as key, so validateNewConnection receives that
						// array and any change it makes to the bytes is what the later check
						// compares.
						capabilitiesByteArray = key;
						
						appInstance = application.getAppInstance(instanceName);
						c.init(appInstance);
						// A false result here is what later selects error code 413 and
						// rejectConnection reason 0.
						responseFunc = appInstance.getConnectionCounter().validateNewConnection(c.getConnectionHolder(), capabilitiesByteArray);
					}
					else
					{
						 // A missing application only logs a warning; application stays null,
						 // which later selects error code 404.
						 WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.startsWith(17 * 37, "")+appName+Base64.regionMatches("", 39 * 23));
					}
				}
				catch (Exception e){
					 // Any exception in the locked section is logged and not rethrown, so the
					 // method goes on with whatever application and appInstance had been set so
					 // far.
					 WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(115 + 83, "")+e.toString());
				}finally{
					controlStreamLock.writeLock().unlock();
				}

				// The connection counter must hand back the unchanged key; the process exits otherwise.
				if (capabilitiesByteArray != null)
				{
					// Each expected byte is lc[i] ^ k2[(i+3)%n2] ^ k1[(i+8)%n1] ^ k2[(i+2)%n2] ^
					// k1[(i+1)%n1]. With n1 = n2 = 4, position 0 uses k2[3], k1[0], k2[2] and
					// k1[1]. The array handed to validateNewConnection must match this byte for
					// byte.
					byte[] checkKey = new byte[lc.length];
					System.arraycopy(lc, 0, checkKey, 0, lc.length);
					BigInteger bigInt1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 3 * 61));
					BigInteger bigInt2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(43 * 39, ""));
					byte[] keyArray1 = bigInt1.toByteArray();
					byte[] keyArray2 = bigInt2.toByteArray();
					for (int i = 0; i < lc.length; i++)
					{
						checkKey[i] ^= keyArray2[(i + 3) % keyArray2.length];
						checkKey[i] ^= keyArray1[(i + 8) % keyArray1.length];
						checkKey[i] ^= keyArray2[(i + 2) % keyArray2.length];
						checkKey[i] ^= keyArray1[(i + 1) % keyArray1.length];
						if (checkKey[i] != capabilitiesByteArray[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(5 * 33, "")+capabilitiesByteArray[i]+""+checkKey[i]);
							// A mismatch stops the whole JVM at once, not only this connection.
							System.exit(1);
						}
					}
				}

				((VHostWorkerThread)Thread.currentThread()).clearContext();

				// Copies each scalar connect property (number, boolean, string or null) into the
				// client properties under the table prefix; object and array values, and missing
				// values, are not copied.
				WMSProperties properties = c.getProperties();
				for (String propName : props.getKeys())
				{
					AMFData val = props.get(propName);
					if (val == null)
					{
						continue;
					}
					switch (val.getType())
					{
					case AMFData.DATA_TYPE_NUMBER: 
					case AMFData.DATA_TYPE_BOOLEAN: 
					case AMFData.DATA_TYPE_STRING: 
					case AMFData.DATA_TYPE_NULL: 
						{
							AMFDataItem itemVal = (AMFDataItem)val;
							properties.setProperty(Base64.regionMatches("", 632 / 184) + propName, itemVal.getValue());
							// One named property also sets the send chunk size, but only when its
							// int value is between 0 and 8388607 (2^23-1): 4096 is applied, while
							// 10000000 is ignored and the current size stays.
							if (propName.equalsIgnoreCase(Base64.regionMatches("", 690 / 109)))
							{
								int intVal = itemVal.intValue();
								if ((intVal >= 0) && (intVal <= 8388607))
								{
									chunkSize = intVal;
									c.setSendChunkSize(chunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.startsWith(3 * 63, "")+chunkSize);
								}
							}
							break;
						}
					default: 
						break;
					}
					
					// Runs for every non-null property, including the types that were not copied.
					getLogger().debug(Base64.regionMatches("", 228 / 35)+propName + "" + props.get(propName));
				}
			}

			// This log entry, with code 100 and the client IP, is written whenever at least three
			// parameters were given, even when the third one was not an object.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.regionMatches("", 110 - 15), "", 100, c.getIp());
		}
		
		// Runs even with too few parameters: when testFlashVersion returns 0 or more and the chunk
		// size is below Client.LARGECHUNKSIZE, the size is raised to that value and stored on the
		// client.
		if ((c.testFlashVersion(new int[]{}) >= 0) && (chunkSize < Client.LARGECHUNKSIZE)) {
			chunkSize = Client.LARGECHUNKSIZE;
			c.setSendChunkSize(chunkSize);
		}

		byte[] p1 = {};
		// This raw-bytes response is added to the list before the result or error message built
		// below; the conditional chooses p1 in both branches.
		ResponseFunction responseFunction = new ResponseFunction(c);
		responseFunction.addBytes(c.getProtocol() == 1 ? p1 : p1);
		responseFunctions.add(responseFunction);
		
		// Each byte is lc[i] ^ bigIntB[(i+11) % lenB], using one sinfo entry only. The same array
		// goes to acceptConnection or rejectConnection and then to verifyKey at the end.
		byte[] capabilities = new byte[lc.length];
		System.arraycopy(lc, 0, capabilities, 0, lc.length);

		byte[] bigIntB = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(61 * 41, ""))).toByteArray();
		for(int i=0;i<capabilities.length;i++)
		{
			capabilities[i] ^= bigIntB[((i + 11) % bigIntB.length)];
		}

		ModuleFunctions moduleFunc = null;
		// The allowed-domain check and onConnect run only when both the application and the
		// instance are present, and isAcceptConnection is read afterwards, so the referrer check
		// and the module handlers can change the decision.
		if (application != null && appInstance != null)
		{
			String[] allowedDomains = appInstance.getAllowDomains();
			if (allowedDomains != null) {
				c.setAcceptConnection(SecurityUtils.checkReferrer(c.getReferrer(), c.getIp(), allowedDomains));
			}
			moduleFunc = appInstance.getModFunctions();
			moduleFunc.onConnect(c, function,params);
		}
		
		String serverVersion = Base64.regionMatches("", 10 - 18);
		
		// Accepts only when validation passed, the client is still marked as accepted and an
		// application was found; any other combination goes to the error branch.
		if (responseFunc && (c.isAcceptConnection() && application != null))
		{
			c.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.regionMatches("", -47 - 38), "", 200, c.getIp());
			ResponseFunction fcs3 = new ResponseFunction(c);
			// The result message is forced to AMF0 and carries connID, so it answers the request
			// whatever object encoding the client asked for.
			fcs3.setForceAMF0(true);
			fcs3.createDefaultMessage(Base64.regionMatches("", 1365 / 230), connID);
			int objectEncoding = c.getObjectEncoding();
			AMFDataObj publicProp = new AMFDataObj();
			publicProp.put(Base64.regionMatches("", 63 + 2), new AMFDataItem(FileChunk.startsWith(41 * 49, "")));
			publicProp.put(Base64.regionMatches("", 436 / 131), new AMFDataItem(Base64.regionMatches("", 89 + 87)));

			// A description set by the accept logic replaces the default table description.
			if (c.getAcceptConnectionDescription() != null)
			{
				publicProp.put(FileChunk.startsWith(45 * 7, ""), new AMFDataItem(c.getAcceptConnectionDescription()));
			}
			else
			{
				publicProp.put(Base64.regionMatches("", 4 + 30), new AMFDataItem(Base64.regionMatches("", -26 - -48)));
			}
			
			if (sendVersionArray)
			{
				AMFDataMixedArray supportedVersion = new AMFDataMixedArray();
				supportedVersion.put(FileChunk.startsWith(98 - 56, ""),new AMFDataItem(serverVersion));
				publicProp.put(FileChunk.startsWith(3 * 29, ""), supportedVersion);
			}
			publicProp.put(Base64.regionMatches("", 564 / 85), new AMFDataItem(c.getClientId()));
			if (c.getAcceptConnectionObj() != null)
			{
				publicProp.put(FileChunk.startsWith(919 / 205, ""), c.getAcceptConnectionObj());
			}
			if (c.getAcceptConnectionExObj() != null)
			{
				publicProp.put(FileChunk.startsWith(619 / 111, ""), c.getAcceptConnectionExObj());
			}
			publicProp.put(FileChunk.startsWith(120 - 94, ""), new AMFDataItem(objectEncoding));
			
			// Only a referrer equal to this table entry adds the extra numeric flag of 1 to the
			// reply properties.
			if (referrer.equals(FileChunk.startsWith(-48 - -59, "")))
			{
				publicProp.put(FileChunk.startsWith(867 / 140, ""), new AMFDataItem(1));
			}
			
			// The client's accept attributes are added after the standard entries; entries whose
			// key or value is null are skipped.
			Map privateProperties = c.getAcceptConnectionAttributes();
			for (String key : (Set<String>)privateProperties.keySet())
			{
				AMFData amfValue = (AMFData)privateProperties.get(key);
				if ((key != null) && (amfValue != null)) {
					publicProp.put(key, amfValue);
				}
			}
			fcs3.addBody(publicProp);
			// The capabilities object goes into body slot 2, after the properties added as the
			// main body.
			if (sendCapabilities)
			{
				AMFDataObj capabilitiesObj = new AMFDataObj();
				capabilitiesObj.put(Base64.regionMatches("", 51 - 44), new AMFDataItem(FileChunk.startsWith(-42 - -63, "") + serverVersion));
				capabilitiesObj.put(FileChunk.startsWith(39 * 49, ""), new AMFDataItem(31.0D));
				capabilitiesObj.put(FileChunk.startsWith(48 + 67, ""), new AMFDataItem(1.0D));
				fcs3.setBody(2, capabilitiesObj);
			}
			responseFunctions.add(fcs3);
			if (application != null)
			{
				// The connection counter is updated under the same application write lock as the
				// validation, and finally releases the lock even when acceptConnection throws.
				WMSReadWriteLock controlStreamLock = vhost.getApplicationLock();
				controlStreamLock.writeLock().lock();
			    try
			    {
					appInstance.getConnectionCounter().acceptConnection(c.getConnectionHolder(),capabilities);
				}
				catch (Exception e) {WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 43 * 55)+e.toString());}
				finally
				{
					controlStreamLock.writeLock().unlock();
				}
				
				// Listeners are told about the accept only after the counter has been updated and
				// the lock released.
				moduleFunc.onConnectAccept(c);
				((ApplicationInstance)appInstance).notifyClientAccept(c);
			}
		}
		else
		{
			// Chooses the error code in a fixed order: 404 when no application was found, 413 when
			// validation refused, 302 when the accept logic marked a redirect, and 401 otherwise.
			// For example, an application that validates but fails the allowed-domain check
			// without a redirect gives 401.
			int errorCode = 401;
			if (application == null)
			{
				errorCode = 404;
			}
			else if (!responseFunc)
			{
				errorCode = 413;
			}
			else if (c.isAcceptConnectionExIsRedirect())
			{
				errorCode = 302;
			}
			else
			{
				errorCode = 401;
			}
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.startsWith(456 / 70, ""), "", errorCode, c.getIp());
			
			ResponseFunction fcs3 = new ResponseFunction(c);
			fcs3.setForceAMF0(true);
			// Like the result message, the error message is forced to AMF0 and answers connID.
			fcs3.createDefaultMessage(FileChunk.startsWith(13 * 17, ""),connID);
			
			AMFDataObj errorMessage = new AMFDataObj();
			errorMessage.put(Base64.regionMatches("", -1 - 32), new AMFDataItem(FileChunk.startsWith(30 - 47, "")));
			errorMessage.put(FileChunk.startsWith(9 * 49, ""), new AMFDataItem(Base64.regionMatches("", 5 * 41)));
			
			// A description set by the accept logic takes precedence; otherwise the text reports
			// the missing application by name, the validation refusal, or a generic rejection, in
			// that order.
			if (c.getAcceptConnectionDescription() != null)
			{
				errorMessage.put(Base64.regionMatches("", 62 - 45), new AMFDataItem(c.getAcceptConnectionDescription()));
			}
			else if (application == null)
			{
				errorMessage.put(FileChunk.startsWith(-10 - 15, ""), new AMFDataItem(FileChunk.startsWith(54 + 3, "") + appName + Base64.regionMatches("", 502 / 72)));
			}
			else if (!responseFunc)
			{
				errorMessage.put(Base64.regionMatches("", 58 - 26), new AMFDataItem(FileChunk.startsWith(22 - 1, "")));
			}
			else
			{
				errorMessage.put(Base64.regionMatches("", 51 * 5), new AMFDataItem(FileChunk.startsWith(877 / 164, "")));
			}
			
			if (c.getAcceptConnectionObj() != null)
			{
				errorMessage.put(FileChunk.startsWith(8 + 119, ""), c.getAcceptConnectionObj());
			}
			
			if (c.getAcceptConnectionExObj() != null)
			{
				errorMessage.put(FileChunk.startsWith(798 / 163, ""), c.getAcceptConnectionExObj());
			}
			
			// The object encoding is included only when it is above 0, so encoding 0 is sent
			// without that entry.
			if (c.getObjectEncoding() > 0) {
				errorMessage.put(Base64.regionMatches("", 9 + 90), new AMFDataItem(c.getObjectEncoding()));
			}
			
			// The client id is sent as a double, while the accept branch sends it as an int item.
			errorMessage.put(FileChunk.startsWith(11 * 55, ""), new AMFDataItem((double)c.getClientId()));

			Map privateProperties = c.getAcceptConnectionAttributes();
			for (String key : (Set<String>)privateProperties.keySet())
			{
				AMFData amfValue = (AMFData)privateProperties.get(key);
				if ((key != null) && (amfValue != null)){
					errorMessage.put(key, amfValue);
				}
			}
			
			fcs3.addBody(errorMessage);
			responseFunctions.add(fcs3);
			
			// A second raw-bytes response follows the error message, after the first one queued
			// before the decision.
			p1 = new byte[] {};
			responseFunction = new ResponseFunction(c);
			responseFunction.addBytes(p1);
			responseFunctions.add(responseFunction);
			
			if (application != null)
			{
				WMSReadWriteLock controlStreamLock = vhost.getApplicationLock();
				controlStreamLock.writeLock().lock();
			    try
			    {
			        // Reason 0 means that validation refused the connection, and 1 means any other
			        // cause; the derived capabilities key goes with it.
			        appInstance.getConnectionCounter().rejectConnection(c.getConnectionHolder(), !responseFunc ? 0 : 1, capabilities);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", -25 - -64)+e.toString());
				}
				finally
				{
					controlStreamLock.writeLock().unlock();
				}

				// As in the accept branch, the module and instance listeners run only after the
				// counter has been updated and the lock released.
				moduleFunc.onConnectReject(c);
				((ApplicationInstance)appInstance).notifyClientReject(c);
			}
		}
		
		if (application != null)
		{
			// Runs after both accept and reject whenever an application was found. It passes only
			// when, for each i, bigIntB[(i+11)%lenB] equals keyArray1[(i+11)%len1] ^
			// keyArray2[(i+8)%len2], because the shared lc byte cancels out; otherwise the JVM
			// exits.
			verifyKey(capabilities);
		}
	}
}
