package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * A TranscoderStream represents one source input stream and all of its output destinatios
 */
public class TranscoderStream
{
	/*
	 * The STREAMNAME_PLACEHOLDER may appear in a destination stream name. This string will
	 * be replaced with the upstream stream name.
	 */
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";   
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";
	
	/*===========================================================================================================*/
	/*
	 * TRANSCODING_PASSTHROUGH / TRANSCODING_DISABLE - special codec settings used to mark audio or video
	 * as passed through unchanged or as disabled.
	 */
	public static final int TRANSCODING_PASSTHROUGH		= -1;
	public static final int TRANSCODING_DISABLE			= -2;

	/*===========================================================================================================*/
	/*
	 * ENCODING_IMPLEMENTATION_xxx - this setting selects the CPU or GPU implementation used for processing.
	 */
	public static final int ENCODING_IMPLEMENTATION_DEFAULT					= 0x00000000;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT			= 0x00000000;  
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC	= 0x00000001;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA	= 0x00000002;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL		= 0x00000003;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2	= 0x00000004;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2	= 0x00000005;
	
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT				= 0x00000000;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC		= 0x00000001;  
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO	= DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE	= 0x00000002;  
	
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT			= 0x00000000;

	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT			= 0x00000000;
	/*===========================================================================================================*/
	/*
	 * Contants are used for the modes used in fitting the source frame size to the destination frame size
	 */
	public static final int FRAMESIZE_FITMODE_LETTERBOX			= 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH			= 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT			= 3;
	public static final int FRAMESIZE_FITMODE_CROP				= 4;
	public static final int FRAMESIZE_FITMODE_STRETCH			= 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE		= 6;

	/*===========================================================================================================*/
	/*
	 * Contants are used for the video fourcc's
	 */
	public static final int FOURCC_YV12			= 0x32315659; 
	public static final int FOURCC_I420			= 0x30323449; // for 8-bit I420 = YUV 4:2:0
	public static final int FOURCC_NV12			= 0x3231564E; // for 8-bit NV12 = YUV 4:2:0
	public static final int FOURCC_ARGB			= 0x42475241; 
	public static final int FOURCC_BGRA			= 0x41524742;
	public static final int FOURCC_VUYA			= 0x41595556;
 
	/*===========================================================================================================*/
	/*
	 * Data elements for the model hierarchy
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	private Map<String,TranscoderStreamDestination> destinations = new HashMap<String,TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		nameGroups.init(liveStreamTranscoder,transcoderStream);
	}

	public boolean isEmpty()
	{
		return (destinations.size() <= 0);
	}
	
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/*
	 * Convenience method used to get the number of audio destinations that are using
	 * audio pass through transcoding.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while(iter.hasNext())
			{
				TranscoderStreamDestination streamDestination = iter.next();
				TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
				if (audio != null)
				{
					if (audio.isPassThrough())
						count++;
				}
			}
		}

		return count;
	}
	
	/*
	 * Convenience method used to get the number of audio destinations that are using
	 * real audio transcoding
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while(iter.hasNext())
			{
				TranscoderStreamDestination streamDestination = iter.next();
				TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
				if (audio != null)
				{
					if (!audio.isPassThrough())
						count++;
				}
			}
		}
		return count;
	}

	/*
	 * Convenience method used to get the number of video destinations that are using
	 * video pass through transcoding.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while(iter.hasNext())
			{
				TranscoderStreamDestination streamDestination = iter.next();
				TranscoderStreamDestinationVideo video = streamDestination.getVideo();
				if (video != null)
				{
					if (video.isPassThrough())
						count++;
				}
			}
		}
		return count;
	}

	/*
	 * Convenience method used to get the number of video destinations that are using
	 * true video transcoding.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while(iter.hasNext())
			{
				TranscoderStreamDestination streamDestination = iter.next();
				TranscoderStreamDestinationVideo video = streamDestination.getVideo();
				if (video != null)
				{
					if (!video.isPassThrough())
						count++;
				}
			}
		}
		
		return count;
	}
	
	/*===========================================================================================================*/
	/*
	 * Methods used to access the destination objects lists
	 */
	public TranscoderStreamSource getSource()
	{
		return source;
	}
	
	public void putDestination(String destinationName,TranscoderStreamDestination streamDestination)
	{
		synchronized(destinations)
		{
			destinations.put(destinationName,streamDestination);
		}
	}
	
	public TranscoderStreamDestination getDestination(String destinationName)
	{
		synchronized(destinations)
		{
			return destinations.get(destinationName);
		}
	}
	
	public TranscoderStreamDestination removeDestination(String destinationName)
	{
		synchronized(destinations)
		{
			return destinations.remove(destinationName);
		}
	}
	
	public Set<String> getDestinationNames()
	{
		Set<String> sNames = new HashSet<String>(); 
		synchronized(destinations)
		{
			sNames.addAll(destinations.keySet());
		}
		
		return sNames;
	}
	
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> sDestinations = new ArrayList<TranscoderStreamDestination>(); 
		synchronized(destinations)
		{
			sDestinations.addAll(destinations.values());
		}
		
		return sDestinations;
	}

	/*===========================================================================================================*/
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.startsWith(15 * 19, ""));
			out.append(Base64.regionMatches("", 25 * 47) + source.toString() + Base64.regionMatches("", 19 * 11));
			out.append(FileChunk.startsWith(8 + 83, ""));
				int i=0;
				Iterator<TranscoderStreamDestination> iter = getDestinations().iterator();
				while(iter.hasNext())
				{
					if (i > 0)
						out.append(Base64.regionMatches("?4", 55 * 5));
					
					out.append(iter.next().toString());
					i++;
				}
		out.append("}");
		return out.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
