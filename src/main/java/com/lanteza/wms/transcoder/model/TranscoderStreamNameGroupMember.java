/*
 * Represents one output rendition of a name group. It works out which codecs the rendition really
 * carries and fills its MediaListRendition with a name, bitrates, codec strings and frame size.
 * The data comes from the transcoder stream's destination of the same name and from the
 * transcoding session. The owning group clears isAudio or isVideo when that track is disabled and
 * replaces lock with its own. checkRediness is called repeatedly until every value is known, after
 * which isAllReady makes further calls return at once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{

	protected Object lock = new Object();
	
	protected String name = "";
	
	/**
	 * addMember adds this same object to the group's segment, so the values set here appear in the
	 * group's media list.
	 */
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	
	/**
	 * When false, the matching codec getter returns -1 and checkRediness skips that track.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	
	protected boolean isAllReady = false;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Returns -1 when audio is off, when the destination is absent from the stream or the session,
	 * or when it has no audio settings. For a configured codec of -1 the session's source codec is
	 * returned instead; with an AAC source, for example, the result is FLVUtils.CODEC_AUDIO_AAC.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int acodec = -1;
		if(isAudio)
		{
			TranscoderStreamDestination transcodingStreamDestination = transcodingStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcodingSession.getSessionDestination(name);
			if(transcodingStreamDestination != null && transcoderSessionDestination != null)
			{
				TranscoderStreamDestinationAudio transcodingStreamDestinationAudio = transcodingStreamDestination.getAudio();
				if(transcodingStreamDestinationAudio != null)
				{
					acodec = transcodingStreamDestinationAudio.getCodec();
					
					// -1: the source audio codec is passed through
					if(acodec == -1)
					{
						acodec = transcodingSession.getSourceAudioCodec();
					}
					
				}
			}
		}
		
		return acodec;
	}
	
	/**
	 * Works like getAudioCodec for video: it returns -1 when video is off or not configured, and
	 * the source codec when the destination codec is -1.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int vcodec = -1;
		if(isVideo)
		{
			TranscoderStreamDestination transcodingStreamDestination = transcodingStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcodingSession.getSessionDestination(name);
			if(transcodingStreamDestination != null && transcoderSessionDestination != null)
			{
				TranscoderStreamDestinationVideo transcodingStreamDestinationVideo = transcodingStreamDestination.getVideo();
				if(transcodingStreamDestinationVideo != null)
				{
					vcodec = transcodingStreamDestinationVideo.getCodec();
					
					// -1: the source video codec is passed through
					if(vcodec == -1)
					{
						vcodec = transcodingSession.getSourceVideoCodec();
					}
				}
			}
		}

		return vcodec;
	}
	
	/**
	 * Every call writes the rendition's fields again from current session data. Missing pieces are
	 * recorded only as true flags on rediness and never cleared there. isAllReady is set only when
	 * nothing is missing, so an incomplete member is checked again on the next call.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		boolean bitrateMissing = false;
		boolean audioCodecIdMissing = false;
		boolean videoCodecIdMissing = false;
		boolean sizeMissing = false;
		
		synchronized (lock)
		{
			if(isAllReady)
				return;
		}
			
		TranscoderStreamDestination destination = transcodingStream.getDestination(name);
		
		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDestination = session.getSessionDestination(name);
		
		if(destination != null && transcoderSessionDestination != null)
		{
			// The rendition name is the destination stream extension followed directly by the
			// destination stream name.
			String renditionName = transcoderSessionDestination.getDstStreamExt()+""+transcoderSessionDestination.getDstStreamName();
			mediaListRendition.setName(renditionName);
		
			if(destination.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio transcodingStreamDestinationAudio = destination.getAudio();
				// A destination without audio settings counts as having no missing audio data.
				if(transcodingStreamDestinationAudio == null)
				{
					bitrateMissing = false;
					audioCodecIdMissing = false;
				}
				else
				{
					int acodec = transcodingStreamDestinationAudio.getCodec();
					// Passthrough case. The bitrate comes from the source when the session reports
					// it. For AAC or codec 2, the codec string comes from the session audio's
					// codec info. Any other known source codec gets a codec string built from the
					// id alone.
					if(acodec == -1)
					{
						if(session.isSourceAudioBitrateAvailable())
						{
							mediaListRendition.setBitrateAudio((int)session.getSourceAudioBitrate());
						}
						else
						{
							bitrateMissing = true;
						}

						int scodec = session.getSourceAudioCodec();
						if(scodec != -1)
						{
							if(scodec == FLVUtils.CODEC_AUDIO_AAC)
							{
								MediaCodecInfoAudio info = session.getSessionAudio().getCodecInfo();
								if(info != null)
								{
									mediaListRendition.setAudioCodecId(info.toCodecsStr());
								}
								else
								{
									audioCodecIdMissing = true;
								}
							}
							else if(scodec == 2)
							{
								MediaCodecInfoAudio info = session.getSessionAudio().getCodecInfo();
								if(info != null)
								{
									mediaListRendition.setAudioCodecId(info.toCodecsStr());
								}
								else
								{
									audioCodecIdMissing = true;
								}
							}
							else
							{
								MediaCodecInfoAudio info = new MediaCodecInfoAudio();
								info.setCodecId(scodec);
								mediaListRendition.setAudioCodecId(info.toCodecsStr());
							}
						}
						else
						{
							audioCodecIdMissing = true;
						}
						
					}
					else if(acodec == FLVUtils.CODEC_AUDIO_AAC || acodec == 9)
					{
						int bitrate = transcodingStreamDestinationAudio.getBitrate();
						if(bitrate > 0)
						{
							mediaListRendition.setBitrateAudio(bitrate);
						}
						else
						{
							bitrateMissing = true;
						}
						
						MediaCodecInfoAudio info = null;
						TranscoderSessionAudioEncode sessionAudioEncode = session.getSessionAudio().getEncode(name);
						if(sessionAudioEncode != null)
						{
							info = sessionAudioEncode.getCodecInfo();
						}
						
						if(info != null)
						{
							mediaListRendition.setAudioCodecId(info.toCodecsStr());
						}
						else
						{
							audioCodecIdMissing = true;
						}
					}
					else
					{
						// For any other configured codec, the codec string is built from the codec
						// id alone, so only the bitrate can be missing.
						int bitrate = transcodingStreamDestinationAudio.getBitrate();
						if(bitrate > 0)
						{
							mediaListRendition.setBitrateAudio(bitrate);
						}
						else
						{
							bitrateMissing = true;
						}
						
						MediaCodecInfoAudio info = new MediaCodecInfoAudio();
						info.setCodecId(acodec);
						mediaListRendition.setAudioCodecId(info.toCodecsStr());
					}
				}
			}

			if( destination.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo transcodingStreamDestinationVideo = destination.getVideo();
				// Unlike audio, a destination without video settings marks bitrate, codec id and
				// size all as missing.
				if(transcodingStreamDestinationVideo == null)
				{
					bitrateMissing = true;
					videoCodecIdMissing = true;
					sizeMissing = true;
				}
				else
				{
					int vcodec = transcodingStreamDestinationVideo.getCodec();
					if(vcodec == -1)
					{
						if(session.isSourceVideoBitrateAvailable())
						{
							mediaListRendition.setBitrateVideo((int)session.getSourceVideoBitrate());
						}
						else
						{
							bitrateMissing = true;
						}

						int scodec = session.getSourceVideoCodec();
						if(scodec != -1)
						{
							// Only H264 passthrough supplies a frame size. Other source codecs set
							// the codec id alone and leave size unset without flagging it.
							if(scodec == FLVUtils.CODEC_VIDEO_H264)
							{
								MediaCodecInfoVideo info = session.getSessionVideo().getCodecInfo();
								if(info != null)
								{
									mediaListRendition.setVideoCodecId(info.toCodecsStr());
									mediaListRendition.setSize(info.getDisplayWidth(),info.getDisplayHeight());
								}
								else
								{
									videoCodecIdMissing = true;
									sizeMissing = true;
								}
							}
							else
							{
								MediaCodecInfoVideo info = new MediaCodecInfoVideo();
								info.setCodecId(scodec);
								mediaListRendition.setVideoCodecId(info.toCodecsStr());
							}
						}
						else
						{
							videoCodecIdMissing = true;
							sizeMissing = true;
						}
						
					}
					else if(vcodec == FLVUtils.CODEC_VIDEO_H264 || vcodec == 8)
					{
						int bitrate = transcodingStreamDestinationVideo.getBitrate();
						if(bitrate > 0)
						{
							mediaListRendition.setBitrateVideo(bitrate);
						}
						else
						{
							bitrateMissing = true;
						}
						
						MediaCodecInfoVideo info = null;
						TranscoderSessionVideoEncode sessionVideoEncode = session.getSessionVideo().getEncode(name);
						if(sessionVideoEncode != null)
						{
							info = sessionVideoEncode.getCodecInfo();
						}
						
						if(info != null)
						{
							mediaListRendition.setVideoCodecId(info.toCodecsStr());
							mediaListRendition.setSize(info.getDisplayWidth(),info.getDisplayHeight());
						}
						else
						{
							videoCodecIdMissing = true;
							sizeMissing = true;
						}
					}
					else
					{
						int bitrate = transcodingStreamDestinationVideo.getBitrate();
						if(bitrate > 0)
						{
							mediaListRendition.setBitrateVideo(bitrate);
						}
						else
						{
							bitrateMissing = true;
						}
						

						MediaCodecInfoVideo info = new MediaCodecInfoVideo();
						info.setCodecId(vcodec);
						mediaListRendition.setVideoCodecId(info.toCodecsStr());
					}
				}
			}
			
			// Example: an encoded AAC destination with bitrate 0 sets bitrateMissing, so
			// rediness.bitrateMissing becomes true and isAllReady stays false.
			if(bitrateMissing || audioCodecIdMissing || videoCodecIdMissing || sizeMissing)
			{
				if(bitrateMissing)
					rediness.bitrateMissing = true;
				
				if(audioCodecIdMissing)
					rediness.audioCodecIdMissing = true;
				
				if(videoCodecIdMissing)
					rediness.videoCodecIdMissing = true;
				
				if(sizeMissing)
					rediness.sizeMissing = true;
			}
			else
			{
				synchronized (lock)
				{
					isAllReady = true;
				}
			}
			
		}
	}
	
	/**
	 * Replaces every occurrence of a fixed marker in the name with replace.
	 */
	public String getName(String replace)
	{
		
		String name = getName();
		
		if(name == null)
		{
			name = Base64.regionMatches("", 101 + 95)+this.name;
		}
		
		return name.replace(FileChunk.startsWith(1416 / 228, ""), replace);
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the live rendition object rather than a copy; the group adds and removes this same
	 * instance in its segment.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized (lock)
		{
			return mediaListRendition;
		}
	}

	
}
