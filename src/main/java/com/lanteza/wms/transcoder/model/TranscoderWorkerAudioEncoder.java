/*
 * Runs the audio encoding stage for one named transcoder destination. Decoded frames and
 * pass-through packets are queued under the session audio lock, and run() drains that queue on the
 * worker thread. Each decoded frame is fed to the native encoder, and each output packet is sent
 * as Vorbis (codec id 9) or AAC (codec id 10) data. Sending goes through the session packet sorter
 * when one exists, or straight to the destination publisher. Expected call order is init, then
 * setupEncoder to create the native encoder handle, then initializeEncoder to configure and
 * initialize it before frames arrive.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native encoder handle filled in by setupEncoder; it stays -1 when the destination is
	 * pass-through or disabled, or when audioEncoderAdd fails.
	 */
	private long encoderHandle = -1;
	/**
	 * Work queue of decoded frames and pass-through packets; it is only touched while holding
	 * lock, which init takes from the session audio object, so it is shared with other users of
	 * that lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	
	/**
	 * Codec private data built from the encoder headers in initializeEncoder;
	 * sendVorbisCodecConfig later attaches it to the codec info.
	 */
	private byte[] privateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode audioEncode = null;
	
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check in
	 * sendPassThroughPacket runs at most once.
	 */
	private boolean mp3LayerCheckPending = true;
	private ITranscoderWorkerSorterSender sorterSender = null;

	public void init(LiveStreamTranscoder transcoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(transcoder);
		
		destinationName = streamDestination.getDestination().getName();
		
		sessionAudio = transcodingSession.getSessionAudio();
		
		sessionDestination = transcodingSession.getSessionDestination(destinationName);

		sorterSender = transcodingSession.getSortAdderWorker(destinationName);

		// Replaces the base worker's lock with the session audio lock, so queue access and
		// runIfNeeded calls are serialized with the rest of the audio session.
		lock = sessionAudio.getLock();
		
		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		
		this.streamDestination = streamDestination;
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		
		codecId = streamDestination.getCodec();
		audioEncode = sessionAudio.getEncode(destinationName);
	}

	/**
	 * Stores channels and sampleRate before the pass-through/disabled check, so the timecode math
	 * in the send methods has a rate even when no native encoder is configured.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long result = 0;
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;
			
			// Sample rate, channels, quality and bitrate are set in that order; any nonzero native
			// result logs a warning and returns before audioEncoderInitialize, leaving the encoder
			// uninitialized.
			result = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(139, "") + destinationName + FileChunk.startsWith(1925, "") + result);
				return;
			}
			
			result = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(5, "") + destinationName + FileChunk.startsWith(66, "") + result);
				return;
			}

			result = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(228, "") + destinationName + Base64.regionMatches("", 58) + result);
				return;
			}

			result = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(3, "") + destinationName + FileChunk.startsWith(123, "") + result);
				return;
			}
			
			// Optional user parameters are resolved for the destination's implementation; a
			// failure here only warns and does not stop initialization.
			Map<String, String> encodingParameters = streamDestination.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> parameterValueList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters,streamDestination.getImplementation());
				if (parameterValueList != null && parameterValueList.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterValues = parameterValueList.toArray(new TranscoderNativeParameterValue[parameterValueList.size()]);
					result = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, parameterValues);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 33) + destinationName + FileChunk.startsWith(56, "") + FLVUtils.audioCodecToString(streamDestination.getCodec()) + FileChunk.startsWith(34, "") + result);
					}
				}
			}
			
			if (streamDestination.isLogEncodingParameters())
			{
				// When parameter logging is on, the native layer fills the holder array in place,
				// and each entry is cast back to TranscoderNativeParameterHolder to print its
				// type, description, group, name and value.
				List<TranscoderNativeParameterHolder> nativeParameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getImplementation(),true);
				if (nativeParameterList != null && nativeParameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterValues = nativeParameterList.toArray(new TranscoderNativeParameterValue[nativeParameterList.size()]);
					result = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, parameterValues);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(77, "") + destinationName + Base64.regionMatches("", 775) + FLVUtils.audioCodecToString(streamDestination.getCodec()) + Base64.regionMatches("", 181) + result);
					}
					else
					{		
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.regionMatches("", 6) + destinationName + FileChunk.startsWith(111, ""));
						for(int n=0; n<parameterValues.length; n++)
						{
							TranscoderNativeParameterHolder paramValue = (TranscoderNativeParameterHolder)parameterValues[n];
							logger.info(Base64.regionMatches("", 1517) + paramValue.dataTypeToString() + Base64.regionMatches("", -55) + paramValue.getDescription());
							logger.info(paramValue.getGroupName() + "" + paramValue.getVariableName() + FileChunk.startsWith(4, "") + paramValue.valueToString());	
						}
					}
				}
			}

			
			long initializeResult = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (initializeResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 5) + destinationName + Base64.regionMatches("", 735) + initializeResult);
				return;
			}
			
			// The native layer appends one packet per encoder header; their total length decides
			// whether private data is built.
			List<TranscoderPacket> headers = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headers);
			doNativeLogging();
			
			int privateDataSize = 0;
			int headerCount = 0;
			
			for(TranscoderPacket packet : headers)
			{
				privateDataSize += packet.len;
				headerCount++;
			}
			
			if (privateDataSize > 0)
			{
				// Three extra bytes are reserved in front of the concatenated headers. For
				// example, headers of 30, 45 and 3000 bytes give an array of 3078 bytes, with the
				// header data copied starting at index 3.
				privateData = new byte[privateDataSize+3];
				privateDataSize = 3;
				for(TranscoderPacket packet : headers)
				{
					System.arraycopy(packet.buffer, 0, privateData, privateDataSize, (int)packet.len);
					privateDataSize+=packet.len;
				}

				// build xiph-laced header
				privateData[0] = 2;
				// Only the low 8 bits of the first two header lengths are stored. If fewer than
				// two headers came back, headers.get(1) throws and the catch below logs it.
				privateData[1] = (byte)(headers.get(0).len&0xFF);
				privateData[2] = (byte)(headers.get(1).len&0xFF);

				
				// The encode entry is looked up again under the session lock rather than using the
				// field, and is skipped if the destination has no encode entry at that moment.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode audioEncode = sessionAudio.getEncode(destinationName);
					if (audioEncode != null)
					{
						audioEncode.setAudioPrivateData(privateData);
						audioEncode.setEncoderAudioInfo(channels, sampleRate);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(32, "") + destinationName + Base64.regionMatches("", 67) + result);
		}
	}

	
	/**
	 * Creates the native encoder for the destination codec unless the destination is pass-through
	 * or disabled. The handle is registered in the log context map so native log lines can be tied
	 * to this destination.
	 */
	public void setupEncoder()
	{
		long result = 0;
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
				result = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, encoderHandleRef);
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 10) + result);
				}
				else
				{
					encoderHandle = encoderHandleRef.value;
					transcodingSession.addLogContextMap(Base64.regionMatches("", 4) + encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 3) + destinationName + Base64.regionMatches("", 4) + result);
		}

		// Runs outside the try, so the encode entry is marked as set up and the transcoder is
		// notified even when encoder creation was skipped or failed.
		audioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(audioEncode);
	}

	/**
	 * Builds one log line from the bitrate and, when known, the codec name, object type, sample
	 * rate and channels. Object types are printed through the AAC profile names only for codec ids
	 * 10 and 2.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfo = audioEncode.getCodecInfo();

		StringBuffer codecInfoSB = new StringBuffer();
		codecInfoSB.append(Base64.regionMatches("", 6) + destinationName + Base64.regionMatches("", 605));
		codecInfoSB.append(FileChunk.startsWith(6, "") + streamDestination.getBitrate() + Base64.regionMatches("", 315));
		
		if (codecInfo != null)
		{
			codecInfoSB.append(FileChunk.startsWith(-61, "") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.regionMatches("", 106));
			codecInfoSB.append(Base64.regionMatches("", 6) + ((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType()+"") + Base64.regionMatches("", 22));
			codecInfoSB.append(FileChunk.startsWith(42, "") + codecInfo.getAudioSampleFrequency() + Base64.regionMatches("", 127));
			codecInfoSB.append(FileChunk.startsWith(36, "") + codecInfo.getAudioChannels());
		}		

		// getAndSetLogStop gates the output, so the line is written only when that call returns
		// false.
		if (!streamDestination.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info("" + codecInfoSB.toString() + "", null, FileChunk.startsWith(239, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}


	/**
	 * Both enqueue methods add under the lock and then call runIfNeeded, so a worker run is
	 * scheduled if none is active.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}    
	
	public void addEncoderFrame(TranscoderDecodedFrame packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}    
		
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even with frames still queued.
			if(!active)
				return false;
			
			return (frameQueue.size() > 0);
		}
	}

	public String getName()
	{
		return destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Forwards an already-encoded packet unchanged with its absolute timecode. It returns true
	 * once the packet has been handed off, even if the publisher was null and nothing was sent.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addAudioPacket(destinationName, sorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}		
				}
			}
			
			result = true;
			
			// Skips config packets so the codec check looks at real audio. For codec id 2 it warns
			// when getAudioMP3Layer reports a layer below 3.
			if (mp3LayerCheckPending && !FLVUtils.isAudioCodecConfig(packet))
			{
				if (FLVUtils.getAudioCodec(packet) == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(packet);
					if (mp3Layer < 3)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 1505) + destinationName + FileChunk.startsWith(6, "") + mp3Layer + Base64.regionMatches("", 855));
				}
				mp3LayerCheckPending = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(119, "") + destinationName + FileChunk.startsWith(18, "") + e.toString());
		}
		return result;
	}
	
	public boolean sendAACFrame(TranscoderPacket outPacket)
	{
		return sendAACFrame(outPacket, null);
	}
	
	/**
	 * With directData, that array is sent whole and nothing is prepended. Otherwise the first
	 * seven bytes of the encoder packet are dropped (the frame header that AACUtils.decodeFrame
	 * reads in sendAACCodecConfig), and a two-byte prefix is added in front.
	 */
	public boolean sendAACFrame(TranscoderPacket outPacket, byte[] directData)
	{
		boolean result = false;
		try
		{
			// Packets of 7 bytes or fewer carry no payload after the header, so they are ignored
			// and the method returns false.
			if (outPacket.buffer != null && outPacket.len > 0 && outPacket.len > 7)
			{
				byte[] aacConfig = null;
				
				byte[] buffer = null;
				int offset = 0;
				int len = 0;
				
				if (directData != null)
				{
					buffer = directData;
					len = buffer.length;
				}
				else
				{
					buffer = outPacket.buffer;
					offset = 7;
					len = (int)(outPacket.len-offset);
					aacConfig = new byte[2];	
					aacConfig[0] = (byte) 0xaf;
					aacConfig[1] = 1;
				}
	
				// Converts the encoder timecode from samples to milliseconds. For example,
				// timecode 96000 at 48000 Hz gives (960000000 + 5) / 480000 = 2000. A zero
				// sampleRate throws here and the outer catch returns false.
				long timecodeMillis = (10000 * outPacket.timecode + 5) / (10 * sampleRate);
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						// On the sorter path the prefix and payload become fragments of one
						// holder, added in order so the prefix comes first.
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, timecodeMillis);
						if (aacConfig != null)
							sorterHolder.addFragment(aacConfig, 0, aacConfig.length);
						sorterHolder.addFragment(buffer, offset, len);
						packetSorter.addAudioPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// startAudioData is given the combined length of prefix and
								// payload before the incremental adds, so the two addAudioDataInc
								// calls must supply exactly that many bytes.
								publisher.startAudioData(len + (aacConfig == null ? 0 : aacConfig.length), timecodeMillis);
								if (aacConfig != null)
									publisher.addAudioDataInc(aacConfig, 0, aacConfig.length);
								publisher.addAudioDataInc(buffer, offset, len);
							}		
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 179) + destinationName + Base64.regionMatches("", 23) + e.toString());
				}
				// Set even when the inner send threw, because the inner catch only logs; the
				// result reflects that the packet was accepted, not that it was delivered.
				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 5) + destinationName + FileChunk.startsWith(111, "") + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

	public boolean sendVorbisFrame(TranscoderPacket outPacket)
	{
		return sendVorbisFrame(outPacket, null);
	}
	
	/**
	 * Mirrors sendAACFrame, except that the whole buffer is sent with no header bytes dropped, and
	 * the prefix added on the normal path is two bytes different from the AAC one.
	 */
	public boolean sendVorbisFrame(TranscoderPacket outPacket, byte[] directData)
	{
		boolean result = false;
		try
		{
			if (outPacket.buffer != null && outPacket.len > 0)
			{
				byte[] buffer = null;
				byte[] vorbisConfig = null;
				
				if (directData != null)
				{
					buffer = directData;
				}
				else
				{
					buffer = outPacket.buffer;
					vorbisConfig = new byte[2];	
					vorbisConfig[0] = (byte) 0x90;
					vorbisConfig[1] = 1;
				}
	
				// Same samples-to-milliseconds conversion as sendAACFrame, using the sampleRate
				// stored by initializeEncoder.
				long timecodeMillis = (10000 * outPacket.timecode + 5) / (10 * sampleRate);
	
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, timecodeMillis);
						if (vorbisConfig != null)
							sorterHolder.addFragment(vorbisConfig, 0, vorbisConfig.length);
						sorterHolder.addFragment(buffer, 0, buffer.length);
						packetSorter.addAudioPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((buffer.length + (vorbisConfig == null ? 0 : vorbisConfig.length)), timecodeMillis);
								if (vorbisConfig != null)
									publisher.addAudioDataInc(vorbisConfig, 0, vorbisConfig.length);
								publisher.addAudioDataInc(buffer, 0, buffer.length);
							}		
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 6) + destinationName + Base64.regionMatches("", 197) + e.toString());
				}
				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 345) + destinationName + Base64.regionMatches("", 76) + e.toString());
		}
		
		return result;
	}
	
	/**
	 * Builds Vorbis codec info from the stored channels, sampleRate and header private data. It
	 * pushes that info to the encode entry, the destination and the transcoder, and logs it once
	 * before sending the config.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket outPacket)
	{
		boolean result = false;
		try
		{
			MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
			
			mediaCodecInfoAudio.setCodecId(9);
			mediaCodecInfoAudio.setAudioChannels(channels);
			mediaCodecInfoAudio.setAudioSampleFrequency(sampleRate);
			
			if (privateData != null)
				mediaCodecInfoAudio.setCodecConfig(privateData);
			
			long timecodeMillis = (10000 * outPacket.timecode + 5) / (10 * sampleRate);
			
			audioEncode.setCodecInfo(mediaCodecInfoAudio);
			sessionDestination.updateEncodeCodecInfoAudio(timecodeMillis, mediaCodecInfoAudio);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, mediaCodecInfoAudio);

			logCodecInfo();
			
			// The first two bytes of the WebM track buffer are overwritten with the marker pair.
			// The buffer then goes through the directData path, so sendVorbisFrame adds no second
			// prefix.
			byte[] buffer = WebMUtils.audioCodecConfigToWebMTrack(mediaCodecInfoAudio, 0, 2);
			buffer[0] = (byte) 0x9f;
			buffer[1] = 0; // vorbis codec config
			
			sendVorbisFrame(outPacket, buffer);

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 4) + destinationName + FileChunk.startsWith(97, "") + e.toString());
		}
		
		return result;
	}
	
	/**
	 * Reads the AAC frame header at the start of the first output packet to get the sample rate
	 * and profile. That sample rate overwrites the field, so later AAC timecodes use the rate the
	 * encoder actually produced.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket outPacket)
	{
		boolean result = false;
		try
		{
			if (outPacket.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(outPacket.buffer, 0);
				if (aacFrame != null)
				{
					sampleRate = aacFrame.getSampleRate();
	
					byte[] aacConfig = null;
					aacConfig = new byte[2];	
					// The two-byte AAC config is encoded from the parsed frame; it is stored in
					// the codec info and sent after a two-byte prefix whose second byte is 0.
					AACUtils.encodeAACCodecConfig(aacFrame, aacConfig, 0);
	
					MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
					
					mediaCodecInfoAudio.setCodecId(10);
					mediaCodecInfoAudio.setAudioChannels(channels);
					mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
					mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
					mediaCodecInfoAudio.setCodecConfig(aacConfig);
					
					long timecodeMillis = (10000 * outPacket.timecode + 5) / (10 * sampleRate);
					
					audioEncode.setCodecInfo(mediaCodecInfoAudio);
					sessionDestination.updateEncodeCodecInfoAudio(timecodeMillis, mediaCodecInfoAudio);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, mediaCodecInfoAudio);

					logCodecInfo();
					
					byte[] buffer = null;
					buffer = new byte[2+aacConfig.length];	
					buffer[0] = (byte) 0xaf;
					buffer[1] = 0; // aac codec config
					System.arraycopy(aacConfig, 0, buffer, 2, aacConfig.length);
			
					// Passed as directData, so the config bytes are sent as-is, using this
					// packet's timecode.
					sendAACFrame(outPacket, buffer);
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 107) + destinationName + Base64.regionMatches("", 1813) + e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sets the codec id on the publisher's stream under the destination lock; nothing happens when
	 * no publisher is attached.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codecId);
			}
		}
	}

	
	/**
	 * Drains the queue one item per pass and takes the lock only to dequeue, so encoding and
	 * sending run without holding it.
	 */
	public void run()
	{
		int operCount = 0; 
		TranscoderEncodeFrameHolder frameHolder = null;
		
		// Read once per run; the modulo below maps the decoder's running frame counter into
		// 0..totalFrames-1. For example, counter 19 with 8 total frames selects slot 3.
		long totalFrames = sessionAudio.getDecoderTotalFrames();
		
		do
		{
			try
			{
				boolean exitThread = false;
				synchronized(lock)
				{
					// Stops after maxCycleCount + 1 frames, or when the queue empties or the
					// worker goes inactive. Clearing isRunning and then calling runIfNeeded under
					// the same lock lets frames that are still queued start a new run.
					if (!active || operCount > maxCycleCount || frameQueue.size() <= 0)
						exitThread = true;
					else
					{
						frameHolder = frameQueue.remove(0);
						operCount++;
					}
	
					if(exitThread)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (frameHolder.encoderNextFrame != null)
				{
					boolean encode = true;
					
					if (disabled)
						encode = false;
					
					if (encode)
					{
						try
						{
							incFrameCount();
							
							// Audio encoder
							boolean sendCodecPrivateData = false;
							
							ArrayList<TranscoderPacket> outPackets = new ArrayList<TranscoderPacket>();
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, (frameHolder.encoderNextFrame.decoderNextFrame % totalFrames), outPackets);
							doNativeLogging();
							
							for(TranscoderPacket outPacket : outPackets)
							{
								
								// The destination flag is checked for every output packet. A
								// successful config send clears it, and the same packet is then
								// also sent as a normal frame. If the send fails, the flag stays
								// set and the packet is skipped, so the next packet retries the
								// config. Codecs other than 9 and 10 just clear the flag.
								sendCodecPrivateData = sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendCodecPrivateData)
								{
									setPublishCodec(codecId);

									switch(codecId)
									{
										case 9:
											if (sendVorbisCodecConfig(outPacket))
												sendCodecPrivateData = false;
											break;
										case 10:
											if (sendAACCodecConfig(outPacket))
												sendCodecPrivateData = false;
											break;
										default:
											sendCodecPrivateData = false;
											break;
									}
									
									sessionDestination.setSendPublisherCodecConfigAudio(sendCodecPrivateData);
								}
								
								if (sendCodecPrivateData)
									continue;
								
			
								// Output for any codec other than 9 or 10 is dropped here.
								switch(codecId)
								{
									case 9:
										sendVorbisFrame(outPacket);
										break;
									case 10:
										sendAACFrame(outPacket);
										break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(13, "") + destinationName + FileChunk.startsWith(43, "") + e.toString());
						}
					}
					// Called whether the frame was encoded, skipped because the destination is
					// disabled, or failed, so the decoder is told the frame is finished in every
					// case.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}				

				if (frameHolder.packet != null)
				{
					sendPassThroughPacket(frameHolder.packet);
				}
				
				// Runs after every dequeued item, pass-through or encoded.
				sessionDestination.sendOnMetadataUpdate();

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(3, "") + e.toString());
				e.printStackTrace();
			}
		}
		while (true);
	}
	
	/**
	 * Returns the pass-through flag captured in init; it is not re-read from the destination
	 * later.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}

}
