/*
 * Holds one destination's video encoding settings and passes runtime requests from control code to
 * the processing side. Plain settings such as frame size, fit mode, profile, key-frame interval
 * and skip count are unsynchronized fields, while the crop, padding and rectangle arrays, the
 * overlay map, the frame-grab queue and frameSizeIndex are guarded by a private lock. Overlays and
 * frame grabs are queued by add and grab calls and handed over by getAndClear methods that copy
 * and empty them; padding and destination-rectangle changes are signalled by flags that
 * checkAndClear methods read and reset. init fills the logging flag from the owner's properties
 * and fixes fourcc from the codec.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider,ITranscoderFrameGrabProvider
{
	/**
	 * Default is FRAMESIZE_FITMODE_FITHEIGHT (3), one of TranscoderStream's fit modes numbered 1
	 * to 6.
	 */
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;		// fit the source frame size to the destination frame size
	private int frameSizeWidth = 0;											// the max width
	private int frameSizeHeight = 0;										// the max height
	/**
	 * Starts at -1 and, unlike the size fields around it, is read and written under lock.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;								// the native display/source frame width
	private int displayHeight = 0;								// thenative display/source frame height
	private int frameWidth = 0;								// the frame width
	private int frameHeight = 0;								// the frame height
	private String profile = Base64.regionMatches("", 19 * 3);		// the H.264 profile
	private boolean keyFrameIntervalFollowSource = true;					// is the key frame interval from the source video
	/**
	 * Key-frame defaults are in frames: at most 90 and at least 8 apart, with a target of 90, and
	 * keyFrameIntervalFollowSource starts true.
	 */
	private int keyFrameIntervalMaxInterval = 90;						// the maximum interval between key frames, in frames
	private int keyFrameIntervalMinInterval = 8;						// the minimum interval between key frames, in frames
	private int keyFrameIntervalInterval = 90;						// the target interval
	/**
	 * The YV12 default is overwritten in init by encoderToFourcc, so a setFourcc made before init
	 * is lost.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int skipFrameCount = 0;									// the number of frames to skip
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	/**
	 * crop, srcRect, padding and dstRect are stored by reference with null meaning not set;
	 * toString reads indexes 0 to 3, so each must hold at least four values.
	 */
	private int [] crop = null;
	private int [] srcRect = null;
	private int [] padding = null;
	/**
	 * Raised by setPadding and setDstRect and reset only by the matching checkAndClear method, so
	 * several sets between two checks are reported as one change.
	 */
	private boolean didPaddingChange = false;
	private int [] dstRect = null;
	private boolean didDstRectChange = false;
	private boolean logEncodingParameters = false;
	/**
	 * Pending overlay changes keyed by layer id; a null value means the layer was cleared.
	 */
	private Map<Integer,TranscoderVideoOverlayFrame>  overlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
	/**
	 * Guards the geometry arrays, change flags, overlays, frame-grab queue and frameSizeIndex; the
	 * other settings are accessed without locking.
	 */
	private Object lock = new Object();
	/**
	 * Frame-grab requests kept in arrival order until drained.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	public void addEncodingParameter(String name,String value)
	{
		encodingParameters.put(name,value);
	}

	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	// Maps a video codec to the fourcc of the frames it is fed; codec 8 uses I420, all others YV12.
	public static int encoderToFourcc(int videoCodec,int implementation)
	{
		// Any codec other than 8, including the pass-through -1, keeps this default, and
		// implementation is not consulted: codec 8 gives FOURCC_I420 (0x30323449), codec 7 gives
		// FOURCC_YV12 (0x32315659).
		int fourcc = TranscoderStream.FOURCC_YV12;

		switch (videoCodec)
		{
			case 8:
				fourcc = TranscoderStream.FOURCC_I420;
				break;
		}
		
		return fourcc; 
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		// codec and implementation must hold their final values before this call, since fourcc is
		// fixed from them here and later codec changes do not update it.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.regionMatches("", 27 + 32),logEncodingParameters);
		fourcc = encoderToFourcc(codec,implementation);
	}
	
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.regionMatches("", 948 / 206));
			// The pass-through codec -1 gets its own label instead of going through
			// FLVUtils.videoCodecToString.
			out.append(Base64.regionMatches("", 29 + 49)
					+ ((codec == TranscoderStream.TRANSCODING_PASSTHROUGH) ? FileChunk.startsWith(41 * 37, "") : FLVUtils.videoCodecToString(codec))
					+ FileChunk.startsWith(38 - 41, ""));
			out.append(Base64.regionMatches("", 13 * 61) + implementation + Base64.regionMatches("", 3 + 114));
			out.append(FileChunk.startsWith(118 + 91, "") + TranscoderStreamUtils.fourccToString(fourcc) + Base64.regionMatches("", 13 + 12));
			out.append(Base64.regionMatches("", 99 + 95) + bitrate + FileChunk.startsWith(59 + 54, ""));
			out.append(FileChunk.startsWith(39 * 27, "") + profile + Base64.regionMatches("", 436 / 79));
			out.append(Base64.regionMatches("", 45 - 51) + keyFrameIntervalFollowSource + Base64.regionMatches("", -6 + 19));
			out.append(Base64.regionMatches("", 7 * 29) + keyFrameIntervalMaxInterval + FileChunk.startsWith(-58 - 59, ""));
			out.append(Base64.regionMatches("", 983 / 203) + keyFrameIntervalMinInterval + FileChunk.startsWith(61 * 37, ""));
			out.append(FileChunk.startsWith(694 / 209, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + FileChunk.startsWith(100 + 38, ""));
			out.append(Base64.regionMatches("", 937 / 224) + frameSizeWidth + "" + frameSizeHeight + FileChunk.startsWith(39 + 50, ""));
			out.append(Base64.regionMatches("", 1171 / 186) + displayWidth + "" + displayHeight + FileChunk.startsWith(811 / 167, ""));
			out.append(FileChunk.startsWith(23 * 35, "") + frameWidth + "" + frameHeight + "");

			// Each geometry array is printed only when it is set.
			if (crop != null)
			{
				out.append(Base64.regionMatches("", 51 - -25)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
			}
			if (padding != null)
			{
				out.append(Base64.regionMatches("", 121 / 34)+padding[0]+""+padding[1]+""+padding[2]+""+padding[3]+"");
			}
			if (srcRect != null)
			{
				out.append(FileChunk.startsWith(919 / 228, "")+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
			}
			if (dstRect != null)
			{
				out.append(FileChunk.startsWith(38 + 2, "")+dstRect[0]+""+dstRect[1]+""+dstRect[2]+""+dstRect[3]+"");
			}
			
		out.append("");
		return out.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		synchronized(lock)
		{
			return crop != null;
		}
	}
	
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}

	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			// Unlike setPadding and setDstRect, this raises no change flag, and neither does
			// setSrcRect; the new array is seen only by reading it.
			this.crop = crop;
		}
	}

	public boolean checkAndClearDidPaddingChange()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			// Read and reset happen under one lock, so a setPadding racing with this call is
			// reported either now or on the next call, never lost.
			retVal = didPaddingChange;
			didPaddingChange = false;
		}
		
		return retVal;
	}

	public boolean isPadding()
	{
		synchronized(lock)
		{
			return padding != null;
		}
	}
	
	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}

	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			// The flag is raised on every call, even when the same array or null is set again.
			this.didPaddingChange = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return srcRect != null;
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}

	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return dstRect != null;
		}
	}
	
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}

	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.didDstRectChange = true;
		}
	}

	public boolean checkAndClearDidDstRectChange()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = didDstRectChange;
			didDstRectChange = false;
		}
		
		return retVal;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	public void addOverlay(int layerId,TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			// A later overlay for the same layer replaces one that has not been drained yet.
			overlays.put(new Integer(layerId),overlay);
		}
	}

	public void clearOverlay(int layerId)
	{
		synchronized(lock)
		{
			// Clearing stores a null entry instead of removing the key, so the clear itself is
			// pending: isOverlayAvailable turns true and the drained map carries null for that
			// layer. Example: addOverlay(2, f) then clearOverlay(2) before a drain leaves
			// {2=null}, so the consumer sees only the clear.
			overlays.put(new Integer(layerId),null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return overlays.size() > 0;
		}
	}

	public Map<Integer,TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer,TranscoderVideoOverlayFrame> o = new HashMap<Integer,TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			// Copying and emptying under one lock hands each pending entry out exactly once;
			// anything added afterwards goes to the next drain.
			o.putAll(overlays);
			overlays.clear();
		}
		
		return o;
	}

	public void grabFrame(ITranscoderFrameGrabResult listener)
	{
		synchronized(lock)
		{
			// Records a request without a size; the other overload also stores width and height.
			frameGrabs.add(new TranscoderFrameGrabHolder(listener));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult listener,int width,int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(listener,width,height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> o = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			// Drains all queued requests in the order they were added into a new list owned by the
			// caller.
			o.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return o;
	}

	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			// Reads and writes of a long are not guaranteed atomic in Java without volatile or a
			// lock, so both accessors take the lock.
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}
}
