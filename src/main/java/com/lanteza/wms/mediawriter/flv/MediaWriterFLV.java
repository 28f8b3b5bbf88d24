/*
 * Writes a stream's buffered audio, video and data packets into an FLV file, adding to the file
 * across calls. A call with resetDuration starts a new segment: it takes the start timecode from
 * the existing file when appending, or versions or deletes the old file, and then writes a header,
 * either built from the first metadata buffer or a generic one. Packets are then written by
 * FLVUtils.writePackets, or, in key-frame wait mode, by the loop here, which drops leading packets
 * and rebases timecodes. With writeMetaData, the duration is then patched into the closed file and
 * the application is notified. setParent must be called before writePackets.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
    protected MediaWriterItem mediaWriterItem = null;
    /**
     * Three running timecodes, all seeded with the same start value on reset. Outside wait mode
     * the duration is their maximum, and slot 0 timestamps the empty audio tag after a fresh
     * header.
     */
    protected long currentTCs[] = new long[3];
    protected long duration = 0;
    protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
    protected boolean versionFile = false;
    protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	
    /**
     * Set on a reset call when waitForVideoKeyFrame is on; no shown code clears it, so it holds
     * for all later calls.
     */
    protected boolean waitForKeyFrameMode = false;
    /**
     * Largest output timecode written in wait mode, used as the duration.
     */
    protected long waitForKeyDuration = 0;
	/**
	 * Offset added to every rebased timecode in wait mode: the last timecode of an appended file,
	 * or 0.
	 */
	protected long waitForKeyStartTC = 0;
    protected boolean hitFirstRealFrame = false;
	/**
	 * Codec config packets held back while waiting. Each is written just before the first frame of
	 * its kind, at that frame's timecode, and then cleared.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Lets the write-complete notification fire once per reset call.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * Absolute timecode of the first written packet, subtracted from every later one. Example:
	 * first packet at 5000 gives tc 5000 with base 0, then base becomes 5000 and tc 0; a packet at
	 * 5040 gives 40, written at 12040 if waitForKeyStartTC is 12000.
	 */
	private long baseTimecode = 0;


	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}
        
	/**
	 * In wait mode, every list passed in is cleared after interleaving, so the caller's lists come
	 * back empty.
	 */
	public void writePackets(List buffers, List types, List metaBuffers, List timecodes, List sizes, List keyFrameList, List durationList, boolean resetDuration, boolean writeMetaData)
	{
		File streamFile = this.parent.getStreamFileForWrite();
		boolean appendMode = this.parent.isAppend();
        if (resetDuration)
        {
        	long lastTC = 0;
        	if (streamFile.exists())
        	{
	        	// Appending resumes from the last tag timecode already in the file.
	        	if (appendMode)
	        		lastTC = FLVUtils.getLastTC(streamFile);
	        	else
	        	{
	           		// Overwriting keeps the old file as a version or deletes it before the new one
	           		// is opened.
	           		if(this.versionFile)
	            		FileUtils.versionFile(streamFile);
	            	else
	            	{
			    		try
			    		{
			    			streamFile.delete();
			    		}
			    		catch(Exception e2)
			    		{}
	            	}
	        	}
        	}
        	else
        	{
        		// With no file on disk there is nothing to append to, so the stream is opened in
        		// create mode.
        		appendMode = false;
        	}
        	currentTCs[0] = lastTC;
        	currentTCs[1] = lastTC;
        	currentTCs[2] = lastTC;
            waitForKeyStartTC = lastTC;
            notifyWriteComplete = true;
        }
        else
        	appendMode = true;
        
        // While audioWaitForVideoKeyFrame is true, audio is dropped, except that an AAC config
        // packet is kept.
        if(resetDuration && this.waitForVideoKeyFrame)
        {
			audioWaitForVideoKeyFrame = types.size() > 2;
        	waitForKeyFrameMode = true;
        }
        
        OutputStream fos = null;
        try
        {
        	File streamFileParent = streamFile.getParentFile();
        	// These checks only log. The open below is still attempted, and any failure lands in
        	// the outer catch.
        	if (streamFileParent == null)
        		WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.regionMatches("", 179/34) + streamFile.getPath());
        	else if (!streamFileParent.exists())
        		WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.regionMatches("", 49*63) + streamFileParent.getPath());
        	else if (streamFile.exists() && !streamFile.canWrite())
        		WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.startsWith(53*39, "") + streamFile.getPath());
        		
        	// true appends to the file and false truncates it.
        	fos = new FileOutputStream(streamFile, appendMode);
        	if (resetDuration)
        	{
	            // write flv header
	            String sHttpDomainName = null;
	            int width = -1;
	            int height = -1;
	        
	            // A header is written only when the file starts fresh; appended data continues the
	            // existing tags.
	            if (!appendMode)
	            {
	            	boolean writeHeader = true;
	            	
		        	// Tries to reuse the first metadata buffer as the header's script tag. Any
		        	// exception in parsing leaves writeHeader true, so the generic header is used
		        	// instead.
		        	if (metaBuffers.size() > 0)
		        	{	
			            try
			            {
			            	ByteBuffer buf = (ByteBuffer) metaBuffers.get(0);
			            	if (buf != null)
			            	{
			            		// The list is expected to hold a name string at index 0 and a
			            		// properties array at index 1.
			            		AMFDataList list = new AMFDataList(buf);
			            		if (list != null && list.size() >= 2)
			            		{
			            			String propKey = list.getString(0);
					                if(propKey != null)
					                {
					                	// A matching leading entry is removed, so the name and the
					                	// properties shift back to indexes 0 and 1.
					                	if(propKey.equalsIgnoreCase(FileChunk.startsWith(23-(-58), "")))
					                	{
					                		list.remove(0);
					                		propKey = list.getString(0);
					                	}

					                	if(propKey.equalsIgnoreCase(FileChunk.startsWith(539/163, "")))
					                	{
							                AMFDataMixedArray vProp = (AMFDataMixedArray)list.get(1);
						                    if(vProp != null)
						                    {
						                        // Defaults are added only for keys the stream's own
						                        // metadata lacks.
						                        if (!vProp.containsKey(Base64.regionMatches("", 36-17)))
						                        	vProp.put(Base64.regionMatches("", 50-(-27)), new AMFDataItem(0.0));
						                        if (!vProp.containsKey(FileChunk.startsWith(258/72, "")))
						                        {
						                        	Date now = new Date();
						                        	// The date is formatted in the system default time
						                        	// zone and locale.
						                        	String formattedDate = FastDateFormat.getInstance(Base64.regionMatches("", 49), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
						                            vProp.put(FileChunk.startsWith(21*11, ""), new AMFDataItem(formattedDate));
						                        }
						                        if (!vProp.containsKey(FileChunk.startsWith(-38-39, "")))
						                        	if (height >= 0)
						                        		vProp.put(FileChunk.startsWith(874/151, ""), new AMFDataItem(height));
						                        if (!vProp.containsKey(Base64.regionMatches("", 27*63)))
						                        	if (width >= 0)
						                        		vProp.put(Base64.regionMatches("", 94), new AMFDataItem(width));
						                        if (!vProp.containsKey(Base64.regionMatches("", 157/48)))
						                        	if (sHttpDomainName != null)
						                        		vProp.put(Base64.regionMatches("", 101+43), new AMFDataItem(sHttpDomainName));
						
								                // Application listeners get a chance to add entries
								                // to extraMetadata before it is merged.
								                if (parent != null)
								                {
								                	parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
								                }
						                        if (extraMetadata != null)
						                        {
					                        		// A one-element array is reused to convert each
					                        		// value. Values that convert to null are skipped,
					                        		// and the rest overwrite any key of the same name in
					                        		// vProp.
					                        		Object[] mdObj = new Object[1];
					                        		for(String mdKey : extraMetadata.keySet())
					                        		{
					                        			mdObj[0] = extraMetadata.get(mdKey);  
					                        			AMFData[] mdData = AMFUtils.convertParams(mdObj);
					                        			if (mdData != null)
					                        				vProp.put(mdKey, mdData[0]);
					                        		}
						                        }
						
					                			// 0x12 is the FLV script-data tag type; the tag goes
					                			// at timecode 0 right after the short header.
					                			int packetType = 0x12;
					                			byte[] data = list.serialize();
					                			int size = data.length;
					                			
						                		FLVUtils.writeShortHeader(fos);
					                			FLVUtils.writeChunk(fos, ByteBuffer.wrap(data), size, 0, (byte)packetType);
					                			
					                			writeHeader = false;
					                			
	                							// Drops the consumed first entry from metaBuffers,
	                							// keyFrameList and durationList so it is not passed
	                							// on.
	                							metaBuffers.remove(0);
	                							keyFrameList.remove(0);
	                							if(durationList != null)
	                								durationList.remove(0);
		                						
						                    }
					                	}
					                }
			            		}
			            	}
			            }
			            catch(Exception e)
			            {
			            }
		        	}
		            if (writeHeader)                
		            	FLVUtils.writeHeader(fos, 0, width, height, sHttpDomainName, this.extraMetadata);
	
		            // An empty audio tag at currentTCs[0] follows the header unless the first
		            // buffer is empty with timecode 0. With no buffers at all, the tag is still
		            // written.
		            boolean hasBufferChunk = true;
		            if (buffers.size() != 0)
		            {
			            ByteBuffer headerBuffer = (ByteBuffer) buffers.get(0);
			            if (((Long)timecodes.get(0)).longValue() == 0 && headerBuffer.limit() == 0)
			            	hasBufferChunk = false;
		            }
		            if (hasBufferChunk)
		            	FLVUtils.writeChunk(fos, null, 0, currentTCs[0], (byte)0x08);
	            }
        	}
        	
        	if (waitForKeyFrameMode)
        	{
        		// Merges the parallel lists into AMFPackets, which are then written one at a time
        		// with the key-frame and rebasing rules below.
        		List interleavedList = FLVUtils.interleavePackets(buffers, types, metaBuffers, timecodes, sizes, keyFrameList, durationList, currentTCs);
        		buffers.clear();
        		types.clear();
        		metaBuffers.clear();
        		timecodes.clear();
        		sizes.clear();
        		keyFrameList.clear();
        		if(durationList != null)
        			durationList.clear();
        		
        		Iterator<AMFPacket> iter = interleavedList.iterator();
        		while(iter.hasNext())
        		{
        			AMFPacket packet = iter.next();
        			// Negative results, from packets older than the base, are clamped to 0.
        			long tc = packet.getAbsTimecode() - baseTimecode;
        			if(tc < 0)
        				tc = 0;
            		int packetSize = packet.getSize();
            		int packetType = packet.getType();
            		// The first byte is read only when the packet has data.
            		int packetFirstByte = packetSize>0?packet.getFirstByte():0;

            		if (packetType == 0x08)
                    {
            			// special case for audio at start of stream
            			// if audioWaitForVideoKeyFrame is true then we're waiting for the first configuration packet
            			if(audioWaitForVideoKeyFrame)
            			{
            				// Only an AAC packet whose second byte is 0 is kept, and a later one
            				// replaces an earlier one.
            				if(packetSize > 1)
            				{
            					int audioFormatId = FLVUtils.getAudioCodec(packetFirstByte);
            					int secondByte = packet.getSecondByte();
            					if(audioFormatId == FLVUtils.CODEC_AUDIO_AAC && secondByte==0)
            						audioCodecConfig = packet;
            				}
            				continue;
            			}

            			// Whichever kind of packet is written first fixes baseTimecode for all
            			// later packets.
            			if(!hitFirstRealFrame)
            			{
            				baseTimecode = tc;
            				tc = 0;
            				hitFirstRealFrame = true;
            			}
            			
            			if(audioCodecConfig != null)
            			{
            				writeAMFPacket(fos,audioCodecConfig,tc + waitForKeyStartTC);
            				audioCodecConfig = null;
            			}
            			
                        writeAMFPacket(fos,packet,tc + waitForKeyStartTC);
                        waitForKeyDuration = Math.max(tc + waitForKeyStartTC,waitForKeyDuration);
                    }
                    else if (packetType == 0x09)
                    {
                    	// Packets shorter than two bytes skip the check below.
                    	if(packetSize >= 2)
                    	{
                        	int secondByte = packet.getSecondByte();
                        	if(packetSize == 2 && (packetFirstByte & 0x50)==0x50 && (secondByte == 0 || secondByte == 1))
                        	{
                        		// skip two-byte video info/command packets
                        		continue;
                        	}
                    	}
                    	
                    	boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
            			// wait for video keyframe at the start of the stream
            			if(waitForVideoKeyFrame && !hitVideoKeyFrame)
            			{
            				// Before the first keyframe, non-key video is dropped, but an H.264
            				// packet with second byte 0 is kept as the config.
            				if(!isKeyFrame)
            				{
            					// keep video codec config packet
                				if(packetSize > 1)
                				{
                					int videoFormatId = FLVUtils.getVideoCodec(packetFirstByte);
                					int secondByte = packet.getSecondByte();
                					if(videoFormatId == FLVUtils.CODEC_VIDEO_H264 && secondByte==0)
                						videoCodecConfig = packet;
                				}
                				continue;
            				}
            				
            				// hit first video keyframe
            				hitVideoKeyFrame = true;
            				// cancel the wait for audio
            				audioWaitForVideoKeyFrame = false;
            			}

            			if(!hitFirstRealFrame)
            			{
            				baseTimecode = tc;
            				tc = 0;
            				hitFirstRealFrame = true;
            			}

            			if(videoCodecConfig != null)
            			{
            				writeAMFPacket(fos,videoCodecConfig,tc + waitForKeyStartTC);
            				videoCodecConfig = null;
            			}
            			
                        writeAMFPacket(fos,packet,tc + waitForKeyStartTC);
                        waitForKeyDuration = Math.max(tc + waitForKeyStartTC,waitForKeyDuration);
                    }
                    else if (packetType == 0x12 || packetType == 0x0F)
                    {
            			if(!hitFirstRealFrame)
            			{
            				baseTimecode = tc;
            				tc = 0;
            				hitFirstRealFrame = true;
            			}

                    	// The data packet's cue-point timecode is rewritten to its output
                    	// timecode; a null result means the packet is written unchanged.
                    	AMFPacket fixedAmfPacket = FLVUtils.updateOnCuePointTimecode(packet,tc + waitForKeyStartTC);
                    	if(fixedAmfPacket != null)
                    	{
                    		packet = fixedAmfPacket;
                    	}
                        writeAMFPacket(fos,packet,tc + waitForKeyStartTC);
                        waitForKeyDuration = Math.max(tc + waitForKeyStartTC,waitForKeyDuration);
                    }
            		
        		}
        	}
        	else
        	{
	            // Outside wait mode, FLVUtils writes the packets and advances currentTCs. The
	            // callback lets it rewrite cue-point timecodes in data buffers.
	            IFLVWriterAdjustTimecode tcFix = new IFLVWriterAdjustTimecode(){
					public ByteBuffer adjustDataTimecode(ByteBuffer amfBuffer, int type, long tc)
					{
						return FLVUtils.updateOnCuePointTimecode(amfBuffer, type, tc);
					}
	            };
		        FLVUtils.writePackets(fos,buffers,types,metaBuffers,timecodes,sizes,keyFrameList,durationList,currentTCs, tcFix);
        	}
            // Closing here flushes before the duration is patched. The finally block closes again
            // if an exception skipped this.
            fos.flush();
            fos.close();
        }
        catch (Exception e)
        {
        	// The file may be left partly written; the error is logged with its path.
        	WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.regionMatches("", 105+104) + streamFile.getPath() + FileChunk.startsWith(1163/248, "") + e.toString());
            e.printStackTrace();
        }
        finally
        {
        	try
        	{
        		if (fos != null)
        			fos.close();
        	}
        	catch (Exception e)
        	{
        	}
        }

		if(writeMetaData)
		{
			// Example: a largest timecode of 12500 ms is stored as a duration of 12.5 seconds.
			if(waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[0],currentTCs[1]),currentTCs[2]);

            // Runs after the output stream is closed, rewriting the duration inside the finished
            // file.
            FLVUtils.writeDuration(streamFile, duration/1000.0);
            
            // Fires once after each reset call, even if writeMetaData is set on many calls.
            if (parent != null && notifyWriteComplete)
            {
            	parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFile);
            	notifyWriteComplete = false;
            }
		}
	}
	
	
	/**
	 * Writes the packet's whole data buffer, up to its limit, as one tag of the packet's own type
	 * at the given timecode.
	 */
	private final void writeAMFPacket(OutputStream fos,AMFPacket packet,long tc)
	{
		ByteBuffer buffer = packet.getDataBuffer();
		int packetLen = buffer.limit();
		FLVUtils.writeChunk(fos,buffer, packetLen,tc,(byte)packet.getType());
	}
	

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}


	/**
	 * Replaces the map that putMetaData adds to and that is merged into a fresh file's header.
	 */
	public void setExtraMetadata(Map additionalProps)
	{
		this.extraMetadata = additionalProps;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	/**
	 * Entries take effect only when a later reset call writes a fresh, non-appended file.
	 */
	public void putMetaData(String key, AMFData data)
	{
		this.extraMetadata.put(key, data);
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	/**
	 * Read only on a reset call, so a change applies from the next new segment.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Updated only by calls with writeMetaData set; otherwise it keeps its last value.
	 */
	public long getDuration()
	{
		return duration;
	}
	
}
