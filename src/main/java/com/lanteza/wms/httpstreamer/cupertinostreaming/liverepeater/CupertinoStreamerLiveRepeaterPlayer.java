/*
 * Plays a live stream for one client by pulling repeater items from a Cupertino live packetizer
 * and writing them as chunked packets to an output stream. init records the stream's packetizer
 * and repeater names and whether the repeater packetizer exists. The first play call then locks
 * the repeater streams, and close releases them. Each play call looks up the packetizer, tracks
 * its id and the next sequence number so only new items are fetched, serializes each item and
 * passes it to packetOutput. packetOutput builds the header in a reused work buffer and splits
 * header and payload into pieces no longer than the client's send chunk size.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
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

public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<CupertinoStreamerLiveRepeaterPlayer> selfClass = CupertinoStreamerLiveRepeaterPlayer.class;
	private IMediaStream stream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * Next sequence number to request from the packetizer; -1 is passed after a reset.
	 */
	private long lastSequence = -1L;
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * -1 until a packetizer has been seen, so the first lookup always counts as a change.
	 */
	private int lastPacketizerId = -1;
	private boolean hasPacketizer = true;

	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean repeaterPacketizerExists = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		this.stream = stream;
		this.liveStreamPacketizerName = this.stream.getLiveStreamPacketizer();
		this.liveStreamRepeaterName = this.stream.getLiveStreamRepeater();
		
		this.appInstance = streams.getAppInstance();
		
		this.repeaterPacketizerExists = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
	}
	
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);

		super.close();
	}
	
	/**
	 * Reallocates only when the buffer is missing or too small; it never shrinks, and the old
	 * contents are not kept.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean checkBuffers = false;

		if (workBuffer == null)
			checkBuffers = true;
		else if (workBuffer.length < size)
			checkBuffers = true;

		if (checkBuffers)
			workBuffer = new byte[size];
	}
	
	/**
	 * This overload does nothing and reports 0 bytes; the overload without a stream argument uses
	 * the stream captured in init.
	 */
	public int play(IMediaStream stream, OutputStream rtmpOutputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		return 0;
	}

	public int play(OutputStream rtmpOutputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		int playedSize = 0;
		
		if (firstPlay)
		{
			// The lock is taken once, on the first play, and only if the repeater packetizer
			// existed at init time.
			if (repeaterPacketizerExists)
			{
				String streamName = stream.getName();
				String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String clientId = FileChunk.startsWith(54 - -52, "");
				streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, clientId);
			}
			
			firstPlay = false;
		}
		
		
		
		// The chunk size is read again on every call and the work buffer is sized to it;
		// packetOutput writes up to 12 header bytes into that buffer.
		sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizerName, false);
			// A missing packetizer only clears hasPacketizer. A packetizer that is not a
			// LiveStreamPacketizerCupertino is ignored.
			if (packetizer == null)
			{
				if (hasPacketizer)
				{
					hasPacketizer = false;
				}
			}
			else
			{
				if (packetizer instanceof LiveStreamPacketizerCupertino)
				{
					hasPacketizer = true;

					int id = packetizer.getLiveStreamPacketizerId();
					List<CupertinoRepeaterHolder> repeaterList = new ArrayList<CupertinoRepeaterHolder>();
					
					// When the id changes, including the first time, the sequence restarts so
					// every item of the new packetizer is fetched. The message placed first
					// depends on whether a previous id above 0 was seen.
					if (lastPacketizerId != id)
					{
						lastSequence = -1;

						// packetizer changed: restart the sequence and queue a resync message first
						repeaterList.add(CupertinoRepeaterHolder.createRepeaterMessage((lastPacketizerId > 0) ? FileChunk.startsWith(687 / 158, "") : Base64.regionMatches("", 59 + 86)));
					}
					lastPacketizerId = id;
					
					((LiveStreamPacketizerCupertino) packetizer).getRepeaterItems(repeaterList,lastSequence);
					
					int repeaterListSize = repeaterList.size();
					if (repeaterListSize > 0)
					{
						playedSize += sendRepeaterItems(repeaterList,rtmpOutputStream,amfAudioObj,amfVideoObj,amfDataObj,statsArray);
						// The next request starts after the last returned item, e.g. items with
						// sequences 40 to 42 leave lastSequence at 43.
						lastSequence = repeaterList.get(repeaterListSize - 1).getSequence() + 1;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged, and the size counted so far is returned.
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.startsWith(1701,"") + e.toString());
		}

		return playedSize;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	
	/**
	 * Items whose serialize returns null are skipped. Every item, whatever its type, uses
	 * amfVideoObj as its packet state.
	 */
	private final int sendRepeaterItems(List<CupertinoRepeaterHolder> repeaterItems,OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		int playedSize = 0;

		try
		{
			for(CupertinoRepeaterHolder item : repeaterItems)
			{
				// try to serialize the repeaterHolder item
				CupertinoRepeaterHolderSerialized itemSerialized = item.serialize();
				if (itemSerialized == null)
					continue;
				
				packetOutput(
						outputStream,
						itemSerialized.getHeader(),itemSerialized.getHoffset(),itemSerialized.getHlen(),
						itemSerialized.getData(),itemSerialized.getDoffset(),itemSerialized.getDlen(),
						itemSerialized.getTimecode(),
						itemSerialized.getType(),amfVideoObj,workBuffer,sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches("", 23 - 10) + e.toString());
		}
		
		return playedSize;
	}

	/**
	 * Writes one packet as a header plus payload pieces. Writes go through
	 * IFasterByteArrayWriteReference when the stream implements it, and through plain
	 * OutputStream.write otherwise. packetBO holds per-channel state between calls: the last
	 * absolute timecode, src, size and type.
	 */
	public int packetOutput(OutputStream rtmpOutputStream, byte[] header, int hoffset, int hlen, byte[] data,int doffset, int dlen, long timecode, int type, AMFObj packetBO, byte[] rtmpWorkBuffer, int sendChunkSize)
	{
		int written = 0;

		try
		{
			int id = packetBO.getId();
			int src = 1;
			
			int datalen = hlen + dlen;
			
			boolean isNew = packetBO.isNew();
			
			IFasterByteArrayWriteReference fba = null;
			if (rtmpOutputStream instanceof IFasterByteArrayWriteReference)
				fba = (IFasterByteArrayWriteReference)rtmpOutputStream;

			// isNew are the absolute timecodes
			if (!isNew)
				isNew = (timecode < packetBO.getAbsTimecode());

			long currTimecode = isNew ? timecode : timecode - packetBO.getAbsTimecode();

			// store the abs timecode for the next packet send
			packetBO.setAbsTimecodeLong(timecode);
			packetBO.setNew(false);

			boolean regularHeader = isNew;
			
			{
				int headerLen = 0;
				
				boolean useExtendedTimecode = false;
				// The timecode is masked to 24 bits, and exactly 0xffffff becomes 0.
				long ts = currTimecode & 0x00ffffff;
				if (ts == 0x00ffffff)
					ts = 0;
				
				int pos = 0;

				// Header layout: channel id byte, 3-byte big-endian timestamp, 3-byte length and a
				// type byte. Four little-endian src bytes follow when the header is regular or src
				// changed, so headerLen is 8 or 12.
				rtmpWorkBuffer[headerLen++] = (byte) (id & 0xff);

				if (ts >= 0x00ffffff)
				{
					useExtendedTimecode = true;

					rtmpWorkBuffer[headerLen++] = (byte) 0xff;
					rtmpWorkBuffer[headerLen++] = (byte) 0xff;
					rtmpWorkBuffer[headerLen++] = (byte) 0xff;
				}
				else
				{
					rtmpWorkBuffer[headerLen++] = (byte) ((ts >> 16) & 0xff);
					rtmpWorkBuffer[headerLen++] = (byte) ((ts >> 8) & 0xff);
					rtmpWorkBuffer[headerLen++] = (byte) (ts & 0xff);
				}

				// The length covers header plus data, e.g. hlen 5 and dlen 1000 give 1005, written
				// as 0x00 0x03 0xED.
				rtmpWorkBuffer[headerLen++] = (byte) ((datalen >> 16) & 0xff);
				rtmpWorkBuffer[headerLen++] = (byte) ((datalen >> 8) & 0xff);
				rtmpWorkBuffer[headerLen++] = (byte) (datalen & 0xff);

				rtmpWorkBuffer[headerLen++] = (byte) (type & 0xff);

				packetBO.setTimecode(isNew ? 0 : currTimecode);
				packetBO.setSize(datalen);
				packetBO.setType(type);
				
				if (regularHeader || packetBO.getSrc() != src)
				{
					rtmpWorkBuffer[headerLen++] = (byte) ((src) & 0xff);
					rtmpWorkBuffer[headerLen++] = (byte) (((src) >> 8) & 0xff);
					rtmpWorkBuffer[headerLen++] = (byte) (((src) >> 16) & 0xff);
					rtmpWorkBuffer[headerLen++] = (byte) (((src) >> 24) & 0xff);
					packetBO.setSrc(src);
				}

				packetBO.setLastSentAbsTimecode(isNew);

				// Ids of 64 and above go in separate id bytes, replacing byte 0 of the work
				// buffer. id-64 is written low byte first, in 2 bytes when it is at most 255 and
				// in 3 bytes otherwise. For example, id 100 with an 8-byte header gives {64, 36}.
				if (id >= 64)
				{
					byte[] idb = null;
					int idbytes = id - 64;
					if (idbytes > 255)
						idb = new byte[3];
					else
						idb = new byte[2];

					pos = idb.length - 2;
					if (headerLen < 12)
					{
						idb[0] = (byte) (64 + pos);
					}
					idb[1] = (byte) (idbytes & 0xff);
					if (pos == 1)
						idb[2] = (byte) ((idbytes >> 8) & 0xff);

					if (fba != null)
					{
						fba.write(idb, 0, idb.length, true);

						byte[] bh2 = new byte[headerLen - 1];

						System.arraycopy(rtmpWorkBuffer, 1, bh2, 0, headerLen - 1);
						fba.write(bh2, 0, bh2.length, true);
					}
					else
					{
						rtmpOutputStream.write(idb, 0, idb.length);
						rtmpOutputStream.write(rtmpWorkBuffer, 1, headerLen - 1);
					}
					written += headerLen + idb.length - 1;
				}
				else
				{
					// For small ids, 64 is ORed into the first byte when the header has no src
					// bytes, e.g. id 5 becomes 0x45.
					if (headerLen < 12)
						rtmpWorkBuffer[0] |= (byte) 64;

					if (fba != null)
					{
						byte[] sendData = new byte[headerLen];
						System.arraycopy(rtmpWorkBuffer, 0, sendData, 0, headerLen);
						fba.write(sendData, 0, sendData.length, true);
					}
					else
						rtmpOutputStream.write(rtmpWorkBuffer, 0, headerLen);
					written += headerLen;
				}

				// A 4-byte big-endian full timecode follows the header when the extended form is
				// selected.
				if (useExtendedTimecode)
				{
					rtmpWorkBuffer[0] = (byte) ((currTimecode >> 24) & 0xff);
					rtmpWorkBuffer[1] = (byte) ((currTimecode >> 16) & 0xff);
					rtmpWorkBuffer[2] = (byte) ((currTimecode >> 8) & 0xff);
					rtmpWorkBuffer[3] = (byte) (currTimecode & 0xff);

					if (fba != null)
					{
						byte[] sendData = new byte[4];
						System.arraycopy(rtmpWorkBuffer, 0, sendData, 0, 4);
						fba.write(sendData, 0, sendData.length, true);
					}
					else
						rtmpOutputStream.write(rtmpWorkBuffer, 0, 4);
					written = 4;
				}

				// The header bytes go out first and then the data, in pieces of at most
				// sendChunkSize. For example, with chunk size 128, hlen 5 and dlen 300, the pieces
				// are 5+123, then 128, then 49 bytes.
				if (datalen > 0)
				{
					boolean cont = true;

					int len = hlen + dlen;
					int sent = 0;
					int hsent = 0;
					int dsent = 0;

					while (cont)
					{
						// From the second piece on, each piece is preceded by a continuation id
						// marked with 128+64, in either the 1-byte or the multi-byte form.
						if (sent + dsent > 0)
						{
							if (id >= 64)
							{
								byte[] idb = null;
								int idbytes = id - 64;
								if (idbytes > 255)
									idb = new byte[3];
								else
									idb = new byte[2];

								pos = idb.length - 2;
								idb[0] = (byte) (64 + 128 + pos);
								idb[1] = (byte) (idbytes & 0xff);
								if (pos == 1)
									idb[2] = (byte) ((idbytes >> 8) & 0xff);

								if (fba != null)
								{
									byte[] sendData = new byte[idb.length];
									System.arraycopy(idb, 0, sendData, 0, idb.length);
									fba.write(sendData, 0, sendData.length, true);
								}
								else
									rtmpOutputStream.write(idb, 0, idb.length);
								
								written += idb.length;
							}
							else
							{
								rtmpWorkBuffer[0] = (byte) ((id & 0xff) | 128 + 64);

								if (fba != null)
								{
									byte[] sendData = new byte[1];
									System.arraycopy(rtmpWorkBuffer, 0, sendData, 0, 1);
									fba.write(sendData, 0, sendData.length, true);
								}
								else
									rtmpOutputStream.write(rtmpWorkBuffer, 0, 1);
								
								written += 1;
							}

							if (useExtendedTimecode)
							{
								rtmpWorkBuffer[0] = (byte) ((currTimecode >> 24) & 0xff);
								rtmpWorkBuffer[1] = (byte) ((currTimecode >> 16) & 0xff);
								rtmpWorkBuffer[2] = (byte) ((currTimecode >> 8) & 0xff);
								rtmpWorkBuffer[3] = (byte) (currTimecode & 0xff);

								if (fba != null)
								{
									byte[] sendData = new byte[4];
									System.arraycopy(rtmpWorkBuffer, 0, sendData, 0, 4);
									fba.write(sendData, 0, sendData.length, true);
								}
								else
									rtmpOutputStream.write(rtmpWorkBuffer, 0, 4);
								
								written = 4;
							}
						}

						int packetLen = sendChunkSize;

						// limit packet to total remaining bytes if its less
						// than packetLen
						if (packetLen > (len - (hsent + dsent)))
							packetLen = (len - (hsent + dsent));

						int offset = 0;
						if (packetLen > 0)
						{
							if (hsent < hlen)
							{
								// send partial header
								offset = packetLen;
								if (offset > (hlen - hsent))
									offset = (hlen - hsent);

								if (fba != null)
									fba.write(header, hoffset + hsent, offset, true);
								else
									rtmpOutputStream.write(header, hoffset + hsent, offset);
								
								hsent += offset;
								written += offset;
								packetLen -= offset;
							}

							if (packetLen > 0 && dsent < dlen)
							{
								// send partial data
								offset = packetLen;
								if (offset > (dlen - dsent))
									offset = (dlen - dsent);

								if (fba != null)
									fba.write(data, doffset + dsent, offset, true);
								else
									rtmpOutputStream.write(data, doffset + dsent, offset);

								dsent += offset;
								written += offset;
								packetLen -= offset;
							}
						}
						sent = (hsent + dsent);
						if (sent >= len)
							cont = false;
					}
				}
			}

		}
		catch (Exception e)
		{
			// Errors are logged and printed, and the byte count reached before the failure is
			// returned.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches("", 37 * 39) + e.toString());
			e.printStackTrace();
		}

		return written;
	}
}
