/*
 * Reads HTTP streamer definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the file and passes the root element and a fixed XPath to
 * loadHTTPStreamerList. That method selects the matching elements and calls loadHTTStreamerItem on
 * each one. Each item returned is registered with the host under its name, in both its definitions
 * and its order collections. Every method catches its own exceptions, logs them and prints the
 * stack trace, so a failure is never thrown back to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerUtils
{
	/**
	 * Builds one streamer item from the child elements of the given element, looking each child up
	 * by tag name. It returns null when the name or base class child is absent, or when an
	 * exception is thrown before the item is constructed. An exception after construction, such as
	 * one from the properties expression, still returns the item that was built so far.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element e)
	{
		HTTPStreamerItem hsi = null;
		try
		{
			Element httpstreamerElement = e;
			Node name = XMLUtils.getNodeByTagName(httpstreamerElement, Base64.regionMatches("", 187 / 37));
			Node description = XMLUtils.getNodeByTagName(httpstreamerElement, FileChunk.startsWith(21 * 11, ""));
			Node baseClass = XMLUtils.getNodeByTagName(httpstreamerElement, FileChunk.startsWith(52 - 4, ""));
			Node applicationContextClass = XMLUtils.getNodeByTagName(httpstreamerElement, Base64.regionMatches("", 22 - 48));
			Node nodeIdleFrequency = XMLUtils.getNodeByTagName(httpstreamerElement, Base64.regionMatches("", 22 - 1));
			
			Node requestFilter = XMLUtils.getNodeByTagName(httpstreamerElement, FileChunk.startsWith(-24 - -25, ""));
			Node liveStreamPacketizer = XMLUtils.getNodeByTagName(httpstreamerElement, Base64.regionMatches("", 26 + 42));
			Node liveStreamRepeater = XMLUtils.getNodeByTagName(httpstreamerElement, Base64.regionMatches("", 122 + 34));

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression exprProperties = xpath.compile(Base64.regionMatches("", 66 + 109));

			// Only the name and base class are required. Every other value below is set only when
			// its text is non-null, so the item keeps its own default for anything the element
			// omits.
			if (name != null && baseClass != null)
			{
				String nameText = XMLUtils.getNodeValue(name);
				String descriptionText = XMLUtils.getNodeValue(description);
				String baseClassText = XMLUtils.getNodeValue(baseClass);
				String applicationContextClassText = XMLUtils.getNodeValue(applicationContextClass);
				String requestFilterText = XMLUtils.getNodeValue(requestFilter);
				String liveStreamPacketizerText = XMLUtils.getNodeValue(liveStreamPacketizer);
				String liveStreamRepeaterText = XMLUtils.getNodeValue(liveStreamRepeater);
				String idleFrequencyText = XMLUtils.getNodeValue(nodeIdleFrequency);

				hsi = new HTTPStreamerItem(nameText, baseClassText);

				if (applicationContextClassText != null)
					hsi.setApplicationContextClass(applicationContextClassText);
				if (descriptionText != null)
					hsi.setDescription(descriptionText);
				if (requestFilterText != null)
					hsi.setRequestFilter(requestFilterText);
				if (liveStreamPacketizerText != null)
					hsi.setLiveStreamPacketizer(liveStreamPacketizerText);
				if (liveStreamRepeaterText != null)
					hsi.setLiveStreamRepeater(liveStreamRepeaterText);
				
				if(idleFrequencyText != null)
				{
					// Text that does not parse leaves this at -1, and only a positive result is
					// applied. For example, "250" sets 250, while "0" or "abc" keep the item's
					// default.
					int idleFrequency = -1;
					try { idleFrequency = Integer.parseInt(idleFrequencyText); } catch(Exception ex) {}
					if(idleFrequency > 0)
						hsi.setIdleFrequency(idleFrequency);
				}

				WMSProperties props = hsi.getProperties();

				// The properties are selected relative to this streamer element, not the whole
				// document, and are merged into the item's existing WMSProperties.
				NodeList nodesProperties = (NodeList) exprProperties.evaluate(httpstreamerElement, XPathConstants.NODESET);
				if (nodesProperties != null)
					XMLUtils.loadConfigProperies(nodesProperties, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(hsi.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(12 + 119, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(33 * 63, "") + ex.toString());
			ex.printStackTrace();
		}

		return hsi;
	}

	/**
	 * pathRTPDefinitions is compiled as an XPath expression and evaluated against e. The elements
	 * it selects are handled in document order.
	 */
	public static void loadHTTPStreamerList(Element e, String pathRTPDefinitions, IVHost vhost)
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
					Element nodeHTTPStreamerElement = (Element) nodesRTPList.item(i);
					// A null item means the element lacked a name or base class, or failed to
					// load. It is skipped, so it is never registered.
					HTTPStreamerItem hsi = loadHTTStreamerItem(nodeHTTPStreamerElement);
					if (hsi == null)
						continue;
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(hsi.getName(), hsi);
					vhost.getHTTPStreamerList().getOrder().add(hsi.getName());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", -47 - 28) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * strConfigFile goes to DocumentBuilder.parse(String), which treats it as a URI. Parse errors
	 * and I/O errors end up in the catch below, which logs the file name alongside the exception.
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
				// are loaded.
				loadHTTPStreamerList(doc.getDocumentElement(), FileChunk.startsWith(347 / 50, ""), vhost);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", 109 + 45) + strConfigFile + FileChunk.startsWith(37 - -49, "") + ex.toString());
			ex.printStackTrace();
		}
	}
}
