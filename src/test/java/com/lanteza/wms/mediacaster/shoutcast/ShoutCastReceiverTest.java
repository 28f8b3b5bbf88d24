/*
 * Feeds a SHOUTcast-style response pulled from a loopback socket into a ShoutCastReceiver in
 * arbitrary read-sized chunks, and checks that the receiver reports the MP3 encoding and hands the
 * frames, unchanged and in order, to the media stream. A server thread writes an ICY header, the
 * generated frames and some trailing zero bytes, then closes. The receiver's getStream is
 * overridden to return a dynamic proxy whose handler rebuilds each audio packet from the
 * setAudioSize and addAudioData calls it sees. A metadata listener records the MP3 encode info.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class ShoutCastReceiverTest
{
	/**
	 * Rebuilds audio packets from IMediaStream calls: setAudioSize opens a packet of a given
	 * length, and addAudioData appends pieces until that length is reached exactly. addAudioData
	 * before any setAudioSize would throw on the null buffer, and a packet that overshoots its
	 * size is never recorded.
	 */
	static class StreamCapture implements InvocationHandler
	{
		List<byte[]> audio = new ArrayList<byte[]>();
		/**
		 * Packet being assembled; replaced on every setAudioSize call, so a packet left incomplete
		 * is dropped.
		 */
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
			else if (name.equals("addAudioData"))
			{
				current.write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
				if (current.size() == expected)
					audio.add(current.toByteArray());
			}
			else if (name.equals("getMediaIOPerformance"))
				return new IOPerformanceCounter();
			// A proxy cannot return null for a primitive return type without throwing, so boolean,
			// int and long methods get false or zero; setAudioSize and addAudioData also end up
			// here and return null as void methods.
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

	/**
	 * Listener that keeps only the MP3 encode info; mp3 stays null if onMP3EncodeInfo is never
	 * called, which fails the array assertion.
	 */
	static class EncodeInfo implements IShoutCastMetaDataNotify
	{
		int[] mp3 = null;

		public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData)
		{
		}

		public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData)
		{
		}

		public void onAACEncodeInfo(ShoutCastReceiver receiver, int samplesPerSecond, int channels, int samplesPerFrame)
		{
		}

		public void onMP3EncodeInfo(ShoutCastReceiver receiver, int samplesPerSecond, int channels, int samplesPerFrame)
		{
			mp3 = new int[] {samplesPerSecond, channels, samplesPerFrame};
		}
	}

	@Test
	public void mp3FramesPulledFromASourceReachTheStream() throws Exception
	{
		// 28 MPEG-1 layer III frames, 128 kbps, 44.1 kHz, joint stereo: 417 bytes each
		Random random = new Random(5);
		final ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < 28; i++)
		{
			byte[] frame = new byte[417];
			random.nextBytes(frame);
			// Every frame gets the same four-byte header after the random fill, so only the
			// payload differs between frames.
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0x64;
			frames.write(frame, 0, frame.length);
		}

		// Port 0 picks a free ephemeral port and the backlog of one is enough for the single
		// client; binding to loopback keeps the test off external interfaces.
		final ServerSocket source = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread server = new Thread()
		{
			public void run()
			{
				try
				{
					Socket client = source.accept();
					OutputStream out = client.getOutputStream();
					out.write("ICY 200 OK\r\nicy-name:test\r\ncontent-type:audio/mpeg\r\n\r\n".getBytes("US-ASCII"));
					out.write(frames.toByteArray());
					// Trailing bytes that do not form a frame; the final byte comparison expects
					// none of them to reach the stream.
					out.write(new byte[10]);
					out.flush();
					// Closing the client makes the test's read return -1, which ends its read
					// loop; exceptions in this thread are swallowed, so a failure here shows up
					// only as missing data in the assertions.
					client.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		server.start();

		StreamCapture capture = new StreamCapture();
		final IMediaStream captureStream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, capture);
		// Anonymous subclass so the receiver delivers its packets to the capturing proxy instead
		// of a real stream.
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			public IMediaStream getStream()
			{
				return captureStream;
			}
		};
		EncodeInfo encodeInfo = new EncodeInfo();
		receiver.addMetaDataListener(encodeInfo);

		Socket socket = new Socket(InetAddress.getLoopbackAddress(), source.getLocalPort());
		// A five-second timeout makes a stalled server fail the read instead of hanging the test.
		socket.setSoTimeout(5000);
		InputStream in = socket.getInputStream();
		byte[] buf = new byte[1000];
		int len;
		while ((len = in.read(buf)) > 0)
		{
			// A fresh array per chunk, so the next read into buf cannot alter data the receiver
			// may still hold; chunk boundaries fall wherever the socket splits them, not on frame
			// edges.
			byte[] chunk = new byte[len];
			System.arraycopy(buf, 0, chunk, 0, len);
			receiver.onData(ByteBuffer.wrap(chunk));
		}
		socket.close();
		server.join(5000);
		source.close();

		assertArrayEquals(new int[] {44100, 2, 1152}, encodeInfo.mp3);
		// frames go out four to a packet, each packet led by the FLV sound format byte
		assertEquals(7, capture.audio.size());
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		for (byte[] packet : capture.audio)
		{
			// Worked check: 28 frames at four per packet gives 7 packets, each 1 + 4 * 417 = 1669
			// bytes.
			assertEquals(0x2F, packet[0] & 0xFF);
			assertEquals(1 + 4 * 417, packet.length);
			received.write(packet, 1, packet.length - 1);
		}
		assertTrue(received.size() > 0);
		// Stripping the leading byte from each packet and joining the rest must give back the
		// exact frame bytes that were sent.
		assertArrayEquals(frames.toByteArray(), received.toByteArray());
	}
}
