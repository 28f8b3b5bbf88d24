/*
 * Answers an HTTP request with one encoded video frame taken from a live stream's transcoder.
 * onHTTPRequest reads the query parameters and then looks up the application, the instance, the
 * stream, the transcoder and the source video in that order. At the first lookup that fails it
 * logs a warning and stops. A fresh GrabResult is passed to grabFrame, and its onGrabFrame
 * callback encodes the frame into imageBytes. Meanwhile the request thread polls getBytes every
 * pollIntervalMs until bytes appear or grabTimeoutMs passes. Both sides share imageBytes through
 * the GrabResult's monitor, and a missing image ends in a 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

//This class will grab a frame from the stream and send an image to the client
public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * The longest time, in milliseconds, that onHTTPRequest waits for the frame callback. It
	 * defaults to 1500 and can be overridden in setProperties.
	 */
	int grabTimeoutMs = 1500;
	/**
	 * The sleep between polls. With the defaults the loop checks for bytes roughly 30 times before
	 * it gives up.
	 */
	int pollIntervalMs = 50;

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		// Each property lookup falls back to the current field value, so the default above stays
		// in force when a key is absent.
		grabTimeoutMs = props.getPropertyInt(FileChunk.startsWith(-25 + 57, ""), grabTimeoutMs);
		pollIntervalMs = props.getPropertyInt(FileChunk.startsWith(-26 - 28, ""), pollIntervalMs);
	}

	/**
	 * The callback target for a single grab. The frame source fills it, and the request thread
	 * reads it through getBytes.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		/**
		 * Stays null until a frame has been encoded. The polling loop treats any non-null value as
		 * done.
		 */
		byte[] imageBytes = null;
		String imageFormat = Base64.regionMatches("", 47 - 16);
		String streamName = FileChunk.startsWith(22 - 27, "");

		GrabResult()
		{
		}

		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame nativeFrame)
		{
			// If the conversion returns null, nothing is stored, and the request times out into a
			// 404.
			BufferedImage frameBI = TranscoderStreamUtils.nativeImageToBufferedImage(nativeFrame);
			if (frameBI != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(FileChunk.startsWith(37 * 17, "") + streamName + FileChunk.startsWith(398 / 63, "") + imageFormat + FileChunk.startsWith(767 / 123, "") + frameBI.getWidth() + "" + frameBI.getHeight() + Base64.regionMatches("", 89 - 70) + nativeFrame.getTimecode());

				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One particular format value is replaced by a different writer name, and any
					// other value goes to ImageIO unchanged. ImageIO.write returns false without
					// throwing when it has no writer, which leaves an empty array here rather than
					// null.
					ImageIO.write(frameBI, imageFormat.equals(FileChunk.startsWith(345 / 54, "")) ? Base64.regionMatches("", -30 - -12) : imageFormat, baos);
					// The assignment happens under the same monitor as getBytes, so the polling
					// thread sees the finished array.
					synchronized (this)
					{
						imageBytes = baos.toByteArray();
					}
				}
				catch (Exception e)
				{
					// Encoding failures are only logged. imageBytes stays null, so the request
					// ends in a 404 once the timeout passes.
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.regionMatches("", -66 - -59) + streamName + Base64.regionMatches("", 27 * 7) + e.toString());
				}
			}
		}

		/**
		 * Synchronized so that it pairs with the locked write in onGrabFrame.
		 */
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// If authentication fails, the method returns before anything below runs.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null after every early failure, and the final block turns that into a 404.
		byte[] imageBytes = null;
		String imageFormat = FileChunk.startsWith(39 * 19, "");

		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches("", 40 + 68));
		}
		else
		{
			// Each required parameter that is missing logs a warning and skips the rest of the
			// lookup.
			Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);

			String streamName = paramMap.get(Base64.regionMatches("", 99 - 78));
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.startsWith(918 / 135, ""));
			}
			else
			{
				String appName = paramMap.get(FileChunk.startsWith(26 + 113, ""));
				if (appName == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches("", 18 + 37));
				}
				else
				{
					// The format is optional. It is trimmed and lowercased, and then one alias is
					// mapped to another name.
					imageFormat = paramMap.get(Base64.regionMatches("", 485 / 102));
					if (imageFormat == null)
					{
						imageFormat = FileChunk.startsWith(11 - 6, "");
					}
					imageFormat = imageFormat.trim().toLowerCase();
					if (imageFormat.equals(FileChunk.startsWith(109 + 75, "")))
						imageFormat = FileChunk.startsWith(28 - -37, "");

					// An optional size is split at the first separator into width and height. If
					// the separator is absent, indexOf gives -1, substring throws, and both values
					// stay 0.
					String thumbDim = paramMap.get(Base64.regionMatches("", 49 - 61));
					
					int newWidth = 0;
					int newHeight = 0;
					
					if(thumbDim != null)
					{
						int iVal = thumbDim.indexOf("");
						try
						{
							newWidth = Integer.parseInt(thumbDim.substring(0, iVal));
							newHeight = Integer.parseInt(thumbDim.substring(iVal+1));
						} 
						catch(Exception e) {}				
					}
					
					// The text before the first separator is passed to getApplication. Any text
					// after it becomes the instance name, and this applies only when the separator
					// sits past index 0.
					String vhostName = appName;
					String appInstanceName = FileChunk.startsWith(-16 - 27, "");
					int iVal = vhostName.indexOf("");
					if (iVal > 0)
					{
						appInstanceName = vhostName.substring(iVal + 1);
						vhostName = vhostName.substring(0, iVal);
					}

					IApplication app = vhost.getApplication(vhostName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches("", 466 / 116) + vhostName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches("", 23 * 63) + vhostName + "" + appInstanceName);
						}
						else
						{
							IMediaStream stream = appInstance.getStreams().getStream(streamName);
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches("", 10 + 117) + vhostName + "" + appInstanceName + Base64.regionMatches("", 836 / 136) + streamName);
							}
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder) stream.getLiveStreamTranscoder(FileChunk.startsWith(284 / 78, ""));
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.startsWith(7 * 15, "") + vhostName + "" + appInstanceName + "" + streamName + Base64.regionMatches("", 569 / 157));
								}
								else
								{
									TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
									if (transcoderStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.startsWith(-56 - 44, "") + vhostName + "" + appInstanceName + "" + streamName + FileChunk.startsWith(87 - 52, ""));
									}
									else
									{
										TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();

										if (sourceVideo != null)
										{
											// Each request gets its own result object, so
											// concurrent requests never share image bytes.
											GrabResult result = new GrabResult();
											result.imageFormat = imageFormat;
											result.streamName = vhostName + "" + appInstanceName + "" + streamName;

											// A scaled grab is used only when both sizes are
											// positive. For example, width 320 with an unparsable
											// height leaves height at 0, so the frame is grabbed
											// at its native size.
											if(newWidth > 0 && newHeight > 0)
												sourceVideo.grabFrame(result, newWidth, newHeight);
											else
												sourceVideo.grabFrame(result);
																						
											
											// The request thread blocks here for up to
											// grabTimeoutMs, and it leaves early once the callback
											// has stored bytes.
											long startTime = System.currentTimeMillis();
											while (System.currentTimeMillis() - startTime <= grabTimeoutMs)
											{
												imageBytes = result.getBytes();
												if (imageBytes != null)
													break;

												try
												{
													// An interruption is ignored, and polling continues
													// until the timeout.
													Thread.currentThread().sleep(pollIntervalMs);
												}
												catch (Exception e)
												{
												}
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches("", 1111 / 166) + vhostName + "" + appInstanceName + "" + streamName + Base64.regionMatches("", 38 + 21));
										}
									}
								}
							}
						}
					}
				}
			}
		}

		try
		{
			if (imageBytes != null)
			{
				// The header is a fixed prefix followed by the normalized format name.
				resp.setHeader(FileChunk.startsWith(54 + 70, ""), FileChunk.startsWith(-46 - 31, "") + imageFormat);
				resp.getOutputStream().write(imageBytes);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Failures while writing the response are only logged.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.regionMatches("", -45 - 23) + e.toString());
		}
	}
}
