/*
 * Plays a stored media file to a Publisher through an IMediaReader, paced by wall-clock time. The
 * constructor splits the stream name into a name and an extension, then opens a reader chosen by
 * that extension. Each play() call asks the reader for packets up to the elapsed time plus
 * seekTimecode, rebases their timecodes, and forwards them by type. Metadata is sent once, ahead
 * of the first packet. seek() moves the reader and resets the timecode base, and close() releases
 * the reader, after which play() returns false.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider {
	
    private String streamName = Base64.regionMatches("",6);
    private String streamExtension = Base64.regionMatches("",1275);
    private long timeOffset = 0;
    private long realTimeStart = -1;
	private Publisher publisher = null;
    /**
     * Media timecode of the last seek. It is both the starting point of the pacing clock and the
     * base subtracted from packet timecodes.
     */
    private long seekTimecode = 0;
    private IMediaReader mediaReader = null;
    private PlaylistCursor cursor = null;
    /**
     * Allocated with eight entries and handed to writePackets on every call.
     */
    private long[] seekPositions = null;
    private boolean debug = false;
	private long duration = 0;
	private boolean sendMetadataPending = true;
 
	/**
	 * Any exception is only logged. mediaReader then stays null, so play() returns false from its
	 * first call.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName) {
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		try
        {
            // Element 0 becomes the stream name and element 1 the extension, with the second
            // argument passed to decodeStreamExtension as its default.
            String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName,Base64.regionMatches("",5));
            String extension = streamNameSplit[0];
            String ext = streamNameSplit[1];
            
            boolean hasPath = false;
            if (extension.indexOf(FileChunk.startsWith(135,"")) >= 0)
            	hasPath = true;
            
            int extPoint = extension.indexOf("");
            String filepath = "";
            if (!hasPath && extPoint >= 0)
            {
                filepath = extension.substring(extPoint+1);
                extension = extension.substring(0, extPoint);
            }

            this.streamName = extension;
            streamExtension = ext;
            
            mediaReader = openMediaReader(publisher.getAppInstance());
            seekPositions = new long[8];
            cursor = new PlaylistCursor();
        	debug = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.startsWith(51,"")+e.toString());
        }
	}	
	
	/**
	 * Picks a reader from the virtual host's readers by the lowercased extension, then initializes
	 * and opens it on the application's storage path. It returns null when no reader matches, and
	 * nothing is opened in that case.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
    {
		String mrObj = streamExtension.toLowerCase();
    	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance,appInstance.getVHost().getMediaReaders(),mrObj);
        if (mediaReader != null)
        {
        	String filePath = appInstance.getStreamStoragePath();
          	mediaReader.init(appInstance, publisher.getStream(), streamExtension, filePath, streamName);
        	mediaReader.open(filePath,streamName);
        }
    	
    	return mediaReader;
    }
	
	/**
	 * Uses seek type 3.
	 */
	public boolean seek(long ctc)
	{
		return seek(ctc,3);
	}
	
    /**
     * Position and timecode come from the video result when it is valid, otherwise from the
     * general result. The seek type is only passed to the reader's seek. seekTimecode is updated
     * only when the reader returns a result.
     */
    public boolean seek(long _seekTC,int _seekType)
    {
    	boolean result = false;
    	
    	if (mediaReader != null && mediaReader.isOpen())
    	{
    		PlaylistSeekResult seekResult = mediaReader.seek(_seekTC, _seekType);
			if (seekResult != null)
			{
				long newTC = 0;
	
				switch(1)
				{
					case 1:
						if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
		            	{
							newTC = seekResult.getResultVideoTimecode();
			        		mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
		            	}
						else
						{
							newTC = seekResult.getResultTimecode();
		            		mediaReader.setStreamPosition(seekResult.getStreamPos());
						}
						break;
					case 3:
						newTC = seekResult.getResultTimecode();
			    		mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					case 4:
						newTC = seekResult.getResultTimecode();
			    		mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
				}

	            seekTimecode = newTC;
			}
    	}
    	
        return result;
    }
	
	public boolean play(Publisher publisher)
	{
		boolean result = true;
		
        // The pacing clock starts on the first play() call unless setRealTimeStartTime has already
        // set it.
        if (realTimeStart == -1)
        	realTimeStart = System.currentTimeMillis();

		try
        {
            // Example: started 2000 ms ago after a seek to 10000 gives 12000, the latest timecode
            // the reader may write this call.
            long curTC = System.currentTimeMillis() - realTimeStart + seekTimecode;
        	
            if (mediaReader != null && mediaReader.isOpen())
            {
                PlaylistWriteControl writeControl = cursor.getWriteControl();
                PlaylistReaderWriteResults writeResult = cursor.getWriteResults();
                writeControl.setMaxTC(curTC);

                List<AMFPacket> laPackets = new ArrayList<AMFPacket>();
                // Fills laPackets up to maxTC and advances the cursor. Reaching the end makes this
                // call return false, but packets gathered in this call are still forwarded.
                mediaReader.writePackets(laPackets, cursor, writeControl, writeResult, seekPositions, null);
                if (writeResult.isHitEnd())
                	result = false;
                
                Iterator<AMFPacket> packetsItr = laPackets.iterator();
                while(packetsItr.hasNext())
                {
                    AMFPacket aPacket = packetsItr.next();
                	// Rebases against the seek point and drops earlier packets. Duration is
                	// therefore measured in media ms after the seek point, and the first packet
                	// beyond it discards the rest of the batch.
                	long tc = aPacket.getAbsTimecode() - seekTimecode;
                	if (tc < 0)
                		continue;

					if (duration > 0 && tc > duration)
					{
						result = false;
						break;
					}

                	tc += timeOffset;
						
                    if (sendMetadataPending)
                    {
                        if (sendOnMetadata) {
                            try
                            {
                                List<ByteBuffer> metadataList = (List<ByteBuffer>)(List)mediaReader.getMetadata();
                                Iterator<ByteBuffer> metadataItr = metadataList.iterator();
                                while(metadataItr.hasNext())
                                {
                                    ByteBuffer aMetaData = metadataItr.next();
                    				// ByteBuffer.array() returns the whole backing array, ignoring
                    				// position and limit. It throws for buffers without an
                    				// accessible array, which the catch below logs.
                    				byte [] metadata = aMetaData.array();
                    				if (metadata == null)
                    					continue;

    								if (debug)
    									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.startsWith(3,"") + tc);

                                    publisher.addDataData(metadata, metadata.length, tc);
                                }
                            }
                            catch (Exception e)
                            {
                                WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.regionMatches("",183)+e.toString());
                                e.printStackTrace();
                            }
                        }
                        sendMetadataPending = false;
                    }
					
	                switch (aPacket.getType())
	                {
	                case 8:
	    				if (debug)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches("",5) + tc);
	                	publisher.addAudioData(aPacket.getData(), aPacket.getSize(), tc);
	                	break;
	                case 9:
	    				if (debug)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches("",115)+(FLVUtils.isVideoKeyFrame(aPacket)?"":"")+""+tc);
	                	publisher.addVideoData(aPacket.getData(), aPacket.getSize(), tc);
	                	break;
                	case 15:
                	case 18:
	    				if (debug)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches("",775) + tc);
	                	publisher.addDataData(aPacket.getData(), aPacket.getSize(), tc);
	                	break;
	                }
                }
            }
            else
            {
            	result = false;
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged and result keeps whatever value it had reached.
            WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.startsWith(125,"")+e.toString());
            e.printStackTrace();
        }
        
        return result;
	}

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Reached only if close() did not throw. With the reader gone, play() returns false
			// and seek() does nothing.
			mediaReader = null;
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.regionMatches("",64)+e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	/**
	 * Limit in ms of media played after the seek point. Zero means unlimited.
	 */
	public void setDuration(long d)
	{
		duration = d;
	}
	
	public void setRealTimeStartTime(long t) {
		realTimeStart = t;
	}
    
}
