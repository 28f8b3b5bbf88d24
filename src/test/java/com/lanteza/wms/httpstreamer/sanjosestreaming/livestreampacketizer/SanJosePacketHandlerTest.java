package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

/**
 * An audio-only AAC stream is cut on the chunk duration alone (no key frames to wait for), in AAC stream
 * mode, and each chunk starts with the audio codec config.
 */
public class SanJosePacketHandlerTest
{
	static class Recorder implements ISanJoseChunkWriter
	{
		List<long[]> starts = new ArrayList<long[]>();
		List<List<SanJosePacketHolder>> chunks = new ArrayList<List<SanJosePacketHolder>>();
		List<Long> ends = new ArrayList<Long>();
		MediaCodecInfoAudio audioInfo = null;

		public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode)
		{
			starts.add(new long[]{streamMode, videoCodec, audioCodec, timecode});
			chunks.add(new ArrayList<SanJosePacketHolder>());
		}

		public void endChunk(long timecode)
		{
			ends.add(timecode);
		}

		public void addToChunk(SanJosePacketHolder packetHolder)
		{
			chunks.get(chunks.size() - 1).add(packetHolder);
		}

		public void setMetaData(SanJosePacketHolder packetHolder)
		{
		}

		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
		{
			audioInfo = codecInfoAudio;
		}

		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
		{
		}
	}

	@Test
	public void audioOnlyStreamIsCutOnChunkDuration()
	{
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getPublishVideoCodecId", Integer.valueOf(-1));
		s.put("getPublishAudioCodecId", Integer.valueOf(10));
		IMediaStream stream = stub(IMediaStream.class, s);

		Recorder recorder = new Recorder();
		SanJosePacketHandler handler = new SanJosePacketHandler();
		handler.setChunkWriter(recorder);
		handler.setChunkDurationTarget(4000);
		handler.setWaitForCodecTime(500);
		handler.startStream(stream);

		handler.handlePacket(stream, audioConfigPacket(0));
		int frames = 0;
		for (long t = 0; t < 10000; t = Math.round(++frames * 1024 * 1000.0 / 44100.0))
			handler.handlePacket(stream, audioFramePacket(t, frames));

		assertEquals(3, recorder.starts.size());
		assertEquals(2, recorder.ends.size());
		long previousStart = -1;
		for (int c = 0; c < 3; c++)
		{
			long[] start = recorder.starts.get(c);
			assertEquals(LiveStreamPacketizerSanJose.STREAMMODE_AAC, start[0]);
			assertEquals(-1, start[1]);
			assertEquals(10, start[2]);
			if (c == 0)
				assertEquals(0, start[3]);
			else
			{
				assertTrue(start[3] >= previousStart + 4000 && start[3] < previousStart + 4000 + 24);
				assertEquals(start[3], (long)recorder.ends.get(c - 1));
			}
			previousStart = start[3];

			List<SanJosePacketHolder> holders = recorder.chunks.get(c);
			assertEquals(0, holders.get(0).getPacket().getData()[1]);
			assertFalse(holders.get(0).isCodecConfig());
			assertEquals(start[3], holders.get(0).getTimecode());
			for (SanJosePacketHolder holder : holders.subList(1, holders.size()))
			{
				assertEquals(8, holder.getType());
				assertEquals(1, holder.getPacket().getData()[1]);
			}
		}
		assertEquals(44100, recorder.audioInfo.getAudioSampleFrequency());
		assertEquals(2, recorder.audioInfo.getAudioChannels());
	}
}
