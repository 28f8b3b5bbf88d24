package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The thumbnail provider: its frame grab, asked of a live transcoder's source video, comes back as an image of
 * the asked size; a request that names no stream is answered 404.
 */
public class HTTPTranscoderThumbnailTest extends TranscoderTestSupport
{
	@BeforeClass
	public static void engine()
	{
		Assume.assumeTrue("no C compiler for the engine stand-in", installEngine());
	}

	@Test
	public void grabOfLiveSourceVideoGivesImageOfAskedSize() throws Exception
	{
		Host host = new Host();
		IMediaStream source = host.sourceStream("cam1");
		LiveStreamTranscoder transcoder = startLive(host, source, h264Destination("low", "cam1_low", 320, 240));

		final HTTPTranscoderThumbnail.GrabResult result = new HTTPTranscoderThumbnail().new GrabResult();
		result.imageFormat = "png";
		transcoder.getTranscodingStream().getSource().getVideo().grabFrame(result, 64, 48);

		transcoder.getTranscodingSession().handlePacket(source, videoConfigPacket(0));
		for(int i = 0; i < 3; i++)
			transcoder.getTranscodingSession().handlePacket(source, videoFramePacket(i * 40, i == 0, i));

		waitFor(5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return result.getBytes() != null;
			}
		});

		byte[] png = result.getBytes();
		assertNotNull(png);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(64, image.getWidth());
		assertEquals(48, image.getHeight());
		assertEquals(false, transcoder.getTranscodingStream().getSource().getVideo().isFrameGrabAvailable());

		transcoder.shutdown(source);
	}

	@Test
	public void requestWithoutStreamIsAnswered404() throws Exception
	{
		Host host = new Host();
		Map<String, Object> reqAnswers = new HashMap<String, Object>();
		reqAnswers.put("getQueryString", null);
		Recorder response = new Recorder(new HashMap<String, Object>());

		HTTPTranscoderThumbnail thumbnail = new HTTPTranscoderThumbnail();
		thumbnail.onHTTPRequest(host.vhost, stub(IHTTPRequest.class, reqAnswers), stub(IHTTPResponse.class, response));

		assertEquals(1, response.calls("setResponseCode").size());
		assertEquals(Integer.valueOf(404), response.calls("setResponseCode").get(0)[0]);
	}
}
