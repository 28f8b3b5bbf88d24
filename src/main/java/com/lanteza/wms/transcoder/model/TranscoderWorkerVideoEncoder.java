/*
 * Encodes one transcoder video destination and publishes the result. The decoder-side scaler feeds
 * scaled frame slots through addEncoderFrame, or raw packets through addPassThroughPacket, into a
 * queue guarded by the session video lock. run drains the queue in bounded batches: it applies
 * frame skipping, hands each frame to the native encoder, collects the encoded packets, sends
 * codec config once per destination request and then frames with the codec's header bytes. Output
 * goes to the session packet sorter when one exists, otherwise straight to the destination
 * publisher under the destination lock. init must run before setupEncoder, and setupEncoder before
 * any frames are encoded.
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one named destination. Encoding state is shared with other workers through
 * sessionVideo's lock and the per-destination TranscoderSessionVideoEncode object.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	// instance data
	private String destinationName = null;
	/**
	 * Destination settings read by init and setupEncoder, and again for bitrate, frame grabs and
	 * parameter logging while running.
	 */
	private TranscoderStreamDestinationVideo videoDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	/**
	 * Requested output size and crop, registered with sessionVideo in init. It stays null when the
	 * destination is pass-through or disabled.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	/**
	 * Receives markEncoderFrameDone for every queued scaled frame, so the scaler can reuse that
	 * buffer slot.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Index of this destination's frame size inside the native encoder buffers. It is set by
	 * setupEncoder and stays -1 if the frame size lookup fails.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle from videoEncoderAdd. It stays -1 when setup stops before the encoder
	 * is added.
	 */
	private long encoderHandle = -1;
	/**
	 * Flags passed to videoEncoderSetDefaults. Nothing in this class changes them from 0.
	 */
	private long encoderFlags = 0;
	private long profileId = 0;
	/**
	 * FIFO of pending work. Each holder carries either a scaled frame or a pass-through packet. It
	 * is only touched while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codec = -1;
	/**
	 * Extra frames dropped between encoded frames. It is combined with the session's own skip
	 * count in run and divides the encode frame rate in setupEncoder.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	private long lastPacketTimecode = -1;
	/**
	 * When false, run forces key frames every keyFrameInterval frames instead of letting the
	 * encoder follow the source.
	 */
	private boolean keyFrameIntervalFollowsSource = true;
	private int keyFrameInterval = 60;
	/**
	 * Sorter adder for this destination. It is attached to every TranscoderPacketSorterHolder, so
	 * sorted packets are routed back to this destination.
	 */
	private ITranscoderWorkerSorterSender sortSender = null;

	/**
	 * Resolves the session objects for this destination by name. It registers the output frame
	 * size with sessionVideo only when the destination actually encodes.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo videoDestination)
	{
		super.init(liveStreamTranscoder);

		this.destinationName = videoDestination.getDestination().getName();
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		this.sortSender = this.transcodingSession.getSortAdderWorker(destinationName);
		
		// Adopts the session video lock, so the queue, the skip counters and the decoder
		// parameters are all guarded by the same monitor as the other video workers.
		this.lock = sessionVideo.getLock();

		this.passThrough = videoDestination.isPassThrough();
		this.disabled = videoDestination.isDisable();
		// Pass-through and disabled destinations register no frame size. setupEncoder and
		// sendVP8CodecConfig rely on frameSize only in the encoding case.
		if (this.passThrough == false && this.disabled == false)
		{
			int frameFlags = 2;
			// Codec 9 destinations use frame flag 4 and all others use 2. The value is passed
			// through unchanged to TranscoderVideoFrameSize.
			if (videoDestination.getCodec() == 9)
				frameFlags = 4;
			
			this.frameSize = new TranscoderVideoFrameSize(videoDestination.getFrameSizeWidth(), videoDestination.getFrameSizeHeight(), videoDestination.getFrameSizeFitMode(), videoDestination.getCrop(), videoDestination.getSrcRect(), videoDestination.getFourcc(),frameFlags);
			this.sessionVideo.addEncoderFrameSize(frameSize);
		}

		this.videoDestination = videoDestination;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();

		// The textual profile is turned into the numeric id that videoEncoderSetDefaults expects.
		this.profileId = TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile());
		this.codec = videoDestination.getCodec();
		
		this.skipFrameCount = videoDestination.getSkipFrameCount();
		this.sessionVideoEncode = this.sessionVideo.getEncode(this.destinationName);
		
		this.keyFrameIntervalFollowsSource = videoDestination.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = videoDestination.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return this.passThrough;
	}
	
	/**
	 * Records the decoded source size and frame rate under the shared lock. setupEncoder and
	 * sendVP8CodecConfig later read the frame rate.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized (this.lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}
	
	/**
	 * Configures the native encoder in a fixed order: frame size slot, crop or source rectangle,
	 * encoder creation, defaults, frame rate, bitrate, size, key frame follow, GPU id, optional
	 * parameters, then initialize. Any failed step breaks out of the labelled block. Both that
	 * path and the catch still fall through to setSetup(true) and the notify call, so listeners
	 * always learn that setup finished, even when the encoder was not created.
	 */
	public void setupEncoder()
	{
		long retCode = 0;

		try
		{
			// The label lets each failing native call abandon the remaining steps with break
			// setup, without returning early past the setup notification.
			setup:
			if (this.videoDestination.isPassThrough() == false && this.videoDestination.isDisable() == false)
			{
				// Looks up the holder that sessionVideo created for the frameSize registered in
				// init. A null result means no buffer exists for this size, so nothing can be
				// encoded.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(this.frameSize);
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 19 * 15) + this.destinationName + Base64.regionMatches("", 59 * 55) + this.frameSize.toString());
					break setup;
				}

				// The index is stored on the destination as well, so other users of the
				// destination can address the same encoder buffer.
				this.frameSizeIndex = frameSizeHolder.getFrameIndex();
				videoDestination.setFrameSizeIndex(frameSizeIndex);

				int[] crop = this.videoDestination.getCrop();
				int srcRect[] = this.videoDestination.getSrcRect();

				// scale frame rate based on skip frames
				double encodeFrameRate = sessionVideo.getDecoderFrameRate();
				// Skipping N frames keeps one frame in N+1, so the advertised rate shrinks to
				// match. For example, 30 fps with skipFrameCount 1 gives 15 fps, and with
				// skipFrameCount 2 gives 10 fps.
				if (this.skipFrameCount > 0)
					encodeFrameRate = encodeFrameRate / (this.skipFrameCount + 1);

				// Crop takes priority: when a crop is set, the source rectangle is ignored. Both
				// arrays are widened element by element to the long[4] the native calls take, so
				// each is expected to hold at least four values.
				if (crop != null)
				{
					long cropLong[] = new long[4];
					for (int i = 0; i < cropLong.length; i++)
						cropLong[i] = crop[i];
					nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, cropLong);
				}
				else
				{
					if (srcRect != null)
					{
						long srcRectLong[] = new long[4];
						for (int i = 0; i < srcRectLong.length; i++)
							srcRectLong[i] = srcRect[i];

						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, srcRectLong);
					}
				}
				
				// get encoder handle
				TranscoderLongByReference refEncoderHandle = new TranscoderLongByReference();
				// Creates the native encoder for the destination's codec and implementation. The
				// handle comes back through the by-reference holder, and it is only read when
				// retCode is 0.
				retCode = this.nativeSession.videoEncoderAdd(this.nativeObj, this.videoDestination.getCodec(), this.videoDestination.getImplementation(), refEncoderHandle);
				if (retCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(216 / 61, "") + this.destinationName + Base64.regionMatches("", 431 / 107) + FLVUtils.videoCodecToString(this.videoDestination.getCodec()));
					break setup;
				}
				this.encoderHandle = refEncoderHandle.value;
				// Maps the encoder handle to the destination name in the session log context, so
				// native log output from this encoder can be attributed to this destination.
				this.transcodingSession.addLogContextMap(FileChunk.startsWith(389 / 71, "") + this.encoderHandle, this.destinationName);
				this.doNativeLogging();

				// set defaults
				retCode = this.nativeSession.videoEncoderSetDefaults(this.nativeObj, this.encoderHandle, this.profileId, this.encoderFlags);
				this.doNativeLogging();
				if (retCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 45 + 44) + this.destinationName + FileChunk.startsWith(1 + 39, "") + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.startsWith(185 / 48, "") + retCode);
					break setup;
				}

				// set frame rate
				retCode = this.nativeSession.videoEncoderSetFrameRate(this.nativeObj, this.encoderHandle, encodeFrameRate);
				this.doNativeLogging();
				if (retCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(90 + 43, "") + this.destinationName + FileChunk.startsWith(573 / 110, "") + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.startsWith(117 - 3, "") + retCode);
					break setup;
				}

				// set bit rate
				retCode = this.nativeSession.videoEncoderSetBitrate(this.nativeObj, this.encoderHandle, this.videoDestination.getBitrate());
				this.doNativeLogging();
				if (retCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 433 / 65) + this.destinationName + Base64.regionMatches("", 744 / 120) + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.startsWith(65 + 57, "") + retCode);
					break setup;
				}

				// set frame size
				retCode = this.nativeSession.videoEncoderSetFrameSize(this.nativeObj, this.encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
				this.doNativeLogging();
				if (retCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(847 / 226, "") + this.destinationName + FileChunk.startsWith(15 * 7, "") + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + Base64.regionMatches("", 27 * 59) + retCode);
					break setup;
				}

				// set key frame follow
				retCode = this.nativeSession.videoEncoderSetKeyFrameFollow(this.nativeObj, this.encoderHandle, this.videoDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
				this.doNativeLogging();
				if (retCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(102 + 61, "") + this.destinationName + Base64.regionMatches("", 21 * 35) + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.startsWith(1 - -11, "") + retCode);
					break setup;
				}

				// set GPUID
				retCode = this.nativeSession.videoEncoderSetGPUID(this.nativeObj, this.encoderHandle, this.videoDestination.getGPUID());
				this.doNativeLogging();
				if (retCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(805 / 211, "") + this.destinationName + Base64.regionMatches("", 595 / 87) + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.startsWith(76 - 71, "") + retCode);
					break setup;
				}

				// set encoding parameters
				Map<String, String> encodingParameters = this.videoDestination.getEncodingParameters();
				// Custom parameters are resolved against the encoder implementation first. Unlike
				// the earlier steps, a failure here is only logged and setup continues to
				// initialize.
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, this.videoDestination.getImplementation());
					if (parameterList != null && parameterList.size() > 0)
					{
						TranscoderNativeParameterValue[] parameterValueList = new TranscoderNativeParameterValue[parameterList.size()];
						parameterList.toArray(parameterValueList);
						retCode = this.nativeSession.videoEncoderSetParameterValues(this.nativeObj, this.encoderHandle, parameterValueList);
						this.doNativeLogging();
						if (retCode != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-53 - -20, "") + this.destinationName + FileChunk.startsWith(39 * 13, "") + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.startsWith(-41 - 52, "") + retCode);
						}
					}
				}

				// log encoding parameters
				if (this.videoDestination.isLogEncodingParameters())
				{
					// Reads back the implementation's full parameter list from the encoder after
					// any custom values were applied, and logs each one's type, description,
					// group, name and value.
					List<TranscoderNativeParameterHolder> parameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(this.videoDestination.getImplementation(), true);
					if (parameterList != null && parameterList.size() > 0)
					{
						TranscoderNativeParameterValue[] parameterValueList = new TranscoderNativeParameterValue[parameterList.size()];
						// The array is typed as the value class because the native call fills
						// values. Each element is a TranscoderNativeParameterHolder from the list,
						// which is why the cast in the loop holds.
						parameterList.toArray(parameterValueList);
						retCode = this.nativeSession.videoEncoderGetParameterValues(this.nativeObj, this.encoderHandle, parameterValueList);
						this.doNativeLogging();
						if (retCode != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 21 * 17) + this.destinationName + Base64.regionMatches("", -35 - -8) + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.startsWith(35 - -58, "") + retCode);
						}
						else
						{
							WMSLogger wmsLoggerLocal = WMSLoggerFactory.getLogger(TranscoderSession.class);

							wmsLoggerLocal.info(FileChunk.startsWith(16 + 103, "") + this.destinationName + FileChunk.startsWith(-60 - -40, ""));
							
							for (int i = 0; i < parameterValueList.length; i++)
							{
								TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder)parameterValueList[i];
								wmsLoggerLocal.info(FileChunk.startsWith(28 + 98, "") + parameter.dataTypeToString() + Base64.regionMatches("", 41 * 59) + parameter.getDescription());
								wmsLoggerLocal.info(parameter.getGroupName() + "" + parameter.getVariableName() + FileChunk.startsWith(43 * 57, "") + parameter.valueToString());
							}
						}
					}
				}

				// initialize encoder
				retCode = this.nativeSession.videoEncoderInitialize(this.nativeObj, this.encoderHandle);
				this.doNativeLogging();
				if (retCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 403 / 73) + this.destinationName + FileChunk.startsWith(125 - 56, "") + FLVUtils.videoCodecToString(this.videoDestination.getCodec()) + FileChunk.startsWith(90 - 89, "") + retCode);
					break setup;
				}
				
				// Takes the session video lock first and then the encode object's own lock, so
				// readers of either see the final encoder width, height and rate together.
				synchronized (lock)
				{
					TranscoderSessionVideoEncode videoEncode = this.sessionVideo.getEncode(this.destinationName);
					if (videoEncode != null)
					{
						synchronized(videoEncode.getLock())
						{
							videoEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
							videoEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
							videoEncode.setEncoderFrameRate(encodeFrameRate);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(528 / 153, "") + this.destinationName + Base64.regionMatches("", 605 / 99) + retCode);
		}

		// Reached on success, on every break setup, and after the catch.
		this.sessionVideoEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(this.sessionVideoEncode);
	}
		
	/**
	 * Builds one summary line of the destination's bitrate and, when known, codec, profile, level,
	 * sizes and frame rate. For codec id 7, profile and level are rendered through H264Utils;
	 * other codecs print the raw numbers.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo videoCodecInfo = this.sessionVideoEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.regionMatches("", 45 * 19) + this.destinationName + FileChunk.startsWith(99 - 80, ""));
		sb.append(FileChunk.startsWith(235 / 62, "") + this.videoDestination.getBitrate() + FileChunk.startsWith(41 * 29, ""));
		if (videoCodecInfo != null)
		{
			sb.append(FileChunk.startsWith(19 + 10, "") + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + FileChunk.startsWith(41 - -26, ""));
			sb.append(Base64.regionMatches("", 25 * 37) + ((videoCodecInfo.getCodecId() == 7) ? H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) : (videoCodecInfo.getVideoProfile()+"")) + FileChunk.startsWith(23 * 37, ""));
			sb.append(Base64.regionMatches("", 39 - 25) + ((videoCodecInfo.getCodecId() == 7) ? H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) : (videoCodecInfo.getVideoLevel()+"")) + FileChunk.startsWith(467 / 147, ""));
			sb.append(Base64.regionMatches("", 4 - 37) + videoCodecInfo.getVideoWidth() + "" + videoCodecInfo.getVideoHeight() + Base64.regionMatches("", 34 - -5));
			sb.append(Base64.regionMatches("", 13 * 59) + videoCodecInfo.getDisplayWidth() + "" + videoCodecInfo.getDisplayHeight() + Base64.regionMatches("", 43 * 47));
			sb.append(Base64.regionMatches("", 53 * 11) + videoCodecInfo.getFrameRate());
		}

		// getAndSetLogStop lets the summary be suppressed; when it returns true, the line is built
		// but not logged.
		if (!this.videoDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, FileChunk.startsWith(53 - -64, ""), "", 200, this.liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Queues an unencoded packet for a pass-through destination and asks the base worker to run.
	 * Holding the lock keeps the add and the run check atomic with run's dequeue.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			this.runIfNeeded();
		}
	}

	/**
	 * Queues a scaled frame slot for encoding. run must call markEncoderFrameDone on it later, or
	 * the slot is never returned to the scaler.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame scaledFrame)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(scaledFrame));
			this.runIfNeeded();
		}
	}
	
	/**
	 * A deactivated worker reports no work, even if frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (this.active == false)
				return false;
			return this.frameQueue.size() > 0;
		}
	}
	
	public String getName()
	{
		return this.destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Wraps one encoded packet with a 5-byte header: codec plus frame type, packet type 1, and a
	 * 24-bit composition offset. It returns true whenever the packet is non-empty, even if
	 * publishing threw or no publisher exists. It returns false only for an empty packet or an
	 * error while building the header.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean retval = false;

		try
		{
			// 5-byte header: codec and frame type, packet type, 24-bit timecode offset
			if (packet.buffer != null && packet.len > 0)
			{
				long tsOffset = packet.timecodeOffset;
				
				byte[] frameBytes = new byte[5];
				// The high nibble holds the frame type and the low nibble the codec. For example,
				// codec 7 with frame type 1 gives 0x17.
				frameBytes[0] = (byte)(codec + (packet.frameType << 4));
				frameBytes[1] = 0x01;
				// The offset is written big-endian in 24 bits, and higher bits are dropped. For
				// example, 0x012345 becomes 0x01 0x23 0x45, and 0x1000000 becomes 0.
				frameBytes[2] = (byte)((tsOffset >> 16) & 0xff);
				frameBytes[3] = (byte)((tsOffset >> 8) & 0xff);
				frameBytes[4] = (byte)((tsOffset) & 0xff);
								
				try
				{
	     			// publish
					TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
					// With a packet sorter, the header and payload are added as two fragments of
					// one holder, keyed by destination name and ordered by timecode. Otherwise
					// they go directly to the publisher.
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterFrame = new TranscoderPacketSorterHolder(this.sortSender,9, packet.timecode);
						sorterFrame.addFragment(frameBytes, 0, frameBytes.length);
						sorterFrame.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(this.destinationName, sorterFrame);
					}
					else
					{
						// startVideoData is given the combined length first, so the two
						// addVideoDataInc calls must add exactly frameBytes.length plus packet.len
						// bytes.
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
				        		publisher.startVideoData((int)(frameBytes.length+packet.len),packet.timecode);
				        		publisher.addVideoDataInc(frameBytes, 0, frameBytes.length);
				        		publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 53 * 63) + this.destinationName + Base64.regionMatches("", 37 * 57) + e.toString());
				}
				
				// Publishing errors are caught inside, so a packet that reached this point counts
				// as sent even if the sorter or publisher rejected it.
				retval = true;	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(43 * 55, "") + this.destinationName + Base64.regionMatches("", 118 + 95) + e.toString());
		}
		return retval;
	}

	/**
	 * Same publishing path as sendH264Frame, but the bytes after the packet type are fixed at
	 * zero, so VP8 frames carry no timecode offset.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean retval = false;

		try
		{
			// 5-byte header: codec and frame type, packet type, zero timecode offset
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] frameBytes = new byte[5];
				// The frame type in the high nibble is all run relies on to mark key frames
				// downstream; the payload itself is passed through unchanged.
				frameBytes[0] = (byte)(codec + (packet.frameType << 4));
				frameBytes[1] = 0x01;
				frameBytes[2] = 0x00;
				frameBytes[3] = 0x00;
				frameBytes[4] = 0x00;
								
				try
				{
    				// publish
					TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterFrame = new TranscoderPacketSorterHolder(this.sortSender,9, packet.timecode);
						sorterFrame.addFragment(frameBytes, 0, frameBytes.length);
						sorterFrame.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(this.destinationName, sorterFrame);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
				        		publisher.startVideoData((int)(frameBytes.length+packet.len),packet.timecode);
				        		publisher.addVideoDataInc(frameBytes, 0, frameBytes.length);
				        		publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(209 / 31, "") + this.destinationName + Base64.regionMatches("", 272 / 45) + e.toString());
				}
				
				retval = true;	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(-19 - 28, "") + this.destinationName + FileChunk.startsWith(743 / 127, "") + e.toString());
		}
		return retval;
	}

	/**
	 * Codec 9 frames get a single header byte, codec plus frame type, with no packet type or
	 * offset bytes.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean retval = false;

		try
		{
			// single header byte: codec and frame type
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] frameBytes = new byte[1];
				// For example, codec 9 with frame type 2 gives 0x29.
				frameBytes[0] = (byte)(codec + (packet.frameType << 4));
				
				try
				{
    				// publish
					TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterFrame = new TranscoderPacketSorterHolder(this.sortSender,9, packet.timecode);
						sorterFrame.addFragment(frameBytes, 0, frameBytes.length);
						sorterFrame.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(this.destinationName, sorterFrame);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
				        		publisher.startVideoData((int)(frameBytes.length+packet.len),packet.timecode);
				        		publisher.addVideoDataInc(frameBytes, 0, frameBytes.length);
				        		publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 50 - 18) + this.destinationName + Base64.regionMatches("", -41 - -24) + e.toString());
				}

				retval = true;	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(21 * 55, "") + this.destinationName + Base64.regionMatches("", 826 / 156) + e.toString());
		}
		return retval;
	}
	
	/**
	 * Publishes the original AMF packet bytes unchanged at their absolute timecode, with no header
	 * added. The publisher path uses a single addVideoData call instead of the start-and-increment
	 * sequence.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean retval = false;
		
		try
		{
    		// publish
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// getSize is used as the fragment length, so only the packet's reported size of
				// its data buffer is sent.
				TranscoderPacketSorterHolder sorterFrame = new TranscoderPacketSorterHolder(this.sortSender,9, packet.getAbsTimecode());
				sorterFrame.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addVideoPacket(this.destinationName, sorterFrame);
			}
			else
			{
				synchronized(this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
					{
		        		publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}

			retval = true;	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(441 / 124, "") + this.destinationName + Base64.regionMatches("", 61 * 53) + e.toString());
		}
		return retval;
	}
	
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		return true;
	}

	/**
	 * Builds VP8 codec info from this destination's actual encoder frame size and the
	 * skip-adjusted frame rate. It stores the info on the session and the destination and notifies
	 * listeners, then publishes a WebM track header as the config packet. It returns false only if
	 * building the info or the track throws.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean retval = false;

		try
		{
			// publish config
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();

			// frameSize is non-null here only because run calls this for encoding destinations,
			// whose init registered a frame size.
			TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);
			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			codecInfo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			codecInfo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			codecInfo.setDisplayHeight((int)frameSizeHolder.getActualHeight());

			// scale frame rate based on skip frames
			double encodeFrameRate = sessionVideo.getDecoderFrameRate();
			if (this.skipFrameCount > 0)
				encodeFrameRate = encodeFrameRate / (this.skipFrameCount + 1);
			
			// A zero or unknown decoder rate leaves the frame rate unset rather than advertising
			// 0.
			if (encodeFrameRate > 0)
				codecInfo.setFrameRate(encodeFrameRate);

			this.sessionVideoEncode.setCodecInfo(codecInfo);
			this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);		
			this.logCodecInfo();
			
			// send vp8 config packet, filling in the 5-byte header
			byte[] frameData = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);
			// The first 5 bytes were reserved by the offset argument of 5. Byte 0 is 24, which is
			// 8 + (1 << 4): codec 8 with frame type 1. The remaining four header bytes are zero.
			frameData[0] = 24;
			frameData[1] = 0x00;
			frameData[2] = 0x00;
			frameData[3] = 0x00;
			frameData[4] = 0x00;

			try
			{
				// publish
				TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder sorterFrame = new TranscoderPacketSorterHolder(this.sortSender,9, packet.timecode);
					sorterFrame.addFragment(frameData, 0, frameData.length);
					packetSorter.addVideoPacket(this.destinationName, sorterFrame);
				}
				else
				{
					synchronized(this.sessionDestination.getLock())
					{
						Publisher publisher = this.sessionDestination.getPublisher();
						if (publisher != null)
						{
			        		publisher.startVideoData(frameData.length,packet.timecode);
			        		publisher.addVideoDataInc(frameData, 0, frameData.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(16 - -44, "") + this.destinationName + Base64.regionMatches("", 51 + 113) + e.toString());
			}

			retval = true;	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(125 + 33, "") + this.destinationName + Base64.regionMatches("", 35 * 51) + e.toString());
		}
		return retval;
	}

	/**
	 * Pulls the H.264 parameter sets out of the encoded frame itself and converts them to an AVCC
	 * record. It decodes that record back to fill the codec info, then publishes it as a config
	 * packet. It returns true only when every step produced a result, so run keeps requesting
	 * config on later packets until a frame carrying parameter sets arrives.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean retval = false;
		
		try
		{
			// extract codec config from frame info
			if (packet.buffer != null && packet.len > 0)
			{
				// Any null from extraction, AVCC building or decoding leaves retval false, without
				// logging.
				RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (codecConfigInfo != null)
				{
					// build codec config buffer
					byte[] codecConfigBuffer = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
					if (codecConfigBuffer != null)
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfigBuffer, 0);
						if (h264CodecConfigInfo != null)
						{
							// publish config
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(7);
							codecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							codecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							codecInfo.setVideoWidth(h264CodecConfigInfo.width);
							codecInfo.setVideoHeight(h264CodecConfigInfo.height);
							codecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							codecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							codecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
							codecInfo.setCodecConfig(codecConfigBuffer);

							this.sessionVideoEncode.setCodecInfo(codecInfo);
							this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
							this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);
							this.logCodecInfo();
							
							// send h264 codec config avcc packet
							long tsOffset = 0;
							byte[] frameBytes = new byte[5];
							// The config packet is marked frame type 1 with packet type 0 and a
							// zero offset. For codec 7, the first byte is 0x17.
							frameBytes[0] = (byte)(codec + (1 << 4));
							frameBytes[1] = 0x00;
							frameBytes[2] = (byte)((tsOffset >> 16) & 0xff);
							frameBytes[3] = (byte)((tsOffset >> 8) & 0xff);
							frameBytes[4] = (byte)((tsOffset) & 0xff);
							
							try
							{
								// publish
								TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder sorterFrame = new TranscoderPacketSorterHolder(this.sortSender,9, packet.timecode);
									sorterFrame.addFragment(frameBytes, 0, frameBytes.length);
									sorterFrame.addFragment(codecConfigBuffer, 0, codecConfigBuffer.length);
									packetSorter.addVideoPacket(this.destinationName, sorterFrame);
								}
								else
								{
									synchronized(this.sessionDestination.getLock())
									{
										Publisher publisher = this.sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(frameBytes.length+codecConfigBuffer.length,packet.timecode);
											publisher.addVideoDataInc(frameBytes, 0, frameBytes.length);
											publisher.addVideoDataInc(codecConfigBuffer, 0, codecConfigBuffer.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(314 / 50, "") + this.destinationName + FileChunk.startsWith(61 - 9, "") + e.toString());
							}

							retval = true;	
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(11 * 17, "") + this.destinationName + Base64.regionMatches("", -37 - 44) + e.toString());
		}
		return retval;
	}
	
	/**
	 * Sets the stream's published video codec id before config is sent. When the destination has
	 * no publisher, nothing is set.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher == null)
				return;

			publisher.getStream().setPublishVideoCodecId(codec);
		}
	}	
	
	/**
	 * Drains the queue until it is empty, the worker goes inactive, or maxCycleCount + 1 holders
	 * have been handled, since cycleCnt starts at 0 and the check is <=. On exit it clears
	 * isRunning and calls runIfNeeded while still holding the lock, so frames queued meanwhile are
	 * not stranded. Exceptions inside a cycle are logged, and the loop moves on to the next
	 * holder.
	 */
	public void run()
	{
		int cycleCnt = 0;

		while(true)
		{
			try
			{
				// get next scaled frame holder
				TranscoderEncodeFrameHolder frameHolder = null;
				synchronized(this.lock)
				{
					boolean removeItem = false;
					// The batch limit is counted per holder taken, whether it is later encoded,
					// skipped or passed through.
					if (active && cycleCnt <= maxCycleCount)
					{
						if (this.frameQueue.size() > 0)
						{
							frameHolder = this.frameQueue.remove(0);
							cycleCnt++;
						}
						else
							removeItem = true;
					}
					else
						removeItem = true;
					// isRunning must be cleared before runIfNeeded, inside the same lock that
					// addEncoderFrame uses, so a concurrent add sees a consistent state.
					if (removeItem)
					{
						isRunning = false;
						this.runIfNeeded();
						return;
					}
				}
				
				// encode next frame
				if (frameHolder.encoderNextFrame != null)
				{
					// handle skip frame
					boolean doFrameEncode = true;
					synchronized(this.lock)
					{
						// The session skip count adds to the destination's own. framesSkipped
						// lives on the shared encode object, so the skip pattern carries over
						// between batches.
						int frameSkipCount = this.skipFrameCount + this.sessionVideoEncode.getSkipFrameCount();
						boolean keyFramesOnly = this.sessionVideoEncode.isKeyFramesOnly();
						int framesSkipped = this.sessionVideoEncode.getFramesSkipped();
						
						// In key-frames-only mode, only frame type 0x01 is encoded and the skip
						// counter is kept at 0.
						if (keyFramesOnly)
						{
							if (frameHolder.encoderNextFrame.frameType != 0x01)
								doFrameEncode = false;
							framesSkipped = 0;
						}
						else if (frameSkipCount > 0)
						{
							// Frames of type 0x01 are always encoded and restart the count. For
							// example, with frameSkipCount 2, three non-key frames go: skip with
							// counter 1, skip with counter 2, encode with counter reset to 0. This
							// keeps one frame in three.
							if (frameHolder.encoderNextFrame.frameType != 0x01 && framesSkipped < frameSkipCount)
							{
								doFrameEncode = false;
								framesSkipped++;
							}
							else
								framesSkipped = 0;
						}
						else
						{
							framesSkipped = 0;
						}
						
						// A disabled destination still runs the skip bookkeeping, but never
						// encodes. The frame slot is still released below.
						if (this.disabled)
							doFrameEncode = false;
						
						this.sessionVideoEncode.setFramesSkipped(framesSkipped);
					}

					if (doFrameEncode)
					{
						try
						{
							List<TranscoderPacket> encodedPackets = new ArrayList<TranscoderPacket>();

							// set key frame interval
							long keyFrameFlags = 0;
							// incFrameCount numbers each frame actually encoded; skipped frames do
							// not advance it. With keyFrameInterval 60, frames 60 and 120 get flag
							// 1 and the others get flag 2. A keyFrameInterval of 0 throws
							// ArithmeticException here, which the catch below logs, so the frame
							// is not encoded.
							long interval = this.incFrameCount();
							if (this.keyFrameIntervalFollowsSource == false)
							{
								if ((interval % this.keyFrameInterval) == 0)
									keyFrameFlags = 1;
								else
									keyFrameFlags = 2;
							}

							// add encoder frame
							this.sessionVideoEncode.notifyOnBeforeEncodeFrame(this.videoDestination, interval);
							// The frame counter is reduced modulo the total number of encoder
							// buffers to address a ring slot. For example, frame 10 with 8 buffers
							// uses slot 2. A failure is only logged, and the code still tries to
							// collect output.
							long retCode = this.nativeSession.videoEncoderAddFrame(this.nativeObj, this.encoderHandle, frameHolder.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.frameSizeIndex, keyFrameFlags);
							this.doNativeLogging();
							if (retCode != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.startsWith(474 / 123, "") + this.destinationName + FileChunk.startsWith(84 - 53, "") + retCode);
							}
							
							// get frames
							retCode = this.nativeSession.videoEncoderGetEncodedFrames(this.nativeObj, this.encoderHandle, encodedPackets);
							this.doNativeLogging();
							if (retCode != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.startsWith(439 / 119, "") + this.destinationName + Base64.regionMatches("", 3 - -17) + retCode);
							}
							
							// if grab frame requested send it to thread pool executor
							if (this.videoDestination.isFrameGrabAvailable())
							{
								// Pending grabs are taken and cleared in one call, so each request
								// is served once. Each one reads the same buffer slot the encoder
								// just used, scaled to the requested size.
								List<TranscoderFrameGrabHolder> pendingFrameGrabList = this.videoDestination.getAndClearPendingFrameGrabs();
								for(TranscoderFrameGrabHolder grabHolder : pendingFrameGrabList)
								{
									TranscoderNativeVideoFrame frameGrab = new TranscoderNativeVideoFrame();
									frameGrab.setWidth(grabHolder.width);
									frameGrab.setHeight(grabHolder.height);
									this.nativeSession.videoEncoderBufferGetVideoFrame(this.nativeObj, frameHolder.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.frameSizeIndex, frameGrab);
									// A grab that returned no bytes is dropped without notice.
									// Others run on the virtual host's handler thread pool, off
									// this encoding thread.
									if (frameGrab.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(grabHolder, frameGrab);
										this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
							this.sessionVideoEncode.notifyOnAfterEncodeFrame(this.videoDestination, interval);
							
							// One input frame can produce zero or several encoded packets. Each
							// packet is checked against the destination's codec config request
							// before being sent.
							for(TranscoderPacket encodedPacket : encodedPackets)
							{								
								// While the destination requests codec config, the first packet is
								// used to build and send it. If that fails, the flag stays set and
								// this packet is not sent as a frame. Once config succeeds, the
								// same packet goes out as a frame right after it.
								boolean publisherCodecConfigVideo = this.sessionDestination.isSendPublisherCodecConfigVideo();
								if (publisherCodecConfigVideo)
								{
									this.setPublishCodec(this.codec);

									switch(this.codec)
									{
										case 9:
										{
											if (this.sendH263CodecConfig(encodedPacket))
												publisherCodecConfigVideo = false;
											break;
										}
										case 8:
										{
											if (this.sendVP8CodecConfig(encodedPacket))
												publisherCodecConfigVideo = false;
											break;
										}
										case 7:
										{
											if (this.sendH264CodecConfig(encodedPacket))
												publisherCodecConfigVideo = false;
											break;
										}
										// Codecs other than 7, 8 and 9 clear the request without
										// sending config. No frame case exists for them below, so
										// their packets are not published.
										default:
											publisherCodecConfigVideo = false;
											break;
									}
									
									this.sessionDestination.setSendPublisherCodecConfigVideo(publisherCodecConfigVideo);								
								}
								
								if (!publisherCodecConfigVideo)
								{
									// send encoded frame
									switch(this.codec)
									{
										case 9:
										{
											this.sendH263Frame(encodedPacket);
											break;
										}
										case 8:
										{
											this.sendVP8Frame(encodedPacket);
											break;
										}
										case 7:
										{
											this.sendH264Frame(encodedPacket);
											break;
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(92 + 4, "") + this.destinationName + Base64.regionMatches("", 24 - -30) + e.toString());
						}
					}
					
					// always make the frame available for complete event
					this.videoScalerWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.encoderNextFrame);
				}
				
				// if passthrough send packet
				if (frameHolder.packet != null)
				{
					// A holder from addPassThroughPacket has no scaled frame, so only this branch
					// acts on it.
					this.sendPassThroughPacket(frameHolder.packet);
				}

				// send onMetaData after each frame
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// Catching here keeps the worker loop alive after any failure in one cycle. That
				// failure skips the metadata update for that holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(-42 - -2, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
