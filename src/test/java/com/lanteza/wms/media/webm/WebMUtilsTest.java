/*
 * Writes a video and an audio codec config as WebM track entries with WebMUtils, sets the first
 * byte as an FLV-style header, and hands each to a LiveReceiver as a video or audio packet. A
 * proxy IMediaStream keeps the argument of the last codec-info notification, and the test compares
 * that read-back info with what was written. A hand-built entry then covers a Video element whose
 * size is unknown.
 */
package com.lanteza.wms.media.webm;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.instance;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LiveReceiver;

/**
 * WebM track entries written by the WebM helpers behind a packet header, as the transcoder's encoders send their
 * codec config (5 bytes before a video entry, 2 before an audio one), are read back by the live receiver, which
 * passes the codec info it finds to its stream.
 */
public class WebMUtilsTest
{
	@Test
	public void trackEntriesReadByLiveReceiver()
	{
		// The map backs the proxy's getStreams.
		final MediaStreamMap streams = new MediaStreamMap(instance("live", answers(), answers()));
		final Object[] notified = new Object[1];
		// The proxy keeps only the first argument of a notifyActionOnCodecInfo call, overwriting
		// the previous one. getStreams returns the map, and every other call returns null.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().startsWith("notifyActionOnCodecInfo"))
					notified[0] = args[0];
				return method.getName().equals("getStreams") ? streams : null;
			}
		});
		LiveReceiver receiver = new LiveReceiver();
		// The receiver is bound to the proxy before any codec info arrives.
		receiver.init(stream);

		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		video.setFrameRate(25.0);
		byte[] videoTrack = WebMUtils.videoCodecConfigToWebMTrack(video, 1, 5);
		// The first byte is set to 24 (0x18) after the entry is written, as the packet header byte
		// ahead of the entry.
		videoTrack[0] = 24;
		// Packet type 9 is video and 8 is audio.
		receiver.notifyCodecInfoVideo(8, packet(9, 0, videoTrack));
		MediaCodecInfoVideo videoBack = (MediaCodecInfoVideo)notified[0];
		assertEquals(8, videoBack.getCodecId());
		assertEquals(640, videoBack.getDisplayWidth());
		assertEquals(360, videoBack.getDisplayHeight());
		assertEquals(25.0, videoBack.getFrameRate(), 0.001);

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		// 300 bytes of config, counting up and wrapping as bytes, are more than a one-byte EBML
		// size can hold, so the size needs two bytes.
		byte[] config = new byte[300];
		for (int i = 0; i < config.length; i++)
			config[i] = (byte)i;
		audio.setCodecConfig(config);
		byte[] audioTrack = WebMUtils.audioCodecConfigToWebMTrack(audio, 2, 2);
		// 0x9f as the header byte: 9 in the high nibble and 0xF in the low.
		audioTrack[0] = (byte)0x9f;
		receiver.notifyCodecInfoAudio(9, packet(8, 0, audioTrack));
		MediaCodecInfoAudio audioBack = (MediaCodecInfoAudio)notified[0];
		assertEquals(2, audioBack.getAudioChannels());
		assertEquals(48000, audioBack.getAudioSampleFrequency());
		assertArrayEquals(config, audioBack.getCodecConfig());

		// a Video element of unknown size runs to the end of its track entry
		byte[] unknownSize = {24, 0, 0, 0, 0, (byte)0xae, (byte)0x90, (byte)0xd7, (byte)0x81, 1, (byte)0x83, (byte)0x81, 1,
			(byte)0xe0, (byte)0xff, (byte)0xb0, (byte)0x82, 2, (byte)0x80, (byte)0xba, (byte)0x82, 1, 0x68};
		receiver.notifyCodecInfoVideo(8, packet(9, 0, unknownSize));
		// A width of 640 read back shows the receiver parsed the element despite its size being
		// unknown.
		assertEquals(640, ((MediaCodecInfoVideo)notified[0]).getDisplayWidth());
	}
}
