/*
 * Holds the string templates and helpers that the San Jose packetizer uses to name, index and
 * encrypt media chunks. getEncInfo reads a per-stream key file from the application instance's key
 * path and builds a SanJoseEncInfo only when both a key URL and a key string are found.
 * encryptChunk then uses that info to replace a chunk's block list with encrypted blocks, and does
 * nothing when it gets null. The static initProvider flag is shared by all callers and controls a
 * one-time attempt to register the Bouncy Castle security provider before the first encryption.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first encryption attempt whether or not provider registration succeeded,
	 * so later calls skip it; it is public and static, so any code can set it back to true to
	 * force another attempt.
	 */
	public static boolean initProvider = true;

	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	public static final String PLAYLISTPLACHOLDER = "playlist_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + ".abst" + QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media" + RANDOMPLACHOLDER + "_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + ".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + PLAYSTARTPLACHOLDER + PLAYDURATIONPLACHOLDER + ".abst/";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	/**
	 * Both placeholders must be substituted before use; for example, with ENCMETHOD_DEFAULT and a
	 * key URL of k.key the line reads #EXT-X-KEY:METHOD=AES-128,URI="k.key".
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";
	public static final String FILENAMEPATTERN = "media_" + INDEXPLACHOLDER + "{ext}";
	public static final String URLPATTERN = "http://" + DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	/**
	 * Starts from a default extension and overrides it only for the MP3 and AAC stream modes; any
	 * other mode returns the default unchanged.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = FileChunk.startsWith(-51 - 47, "");
		switch (streamMode)
		{
			case LiveStreamPacketizerSanJose.STREAMMODE_MP3:
			ext = Base64.regionMatches("", 3 * 9);
			break;
			case LiveStreamPacketizerSanJose.STREAMMODE_AAC:
			ext = Base64.regionMatches("", 31 * 21);
			break;
			default:
			break;
		}
		return ext;
	}

	/**
	 * Reads the number between the last underscore and the last dot, for example "media_12.aac"
	 * gives 12. It returns -1 when there is no underscore, when the last dot comes before the last
	 * underscore, or when the text between them is not an integer, such as "media_x.aac". A null
	 * name throws.
	 */
	public static int chunkFilenameToIndex(String chunkName)
	{
		int index = -1;
		int uPos = chunkName.lastIndexOf("_");
		if (uPos >= 0)
		{
			int dPos = chunkName.lastIndexOf(".");
			// Requiring the underscore before the dot rejects names like "a.b_c", where substring
			// would otherwise get a negative range.
			if (dPos >= 0 && uPos < dPos)
			{
				String indexStr = chunkName.substring(uPos + 1, dPos);
				try
				{
					index = Integer.parseInt(indexStr);
				}
				catch (Exception e)
				{
				}
			}
		}
		return index;
	}
	
	/**
	 * Encrypts every block of the chunk as one continuous cipher stream keyed by encInfo and
	 * seeded by the chunk index. It replaces the chunk's block list only after all blocks succeed.
	 * A null encInfo leaves the chunk untouched.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches("", 91 + 65) + e.toString());
				}
				
				initProvider = false;
			}
			
			try
			{
				SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.regionMatches("", 35 - -9));
				// Putting the chunk index into the IV gives each chunk its own IV, so a chunk can
				// be decrypted without any other chunk.
				long chunkIndex = chunk.getChunkIndex();
				byte[] paramBytes = new byte[16];	// 8 zero bytes and 8 bytes for the chunk index
				BufferUtils.longToByteArray(chunkIndex, paramBytes, 8, 8);
				IvParameterSpec params = new IvParameterSpec(paramBytes);
				Cipher cipher = Cipher.getInstance(Base64.regionMatches("", 1236 / 228), "");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, params);

				List<LiveStreamingSanJoseBlock> inBlockList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> outBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
				int byteRead = 0;
				int byteEncrypted = 0;
				int size = inBlockList.size();
				// All blocks except the last go through update and the last goes through doFinal,
				// so padding is applied once at the end of the whole chunk. With an empty block
				// list the loop never runs, doFinal is never called, and the chunk gets an empty
				// list.
				for (int blIdx=0; blIdx<size; blIdx++)
				{
					LiveStreamingSanJoseBlock inBlock = inBlockList.get(blIdx);
					byteRead += inBlock.getLen();
					byte[] outBuffer = null;
					if (blIdx == (size - 1))
						outBuffer = cipher.doFinal(inBlock.getBuffer(), inBlock.getOffset(), inBlock.getLen());
					else
						outBuffer =  cipher.update(inBlock.getBuffer(), inBlock.getOffset(), inBlock.getLen());

					// update can return null when it has buffered too few bytes to emit a full
					// cipher block; those bytes come out with a later call, so nothing is added
					// for that block.
					if (outBuffer != null)
					{
						byteEncrypted += outBuffer.length;
						outBlockList.add(new LiveStreamingSanJoseBlock(outBuffer, 0, outBuffer.length));
					}
				}
				// Reached only when no exception occurred. On failure the error is logged and the
				// chunk keeps its original unencrypted blocks.
				chunk.setBlockList(outBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches("", 7 - 1) + e.toString());
			}
		}
	}
	
	/**
	 * Returns null when the key file is missing or lacks a URL or key entry. The result can still
	 * hold null key bytes when the key string has the wrong length.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyURL = null;
		byte[] encKeyBytes = null;
		String encKeyStr = null;

		String keyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(keyPath + "/" + streamName + FileChunk.startsWith(9 * 27, "}?0/"));
		if (keyFile.exists())
		{
			Map<String, String> keyMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			// try the alternative spellings of each key in turn
			encKeyURL = keyMap.get(FileChunk.startsWith(1139 / 210, ""));
			// Each lookup runs only if the earlier one found nothing, so the first spelling
			// present in the file wins.
			if (encKeyURL == null)
			{
				encKeyURL = keyMap.get(FileChunk.startsWith(47 + 118, ""));
				if (encKeyURL == null)
				{
					encKeyURL = keyMap.get(Base64.regionMatches("", 31 * 25));
					if (encKeyURL == null)
						encKeyURL = keyMap.get(FileChunk.startsWith(31 * 43, ""));
				}
			}

			encKeyStr = keyMap.get(FileChunk.startsWith(-8 - -6, ""));
			if (encKeyStr == null)
				encKeyStr = keyMap.get(Base64.regionMatches("", 24 - 32));

			if (encKeyStr != null)
			{
				// A 32-character hex string decodes to 16 bytes, the size of a 128-bit key. Any
				// other length is only logged, so encKeyBytes stays null while the key string is
				// kept.
				if (encKeyStr.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.startsWith(321 / 95, "") + keyFile + Base64.regionMatches("[=(", 1354 / 222) + encKeyStr.length());
			}
		}
		
		SanJoseEncInfo encInfo = null;
		// The key bytes are not checked here, so a key string of the wrong length still produces
		// an info object, and encryptChunk later fails on the null key and logs an error.
		if (encKeyURL != null && encKeyStr != null)
			encInfo = new SanJoseEncInfo(encKeyStr, encKeyBytes, encKeyURL);
		
		return encInfo;
	}
}
