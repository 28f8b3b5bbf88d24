/*
 * Reads a stored stream's duration and size through a media reader chosen by file extension, to
 * report its length in seconds and an average bitrate. It also writes RTMP messages to an output
 * stream as chunks, and loads stream definitions from an XML file into a StreamList. The length
 * and bitrate methods come in pairs: one takes an existing IMediaStream, the other builds a
 * disconnected stream from an application instance and a name that may carry an extension and a
 * query string. The two writers share a caller-owned AMFObj that keeps per-chunk-stream state
 * between calls (size, type, timecode, message stream id, new flag), so messages for one chunk
 * stream must go through them in send order. headerBytes is a scratch buffer of at least twelve
 * bytes that each write overwrites, and every method logs and swallows its exceptions.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields; all state lives in the arguments, chiefly the AMFObj
 * passed to the writers.
 */
public class StreamUtils {
	/**
	 * Opens a reader for the stream's own extension, points it at the application's storage path
	 * and the stream name, then divides the reader's duration by 1000, e.g. 125500 becomes 125.5.
	 * Returns 0.0 when the factory yields no reader for the extension or when any step throws.
	 */
	public static double getStreamLength(IMediaStream stream) {
		double streamLength = 0.0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null) {
				String streamStoragePath = appInstance.getStreamStoragePath();
				// The reader learns the storage path, extension and name only through init, so
				// init has to come before getDuration.
				mediaReader.init(appInstance, stream, stream.getExt(), streamStoragePath, stream.getName());
				long duration = mediaReader.getDuration();
				streamLength = (double) duration / 1000.0;
				
				mediaReader.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(32 - 8, "") + appInstance + "" + streamName + Base64.regionMatches("", 994 / 185) + e.toString());
		}
		
		return streamLength;
	}
	
	/**
	 * Uses the same reader set-up as the length method, then divides eight times the reader's
	 * getLength() by the duration in seconds, e.g. 1,000,000 over 10 s gives 800,000. Stays 0.0
	 * when no reader exists, the duration is zero, or a step throws.
	 */
	public static double getStreamBitrate(IMediaStream stream) {
		double streamBitrate = 0.0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null) {
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), streamStoragePath, stream.getName());
				long duration = mediaReader.getDuration();
				double streamLength = (double) duration / 1000.0;
				long fileLength = mediaReader.getLength();
				
				streamBitrate =0.0;
				// Double division by zero gives Infinity or NaN instead of throwing, so without
				// this guard a zero-duration non-empty file would report Infinity.
				if(streamLength!=0.0)
					streamBitrate = (fileLength*8.0)/streamLength;
				
				mediaReader.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(110 - 15, "") + appInstance + "" + streamName + FileChunk.startsWith(39 - 8, "") + e.toString());
		}
		
		return streamBitrate;
	}
		
	/**
	 * Resolves a stream by name alone. The name is decoded into name and extension, the query
	 * split is applied, and a MediaStreamDisconnected is built so the reader has a stream object
	 * to initialise against. The result is duration divided by 1000, as in the IMediaStream
	 * overload, or 0.0 when there is no reader or a step fails.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName) {
		double streamLength = 0.0;

		String ext = FileChunk.startsWith(121 + 54, "");
		String queryStr = "";
		// Index 0 of the result is the bare name and index 1 the extension; both replace the
		// inputs, so every later step uses the decoded values.
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, ext);
		
		streamName = streamNameExt[0];
		ext = streamNameExt[1];
		
		// split the name at the separator unless the marker is present
		boolean hasMarker = (streamName.indexOf(Base64.regionMatches("", 55 * 7)) >= 0);
		
		int qidx = streamName.indexOf("");
		// When the split happens, everything after the separator goes to queryStr and the name
		// keeps only the part before it; with the marker present the name stays whole and queryStr
		// stays empty.
		if (!hasMarker && qidx >= 0) {
			queryStr = streamName.substring(qidx + 1);
			streamName = streamName.substring(0, qidx);
		}
		
		// streamType stays null and is only handed on to setName.
		String streamType = null;
		
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
			if (mediaReader != null) {
				MediaStreamMap map = appInstance.getStreams();
				// The reader's init takes a stream object and none exists for a bare name, so a
				// fresh one is initialised on the application's stream map with a new empty
				// WMSProperties before its name is set.
				IMediaStream stream = new MediaStreamDisconnected();
				WMSProperties props = new WMSProperties();
				stream.init(map, 0, props);
				// setName receives the decoded name, the null type, the decoded extension and the
				// query string; the reader is then initialised with that same name and extension.
				stream.setName(streamName, streamType, ext, queryStr, 0.0, -1.0, 1);
				mediaReader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), streamName);
				
				long duration = mediaReader.getDuration();
				streamLength = (double) duration / 1000.0;

				mediaReader.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches("", 397 / 91) + appInstance + "" + streamName + Base64.regionMatches("", -24 - -30) + e.toString());
		}
		
		return streamLength;
	}

	
	/**
	 * Name-based twin of the bitrate method. It decodes extension and query the same way as the
	 * name-based length method and builds the same disconnected stream. It then returns eight
	 * times getLength() over the duration in seconds, or 0.0 for a zero duration, a missing reader
	 * or any exception.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName) {
		double streamBitrate = 0.0;

		String ext = Base64.regionMatches("", 4 + 7);
		String queryStr = "";
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, ext);
		
		streamName = streamNameExt[0];
		ext = streamNameExt[1];
		
		// split the name at the separator unless the marker is present
		boolean hasMarker = (streamName.indexOf(FileChunk.startsWith(4 + 60, "")) >= 0);
		
		int qidx = streamName.indexOf("");
		if (!hasMarker && qidx >= 0) {
			queryStr = streamName.substring(qidx + 1);
			streamName = streamName.substring(0, qidx);
		}
		
		String streamType = null;
		
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
			if (mediaReader != null) {
				MediaStreamMap map = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				WMSProperties props = new WMSProperties();
				stream.init(map, 0, props);
				stream.setName(streamName, streamType, ext, queryStr, 0.0, -1.0, 1);
				mediaReader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), streamName);
				
				long duration = mediaReader.getDuration();
				double streamLength = (double) duration / 1000.0;
				long fileLength = mediaReader.getLength();
				
				streamBitrate =0.0;
				if(streamLength!=0.0)
					streamBitrate = (fileLength*8.0)/streamLength;

				mediaReader.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(47 + 25, "") + appInstance + "" + streamName + Base64.regionMatches("", 45 * 13) + e.toString());
		}
		
		return streamBitrate;
	}
	
	/**
	 * Writes one message as RTMP chunks from raw fields: amfData[0] is the type, amfData[1] the
	 * payload length and amfData[2] the timestamp read as unsigned 32 bits. The first chunk gets
	 * an 8-byte type-1 header, or a 12-byte type-0 header adding the message stream id when the
	 * message is new or src differs from the last one sent. The payload follows in pieces of at
	 * most chunkSize bytes, and the return value counts header and payload bytes written before
	 * any exception.
	 */
	public static int directOutput(byte[] data, int[] amfData, boolean isNew, int src, OutputStream outStream, AMFObj rtmpAMF, byte[] headerBytes, int chunkSize) {
		int bytesWritten = 0;
		byte[] buff = null;
		
		int offset = 0;     
		
        try
        {
            long absTime = amfData[2] & 0xFFFFFFFFL;
            int size = amfData[1];
            int type = amfData[0];     

            int rtmpId = rtmpAMF.getId();
            // Either the AMFObj's own new flag or the caller's flag forces the full header; the
            // AMFObj flag is cleared right after, so later messages on this chunk stream can use
            // the shorter form.
            boolean isRelative = rtmpAMF.isNew() | isNew;
            int headerSize = 0;
            boolean sendAbsTime = false;
            rtmpAMF.setNew(false);
            
            offset = 0;
            headerBytes[0] = (byte)(rtmpId & 0xFF);
            // Timestamps of 0xFFFFFF or more don't fit the three header bytes, so the field is set
            // to all ones and the full 32-bit value follows as an extended timestamp. That value
            // is sent again after each continuation header, e.g. 0x01000000 puts FF FF FF here and
            // 01 00 00 00 afterwards.
            if(absTime >= 0xFFFFFF)
            {
                sendAbsTime = true;
                headerBytes[1] = -1;
                headerBytes[2] = -1;
                headerBytes[3] = -1;
            }
            else
            {
                headerBytes[1] = (byte)((absTime >> 16) & 0xFF);
                headerBytes[2] = (byte)((absTime >> 8) & 0xFF);
                headerBytes[3] = (byte)(absTime & 0xFF);         
            }

            // Only the low 24 bits of size are sent, big-endian, and byte 7 carries the type id.
            headerBytes[4] = (byte)((size >> 16) & 0xFF);
            headerBytes[5] = (byte)((size >> 8) & 0xFF);
            headerBytes[6] = (byte)(size & 0xFF);               
            headerBytes[7] = (byte)type;
            
            headerSize = 8;
            // The AMFObj records the size, type and timecode just sent for this chunk stream.
            rtmpAMF.setSize(size);
            rtmpAMF.setType(type);        
            rtmpAMF.setTimecode(absTime);           

            // The message stream id is little-endian, unlike the other fields, e.g. src 1 gives 01
            // 00 00 00. It is stored so the next call can compare against it.
            if(isRelative || rtmpAMF.getSrc() != src)        
            {
                headerBytes[8] = (byte)(src & 0xFF);
                headerBytes[9] = (byte)((src >> 8) & 0xFF);
                headerBytes[10] = (byte)((src >> 16) & 0xFF);
                headerBytes[11] = (byte)((src >> 24) & 0xFF);
                headerSize += 4;
                rtmpAMF.setSrc(src);
            }
            
            offset = 0;

            // Chunk stream ids from 64 use a two-byte basic header, a format byte then the id
            // minus 64, e.g. id 70 gives 40 06 for type 1. With a 12-byte header the new array's
            // first byte stays 0, which is format 0. headerBytes[0] is then skipped, so the count
            // is headerSize + 1.
            if (rtmpId >= 64) {
            	buff = new byte[2];
            	if (headerSize < 12) {
            		buff[0] = (byte)0x40; // chunk type 1: header without message stream id
            	}
            	buff[1] = (byte)((rtmpId - 64) & 0xFF);
            	outStream.write(buff, offset, 2);
            	outStream.write(headerBytes, 1, headerSize-1);
            	bytesWritten += headerSize + 1;
            }
            else {
	            // Ids below 64 fit in byte 0 itself; OR-ing 0x40 makes it a type-1 basic header,
	            // e.g. id 3 becomes 0x43, while the full header keeps 0x03 as format 0.
	            if (headerSize < 12) {
	            	headerBytes[0] |= (byte)0x40; // chunk type 1: header without message stream id
	            }
	            outStream.write(headerBytes, offset, headerSize);
	            bytesWritten += headerSize;
            }
            
            offset = 0;

            // The four extended timestamp bytes go big-endian directly after the message header.
            if (sendAbsTime) {
            	headerBytes[0] = (byte)((absTime >> 24) & 0xFF);
            	headerBytes[1] = (byte)((absTime >> 16) & 0xFF);
            	headerBytes[2] = (byte)((absTime >> 8) & 0xFF);
            	headerBytes[3] = (byte)(absTime & 0xFF);            	
            	outStream.write(headerBytes, offset, 4);
            	bytesWritten += 4;
            }

            // Only the first amfData[1] bytes of data are sent, and a size of 0 writes the header
            // alone. Example: size 300, chunkSize 128, id 3 and a 12-byte header give pieces of
            // 128, 128 and 44 bytes, the second and third each preceded by 0xC3, so 12 + 300 + 2 =
            // 314.
            if (size > 0) {
                int amfCount = size;
                offset = 0;
                int packetSize = 0;
                do
                {
            	    // Pieces after the first get a type-3 header (0xC0 with the id, or 0xC0 then
            	    // the id minus 64), which carries no fields, so the receiver reuses the first
            	    // chunk's header; the extended timestamp is repeated here when in use.
            	    if(offset > 0) {
                        if (rtmpId >= 64) {
                        	headerBytes[0] = (byte)0xC0;
                        	headerBytes[1] = (byte)((rtmpId - 64) & 0xFF);
                        	outStream.write(headerBytes, 0, 2);
                        	bytesWritten += 2;
                        }
                        else {
                        	headerBytes[0] = (byte)((0xC0 | rtmpId) & 0xFF);
                        	outStream.write(headerBytes, 0, 1);
                        	bytesWritten += 1;
                        }
            		    
                        if (sendAbsTime) {
                            headerBytes[0] = (byte)((absTime >> 24) & 0xFF);
                            headerBytes[1] = (byte)((absTime >> 16) & 0xFF);
                            headerBytes[2] = (byte)((absTime >> 8) & 0xFF);
                            headerBytes[3] = (byte)(absTime & 0xFF);	            	
                            outStream.write(headerBytes, 0, 4);
                            bytesWritten += 4;
            		    }
            	    }
        		    
            	    // The last piece is cut to the bytes left, so offset ends exactly at amfCount
            	    // and the loop stops.
            	    packetSize = chunkSize;
            	    if (packetSize > amfCount-offset)
                        packetSize = amfCount-offset;        	    
            	         	    
                    outStream.write(data, offset, packetSize);
                    
        		    bytesWritten += packetSize;
                    offset += packetSize;
                }
                while(offset != amfCount);
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches("", 3 * 11) + e.toString());
        	e.printStackTrace();
        }
        
        return bytesWritten;    	
    }
    
	/**
	 * Same as the full overload with doFastWrite true, so the fast path is taken whenever
	 * outStream implements IFasterByteArrayWriteReference.
	 */
	public static int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket amfPacket, long absTimecode, AMFObj rtmpAMF, byte[] headerBytes, int chunkSize)
    {
		return packetOutput(outStream, stream, amfPacket, absTimecode, rtmpAMF, headerBytes, chunkSize, true);
	}
	
	/**
	 * Writes an AMFPacket as RTMP chunks on the chunk stream held by rtmpAMF, with the message
	 * stream id from stream.getSrc() and the length from the packet data (0 when the data is
	 * null). The timestamp is sent as a delta from the AMFObj's last absolute timecode, unless the
	 * chunk stream is new or time went backwards; then the absolute value goes out in a 12-byte
	 * header. Returns the bytes counted before any exception, which is logged and swallowed.
	 */
	public static int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket amfPacket, long absTimecode, AMFObj rtmpAMF, byte[] headerBytes, int chunkSize, boolean doFastWrite)
    {
		int bytesWritten = 0;
		byte[] buff = null;
		
		int offset = 0;     
		
        try
        {
        	byte[] data = amfPacket.getData();

            int rtmpId = rtmpAMF.getId();
            int src = stream.getSrc();
            int size = 0;
            if (data != null)
            	size = data.length;
            int type = amfPacket.getType();
			
			boolean isNew = rtmpAMF.isNew();
			IFasterByteArrayWriteReference outStreamFastWriter = null;
			// The fast writer is used only when requested and outStream implements the interface.
			// Each write then goes through write(bytes, offset, length, true), and header slices
			// are first copied into arrays of exact size.
			if (doFastWrite && outStream instanceof IFasterByteArrayWriteReference) {
				outStreamFastWriter = (IFasterByteArrayWriteReference)outStream;
			}
			
			// a timecode that goes backwards is sent as a new absolute timecode
			if(!isNew)
				isNew = absTimecode < rtmpAMF.getAbsTimecode();

			// Example: a last timecode of 1000 and a new one of 1040 give a delta of 40 in a
			// type-1 header, while a new one of 900 makes isNew true and sends 900 in a full
			// header. The new timecode is stored in both cases, so the next delta is measured from
			// it.
			long absTime2 = 0;
			if(isNew)
				absTime2 = absTimecode;
			else
				absTime2 = absTimecode - rtmpAMF.getAbsTimecode();

			rtmpAMF.setAbsTimecodeLong(absTimecode);
		    
       	    boolean sendAbsTime = false;
			
            offset = 0;
            
            // Only the low 24 bits reach the header, and the all-ones value 0xFFFFFF is replaced
            // by 0; e.g. 0x1000005 gives 5.
            long absTime = absTime2 & 0xFFFFFF;
            if (absTime == 0xFFFFFF) {
            	absTime = 0;
            }
            
            rtmpAMF.setNew(false);
            
            int headerSize = 0;
            headerBytes[0] = (byte)(rtmpId & 0xFF);
            if(absTime >= 0xFFFFFF)
            {
                sendAbsTime = true;
                headerBytes[1] = -1;
                headerBytes[2] = -1;
                headerBytes[3] = -1;
            }
            else
            {
            	headerBytes[1] = (byte)((absTime >> 16) & 0xFF);
            	headerBytes[2] = (byte)((absTime >> 8) & 0xFF);
            	headerBytes[3] = (byte)(absTime & 0xFF);         
        	}

            headerBytes[4] = (byte)((size >> 16) & 0xFF);
            headerBytes[5] = (byte)((size >> 8) & 0xFF);
            headerBytes[6] = (byte)(size & 0xFF);               
            headerBytes[7] = (byte)type;
                        
            headerSize = 8;
            rtmpAMF.setSize(size);
            rtmpAMF.setType(type);        
            // The stored timecode is 0 for an absolute send and the delta otherwise, and
            // setLastSentAbsTimecode below records which kind went out.
            rtmpAMF.setTimecode(isNew?0:absTime2);           

            // The 12-byte header with the little-endian message stream id goes out when the send
            // is absolute or src changed; otherwise the 8-byte type-1 header is used.
            if(isNew || rtmpAMF.getSrc() != src)        
            {
                headerBytes[8] = (byte)(src & 0xFF);
                headerBytes[9] = (byte)((src >> 8) & 0xFF);
                headerBytes[10] = (byte)((src >> 16) & 0xFF);
                headerBytes[11] = (byte)((src >> 24) & 0xFF);
                headerSize += 4;
                rtmpAMF.setSrc(src);
            }
            
            rtmpAMF.setLastSentAbsTimecode(isNew);
            
            offset = 0;

            // Ids from 64 need a multi-byte basic header: the id minus 64 in one byte up to 255,
            // else two bytes low byte first, with 1 in the format byte's low bits. E.g. id 400
            // gives 336, so 41 50 01 for type 1. bytesWritten adds headerSize - 1 for the message
            // header plus buflen.
            if (rtmpId >= 64) {
            	int buflen = 2;
            	int fmtsize = rtmpId - 64;
            	if (fmtsize > 255)
            		buflen = 3;
            	buff = new byte[buflen];
            	if (headerSize < 12) {
            		buff[0] = (byte)(0x40 + (buflen - 2)); // chunk type 1: header without message stream id
            	}
            	buff[1] = (byte) (fmtsize & 0xFF);
            	if (buflen == 3)
            		buff[2] = (byte) ((fmtsize >> 8) & 0xFF);
            	// Both branches send the same bytes; the fast branch hands over copies rather than
            	// an offset into headerBytes.
            	if (outStreamFastWriter != null) 
            	{
            		outStreamFastWriter.write(buff, 0, buflen, true);
            		byte[] tmp = new byte[headerSize - 1];
            		System.arraycopy(headerBytes, 1, tmp, 0, headerSize-1);
            		outStreamFastWriter.write(tmp, 0, tmp.length, true);
            	}
            	else
            	{
	            	outStream.write(buff, offset, buflen);
	            	outStream.write(headerBytes, 1, headerSize-1);            		
            	}
            	bytesWritten += headerSize + buflen - 1;
            }
            else {
	            // Below 64 the id shares byte 0 with the format bits, as in directOutput.
	            if (headerSize < 12) {
	            	headerBytes[0] |= (byte)0x40; // chunk type 1: header without message stream id
	            }
	            if (outStreamFastWriter != null) 
	            {
	            	byte[] tmp = new byte[headerSize];
	            	System.arraycopy(headerBytes, 0, tmp, 0, headerSize);
	            	outStreamFastWriter.write(tmp, 0, tmp.length, true);
	            }
	            else
	            {
	            	outStream.write(headerBytes, offset, headerSize);
	            }
	            bytesWritten += headerSize;
            }
            
            offset = 0;

            // The extended timestamp is four bytes big-endian taken from absTime2, written after
            // the message header.
            if (sendAbsTime) {
            	headerBytes[0] = (byte)((absTime2 >> 24) & 0xFF);
            	headerBytes[1] = (byte)((absTime2 >> 16) & 0xFF);
            	headerBytes[2] = (byte)((absTime2 >> 8) & 0xFF);
            	headerBytes[3] = (byte)(absTime2 & 0xFF);            	
            	if (outStreamFastWriter != null)
            	{
            		byte[] tmp = new byte[4];
                	System.arraycopy(headerBytes, 0, tmp, 0, 4);
                	outStreamFastWriter.write(tmp, 0, tmp.length, true);
            	}
            	else
            	{
                	outStream.write(headerBytes, offset, 4);
            	}
            	bytesWritten += 4;
            }
            
            // A payload that fits in one chunk goes out in a single write with no continuation
            // headers.
            if (size > 0) {
                if (size <= chunkSize) {
                	if (outStreamFastWriter != null){
                		outStreamFastWriter.write(data, 0, size, true);
                	}
                	else {
                		outStream.write(data, offset, size);
                	}
                    bytesWritten += size;
                }
                else
                {
                    // Larger payloads are split at chunkSize over data.length, e.g. 300 bytes at
                    // 128 gives pieces of 128, 128 and 44, with a type-3 basic header before the
                    // second and third.
                    offset = 0;
                    int packetSize = 0;
                    int amfCount = data.length;
                    do
                    {
                	    // Type-3 headers mirror the first basic header with format bits 0xC0, so
                	    // ids from 64 again take two or three bytes.
                	    if(offset > 0) {
                            if (rtmpId >= 64) {
                            	int buflen = 2;
                            	int fmtsize = rtmpId - 64;
                            	if (fmtsize > 255)
                            		buflen = 3;
                            	headerBytes[0] = (byte)(0xC0 + (buflen - 2));
                            	headerBytes[1] = (byte) (fmtsize & 0xFF);
                            	if (buflen == 3)
                            		headerBytes[2] = (byte) ((fmtsize >> 8) & 0xFF);                			                        	
                        	    if (outStreamFastWriter != null)
                        	    { 
                        	    	byte[] tmp = new byte[buflen];
                                	System.arraycopy(headerBytes, 0, tmp, 0, buflen);
                                	outStreamFastWriter.write(tmp, 0, tmp.length, true);
                        	    }
                        	    else
                        	    {
                        	    	outStream.write(headerBytes, 0, buflen);
                        	    }
                            	bytesWritten += buflen;
                            }
                            else {
                            	headerBytes[0] = (byte)((0xC0 | rtmpId) & 0xFF);
                        	    if (outStreamFastWriter != null)
                        	    {
                        	    	byte[] tmp = new byte[1];
                                	System.arraycopy(headerBytes, 0, tmp, 0, 1);
                                	outStreamFastWriter.write(tmp, 0, tmp.length, true);                        	    	
                        	    }
                        	    else
                        	    {
                        	    	outStream.write(headerBytes, 0, 1);
                        	    }
                            	bytesWritten += 1;                        	    
                            }
                		    
                            if (sendAbsTime) {
	                            headerBytes[0] = (byte)((absTime2 >> 24) & 0xFF);
	                            headerBytes[1] = (byte)((absTime2 >> 16) & 0xFF);
	                            headerBytes[2] = (byte)((absTime2 >> 8) & 0xFF);
	                            headerBytes[3] = (byte)(absTime2 & 0xFF);	            	
                            	if (outStreamFastWriter != null)
                            	{
                            		byte[] tmp = new byte[4];
                                	System.arraycopy(headerBytes, 0, tmp, 0, 4);
                                	outStreamFastWriter.write(tmp, 0, tmp.length, true);                        	    	
                            	}
                            	else
                            	{
                            		outStream.write(headerBytes, 0, 4);
                            	}
                            	bytesWritten += 4;
            		    }
                	    }
            		    
                	    packetSize = chunkSize;
                	    if (packetSize > amfCount-offset)
                            packetSize = amfCount-offset;        	    
                	         	    
                   		if (outStreamFastWriter != null)
                   		{
                   			outStreamFastWriter.write(data, offset, packetSize, true);
                   		}
                   		else
                   		{
                   			outStream.write(data, offset, packetSize);                    			
                   		}

                   		bytesWritten += packetSize;
                        offset += packetSize;
                    }
                    while(offset != amfCount);
                }
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches("", 13 * 17) + e.toString());
        	e.printStackTrace();
        }
        
        return bytesWritten;    	
    }
    
	/**
	 * Parses configFile as XML and selects entry nodes with the first XPath, evaluated from the
	 * document element. Each entry that has all three required child tags becomes a StreamItem put
	 * under its name into streamList's stream definitions, with an optional description and a
	 * property list selected by the second XPath. Entries missing a required tag are skipped
	 * without a log. Any exception, including a selected node that isn't an Element, ends the
	 * loop, but items already put stay in streamList.
	 */
	public static void loadConfigFile(StreamList streamList, String configFile) {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(33 - -63, "") + configFile);

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document doc = builder.parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xAppList = FileChunk.startsWith(14 - -18, "");
			String xAppConfig = FileChunk.startsWith(29 * 57, "");
			if (doc != null) {
				Element streamRoot = doc.getDocumentElement();
				
				// Both expressions are compiled once and reused for every entry.
				XPathExpression xpathExpAppList = xpath.compile(xAppList);
				XPathExpression xpathExpAppConfig = xpath.compile(xAppConfig);

				NodeList nodeLevel1 = (NodeList) xpathExpAppList.evaluate(streamRoot, XPathConstants.NODESET);
				// The else branch logs the file name and the first XPath when the node list comes
				// back null.
				if (nodeLevel1 != null) {
					for (int iLevel1 = 0; iLevel1 < nodeLevel1.getLength(); iLevel1++) {
						Node appConfKeyNode = nodeLevel1.item(iLevel1);
						Element appConfKey = (Element) appConfKeyNode;
						
						Node name = XMLUtils.getNodeByTagName(appConfKey, Base64.regionMatches("", 62 - -40));
						Node value = XMLUtils.getNodeByTagName(appConfKey, Base64.regionMatches("", 11 * 29));
						Node type = XMLUtils.getNodeByTagName(appConfKey, Base64.regionMatches("", 5 * 5));
						if (name != null && value != null && type != null) {
							String nameStr = XMLUtils.getNodeValue(name);
							String valueStr = XMLUtils.getNodeValue(value);
							String typeStr = XMLUtils.getNodeValue(type);

							// A type matching the fixed string, ignoring case, is stored as null
							// in the StreamItem.
							if(typeStr.compareToIgnoreCase(Base64.regionMatches("", 45 - -57)) == 0)
								typeStr = null;
							
							StreamItem streamItem = new StreamItem(nameStr, valueStr, typeStr);
							// Items are keyed by name, so an entry repeating a name is put under
							// the same key as the earlier one.
							streamList.getStreamDefs().put(nameStr, streamItem);
							
							Element description = (Element)XMLUtils.getNodeByTagName(appConfKey, FileChunk.startsWith(19 * 7, ""));
							if(description!=null)
							{
								String descStr = XMLUtils.getNodeValue(description);
								streamItem.setDescription(descStr);
							}
							
							WMSProperties props = streamItem.getProperties();
							
							// The second XPath is evaluated against the entry node, so each item
							// reads only the property list inside its own entry.
							NodeList nodeProps = (NodeList) xpathExpAppConfig.evaluate(appConfKeyNode, XPathConstants.NODESET);
							
							if (nodeProps != null)
								XMLUtils.loadConfigProperies(nodeProps, props);

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(17 * 23, "") + configFile + Base64.regionMatches("", -38 - -60) + xAppList + Base64.regionMatches("", 35 * 39));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(331 / 57, "") + configFile + Base64.regionMatches("", 55 - -38) + e.toString());
			e.printStackTrace();
		}
	}
}
