/*
 * Runs one multicast socket on its own thread, either receiving datagrams for a message handler
 * or, in send mode 2, only sending queued buffers. bind must come before start, and setTimeToLive
 * and setInterfaceAddress before run opens the socket, because openSocket reads them once. Other
 * threads queue data with write under the pendingMessages monitor, while running and stopRequested
 * are guarded by the object's own monitor. unbind leaves the group and requests a stop that the
 * receive loop notices after the next datagram or socket timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

@SuppressWarnings("unchecked")
public class RTPMulticastListener extends Thread
{
	/**
	 * One queued outgoing datagram; the caller's array is held as given, so it must stay unchanged
	 * until it is sent.
	 */
	class SendMessage {

		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
		
	}
	
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	/**
	 * Applied to the socket in openSocket, so later changes do not reach an already open socket.
	 */
	private int timeToLive = 63;
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	private UDPRunner runner = new UDPRunner();
	/**
	 * 2 makes the thread send-only; any other value receives.
	 */
	private int sendMode = 1;
	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";
	
	public RTPMulticastListener()
	{

	}
	
	public synchronized boolean isRunning()
	{
		return this.running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public synchronized void unbind()
	{
		try
		{
			// Only the group membership is dropped here; run closes the socket after it leaves its
			// loop.
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));

			long totalReceivedPacketCount = receivedPacketCount.get();
			long totalSentPacketCount = sentPacketCount.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 119 - 36)+loggingContextStr+Base64.regionMatches("", 3 - -43)+address+""+port+Base64.regionMatches("", 8 + 5)
					+totalSentPacketCount+FileChunk.startsWith(21 * 39, "")+totalReceivedPacketCount);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches("", -34 - -39)+e.toString());
		}
		finally
		{
			// Set in finally so the loop stops even if leaving the group fails.
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return this.timeToLive;
	}

	public void setTimeToLive(int ttl)
	{
		this.timeToLive = ttl;
	}

	/**
	 * Only records settings; nothing is opened until run calls openSocket.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor0, IUDPMessageHandler msgHandler, String address0, int port0, int sendMode0)
	{
		try
		{
			
			datagramConfig = config;
			this.messageHandler = msgHandler;
			address = address0;
			port = port0;
			this.sendMode = sendMode0;
			this.runner.setExecutor(executor0);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches("", -36 - -27)+e.toString());
		}
	}
	
	final private void openSocket()
	{

		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 977 / 147)+loggingContextStr+Base64.regionMatches("", -9 - 58)+address+""+port);
			
			groupAddress = InetAddress.getByName(address);
			
			socket = null;
			// Send-only mode uses a socket on any free port, since it never receives.
			if(this.sendMode == 2) {
				if (socket == null) {
					try {
						socket = new MulticastSocket();
					} catch(Exception se) {
						
					}
				}
				
			} else {
				// Receivers first try binding to the group address itself when configured, then
				// fall back to the wildcard address on the port; construction errors are swallowed
				// so the fallback can run.
				if (datagramConfig.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
					}
					catch(Exception se)
					{
						
					}

				}

				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch(Exception se)
					{
						
					}
				}

			}

			// If every attempt failed, socket is null and this call throws into the catch below,
			// so run sees no socket and skips both loops.
			socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());
			// This timeout makes receive return periodically so the loop can flush the queue and
			// check for a stop.
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);

			// Selects the interface used for outgoing datagrams.
			if (this.interfaceAddress != null) {
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", -60 - -45)+interfaceAddress.toString());
				socket.setInterface(this.interfaceAddress);
			}


			
			String multicastInterfaceAddress = datagramConfig.getMulticastInterfaceAddress();
			
			// A configured interface address joins through that interface; otherwise joinGroup
			// uses the socket's current interface.
			if (multicastInterfaceAddress != null) {
			
				NetworkInterface joinNi = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress group = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.startsWith(93 + 90, "")+group.toString()+""+joinNi.toString());
				socket.joinGroup(group, joinNi);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.startsWith(1665 / 244, "")+groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.startsWith(281 / 90, "")+e.toString()); e.printStackTrace();
		}

	}

	/**
	 * Only queues the message and wakes the loop; the send itself happens on the listener thread
	 * in flushPendingMessages.
	 */
	public void write(byte[] theBuf, int offset, int len, SocketAddress dest) {

		
		SendMessage msg = new SendMessage();
		
		msg.buffer = theBuf;
		msg.offset = offset;
		msg.len = len;
		msg.destination = dest;
		
		synchronized(pendingMessages) {
			
			this.pendingMessages.add(msg);
			this.pendingMessages.notify();
		}
		
		return;
	}
	
	final private void flushPendingMessages() {
		List<SendMessage> theMessages = null;
		
		// The queue is moved to a local list under the lock, so sending runs without blocking
		// writers.
		synchronized(pendingMessages) {
			if (pendingMessages.size() > 0) {
				theMessages = new ArrayList<SendMessage>();
				theMessages.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		
		if (theMessages == null)
			return;
		
		Iterator<SendMessage> theMsgs =  theMessages.iterator();
		while(theMsgs.hasNext()) {
			
			SendMessage theMsg = theMsgs.next();
			
			try
			{
					// Counted before sending, so failed sends are included; a failure is swallowed
					// so the remaining messages still go out.
					sentPacketCount.incrementAndGet();
					// Each datagram is sent to the group address and port.
					DatagramPacket packet = new DatagramPacket(theMsg.buffer, theMsg.offset, theMsg.len, groupAddress, port);
					socket.send(packet);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public void run()
	{
		// The handler gets sessionOpened even when no socket could be opened; sessionClosed
		// follows once run leaves its loops.
		openSocket();

		RTPMulticastTransportSession transportSession = new RTPMulticastTransportSession();
		transportSession.init(this);
		this.messageHandler.sessionOpened(transportSession);

		int packetSize = 0;
		if (socket != null)
		{
			
			// send-only mode: keep flushing queued messages
			if (sendMode == 2) {
				while(true)
				{
					try {
						synchronized(pendingMessages) {
							// Waits up to one second for the notify from write, then flushes
							// whatever is queued.
							if (pendingMessages.size() <= 0) {
								pendingMessages.wait(1000);
							}
						}
						
					} catch(Exception e) {
						
					}

					this.flushPendingMessages();
				}
				
				
			}
			packetSize = datagramConfig.getDatagramMaximumPacketSize();
		
			while(true)
			{
				try
				{
					// A fresh array per datagram, because the wrapped ByteBuffer shares it with
					// the handler.
					byte[] bytes = new byte[packetSize];
					DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
					socket.receive(packet);
					int dataLength = packet.getLength();
					if (dataLength > 0)
					{
						ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, dataLength);
						this.runner.handleMessage(packet.getSocketAddress(),messageHandler, byteBuffer);
						
						// Logs only for the first datagram received.
						if (this.receivedPacketCount.incrementAndGet() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 16 - -26)+address+""+port);
					}

					// Outgoing messages are flushed between receives, so they wait at most one
					// receive or timeout.
					this.flushPendingMessages();
					
					
					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch(SocketTimeoutException soc){
					// A timeout still flushes the queue and checks for a stop.
					this.flushPendingMessages();
					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
			     catch(Exception e)
			     {
			    	 // Other errors are ignored unless a stop was requested.
			    	 synchronized(this)
					 {
			    		 if (stopRequested)
			    		 {
			    			 running = false;
			    			 break;
			    		 }
					 }
					 
				}

			}
		}else{
			// With no socket the thread ends at once.
			synchronized(this)
			{
				running = false;
			}
		}
		
		try
		{
			if(transportSession != null){
				messageHandler.sessionClosed(transportSession);
				transportSession = null;
			}
			if (socket != null)
			{
				socket.close();
			}

		}
		catch(Exception e)
		{
		}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.startsWith(-14 - 53, ""));
	}

	public InetAddress getInterfaceAddress() {
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress) {
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr() {
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr) {
		this.loggingContextStr = loggingContextStr;
	}
}
