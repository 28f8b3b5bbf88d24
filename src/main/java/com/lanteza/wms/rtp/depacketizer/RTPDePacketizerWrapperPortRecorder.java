/*
 * Forwards every call to a wrapped depacketizer and, while a record file is open, also appends
 * each RTP and RTCP packet to that file. Each record is a marker string, the packet length and the
 * time since the first recorded packet (both written via BufferUtils.longToByteArray), then the
 * packet bytes. startup opens one file per stream and RTP input port, and shutdown closes it.
 * writeLock serializes writes, opening and closing of the file and updates to startTime.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File recordFile = null;
	private RandomAccessFile recordStream = null;
	private Object writeLock = new Object();
	/**
	 * -1 until the first recorded packet; RTP and RTCP records share this origin.
	 */
	private long startTime = -1;
	
	public RTPDePacketizerWrapperPortRecorder() {
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress remoteHostAddr, RTPTrack rtpTrack, byte[] packet, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(remoteHostAddr, rtpTrack, packet, offset, len);

		// Packets are forwarded before recording, and recording happens only while startup has
		// opened a file.
		if (recordStream != null)
		{
			synchronized (writeLock)
			{
				try
				{
					long curTime = System.currentTimeMillis();
					if (startTime == -1)
						startTime = curTime;
					// The first recorded packet gets 0; one arriving 250 ms later gets 250.
					long relDT = curTime - startTime;
					
					// Record layout: marker, length, relative time, packet bytes
					String marker = Base64.regionMatches("", 1431 / 232);		
					// getBytes uses the platform default charset for the marker.
					recordStream.write(marker.getBytes());
					recordStream.write(BufferUtils.longToByteArray(len));
					recordStream.write(BufferUtils.longToByteArray(relDT));
					recordStream.write(packet, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 48 + 69) + recordFile + Base64.regionMatches("", 296 / 78) + e.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress remoteHostAddr, RTPTrack rtpTrack, byte[] packet, int offset, int len)
	{
		dePacketizer.handleRTPPacket(remoteHostAddr, rtpTrack, packet, offset, len);
		
		if (recordStream != null)
		{
			synchronized (writeLock)
			{
				try
				{
					long curTime = System.currentTimeMillis();
					if (startTime == -1)
						startTime = curTime;
					long relDT = curTime - startTime;
					
					// Same layout as the RTCP record, with the marker taken from its own lookup.
					String marker = Base64.regionMatches("", 85 + 90);		
					recordStream.write(marker.getBytes());
					recordStream.write(BufferUtils.longToByteArray(len));
					recordStream.write(BufferUtils.longToByteArray(relDT));
					recordStream.write(packet, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(17 * 55, "") + recordFile + FileChunk.startsWith(49 * 29, "") + e.toString());
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		dePacketizer.init(rtpContext, packetizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void setDePacketizer(IRTPDePacketizer packetizer)
	{
		dePacketizer = packetizer;
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (recordStream != null)
		{
			synchronized (writeLock)
			{
				try
				{
					// A failed close is logged, and the stream is still cleared so no later packet
					// is written.
					recordStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(3 * 25, "") + recordFile + FileChunk.startsWith(156 / 52, "") + e.toString());
				}
				recordStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 34 - 16) + recordFile);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// The RTP input port number is appended to the stream name so that each port
				// records to its own file.
				String streamName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, FileChunk.startsWith(-13 - 10, ""), null);
				if (recordFile != null)
				{
					try
					{
						// An existing file is passed to FileUtils.versionFile before a new one is
						// opened at this path.
						if (recordFile.exists())
							FileUtils.versionFile(recordFile);
						synchronized (writeLock)
						{
							// Assigned under writeLock so the handlers never see a half-set
							// stream; if opening throws, recordStream stays null and nothing is
							// recorded.
							recordStream = new LantezaRandomAccessFile(recordFile, FileChunk.startsWith(41 + 52, ""));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 460 / 105) + recordFile + Base64.regionMatches("", 74 - 52) + e.toString());
					}
					// Logged even when opening failed above.
					WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(21 * 37, "") + recordFile);
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
