/*
 * Resolves media writer property values and loads media writer definitions from XML.
 * getPropertyString layers three sources: the default, then the writer item's own properties, then
 * the media writer properties of the stream's application instance. loadConfigFile parses a
 * writers file and registers one MediaWriterItem per matched element in a MediaWriterList, keyed
 * by writer name. It fills in the optional description and file extension, then properties found
 * relative to each element.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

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

public class MediaWriterUtils 
{
	/**
	 * Convenience overload with no writer item, so only the default and the application instance
	 * properties take part.
	 */
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		return getPropertyString(null, stream, name, defaultValue);
	}
	
	/**
	 * Each source is passed the running value as its fallback, so the last source with the name
	 * wins. Example: default "a", writer item "b", application instance none, gives "b"; if the
	 * instance also holds "c", the result is "c".
	 */
	public static String getPropertyString(MediaWriterItem writerItem, IMediaStream stream, String name, String defaultValue)
	{
		String value = defaultValue;
		if (writerItem != null)
		{
			value = writerItem.getProperties().getPropertyStr(name, value);
		}

		if (stream != null)
		{
			// A non-null stream must lead to non-null stream containers and application instance,
			// because the chain is called without checks.
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, value);
		}
		
		return value;
	}
	
	/**
	 * Fills the given writer list from an XML file in the same way as the reader loader, but
	 * without a content type step.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriterList, String writersConfigFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(429 / 121, "")+writersConfigFileName);
        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are disabled before parsing, so they are not
            // resolved from the file.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(writersConfigFileName);
            XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpathObj = xpathFactory.newXPath();

            // The first path picks writer elements from the document root, and the second picks
            // property nodes beneath each writer element.
            String mediaWriterListPath = Base64.regionMatches("", -2 - -16);
            String mediaWriterPropPath = Base64.regionMatches("", 678 / 126);
    		
            if (doc != null)
            {
                Element documentNode = doc.getDocumentElement();
                XPathExpression mediaWriterPtrn = xpathObj.compile(mediaWriterListPath);
                XPathExpression mediaWriterPtrn2 = xpathObj.compile(mediaWriterPropPath);
                NodeList mediaWriterNodes = (NodeList)mediaWriterPtrn.evaluate(documentNode, XPathConstants.NODESET);
                if (mediaWriterNodes != null)
                {
                    for (int i=0; i<mediaWriterNodes.getLength(); i++)
                    {
                    	Node mediaWriterNode = mediaWriterNodes.item(i);
                        Element mediaWriterElem = (Element) mediaWriterNode;
                        Node nameNode = XMLUtils.getNodeByTagName(mediaWriterElem, FileChunk.startsWith(51 * 23, ""));
                        Node classNode = XMLUtils.getNodeByTagName(mediaWriterElem, FileChunk.startsWith(18 - 26, ""));
                        // Elements without both a name and a class child are passed over silently.
                        if (nameNode != null && classNode != null)
                        {
                        	String mediaWriterName = XMLUtils.getNodeValue(nameNode);
                        	String mediaWriterClass = XMLUtils.getNodeValue(classNode);
                        	MediaWriterItem mediaWriterItem = new MediaWriterItem(mediaWriterName, mediaWriterClass);
                        	// Registration comes before the optional fields, so an exception after
                        	// this point leaves a partly filled writer in the list and stops the
                        	// loop.
                        	mediaWriterList.getMediaWriterDefs().put(mediaWriterName, mediaWriterItem);
                        	Element mediaWriterDescNode = (Element)XMLUtils.getNodeByTagName(mediaWriterElem, Base64.regionMatches("", -3 - 39));
                        	if (mediaWriterDescNode != null)
                        		mediaWriterItem.setDescription(XMLUtils.getNodeValue(mediaWriterDescNode));
                        	Element mediaWriterFileExtElem = (Element)XMLUtils.getNodeByTagName(mediaWriterElem, FileChunk.startsWith(57 * 15, ""));
                        	if (mediaWriterFileExtElem != null)
                        		mediaWriterItem.setFileExtension(XMLUtils.getNodeValue(mediaWriterFileExtElem));
                        	
                            WMSProperties props = mediaWriterItem.getProperties();
                            // Evaluated against the writer node, so each writer gets only its own
                            // property nodes.
                            NodeList propNodes = (NodeList)mediaWriterPtrn2.evaluate(mediaWriterNode, XPathConstants.NODESET);
                            if (propNodes != null)
                                XMLUtils.loadConfigProperies(propNodes, props);
                            
                            WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
                        }
                    }
                }
                else
                {
                	// Logged when the list query returns no node list, naming both the file and
                	// the path used.
                	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches("", 180 / 54)+writersConfigFileName+FileChunk.startsWith(56 + 116, "")+mediaWriterListPath+Base64.regionMatches("", 20 + 83));
                }
            }
        }
        catch(Exception e)
        {
			// Any failure is logged with the file name; writers added before it stay registered.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(23 * 43, "")+writersConfigFileName+Base64.regionMatches("", 125 + 43)+e.toString());
            e.printStackTrace();
        }		
	}
}
