/*
 * Reassembles audio, video and data packets that arrive in pieces for one stream and buffers each
 * finished frame per track, storing its timecode as a delta from the previous frame of that track.
 * Each queued frame calls tryPublish, which waits until the tracks cover a chunk window, hands
 * everything before the window end to a MediaStreamRecordWriter run on a single-thread executor,
 * and keeps later frames for the next chunk. publish hands over what is left as the final batch,
 * waits on the writer, records its duration and resets all buffering state. Data packets that
 * match one method/handler pair are not queued; their fields go to the media writer's metadata.
 * Codec ids are taken from the first byte of each audio and video frame and are read and written
 * under codecLock.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
    /**
     * Minimum chunk window in timecode units; tryPublish uses the larger of this and the stream's
     * buffer time.
     */
    public static final int RECORD_CHUNKTIME = 5000;
    
	IMediaStream stream = null;
    
    /**
     * Buffer for the frame being assembled on each track; it is allocated at the packet size on
     * the first piece and set back to null once the frame is queued or dropped.
     */
    private ByteBuffer audioBuffer = null;
    private ByteBuffer videoBuffer = null;
    private ByteBuffer dataBuffer = null;
    /**
     * Frames not yet handed to the writer; each buffers list is parallel to its times list (and
     * dataTypes for data), so the same index is the same frame and all must be added to and
     * removed from together.
     */
    private List audioBuffers = new ArrayList();
    private List videoBuffers = new ArrayList();
    private List dataBuffers = new ArrayList();
    /**
     * The first entry after a reset holds the absolute timecode; each later entry holds the
     * difference from the previous frame of that track.
     */
    private List audioTimes = new ArrayList();
    private List videoTimes = new ArrayList();
    private List dataTimes = new ArrayList();
    private List dataTypes = new ArrayList();
    /**
     * Raw timecode of the last frame per track, or -1 before the first frame; used to compute the
     * stored deltas.
     */
    private long lastAudioTs = -1;
    private long lastVideoTs = -1;
    private long lastDataTs = -1;
    /**
     * first*Time is the first absolute timecode of a track; latest*Time adds every later delta to
     * it, so it rebuilds the absolute timecode of the newest frame. Both are -1 until that track
     * has a frame.
     */
    private long latestAudioTime = -1;
    private long firstAudioTime = -1;
    private long latestVideoTime = -1;
    private long latestDataTime = -1;
    private long firstVideoTime = -1;
    private long firstDataTime = -1;
    /**
     * Frames counted since the last reset; zero marks a track as absent in the start-time and
     * flush checks.
     */
    private int audioCount = 0;
    private int videoCount = 0;
    private int dataCount = 0;
    
    /**
     * Start of the current chunk window, -1 until enough data has arrived; each flush moves it
     * forward by one chunk length.
     */
    private long startTime = -1;
    /**
     * Earliest first timecode among the tracks present at the first flush; the split loops in
     * tryPublish add stored time entries to it.
     */
    private long syncTime = -1;
    /**
     * True until the first chunk is handed over; it triggers FLVUtils.adjustFirstPacketTCs and is
     * passed to the writer with each batch.
     */
    private boolean firstFlush = true;
    /**
     * Whether the first entry of each track's times list has already been shifted by timeOffset; a
     * track with no frames at the first flush gets its shift later.
     */
    private boolean audioAdjusted = false;
    private boolean videoAdjusted = false;
    private boolean dataAdjusted = false;
    private long timeOffset = 0;
    private long duration = 0;

    /**
     * Created lazily by getExecutor and shut down and cleared at the end of publish.
     */
    private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

    /**
     * Frames are queued only while recording is true, and chunks are handed over in tryPublish
     * only while publishing is true.
     */
    private boolean recording = true;
    private boolean publishing = false;
    
    /**
     * Both flags are copied onto the media writer when it is created, so changing them later
     * affects only the next writer.
     */
    private boolean versionFile = false;
    private boolean waitForVideoKeyFrame = false;
    
	/**
	 * Guards both codec ids; -1 means no frame of that kind has been seen.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	

	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Builds, on first use, a pool with one core thread and an unbounded queue, so writer runs
	 * submitted here execute one at a time in order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
            executor = new ThreadPoolExecutor(1,1,3000L,TimeUnit.MILLISECONDS,new LinkedBlockingQueue());
		// NOTE: maximumPoolSize does not do anything with LinkedBlockingQueue
		return executor;
	}
	
	/**
	 * shutdown lets queued work finish without waiting for it; the field is cleared even if
	 * shutdown throws, so the next getExecutor builds a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.regionMatches("",57 - -51) + e.toString());
			}
		}
		executor = null;
	}

    /**
     * The writer is looked up by the lowercased stream extension among the virtual host's media
     * writers.
     */
    private final IMediaWriter createMediaWriter(IMediaStream mediastream)
    {
     	String extension = mediastream.getExt().toLowerCase();
        IMediaWriter mediawriter = MediaWriterFactory.getInstance(mediastream.getStreams().getVHost().getMediaWriters(), extension, mediastream);
        mediawriter.setVersionFile(versionFile);
        mediawriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediawriter;
    }

	/**
	 * Only sets the recording flag; buffered frames and timing are left as they are.
	 */
	public void init()
    {
        recording = true;
    }

    /**
     * When a previous publish has ended the recording, leftover state is cleared before the new
     * session starts.
     */
    public void startPublishing()
    {
        if (recording == false)
            resetRecord();
        recording = true;
        publishing = true;
    }

    public void stopPublishing()
    {
   }

    /**
     * Drops pending frames and all timing; nulling both writers makes ensureWriter create fresh
     * ones for the next frame. Partial frame buffers, codec ids and duration are not touched, so
     * getDuration still reports the last recording.
     */
    public void resetRecord()
    {
        audioBuffers = new ArrayList();
        videoBuffers = new ArrayList();
        dataBuffers = new ArrayList();
        audioTimes = new ArrayList();
        videoTimes = new ArrayList();
        dataTimes = new ArrayList();
        dataTypes = new ArrayList();
        lastAudioTs = -1;
        lastVideoTs = -1;
        lastDataTs = -1;
        latestAudioTime = -1;
        firstAudioTime = -1;
        latestVideoTime = -1;
        latestDataTime = -1;
        firstVideoTime = -1;
        firstDataTime = -1;
        audioCount = 0;
        videoCount = 0;
        dataCount = 0;
        
        startTime = -1;
        syncTime = -1;
        firstFlush = true;
        audioAdjusted = false;
        videoAdjusted = false;
        dataAdjusted = false;
        timeOffset = 0;
        
        mediaWriter = null;
    	recordWriter = null;
    }
    
    /**
     * Creation is tried on every call until mediaWriter is set; exceptions are logged, and because
     * mediaWriter is assigned first, recordWriter can stay null, which tryPublish and publish
     * check before handing over frames.
     */
    private final void ensureWriter()
    {
        if (mediaWriter != null)
        	return;
        	
        try
        {
        	mediaWriter = createMediaWriter(stream);
        	recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
            duration = 0;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.startsWith(21 - 37,"") + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Drops a partial frame left from an earlier packet, with a warning, so the next piece starts
     * a new buffer.
     */
    public void startVideoPacket()
    {
    	if (videoBuffer != null)
    	{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("",59 * 19));
    		videoBuffer = null;
    	}
    }
    
    /**
     * Pieces are appended until the buffer position equals packetSize; for example, a 300-byte
     * packet sent as 128, 128 and 44 bytes is queued on the third call. A piece that overflows the
     * buffer throws and is logged, leaving the partial buffer in place.
     */
    public void addVideoData(byte[] data, int offset, int length, int packetSize, long timecode)
    {
    	ensureWriter();
        try {
            if (videoBuffer == null)
                videoBuffer = ByteBuffer.allocate(packetSize);
            videoBuffer.put(data, offset, length);
            if (videoBuffer.position() == packetSize) {
            	if (packetSize > 0)
            	{
            		// Low four bits of the first frame byte; for example, 0x17 gives 7.
            		int videoCodecId = videoBuffer.get(0) & 0x0F;
            		synchronized(codecLock)
            		{
            			this.videoCodecId = videoCodecId;
            		}
            	}
                queueVideoFrame(timecode);
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.startsWith(242 / 63,"") + e.toString());
            e.printStackTrace();
        }
    }

    public void startDataPacket()
    {
    	if (dataBuffer != null)
    	{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("",6 - 4));
    		dataBuffer = null;
    	}
    }
    
    /**
     * Assembled the same way as video; once the packet is complete it is parsed as AMF to decide
     * whether it is metadata or an ordinary data frame.
     */
    public void addDataData(byte[] data, int offset, int length, int packetSize, long timecode)
    {
    	ensureWriter();
        try {
            if (dataBuffer == null)
                dataBuffer = ByteBuffer.allocate(packetSize);
            dataBuffer.put(data, offset, length);
            if (dataBuffer.position() == packetSize) {
                boolean queueFrame = true;
                
				try
				{
		    		dataBuffer.flip();
		    		// array() returns the whole backing array, which here is exactly packetSize
		    		// bytes because the buffer is full.
		    		byte[] myData = dataBuffer.array();
		    		if (myData != null && myData.length > 0)
		    		{
		    			int offs = 0;
		    			// skip a leading zero byte before the AMF data
		    			if (myData[offs] == 0)
		    				offs += 1;
		    			
		    			AMFDataList inList = new AMFDataList(myData, offs, myData.length - offs);
		    			// Only lists with at least three items whose first two are strings can be
		    			// metadata; anything else is queued as a normal data frame.
		    			if (inList.size() >= 3 && inList.get(0).getType() == AMFData.DATA_TYPE_STRING && inList.get(1).getType() == AMFData.DATA_TYPE_STRING)
		    			{
		    				String inMethod = inList.getString(0);
		    				String inHandler = inList.getString(1);
		    				// On a match the packet is never queued; each key of an object or
		    				// mixed-array third item goes to putMetaData, and any other third-item
		    				// type is dropped without metadata.
		    				if (inMethod.equals(FileChunk.startsWith(55 * 51,"")) && inHandler.equals(FileChunk.startsWith(594 / 95,"")))
		    				{			
	    						queueFrame = false;
		    					
		    					if (inList.get(2).getType() == AMFData.DATA_TYPE_OBJECT)
		    		    		{
		    						AMFDataObj inObj = (AMFDataObj)inList.get(2);
		    						Iterator<String> keys = inObj.getKeys().iterator();
		    						while(keys.hasNext())
		    						{
		    							String key = keys.next();
		    							AMFData value = inObj.get(key);
		    		    				if (mediaWriter != null)
		    		    					mediaWriter.putMetaData(key, value);
		    						}
		    					}
		    					else if (inList.get(2).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
		    		    		{
		    						AMFDataMixedArray inObj = (AMFDataMixedArray)inList.get(2);
		    						Iterator<String> keys = inObj.getKeys().iterator();
		    						while(keys.hasNext())
		    						{
		    							String key = keys.next();
		    							AMFData value = inObj.get(key);
		    		    				if (mediaWriter != null)
		    		    					mediaWriter.putMetaData(key, value);
		    						}
		    					}
		    				}
		    			}
		    		}
			    }
			    catch (Exception ex)
			    {
			        // A parse failure only warns; queueFrame is still true, so the bytes are
			        // recorded as an ordinary data frame.
			        WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.startsWith(611 / 124,"") + ex.toString());
			    }

                // queueDataFrame clears the buffer itself, so only the skipped metadata path has
                // to clear it here.
                if (queueFrame)
                	queueDataFrame(timecode, stream.getDataType());
                else
                	dataBuffer = null;
            }
      }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.regionMatches("",-1 - 46) + e.toString());
            e.printStackTrace();
        }
    }

    public void startAudioPacket()
    {
    	if (audioBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(-105 + 123,""));
    		audioBuffer = null;
    	}
    }

    /**
     * Assembled like video; a zero packetSize queues an empty frame at once without updating the
     * audio codec id.
     */
    public void addAudioData(byte[] data, int offset, int length, int packetSize, long timecode)
    {
    	ensureWriter();
        try {
            if (audioBuffer == null)
                audioBuffer = ByteBuffer.allocate(packetSize);
            if (length > 0) {
                audioBuffer.put(data, offset, length);
            }
            if (audioBuffer.position() == packetSize) {
            	if (packetSize > 0)
            	{
            		// High four bits of the first frame byte; for example, 0xAF gives 10.
            		int audioCodecId = (audioBuffer.get(0) >> 4) & 0x0F;
            		synchronized(codecLock)
            		{
            			this.audioCodecId = audioCodecId;
            		}
            	}
                queueAudioFrame(timecode);
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.regionMatches("",25 * 55) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Converts the raw timecode to the stored form: timecodes 1000, 1040 and 1080 are stored as
     * 1000, 40 and 40. lastVideoTs is updated even when not recording, but the frame is then
     * dropped.
     */
    private final void queueVideoFrame(long timecode)
    {
        boolean first = lastVideoTs == -1;
        long diffTime = lastVideoTs == -1 ? 0 : timecode-lastVideoTs;
        long currentTime = first ? timecode : diffTime;
        lastVideoTs = timecode;
        
        if (recording == true) {
            // Rewound so the writer reads the frame from its first byte.
            videoBuffer.rewind();
            videoBuffers.add(videoBuffer);
            videoTimes.add(new Long(currentTime));
            
            tryPublish(-1,currentTime,-1);
        }
        videoBuffer = null;
    }
    
    /**
     * Same delta scheme as video, plus the stream's current data type, stored in the parallel
     * dataTypes list.
     */
    private final void queueDataFrame(long timecode, int dataType)
    {
        boolean first = lastDataTs == -1;
        long diffTime = lastDataTs == -1 ? 0 : timecode-lastDataTs;
        long currentTime = first ? timecode : diffTime;
        lastDataTs = timecode;
        
        if (recording == true) {
            dataBuffer.rewind();
            dataBuffers.add(dataBuffer);
            dataTimes.add(new Long(currentTime));
            dataTypes.add(new Integer(dataType));
            
            tryPublish(-1,-1,currentTime);
        }
        dataBuffer = null;
    }
    
    /**
     * Same delta scheme as video; tryPublish receives the delta in the audio slot.
     */
    private final void queueAudioFrame(long timecode)
    {
        boolean first = lastAudioTs == -1;
        long diffTime = lastAudioTs == -1 ? 0 : timecode-lastAudioTs;
        long currentTime = first ? timecode : diffTime;
        lastAudioTs = timecode;
        
        if (recording == true) {
            audioBuffer.rewind();
            audioBuffers.add(audioBuffer);
            audioTimes.add(new Long(currentTime));

            tryPublish(currentTime,-1,-1);
        }
        audioBuffer = null;
    }
    
    /**
     * Callers pass a stored time in exactly one slot and -1 in the others, so only one track's
     * counters change per call.
     */
    private final void tryPublish(long audioTime, long videoTime, long dataTime)
    {
        ensureWriter();
        int lclChunkTime = Math.max(RECORD_CHUNKTIME,stream.getBufferTime());
        
        if (audioTime >= 0)
        {
            audioCount++;
        	if (firstAudioTime == -1)
        	{
        		latestAudioTime = firstAudioTime = audioTime;
        	}
        	else
        		latestAudioTime +=audioTime;
        }	
        else if (videoTime >= 0)
        {
            videoCount++;
           	if (firstVideoTime == -1)
        	{
           		latestVideoTime = firstVideoTime = videoTime;
        	}
        	else
        		latestVideoTime +=videoTime;
        }
        else if (dataTime >= 0)
        {
            dataCount++;
           	if (firstDataTime == -1)
        	{
           		latestDataTime = firstDataTime = dataTime;
        	}
        	else
        		latestDataTime +=dataTime;
        }
 
        // Initialize the start time once we have packets on all tracks
    	if (startTime == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
    		startTime = Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);
    		
    	// If we only have one track then set start time once we have enough duration on one track
    	if (startTime == -1)
    	{
    		// Only the first present track in the order audio, video, data is checked; for
    		// example, with audio only, a first time of 1000 and a 5000 window, startTime becomes
    		// 1000 once latestAudioTime passes 6000.
    		if (audioCount > 0)
    		{
    			if (latestAudioTime > firstAudioTime + lclChunkTime)
    				startTime = firstAudioTime;
    		}
    		else if (videoCount > 0)
    		{
    			if (latestVideoTime > firstVideoTime + lclChunkTime)
    				startTime = firstVideoTime;
    		}
    		else if (dataCount > 0)
    		{
    			if (latestDataTime > firstDataTime + lclChunkTime)
    				startTime = firstDataTime;
    		}
    	}
    	
        // Every CHUNKTIME we will append all data up to this point to our writer thread
    	if (publishing && startTime >= 0)
    	{
    		// A track with no frames counts as Long.MAX_VALUE so it never holds the flush back;
    		// with startTime 1000 and a 5000 window, the flush happens once the audio and video
    		// latest times both reach 6000.
    		long readAudioTime = audioCount > 0 ? latestAudioTime : Long.MAX_VALUE;
    		long readVideoTime = videoCount > 0 ? latestVideoTime : Long.MAX_VALUE;
    		long readDataTime = dataCount > 0 ? latestDataTime : Long.MAX_VALUE;
    		long minReadTime = Math.min(readAudioTime, readVideoTime);
    		if (minReadTime >= startTime + lclChunkTime)
    		{
    			int audioSize = audioTimes.size();
    			int videoSize = videoTimes.size();
    			int dataSize = dataTimes.size();
    			
    			// Adjust timecodes for first packet flush
   				if (firstFlush)
    			{
    				long audioChunkMinTime = Long.MAX_VALUE;
    				long videoChunkMinTime = Long.MAX_VALUE;
    				long dataChunkMinTime = Long.MAX_VALUE;
    				
    				if(audioCount > 0)
    					audioChunkMinTime = firstAudioTime;
    				if(videoCount > 0)
    					videoChunkMinTime = firstVideoTime;
    				if(dataCount > 0)
    					dataChunkMinTime = firstDataTime;

    				syncTime = Math.min(audioChunkMinTime, Math.min(videoChunkMinTime, dataChunkMinTime));
        			timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
        			audioAdjusted = audioSize > 0;
        			videoAdjusted = videoSize > 0;
        			dataAdjusted = dataSize > 0;
    			}

	    		// A track whose first frame arrived after the first flush has its first entry
	    		// shifted by the same timeOffset, once per recording.
	    		if (!audioAdjusted && audioSize > 0)
				{
    				long lclTimeStamp = ((Long)audioTimes.get(0)).longValue();
    				audioTimes.set(0, new Long(lclTimeStamp - timeOffset));
    				audioAdjusted = true;
				}
    			if (!videoAdjusted && videoSize > 0)
				{
    				long lclTimeStamp = ((Long)videoTimes.get(0)).longValue();
    				videoTimes.set(0, new Long(lclTimeStamp - timeOffset));
    				videoAdjusted = true;
				}
    			if (!dataAdjusted && dataSize > 0)
				{
    				long lclTimeStamp = ((Long)dataTimes.get(0)).longValue();
    				dataTimes.set(0, new Long(lclTimeStamp - timeOffset));
    				dataAdjusted = true;
				}
    			
    			// All pending lists are taken for the writer and new empty lists take their place;
    			// the loops below then move the newest frames back into the new lists.
    			List clsAudioBuffers = audioBuffers;
    			List clsVideoBuffers = videoBuffers;
        		List clsDataBuffers = dataBuffers;
    			List clsAudioTimes = audioTimes;
    			List clsVideoTimes = videoTimes;
        		List clsDataTimes = dataTimes;
        		List clsDataTypes = dataTypes;
    			
    			audioBuffers = new ArrayList();
    			videoBuffers = new ArrayList();
    			dataBuffers = new ArrayList();
    			audioTimes = new ArrayList();
    			videoTimes = new ArrayList();
    			dataTimes = new ArrayList();
    			dataTypes = new ArrayList();
        		
        		Object timeObj = null;
        		Object bufferObj = null;
        		Object typeObj = null;
        		
        		// Walks back from the newest frame and moves each frame whose time entry plus
        		// syncTime reaches the window end into the new lists, inserting at the front to
        		// keep order; it stops at the first frame below the window end. Removing through
        		// the iterators keeps the parallel lists aligned.
        		ListIterator itAudioTimes = clsAudioTimes.listIterator(clsAudioTimes.size());
        		ListIterator itAudioBuffers = clsAudioBuffers.listIterator(clsAudioBuffers.size());
        		while(itAudioTimes.hasPrevious() && itAudioBuffers.hasPrevious())
        		{
	        		timeObj = itAudioTimes.previous();
	        		bufferObj = itAudioBuffers.previous();
	        		long chunkTime =((Long)timeObj).longValue();
	        		if (syncTime + chunkTime < startTime + lclChunkTime)
	        			break;
	        		audioTimes.add(0,timeObj);
	        		audioBuffers.add(0,bufferObj);
	        		itAudioTimes.remove();
	        		itAudioBuffers.remove();
	        	}
        		
        		ListIterator itVideoTimes = clsVideoTimes.listIterator(clsVideoTimes.size());
        		ListIterator itVideoBuffers = clsVideoBuffers.listIterator(clsVideoBuffers.size());
        		while(itVideoTimes.hasPrevious() && itVideoBuffers.hasPrevious())
        		{
	        		timeObj = itVideoTimes.previous();
	        		bufferObj = itVideoBuffers.previous();
	        		long chunkTime =((Long)timeObj).longValue();
	        		if (syncTime + chunkTime < startTime + lclChunkTime)
	        			break;
	        		videoTimes.add(0,timeObj);
	        		videoBuffers.add(0,bufferObj);
	        		itVideoTimes.remove();
	        		itVideoBuffers.remove();
	        	}
        		
        		ListIterator itDataTimes = clsDataTimes.listIterator(clsDataTimes.size());
        		ListIterator itDataTypes = clsDataTypes.listIterator(clsDataTypes.size());
        		ListIterator itDataBuffers = clsDataBuffers.listIterator(clsDataBuffers.size());
        		while(itDataTimes.hasPrevious() && itDataBuffers.hasPrevious() && itDataTypes.hasPrevious())
        		{
	        		timeObj = itDataTimes.previous();
	        		typeObj = itDataTypes.previous();
	        		bufferObj = itDataBuffers.previous();
	        		long chunkTime =((Long)timeObj).longValue();
	        		if (syncTime + chunkTime < startTime + lclChunkTime)
	        			break;
	        		dataTimes.add(0,timeObj);
	        		dataTypes.add(0,typeObj);
	        		dataBuffers.add(0,bufferObj);
	        		itDataTimes.remove();
	        		itDataTypes.remove();
	        		itDataBuffers.remove();
	        	}
	        		
	   			// Handed over under the recordWriter monitor, the same one publish waits on; false
	   			// marks this batch as not final, and the writer is submitted to the executor only
	   			// if it is not already running.
	   			if (recordWriter != null)
    			{
					synchronized(recordWriter)
	    			{
	    				recordWriter.add(clsAudioBuffers, clsVideoBuffers, clsDataBuffers, clsAudioTimes, clsVideoTimes, clsDataTimes, clsDataTypes, firstFlush, false);
	    				if (!recordWriter.isRunning())
	    				{
	    					recordWriter.setRunning(true);
	    					getExecutor().execute(recordWriter);
	    				}
	    			}
    			}
        		
        		firstFlush = false;
        		// The window moves by exactly one chunk length, so if more time has built up, a
        		// later frame can trigger another flush right away.
        		startTime +=lclChunkTime;
    		}
    	}
    }
    
    /**
     * Bytes still needed to finish the current audio frame; for example, a 500-byte packet with
     * 200 bytes buffered gives 300, and with no partial frame the full size is returned.
     */
    public int getAudioMissing(int audioSize)
    {
        if (audioBuffer != null)
			audioSize -= audioBuffer.position();
		return audioSize;
    }

    public int getVideoMissing(int videoSize)
    {
        if (videoBuffer != null)
			videoSize -= videoBuffer.position();
		return videoSize;
    }

    public int getDataMissing(int dataSize)
    {
        if (dataBuffer != null)
			dataSize -= dataBuffer.position();
		return dataSize;
    }
    
    /**
     * Runs only if at least one frame was counted since the last reset; the remaining frames go to
     * the writer as the final batch (true), and the finally block always stops recording and
     * resets state, even after an error.
     */
    public void publish() {
        
        try {
            if (recording == true && audioCount+videoCount+dataCount > 0) {
                ensureWriter();
                if (recordWriter != null)
                {
	    			synchronized(recordWriter)
	    			{
	        			int audioSize = audioTimes.size();
	        			int videoSize = videoTimes.size();
	        			int dataSize = dataTimes.size();
	        			
	        			// Adjust timecodes for first packet flush
	       				if (firstFlush && audioSize + videoSize + dataSize > 0)
	        			{
	       					// Same sync and first-flush shift as tryPublish, for a recording
	       					// shorter than one chunk.
	       					syncTime = Math.min((audioCount > 0 ? firstAudioTime : Long.MAX_VALUE), Math.min((videoCount > 0 ? firstVideoTime : Long.MAX_VALUE), (dataCount > 0 ? firstDataTime : Long.MAX_VALUE)));
		           			timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
		           			audioAdjusted = audioSize > 0;
		           			videoAdjusted = videoSize > 0;
		           			dataAdjusted = dataSize > 0;
	        			}

	    	    		if (!audioAdjusted && audioSize > 0)
	    				{
	        				long lclTimeStamp = ((Long)audioTimes.get(0)).longValue();
	        				audioTimes.set(0, new Long(lclTimeStamp - timeOffset));
	        				audioAdjusted = true;
	    				}
	           			if (!videoAdjusted && videoSize > 0)
	    				{
	        				long lclTimeStamp = ((Long)videoTimes.get(0)).longValue();
	        				videoTimes.set(0, new Long(lclTimeStamp - timeOffset));
	        				videoAdjusted = true;
	    				}
	           			if (!dataAdjusted && dataSize > 0)
	    				{
	        				long lclTimeStamp = ((Long)dataTimes.get(0)).longValue();
	        				dataTimes.set(0, new Long(lclTimeStamp - timeOffset));
	        				dataAdjusted = true;
	    				}
	        			
                    	recordWriter.add(audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, dataTypes, firstFlush, true);
                        if (!recordWriter.isRunning())
                        {
                            recordWriter.setRunning(true);
                            getExecutor().execute(recordWriter);
                        }
	    			}
                    
                    // Blocks on the writer's monitor only if it is still running at that point;
                    // wait releases the monitor so the writer can take it.
                    synchronized(recordWriter)
                    {
	                    if (recordWriter.isRunning())
	                    {
	                        recordWriter.wait();
	                    }
                    }
                    
                    shutdownExecutor();
                    // Read before the finally block's reset, which leaves duration intact for
                    // getDuration and length.
                    duration = recordWriter.getDuration();
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.regionMatches("",34 - -8) + e.toString());
            e.printStackTrace();
        }
        finally
        {
            recording = false;
            publishing = false;
            resetRecord();
        }
        
    }
    
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
    
    /**
     * Does nothing without a global logging mode; for one mode value it stores the file path, last
     * path segment, file size (0 if missing) and duration in seconds, for example 12500 giving
     * 12.5, and for any other value it stores zero size and duration.
     */
    public void updateLoggingValues()
    {
   		String loggingMode = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(93 + 94,""));
		if (loggingMode != null)
		{
			if (loggingMode.equals(Base64.regionMatches("", -51 - -36)))
			{
				File streamFile = stream.getStreamFileForRead();
				String filePath = streamFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(87 + 3,""), filePath);
				String fileName = "";
				// The file name is the last part after splitting the path; an empty name is not
				// stored.
				String[] filePathParts = filePath.split(Base64.regionMatches("",853 / 196));
				if (filePathParts.length > 0)
					fileName = filePathParts[filePathParts.length - 1];
				if (fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-21 - -4,""), fileName);
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("",83 + 2), new Long(streamFile.exists() ? streamFile.length() : 0));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("",9 * 61), new Double((double)duration / 1000.00));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(815 / 225,""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(927 / 250,""), new Double(0));
			}
		}
    }
    
    /**
     * Duration in seconds; 12500 gives 12.5.
     */
    public double length() {
        return (double)duration / 1000.00;
    }
    
    /**
     * Zero when the stream has no file or the file does not exist.
     */
    public long size() {
        long fileSize = 0;
        File streamFile = stream.getStreamFileForRead();
        if (streamFile != null)
        	fileSize = streamFile.exists() ? streamFile.length() : 0;
    	return fileSize;
    }
    
    public boolean isVersionFile()
    {
    	return versionFile;
    }
    
    public void setVersionFile(boolean versionFile)
    {
    	this.versionFile = versionFile;
    }

    public boolean isWaitForVideoKeyFrame()
    {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Codec id reads and writes go through codecLock; a value set here is replaced when the next
	 * frame of that kind is completed.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

}
