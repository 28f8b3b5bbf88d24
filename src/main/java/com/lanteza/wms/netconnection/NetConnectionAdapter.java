/*
 * Runs one RTMP exchange per call on a connection that acts as the client. The first call sends
 * the version byte and the client handshake block. Later calls gather incoming bytes until the
 * whole server reply has arrived, answer it and fire the handshake callback. After that, each call
 * parses requests, queues byte-count acknowledgements, and flushes queued responses and publisher
 * output. State is carried between calls by the connection's handshake counter (0, then 1, then 2)
 * and by its leftover-data buffer.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter {
	
	/**
	 * Default constructor method.
	 */
	public NetConnectionAdapter() {
		super();
	}

	public static void service(INetConnection nc, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		
		try {
			
			int handshake = nc.getHandshake();
			if (handshake == 0) {
				// start the handshake: version byte followed by the client handshake block
				OutputStream os = responseMessage.getOutputStream();
				
				// One version byte plus a 1536-byte handshake block; if the client block were
				// longer than 1536 bytes, arraycopy would throw and the catch below would only log
				// it.
				byte outByte[] = new byte[1537];
				outByte[0] = 0x03;
				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, outByte, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				os.write(outByte);
				
				// Moves to state 1 so the next call waits for the server's reply instead of
				// sending again.
				nc.setHandshake(1);
				
				return;
			}
			
			int contentSize = requestMessage.getContentLength();
			int headerSize = requestMessage.getHeaderLength();
			ByteBuffer in = requestMessage.getBody();
			
			((NetConnection) nc).incrementTotalInBytes(contentSize);
			
			OutputStream os = null;
			
			if (handshake == 1) {
				
				if(contentSize == 0)
					return;
				
				// The bytes held from earlier calls are placed in front of this call's body.
				byte data[] = readPayload(nc, in, headerSize, contentSize);
				
				// keep collecting until the complete handshake response has arrived
				if (data.length < 3073) {
					nc.setLeftOverData(data, 0, data.length);
					return;
				}

				os = responseMessage.getOutputStream();
				os.write(RequestConnectHandshake.generateClientHandshake(data, 1));

				nc.setHandshake(2);
				os = null;
				// The handshake bytes were all consumed here, so zeroing the size keeps them from
				// also being parsed as requests below.
				contentSize = 0;
				
				INetConnectionCallResult callResult = nc.getHandshakeResult();
				if (callResult!=null) {
					callResult.onResult(nc, null, null);
				}
			}
			
			if(contentSize>0) {
			
				nc.setLastValidateTime(System.currentTimeMillis());
				
				List rawRequests = new ArrayList();
				NetConnectionProcessData.processNextRequest(nc, in, contentSize, contentSize, rawRequests);
				
				if(rawRequests.size()>0)
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(FileChunk.startsWith(100-66,"") + rawRequests.size());

				nc.packetComplete();
				
				nc.checkPingTimeout();
				nc.checkLastIdlePing();
				
				long totalInBytes = nc.getTotalInBytes();
				// When the running inbound total passes the connection's confirm threshold, the
				// threshold is advanced and an acknowledgement is queued.
				if (totalInBytes > nc.getNextConfirmBytesReceived() ) {
					nc.incrementNextConfirmBytesReceived();
					
					long 	confirmBytes = totalInBytes;
					// The last four bytes are the inbound total in big-endian order; for example,
					// 70000 (0x00011170) becomes 00 01 11 70.
					byte[] 	confirmBytesBA = new byte[]{0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x03, 0x00, 0x00, 0x00, 0x00,
							(byte)(0xff & (confirmBytes >> 24)), (byte)(0xff & (confirmBytes >> 16)), (byte)(0xff & (confirmBytes >> 8)), (byte)(0xff & confirmBytes)};
						
					ResponseFunction respFunction = new ResponseFunction(nc);
					respFunction.addBytes(confirmBytesBA);
					
					nc.getRespFunctions().add(respFunction);
				}
				
				nc.setLastValidateTime(System.currentTimeMillis());
			}
			
			int sendBytes = 0;	
			// This runs on every call after the handshake, even when no new content arrived, so
			// queued responses and publisher data still go out.
			os = responseMessage.getOutputStream();
			ResponseFunctions respFunctions = nc.getRespFunctions();
			if(respFunctions.isPending())
			{
				sendBytes += respFunctions.output(os, nc.getSendChunkSize());
			}
			
			INetConnectionPublisher nrp = nc.getPublishHandler();
			if(nrp!=null)
				nrp.play(nc, os, new long[8]);
			
			((NetConnection) nc).incrementTotalOutBytes(sendBytes);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(FileChunk.startsWith(733/136,"") + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Clears the stored leftover before building the result, so it is never used twice. It reads
	 * contentSize bytes starting after the header, then releases the MINA buffer, so the caller
	 * must not use the buffer afterwards.
	 */
	private static byte[] readPayload(INetConnection nc, ByteBuffer in, int headerSize, int contentSize) {
		
		byte[] payload = null;
		byte[] leftOverData = nc.getLeftOverData();
		
		nc.clearLeftOverData();
		if (leftOverData != null)
		{
			payload = new byte[leftOverData.length + contentSize];
			System.arraycopy(leftOverData, 0, payload, 0, leftOverData.length);
			in.position(headerSize);
			in.get(payload, leftOverData.length, contentSize);
		}
		else
		{
			payload = new byte[contentSize];
			in.position(headerSize);
			in.get(payload);
		}
		
		in.release();
		
		return payload;
	}
	
	
}
