/*
 * Collects one track's samples and builds its sample tables while a QuickTime file is written.
 * addPacket buffers each sample by reference and records its size, sync flag, composition offset
 * and decode delta in the STSZ, STSS, CTTS and STTS tables. The owning context decides when to
 * flush; flush then writes the buffered samples back to back as one chunk and records its file
 * offset in STCO and its sample count in STSC. The final flush closes the time-to-sample table and
 * makes every table write its pending rows. Counts taken from an appended file offset the 1-based
 * sample and chunk numbers, so new entries continue the earlier numbering.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterContextTrack
{
	public final static int TRACK_UNKNOWN			= -1;
	public final static int TRACK_VIDEO				= 0;
	public final static int TRACK_AUDIO				= 1;
	public final static int TRACK_DATA				= 2;

	public final static int SAMPLE_UNKNOWN			= -1;
	public final static int SAMPLE_H264				= 0;
	public final static int SAMPLE_AAC				= 1;
	public final static int SAMPLE_MP3				= 2;
	public final static int SAMPLE_AMF0				= 3;
	public final static int SAMPLE_AMF3				= 4;
	
	public final static String DATATYPE_AMF0		= "";
	public final static String DATATYPE_AMF3		= "";
	
	private int 					width 									= -1;
	private int 					height									= -1;
	private int 					trackType 								= TRACK_UNKNOWN;
    private int 					sampleType 								= SAMPLE_H264;
    private QTWriterContext 		context									= null;
	/**
	 * Timecodes passed to addPacket are in these units.
	 */
	private long					timescale								= 90000;
	private long					chunkCount								= 0;
	private long					audESDSBufferSize						= 0;
	private long					audESDSMaxRate							= 0;
	private long					audESDSAvgRate							= 0;
	
	private long					sampleCount								= 0;
	/**
	 * lastTimestamp stays -1 until the first sample, and lastDelta stays -1 until the second.
	 */
	private long					lastTimestamp							= -1;
	/**
	 * Holds the last timecode, and the final flush adds the last delta to it.
	 */
	private long					durationAccum							= 0;
	private long					lastDelta								= -1;
	
	/**
	 * Samples buffered since the last flush, each still pointing at the caller's array.
	 */
	private List<PacketHolder>		packets									= new ArrayList<PacketHolder>();
	private QTWriterTmpItem			trakAtomTmpItem							= null;
	private long					appendDuration							= -1;
	private long					appendSampleCount						= 0;
	private long					appendChunkCount						= 0;
	
	private QTWriterContextTrackCTTS cttsAtom								= null;
	private QTWriterContextTrackSTCO stcoAtom								= null;
	private QTWriterContextTrackSTSC stscAtom								= null;
	private QTWriterContextTrackSTSS stssAtom								= null;
	private QTWriterContextTrackSTSZ stszAtom								= null;
	private QTWriterContextTrackSTTS sttsAtom								= null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs 				= new ArrayList<QTWriterContextTrackCodecConfig>();

	/**
	 * Picks the default sample type from the track type; an unknown type keeps SAMPLE_H264. Each
	 * table is bound to this track so it can reach the context's temporary file.
	 */
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				this.sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				this.sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				this.sampleType = SAMPLE_AMF0;
				break;
		}
		
		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);
		sttsAtom = new QTWriterContextTrackSTTS(this);
	}
	
	public int getCodecConfigCount() {
		// Sums the item counts of all configs, so it counts entries rather than configs; flush
		// passes codecConfigs.size() to STSC instead.
		int count = 0;
		for(QTWriterContextTrackCodecConfig config:codecConfigs) {
			count += config.getItemCount();
		}
		return count;
	}

    public List<QTWriterContextTrackCodecConfig> getCodecConfigs() {
    	List<QTWriterContextTrackCodecConfig> outList = new ArrayList<QTWriterContextTrackCodecConfig>();
    	outList.addAll(codecConfigs);
		return outList;
	}

    public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
    {
    	codecConfigs.add(codecConfig);
    }
    
    public QTWriterContextTrackCTTS getCTTS()
    {
    	return cttsAtom;
    }
    
    public QTWriterContextTrackSTCO getSTCO()
    {
    	return stcoAtom;
    }
    
    public QTWriterContextTrackSTSC getSTSC()
    {
    	return stscAtom;
    }
    
    public QTWriterContextTrackSTSS getSTSS()
    {
    	return stssAtom;
    }
    
    public QTWriterContextTrackSTSZ getSTSZ()
    {
    	return stszAtom;
    }
    
    public QTWriterContextTrackSTTS getSTTS()
    {
    	return sttsAtom;
    }
    
    public boolean isVideo()
    {
    	return (trackType == TRACK_VIDEO);
    }

    public boolean isAudio()
    {
    	return (trackType == TRACK_AUDIO);
    }

    public boolean isData()
    {
    	return (trackType == TRACK_DATA);
    }
    
    public int getTrackType()
    {
        return trackType;
    }
    
    public void setTrackType(int trackType)
    {
    	this.trackType = trackType;
    }
    
    public QTWriterContext getContext()
    {
        return context;
    }

    public void setContext(QTWriterContext context)
    {
        this.context = context;
    }
    
    /**
     * Builds an AMF data list made of a string item followed by an object with one numeric entry
     * holding timeCoordOffset, then serializes it. On any failure the error is logged and null is
     * returned.
     */
    public byte[] getOnTimeCoordInfoPacket(double timeCoordOffset)
    {
		byte[] outBytes = null;
		try {
			AMFDataObj objData = new AMFDataObj();
			AMFDataItem item = new AMFDataItem(timeCoordOffset);
			objData.put(Base64.regionMatches("", -1 - -45), item);
			
			AMFDataList cDataList = new AMFDataList();
			cDataList.add(new AMFDataItem(Base64.regionMatches("", 47 * 19)));
			cDataList.add(objData);
			outBytes = cDataList.serialize(0);
		} catch(Exception e) {
    		WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.startsWith(-58 - -50, "")+context.getOutPath()+Base64.regionMatches("", 83 + 1)+e.toString());
		}
		return outBytes;
    }
    
    public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isKeyFrame, long timecode)
    {
    	addPacket(out, buffer, offset, size, isKeyFrame, timecode, 0);
    }
    
    public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isKeyFrame, long timecode, long timeOffset)
	{		
    	// Only a reference to buffer is kept, so the caller must leave those bytes unchanged until
    	// the next flush writes them.
    	PacketHolder holder = new PacketHolder(buffer, offset, size);
    	packets.add(holder);

    	// Converts to movie timescale for the flush check; for example, timecode 44100 on a 44100
    	// track with a 90000 context becomes 90000.
    	long newTimestamp = timecode * context.getTimescale() / timescale;
    	
    	// The packet is queued before this call, so a flush triggered here writes the current
    	// packet too.
    	context.addPacket(out, size, newTimestamp);
    	
    	if( isKeyFrame )
    		stssAtom.addSyncSample(appendSampleCount+sampleCount+1);
    	
    	stszAtom.addSize(size);

    	cttsAtom.addOffset(timeOffset);

		// A sample's duration is only known when the next sample arrives. Timecodes 0, 3000 and
		// 6000 record 3000 and 3000 here, and the final flush adds a third 3000.
		if( lastTimestamp != -1 )
		{
			lastDelta = timecode - lastTimestamp;
			sttsAtom.addDuration(lastDelta);
		}

		lastTimestamp = timecode;
		
		// Duration is measured from timecode 0, so it equals the latest timecode until the final
		// flush adds the last delta.
		durationAccum = lastTimestamp;
		
		sampleCount++;
	}
    
    public void flush(RandomAccessFile out, boolean lastFlag)
    {
    	if (packets.size() > 0)
    	{
        	long startLoc = 0;
        	// If the position cannot be read, the chunk offset is recorded as 0.
        	try {startLoc = out.getFilePointer();} catch (Exception e1) {
        		WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.regionMatches("", 46 - 3)+context.getOutPath()+Base64.regionMatches("", 1049 / 245)+e1.toString());
        	}
        	    	
        	stcoAtom.addOffset(startLoc);
			
        	// Chunk numbers are 1-based and follow appended chunks: with appendChunkCount 5 and no
        	// chunks written yet, this chunk is number 6.
        	stscAtom.addChunk(appendChunkCount+chunkCount+1, packets.size(), codecConfigs.size());
			            	
            Iterator<PacketHolder> packetIterator = packets.iterator();
            while(packetIterator.hasNext())
            {
            	PacketHolder packet = packetIterator.next();
        		try { 
        			// A failed write is logged and the loop continues, and the chunk is still
        			// counted and its packets cleared.
        			out.write(packet.buffer, packet.offset, packet.size);
        		} catch (Exception e1) {
            		WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.startsWith(39 * 35, "")+context.getOutPath()+FileChunk.startsWith(35 * 7, "")+e1.toString());
            	}
            }

            chunkCount++;
            
            packets.clear();
    	}
    	
        if (lastFlag)
        {
			// The last sample repeats the previous delta, and a single-sample track gets 0. Each
			// call with lastFlag true adds another entry, so a second final flush would add a
			// second trailing duration.
			if( lastDelta != -1 )
			{
				sttsAtom.addDuration(lastDelta);
				durationAccum += lastDelta;
			}
			else
				sttsAtom.addDuration(0);
			
     		// flush atom blocks
    		cttsAtom.flush();
    		// Each table writes its still-open rows.
    		stcoAtom.flush();
    		stscAtom.flush();
    		stssAtom.flush();
    		stszAtom.flush();
    		sttsAtom.flush();
        }
    }
    
    public long getDuration()
    {
    	// Append duration is moved from movie to track timescale; 180000 at 90000 on a 44100 track
    	// adds 88200 to durationAccum.
    	return context.getAppendDuration()*timescale/context.getTimescale()+durationAccum;
    }
    
    public long getDuration(long newTimescale)
    {
    	// Integer division truncates the result.
    	return getDuration()*newTimescale/timescale;
    }
        
    public long getTimescale()
    {
    	return timescale;
    }
    
    public void setTimescale(long timescale)
    {
    	this.timescale = timescale;
    }
    

    public long millisToTimecode(long millis)
    {
    	// For example, 1500 ms at 90000 gives 135000.
    	return millis*timescale/1000;
    }
    
    public long getTotalSampleCount()
    {
    	return appendSampleCount + sampleCount;
    }
    
    public long getSampleCount()
    {
    	return sampleCount;
    }
    
    public int getSampleType()
    {
        return sampleType;
    }
    
    public void setSampleType(int sampleType)
    {
    	this.sampleType = sampleType;
    }
    
    public long getAudESDSBufferSize()
    {
    	return audESDSBufferSize;
    }
    
    public void setAudESDSBufferSize(long audESDSBufferSize)
    {
    	this.audESDSBufferSize = audESDSBufferSize;
    }
    
    public long getAudESDSMaxRate()
    {
    	return audESDSMaxRate;
    }
    
    public void setAudESDSMaxRate(long audESDSMaxRate)
    {
    	this.audESDSMaxRate = audESDSMaxRate;
    }
    
    public long getAudESDSAvgRate()
    {
    	return audESDSAvgRate;
    }
    
    public void setAudESDSAvgRate(long audESDSAvgRate)
    {
    	this.audESDSAvgRate = audESDSAvgRate;
    }
    
    public void setWidth(int width)
    {
    	this.width = width;
    }
    
    public void setHeight(int height)
    {
    	this.height = height;
    }
    
    public int getWidth() {
    	// An explicit width wins; otherwise the first codec config reporting a width of zero or
    	// more is used, and 0 is returned if none does.
    	if (width >= 0)
    		return width;
    	else {
    		int newWidth = 0;
	    	for(QTWriterContextTrackCodecConfig codecConfig:codecConfigs) {
	    		if (codecConfig.getVideoWidth() >= 0) {
	    			newWidth = codecConfig.getVideoWidth();
	    			break;
	    		}
	    	}
	    	return newWidth;
    	}
    }

    public int getHeight() {
    	// An explicit height wins; otherwise the height comes from the first qualifying codec
    	// config, and 0 is returned if none qualifies.
    	if (height >= 0)
    		return height;
    	else {
    		int newHeight = 0;
	    	for(QTWriterContextTrackCodecConfig codecConfig:codecConfigs) {
	    		if (codecConfig.getVideoWidth() >= 0) {
	    			newHeight = codecConfig.getVideoHeight();
	    			break;
	    		}
	    	}
	    	return newHeight;
    	}
    }
    
    public QTWriterTmpItem getTrakAtomTmpItem()
    {
    	return trakAtomTmpItem;
    }
    
    public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
    {
    	this.trakAtomTmpItem = trakAtomTmpItem;
    }
    
    public long getAppendDuration()
    {
    	return appendDuration;
    }
    
    public void setAppendDuration(long appendDuration)
    {
    	this.appendDuration = appendDuration;
    }
    
    public long getAppendSampleCount()
    {
    	return appendSampleCount;
    }
    
    public void setAppendSampleCount(long appendSampleCount)
    {
    	this.appendSampleCount = appendSampleCount;
    }
    
    public long getAppendChunkCount()
    {
    	return appendChunkCount;
    }
    
    public void setAppendChunkCount(long appendChunkCount)
    {
    	this.appendChunkCount = appendChunkCount;
    }
    
	/**
	 * Holds the caller's array and a range within it, without copying the bytes.
	 */
	class PacketHolder {
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		public PacketHolder(byte[] buffer, int offset, int size) {
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
}
