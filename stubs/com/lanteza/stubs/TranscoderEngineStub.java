// STAND-IN for the native transcoder engine (a host library that is not rebuilt here).
// TranscoderSessionNative declares the engine's calls as native methods; the small JNI library built
// from stubs/native/transcoderengine.c forwards each of them to the static method of the same name and
// signature below. It does no real decoding, scaling or encoding: it hands the source frames through
// (H.264 as NAL units with 4-byte lengths, a key frame led by an SPS that gives the frame size asked for,
// with the source SPS's profile and level, and by the source's PPS; AAC as ADTS frames) and takes the other
// settings without acting on them. It holds no decoded pictures: a frame grab gets a grey picture of the
// asked size whose levels run through the buffered frame's bytes. It knows a stream's sample rate and
// channels only from what it is handed (AAC config, the G.711 config block). It checks no licence: a
// licence response is always refused (returns an error), as it has no key to check one against.
package com.lanteza.stubs;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderEngineStub
{
	public static final long OK = 0;
	public static final long ERROR = 1;

	static class Frame
	{
		byte[] data = null;
		long timecode = 0;
		long frameType = 0;
	}

	static class VideoEncoder
	{
		long codec = -1;
		long frameSizeIndex = -1;
		long width = 0;
		long height = 0;
		LinkedList<TranscoderPacket> out = new LinkedList<TranscoderPacket>();
	}

	static class AudioEncoder
	{
		long codec = -1;
		long sampleRate = 0;
		long channels = 0;
	}

	static class Engine
	{
		long videoDecoderCodec = -1;
		int nalLengthSize = 4;
		List<byte[]> parameterSets = new ArrayList<byte[]>();
		LinkedList<Frame> pendingVideo = new LinkedList<Frame>();
		Map<Long, Frame> decoderBuffers = new HashMap<Long, Frame>();
		Map<Long, Frame> encoderBuffers = new HashMap<Long, Frame>();
		List<long[]> frameSizes = new ArrayList<long[]>();
		List<VideoEncoder> videoEncoders = new ArrayList<VideoEncoder>();

		long audioDecoderCodec = -1;
		AACFrame audioConfig = null;
		boolean audioFirstFrameDecoded = false;
		long audioSampleRate = 0;
		long audioChannels = 0;
		Map<Long, Frame> audioBuffers = new HashMap<Long, Frame>();
		List<AudioEncoder> audioEncoders = new ArrayList<AudioEncoder>();
	}

	private static Map<Long, Engine> engines = new HashMap<Long, Engine>();
	private static long nextHandle = 1;
	private static boolean loaded = false;

	// Builds the JNI forwarder with the C compiler found on the path (once per JVM) and loads it.
	public static synchronized boolean install()
	{
		if (loaded)
			return true;
		File src = findSource();
		if (src == null)
			return false;
		File dir = new File(System.getProperty("java.io.tmpdir"), "transcoderengine-stub-" + ProcessHandle.current().pid());
		File lib = new File(dir, "libtranscoderengine.so");
		try
		{
			dir.mkdirs();
			String javaHome = System.getProperty("java.home");
			ProcessBuilder pb = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O1",
				"-I" + javaHome + "/include", "-I" + javaHome + "/include/linux",
				"-o", lib.getAbsolutePath(), src.getAbsolutePath());
			pb.redirectErrorStream(true);
			Process p = pb.start();
			byte[] output = p.getInputStream().readAllBytes();
			if (p.waitFor() != 0 || !lib.exists())
				System.err.println(new String(output));
			else
			{
				System.load(lib.getAbsolutePath());
				loaded = true;
			}
		}
		catch (Exception e)
		{
			System.err.println("transcoder engine stub: " + e.toString());
		}
		// a loaded library stays mapped: its file and folder can go now
		lib.delete();
		dir.delete();
		return loaded;
	}

	private static File findSource()
	{
		String[] candidates = {"stubs/native/transcoderengine.c", "../stubs/native/transcoderengine.c"};
		for(String candidate : candidates)
		{
			File f = new File(candidate);
			if (f.exists())
				return f;
		}
		return null;
	}

	private static synchronized Engine engine(long handle)
	{
		return engines.get(Long.valueOf(handle));
	}

	private static byte[] copy(byte[] data, long offset, long length)
	{
		byte[] ret = new byte[(int)length];
		System.arraycopy(data, (int)offset, ret, 0, (int)length);
		return ret;
	}

	// the parameter sets that lead a key frame, each with a 4-byte length: an SPS made for the frame size
	// asked for (when one is) in place of the source's, and the source's PPSs
	static void writeParameterSets(ByteArrayOutputStream out, List<byte[]> sourceSets, long width, long height)
	{
		for(byte[] nal : sourceSets)
		{
			byte[] set = ((nal[0] & 0x1f) == H264Utils.NALTYPE_SPS && width > 0 && height > 0) ? makeSPS(nal, width, height) : nal;
			out.write(set.length >>> 24); out.write(set.length >>> 16); out.write(set.length >>> 8); out.write(set.length);
			out.write(set, 0, set.length);
		}
	}

	// an SPS with the source SPS's header, profile, constraint flags and level, 4:2:0, one reference frame,
	// picture order count type 2, no VUI, and the macroblock count and cropping of width x height
	static byte[] makeSPS(byte[] sourceSPS, long width, long height)
	{
		int profile = sourceSPS[1] & 0xff;
		long widthMbs = (width + 15) / 16;
		long heightMbs = (height + 15) / 16;
		long cropRight = (widthMbs * 16 - width) / 2;
		long cropBottom = (heightMbs * 16 - height) / 2;
		StringBuilder bits = new StringBuilder();
		for(int i = 0; i < 32; i++)
			bits.append((sourceSPS[i / 8] >> (7 - i % 8)) & 1);
		ue(bits, 0);
		if (profile >= 100 || profile == 44 || profile == 83 || profile == 86)
		{
			ue(bits, 1); ue(bits, 0); ue(bits, 0);
			bits.append("00");
		}
		ue(bits, 0); ue(bits, 2); ue(bits, 1);
		bits.append('0');
		ue(bits, widthMbs - 1); ue(bits, heightMbs - 1);
		bits.append(cropRight + cropBottom > 0 ? "111" : "110");
		if (cropRight + cropBottom > 0)
		{
			ue(bits, 0); ue(bits, cropRight); ue(bits, 0); ue(bits, cropBottom);
		}
		bits.append("01");
		byte[] rbsp = new byte[(bits.length() + 7) / 8];
		for(int i = 0; i < bits.length(); i++)
			rbsp[i / 8] |= (bits.charAt(i) - '0') << (7 - i % 8);
		return H264Utils.nalEscape(rbsp, 0, rbsp.length);
	}

	private static void ue(StringBuilder bits, long value)
	{
		String code = Long.toBinaryString(value + 1);
		for(int i = 1; i < code.length(); i++)
			bits.append('0');
		bits.append(code);
	}

	// a grey BGRA picture of the size asked in videoFrame (else width x height) whose levels run through the frame's bytes
	private static long fillVideoFrame(Frame frame, TranscoderNativeVideoFrame videoFrame, long width, long height)
	{
		if (videoFrame.width <= 0 || videoFrame.height <= 0)
		{
			videoFrame.width = (int)width;
			videoFrame.height = (int)height;
		}
		if (frame == null || frame.data.length == 0 || videoFrame.width <= 0 || videoFrame.height <= 0)
			return ERROR;
		byte[] bytes = new byte[videoFrame.width * videoFrame.height * 4];
		for(int i = 0; i < bytes.length; i += 4)
		{
			bytes[i] = bytes[i + 1] = bytes[i + 2] = frame.data[(i / 4) % frame.data.length];
			bytes[i + 3] = (byte)0xff;
		}
		videoFrame.bytes = bytes;
		videoFrame.stride = videoFrame.width * 4;
		videoFrame.timecode = frame.timecode;
		return OK;
	}

	public static long nativeInitialize(Object self)
	{
		return OK;
	}

	public static synchronized long createInstance(Object self)
	{
		long handle = nextHandle++;
		engines.put(Long.valueOf(handle), new Engine());
		return handle;
	}

	public static synchronized long destroyInstance(Object self, long handle)
	{
		return engines.remove(Long.valueOf(handle)) == null ? ERROR : OK;
	}

	public static long getLicenseChallenge(Object self, long handle, TranscoderLongByReference challengeSize)
	{
		if (engine(handle) == null)
			return ERROR;
		challengeSize.value = System.nanoTime();
		return OK;
	}

	public static long setLicenseResponse(Object self, long handle, long response)
	{
		return ERROR;
	}

	public static long getLogStatements(Object self, long handle, List<TranscoderLogStatement> logStatements)
	{
		return OK;
	}

	public static long vodTranscodeFrames(Object self, long handle, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] inFrames, List<TranscoderPacket> outFrames)
	{
		if (engine(handle) == null || inFrames == null)
			return ERROR;
		for(TranscoderPacket in : inFrames)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[5], 0, 5);
			if (in.frameType == FLVUtils.FLV_KFRAME && settings.videoHeader != null)
				writeParameterSets(out, H264Utils.splitAnnexB(settings.videoHeader, 0, settings.videoHeader.length), settings.videoWidth, settings.videoHeight);
			out.write(in.buffer, (int)in.offset, (int)in.len);
			TranscoderPacket packet = new TranscoderPacket();
			packet.buffer = out.toByteArray();
			packet.len = packet.buffer.length;
			packet.timecode = in.timecode;
			packet.frameType = in.frameType;
			outFrames.add(packet);
		}
		return OK;
	}

	public static long videoDecoderCreate(Object self, long handle, long decoderId, long implementation, long fourcc)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		e.videoDecoderCodec = decoderId;
		return OK;
	}

	public static long videoDecoderCreate(Object self, long handle, long decoderId, long cpuId)
	{
		return videoDecoderCreate(self, handle, decoderId, cpuId, 0);
	}

	public static long videoDecoderBuffersCreate(Object self, long handle, long bufferCount)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoDecoderBufferGetVideoFrame(Object self, long handle, long bufferIndex, TranscoderNativeVideoFrame videoFrame)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			H264CodecConfigInfo info = e.parameterSets.size() > 0 ? H264Utils.decodeSPS(e.parameterSets.get(0), 0, e.parameterSets.get(0).length) : null;
			return fillVideoFrame(e.decoderBuffers.get(Long.valueOf(bufferIndex)), videoFrame, info == null ? 0 : info.width, info == null ? 0 : info.height);
		}
	}

	public static long videoDecoderBufferSetOverlayVideoFrame(Object self, long handle, long bufferIndex, TranscoderNativeVideoFrame videoFrame)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoDecoderSetGPUID(Object self, long handle, long gpuId)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoDecoderSetParameterValues(Object self, long handle, TranscoderNativeParameterValue[] values)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoDecoderGetParameterValues(Object self, long handle, TranscoderNativeParameterValue[] values)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoDecoderInitialize(Object self, long handle)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoDecoderDecodeCodecConfig(Object self, long handle, byte[] data, long offset, long length)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			e.parameterSets.clear();
			if (e.videoDecoderCodec == FLVUtils.CODEC_VIDEO_H264)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(data, (int)offset, (int)length);
				if (parts == null)
					return ERROR;
				if (parts.sps != null)
					e.parameterSets.add(parts.sps);
				e.parameterSets.addAll(parts.ppss);
				if (length > 4)
					e.nalLengthSize = (data[(int)offset + 4] & 0x03) + 1;
			}
		}
		return OK;
	}

	public static long videoDecoderAddFrame(Object self, long handle, byte[] data, long offset, long length, long timestamp, long flags)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		Frame frame = new Frame();
		frame.data = copy(data, offset, length);
		frame.timecode = timestamp;
		frame.frameType = flags;
		synchronized(e)
		{
			e.pendingVideo.add(frame);
		}
		return OK;
	}

	public static long videoDecoderDecode(Object self, long handle, long bufferIndex, TranscoderLongByReference flags)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			if (e.pendingVideo.size() <= 0)
			{
				flags.value = 0x0001;
				return OK;
			}
			Frame frame = e.pendingVideo.removeFirst();
			e.decoderBuffers.put(Long.valueOf(bufferIndex), frame);
			flags.value = 0x0001 | 0x0002 | 0x0004 | (frame.frameType == FLVUtils.FLV_KFRAME ? 0x0008 : 0);
		}
		return OK;
	}

	public static long videoDecoderTransferFrame(Object self, long handle, long decoderBufferIndex, long encoderBufferIndex)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			Frame frame = e.decoderBuffers.get(Long.valueOf(decoderBufferIndex));
			if (frame == null)
				return ERROR;
			e.encoderBuffers.put(Long.valueOf(encoderBufferIndex), frame);
		}
		return OK;
	}

	public static long videoEncoderBufferSetsCreate(Object self, long handle, long bufferSetCount)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoEncoderBufferAdd(Object self, long handle, long width, long height, long fitMode, long fourcc, TranscoderLongByReference bufferIndex)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			e.frameSizes.add(new long[]{width, height, fitMode, fourcc});
			bufferIndex.value = e.frameSizes.size() - 1;
		}
		return OK;
	}

	public static long videoEncoderBufferAdd(Object self, long handle, long width, long height, long fitMode, TranscoderLongByReference bufferIndex)
	{
		return videoEncoderBufferAdd(self, handle, width, height, fitMode, 0, bufferIndex);
	}

	public static long videoEncoderBufferGetVideoFrame(Object self, long handle, long bufferIndex, long frameSizeIndex, TranscoderNativeVideoFrame videoFrame)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			long[] size = frameSizeIndex >= 0 && frameSizeIndex < e.frameSizes.size() ? e.frameSizes.get((int)frameSizeIndex) : new long[2];
			return fillVideoFrame(e.encoderBuffers.get(Long.valueOf(bufferIndex)), videoFrame, size[0], size[1]);
		}
	}

	public static long videoEncoderBufferSetOverlayVideoFrame(Object self, long handle, long bufferSetIndex, long bufferIndex, TranscoderNativeVideoFrame videoFrame)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoEncoderBufferSetCrop(Object self, long handle, long bufferSetIndex, long[] rectValues)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoEncoderBufferSetSourceRect(Object self, long handle, long bufferSetIndex, long[] rectValues)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoEncoderBufferSetPadding(Object self, long handle, long bufferSetIndex, long[] rectValues)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoEncoderBufferSetDestinationRect(Object self, long handle, long bufferSetIndex, long[] rectValues)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long videoEncoderAdd(Object self, long handle, long codec, long implementation, TranscoderLongByReference encoderIndex)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			VideoEncoder encoder = new VideoEncoder();
			encoder.codec = codec;
			e.videoEncoders.add(encoder);
			encoderIndex.value = e.videoEncoders.size() - 1;
		}
		return OK;
	}

	private static VideoEncoder videoEncoder(Engine e, long encoderIndex)
	{
		synchronized(e)
		{
			if (encoderIndex < 0 || encoderIndex >= e.videoEncoders.size())
				return null;
			return e.videoEncoders.get((int)encoderIndex);
		}
	}

	private static long checkVideoEncoder(long handle, long encoderIndex)
	{
		Engine e = engine(handle);
		return (e == null || videoEncoder(e, encoderIndex) == null) ? ERROR : OK;
	}

	public static long videoEncoderSetDefaults(Object self, long handle, long encoderIndex, long profile, long flags)
	{
		return checkVideoEncoder(handle, encoderIndex);
	}

	public static long videoEncoderSetBitrate(Object self, long handle, long encoderIndex, long bitrate)
	{
		return checkVideoEncoder(handle, encoderIndex);
	}

	public static long videoEncoderSetFrameSize(Object self, long handle, long encoderIndex, long width, long height)
	{
		Engine e = engine(handle);
		VideoEncoder encoder = e == null ? null : videoEncoder(e, encoderIndex);
		if (encoder == null)
			return ERROR;
		synchronized(e)
		{
			encoder.width = width;
			encoder.height = height;
		}
		return OK;
	}

	public static long videoEncoderSetKeyFrameFollow(Object self, long handle, long encoderIndex, long keyFrameFollow)
	{
		return checkVideoEncoder(handle, encoderIndex);
	}

	public static long videoEncoderSetFrameRate(Object self, long handle, long encoderIndex, double frameRate)
	{
		return checkVideoEncoder(handle, encoderIndex);
	}

	public static long videoEncoderSetGPUID(Object self, long handle, long encoderIndex, long gpuId)
	{
		return checkVideoEncoder(handle, encoderIndex);
	}

	public static long videoEncoderGetParameterValues(Object self, long handle, long encoderIndex, TranscoderNativeParameterValue[] values)
	{
		return checkVideoEncoder(handle, encoderIndex);
	}

	public static long videoEncoderSetParameterValues(Object self, long handle, long encoderIndex, TranscoderNativeParameterValue[] values)
	{
		return checkVideoEncoder(handle, encoderIndex);
	}

	public static long videoEncoderInitialize(Object self, long handle, long encoderIndex)
	{
		return checkVideoEncoder(handle, encoderIndex);
	}

	public static long videoEncoderAddFrame(Object self, long handle, long encoderIndex, long bufferIndex, long frameSizeIndex, long flags)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		VideoEncoder encoder = videoEncoder(e, encoderIndex);
		if (encoder == null)
			return ERROR;
		Frame frame;
		List<byte[]> parameterSets;
		int nalLengthSize;
		synchronized(e)
		{
			frame = e.encoderBuffers.get(Long.valueOf(bufferIndex));
			parameterSets = new ArrayList<byte[]>(e.parameterSets);
			nalLengthSize = e.nalLengthSize;
		}
		if (frame == null)
			return ERROR;

		byte[] buffer;
		if (encoder.codec == FLVUtils.CODEC_VIDEO_H264 && e.videoDecoderCodec == FLVUtils.CODEC_VIDEO_H264)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (frame.frameType == FLVUtils.FLV_KFRAME)
				writeParameterSets(out, parameterSets, encoder.width, encoder.height);
			byte[] nals = H264Utils.fixNALUnitSizeLen(frame.data, 0, frame.data.length, nalLengthSize, 4);
			out.write(nals, 0, nals.length);
			buffer = out.toByteArray();
		}
		else
			buffer = frame.data;

		TranscoderPacket packet = new TranscoderPacket();
		packet.buffer = buffer;
		packet.len = buffer.length;
		packet.timecode = frame.timecode;
		packet.frameType = frame.frameType;
		synchronized(e)
		{
			encoder.frameSizeIndex = frameSizeIndex;
			encoder.out.add(packet);
		}
		return OK;
	}

	public static long videoEncoderGetEncodedFrames(Object self, long handle, long encoderIndex, List<TranscoderPacket> outFrames)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		VideoEncoder encoder = videoEncoder(e, encoderIndex);
		if (encoder == null)
			return ERROR;
		synchronized(e)
		{
			outFrames.addAll(encoder.out);
			encoder.out.clear();
		}
		return OK;
	}

	public static long audioDecoderCreate(Object self, long handle, long decoderId, long sampleRate, long channels)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			e.audioDecoderCodec = decoderId;
			e.audioSampleRate = sampleRate;
			e.audioChannels = channels;
		}
		return OK;
	}

	public static long audioDecoderCreate(Object self, long handle, long decoderId, long cpuId)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			e.audioDecoderCodec = decoderId;
		}
		return OK;
	}

	public static long audioDecoderSetParameterValues(Object self, long handle, TranscoderNativeParameterValue[] values)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long audioDecoderGetParameterValues(Object self, long handle, TranscoderNativeParameterValue[] values)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long audioDecoderInitialize(Object self, long handle)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long audioDecoderDecodeCodecConfig(Object self, long handle, byte[] data, long offset, long length)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		if (e.audioDecoderCodec == FLVUtils.CODEC_AUDIO_AAC)
		{
			AACFrame config = AACUtils.decodeAACCodecConfig(data, (int)offset);
			if (config == null)
				return ERROR;
			synchronized(e)
			{
				e.audioConfig = config;
				e.audioSampleRate = config.getSampleRate();
				e.audioChannels = config.getChannels();
			}
		}
		return OK;
	}

	public static long audioDecoderIsFirstFrameDecoded(Object self, long handle)
	{
		Engine e = engine(handle);
		if (e == null)
			return 0;
		synchronized(e)
		{
			return e.audioFirstFrameDecoded ? 1 : 0;
		}
	}

	public static long audioDecoderDecodeFirstFrame(Object self, long handle, byte[] data, long offset, long length)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			// the G.711 config block that the decoder worker builds: 0x01, sample rate (4 bytes), channels (4 bytes)
			if (length == 9 && data[(int)offset] == 0x01)
			{
				e.audioSampleRate = BufferUtils.byteArrayToLong(data, (int)offset + 1, 4);
				e.audioChannels = BufferUtils.byteArrayToLong(data, (int)offset + 5, 4);
			}
			if (e.audioSampleRate <= 0 || e.audioChannels <= 0)
				return ERROR;
			e.audioFirstFrameDecoded = true;
		}
		return OK;
	}

	public static long audioDecoderDecodeFrame(Object self, long handle, byte[] data, long offset, long length, long timestamp, long bufferIndex)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		Frame frame = new Frame();
		frame.data = copy(data, offset, length);
		frame.timecode = timestamp;
		synchronized(e)
		{
			e.audioBuffers.put(Long.valueOf(bufferIndex), frame);
		}
		return OK;
	}

	public static long audioDecoderResetDecodedFrameState(Object self, long handle)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			e.audioFirstFrameDecoded = false;
		}
		return OK;
	}

	public static long audioDecoderGetSampleRate(Object self, long handle, TranscoderLongByReference sampleRate)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			sampleRate.value = e.audioSampleRate;
		}
		return OK;
	}

	public static long audioDecoderGetChannels(Object self, long handle, TranscoderLongByReference channels)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			channels.value = e.audioChannels;
		}
		return OK;
	}

	public static long audioDecoderBuffersCreate(Object self, long handle, long bufferCount)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long audioDecoderBuffersAllocate(Object self, long handle, long sampleCount, long channels, long bufferSize)
	{
		return engine(handle) == null ? ERROR : OK;
	}

	public static long audioEncoderAdd(Object self, long handle, long codec, long sampleRate, TranscoderLongByReference codecIndex)
	{
		Engine e = engine(handle);
		if (e == null)
			return ERROR;
		synchronized(e)
		{
			AudioEncoder encoder = new AudioEncoder();
			encoder.codec = codec;
			e.audioEncoders.add(encoder);
			codecIndex.value = e.audioEncoders.size() - 1;
		}
		return OK;
	}

	private static AudioEncoder audioEncoder(Engine e, long codecIndex)
	{
		synchronized(e)
		{
			if (codecIndex < 0 || codecIndex >= e.audioEncoders.size())
				return null;
			return e.audioEncoders.get((int)codecIndex);
		}
	}

	public static long audioEncoderSetSampleRate(Object self, long handle, long codecIndex, long sampleRate)
	{
		Engine e = engine(handle);
		AudioEncoder encoder = e == null ? null : audioEncoder(e, codecIndex);
		if (encoder == null)
			return ERROR;
		encoder.sampleRate = sampleRate;
		return OK;
	}

	public static long audioEncoderSetChannels(Object self, long handle, long codecIndex, long channels)
	{
		Engine e = engine(handle);
		AudioEncoder encoder = e == null ? null : audioEncoder(e, codecIndex);
		if (encoder == null)
			return ERROR;
		encoder.channels = channels;
		return OK;
	}

	public static long audioEncoderSetQuality(Object self, long handle, long codecIndex, double quality)
	{
		Engine e = engine(handle);
		return (e == null || audioEncoder(e, codecIndex) == null) ? ERROR : OK;
	}

	public static long audioEncoderSetBitrate(Object self, long handle, long codecIndex, long bitrate)
	{
		Engine e = engine(handle);
		return (e == null || audioEncoder(e, codecIndex) == null) ? ERROR : OK;
	}

	public static long audioEncoderSetParameterValues(Object self, long handle, long codecIndex, TranscoderNativeParameterValue[] values)
	{
		Engine e = engine(handle);
		return (e == null || audioEncoder(e, codecIndex) == null) ? ERROR : OK;
	}

	public static long audioEncoderGetParameterValues(Object self, long handle, long codecIndex, TranscoderNativeParameterValue[] values)
	{
		Engine e = engine(handle);
		return (e == null || audioEncoder(e, codecIndex) == null) ? ERROR : OK;
	}

	public static long audioEncoderInitialize(Object self, long handle, long codecIndex)
	{
		Engine e = engine(handle);
		return (e == null || audioEncoder(e, codecIndex) == null) ? ERROR : OK;
	}

	public static long audioEncoderGetHeaders(Object self, long handle, long codecIndex, List<TranscoderPacket> headers)
	{
		Engine e = engine(handle);
		return (e == null || audioEncoder(e, codecIndex) == null) ? ERROR : OK;
	}

	public static long audioEncoderAddSampleBuffer(Object self, long handle, long codecIndex, long bufferIndex, List<TranscoderPacket> frames)
	{
		Engine e = engine(handle);
		AudioEncoder encoder = e == null ? null : audioEncoder(e, codecIndex);
		if (encoder == null)
			return ERROR;
		Frame frame;
		long sampleRate;
		long channels;
		synchronized(e)
		{
			frame = e.audioBuffers.get(Long.valueOf(bufferIndex));
			sampleRate = encoder.sampleRate > 0 ? encoder.sampleRate : e.audioSampleRate;
			channels = encoder.channels > 0 ? encoder.channels : e.audioChannels;
		}
		if (frame == null || sampleRate <= 0)
			return ERROR;

		byte[] buffer = frame.data;
		if (encoder.codec == FLVUtils.CODEC_AUDIO_AAC)
		{
			AACFrame adts = new AACFrame();
			adts.setProfileObjectType(e.audioConfig != null ? e.audioConfig.getProfileObjectType() : 2);
			adts.setRateIndex(AACUtils.sampleRateToIndex((int)sampleRate));
			adts.setChannelIndex((int)channels);
			adts.setSize(AACUtils.ADTS_HEADER_SIZE + frame.data.length);
			adts.setErrorBitsAbsent(true);
			buffer = new byte[AACUtils.ADTS_HEADER_SIZE + frame.data.length];
			AACUtils.frameToDTSBuffer(adts, buffer, 0);
			System.arraycopy(frame.data, 0, buffer, AACUtils.ADTS_HEADER_SIZE, frame.data.length);
		}

		TranscoderPacket packet = new TranscoderPacket();
		packet.buffer = buffer;
		packet.len = buffer.length;
		packet.timecode = (frame.timecode * sampleRate + 500) / 1000;
		frames.add(packet);
		return OK;
	}
}
