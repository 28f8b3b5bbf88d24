/*
 * Builds a 4000 ms DVR video chunk and a 4000 ms audio chunk from the generated packets and merges
 * them into one MPEG-TS chunk with DvrPlayerAdapterCupertino.convertDvrChunks. It checks the
 * chunk's index, duration and video count, the PMT stream types, and that every generated frame
 * appears in the elementary stream of its PID. The application instance and DVR store are proxies
 * that answer only properties and a context string.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.TransportStream;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * A DVR video chunk and audio chunk (as the DVR store keeps them) are converted into one MPEG-TS
 * chunk holding their frames.
 */
public class DvrPlayerAdapterCupertinoTest
{
	/**
	 * Copies only the packet's getSize bytes and flags each sample. Type 8 is always key, video is
	 * key when the first byte's high nibble is 1, and a sample whose byte 1 is 0 is config. That
	 * makes each chunk start with its config sample.
	 */
	static DvrChunk chunk(int type, List<AMFPacket> packets, MediaCodecInfoVideo videoInfo, MediaCodecInfoAudio audioInfo)
	{
		List<DvrChunkCreator.Sample> samples = new ArrayList<DvrChunkCreator.Sample>();
		for (AMFPacket packet : packets)
		{
			byte[] data = new byte[packet.getSize()];
			System.arraycopy(packet.getData(), 0, data, 0, data.length);
			boolean config = data[1] == 0;
			samples.add(new DvrChunkCreator.Sample(type, packet.getAbsTimecode(), type == 8 || (data[0] & 0xf0) == 0x10, config, data));
		}
		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(DvrChunkCreator.createChunkBytes(type, 1, 0, 0, 0, 0, 4000, 0, DvrChunkCreator.codecSource(videoInfo, audioInfo), samples));
		chunk.setMediaInfoVideo(videoInfo);
		chunk.setMediaInfoAudio(audioInfo);
		return chunk;
	}

	@Test
	public void dvrChunksAreConvertedToATransportStreamChunk()
	{
		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setCodecId(7);
		videoInfo.setCodecConfig(avcc());
		MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
		audioInfo.setCodecId(10);
		audioInfo.setAudioSampleFrequency(44100);
		audioInfo.setAudioSamplesPerFrame(1024);
		audioInfo.setAudioChannels(2);
		audioInfo.setCodecConfig(AAC_CONFIG);

		List<AMFPacket> video = new ArrayList<AMFPacket>();
		video.add(videoConfigPacket(0));
		for (int v = 0; v < 100; v++)
			video.add(videoFramePacket(v * 40, v, v % 50 == 0));
		List<AMFPacket> audio = new ArrayList<AMFPacket>();
		audio.add(audioConfigPacket(0));
		int audioFrames = 0;
		// Audio frames are added while their timecode is below 4000 ms; frame 172 at 3994 ms is
		// the last, so audioFrames ends at 173.
		while (audioTimecode(audioFrames) < 4000)
		{
			audio.add(audioFramePacket(audioTimecode(audioFrames), audioFrames));
			audioFrames++;
		}

		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getProperties", new WMSProperties());
		inst.put("getDvrProperties", new WMSProperties());
		IApplicationInstance appInstance = stub(IApplicationInstance.class, inst);
		HTTPStreamerApplicationContextCupertinoStreamer context = new HTTPStreamerApplicationContextCupertinoStreamer();
		context.init(appInstance, new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName()));
		Map<String, Object> store = new HashMap<String, Object>();
		store.put("getProperties", new WMSProperties());
		store.put("getContextStr", "live/_definst_/myStream");
		IDvrStreamStore dvrStore = stub(IDvrStreamStore.class, store);

		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)adapter.convertDvrChunks(context, dvrStore, 1,
				new DvrManifestChunkEntry(9, 7, 0, 4000, 0, 0, null), chunk(9, video, videoInfo, null),
				new DvrManifestChunkEntry(8, 7, 0, 4000, 0, 0, null), chunk(8, audio, null, audioInfo), null, null, 0);

		// Both manifest entries carry 7 and 4000, and the chunk must report them as its index and
		// duration.
		assertEquals(7, chunk.getChunkIndex());
		assertEquals(4000, chunk.getDuration());
		assertEquals(100, chunk.getVideoCount());
		TransportStream ts = readTS(chunkBytes(chunk));
		// 0x1b and 0x0f are the MPEG-TS stream types for H.264 video and ADTS AAC audio.
		assertEquals(Integer.valueOf(0x1b), ts.streamTypes.get(CupertinoTSPacketizer.PID_VIDEO));
		assertEquals(Integer.valueOf(0x0f), ts.streamTypes.get(CupertinoTSPacketizer.PID_AUDIO));
		byte[] videoES = ts.payload(CupertinoTSPacketizer.PID_VIDEO);
		for (int v = 0; v < 100; v++)
		{
			byte[] nal = videoNAL(v, v % 50 == 0);
			// Each NAL must appear in Annex B form behind the start code 00 00 00 01; because
			// videoNAL has no zero bytes, that prefix cannot occur inside a frame.
			byte[] annexB = new byte[4 + nal.length];
			annexB[3] = 1;
			System.arraycopy(nal, 0, annexB, 4, nal.length);
			assertTrue("video frame " + v, contains(videoES, annexB));
		}
		byte[] audioES = ts.payload(CupertinoTSPacketizer.PID_AUDIO);
		// Audio frames are searched as raw bytes, so the check holds whatever header is put before
		// each frame.
		for (int a = 0; a < audioFrames; a++)
			assertTrue("audio frame " + a, contains(audioES, audioFrame(a)));
		// The first audio PES must carry PTS 0, the timecode of audio frame 0, with no offset
		// added.
		assertEquals(Long.valueOf(0), ts.pts.get(CupertinoTSPacketizer.PID_AUDIO).get(0));
	}
}
