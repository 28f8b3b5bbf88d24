/*
 * Re-encodes the video packets of a VOD packet list with one native transcoder instance and writes
 * the encoded frames back into the same AMFPacket objects. transcode is the one-pass path: it
 * fills a settings object with defaults, overlays values parsed from the transcoderData JSON, and
 * wraps each FLV video packet as a TranscoderPacket. It then runs init, vodTranscodeFrames and
 * shutdown, and rewrites the codec config packet and each video packet's buffer. transcode2 goes
 * frame by frame, running init, setupDecoder, allocateEncoderBuffers and setupEncoder once per
 * object behind the pending flags, and also writes the source H.264 to a file. Both paths share
 * nativeSession and instanceHandle, which init sets and shutdown clears, and they drain native log
 * lines through doNativeLogging after most native calls.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Transcodes the video frames of a VOD stream with the native transcoder.
 */

public class TranscoderVODDestination
{
    /**
     * Suffix appended to the session's context string in getContextStr, and also embedded in the
     * encoder warnings of setupEncoder and transcode2.
     */
    private String name = Base64.regionMatches("", 33 * 49);
    /**
     * Supplies the context prefix for log lines; getContextStr dereferences it, so it must be set
     * before any method that logs with context.
     */
    private TranscoderVODSession session = null;
    /**
     * JSON settings text; transcode parses it only when it is non-null, and without it the
     * defaults leave transcoding switched off.
     */
    private String transcoderData = null;
    private MediaListRendition rendition = null;

    /**
     * One-shot guards used only by transcode2. Each flips to false after the first attempt, even
     * when that setup step logged a failure, so a failed step is not retried on later calls.
     */
    private boolean initPending = true;
    private boolean decoderPending = true;
    private boolean encoderPending = true;

    /**
     * Created anew by every init call; doNativeLogging and every native call dereference it, so
     * init must run before anything else touches the transcoder.
     */
    private TranscoderSessionNative nativeSession = null;
    /**
     * Native instance id, where 0 means no instance exists; shutdown destroys a non-zero handle
     * and then resets it to 0.
     */
    private long instanceHandle = 0;
    /**
     * Output parameter filled by videoEncoderBufferAdd with the id of the buffer definition it
     * added.
     */
    private TranscoderLongByReference bufferRef = new TranscoderLongByReference();
    private TranscoderLongByReference reference = new TranscoderLongByReference();
    /**
     * Describes the source stream, built by transcode2 from the codec config packet. setupEncoder
     * reads its frame rate, so the config must have been parsed before the encoder is set up;
     * otherwise the call throws and setupEncoder's catch logs it.
     */
    private MediaCodecInfoVideo videoCodecInfo = null;
    /**
     * Counts transcode2 calls; the count is part of the output file name, so each call writes to
     * its own file.
     */
    int cnt = 0;

    public String getName()
    {
    	return name;
    }

    public void setName(String name)
    {
    	this.name = name;
    }

    public TranscoderVODSession getSession()
    {
    	return session;
    }

    public void setSession(TranscoderVODSession session)
    {
    	this.session = session;
    }
    
    public String getTranscoderData()
    {
    	return transcoderData;
    }

    public void setTranscoderData(String transcoderData)
    {
    	this.transcoderData = transcoderData;
    }
    
    public MediaListRendition getRendition()
    {
    	return rendition;
    }

    public void setRendition(MediaListRendition rendition)
    {
    	this.rendition = rendition;
    }

    /**
     * Joins the session context and this destination's name with nothing in between; throws if
     * session was never set.
     */
    public String getContextStr()
    {
    	return session.getContextStr()+""+name;
    }

    /**
     * This function is called to handle logging within the native transcoder.
     */
    public void doNativeLogging()
    {
        // handle logging from native code
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		// Fills the list with the statements the native side has queued for this instance since
		// the last drain.
		nativeSession.getLogStatements(instanceHandle, logStatements);
		if (logStatements.size() > 0)
		{
			// One logger serves every statement, whichever native component produced it.
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement logStatement : logStatements)
			{
				// Fallback text used for statements whose contextType is negative; a zero or
				// positive contextType uses this destination's full context string instead.
				String sessionStr = Base64.regionMatches("", 1557 / 234);
				
				if (logStatement.contextType >= 0)
				{
				    sessionStr = getContextStr();
				}
				
				// Adds a fixed prefix and swaps a placeholder token in the native text for the
				// chosen context string, so the line reads like the server's own log output.
				logStatement.statement = FileChunk.startsWith(55 * 25, "") + logStatement.statement.replace(FileChunk.startsWith(32 + 100, ""), sessionStr);
				
				// Native levels 1 to 5 map to debug, info, warn, error and fatal; a statement with
				// any other level is dropped without being logged.
				switch (logStatement.level)
				{
					case 1:
						logger.debug(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 5:
						logger.fatal(logStatement.statement);
						break;
				}
			}
		}
    }

    /**
     * This function is called when the native transcoder is being shutdown.
     */
	public void shutdown()
	{
		// Destroying the instance and then zeroing the handle makes a second shutdown call do
		// nothing. If destroyInstance throws, the reset is skipped, the handle keeps its value,
		// and the exception is only logged.
		try
		{
		    // destroy session and clean up any memory
			if (instanceHandle != 0)
				nativeSession.destroyInstance(instanceHandle);
			instanceHandle = 0;
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.regionMatches("", 20 - 2)+getContextStr()+Base64.regionMatches("", 38 - 12)+e.toString());
            e.printStackTrace();
        }
	}

    /**
     * This function is called to initialize the native transcoder. It will also handle license validation for the transcoder.
     */
	public void init()
	{
		try
		{
			// A fresh session object is made on every call, so calling init again replaces the
			// previous one; transcode pairs each init with a shutdown, while transcode2 calls init
			// only once per object.
			nativeSession = new TranscoderSessionNative();
	        if (nativeSession == null)
	        {
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 682 / 192)+getContextStr()+FileChunk.startsWith(126 + 46, ""));
	            return;
	        }
	        
	        // createInstance returns 0 when it fails. The native log is drained before the check
	        // so the native side's own messages appear ahead of the warning, and on failure init
	        // returns before any license exchange.
	        instanceHandle = nativeSession.createInstance();
	        doNativeLogging();
	        if (instanceHandle == 0)
	        {
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(397 / 95, "")+getContextStr()+FileChunk.startsWith(53 * 3, ""));
	            return;
	        }

			// The user string and the BigInteger value are read from the server info map and
			// combined by fS into the license text searched below.
			String userData = (String)MediaStreamBase.sinfo.get("");
			byte[] userBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String licenseData = RTMPRequestAdapter.fS(userBytes, userData);
			// The challenge and response exchange runs only when the license text contains the
			// composed token; otherwise the instance is left without a license response.
			if (licenseData.indexOf(""+((String)MediaStreamBase.sinfo.get(FileChunk.startsWith(-46 - 35, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
			{
				// The native instance issues a 64-bit challenge through this out parameter.
				TranscoderLongByReference challenge = new TranscoderLongByReference(); 
				nativeSession.getLicenseChallenge(instanceHandle, challenge);
				
				// The key bytes come from a hex string and are read modulo 16, and the challenge
				// is split into its 8 bytes.
				byte[] data1 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				byte[] data2 = BufferUtils.longToByteArray(challenge.value);
				// Two challenge bytes pick the start offsets, captured once before the loop so the
				// XORs below cannot change them. Sixteen rounds over 8 bytes touch each challenge
				// byte twice, with both indexes wrapping. For example, p1 = 250 and p2 = 3 start
				// with data2[2] ^= data1[3], and round 15 does data2[1] ^= data1[2].
				int p1 = data2[3] & 0xff;
				int p2 = data2[5] & 0xff;
				for(int i=0; i<16; i++)
					data2[(p1+i) % 8] ^= data1[(p2+i) % 16];
				
				// The mixed 8 bytes are packed back into a long and handed to the instance as its
				// response.
				nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(data2));
			}
		}
        catch (Exception e)
        {
        	// Any exception inside init is logged with the context and swallowed, so a caller
        	// cannot tell a failed init from a successful one except by instanceHandle.
        	WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.regionMatches("", 1149 / 194)+getContextStr()+FileChunk.startsWith(1060 / 177, "")+e.toString());
            e.printStackTrace();
        }
	}
    
    /**
     * This function is called to setup the native transcoders decoder.
     */
    private final void setupDecoder(int sourceCodecId)
    {
        // Runs create, GPU selection, initialize and buffer creation in that order against the
        // instance made by init. Each step only logs a nonzero status and goes on to the next
        // step.
        try
        {
            // create decoder from source media codec and the set color format
            long status = nativeSession.videoDecoderCreate(instanceHandle, sourceCodecId, 0, 0x32315659);
            doNativeLogging();
            if (status != 0)
            {
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 3 * 41) + status);
            }
            
            // set the decoder GPU to auto
			status = nativeSession.videoDecoderSetGPUID(instanceHandle, -1);
            doNativeLogging();
            if (status != 0)
            {
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 3 * 21) + status);
            }
            
            // initialize the decoder
			status = nativeSession.videoDecoderInitialize(instanceHandle);
            doNativeLogging();
            if (status != 0)
            {
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 19 + 46) + status);
            }
            
            // setup the buffers for decoding frames
			status = nativeSession.videoDecoderBuffersCreate(instanceHandle, 1);
            doNativeLogging();
            if (status != 0)
            {
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(25 * 27, "") + status);
            }
		}
        catch (Exception e)
        {
        	// Exceptions are logged and printed, and the decoder is left in whatever state it
        	// reached.
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches("", 37 * 11) + e.toString());
            e.printStackTrace();
        }
	}
    
    /**
     * This function is called to setup the native transcoders encoding buffers.
     */
	public void allocateEncoderBuffers()
	{	
        // Kept outside the try, so if the native call throws, status stays 0 and the check below
        // still lets the buffer definition be added.
        long status = 0;
		try
		{
			// setup the buffer for similar video resolutions of the video
			status = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, 1);
            doNativeLogging();
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(661 / 96, "") + e.toString());
    	}
        
        if (status != 0)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 38 - -30));
            return;
        }
        
        try
        {
        	// add buffer definitions for a specific resolution and color format
			bufferRef.value = -1;
			// Five frames of 800 by 600 in the decoder's colour format; this matches the fixed
			// frame size that setupEncoder gives the encoder.
			int frameWidth = 800;
			int frameHeight = 600;
			int frameCount = 5;
			int frameFormat = 0x32315659;
			try
			{
				nativeSession.videoEncoderBufferAdd(instanceHandle, frameWidth, frameHeight, frameCount, frameFormat, bufferRef);
                doNativeLogging();
			}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(53 * 41, "") + e.toString());
	    	}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 70 + 2) + e.toString());
            e.printStackTrace();
            return;
        }
    }
    
	/**
     * This function is called to setup the native transcoders encoder.
     */
	public void setupEncoder(int destinationCodecId)
    {
        // Declared outside the try so the catch block can report the last status reached.
        long status = 0;
		try
		{
			// initialize the destination media codec
			TranscoderLongByReference instanceEncoderRef = new TranscoderLongByReference();
			// The encoder id comes back through the reference. On failure the method returns
			// before the log drain, so any queued native messages wait for the next
			// doNativeLogging call.
			status = nativeSession.videoEncoderAdd(instanceHandle, destinationCodecId, 0, instanceEncoderRef);
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 45 * 27) + name + Base64.regionMatches("", 56 + 32) + FLVUtils.videoCodecToString(destinationCodecId));
				return;
			}
			long instanceEncoder = instanceEncoderRef.value;
			doNativeLogging();

			// set the encoders default values
			status = nativeSession.videoEncoderSetDefaults(instanceHandle, instanceEncoder, 0, 0);
            doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 41 * 15) + name + FileChunk.startsWith(49 - 38, "") + FLVUtils.videoCodecToString(destinationCodecId) + FileChunk.startsWith(727 / 151, "") + status);
				return;
			}

			// set the frame rate
			status = nativeSession.videoEncoderSetFrameRate(instanceHandle, instanceEncoder, videoCodecInfo.getFrameRate());
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-52 - -14, "") + name + FileChunk.startsWith(49 * 33, "") + FLVUtils.videoCodecToString(destinationCodecId) + FileChunk.startsWith(35 - 34, "") + status);
				return;
			}

			// set the encoders bitrate
			status = nativeSession.videoEncoderSetBitrate(instanceHandle, instanceEncoder, 800000);
            doNativeLogging();
			if (status != 0)
			{

				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 31 * 59) + name + Base64.regionMatches("", 821 / 203) + FLVUtils.videoCodecToString(destinationCodecId) + Base64.regionMatches("", 21 * 15) + status);
				return;
			}

			// set the encoders width and height
			int videoWidth = 800;
			int videoHeight = 600;
			int videoKeyFrameFollow = 1;
			long videoGPUID = -1;
			status = nativeSession.videoEncoderSetFrameSize(instanceHandle, instanceEncoder, videoWidth, videoHeight);
            doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 80 + 118) + name + Base64.regionMatches("", 1032 / 211) + FLVUtils.videoCodecToString(destinationCodecId) + Base64.regionMatches("", -21 - -34) + status);
				return;
			}

			// With videoKeyFrameFollow fixed at 1 this always passes 1.
			status = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, instanceEncoder, videoKeyFrameFollow != 0 ? 1 : 0);
            doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-18 - -26, "") + name + FileChunk.startsWith(-61 - 38, "") + FLVUtils.videoCodecToString(destinationCodecId) + Base64.regionMatches("", 34 + 64) + status);
				return;
			}

			// Passes -1, the same GPU value the decoder received.
			status = nativeSession.videoEncoderSetGPUID(instanceHandle, instanceEncoder, videoGPUID);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(349 / 53, "") + name + FileChunk.startsWith(103 + 34, "") + FLVUtils.videoCodecToString(destinationCodecId) + FileChunk.startsWith(207 / 66, "") + status);
				return;
			}

			// Initialize runs last, after every setting; a failure here is logged and no further
			// step follows.
			status = nativeSession.videoEncoderInitialize(instanceHandle, instanceEncoder);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(547 / 87, "") + name + Base64.regionMatches("", 43 + 39) + FLVUtils.videoCodecToString(destinationCodecId) + FileChunk.startsWith(-39 - 36, "") + status);
			}
        }
        catch (Exception e)
        {
			// Exceptions log the name and the last status reached, then leave the encoder half
			// configured.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 53 * 61) + name + Base64.regionMatches("", 114 + 108) + status);
            e.printStackTrace();
            return;
        }
	}	

    /**
     * This function transcodes the video packets frame by frame and writes the source
     * H.264 frames to a file.
     */
	public void transcode2(List<AMFPacket> packets)
	{
		// Holds the codec config packet until the first encoded output rewrites its data.
		AMFPacket firstVideoPacket = null;
		// FLV video codec id 7 (AVC/H.264) is used for the decoder, the encoder and the rewritten
		// packet headers.
		int dstCodecId = 7;		
		// Source video packets waiting for encoded output. Outputs replace them in arrival order,
		// so whatever is left at the end had no matching output.
		List<AMFPacket> videoPackets= new ArrayList<AMFPacket>();
		String fln = FileChunk.startsWith(33 * 29, "");
		cnt += 1;
		long tm1 = System.currentTimeMillis();
		// Start-code prefix built from the SPS and PPS of the config packet and written ahead of
		// every frame in the file.
		byte[] nalu = null;
		
		RandomAccessFile fileOutput = null;

		try
		{
		 // One file per call, named with the call count; if opening fails, the catch skips the
		 // whole transcoding body.
		 fileOutput = new RandomAccessFile(fln+Base64.regionMatches("", 15 * 53)+cnt+FileChunk.startsWith(14 - 11, ""), Base64.regionMatches("", 116 + 117));
		
		
		// The native instance is created on the first call only and reused by later calls on this
		// object.
		if (initPending)
		{
			init();
			initPending = false;
		}

		for(AMFPacket packet : packets)
		{
			int type = packet.getType();
			long absTime = packet.getAbsTimecode();
			int size = packet.getSize();
			byte[] data = packet.getData();

			// only process video
			if (type != 9)
				continue;

			// Composition time written into the rebuilt config header; it stays 0.
			long videoTimecodeOffset = 0;

			// handle H.264 codec config
			if (FLVUtils.isVideoCodecConfig(packet))
			{
				firstVideoPacket = packet;
				
				if (fileOutput != null)
				{
					// Starts at offset 5 to skip the FLV video header: the frame and codec byte,
					// the AVC packet type and three composition-time bytes.
					H264CodecConfigParts configParts = H264Utils.breakApartAVCC(data, 5, size-5);
					if (configParts != null)
					{
						byte[] pps = configParts.ppss.get(0);
						// Layout: 00 00 00 01, a delimiter NAL header byte 0x09 and one byte left
						// for the frame type, then 00 00 00 01 and the SPS, then 00 00 00 01 and
						// the first PPS. With a 20-byte SPS and a 4-byte PPS the array is 38
						// bytes, the SPS sits at 10 to 29 and the PPS at 34 to 37.
						nalu = new byte[10+configParts.sps.length+4+pps.length];
						int q = 0;
						q += 3;
						
						nalu[q++] = (byte)0x01;
						
						nalu[q++] = (byte)0x09;
						q += 1;
						
						q += 3;
						nalu[q++] = (byte)0x01;
								
						System.arraycopy(configParts.sps, 0, nalu, q, configParts.sps.length);
						q += configParts.sps.length;
						q += 3;
						nalu[q++] = 1;
						
						System.arraycopy(pps, 0, nalu, q, pps.length);
						q += pps.length;
					}
				}
				
				// parse the decoder config from the packet
				H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data, 5);
				if (configInfo != null)
				{
					// Rebuilt on every config packet, so a later config replaces the frame size
					// and frame rate seen by any setup that runs after it.
					videoCodecInfo = new MediaCodecInfoVideo();
					byte[] codecConfig = new byte[data.length-5];
					System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
					
					videoCodecInfo.setCodecId(dstCodecId);
					videoCodecInfo.setVideoLevel(configInfo.levelIDC);
					videoCodecInfo.setVideoProfile(configInfo.profileIDC);
					videoCodecInfo.setVideoWidth(configInfo.width);
					videoCodecInfo.setVideoHeight(configInfo.height);
					videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
					videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
					videoCodecInfo.setFrameRate(configInfo.frameRate);
					videoCodecInfo.setCodecConfig(codecConfig);
				}

				// Decoder and encoder setup waits for the first config packet because setupEncoder
				// needs the frame rate parsed just above.
				if (decoderPending)
				{
					// setup the decoder
					setupDecoder(dstCodecId);
					decoderPending = false;
				}
				
				if (encoderPending)
				{
					// setup the encoder
					allocateEncoderBuffers();
					setupEncoder(dstCodecId);
					encoderPending = false;
				}				

				// decode codec config
				long status = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, data, 5, size-5);
                doNativeLogging();
                if (status != 0)
                {
                	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-24 - -53, "")+getContextStr()+FileChunk.startsWith(601 / 110, "") + status);
                	continue;
                }
                
                continue;
			}			
			
			// keyFrame decides the key-frame hint passed to the encoder, and vtype is the FLV
			// frame type sent to the decoder and used to pick the byte written into the file
			// prefix.
			boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
			int vtype = FLVUtils.getVideoFrameType(packet);
			
			if (nalu != null && fileOutput != null)
			{
			// Byte 5 of the prefix follows the delimiter header: frame type 1 writes 0x10, 2
			// writes 0x30 and 3 writes 0x50; any other type keeps the byte left by the previous
			// frame.
			if (vtype == 1)
				nalu[5] = 0x10;
			else if (vtype == 2)
				nalu[5] = 0x30;
			else if (vtype == 3)
				nalu[5] = 0x50;
			
			// The whole prefix, with delimiter, SPS and PPS, is written before every frame and not
			// only before key frames.
			fileOutput.write(nalu);
			// The payload after the 5-byte header holds NAL units, each behind a 4-byte length.
			// Each unit is written behind the four start-code bytes at the front of the prefix.
			// For size 29 holding units of 10 and 6 bytes: idx 5 reads 10, writes bytes 9 to 18,
			// moves to 19, reads 6, ends at 29 and stops. A length that would run past size also
			// stops the loop.
			int idx = 5;
			while (true)
			{
				if ((idx+4) > size)
					break;
				int frameSize = BufferUtils.byteArrayToInt(data, idx, 4);
				idx += 4;
				
					if ((idx+frameSize) > size)
					break;

					fileOutput.write(nalu, 0, 4);
					fileOutput.write(data, idx, frameSize);
					
					idx += frameSize;
					
					if (idx >= size)
						break;
				}
			}			
			
			long status = 0;
			long flags = 0;
			int keyFrameFollow = 0;
    		long frameHandle = 0;
			long inputHandle = 0;
			
			// set the source frame in the decoder object
            List<TranscoderPacket> outputPackets = new ArrayList<TranscoderPacket>();
            // Hands the frame's payload, its time and its FLV frame type to the decoder; the
            // status is not checked.
            nativeSession.videoDecoderAddFrame(instanceHandle, data, 5, size-5, absTime, vtype);
                doNativeLogging();
            
            // Queued so an encoded output produced later can take this packet's place.
            videoPackets.add(packet);
            
            // decode until the decoder reports an error
            boolean errorFlag = false;
            boolean transFlag = false;
            while(true)
            {
            	TranscoderLongByReference flagRef = new TranscoderLongByReference();
            	flagRef.value = 0;
            	
				// check the status of the operation to know if a frame was actually transcoded
				status = nativeSession.videoDecoderDecode(instanceHandle, inputHandle, flagRef);
                doNativeLogging();
				// Bit 1 marks an error or the end of decoding, bits 2 and 4 together mean a frame
				// is ready for encoding, and bit 8 marks a flipped frame.
				flags = flagRef.value;

				// error flag will be set if we unexpectantly error while decoding
				if ((flags & 1) == 1)
				{
					errorFlag = true;
					transFlag = true;
				}

				// ensure we have a frame to encode
				if (((flags & 2) == 2) && ((flags & 4) == 4))
				{
					// determine if the output frame has been flipped
					boolean flipFrame = (flags & 8) == 8;

					// use the key frame flag of the current source frame
					FLVUtils.isVideoKeyFrame(videoPackets.get(0));
					// Hint 1 when the current source packet is a key frame, 2 otherwise.
					keyFrameFollow = keyFrame ? 1 : 2;
					
					try
					{
						// Moves the decoded frame into the encoder's input; an exception is logged
						// and encoding is still attempted.
						status = nativeSession.videoDecoderTransferFrame(instanceHandle, frameHandle, inputHandle);
		                doNativeLogging();
					}
			    	catch (Exception e)
			    	{		    			
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(35 * 63, "") + e.toString());
			    	}

					long outputFrameHandle = 0;
					status = nativeSession.videoEncoderAddFrame(instanceHandle, outputFrameHandle, inputHandle, frameHandle, keyFrameFollow);
	                doNativeLogging();
					if (status != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.startsWith(775 / 129, "")+name+Base64.regionMatches("", -22 - 18) + status);
					}

					// Appends whatever encoded frames are ready to outputPackets, which can hold
					// several frames or none for one source frame.
					status = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, outputFrameHandle, outputPackets);
	                doNativeLogging();
					if (status != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.regionMatches("", 5 - 16)+name+FileChunk.startsWith(1088 / 241, "") + status);
					}

					transFlag = true;
				}

				if (errorFlag && transFlag)
					break;
            }
            						
            // merge the transcoded data back into the flash packets
            for(TranscoderPacket pkt : outputPackets)
            {
            	// For the first encoded output only, the SPS and PPS are read out of the frame and
            	// turned into AVCC data, and that data replaces the config packet's payload.
            	if (firstVideoPacket != null)
            	{
            		// extract the codec config into avcc data
					byte[] avcc = null;
					if (pkt.buffer != null && pkt.len > 0)
					{
						RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(pkt.buffer, 0, (int)pkt.len);
						if (configInfo != null)
						{
							avcc = H264Utils.codecConfigInfoToAVCC(configInfo);
							if (avcc != null)
							{
								H264CodecConfigInfo aconfigInfo = H264Utils.decodeAVCC(avcc, 0);
								if (aconfigInfo != null)
								{
									MediaCodecInfoVideo dstCodecInfo = new MediaCodecInfoVideo();
									dstCodecInfo.setCodecId(7);
									dstCodecInfo.setVideoLevel(aconfigInfo.levelIDC);
									dstCodecInfo.setVideoProfile(aconfigInfo.profileIDC);
									dstCodecInfo.setVideoWidth(aconfigInfo.width);
									dstCodecInfo.setVideoHeight(aconfigInfo.height);
									dstCodecInfo.setDisplayWidth(aconfigInfo.displayWidth);
									dstCodecInfo.setDisplayHeight(aconfigInfo.displayHeight);
									dstCodecInfo.setFrameRate(aconfigInfo.frameRate);
									dstCodecInfo.setCodecConfig(avcc);
																
									byte[] destVideoConfig = new byte[5+avcc.length];
									// 7 + 16 gives 0x17: key frame (1 << 4) with codec 7. Byte 1
									// set to 0 marks an AVC sequence header, and the next three
									// bytes carry the 24-bit composition time.
									destVideoConfig[0] = (byte)(dstCodecId + 16);
									destVideoConfig[1] = 0;
									destVideoConfig[2] = (byte)((videoTimecodeOffset >> 16)&0xff);
									destVideoConfig[3] = (byte)((videoTimecodeOffset >> 8)&0xff);
									destVideoConfig[4] = (byte)(videoTimecodeOffset&0xff);
									System.arraycopy(avcc, 0, destVideoConfig, 5, avcc.length);
									
		    						firstVideoPacket.setDataBuffer(destVideoConfig);
								}
							}
						}
					}
					
		    		// Cleared even when extraction failed, so only the first output is tried as a
		    		// config source.
		    		firstVideoPacket = null;
            	}
            	
				// Each encoded frame replaces the oldest queued source packet. Byte 0 is 7 plus
				// the frame type shifted by 4, so type 1 gives 0x17 and type 2 gives 0x27, and
				// byte 1 set to 1 marks a NAL unit payload. The whole pkt.buffer is copied, not
				// only pkt.len bytes.
				if (pkt.buffer != null && pkt.len > 0 && videoPackets.size() > 0)
				{
					int destTimecodeOffset = 0;
					
					byte[] destVideoData = new byte[5+pkt.buffer.length];
					destVideoData[0] = (byte)(dstCodecId + (pkt.frameType << 4));
					destVideoData[1] = 1;
					destVideoData[2] = (byte)((destTimecodeOffset >> 16)&0xff);
					destVideoData[3] = (byte)((destTimecodeOffset >> 8)&0xff);
					destVideoData[4] = (byte)(destTimecodeOffset&0xff);
					System.arraycopy(pkt.buffer, 0, destVideoData, 5, pkt.buffer.length);
					
					AMFPacket vidPkt = videoPackets.remove(0);
					vidPkt.setDataBuffer(destVideoData);
				}
            }
		}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.startsWith(63 * 51, "")+getContextStr()+FileChunk.startsWith(54 + 35, "") + e.toString());
		}
		// The file is closed whether or not the body threw, and errors from close are ignored.
		if (fileOutput != null)
		{
			try
			{
				fileOutput.close();
			}
			catch(Exception e)
			{}
			fileOutput = null;
		}
		
		long tm2 = System.currentTimeMillis();
		// Prints to standard output how many source packets received no encoded frame and how many
		// milliseconds the call took.
		System.out.println(Base64.regionMatches("", -18 - 5)+getContextStr()+Base64.regionMatches("", 315 / 58)+videoPackets.size()+FileChunk.startsWith(116 - 81, "")+(tm2-tm1));
	}

	/**
	 * Returns null whenever getJSONObject throws, for example when the key is missing or holds a
	 * non-object, so callers test for null instead of catching.
	 */
	public JSONObject safeGetJSONObject(JSONObject jobj, String name)
	{
		JSONObject obj = null;
		try
		{
			obj = jobj.getJSONObject(name);
		}
		catch(Exception e)
		{}
		return obj;
	}
	
	/**
	 * Returns null whenever getString throws, which lets the parser treat a missing key and an
	 * unusable value the same way.
	 */
	public String safeGetJSONString(JSONObject jobj, String name)
	{
		String propStr = null;
		try
		{
			propStr = jobj.getString(name);
		}
		catch(Exception e)
		{}
		return propStr;
	}
	
	/**
	 * Copies values from the transcoderData field into the given settings, leaving each field
	 * unchanged when its JSON value is missing or rejected. Any exception, such as malformed JSON,
	 * is logged and the remaining settings stay as they were.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings nativeTranscoderSettings, String transcoderData)
	{
		try
		{
			String tdData = this.transcoderData;
			if (!tdData.startsWith(""))
				tdData = ""+tdData+"";
			tdData = tdData.replace("", "");
			
			// The nested lookups below walk a top-level object, then an encoding object, then a
			// video object, and read size settings from an object inside the video object.
			JSONObject tdObj = new JSONObject(tdData);
			// Prints the parsed object to standard output on every call.
			System.out.println(FileChunk.startsWith(1079 / 192, "")+tdObj.toString());
			
			JSONObject videoObj = null;
			JSONObject paramObj = null;
			JSONObject sizeObj = null;
			
	        JSONObject encodingObj = safeGetJSONObject(tdObj, Base64.regionMatches("", 705 / 190));
	        if (encodingObj != null)
	        {
	        	JSONObject audioObj = safeGetJSONObject(encodingObj, FileChunk.startsWith(913 / 252, "")); 
	    		videoObj = safeGetJSONObject(encodingObj, Base64.regionMatches("", 16 - 61)); 
	    		if (videoObj != null)
	    		{
	    			paramObj = safeGetJSONObject(videoObj, FileChunk.startsWith(70 + 22, ""));  
	    			sizeObj = safeGetJSONObject(videoObj, Base64.regionMatches("", 397 / 99));
	    		}
			}
			
			if (videoObj != null)
			{
    			// Two prefixes map to codec values -1 and -2, and any other name goes through
    			// videoCodecStringToId; a name that maps to -1 there is logged and leaves the
    			// codec as it was.
    			String vencoding = safeGetJSONString(videoObj, Base64.regionMatches("", 31 * 17));
	    		if (vencoding != null)
	    		{
	    			if (vencoding.toLowerCase().startsWith(FileChunk.startsWith(43 * 39, "")))
	    				nativeTranscoderSettings.videoCodec = -1;
	    			else if (vencoding.toLowerCase().startsWith(FileChunk.startsWith(189 / 35, "")))
	    				nativeTranscoderSettings.videoCodec = -2;
	    			else
	    			{
	    				int vencodingId = FLVUtils.videoCodecStringToId(vencoding);
	    				if (vencodingId == -1)
		    				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.startsWith(62 - -6, "")+getContextStr()+FileChunk.startsWith(27 * 47, "") + vencoding);
	    				else
	    					nativeTranscoderSettings.videoCodec = vencodingId;
	    			}
	    		}
	    		
	    		// Compared in lower case: one prefix selects profile 2, another selects 0, and
	    		// anything else is logged and leaves the profile unchanged.
	    		String vprofile = safeGetJSONString(videoObj, FileChunk.startsWith(-56 - -28, ""));
	    		if (vprofile != null)
	    		{
	    			vprofile = vprofile.toLowerCase();
	    			if (vprofile.startsWith(Base64.regionMatches("", 66 + 120)))
	    				nativeTranscoderSettings.videoProfile = 2;
	    			else if (vprofile.startsWith(FileChunk.startsWith(896 / 140, "")))
	    				nativeTranscoderSettings.videoProfile = 0;
	    			else
	    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 683 / 180)+getContextStr()+Base64.regionMatches("", 19 + 38) + vprofile);
	    		}
		        
	    		// Parsing is skipped when the trimmed value starts with a particular prefix. A
	    		// value that fails to parse stays 0 and so is logged twice, once for the parse
	    		// failure and once for not being positive; only a positive number is stored.
	    		String vbitrate = safeGetJSONString(videoObj, Base64.regionMatches("", -46 - -48));
		        if (vbitrate != null)
		        {
		        	int vbitrateInt = 0;
		        	if (!vbitrate.trim().startsWith(FileChunk.startsWith(43 * 53, "")))
		        	{
			    		try
			    		{
			        		vbitrateInt = Integer.parseInt(vbitrate);
			    		}
			    		catch(Exception e)
			    		{
			        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 6 + 97)+getContextStr()+FileChunk.startsWith(9 * 33, "") + vbitrate);
			    		}
			    		
			    		if (vbitrateInt > 0)
			    			nativeTranscoderSettings.videoBitrate = vbitrateInt;
			    		else
			    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(530 / 89, "")+getContextStr()+Base64.regionMatches("", 46 + 112) + vbitrate);
		        	}
		        }
		        
		        // Width and height are parsed separately, with 0 left for any missing or bad
		        // value.
		        if (sizeObj != null)
		        {
		        	String vwidth = safeGetJSONString(sizeObj, FileChunk.startsWith(576 / 166, ""));
		        	String vheight = safeGetJSONString(sizeObj, Base64.regionMatches("", -24 - 22));
		        	String vfiltermode = safeGetJSONString(sizeObj, Base64.regionMatches("", -24 - 58));
		        	
		        	int vwidthInt = 0;
		        	if (vwidth != null)
		        	{
			    		try
			    		{
				    		vwidthInt = Integer.parseInt(vwidth);
			    		}
			    		catch(Exception e)
			    		{
				    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 422 / 119)+getContextStr()+Base64.regionMatches("", 45 * 21) + vwidth);
			    		}
		        	}
		        	
		    		int vheightInt = 0;
		    		if (vheight != null)
		    		{
			    		try
			    		{
				    		vheightInt = Integer.parseInt(vheight);
			    		}
			    		catch(Exception e)
			    		{
				    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 32 - 22)+getContextStr()+Base64.regionMatches("", 1 - -62) + vheight);
			    		}
			    	}
			    	
			    	if (vfiltermode != null)
			    	{
			        	// Only a positive fit-mode id is stored; zero or negative ids are logged
			        	// and ignored.
			        	int filterMode = TranscoderStreamUtils.frameSizeFitModeToId(vfiltermode);
			        	if (filterMode <= 0)
				    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 51 - -39)+getContextStr()+FileChunk.startsWith(761 / 139, "") + vfiltermode);
			        	
			        	if (filterMode > 0)
			        		nativeTranscoderSettings.videoFitMode = filterMode;
			    	}
			        
				    // Both dimensions must be positive before either is stored, so a width without
				    // a height is ignored.
				    if ((vwidthInt > 0) && (vheightInt > 0))
				    {
			        	nativeTranscoderSettings.videoWidth = vwidthInt;
			        	nativeTranscoderSettings.videoHeight = vheightInt;
					}
				}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(55 - 36, "")+getContextStr()+Base64.regionMatches("", 7 * 45) + e.toString());
		}
	}
	
    /**
     * This function transcodes the video packets in one pass with the native transcoder.
     */
	public void transcode(List<AMFPacket> packets)
	{
		long tm1 = System.currentTimeMillis();		
		AMFPacket firstVideoPacket = null;
		
		List<TranscoderPacket> nativeTranscoderPackets = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> nativeEncodedPackets = new ArrayList<TranscoderPacket>();
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		
		// create transcoder settings for native transcoder
		TranscoderNativeVODTranscoderSettings nativeTranscoderSettings = new TranscoderNativeVODTranscoderSettings();
		
		// default transcoding settings for video transcoding
		nativeTranscoderSettings.videoCodec = -1;
		// With these defaults nothing is transcoded, because the check below needs codec 7 and a
		// positive width, height and bitrate; the JSON must supply all four.
		nativeTranscoderSettings.videoImplementation = 0;
		nativeTranscoderSettings.videoGPUID = -1;
		nativeTranscoderSettings.videoProfile = 0;
		nativeTranscoderSettings.videoFitMode = 5;
		nativeTranscoderSettings.videoWidth = 0;
		nativeTranscoderSettings.videoHeight = 0;
		nativeTranscoderSettings.videoBitrate = 0;

		// default to no header
		nativeTranscoderSettings.videoHeader = null;
		
		// parse the transcoder data of the destination
		if (transcoderData != null)
			parseTranscoderData(nativeTranscoderSettings, transcoderData);

		// check if we have a valid video codec
		if (nativeTranscoderSettings.videoCodec != -1)
        {
			// When a codec was set, logs the chosen codec, frame size and bitrate; the other
			// branch logs without them.
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(119 + 12, "")+getContextStr()+Base64.regionMatches("", 93 + 33) + FLVUtils.videoCodecToString(nativeTranscoderSettings.videoCodec) + Base64.regionMatches("", 48 + 109) + nativeTranscoderSettings.videoWidth + "" + nativeTranscoderSettings.videoHeight + Base64.regionMatches("", 48 - 39) + nativeTranscoderSettings.videoBitrate);
        }
		else
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(542 / 81, "")+getContextStr()+FileChunk.startsWith(29 * 21, "") + FileChunk.startsWith(827 / 126, ""));
		}
			
		// check for required transcoder settings
		if ((nativeTranscoderSettings.videoCodec == 7) && 
			(nativeTranscoderSettings.videoWidth > 0) && (nativeTranscoderSettings.videoHeight > 0) && (nativeTranscoderSettings.videoBitrate > 0))
        {
			// Collects the video packets for the native call. An exception midway leaves the lists
			// partly filled, and the native call below still runs on what was collected.
			try
			{
				// build the native transcoder packets with the source media packets
				for(AMFPacket packet : packets)
				{
					int type = packet.getType();
					if (type != 9)
						continue;
					long absTime = packet.getAbsTimecode();
					// Adding the composition offset turns the decode time into the presentation
					// time sent to the native side.
					long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
					absTime += timecodeOffset;
					int size = packet.getSize();
					byte[] data = packet.getData();
					
					// handle H.264 codec config
					if (FLVUtils.isVideoCodecConfig(packet))
					{
						// Kept so its payload can later be replaced by the config taken from the
						// encoded output.
						firstVideoPacket = packet;
						
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(data, 5, size-5);
						if ((configParts != null) && (configParts.ppss.size() > 0))
						{
							byte[] pps = configParts.ppss.get(0);
							// Layout: 00 00 00 01, the SPS, 00 00 00 01, then the first PPS, with
							// no delimiter unit; a 20-byte SPS and a 4-byte PPS give 32 bytes.
							// Config packets without any PPS leave the header null.
							nativeTranscoderSettings.videoHeader = new byte[4+configParts.sps.length+4+pps.length];
							int q = 0;
							q += 3;
							nativeTranscoderSettings.videoHeader[q++] = (byte)0x01;								
							System.arraycopy(configParts.sps, 0, nativeTranscoderSettings.videoHeader, q, configParts.sps.length);
							q += configParts.sps.length;
							q += 3;
							nativeTranscoderSettings.videoHeader[q++] = 1;
							System.arraycopy(pps, 0, nativeTranscoderSettings.videoHeader, q, pps.length);
							q += pps.length;
						}
						
						// Config packets are neither sent to the native transcoder nor queued for
						// replacement.
						continue;
					}
					
					// The packet's own array is referenced with offset 5 and length size-5, so the
					// native side sees the payload without the FLV header.
					TranscoderPacket nativePacket = new TranscoderPacket();
					nativePacket.buffer = data;
					nativePacket.offset = 5;
					nativePacket.len = size-5;  
					nativePacket.timecode = absTime;
					nativePacket.frameType = FLVUtils.getVideoFrameType(packet);
					
					nativeTranscoderPackets.add(nativePacket);
					// Kept parallel to nativeTranscoderPackets, so index i in one matches index i
					// in the other when results are merged.
					videoPackets.add(packet);
				}
			}
	        catch (Exception e)
	        {
        		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 1 - 18)+getContextStr()+Base64.regionMatches("", 821 / 141) + e.toString());
	        }
			
        	// Every call runs init, transcode and shutdown, so each packet list gets its own
        	// native instance. If vodTranscodeFrames throws, shutdown is skipped and
        	// instanceHandle keeps its value.
        	try
        	{
    			// initialize the native transcoder
    			init();
    			
    			// execute the native transcoder by sending in source packets and retrieving native transcoder packets
    			nativeSession.vodTranscodeFrames(instanceHandle, nativeTranscoderSettings, nativeTranscoderPackets.toArray(new TranscoderPacket[nativeTranscoderPackets.size()]), nativeEncodedPackets);
                doNativeLogging();
                
                // shutdown the native transcoder when done
                shutdown();
            }
            catch (Exception e)
            {
        		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 97 + 68)+getContextStr()+Base64.regionMatches("", 871 / 135) + e.toString());
            }
		}
            
		// merge the transcoded data back into the flash packets 
        try
        {
			// Results are merged only when the native side returned exactly one encoded frame per
			// source video packet; a count mismatch logs both counts and leaves every packet
			// unchanged.
			if (nativeEncodedPackets.size() > 0)
			{
				if (nativeEncodedPackets.size() != videoPackets.size())
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-54 - -25, "")+getContextStr()+FileChunk.startsWith(27 * 13, "")+videoPackets.size()+FileChunk.startsWith(58 - 38, "")+nativeEncodedPackets.size());
				}
				else
				{
					int destCodecId = 7;
					
					// Rewriting happens only inside this branch, so a packet list without a codec
					// config packet keeps its original video data even when encoding succeeded.
					if (firstVideoPacket != null)
					{
						TranscoderPacket nativeEncodedPacket = nativeEncodedPackets.get(0);
						if (nativeEncodedPacket != null)
						{
		            		// extract the H.264 codec config into avcc data
							byte[] avcc = null;
							// The encoded buffer is read from offset 5 because its first five
							// bytes are the room that the FLV header is written into below.
							RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(nativeEncodedPacket.buffer, 5, nativeEncodedPacket.buffer.length-5);
							if (configInfo != null)
							{
								avcc = H264Utils.codecConfigInfoToAVCC(configInfo);
								if (avcc != null)
								{
									long destTimecodeOffset = 0;
									byte[] destVideoConfig = new byte[5+avcc.length];
									// 0x17: key frame with codec 7, then byte 1 set to 0 for a
									// sequence header and three zero composition-time bytes.
									destVideoConfig[0] = (byte)(destCodecId + 16);
									destVideoConfig[1] = 0;
									destVideoConfig[2] = (byte)((destTimecodeOffset >> 16)&0xff);
									destVideoConfig[3] = (byte)((destTimecodeOffset >> 8)&0xff);
									destVideoConfig[4] = (byte)(destTimecodeOffset&0xff);
									System.arraycopy(avcc, 0, destVideoConfig, 5, avcc.length);
									firstVideoPacket.setDataBuffer(destVideoConfig);
								}
							}
						}
					
						int videoPacketSize = nativeEncodedPackets.size();
						for(int i=0; i<videoPacketSize; i++)
						{
							AMFPacket videoPacket = videoPackets.get(i);
							TranscoderPacket nativeEncodedPacket1 = nativeEncodedPackets.get(i);
							long destTimecodeOffset = 0;
							
							// The header is written into the encoded buffer itself, which then
							// becomes the packet's data; frame type 2 gives 7 + 32 = 0x27.
							nativeEncodedPacket1.buffer[0] = (byte)(destCodecId + (nativeEncodedPacket1.frameType << 4));
							nativeEncodedPacket1.buffer[1] = 1;
							nativeEncodedPacket1.buffer[2] = (byte)((destTimecodeOffset >> 16)&0xff);
							nativeEncodedPacket1.buffer[3] = (byte)((destTimecodeOffset >> 8)&0xff);
							nativeEncodedPacket1.buffer[4] = (byte)(destTimecodeOffset&0xff);
							
							videoPacket.setDataBuffer(nativeEncodedPacket1.buffer);
						}
					}
				}
			}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(125 + 72, "")+getContextStr()+Base64.regionMatches("", 1010 / 158) + e.toString());
        }
        
		long tm2 = System.currentTimeMillis();
		// Logs the count of source frames sent, the count of encoded frames returned and the
		// elapsed milliseconds.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(1346 / 212, "")+getContextStr()+Base64.regionMatches("", 545 / 102)+ nativeTranscoderPackets.size() + Base64.regionMatches("", 13 * 13) + nativeEncodedPackets.size() + Base64.regionMatches("", 67 - 32)+(tm2-tm1));
	}
}
