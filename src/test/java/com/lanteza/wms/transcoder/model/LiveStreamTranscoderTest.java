package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assume;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A live stream goes through a transcoder session whose template names two H.264 destinations (one passing
 * the audio through, one encoding it to AAC); the session runs its decoder, scaler, encoder and sorter
 * workers against the engine stand-in and publishes one stream per destination.
 */
public class LiveStreamTranscoderTest extends TranscoderTestSupport
{
	static void engine()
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
		engine();
		final Host host = new Host();
		IMediaStream source = host.sourceStream("myStream");
		TranscoderStreamDestination low = h264Destination("160p", "myStream_160p", 284, 160);
		low.getAudio().setCodec(10);
		low.getAudio().setBitrate(64000);
		LiveStreamTranscoder transcoder = startLive(host, source, h264Destination("360p", "myStream_360p", 640, 360), low);
		Recorder listener = new Recorder(new HashMap<String, Object>());
		transcoder.addActionListener(stub(ILiveStreamTranscoderActionNotify.class, listener));
		TranscoderSession session = transcoder.getTranscodingSession();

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

		String[] destinationNames = {"360p", "160p"};
		int[][] sizes = {{640, 360}, {284, 160}};
		for(int d = 0; d < destinationNames.length; d++)
		{
			String destinationName = destinationNames[d];
			IMediaStream published = session.getSessionDestination(destinationName).getPublisher().getStream();
			List<Object[]> packets = publishedPackets((Recorder)Proxy.getInvocationHandler(published));
			List<Object[]> video = new ArrayList<Object[]>();
			List<Object[]> audio = new ArrayList<Object[]>();
			for(Object[] packet : packets)
				(((Integer)packet[0]).intValue() == 9 ? video : audio).add(packet);
			assertEquals(7, video.size());
			assertEquals(7, audio.size());

			// first the AVC decoder configuration made from the encoder's first key frame, at the destination's size
			byte[] config = (byte[])video.get(0)[2];
			assertEquals(0x17, config[0]);
			assertEquals(0, config[1]);
			H264CodecConfigInfo info = H264Utils.decodeAVCC(config, 5);
			assertNotNull(info);
			assertEquals(sizes[d][0], info.width);
			assertEquals(sizes[d][1], info.height);

			// then every source frame, in order, as an H.264 frame with its key/inter type kept: NAL units with
			// 4-byte lengths, a key frame led by an SPS of the destination's size and the PPS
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
				List<Integer> nalTypes = new ArrayList<Integer>();
				int pos = 5;
				while (pos < frame.length)
				{
					int nalLen = BufferUtils.byteArrayToInt(frame, pos, 4);
					nalTypes.add(frame[pos + 4] & 0x1f);
					pos += 4 + nalLen;
				}
				assertEquals(frame.length, pos);
				assertEquals(i % 3 == 0 ? Arrays.asList(7, 8, 5) : Arrays.asList(1), nalTypes);
				byte[] sourceData = videoFramePacket(i * 40, i % 3 == 0, i).getData();
				byte[] nal = Arrays.copyOfRange(sourceData, 9, sourceData.length);
				byte[] tail = Arrays.copyOfRange(frame, frame.length - nal.length, frame.length);
				assertArrayEquals(nal, tail);
			}

			// the audio passed through unchanged, or (AAC destination) its encoder's config and frames
			assertArrayEquals(audioFramePacket(0, true).getData(), (byte[])audio.get(0)[2]);
			for(int i = 0; i < 6; i++)
			{
				assertEquals(i * 40 + 5, ((Long)audio.get(i + 1)[1]).longValue());
				assertArrayEquals(audioFramePacket(i * 40 + 5, false).getData(), (byte[])audio.get(i + 1)[2]);
			}
		}

		List<Object[]> codecInfos = listener.calls("onSessionVideoEncodeCodecInfo");
		assertEquals(2, codecInfos.size());
		assertEquals(7, ((MediaCodecInfoVideo)codecInfos.get(0)[2]).getCodecId());
		assertEquals(1, listener.calls("onSessionAudioEncodeCodecInfo").size());

		transcoder.shutdown(source);
		assertEquals(0, session.getNativeObj());
	}

	@Test
	public void transcoderIsRefusedWithoutLicence() throws Exception
	{
		boolean refused = false;
		try
		{
			new LiveStreamTranscoder();
		}
		catch (Exception e)
		{
			refused = true;
		}
		assertTrue("made without a licence", refused);

		Host host = new Host();
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());
		assertNull(LiveStreamTranscoderFactory.createInstance(host.sourceStream("myStream"), item));
	}

	@Test
	public void sessionFallingBehindDecodesKeyFramesOnlyUntilItCatchesUp() throws Exception
	{
		engine();
		Host host = new Host();
		IMediaStream source = host.sourceStream("myStream");
		LiveStreamTranscoder transcoder = startLive(host, source, h264Destination("360p", "myStream_360p", 640, 360));
		TranscoderSession session = transcoder.getTranscodingSession();

		TranscoderAMFPacketHolder waiting = new TranscoderAMFPacketHolder(videoFramePacket(0, false, 1));
		session.getSessionVideo().addPacket(waiting);
		long now = waiting.systime;
		for(int i = 0; i < 6; i++)
		{
			now += 1001;
			waiting.systime = now - 5000;
			session.updateBehindFilter(now);
		}
		assertEquals(1, session.getSessionVideo().getDecoderFilter());
		assertEquals(0, session.getSessionAudio().getDecoderFilter());

		for(int i = 0; i < 5; i++)
		{
			now += 1001;
			waiting.systime = now;
			session.updateBehindFilter(now);
		}
		assertEquals(0, session.getSessionVideo().getDecoderFilter());

		transcoder.shutdown(source);
	}

	@Test
	public void sorterHandsPacketsOnInTimecodeOrder() throws Exception
	{
		Recorder sender = new Recorder(new HashMap<String, Object>());
		ITranscoderWorkerSorterSender sorterSender = stub(ITranscoderWorkerSorterSender.class, sender);
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.setBufferSize(60000);

		long[] timecodes = {40, 10, 25, 0};
		int[] types = {9, 8, 18, 9};
		for(int i = 0; i < timecodes.length; i++)
		{
			TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, types[i], timecodes[i]);
			holder.addFragment(new byte[]{(byte)i}, 0, 1);
			if (types[i] == 9)
				sorter.addVideoPacket("360p", holder);
			else if (types[i] == 8)
				sorter.addAudioPacket("360p", holder);
			else
				sorter.addDataPacket("360p", holder);
		}

		sorter.flush(false);
		assertEquals(0, sender.calls("addSorterPacket").size());

		sorter.flush(true);
		List<Object[]> handed = sender.calls("addSorterPacket");
		assertEquals(4, handed.size());
		long[] expected = {0, 10, 25, 40};
		for(int i = 0; i < expected.length; i++)
			assertEquals(expected[i], ((TranscoderPacketSorterHolder)handed.get(i)[0]).packetTimecode);
		assertEquals(0, sorter.getPendingCount());
	}

	/** An overlay in a template without an alignment property is still handed to the provider. */
	@Test
	public void overlayWithoutAlignmentIsAdded() throws Exception
	{
		Element overlayEl = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay");
		Recorder provider = new Recorder(new HashMap<String, Object>());
		TranscoderStreamUtils.loadConfigOverlay(overlayEl, stub(ITranscoderOverlayProvider.class, provider), new HashSet<Integer>());
		assertEquals(1, provider.calls("addOverlay").size());
	}
}
