/*
 * Decodes one stream's incoming audio packets through a native decoder and hands each decoded
 * frame to the session's audio encoder workers. Packets are queued under the session audio lock by
 * handlePacket, and the worker loop in run pops them and decodes each one outside the lock. The
 * first packets fill in codec info, either from a codec-config packet or by parsing a plain frame.
 * That info then drives creating the decoder and, once, setting up the encoders. After the first
 * frame decodes, the native sample rate and channel count are used to initialize the encoders and
 * allocate decoder buffers. Each later frame goes into a frame slot that every non-pass-through
 * encoder must mark done.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Set once by init; its only use in this class is calling setLogStop(true) after the native
	 * decoder initializes.
	 */
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Cleared after the first packet that yields codec info is handled, so createDecoder runs at
	 * most once on a normal path.
	 */
	private boolean decoderSetupPending = true;
	/**
	 * Cleared after setupEncoder has been called on every encoder worker, so encoders are set up
	 * only once.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Set to false by createDecoder for a layer-3 MP3 stream at an unsupported rate; nothing in
	 * this class sets it back, which stops all later decoding.
	 */
	private boolean sampleRateSupported = true;
	/**
	 * Filled from the parsed MP3 header and used by createDecoder as the implementation id in
	 * place of the configured one.
	 */
	private int mp3Layer = 3;
	/**
	 * Stays -1 until an MP3 header is parsed; -1 fails isSupportedSampleRate.
	 */
	private int mp3SampleFrequency = -1;
	/**
	 * Counts packets rejected by validatePacket; the count also throttles the matching warning.
	 */
	private long skippedFrameCount = 0;
	
	/**
	 * Must run before any other method, because the worker shares the session audio lock and every
	 * synchronized block here relies on it.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		super.init(liveStreamTranscoder);
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.lock = this.sessionAudio.getLock();
		this.streamSource = streamSource;
	}
	
	/**
	 * Runs two native steps: it creates buffers for getDecoderTotalFrames frames, then allocates
	 * each frame at a codec-dependent size. A failed create logs the code and returns, so the
	 * allocate step is skipped. Exceptions are logged and not rethrown.
	 */
	private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate)
	{
		try
		{
			long ret = 0;

			long totalFrames = sessionAudio.getDecoderTotalFrames();
			ret = nativeSession.audioDecoderBuffersCreate(nativeObj, totalFrames);

			doNativeLogging();
			
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-22 - 49, "") + ret);
				return;
			}
			
			// Codecs 1, 2, 7, 8 and 11 get 2048; codec 10 and any id not listed keep 1024.
			long perFrameSize = 1024;
			
			switch (codecId)
			{
				case 1:
					perFrameSize = 2048;
					break;
				case 2:
					perFrameSize = 2048;
					break;
				case 7:
				case 8:
					perFrameSize = 2048;
					break;
				case 10:
					perFrameSize = 1024;
					break;
				case 11:
					perFrameSize = 2048;
					break;
			}

			ret = nativeSession.audioDecoderBuffersAllocate(nativeObj, perFrameSize, channels, sampleRate);

			doNativeLogging();
			
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 47 - 3) + ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.regionMatches("", 59 * 37) + e.toString());
		}
	}

	/**
	 * Only these three exact rates pass; for example 22050 returns false.
	 */
	final boolean isSupportedSampleRate(int sampleRate)
	{
		if (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000)
			return true;
		return false;
	}
	
	/**
	 * Picks the implementation, then creates and initializes the native decoder, logging and
	 * returning on the first non-zero code. For MP3 layer 3 at, say, 22050 Hz, it logs a warning,
	 * clears sampleRateSupported and returns before any native call. Layers other than 3 skip the
	 * rate check. Exceptions are logged only.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long ret = 0;

			int impl = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			
			// MP3: the implementation is chosen by the MPEG layer
			if (codecId == 2)
			{
				impl = mp3Layer;
				if (impl == 3)
				{
					if (!isSupportedSampleRate(mp3SampleFrequency))
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 538 / 91) + liveStreamTranscoder.getContextStr() + FileChunk.startsWith(10 - -50, "") + mp3SampleFrequency + Base64.regionMatches("", -31 - -13));
						sampleRateSupported = false;
						return;
					}
				}
			}
			
			ret = nativeSession.audioDecoderCreate(nativeObj, codecId, impl);	

			doNativeLogging();
			
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 376 / 74) + ret);
				return;
			}
			
			ret = nativeSession.audioDecoderInitialize(nativeObj);

			doNativeLogging();
			
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 677 / 123) + ret);
			}
			else
			{
				MediaCodecInfoAudio mediaProps = sessionAudio.getCodecInfo();
				
				StringBuffer sb = new StringBuffer();
				
				if (mediaProps != null)
				{
					sb.append(FileChunk.startsWith(-47 - 33, "") + FLVUtils.audioCodecToString(mediaProps.getCodecId()) + FileChunk.startsWith(32 - 28, ""));
					// For codec ids 10 and 2 the object type is printed as a profile name; for any
					// other codec it is printed as a number.
					sb.append(FileChunk.startsWith(-55 - -63, "") + (mediaProps.getCodecId() == 10 || mediaProps.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(mediaProps.getAudioObjectType()) : mediaProps.getAudioObjectType()+"") + FileChunk.startsWith(41 * 27, ""));
					sb.append(Base64.regionMatches("", 41 * 41) + mediaProps.getAudioSampleFrequency() + Base64.regionMatches("", 730 / 140));
					sb.append(Base64.regionMatches("", 27 * 13) + mediaProps.getAudioChannels());
				}
								
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, FileChunk.startsWith(-15 - 50, ""), "", 200, liveStreamTranscoder.getStreamName());
				
				// Reached only when audioDecoderInitialize returned 0.
				streamSource.setLogStop(true);
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.startsWith(48 + 33, "") + e.toString());		
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// Returns false while the worker is inactive, whatever is queued.
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return sessionAudio.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queues the packet and may start the worker, both under the lock so run sees a consistent
	 * queue.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Records an encoder's completion of a frame, then calls runIfNeeded so a worker stopped for
	 * lack of a free frame can resume.
	 */
	public void markEncoderFrameDone(long decoderNextFrame)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(decoderNextFrame);
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Worker loop. Each pass decides under the lock whether to stop or which packet to take, then
	 * decodes outside the lock so producers are not blocked. It stops when inactive, after more
	 * than maxCycleCount decodes, when no frame slot is available (negative next frame) or when
	 * the queue is empty.
	 */
	public void run()
	{
		AMFPacket packet = null;
		int count = 0;
		boolean doDecode = true;
		boolean stopWorker = false;
		long decoderNextFrame = -1;

		while (true)
		{
			packet = null;
			stopWorker = false;
			doDecode = true;
			decoderNextFrame = -1;
			
			try
			{
				synchronized(lock)
				{
					// count counts only packets that will be decoded, so the loop yields after
					// maxCycleCount + 1 decodes.
					if (!active || count > maxCycleCount)
					{
						stopWorker = true;
					}
					else
					{
						decoderNextFrame = sessionAudio.getDecoderNextFrame();

						if (decoderNextFrame < 0)
							stopWorker = true;
						else
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if (packetHolder != null)
							{
								packet = packetHolder.packet;
								// With a decoder filter of 255, non-config packets are dropped
								// without decoding and without counting; config packets still go
								// through.
								if (packet != null && !FLVUtils.isAudioCodecConfig(packet) && sessionAudio.getDecoderFilter() == 255)
								{
									doDecode = false;
								}

								if (doDecode)
									count++;
							}
							else
								stopWorker = true;
						}
					}
					
					// isRunning is cleared before runIfNeeded, inside the lock, so work queued in
					// the meantime can start the worker again.
					if (stopWorker)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}			

				// A null packet reaches decodePacket, which does nothing for it.
				if (doDecode)
					decodePacket(packet, decoderNextFrame);
			}
			catch (Exception e)
			{
				// An exception is logged and the loop continues with the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.regionMatches("", 118 - 108) + e.toString());
			}
		}
	}
	
	/**
	 * Only codec 11 is checked, with SpeexUtils; every other codec passes.
	 */
	private final boolean validatePacket(int codecId, byte data[], int offset, int len, long timecode)
	{
        boolean isValid = true;
        
        switch (codecId)
        {
        case 11:
            isValid = SpeexUtils.validatePacket(data, offset, len);
            break;
        }
        
        return isValid;
    }
	
	/**
	 * Handles one packet. It feeds pass-through encoders, captures codec info and sets up the
	 * decoder and encoders once. It decodes the first frame to learn the rate and channels, then
	 * decodes each frame into slot decoderNextFrame % totalFrames and queues it to the encoders.
	 * Exceptions are logged with a stack trace.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long ret = 0;
	
			boolean sendDecodedFrames = true;
			long totalFrames = sessionAudio.getDecoderTotalFrames();
			
			List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = transcodingSession.getAudioEncoderWorkers();
		
			// 8 is the audio packet type
			if (packet != null && packet.getType() == 8)
			{
				Iterator<TranscoderWorkerAudioEncoder> it;

				// Each pass-through encoder receives the raw packet here.
				int passThroughCount = sessionAudio.getPassThroughCount();
				if (passThroughCount > 0)
				{
					int nonPassThroughCount = 0;

					it = audioEncoderWorkers.iterator();
					while (it.hasNext())
					{
						TranscoderWorkerAudioEncoder audioEncoder = it.next();
						if (audioEncoder.isPassThrough())
						{
							audioEncoder.addPassThroughPacket(packet);
						}
						else
						{
							nonPassThroughCount++;
						}
					}			
				
					// When every encoder is pass-through, the frame is counted and marked done for
					// all encoders at once, and no decoded output is sent.
					if (nonPassThroughCount == 0)
					{
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
							sendDecodedFrames = false;
						}
					}
				}
				
				boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
		
				byte data[] = packet.getData();
				int len = packet.getSize();
				
				// Packets of two bytes or fewer are ignored entirely.
				if (len > 2)
				{
					long pts = packet.getAbsTimecode();
					int codecId = FLVUtils.getAudioCodec(data[0]);						
								
					// AAC packets carry one extra header byte
					int offset = 1;
					if (codecId == FLVUtils.CODEC_AUDIO_AAC)
						offset = 2;
		
					boolean hasCodecConfig = false;
					
					if (isCodecConfig)
					{
						if (codecId == FLVUtils.CODEC_AUDIO_AAC)
						{
							// Parses the config from byte 2 and copies the rest of the packet as
							// the codec config; if parsing fails, no info is published, but
							// hasCodecConfig is still set below.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, offset);
							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[packet.getSize()-offset];
								System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
								
								MediaCodecInfoAudio mediaProps = new MediaCodecInfoAudio();
								mediaProps.setCodecId(10);
								mediaProps.setAudioObjectType(aacFrame.getProfileObjectType());
								mediaProps.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								mediaProps.setAudioChannels(aacFrame.getChannels());
								mediaProps.setAudioSampleFrequency(aacFrame.getSampleRate());
								mediaProps.setCodecConfig(codecConfig);
								sessionAudio.setCodecInfo(mediaProps);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaProps);
							}
						}

						hasCodecConfig = true;
					}
					else if (decoderSetupPending || encoderSetupPending)
					{
						switch (codecId)
						{
						case 1:
						{
							// The frame is parsed from byte 1 over size - 1 bytes; too short or
							// unparsable packets leave setup pending for a later packet.
							if (packet.getSize() < 9)
								break;
							
							AC3Frame frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, (packet.getSize()-1));
							if (frame == null)
								break;
							
							MediaCodecInfoAudio mediaProps = new MediaCodecInfoAudio();
							mediaProps.setCodecId(1);
							mediaProps.setAudioObjectType(0);
							mediaProps.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
							mediaProps.setAudioChannels(frame.getChannels());
							mediaProps.setAudioSampleFrequency(frame.getSampleRate());
							mediaProps.setCodecConfig(AC3Utils.getCodecConfig(frame));
							sessionAudio.setCodecInfo(mediaProps);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaProps);

							hasCodecConfig = true;			
							break;							
						}
						case 2:
						{
							// Four header bytes after the flag byte are needed, so the size must
							// be at least 5.
							if (packet.getSize() < 5)
								break;
							
							byte headerDataBytes[] = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							
							System.arraycopy(packet.getData(), 1, headerDataBytes, 0, 4);
							
							int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, headerDataBytes, mp3HeaderData);
							// A zero result means no usable header; setup is retried with the next
							// packet.
							if (syncHeader == 0)
								break;
							
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
							
							int channels = 2;
							
							// channel mode 3 is mono, the others are two-channel
							switch(mp3HeaderData.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}
							
							MediaCodecInfoAudio mediaProps = new MediaCodecInfoAudio();
							mediaProps.setCodecId(2);
							mediaProps.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							mediaProps.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							mediaProps.setAudioChannels(channels);
							mediaProps.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							// Stored for createDecoder, which checks the rate only for layer 3.
							mp3Layer = mp3HeaderData.h_layer;
							mp3SampleFrequency = MP3BufferedDecoder.frequency(mp3HeaderData);
							sessionAudio.setCodecInfo(mediaProps);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaProps);

							hasCodecConfig = true;			
							break;
						}						
						case 7:
						case 8:
						{
							// Codecs 7 and 8 get fixed values: mono, 16000 Hz, 1024 samples per
							// frame.
							MediaCodecInfoAudio mediaProps = new MediaCodecInfoAudio();
							mediaProps.setCodecId(codecId);
							mediaProps.setAudioObjectType(0);

							mediaProps.setAudioSamplesPerFrame(1024);
							mediaProps.setAudioChannels(1);
							mediaProps.setAudioSampleFrequency(16000);
									
							sessionAudio.setCodecInfo(mediaProps);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaProps);

							hasCodecConfig = true;
							break;
						}
						case 11:
						{
							// Fixed values: object type 1, mono, 16000 Hz, 320 samples per frame.
							MediaCodecInfoAudio mediaProps = new MediaCodecInfoAudio();
							mediaProps.setCodecId(11);
							mediaProps.setAudioObjectType(1);

							mediaProps.setAudioSamplesPerFrame(320);
							mediaProps.setAudioChannels(1);
							mediaProps.setAudioSampleFrequency(16000);
									
							sessionAudio.setCodecInfo(mediaProps);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaProps);

							hasCodecConfig = true;
							break;
						}
						}
					}
		
					if (sendDecodedFrames)
					{
						if (hasCodecConfig)
						{
							if (decoderSetupPending)
							{
								// With no encoders, createDecoder is not called here, yet the
								// pending flag is still cleared below.
								if (sessionAudio.getEncoderCount() > 0)
								{
									createDecoder(codecId);
									
									if (isCodecConfig)
									{
										ret = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, offset, len - offset);
										doNativeLogging();
										// A failed config decode returns before
										// decoderSetupPending is cleared, so the next packet with
										// codec info tries createDecoder again.
										if (ret != 0)									
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 112 - 79) + ret);
											return;
										}
									}
								}
								
								decoderSetupPending = false;
							}
							
							if (encoderSetupPending)
							{
								it = audioEncoderWorkers.iterator();
								while (it.hasNext())
								{
									it.next().setupEncoder();
								}
								encoderSetupPending = false;
							}
						}
						
						// Decode only when there is at least one encoder to send the output to
						if (!isCodecConfig && !decoderSetupPending && !encoderSetupPending && sampleRateSupported && sessionAudio.getEncoderCount() > 0)
						{
							// Zero means the first frame has not been decoded yet; the first-frame
							// path below runs until the native side reports success.
							long firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
							doNativeLogging();
							
							if (firstFrameDecoded == 0)
							{
								if (codecId != 7 && codecId != 8)
								{
									ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, offset, len - offset);
								}
								else
								{
									// build a config block from the RTP track timescale and a single channel
									byte audioConfig[] = new byte[9];
									
									int timescale = 8000;
									int channels = 1;									

									String streamName = liveStreamTranscoder.getStreamName();
									if (streamName != null)
									{
										IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (mediaStream != null)
										{
											RTPStream rtpStream = mediaStream.getRTPStream();
											if (rtpStream != null)
											{
												RTPTrack rtpAudioTrack = rtpStream.getAudioTrack();
												if (rtpAudioTrack != null)
													timescale = rtpAudioTrack.getTimescale();
											}
										}
										
									}
									
									int i = 0;
									// The 9-byte block is byte 0x01, then the timescale in bytes 1
									// to 4 and the channel count in bytes 5 to 8. The timescale
									// defaults to 8000 unless the stream's RTP audio track
									// supplies one.
									audioConfig[i++] = 0x01;
									BufferUtils.intToByteArray(timescale, audioConfig, i, 4);
									i += 4;
									BufferUtils.intToByteArray(channels, audioConfig, i, 4);
									
									ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, audioConfig, 0L, audioConfig.length);
								}
							
								doNativeLogging();

								if (ret != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(58 - -34, "") + ret);
									return;
								}
								
								firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								// If the first frame still is not reported decoded, nothing
								// further happens for this packet, and the next packet retries.
								if (firstFrameDecoded == 0)
									return;
								
								TranscoderLongByReference sampleRate = new TranscoderLongByReference();
								nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRate);

								doNativeLogging();

								int sampleRateInt = (int)sampleRate.value;
								
								TranscoderLongByReference channels = new TranscoderLongByReference();
								nativeSession.audioDecoderGetChannels(nativeObj, channels);

								doNativeLogging();

								int channelsInt = (int)channels.value;
								
								// Every encoder worker is initialized with the decoder's real
								// channels and rate, pass-through ones included, before buffers
								// are allocated and the info is published.
								it = audioEncoderWorkers.iterator();
								while(it.hasNext())
								{
									TranscoderWorkerAudioEncoder audioEncoder = it.next();
									audioEncoder.initializeEncoder(channelsInt, sampleRateInt);
								}
								
								allocateDecoderBuffers(codecId, channelsInt, sampleRateInt);
								
								sessionAudio.setDecoderAudioInfo(channelsInt, sampleRateInt);
							}
		
							if (firstFrameDecoded != 0)
							{
								// With ret reset to 0, a packet skipped by validatePacket still
								// takes the success branch below.
								ret = 0;
	                            // Frame numbers wrap over the buffer ring; for example, with 8
	                            // total frames, next frame 19 uses slot 3.
	                            long frameNumber = (decoderNextFrame%totalFrames);
	                            
	                            if (validatePacket(codecId, data, offset, len - offset, pts))
	                            {
	                                ret = nativeSession.audioDecoderDecodeFrame(nativeObj, data, offset, len - offset, pts, frameNumber);
	                            }
	                            else 
	                            {
	                                // Logs the first skipped packet and then every 250th: counts 0
	                                // and 250 log 1 and 251.
	                                if ((skippedFrameCount%250) == 0)
	                                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(1152 / 249, "") + liveStreamTranscoder.getContextStr() + "" + FLVUtils.audioCodecToString(codecId) + FileChunk.startsWith(-38 + 40, "") + (skippedFrameCount+1));
	                                skippedFrameCount++;
	                            }
	                            
	                            doNativeLogging();

	                            if (ret != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(27 * 39, "") + ret);
								}
								else
								{
									// Counts the frame as sent and queues a frame reference to
									// each non-pass-through encoder. It then records how many
									// encoders must report this frame; with no such encoders, no
									// counter is added.
									synchronized(lock)
									{
										sessionAudio.incDecoderSentFrames();
										
										int encoderCount = 0;
		
										it = audioEncoderWorkers.iterator();
										while(it.hasNext())
										{
											TranscoderWorkerAudioEncoder audioEncoder = it.next();
											if (audioEncoder.isPassThrough())
												continue;
											
											encoderCount++;

											TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
											decodedFrame.decoderNextFrame = decoderNextFrame;
											audioEncoder.addEncoderFrame(decodedFrame);
										}
										
										if (encoderCount > 0)
											sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends this packet's handling after logging; the worker loop carries on.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", -5 - 42) + e.toString());
			e.printStackTrace();
		}
	}
}
