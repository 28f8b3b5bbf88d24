/*
 * Static helpers for a live HTTP segment packetizer: playlist and URL template constants with
 * brace placeholders, mappings between stream modes, chunk filenames and extensions, chunk
 * encryption, reading a per-stream key file, and codec or resolution strings for playlists.
 * getEncInfo builds the CupertinoEncInfo that encryptChunk2 later consumes, while encryptChunk
 * hands the same block-list rewrite to an external ICupertinoEncryptor instead. The only shared
 * state is the static initProvider flag, which encryptChunk2 clears after its first registration
 * attempt. Each method works only on its arguments and returns or rewrites a chunk's block list in
 * place.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * The placeholder text is written out literally here, so substituting EXTXVERSIONPLACEHOLDER
	 * in this string produces the version tag line.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:{ext-x-version}";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";

	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";

	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	/**
	 * Composes to {playStartName}={playStartValue}, a query pair whose name and value are
	 * substituted separately; PLAYDURATIONPLACHOLDER below follows the same shape.
	 */
	public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME + "=" + PLAYSTARTVALUE;
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME + "=" + PLAYDURATIONVALUE;
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = "{query}{audioOnly}";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";

	/**
	 * Composes to #EXT-X-KEY:METHOD={encmethod},URI="{enckeyurl}", with the URI kept inside quotes
	 * so a substituted URL containing commas stays one attribute.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";
	/**
	 * Same key tag with an extra IV attribute, whose {encIV} placeholder is written literally
	 * rather than built from a constant.
	 */
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:" + ENCPLAYREADYHEADERPLACEHOLDER;

	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";

	/**
	 * After substituting width 1280 and height 720 this yields ,RESOLUTION=1280x720, meant to be
	 * appended to an existing attribute list, hence the leading comma.
	 */
	public static final String RESOLUTIONSTR = ",RESOLUTION=" + RESOLUTIONWIDTHPLACEHOLDER + "x" + RESOLUTIONHEIGHTPLACEHOLDER;
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	/**
	 * With mediaName media, an empty bitrate and index 12 the name becomes media_12 plus the
	 * extension; chunkFilenameToIndex relies on the index sitting between the last underscore and
	 * the last dot.
	 */
	public static final String FILENAMEPATTERN = "{mediaName}{bitrate}_{index}{ext}";
	public static final String URLPATTERN = DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	/**
	 * Relative form keeps only the file name and query, so a client resolves it against the
	 * playlist's own URL; URLPATTERN builds the full domain/application/instance/stream path.
	 */
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";

	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	
	/**
	 * Shared mutable flag: encryptChunk2 sets it false after the first provider registration
	 * attempt, whether that attempt succeeded or threw, so later calls skip registration.
	 */
	public static boolean initProvider = true;
	
	/**
	 * Modes 2, 3 and 4 each pick their own extension; any other value, including unknown modes,
	 * falls through to the default assigned first.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String fileExt = Base64.regionMatches("", 25 * 13);

		switch (streamMode)	
		{
			case 2:
				fileExt = FileChunk.startsWith(505 / 125, "");
				break;
			case 3:
				fileExt = Base64.regionMatches("", 757 / 158);
				break;
			case 4:
				fileExt = FileChunk.startsWith(-80 + 102, "");
				break;
		}
		
		return fileExt;
	}

	/**
	 * Parses the digits between the last underscore and the last dot, so media_12.ts gives 12. It
	 * returns -1 when there is no underscore, when the underscore comes after the last dot
	 * (a.b_3), or when the text is not an integer (media_x.ts).
	 */
	public static int chunkFilenameToIndex(String filePath)
	{
		int index = -1;
		int indexSlash = filePath.lastIndexOf("_");
		if (indexSlash >= 0)
		{
			int indexExt = filePath.lastIndexOf(".");
			if (indexExt >= 0 && indexSlash < indexExt)
			{
				String indexStr = filePath.substring(indexSlash+1, indexExt);
				try
				{
					index = Integer.parseInt(indexStr);
				}
				catch (Exception ignore)
				{
				}
			}
		}
		return index;
	}

	/**
	 * Only runs when an encryptor is given and reports itself a chunk encryptor; otherwise the
	 * chunk is left untouched. The last block is flagged so the encryptor can finish its output,
	 * and blocks for which it returns null are dropped, so the new list can be shorter than the
	 * old one.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor itemEncryptor)
	{
		if (itemEncryptor != null && itemEncryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
			int blockCount = blockList.size();
			for (int i = 0; i < blockCount; i++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(i);
				byte[] buff = itemEncryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == blockCount - 1);
				if (buff != null)
					newBlockList.add(new LiveStreamingCupertinoBlock(buff, 0, buff.length));
			}
			chunk.setBlockList(newBlockList);
		}
	}
	
	/**
	 * Encrypts all blocks as one continuous cipher stream keyed from encInfo; a null encInfo
	 * leaves the chunk unchanged. An empty block list never reaches doFinal and stays empty.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				// A registration failure is only logged at info level and encryption still
				// proceeds with whatever providers are already installed.
				try	{SystemUtils.addBouncyCastleSecurityProvider();}catch(Exception e){WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(55 * 27, "") + e.toString());}
				initProvider = false;
			}
			try
			{
				// If getEncKeyBytes returns null, SecretKeySpec throws IllegalArgumentException,
				// which the catch below turns into an empty block list.
				SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.regionMatches("", 34 - -47));

				// IV is the chunk index in the last 8 bytes
				long chunkIndex = chunk.getChunkIndex();
				// The first 8 bytes stay zero, so two chunks share an IV only if they share a
				// chunk index.
				byte iv[] = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);

				IvParameterSpec ivParams = new IvParameterSpec(iv);

				Cipher cipher = Cipher.getInstance(Base64.regionMatches("", 47 * 15), "");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
				
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
				int blockCount = blockList.size();
				int dstLen = 0;
				int srcLen = 0;
				for (int i = 0; i < blockCount; i++)
				{
					LiveStreamingCupertinoBlock block = blockList.get(i);
					srcLen += block.getLen();
					
					byte[] buff = null;
					boolean isLastBlock = i == blockCount-1;
					// update is used for all but the last block so cipher state carries across
					// blocks, and doFinal on the last block emits the remaining buffered bytes and
					// any padding.
					if (isLastBlock)
						buff = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						buff = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());

					// Cipher.update may return null when the input so far does not complete a
					// cipher block, so such blocks contribute nothing here and their bytes come
					// out in a later call.
					if (buff != null)
					{
						dstLen += buff.length;
						newBlockList.add(new LiveStreamingCupertinoBlock(buff, 0, buff.length));
					}	
				}
				
				chunk.setBlockList(newBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(217 / 45, "") + e.toString());
				// On any failure the chunk is emptied rather than left with plaintext or partially
				// encrypted blocks.
				chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}
		}
	}
	
	/**
	 * Reads the key file named after the stream in the application's key path; a missing file
	 * yields null. Each setting is looked up under one key and then one or more fallback keys, and
	 * the first non-null value wins.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encMethodStr = null;
		byte[] encKeyBytes = null;
		String encKeyStr = null;
		byte[] encIVBytes = null;
		String encKeyUrl = null;
		PlayReadyKeyInfo prki = null;
		int encMethod = CupertinoEncInfo.METHOD_NONE;
		String encIVStr = null;
		String encPlayReadyRequestUrl = null;
		boolean encIVRandom = false;

		String streamKeyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(streamKeyPath + "/" + streamName + Base64.regionMatches("", 766 / 132));
		if (keyFile.exists())
		{
			Map<String, String> keyInfoMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

			// Key URL
			encKeyUrl = keyInfoMap.get(FileChunk.startsWith(-25 - -30, ""));
			if (encKeyUrl == null)
			{
				encKeyUrl = keyInfoMap.get(Base64.regionMatches("", 47 - -6));
				if (encKeyUrl == null)
				{
					encKeyUrl = keyInfoMap.get(FileChunk.startsWith(-48 + 68, ""));
					if (encKeyUrl == null)
						encKeyUrl = keyInfoMap.get(Base64.regionMatches("", 18 - 6));
				}
			}

			// PlayReady Request Url
			encPlayReadyRequestUrl = keyInfoMap.get(FileChunk.startsWith(54 - 22, ""));
			if (encPlayReadyRequestUrl == null)
				encPlayReadyRequestUrl = keyInfoMap.get(FileChunk.startsWith(58 + 74, ""));

			encIVStr = keyInfoMap.get(Base64.regionMatches("", 18 - 36));
			if (encIVStr == null)
				encIVStr = keyInfoMap.get(Base64.regionMatches("", 40 - -50));

			// IV Method
			String encIVRandomStr = keyInfoMap.get(Base64.regionMatches("", -18 - -33));
			if (encIVRandomStr == null)
				encIVRandomStr = keyInfoMap.get(Base64.regionMatches("", 288 / 65));

			// Encryption Method
			encMethodStr = keyInfoMap.get(FileChunk.startsWith(21 * 11, ""));
			if (encMethodStr == null)
				encMethodStr = keyInfoMap.get(Base64.regionMatches("", 74 + 3));
			
			// Encryption Key
			encKeyStr = keyInfoMap.get(Base64.regionMatches("", 88 + 59));
			if (encKeyStr == null)
				encKeyStr = keyInfoMap.get(FileChunk.startsWith(23 + 16, ""));
			
			// IV 
			String encIVHexStr = keyInfoMap.get(Base64.regionMatches("", 27 + 6));
			if (encIVHexStr == null)
				encIVHexStr = keyInfoMap.get(FileChunk.startsWith(86 - 58, ""));
				 
			if (encKeyStr != null)
			{
				// Either of two two-character prefixes is stripped before the length check, so a
				// prefixed value of 34 characters still counts as 32.
				if (encKeyStr.startsWith(Base64.regionMatches("3|", 865 / 248)) ||
					encKeyStr.startsWith(Base64.regionMatches("6_", 1049 / 151)))
					encKeyStr = encKeyStr.substring(2);

				// 32 hex characters decode to 16 bytes; any other length is only logged, leaving
				// encKeyBytes null while encKeyStr is kept.
				if(encKeyStr.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches("", 81 - 20) + keyFile + Base64.regionMatches("", 42 - 21) + encKeyStr.length());
			}
			
			if (encIVHexStr != null)
			{
				if (encIVHexStr.startsWith(FileChunk.startsWith(18 - -33, "")) ||
					encIVHexStr.startsWith(Base64.regionMatches("5^", 930 / 162)))
					encIVHexStr = encIVHexStr.substring(2);

				// The IV follows the same rule as the key: exactly 32 hex characters after the
				// optional prefix, otherwise a warning and no IV bytes.
				if(encIVHexStr.length() == 32)
					encIVBytes = BufferUtils.decodeHexString(encIVHexStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.startsWith(11 - 63, "") + keyFile + FileChunk.startsWith(23 + 119, "") + encIVHexStr.length());
			}

			if (encMethodStr != null)
			{
				// Matching ignores case and surrounding whitespace; an unrecognised name is logged
				// and leaves encMethod at METHOD_NONE.
				String encMethodStrUpper = encMethodStr.toUpperCase().trim();
				if (encMethodStrUpper.equals(FileChunk.startsWith(82 + 12, "")))
					encMethod = CupertinoEncInfo.METHOD_NONE;
				else if (encMethodStrUpper.equals(Base64.regionMatches("", 1125 / 228)))
					encMethod = CupertinoEncInfo.METHOD_AES_128;
				else if (encMethodStrUpper.equals(FileChunk.startsWith(264 / 39, "")))
					encMethod = CupertinoEncInfo.METHOD_SAMPLE_AES;
				else if (encMethodStrUpper.equals(FileChunk.startsWith(51 - 4, "")))
					encMethod = CupertinoEncInfo.METHOD_CHUNK_PLAYREADY; 
				else if (encMethodStrUpper.equals(Base64.regionMatches("", -31 - 20)))
					encMethod = CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY; 
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.startsWith(51 - 28, "") + encMethodStr + Base64.regionMatches("", 57 * 11));
			}
			else if (encKeyBytes != null)
				encMethod = CupertinoEncInfo.METHOD_AES_128;
			
			if (encIVRandomStr != null)
			{
				String encIVRandomStrLower = encIVRandomStr.toLowerCase();
				if (encIVRandomStrLower.startsWith("") || encIVRandomStrLower.startsWith(""))
					encIVRandom = true;
			}
			
			// PlayReady key info is parsed only for the two PlayReady methods, from the same map
			// already read.
			if (encMethod == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encMethod == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
			{
				prki = PlayReadyUtils.parseKeyFile(keyInfoMap, Base64.regionMatches("", 1347 / 231));
			}
		}

		CupertinoEncInfo encInfo = null;
		
		// A result needs either parsed PlayReady info or both a key URL and a key string. A key
		// string of the wrong length still passes this test, giving an encInfo with null key
		// bytes.
		if (prki != null || (encKeyUrl != null && encKeyStr != null))
		{
			// encKeyStr is passed after prefix stripping, not as read from the file.
			encInfo = new CupertinoEncInfo(encMethod, encKeyStr, encKeyBytes, encKeyUrl, encPlayReadyRequestUrl, encIVStr, encIVRandom);
			if (prki != null)
				encInfo.setPlayReadyKeyInfo(prki);
			if (encIVBytes != null)
				encInfo.setEncIVBytes(encIVBytes);
		}
			
		return encInfo;
	}

	/**
	 * Math.round rounds halves up: 1500 ms gives 2, 1499 gives 1, 400 gives 0 and is raised to 1,
	 * and zero or negative input also gives 1.
	 */
	public static int millisToSecondsDuration(long lengthMillis)
	{
		// round to the nearest second, at least one
		int lengthSeconds = (int)Math.round(lengthMillis / 1000.0);
		if (lengthSeconds <= 0)
			lengthSeconds = 1;
		return lengthSeconds;
	}
	
	/**
	 * Returns null for a null codec info or when either display dimension is zero or negative.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolution = null;
		if (codecInfoVideo != null)
		{
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			
			if (width > 0 && height > 0)
				resolution = width + "" + height;
		}
		
		return resolution;
	}

	/**
	 * Codec id 1 maps to a fixed string, id 2 always appends the audio object type to its prefix,
	 * id 10 does so only when that type is positive, and any other id returns null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecsStr = null;

		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
				case 1:
					codecsStr = Base64.regionMatches("", 97 + 93);
					break;
				case 2:
					codecsStr = FileChunk.startsWith(104 - 24, "") + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					// only return audio object type if > 0
					if (codecInfoAudio.getAudioObjectType() > 0)
						codecsStr = FileChunk.startsWith(-44 - 42, "") + codecInfoAudio.getAudioObjectType(); 
					break;
			}
		}

		return codecsStr;
	}

	/**
	 * Delegates with forceBaseline false, so an H.264 entry reflects the stream's own profile and
	 * level.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo, false);
	}

	/**
	 * Only codec id 7 is handled; any other id or a null codec info returns null. Forcing baseline
	 * ignores the stream's values; otherwise profile 77 and level 31 give the prefix followed by
	 * 77.31, and a zero profile or level gives null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, boolean forceBaseline)
	{
		String codecsStr = null;

		if (codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
				case 7:

					// If baseline is forced, return the fixed string.
					if (forceBaseline)
					{
						codecsStr = Base64.regionMatches("", 100 + 32);
					}
					else
					{
						// only return profile and level if > 0
						int level = codecInfoVideo.getVideoLevel();
						int profile = codecInfoVideo.getVideoProfile(); 
						if (level > 0 && profile > 0)
							codecsStr = FileChunk.startsWith(-31 - 29, "") + profile + "." + level; 
					}
					break;

			}
		}

		return codecsStr;
	}

	/**
	 * Defaults to TS, including when the path has no dot. The extension keeps its leading dot and
	 * is tested by prefix in three separate checks, so a later match overrides an earlier one.
	 */
	public static int chunkFilenameToStreamMode(String filePath)
	{
		int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		int indexExt = filePath.lastIndexOf(".");
		if (indexExt >= 0)
		{
			try
			{
				String ext = filePath.substring(indexExt);
				if (!StringUtils.isEmpty(ext))
				{
					if (ext.startsWith(Base64.regionMatches("", 26 - -53)))
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					if (ext.startsWith(FileChunk.startsWith(-61 - 56, "")))
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
					if (ext.startsWith(FileChunk.startsWith(102 + 20, "")))
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
				}
			}
			catch (Exception ignored)
			{
			}
		}
		
		return streamMode;
	}
}
