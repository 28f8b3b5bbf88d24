/*
 * Holds the shared state for writing one QuickTime/MP4 file: brand fields, the movie timescale
 * (90000 by default), creation time, append-mode offsets and the tracks keyed by track type.
 * Tracks report each buffered sample through addPacket, and once packet times in movie timescale
 * units have moved flushInterval past the last flush, every track writes its pending packets to
 * the output as one chunk. getTrack creates a track on first use, so callers can ask for the
 * video, audio or data track without adding it first. The temporary file set with setTmpOut is
 * where the tracks' sample tables spill their full blocks.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{

	/**
	 * Equals 2^32, the first value that no longer fits in an unsigned 32-bit field.
	 */
	public final static long MAXVERSIONZERO_VALUE = 4294967296L;

    /**
     * A single 64-byte scratch array that getWorkBuffer hands out without copying, so every caller
     * shares and overwrites the same bytes.
     */
    private byte[] 						    workBuffer 				   			    = new byte[64];
    private String 						    majorBrand 				   			    = FileChunk.startsWith(4 + 37, "");
    private int 						    majorBrandVersion		   			    = 0;
    private String[] 					    compatibleBrands 			   		    = new String[] {FileChunk.startsWith(31 - -57, "1*56"), Base64.regionMatches("", 3 * 3), FileChunk.startsWith(49 - 20, "")};
    /**
     * Tracks are looked up here by type, while trackList keeps insertion order for getTracks;
     * addTrack with a type already present replaces the map entry but still appends to the list,
     * so the two can differ in size.
     */
    private Map<Integer, QTWriterContextTrack> trackMap 				   		    = new HashMap<Integer, QTWriterContextTrack>();
    private List<QTWriterContextTrack> 	    trackList									= new ArrayList<QTWriterContextTrack>();
    /**
     * pushStartLoc and popStartLoc must be paired, because popping an empty java.util.Stack throws
     * EmptyStackException.
     */
    private Stack<Long>						startLocStack								= new Stack<Long>();	
    private long						    timescale 					   		    = 90000;
    private long						    creationTime 				   		    = 0;
    /**
     * -1 means no location has been set yet.
     */
    private long						    mdatLocation		   		   		    = -1;
    /**
     * -1 until the first packet arrives, after which addPacket measures the flush interval from
     * this time.
     */
    private long							lastPacketTime		   					= -1;
    /**
     * Copied from the default timescale when the object is built, so it is one second at 90000
     * units; setTimescale does not change it.
     */
    private long							flushInterval	   	   					= timescale;
    private RandomAccessFile				tmpOut				   					= null;
    private boolean							append				   					= false;
    private QTWriterTmpItem					moovAtomTmpItem							= null;
    /**
     * mdatAppendOffset and moovAppendOffset stay at -1 until set, and isAppendLoaded and
     * isMoovAboveMDat test for that value.
     */
    private long							mdatAppendOffset	   					= -1;
    private QTAtom							mdatAppendAtom		   					= null;
    private long							moovAppendOffset	   					= -1;
    private long							appendDuration			   				= 0;
    private boolean							debugLog								= false;
    private String							outPath	   								= "";
    private int								highestAtomVersion		   				= 0;
    
    public QTWriterContext()
    {
    	// The debug flag is read once here, so later logger level changes are not seen.
    	debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
    	
        Date date = new Date();
        // seconds since 1904-01-01 (QuickTime epoch)
        creationTime = (int)(date.getTime()/1000L);
        // 2082844800 is the number of seconds from 1904-01-01 to 1970-01-01, which turns
        // Unix-epoch seconds into QuickTime time.
        creationTime = creationTime + 2082844800;            
    }
    
    public void updateHighestAtomVersion(int version)
    {
    	// Keeps the running maximum; it starts at 0, so negative versions never change it.
    	if (version > highestAtomVersion)
    		highestAtomVersion = version;
    }
    
    public void setIsAppend(boolean flag)
    {
    	append = flag;
    }
    
    public boolean isAppend()
    {
    	return append;
    }
    
    public void setTmpOut(RandomAccessFile file)
    {
    	tmpOut = file;
    }
    
    public RandomAccessFile getTmpOut()
    {
    	return tmpOut;
    }

    public long getTime()
    {
        return creationTime;
    }

    public byte[] getWorkBuffer()
    {
        return workBuffer;
    }
    
    public String[] getCompatibleBrands()
    {
        return compatibleBrands;
    }
    
    public String getMajorBrand()
    {
        return majorBrand;
    }
    
    public int getMajorBrandVersion()
    {
        return majorBrandVersion;
    }
    
    public QTWriterContextTrack getVideoTrack()
    {
    	return getTrack(QTWriterContextTrack.TRACK_VIDEO);
    }
    
    public QTWriterContextTrack getAudioTrack()
    {
    	return getTrack(QTWriterContextTrack.TRACK_AUDIO);
    }

    public QTWriterContextTrack getDataTrack()
    {
    	return getTrack(QTWriterContextTrack.TRACK_DATA);
    }
    
    public List<QTWriterContextTrack> getTracks()
    {
    	// Returns a copy, so callers cannot add or remove tracks through it.
    	return new ArrayList<QTWriterContextTrack>(trackList);
    }
    
    public void addTrack(QTWriterContextTrack track)
    {
    	Integer type = new Integer(track.getTrackType());
    	trackMap.put(type, track);
    	trackList.add(track);
    }
    
    public QTWriterContextTrack getTrack(int trackType)
    {
    	QTWriterContextTrack track = null;
    	
    	Integer type = new Integer(trackType);
    	// A missing type creates a new track and registers it in both collections, so
    	// getVideoTrack, getAudioTrack and getDataTrack never return null.
    	track = trackMap.get(type);
    	if (track == null)
    	{
    		track = new QTWriterContextTrack(this, trackType);
    		trackMap.put(type, track);
    		trackList.add(track);
    	}
    	return track;
    }
    
    public void addPacket(RandomAccessFile out, long size, long packetTime)
    {
    	// The first packet sets the baseline. With the default interval of 90000, packets timed 0
    	// to 89999 only buffer; the packet at 90000 triggers a non-final flush of all tracks and
    	// becomes the new baseline.
    	if (lastPacketTime < 0)
    		lastPacketTime = packetTime;
    	if (packetTime - lastPacketTime >= flushInterval)
    	{
    		flush(out, false);
    		lastPacketTime = packetTime;
    	}
    }

    public void flush(RandomAccessFile out)
    {
    	flush(out, true);
    }
    
    public void flush(RandomAccessFile out, boolean lastFlag)
    {
    	// Iterates HashMap values, so the order in which tracks write their chunks follows hash
    	// order, not the order they were added.
    	Collection<QTWriterContextTrack> trackList = trackMap.values();
    	for(QTWriterContextTrack track:trackList)
    	{
    		track.flush(out, lastFlag);
    	}
    }
    
    public void pushStartLoc(long startLoc)
    {
    	startLocStack.push(startLoc);
    }
    
    public long popStartLoc()
    {
   		return startLocStack.pop();
    }
    

    
    public long getTimescale()
    {
    	return timescale;
    }
    
    public void setTimescale(long timescale)
    {
    	this.timescale = timescale;
    }
    
    public long getDuration()
    {
    	// Each track's duration is converted to the movie timescale and the longest is kept; with
    	// no tracks the result is 0.
    	long maxDuration = 0;
    	Collection<QTWriterContextTrack> trackList = trackMap.values();
    	for(QTWriterContextTrack track:trackList)
    	{
    		long duration = track.getDuration(timescale);
    		if (duration > maxDuration)
    			maxDuration = duration;
    	}
    	return maxDuration;
    }
    
    public int getNextTrackId()
    {
    	// tracks start from 1
    	return trackMap.size()+1;
    }
    
    public long getMdatLocation()
    {
    	return mdatLocation;
    }
    
    public void setMdatLocation(long mdatLocation)
    {
    	this.mdatLocation = mdatLocation;
    }
    
    public QTWriterTmpItem getMoovAtomTmpItem()
    {
    	return moovAtomTmpItem;
    }
    
    public void setMoovAtomTmpItem(QTWriterTmpItem tmpItem)
    {
    	moovAtomTmpItem = tmpItem;
    }
    
    public long getMdatAppendOffset()
    {
    	return mdatAppendOffset;
    }
    
    public void setMdatAppendOffset(long mdatAppendOffset)
    {
    	this.mdatAppendOffset = mdatAppendOffset;
    }
    
    public long getMoovAppendOffset()
    {
    	return moovAppendOffset;
    }
    
    public void setMoovAppendOffset(long moovAppendOffset)
    {
    	this.moovAppendOffset = moovAppendOffset;
    }
    
    public boolean isAppendLoaded()
    {
    	// True only once both append offsets have been set.
    	if (moovAppendOffset == -1 || mdatAppendOffset == -1)
    		return false;
    	else
    		return true;
    }
    
    public boolean isMoovAboveMDat()
    {
    	// True only when both offsets are known and the moov atom starts before the mdat atom.
    	if (moovAppendOffset == -1 || mdatAppendOffset == -1 || moovAppendOffset >= mdatAppendOffset)
    		return false;
    	else
    		return true;
    }
    
    public long getAppendDuration()
    {
    	return appendDuration;
    }
    
    public long getAppendDurationMillis()
    {
    	// For example, 180000 units at a 90000 timescale gives 2000 ms; a zero timescale returns 0
    	// instead of dividing.
    	if (timescale != 0)
    		return appendDuration*1000/timescale;
    	else
    		return 0;
    }
    
    public void setAppendDuration(long appendDuration)
    {
    	this.appendDuration = appendDuration;
    }
    
    public QTAtom getMdatAppendAtom()
    {
    	return mdatAppendAtom;
    }
    
    public void setMdatAppendAtom(QTAtom mdatAppendAtom)
    {
    	this.mdatAppendAtom = mdatAppendAtom;
    }

    public boolean isDebugLog()
    {
    	return debugLog;
    }
    
    public String getOutPath()
    {
    	return outPath;
    }
    
    public void setOutPath(String outPath)
    {
    	this.outPath = outPath;
    }
    
    public int getHighestAtomVersion()
    {
    	return highestAtomVersion;
    }
}
