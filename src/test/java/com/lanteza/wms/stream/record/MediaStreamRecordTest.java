/*
 * Tests how MediaStreamRecord assembles packets from chunks, and publishes them, with an FLV
 * writer chosen by extension. startRecording builds the stubbed application, names the stream with
 * the "flv" extension, and starts publishing. Each test then feeds packet data through the size,
 * timecode, start and add calls in that order.
 */
package com.lanteza.wms.stream.record;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A recorded live stream assembles each packet from its RTMP chunks before queueing it for the file
 * writer that the writer list gives for the stream's extension.
 */
public class MediaStreamRecordTest
{
	private static MediaStreamRecord startRecording()
	{
		MediaWriterList writers = new MediaWriterList();
		// The writer list maps the "flv" extension to a writer class named by its full class name.
		writers.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", "com.lanteza.wms.mediawriter.flv.MediaWriterFLV"));
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getMediaWriters", writers);
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getVHost", stub(IVHost.class, vhostAnswers));
		appAnswers.put("getStreamProperties", new WMSProperties());
		MediaStreamMap streams = new MediaStreamMap(stub(IApplicationInstance.class, appAnswers));

		MediaStreamRecord stream = new MediaStreamRecord();
		stream.init(streams, 1, new WMSProperties());
		// The second argument is the extension that selects the writer above.
		stream.setName("rec1", "flv");
		stream.startPublishing();
		return stream;
	}

	@Test
	public void codecsComeFromCompletePackets()
	{
		MediaStreamRecord stream = startRecording();
		byte[] video = new byte[] {0x17, 1, 0, 0, 0, 5, 6, 7, 8, 9};
		stream.setVideoSize(video.length);
		stream.setVideoTC(0);
		stream.startVideoPacket();
		// Only the first 4 of the 10 bytes arrive, so the packet is still incomplete.
		stream.addVideoData(video, 0, 4);
		// The codec stays -1 until the packet is whole.
		assertEquals(-1, stream.getPublishVideoCodecId());
		// 10 expected − 4 received = 6 bytes still missing.
		assertEquals(6, stream.getVideoMissing());
		stream.addVideoData(video, 4, 6);
		// The last 6 bytes complete the packet, and the codec id is read from it.
		assertEquals(7, stream.getPublishVideoCodecId());

		byte[] audio = new byte[] {(byte)0xaf, 1, 0x21, 0x10};
		stream.setAudioSize(audio.length);
		stream.setAudioTC(0);
		stream.startAudioPacket();
		stream.addAudioData(audio, 0, audio.length);
		// The whole 4-byte audio packet arrives in one call, so its codec, 10 here, is known at
		// once.
		assertEquals(10, stream.getPublishAudioCodecId());
	}

	@Test
	public void publishReturnsWhenTheFileWriterFails() throws Exception
	{
		// the writer thread stops at the hidden keys of the queued record: publish must not wait for it forever
		MediaStreamRecord stream = startRecording();
		byte[] video = new byte[] {0x17, 1, 0, 0, 0, 5, 6, 7, 8, 9};
		stream.setVideoSize(video.length);
		stream.setVideoTC(0);
		stream.startVideoPacket();
		stream.addVideoData(video, 0, video.length);
		// A daemon thread does not keep the JVM alive if publish never returns.
		Thread publish = new Thread(stream::publish);
		publish.setDaemon(true);
		publish.start();
		// Up to 5 s is allowed; a thread still alive after that fails the test.
		publish.join(5000);
		assertFalse(publish.isAlive());
	}
}
