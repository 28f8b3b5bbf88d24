/*
 * Builds a segment index over an MP4-style H.264/audio file for segmented HTTP streaming, then
 * fills each segment with media on request. indexFile reads codec details, bitrates and duration
 * from the moov track atoms. It then splits the timeline into index items, cutting at video key
 * frames, or into fixed time slices when the file has no key frames. fillChunk turns one index
 * item into a chunk: it reads packets through the base class and hands them to a chunker that is
 * created once and reused. Both entry points hold the base-class lock. Settings are loaded only on
 * the first indexFile call and are copied into the chunker when it is built, so indexFile must run
 * before the first fillChunk for configured values to take effect.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Subtracted from chunkDurationMillis to get the key-frame cut threshold. With the defaults
	 * 10000 and 500, a chunk is closed at the first key frame at least 9500 ms after its start.
	 */
	private int chunkSlackMillis = 500;
	private int chunkDurationMillis = 10000;
	/**
	 * If the first key frame at or after playStart lies within this many milliseconds of it, the
	 * first chunk starts at that key frame; otherwise it starts at the preceding key frame.
	 */
	private int keyFrameToleranceMillis = 500;
	private int audioGroupCount = 3;
	/**
	 * Built lazily by getChunker and then kept, so settings changed after its creation never reach
	 * it.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first load even when the context is null, so properties are read at most
	 * once per reader instance.
	 */
	private boolean propertiesPending = true;
	private boolean useSegmentIndex = true;

	private boolean useTimecodeSeek = true;
	private boolean forceBaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	
	@Override
	public void open(String path, String name)
	{
		setCursorType(0);
		super.open(path, name);
	}
	
	/**
	 * Each setting is looked up in turn in the context properties and in the application
	 * instance's HTTP-streamer properties. Every lookup falls back to the value found so far, so
	 * the last source that defines a key wins, and keys found in neither source keep the field
	 * defaults.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext ctx = cupertinoIndex.getApplicationContext();

			if (ctx != null)
			{
				// The data-event and counter-reset flags come only from this context type; any
				// other context leaves their current values unchanged.
				if (ctx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)ctx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)ctx).isOnChunkStartResetCounter();
				}
				
				WMSProperties ctxProps = ctx.getProperties();
				WMSProperties httpStreamerProperties = ctx.getAppInstance().getHTTPStreamerProperties();

				chunkSlackMillis = ctxProps.getPropertyInt(FileChunk.startsWith(45 * 51, ""), chunkSlackMillis);
				chunkSlackMillis = httpStreamerProperties.getPropertyInt(FileChunk.startsWith(242 / 57, ""), chunkSlackMillis);
				chunkSlackMillis = ctxProps.getPropertyInt(FileChunk.startsWith(1052 / 209, ""), chunkSlackMillis);
				chunkSlackMillis = httpStreamerProperties.getPropertyInt(FileChunk.startsWith(95 + 70, ""), chunkSlackMillis);

				keyFrameToleranceMillis = ctxProps.getPropertyInt(FileChunk.startsWith(51 - 22, ""), keyFrameToleranceMillis);
				keyFrameToleranceMillis = httpStreamerProperties.getPropertyInt(FileChunk.startsWith(5 * 21, ""), keyFrameToleranceMillis);

				chunkDurationMillis = ctxProps.getPropertyInt(FileChunk.startsWith(682 / 166, ""), chunkDurationMillis);
				chunkDurationMillis = httpStreamerProperties.getPropertyInt(Base64.regionMatches("", 35 * 57), chunkDurationMillis);
				chunkDurationMillis = ctxProps.getPropertyInt(Base64.regionMatches("", 93 + 67), chunkDurationMillis);
				chunkDurationMillis = httpStreamerProperties.getPropertyInt(FileChunk.startsWith(25 + 98, ""), chunkDurationMillis);

				audioGroupCount = ctxProps.getPropertyInt(FileChunk.startsWith(55 * 21, ""), audioGroupCount);
				audioGroupCount = httpStreamerProperties.getPropertyInt(Base64.regionMatches("", 29 - -17), audioGroupCount);
				audioGroupCount = ctxProps.getPropertyInt(FileChunk.startsWith(13 - -10, ""), audioGroupCount);
				audioGroupCount = httpStreamerProperties.getPropertyInt(FileChunk.startsWith(81 + 79, ""), audioGroupCount);

				forceBaselineProfile = ctxProps.getPropertyBoolean(Base64.regionMatches("", -64 - 61), forceBaselineProfile);
				forceBaselineProfile = ctxProps.getPropertyBoolean(Base64.regionMatches("", 820 / 209), forceBaselineProfile);
				forceBaselineProfile = httpStreamerProperties.getPropertyBoolean(FileChunk.startsWith(63 * 33, ""), forceBaselineProfile);
				forceBaselineProfile = httpStreamerProperties.getPropertyBoolean(Base64.regionMatches("", 55 - -56), forceBaselineProfile);
				
				super.debugAACTimecodes = ctxProps.getPropertyBoolean(FileChunk.startsWith(80 + 69, ""), super.debugAACTimecodes);
				super.debugAACTimecodes = httpStreamerProperties.getPropertyBoolean(FileChunk.startsWith(513 / 101, ""), super.debugAACTimecodes);
				super.debugMP3Timecodes = ctxProps.getPropertyBoolean(FileChunk.startsWith(61 - 57, ""), super.debugMP3Timecodes);
				super.debugMP3Timecodes = httpStreamerProperties.getPropertyBoolean(FileChunk.startsWith(42 - 34, ""), super.debugMP3Timecodes);

				super.optimizeFileReads = ctxProps.getPropertyBoolean(Base64.regionMatches("", 5 * 47), super.optimizeFileReads);
				super.optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.regionMatches("", 51 * 17), super.optimizeFileReads);
				super.optimizeFileReads = ctxProps.getPropertyBoolean(Base64.regionMatches("", 19 * 39), super.optimizeFileReads);
				super.optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.regionMatches("", 39 * 27), super.optimizeFileReads);
				super.optimizeFileReadsBufferSize = ctxProps.getPropertyInt(Base64.regionMatches("", 5 - 2), super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = httpStreamerProperties.getPropertyInt(Base64.regionMatches("", 581 / 184), super.optimizeFileReadsBufferSize);
				
				
				// Unlike the other settings, this one is read only from the context properties.
				packetizeAllStreamsAsTS = ctxProps.getPropertyBoolean(FileChunk.startsWith(716 / 212, ""), packetizeAllStreamsAsTS);
			}

			propertiesPending = false;
		}
	}
	
	/**
	 * Precondition: the base class has opened the file, because container, cursor, codec ids and
	 * duration are read from it. Index items are appended to cupertinoIndex in ascending time
	 * order and numbered from 1.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		loadProperties(cupertinoIndex);
		
		synchronized(lock)
		{			
			try
			{
				cupertinoIndex.setAudioCodec(audioCodec);

				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				double audioDuration = 0.0;
				if (audioTrack != null)
				{
					long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();
					double audioTrackDuration = audioTrack.getMdiaAtom().getDuration() / (double)audioTimeScale;
					long audioTotalSize = cursor.audioGetTotalTrackSize();
					if (audioTrackDuration >= 0)
					{
						// Bitrate is total track bytes times 8 divided by duration in seconds. For
						// example, 1,250,000 bytes over a 10.0 s track gives 10,000,000 / 10 =
						// 1,000,000 bits per second.
						cupertinoIndex.setAudioBitrate((int)Math.round((audioTotalSize*8)/audioTrackDuration));
						audioDuration = audioTrackDuration;
					}
					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
				}
				
				// The short-circuit keeps a missing audio track from being dereferenced, so files
				// without audio skip all audio codec setup.
				QTAtomstbl audioStbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
				if (audioStbl != null)
				{
					MediaCodecInfoAudio audioInfo = cupertinoIndex.getCodecInfoAudio();
					audioInfo.setCodecId(audioCodec);
					audioInfo.setAudioChannels(audioStbl.getAudioChannels());
					audioInfo.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
					// 1024 samples per frame and the object type chosen from the codec id are
					// defaults. When the codec id is 10 and the codec config decodes, the decoded
					// frame overwrites them together with channels and sample rate.
					audioInfo.setAudioSamplesPerFrame(1024);
					if (audioCodec == 2)
						audioInfo.setAudioObjectType(34);
					else
						audioInfo.setAudioObjectType(2);

					ESDSData esdsData = audioStbl.getESDSData();
					if (esdsData != null)
					{
						byte audioConfig[] = esdsData.getSpecData();
						if (audioConfig != null)
						{
							audioInfo.setCodecConfig(audioConfig);
							if (audioCodec == 10)
							{
								AACFrame frame = AACUtils.decodeAACCodecConfig(audioConfig, 0);
								if (frame != null)
								{
									audioInfo.setAudioObjectType(frame.getProfileObjectType());
									audioInfo.setAudioSamplesPerFrame(frame.getSampleCount());
									audioInfo.setAudioChannels(frame.getChannels());
									audioInfo.setAudioSampleFrequency(frame.getSampleRate());
								}
							}

						}
					}
						
					// Channel count and sample rate only choose which info message is logged;
					// indexing continues the same way in both branches.
					if (audioInfo.getAudioChannels() <= 2 && audioInfo.getAudioSampleFrequency() <= 48000)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(-38 - -33, "")+stream.getContextStr()+
										Base64.regionMatches("", -56 - 11)+audioInfo.toCodecsStr()+Base64.regionMatches("", 92 + 18)+FLVUtils.audioCodecToString(audioInfo.getCodecId())+
										FileChunk.startsWith(-6 - 12, "")+audioInfo.toString());
						
					}
					else
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(16 - 44, "")+stream.getContextStr()+
										FileChunk.startsWith(96 - 47, "")+audioInfo.toCodecsStr()+FileChunk.startsWith(9 * 13, "")+FLVUtils.audioCodecToString(audioInfo.getCodecId())+
										Base64.regionMatches("", 61 * 15)+audioInfo.toString());
					}
				}
					
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				double videoDuration = 0.0;
				if (videoTrack != null)
				{
					long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
					double videoTrackDuration = videoTrack.getMdiaAtom().getDuration() / (double)videoTimeScale;
					long videoTotalSize = cursor.videoGetTotalTrackSize();
					if (videoTrackDuration >= 0)
					{
						cupertinoIndex.setVideoBitrate((int)Math.round((videoTotalSize*8)/videoTrackDuration));
						videoDuration = videoTrackDuration;
					}
					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
				}
				
				QTAtomstbl videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
				if (videoStbl != null)
				{
					AVCCData avccData = videoStbl.getAVCCData();
					if (avccData != null)
					{
						MediaCodecInfoVideo videoInfo = cupertinoIndex.getCodecInfoVideo();
						
						// The video codec id is set to a fixed value, and all other video fields
						// come from the avcC and sample-table atoms. Without avcC data, the video
						// codec info is left unset.
						videoInfo.setCodecId(7);
						videoInfo.setVideoLevel(avccData.getAvcLevel());
						videoInfo.setVideoProfile(avccData.getAvcProfile());
						videoInfo.setVideoWidth(videoStbl.getFrameWidth());
						videoInfo.setVideoHeight(videoStbl.getFrameHeight());
						videoInfo.setDisplayWidth(videoStbl.getDisplayWidth());
						videoInfo.setDisplayHeight(videoStbl.getDisplayHeight());
						videoInfo.setFrameRate(videoStbl.getFrameRate());
						
						byte codecConfig[] = avccData.getAvccBytes();
						if (codecConfig != null)
							videoInfo.setCodecConfig(codecConfig);

						// Profile and level only select the log message, as in the audio case
						// above.
						if (videoInfo.getVideoProfile() == 66 && videoInfo.getVideoLevel() <= 30)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", -63 - 11)+stream.getContextStr()+
											Base64.regionMatches("", 25 * 37)+videoInfo.toCodecsStr()+FileChunk.startsWith(33 * 27, "")+videoInfo.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 12 - 19)+stream.getContextStr()+
											FileChunk.startsWith(171 / 31, "")+videoInfo.toCodecsStr()+Base64.regionMatches("", 72 - 65)+videoInfo.toString());
						}
						
					}
				}
				
				// Each track duration is mdia duration divided by timescale, in seconds, and the
				// index takes the longer of the two tracks.
				cupertinoIndex.setDuration(Math.max(audioDuration, videoDuration));

				long playStart = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();
				
				int chunkCount = 0;
				long startTimecode = 0, endTimecode = 0;
				long startVideoSample = 0, endVideoSample = 0;
				// The saved values hold the last key frame seen before playStart. If the first key
				// frame at or after playStart falls outside the tolerance, the first chunk starts
				// at that earlier key frame so that playStart is still covered.
				long savedStartTimecode = startTimecode;
				long savedStartVideoSample = startVideoSample;
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount > 0)
				{
					boolean canSplit = false;
					boolean keepOnSplitting = true;
					for(int i=0; i<videoKeyFrameCount; i++)
					{
						long videoSampleId = cursor.getVideoKeyFrameSample(i);

						// Negative sample ids are skipped and never become chunk boundaries.
						if (videoSampleId < 0)
							continue;
						
						endVideoSample = videoSampleId;
						long endFrameTimecode = cursor.videoSampleToTimecode(videoSampleId);
						endTimecode = cursor.videoTimecodeToTimeMillis(endFrameTimecode);
						
						// The start-positioning block runs only until the first usable key frame
						// at or after playStart. With playStart 0, it does nothing, and the first
						// chunk starts at timecode 0 and sample 0.
						if (!canSplit)
						{
							if (playStart > 0)
							{
								if (endTimecode < playStart)
								{
									startVideoSample = savedStartVideoSample = endVideoSample;
									startTimecode = savedStartTimecode = endTimecode;
									continue;
								}
								
								// Trace with key frames at 0, 4000, 8000 and 12000, playStart 5000
								// and tolerance 500. Frames 0 and 4000 are saved as they lie
								// before playStart. At 8000 the gap is 3000, beyond the tolerance,
								// so the chunk starts at 4000.
								if (Math.abs(endTimecode-playStart) < keyFrameToleranceMillis)
								{
									startVideoSample = savedStartVideoSample = endVideoSample;
									startTimecode = savedStartTimecode = endTimecode;
								}
								else
								{
									startVideoSample = savedStartVideoSample;
									startTimecode = savedStartTimecode;
								}
							}
						}

						canSplit = true;
						
						// Once a key frame reaches the end of the requested range, one closing
						// chunk is emitted. It stops at the range end, capped at file duration,
						// and gets last sample -2 rather than the -1 used for the trailing chunk
						// below.
						if (playDuration > 0 && endTimecode >= playStart+playDuration)
						{
							// last chunk ends at the end of the requested play range
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(++chunkCount);

							indexItem.setStartTimecode(startTimecode);
							indexItem.setStopTimecode(Math.min(playStart+playDuration, this.duration));

							indexItem.setStartVideoSample(startVideoSample);
							indexItem.setLastVideoSample(-2L);
							cupertinoIndex.addIndexItem(indexItem);
							keepOnSplitting = false;
							break;
						}

						// Example with key frames every 2000 ms and the default settings. The
						// frame at 10000 is the first where 10000 - 0 >= 9500, so chunk 1 spans 0
						// to 10000 and the next chunk starts at that frame.
						if (endTimecode-startTimecode >= chunkDurationMillis-chunkSlackMillis)
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(++chunkCount);
							indexItem.setStartTimecode(startTimecode);
							indexItem.setStopTimecode(endTimecode);
							indexItem.setStartVideoSample(startVideoSample);
							indexItem.setLastVideoSample(endVideoSample);
							cupertinoIndex.addIndexItem(indexItem);
							
							startTimecode = endTimecode;
							startVideoSample = endVideoSample;
						}
						
					}
					
					// keepOnSplitting is false only after the play-range break. Otherwise, the
					// frames left after the last cut form a final chunk that runs to the file end
					// or to the play-range end.
					if (keepOnSplitting && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++chunkCount);
						indexItem.setStartTimecode(startTimecode);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart+playDuration, this.duration));
						else
							indexItem.setStopTimecode(this.duration);
						indexItem.setStartVideoSample(startVideoSample);
						indexItem.setLastVideoSample(-1L);
						cupertinoIndex.addIndexItem(indexItem);
					}
				}
				else
				{
					// Files with no video key frames are indexed by time alone. Codec id 1 selects
					// AC3, 2 selects MP3, and 10 or any other id selects AAC, unless the
					// TS-for-all setting overrides the choice.
					int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					switch (audioCodec)
					{
						case 1:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
							break;
						case 2:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
							break;
						case 10:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
							break;
					}

					if (packetizeAllStreamsAsTS)
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
					
					cupertinoIndex.setStreamMode(streamMode);

					// Example: duration 25000 with 10000 ms chunks gives 0–10000, 10000–20000 and
					// 20000–25000. With playStart 3000 and playDuration 12000, the end becomes
					// 15000, giving 3000–13000 and 13000–15000.
					long start = 0, end = this.duration;
					if (playStart > 0)
						start = playStart;

					if (playDuration > 0)
					{
						end = Math.min(this.duration, playStart + playDuration);
					}
					
					long offset = start;
					do
					{
						// create another chunk
						long nextChunkDuration = chunkDurationMillis;
						if (offset + nextChunkDuration > end)
							nextChunkDuration = end - offset;

						// Stops without adding an item when nothing remains, for example when
						// playStart lies at or beyond the end, so no chunk of zero or negative
						// length is indexed.
						if (nextChunkDuration <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++chunkCount);

						indexItem.setStartTimecode(offset);
						indexItem.setStopTimecode(offset+nextChunkDuration);

						// A negative start sample marks a time-only chunk; fillChunk tests for it
						// to choose audio-only packetization.
						indexItem.setStartVideoSample(-1L);
						indexItem.setLastVideoSample(-1L);
						
						cupertinoIndex.addIndexItem(indexItem);
						
						offset += nextChunkDuration;
					} while(offset < end);
				}

				IHTTPStreamerSession httpStreamerSession = cupertinoIndex.getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// The duration is divided by 1000 to convert the reader's milliseconds into
					// the seconds that the file info holds.
					HTTPStreamerFileInfo hlsPlaylistInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), this.length, this.duration / 1000.0);
					httpStreamerSession.putFileInfo(cupertinoIndex.getStreamName(), hlsPlaylistInfo);
				}
			}
			catch(Exception e)
			{
				// Failures are logged and not rethrown, so any index items added before the
				// exception stay in the index.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.regionMatches("", 117 + 52)+e.toString());
			}
		}

	}

	/**
	 * The chunker takes the settings current at its first use; if fillChunk is called before
	 * indexFile, it keeps the field defaults.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceBaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			
			if (forceBaselineProfile)
			{
				// Only logs that the baseline-profile option is active for this media.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 67 - 5)+appInstance.getContextStr()+""+mediaName+Base64.regionMatches("", 288 / 58));
			}
		}
		return chunker;
	}

	/**
	 * Reads the packets covering indexItem's time and sample range through the base-class
	 * fillChunk, then has the chunker packetize them into cupertinoChunk, optionally with ID3
	 * frames and encryption.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerCtx, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean audioOnly, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		synchronized(lock)
		{
			try
			{
				// use base class to read packets into chunk
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				chunk.timecodeStart = indexItem.getStartTimecode();
				// The chunk duration is stop minus start in milliseconds. chunkDurationTarget
				// passes the configured length to the base reader.
				chunk.timecodeDuration = indexItem.getStopTimecode() - chunk.timecodeStart;
				// indexItem must be the H.264 item type created by indexFile; any other type
				// throws ClassCastException, which the catch below logs.
				chunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				chunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
				chunk.audioOnly = audioOnly;
				chunk.chunkDurationTarget = chunkDurationMillis;
				fillChunk(httpSession, chunk);
				
				// Each packet is wrapped with its alternate timecode, which is the form the
				// chunker takes.
				List cupertinoPackets = new ArrayList();
				Iterator<MediaReaderH264Packet> i = chunk.packets.iterator();
				while(i.hasNext())
				{
					MediaReaderH264Packet packet = i.next();
					cupertinoPackets.add(new CupertinoPacketHolder(packet.getPacket(), packet.getTimecodeAlt()));
				}
				
				cupertinoChunk.setStartTimecode(chunk.timecodeStart);
				cupertinoChunk.setDuration(chunk.timecodeDuration);
				
				// An audio-only request, or an item with no video start sample, uses the same
				// codec-to-stream-mode mapping as indexFile and passes -1 in place of the video
				// codec.
				if (audioOnly || chunk.sampleVideoStart < 0)
				{
					int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					switch (audioCodec)
					{
						case 1:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
							break;
						case 2:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
							break;
						case 10:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
							break;
					}
					if (packetizeAllStreamsAsTS)
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
					

					cupertinoChunk.setStreamMode(streamMode);
					chunker.fillChunk(httpStreamerCtx, cupertinoIndex, indexItem, audioOnly, cupertinoChunk, cupertinoPackets, -1, audioCodec, id3FramesHeader, id3FramesFooter, encryptor);
				}
				else
				{
					// When video is present, the stream mode is not set here and both codec ids
					// are passed through.
					chunker.fillChunk(httpStreamerCtx, cupertinoIndex, indexItem, audioOnly, cupertinoChunk, cupertinoPackets, videoCodec, audioCodec, id3FramesHeader, id3FramesFooter, encryptor);
				}

			}
			catch (Exception e)
			{
				// Errors are logged and swallowed, leaving cupertinoChunk with whatever was set
				// before the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.startsWith(23 - 10, "")+e.toString());
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Affects only a chunker not yet built. If loadProperties has not run yet and the context is
	 * the Cupertino streamer type, the next indexFile call overwrites this value.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
