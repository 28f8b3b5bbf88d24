/*
 * Decodes the video packets of a live transcoding session with a native decoder and passes decoded
 * frames to the session's scaler worker. handlePacket queues each packet in the shared session
 * video state and schedules the worker. run takes packets off that queue under the session lock,
 * drops any that the key-frame filters reject, and calls decodePacket outside the lock. The first
 * codec-config packet creates the decoder, allocates encoder buffers and sets up the encoders;
 * ordinary frames are not decoded until both setup flags are cleared. pendingFrames pairs each
 * submitted frame's timecode and type, in order, with the decoder's output.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Cleared after createDecoder runs on the first config packet, which only happens when the
	 * session has encoders.
	 */
	private boolean needsDecoderSetup = true;
	/**
	 * Cleared after every encoder worker has received source parameters and been set up, which
	 * happens once with the first config packet's values.
	 */
	private boolean needsEncoderSetup = true;
	/**
	 * First-in, first-out metadata for frames sent to the native decoder. An entry is added before
	 * each native add and removed when the decoder reports an output frame, so output order must
	 * match input order.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();

	/**
	 * Must run before the other methods, because sessionVideo, streamSource, videoScaler and the
	 * shared lock are assigned only here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);

		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();

		streamSource = streamSourceVideo;

		videoScaler = transcodingSession.getVideoScalerWorker();
	}

	/**
	 * Creates a buffer set sized by the session's encoder frame total, then adds one buffer for
	 * each encoder frame size, scaled from the real decoded size. A size whose add fails keeps its
	 * old frame index and is skipped, while the other sizes still get buffers.
	 */
	public void allocateEncoderBuffers(long realFrameWidth, long realFrameHeight)
	{
		long rc = 0;
		try
		{
			rc = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(1212 / 201, "") + e.toString());
		}
		// If creating the buffer set fails, no per-size buffers are added.
		if (rc != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 1514 / 238) + sessionVideo.getEncoderTotalFrames());
			return;
		}

		try
		{
			for (TranscoderVideoFrameSizeHolder sizeHolder : sessionVideo.getEncoderFrameSizes())
			{
				// The actual size must be worked out from the real frame size first, because the
				// native add below uses getActualWidth and getActualHeight.
				sizeHolder.calculateActualSize(realFrameWidth, realFrameHeight);

				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// The -1 sentinel means a native call that writes no index still counts as a
				// failure at the check below.
				frameIndex.value = -1;

				TranscoderVideoFrameSize frameSize = sizeHolder.getVideoFrameSize();
				try
				{
					rc = nativeSession.videoEncoderBufferAdd(nativeObj, sizeHolder.getActualWidth(), sizeHolder.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), frameIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(89 + 69, "") + sizeHolder.toString() + Base64.regionMatches("", 1063 / 154) + e.toString());
				}
				// An exception in the add leaves rc at its earlier value, which may be 0, but
				// frameIndex stays -1, so the failure is still caught here.
				if (rc != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 11 * 53) + sizeHolder.toString() + FileChunk.startsWith(603 / 96, ""));
					continue;
				}

				sizeHolder.setFrameIndex(frameIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 36 - 10) + e.toString());
		}

	}

	/**
	 * Runs these native steps in order: create, set the GPU id, apply optional parameters,
	 * optionally log the parameters, initialize, then create decoder buffers. A nonzero result at
	 * any step is logged and the sequence goes on; only an exception stops it.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long rc = 0;
			int videoImplementation = liveStreamTranscoder.getDecoderVideoImplementation(codecId);
			rc = nativeSession.videoDecoderCreate(nativeObj, codecId, videoImplementation, streamSource.getFourcc());
			doNativeLogging();
			if (rc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(29 * 51, "") + rc);

			rc = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();
			if (rc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(120 + 78, "") + rc);

			Map settings = streamSource.getEncodingParameters();
			if (settings != null && settings.size() > 0)
			{
				// The stream's encoding settings are resolved into native decode parameter values,
				// with 0 passed as the second argument. The values are applied only if at least
				// one resolves.
				List parameterList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(settings, 0);
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue parameterValues[] = new TranscoderNativeParameterValue[parameterList.size()];
					parameterList.toArray(parameterValues);
					rc = nativeSession.videoDecoderSetParameterValues(nativeObj, parameterValues);
					doNativeLogging();
					if (rc != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-2 - -36, "") + rc);
				}
			}

			if (streamSource.isLogDecodingParameters())
			{
				// When parameter logging is enabled, the current native values are read back and
				// logged one per parameter.
				List parameterList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue parameterValues[] = new TranscoderNativeParameterValue[parameterList.size()];
					parameterList.toArray(parameterValues);
					rc = nativeSession.videoDecoderGetParameterValues(nativeObj, parameterValues);
					doNativeLogging();

					if (rc != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(46 - -64, "") + rc);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(FileChunk.startsWith(7 - -18, ""));
						for (int i = 0; i < parameterValues.length; i++)
						{
							TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder) parameterValues[i];
							logger.info(FileChunk.startsWith(3 * 37, "") + parameter.dataTypeToString() + FileChunk.startsWith(32 - -58, "") + parameter.getDescription());
							logger.info(parameter.getGroupName() + "" + parameter.getVariableName() + FileChunk.startsWith(39 * 35, "") + parameter.valueToString());
						}

					}
				}
			}

			rc = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (rc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(21 * 47, "") + rc);

			rc = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (rc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(67 + 62, "") + rc);

			// The codec info stays null until a config packet has been parsed, and the summary is
			// then empty.
			MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
			StringBuffer resultBuffer = new StringBuffer();
			if (codecInfo != null)
			{
				resultBuffer.append(FileChunk.startsWith(13 * 17, "") + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + Base64.regionMatches("", 92 + 75));
				// Codec id 7 is AVC/H.264 in FLV, so its profile and level are printed by name;
				// for other codecs they are printed as raw numbers.
				resultBuffer.append(Base64.regionMatches("", 1281 / 186) + (codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile() + "") + FileChunk.startsWith(117 + 44, ""));
				resultBuffer.append(Base64.regionMatches("", -26 - 6) + (codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel() + "") + FileChunk.startsWith(89 + 66, ""));
				resultBuffer.append(FileChunk.startsWith(43 * 41, "") + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + Base64.regionMatches("", 53 * 35));
				resultBuffer.append(Base64.regionMatches("", 13 * 3) + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + FileChunk.startsWith(30 + 67, ""));
				resultBuffer.append(Base64.regionMatches("", 35 - -11) + codecInfo.getFrameRate());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + resultBuffer.toString() + "", null, Base64.regionMatches("", 990 / 248), "", 200, liveStreamTranscoder.getStreamName());
			streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches("", 25 * 7) + e.toString());
		}
	}

	/**
	 * Once the worker is inactive it reports no work, even if packets are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return (sessionVideo.isDecoderWorkWaiting());
		}
	}

	/**
	 * The packet is queued and the worker scheduled under the same lock that run uses, so run sees
	 * the packet on its next check.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Advancing the session's decoder frame counter can make getDecoderNextFrame non-negative
	 * again, so the worker is rescheduled.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass decodes at most maxCycleCount packets and then exits, leaving runIfNeeded to start
	 * a new pass for any remaining work. If an exception is thrown, the outer loop restarts the
	 * inner loop and keeps the current cycleCount.
	 */
	public void run()
	{
		int cycleCount = 0;
		long decoderNextFrame = -1;

		while (true)
		{
			try
			{
				while (true)
				{
					AMFPacket packet = null;
					decoderNextFrame = -1;
					boolean exitRun = false;
					boolean continueDecoding = true;

					synchronized (lock)
					{
						if (!active || cycleCount > maxCycleCount)
						{
							exitRun = true;
						}
						else
						{
							// A negative value means no decoder frame slot is free, so the pass
							// ends.
							decoderNextFrame = sessionVideo.getDecoderNextFrame();
							if (decoderNextFrame < 0)
							{
								exitRun = true;
							}
							else
							{
								// While the decoder still holds an earlier packet, nothing new is
								// popped. packet stays null, so decodePacket only drives the
								// decode loop for the packet already in the decoder.
								if (!sessionVideo.isPacketInProcess())
								{
									TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
									if (packetHolder == null)
									{
										exitRun = true;
									}
									else
									{
										packet = packetHolder.packet;
										if (packet != null)
										{
											// Config packets skip both filters and are always
											// decoded.
											if (!FLVUtils.isVideoCodecConfig(packet))
											{
												boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
												boolean lastKeyFrame = sessionVideo.isLastDecodeKeyFrame();
												int decoderFilter = sessionVideo.getDecoderFilter();
												// A filter of 0xff drops every non-config packet. A
												// filter of 1 drops delta frames unless the previous
												// decoded frame was a key frame. For key, delta,
												// delta: the key frame passes, the first delta
												// passes because lastKeyFrame is true, and the
												// second delta is dropped because decodePacket has
												// set lastKeyFrame back to false. A dropped packet
												// has already been popped, so it is discarded.
												if (decoderFilter == 0xff || (decoderFilter == 1 && !isKeyFrame && !lastKeyFrame))
												{
													continueDecoding = false;
												}
												else if (sessionVideo.isWaitForKeyFrame())
												{
													if (isKeyFrame)
														sessionVideo.setWaitForKeyFrame(false);
													else
														continueDecoding = false;
												}
											}
										}
									}
								}
								// Only iterations that will decode count toward maxCycleCount.
								if (!exitRun && continueDecoding)
									cycleCount++;
							}
						}

						if (exitRun)
						{
							// isRunning is cleared under the lock before runIfNeeded is called, so
							// that call sees the worker as stopped.
							isRunning = false;
							runIfNeeded();
							break;
						}
					}
					// Decoding runs outside the lock, so handlePacket and incDecoderCurrentFrame
					// are not blocked by native work.
					if (continueDecoding)
					{
						decodePacket(packet, decoderNextFrame);
					}
				}

				// A normal exit leaves the outer retry loop; only an exception repeats it.
				break;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(125 - 49, "") + e.toString());
			}

		}
	}

	/**
	 * With a packet, this handles pass-through, codec config and frame submission. With or without
	 * a packet, it then polls the native decoder until the packet is consumed or a frame comes
	 * out.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long rc = 0;
			long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
			if (packet != null)
			{
				// Tag type 9 is video in FLV; other packet types are ignored.
				if (packet.getType() != 9)
					return;

				boolean doProcessing = true;
				// Each pass-through encoder gets the raw packet. If every encoder is pass-through,
				// decoding is skipped, the frame is counted as sent and the encoders are marked
				// done; config packets are still parsed below.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int count = 0;
					Iterator<TranscoderWorkerVideoEncoder> iter = transcodingSession.getVideoEncoderWorkers().iterator();
					while (iter.hasNext())
					{
						TranscoderWorkerVideoEncoder videoEncoder = iter.next();
						if (videoEncoder.isPassThrough())
						{
							videoEncoder.addPassThroughPacket(packet);
						}
						else
							count++;
					}

					if (count == 0)
					{
						doProcessing = false;
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
					}
				}

				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyframe = FLVUtils.isVideoKeyFrame(packet);
				// Recorded for the key-frame filter in run. Config packets leave it unchanged.
				if (!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyframe);

				byte[] data = packet.getData();
				int dataSize = packet.getSize();
				// Payload starts after a 5-byte video header (frame type and codec byte, packet
				// type, composition time), so packets with no payload are ignored.
				if (dataSize <= 5)
					return;

				long timecode = packet.getAbsTimecode();
				long offset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(data[0]);
				int codecId = FLVUtils.getVideoCodec(data[0]);
				// Presentation time is the absolute time plus the composition offset; for example,
				// 1000 plus 66 gives 1066.
				timecode += offset;

				if (isCodecConfig)
				{
					int width = 0;
					int height = 0;
					double frameRate = 0.0;
					// Codec id 10 is parsed as MPEG-4 config and 11 as MPEG-2 config. For any
					// other id, width, height and frame rate stay 0.
					switch (codecId)
					{
						case FLVUtils.CODEC_VIDEO_H264:
							H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(data, 5);
							if (h264Config != null)
							{
								sessionVideo.setDecoderConfigInfo(h264Config);
								MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
								// The stored codec config is the payload without the 5-byte
								// header.
								byte avccBuffer[] = new byte[data.length - 5];
								System.arraycopy(data, 5, avccBuffer, 0, avccBuffer.length);

								codecInfoVideo.setCodecId(codecId);
								codecInfoVideo.setVideoLevel(h264Config.levelIDC);
								codecInfoVideo.setVideoProfile(h264Config.profileIDC);
								codecInfoVideo.setVideoWidth(h264Config.width);
								codecInfoVideo.setVideoHeight(h264Config.height);
								codecInfoVideo.setDisplayWidth(h264Config.displayWidth);
								codecInfoVideo.setDisplayHeight(h264Config.displayHeight);
								codecInfoVideo.setFrameRate(h264Config.frameRate);
								codecInfoVideo.setCodecConfig(avccBuffer);

								// The display size, not the coded size, drives buffer allocation
								// and encoder setup.
								width = h264Config.displayWidth;
								height = h264Config.displayHeight;
								frameRate = h264Config.frameRate;

								sessionVideo.setCodecInfo(codecInfoVideo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
							}
							break;
						case 10:
							MPEG4CodecConfigInfo Mpeg4CodecConfig = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);
							if (Mpeg4CodecConfig != null)
							{
								System.out.println(FileChunk.startsWith(162 / 31, "") + Mpeg4CodecConfig.toString());
								sessionVideo.setDecoderConfigInfo(Mpeg4CodecConfig);
								MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
								byte ASPBuffer[] = new byte[data.length - 5];
								System.arraycopy(data, 5, ASPBuffer, 0, ASPBuffer.length);

								codecInfoVideo.setCodecId(codecId);
								codecInfoVideo.setVideoLevel(Mpeg4CodecConfig.level);
								codecInfoVideo.setVideoProfile(Mpeg4CodecConfig.profile);
								codecInfoVideo.setVideoWidth(Mpeg4CodecConfig.frameWidth);
								codecInfoVideo.setVideoHeight(Mpeg4CodecConfig.frameHeight);
								codecInfoVideo.setDisplayWidth(Mpeg4CodecConfig.displayWidth);
								codecInfoVideo.setDisplayHeight(Mpeg4CodecConfig.displayHeight);
								codecInfoVideo.setFrameRate(Mpeg4CodecConfig.frameRate);
								codecInfoVideo.setCodecConfig(ASPBuffer);

								width = Mpeg4CodecConfig.displayWidth;
								height = Mpeg4CodecConfig.displayHeight;
								frameRate = Mpeg4CodecConfig.frameRate;

								sessionVideo.setCodecInfo(codecInfoVideo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
							}
							break;
						case 11:
							MPEG2CodecConfigInfo mpeg2Config = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);
							if (mpeg2Config != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2Config);
								MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
								byte mpeg2Buffer[] = new byte[data.length - 5];
								System.arraycopy(data, 5, mpeg2Buffer, 0, mpeg2Buffer.length);

								codecInfoVideo.setCodecId(codecId);
								codecInfoVideo.setVideoLevel(mpeg2Config.level);
								codecInfoVideo.setVideoProfile(mpeg2Config.profile);
								codecInfoVideo.setVideoWidth(mpeg2Config.frameWidth);
								codecInfoVideo.setVideoHeight(mpeg2Config.frameHeight);
								codecInfoVideo.setDisplayWidth(mpeg2Config.displayWidth);
								codecInfoVideo.setDisplayHeight(mpeg2Config.displayHeight);
								codecInfoVideo.setFrameRate(mpeg2Config.frameRate);
								codecInfoVideo.setCodecConfig(mpeg2Buffer);

								width = mpeg2Config.displayWidth;
								height = mpeg2Config.displayHeight;
								frameRate = mpeg2Config.frameRate;

								sessionVideo.setCodecInfo(codecInfoVideo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
							}
							break;
					}
					// When the config gives no frame rate, the configured source frame rate is
					// used.
					if (frameRate <= 0.0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(404 / 101, "") + liveStreamTranscoder.getContextStr() + FileChunk.startsWith(39 * 3, "") + frameRate);
					}

					double configMaxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above the configured maximum is replaced by the configured source
					// rate. For example, with a maximum of 60, a config rate of 120 falls back to
					// getSourceStreamFrameRate.
					if (configMaxFrameRate > 0.0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(3 + 54, "") + liveStreamTranscoder.getContextStr() + FileChunk.startsWith(-7 - 49, "") + configMaxFrameRate + Base64.regionMatches("", 39 * 23) + frameRate);
					}

					if (sessionVideo.getEncoderCount() > 0)
					{
						if (needsDecoderSetup)
						{
							createDecoder(codecId);

							// Buffers are allocated only when the config yielded a size. An
							// unparsed config or an unhandled codec leaves width and height at 0.
							if (width > 0 && height > 0)
								allocateEncoderBuffers(width, height);

							needsDecoderSetup = false;
						}

						// Every config packet is fed to the decoder, not only the first. On
						// failure, encoder setup is skipped and retried with the next config
						// packet.
						rc = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, 5, dataSize - 5);
						doNativeLogging();
						if (rc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 98 + 28) + rc);
							return;
						}
					}

					// Runs even when there are no encoders and so no native decoder was created.
					if (needsEncoderSetup)
					{
						for (TranscoderWorkerVideoEncoder videoEncorderWorker : transcodingSession.getVideoEncoderWorkers())
						{
							videoEncorderWorker.setSourceVideoParams(width, height, frameRate);
							videoEncorderWorker.setupEncoder();
						}

						needsEncoderSetup = false;
					}
				}

				if (!doProcessing)
					return;

				// Config packets are never decoded as frames. Frames that arrive before setup
				// completes are not decoded.
				if (isCodecConfig || needsDecoderSetup || needsEncoderSetup)
					return;

				sessionVideo.notifyOnBeforeDecodeFrame(streamSource, frameCount);

				TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
				frame.timecode = timecode;
				frame.frameType = frameType;
				// Metadata is queued before the native add so it stays in step with the decoder's
				// output order.
				pendingFrames.add(frame);

				nativeSession.videoDecoderAddFrame(nativeObj, data, 5, dataSize - 5, timecode, frameType);
				doNativeLogging();

				// Stops run from popping new packets until the decoder reports this packet
				// consumed.
				sessionVideo.setPacketInProcess(true);
				sessionVideo.notifyOnAfterDecodeFrame(streamSource, frameCount);

				frameCount++;
			}

			// Polls the native decoder on slot decoderNextFrame modulo the total. For example,
			// with 8 frames and next frame 13, the slot is 5. The loop ends when the packet is
			// consumed or a frame is output.
			boolean done = false;
			TranscoderLongByReference flags = new TranscoderLongByReference();
			do
			{
				flags.value = 0;
				nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % decoderTotalFrames, flags);
				doNativeLogging();

				TranscoderDecodedFrame frame = null;
				// bit 1: packet consumed
				if ((flags.value & 1L) == 1L)
				{
					sessionVideo.setPacketInProcess(false);
					done = true;
				}

				// bits 2 and 4: a decoded frame is available
				if ((flags.value & 2L) == 2L)
				{
					if ((flags.value & 4L) == 4L)
					{
						// If no metadata is pending, frame stays null and nothing is forwarded,
						// but the loop still ends.
						if (pendingFrames.size() > 0)
							frame = pendingFrames.remove(0);

						boolean isKeyFrame = false;
						if ((flags.value & 8L) == 8L)
							isKeyFrame = true;

						synchronized (lock)
						{
							if (frame != null)
							{
								// The frame is counted and handed to the scaler under the lock,
								// tagged with the slot index it was decoded into.
								sessionVideo.incDecoderSentFrames();
								if (videoScaler != null)
								{
									frame.decoderNextFrame = decoderNextFrame;
									videoScaler.addDecodedFrame(frame);
								}
							}

							done = true;
						}
					}
				}
			}
			while (!done);
		}
		catch (Exception e)
		{
			// Any exception ends this decode attempt; the packet-in-process flag keeps its last
			// value.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 818 / 141) + e.toString());
			e.printStackTrace();
		}
	}
}
