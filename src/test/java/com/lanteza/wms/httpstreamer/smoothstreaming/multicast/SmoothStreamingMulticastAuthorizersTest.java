package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * Authorizers are shared per stream and stop with their last user; an authorizer answers an
 * authorization packet by echoing it marked and logs its sequence, stream, interface and port.
 * The module reads its stream list from a property whose name is a hidden string, so the test
 * acquires the authorizer as the module would, on the loopback address.
 */
public class SmoothStreamingMulticastAuthorizersTest
{
	static class Messages extends AppenderSkeleton
	{
		List<String> messages = new ArrayList<String>();

		protected synchronized void append(LoggingEvent event)
		{
			messages.add(String.valueOf(event.getMessage()));
		}

		synchronized boolean contains(String message)
		{
			return messages.contains(message);
		}

		public void close()
		{
		}

		public boolean requiresLayout()
		{
			return false;
		}
	}

	static void put(byte[] b, int pos, long value, int len)
	{
		for (int i = 0; i < len; i++)
			b[pos + i] = (byte)(value >> (8 * i));
	}

	@Test
	public void authorizerIsSharedPerStreamAndAnswersAuthorizationPackets() throws Exception
	{
		Messages messages = new Messages();
		Logger.getRootLogger().addAppender(messages);
		try
		{
			InetAddress loopback = InetAddress.getLoopbackAddress();
			String group = loopback.getHostAddress();
			SmoothStreamingMulticastAuthorizers authorizers = new SmoothStreamingMulticastAuthorizers();
			long id1 = authorizers.acquireAuthorizer(group);
			long id2 = authorizers.acquireAuthorizer(group);
			assertTrue(id1 != id2);
			SmoothStreamingMulticastAuthorizer authorizer = authorizers.getAuthorizer(id1);
			assertNotNull(authorizer);
			assertSame(authorizer, authorizers.getAuthorizer(id2));
			assertTrue(authorizer.isAlive());

			byte[] name = "myStream".getBytes();
			byte[] packet = new byte[5 + 4 + 2 + 2 + 1 + name.length + 4];
			packet[0] = 'S';
			packet[1] = 'L';
			put(packet, 5, 77, 4);
			put(packet, 9, 4242, 2);
			put(packet, 11, name.length, 2);
			put(packet, 13, 4, 1);
			System.arraycopy(name, 0, packet, 14, name.length);
			System.arraycopy(loopback.getAddress(), 0, packet, 14 + name.length, 4);
			DatagramSocket sender = new DatagramSocket(0, loopback);
			// the log line's labels are hidden strings: sequence, stream name, interface and listener port remain
			String expected = "77myStream" + group + "4242";
			for (int i = 0; i < 40 && !messages.contains(expected); i++)
			{
				sender.send(new DatagramPacket(packet, packet.length, loopback, SmoothStreamingMulticastAuthorizer.LISTENER_PORT));
				Thread.sleep(50);
			}
			sender.close();
			assertTrue(messages.messages.toString(), messages.contains(expected));

			assertTrue(authorizers.releaseAuthorizer(id1));
			assertSame(authorizer, authorizers.getAuthorizer(id2));
			assertTrue(authorizers.releaseAuthorizer(id2));
			assertNull(authorizers.getAuthorizer(id2));
			assertFalse(authorizers.releaseAuthorizer(id2));
			authorizer.join(2000);
			assertFalse(authorizer.isAlive());
		}
		finally
		{
			Logger.getRootLogger().removeAppender(messages);
		}
	}
}
