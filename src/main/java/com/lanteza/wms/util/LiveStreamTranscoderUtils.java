/*
 * Loads live stream transcoder definitions from an XML configuration file into a virtual host's
 * transcoder list. loadConfigFile parses the file and passes the root element and a fixed XPath to
 * loadLiveStreamTranscoderList. That method first sets the list's maximum concurrent transcodes
 * from the configuration, then builds an item for each selected element through
 * loadLiveStreamTranscoderItem and stores it under its name. Exceptions are caught, logged and
 * printed at each level.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds one transcoder item from the child elements of the given element, found by tag name.
	 * It returns null when the name or base class child is absent, or when an exception is thrown
	 * before construction. An exception after construction returns the partly built item.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element e)
	{
		LiveStreamTranscoderItem lsti = null;
		try
		{
			Element rtpElement = e;
			Node name = XMLUtils.getNodeByTagName(rtpElement, FileChunk.startsWith(47 * 45, ""));
			Node description = XMLUtils.getNodeByTagName(rtpElement, Base64.regionMatches("", 35 - -59));
			Node baseClass = XMLUtils.getNodeByTagName(rtpElement, FileChunk.startsWith(27 * 41, ""));

			XMLUtils.getNodeByTagName(rtpElement, Base64.regionMatches("", -41 - -36));

			XMLUtils.getNodeByTagName(rtpElement, FileChunk.startsWith(83 + 35, ""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exprProperties = xpath.compile(FileChunk.startsWith(-67 + 113, ""));

			// The name and base class are required. The description is applied only when present,
			// so an omitted description keeps the item's default.
			if (name != null && baseClass != null)
			{
				String nameText = XMLUtils.getNodeValue(name);
				String descriptionText = XMLUtils.getNodeValue(description);
				String baseClassText = XMLUtils.getNodeValue(baseClass);

				lsti = new LiveStreamTranscoderItem(nameText, baseClassText);

				if (descriptionText != null)
					lsti.setDescription(descriptionText);

				WMSProperties props = lsti.getProperties();

				// Properties under this transcoder element are merged into the item's own
				// WMSProperties.
				NodeList nodesProperties = (NodeList) exprProperties.evaluate(rtpElement, XPathConstants.NODESET);
				if (nodesProperties != null)
					XMLUtils.loadConfigProperies(nodesProperties, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(lsti.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(-51 - -19, ""));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", 37 * 25) + ex.toString());
			ex.printStackTrace();
		}

		return lsti;
	}

	/**
	 * The same XPath object compiles the definitions path and reads the concurrency limit, and
	 * both are evaluated against e.
	 */
	public static void loadLiveStreamTranscoderList(Element e, String pathLiveStreamTranscoderDefinitions, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exprMediaCasterList = xpath.compile(pathLiveStreamTranscoderDefinitions);
			
			LiveStreamTranscoderList listLiveStreamTranscoders = vhost.getLiveStreamTranscoderList();

			// The limit is read before any definitions are loaded, and the list's current limit is
			// passed as the last argument.
			listLiveStreamTranscoders.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 7 * 7), e, listLiveStreamTranscoders.getMaximumConcurrentTranscodes()));

			NodeList nodesMediaCasterList = (NodeList) exprMediaCasterList.evaluate(e, XPathConstants.NODESET);
			if (nodesMediaCasterList != null)
			{
				int Nodes = nodesMediaCasterList.getLength();
				for (int i = 0; i < Nodes; i++)
				{
					Element rtpLiveStreamTranscoderElement = (Element) nodesMediaCasterList.item(i);
					LiveStreamTranscoderItem lsti = loadLiveStreamTranscoderItem(vhost, rtpLiveStreamTranscoderElement);
					// Items are stored by name in document order, so a later definition with the
					// same name is the last one put.
					listLiveStreamTranscoders.getLiveStreamTranscoderDefs().put(lsti.getName(), lsti);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", 288 / 81) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * strConfigFile is parsed as a URI by DocumentBuilder.parse(String). On failure, the file name
	 * and the exception are logged, and the host's transcoder list is not changed.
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
				// The definitions path is fixed, so only the elements it selects under the root
				// are loaded as transcoders.
				loadLiveStreamTranscoderList(doc.getDocumentElement(), FileChunk.startsWith(1252 / 181, ""), vhost);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", 45 + 15) + strConfigFile + Base64.regionMatches("", 27 * 57) + ex.toString());
			ex.printStackTrace();
		}

	}
}
