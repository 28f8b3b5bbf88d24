/*
 * Parses the bytes that arrive on a connection as a chunked message stream. Each chunk's one- to
 * three-byte basic header and its 0-, 3-, 7- or 11-byte message header are decoded, and payload
 * pieces are collected per chunk id in AMFObj entries kept on the connection. Complete messages
 * are then dispatched by type: audio, video and data go to a media stream, and control types
 * change the chunk size or handle user events and ping results. Command and data messages become
 * RequestFunction objects passed to NetConnectionProcessFunctions. An incomplete chunk is saved as
 * left-over data and unfinished requests as partial functions on the connection, and both are
 * restored on the next call, so calls must follow arrival order.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	
    /**
     * The n newly received bytes are the last n bytes before buff's limit. partialFunctions is
     * owned by the caller: it receives restored and newly started requests, and any still partial
     * at the end are moved onto the connection. conn must be a NetConnection for media and ping
     * handling, otherwise the cast fails and is only logged by the outer catch.
     */
    @SuppressWarnings("unchecked")
	public static void processNextRequest(INetConnection conn, ByteBuffer buff, int n, int total, List partialFunctions)
    {
    	int pos = 0;

    	try 
    	{
    		byte []bytes = null;

    		// Bytes of a chunk that did not fully arrive last time are placed in front of the new
    		// bytes, so a chunk split across reads is parsed from its first byte.
    		byte leftOverData[] = conn.getLeftOverData();
    		conn.clearLeftOverData();
    		if (leftOverData != null)
    		{
    			total += leftOverData.length;
    			bytes = new byte[total];
    			System.arraycopy(leftOverData, 0, bytes, 0, leftOverData.length);
    			
    			// Copies only the new n bytes, placing them right after the left-over bytes in the
    			// combined array.
    			buff.position(buff.limit()-n);
    			buff.get(bytes, leftOverData.length, n);
    		}
			else
			{
				try
				{
					// Parses the buffer's backing array in place where possible. pos then starts
					// at the new bytes and total becomes an end offset in array coordinates, e.g.
					// limit 100 and n 40 give pos 60 and add 60 to total.
					bytes = buff.array();
    				pos = buff.limit() - n;
    				total += pos;
				}
				catch (Exception e)
				{
				}
				
				// No backing array was available, so the n new bytes are copied into a fresh array
				// starting at offset 0.
				if (bytes == null)
				{
	    			bytes = new byte[n];
	    			buff.position(buff.limit()-n);
	    			buff.get(bytes);
				}
			}

    		int pos0 = pos;

    		// restore partial functions from the connection
    		Map partialFunctionMap = new HashMap();
    		
    		Map partialFunctions1 = conn.getPartialFunctions();
    		
    		// Requests left unfinished by earlier calls are put both in the per-call map, keyed by
    		// chunk id, and in the caller's list, then cleared on the connection so they are
    		// stored again only if still partial.
    		for(Iterator it = partialFunctions1.keySet().iterator(); it.hasNext();)
    		{
    			Integer key = (Integer)it.next(); 
    			partialFunctionMap.put(key, partialFunctions1.get(key));
    			partialFunctions.add(partialFunctions1.get(key));
    		}
    		conn.clearPartialFunctions();

    		// Per-chunk-id message state lives on the connection, so headers that omit fields can
    		// inherit size, type, source and timecode from earlier chunks with the same id.
    		List reqAMFObjs = conn.getReqAMFObjs();
    		MediaStreamMap streams = conn.getStreams();
    		// These cache the last looked-up stream and message object within this call, to skip
    		// repeated lookups when consecutive chunks share a source or chunk id.
    		int lastSrc = -1;
    		AMFObj lastObj = null;
    		int lastWmsKey = -1;
    		IMediaStream lastStream = null;

    		boolean closed = false;
    		int type = -1;
    		int size = -1;
    		int wmsNumber = -1;
    		
    		int receiveChunkSize = conn.getReceiveChunkSize();
    		
    		do 
    		{
    			// Start of the current chunk. Every early break rewinds pos to it, so the whole
    			// chunk, header included, is re-parsed once more bytes arrive.
    			int pos1 = pos;
    			
    			int msgHeaderSize = 1;

    			// The top two bits of the first byte select the total header length, including
    			// that byte. For example, 0x43 has top bits 0x40, giving 8 bytes, and chunk id 3.
    			switch(bytes[pos] & 0xc0)
    			{
    				case 0x00:
    					msgHeaderSize = 12;
    					break;
    				case 0x40:
    					msgHeaderSize = 8;
    					break;
    				case 0x80:
    					msgHeaderSize = 4;
    					break;
    				case 0xc0:
    					msgHeaderSize = 1;
    					break;
    				default:
    					String systemHex = Integer.toHexString(0xFF & bytes[pos]);
    					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.regionMatches("", -3) + systemHex + FileChunk.startsWith(-25, "") + pos);
    					if (!closed)
    					{
    						conn.close();
    						closed = true;
    					}
    					break;
    			}
    			
        		int bytesHeaderSize = 0;
    			// Low six bits are the chunk id. Values 0 and 1 mean the id is carried in the next
    			// one or two bytes plus 64, e.g. a first byte of 0x00 followed by 0x05 gives id
    			// 69.
    			wmsNumber = bytes[pos] & 0x3f;
    			if (wmsNumber <= 1)
    			{
    				pos++;
    				bytesHeaderSize += (wmsNumber + 1);
    				if (pos + bytesHeaderSize > total)
    				{
    					pos = pos1;
    					break;
    				}
    				wmsNumber = 64 + BufferUtils.byteArrayToInt(bytes, pos, bytesHeaderSize, true);
    				// Leaves pos on the last extended-id byte so the shared pos++ below steps past
    				// the basic header in both cases.
    				pos = pos + bytesHeaderSize - 1;
    			}

    			AMFObj obj = lastWmsKey == wmsNumber?lastObj:null;
    			if (obj == null)
    			{
        			// The list grows with nulls until the id fits as an index, so the list index
        			// always equals the chunk id.
        			obj = wmsNumber < reqAMFObjs.size()?(AMFObj)reqAMFObjs.get(wmsNumber):null;
        			if (obj == null)
        			{
        				obj = new AMFObj(wmsNumber, conn.getObjectEncoding());
        				while (reqAMFObjs.size() <= wmsNumber)
        					reqAMFObjs.add(null);
        				reqAMFObjs.set(wmsNumber, obj);
        			}
        			lastObj = obj;
        			lastWmsKey = wmsNumber;
    			}
    			
    			// The header has not fully arrived, so the chunk is left for the next call.
    			if((pos + msgHeaderSize + bytesHeaderSize) > total)
    			{
    				pos = pos1;
    				break;
    			}
    			
    			pos++;
    			long timecode = -1;

    			if (msgHeaderSize >= 4)
    			{
    				// A 3-byte timecode of 0xffffff flags that a 4-byte timecode follows the
    				// header.
    				timecode = BufferUtils.byteArrayToInt(bytes, pos, 3, false);
    				obj.setLongTimecode(timecode==0xffffff);
    				pos += 3;
    			}

    			if (msgHeaderSize >= 8)
    			{
    				size = BufferUtils.byteArrayToInt(bytes, pos, 3, false);
    				pos += 3;
    				obj.setSize(size);
    				type = ((0xFF)&bytes[pos]);
      				pos++;
    				obj.setType(type);
    			}
    			
    			if (msgHeaderSize == 12)
    			{
    				obj.setSrc(BufferUtils.byteArrayToInt(bytes, pos, 4, true));
    				pos += 4;
    			}

    			// The long-timecode flag stays set on the object for the rest of the message, so
    			// 1-byte continuation headers also carry the 4 extra bytes.
    			if (obj.isLongTimecode())
    			{
    				if ((pos+4)>total)
       				{
   						pos = pos1;
   						break;   					
       				}
   					timecode = BufferUtils.byteArrayToLong(bytes, pos, 4, false);
   					obj.setTimecode(timecode);
   					pos += 4;
    			}

    			int src = obj.getSrc();
    			type = obj.getType();

    			// Payload in this chunk is at most the receive chunk size and at most what the
    			// message still needs. For example, size 300, chunk size 128 and 256 bytes already
    			// held leave 44.
    			int goodBytes = receiveChunkSize;

    			// Any header of 4 or more bytes starts a new message, so earlier collected bytes
    			// for this id are dropped.
    			if (msgHeaderSize >= 4)
    				obj.clearByteContainer();
    			
    			int remainingBytes = obj.getSize()-obj.getByteContainerLevel();

    			// More bytes were collected than the message size. The connection is closed and
    			// parsing stops, unless it was already closed, in which case the chunk is treated
    			// as carrying no payload.
    			if (remainingBytes < 0)
    			{
    				WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.startsWith(4, "") + remainingBytes);
    				if (!closed)
    				{
    					conn.close();
    					break;
    				}
    				remainingBytes = 0;
    			}
    			
    			if (goodBytes > remainingBytes)
    				goodBytes = remainingBytes;
    			
    			// Payload not fully present, so the whole chunk waits for the next call.
    			if ((pos+goodBytes)>total)
    			{
    				pos = pos1;
    				break;
    			}

    			// apply timecode to data
    			if (timecode == -1)
    				timecode = obj.getTimecode();
    			else
    				if (msgHeaderSize < 12 && !obj.isLongTimecode())
    					obj.setTimecode(timecode);

    			// Absolute time is set only on a message's first chunk: directly for extended or
    			// 11-byte headers, and by adding the delta for 3- and 7-byte headers.
    			if(obj.isByteContainerEmpty())
    			{
   					long abstc = obj.getAbsTimecode();
   					if (obj.isLongTimecode())
   					{
   						obj.setAbsTimecodeLong(timecode);
   					}
   					else
   						// special handling of chunk part
   						if (msgHeaderSize == 12)
   						{
   							// Splits the absolute time into bits above 24 and the low 24 bits. If
   							// the low part has just wrapped (at most 250) and the new value lies
   							// within 249 of 0xffffff, the value is placed in the previous 24-bit
   							// period. For example, 0x1000010 with timecode 0xffff80 gives
   							// 0xffff80.
   							long abstcH = abstc&~0xffffffL;
   							long abstcL = abstc&0xffffffL;
   							// a timecode from just before the last 24-bit wraparound
   							if (abstcH > 0L && abstcL <= 250L && timecode >= 0xffff06)
   							{
   								long newAbstc = abstcH-0x1000000L+timecode;
   								obj.setAbsTimecodeLong(newAbstc);
   								
   								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.startsWith(667, "") + abstcH + Base64.regionMatches("", 145) + abstcL + FileChunk.startsWith(10, "") + timecode + FileChunk.startsWith(1881, "") + newAbstc);
   							}
   							else
   							{
   								obj.setAbsTimecodeShort(timecode);
   								if (abstc == 0)
   									obj.setTimecode(timecode);
   							}
   						}
   						else
   						{
   							obj.incAbsTimecode(timecode);
   						}
    			}

    			// read chunk
    			List<AMFObjChunk> chunks = null;
    			AMFObjChunk chunk = null;

    			obj.addChunk(bytes, pos, goodBytes);

    			obj.incByteContainerLevel(goodBytes);

    			// Once the collected bytes reach the message size the chunks are taken and the
    			// state is reset, including the long-timecode flag, so the next message's header
    			// decides it again.
    			boolean bLastChunk = obj.isByteContainerFull();
    		    
    			if (bLastChunk)
    			{
					chunks = obj.getChunks();
    		    	if (chunks.size() > 0)
    		    		chunk = chunks.get(0);
    		    	obj.clearByteContainer();
    				obj.setLongTimecode(false);
    			}

    			if (bLastChunk)
    			{
	    			// Media and data messages need a positive source id. The connection's target
	    			// stream, when set, takes priority over the map lookup.
	    			if ((type == 0x08 || type == 0x09 || type == 0x12 || type == 0x0f) && src > 0)
	    			{
	    				// stream data arrives
	    				IMediaStream stream;
	    				if (lastSrc == src)
	    					stream = lastStream;
	    				else
	    				{
		    				stream = ((NetConnection)conn).getTargetStream();
		    				if (stream == null)
		    					stream = streams.getStream(conn, src);
	    				}
	    				
	    				if (stream != null)
	    				{
	    					lastSrc = src;
	    					lastStream = stream;
		    				if (type == 0x08)
		    				{
		    					size = obj.getSize();
	    						stream.setAudioSize(size);
		    					stream.setAudioTC(obj.getAbsTimecode());
								stream.startAudioPacket();
								// Every chunk of the message is appended, and the incoming media
								// byte count grows by each chunk's length.
								for (AMFObjChunk chunkFinal : chunks)
								{
									stream.addAudioData(chunkFinal.buffer, chunkFinal.offset, chunkFinal.len);
		     						((NetConnection)conn).incrementMediaInBytes(chunkFinal.len);
								}
		    				}
		    				else if (type == 0x09) // video
		    				{
		    					size = obj.getSize();
	    						stream.setVideoSize(size);
	    						stream.setVideoTC(obj.getAbsTimecode());
		    					stream.startVideoPacket();
								for (AMFObjChunk chunkFinal : chunks)
								{
									stream.addVideoData(chunkFinal.buffer, chunkFinal.offset, chunkFinal.len);
		    						((NetConnection)conn).incrementMediaInBytes(chunkFinal.len);
								}
		    				}
		    				else if (type == 0x12 || type == 0x0f) // data
		    				{
		    					// Data types 0x12 and 0x0f are fed to the stream here and are also
		    					// built into a request in the command branch below.
		    					stream.setDataType(type);
		    					size = obj.getSize();
	    						stream.setDataSize(size);
		    					stream.setDataTC(obj.getAbsTimecode());
		    					stream.startDataPacket();
								for (AMFObjChunk chunkFinal : chunks)
								{
									stream.addDataData(chunkFinal.buffer, chunkFinal.offset, chunkFinal.len);
		    						((NetConnection)conn).incrementMediaInBytes(chunkFinal.len);
								}
		    				}
		    			}
		    			else
		    				lastSrc = -1;
	    			}
 
	    			if (type == 0x08 || type == 0x09)
	    			{
	    				// ignore
	    			}
	    			else if (type == 0x01)
	    			{
	    		    	// Reads the new chunk size from the payload start and stores it both
	    		    	// locally and on the connection, so later chunks in this same buffer are
	    		    	// split with it.
	    		    	if (chunk != null)
	    		    		receiveChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
	    		    	
	    				conn.setReceiveChunkSize(receiveChunkSize);
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.startsWith(5, "") + receiveChunkSize);
	    			}
	    			else if (type == 0x03)
	    			{
	    				int bytesRead = 0;
	    		    	if (chunk != null)
	    		    		bytesRead = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
	    			}
	    			else if (type == 0x04)
	    			{
	    				int eventType = 0;
	    		    	if (chunk != null)
	    		    		eventType = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
	    				if (eventType == 0x03)
	    				{
	    		    		int fcsPublishId = 0;
	    		    		int streamId = 0;
	    			    	if (chunk != null)
	    			    	{
	    			    		// Two 4-byte values follow the event type. They become the source
	    			    		// and the last argument of a type-0x14 command that is built here
	    			    		// and dispatched at once.
	    			    		fcsPublishId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
	    			    		streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4);
	    			    	}

	    					AMFDataList notifyFCSubscribe = new AMFDataList();
	    					notifyFCSubscribe.add(new AMFDataItem(Base64.regionMatches("", 56)));
	    					notifyFCSubscribe.add(new AMFDataItem(0d));
	    					notifyFCSubscribe.add(new AMFDataItem());
	    					notifyFCSubscribe.add(new AMFDataItem((double)streamId));
	    					byte[] bytesRequest = notifyFCSubscribe.serialize();
	    					RequestFunction request = new RequestFunction();
	    					request.setSize(bytesRequest.length);
	    					request.setSrc(fcsPublishId);
	    					request.setType(0x14);
	    					request.setTimecode(obj.getAbsTimecode());
	    					request.setWmsNumber(wmsNumber);
	    					request.addData(bytesRequest, 0, bytesRequest.length);
	    					List requests = new ArrayList();
	    					requests.add(request);

	    					NetConnectionProcessFunctions.processFunctions(conn, requests);
	    				}
	    				else if (eventType == 0x06)
	    				{
	    		    		int msgId = 0;
	    			    	if (chunk != null)
	    			    		msgId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);

							// An empty response is queued on the connection's response list.
							byte[] bytes1 = new byte[0];
							ResponseFunction response = new ResponseFunction(conn);
							response.addBytes(bytes1);
							conn.getRespFunctions().add(response);
	    				}
	    				else if (eventType == 0x07)
	    				{
	    		    		int msgId = 0;
	    			    	if (chunk != null)
	    			    		msgId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);

	    			    	// Reports success for the ping with the id read at offset 2.
	    			    	conn.handlePingResult(msgId, true);
	    				}
	    			}
	    			else if (type == 0x14 || type == 0x11 || type == 0x12 || type == 0x0f || type == 0x13|| type == 0x10) // cmd
	    			{
	    				// process function
	    				
	    				// see if function has started
    					RequestFunction request = (RequestFunction)partialFunctionMap.get(new Integer(wmsNumber));

	    				// A command with no payload closes the connection and stops parsing,
	    				// unless it was already closed.
	    				if (obj.getSize() <= 0)
	    				{
	    					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.regionMatches("", -39) + type + FileChunk.startsWith(21, "") + obj.getSize());

	    					if (!closed)
	    					{
	    						conn.close();

	    						break;
	    					}
	    				}
	    				
	    				// Each completed message builds a fresh request. Only one with a positive
	    				// size is added to the caller's list.
	    				boolean newRequest = request == null;
	    				
	    				if (!newRequest)
	    					newRequest = true;
	    				
	    				if (newRequest)
	    				{
		    				request = new RequestFunction();
		    				request.setSize(obj.getSize());
		    				request.setSrc(obj.getSrc());
		    				request.setType(type);
		    				request.setTimecode(obj.getAbsTimecode());
		    				request.setWmsNumber(wmsNumber);
		    				partialFunctionMap.put(new Integer(wmsNumber), request);
		    				
		    				if (obj.getSize() > 0)
		    					partialFunctions.add(request);
	    				}
	    				
	    				if (request != null)
	    				{
							// This branch runs only for complete messages, so all chunks are
							// copied in and the request is dispatched right away, then removed
							// from both tracking collections.
							for (AMFObjChunk chunkFinal : chunks)
								request.addData(chunkFinal.buffer, chunkFinal.offset, chunkFinal.len);

		    				if (bLastChunk)
		    				{
		    					List<RequestFunction> requests = new ArrayList<RequestFunction>();
		    					requests.add(request);

		    					NetConnectionProcessFunctions.processFunctions(conn, requests);

		    					partialFunctions.remove(request);
		    					partialFunctionMap.remove(new Integer(wmsNumber));
		    				}
	    				}
	    				else
	    					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.startsWith(1081, ""));
	    			}
    			}
    			
					
    			// Steps past the payload. The loop ends when pos reaches total, so a buffer
    			// holding exactly whole chunks leaves nothing behind.
    			pos += goodBytes;
    		} while (pos < total);

    		// save left over data
    		if (pos < total)
    		{
    			// The unparsed tail, starting at the first incomplete chunk, is kept for the next
    			// call.
    			conn.setLeftOverData(bytes, pos, (total-pos));
    		}
    		
    		// save partial cmds
    		for(Iterator it = partialFunctions.iterator(); it.hasNext();)
    		{
    			// Requests still partial are stored on the connection by chunk id and taken out of
    			// the caller's list.
    			RequestFunction request = (RequestFunction)it.next();
    			if (request.isPartial())
    			{
    				conn.addPartialFunction(new Integer(request.getWmsNumber()), request);
    				it.remove();
    			}
    		}
    	} 
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.regionMatches("", 6) + e.toString());
			e.printStackTrace();
		}
    	finally
    	{
    		// The buffer is released even when parsing fails.
    		buff.release();
    	}
    }
}
