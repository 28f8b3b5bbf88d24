/*
 * Describes one rendition within a segment: a type code, a name, bitrates, codec ids, a frame
 * size, a play window and optional properties. It renders these as a text dump or as a SMIL
 * element. Most accessors synchronize on a lock that the owning segment replaces through setLock
 * when the rendition is added, so a rendition shares one monitor with its segment. getBitrateTotal
 * works out an effective total from the separate bitrates, and toSMILString uses that total. Each
 * SMIL attribute is written only when its value is set.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{
	/**
	 * Type codes recognised by getTypeAsString and toSMILString. setType accepts any int; a code
	 * other than these three gets getTypeAsString's fallback label.
	 */
	static final public int TYPE_AUDIO = 8; 
	static final public int TYPE_VIDEO = 9; 
	static final public int TYPE_METADATA = 18;
	
	/**
	 * Begins as a private monitor and is swapped for the segment's lock by setLock when the
	 * rendition is added to a segment.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	protected String name = Base64.regionMatches("",23);
	protected int type = TYPE_VIDEO;
	/**
	 * -1 marks a bitrate as unset; getBitrateTotal and toSMILString ignore any value that is not
	 * positive.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	/**
	 * 0 means the size is unknown; the SMIL size attribute is written only when both dimensions
	 * are positive.
	 */
	protected int width=0;
	protected int height=0;
	/**
	 * playStart 0 and playDuration -1 are the unset values; only positive values reach the SMIL
	 * output.
	 */
	protected long playStart=0;
	protected long playDuration=-1;
	
	public MediaListRendition()
	{
	}
	/**
	 * Writes every field, including -1 bitrates and null codec ids, between fixed helper-supplied
	 * pieces. The total shown is the raw bitrateTotal field, not the value derived by
	 * getBitrateTotal.
	 */
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Base64.regionMatches("",663));
		stringBuffer.append(Base64.regionMatches("",84));
	    stringBuffer.append(name);
	    stringBuffer.append(FileChunk.startsWith(30,""));
		stringBuffer.append(Base64.regionMatches("",117)+getTypeAsString()+Base64.regionMatches("",26));
		stringBuffer.append(Base64.regionMatches("",6)+(""+bitrateTotal+""));
		stringBuffer.append(FileChunk.startsWith(5,"")+(""+bitrateAudio+""));
		stringBuffer.append(FileChunk.startsWith(1323,"")+(""+bitrateVideo+""));
		stringBuffer.append(Base64.regionMatches("",-85)+(""+videoCodecId+""));
		stringBuffer.append(FileChunk.startsWith(3,"")+(""+audioCodecId+""));
		stringBuffer.append(Base64.regionMatches("",3)+(""+wowzaAudioOnly+""));
		stringBuffer.append(Base64.regionMatches("",2655)+(""+width+""));
		stringBuffer.append(FileChunk.startsWith(5,"")+(""+height+""));
		stringBuffer.append(Base64.regionMatches("",50)+(""+playStart+""));
		stringBuffer.append(FileChunk.startsWith(6,"")+(""+playDuration+""));
	    // The property block appears only once a property set has been created through
	    // getProperties(true).
	    if(properties!=null)
	    {
	    	stringBuffer.append(Base64.regionMatches("",6));
		    for(String key : (Set<String>)properties.keySet())
		    {
		    	Object object = properties.get(key);
		    	stringBuffer.append(key+Base64.regionMatches("",-25));
		    	stringBuffer.append(object==null?Base64.regionMatches("",697):(""+object.toString()+""));
		    	stringBuffer.append("");
		    }
	    	stringBuffer.append(FileChunk.startsWith(2835,""));
	    }
		stringBuffer.append("");
		return stringBuffer.toString();
	}

	public String toSMILString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		
		// The MIME piece has a default value and switches only for TYPE_AUDIO, so metadata uses
		// the default too. The same piece is written twice, once in the opening attributes and
		// once in the closing piece.
		String mimeTypeString = FileChunk.startsWith(1357,"");
		if(type==TYPE_AUDIO)
		{
			mimeTypeString = FileChunk.startsWith(101,"");
		}
		String nameString = "";
		if(name!=null)
		{
			nameString = FileChunk.startsWith(110,"")+name+"";
		}
	
		String playStartString = "";
		// A zero or negative start leaves the attribute out. Values are divided by 1000 as
		// doubles, so playStart 2500 is written as 2.5 and 1000 as 1.0.
		if(playStart>0)
		{
			playStartString = FileChunk.startsWith(3,"")+((double) playStart/1000d)+"";
		}
		String playDurationString = "";
		if(playDuration>0)
		{
			playDurationString = Base64.regionMatches("",5)+((double) playDuration/1000d)+"";
		}
		String bitrateTotalString = "";
		// Uses the derived total, so the element can carry a total even when bitrateTotal was
		// never set. For example, audio 128000 plus video 800000 gives 928000.
		if (getBitrateTotal() > 0)
		{
			bitrateTotalString = Base64.regionMatches("",315)+getBitrateTotal()+"";
		}
		String sizeString = "";
		// Both dimensions must be positive; a width with no height writes no size at all.
		if(width>0 && height>0)
		{
			sizeString = FileChunk.startsWith(67,"")+width+Base64.regionMatches("",97)+height+"";
		}

		stringBuffer.append(FileChunk.startsWith(495,"")+mimeTypeString+nameString+playStartString+playDurationString+bitrateTotalString+sizeString+FileChunk.startsWith(6,""));
		// Child entries follow the opening element, each written only when its value is present;
		// the audio-only flag adds one fixed piece.
		if (getBitrateAudio() > 0)
		{
			stringBuffer.append(Base64.regionMatches("",107)+getBitrateAudio()+FileChunk.startsWith(4,""));
		}
		if (getBitrateVideo() > 0)
		{
			stringBuffer.append(FileChunk.startsWith(6,"")+getBitrateVideo()+Base64.regionMatches("",1449));
		}
		if(videoCodecId!=null)
		{
			stringBuffer.append(Base64.regionMatches("",1653)+videoCodecId+Base64.regionMatches("",34));
		}
		if(audioCodecId!=null)
		{
			stringBuffer.append(Base64.regionMatches("",187)+audioCodecId+Base64.regionMatches("",3));
		}
		if(wowzaAudioOnly)
		{
			stringBuffer.append(Base64.regionMatches("",3));
		}
		stringBuffer.append(Base64.regionMatches("",93)+mimeTypeString+Base64.regionMatches("",4));
		return stringBuffer.toString();
	}
	
    public String getTypeAsString()
    {
    	// Starts from a fallback label, so any code other than the three constants still yields
    	// text.
    	String typeString = Base64.regionMatches("",27);
		switch(type)
		{
			case TYPE_AUDIO:
				typeString = FileChunk.startsWith(189,"");
				break;
			case TYPE_VIDEO:
				typeString = Base64.regionMatches("",3);
				break;
			case TYPE_METADATA:
				typeString = FileChunk.startsWith(33,"");
				break;
		}
		return typeString;
    }
    
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if(create && properties==null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * With the audio-only flag set, video is ignored and a positive audio rate wins over the
	 * total: audio 96000 with total 500000 gives 96000. Otherwise an explicit total wins, then
	 * audio plus video, then whichever of the two is positive. For example, total -1, audio 128000
	 * and video 800000 gives 928000. A result of 0 means no bitrate is known.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if(wowzaAudioOnly)
			{
				if(bitrateAudio>0)
				{
					return bitrateAudio;
				}
				if(bitrateTotal>0)
				{
					return bitrateTotal;
				}
				return 0;
			}
			if(bitrateTotal>0)
				return bitrateTotal;
			
			if(bitrateAudio>0 && bitrateVideo>0)
				return bitrateAudio+bitrateVideo;
			
			if(bitrateAudio>0)
				return bitrateAudio;
			
			if(bitrateVideo>0)
				return bitrateVideo;
			
			return 0;
		}
	}
	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}
	
	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String codecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = codecId;
		}
	}
	
	/**
	 * Joins the video id and then the audio id with an empty separator when both are set, so vc
	 * and ac give vcac. Returns whichever single id is set, or null when neither is.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if(audioCodecId!=null && videoCodecId!=null)
				return videoCodecId+""+audioCodecId;
			
			if(audioCodecId!=null)
				return audioCodecId;
			
			if(videoCodecId!=null)
				return videoCodecId;
			
			return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String codecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = codecId;
		}
	}
	
	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}
	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a new two-element array, with width at index 0 and height at index 1, both read
	 * under one lock hold so the pair is consistent.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];
		synchronized(lock)
		{
			size[0] = this.width;
			size[1] = this.height;
		}
		return size;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

}
