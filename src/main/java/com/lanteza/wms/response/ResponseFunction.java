/*
 * Builds one outgoing message and writes it to a stream as a chunk header followed by the body in
 * chunkSize slices. The body is either an AMF list, prebuilt body bytes, or raw bytes that are
 * sent with no header. When an AMFObj is attached, the header shrinks to 8 bytes after the
 * object's first write, unless the source id changes or a full header is forced. The object also
 * records the size, type, timecode and source last sent. Without an AMFObj, a 12-byte header is
 * written each time, and the client's or connection's response object for the body id is updated
 * instead.
 */
package com.lanteza.wms.response;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction 
{
	private AMFDataList message = null;
	/**
	 * Prebuilt body bytes; when set, they win over message and are sent without serialization or
	 * any type change.
	 */
	private byte[] messageBytes = null;
	/**
	 * Raw bytes are written unchanged with no chunk header, and they take precedence over both
	 * other bodies.
	 */
	private ByteBuffer rawBytes = null;
	private long timecode=0;
	private int src=0;
	private int type = 20;
	/**
	 * Body id for the chunk header when no AMFObj is attached; it is 3 by default and 4 after
	 * createSOMessage.
	 */
	private int retAMFNumber = 3;
	/**
	 * Read by ResponseFunctions.output: a queued function with this set ends the batch written in
	 * one call.
	 */
	public boolean doBreak = false;
	private AMFObj amfObj = null;
	private IClient client = null;
	private INetConnection netConnection = null;
	private boolean forceAMF0 = false;
	
	public ResponseFunction(IClient client)
	{
		this.client = client;
	}
	
	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
	
	/**
	 * Attaching an AMFObj copies its id into retAMFNumber and selects the shortened-header path in
	 * write.
	 */
	public ResponseFunction(INetConnection netConnection, AMFObj amfObj) 
	{
		this.doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.netConnection = netConnection;
	}
	
	public ResponseFunction(IClient client, AMFObj amfObj) 
	{
		this.doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.client = client;
	}
	
	/**
	 * The stream's client is preferred and the net connection is used only without one; both may
	 * stay null, leaving the encoding to the AMFObj.
	 */
	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		if (stream.getClient() != null)
		{
			this.client = stream.getClient();
		}
		else if (stream.getNetConnection() != null)
		{
			this.netConnection = stream.getNetConnection();
		}
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}
	
	/**
	 * Builds a list of the name, the callback id and an empty item, so addBody appends after these
	 * three.
	 */
	public void createDefaultMessage(String type, double callbackId)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(type));
		message.add(new AMFDataItem(callbackId));
		message.add(new AMFDataItem());
		if (needsAMF0(type))
			setForceAMF0(true);
	}

	/**
	 * No third item is added, so the caller's first addBody lands at index 2.
	 */
	public void createConnectMessage(String type, double callbackId)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(type));
		message.add(new AMFDataItem(callbackId));

		if (needsAMF0(type))
			setForceAMF0(true);
	}
	
	public void createSeekMessage(String type)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(type));

		if (needsAMF0(type))
			setForceAMF0(true);
	}

	public void createPlayStatusMessage(String type)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(type));

		if (needsAMF0(type))
			setForceAMF0(true);
	}

	public void setMessageBytes(byte[] messageBytes)
	{
		this.messageBytes = messageBytes;
	}
	
	/**
	 * array() returns the whole backing array, so the buffer's position and limit play no part.
	 */
	public void createBroadcastMessage(ByteBuffer broadcastMsg)
	{
		messageBytes = broadcastMsg.array();
	}


	/**
	 * An isPersistent of 0 selects type 19, and any other value selects 16. Source and timecode
	 * are reset to 0, and the body id is set to 4.
	 */
	public void createSOMessage(byte[] data, int isPersistent)
	{
		this.messageBytes = data;
		src = 0;
		type = isPersistent == 0?19:16;
		timecode=0;
		retAMFNumber = 4;
	}

	public void createEnhancedSeekMessage(byte[] messageBytes, int src, int timecode)
	{
		this.messageBytes = messageBytes;
		this.src = src;
		this.type = 9;
		this.timecode = timecode;
		retAMFNumber = 3;
		
	}
	
	/**
	 * Needs a prior create call that built the list; when only byte bodies were set, message is
	 * still null.
	 */
	public void addBody(AMFData body)
	{
		message.add(body);
	}	
	
	public void setBody(int i, AMFData body)
	{
		message.set(i, body);
	}

	public void addBytes(byte[] rawBytes)
	{
		this.rawBytes = ByteBuffer.wrap(rawBytes);
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}
	
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int write(OutputStream outStream, int chunkSize)
	{
		return write(outStream,false,chunkSize);
	}

	public boolean isForceAMF0()
	{
		return forceAMF0;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}
	
	/**
	 * Compares against three fixed names from Base64.regionMatches; a match makes write skip the
	 * client's object encoding.
	 */
	private final boolean needsAMF0(String type)
	{
		return 	type.equals(Base64.regionMatches("", 21 * 43)) ||
	    		type.equals(Base64.regionMatches("", 103 - 77)) ||
	    		type.equals(Base64.regionMatches("", 50 + 64));
	}
	
	public int write(OutputStream outStream, boolean forceWriteBasicHeader, int chunkSize)
	{
		int writeBytes = 0;
		try
		{
			if(rawBytes != null)
			{
				byte b[] = rawBytes.array();
				outStream.write(b);
				writeBytes += b.length;
			}
			else if(message != null || messageBytes != null)
			{
				AMFDataList outMessage = message;
				long timecode = this.timecode;
				// An attached AMFObj's id overrides retAMFNumber.
				int bodyID = amfObj==null?retAMFNumber:amfObj.getId();
				int src = this.src;
				int type = getType();
				int fcSize = 0;

				byte fcBytes[] = null;

				if(messageBytes != null)
				{
					fcBytes = messageBytes;
					fcSize = fcBytes.length;
				}
				else if(outMessage != null)
				{
					int objectEncoding = 0;

					// The encoding comes from the client first, then the connection, then the
					// AMFObj; it stays 0 when forced or when none is present.
					if(!isForceAMF0())
					{
						if(client != null)
							objectEncoding = client.getObjectEncoding();
						else if(netConnection != null)
							objectEncoding = netConnection.getObjectEncoding();
						else if(amfObj != null)
							objectEncoding = amfObj.getObjectEncoding();
					}
					
					byte flagByte[] = null;

					AMFDataContextSerialize context = AMFData.createContextSerialize(0);

					// With a non-zero encoding, type 20 becomes 17 and 19 becomes 16, and a single
					// zero byte is passed to serialize ahead of the body. Other types keep the
					// default context and get no flag byte.
					if(objectEncoding > 0)
					{
						if(type == 20)
						{
							type = 17;
							flagByte = new byte[1];
							flagByte[0] = 0;
							context.setTargetEncoding(objectEncoding);
						}
						else if(type == 19)
						{
							type = 16;
							flagByte = new byte[1];
							flagByte[0] = 0;
							context.setTargetEncoding(objectEncoding);
						}
					}

					fcBytes = outMessage.serialize(context,flagByte);

					fcSize = fcBytes.length;
				}

				boolean useExtendedTimestamp=false;
				byte basicHeader[] = new byte[12];

				if(amfObj != null)
				{
					// A full header is needed when the object has not been written yet or when the
					// caller forces it.
					boolean isNew = amfObj.isNew() | forceWriteBasicHeader;
					amfObj.setNew(false);

					int basicHeaderOffset = 0;
					basicHeader[basicHeaderOffset++] = (byte) (0xFF & bodyID); // data type + body ID (basicHeader[0])
					// Timecodes of 16777215 (0xFFFFFF) or more put 0xFF in all three bytes, and
					// the full value follows the header as four extra bytes.
					if(timecode >= 16777215L)
					{
						basicHeader[basicHeaderOffset++] = (byte) (0xFF);
						basicHeader[basicHeaderOffset++] = (byte) (0xFF);
						basicHeader[basicHeaderOffset++] = (byte) (0xFF);
						useExtendedTimestamp=true;
					}
					else
					{
						basicHeader[basicHeaderOffset++] = (byte)(0xFF & (timecode >> 16));
						basicHeader[basicHeaderOffset++] = (byte)(0xFF & (timecode >> 8));
						basicHeader[basicHeaderOffset++] = (byte)(0xFF & timecode);
					}
					// The body size goes out as three big-endian bytes; 300 becomes 0x00 0x01
					// 0x2C.
					basicHeader[basicHeaderOffset++] = (byte) (0xFF & (fcSize >> 16)); // body size + data type
					basicHeader[basicHeaderOffset++] = (byte) (0xFF & (fcSize >> 8));
					basicHeader[basicHeaderOffset++] = (byte) (0xFF & fcSize);
					basicHeader[basicHeaderOffset++] = (byte) type;

					amfObj.setSize(fcSize);
					amfObj.setType(type);
					amfObj.setTimecode(timecode);

					if(isNew)
						amfObj.setAbsTimecodeLong(timecode);

					// The four source bytes, lowest first, are added only for a new header or a
					// changed source, giving 12 bytes; otherwise the header stays at 8.
					if(isNew || amfObj.getSrc() != src)
					{
						basicHeader[basicHeaderOffset++] = (byte) (0xFF & (src)); // src
						basicHeader[basicHeaderOffset++] = (byte) (0xFF & (src >> 8));
						basicHeader[basicHeaderOffset++] = (byte) (0xFF & (src >> 16));
						basicHeader[basicHeaderOffset++] = (byte) (0xFF & (src >> 24));

						amfObj.setSrc(src);
					}

					// Ids of 64 and up are sent as id minus 64 after a lead byte, in place of the
					// header's own first byte. Id 70 gives a lead byte then 0x06. Id 400 gives
					// 336, sent as 0x50 then 0x01 with a three-byte lead.
					if(bodyID >= 64)
					{
						int diff = bodyID - 64;
						int lenOffset = 2;
						if(diff > 255)
							lenOffset = 3;
						byte mbyte[] = new byte[lenOffset];
						if(basicHeaderOffset < 12)
							mbyte[0] = (byte) (0x40 + (lenOffset - 2));
						mbyte[1] = (byte) (0xFF & diff);
						if(lenOffset == 3)
							mbyte[2] = (byte) (0xFF & (diff >> 8));
						outStream.write(mbyte, 0, lenOffset);
						outStream.write(basicHeader, 1, basicHeaderOffset - 1);
						writeBytes += (basicHeaderOffset - 1) + lenOffset;
					}
					else
					{
						// The 0x40 flag marks the 8-byte header form, while the 12-byte form keeps
						// the bare id.
						if(basicHeaderOffset < 12)
							basicHeader[0] |= 0x40;
						outStream.write(basicHeader, 0, basicHeaderOffset);
						writeBytes += basicHeaderOffset;
					}
					
					if(useExtendedTimestamp)
					{
						// The header array is reused as scratch for the four timestamp bytes,
						// since the header itself has already been written.
						basicHeader[0] = (byte)(0xFF & (timecode >> 24));						
						basicHeader[1] = (byte)(0xFF & (timecode >> 16));						
						basicHeader[2] = (byte)(0xFF & (timecode >> 8));						
						basicHeader[3] = (byte)(0xFF & timecode);		
						outStream.write(basicHeader,0,4);
						writeBytes +=4;
					}
							
				}
				else
				{
					// Without an AMFObj, the response object for this body id is looked up and
					// updated so that its recorded state matches what is sent.
					AMFObj responseAMFObj = null; 
					if(client != null)
						responseAMFObj = client.getResponseAMFObj(bodyID);
					else if(netConnection != null)
						responseAMFObj = netConnection.getResponseAMFObj(bodyID);

					if(responseAMFObj != null)
					{
						responseAMFObj.setSrc(src);
						responseAMFObj.setSize(fcSize);
						responseAMFObj.setType(type);
						responseAMFObj.setTimecode(timecode);
						responseAMFObj.setAbsTimecodeLong(timecode);
					}
					
					// On this path every call writes the whole header, source bytes included, with
					// a lead byte of 0 or 1 for ids of 64 and up.
					if(timecode >= 16777215L)
					{
						basicHeader[1] = (byte)(0xFF);
						basicHeader[2] = (byte)(0xFF);
						basicHeader[3] = (byte)(0xFF);
						useExtendedTimestamp=true;
					}
					else
					{
						basicHeader[1] = (byte) (0xFF & (timecode >> 16));
						basicHeader[2] = (byte) (0xFF & (timecode >> 8));
						basicHeader[3] = (byte) (0xFF & timecode);
					}
					basicHeader[4] = (byte) (0xFF & (fcSize >> 16));
					basicHeader[5] = (byte) (0xFF & (fcSize >> 8));
					basicHeader[6] = (byte) (0xFF & fcSize);
					basicHeader[7] = (byte) (0xFF & type);
					basicHeader[8] = (byte) (0xFF & src);
					basicHeader[9] = (byte) (0xFF & (src >> 8));
					basicHeader[10] = (byte) (0xFF & (src >> 16));
					basicHeader[11] = (byte) (0xFF & (src >> 24));

					if(bodyID >= 64)
					{
						int diff = bodyID - 64;
						int lenOffset = 2;
						if(diff > 255)
							lenOffset = 3;
						byte mbyte[] = new byte[lenOffset];
						mbyte[0] = (byte) (0x00 + (lenOffset - 2));
						mbyte[1] = (byte) (0xFF & diff);
						if(lenOffset == 3)
							mbyte[2] = (byte) (0xFF & (diff >> 8));
						outStream.write(mbyte, 0, lenOffset);
						outStream.write(basicHeader, 1, basicHeader.length - 1);
						writeBytes += (basicHeader.length - 1) + lenOffset;
					}
					else
					{
						basicHeader[0] = (byte) (0xFF & bodyID); // data type + body ID (basicHeader[0])
						outStream.write(basicHeader);
						writeBytes += basicHeader.length;
					}
					
					if(useExtendedTimestamp)
					{
						basicHeader[0] = (byte)(0xFF & (timecode >> 24));						
						basicHeader[1] = (byte)(0xFF & (timecode >> 16));						
						basicHeader[2] = (byte)(0xFF & (timecode >> 8));						
						basicHeader[3] = (byte)(0xFF & timecode);		
						outStream.write(basicHeader,0,4);
						writeBytes +=4;
					}
				}

				// The body goes out in chunkSize slices, and each slice after the first is
				// preceded by a continuation header and the extended timestamp when used. That
				// header is 0xC0 | id, or a lead plus id for ids of 64 and up. A 300-byte body at
				// chunkSize 128 gives 128, 128 and 44 bytes with two continuation headers. The
				// do-while writes once even for an empty body, and chunkSize must be positive for
				// a non-empty one.
				int offset = 0;
				int valueSize = fcBytes.length;
				do
				{
					if(offset > 0)
					{
						if(bodyID >= 64)
						{
							int diff = bodyID - 64;
							int lenOffset = 2;
							if(diff > 255)
								lenOffset = 3;
							byte mbyte[] = new byte[lenOffset];
							mbyte[0] = (byte) (0xC0 + (lenOffset - 2));
							mbyte[1] = (byte) (0xFF & diff);
							if(lenOffset == 3)
								mbyte[2] = (byte) (0xFF & (diff >> 8));
							outStream.write(mbyte, 0, lenOffset);
							writeBytes += lenOffset;
						}
						else
						{
							byte b2[] = new byte[1];
							b2[0] = (byte) (0xFF & bodyID | 0xC0); // data type 0xC0
								// + body ID
								// (basicHeader[0])
								outStream.write(b2);
								writeBytes += b2.length;
						}
						
						if(useExtendedTimestamp)
						{
							basicHeader[0] = (byte)(0xFF & (timecode >> 24));						
							basicHeader[1] = (byte)(0xFF & (timecode >> 16));						
							basicHeader[2] = (byte)(0xFF & (timecode >> 8));						
							basicHeader[3] = (byte)(0xFF & timecode);		
							outStream.write(basicHeader,0,4);
							writeBytes +=4;
						}		
					}
					int writeSize = chunkSize;
					if(writeSize > (valueSize - offset))
						writeSize = (valueSize - offset);
					outStream.write(fcBytes, offset, writeSize);
					writeBytes += writeSize;
					offset += writeSize;
				}
				while(offset != valueSize);
			}
		}
		catch(Exception e)
		{
			// Failures are logged and printed, and the count returned covers the bytes written
			// before the failure.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(Base64.regionMatches("", 600 / 139) + e.toString());
			e.printStackTrace();
		}
		
		return writeBytes;
	}
}
