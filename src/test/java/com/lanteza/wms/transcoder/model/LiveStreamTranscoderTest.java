package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A live stream goes through a transcoder session whose template names two H.264 destinations (audio passed
 * through); the session runs its decoder, scaler, encoder and sorter workers against the engine stand-in and
 * publishes one stream per destination.
 */
public class LiveStreamTranscoderTest extends TranscoderTestSupport
{
	@BeforeClass
	public static void engine()
	{
		Assume.assumeTrue("no C compiler for the engine stand-in", installEngine());
	}

	/** The packets written to one published stream: [type, timecode, bytes...] rebuilt from its recorded calls. */
	static List<Object[]> publishedPackets(Recorder stream)
	{
		List<Object[]> packets = new ArrayList<Object[]>();
		ByteArrayOutputStream current = null;
		int type = 0;
		long timecode = 0;
		long pendingTimecode = 0;
		List<Object[]> calls;
		synchronized(stream.calls)
		{
			calls = new ArrayList<Object[]>(stream.calls);
		}
		for(Object[] call : calls)
		{
			String name = (String)call[0];
			Object[] args = (Object[])call[1];
			if (name.equals("setVideoTC") || name.equals("setAudioTC"))
				pendingTimecode = ((Long)args[0]).longValue();
			else if (name.equals("startVideoPacket") || name.equals("startAudioPacket"))
			{
				if (current != null)
					packets.add(new Object[]{type, timecode, current.toByteArray()});
				current = new ByteArrayOutputStream();
				type = name.equals("startVideoPacket") ? 9 : 8;
				timecode = pendingTimecode;
			}
			else if (name.equals("addVideoData") || name.equals("addAudioData"))
				current.write((byte[])args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
		}
		if (current != null)
			packets.add(new Object[]{type, timecode, current.toByteArray()});
		return packets;
	}

	static int count(List<Object[]> packets, int type)
	{
		int count = 0;
		for(Object[] packet : packets)
			count += ((Integer)packet[0]).intValue() == type ? 1 : 0;
		return count;
	}

	@Test
	public void liveStreamPublishesEveryDestinationOfTheTemplate() throws Exception
	{
		final Host host = new Host();
		IMediaStream source = host.sourceStream("myStream");
		LiveStreamTranscoder transcoder = newTranscoderBehindGate(host, "myStream", source);
		transcoder.setSortBufferSize(40);
		transcoder.setSortFlushInterval(10);

		Recorder listener = new Recorder(new HashMap<String, Object>());
		transcoder.addActionListener(stub(ILiveStreamTranscoderActionNotify.class, listener));

		TranscoderStream transcoderStream = transcoder.getTranscodingStream();
		transcoderStream.putDestination("360p", h264Destination("360p", "myStream_360p", 640, 360));
		transcoderStream.putDestination("160p", h264Destination("160p", "myStream_160p", 284, 160));

		TranscoderSession session = transcoder.getTranscodingSession();
		session.init(transcoder, transcoderStream);
		transcoderStream.init(transcoder, transcoderStream);

		assertEquals(new HashSet<String>(Arrays.asList("360p", "160p")), session.getSessionDestinationNames());
		assertEquals(2, session.getSessionVideo().getEncoderCount());

		List<AMFPacket> sourcePackets = new ArrayList<AMFPacket>();
		sourcePackets.add(videoConfigPacket(0));
		sourcePackets.add(audioFramePacket(0, true));
		for(int i = 0; i < 6; i++)
		{
			sourcePackets.add(videoFramePacket(i * 40, i % 3 == 0, i));
			sourcePackets.add(audioFramePacket(i * 40 + 5, false));
		}
		for(AMFPacket packet : sourcePackets)
			session.handlePacket(source, packet);

		waitFor(5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				if (host.publishedStreams.size() < 2)
					return false;
				for(Recorder stream : host.publishedStreams)
				{
					List<Object[]> packets = publishedPackets(stream);
					if (count(packets, 9) < 7 || count(packets, 8) < 7)
						return false;
				}
				return true;
			}
		});

		assertEquals("myStream_360p", session.getSessionDestination("360p").getDstStreamName());
		assertEquals("myStream_160p", session.getSessionDestination("160p").getDstStreamName());
		assertEquals(2, host.publishedStreams.size());

		for(Recorder stream : host.publishedStreams)
		{
			List<Object[]> packets = publishedPackets(stream);
			List<Object[]> video = new ArrayList<Object[]>();
			List<Object[]> audio = new ArrayList<Object[]>();
			for(Object[] packet : packets)
				(((Integer)packet[0]).intValue() == 9 ? video : audio).add(packet);
			assertEquals(7, video.size());
			assertEquals(7, audio.size());

			// first the AVC decoder configuration made from the encoder's first key frame
			byte[] config = (byte[])video.get(0)[2];
			assertEquals(0x17, config[0]);
			assertEquals(0, config[1]);
			H264CodecConfigInfo info = H264Utils.decodeAVCC(config, 5);
			assertNotNull(info);
			assertEquals(320, info.width);
			assertEquals(240, info.height);

			// then every source frame, in order, as an H.264 frame with its key/inter type kept
			long lastTimecode = -1;
			for(int i = 0; i < 6; i++)
			{
				byte[] frame = (byte[])video.get(i + 1)[2];
				long timecode = ((Long)video.get(i + 1)[1]).longValue();
				assertEquals(i * 40, timecode);
				assertTrue(timecode > lastTimecode);
				lastTimecode = timecode;
				assertEquals(i % 3 == 0 ? 0x17 : 0x27, frame[0] & 0xff);
				assertEquals(1, frame[1]);
				byte[] sourceData = videoFramePacket(i * 40, i % 3 == 0, i).getData();
				byte[] nal = Arrays.copyOfRange(sourceData, 9, sourceData.length);
				byte[] tail = Arrays.copyOfRange(frame, frame.length - nal.length, frame.length);
				assertArrayEquals(nal, tail);
			}

			// the audio passed through unchanged
			assertArrayEquals(audioFramePacket(0, true).getData(), (byte[])audio.get(0)[2]);
			assertArrayEquals(audioFramePacket(5, false).getData(), (byte[])audio.get(1)[2]);
		}

		List<Object[]> codecInfos = listener.calls("onSessionVideoEncodeCodecInfo");
		assertEquals(2, codecInfos.size());
		assertEquals(7, ((MediaCodecInfoVideo)codecInfos.get(0)[2]).getCodecId());

		transcoder.shutdown(source);
		assertEquals(0, session.getNativeObj());
	}
}
