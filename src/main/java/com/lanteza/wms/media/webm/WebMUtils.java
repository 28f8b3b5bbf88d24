/*
 * Converts between codec info objects and WebM (EBML) track bytes, in both directions. The header
 * builder writes an EBML header, opens a Segment, and adds a SegInfo and a Tracks group holding at
 * most one audio and one video TrackEntry. The parsers give WebMReaderParser a local listener
 * subclass that copies track callbacks into a MediaCodecInfoAudio or MediaCodecInfoVideo. The two
 * *ToWebMTrack methods write a single TrackEntry, which can start at a given position. Every
 * writer nests its elements with pushGroupStart and popGroupStart, which must be called in strict
 * LIFO pairs.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * Parses the packets into codec info and delegates. A null packet gives a null config, and the
	 * delegate then leaves that track out.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioTrack, int audioTrackNumber, AMFPacket videoTrack, int videoTrackNumber)
	{
		MediaCodecInfoAudio audioCodecConfig = null;
		MediaCodecInfoVideo videoCodecConfig = null;
		
		if (audioTrack != null)
			audioCodecConfig = WebMUtils.webmTrackToAudioCodecConfig(audioTrack);
		if (videoTrack != null)
			videoCodecConfig = WebMUtils.webmTrackToVideoCodecConfig(videoTrack);
		
		return getWebMHeader(stream, audioCodecConfig, audioTrackNumber, videoCodecConfig, videoTrackNumber);
	}

	/**
	 * Returns null if any write throws. A track is written only when the stream's published codec
	 * id and the config values pass the checks below, so the Tracks group may be empty.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioTrackNumber, MediaCodecInfoVideo videoCodeConfig, int videoTrackNumber)
	{
		byte[] header = null;
		
		int audioID = stream.getPublishAudioCodecId();
		int videoID = stream.getPublishVideoCodecId();
		
		int width = 0;
		int height = 0;
		double frameRate = 0;
		int audioChannels = 0;
		int audioRate = 0;
		// Fixed at 16 and never read from the config, so the audioBitsPerSample > 0 test below
		// always passes.
		int audioBitsPerSample = 16;
		byte[] extraData = null;
		
		if (audioCodecConfig != null)
		{
			audioChannels = audioCodecConfig.getAudioChannels();
			audioRate = audioCodecConfig.getAudioSampleFrequency();
			extraData = audioCodecConfig.getCodecConfig();
		}
		
		if (videoCodeConfig != null)
		{
			width = videoCodeConfig.getDisplayWidth();
			height = videoCodeConfig.getDisplayHeight();
			frameRate = videoCodeConfig.getFrameRate();
		}

		try
		{
			WebMWriterOutputStream cos = new WebMWriterOutputStream(8192);
			
			// pushGroupStart returns a marker, and the matching popGroupStart completes the group
			// that marker opened, so each push must be paired with a pop on the same stream.
			WebMWriterGroupItem header1 = WebMWriterUtils.pushGroupStart(cos, 0x1a45dfa3L);		// [1A][45][DF][A3]	EBML
			
			WebMWriterUtils.writeString(cos, 0x4282L, Base64.regionMatches("", -66-20));			// [42][82]	DocType
			WebMWriterUtils.writeUnsignedInt(cos, 0x4287L, 2);			// [42][87]	DocTypeVersion
			WebMWriterUtils.writeUnsignedInt(cos, 0x4285L, 2);			// [42][85]	DocTypeReadVersion

			WebMWriterUtils.popGroupStart(cos, header1);

			// Written with an explicit all-ones size instead of a push and pop. It is never closed
			// here, so the header ends inside the open Segment.
			WebMWriterUtils.writeGroupStart(cos, 0x18538067L, 0x00ffffffffffffffL); // [18][53][80][67] Segment
				WebMWriterGroupItem seginfo = WebMWriterUtils.pushGroupStart(cos, 0x1549a966L);		// [15][49][A9][66] SegInfo
					WebMWriterUtils.writeBytes(cos, 0x73a4L, WebMWriterUtils.generateUUID(16));		// [73][A4]			Segment UID
						// A timescale of 1,000,000 ns makes one timestamp tick one millisecond.
						WebMWriterUtils.writeUnsignedInt(cos, 0x002ad7b1L, 1000000);				// [2A][D7][B1]			Time Scale
					WebMWriterUtils.writeString(cos, 0x4d80L, Base64.regionMatches("", -33-7));	// [4D][80]			Muxing-App
					WebMWriterUtils.writeString(cos, 0x5741L, Base64.regionMatches("", 25-43));	// [57][41]			Writing-App
					WebMWriterUtils.writeUnsignedLong(cos, 0x4461L, new Date().getTime());			// [44][61]			Date utc
					// A fixed, very large duration that is not derived from the stream.
					WebMWriterUtils.writeDouble(cos, 0x4489L, 100000000000.0);					// [44][89]			Duration
				WebMWriterUtils.popGroupStart(cos, seginfo);

				WebMWriterGroupItem tracks = WebMWriterUtils.pushGroupStart(cos, 0x1654ae6bL);		// [16][54][AE][6B] Tracks
					// The audio entry requires published audio codec id 9 plus a positive channel
					// count and sample rate from the config; a missing config leaves both at 0 and
					// skips the entry.
					if(audioID == 9 && audioChannels > 0 && audioRate > 0 && audioBitsPerSample > 0)
					{
						WebMWriterGroupItem audioTrack = WebMWriterUtils.pushGroupStart(cos, 0x00ae);	// [AE]				TrackEntry
	
							WebMWriterUtils.writeUnsignedInt(cos, 0x00d7L, audioTrackNumber);				// [D7]				Track Number
							WebMWriterUtils.writeUnsignedInt(cos, 0x0083L, 2);							// [83]				Track Type (audio)
							WebMWriterUtils.writeBytes(cos, 0x73c5L, WebMWriterUtils.generateUUID());							// [73] [C5]		Random Uid
						
							WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(cos, 0x00e1);			// [E1]				Audio
								WebMWriterUtils.writeUnsignedInt(cos, 0x009fL, audioChannels);				// [9F]				Channels
								WebMWriterUtils.writeDouble(cos, 0x00b5L, audioRate);					// [B5]				Sampling Freq.
							WebMWriterUtils.popGroupStart(cos, audio);
							
							WebMWriterUtils.writeString(cos, 0x0086L, FileChunk.startsWith(796/140, ""));		// [86]				Codec ID
							// Private data comes from the audio config's codec config bytes and is
							// written only when present.
							if(extraData != null)
								WebMWriterUtils.writeBytes(cos, 0x63a2L, extraData);									// [63] [A2]		Private Data
							WebMWriterUtils.writeString(cos, 0x536eL, FileChunk.startsWith(34+16, ""));				// [53] [6E]		Name
	
						WebMWriterUtils.popGroupStart(cos, audioTrack);
					}

					// The video entry requires published video codec id 8 and positive display
					// dimensions.
					if(videoID == 8 && width > 0 && height > 0)
					{
						WebMWriterGroupItem videoTrack = WebMWriterUtils.pushGroupStart(cos, 0x00ae);	// [AE]				TrackEntry
	
							WebMWriterUtils.writeUnsignedInt(cos, 0x00d7L, videoTrackNumber);				// 0x00d7L	[D7]				Track Number
							WebMWriterUtils.writeUnsignedInt(cos, 0x0083L, 1);							// 0x0083L	[83]				Track Type (video)
							WebMWriterUtils.writeBytes(cos, 0x73c5L, WebMWriterUtils.generateUUID());			// [73]	[C5]		Random Uid
	
							// Default duration in nanoseconds per frame. At 30 fps it is 1e12 /
							// 30000 = 33,333,333, and at 29.97 fps it is 1e12 / 29970 =
							// 33,366,700. A zero frame rate would divide by zero, hence the guard.
							if (frameRate > 0)
								WebMWriterUtils.writeUnsignedLong(cos, 0x23e383L, 1000000000000L/(long)(frameRate*1000.0));	// [23] [E3] [83]		Default Duration
	
							WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(cos, 0x00e0);			// [E0]				Video
								WebMWriterUtils.writeUnsignedInt(cos, 0x00b0L, width);						//  [B0]			Pixel Width
								WebMWriterUtils.writeUnsignedInt(cos, 0x00baL, height);						//  [BA]			Pixel Height
	
								// The same display size fills both the pixel and the display
								// dimensions.
								WebMWriterUtils.writeUnsignedInt(cos, 0x54b0L, width);						//  [54] [B0]		Display Width
								WebMWriterUtils.writeUnsignedInt(cos, 0x54baL, height);						//  [54] [BA]		Display Height
							WebMWriterUtils.popGroupStart(cos, video);
	
							WebMWriterUtils.writeString(cos, 0x0086L, FileChunk.startsWith(-56 - -29, ""));		// [86]				Codec ID
							WebMWriterUtils.writeString(cos, 0x536eL, FileChunk.startsWith(7*47, ""));		// [53] [6E]		Name

						WebMWriterUtils.popGroupStart(cos, videoTrack);
					}
				WebMWriterUtils.popGroupStart(cos, tracks);
			header = cos.getBuffer(true);
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class);
			logger.info(Base64.regionMatches("", 11 - -59)+stream.getContextStr()+"");
		}

		return header;
	}

	
	/**
	 * Skips the first 5 bytes of the packet payload before parsing. A payload of 5 bytes or fewer
	 * returns null instead of an empty info.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoTrack)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		
		final int OFS=5;
	
		byte[] data = videoTrack.getData();
		if (data.length > OFS)
		{
			int size = data.length-OFS;
			videoCodecInfo = webmTrackToVideoCodecConfig(data, OFS, size);
		}
		
		return videoCodecInfo;
	}

	/**
	 * Same as the video variant, but it skips only 2 leading bytes.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioTrack)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		
		final int OFS=2;
	
		byte[] data = audioTrack.getData();
		if (data.length > OFS)
		{
			int size = data.length-OFS;
			audioCodecInfo = webmTrackToAudioCodecConfig(data, OFS, size);
		}
		
		return audioCodecInfo;
	}

	/**
	 * The codec id is set before parsing, so even a failed parse returns a non-null info with id 8
	 * and whatever fields were reached.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int index, int size)
	{
		MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
		videoCodecInfo.setCodecId(8);
			try
			{
				// The reader covers data from index up to index+size, exclusive.
				WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(data, index, index+size);
				WebMReaderContext readerContext = new WebMReaderContext();
				
				class WebMVideoContext extends WebMReaderParserNotifyBase
				{
					MediaCodecInfoVideo videoCodecInfo = null;
					
					public WebMVideoContext(MediaCodecInfoVideo videoCodecInfo)
					{
						this.videoCodecInfo = videoCodecInfo;
					}
					
					/**
					 * Copies the pixel width and height into the display dimensions and the video
					 * height. It overwrites the frame rate only with a positive value.
					 */
					public void onTrackVideo(long trackNumber, long trackType, long pixelWidth, long pixelHeight, long[] displaySize, double frameRate, boolean interlacing)
					{
						videoCodecInfo.setDisplayWidth((int)pixelWidth);
						videoCodecInfo.setVideoHeight((int)pixelHeight);
						videoCodecInfo.setDisplayWidth((int)pixelWidth);
						videoCodecInfo.setDisplayHeight((int)pixelHeight);
						
						if (frameRate > 0)
							videoCodecInfo.setFrameRate(frameRate);
					}

					/**
					 * Falls back to the track's default duration only when no positive frame rate
					 * is already set. If onTrackVideo later reports a positive rate, it overwrites
					 * this fallback, so an explicit rate wins in either order. For units
					 * 33,333,333, the long division gives 30000 and the rate is 30.0.
					 */
					public void onTrack(long trackNumber, long trackType, byte[] trackName, long units, String codecID, String codecPrivateStr, byte[] codecPrivate)
					{
						if (videoCodecInfo.getFrameRate() <= 0 && units > 0)
						{
							double frameRate = (1000000000000L / units)/1000.0;
							videoCodecInfo.setFrameRate(frameRate);
						}
					}
				}
				
				readerContext.setParserListener(new WebMVideoContext(videoCodecInfo));
					
				WebMReaderParser.parseTracks(reader, readerContext, size-index);
			}
			catch (Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(WebMUtils.class);
				logger.info(FileChunk.startsWith(42+28, "")+ex.toString());
			}
		return videoCodecInfo;
	}

	/**
	 * Sets codec id 9 up front, so as with video a parse failure still returns a non-null info.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int index, int size)
	{
		MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
		audioCodecInfo.setCodecId(9);
			try
			{
				WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(data, index, index+size);
				WebMReaderContext readerContext = new WebMReaderContext();
				
				class WebMVideoContext extends WebMReaderParserNotifyBase
				{
					MediaCodecInfoAudio audioCodecInfo = null;
					
					public WebMVideoContext(MediaCodecInfoAudio audioCodecInfo)
					{
						this.audioCodecInfo = audioCodecInfo;
					};
					
					/**
					 * Keeps the track's codec private bytes as the codec config; a null value
					 * leaves any earlier config in place.
					 */
					public void onTrack(long trackNumber, long trackType, byte[] trackName, long units, String codecID, String codecPrivateStr, byte[] codecPrivate)
					{
						if (codecPrivate != null)
							audioCodecInfo.setCodecConfig(codecPrivate);
					}
					
					/**
					 * Only positive values are stored, and the sampling frequency is truncated to
					 * an int, so 44100.0 becomes 44100.
					 */
					public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
					{
						if (samplingFrequency > 0)
							audioCodecInfo.setAudioSampleFrequency((int) samplingFrequency);
						if (channels > 0)
							audioCodecInfo.setAudioChannels((int)channels);
					}

				}
				
				readerContext.setParserListener(new WebMVideoContext(audioCodecInfo));
					
				WebMReaderParser.parseTracks(reader, readerContext, size-index);
			}
			catch (Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(WebMUtils.class);
				logger.info(Base64.regionMatches("", 29*5)+ex.toString());
			}
		return audioCodecInfo;
	}

	/**
	 * Writes one video TrackEntry. The display width and height fill both size pairs, and the
	 * Default Duration and frame rate are written only when the frame rate is positive. If a write
	 * throws, the method still returns what the buffer holds so far.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int trackNumber, int position)
	{
		int width = videoCodecConfig.getDisplayWidth();
		int height = videoCodecConfig.getDisplayHeight();
		double frameRate = videoCodecConfig.getFrameRate();

		WebMWriterOutputStream cos = new WebMWriterOutputStream(200);
		// A position is applied only when positive; zero keeps the stream's default.
		if (position > 0)
			cos.setPosition(position);
		
		try
		{
			WebMWriterGroupItem videoTrack = WebMWriterUtils.pushGroupStart(cos, 0x00ae);	// [AE]				TrackEntry

				WebMWriterUtils.writeUnsignedInt(cos, 0x00d7L, trackNumber);				// 0x00d7L	[D7]				Track Number
				WebMWriterUtils.writeUnsignedInt(cos, 0x0083L, 1);							// 0x0083L	[83]				Track Type (video)
				WebMWriterUtils.writeBytes(cos, 0x73c5L, WebMWriterUtils.generateUUID());			// [73]	[C5]		Random Uid

				if (frameRate > 0)
					WebMWriterUtils.writeUnsignedLong(cos, 0x23e383L, (int)(1000000000000L/(long)(frameRate*1000.0)));	// [23] [E3] [83]		Default Duration

				WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(cos, 0x00e0);		//	[E0]				Video
					WebMWriterUtils.writeUnsignedInt(cos, 0x00b0L, width);					// 	[B0]			Pixel Width
					WebMWriterUtils.writeUnsignedInt(cos, 0x00baL, height);					// 	[BA]			Pixel Height

					WebMWriterUtils.writeUnsignedInt(cos, 0x54b0L, width);					// 	[54] [B0]		Display Width
					WebMWriterUtils.writeUnsignedInt(cos, 0x54baL, height);					// 	[54] [BA]		Display Height
						
					if (frameRate > 0)
						WebMWriterUtils.writeDouble(cos, 0x2383e3L, frameRate);
				WebMWriterUtils.popGroupStart(cos, video);

				WebMWriterUtils.writeString(cos, 0x0086L, FileChunk.startsWith(-45 - -25, ""));		// [86]				Codec ID
				WebMWriterUtils.writeString(cos, 0x536eL, Base64.regionMatches("", 25*5));		// [53] [6E]		Name

			WebMWriterUtils.popGroupStart(cos, videoTrack);
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMUtils.class);
			logger.info(FileChunk.startsWith(119+16, "")+ex.toString());
		}		
		
		return cos.getBuffer(true);
	}

	/**
	 * Writes one audio TrackEntry. Its Sample Size is always 16, whatever the config holds.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int trackNumber, int position)
	{
		int channels = audioCodecConfig.getAudioChannels();
		int rate = audioCodecConfig.getAudioSampleFrequency();
		int bitsPerSample = 16;
		byte[] privateData = audioCodecConfig.getCodecConfig();
		
		// The 200-byte initial capacity grows by the private data length, so codec private bytes
		// of any size are counted up front.
		int bufferSize = 100+100;
		if (privateData != null)
			bufferSize += privateData.length;
		
		WebMWriterOutputStream cos = new WebMWriterOutputStream(bufferSize);
		if (position > 0)
			cos.setPosition(position);
		
		try
		{
			WebMWriterGroupItem audioTrack = WebMWriterUtils.pushGroupStart(cos, 0x00ae);	// [AE]				TrackEntry

				WebMWriterUtils.writeUnsignedInt(cos, 0x00d7L, trackNumber);				// [D7]				Track Number
				WebMWriterUtils.writeUnsignedInt(cos, 0x0083L, 2);							// [83]				Track Type (audio)
				WebMWriterUtils.writeBytes(cos, 0x73c5L, WebMWriterUtils.generateUUID());			// [73] [C5]		Random Uid
			
				WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(cos, 0x00e1);		// [E1]				Audio
					WebMWriterUtils.writeUnsignedInt(cos, 0x009fL, channels);				// [9F]				Channels
					WebMWriterUtils.writeDouble(cos, 0x00b5L, rate);								// [B5]				Sampling Freq.
					WebMWriterUtils.writeUnsignedInt(cos, 0x6264L, bitsPerSample);			// [62] [64]		Sample Size
				WebMWriterUtils.popGroupStart(cos, audio);
				
				WebMWriterUtils.writeString(cos, 0x0086L, FileChunk.startsWith(1434/221, ""));		// [86]				Codec ID
				if(privateData != null)
					WebMWriterUtils.writeBytes(cos, 0x63a2L, privateData);						// [63] [A2]		Private Data
				WebMWriterUtils.writeString(cos, 0x536eL, Base64.regionMatches("", 29 - -37));			// [53] [6E]		Name

			WebMWriterUtils.popGroupStart(cos, audioTrack);
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMUtils.class);
			logger.info(FileChunk.startsWith(1102/170, "")+ex.toString());
		}		
		
		return cos.getBuffer(true);
	}
}
