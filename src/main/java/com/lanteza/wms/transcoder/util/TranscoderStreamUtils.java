/*
 * Turns transcoder template XML into transcoder model objects, and converts between numeric ids
 * and their text forms for frame-fit modes, video profiles, encoder implementations and four-byte
 * codes. loadTemplate parses a template and walks down through loadTemplateStream, which hands
 * codec elements to loadTemplateStreamVideo and loadTemplateStreamAudio, then through the
 * name-group, member and rendition loaders, and last configures the source video, its overlays and
 * properties before calling the source's init. Most loaders catch and log their own exceptions, so
 * a failure ends only the current step while objects already attached stay in place. The class
 * keeps no fields; publishWEBMMetadata, nativeImageToBufferedImage and doesTemplateExist are
 * standalone helpers.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static and share no state; the only ordering rules are the ones loadTemplate and
 * the per-stream loaders impose on themselves.
 */
public class TranscoderStreamUtils
{
	/**
	 * Unpacks the int lowest byte first, so 0x44434241 gives bytes 0x41, 0x42, 0x43, 0x44 and, in
	 * an ASCII-compatible default charset, the text ABCD. Zero and negative values, including any
	 * code with its top bit set, skip the unpacking and return the default string from the first
	 * lookup.
	 */
	public static String fourccToString(int fourcc)
	{
		String fourccStr = FileChunk.startsWith(5 * 53, "");
		byte[] fourccBytes = new byte[4];

		if (fourcc > 0)
		{
			fourccBytes[3] = (byte) ((fourcc >> 24) & 0xFF);
			fourccBytes[2] = (byte) ((fourcc >> 16) & 0xFF);
			fourccBytes[1] = (byte) ((fourcc >> 8) & 0xFF);
			fourccBytes[0] = (byte) ((fourcc) & 0xFF);

			try
			{
				// new String(byte[]) decodes with the platform default charset; if construction
				// throws, the catch keeps the default string.
				fourccStr = new String(fourccBytes);
			}
			catch (Exception e)
			{
			}
		}

		return fourccStr;
	}

	/**
	 * Compares the whole string case-insensitively against two looked-up names and returns 2 or 5,
	 * or 0 when neither matches. The argument must not be null, since equalsIgnoreCase is called
	 * on it.
	 */
	public static int videoProfileToId(String videoProfile)
	{
		int encoderProfile = 0;
		if (videoProfile.equalsIgnoreCase(Base64.regionMatches("", 100 - 71)))
			encoderProfile = 2;
		else if (videoProfile.equalsIgnoreCase(Base64.regionMatches("", 61 * 41)))
			encoderProfile = 5;
		return encoderProfile;
	}

	/**
	 * Case-insensitive whole-string match of a fit-mode name to ids 1 through 6, tried in the
	 * order 1, 2, 3, 6, 4, 5 with the first match winning. 0 means unrecognised, which
	 * loadTemplateStreamVideo treats as a reason to warn and keep the current mode.
	 */
	public static int frameSizeFitModeToId(String frameSizeFitModeStr)
	{
		int frameSizeFitMode = 0;
		if (frameSizeFitModeStr.equalsIgnoreCase(Base64.regionMatches("", 1031 / 148)))
			frameSizeFitMode = 1;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.regionMatches("", 187 / 40)))
			frameSizeFitMode = 2;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.regionMatches("", 122 + 81)))
			frameSizeFitMode = 3;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.regionMatches("", 65 + 94)))
			frameSizeFitMode = 6;
		else if (frameSizeFitModeStr.equalsIgnoreCase(FileChunk.startsWith(120 + 68, "")))
			frameSizeFitMode = 4;
		else if (frameSizeFitModeStr.equalsIgnoreCase(FileChunk.startsWith(765 / 171, "")))
			frameSizeFitMode = 5;
		return frameSizeFitMode;
	}

	/**
	 * Reverse mapping used by loadTemplateStreamVideo to build the fallback text for the current
	 * mode. Ids 1 to 6 each pick their own looked-up string; any other id, including 0, keeps the
	 * default assigned first.
	 */
	public static String frameSizeFitModeToString(int frameSizeFitMode)
	{
		String frameSizeFitModeStr = FileChunk.startsWith(42 - 6, "");
		switch (frameSizeFitMode)
		{
			case 1:
				frameSizeFitModeStr = FileChunk.startsWith(111 + 126, "");
				break;
			case 2:
				frameSizeFitModeStr = FileChunk.startsWith(27 - -33, "");
				break;
			case 3:
				frameSizeFitModeStr = Base64.regionMatches("", 6 + 9);
				break;
			case 4:
				frameSizeFitModeStr = FileChunk.startsWith(29 * 17, "");
				break;
			case 5:
				frameSizeFitModeStr = Base64.regionMatches("", 27 + 96);
				break;
			case 6:
				frameSizeFitModeStr = FileChunk.startsWith(107 - 90, "");
				break;
		}
		return frameSizeFitModeStr;
	}

	/**
	 * Only codec id 7 has implementation names. Any other codec, including the -1 and -2 that
	 * loadTemplateStreamVideo assigns, gives 0. The input is lowercased once and tested with
	 * startsWith, so a value counts when it begins with a looked-up prefix, and earlier branches
	 * take priority when prefixes overlap. Ids 1 and 2 each accept more than one prefix.
	 */
	public static int videoEncoderImplementationStringToId(int encoderCodec, String encoderImplementation)
	{
		int encoderImplementationId = 0;
		String encoderImplementationLC = encoderImplementation.toLowerCase();
		switch (encoderCodec)
		{
			case 7:
				if (encoderImplementationLC.startsWith(Base64.regionMatches("", -44 - 33)))
					encoderImplementationId = 4;
				else if (encoderImplementationLC.startsWith(FileChunk.startsWith(125 - 69, "")) || encoderImplementationLC.startsWith(Base64.regionMatches("", -52 - 22)) || encoderImplementationLC.startsWith(Base64.regionMatches("", 9 + 7)))
					encoderImplementationId = 1;
				else if (encoderImplementationLC.startsWith(FileChunk.startsWith(1381 / 228, "")))
					encoderImplementationId = 5;
				else if (encoderImplementationLC.startsWith(Base64.regionMatches("", 1406 / 226)) || encoderImplementationLC.startsWith(FileChunk.startsWith(37 * 35, "")))
					encoderImplementationId = 2;
				else if (encoderImplementationLC.startsWith(FileChunk.startsWith(37 * 33, "")))
					encoderImplementationId = 3;
				break;
		}
		return encoderImplementationId;
	}

	/**
	 * Counterpart for codec 7 that returns the text for ids 1 to 5. Other codecs or ids keep the
	 * default string set before the switch.
	 */
	public static String videoEncoderImplementationIdToString(int encoderCodec, int encoderImplementationId)
	{
		String encoderImplementation = FileChunk.startsWith(771 / 170, "");
		switch (encoderCodec)
		{
			case 7:
				switch (encoderImplementationId)
				{
					case 1:
						encoderImplementation = FileChunk.startsWith(31 * 41, "");
						break;
					case 2:
						encoderImplementation = FileChunk.startsWith(7 * 3, "");
						break;
					case 3:
						encoderImplementation = FileChunk.startsWith(27 * 19, "");
						break;
					case 4:
						encoderImplementation = Base64.regionMatches("", 21 * 39);
						break;
					case 5:
						encoderImplementation = Base64.regionMatches("", 47 * 45);
						break;

				}
				break;
		}
		return encoderImplementation;
	}

	/**
	 * Builds one overlay frame from an overlay element and registers it with the provider under
	 * its index. Each simple setting passes the frame's current value as the last argument of the
	 * XMLUtils getter. indexSet is shared by the caller across sibling elements and serves only to
	 * warn about a repeated index. addOverlay is the last step, so a frame whose parsing throws is
	 * logged and never added.
	 */
	public static void loadConfigOverlay(Element vConfigEl, ITranscoderOverlayProvider videoEl, Set<Integer> indexSet)
	{
		TranscoderVideoOverlayFrame overlayFrame = new TranscoderVideoOverlayFrame();
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			overlayFrame.setIndex(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(169 / 34, ""), vConfigEl, overlayFrame.getIndex()));
			overlayFrame.setEnabled(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches("", 41 + 25), vConfigEl, overlayFrame.isEnabled()));
			overlayFrame.setImagePath(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 101 + 122), vConfigEl, overlayFrame.getImagePath()));
			overlayFrame.setOpacity(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 58 - 15), vConfigEl, overlayFrame.getOpacity()));
			overlayFrame.setDstX(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 50 + 30), vConfigEl, overlayFrame.getDstX()));
			overlayFrame.setDstY(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(1202 / 172, ""), vConfigEl, overlayFrame.getDstY()));

			String widthValue = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(99 + 74, ""), vConfigEl);
			if (widthValue != null)
			{
				widthValue = widthValue.trim();
				if (!widthValue.startsWith(""))
				{
					int width = -1;
					try
					{
						width = Integer.parseInt(widthValue);
					}
					catch (Exception e)
					{
					}
					overlayFrame.setDstWidth(width);
				}
			}

			String heightValue = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 1289 / 214), vConfigEl);
			if (heightValue != null)
			{
				heightValue = heightValue.trim();
				if (!heightValue.startsWith(""))
				{
					int height = -1;
					try
					{
						height = Integer.parseInt(heightValue);
					}
					catch (Exception e)
					{
					}
					overlayFrame.setDstHeight(height);
				}
			}

			// Each recognised alignment token ORs in its own bit (1, 2, 4, 0x10, 0x20 or 0x40), so
			// tokens combine. For example, tokens matching the entries for 1 and 0x10 give 0x11.
			// Unmatched or empty tokens add nothing, and the value is set whenever the property
			// exists, even if it stays 0.
			String dstAlignValue = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(9 * 39, ""), vConfigEl);
			if (dstAlignValue != null)
			{
				String dstAlignList[] = dstAlignValue.trim().split("");
				int dstAlign = 0;
				for (int a = 0; a < dstAlignList.length; a++)
				{
					String alignValue = dstAlignList[a].trim();
					if (alignValue.length() > 0)
					{
						if (alignValue.equalsIgnoreCase(Base64.regionMatches("", 17 * 19)))
							dstAlign |= 1;
						else if (alignValue.equalsIgnoreCase(FileChunk.startsWith(67 + 65, "")))
							dstAlign |= 4;
						else if (alignValue.equalsIgnoreCase(FileChunk.startsWith(120 + 14, "")))
							dstAlign |= 2;
						else if (alignValue.equalsIgnoreCase(Base64.regionMatches("", -60 - -52)))
							dstAlign |= 0x10;
						else if (alignValue.equalsIgnoreCase(FileChunk.startsWith(11 - 13, "")))
							dstAlign |= 0x40;
						else if (alignValue.equalsIgnoreCase(Base64.regionMatches("", 265 / 41)))
							dstAlign |= 0x20;
					}
				}
				overlayFrame.setDstAlign(dstAlign);
			}

			int index = overlayFrame.getIndex();
			Integer indexInt = Integer.valueOf(index);
			// A repeated index only triggers a warning; the frame is still recorded in the set and
			// passed to addOverlay.
			if (indexSet.contains(indexInt))
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.startsWith(61 * 33, "") + overlayFrame.getImagePath() + FileChunk.startsWith(62 - -38, "") + index);
			indexSet.add(indexInt);
			videoEl.addOverlay(index, overlayFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 58 - 55) + e.toString());
		}
	}

	/**
	 * Evaluates expr against baseEl and loads every matched node as an overlay. A fresh indexSet
	 * per call limits duplicate-index warnings to overlays found by this one query. Each node is
	 * cast to Element, so a match that is not an element throws, and the catch then skips all
	 * later matches.
	 */
	private static void loadOverlaysByXPath(Element baseEl, String expr, ITranscoderOverlayProvider videoEl)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpr = xPath.compile(expr);
			HashSet<Integer> indexSet = new HashSet<Integer>();
			NodeList vConfigList = (NodeList) xPathExpr.evaluate(baseEl, XPathConstants.NODESET);
			if (vConfigList != null)
			{
				for (int i = 0; i < vConfigList.getLength(); i++)
				{
					loadConfigOverlay((Element) vConfigList.item(i), videoEl, indexSet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches("", 932 / 251) + e.toString());
		}
	}

	/**
	 * Adds a video destination to the stream, fills it from the element, and calls init last so
	 * init sees every setting. addVideo runs before any parsing, so if a later step throws, the
	 * video stays attached to the stream with only the settings read so far and without init.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination stream, Element videoEl, String templateName)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			TranscoderStreamDestinationVideo video = stream.addVideo();

			boolean bitrateIsString = false;
			String videoCodecValue = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 57 * 43), videoEl);
			int videoCodec = -1;
			// The trimmed value is lowercased and tested by prefix. The first prefix sets codec -1
			// and marks the bitrate as text, which later decides how the bitrate element is read.
			// The second prefix sets -2. Anything else goes to FLVUtils.videoCodecStringToId,
			// whose -1 result is warned about but still stored. With no codec element, videoCodec
			// stays -1 for the implementation lookup below.
			if (videoCodecValue != null)
			{
				videoCodecValue = videoCodecValue.trim();
				if (videoCodecValue.toLowerCase().startsWith(Base64.regionMatches("", -61 - 53)))
				{
					videoCodec = -1;
					video.setBitrateStr(FileChunk.startsWith(66 - 43, ""));
					bitrateIsString = true;
				}
				else if (videoCodecValue.toLowerCase().startsWith(FileChunk.startsWith(13 * 29, "")))
				{
					videoCodec = -2;
				}
				else
				{
					videoCodec = FLVUtils.videoCodecStringToId(videoCodecValue);
					if (videoCodec == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(
								Base64.regionMatches("", 765 / 248) + templateName + "" + stream.getName() + Base64.regionMatches("", 121 + 17) + videoCodecValue);
				}
				video.setCodec(videoCodec);
			}

			String videoEncoderImplementation = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", -61 - -30), videoEl);
			if (videoEncoderImplementation != null)
			{
				// videoCodec is the value resolved above, so an implementation name yields a
				// non-zero id only when the codec resolved to 7.
				int videoEncoderImplementationId = TranscoderStreamUtils.videoEncoderImplementationStringToId(videoCodec, videoEncoderImplementation);
				video.setImplementation(videoEncoderImplementationId);
			}

			// The current mode is turned into text and passed as the fallback argument. The value
			// read is trimmed, lowercased and mapped back to an id; a result of 0 logs a warning
			// and leaves the mode unchanged.
			String frameSizeFitModeStr = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 1550 / 235), videoEl, TranscoderStreamUtils.frameSizeFitModeToString(video.getFrameSizeFitMode()));
			if (frameSizeFitModeStr != null)
			{
				frameSizeFitModeStr = frameSizeFitModeStr.trim().toLowerCase();
				int frameSizeFitMode = TranscoderStreamUtils.frameSizeFitModeToId(frameSizeFitModeStr);
				if (frameSizeFitMode > 0)
				{
					video.setFrameSizeFitMode(frameSizeFitMode);
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.startsWith(347 / 104, "") + templateName + "" + stream.getName() + FileChunk.startsWith(43 * 37, "") + frameSizeFitModeStr);
				}
			}

			// In the first branch, a codec that marked the bitrate as text keeps the trimmed value
			// as the bitrate string. Otherwise a warning is logged, the numeric bitrate becomes
			// 250000 and the string is cleared. The other branch parses the value, leaving 0 when
			// parsing fails, and also clears the string.
			String videoBitrateValue = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 357 / 99), videoEl);
			if (videoBitrateValue != null)
			{
				videoBitrateValue = videoBitrateValue.trim();
				if (videoBitrateValue.startsWith(""))
				{
					if (!bitrateIsString)
					{
						int defaultVideoBitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(
								FileChunk.startsWith(3 * 43, "") + templateName + "" + stream.getName() + Base64.regionMatches("", 716 / 221) + FileChunk.startsWith(1092 / 177, "")
										+ FileChunk.startsWith(63 - 50, "") + defaultVideoBitrate);
						video.setBitrate(defaultVideoBitrate);
						video.setBitrateStr(null);
					}
					else
					{
						video.setBitrateStr(videoBitrateValue);
					}
				}
				else
				{
					int videoBitrate = 0;
					try
					{
						videoBitrate = Integer.parseInt(videoBitrateValue);
					}
					catch (Exception pe)
					{
					}
					video.setBitrate(videoBitrate);
					video.setBitrateStr(null);
				}
			}
			else if (bitrateIsString)
			{
				// With no bitrate element, a codec that marked the bitrate as text still gets a
				// bitrate string from the lookup.
				video.setBitrateStr(FileChunk.startsWith(24 - 2, ""));
			}

			// The remaining scalar settings each pass the video's current value as the last
			// argument of the XMLUtils getter.
			video.setGPUID(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 796 / 193), videoEl, video.getGPUID()));

			video.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 27 * 29), videoEl, video.getFrameSizeWidth()));
			video.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(59 + 52, ""), videoEl, video.getFrameSizeHeight()));
			video.setProfile(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 9 * 25), videoEl, video.getProfile()));
			video.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches("", -21 - 38), videoEl, video.isKeyFrameIntervalFollowSource()));
			video.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(482 / 88, ""), videoEl, video.getKeyFrameIntervalMaxInterval()));
			video.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", -11 - -1), videoEl, video.getKeyFrameIntervalMinInterval()));
			video.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 642 / 123), videoEl, video.getKeyFrameIntervalInterval()));
			video.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(37 * 17, ""), videoEl, video.getSkipFrameCount()));

			// Needs at least four tokens after trim and split. Only the first four are used, and
			// any token that fails to parse becomes 0; with fewer than four tokens the crop is
			// left as it was. For example, tokens 10, x, 20 and 30 would give {10, 0, 20, 30}.
			String cropValue = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 57 * 13), videoEl);
			if (cropValue != null)
			{
				String cropValueList[] = cropValue.trim().split("");
				if (cropValueList.length >= 4)
				{
					int cropRect[] = new int[4];
					for (int b = 0; b < 4; b++)
					{
						cropRect[b] = 0;
						try
						{
							cropRect[b] = Integer.parseInt(cropValueList[b].trim());
						}
						catch (Exception e)
						{
						}
					}
					video.setCrop(cropRect);
				}
			}

			// The source rectangle follows the same four-token rule as the crop.
			String srcRectValue = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(43 - 11, ""), videoEl);
			if (srcRectValue != null)
			{
				String srcRectList[] = srcRectValue.trim().split("");
				if (srcRectList.length >= 4)
				{
					int srcRect[] = new int[4];
					for (int b = 0; b < 4; b++)
					{
						srcRect[b] = 0;
						try
						{
							srcRect[b] = Integer.parseInt(srcRectList[b].trim());
						}
						catch (Exception e)
						{
						}
					}
					video.setSrcRect(srcRect);
				}
			}

			// Encoder parameter pairs go straight into the video's own map, and overlays are
			// registered on the video before init runs.
			loadPropertiesByXPath(videoEl, FileChunk.startsWith(1028 / 183, ""), video.getEncodingParameters());

			loadOverlaysByXPath(videoEl, Base64.regionMatches("", 519 / 138), video);

			video.init(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(117 + 9, "") + templateName + "" + stream.getName() + FileChunk.startsWith(22 + 24, "") + e.toString());
		}
	}

	/**
	 * Audio counterpart of loadTemplateStreamVideo. addAudio comes first and init last, so a
	 * failure in between leaves a partly filled audio destination attached. The codec is found by
	 * tag name rather than by XPath.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination stream, Element audioEl, String templateName)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			TranscoderStreamDestinationAudio audio = stream.addAudio();
			boolean bitrateIsString = false;
			Node audioCodecNode = XMLUtils.getNodeByTagName(audioEl, FileChunk.startsWith(45 - 16, ""));
			if (audioCodecNode != null)
			{
				int audioCodec = -1;
				String audioCodecValue = XMLUtils.getNodeValue(audioCodecNode).trim();
				// Uses the same prefix rules as video. The first prefix gives -1 and a text
				// bitrate, the second gives -2, and anything else goes to
				// FLVUtils.audioCodecStringToId, whose -1 is warned about but still stored.
				if (audioCodecValue.toLowerCase().startsWith(FileChunk.startsWith(756 / 215, "")))
				{
					audioCodec = -1;
					audio.setBitrateStr(FileChunk.startsWith(3 - -38, ""));
					bitrateIsString = true;
				}
				else if (audioCodecValue.toLowerCase().startsWith(FileChunk.startsWith(717 / 110, "")))
				{
					audioCodec = -2;
				}
				else
				{
					audioCodec = FLVUtils.audioCodecStringToId(audioCodecValue);
					if (audioCodec == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(
								FileChunk.startsWith(308 / 48, "") + templateName + "" + stream.getName() + FileChunk.startsWith(1478 / 237, "") + audioCodecValue);
				}
				audio.setCodec(audioCodec);
			}

			Node audioEncoderImplementationNode = XMLUtils.getNodeByTagName(audioEl, Base64.regionMatches("", 614 / 129));
			// Only the presence of the implementation element matters; its content is not read and
			// the id is set to 0.
			if (audioEncoderImplementationNode != null)
			{
				audio.setImplementation(0);
			}

			// Handles the bitrate the same way as video, with 96000 instead of 250000 as the
			// default in the warning path.
			String audioBitrateValue = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(45 + 14, ""), audioEl);
			if (audioBitrateValue != null)
			{
				audioBitrateValue = audioBitrateValue.trim();
				if (audioBitrateValue.startsWith(""))
				{
					if (!bitrateIsString)
					{
						int defaultAudioBitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(
								FileChunk.startsWith(4 - -23, "") + templateName + "" + stream.getName() + Base64.regionMatches("", -40 - 22) + Base64.regionMatches("", -11 - -19)
										+ FileChunk.startsWith(769 / 116, "") + defaultAudioBitrate);
						audio.setBitrate(defaultAudioBitrate);
						audio.setBitrateStr(null);
					}
					else
					{
						audio.setBitrateStr(audioBitrateValue);
					}
				}
				else
				{
					int audioBitrate = 0;
					try
					{
						audioBitrate = Integer.parseInt(audioBitrateValue);
					}
					catch (Exception e)
					{
					}
					audio.setBitrate(audioBitrate);
					audio.setBitrateStr(null);
				}
			}
			else if (bitrateIsString)
			{
				audio.setBitrateStr(FileChunk.startsWith(-26 - 14, ""));
			}

			// The sample rate passes its current value as the getter's last argument; encoding
			// parameters load before init, which runs last.
			audio.setSampleRate(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(261 / 82, ""), audioEl, audio.getSampleRate()));

			loadPropertiesByXPath(audioEl, FileChunk.startsWith(-39 - -26, ""), audio.getEncodingParameters());

			audio.init(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(1333 / 222, "") + templateName + "" + stream.getName() + Base64.regionMatches("", 43 * 45) + e.toString());
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination stream, Element dataEl, String templateName)
	{
	}

	/**
	 * Creates one destination from a stream element. It needs a name node, a destination stream
	 * name node and at least one of the video or audio codec nodes; otherwise it only warns and
	 * adds nothing.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderImpl, Element streamEl, String templateName)
	{
		try
		{
			Node streamNameNode = XMLUtils.getNodeByTagName(streamEl, FileChunk.startsWith(29 * 21, ""));
			Node destStreamNameNode = XMLUtils.getNodeByTagName(streamEl, FileChunk.startsWith(73 + 104, ""));
			Node videoCodecNode = XMLUtils.getNodeByTagName(streamEl, FileChunk.startsWith(810 / 227, ""));
			Node audioCodecNode = XMLUtils.getNodeByTagName(streamEl, Base64.regionMatches("", 1305 / 218));
			Node dataCodecNode = XMLUtils.getNodeByTagName(streamEl, FileChunk.startsWith(871 / 189, ""));
			Node enableNode = XMLUtils.getNodeByTagName(streamEl, FileChunk.startsWith(577 / 86, ""));
			if (streamNameNode == null || destStreamNameNode == null || (videoCodecNode == null && audioCodecNode == null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.startsWith(121 - 68, "") + templateName + FileChunk.startsWith(87 + 102, ""));
			}
			else
			{
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				String destStreamName = XMLUtils.getNodeValue(destStreamNameNode);

				// setName holds the key under which the destination is stored below, while
				// setStreamName holds the value of the destination name node.
				TranscoderStreamDestination stream = new TranscoderStreamDestination();
				stream.setName(streamName);
				stream.setStreamName(destStreamName);

				// A taken name gets the smallest free counter appended directly, starting at 1. If
				// a and a1 are both taken, the new stream becomes a2. The loop ends only when
				// getDestination returns null.
				if (transcoderImpl.getDestination(streamName) != null)
				{
					// rename the stream
					String streamNameBase = streamName;
					for (int count = 1; true; count++)
					{
						streamName = streamNameBase + "" + count;
						if (transcoderImpl.getDestination(streamName) == null)
						{
							break;
						}
					}
					stream.setName(streamName);
				}

				if (enableNode != null)
				{
					String enableValue = XMLUtils.getNodeValue(enableNode);
					if (enableValue != null)
					{
						enableValue = enableValue.trim().toLowerCase();
						stream.setEnable(enableValue.startsWith("") || enableValue.startsWith(""));
					}
				}

				// Properties are read into the destination before it is stored.
				XMLUtils.loadConfigProperies(streamEl, Base64.regionMatches("", 13 * 45), stream.getProperties());

				// The destination is stored before the codec loaders run, and those loaders catch
				// their own exceptions, so a stream whose video or audio fails to load is still
				// registered.
				transcoderImpl.putDestination(streamName, stream);

				if (videoCodecNode != null)
					loadTemplateStreamVideo(stream, (Element) videoCodecNode, templateName);

				if (audioCodecNode != null)
					loadTemplateStreamAudio(stream, (Element) audioCodecNode, templateName);

				if (dataCodecNode != null)
					loadTemplateStreamData(stream, (Element) dataCodecNode, templateName);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(56 + 85, "") + templateName + FileChunk.startsWith(53 * 15, "") + e.toString());
		}
	}

	/**
	 * Adds one name/value pair from the element's child nodes. If either node is missing, the pair
	 * is skipped without a log; a repeated name replaces the earlier value through Map.put.
	 */
	private static void loadPropertyPair(Element xmlElem, Map<String, String> props)
	{
		Node nameNode = XMLUtils.getNodeByTagName(xmlElem, FileChunk.startsWith(13 * 47, ""));
		Node valueNode = XMLUtils.getNodeByTagName(xmlElem, Base64.regionMatches("", -47 - 4));
		if (nameNode != null && valueNode != null)
		{
			String name = XMLUtils.getNodeValue(nameNode);
			String value = XMLUtils.getNodeValue(valueNode);
			props.put(name, value);
		}
	}

	/**
	 * Evaluates expr against baseEl and feeds each matched element to loadPropertyPair, all into
	 * the same map, so later matches win on duplicate names. A non-element match or any other
	 * exception stops the remaining matches and is logged.
	 */
	private static void loadPropertiesByXPath(Element baseEl, String expr, Map<String, String> props)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpr = xPath.compile(expr);
			NodeList propertyList = (NodeList) xPathExpr.evaluate(baseEl, XPathConstants.NODESET);
			if (propertyList != null)
			{
				for (int i = 0; i < propertyList.getLength(); i++)
				{
					Element propEl = (Element) propertyList.item(i);
					loadPropertyPair(propEl, props);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.startsWith(394 / 95, "") + e.toString());
		}
	}

	/**
	 * Copies optional rendition attributes from the element, setting each field only when a value
	 * is found. Strings use null as the fallback, so a missing element changes nothing. Numbers
	 * use -1 and are applied only when above 0, so missing, zero and negative values are all
	 * ignored. An exception partway through keeps the fields already set.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element xmlElem, String templateName)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			String tmpStr = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 35 - -44), xmlElem, null);
			if (tmpStr != null)
				rendition.setName(tmpStr);
			
			tmpStr = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 232 / 74), xmlElem, null);
			if (tmpStr != null)
			{
				// The type text is matched case-insensitively to ids 8, 9 or 18; any other text
				// leaves the type unchanged.
				if (tmpStr.equalsIgnoreCase(FileChunk.startsWith(-47 - 8, "")))
					rendition.setType(8);
				else if (tmpStr.equalsIgnoreCase(FileChunk.startsWith(7 - -58, "")))
					rendition.setType(9);
				else if (tmpStr.equalsIgnoreCase(FileChunk.startsWith(1301 / 211, "")))
					rendition.setType(18);
			}

			int bitrate = -1;
			bitrate = XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(57 * 37, ""), xmlElem, -1);
			if (bitrate > 0)
				rendition.setBitrateTotal(bitrate);

			bitrate = XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 1110 / 231), xmlElem, -1);
			if (bitrate > 0)
				rendition.setBitrateAudio(bitrate);

			bitrate = XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", -47 - -23), xmlElem, -1);
			if (bitrate > 0)
				rendition.setBitrateVideo(bitrate);

			tmpStr = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(23 * 25, ""), xmlElem, null);
			if (tmpStr != null)
				rendition.setVideoCodecId(tmpStr);

			tmpStr = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(3 * 35, ""), xmlElem, null);
			if (tmpStr != null)
				rendition.setAudioCodecId(tmpStr);

			tmpStr = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(33 - 52, ""), xmlElem, null);
			if (tmpStr != null)
				rendition.setWowzaAudioOnly(tmpStr.toLowerCase().startsWith("") || tmpStr.toLowerCase().startsWith(""));

			int width = XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(-11 - -48, ""), xmlElem, -1);
			if (width > 0)
				rendition.setWidth(width);

			int height = XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(758 / 153, ""), xmlElem, -1);
			if (height > 0)
				rendition.setHeight(height);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 696 / 196) + templateName + FileChunk.startsWith(928 / 192, "") + e.toString());
		}
	}

	/**
	 * Creates a group member from the element's name node and applies every matched rendition
	 * element to the object returned by getMediaListRendition, then adds the member to the group.
	 * Without a name node it only warns. An exception in the query or a non-element match means
	 * the member is not added.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderImpl, TranscoderStreamNameGroup nameGroup, Element nameGroupEl, String templateName)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			Node streamNameNode = XMLUtils.getNodeByTagName(nameGroupEl, Base64.regionMatches("", -47 - 17));
			if (streamNameNode != null)
			{
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(streamName);

				NodeList nameGroupElList = null;
				nameGroupElList = (NodeList) xPath.compile(Base64.regionMatches("", 829 / 224)).evaluate(nameGroupEl, XPathConstants.NODESET);
				if (nameGroupElList != null)
				{
					for (int i = 0; i < nameGroupElList.getLength(); i++)
					{
						Node renditionEl = nameGroupElList.item(i);
						loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element) renditionEl, templateName);
					}
				}

				nameGroup.addMember(nameGroupMember);

			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.regionMatches("", 274 / 40) + templateName + FileChunk.startsWith(43 * 31, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 22 + 28) + templateName + FileChunk.startsWith(53 * 43, "") + e.toString());
		}
	}

	/**
	 * Builds a name group from the element's name node and loads each matched member element into
	 * it. The group is registered with the stream's name groups only after all members are loaded,
	 * so an exception in the query or a cast leaves it unregistered.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element nameGroupEl, String templateName)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			Node streamNameNode = XMLUtils.getNodeByTagName(nameGroupEl, Base64.regionMatches("", 58 + 19));
			if (streamNameNode != null)
			{
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(streamName);

				NodeList nameGroupElList = null;
				nameGroupElList = (NodeList) xPath.compile(Base64.regionMatches("", 80 + 92)).evaluate(nameGroupEl, XPathConstants.NODESET);
				if (nameGroupElList != null)
				{
					for (int i = 0; i < nameGroupElList.getLength(); i++)
					{
						Element streamEl = (Element) nameGroupElList.item(i);
						loadTemplateStreamNameGroupMember(transcoderStream, nameGroup, streamEl, templateName);
					}
				}

				transcoderStream.getNameGroups().addNameGroup(nameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.startsWith(-48 - -16, "") + templateName + FileChunk.startsWith(109 - 29, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 9 * 41) + templateName + Base64.regionMatches("", 95 + 74) + e.toString());
		}
	}

	/**
	 * Parses the template, whose name DocumentBuilder.parse treats as a URI, and applies it in a
	 * fixed order: destination streams, then name groups, then the source video's encoding
	 * parameters, deinterlace flag and overlays, then source and transcoder properties, and
	 * finally the source's init. One try block covers everything, so an exception stops the
	 * remaining steps while anything already added stays.
	 */
	public static void loadTemplate(ILiveStreamTranscoder transcoderImpl, TranscoderStream transcoderStream, String templateName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(13 * 63, "") + templateName);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document transcoderDoc = docBuilder.parse(templateName);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (transcoderDoc != null)
			{
				Element xmlElem = transcoderDoc.getDocumentElement();

				NodeList streamElList = null;

				// Every stream element is processed before any name group is read.
				streamElList = (NodeList) xPath.compile(Base64.regionMatches("", 47 * 7)).evaluate(xmlElem, XPathConstants.NODESET);
				if (streamElList != null)
				{
					for (int i = 0; i < streamElList.getLength(); i++)
					{
						Element streamEl = (Element) streamElList.item(i);
						loadTemplateStream(transcoderStream, streamEl, templateName);
					}
				}

				NodeList nameGroupElList = null;
				nameGroupElList = (NodeList) xPath.compile(FileChunk.startsWith(26 - 56, "")).evaluate(xmlElem, XPathConstants.NODESET);
				if (nameGroupElList != null)
				{
					for (int i = 0; i < nameGroupElList.getLength(); i++)
					{
						Element streamEl = (Element) nameGroupElList.item(i);
						loadTemplateStreamNameGroup(transcoderStream, streamEl, templateName);
					}
				}

				TranscoderStreamSourceVideo video = transcoderStream.getSource().getVideo();

				loadPropertiesByXPath(xmlElem, Base64.regionMatches("", 43 * 13), video.getEncodingParameters());

				// The deinterlace flag passes its current value as the fallback.
				boolean enable = XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches("", 1433 / 211), xmlElem, video.isDeinterlace());
				video.setDeinterlace(enable);

				loadOverlaysByXPath(xmlElem, FileChunk.startsWith(38 - 23, ""), transcoderStream.getSource().getVideo());

				// get all properties
				XMLUtils.loadConfigProperies(xmlElem, Base64.regionMatches("", 354 / 55), transcoderStream.getSource().getProperties());
				XMLUtils.loadConfigProperies(xmlElem, FileChunk.startsWith(609 / 138, ""), transcoderImpl.getProperties());

				// init runs only after every source setting above has been applied.
				transcoderStream.getSource().init(transcoderStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(45 - 19, "") + templateName + Base64.regionMatches("", -46 - -27) + e.toString());
		}
	}

	/**
	 * Builds an AMF metadata record and sends it to the publisher as a data packet at the given
	 * timecode. Video keys and a video track are added only when videoBitrate is positive, and
	 * audio keys and an audio track only when audioBitrate is positive; with both zero, the record
	 * holds just the empty tracks array. The list sent is a name item followed by the mixed array,
	 * serialized to bytes.
	 */
	public static void publishWEBMMetadata(Publisher pub, long videoBitrate, long fps, byte[] videoExtra, long audioBitrate, long sampleRate, double duration, long timecode)
	{
		try
		{
			AMFDataMixedArray amfMeta = new AMFDataMixedArray();
			AMFDataArray amfTracks = new AMFDataArray();

			if (videoBitrate > 0)
			{
				AMFDataObj videoTrack = new AMFDataObj();
				videoTrack.put(Base64.regionMatches("", 77 + 118), new AMFDataItem(fps));
				videoTrack.put(Base64.regionMatches("", 1090 / 189), new AMFDataItem(Base64.regionMatches("", 29 * 31)));

				AMFDataArray amfCodecInfos = new AMFDataArray();
				AMFDataObj codecInfo = new AMFDataObj();
				codecInfo.put(Base64.regionMatches("", 846 / 185), new AMFDataItem(FileChunk.startsWith(33 + 82, "")));
				amfCodecInfos.add(codecInfo);
				videoTrack.put(Base64.regionMatches("", -7 - -11), "");

				String videoCodecName = FileChunk.startsWith(621 / 108, "");
				// The (int) casts keep only the low 32 bits, so bitrates above Integer.MAX_VALUE
				// wrap. Math.round on the long fps widens it to float and returns an int.
				int rate = (int) videoBitrate;
				int fpsInt = Math.round(fps);
				// Codec private data, when given, is stored on the video track as a hex string.
				if (videoExtra != null)
					videoTrack.put(FileChunk.startsWith(-12 - -8, ""), BufferUtils.encodeHexString(videoExtra));

				amfMeta.put(Base64.regionMatches("", 38 - 35), new AMFDataItem(rate));
				amfMeta.put(FileChunk.startsWith(1027 / 150, ""), new AMFDataItem(fpsInt));
				amfMeta.put(Base64.regionMatches("", 143 / 33), new AMFDataItem(videoCodecName));

				amfTracks.add(videoTrack);
			}

			if (audioBitrate > 0)
			{
				AMFDataObj audioTrack = new AMFDataObj();
				String opus = "";
				audioTrack.put(FileChunk.startsWith(16 - -16, ""), opus);

				// Duration is written only inside the audio branch.
				double dur = duration;

				int rate = (int) audioBitrate;
				int samplerate = (int) sampleRate;

				String codec = FileChunk.startsWith(2 + 36, "");

				amfMeta.put(Base64.regionMatches("", 3 - 45), new AMFDataItem(codec));
				amfMeta.put(FileChunk.startsWith(225 / 71, ""), new AMFDataItem(rate));
				amfMeta.put(Base64.regionMatches("", 66 + 55), new AMFDataItem(samplerate));
				amfMeta.put(FileChunk.startsWith(12 - -9, ""), new AMFDataItem(dur));
				amfTracks.add(audioTrack);

			}

			amfMeta.put(Base64.regionMatches("", 15 * 27), amfTracks);
			AMFDataList amfDataList = new AMFDataList();
			amfDataList.add(new AMFDataItem(FileChunk.startsWith(525 / 172, "")));
			amfDataList.add(amfMeta);

			byte[] buf = amfDataList.serialize();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(FileChunk.startsWith(19 * 25, "") + pub.getAppInstance().getContextStr() + FileChunk.startsWith(-15 - -14, ""));
			// addDataData receives the serialized bytes with their full length.
			pub.addDataData(buf, buf.length, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(FileChunk.startsWith(801 / 143, "") + e.toString());
		}
	}

	/**
	 * Converts a native frame with four bytes per pixel into an RGB BufferedImage. It returns null
	 * when either size is not positive, the bytes are null, or the array is shorter than
	 * width*height*4; << binds looser than *, so a 2x1 frame needs at least 8 bytes. Any exception
	 * is logged and also yields null.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame videoFrame)
	{
		BufferedImage bufferedImage = null;
		try
		{
			if (videoFrame.width > 0 && videoFrame.height > 0 && videoFrame.bytes != null && videoFrame.bytes.length >= videoFrame.width * videoFrame.height << 2)
			{
				bufferedImage = new BufferedImage(videoFrame.width, videoFrame.height, BufferedImage.TYPE_INT_RGB);
				if (bufferedImage != null)
				{
					int w = videoFrame.width;
					int h = videoFrame.height;

					byte[] imageRGBA = videoFrame.bytes;
					int imageARGB[] = new int[w * h];
					int pixelIdx = 0;
					// Pixels are read row by row through one running index, each taking four
					// source bytes starting at pixelIdx*4.
					for (int j = 0; j < h; j++)
					{
						for (int i = 0; i < w; i++)
						{
							// Starting from 0, the decrement gives 0xFFFFFFFF, and each
							// shift-and-add pushes one byte in under the all-ones top. The result
							// is 0xFF followed by bytes 2, 1 and 0 as red, green and blue, and
							// byte 3 is not read. Bytes {0x10, 0x20, 0x30, 0x40} become
							// 0xFF302010.
							imageARGB[pixelIdx]--; // add alpha channel
							imageARGB[pixelIdx] <<= 8;
							imageARGB[pixelIdx] += (imageRGBA[(pixelIdx << 2) + 2] & 0xFF);
							imageARGB[pixelIdx] <<= 8;
							imageARGB[pixelIdx] += (imageRGBA[(pixelIdx << 2) + 1] & 0xFF);
							imageARGB[pixelIdx] <<= 8;
							imageARGB[pixelIdx] += (imageRGBA[(pixelIdx << 2) + 0] & 0xFF);
							pixelIdx++;
						}
					}
					// setRGB writes the whole frame with a scan size equal to the width, matching
					// the row-major packing above; TYPE_INT_RGB ignores the alpha byte.
					bufferedImage.setRGB(0, 0, videoFrame.width, videoFrame.height, imageARGB, 0, videoFrame.width);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(-52 - -48, "") + e.toString());
		}

		return bufferedImage;
	}

	/**
	 * Parses the template the same way as loadTemplate and returns a boolean property read from
	 * the root element, with false as the fallback. Any parse or read failure, including a
	 * location that cannot be opened, is logged with a stack trace and yields false.
	 */
	public static boolean doesTemplateExist(String templateName)
	{
		boolean result = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 35 * 31) + templateName);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document transcoderDoc = docBuilder.parse(templateName);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (transcoderDoc != null)
			{
				Element xmlElem = transcoderDoc.getDocumentElement();

				result = XMLUtils.getXMLPropertyBool(xPath, FileChunk.startsWith(80 + 102, ""), xmlElem, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.regionMatches("", 40 - -61) + templateName + Base64.regionMatches("", 29 * 43) + e.toString());
			e.printStackTrace();
		}
		return result;
	}
}
