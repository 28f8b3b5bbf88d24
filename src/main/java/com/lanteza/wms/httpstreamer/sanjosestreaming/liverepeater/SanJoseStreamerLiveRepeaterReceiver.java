package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver {
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> loggerClass = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	private boolean awaitingFirstChunk = true;

	public SanJoseStreamerLiveRepeaterReceiver() {
		super();
	}

	@Override
	public void init(IMediaStream mediaStream) {
		super.init(mediaStream);

		this.mediaStream = mediaStream;
		appInstance = mediaStream.getStreams().getAppInstance();

		streamName = this.mediaStream.getName();
		MediaCasterStreamId mcItem = MediaCasterItem.parseIdString(streamName);
		String strName = mcItem.getName();
		if (strName.indexOf(FileChunk.startsWith(0x32 + 0x1c, "")) >= 0) {
			String mediaStreamURLParam = LiveMediaStreamURL.decodeURLToStreamName(strName);
			if (mediaStreamURLParam != null)
				streamName = mediaStreamURLParam;
		} else
			streamName = strName;

		packetizerName = this.mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr() {
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	protected void internalResetStream() {
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 0x8f / 0x20) + getContextStr() + "" + packetizerName);
		videoBuffer = null;
		chunkCount = 0;
		awaitingFirstChunk = true;
	}

	/** 
	 * Called when the stream is closed
	 */
	@Override
	public void close() {
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(0x70 - 0x6a, "") + getContextStr() + "" + streamName + "" + packetizerName);

		MediaStreamMap streams = mediaStream.getStreams();
		streams.removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	/** 
	 * Resets timecodes and clears the buffered repeater state.
	 */
	@Override
	public void resetTimecodes() {
		super.resetTimecodes();
		internalResetStream();
	}

	private final void recreatePacketizer() {
		MediaStreamMap streams = mediaStream.getStreams();

		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(0x3f - 0x03, "") + getContextStr() + "" + streamName + "" + packetizerName);

		synchronized (streams.getLiveStreamPacketizerLock()) {
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packetizerNew = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			packetizerNew.setRepeaterEdge(true);
		}
	}

	/** 
	 * returns the amount of audio missing compared to the given level
	 * @param compareVideoLevel the video level to compare against to determine if audio is missing
	 * @return the given level minus the current audio level
	 */
	public int getAudioMissing(int compareVideoLevel) {
		return compareVideoLevel - this.audioLevel;
	}

	/** 
	 * returns the amount of data missing compared to the given level
	 * @param compareVideoLevel the video level to compare against to determine if data is missing
	 * @return the given level minus the current data level
	 */
	public int getDataMissing(int compareVideoLevel) {
		return compareVideoLevel - this.dataLevel;
	}

	/** 
	 * returns the amount of video missing compared to the given level
	 * @param compareAudioLevel the audio level to compare against to determine if video is missing
	 * @return the given level minus the current video level
	 */
	public int getVideoMissing(int compareAudioLevel) {
		return compareAudioLevel - this.videoLevel;
	}

	/** 
	 * called when audio packet received in fill up
	 * @param srcBuffer source buffer of the packet
	 * @param srcIdx idx of source buffer
	 * @param packetLen size of packet to read
	 * @param totalLength the full packet size
	 * @param packetTimecode the timecode of the incoming packet
	 */
	public void addAudioData(byte[] srcBuffer, int srcIdx, int packetLen, int totalLength, long packetTimecode) {
		this.audioLevel += packetLen;
		if (this.audioLevel >= totalLength)
			this.audioLevel = 0;
	}

	/** 
	 * called when data packet received in fill up
	 * @param srcBuffer source buffer of the packet
	 * @param srcIdx idx of source buffer
	 * @param packetLen size of packet to read
	 * @param totalLength the full packet size
	 * @param packetTimecode the timecode of the incoming packet
	 */
	public void addDataData(byte[] srcBuffer, int srcIdx, int packetLen, int totalLength, long packetTimecode) {
		this.dataLevel += packetLen;
		if (this.dataLevel >= totalLength)
			this.dataLevel = 0;
	}

	private final void allocateVideoBuffer(int totalLength) {
		if (videoBuffer == null) {
			videoBuffer = new byte[totalLength];
			videoLevel = 0;
		}
	}

	/** 
	 * called when video packet received in fill up
	 * @param srcBuffer source buffer to pull video from
	 * @param srcIdx idx of source buffer
	 * @param packetLen size of packet to read
	 * @param totalLength the full packet size
	 * @param packetTimecode the timecode of the incoming packet
	 */
	public void addVideoData(byte[] srcBuffer, int srcIdx, int packetLen, int totalLength, long packetTimecode) {

		if (awaitingFirstChunk) {
			recreatePacketizer();
			awaitingFirstChunk = false;
		}

		allocateVideoBuffer(totalLength);

		try {
			System.arraycopy(srcBuffer, srcIdx, videoBuffer, videoLevel, packetLen);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(0x11 * 0x27, "") + getContextStr() + "" + packetizerName + Base64.regionMatches("", 0x53 + 0x4f) + e.toString());
		}

		videoLevel += packetLen;

		int repeaterType = -1;

		try {

			if (this.videoLevel >= totalLength && videoBuffer != null) {
				MediaStreamMap streams = mediaStream.getStreams();

				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (packetizer != null && packetizer instanceof LiveStreamPacketizerSanJose) {
					LiveStreamPacketizerSanJose sanJosePacketizerSLP = (LiveStreamPacketizerSanJose) packetizer;
					
					sanJosePacketizerSLP.touch(System.currentTimeMillis());
					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (holder != null) {
						repeaterType = holder.getRepeaterType();
						switch (repeaterType) {
							case SanJoseRepeaterHolder.REPEATER_START: { // start chunk
								int chunkId = holder.getChunkId();
								int mode = holder.getStreamMode();
								int videoCodecId = holder.getVideoCodec();
								int audioCodecId = holder.getAudioCodec();
								long timecode = holder.getTimecode();
								String encUrl = holder.getEncUrl();
								byte[] encRepeaterBytes = holder.getEncRepeaterBytes();

								sanJosePacketizerSLP.startChunkTS(chunkId, true, mode, videoCodecId, audioCodecId, timecode, encUrl, encRepeaterBytes);
							}
								break;
							case SanJoseRepeaterHolder.REPEATER_END: { // end chunk
								chunkCount = 0;
								sanJosePacketizerSLP.endChunkTS(holder.getTimecode());
							}
								break;
							case SanJoseRepeaterHolder.REPEATER_TS: { // add to chunk
								chunkCount++;
								sanJosePacketizerSLP.addToChunkTS(holder.getHolder());
							}
								break;
							case SanJoseRepeaterHolder.REPEATER_METADATA: { // metadata
								chunkCount++;
								sanJosePacketizerSLP.setMetaData(holder.getHolder());
							}
								break;
							case SanJoseRepeaterHolder.REPEATER_RESET: { // reset stream
								sanJosePacketizerSLP.resetStream();

							}
								break;
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO: { // video codec info
								sanJosePacketizerSLP.setCodecInfoVideo(holder.getCodecInfoVideo());
							}
								break;
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO: { // audio codec info
								sanJosePacketizerSLP.setCodecInfoAudio(holder.getCodecInfoAudio());
							}
								break;
							case SanJoseRepeaterHolder.REPEATER_MSG: { // repeater message
								String message = holder.getRepeaterMessage();
								if (message.equals(FileChunk.startsWith(0x47 + 0x5d, ""))) {
									// replace this packetizer
									synchronized (streams.getLiveStreamPacketizerLock()) {
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										ILiveStreamPacketizer packetizerNew = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										packetizerNew.setRepeaterEdge(true);
										LiveStreamPacketizerSanJose sanJosePacketizerSLPNew = (LiveStreamPacketizerSanJose) packetizerNew;
									}
								}
							}
								break;
							default: {
								WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 0x2b + 0x5a) + repeaterType + "" + getContextStr() + "" + packetizerName + "");
							}
								break;
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", -0x2a - -0x15) + repeaterType + "" + getContextStr() + "" + packetizerName + FileChunk.startsWith(0x1b * 0x3f, "") + e.toString());
		}

		if (this.videoLevel >= totalLength) {
			videoLevel = 0;
			videoBuffer = null;
		}

	}

}
