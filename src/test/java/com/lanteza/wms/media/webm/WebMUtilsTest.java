package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * WebM track entries written by the WebM helpers are read back by the WebM track parser.
 */
public class WebMUtilsTest
{
	@Test
	public void trackEntriesRoundTrip()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		video.setFrameRate(25.0);
		byte[] videoTrack = WebMUtils.videoCodecConfigToWebMTrack(video, 1, 0);
		MediaCodecInfoVideo videoBack = WebMUtils.webmTrackToVideoCodecConfig(videoTrack, 0, videoTrack.length);
		assertEquals(8, videoBack.getCodecId());
		assertEquals(640, videoBack.getDisplayWidth());
		assertEquals(360, videoBack.getDisplayHeight());
		assertEquals(25.0, videoBack.getFrameRate(), 0.001);

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		byte[] config = new byte[300];
		for (int i = 0; i < config.length; i++)
			config[i] = (byte)i;
		audio.setCodecConfig(config);
		byte[] audioTrack = WebMUtils.audioCodecConfigToWebMTrack(audio, 2, 0);
		MediaCodecInfoAudio audioBack = WebMUtils.webmTrackToAudioCodecConfig(audioTrack, 0, audioTrack.length);
		assertEquals(2, audioBack.getAudioChannels());
		assertEquals(48000, audioBack.getAudioSampleFrequency());
		assertArrayEquals(config, audioBack.getCodecConfig());
	}
}
