/*
 * Reassembles incoming chunked messages from a client's raw read buffer and routes each finished
 * message. processNextRequest first joins any bytes left over from the previous read onto the new
 * data. It then walks chunk headers whose length comes from the top two bits of their first byte,
 * gathering payload into a per-channel AMFObj kept on the client. Complete audio, video and data
 * messages go to the owning media stream; control messages change the chunk size, buffer time or
 * ping state; command-like messages become RequestFunction entries in the caller's list.
 * Unfinished functions and trailing bytes are stored back on the client for the next call.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Holds no state of its own: everything carried between reads lives on the Client, namely
 * left-over bytes, partial functions, the per-channel AMFObj list and the receive chunk size.
 */
public class RequestProcessData
{
	/**
	 * Closes the client's session and removes the client from the vhost by id; used whenever
	 * parsing finds data it cannot accept.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		IoSession inSession = null;
		// The error is logged before the null check, so an entry is written even when there is
		// nothing to close.
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.startsWith(45 * 31, "\u00175!7w>6(6=)~6nbmqv`es$)ab`agaw1q\u007f}pxc8zuurx}kinl-"));
		if (vhost == null || client == null)
		{
			return;
		}
		
		inSession = client.getIoSession();
		if (inSession != null)
		{
			try
			{
				// Any failure while closing is swallowed so that removing the client from the
				// vhost still runs.
				inSession.close();
			}
			catch (Exception e)
			{
			}
		}
		vhost.removeClient(client.getClientId());
	}
	
	/**
	 * Width of the window, in timestamp units, used to detect a 24-bit absolute timestamp
	 * wrapping: 16777216 - 250 = 16776966, which is the threshold tested below.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	
	/**
	 * Expects the new bytes at iobb's backing array from offset for dataLen bytes. Parsed
	 * functions are appended to functions. Exceptions are logged and not rethrown, and iobb is
	 * always released in the finally block, so the caller must not touch it afterwards.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer iobb, int offset, int dataLen, List functions)
	{
		int err = 0;
		
		try
		{
			byte[] leftOverBuffer = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			
			// Cleared up front; it is set again only if this call ends partway through a chunk.
			client.clearLeftOverData();
			
			iobb.position(0);
			
			int avail = offset;
			
			byte[] iobba = iobb.array();
			
			ContentChunk[] chunks;
			// Left-over bytes always begin at a chunk header. leftOverMissing is the number of
			// payload bytes that chunk still lacked, or 0 when the header itself was cut short.
			if (leftOverBuffer != null)
			{
				if (leftOverMissing > 0 && leftOverMissing <= dataLen)
				{
					int aryIdx = 0;
					// Example: 5 left-over bytes missing 10, with dataLen 30, give chunk 0 of 15
					// joined bytes and chunk 1 over the shared array from offset+10 to offset+30.
					// If dataLen were exactly 10, only chunk 0 exists.
					int cdataLen = leftOverMissing < dataLen ? 2 : 1;
					
					chunks = new ContentChunk[cdataLen];
					
					chunks[aryIdx] = new ContentChunk();
					chunks[aryIdx].myDataLen = leftOverMissing + leftOverBuffer.length;
					chunks[aryIdx].myData = new byte[chunks[aryIdx].myDataLen];
					
					System.arraycopy(leftOverBuffer, 0, chunks[aryIdx].myData, 0, leftOverBuffer.length);
					System.arraycopy(iobba, avail, chunks[aryIdx].myData, leftOverBuffer.length, leftOverMissing);
					
					aryIdx++;
					
					if (chunks.length > 1)
					{
						chunks[aryIdx] = new ContentChunk();
						chunks[aryIdx].myDataLen = avail + dataLen;
						chunks[aryIdx].myData = iobba;
						// Chunk 1 reads in place from the read buffer, beginning just after the
						// bytes already copied into chunk 0.
						chunks[aryIdx].index = avail + leftOverMissing;
					}
				}
				else
				{
					// Either the missing count is unknown (a cut header) or more is missing than
					// arrived, so everything is joined into one array and parsed again from the
					// start.
					chunks = new ContentChunk[1];
					chunks[0] = new ContentChunk();
					
					chunks[0].myDataLen = leftOverBuffer.length + dataLen;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					
					System.arraycopy(leftOverBuffer, 0, chunks[0].myData, 0, leftOverBuffer.length);
					System.arraycopy(iobba, avail, chunks[0].myData, leftOverBuffer.length, dataLen);
				}
			}
			else
			{
				chunks = new ContentChunk[1];
				chunks[0] = new ContentChunk();
				// myDataLen is an end position, not a length: parsing runs from index up to but
				// not including myDataLen.
				chunks[0].myDataLen = avail + dataLen;
				chunks[0].myData = iobba;
				chunks[0].index = avail;
			}
			
			// Functions left unfinished by the previous call are put back into the caller's list
			// and mapped by wms number, so this call's data can continue them.
			Map pendingFunctions_r = new HashMap();
			Map partialFunctions = client.getPartialFunctions();
			for (Iterator partialFunctionKeys_i = partialFunctions.keySet().iterator(); partialFunctionKeys_i.hasNext();)
			{
				Integer partialFunctionKey = (Integer) partialFunctionKeys_i.next();
				pendingFunctions_r.put(partialFunctionKey, partialFunctions.get(partialFunctionKey));
				functions.add(partialFunctions.get(partialFunctionKey));
			}
			client.clearPartialFunctions();
			
			// Per-client list indexed by wms number. Each AMFObj keeps the last size, type, src
			// and timecode for its channel, which shorter headers inherit.
			List reqAMFObjs = client.getReqAMFObjs();
			
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = appInstance != null ? appInstance.getStreams() : null;
			// A local copy, so a chunk-size message changes the size used for the very next chunk
			// in this same call.
			int receiveChunkSize = client.getReceiveChunkSize();
			
			// Caches the src of the last stream that was looked up, so consecutive media packets
			// on one stream skip the map lookup.
			int myStreamId = -1;
			IMediaStream stream = null;
			
			int lastWMSId = -1;
			AMFObj reqObj = null;
			
			AMFObjChunk chunk = null;
			
			int aryLeftOverMissing = 0;
			ContentChunk myChunk = null;
			
			for (int ci = 0; ci < chunks.length; ci++)
			{
				myChunk = chunks[ci];
				
				int index = myChunk.index;
				byte[] myData = myChunk.myData;
				int myDataLen = myChunk.myDataLen;
				
				// Each pass parses one chunk. Every break out of this loop resets index to
				// saveIndex, so the incomplete chunk is kept from its header onward.
				do
				{
					int saveIndex = index;
					aryLeftOverMissing = 0;
					
					// Top two bits select the header length: 0x00 gives 12, 0x40 gives 8, 0x80
					// gives 4 and 0xC0 gives 1. For example, a first byte of 0x43 means an 8-byte
					// header on wms number 3.
					byte typeX = (byte) (myData[index] & 0xC0);
					int headerSize = 1;
					switch (typeX)
					{
						case 0:
							headerSize = 12;
							break;
						case 64:
							headerSize = 8;
							break;
						case (byte) 0x80:
							headerSize = 4;
							break;
						case (byte) 0xC0:
							headerSize = 1;
							break;
						default:
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.regionMatches("3)#'%<\"", 100 - 30);
							String dataStr = "";
							if (saveIndex >= 0)
							{
								int ldc = 128;
								if (ldc > myDataLen - saveIndex)
									ldc = myDataLen - saveIndex;
								if (ldc > 0)
									dataStr = BufferUtils.encodeHexString(myData, saveIndex, ldc);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("Eim*ciljjb1:px|syl#", -15 - -22) + client.getClientId() + ":" + flashVer + Base64.regionMatches("2&=6", 111 - 84) + (myData[index] & 0xC0) + 
									FileChunk.startsWith(53 * 3, "6 ") + dataStr);
							if (err == 0)
								err = 1;
							disconnectClient(vhost, client);
							break;
					}
					
					int headerSizeX = 0;
					long timecode = -1;
					
					// Values 0 and 1 in the low six bits mean the id continues in one or two
					// following bytes, and the result is offset by 64.
					int wmsNumber = myData[index] & 0x3F;
					if (wmsNumber <= 1)
					{
						index++;
						headerSizeX += wmsNumber + 1;
						if (index + headerSizeX > myDataLen)
						{ // check for underflow
							index = saveIndex;
							
							break;
						}
						// Example: a first byte of 0x00 followed by 0x05 reads one extra byte and
						// gives wms number 69. index is left on the last id byte, and the shared
						// skip below moves past it.
						wmsNumber = 64 + BufferUtils.byteArrayToInt(myData, index, headerSizeX, true);
						index += headerSizeX - 1;
					}
					
					// update AMFObj if new WMS number
					if (lastWMSId != wmsNumber)
					{
						// Creates the channel's AMFObj on first use, padding the list with nulls
						// so that set() at index wmsNumber is valid.
						reqObj = wmsNumber < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(wmsNumber) : null;
						if (reqObj == null)
						{
							reqObj = new AMFObj(wmsNumber, client.getObjectEncoding());
							while (reqAMFObjs.size() <= wmsNumber)
							{
								reqAMFObjs.add(null);
							}
							reqAMFObjs.set(wmsNumber, reqObj);
						}
						lastWMSId = wmsNumber;
					}
					
					// Stops if the fixed header fields are not all present yet; the whole chunk is
					// kept as left-over.
					if (index + headerSize + headerSizeX > myDataLen)
					{ // check for underflow
						index = saveIndex;
						
						break;
					}
					
					index++; // skip wmsNumber byte
					
					// 3 bytes
					if (headerSize >= 4)
					{
						// 16777215, the all-ones 24-bit value, marks that a 4-byte extended
						// timestamp follows the header.
						timecode = BufferUtils.byteArrayToInt(myData, index, 3, false);
						reqObj.setLongTimecode(timecode == 16777215L);
						
						index += 3;
					}
					
					// 3 bytes: rtmpPacketSize: messageLength
					// 1 byte dataType: messageTypeId
					if (headerSize >= 8)
					{
						// Only 8- and 12-byte headers carry size and type; shorter headers reuse
						// the values stored on reqObj.
						int rtmpPacketSize = BufferUtils.byteArrayToInt(myData, index, 3, false);
						index += 3;
						
						reqObj.setSize(rtmpPacketSize);
						
						reqObj.setType(myData[index] & 0xff);
						index++;
					}
					
					// 4 bytes
					if (headerSize == 12)
					{
						// Only the 12-byte header carries the 4-byte stream id.
						reqObj.setSrc(BufferUtils.byteArrayToInt(myData, index, 4, true));
						index += 4;
					}
					
					// 4 bytes
					if (reqObj.isLongTimecode())
					{
						// The long-timecode flag stays set on reqObj until its message completes,
						// so continuation chunks of that message also read the 4 extra bytes.
						if (index + 4 > myDataLen)
						{ // check for underflow
							index = saveIndex;
							
							break;
						}
						timecode = BufferUtils.byteArrayToLong(myData, index, 4, false);
						index += 4;
					}
					
					int src = reqObj.getSrc();
					int type = reqObj.getType();
					
					int chunkSize = receiveChunkSize;
					
					// new AMF object
					if (headerSize >= 4)
						reqObj.clearByteContainer();
					
					// Bytes still needed to finish the current message on this channel.
					int remaining = reqObj.getSize();
					remaining -= reqObj.getByteContainerLevel();
					// More bytes collected than the declared size: the client is disconnected and
					// parsing goes on with an empty payload for this chunk.
					if (remaining < 0)
					{
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = FileChunk.startsWith(80 + 55, "rfbdd{c");
						String dataStr = "";
						if (saveIndex >= 0)
						{
							int ldc = 128;
							if (ldc > myDataLen - saveIndex)
								ldc = myDataLen - saveIndex;
							if (ldc > 0)
								dataStr = BufferUtils.encodeHexString(myData, saveIndex, ldc);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("Mqu2qxzu|8jsay=6|,('-0\u007f", 29 * 59) + client.getClientId() + ":" + flashVer + FileChunk.startsWith(-29 - -35, "/=") + headerSize + ":" + reqObj.getByteContainerLevel() + 
								":" + dataStr);
						if (err == 0)
							err = 1;
						disconnectClient(vhost, client);
						remaining = 0;
					}
					
					// calc the number of bytes to read from this chunk
					if (chunkSize > remaining)
						chunkSize = remaining;
					
					// Payload not fully arrived. Example: chunkSize 128 with 40 bytes left past
					// the header gives aryLeftOverMissing 88, which the next call passes back in
					// as leftOverMissing.
					if (index + chunkSize > myDataLen)
					{
						aryLeftOverMissing = chunkSize - (myDataLen - index);
						
						index = saveIndex;
						
						break;
					}
					
					// Only a 1-byte header leaves timecode at -1, and it reuses the channel's
					// stored timecode.
					if (timecode == -1)
					{
						timecode = reqObj.getTimecode();
					}
					else
					{
						// For 4- and 8-byte headers the value is a delta and is stored for later
						// 1-byte headers.
						if (headerSize < 12 && !reqObj.isLongTimecode())
							reqObj.setTimecode(timecode);
					}
					
					// The absolute clock advances only once per message, on its first chunk, never
					// on continuation chunks.
					if (reqObj.isByteContainerEmpty())
					{ // first chunk of a message
						long previousAbsTimecode = reqObj.getAbsTimecode();
						String logStr = "";
						
						if (reqObj.isLongTimecode())
						{
							reqObj.setAbsTimecodeLong(timecode);
							FileChunk.startsWith(39 + 106, "}}}s");
						}
						else
						{
							if (headerSize == 12)
							{
								long absClock = reqObj.getAbsTimecode();
								long absClockB3 = absClock & ~0xFFFFFF;
								long absClockL3 = absClock & 0xFFFFFF;
								// Example: absClock 16777316 (B3 16777216, L3 100) and timecode
								// 16777000 give newClockVal 16777000. A late absolute stamp just
								// before the wrap stays in the earlier 24-bit period instead of
								// jumping ahead by 2^24.
								if (absClockB3 > 0 && absClockL3 <= TIMEROLLOVERSLOP && timecode >= 16776966L)
								{
									long newClockVal = absClockB3 - 16777216L + timecode;
									
									reqObj.setAbsTimecodeLong(newClockVal);
									Base64.regionMatches("cp\u007fe|", -28 - 48);
									logStr = Base64.regionMatches("Qatsb{}Zycnk|cUsgu/6cqt\u007fxsy{?b`ahpwgdc3*dzkb5", 708 / 190) + absClockB3 + FileChunk.startsWith(590 / 90, "&t`fx\u007f6") + absClockL3 + FileChunk.startsWith(432 / 75, "%hb\u007f3") + 
											timecode + FileChunk.startsWith(47 - -5, "4tr}\"") + newClockVal;
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(logStr);
								}
								else
								{
									// Normal absolute stamp. On a channel's first message it also
									// seeds the stored delta.
									reqObj.setAbsTimecodeShort(timecode);
									if (previousAbsTimecode == 0)
										reqObj.setTimecode(timecode);
									Base64.regionMatches("`|zdc", 34 - -17);
								}
							}
							else
							{
								// 4-, 8- and 1-byte headers add their delta to the running
								// absolute clock.
								reqObj.incAbsTimecode(timecode);
								FileChunk.startsWith(27 * 13, "6.\"");
							}
						}
					}
					
					chunk = null;
					List chunkList = null;
					
					// count received chunks
					long reqSerial = client.incAndGetLastReqChunkCounter();
					
					// put on AMF object
					reqObj.addChunk(myData, index, chunkSize);
					// The container level is what isByteContainerFull compares against the
					// declared size.
					reqObj.incByteContainerLevel(chunkSize);
					
					reqObj.setChunkCounter(reqSerial);
					
					// On completion, the collected chunks are taken before the container is
					// cleared, and chunk holds the first piece, which control messages read from.
					boolean completePacket = reqObj.isByteContainerFull();
					if (completePacket)
					{
						chunkList = reqObj.getChunks();
						if (chunkList.size() > 0)
							chunk = (AMFObjChunk) chunkList.get(0);
						reqObj.clearByteContainer();
						reqObj.setLongTimecode(false);
					}
					
					// every 100 chunks check the bytes waiting in incomplete messages
					if (reqSerial % 100 == 0)
					{
						// Every 100th chunk, sums the bytes held in unfinished messages. Only
						// channels with an id above 63 that received nothing on this chunk count
						// toward the limit.
						long pendingBytes = 0;
						long oldestPendingPeriod = 0;
						long oldPendingBytes = 0;
						for (Iterator reqAMFObjs_i = reqAMFObjs.iterator(); reqAMFObjs_i.hasNext();)
						{
							AMFObj reqAMFObj = (AMFObj) reqAMFObjs_i.next();
							
							if (reqAMFObj == null)
								continue;
							
							long byteLevel = reqAMFObj.getByteContainerLevel();
							if (byteLevel <= 0)
								continue;
							pendingBytes += byteLevel;
							if (reqAMFObj.getChunkCounter() == reqSerial)
								continue;
							
							// wmsnumbers up to 63 are not counted; bytes waiting on other
							// wmsnumbers count as old, and the client is disconnected when
							// they exceed the maximum pending read bytes
							if (reqAMFObj.getId() <= 63)
								continue;
								
							long period = reqSerial - reqAMFObj.getChunkCounter();
							if (period > oldestPendingPeriod)
								oldestPendingPeriod = period;
							oldPendingBytes += byteLevel;
						}
						
						long maximumPendingReadBytes = client.getMaximumPendingReadBytes();
						// A limit of 0 or less turns the check off.
						if (maximumPendingReadBytes > 0 && oldPendingBytes > maximumPendingReadBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.regionMatches("d|xzzay", 63 * 15);
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("Iqm{*fmugbe|2aqtr7z`n~o=6|lhgmp?", 602 / 99) + client.getClientId() + ":" + flashVer + 
									FileChunk.startsWith(-63 - -22, "~by.\",8d") + type + Base64.regionMatches("#wl|b2", 785 / 223) + reqObj.getSize() + FileChunk.startsWith(87 - 73, ".bqi@vuqTnl|i!") + oldPendingBytes + 
									">" + maximumPendingReadBytes);
							disconnectClient(vhost, client);
						}
					}
					
					if (completePacket)
					{
						// Audio (8), video (9) and data (18, 15) packets with a non-zero src go to
						// the stream of that id. Types 18 and 15 also become functions further
						// down.
						if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
						{
							if (src != myStreamId)
							{
								stream = streams.getStream(client, src);
							}
							
							if (stream != null)
							{
								IClient c = stream.getClient();
								// A stream that belongs to another client is ignored and clears
								// the cache.
								if (c != null && c.getClientId() != client.getClientId())
								{
									stream = null;
								}
							}
							
							if (stream != null)
							{
								myStreamId = src;
								
								int ps = reqObj.getSize();
								boolean mediaData = false;
								
								if (type == 8)
								{
									mediaData = true;
									
									stream.setAudioSize(ps);
									stream.setAudioTC(reqObj.getAbsTimecode());
									
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
									
									for (Iterator chunkList_i = chunkList.iterator(); chunkList_i.hasNext();)
									{
										AMFObjChunk rchunk = (AMFObjChunk) chunkList_i.next();
										stream.addAudioData(rchunk.buffer, rchunk.offset, rchunk.len);
									}
								}
								else if (type == 9)
								{
									mediaData = true;
									
									stream.setVideoSize(ps);
									stream.setVideoTC(reqObj.getAbsTimecode());
									
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
									
									for (Iterator chunkList_i = chunkList.iterator(); chunkList_i.hasNext();)
									{
										AMFObjChunk rchunk = (AMFObjChunk) chunkList_i.next();
										stream.addVideoData(rchunk.buffer, rchunk.offset, rchunk.len);
									}
								}
								else if (type == 18 || type == 15)
								{
									mediaData = true;
									
									stream.setDataType(type);
									stream.setDataSize(ps);
									stream.setDataTC(reqObj.getAbsTimecode());
									
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
									
									for (Iterator chunkList_i = chunkList.iterator(); chunkList_i.hasNext();)
									{
										AMFObjChunk rchunk = (AMFObjChunk) chunkList_i.next();
										stream.addDataData(rchunk.buffer, rchunk.offset, rchunk.len);
									}
								}
								
								if (mediaData)
								{
									// Estimates bytes on the wire by adding one byte per
									// continuation chunk. Example: ps 1000, chunk size 128, header
									// 12 gives 1000 + 12 + 7 = 1019.
									int incBytes = ps + headerSize + ps / receiveChunkSize;
									client.incrementMediaInBytes(incBytes);
									stream.incrementMediaInBytes(incBytes);
								}
							}
							else
							{
								myStreamId = -1;
							}
						}
						
						if (type == 8 || type == 9)
							;
						else if (type == 1)
						{
							if (chunk != null)
							{
								// The new size is read from the first four payload bytes; zero or
								// negative values keep the old size, which is stored back on the
								// client either way.
								int newChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
								if (newChunkSize > 0)
									receiveChunkSize = newChunkSize;
							}
							client.setReceiveChunkSize(receiveChunkSize);
						}
						else if (type == 3)
						{
							if (chunk != null)
								BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
						}
						else if (type == 4)
						{
							int et = 0;
							// The first two payload bytes give the event kind; with no payload it
							// stays 0 and nothing is done.
							if (chunk != null)
								et = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
							if (et == 3)
							{
								int ms = 0;
								int buftm = 0;
								if (chunk != null)
								{
									ms = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
									buftm = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 6, 4);
								}
								if (ms == 0)
								{
									// Stream id 0 sets the client-wide buffer time; otherwise a
									// type-20 function aimed at that stream id is built and queued
									// as if the client had sent it.
									client.setBufferTime(buftm);
								}
								else
								{
									AMFDataList rdl = new AMFDataList();
									rdl.add(new AMFDataItem(Base64.regionMatches("qfpGsanlx_e`k", 30 - 28)));
									rdl.add(new AMFDataItem(0.0));
									rdl.add(new AMFDataItem());
									rdl.add(new AMFDataItem((double) buftm));
									byte[] output = rdl.serialize();
									
									RequestFunction respf = new RequestFunction();
									respf.setSize(output.length);
									
									respf.setSrc(ms);
									
									respf.setType(20);
									respf.setTimecode(reqObj.getAbsTimecode());
									
									respf.setWmsNumber(wmsNumber);
									respf.addData(output, 0, output.length);
									
									functions.add(respf);
								}
							} // setBufferLen
							else if (et == 6)
							{
								int ms = 0;
								if (chunk != null)
								{
									ms = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
								}
								// The last four bytes carry ms, most significant byte first; the
								// reply goes on the client's response list rather than on
								// functions.
								byte[] output = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x07, (byte) (0xff & (ms >> 24)), (byte) (0xff & (ms >> 16)), (byte) (0xff & (ms >> 8)), (byte) (0xff & ms) };
								
								ResponseFunction function = new ResponseFunction(client);
								function.addBytes(output);
								client.getRespFunctions().add(function);
							}
							else if (et == 7)
							{
								// ping result from the client
								int ms = 0;
								if (chunk != null)
								{
									ms = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
								}
								
								// A ping answer from the client, passed on with its ms value.
								client.handlePingResult(ms, true);
							}
						}
						else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
						{
							Integer wmsNumberInt = new Integer(wmsNumber);
							RequestFunction function = (RequestFunction) pendingFunctions_r.get(wmsNumberInt);
							
							// A command with no size is logged and the client is disconnected. The
							// function is still built below, but it is not added to the list.
							if (reqObj.getSize() <= 0)
							{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = Base64.regionMatches("bvrttks", (3 - 1) * 33 - 43);
								String logStr = "";
								if (saveIndex >= 0 && chunk != null)
								{
									logStr = BufferUtils.encodeHexString(chunk.buffer, chunk.offset, chunk.len);
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("_cug)ybvhj/vd|p`|yy81ywuxpk:", 1227 / 206) + client.getClientId() + ":" + flashVer + 
										FileChunk.startsWith(91 - 63, "5'>kyqg9") + type + Base64.regionMatches(";otdzz", 11 * 17) + reqObj.getSize() + ":" + logStr);
								if (err == 0)
									err = 1;
								disconnectClient(vhost, client);
							}
							
							if (function == null)
								function = null;
							else
								function = null;
							
							if (function == null)
							{
								function = new RequestFunction();
								function.setSize(reqObj.getSize());
								
								function.setSrc(reqObj.getSrc());
								function.setType(type);
								function.setTimecode(reqObj.getAbsTimecode());
								
								function.setWmsNumber(wmsNumber);
								function.setHeaderSize(headerSize);
								
								pendingFunctions_r.put(wmsNumberInt, function);
								// Added to the caller's list now and filled below; it is removed
								// from the pending map once its data is complete.
								if (reqObj.getSize() > 0)
									functions.add(function);
							}
							
							if (function != null)
							{
								for (Iterator chunkList_i = chunkList.iterator(); chunkList_i.hasNext();)
								{
									AMFObjChunk rchunk = (AMFObjChunk) chunkList_i.next();
									function.addData(rchunk.buffer, rchunk.offset, rchunk.len);
								}
								if (completePacket)
									pendingFunctions_r.remove(wmsNumberInt);
							}
							else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("Wg}wa\u007fxv9wronwq'", 57 + 120));
								if (err == 0)
									err = 1;
							}
						}
						
					}
					
					// Moves past this chunk's payload to the next header. An exact end of data
					// ends the loop with nothing left over.
					index += chunkSize;
				}
				while (index < myDataLen);
				
				// True only after one of the breaks above: the bytes from the cut chunk's header
				// onward are stored with the missing count.
				if (index < myDataLen)
				{
					client.setLeftOverData(myData, index, myDataLen - index, aryLeftOverMissing);
				}
			}
			
			// Functions still marked partial go back to the client under their wms number and
			// leave the caller's list, to be put back at the start of the next call.
			for (Iterator reqf_i = functions.iterator(); reqf_i.hasNext();)
			{
				RequestFunction f2 = (RequestFunction) reqf_i.next();
				if (f2.isPartial())
				{
					client.addPartialFunction(new Integer(f2.getWmsNumber()), f2);
					reqf_i.remove();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends parsing of this read. Left-over data already cleared at the start
			// is not restored.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.startsWith(1 - -43, "|\u007faluba]qmbE}ho~oi$?%30,6\u007ff") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Always runs; chunks that read iobb's array in place must not be used after this
			// point.
			iobb.release();
		}
	}

	/**
	 * A byte range to parse: myData holds the bytes, index is where parsing starts, and myDataLen
	 * is the end position, not a count.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
}
