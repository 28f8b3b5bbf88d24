/*
 * Relays DVR repeater items from a live stream packetizer to a client's output stream, framing
 * each item as chunked messages in the RTMP chunk layout. init reads the packetizer and repeater
 * names and DVR properties, and close releases the stream locks that the first play call may take.
 * Each play call pulls the items after nextSequence from the DVR stream manager, or its initial
 * items when the packetizer id changes. It adds a heartbeat item when the stream has been idle,
 * then serializes the items and writes them through packetOutput. State kept between calls
 * includes nextSequence, lastPacketizerId, lastSendTime, the warning flags and the reused
 * workBuffer.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
    
	private boolean debugEnabled = false;
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to request next; -1 after a packetizer change, otherwise the last sent item's
	 * sequence plus one.
	 */
	private long nextSequence = -1L;
	/**
	 * Scratch buffer for chunk headers and extended timecodes, grown by checkWorkBuffer to at
	 * least the client's send chunk size.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1 so the first play call always counts as a packetizer change and sends the
	 * initial items.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * The two warning flags make each failure log once until a later call passes both checks and
	 * sets them back to true.
	 */
	private boolean missingWarningPending = true;
	private boolean encryptionWarningPending = true;
	/**
	 * Default of 4000 ms, overridable by a DVR property; a value of zero or less turns heartbeats
	 * off.
	 */
	private int heartBeatIntervalMs = 4000;
	/**
	 * -1 until the first send, so no heartbeat is added before anything has been sent.
	 */
	private long lastSendTime = -1L;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{	
		super.init(stream, streams);
		this.stream = stream;
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		this.appInstance = streams.getAppInstance();
		WMSProperties props = this.appInstance.getDvrProperties();
		// Both settings fall back to the field's current value when the DVR properties do not
		// override it.
		heartBeatIntervalMs = props.getPropertyInt(Base64.regionMatches("", 2491), heartBeatIntervalMs);
		debugEnabled = props.getPropertyBoolean(FileChunk.startsWith(86, ""), debugEnabled);
		
    	// Decided once here; play takes the repeater stream lock only when this is true.
    	hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
    	if (debugEnabled)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(29, ""),Base64.regionMatches("", 5), getContextStr(), packetizerName, repeaterName, hasLivePacketizer));
	}
	
	@Override
	public void close()
	{
		// Releases the repeater locks before the base close runs; play takes them only on its
		// first call.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Only grows the buffer and never shrinks it; for example, a 128-byte buffer and plen 4096
	 * give a new 4096-byte array, and the old contents are dropped.
	 */
	protected void checkWorkBuffer(int plen)
	{
		boolean createBuffer = false;
		if (workBuffer == null)
			createBuffer = true;
		else if (workBuffer.length < plen)
			createBuffer = true;
		if (createBuffer) {
			workBuffer = new byte[plen];
		}		
		
	}


	/**
	 * This overload writes nothing and always reports 0 bytes.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long statsArray[])
	{
		return 0;
	}	

	public int play(OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long statsArray[])
	{
		int bytesSent = 0;

		if (firstPlay)
		{
	    	if (debugEnabled)
	    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(777, ""), FileChunk.startsWith(1551, ""), getContextStr(), hasLivePacketizer));
	    	
	    	if (hasLivePacketizer)
	    	{
				String streamName = stream.getName();
				String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	    		// The lock is keyed by the media caster name mapped from this stream's name and is
	    		// taken only on the first play call.
	    		streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, packetizerName, repeaterName, Base64.regionMatches("", 4));
	    	}
    		
    		firstPlay = false;
		}
		
		// Read on every call because the client's chunk size can change between calls.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = stream.getName();

			ILiveStreamPacketizer streamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
			// With no packetizer yet, the call returns 0 and clears the warning flag without
			// logging.
			if (streamPacketizer == null)
			{
				if (missingWarningPending)
				{
					missingWarningPending = false;
				}					
				
				return bytesSent;
			}

			// Items are only served when the packetizer is a DVR stream manager; any other
			// packetizer yields no output.
			if (streamPacketizer instanceof DvrStreamManagerBase)
			{			
				IDvrStreamManager streamManager = (IDvrStreamManager)streamPacketizer;
				IDvrStreamStore dvrStore = streamManager.getDefaultStreamingStore();
				
				// can't play switched off
				if (dvrStore == null || !dvrStore.canPlay())
				{
					// Logged once per outage, with the application, instance and stream names
					// joined together.
					if (missingWarningPending)
					{
						String appStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(4, ""), FileChunk.startsWith(1365, ""), appStreamName, dvrStore));
						missingWarningPending = false;
					}		
					
					return bytesSent;
				}
	

				String encryptionRepeaterSharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
				
				// can't play encrypted dvr because no encryption key was supplied 
				if (StringUtils.isEmpty(encryptionRepeaterSharedSecret) && dvrStore.hasEncryption())
				{
					if (encryptionWarningPending)
					{
						String appStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(6, ""), FileChunk.startsWith(103, ""), appStreamName, FileChunk.startsWith(-10, "")));
						encryptionWarningPending = false;			
					}
					return bytesSent;
				}
				
				// Both checks passed, so the next failure of either kind will be logged again.
				missingWarningPending = true;
				encryptionWarningPending = true;
				List<DvrRepeaterHolder> itemBuffer = new ArrayList<DvrRepeaterHolder>();

				int packetizerId = streamPacketizer.getLiveStreamPacketizerId();
				// A changed id, including the first call, sends a repeater message, whose text
				// depends on whether a positive id was seen before, then the manager's initial
				// items, and restarts sequencing.
				if (lastPacketizerId != packetizerId)
				{
		    		if (debugEnabled)
		    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(77, ""), Base64.regionMatches("", 76), stream.getContextStr(), lastPacketizerId, packetizerId));
					itemBuffer.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? FileChunk.startsWith(168, "") : Base64.regionMatches("", 218)));
					streamManager.getInitialRepeaterItems(itemBuffer);
					nextSequence = -1;
				}
				else
					streamManager.getRepeaterItemsDvr(itemBuffer, nextSequence);
				
				lastPacketizerId = packetizerId;
				
				// Heartbeat example: interval 4000, last send at 10000 ms, now 14500 ms and no
				// items gives 4500 > 4000, so an active manager adds a heartbeat item and the
				// items are fetched again.
				if (heartBeatIntervalMs > 0 && itemBuffer.size() == 0 && lastSendTime > 0 && (System.currentTimeMillis() - lastSendTime) > heartBeatIntervalMs)
				{
					if (streamManager.isActive())
					{
	            		streamManager.addRepeaterHeartBeatItem();
	            		streamManager.getRepeaterItemsDvr(itemBuffer, nextSequence);
					}
        		}
				
				int itemCount = itemBuffer.size();
				if (itemCount > 0)
				{
					bytesSent += sendRepeaterItems(itemBuffer, encryptionRepeaterSharedSecret, out, amfAudioObj, amfVideoObj, amfDataObj, statsArray);
					// The list's last item sets the resume point; if its sequence is 41, the next
					// call asks for items from 42.
					nextSequence = itemBuffer.get(itemCount-1).getSequence()+1;
					lastSendTime = System.currentTimeMillis();
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure in the pass is logged, and the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(3, "")+ex.toString());
			ex.printStackTrace();
		}

		return bytesSent;
	}
	
	/**
	 * Both no-argument play variants report success without doing anything.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder with the shared secret, skips holders that serialize to null, and
	 * writes all of them on the video object's channel; an exception stops the remaining holders.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> holders, String encKey, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long statsArray[])
	{
		int bytesSent = 0;
		
		try
		{
			for(DvrRepeaterHolder holder : holders)
			{
				DvrRepeaterHolderSerialized holderData = holder.serialize(encKey);
				if (holderData == null)
					continue;
				
				packetOutput(out, holderData.getHeader(), holderData.getHoffset(), holderData.getHlen(), holderData.getData(), holderData.getDoffset(), holderData.getDlen(), holderData.getTimecode(), holderData.getType(), amfVideoObj, workBuffer, sendChunkSize);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 117)+ex.toString());
		}
		
		return bytesSent;
	}
	
	public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj mediaAMFObj, byte[] byteBuffer, int chunkSize)
	{
		int bytesSent = 0;
 
		try
		{
			int channel = mediaAMFObj.getId();
			int src = 1;
			int dataLen = hlen + dlen;

			// An absolute timecode is used when the channel object is new or the timecode moved
			// backwards. For example, with a stored 5000, timecode 5040 is sent as relative 40,
			// while 4900 is sent as absolute 4900.
			boolean absTimecodeUsed = mediaAMFObj.isNew();
			
			IFasterByteArrayWriteReference faster = null;
			if (out instanceof IFasterByteArrayWriteReference)
				faster = (IFasterByteArrayWriteReference)out;
	
			absTimecodeUsed = absTimecodeUsed ? true : timecode < mediaAMFObj.getAbsTimecode();
	
			long timecodeRel = absTimecodeUsed ? timecode : (timecode - mediaAMFObj.getAbsTimecode());
			mediaAMFObj.setAbsTimecodeLong(timecode);
			mediaAMFObj.setNew(false);
			
			boolean tcAbs = absTimecodeUsed;
			boolean preventMoof = false;
	
			int ts = 0;
	
			// max timestamp = 16777215
			long timecodeWrite = (timecodeRel & 0xffffff);
			// Only the low 24 bits fit the header; the all-ones value 0xffffff is written as 0.
			if (timecodeWrite == 0xffffff)
				timecodeWrite = 0;
	
			// Byte 0 holds the channel id; the format bits are ORed in later once the header
			// length is known.
			byteBuffer[ts++] = (byte) (0xff & channel);
	
			if (timecodeWrite >= 0xffffff)
			{
				byteBuffer[ts++] = (byte) 0xff;
				byteBuffer[ts++] = (byte) 0xff;
				byteBuffer[ts++] = (byte) 0xff;
				preventMoof = true;
			} else
			{
				byteBuffer[ts++] = (byte) (0xff & (timecodeWrite >> 16));
				byteBuffer[ts++] = (byte) (0xff & (timecodeWrite >> 8));
				byteBuffer[ts++] = (byte) (0xff & (timecodeWrite));
			}
	
			// Three-byte big-endian length of header plus data; for example, 300 is written as
			// 0x00 0x01 0x2C.
			byteBuffer[ts++] = (byte) (0xff & (dataLen >> 16));
			byteBuffer[ts++] = (byte) (0xff & (dataLen >> 8));
			byteBuffer[ts++] = (byte) (0xff & (dataLen));
	
			byteBuffer[ts++] = (byte) type;
	
			mediaAMFObj.setSize(dataLen);
			mediaAMFObj.setType(type);
			mediaAMFObj.setTimecode(absTimecodeUsed ? 0 : timecodeRel);
			
			// Adds stream id 1 as four little-endian bytes, which makes the header 12 bytes
			// instead of 8; the later ts < 12 tests depend on that length.
			if (tcAbs || mediaAMFObj.getSrc()!=src) //write SRC when it changes or the timecode is absolute
			{
				byteBuffer[ts++] = (byte) (0xff & src);
				byteBuffer[ts++] = (byte) (0xff & (src >> 8));
				byteBuffer[ts++] = (byte) (0xff & (src >> 16));
				byteBuffer[ts++] = (byte) (0xff & (src >> 24));
				mediaAMFObj.setSrc(src);
			}
	
			mediaAMFObj.setLastSentAbsTimecode(absTimecodeUsed);
	
			// Channels 64 and up need a 2-byte basic header (iid up to 255) or a 3-byte one; for
			// example, channel 70 gives iid 6 and two bytes. Byte 0 of byteBuffer is then skipped.
			if (channel >= 64)
			{
				int hbytes;
	
				int iid = channel - 64;
				if (iid > 255)
					hbytes = 3;
				else
					hbytes = 2;
	
				byte finBuf[] = new byte[hbytes];
				if (ts < 12)
					finBuf[0] = (byte) (0x40 + (hbytes - 2));
				finBuf[1] = (byte) (0xff & iid);
				if (hbytes == 3)
					finBuf[2] = (byte) (0xff & (iid >> 8));
					
				if (faster != null)
				{
					faster.write(finBuf, 0, finBuf.length, true);
					byte sendBuf[] = new byte[ts - 1];
					System.arraycopy(byteBuffer, 1, sendBuf, 0, ts - 1);		
					faster.write(sendBuf, 0, sendBuf.length, true);
				} else
				{
					out.write(finBuf, 0, finBuf.length);
					out.write(byteBuffer, 1, ts - 1);
				}
				bytesSent += ts + finBuf.length - 1;
			} else
			{
				// An 8-byte header carries no stream id and is marked with 0x40 in its top bits.
				if (ts < 12)
					byteBuffer[0] |= 0x40;
				if (faster != null)
				{
					byte sendBuf[] = new byte[ts];
					System.arraycopy(byteBuffer, 0, sendBuf, 0, ts);
					faster.write(sendBuf, 0, sendBuf.length, true);
				} else
					out.write(byteBuffer, 0, ts);
				bytesSent += ts;
			}
	
	
			// When set, the full timecode follows the header as four big-endian bytes.
			if (preventMoof)
			{
				byteBuffer[0] = (byte) (0xff & (timecodeRel >> 24));
				byteBuffer[1] = (byte) (0xff & (timecodeRel >> 16));
				byteBuffer[2] = (byte) (0xff & (timecodeRel >> 8));
				byteBuffer[3] = (byte) (0xff & (timecodeRel));
				if (faster != null)
				{
					byte sendBuf[] = new byte[4];
					System.arraycopy(byteBuffer, 0, sendBuf, 0, 4);
					faster.write(sendBuf, 0, sendBuf.length, true);
				} else
					out.write(byteBuffer, 0, 4);
				bytesSent = 4;
			}
	
			
			// The payload is cut into pieces of at most chunkSize bytes, header bytes first and
			// then data bytes.
			if (dataLen > 0)
			{
				int payLen = hlen + dlen;
				int doff = 0;
				int hoff = 0;
	
				do
				{
					// Every piece after the first gets a continuation header with 0xc0 top bits,
					// one byte for low channels or hbytes for extended ones.
					if (hoff + doff > 0)
					{
						if (channel >= 64)
						{
							int hbytes;
		
							int iid = channel - 64;
							if (iid > 255)
								hbytes = 3;
							else
								hbytes = 2;
				
							byteBuffer[0] = (byte) (0xc0 + (hbytes - 2));
							byteBuffer[1] = (byte) (0xff & iid);
							if (hbytes == 3)
								byteBuffer[2] = (byte) (0xff & (iid >> 8));
						
							if (faster != null)
							{
								byte sendBuf[] = new byte[hbytes];
								System.arraycopy(byteBuffer, 0, sendBuf, 0, hbytes);
								faster.write(sendBuf, 0, sendBuf.length, true);
							} else
								out.write(byteBuffer, 0, hbytes);
							bytesSent += hbytes;
						} else
						{
							byteBuffer[0] = (byte) (0xff & channel | 0xc0);
							
							if (faster != null)
							{
								byte[] sendBuf = new byte[1];
								System.arraycopy(byteBuffer, 0, sendBuf, 0, 1);
								faster.write(sendBuf, 0, sendBuf.length, true);
							} else
								out.write(byteBuffer, 0, 1);
							bytesSent += 1;
						}
	
						if (preventMoof)
						{
							byteBuffer[0] = (byte) (0xff & (timecodeRel >> 24));
							byteBuffer[1] = (byte) (0xff & (timecodeRel >> 16));
							byteBuffer[2] = (byte) (0xff & (timecodeRel >> 8));
							byteBuffer[3] = (byte) (0xff & (timecodeRel));
	
							if (faster != null)
							{
								byte sendBuf[] = new byte[4];
								System.arraycopy(byteBuffer, 0, sendBuf, 0, 4);
								faster.write(sendBuf, 0, sendBuf.length, true);
							} else
								out.write(byteBuffer, 0, 4);
							bytesSent = 4;
						}
					}
	
					// Example: hlen 5, dlen 300 and chunk 128 send 5 header bytes plus 123 data
					// bytes, then 128 data bytes, then 49 data bytes.
					int sendLen = chunkSize;
					if (sendLen > payLen - (hoff + doff))
						sendLen = payLen - (hoff + doff);
					if (sendLen > 0)
					{
						if (hoff < hlen)
						{
							int packetLen = sendLen;
							if (packetLen > (hlen - hoff))
								packetLen = hlen - hoff;
							if (faster != null)
								faster.write(header, hoffset + hoff, packetLen, true);
							else
								out.write(header, hoffset + hoff, packetLen);
							hoff += packetLen;
							bytesSent += packetLen;
							sendLen -= packetLen;
						}
	
						if (sendLen > 0)
						{
							if (doff < dlen)
							{
								int packetLen = sendLen;
								if (packetLen > (dlen - doff))
									packetLen = dlen - doff;
			
								if (faster != null)
									faster.write(data, doffset + doff, packetLen, true);
								else
									out.write(data, doffset + doff, packetLen);
								doff += packetLen;
								bytesSent += packetLen;
								sendLen -= packetLen;
							}
						}
					}
				} while (hoff + doff < payLen);
			}
		}
		catch(Exception ex)
		{
			// Write failures are logged, and the count reached so far is returned.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 42)+ex.toString());
			ex.printStackTrace();
		}	
	
		return bytesSent;
	}

	/**
	 * Joins the application name, instance name and stream name for log lines, with a fixed text
	 * when there is no application instance.
	 */
	public String getContextStr()
	{
		String ret;
		if (appInstance != null)
			ret = appInstance.getApplication().getName()+""+appInstance.getName()+"";
		else
			ret = Base64.regionMatches("", -63);
		if (stream != null)
			ret += stream.getName();
		return ret;
	}

}
