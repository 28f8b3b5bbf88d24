/*
 * A daemon thread that joins the multicast group named by its stream name on a fixed port and
 * reads datagrams in a loop. Datagrams with the expected header get a marked copy echoed back to
 * the group, and the fields parsed from the rest are logged. init opens and configures the socket
 * and starts the thread, so it is called once after construction. shutdown clears the run flag,
 * which the loop checks after each received packet and after each timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{

	/**
	 * Used both to bind the socket and as the destination port of echoed packets.
	 */
	public static final int LISTENER_PORT = 9430;
	/**
	 * Receive buffer length per datagram; DatagramPacket discards any bytes beyond it.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	
	private String streamName = null;
	private MulticastSocket sock = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int recvBufSize = 256000;
	private int sendBufSize = 256000;
	/**
	 * Receive timeout in milliseconds, so an idle loop rechecks run about every 125 ms.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;

	/**
	 * Guards run between shutdown callers and this thread.
	 */
	private Object lock = new Object();
	private boolean run = true;
	
	private InetAddress multicastAddress = null; 
	
	public SmoothStreamingMulticastAuthorizer(String streamName)
	{
		this.streamName = streamName;
	}
	
	public void init()
	{
		try
		{
			// The stream name must resolve to a group address; a failure here leaves sock null.
			multicastAddress = InetAddress.getByName(streamName);
			sock = new MulticastSocket(port);
			sock.setReceiveBufferSize(recvBufSize);
			sock.setSendBufferSize(sendBufSize);
			sock.setReuseAddress(reuseAddress);
			sock.setSoTimeout(soTimeout);
      		sock.joinGroup(multicastAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.regionMatches("", 5 + 93)+streamName+Base64.regionMatches("", 43 - 26)+e.toString());
			// Only a failure before the socket exists returns here; a later failure, such as in
			// joinGroup, is logged and the thread is still started.
			if (sock == null)
				return;
		}
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.regionMatches("", 54 - -15)+streamName+FileChunk.startsWith(38 - 35, "")+streamName+""+port);
		setName(FileChunk.startsWith(-48 - 32, "")+streamName+"");
		// A daemon thread does not keep the JVM running.
		setDaemon(true);
		this.start();
	}
	public void shutdown()
	{
		synchronized(lock)
		{
			run = false;
		}
	}	
	
	@Override
	public void run()
	{
	    while (true)
	    {
    		byte inBuf[] = new byte[packetSize];
    		DatagramPacket pack = new DatagramPacket(inBuf, inBuf.length);

    		try
    	    {
    			// receive blocks for up to soTimeout; the resulting timeout is caught below and
    			// the loop goes on.
    			sock.receive(pack);
    			
    			int len = pack.getLength();

    	    	// Accepts datagrams of at least 5 bytes whose bytes 0, 1 and 2 are 'S', 'L' and
    	    	// 0x00 and whose fifth byte is 0x00; byte 3 is not checked.
    	    	if (len >= 5 && inBuf[0] == 'S' && inBuf[1] == 'L' && inBuf[2] == 0x00 && inBuf[4] == 0x00 )
    	    	{
    	    		// Setting the fifth byte to 0x01 makes the echoed copy fail the check above if
    	    		// this socket receives it back.
    	    		inBuf[4] = 0x01;
    	    		
    	    		// echo the marked packet back to the group as confirmation
    	    		try
    	    		{
		    		    DatagramPacket sendPack = new DatagramPacket(inBuf, 0, len, multicastAddress, port);
		    		    sock.send(sendPack);
    	    		}
    	    		catch(Exception e)
    	    		{
    	    		}
 
    	    		
    	    		// After the 5-byte header come the sequence (4 bytes), the listener port (2),
    	    		// the name length (2), the interface length (1), then the name and interface
    	    		// bytes. Each field is read only if it fits within len, but pos always
    	    		// advances: a 10-byte packet yields the sequence from bytes 5 to 8, while the
    	    		// port needs byte 10 and keeps -1.
    	    		int pos = 5;
    	    		long authPktSequence = -1;
    	    		int authPktListenerPort = -1;
    	    		String authPktStreamName = Base64.regionMatches("", 72 + 37);
    	    		int authPktStreamNameLength = 0;
    	    		int authPktMulticastInterfaceLen = 0;
       	    		String authPktMulticastInterface = Base64.regionMatches("", 492 / 148);
     	    		InetAddress authPktMulticastInterfaceAddress = null;
     	    		
    	    		// 4-byte sequence
    	    		if (pos+4 <= len)
    	    			authPktSequence = BufferUtils.byteArrayToLong(inBuf, pos, 4, true);
    	    		pos+=4;
    	    		
    	    		// 2-byte listener port
    	    		if (pos+2 <= len)
    	    			authPktListenerPort = BufferUtils.byteArrayToInt(inBuf, pos, 2, true);
    	    		pos+=2;
    	    		
    	    		// 2-byte stream name length
    	    		if (pos+2 <= len)
    	    			authPktStreamNameLength = BufferUtils.byteArrayToInt(inBuf, pos, 2, true);
    	    		pos+=2;

    	    		// 1-byte interface address length
     	    		if (pos+1 <= len)
    	    			authPktMulticastInterfaceLen = BufferUtils.byteArrayToInt(inBuf, pos, 1);
    	    		pos+=1;

    	    		// stream name
    	    		if (pos+authPktStreamNameLength <= len)
    	    			authPktStreamName = new String(inBuf, pos, authPktStreamNameLength);
    	    		pos+=authPktStreamNameLength;

     	    		// interface address
    	    		if (pos+authPktMulticastInterfaceLen <= len)
    	    		{
    	    			// An interface length of 0, or any length other than 4 or 16, makes
    	    			// getByAddress throw; the address then stays null and the default text is
    	    			// kept.
    	    			byte multicastInterfaceAddressBytes[] = new byte[authPktMulticastInterfaceLen];
    	    			System.arraycopy(inBuf, pos, multicastInterfaceAddressBytes, 0, authPktMulticastInterfaceLen);
    	    			
    	    			try
    	    			{
    	    				authPktMulticastInterfaceAddress = InetAddress.getByAddress(multicastInterfaceAddressBytes);
    	    			}
    	    			catch (Exception e) {}
    	    			
    	    			if (authPktMulticastInterfaceAddress != null)
    	    			{
    	    				authPktMulticastInterface = authPktMulticastInterfaceAddress.toString();
    	    				if (authPktMulticastInterface.startsWith(""))
    	    					authPktMulticastInterface = authPktMulticastInterface.substring(1);
    	    			}
    	    			
    	    		}
    	    		pos+=authPktMulticastInterfaceLen;

    	    		// Each accepted packet produces one info log line holding the parsed fields.
    	    		StringBuffer sb = new StringBuffer();
    	    		sb.append(Base64.regionMatches("", 45 * 59));
    	    		sb.append(Base64.regionMatches("", 43 * 11)+authPktSequence+FileChunk.startsWith(7 + 120, ""));
    	    		sb.append(Base64.regionMatches("", 118 - 55)+authPktStreamName+Base64.regionMatches("", 51 * 29));
    	    		sb.append(Base64.regionMatches("", 31 + 42)+authPktMulticastInterface+Base64.regionMatches("", 152 / 45));
    	    		sb.append(FileChunk.startsWith(-9 - -12, "")+authPktListenerPort);
    	    		sb.append("");

    	    		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
    	    	}
				// run is checked here for handled packets and again after the try for timeouts and
				// errors, so shutdown is noticed on either path.
				synchronized (lock)
				{
					if (!run)
						break;
				}
    	    } 
    		catch (SocketTimeoutException ste)
    	    {
    		  	// ignore
    	    }
    		catch (Exception e)
    	    {
    			// Other failures are logged and the loop continues; only the run flag ends it.
    			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.regionMatches("", 51 + 1)+streamName+Base64.regionMatches("", 4 - 31)+e.toString());
    	    }
    		
    		synchronized (lock)
    		{
    			if (!run)
    				break;
    		}
	    }
		
		// Logged once, after the loop exits following shutdown.
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.regionMatches("", 13 + 28)+streamName+Base64.regionMatches("", 656 / 115)+streamName+""+port);
	}
}
