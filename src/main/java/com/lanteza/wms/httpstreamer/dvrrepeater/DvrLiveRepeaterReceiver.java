/*
 * Rebuilds each repeated DVR command from video packets that arrive in pieces, decodes the full
 * payload as a DvrRepeaterHolder and applies it to the DVR stream manager behind the stream's live
 * packetizer. Audio and data packets are only counted, never stored. init works out the stream and
 * packetizer names that resetPacketizer, addVideoData and close use to look up, rebuild and remove
 * that packetizer, so it must run before any packet arrives. The first video packet recreates the
 * packetizer as a repeater edge before any payload is applied.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	 private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	 
	 private boolean debugLogging = false;
		
	 private IMediaStream stream = null;
	 private byte[] videoBuffer = null;
	 private String streamName = null;
	 private String packetizerName = null;
	 private IApplicationInstance appInstance = null;
	 private boolean firstVideo = true;
	 private boolean reportErrors = true;
	 
	 public DvrLiveRepeaterReceiver()
	 {
	 			
	 }
	 	 
	 @Override
	 public void init(IMediaStream stream)
	 {
		 super.init(stream);
		 this.stream = stream;
		 appInstance = stream.getStreams().getAppInstance();
		 // The current field value, false, serves as the default when the DVR properties do not
		 // set the flag.
		 debugLogging = appInstance.getDvrProperties().getPropertyBoolean(FileChunk.startsWith(279 / 46, ""), debugLogging);
		 
		 streamName = this.stream.getName();
		 // A base name that contains the looked-for marker is decoded through LiveMediaStreamURL;
		 // if decoding returns null, the full original stream name is kept rather than the base
		 // name.
		 String baseStreamName = MediaCasterItem.parseIdString(streamName).getName();
		 if (baseStreamName.indexOf(Base64.regionMatches("", -39 - 58)) >= 0)
		 {
			 String multiPacketizerStreamName = LiveMediaStreamURL.decodeURLToStreamName(baseStreamName);
			 if (multiPacketizerStreamName != null)
				 streamName = multiPacketizerStreamName;
		 }
		 else
		 {
			 streamName = baseStreamName;
		 }
		 packetizerName = this.stream.getLiveStreamPacketizer();
		 
		 if (debugLogging)
			 WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 63 * 45), FileChunk.startsWith(49 + 43, ""), getContextStr(), streamName, packetizerName));

	 }
	 
	 @Override
	 public void close()
	 {
		 if (debugLogging)
			 WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(454 / 143, ""), Base64.regionMatches("", -47 - 33), getContextStr()));
		 
		 super.close();
		 // Removes the packetizer registered under the names resolved in init.
		 stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	 }
	 
	 
	 private final void resetPacketizer()
	 {
		 MediaStreamMap streams = stream.getStreams();
		 if (debugLogging)
			 WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 369 / 88), FileChunk.startsWith(-57 - 4, ""), getContextStr(), streamName, packetizerName));
		 // Removal and re-creation both happen while the packetizer lock is held, so they run as
		 // one step under that lock.
		 synchronized(streams.getLiveStreamPacketizerLock())
		 {
			 streams.removeLiveStreamPacketizer(streamName, packetizerName);
			 ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			 liveStreamPacketizer.setRepeaterEdge(true);
		 }
	 }

	 /**
	  * Bytes still needed to fill a piece; for example, chunkSize 1000 with level 400 gives 600.
	  */
	 public int getAudioMissing(int chunkSize)
	 {
		 return chunkSize - super.audioLevel;
	 }

	 public int getDataMissing(int chunkSize)
	 {
		 return chunkSize - super.dataLevel;
	 }

	 public int getVideoMissing(int chunkSize)
	 {
		 return chunkSize - super.videoLevel;
	 }

	 public void addAudioData(byte[] src, int srcOff, int len, int totalLength, long timecode)
	 {
		 // Audio is only tallied. The level wraps to 0 once it reaches totalLength; for
		 // totalLength 500 and pieces of 200, 200 and 100, the level goes 200, 400, 0.
		 super.audioLevel += len;
		 if (super.audioLevel >= totalLength)
			 super.audioLevel = 0;
	 }

	 public void addDataData(byte[] src, int srcOff, int len, int totalLength, long timecode)
	 {
		 super.dataLevel += len;
		 if (super.dataLevel >= totalLength)
			 super.dataLevel = 0;
	 }

	 /**
	  * A buffer sized to the whole payload is made only when none is held, which is at the start
	  * of a payload. The level is reset so copying starts at offset 0.
	  */
	 private final void allocateVideoBuffer(int totalLength)
	 {
		 if (videoBuffer == null)
		 {
			 videoBuffer = new byte[totalLength];
			 super.videoLevel = 0;
		 }
	 }

	 public void addVideoData(byte[] src, int srcOff, int len, int totalLength, long timecode)
	 {
		 // The packetizer is rebuilt only once per receiver, since the flag is then cleared.
		 if (firstVideo)
		 {
			 // recreate the packetizer on the first video packet
			 resetPacketizer();
			 firstVideo = false;
		 }
		 
		 allocateVideoBuffer(totalLength);
		 
		 try	 {
			 // Each piece lands at the current fill level. A failed copy is logged, and the level
			 // still advances below.
			 System.arraycopy(src, srcOff, videoBuffer, super.videoLevel, len);
		 }
		 catch(Exception e) {
			 WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 3 * 29), Base64.regionMatches("", 23 * 47), getContextStr(), e.toString()));
		 }
		 
		 super.videoLevel += len;
		 try	 {
			 // Decoding waits until the whole payload has been gathered.
			 if (super.videoLevel >= totalLength && videoBuffer != null)
			 {
				 MediaStreamMap streams = stream.getStreams();
				 ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				 // When the packetizer is not a DvrStreamManagerBase, the assembled payload is
				 // discarded without being applied.
				 if (liveStreamPacketizer != null && liveStreamPacketizer instanceof DvrStreamManagerBase)
				 {
					 IDvrStreamManager dvrStreamManager = (DvrStreamManagerBase)liveStreamPacketizer;
					 dvrStreamManager.touch(System.currentTimeMillis());

					 String repeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					 // An encrypted payload with no shared secret is not decoded. Clearing
					 // reportErrors limits the error to one log line per receiver.
					 if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) && StringUtils.isEmpty(repeaterSharedSecret))
					 {
						 if (reportErrors)
						 {
							 WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 597 / 127), FileChunk.startsWith(-51 - -44, ""), getContextStr(), Base64.regionMatches("", 48 + 45)));
							 reportErrors = false;
						 }
						 
					 }
					 else
					 {
						 DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, repeaterSharedSecret);		 
						 if (repeaterHolder == null)
						 {
							 // A failed decode is reported only when a secret is set, and only
							 // once, because it shares the reportErrors flag.
							 if (reportErrors && !StringUtils.isEmpty(repeaterSharedSecret))
							 {
								 WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 51 * 55), FileChunk.startsWith(39 - 23, ""), getContextStr(), Base64.regionMatches("", 7 * 57)));
								 reportErrors = false;
							 }
						 }
						 else
						 {
							 String repeaterStreamName = repeaterHolder.getVersionedStreamName();
							 
							 if (debugLogging)
								 WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 198 / 56), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));

							 // Each repeater type maps to one stream-manager call, using the
							 // versioned stream name carried in the holder. Unlisted types do
							 // nothing.
							 switch(repeaterHolder.getRepeaterType())
							 {
								case DvrRepeaterHolder.REPEATER_RESET:
									dvrStreamManager.resetStream();
									break;
								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
									dvrStreamManager.initialManifest(repeaterStreamName, repeaterHolder.getManifest());
									break;
								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
									dvrStreamManager.initialManifestEnd(repeaterStreamName);
									break;
								case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
									dvrStreamManager.addManifestEntries(repeaterStreamName, repeaterHolder.getManifestEntries());
									break;
								case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
								{
									DvrManifestEntryRangeGroup manifestEntryRangeGroup = repeaterHolder.getEntryRanges();
									if (debugLogging)
										WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 98 + 113), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), manifestEntryRangeGroup));

									dvrStreamManager.purgeManifestEntries(repeaterStreamName, manifestEntryRangeGroup);
								}
									break;
								case DvrRepeaterHolder.REPEATER_STATE_INFO:
									dvrStreamManager.stateChange(repeaterStreamName, repeaterHolder.getState());
									break;
								case DvrRepeaterHolder.REPEATER_MSG:
								{
									String repeaterMessage = repeaterHolder.getRepeaterMessage();
									// One message value rebuilds the packetizer under the lock and
									// points the local manager at the new instance. A second value
									// records a heartbeat, and any other message is ignored.
									if (repeaterMessage.equals(FileChunk.startsWith(-26 - -40, "")))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerName);
											ILiveStreamPacketizer nliveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
											nliveStreamPacketizer.setRepeaterEdge(true);
											dvrStreamManager = (IDvrStreamManager)nliveStreamPacketizer;
										}
									}
									else if (repeaterMessage.equals(Base64.regionMatches("", 36 - -21)))
									{
										dvrStreamManager.addRepeaterHeartBeatItem();
									}
								}
									break;
							}
						}
					 }
				 }
			 }
		 }
		 catch(Exception e) {
			 WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 49 * 25)+e.toString());
			 e.printStackTrace();
		 }
		 
		 // A completed payload resets the level and drops the buffer, even when decoding failed,
		 // so the next piece starts a new buffer.
		 if (super.videoLevel >= totalLength)
		 {
			 super.videoLevel = 0;
			 videoBuffer = null;
		 }
	 }

	 /**
	  * Builds the log prefix from the application name, instance name and stream name. A fixed
	  * prefix plus the stream name is used when no application instance is set.
	  */
	 public String getContextStr()
	 {
		 String contextStr;
		 if (appInstance != null)
		 {
			 contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		 }else
		 {
			 contextStr = Base64.regionMatches("", -61 - -6)+streamName; 
		 }
		 
		 return contextStr;
	 }

}
