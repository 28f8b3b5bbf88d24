/*
 * Runs one output of a transcoding session: it publishes an output stream through a Publisher and
 * keeps the onMetadata data for that stream in step with the encoder's output. init builds and
 * publishes a new publisher without holding the lock, then swaps it in under the lock and tears
 * down any earlier one. reset, close and shutdown act on that publisher with rising effect, and
 * only shutdown drops it. Metadata moves in two steps: the update methods store their inputs and
 * call updateWaitingOnMetadata, which merges them into a pending AMF list. sendOnMetadataUpdate
 * later serializes that list into a packet and hands it to the session's data encoder worker
 * registered under this destination's name. Every mutable field is read and written while holding
 * the single lock object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination {
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Monitor for every field access in this class; getLock hands it out so outside code can
	 * synchronize on the same object.
	 */
	private Object lock = new Object();
	
	private MediaCodecInfoVideo encodeCodecInfoVideo = null;
	private MediaCodecInfoAudio encodeCodecInfoAudio = null;
	/**
	 * Raw payload of the most recent source onMetadata packet; updateWaitingOnMetadata parses it
	 * afresh on each call instead of reusing an earlier parse.
	 */
	private byte[] onMetadataBytes = null;
	/**
	 * Bytes of the list last taken by sendOnMetadataUpdate, recorded before any leading item is
	 * inserted; an unforced rebuild is queued only when its bytes differ from these.
	 */
	private byte[] lastSentOnMetadata = null;
	/**
	 * List waiting for sendOnMetadataUpdate; null means there is nothing to send.
	 */
	private AMFDataList pendingOnMetadata = null;
	/**
	 * Absolute timecode used for the next sent packet; it stays -1 until an update is first
	 * queued.
	 */
	private long timecode = -1;
	/**
	 * When true, sendOnMetadataUpdate sends the list as is, without inserting its extra leading
	 * item; it is cleared after every send.
	 */
	private boolean skipSetDataFrame = false;
	/**
	 * Both codec config flags start true, and reset and close set them back to true; this class
	 * only stores them for its accessors.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	/**
	 * One-shot flags: the getAndClear methods return true once and then leave them false until a
	 * setter re-arms them.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;



	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination) {
		super();
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();
		// Splits the configured stream name into a name and an extension, passing a fixed default
		// argument; the name may still hold a variable that init expands.
		String[] dstInfo = ModuleUtils.decodeStreamExtension(destination.getStreamName(), FileChunk.startsWith(50 + 32, ""));
		this.dstStreamName = dstInfo[0];
		this.dstStreamExt = dstInfo[1];
	}
	
	public Object getLock() {
		return lock;
	}
	
	public Publisher getPublisher() {
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.srcStreamName = stream.getName();			
			Map<String, String> vars = new HashMap<String, String>();
			// Places the source stream name in the variable map under a fixed key, so the
			// destination name template can refer to the source name.
			vars.put(FileChunk.startsWith(1143 / 243, ""), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, vars);
		}
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.regionMatches("", 1126 / 188)+appInstance.getContextStr()+"" + stream.getName() + FileChunk.startsWith(-41 - -38, "") + dstStreamName);
		// Stays null only when createInstance itself throws; in that case the current publisher is
		// left in place below.
		Publisher tmpPublisher = null;
		try
		{
			tmpPublisher = Publisher.createInstance(appInstance);
			tmpPublisher.setFileExtension(dstStreamExt);
			tmpPublisher.setStreamType(appInstance.getStreamType());
			tmpPublisher.createStream();
			IMediaStream stream1 = tmpPublisher.getStream();
			stream1.setTranscodeResult(true);
			// toByteArray gives the big-endian two's-complement form, which can carry a leading
			// zero byte; the hex of these bytes goes into the hashed string.
			byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			
			String uniqueStr = dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(sinfo)+FileChunk.startsWith(9*41, "");
			// getBytes uses the platform default charset, so non-ASCII names can hash differently
			// on different platforms.
			byte[] uniqueBytes = uniqueStr.getBytes();
			// The shift sum equals seed * 16777619 (2+16+128+256+16777216, plus the original
			// seed), the 32-bit FNV multiplier; each byte is multiplied in and then XORed.
			// Example: starting from 0x7fffffff, the multiply wraps to 0x7EFFFE6D, and XOR with
			// 'a' (0x61) gives 0x7EFFFE0C.
			int seed = 0x7fffffff;
			int i=0;
			while(i < uniqueBytes.length) {
				// Bytes are signed, so a byte of 0x80 or above sign-extends and the XOR also flips
				// the upper 24 bits.
				int tbyte = uniqueBytes[i];
				int mix = (seed<<1) + (seed<<4) + (seed<<7) + (seed<<8) + (seed<<24);
				seed += mix;
				seed ^= tbyte;
				i+=1;
			}
			
			// Clearing the sign bit keeps the value passed to setTss non-negative.
			int tsshash = seed & 0x7fffffff;
			((MediaStream)stream1).setTss(tsshash);
			
			tmpPublisher.publish(dstStreamName);
			appInstance.getStreams().addLicense(stream1, 2);
		}
		catch(Exception e)
		{
			// A failure is only logged and printed; it is not rethrown, so callers cannot tell
			// from the call whether publishing worked.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(50 - -32, "")+appInstance.getContextStr()+""+stream.getName()+Base64.regionMatches("", 748 / 108)+dstStreamName+Base64.regionMatches("", 55 * 7)+e.toString());
			e.printStackTrace();
		}
		
		synchronized(lock)
		{
			if(tmpPublisher != null)
			{
				// The old publisher is unpublished and closed before the new one replaces it; a
				// failure while tearing down is logged and the swap still goes ahead.
				if(publisher != null)
				{
					try {
						publisher.unpublish();
						publisher.close();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(-17 - 13, "")+dstStreamName+FileChunk.startsWith(37 * 51, "")+e.toString());
						e.printStackTrace();
					}
				}
				publisher = tmpPublisher;
			}
		}
	}
	
	/**
	 * Re-arms both codec config flags and resets timecodes on the published stream when that
	 * stream supports IMediaStreamTimecodeControl; the publisher itself is kept.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if(publisher != null)
			{
				try 
				{
					IMediaStream pubStream = publisher.getStream();
					if (pubStream != null && pubStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)pubStream).resetTimecodes();
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(412 / 116, "")+dstStreamName+Base64.regionMatches("", 76 + 25)+e.toString());
					e.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * Closes the published stream but keeps the publisher assigned; setOpen(true) right after
	 * close leaves the stream object flagged as open.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if(publisher != null)
			{
				try 
				{
					IMediaStream pubStream = publisher.getStream();
					if (pubStream != null) {
						pubStream.close();
						pubStream.setOpen(true);							
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(63 * 29, "")+dstStreamName+FileChunk.startsWith(63 * 19, "")+e.toString());
					e.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * Unpublishes and closes the publisher, then clears the field even if that failed, so
	 * getPublisher returns null until init runs again.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if(publisher != null)
			{
				try {
					publisher.unpublish();
					publisher.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(39 - 22, "")+dstStreamName+FileChunk.startsWith(113 + 117, "")+e.toString());
					e.printStackTrace();
				}
			}			
			publisher = null;
		}
	}

	public String getName() {
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination() {
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination) {
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName() {
		synchronized(lock)
		{
			return srcStreamName;
		}
	}


	public String getDstStreamExt() {
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}


	public String getDstStreamName() {
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * The rebuild runs with isSendOnMetadata false, so it queues a new list only if the result
	 * differs from what was last sent. It takes the lock again on its own, so another thread can
	 * act between the two steps.
	 */
	public void updateEncodeCodecInfoVideo(long timecode,MediaCodecInfoVideo encodeCodecInfo) {
		synchronized(lock)
		{
			this.encodeCodecInfoVideo = encodeCodecInfo;
		}
		updateWaitingOnMetadata(timecode,false);
	}

	public void updateEncodeCodecInfoAudio(long timecode,MediaCodecInfoAudio encodeCodecInfo) {
		synchronized(lock)
		{
			this.encodeCodecInfoAudio = encodeCodecInfo;
		}
		updateWaitingOnMetadata(timecode,false);
	}

	/**
	 * Passing isSkipSetDataFrame false forces the rebuilt list to be queued and sent without its
	 * leading item. Passing true queues it only when it changed, and lets the leading item be
	 * inserted.
	 */
	public void updateOnMetadata(AMFPacket onMetadataAMFPacket, long timecode, boolean isSkipSetDataFrame) {
		boolean send;
		synchronized(lock)
		{
			this.onMetadataBytes = onMetadataAMFPacket.getData();
			send = !isSkipSetDataFrame;
		}
		updateWaitingOnMetadata(timecode,send);		
	}
	
	/**
	 * Rebuilds the whole metadata list from the stored source bytes and the current codec info.
	 * When the source bytes are missing or fail to parse, it starts from a fresh list. Nothing is
	 * sent here; the result only becomes pending.
	 */
	public void updateWaitingOnMetadata(long newtimecode, boolean isSendOnMetadata) {

		synchronized(lock)
		{
			AMFDataList list = null;
			IAMFDataObj obj = null;
			AMFDataArray obcList = null;
			if(this.onMetadataBytes != null)
			{
				try 
				{
					byte[] data = this.onMetadataBytes;
					if(data.length > 0)
					{
						int offset = 0;
						// A single leading zero byte is skipped before AMF parsing.
						if(data[offset]==0x00)
							offset++;
						AMFDataList parsedList = new AMFDataList(data, offset, data.length - offset);
						// At least two items are required and the first must be a string. If it
						// matches one fixed name it is skipped, and the next string must then
						// match a second name, compared case-insensitively.
						if(parsedList.size() > 1 && parsedList.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							int pos=0;
							String str = parsedList.getString(0);
							if(str.equals(Base64.regionMatches("", 863/159)))
								pos++;
							if(parsedList.size() > pos+1 && parsedList.get(pos).getType() == AMFData.DATA_TYPE_STRING)
							{
								String str1 = parsedList.getString(pos);
								if(str1.equalsIgnoreCase(Base64.regionMatches("", 1098/169)))
								{
									list = parsedList;
									// the metadata object follows the matched name
									if(list.size() > pos+1)
										obj = (IAMFDataObj)list.get(pos+1);
								}
							}
						}
					}				
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches("", 9 + 85)+this.name+Base64.regionMatches("", 1019 / 254)+e.toString());
				}
			}

			// With no usable source metadata, a new list is built from a fixed name item and an
			// empty mixed array, which the steps below fill in.
			if(obj == null)
				obj = new AMFDataMixedArray();
			if(list == null)
			{
				list = new AMFDataList();
				list.add(new AMFDataItem(FileChunk.startsWith(40 - -9, "")));
				list.add((AMFData)obj);
			}

			// The per-track entries live in an array under a fixed key in the metadata object, and
			// that array is created when absent.
			if(obj != null) 
				obcList = (AMFDataArray)obj.get(FileChunk.startsWith(63 + 33, ""));
			if(obcList == null) {
				obcList = new AMFDataArray();
				obj.put(Base64.regionMatches("", -4 - 48), obcList);
			}

			// When video is transcoded, the source's video keys are stripped so that only values
			// from the encoder's output remain.
			if(!this.destination.isVideoPassThru())
			{
				obj.remove(FileChunk.startsWith(77 - 5, ""));
				obj.remove(FileChunk.startsWith(736 / 126, ""));
				obj.remove(Base64.regionMatches("", 37 * 13));
				obj.remove(Base64.regionMatches("", 41 * 53));
				obj.remove(Base64.regionMatches("", 43 * 11));
				obj.remove(FileChunk.startsWith(5 * 29, ""));
				obj.remove(FileChunk.startsWith(17 * 9, ""));
				obj.remove(FileChunk.startsWith(-42 - 37, ""));
				obj.remove(Base64.regionMatches("", 455 / 114));
				
				if(obcList != null)
				{
					// Scans from the end and removes only the last entry whose type matches, then
					// stops. Each rebuild removes one entry and adds at most one, so a single
					// video entry is kept.
					int i=obcList.size()-1;
					while(i >=0) {
						AMFDataObj param = (AMFDataObj) obcList.get(i);
						String paramType = param.getString(FileChunk.startsWith(25 - -45, ""));
						if(paramType != null) {
							if(paramType.equalsIgnoreCase(Base64.regionMatches("", -56 - -63))) {
								obcList.remove(i);
								break;
							}
						}
						i -= 1;
					}
				}
				
				// Sizes default to the encoder's values. Only when width and height are both at
				// most zero are they taken from the decoded codec configuration. Example: 0x0 from
				// the encoder and 1280x720 in the config gives 1280x720 for all three size pairs.
				if(this.encodeCodecInfoVideo != null)
				{
					int dstInWidth = this.encodeCodecInfoVideo.getVideoWidth();
					int dstInHeight = this.encodeCodecInfoVideo.getVideoHeight();
					int dstVidWidth = this.encodeCodecInfoVideo.getVideoWidth();
					int dstVidHeight = this.encodeCodecInfoVideo.getVideoHeight();
					int dstDisplayWidth = this.encodeCodecInfoVideo.getDisplayWidth();
					int dstDisplayHeight = this.encodeCodecInfoVideo.getDisplayHeight();
					double frameRate = 0;
					
					AMFDataObj param = new AMFDataObj();
					param.put(FileChunk.startsWith(21 + 62, ""), "");
					byte[] codecConfig = this.encodeCodecInfoVideo.getCodecConfig();
					if (codecConfig !=null) {
						// Only codec id 7 has its codec configuration decoded here; any other id
						// gets just the codec string and the encoder's sizes.
						switch(this.encodeCodecInfoVideo.getCodecId())
						{
						case 7:
							try
							{
								H264CodecConfigParts aif_cc = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if(aif_cc != null)
								{
									String profileLevelId = aif_cc.getProfileLevelIdStr();
									String spropParameterSets = aif_cc.getSpropParameterSetsStr();
									param.put(FileChunk.startsWith(671 / 97, ""), profileLevelId);
									param.put(Base64.regionMatches("", 71 + 36), spropParameterSets);							
								}
								H264CodecConfigInfo info = H264Utils.decodeAVCC(codecConfig);
								if(info != null)
								{
									param.put(FileChunk.startsWith(680 / 120, ""), info.toString());
									if(dstVidWidth <= 0 && dstVidHeight <= 0)
									{
										dstVidWidth = info.displayWidth;
										dstVidHeight = info.displayHeight;
										dstInWidth = info.width;
										dstInHeight = info.height;
										dstDisplayWidth = info.displayWidth;
										dstDisplayHeight = info.displayHeight;												
									}
									frameRate = info.frameRate;
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches("", 569 / 131)+this.name+Base64.regionMatches("", 1492 / 222)+e.toString());
							}

							break;
						}
					}
					
					obj.put(Base64.regionMatches("", -49 - 22), FLVUtils.videoCodecToMetaDataString(this.encodeCodecInfoVideo.getCodecId()));
					// Size keys are written only when both values are positive, so a half-known
					// size adds no size keys.
					if(dstVidWidth > 0 && dstVidHeight > 0)
					{
						obj.put(Base64.regionMatches("", 46 - 48), new AMFDataItem(dstVidWidth));
						obj.put(Base64.regionMatches("", 595 / 160), new AMFDataItem(dstVidHeight));
						obj.put(Base64.regionMatches("", 31 * 21), new AMFDataItem(dstInWidth));
						obj.put(FileChunk.startsWith(95 + 119, ""), new AMFDataItem(dstInHeight));
						obj.put(Base64.regionMatches("", 63 - 46), new AMFDataItem(dstDisplayWidth));
						obj.put(Base64.regionMatches("", 861 / 247), new AMFDataItem(dstDisplayHeight));
					}
					if(frameRate > 0)
						obj.put(Base64.regionMatches("", 500 / 83), new AMFDataItem(frameRate));
					
					TranscoderStreamDestinationVideo videoDst = this.destination.getVideo();
					if(videoDst != null)
					{
						int dstVideoKbps = videoDst.getBitrate();
						if(dstVideoKbps > 0)
						{
							// Integer division by 1024; for example a bitrate of 2500000 is stored
							// as 2441.
							obj.put(FileChunk.startsWith(1445 / 235, ""), new AMFDataItem(dstVideoKbps/1024));
						}
					}
					obcList.add(param);
				}
			}

			// Handled the same way as video: source audio keys and the last matching audio entry
			// are removed before a new entry is built from the encoder's audio info.
			if(!this.destination.isAudioPassThru())
			{
				obj.remove(Base64.regionMatches("", 4 - 32));
				obj.remove(Base64.regionMatches("", 56 + 94));
				obj.remove(Base64.regionMatches("", 53 * 15));
				obj.remove(FileChunk.startsWith(49 * 17, ""));
				
				if(obcList != null)
				{
					int i=obcList.size()-1;
					while(i >=0) {
						AMFDataObj param = (AMFDataObj) obcList.get(i);
						String paramType = param.getString(Base64.regionMatches("", 34 + 50));
						if(paramType != null) {
							if(paramType.equalsIgnoreCase(Base64.regionMatches("", -36 - 49))) {
								obcList.remove(i);
								break;
							}
						}
						i -= 1;
					}
				}
				
				if(this.encodeCodecInfoAudio != null)
				{
					AMFDataObj param = new AMFDataObj();
					param.put(Base64.regionMatches("", 622 / 166), "");
					
					int dstAudioChannels = this.encodeCodecInfoAudio.getAudioChannels();
					int dstAudioSampleRate = this.encodeCodecInfoAudio.getAudioSampleFrequency();
					byte[] codecConfig = this.encodeCodecInfoAudio.getCodecConfig();
					if(codecConfig != null) {
						// The codec configuration is always stored as hex whenever it is present.
						// For codec id 10 it is also decoded, and the decoded channel count and
						// sample rate replace the encoder's values.
						param.put(FileChunk.startsWith(95 + 116, ""), BufferUtils.encodeHexString(codecConfig));
						switch(this.encodeCodecInfoAudio.getCodecId())
						{
						case 10:
							try
							{
								AACFrame aif_aac = AACUtils.decodeAACCodecConfig(codecConfig, 0);
								if(aif_aac != null) {
									param.put(FileChunk.startsWith(52 - -4, ""), aif_aac.toString());
									dstAudioChannels = aif_aac.getChannels();
									dstAudioSampleRate = aif_aac.getSampleRate();
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches("", 304 / 63)+this.name+FileChunk.startsWith(21 - 26, "")+e.toString());
							}
							break;
						}
					}
					String basicInfo = FLVUtils.audioCodecToMetaDataString(this.encodeCodecInfoAudio.getCodecId());

					// Unlike the video sizes, channels and sample rate are written even when they
					// are zero.
					obj.put(Base64.regionMatches("", 1 - -45), new AMFDataItem(dstAudioChannels));
					obj.put(FileChunk.startsWith(43 + 116, ""), new AMFDataItem(dstAudioSampleRate));
					obj.put(FileChunk.startsWith(3 - 40, ""), new AMFDataItem(basicInfo));
					TranscoderStreamDestinationAudio audioDst = this.destination.getAudio();
					if(audioDst != null)
					{
						int dstAudioKbps = audioDst.getBitrate();
						if(dstAudioKbps > 0)
						{
							obj.put(Base64.regionMatches("", -2 - -42), new AMFDataItem(dstAudioKbps/1024));
						}
					}
					
					obcList.add(param);
				}
			}

			// Adds a summary row built from the destination's configured settings rather than from
			// the encoded output. The bitrate string takes precedence over the numeric bitrate,
			// and the keyframe interval is added only when it does not follow the source.
			if(this.session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata()) {
				AMFDataObj tRow = new AMFDataObj();
				TranscoderStreamDestinationAudio audio = this.destination.getAudio();
				if(audio != null) {
					if(audio.isPassThrough())
						tRow.put(Base64.regionMatches("", 27 + 61), "");
					else
						tRow.put(FileChunk.startsWith(51 - 5, ""), FLVUtils.audioCodecToString(audio.getCodec()));
					if(audio.getBitrateStr() != null) {
						tRow.put(FileChunk.startsWith(25 + 102, ""), audio.getBitrateStr());
					}else {
						tRow.put(FileChunk.startsWith(1018 / 239, ""), audio.getBitrate());
					}
					if(!audio.isPassThrough()) {
						tRow.put(FileChunk.startsWith(-63 - 9, ""), audio.getEncodingParameters().size() > 0);
					}
				}

				TranscoderStreamDestinationVideo video = this.destination.getVideo();
				if(video != null) {
					if(video.isPassThrough())
						tRow.put(FileChunk.startsWith(-48 - -8, ""), "");
					else
						tRow.put(Base64.regionMatches("", 174 / 45), FLVUtils.videoCodecToString(video.getCodec()));
					if(video.getBitrateStr() != null) {
						tRow.put(Base64.regionMatches("", 57 * 63), video.getBitrateStr());
					}else {
						tRow.put(FileChunk.startsWith(54 - 30, ""), video.getBitrate());
					}
					if(!video.isPassThrough()) {
						tRow.put(FileChunk.startsWith(1234 / 206, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(video.getCodec(),video.getImplementation()));
						tRow.put(FileChunk.startsWith(58 + 2, ""), video.getProfile().toUpperCase());
						tRow.put(Base64.regionMatches("", 340 / 113), TranscoderStreamUtils.frameSizeFitModeToString(video.getFrameSizeFitMode()));
						tRow.put(Base64.regionMatches("", 1228 / 249), video.getFrameSizeWidth());
						tRow.put(FileChunk.startsWith(697 / 103, ""), video.getFrameSizeHeight());
						tRow.put(FileChunk.startsWith(2 - 50, ""), video.isKeyFrameIntervalFollowSource());
						if(!video.isKeyFrameIntervalFollowSource())
							tRow.put(FileChunk.startsWith(54 + 89, ""), video.getKeyFrameIntervalInterval());
						tRow.put(FileChunk.startsWith(930 / 213, ""), video.getEncodingParameters().size() > 0);
					}
				}
				// The row stays empty, and is left out, when the destination has neither audio nor
				// video settings.
				if(tRow.size() > 0) {
					obj.put(Base64.regionMatches("", 63 * 17), tRow);
				}
			}


			byte[] list_bytes =  null;
			try {
				// If serialization fails, list_bytes stays null and nothing is queued.
				list_bytes = list.serialize();
			}catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.startsWith(610 / 132, "")+this.name+FileChunk.startsWith(62 - 6, "")+e.toString());
			}

			if(list_bytes != null)
			{
				// A forced update is always queued. An unforced one is queued only when it differs
				// from the last sent bytes, not from an earlier pending list. skipSetDataFrame is
				// only ever set here, so after a forced update, a later changed update before the
				// send still skips the leading item.
				if(isSendOnMetadata || ! Arrays.equals(list_bytes,lastSentOnMetadata)) {	
					this.pendingOnMetadata = list;
					this.timecode = newtimecode;	
					if(isSendOnMetadata) {
						this.skipSetDataFrame = true;
					}
				}
			}
		}
	}

	/**
	 * Takes the pending list under the lock, then builds and hands off the packet outside it. The
	 * pending list and the skip flag are cleared even when serialization throws.
	 */
	public void sendOnMetadataUpdate() {
		
		AMFPacket p = null;
		byte[] newOnMetaDataBytes = null;
		synchronized(lock)
		{
			if(this.pendingOnMetadata != null)
			{
				try
				{
					newOnMetaDataBytes = this.pendingOnMetadata.serialize();
					// Recorded before the leading item is added, so later comparisons in
					// updateWaitingOnMetadata use the list without that item.
					this.lastSentOnMetadata = newOnMetaDataBytes;
					
					if(!this.skipSetDataFrame) {
						this.pendingOnMetadata.add(0, new AMFDataItem(Base64.regionMatches("", 43 * 49)));
						// If this second serialization throws, the bytes from the first
						// serialization are still sent below.
						newOnMetaDataBytes = this.pendingOnMetadata.serialize();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches("", 451 / 120)+this.name+FileChunk.startsWith(35 * 51, "")+e.toString());	
				}
				this.pendingOnMetadata = null;
				this.skipSetDataFrame = false;
			}
		}

		if(newOnMetaDataBytes != null)
		{
			p = new AMFPacket(18, 0, newOnMetaDataBytes.length);
			// Uses the timecode stored by the update that last queued a list.
			p.setAbsTimecode(timecode);
			p.addData(newOnMetaDataBytes, 0, newOnMetaDataBytes.length);
			
			// The worker is looked up by this destination's name; if none is registered, the
			// update is dropped.
			TranscoderWorkerDataEncoder encoderWorker = this.session.getDataEncoderWorker(this.name);
			if(encoderWorker != null)
				encoderWorker.addPassThroughOnMetadataUpdate(p);
		}
	}	
	
	public boolean isSendPublisherCodecConfigVideo() {
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo) {
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio() {
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio) {
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio() {
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Reads the flag and clears it in one locked step, so among concurrent callers only one sees
	 * true for each time it is armed.
	 */
	public boolean getAndClearLogEncoderStartAudio() {
		boolean log;
		synchronized(lock)
		{
			log = logEncoderStartAudio;
			logEncoderStartAudio = false;
		}		
		return log;
	}

	/**
	 * Setting this back to true re-arms the one-shot audio start log.
	 */
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio) {
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo() {
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same read-and-clear as the audio version, for the video encoder start log.
	 */
	public boolean getAndClearLogEncoderStartVideo() {
		boolean log;
		synchronized(lock)
		{
			log = logEncoderStartVideo;
			logEncoderStartVideo = false;
		}
		return log;
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo) {
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}

	
}
