package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Writes audio and video packets through the FLV writer and reads the file back with the FLV
 * chunk reader: the same packets come back, interleaved by timecode.
 */
public class MediaWriterFLVTest
{
	static IMediaStream stream(final File file)
	{
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getStreamFileForWrite"))
					return file;
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return 0;
				if (type == long.class)
					return 0L;
				if (type == double.class)
					return 0.0;
				return null;
			}
		});
	}

	static byte[] packet(int firstByte, int index, int len)
	{
		byte[] data = new byte[len];
		data[0] = (byte)firstByte;
		data[1] = 1;
		for (int i = 2; i < len; i++)
			data[i] = (byte)(index * 13 + i);
		return data;
	}

	@Test
	public void packetsWrittenAreReadBack() throws Exception
	{
		File file = File.createTempFile("media-flv", ".flv");
		file.delete();
		file.deleteOnExit();

		List<ByteBuffer> audio = new ArrayList<ByteBuffer>();
		List<ByteBuffer> video = new ArrayList<ByteBuffer>();
		List<Long> audioTC = new ArrayList<Long>();
		List<Long> videoTC = new ArrayList<Long>();
		List<byte[]> expectedAudio = new ArrayList<byte[]>();
		List<byte[]> expectedVideo = new ArrayList<byte[]>();
		for (int i = 0; i < 20; i++)
		{
			byte[] a = packet(0xaf, i, 30 + i);
			audio.add(ByteBuffer.wrap(a));
			audioTC.add(i == 0 ? 5L : 23L);
			expectedAudio.add(a);
		}
		for (int i = 0; i < 14; i++)
		{
			byte[] v = packet(i % 10 == 0 ? 0x17 : 0x27, i, 100 + 7 * i);
			video.add(ByteBuffer.wrap(v));
			videoTC.add(i == 0 ? 0L : 33L);
			expectedVideo.add(v);
		}

		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream(file));
		writer.writePackets(audio, video, new ArrayList<ByteBuffer>(), audioTC, videoTC, new ArrayList<Long>(), null, true, false);
		assertTrue(file.length() > 0);

		InputStream in = new BufferedInputStream(new FileInputStream(file));
		assertTrue(FLVUtils.readHeader(in));
		List<AMFPacket> audioRead = new ArrayList<AMFPacket>();
		List<AMFPacket> videoRead = new ArrayList<AMFPacket>();
		long lastTC = -1;
		AMFPacket packet;
		while ((packet = FLVUtils.readChunk(in)) != null)
		{
			if (packet.getSize() == 0)
				continue;
			assertTrue(packet.getTimecode() >= lastTC);
			lastTC = packet.getTimecode();
			if (packet.getType() == 8)
				audioRead.add(packet);
			else if (packet.getType() == 9)
				videoRead.add(packet);
		}
		in.close();

		assertEquals(expectedAudio.size(), audioRead.size());
		assertEquals(expectedVideo.size(), videoRead.size());
		for (int i = 0; i < expectedAudio.size(); i++)
		{
			assertArrayEquals(expectedAudio.get(i), audioRead.get(i).getData());
			assertEquals(5 + 23L * i, audioRead.get(i).getTimecode());
		}
		for (int i = 0; i < expectedVideo.size(); i++)
		{
			assertArrayEquals(expectedVideo.get(i), videoRead.get(i).getData());
			assertEquals(33L * i, videoRead.get(i).getTimecode());
		}
	}

	@Test
	public void theFileIsClosedWhenAWriteFails() throws Exception
	{
		File file = File.createTempFile("media-flv", ".flv");
		file.delete();
		file.deleteOnExit();

		// an audio packet without its data makes the header step throw
		List<ByteBuffer> audio = new ArrayList<ByteBuffer>();
		audio.add(null);
		List<Long> audioTC = new ArrayList<Long>();
		audioTC.add(0L);
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream(file));
		writer.writePackets(audio, new ArrayList<ByteBuffer>(), new ArrayList<ByteBuffer>(), audioTC, new ArrayList<Long>(), new ArrayList<Long>(), null, true, false);

		assertTrue(file.exists());
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(file.getCanonicalPath().equals(fd.getCanonicalPath()));
	}
}
