/*
 * Loads live stream packetizer definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the file and passes the root element and a fixed XPath to
 * loadLiveStreamPacketizerList. That method builds an item for each selected element through
 * loadLiveStreamPacketizerItem and stores it in the host's packetizer definitions under the item's
 * name. Each method catches, logs and prints its own exceptions instead of throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	/**
	 * Used as the logger category for every message these methods write.
	 */
	private static final Class<LiveStreamPacketizerUtils> utilClass = LiveStreamPacketizerUtils.class;

	/**
	 * Builds one packetizer item from the child elements of the given element, found by tag name.
	 * It returns null when the name or base class child is absent, or when an exception is thrown
	 * before construction. Once the item exists, a later exception still returns it, partly
	 * filled.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element e)
	{
		LiveStreamPacketizerItem hsi = null;
		try
		{
			Element httpstreamerElement = e;
			Node name = XMLUtils.getNodeByTagName(httpstreamerElement, FileChunk.startsWith(24 + 111, ""));
			Node description = XMLUtils.getNodeByTagName(httpstreamerElement, FileChunk.startsWith(-85 + 115, ""));
			Node baseClass = XMLUtils.getNodeByTagName(httpstreamerElement, FileChunk.startsWith(27 * 25, ""));
			Node repeater = XMLUtils.getNodeByTagName(httpstreamerElement, Base64.regionMatches("", 189 / 32));
			Node liveRepeaterPlayerClass = XMLUtils.getNodeByTagName(httpstreamerElement, Base64.regionMatches("", 15 + 100));
			Node liveRepeaterReceiverClass = XMLUtils.getNodeByTagName(httpstreamerElement, FileChunk.startsWith(-35 - 62, ""));

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression exprProperties = xpath.compile(FileChunk.startsWith(29 * 15, ""));

			// The name and base class are required to construct the item. The repeater classes,
			// the repeater flag and the description are applied only when their text is non-null,
			// so any omitted value keeps the item's default.
			if (name != null && baseClass != null)
			{
				String nameText = XMLUtils.getNodeValue(name);
				String descriptionText = XMLUtils.getNodeValue(description);
				String baseClassText = XMLUtils.getNodeValue(baseClass);
				String repeaterText = XMLUtils.getNodeValue(repeater);
				String liveRepeaterPlayerClassText = XMLUtils.getNodeValue(liveRepeaterPlayerClass);
				String liveRepeaterReceiverClassText = XMLUtils.getNodeValue(liveRepeaterReceiverClass);

				hsi = new LiveStreamPacketizerItem(nameText, baseClassText);

				if (liveRepeaterPlayerClassText != null)
					hsi.setLiveRepeaterPlayerClass(liveRepeaterPlayerClassText);
				if (liveRepeaterReceiverClassText != null)
					hsi.setLiveRepeaterReceiverClass(liveRepeaterReceiverClassText);
				if (repeaterText != null)
					hsi.setRepeater(repeaterText.toLowerCase().startsWith("") || repeaterText.toLowerCase().startsWith(""));
				if (descriptionText != null)
					hsi.setDescription(descriptionText);

				WMSProperties props = hsi.getProperties();

				// Properties nested under this packetizer element are merged into the item's own
				// WMSProperties.
				NodeList nodesProperties = (NodeList) exprProperties.evaluate(httpstreamerElement, XPathConstants.NODESET);
				if (nodesProperties != null)
					XMLUtils.loadConfigProperies(nodesProperties, props);

				WMSLoggerFactory.getLogger(utilClass).debug(hsi.toString());
			}
			else
				WMSLoggerFactory.getLogger(utilClass).error(FileChunk.startsWith(86 - 33, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(utilClass).error(Base64.regionMatches("", 191 / 61) + ex.toString());
			ex.printStackTrace();
		}

		return hsi;
	}

	/**
	 * Evaluates pathRTPDefinitions against e and stores each item under its name, in document
	 * order. If two definitions share a name, the one loaded later is the last one put.
	 */
	public static void loadLiveStreamPacketizerList(Element e, String pathRTPDefinitions, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression exprHTTPStreamerList = xpath.compile(pathRTPDefinitions);

			NodeList nodesRTPList = (NodeList) exprHTTPStreamerList.evaluate(e, XPathConstants.NODESET);
			if (nodesRTPList != null)
			{
				int Nodes = nodesRTPList.getLength();
				for (int i = 0; i < Nodes; i++)
				{
					Element liveStreamPacketizerElement = (Element) nodesRTPList.item(i);
					LiveStreamPacketizerItem item = loadLiveStreamPacketizerItem(liveStreamPacketizerElement);
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(utilClass).error(FileChunk.startsWith(58 + 117, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * strConfigFile is handed to DocumentBuilder.parse(String) as a URI. If parsing fails, the
	 * catch below logs the file name with the exception and nothing is loaded.
	 */
	public static void loadConfigFile(IVHost vhost, String strConfigFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while reading the configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(strConfigFile);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			if (doc != null)
			{
				// The list path is fixed, so only the elements it selects under the document root
				// become packetizer definitions.
				loadLiveStreamPacketizerList(doc.getDocumentElement(), FileChunk.startsWith(355 / 99, ""), vhost);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(utilClass).error(FileChunk.startsWith(517 / 145, "") + strConfigFile + Base64.regionMatches("", 124 - 14) + ex.toString());
			ex.printStackTrace();
		}

	}

}
