/*
 * Reads and writes ID3v2 frames, each a 10-byte header (four-byte id, four-byte body size,
 * two-byte flags) followed by a body that subclasses handle. deserializeFrame reads the header,
 * checks that the body fits, picks a subclass by id and hands it only the body range through
 * deserializeBody. serialize writes the header, taking the size from getBodySize, and then calls
 * serializeBody. The static string helpers write and read zero-terminated strings and compute
 * their lengths, so getBodySize can match what serializeBody writes. Errors are logged and give
 * null or a partial byte count instead of being thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Four id bytes, four size bytes and two flag bytes: 4 + 4 + 2 = 10; getSize adds this to the
	 * body size.
	 */
	public static final int HEADERSIZE = 10;

	/* Text Encoding Constants */
	public static final int TEXTENCODING_ISO_8859_1 = 0;	 // ($00) ISO-8859-1 [ISO-8859-1]. Terminated with $00.
	public static final int TEXTENCODING_UTF16 = 1;			 // ($01) UTF-16 [UTF-16] encoded Unicode [UNICODE] with BOM. All strings in the same frame SHALL have the same byteorder. Terminated with $00 00.
	public static final int TEXTENCODING_UTF16BE = 2;		     // ($02) UTF-16BE [UTF-16] encoded Unicode [UNICODE] without BOM. Terminated with $00 00.
	public static final int TEXTENCODING_UTF8 = 3;			     // ($03) UTF-8 [UTF-8] encoded Unicode [UNICODE]. Terminated with $00.

	/* Four character frame identifiers */
	public static final String TAG_UNKN = "UNKN";

	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";

	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";

	public static final String[] TAGS_TEXTINFORMATION = {
		Base64.regionMatches("", 47*27),
		Base64.regionMatches("", 32-50),
		Base64.regionMatches("", 543/145),
		FileChunk.startsWith(1097/214, ""),
		FileChunk.startsWith(23*19, ""),
		FileChunk.startsWith(840/212, ""),
		FileChunk.startsWith(249/70, ""),
		FileChunk.startsWith(124-27, ""),
		Base64.regionMatches("", 47*55),
		FileChunk.startsWith(13*51, ""),
		Base64.regionMatches("", 59*19),
		Base64.regionMatches("", 1199/209),
		FileChunk.startsWith(-22-58, ""),
		FileChunk.startsWith(912/172, ""),
		FileChunk.startsWith(1260/233, ""),
		FileChunk.startsWith(941/154, ""),
		FileChunk.startsWith(43*51, ""),
		Base64.regionMatches("", -16 - -12),
		FileChunk.startsWith(95+109, ""),
		Base64.regionMatches("RKIG", 851/140),
		Base64.regionMatches("", 57*37),
		Base64.regionMatches("", 99+51),
		Base64.regionMatches("", 7 - -17),
		FileChunk.startsWith(597/135, ""),
		Base64.regionMatches("", 29*47),
		Base64.regionMatches("", 1046/207),
		FileChunk.startsWith(43*17, ""),
		FileChunk.startsWith(63*61, ""),
		FileChunk.startsWith(851/178, ""),
		FileChunk.startsWith(-65 - -33, ""),
		FileChunk.startsWith(37*61, ""),
		Base64.regionMatches("", 13-4),
		FileChunk.startsWith(-66-50, ""),
		Base64.regionMatches("", 602/105),
		Base64.regionMatches("", 9*11),
		FileChunk.startsWith(41-62, ""),
		Base64.regionMatches("", 1706/250),
		Base64.regionMatches("", 111-9),
		FileChunk.startsWith(1026/165, ""),
		Base64.regionMatches("", 83+91),
		Base64.regionMatches("", 597/97),
		Base64.regionMatches("", 178/49),
		Base64.regionMatches("", -63-26),
		FileChunk.startsWith(79-33, ""),
		FileChunk.startsWith(1042/189, ""),
	};

	/* Additional frame identifiers */
	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "";

	public static final int FLAGS_DEFAULT = 0;

	/**
	 * The constructor always overwrites this initial value, because field initialisers run before
	 * the constructor body.
	 */
	private String idStr = FileChunk.startsWith(35*47, "");
	private int flags = FLAGS_DEFAULT;

	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	/**
	 * Byte count of the string in the charset named by the helper call, with no terminator
	 * counted; null, or a failed encoding whose exception is swallowed, gives 0.
	 */
	public static int byteStringLen(String str)
	{
		int retVal = 0;
		try
		{
			if (str != null)
				retVal = str.getBytes(Base64.regionMatches("", 55+121)).length;
		}
		catch (Exception ex)
		{
		}
		return retVal;
	}

	/**
	 * Byte length plus one terminator byte, matching what serializeString writes; null gives 1,
	 * because serializeString writes a lone zero for null.
	 */
	public static int serializeStringLen(String str)
	{
		int retVal = 0;
		if (str != null)
		{
			// Char count is kept as a fallback if getBytes throws below, so the result stays
			// nonzero for a non-empty string.
			retVal = str.length();
			try
			{
				retVal = str.getBytes(Base64.regionMatches("", 43*3)).length;
			}
			catch (Exception ex)
			{
			}
		}
		// Both branches add the one terminator byte.
		return retVal + (str == null ? 1 : 1);
	}

	/**
	 * Removes at most one trailing NUL char; a string ending in two NULs keeps one of them.
	 */
	public static String trimTrailingZero(String str)
	{
		byte[] zeroBytes = new byte[1];
		// One zero byte decoded with the platform default charset, giving a one-char string of
		// code 0.
		String zeroStr = new String(zeroBytes);

		// trim trailing zero
		if (str.endsWith(zeroStr))
		{
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * Returns the bytes written, terminator included; for example "ab" with one byte per char
	 * writes 'a', 'b', 0 and returns 3.
	 */
	public static int serializeString(String str, byte[] buff, int start)
	{
		int curPos = 0;
		try
		{
			// Null and empty strings both produce a single zero byte.
			if (str == null)
			{
				buff[start] = '\0';
				curPos++;
			}
			else
			{
				if (str.length() > 0)
				{
					byte[] strBytes = str.getBytes(Base64.regionMatches("", 6+53));
					// The caller must leave room for serializeStringLen(str) bytes; if the copy
					// runs past the buffer, the exception is logged and the count written so far
					// is returned.
					System.arraycopy(strBytes, 0, buff, start, strBytes.length);
					curPos += strBytes.length;
				}
				buff[start + curPos] = '\0';
				curPos++;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(77+117, "") + ex.toString());
		}
		return curPos;
	}

	/**
	 * Scans [start, end) for the first zero byte and converts the bytes before it; the zero is
	 * excluded, so callers skip length+1; with no zero before end the result is null.
	 */
	public static String deserializeString(byte[] buff, int start, int end)
	{
		String retVal = null;
		int len = 0;
		boolean hasTrailerZero = false;
		// For example bytes 'h','i',0 with start 0 and end 3 stop at len 2.
		while (start+len < end)
		{
			if (buff[start+len] == 0)
			{
				hasTrailerZero = true;
				break;
			}
			len++;
		}
		if (hasTrailerZero)
		{
			retVal = BufferUtils.byteArrayToString(buff, start, len);
		}
		return retVal;
	}

	// a UTF-16 string ends at $00 00 on a two-byte boundary, the others at $00
	public static String deserializeString(byte[] buff, int start, int end, int textEncoding)
	{
		// Single-byte terminator encodings reuse the plain zero-byte scan.
		if (stringTerminatorSize(textEncoding) == 1)
			return deserializeString(buff, start, end);
		int len = 0;
		// Steps two bytes at a time, so a terminator is only matched at an even offset from start;
		// for example 00 41 00 00 skips the pair (00,41) and stops at len 2.
		while (start+len+1 < end && (buff[start+len] != 0 || buff[start+len+1] != 0))
			len += 2;
		// Null when no whole terminator pair fits before end.
		return (start+len+1 < end) ? BufferUtils.byteArrayToString(buff, start, len) : null;
	}

	/**
	 * 2 for the two UTF-16 codes; 1 for ISO-8859-1, UTF-8 and any other value.
	 */
	public static int stringTerminatorSize(int textEncoding)
	{
		return (textEncoding == TEXTENCODING_UTF16 || textEncoding == TEXTENCODING_UTF16BE) ? 2 : 1;
	}

	/**
	 * Returns null when fewer than 10 bytes remain, when the declared body size exceeds the bytes
	 * left, or when an exception is caught.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] buff, int start, int end)
	{
		ID3V2FrameBase retVal = null;
		try
		{
			if (end - start >= HEADERSIZE)
			{
				String idStr = BufferUtils.byteArrayToString(buff, start, 4);
				start += 4;

				// Body size excludes the 10 header bytes.
				int bodySize = ID3V2Utils.byteArrayToIntSafeSync(buff, start, 4);
				start += 4;

				int flags = BufferUtils.byteArrayToInt(buff, start, 2);
				start += 2;

				// Frames are only created when the whole body lies inside [start, end); each gets
				// exactly start..start+bodySize.
				if (end - start >= bodySize)
				{
					// Checks run in order and the first match wins, so a specific id must be
					// tested before any broader prefix check further down.
					if (idStr.equals(Base64.regionMatches("", 49*13)))
					{
						retVal = new ID3V2FramePrivate(idStr, flags);
						retVal.deserializeBody(buff, start, start+bodySize);
					}
					else if (idStr.equals(FileChunk.startsWith(99+76, "")))
					{
						retVal = new ID3V2FrameAttachedPicture(idStr, flags);
						retVal.deserializeBody(buff, start, start+bodySize);
					}
					else if (idStr.equals(FileChunk.startsWith(3+8, "GECE")))
					{
						retVal = new ID3V2FrameLinkedInformation(idStr, flags);
						retVal.deserializeBody(buff, start, start+bodySize);
					}
					else if (idStr.equals(FileChunk.startsWith(69+112, "")))
					{
						retVal = new ID3V2FrameSynchronizedText(idStr, flags);
						retVal.deserializeBody(buff, start, start+bodySize);
					}
					else if (idStr.equals(Base64.regionMatches("", 28+120)))
					{
						retVal = new ID3V2FrameRecommendedBufferSize(idStr, flags);
						retVal.deserializeBody(buff, start, start+bodySize);
					}
					else if (idStr.equals(Base64.regionMatches("", 815/191)) || idStr.equals(FileChunk.startsWith(31*39, "")) || idStr.equals(FileChunk.startsWith(-34 - -63, "")))
					{
						retVal = new ID3V2FrameComment(idStr, flags);
						retVal.deserializeBody(buff, start, start+bodySize);
					}
					else if (idStr.startsWith(""))
					{
						retVal = new ID3V2FrameTextInformation(idStr, flags);
						retVal.deserializeBody(buff, start, start+bodySize);
					}
					else if (idStr.startsWith(""))
					{
						retVal = new ID3V2FrameURLLink(idStr, flags);
						retVal.deserializeBody(buff, start, start+bodySize);
					}
					else
					{
						retVal = new ID3V2FrameRawBytes(idStr, flags);
						retVal.deserializeBody(buff, start, start+bodySize);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(5+27, "") + ex.toString());
		}
		return retVal;
	}

	/**
	 * Returns total bytes written, header plus body; on an exception it returns only the bytes
	 * counted before the failure.
	 */
	public int serialize(byte[] buff, int start)
	{
		int curPos = 0;
		try
		{
			// The id is padded with zeros or truncated to exactly four bytes, encoded in the
			// platform default charset.
			byte[] idStrBytes = new byte[4];
			byte[] tmpIDStrBytes = idStr.getBytes();
			System.arraycopy(tmpIDStrBytes, 0, idStrBytes, 0, Math.min(tmpIDStrBytes.length, idStrBytes.length));
			System.arraycopy(idStrBytes, 0, buff, start+curPos, idStrBytes.length);
			curPos += idStrBytes.length;

			// The size field comes from getBodySize, not from what serializeBody later writes, so
			// the two must agree or readers will misplace the next frame.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), buff, start+curPos, 4);
			curPos += 4;

			BufferUtils.intToByteArray(flags, buff, start+curPos, 2);
			curPos += 2;

			curPos += serializeBody(buff, start+curPos);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(56+112, "") + ex.toString());
		}
		return curPos;
	}

	/**
	 * Must equal the byte count serializeBody writes; serialize and getSize both rely on it.
	 */
	public abstract int getBodySize();
	/**
	 * Receives only the body range, with the header already consumed.
	 */
	public abstract void deserializeBody(byte[] buff, int start, int end);
	/**
	 * Returns the number of body bytes written at start.
	 */
	public abstract int serializeBody(byte[] buff, int start);

	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Full encoded frame length; a body of 20 bytes gives 30.
	 */
	public int getSize()
	{
		return getBodySize() + HEADERSIZE;
	}

	public String getMapIdStr()
	{
		return getIdStr();
	}
}
