/*
 * Holds decoding-side video settings for a transcoder source and queues overlay and frame-grab
 * requests until the transcoding side collects them. Callers add requests through addOverlay,
 * clearOverlay and grabFrame, and the consumer polls isOverlayAvailable or isFrameGrabAvailable.
 * It then takes everything with the getAndClear methods, which copy and empty the pending contents
 * under one lock so that each request is handed out once. The encoding parameters and the plain
 * fields are read and written without that lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	
	private int fourcc = 842094169;
	/**
	 * Stays -1 until setGPUID is called.
	 */
	private int gpuId = -1;
	
	/**
	 * getEncodingParameters returns this live map, not a copy, so changes made by the caller show
	 * up here.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	
	/**
	 * Keyed by overlay id, so a second addOverlay for the same id before collection replaces the
	 * first.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Guards both overlays and frameGrabs.
	 */
	private Object lock = new Object();
	
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean deinterlace = false;
	
	public TranscoderStreamSourceVideo()
	{
		super();
	}
	
	public void init(TranscoderStream transcoderStream)
	{
		super.init(transcoderStream);

		WMSProperties props = transcoderStream.getSource().getProperties();
		
		if (!encodingParameters.containsKey(FileChunk.startsWith(-27 - 62, "")))
			encodingParameters.put(FileChunk.startsWith(-30 - 6, ""), (deinterlace ? "" : ""));
		
		// The current field value is the default, so a value set through the setter before init
		// survives when the property is absent.
		logDecodingParameters = props.getPropertyBoolean(FileChunk.startsWith(24 + 89, ""), logDecodingParameters);
	}
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}


	// ITranscoderOverlayProvider
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(overlayId), overlay);
		}
	}
	
	/**
	 * Leaves the id in the map with a null value, so isOverlayAvailable reports true and the next
	 * collection returns that id mapped to null.
	 */
	public void clearOverlay(int overlayId)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(overlayId), null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return overlays.size() > 0;
		}
	}
	
	/**
	 * Returns a snapshot and empties the queue in one locked step, so an overlay added
	 * concurrently lands in either this result or the next.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> result = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		
		synchronized(lock)
		{
			result.putAll(overlays);
			overlays.clear();
		}
		
		return result;
	}
	
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}
	
	/**
	 * Same copy-then-clear pattern as for overlays, so each grab request is returned exactly once.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> result = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized(lock)
		{
			result.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return result;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}
	
	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

}
