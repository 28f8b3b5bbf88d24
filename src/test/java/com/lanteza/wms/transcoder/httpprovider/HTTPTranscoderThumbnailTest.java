package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The thumbnail provider: a grabbed frame (the engine's BGRA picture, made here in code since the engine
 * stand-in decodes none) comes back as an image with the frame's own colours; a request that names no
 * stream is answered 404.
 */
public class HTTPTranscoderThumbnailTest extends TranscoderTestSupport
{
	@Test
	public void grabbedFrameBecomesImageWithItsColours() throws Exception
	{
		// two pixels, B G R A each, with components above 127
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.setWidth(2);
		frame.setHeight(1);
		frame.setBytes(new byte[]{(byte)10, (byte)200, (byte)250, (byte)255, (byte)130, (byte)20, (byte)140, (byte)255});

		HTTPTranscoderThumbnail.GrabResult result = new HTTPTranscoderThumbnail().new GrabResult();
		result.imageFormat = "png";
		result.onGrabFrame(frame);

		byte[] png = result.getBytes();
		assertNotNull(png);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(2, image.getWidth());
		assertEquals(1, image.getHeight());
		assertEquals(0xFAC80A, image.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x8C1482, image.getRGB(1, 0) & 0xFFFFFF);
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
