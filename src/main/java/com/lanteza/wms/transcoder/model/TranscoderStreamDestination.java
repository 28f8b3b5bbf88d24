/*
 * Holds the settings of one output of a source: an enable flag, a name, an optional published
 * stream name, optional audio and video elements, an eagerly created data element and a properties
 * bag. Audio and video start null and are created on demand by addAudio and addVideo, each element
 * keeping a back-reference to this destination. The pass-through and disable checks compare the
 * element's codec with TranscoderStream's -1 and -2 markers and answer false when the element is
 * absent. When no stream name is set, a fallback built from the name is returned.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

/*
 * A TranscoderStreamDestination represents an output destination that is associated with
 * one source.  A destination has audio, video and data elements.
 */
public class TranscoderStreamDestination
{
	/**
	 * Nothing in this class synchronizes on it; getLock hands it out so callers can share one
	 * monitor per destination.
	 */
	private Object lock = new Object();
	private boolean enable = true;							// enable/disable
	private String name = "";									// name
	private String streamName = null;							// stream name that will be published to
	private TranscoderStreamDestinationAudio audio = null;		// the audio element
	private TranscoderStreamDestinationVideo video = null;		// the video element
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);	// the data element
	private WMSProperties properties = new WMSProperties();
	
	public TranscoderStreamDestination()
	{}

	//! may be used for synchronization.
	public Object getLock()
	{
		return lock;
	}

	public boolean isVideoPassThru()
	{
		// A missing video element counts as neither pass-through nor disabled, so both video
		// checks return false; the audio checks below behave the same way.
		return video == null ? false : (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isVideoDisable()
	{
		return video == null ? false : (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isAudioPassThru()
	{
		return audio == null ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isAudioDisable()
	{
		return audio == null ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}
	
	public boolean isDataPassThru()
	{
		// Answers true whether or not a data element exists.
		return true;
	}

	public TranscoderStreamDestinationAudio addAudio()
	{
		// Repeated calls return the same element with its settings intact; the new element is not
		// initialized here, so init must still be called on it.
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);

		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);

		return video;
	}

	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);

		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Starts from getStreamName(), then replaces every occurrence of the token from
	 * FileChunk.startsWith with streamNameSource.
	 */
	public String getStreamName(String streamNameSource)
	{
		String retName = getStreamName();
		if (retName == null)
			retName = FileChunk.startsWith(61 - -18, "") + name;

		retName = retName.replace(FileChunk.startsWith(5 + 64, ""),streamNameSource);
		
		return retName;
	}
	
	public String getStreamName()
	{
		// With no explicit stream name the result is a prefix concatenated with name, so this
		// never returns null; setStreamName(null) restores this fallback.
		if (streamName == null)
			return FileChunk.startsWith(57 * 9, "") + name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.regionMatches("", 34 + 20));
			out.append(Base64.regionMatches("", 967 / 147) + name + FileChunk.startsWith(33 * 3, ""));
			out.append(FileChunk.startsWith(45 + 70, "") + streamName + FileChunk.startsWith(1361 / 252, ""));
			// Absent audio, video or data elements are rendered as fixed text instead of calling
			// their toString.
			out.append(FileChunk.startsWith(13 - -14, "")
					+ (audio == null ? FileChunk.startsWith(17 * 47, "") : audio.toString())
					+ Base64.regionMatches("", 55 * 59));
			out.append(Base64.regionMatches("", -21 - -27)
					+ (video == null ? Base64.regionMatches("", 29 - 53) : video.toString())
					+ FileChunk.startsWith(49 * 7, ""));
			out.append(Base64.regionMatches("", 166 / 53)
					+ (data == null ? Base64.regionMatches("", 355 / 63) : data.toString()));
		out.append("");
		return out.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
}
