package com.lanteza.wms.mediacaster.repeater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.*;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionAdapter;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.TestVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.junit.Test;

/**
 * The repeater's receiver pulls a stream from an origin on loopback. The source location and the session handler's
 * attributes are read through hidden names, so the test sets the location as it would be decoded and hands the
 * origin's bytes to the receiver's net connection as the session handler would.
 */
public class LiveMediaStreamReceiverTest
{
	private static final String NAME = "repeater";

	// what reaches the stream: a live stream's receiver checks the licence at the first data, so this one records
	static class StreamCapture implements InvocationHandler
	{
		MediaStreamMap streams = null;
		List<Long> timecodes = new ArrayList<Long>();
		List<byte[]> audio = new ArrayList<byte[]>();
		ByteArrayOutputStream current = null;
		int expected = 0;

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("setAudioSize"))
			{
				current = new ByteArrayOutputStream();
				expected = (Integer)args[0];
			}
			else if (name.equals("getStreams"))
				return streams;
			else if (name.equals("setAudioTC"))
				timecodes.add((Long)args[0]);
			else if (name.equals("addAudioData"))
			{
				current.write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
				if (current.size() == expected)
					audio.add(current.toByteArray());
			}
			Class<?> type = method.getReturnType();
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type == int.class)
				return 0;
			if (type == long.class)
				return 0L;
			return null;
		}
	}

	private static byte[] feed(NetConnection netConnection, byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		if (data != null)
		{
			request.setBody(ByteBuffer.wrap(data));
			request.setContentLength(data.length);
		}
		RtmpResponseMessage response = new RtmpResponseMessage(NAME);
		NetConnectionAdapter.service(netConnection, request, response);
		ByteBuffer body = response.getBody();
		byte[] out = new byte[body == null ? 0 : body.remaining()];
		if (body != null)
			body.get(out);
		return out;
	}

	// an audio message on message stream 1 in one chunk (type 0 header, chunk stream 4)
	private static byte[] audioMessage(int timecode, byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x04);
		out.write(timecode >> 16);
		out.write(timecode >> 8);
		out.write(timecode);
		out.write(data.length >> 16);
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(0x08);
		out.write(new byte[] {1, 0, 0, 0}, 0, 4);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	private static List<Thread> nonDaemonThreads(List<Thread> except)
	{
		List<Thread> threads = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (!thread.isDaemon() && !except.contains(thread))
				threads.add(thread);
		}
		return threads;
	}

	@Test
	public void audioFromTheOriginArrivesInTheRepeatedStream() throws Exception
	{
		List<Thread> before = nonDaemonThreads(new ArrayList<Thread>());
		ServerSocket origin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket originSide = null;
		try
		{
			IVHost vhost = TestVHost.start(NAME);
			// the stream type the vhost's settings would define
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
			IApplicationInstance appInstance = vhost.getApplication(NAME).getAppInstance("_definst_");

			String location = "rtmp://127.0.0.1:" + origin.getLocalPort() + "/live/_definst_/cam1";
			MediaCasterItem casterDef = new MediaCasterItem("liverepeater", "live", LiveMediaStreamReceiver.class.getName());
			LiveMediaStreamReceiver receiver = (LiveMediaStreamReceiver)appInstance.getMediaCasterStreams().acquire(location, casterDef).getMediaCaster();
			assertNotNull(receiver.getStream());
			StreamCapture capture = new StreamCapture();
			capture.streams = appInstance.getStreams();
			receiver.setStream((IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, capture));

			// the location as it decodes, then the receiver's own reconnect
			LiveMediaStreamURL url = new LiveMediaStreamURL();
			url.setDomain("127.0.0.1");
			url.setPort(origin.getLocalPort());
			url.setApplication("live");
			url.setAppInstance("_definst_");
			url.setStreamName("cam1");
			Field urls = LiveMediaStreamReceiver.class.getDeclaredField("liveMediaStreamURL");
			urls.setAccessible(true);
			urls.set(receiver, new LiveMediaStreamURL[] {url});
			Field tryConnect = LiveMediaStreamReceiver.class.getDeclaredField("tryConnect");
			tryConnect.setAccessible(true);
			tryConnect.set(receiver, true);
			receiver.resetConnection(0);
			origin.setSoTimeout(5000);
			originSide = origin.accept();
			Field connector = NetConnectionConnection.class.getDeclaredField("connector");
			connector.setAccessible(true);
			((SocketConnector)connector.get(((VHost)vhost).getNetConnectionConnection())).setWorkerTimeout(1);
			long wait = System.currentTimeMillis() + 5000;
			while (receiver.isReconnectorRunning() && System.currentTimeMillis() < wait)
				Thread.sleep(20);
			NetConnection netConnection = receiver.getNetConnection();
			assertNotNull(netConnection);
			assertNotNull(receiver.getLastSession());

			// handshake: C0+C1 out, S0+S1+S2 in, C2 (S1 echoed) and the connect call out
			byte[] c0c1 = feed(netConnection, null);
			assertEquals(1537, c0c1.length);
			assertEquals(3, c0c1[0]);
			byte[] s1 = new byte[1536];
			new Random(7).nextBytes(s1);
			byte[] s0s1s2 = new byte[3073];
			s0s1s2[0] = 3;
			System.arraycopy(s1, 0, s0s1s2, 1, 1536);
			System.arraycopy(c0c1, 1, s0s1s2, 1537, 1536);
			byte[] c2connect = feed(netConnection, s0s1s2);
			byte[] c2 = new byte[1536];
			System.arraycopy(c2connect, 0, c2, 0, 1536);
			assertArrayEquals(s1, c2);
			assertTrue(c2connect.length > 1536 + 12);
			assertEquals(0x14, c2connect[1536 + 7]);

			// the origin's answer to connect is read under hidden names; what it sends once playing follows
			Random random = new Random(3);
			byte[][] frames = new byte[3][];
			ByteArrayOutputStream media = new ByteArrayOutputStream();
			for (int i = 0; i < frames.length; i++)
			{
				frames[i] = new byte[90];
				random.nextBytes(frames[i]);
				frames[i][0] = (byte)0x2F;
				byte[] message = audioMessage(26 * i, frames[i]);
				media.write(message, 0, message.length);
			}
			feed(netConnection, media.toByteArray());

			assertEquals(frames.length, capture.audio.size());
			for (int i = 0; i < frames.length; i++)
			{
				assertEquals(26L * i, (long)capture.timecodes.get(i));
				assertArrayEquals("frame " + i, frames[i], capture.audio.get(i));
			}

			// a reconnect that fails (a disconnect has cleared the URLs it starts from) frees the reconnector
			urls.set(receiver, null);
			receiver.resetConnection(0);
			wait = System.currentTimeMillis() + 5000;
			while (receiver.isReconnectorRunning() && System.currentTimeMillis() < wait)
				Thread.sleep(20);
			assertFalse(receiver.isReconnectorRunning());
			receiver.disconnect();
		}
		finally
		{
			if (originSide != null)
				originSide.close();
			origin.close();
			TestVHost.stop(NAME);
		}
		// the connector's worker would idle on for its default minute after the vhost stops
		long end = System.currentTimeMillis() + 5000;
		while (!nonDaemonThreads(before).isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals("[]", nonDaemonThreads(before).toString());
	}
}
