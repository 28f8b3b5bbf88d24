/*
 * Turns a live stream's audio, video and data packets into chunks handed to an IDvrPacketWriter.
 * handlePacket can reorder packets by arrival time first. handlePacketSorted then filters them
 * (tracks not recorded, frames before the first video key frame, backwards or oversized
 * timecodes), derives 90 kHz presentation times, groups audio into multi-packet holders and wraps
 * video and data in holders. handleHolder passes each holder to handleHolderInternal, which
 * decides chunk boundaries and either writes the holder to the open chunk or asks for it to be
 * queued in pendingHolders; a flush replays that queue. setChunkWriter must be called before
 * packets arrive, and startStream or resetStream clears the per-stream ordering state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	private static boolean debugLogging = false;
	
    /**
     * Set by resetStream. The next holder that reaches a chunk-break check treats it as a codec
     * change, so a new chunk starts there, and the flag is then cleared.
     */
    private boolean resetPending = false;

    /**
     * While true, video packets are withheld until a key frame arrives, so recording starts on a
     * decodable frame; it only starts out true when video recording is enabled.
     */
    private boolean awaitingFirstVideoKey = true;
    
	/**
	 * Absolute timecodes in milliseconds of the last accepted packet of each type, with -1 meaning
	 * none yet; packets that go backwards against these are dropped.
	 */
	private long lastAudioTimecode = -1; 
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Timecodes of the last accepted non-config audio and video frames.
	 */
	private long audioFrameTimecode = -1;
	private long videoFrameTimecode = -1;

	/**
	 * Decoded AAC codec config; its sample rate and samples per frame drive the AAC pts
	 * derivation.
	 */
	private AACFrame aacFrame = null;

	/**
	 * Running AAC sample position, counted in samples at audioSampleRate rather than in
	 * milliseconds; -1 means not started.
	 */
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1; 

	/**
	 * Same pair for MP3, rebuilt whenever a frame header reports a different rate.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleTime = -1;
	   
	/**
	 * Audio holder being filled; it is handed on once it holds audioGroupCount packets.
	 */
	private DvrPacketHolder audioGroup = null;

	/**
	 * Codec ids come from the published stream. codecsResolved latches once they are known or the
	 * wait limits run out, and firstTimecode marks the first audio or video holder seen during
	 * that wait.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean codecsResolved = false;
	private long firstTimecode = -1;
	
	
	/**
	 * Chunk mode passed to the writer at startChunk; it stays 1 unless resolution finds an
	 * audio-only case, which sets 2, 3 or 4 by audio codec.
	 */
	private int streamMode = 1;
	/**
	 * Holders kept back for a later flush, in arrival order.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	
	/**
	 * Tunables: audio packets per group, and millisecond limits for waiting on codecs, chunk
	 * length with and without video, and per-packet timecode. maxSaveHolderSize caps the pending
	 * queue before a break is forced, and maxChunkKeyCount caps key frames per chunk.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	private int maxSaveHolderSize = 500;
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition offset is added before a key frame is compared against
	 * chunkDurationMinimum, so breaks follow presentation time.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
    /**
     * Reused buffer and parsed header for MP3 frames on the accepted-packet path, allocated on
     * first use.
     */
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3Header = null;

    /**
     * Codec info for the current chunk and whether the writer has received it; both are cleared
     * when a chunk ends, so the next chunk gets them again.
     */
    private MediaCodecInfoAudio audioCodecInfo = null;
    private boolean audioCodecInfoSent = false;
    private MediaCodecInfoVideo videoCodecInfo = null;
    private boolean videoCodecInfoSent = false;

	/**
	 * Per-chunk bookkeeping: end time of the last audio holder, the key frame timecode that set a
	 * pending break, the chunk's first timecodes, its key frame count, and whether the writer has
	 * a chunk open or one is waiting to be closed.
	 */
	private long chunkAudioTimecode = -1;
	private long chunkAudioEnd = -1;
	private long chunkKeyTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkFirstTimecode = -1;
	private long chunkFirstUtcTimecode = -1;
	private long chunkKeyCount = 0;
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	
	/**
	 * Receives chunk starts, packets, codec info, metadata and chunk ends; it is dereferenced
	 * without null checks.
	 */
	private IDvrPacketWriter chunkWriter = null;

	/**
	 * Prefix for log messages, built by buildStreamId.
	 */
	private String streamId = "";
	/**
	 * Counts consecutive out-of-order drops; more than 10 of either kind triggers resetStream.
	 */
	private int skippedAudioCount = 0;
	private int skippedVideoCount = 0;
	
	/**
	 * True while the out-of-order warning may still be logged; set false after one warning and
	 * back to true by clearStreamState.
	 */
	private boolean audioOrderWarned = true;
	private boolean videoOrderWarned = true;

	/**
	 * Codec info decoded from config packets (or, for MP3, from the first frame header) and
	 * attached to every later holder of that type.
	 */
	private MediaCodecInfoAudio parsedAudioCodecInfo = null;
	private MediaCodecInfoVideo parsedVideoCodecInfo = null;
	
	/**
	 * Config packets kept aside. The video one is caught before the first key frame. The audio one
	 * is a data packet recognised by its leading string, and it is preferred as the one-time
	 * metadata.
	 */
	private AMFPacket videoConfigPacket = null;
	private AMFPacket audioConfigPacket = null;

	/**
	 * Ensures at most one metadata packet goes to the writer per stream start or reset.
	 */
	private boolean metaDataSent = false;

    private boolean recordAudio = true;
    private boolean recordVideo = true;
    private boolean recordData = true;
    
    private boolean debugRawPackets = false;
    /**
     * Cap on logged raw packets; 0 means no cap.
     */
    private int debugRawPacketLimit = 200;
    private int rawPacketsLogged = 0;
    
    private boolean debugTossedHolders = false;
    
    /**
     * Reordering window passed to the sorter; 0 or less sends packets straight through.
     */
    private int packetSortTime = 0;
    private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter(); 
    	
	/**
	 * Sets which packet types are recorded. Turning video off also stops the wait for a first key
	 * frame, since no video frame would ever end that wait.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
	    this.recordAudio = recordAudio;
	    this.recordVideo = recordVideo;
	    this.recordData = recordData;
	    

	    if (canRecordVideo())
	        awaitingFirstVideoKey = true;
	    else
            awaitingFirstVideoKey = false;
	}
		
    /**
     * Begins recording a stream: refreshes the log id when a stream is given and clears ordering
     * state. Unlike resetStream, it does not force a chunk break.
     */
    public void startStream(IMediaStream stream)
	{
		if (stream != null)
			this.streamId = buildStreamId(stream);

		clearStreamState();
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("",-64)+getStreamId()+"");
	}


    /**
     * Does the same clearing as startStream and also sets resetPending, so the next key frame (or
     * the next holder when there is no video) starts a new chunk. handlePacketSorted also calls it
     * after too many out-of-order drops.
     */
    public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			this.streamId = buildStreamId(stream);

		clearStreamState();
		resetPending = true;
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(8,"")+getStreamId()+"");
	}
	
	/**
	 * Codec ids, codecsResolved, chunk state, the audio group and the sample counters are left
	 * untouched. Replacing the sorter discards any packets it still buffered.
	 */
	private final void clearStreamState()
	{
		skippedVideoCount = 0;
		skippedAudioCount = 0;

		audioOrderWarned = true;
		videoOrderWarned = true;
		
		lastAudioTimecode = -1; 
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		audioFrameTimecode = -1;
		videoFrameTimecode = -1;

        if (canRecordVideo())
            awaitingFirstVideoKey = true;
        else
            awaitingFirstVideoKey = false;

        metaDataSent = false;
		
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Debug dump of one packet. Video lines add key-frame and config flags plus the codec id;
	 * audio lines add the config flag and the codec id.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String streamId = String.format(Base64.regionMatches("",-101), getStreamId());
		
		int type = packet.getType();
		if (type == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					Base64.regionMatches("",-51),
					streamId,
					packet.getAbsTimecode(),
					isKey ? FileChunk.startsWith(83,"") : FileChunk.startsWith(-111,""),
					isCodecConfig ? FileChunk.startsWith(54,"") : FileChunk.startsWith(102,"fghij"),
					videoCodec,
					packet
					));
		}
		else if (type == 8)
		{
			boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					Base64.regionMatches("",6),
					streamId,
					packet.getAbsTimecode(),
					isCodecConfig ?  Base64.regionMatches("",34) : Base64.regionMatches("",861),
					audioCodec,
					packet
					));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					FileChunk.startsWith(117,""),
					streamId,
					packet.getAbsTimecode(),
					packet
					));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					Base64.regionMatches("",1147),
					packet.getAbsTimecode(),
					streamId,
					packet.getAbsTimecode(),
					packet
					));
		}		
	}
	
	/**
	 * Entry point for each packet. With sorting on, each packet is stamped with its wall-clock
	 * arrival time, and whatever the sorter releases for that time and window is processed in the
	 * returned order, so one call may process zero packets or several.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets)
		{
			if (debugRawPacketLimit==0 || rawPacketsLogged < debugRawPacketLimit)
			{
				rawPacketsLogged++;
				logPacket(packet);
			}
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long sys_timecode = System.currentTimeMillis();
			packetSorter.addPacket(packet, sys_timecode);
			
			List<DvrAMFPacket> packets = packetSorter.getPackets(sys_timecode, packetSortTime);
			
			if (packets.size() > 0)
			{
				for(DvrAMFPacket p2 : packets)
					handlePacketSorted(stream, p2);
			}
		}
	}
	

	/**
	 * Filters and timestamps one packet, then hands audio groups, video frames and data packets to
	 * handleHolder. Exceptions are logged and swallowed so one bad packet does not stop the
	 * stream, and the skip-count check at the end runs even after an exception.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
        try
        {
    		int type = packet.getType();
            if (shouldIgnorePacket(packet, type) == false)
            {            	
        		long timecode = packet.getAbsTimecode();
        		// Default pts: the millisecond timecode times 90 gives 90 kHz ticks, so 1000 ms
        		// becomes 90000. For audio, the sample counts below may refine it.
        		long pts = timecode * 90;
        		int size = packet.getSize();
        		// Empty packets are skipped entirely.
        		if (size > 0)
        		{
        		
        		boolean isVideoKeyFrame = false;
        		boolean isConfigPacket = false;
        		boolean sendPacket = true;
        		int videoCodec = -1;
        		int audioCodec = -1;
        	
        		if (type == 18)
        		{
        		    try
        		    {
            			byte[] b = packet.getData();
            			if (b != null && b.length > 0)
            			{
            			    int start = 0;
            				// A leading zero byte before the AMF list is skipped.
            				if (b[0] == 0)	
            					start++;
            						
            				AMFDataList list = new AMFDataList(b, start, b.length - start);
            				if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING)
            				{
            					// An optional leading string is removed so the next string can be
            					// checked; a match marks this packet as the preferred metadata.
            					if (list.getString(0).equals(FileChunk.startsWith(5,"")))
            						list.remove(0);
            				
            					if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING)
            					{
            						if (list.getString(0).equalsIgnoreCase(Base64.regionMatches("",609)))
            						{
            							audioConfigPacket = packet;
            						}
            					}
            				}
            			}
        		    }
        		    catch(Exception e)
        		    {
        		        WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(56,"")+getStreamId()+FileChunk.startsWith(87,"")+e.toString());
        		    }
        		}
        		
        		// Codec ids are polled from the published stream on each packet until
        		// handleHolderInternal marks them resolved; only tracks being recorded are polled.
        		if (!codecsResolved)
        		{		
	        		if (videoCodecId == -1 && canRecordVideo())
	        		{
	        			int streamVideoCodecId = stream.getPublishVideoCodecId();
	            		if (streamVideoCodecId != -1)
	            		{
	                		videoCodecId = streamVideoCodecId;
	                		WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("",77)+getStreamId()+Base64.regionMatches("",-87)+FLVUtils.videoCodecToString(streamVideoCodecId)+FileChunk.startsWith(-25,"")+isValidVideoCodec(streamVideoCodecId));
	            		}
	        		}
	        		
	        		if (audioCodecId == -1 && canRecordAudio())
	        		{
	        			int streamAudioCodecId = stream.getPublishAudioCodecId();
	            		if (streamAudioCodecId != -1)
	            		{
	                		audioCodecId = streamAudioCodecId;
	                		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(52,"")+getStreamId()+FileChunk.startsWith(1125,"")+FLVUtils.audioCodecToString(streamAudioCodecId)+FileChunk.startsWith(4,"")+isValidAudioCodec(streamAudioCodecId));
	            		}
	        		}
        		}
        		
        		if (type == 9)
        		{
            		isConfigPacket = FLVUtils.isVideoCodecConfig(packet);
            		isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
            		videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
            		
            		if (isConfigPacket)
            		{
            		    if (videoCodec == FLVUtils.CODEC_VIDEO_H264)
            		    {
                            // In an FLV video tag, the AVC decoder configuration starts at byte 5,
                            // after the tag header byte, the packet type byte and three
                            // composition-time bytes. Packets of 5 bytes or fewer are not parsed.
                            H264CodecConfigInfo h264ci = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(),5) : null;
                        	if (h264ci != null)
                        	{
                        	    byte[] config = new byte[packet.getSize()-5];
                        	    System.arraycopy(packet.getData(), 5, config, 0, config.length);
                        	    
                        	    parsedVideoCodecInfo = new MediaCodecInfoVideo();
                        	    parsedVideoCodecInfo.setCodecId(FLVUtils.CODEC_VIDEO_H264);
                        	    parsedVideoCodecInfo.setVideoLevel(h264ci.levelIDC);
                        	    parsedVideoCodecInfo.setVideoProfile(h264ci.profileIDC);
                        	    parsedVideoCodecInfo.setVideoWidth(h264ci.width);
                        	    parsedVideoCodecInfo.setVideoHeight(h264ci.height);
                        	    parsedVideoCodecInfo.setDisplayWidth(h264ci.displayWidth);
                        	    parsedVideoCodecInfo.setDisplayHeight(h264ci.displayHeight);
                        	    parsedVideoCodecInfo.setFrameRate(h264ci.frameRate);
                        	    parsedVideoCodecInfo.setCodecConfig(config);
                        	}
            		    }
            		}
            		
	        		// Frames before the first key frame are dropped; a config packet seen
	        		// meanwhile is kept in videoConfigPacket.
	        		if (awaitingFirstVideoKey)
	        		{
    	        		if (isVideoKeyFrame)
    	        		{
    	        		    awaitingFirstVideoKey = false;
    	        		}
    	        		else
    	        		{
    	        		    sendPacket = false;

    	        		    if (isConfigPacket)
    	        		        this.videoConfigPacket = packet;
    	        		}
	        		}
        		}
        		else if (type == 8)
        		{      		
            		isConfigPacket = FLVUtils.isAudioCodecConfig(packet);
            		audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
            		
            		if (isConfigPacket)
            		{
            			if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
            			{
            				// AAC config begins at byte 2, after the tag header byte and the AAC
            				// packet type byte, and at least 4 bytes are required.
            				aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
            				
        	            	if (aacFrame != null)
                        	{
        	            	    byte[] config = new byte[packet.getSize()-2];
                        	    System.arraycopy(packet.getData(), 2, config, 0, config.length);
                        	    
                        	    parsedAudioCodecInfo = new MediaCodecInfoAudio();
                        	    parsedAudioCodecInfo.setCodecId(FLVUtils.CODEC_AUDIO_AAC);
                        	    parsedAudioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
                        	    parsedAudioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                        	    parsedAudioCodecInfo.setAudioChannels(aacFrame.getChannels());
                        	    parsedAudioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
                        	    parsedAudioCodecInfo.setCodecConfig(config);
                        	}
            			}    				
            		}
            		else
            		{
            			// MP3 has no config packet, so codec info is derived once from the 4-byte
            			// frame header that follows the tag byte, and only if the header syncs (a
            			// non-zero value).
            			if (audioCodec == 2 && parsedAudioCodecInfo == null)
            			{
            				if (packet.getSize() >= 5)
            				{
    	        				byte[] b = new byte[4];
    	        				MP3HeaderData header = new MP3HeaderData();
    	        				
    	        				System.arraycopy(packet.getData(), 1, b, 0, b.length);
    	        				
    	        		        int header_value = MP3BufferedDecoder.syncHeader((byte)0, b, header);
    	        		        
    	        		        if (header_value != 0)
    	        		        {
        	        		        MP3BufferedDecoder.decodeHeader(header_value, 0, header);
        	        		        
        	        		        // mode 3 is single channel, all other modes are two channels
        	        		        int audioChannels = 2;
        	        		        switch(header.h_mode)
        	        		        {
        	        		        	case 3:
        	        		        		audioChannels = 1;
        	        		        		break;
        	        		        }
        	        		        
        	        		        parsedAudioCodecInfo = new MediaCodecInfoAudio();
        	        		        parsedAudioCodecInfo.setCodecId(2);
        	        		        parsedAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
        	        		        parsedAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
        	        		        parsedAudioCodecInfo.setAudioChannels(audioChannels);
        	        		        parsedAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
        	        		        parsedAudioCodecInfo.setCodecConfig(b);        	        		        
    	        		        }
            				}
            			}
            		}
        		}
        		else if (type != 18)
        		{
        			// Packet types other than audio, video and data are not forwarded.
        			sendPacket = false;	
        		}
        		
        		if (sendPacket)
        		{
            		if (type == 9)
            		{
            		    // A video timecode earlier than the last accepted one is dropped and
            		    // counted; only the first such drop since the last clear is logged.
            		    if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
            			{
							if (videoOrderWarned)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(43,"")+getStreamId()+FileChunk.startsWith(3233,"")+timecode+""+lastVideoTimecode);
								videoOrderWarned = false;
							}
							
							skippedVideoCount++;
                			sendPacket = false;
                		}
            		    else if (isConfigPacket == false && packet.getTimecode() > packetDurationMaximum)
            			{
            				// A getTimecode value (not the absolute timecode) above
            				// packetDurationMaximum drops the packet; config packets are exempt.
            				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("",5)+getStreamId()+Base64.regionMatches("",4)+packet);
                			sendPacket = false;
            			}
               		    else
            			{
            				// Config packets advance lastVideoTimecode but never become holders;
            				// their data reaches the writer only through parsedVideoCodecInfo.
            				lastVideoTimecode = timecode;
            					
            				if (isConfigPacket == false)
            					videoFrameTimecode = timecode;
            				
            				skippedVideoCount = 0;
  		
		                	if (sendPacket)
		                	{                		            
		                	    // Metadata goes out ahead of the first accepted audio, video or
		                	    // data packet.
		                	    sendMetadataOnce(stream, timecode);
		                	    
		                	    if (isConfigPacket == false)
			                	{
		                	        DvrPacketHolder holder = new DvrPacketHolder(packet, type, videoCodec, isConfigPacket, timecode, pts);
		                	        holder.setUtcTimecode(packet.getUtcTime());
			                	    holder.setKey(isVideoKeyFrame);
			                	    holder.setCodecInfo(parsedVideoCodecInfo);
		                	        handleHolder(holder);
    		                	}
		                	}
            			}
            		}
            		else if (type == 8)
            		{
              			// Uses the same ordering and duration checks as video, with separate
              			// counters and a separate warning flag.
              			if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
            			{
							if (audioOrderWarned)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("",2193)+getStreamId()+FileChunk.startsWith(82,"")+timecode+Base64.regionMatches("",3)+lastAudioTimecode);
								audioOrderWarned = false;
							}
							
							skippedAudioCount++;
                			sendPacket = false;
                		}
               		    else if (isConfigPacket == false && packet.getTimecode() > packetDurationMaximum)
            			{
            				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(4,"")+getStreamId()+Base64.regionMatches("",867)+packet);
                			sendPacket = false;
            			}
               		    else
	                	{
	                		lastAudioTimecode = timecode;
            				
	                		if (isConfigPacket == false)
	                			audioFrameTimecode = timecode;
	                		
		                	skippedAudioCount = 0;
		                	
		                	// derive the pts from the running sample count while it stays within 1ms of the packet timecode
		                	if (packet.getSize() >= 5 && audioCodec == 2)
		                	{
		        				if (mp3HeaderBytes == null)
		        				{
		        					mp3HeaderBytes = new byte[4];
		        					mp3Header = new MP3HeaderData();
		        				}
		        				
		        				System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, mp3HeaderBytes.length);
		        				
		        		        int header_value = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
		        		        
		        		        if (header_value != 0)
		        		        {
    	        		            MP3BufferedDecoder.decodeHeader(header_value, 0, mp3Header);
    	        		            
    	        		            int audioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
    	        		            int audioRate = MP3BufferedDecoder.frequency(mp3Header);
    	        		           
    	        		            // The first frame, or a change of rate, resyncs the sample
    	        		            // position from the timecode. For example, 1000 ms at 44100 Hz
    	        		            // gives 44100, and pts stays at timecode*90.
    	        		            if (mp3SampleRate == -1 || mp3SampleRate != audioRate)
    	        		            {
    	        		            	mp3SampleRate = audioRate;
    	        		            	mp3SampleTime = Math.round(timecode * mp3SampleRate / 1000.0);
    	        		            }
    	        		            else
    	        		            {
    	        		            	// Example at 44100 Hz with 1152 samples per frame: from
    	        		            	// 44100 the next position is 45252, which is
    	        		            	// round(1026.12) = 1026 ms. If the packet says 1026 ms,
    	        		            	// the delta is 0 and pts becomes round(45252*90000/44100)
    	        		            	// = 92351 instead of 92340.
    	        		            	long sampleTime = mp3SampleTime + audioSampleCount;
    	        		            	long sampleTimecode = Math.round(sampleTime * 1000.0 / mp3SampleRate);
    	        		            	int delta = (int)Math.abs(sampleTimecode-timecode);
    	        		            	
    	        		                if (debugMP3Timecodes)
    	        		                	System.out.println(FileChunk.startsWith(5,"")+delta+FileChunk.startsWith(-42,"")+sampleTimecode+""+timecode+""+mp3SampleRate);
    	        		            	
    	        		            	if (delta <= 1)
    	        		            	{
    	        		            		pts = Math.round((double)(sampleTime * 90000) / mp3SampleRate);
    	        		            		mp3SampleTime = sampleTime;
    	        		            	}
    	        		            	else
    	        		            	{
    	        		            		// A gap over 1 ms resyncs the position from the packet
    	        		            		// timecode and keeps the default pts.
    	        		            		mp3SampleTime = Math.round(timecode * mp3SampleRate / 1000.0);
                	        			 	if (debugMP3Timecodes)
	        			            	 		System.out.println(FileChunk.startsWith(110,"")+mp3SampleTime);
    	        		            	}	        		            
    	        		            }
		        		        }
		                	}
		                	else if (isConfigPacket == false && audioCodec == FLVUtils.CODEC_AUDIO_AAC && aacFrame != null)
		                	{
		        				// The first AAC frame, or a new config rate, resyncs the position
		        				// from the timecode; config packets are excluded so they never
		        				// advance the counter.
		        				if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
		        				{
    	        		            audioSampleRate = aacFrame.getSampleRate();
    	        		            audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
		        				}
		        				else
		        				{
    	        		            // Example at 48000 Hz with 1024 samples per frame: a first
    	        		            // frame at 0 ms sets position 0. A frame at 21 ms gives
    	        		            // position 1024, which is round(21.33) = 21 ms, so the delta
    	        		            // is 0 and pts is round(1024*90000/48000) = 1920 rather than
    	        		            // 1890.
    	        		            long sampleTime = audioSampleTimecode + aacFrame.getSampleCount();
    	        		            long sampleTimecode = Math.round(sampleTime * 1000.0 / audioSampleRate);
    	        		            int delta = (int)Math.abs(sampleTimecode-timecode);
                	        		
    	        		            if (debugAACTimecodes)
    	        		                System.out.println(FileChunk.startsWith(333,"")+delta+Base64.regionMatches("",3)+sampleTimecode+""+timecode+""+audioSampleRate);

                	        		if (delta <= 1)
                	        		{
                	        			pts = Math.round((double)(sampleTime * 90000) / audioSampleRate);
                	        			audioSampleTimecode = sampleTime;
                	        		}
                	        		else
                	        		{
                	        			audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
                	        		 	if (debugAACTimecodes)
	        			            	 	System.out.println(FileChunk.startsWith(4,"")+audioSampleTimecode);
                	        		}
		        				}
		                	}
	                		
		                	if (sendPacket)
		                	{             
		                	    sendMetadataOnce(stream, timecode);
		                	    
		                		// The group takes its timecode, pts, UTC time and codec info from
		                		// the packet that opens it. A config packet can still open a
		                		// group, but it is not added to it.
		                		if (audioGroup == null)
		                		{
		                			audioGroup = new DvrPacketHolder(null, type, audioCodec, false, timecode, pts);
		                			audioGroup.setCodecInfo(parsedAudioCodecInfo);
		                			audioGroup.setUtcTimecode(packet.getUtcTime());
		                		}
		                		
		                		DvrPacketHolder holder = new DvrPacketHolder(packet, type, audioCodec, isConfigPacket, timecode, pts);
		                		holder.setCodecInfo(parsedAudioCodecInfo);
		                		holder.setUtcTimecode(packet.getUtcTime());
		                		if (isConfigPacket == false)
		                			audioGroup.addHolder(holder);
		
		                		// With the default of 3, every third accepted audio frame sends
		                		// the group on, and the next frame starts a new group. A partial
		                		// group waits here until more audio arrives.
		                		if (audioGroup.getPacketCount() >= audioGroupCount)
		                		{
		                			handleHolder(audioGroup);
		                			audioGroup = null;
		                		}
		                	}
	                	}
            		}
           			else if (type == 18)
	                {
               			// Data packets that go backwards are dropped silently and are not counted.
               			if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
               			{
                			lastDataTimecode = timecode;
                			
    	            	    sendMetadataOnce(stream, timecode);
    	            	    
    			        	// isConfigPacket is only set for audio and video, so every accepted
    			        	// data packet becomes a holder.
    			        	if (sendPacket && isConfigPacket == false)
    			        	{
    			        		DvrPacketHolder holder = new DvrPacketHolder(packet, type, -1, isConfigPacket, timecode, pts);
    			            	holder.setKey(isVideoKeyFrame);
    			            	holder.setUtcTimecode(packet.getUtcTime());
			                	handleHolder(holder);
    			        	}
               			}
	                }
        		}
        		}
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(-16,"")+getStreamId()+Base64.regionMatches("",194)+e.toString());
            e.printStackTrace();
        }
        
        // More than 10 consecutive drops of either type clear the stream state through
        // resetStream, which also forces a chunk break.
        if (skippedAudioCount > 10 || skippedVideoCount > 10)
        {
        	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(117,"")+getStreamId()+Base64.regionMatches("",-22)+skippedAudioCount+""+skippedVideoCount+FileChunk.startsWith(1519,""));
			skippedAudioCount = 0;
			skippedVideoCount = 0;
        	resetStream(stream);
        }
	}
	
	/**
	 * Drops packets whose type is not being recorded. Being protected, it can be overridden to
	 * drop more.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
	    if (type == 8 && !canRecordAudio())
	        return true;
        if (type == 9 && !canRecordVideo())
            return true;
        if (type == 18 && !canRecordData())
            return true;

	    return false;
	}
	
    /**
     * Sends at most one metadata packet per stream start: a recognised data packet if one was
     * seen, otherwise the first packet from the stream's metadata provider. The flag is set even
     * when neither exists, so there is no later retry.
     */
    private final void sendMetadataOnce(IMediaStream stream, long timecode)
    {
        if (!metaDataSent)
        {
        	AMFPacket configPacket = null;
        	
        	if (audioConfigPacket != null)
        		configPacket = audioConfigPacket;
        	else
        		configPacket = getStreamStartMetadata(stream, timecode);
        	
        	if (configPacket != null)
        		sendMetadata(timecode, configPacket);
        	
            metaDataSent = true;
        }
    }

    /**
     * Lets the provider fill a list for this timecode and uses only its first entry; a missing
     * stream, a missing provider or an empty list yields null.
     */
    private final AMFPacket getStreamStartMetadata(IMediaStream stream, long timecode)
    {
    	if (stream == null)
    		return null;

    	IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
    	if (metaDataProvider == null)
    		return null;
    	
    	List<AMFPacket> list = new ArrayList<AMFPacket>();
    	metaDataProvider.onStreamStart(list, timecode);
    	if (list.size() <= 0)
    		return null;
    	
    	return list.get(0);
    }
    
	/**
	 * Processes one holder and, on request, replays the pending queue from the front with
	 * pendingSize 0, so each queued holder is judged again under the new chunk state. A holder
	 * kept again goes back to the front and is retried once. Errors are logged and swallowed.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
	
			if (result.keepHolder)
			{
				pendingHolders.add(holder);
			}
			
			if (result.flushChunk)
			{
				DvrPacketHolder prevHolder = null;
				// The loop always empties the queue, because each holder gets at most two
				// consecutive tries.
				while(!pendingHolders.isEmpty())
				{
					DvrPacketHolder h = pendingHolders.remove(0);
					HandlerHolderResult result2 = handleHolderInternal(h, 0);
					if (result2.keepHolder)
					{
						// a holder that is kept twice in a row is dropped
						if (h != prevHolder)
						{
							pendingHolders.add(0, h);
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("",56)+getStreamId()+FileChunk.startsWith(561,"")+h);
							
							if (debugTossedHolders)
							{
								WMSLogger logger2 = WMSLoggerFactory.getLogger(loggerClass);
								logger2.warn(Base64.regionMatches("",273)+getStreamId()+FileChunk.startsWith(-2,""));
								DvrDebugUtils.logPacketHolder(logger2, Level.WARN, "", h);
								logger2.warn(Base64.regionMatches("",3));
								for(DvrPacketHolder t : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger2, Level.WARN, "", t);
							}							
						}
					}
					
					prevHolder = h;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("",189)+getStreamId()+Base64.regionMatches("",11)+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Only H.264 video can be chunked; other video holders are dropped in handleHolderInternal.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		return videoCodec == FLVUtils.CODEC_VIDEO_H264;
	}
	 
	/**
	 * Accepts AAC and codec id 2, which the packet path parses with the MP3 header decoder.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		return audioCodec == FLVUtils.CODEC_AUDIO_AAC || audioCodec == 2;
	}

	/**
	 * Outcome for one holder. keepHolder makes handleHolder queue it instead of writing it now,
	 * and flushChunk makes handleHolder replay the queue.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean flushChunk = false;
		
		@Override
		public String toString()
		{
			return Base64.regionMatches("",67)+keepHolder+FileChunk.startsWith(609,"")+flushChunk;
		}
	}
	
	/**
	 * Decides for one holder whether it is written to the open chunk, waits in the queue, or ends
	 * the chunk. pendingSize is the queue length at call time, or 0 during a flush. An empty
	 * result drops the holder.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
 
		long timecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		long ptimecode = holder.getPacketTimecode();
		int type = holder.getType();
		int codec = holder.getCodec();
		long videoTimecodeOffset = 0;
		if (type == 9 && holder.getPacket() != null)
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
	
		// Example: a key frame at 1480 ms with a composition offset of 40 gives ptimecode 1520,
		// which passes the default 1500 ms minimum while the raw timecode would not.
		if (chunkBreakOnPTS)
			ptimecode += videoTimecodeOffset;
		
		// The end of this holder's span becomes the chunk's audio end when the holder is audio.
		long timecodeEnd = timecode + holder.getDuration();
		
		// holders are kept back until the codecs are known or the wait limits are exceeded
		if (!codecsResolved)
		{
			// Data holders are just queued. Other holders mark the codecs resolved once every
			// recorded track has a codec id, or they force it when more than maxSaveHolderSize are
			// queued or waitForCodecTime ms have passed since the first holder. With the defaults,
			// a first holder at 0 ms and one at 8001 ms force it. Resolving also requests a flush,
			// so the whole queue, this holder included, is replayed.
			boolean resolved = false;
			if (type == 18)
			{
				resolved = true;
				result.keepHolder = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;
				
				if ((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)||
					(canRecordAudio() && !canRecordVideo() && audioCodecId != -1)||
					(!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
					)
				{
					codecsResolved = true;
					resolved = true;

					result.keepHolder = true;
					result.flushChunk = true;
				}					
				else if (pendingSize > maxSaveHolderSize || timecode - firstTimecode > waitForCodecTime)
				{
					codecsResolved = true;
					resolved = true;
					
					result.keepHolder = true;
					result.flushChunk = true;
				}
				else
				{
					resolved = true;
					result.keepHolder = true;
				}
			}
			
			if (resolved)
			{
				// After resolution, audio-only setups (no video id, or a writer that does not
				// record video) pick a stream mode by audio codec. Every path here returns, so the
				// resolving holder is written only during the flush.
				if (codecsResolved)
				{
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						streamMode = 2;
						return result;
					}
					else if (audioCodecId == FLVUtils.CODEC_AUDIO_AAC && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						streamMode = 3;
						return result;
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						streamMode = 4;
						return result;
					}
				}
				
				return result;
			}
		}
		
		// Holders with unsupported codecs get an empty result and are dropped; in mode 2, video
		// holders are also dropped, with a warning.
		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec))
				return result;
			
			if (streamMode == 2)
			{
				logger.warn(String.format(FileChunk.startsWith(90,""), Base64.regionMatches("",18), getStreamId()));
				return result;
			}
		}
		
		// A chunk marked for ending is closed now, using this holder's timecode as the video end
		// and the last audio end. All per-chunk state is then cleared, so this holder opens the
		// next chunk.
		if (chunkEndPending)
		{
			if (debugLogging)
				logger.info(String.format(FileChunk.startsWith(-50,""), FileChunk.startsWith(120,""), getStreamId(), timecode, chunkAudioTimecode));

			endChunk(timecode, chunkAudioEnd);

			chunkAudioTimecode = -1;
			chunkAudioEnd = -1;
			chunkKeyTimecode = -1;
			chunkFirstTimecode = -1;
			chunkFirstUtcTimecode = -1;
			chunkBreakPending = false;
			
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			
			chunkKeyCount = 0;
			chunkEndPending = false;
		}

		// The first holder after a clear fixes the chunk's start times.
		if (chunkFirstTimecode == -1)
		{				
			chunkFirstTimecode = timecode;
		}	
		
		if (chunkFirstUtcTimecode == -1)
		{
			chunkFirstUtcTimecode = utcTimecode;
		}
		
		boolean chunkBreak = false;
		
		// With both codecs valid, breaks happen at video key frames, but each break is held until
		// audio has caught up, so both tracks end together.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean isKey = false;
			
			if (type == 9)
			{	
				// While a break is pending, every video frame is held back for the next chunk.
				if (chunkBreakPending)
				{
					result.keepHolder = true;
					isKey = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						boolean codecChange = false;
	
						MediaCodecInfoVideo ci = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (ci != null)
						{
							if (videoCodecInfo != null && !videoCodecInfo.equals(ci))
								codecChange = true;
							
							if (videoCodecInfo == null)
								videoCodecInfo = ci;
						}
						
						if (resetPending)
						{
							codecChange = true;
							resetPending = false;
						}
						
						// The first key frame of a chunk never breaks it. From the second key
						// frame on, a codec change, more than maxChunkKeyCount keys, a timecode
						// before the chunk start, or going past chunkDurationMinimum sets a
						// pending break at this key. For example, a chunk starting at 0 gets one
						// at a 1600 ms key with the default 1500.
						chunkKeyCount+=1;
						if (chunkKeyCount > 1 && 
								(codecChange || 
								chunkKeyCount > maxChunkKeyCount ||
								timecode < chunkFirstTimecode || 
								ptimecode - chunkFirstTimecode > chunkDurationMinimum
								)
							)
						{
							chunkKeyTimecode = timecode;
							chunkBreakPending = true;
							result.keepHolder = true;
						}
					}
				}
			}
			else if (type == 8)
			{
				// Audio records its end time and keeps being written while a break is pending,
				// until its end passes the key frame time.
				if (audioCodecInfo == null)
				{
					audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				}
				
				chunkAudioEnd = timecodeEnd;
				chunkAudioTimecode = timecode;
			}
			
			// The break fires once audio reaches past the key frame, the queue overflows, or a key
			// frame arrives while the break is pending. The triggering audio holder is held for
			// the next chunk.
			if (chunkBreakPending)
			{
				if (chunkAudioEnd > chunkKeyTimecode || pendingSize > maxSaveHolderSize || isKey)
				{
					chunkBreak = true;
					if (type == 8)
						result.keepHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{	
			// Video only: any qualifying key frame breaks at once, with no second-key rule and no
			// wait for audio, and the key frame is held to open the next chunk.
			if (holder.isKey())
			{
				boolean codecChange = false;
				
				MediaCodecInfoVideo ci = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (ci != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(ci))
						codecChange = true;
					
					if (videoCodecInfo == null)
						videoCodecInfo = ci;
				}
				
				if (resetPending)
				{
					codecChange = true;
					resetPending = false;
				}
				
				chunkKeyCount+=1;
				if (codecChange || 
					pendingSize > maxSaveHolderSize ||
					chunkKeyCount > maxChunkKeyCount || 
					timecode < chunkFirstTimecode || 
					isChunkDurationReached(ptimecode)
					)
				{
					chunkKeyTimecode = timecode;
					chunkBreakPending = true;
					chunkBreak = true;
					result.keepHolder = true;
				}
			}
		}
		else
		{
			// No valid video (audio-only or data): a break comes on reset, queue overflow, a
			// backwards timecode, or going past chunkTargetDuration. For example, a chunk starting
			// at 0 breaks at a 2001 ms holder with the default 2000, and that holder is held for
			// the next chunk.
			boolean codecChange = false;
			if (resetPending)
			{
				codecChange = true;
				resetPending = false;
			}
	
			if (codecChange || 
				pendingSize > maxSaveHolderSize ||
				timecode < chunkFirstTimecode || 
				isChunkTargetReached(timecode)
				)
			{
				chunkBreak = true;
				result.keepHolder = true;
			}
		}
		
		// Holders not held back are written now. The chunk is opened lazily with its recorded
		// start times, codec info goes to the writer once per chunk, and the holder is added only
		// if the writer records that type.
		if (!result.keepHolder)
		{
			if (chunkStarted == false)
			{
				if (debugLogging)
					logger.info(Base64.regionMatches("",833)+getStreamId()+FileChunk.startsWith(120,"")+chunkFirstTimecode+Base64.regionMatches("",246)+chunkFirstUtcTimecode);
				startChunk(chunkFirstTimecode, chunkFirstUtcTimecode);
				chunkStarted = true;
			}

			if (holder.getType() == 8 && audioCodecInfo == null)
			{
				audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}
			
			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			boolean addPacket = true;
			
			switch(holder.getType())
			{
				case 8:
					addPacket = chunkWriter.canRecordAudio();
					break;
				case 9:
					addPacket = chunkWriter.canRecordVideo();
					break;
				case 18:
					addPacket = chunkWriter.canRecordData();
					break;
			}
			
			if (addPacket)
				addToChunk(holder);
		}
		
		// A break only marks the open chunk for ending. endChunk runs when the next holder is
		// processed, usually during the flush requested here.
		if (chunkBreak)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			result.flushChunk = true;
		}
		
		return result;
	}
	
    /**
     * Both limits compare milliseconds since chunkFirstTimecode, which must already be set for
     * this chunk.
     */
    private final boolean isChunkDurationReached(long packetTimecode) 
    {
    	return packetTimecode - chunkFirstTimecode > chunkDurationMinimum;
	}

    private final boolean isChunkTargetReached(long packetTimecode) 
	{
    	return packetTimecode - chunkFirstTimecode > chunkTargetDuration;
	}

	/**
	 * A null packet is not sent and does not mark metadata as sent.
	 */
	private final void sendMetadata(long timecode, AMFPacket amfPacket)
	{
		if (amfPacket == null)
			return;
		
		metaDataSent = true;
		chunkWriter.sendOnMetadata(timecode, amfPacket);
	}

	private final void startChunk(long timecode, long utcTimecode)
	{
		// Passes the current stream mode and codec ids, which are fixed once the codecs resolve.
		chunkWriter.startChunk(streamMode, videoCodecId, audioCodecId, timecode, utcTimecode);
	}

	private final void endChunk(long endVideoTimecode, long endAudioTimecode)
	{
		chunkWriter.endChunk(endVideoTimecode, endAudioTimecode);
	}
	
	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	/*
	 * Properties
	 */
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}
	
	/**
	 * Must be set before the first packet is handled.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

    public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

    /**
     * A limit of 0 logs every packet.
     */
    public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
    {
    	this.debugRawPackets = debugRawPackets;
    	this.debugRawPacketLimit = debugRawPacketLimit;
    }
    
    public boolean isDebugTossedHolders()
    {
    	return debugTossedHolders;
    }
    
    public void setDebugTossedHolders(boolean debugTossedHolders)
    {
    	this.debugTossedHolders = debugTossedHolders;
    }
    
    public int getMaxSaveHolderSize()
    {
    	return maxSaveHolderSize;
    }
    
    public void setMaxSaveHolderSize(int maxSaveHolderSize)
    {
    	this.maxSaveHolderSize = maxSaveHolderSize;
    }

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

    public int getMaxChunkKeyCount()
    {
        return maxChunkKeyCount;
    }

    public void setMaxChunkKeyCount(int maxChunkKeyCount)
    {
        this.maxChunkKeyCount = maxChunkKeyCount;
    }

    public boolean canRecordAudio()
    {
        return recordAudio;
    }
    
    public boolean canRecordVideo()
    {
        return recordVideo;
    }

    public boolean canRecordData()
    {
        return recordData;
    }

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Setting it to 0 or less does not drain packets still held in the sorter; those are discarded
	 * only when clearStreamState replaces it.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
   
    /**
     * Joins the application, instance and stream names. Any exception during the lookup is
     * swallowed, and the initial value is returned.
     */
    private final String buildStreamId(IMediaStream stream)
    {
		String streamId = "";
		try
		{
			streamId = stream.getStreams().getAppInstance().getApplication().getName() + ""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
		}
		catch(Exception e)
		{
		}
		return streamId;
    }
    private final String getStreamId() {
    	return streamId != null ? streamId : "";
    }

}
