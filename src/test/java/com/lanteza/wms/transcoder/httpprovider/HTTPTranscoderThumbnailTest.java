/*
 * Tests the thumbnail provider. A GrabResult turns a BGRA frame into an image in the asked format.
 * Grabs attached to the source and to a destination of a running live transcoder fill their
 * results once a frame is decoded. A request without a query string gets a 404. The live test is
 * skipped when the engine cannot be built.
 */
package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Test;

/**
 * The thumbnail provider: a grabbed frame (the engine's BGRA picture) comes back as an image with the frame's
 * own colours; grabs in a live session are answered with images of the source's or the asked size; a request
 * that names no stream is answered 404.
 */
public class HTTPTranscoderThumbnailTest extends TranscoderTestSupport
{
	@Test
	public void grabbedFrameBecomesImageWithItsColours() throws Exception
	{
		// two pixels, B G R A each, with components above 127
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		// The frame is 2 × 1, so the 8 bytes hold two BGRA pixels.
		frame.setWidth(2);
		frame.setHeight(1);
		frame.setBytes(new byte[]{(byte)10, (byte)200, (byte)250, (byte)255, (byte)130, (byte)20, (byte)140, (byte)255});

		// GrabResult is an inner class, so an outer HTTPTranscoderThumbnail instance is needed to
		// create it.
		HTTPTranscoderThumbnail.GrabResult result = new HTTPTranscoderThumbnail().new GrabResult();
		result.imageFormat = "png";
		result.onGrabFrame(frame);

		byte[] png = result.getBytes();
		assertNotNull(png);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(2, image.getWidth());
		assertEquals(1, image.getHeight());
		// First pixel: B=10, G=200, R=250 gives 0xFAC80A. The values 200 and 250 are negative as
		// Java bytes, so they must be read as 0..255 to give 0xC8 and 0xFA.
		assertEquals(0xFAC80A, image.getRGB(0, 0) & 0xFFFFFF);
		// Second pixel: B=130, G=20, R=140 gives 0x8C1482.
		assertEquals(0x8C1482, image.getRGB(1, 0) & 0xFFFFFF);
	}

	@Test
	public void liveSessionGrabsBecomeImagesOfSourceOrAskedSize() throws Exception
	{
		Assume.assumeTrue("no C compiler for the engine stand-in", installEngine());
		Host host = new Host();
		IMediaStream source = host.sourceStream("myStream");
		LiveStreamTranscoder transcoder = startLive(host, source, h264Destination("360p", "myStream_360p", 640, 360));
		TranscoderStream stream = transcoder.getTranscodingStream();
		final HTTPTranscoderThumbnail.GrabResult sourceGrab = new HTTPTranscoderThumbnail().new GrabResult();
		final HTTPTranscoderThumbnail.GrabResult destinationGrab = new HTTPTranscoderThumbnail().new GrabResult();
		sourceGrab.imageFormat = "png";
		destinationGrab.imageFormat = "png";
		// The grabs are registered before any packet is sent, so the first decoded frame can
		// answer them.
		stream.getSource().getVideo().grabFrame(sourceGrab);
		// The destination grab asks for 160 × 90 instead of the destination's 640 × 360.
		stream.getDestination("360p").getVideo().grabFrame(destinationGrab, 160, 90);

		TranscoderSession session = transcoder.getTranscodingSession();
		session.handlePacket(source, videoConfigPacket(0));
		session.handlePacket(source, videoFramePacket(0, true, 1));
		// Polls for up to 5 s until both grabs hold image bytes.
		waitFor(5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return sourceGrab.getBytes() != null && destinationGrab.getBytes() != null;
			}
		});

		BufferedImage image = ImageIO.read(new ByteArrayInputStream(sourceGrab.getBytes()));
		// Without a requested size, the source grab keeps the source frame's 320 × 240.
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
		image = ImageIO.read(new ByteArrayInputStream(destinationGrab.getBytes()));
		assertEquals(160, image.getWidth());
		assertEquals(90, image.getHeight());
		transcoder.shutdown(source);
	}

	@Test
	public void requestWithoutStreamIsAnswered404() throws Exception
	{
		Host host = new Host();
		Map<String, Object> reqAnswers = new HashMap<String, Object>();
		// A null query string means the request names no stream.
		reqAnswers.put("getQueryString", null);
		Recorder response = new Recorder(new HashMap<String, Object>());

		HTTPTranscoderThumbnail thumbnail = new HTTPTranscoderThumbnail();
		thumbnail.onHTTPRequest(host.vhost, stub(IHTTPRequest.class, reqAnswers), stub(IHTTPResponse.class, response));

		assertEquals(1, response.calls("setResponseCode").size());
		// setResponseCode must be called exactly once, with 404.
		assertEquals(Integer.valueOf(404), response.calls("setResponseCode").get(0)[0]);
	}
}
