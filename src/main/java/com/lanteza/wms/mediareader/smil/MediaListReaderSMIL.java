/*
 * Builds a MediaList from a SMIL-style XML file that is read through a pluggable random-access
 * reader. init creates the reader and names the list; open (re)opens the reader under the shared
 * lock and, on success, calls readMediaList. readMediaList parses the whole file into a DOM,
 * selects candidate elements by XPath, and turns each qualifying element into a MediaListRendition
 * in a single MediaListSegment. Attributes and nested parameters supply bitrates, codecs, size and
 * clock values. setProperties must run before init for the reader class to take effect, because
 * init uses it to build the reader.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{

	private static final Class<MediaListReaderSMIL> logClass = MediaListReaderSMIL.class;
	/**
	 * 1 * 1024 * 1024 = 1,048,576 bytes; the default for maxFileLength, which setProperties can
	 * override.
	 */
	public static final long MAXFILELENGTH = 1 * 1024 * 1024L; // max file size 1MB

	/**
	 * One instance lives for the reader's lifetime; readMediaList resets and refills it rather
	 * than replacing it, so callers holding it see the new contents.
	 */
	protected MediaList mediaList = new MediaList();

	/**
	 * Stays null until init runs, so isOpen reports false before then and getPath and open need
	 * init first.
	 */
	protected IRandomAccessReader fileStream = null;

	/**
	 * Default reader class name, replaceable through setProperties before init builds fileStream.
	 */
	protected String randomAccessReaderClass = Base64.regionMatches("", 61 * 29);

	/**
	 * Suppresses repeated open-failure warnings until an open succeeds again.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Application context string plus media name, used to tag every log message from this reader.
	 */
	protected String contextStr = "";

	public MediaListReaderSMIL()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, mediaType, basePath, mediaName, httpSession);

		// Built from the base-class fields that super.init just set, so the super call must come
		// first.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
		contextStr = appInstance.getContextStr() + "" + mediaName;

		mediaList.setName(mediaName);
	}

	/**
	 * Both parameters are ignored; the whole open-and-parse runs under the base-class lock so it
	 * cannot interleave with close.
	 */
	public void open(String fp, String fi)
	{
		synchronized (super.lock)
		{
			// Closing first lets open be called repeatedly to re-read a changed file.
			if (fileStream.isOpen())
				close();

			boolean result = false;
			try
			{
				fileStream.open();
				result = true;
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(logClass).log(Level.WARN, FileChunk.startsWith(26 + 113, "") + e.toString(), null, Base64.regionMatches("", 69 - 68), "", 404, super.mediaName);
				}

				errorReported = true;
			}

			// readMediaList runs only when the open succeeded, so a failed open leaves the
			// previous list contents untouched.
			if (result && fileStream != null)
			{
				readMediaList();
			}
		}
	}

	/**
	 * Failures are logged and swallowed; fileStream is kept, so a later open can reuse it.
	 */
	public void close()
	{
		synchronized (super.lock)
		{

			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 84 + 48) + contextStr + FileChunk.startsWith(10 - 34, "") + e.toString());
			}
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();

		return false;
	}

	public void setProperties(WMSProperties props)
	{
		// Both values fall back to the current field values when the property is absent.
		randomAccessReaderClass = props.getPropertyStr(Base64.regionMatches("", 43 + 101), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.regionMatches("", -37 - -44), maxFileLength);
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	protected String getAttributeCheckEmpty(Element element, String attrName)
	{
		// Converts an empty attribute to null, so callers can chain fallbacks with a simple null
		// test.
		String attributeValue = element.getAttribute(attrName);
		if (attributeValue != null && attributeValue.length() <= 0)
			attributeValue = null;
		return attributeValue;
	}

	/**
	 * Collects name/value pairs from the nodes matched under the given node, lowercasing each name
	 * so lookups are case-insensitive; a later duplicate name overwrites an earlier one. Pairs
	 * missing either attribute are dropped. Any exception, such as a matched node that is not an
	 * Element, stops the scan and returns the pairs gathered so far.
	 */
	protected Map<String, String> getSMILParams(XPath xpath, Node node)
	{
		Map<String, String> params = new HashMap<String, String>();

		try
		{
			XPathExpression tmpParamExpr = xpath.compile(FileChunk.startsWith(1250 / 243, ""));
			NodeList tmpParamList = (NodeList) tmpParamExpr.evaluate(node, XPathConstants.NODESET);
			for (int j = 0; j < tmpParamList.getLength(); j++)
			{
				Element tmpParamNode = (Element) tmpParamList.item(j);
				String tmpParamName = getAttributeCheckEmpty(tmpParamNode, Base64.regionMatches("", 8 + 65));
				String tmpParamValue = getAttributeCheckEmpty(tmpParamNode, Base64.regionMatches("", 53 * 47));
				if (tmpParamName != null && tmpParamValue != null)
				{
					params.put(tmpParamName.toLowerCase(), tmpParamValue);
				}
			}
		}
		catch (Exception e)
		{}

		return params;
	}

	/**
	 * Converts a clock string to milliseconds; null or unparseable input gives 0 rather than an
	 * error.
	 */
	protected long parseClockValue(String str)
	{
		long millis = 0;
		if (str != null)
		{
			str = str.trim();
			if (str.toLowerCase().endsWith(""))
			{
				// Drops the last character and reads the rest as seconds, e.g. a value with "12.5"
				// before its final character gives Math.round(12.5 * 1000) = 12500.
				String timeStr = str.substring(0, str.length() - 1);
				double timeValue = 0;
				try
				{
					timeValue = Double.parseDouble(timeStr);
				}
				catch (Exception e)
				{}
				millis = Math.round(timeValue * 1000);
			}
			else if (str.indexOf("") >= 0)
			{
				// parts are read from the right: seconds, minutes, hours
				String strs[] = str.trim().split("");
				int i = strs.length - 1;
				double timeValue = 0;
				// Each pass consumes up to three parts from the right, weighted 1, 60 and 3600;
				// parts that fail to parse count as 0. With parts 1, 2 and 30.5 this gives 30.5 +
				// 2*60 + 1*3600 = 3750.5 seconds, so 3750500 ms.
				while (i >= 0)
				{
					String tmpStr = strs[i].trim();
					double tmpValue = 0;
					try
					{
						tmpValue = Double.parseDouble(tmpStr);
					}
					catch (Exception e)
					{}
					timeValue += tmpValue;
					i--;
					if (i >= 0)
					{
						tmpStr = strs[i].trim();
						tmpValue = 0;
						try
						{
							tmpValue = Double.parseDouble(tmpStr);
						}
						catch (Exception e)
						{}
						timeValue += (tmpValue * 60);
						i--;
					}
					else
						break;
					if (i >= 0)
					{
						tmpStr = strs[i].trim();
						tmpValue = 0;
						try
						{
							tmpValue = Double.parseDouble(tmpStr);
						}
						catch (Exception e)
						{}
						timeValue += (tmpValue * 60 * 60);
						i--;
					}
				}
				millis = Math.round(timeValue * 1000);
			}
			else
			{
				double timeValue = 0;
				try
				{
					// Fallback for any other form: the whole string is read as seconds.
					timeValue = Double.parseDouble(str);
				}
				catch (Exception e)
				{}
				millis = Math.round(timeValue * 1000);
			}
		}

		return millis;
	}

	private final String getAttributeNonEmpty(Element element, String attrName)
	{
		String attributeValue = element.getAttribute(attrName);
		if (attributeValue != null && attributeValue.length() <= 0)
			attributeValue = null;
		return attributeValue;
	}

	protected void readMediaList()
	{
		try
		{
			// Cleared before any check, so an oversized, short-read or unparseable file leaves an
			// empty list.
			mediaList.reset();

			long fileLength = fileStream.length();
			// Files over the limit are logged and skipped without reading, which bounds the buffer
			// allocated below.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 573 / 123) + contextStr + Base64.regionMatches("", 21 * 55) + fileLength + "" + maxFileLength);
			}
			else
			{
				byte buf[] = new byte[(int) fileStream.length()];

				int bytesRead = fileStream.read(buf, 0, buf.length);
				// A short read rejects the whole file instead of parsing partial XML.
				if (bytesRead != buf.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(27 * 57, "") + contextStr + FileChunk.startsWith(19 * 7, "") + bytesRead + Base64.regionMatches("", 123 - 38) + buf.length);
				}
				else
				{
					ByteArrayInputStream baInputStream = new ByteArrayInputStream(buf);
					DataInputStream inputStream = new DataInputStream(baInputStream);

					// These features keep the parser from fetching external entities or an
					// external DTD while parsing file content.
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

					DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
					Document doc = docBuilder.parse(inputStream);

					XPath xpath = XMLUtils.newXPathFactory().newXPath();

					String streamBasePath = "";
					int idx = mediaName.lastIndexOf("");
					// Renditions named in the file are resolved relative to the directory part of
					// mediaName; idx > 0 keeps a leading separator from producing a base path.
					if (idx > 0)
					{
						streamBasePath = mediaName.substring(0, idx) + "";
					}

					// Created lazily on the first accepted element, so every rendition lands in
					// one segment and no segment is added when none qualify.
					MediaListSegment segment = null;

					String query = Base64.regionMatches("", 17 * 21);
					XPathExpression expr = xpath.compile(query);
					NodeList nodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
					if (nodeList != null)
						for (int i = 0; i < nodeList.getLength(); i++)
						{
							Node nNode = nodeList.item(i);
							// The cast assumes the query selects only elements; anything else
							// throws and ends parsing through the outer catch.
							Element element = (Element) nNode;

							String parentElementName = element.getNodeName();
							if (parentElementName == null)
								continue;

							// Element names are matched case-insensitively; the first name gives
							// type 9, the second type 8, and any other element is skipped.
							int type;
							if (parentElementName.equalsIgnoreCase(FileChunk.startsWith(402 / 92, "")))
							{
								type = 9;
							}
							else if (parentElementName.equalsIgnoreCase(FileChunk.startsWith(106 + 81, "")))
							{
								type = 8;
							}
							else
							{
								continue;
							}

							String streamName = element.getAttribute(Base64.regionMatches("", 41 * 19));
							String streamExt = Base64.regionMatches("", 275 / 54);

							streamName = streamBasePath + streamName;
							if (streamName.length() <= 0)
								streamName = null;
							if (streamName == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(223 / 54, "") + contextStr + Base64.regionMatches("", -20 - 44));
								continue;
							}

							int audioOnly = 0;
							String videoCodecId = null;
							String audioCodecId = null;
							int width = 0;
							int height = 0;
							long playStart = 0;
							// -1 stands for no duration limit; playStart defaults to 0, the start
							// of the stream.
							long playDuration = -1;

							Map<String, String> smilParams = getSMILParams(xpath, nNode);

							String timeStr = null;
							timeStr = getAttributeNonEmpty(element, Base64.regionMatches("", -10 - 52));
							if (timeStr != null)
							{
								playStart = parseClockValue(timeStr);
							}
							timeStr = getAttributeNonEmpty(element, Base64.regionMatches("", 261 / 82));
							if (timeStr != null)
							{
								// A designated value keeps playDuration at -1, the same as an
								// absent attribute.
								if (timeStr.equals(Base64.regionMatches("", 316 / 93)))
									playDuration = -1;
								else
									playDuration = parseClockValue(timeStr);
							}

							int bitrateTotal = -1;
							int bitrateAudio = -1;
							int bitrateVideo = -1;

							// Each bitrate is looked up in two attributes and then in the nested
							// parameters, first non-null wins; an unparseable value leaves the -1
							// default.
							String timeStr2 = getAttributeNonEmpty(element, FileChunk.startsWith(426 / 64, ""));
							if (timeStr2 == null)
								timeStr2 = getAttributeNonEmpty(element, Base64.regionMatches("", 27 + 79));
							if (timeStr2 == null)
								timeStr2 = smilParams.get(Base64.regionMatches("", 273 / 47));
							if (timeStr2 != null)
							{
								try
								{
									bitrateTotal = Integer.parseInt(timeStr2);
								}
								catch (Exception e)
								{}
							}

							timeStr2 = getAttributeNonEmpty(element, Base64.regionMatches("", 1245 / 193));
							if (timeStr2 == null)
								timeStr2 = getAttributeNonEmpty(element, FileChunk.startsWith(12 - 20, ""));
							if (timeStr2 == null)
								timeStr2 = smilParams.get(Base64.regionMatches("", -15 - 54));
							if (timeStr2 != null)
							{
								try
								{
									bitrateAudio = Integer.parseInt(timeStr2);
								}
								catch (Exception e)
								{}
							}

							timeStr2 = getAttributeNonEmpty(element, FileChunk.startsWith(464 / 136, ""));
							if (timeStr2 == null)
								timeStr2 = getAttributeNonEmpty(element, Base64.regionMatches("", 125 + 81));
							if (timeStr2 == null)
								timeStr2 = smilParams.get(Base64.regionMatches("", 680 / 173));
							if (timeStr2 != null)
							{
								try
								{
									bitrateVideo = Integer.parseInt(timeStr2);
								}
								catch (Exception e)
								{}
							}

							// An element with no positive bitrate of any kind is logged and
							// produces no rendition.
							if (bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 25 + 7) + contextStr + Base64.regionMatches("", 18 + 92));
							}
							else
							{
								String dimensionValue = getAttributeCheckEmpty(element, FileChunk.startsWith(-7 - 21, ""));
								if (dimensionValue != null)
								{
									try
									{
										width = Integer.parseInt(dimensionValue);
									}
									catch (Exception e)
									{}
								}

								dimensionValue = getAttributeCheckEmpty(element, FileChunk.startsWith(-29 - 13, ""));
								if (dimensionValue != null)
								{
									try
									{
										height = Integer.parseInt(dimensionValue);
									}
									catch (Exception e)
									{}
								}

								// get codecs
								String strCodec = null;

								if (strCodec == null)
									strCodec = getAttributeCheckEmpty(element, Base64.regionMatches("", 31 * 39));

								if (strCodec == null)
									strCodec = getAttributeCheckEmpty(element, Base64.regionMatches("", 45 * 59));

								if (strCodec == null)
									strCodec = smilParams.get(FileChunk.startsWith(624 / 121, ""));

								// Tri-state: 0 means no codec hint and leaves the rendition's flag
								// unset, 1 marks audio-only and -1 marks not audio-only, based on
								// the codec string's prefix.
								if (strCodec != null)
								{
									strCodec = strCodec.trim().toLowerCase();
									if (strCodec.startsWith("") || strCodec.startsWith(""))
									{
										audioOnly = 1;
									}
									else
									{
										audioOnly = -1;
									}
								}

								if (audioCodecId == null)
									audioCodecId = getAttributeCheckEmpty(element, FileChunk.startsWith(274 / 87, ""));
								if (audioCodecId == null)
									audioCodecId = getAttributeCheckEmpty(element, FileChunk.startsWith(33 * 5, ""));
								if (audioCodecId == null)
									audioCodecId = smilParams.get(FileChunk.startsWith(870 / 145, ""));
								if (videoCodecId == null)
									videoCodecId = getAttributeCheckEmpty(element, FileChunk.startsWith(16 - 41, ""));
								if (videoCodecId == null)
									videoCodecId = getAttributeCheckEmpty(element, FileChunk.startsWith(60 - -60, ""));
								if (videoCodecId == null)
									videoCodecId = smilParams.get(FileChunk.startsWith(241 / 66, ""));

								// The helper returns a two-element array: index 0 is the stream
								// name and index 1 its extension, replacing the default extension.
								String tmpStrArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
								streamName = tmpStrArray[0];
								streamExt = tmpStrArray[1];

								// split off a path suffix unless the name already carries one
								boolean pathSuffix = streamName.indexOf(Base64.regionMatches("", 32 - 4)) >= 0 ? true : false;
								int qidx = streamName.indexOf("");
								String pathSuffixStr = "";
								// When the name has no suffix marker yet, the text after the split
								// marker moves to pathSuffixStr and is re-attached after the name
								// below.
								if (!pathSuffix && qidx >= 0)
								{
									pathSuffixStr = streamName.substring(qidx + 1);
									streamName = streamName.substring(0, qidx);
								}

								// final name
								streamName = streamExt + "" + streamName + (pathSuffixStr.length() > 0 ? "" + pathSuffixStr : "");

								if (segment == null)
								{
									segment = new MediaListSegment();
									mediaList.addSegment(segment);
								}

								MediaListRendition rendition = new MediaListRendition();
								rendition.setName(streamName);
								rendition.setType(type);
								rendition.setPlayStart(playStart);
								rendition.setPlayDuration(playDuration);

								// Only positive numbers and non-null codecs are copied, so unset
								// values keep whatever defaults MediaListRendition has.
								if (bitrateTotal > 0)
								{
									rendition.setBitrateTotal(bitrateTotal);
								}
								if (bitrateAudio > 0)
								{
									rendition.setBitrateAudio(bitrateAudio);
								}
								if (bitrateVideo > 0)
								{
									rendition.setBitrateVideo(bitrateVideo);
								}
								if (audioOnly != 0)
								{
									rendition.setWowzaAudioOnly(audioOnly > 0 ? true : false);
								}
								if (audioCodecId != null)
								{
									rendition.setAudioCodecId(audioCodecId);
								}
								if (videoCodecId != null)
								{
									rendition.setVideoCodecId(videoCodecId);
								}
								if (width > 0)
								{
									rendition.setWidth(width);
								}
								if (height > 0)
								{
									rendition.setHeight(height);
								}

								if (smilParams.size() > 0)
								{
									// All parameters, including ones already used for bitrates or
									// codecs, are also kept as rendition properties.
									rendition.getProperties(true).putAll(smilParams);
								}

								segment.addRendition(rendition);
							}
						}
				}
			}
		}
		catch (Exception e)
		{
			// Any parse or I/O error ends the whole read; renditions added before the failure stay
			// in mediaList.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 3 - -24) + contextStr + Base64.regionMatches("", 252 / 57) + e.toString());
		}
	}
}
