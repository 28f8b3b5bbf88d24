/*
 * Declares the Java side of a native transcoding library: constants for per-codec sample buffer
 * sizes, decode-result bit flags and H.264 preset indices, plus native methods for licensing, VOD
 * transcoding, video and audio decoding and encoding, and log retrieval. Every native method
 * returns a long, and all but nativeInitialize and createInstance take a long handle as their
 * first argument; TranscoderLongByReference arguments carry extra output values back to the
 * caller. The static initializer, guarded by a lock and a flag, reads a list file under the
 * bootstrap native library path and loads the libraries it names with System.load. It then calls
 * nativeInitialize once on a throwaway instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * Has no instance fields, so an instance carries no Java-side state; the static initializer
 * creates one only to call nativeInitialize.
 */
public class TranscoderSessionNative{

	/**
	 * AAC uses 1024 here, while MP3, G.711, Speex and AC-3 below share 2048.
	 */
	static final public long AAC_SAMPLEBUFFER_SIZE = 1024;

    static final public long MP3_SAMPLEBUFFER_SIZE = 2048;
    static final public long G711_SAMPLEBUFFER_SIZE = 2048;
    static final public long SPEEX_SAMPLEBUFFER_SIZE = 2048;
    static final public long AC3_SAMPLEBUFFER_SIZE = 2048;

	static final public long CODEC_IMPL_DEFAULT	= 0;

	/**
	 * Each result is a distinct single bit from 0x0001 to 0x0040, so the flags can be combined and
	 * tested separately with a bitwise AND; for example FRAMEDONE|FRAMEREADY is 0x0003.
	 */
	static final public long DECODERESULT_FRAMEDONE		= 0x0001;
	static final public long DECODERESULT_FRAMEREADY	= 0x0002;
	static final public long DECODERESULT_FRAMEVALID	= 0x0004;
	static final public long DECODERESULT_FRAMESKIP		= 0x0008;
	static final public long DECODERESULT_FRAMEERROR	= 0x0010;
	static final public long DECODERESULT_SEQHEADER		= 0x0020;
	static final public long DECODERESULT_ERROR			= 0x0040;

	/**
	 * Preset indices run contiguously from 0 to 26.
	 */
	static final public long H264_BASELINE		= 0;
	static final public long H264_CIF			= 1;
	static final public long H264_MAIN			= 2;
	static final public long H264_SVCD			= 3;
	static final public long H264_D1			= 4;
	static final public long H264_HIGH			= 5;
	static final public long H264_DVD			= 6;
	static final public long H264_HD_DVD		= 7;
	static final public long H264_BD			= 8;
	static final public long H264_BD_HDMV		= 9;
	static final public long H264_PSP			= 10;
	static final public long H264_HDTV_720p		= 11;
	static final public long H264_HDTV_1080i	= 12;
	static final public long H264_iPOD			= 13;
	static final public long H264_AVCHD			= 14;
	static final public long H264_iPOD_640x480	= 15;
	static final public long H264_1SEG			= 16;
	static final public long H264_INTRA_HIGH_10			= 17;
	static final public long H264_INTRA_CLASS_50		= 18;
	static final public long H264_INTRA_CLASS_100		= 19;
	static final public long H264_PSP_480x270		= 20;
	static final public long H264_PSP_640x480		= 21;
	static final public long H264_DIVX		= 22;
	static final public long H264_FLASH_LOWRES		= 23;
	static final public long H264_FLASH_HIGHRES		= 24;
	static final public long H264_3GP		= 25;
	static final public long H264_SILVERLIGHT		= 26;
	/**
	 * Evaluates to 27, one past the last contiguous preset, so it works as an exclusive upper
	 * bound for the range above.
	 */
	static final public long H264_LAST_H264_TYPE		= (H264_SILVERLIGHT + 1);
	/**
	 * 0x040 is 64, outside the contiguous 0..26 range, so a bound built on H264_LAST_H264_TYPE
	 * does not cover it.
	 */
	static final public long H264_HD_DVD_BD_MV		= 0x040;

	/**
	 * Starts true and is cleared on the first pass through the static initializer, so the loading
	 * block runs at most once.
	 */
	static private boolean nativeLibLoaded = true;
	/**
	 * Lock that the static initializer holds while it checks and clears nativeLibLoaded.
	 */
	static private Object nativeLoadLock = new Object();
	
	public native long nativeInitialize();
	public native long createInstance();
	public native long destroyInstance(long handle);
	/**
	 * The challenge size comes back through ptChallengeSize rather than the return value, which is
	 * left free for a status.
	 */
	public native long getLicenseChallenge(long handle,TranscoderLongByReference ptChallengeSize);
	public native long setLicenseResponse(long handle,long challengeSize);

	/**
	 * Takes the input packets as an array and a caller-supplied List to receive the output
	 * packets.
	 */
	public native long vodTranscodeFrames(long handle,TranscoderNativeVODTranscoderSettings pVODTranscodeSettings,TranscoderPacket inFrames[],List<TranscoderPacket> outFrames);

	/**
	 * Two overloads: one takes a frame width and height, the other a CPU id.
	 */
	public native long videoDecoderCreate(long handle,long decoderId,long width,long height);
	public native long videoDecoderCreate(long handle,long decoderId,long cpuId);
	public native long videoDecoderBuffersCreate(long handle,long bufferCount);
	public native long videoDecoderBufferGetVideoFrame(long handle,long bufferIndex,TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long handle,long bufferIndex, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long handle,long gpuId);
	public native long videoDecoderSetParameterValues(long handle,TranscoderNativeParameterValue pTranscoderParameterValues[]);
	public native long videoDecoderGetParameterValues(long handle,TranscoderNativeParameterValue pTranscoderParameterValues[]);
	public native long videoDecoderInitialize(long handle);
	public native long videoDecoderDecodeCodecConfig(long handle,byte pData[],long startOffset,long length);
	public native long videoDecoderAddFrame(long handle,byte pData[],long startOffset,long length,long timestamp,long flags);
	/**
	 * Reports the length of the last frame through ptLastFrameByteLength;
	 * videoDecoderTransferFrame takes a frame byte length such as this one.
	 */
	public native long videoDecoderDecode(long handle,long bufferIndexStatus,TranscoderLongByReference ptLastFrameByteLength);
	public native long videoDecoderTransferFrame(long handle,long bufferIndexStatus,long frameByteLength);

	/**
	 * Encoder buffers are grouped into sets addressed by bufferSetIndex; videoEncoderBufferAdd
	 * returns a per-set buffer index through pBufferIndex.
	 */
	public native long videoEncoderBufferSetsCreate(long handle, long bufferSetCount);
	public native long videoEncoderBufferAdd(long handle, long bufferSetIndex, long width, long height, long pixelFormat, TranscoderLongByReference pBufferIndex);
	public native long videoEncoderBufferAdd(long handle, long bufferSetIndex, long width, long height, TranscoderLongByReference pBufferIndex);
	public native long videoEncoderBufferGetVideoFrame(long handle,long bufferSetIndex,long bufferIndex,TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long handle,long bufferSetIndex,long bufferIndex, TranscoderNativeVideoFrame videoFrame);

	/**
	 * Each rectangle is passed as a long array; these four calls apply crop, source, padding and
	 * destination rectangles to one buffer set.
	 */
	public native long videoEncoderBufferSetCrop(long handle, long bufferSetIndex, long[] rectValues);
	public native long videoEncoderBufferSetSourceRect(long handle, long bufferSetIndex, long[] rectValues);
	public native long videoEncoderBufferSetPadding(long handle, long bufferSetIndex, long[] rectValues);
	public native long videoEncoderBufferSetDestinationRect(long handle, long bufferSetIndex, long[] rectValues);

	/**
	 * The new encoder's index comes back through pEncoderIndex and is the encoderIndex argument of
	 * the videoEncoder calls that follow.
	 */
	public native long videoEncoderAdd(long handle,long bufferSetIndex,long pixelFormat,TranscoderLongByReference pEncoderIndex);
	public native long videoEncoderSetDefaults(long handle,long encoderIndex,long width,long height);
	public native long videoEncoderSetBitrate(long handle,long encoderIndex, long bitrate);
	public native long videoEncoderSetFrameSize(long handle,long encoderIndex,long width,long height);
	public native long videoEncoderSetKeyFrameFollow(long handle,long encoderIndex,long keyFrameFollow);
	public native long videoEncoderSetFrameRate(long handle,long encoderIndex,double frameRate);
	public native long videoEncoderSetGPUID(long handle,long encoderIndex,long gpuId);
	public native long videoEncoderGetParameterValues(long handle,long encoderIndex,TranscoderNativeParameterValue pTranscoderParameterValues[]);
	public native long videoEncoderSetParameterValues(long handle,long encoderIndex,TranscoderNativeParameterValue pTranscoderParameterValues[]);
	public native long videoEncoderInitialize(long handle,long encoderIndex);
	public native long videoEncoderAddFrame(long handle,long encoderIndex,long bufferIndex,long frameTimestamp,long flags);
	public native long videoEncoderGetEncodedFrames(long handle,long encoderIndex,List<TranscoderPacket> outFrames);

	/**
	 * As with video, one overload takes sample rate and channel count, the other a CPU id.
	 */
	public native long audioDecoderCreate(long handle,long decoderId,long sampleRate,long channels);
	public native long audioDecoderCreate(long handle,long decoderId,long cpuId);
	public native long audioDecoderSetParameterValues(long handle,TranscoderNativeParameterValue pTranscoderParameterValues[]);
	public native long audioDecoderGetParameterValues(long handle,TranscoderNativeParameterValue pTranscoderParameterValues[]);
	public native long audioDecoderInitialize(long handle);
	public native long audioDecoderDecodeCodecConfig(long handle,byte pData[],long startOffset,long length);
	public native long audioDecoderIsFirstFrameDecoded(long handle);
	public native long audioDecoderDecodeFirstFrame(long handle,byte pData[],long startOffset,long length);
	public native long audioDecoderDecodeFrame(long handle,byte pData[],long startOffset,long length,long timestamp,long  bufferIndex);
	public native long audioDecoderResetDecodedFrameState(long handle);
	public native long audioDecoderGetSampleRate(long handle,TranscoderLongByReference ptAudioSampleRate);
	public native long audioDecoderGetChannels(long handle,TranscoderLongByReference ptAudioChannels);
	public native long audioDecoderBuffersCreate(long handle,long bufferCount);
	public native long audioDecoderBuffersAllocate(long handle,long sampleCount,long channels,long bufferSize);

	/**
	 * The codec index returned through pCodecIndex is the codecIndex argument of the audioEncoder
	 * calls below.
	 */
	public native long audioEncoderAdd(long handle,long bufferIndex,long sampleRate,TranscoderLongByReference pCodecIndex);
	public native long audioEncoderSetSampleRate(long handle,long codecIndex,long sampleRate);
	public native long audioEncoderSetChannels(long handle,long codecIndex, long channels);
	public native long audioEncoderSetQuality(long handle,long codecIndex,double quality);
	public native long audioEncoderSetBitrate(long handle,long codecIndex,long bitrate);
	public native long audioEncoderSetParameterValues(long handle,long codecIndex,TranscoderNativeParameterValue pTranscoderParameterValues[]);
	public native long audioEncoderGetParameterValues(long handle,long codecIndex,TranscoderNativeParameterValue pTranscoderParameterValues[]);
	public native long audioEncoderInitialize(long handle,long codecIndex);
	public native long audioEncoderGetHeaders(long handle,long codecIndex,List<TranscoderPacket> headers);
	public native long audioEncoderAddSampleBuffer(long handle,long codecIndex,long bufferIndex,List<TranscoderPacket> frames);
	
	public native long getLogStatements(long handle,List<TranscoderLogStatement> logStatements);
	
	// Loads the native libraries named in the list file under the native library path, once
	static
	{
		// Holds the lock for the whole load sequence, so the flag check, the library loads and
		// nativeInitialize happen as one step.
		synchronized (nativeLoadLock)
		{
			if(nativeLibLoaded)
			{
				// Cleared before any loading is attempted, so a failure below does not cause a
				// retry.
				nativeLibLoaded = false;
				
				String nativeLibPath = Bootstrap.getNativeLibPath(); 
				
				// Declared outside the try so the separate close step below can reach it; it stays
				// null if the list file is missing or cannot be opened.
				BufferedReader reader = null;
				
				try
				{
					// The list file path is the native library path with a name from
					// FileChunk.startsWith appended.
					File f = new File(nativeLibPath+FileChunk.startsWith(49 * 33, ""));
					if (!f.exists()) {
						// A missing list file only logs a warning; no library is loaded, yet
						// nativeInitialize is still called below.
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.regionMatches("", 455 / 73)+nativeLibPath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.regionMatches("", 377 / 55)+nativeLibPath+Base64.regionMatches("", 2 + 40));
						// Opens the list file with the platform default charset through
						// FileReader.
						reader = new BufferedReader(new FileReader(f));
						
						String line;
						
						// Reads the list one line at a time until readLine returns null at end of
						// file.
						while((line=reader.readLine())!=null)
						{
							// Trims surrounding whitespace so indented lines and lines holding
							// only spaces are handled like their bare text.
							line = line.trim();
							if (line.startsWith("") || line.length()==0)
								continue;
							
							String s = line.startsWith("")?line:nativeLibPath+""+line;
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.regionMatches("", -47 - -6)+s);
							try
							{
								// System.load needs an absolute path, which is why a relative
								// entry is resolved against nativeLibPath first.
								System.load(s);
							}
							catch (Exception e) {
								// An Exception from one load, such as a SecurityException, is
								// logged with the entry and the loop goes on to the next line.
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.startsWith(33 - 7, "")+nativeLibPath+""+line);
							}
							
						}
					}
						
				}
				catch (Exception e)
				{
					// Any Exception while opening or reading the list ends the loop; it is logged
					// with the path and execution continues to the close step.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.regionMatches("", 115 - 80)+nativeLibPath);
				}
				// Closing sits in its own try so it also runs after a read failure, and a failure
				// to close is logged instead of thrown.
				try
				{
					if(reader!=null)
						reader.close();
					reader=null;
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.regionMatches("", -19 - 32)+e.toString());
				}
				
				
				// Runs even when the list was missing or a load failed; if the native method
				// cannot be linked, the resulting UnsatisfiedLinkError escapes the static
				// initializer as an ExceptionInInitializerError.
				new TranscoderSessionNative().nativeInitialize();
				
			}
		}
	}
}
