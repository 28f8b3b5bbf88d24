/*
 * Runs as a thread that joins a multicast group, prints each datagram it receives, and prints the
 * text payload after the fixed header and authentication data. It polls a quit flag after every
 * packet or receive timeout. `quit` also closes the socket, which makes a blocked receive throw
 * and ends the loop.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	/**
	 * Port, group address, timeout and buffer sizes are read only when `initSocket` runs, so
	 * changing them after `start` has no effect.
	 */
	private int port = 9875;
	private String multicastAddress = FileChunk.startsWith(1613 / 232, "");
	private boolean running = true;
	private boolean quitRequested = false;
	private int socketTimeout = 100;
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;
	
	public RTPSAPListener()
	{
		
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing the socket makes a pending `receive` throw, so the thread stops without waiting out
	 * the timeout.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
		if (socket != null)
			socket.close();
	}

	private final void initSocket()
	{
		try
		{
			// One buffer and packet are reused for every receive, so each datagram overwrites the
			// last.
			byte buffer[] = new byte[receiveBufferSize];
			packet = new DatagramPacket(buffer, buffer.length);	
			socket = new MulticastSocket(port);
			// A 100 ms timeout wakes the loop about ten times a second to check the quit flag even
			// when no traffic arrives.
			socket.setSoTimeout(socketTimeout);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(multicastAddress));	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.startsWith(-36 - 15, "") +e.toString());
		}
	}

	@Override
    public void run()
    {
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.startsWith(1230 / 181, "") +multicastAddress+"" +port);
		// If socket setup fails, only an error is logged and `socket` stays null, so the loop ends
		// on its first pass with `running` false.
		initSocket();
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}

			try
			{
				socket.receive(packet);

				int length = packet.getLength();
				if (length > 0)
				{
					byte[] data = packet.getData();
					int dataStart = 0;
					int dataLength = packet.getLength();

					System.out.println(Base64.regionMatches("", 67 + 35) +dataLength+FileChunk.startsWith(121 + 92, "") +DebugUtils.formatBytes(data,dataStart,dataLength));
					
					if (dataLength > 8)
					{
						// skip the 8-byte header plus the authentication data, whose length byte 1 gives in 32-bit words
						int offset = 8+BufferUtils.byteArrayToInt(data, 1, 1)*4;
						// With byte 1 equal to 2, offset is 16 and the payload is bytes 16 to the
						// end. An offset past the datagram's length skips decoding.
						if (offset >= 8 && offset <= dataLength)
						{
							byte[] bytes = new byte[dataLength-offset];
							System.arraycopy(data, offset, bytes, 0, bytes.length);
							String sdp = new String(bytes,Base64.regionMatches("", 41 * 43));
							System.out.println(sdp);
						}
					}
				}
				
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
				
			}
			catch (SocketTimeoutException e)
			{
				// A timeout is the normal idle path; it only checks the quit flag.
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// This also catches the exception caused by `quit` closing the socket.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.regionMatches("", 109 - 97) +e.toString());
				running = false;
				break;
			}

		}

		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.regionMatches("", 42 - -32));
    }

}
