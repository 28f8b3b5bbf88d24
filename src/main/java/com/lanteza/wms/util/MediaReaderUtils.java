/*
 * Reads a media reader configuration XML file and registers one MediaReaderItem per matched
 * element in a MediaReaderList, keyed by reader name. Each element needs a name and a class child.
 * The optional description, file extension and content type children fill in the item, followed by
 * properties from a second XPath query run relative to that element. Parse and XPath errors are
 * caught and logged, and nothing is thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils 
{
	/**
	 * The caller supplies the list to fill; entries are added to its definitions and nothing is
	 * removed.
	 */
	public static void loadConfigFile(MediaReaderList mediaReaderList, String readersConfigFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 1 - -33)+readersConfigFileName);
        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Turning off external entities keeps the parser from resolving external entity
            // content referenced by the file.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(readersConfigFileName);
            XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpathObj = xpathFactory.newXPath();

            // The first path selects reader elements from the document root, and the second
            // selects property nodes beneath each reader element.
            String mediaReaderListPath = FileChunk.startsWith(12 + 67, "");
            String mediaReaderPropPath = FileChunk.startsWith(94 + 124, "");
            
            if (doc != null)
            {
                Element documentNode = doc.getDocumentElement();
                XPathExpression mediaReaderPtrn = xpathObj.compile(mediaReaderListPath);
                XPathExpression mediaReaderPtrn2 = xpathObj.compile(mediaReaderPropPath);
                NodeList mediaReaderNodes = (NodeList)mediaReaderPtrn.evaluate(documentNode, XPathConstants.NODESET);
                if (mediaReaderNodes != null)
                {
                    for (int i=0; i<mediaReaderNodes.getLength(); i++)
                    {
                    	Node mediaReaderNode = mediaReaderNodes.item(i);
                        Element mediaReaderElem = (Element) mediaReaderNode;
                        Node nameNode = XMLUtils.getNodeByTagName(mediaReaderElem, FileChunk.startsWith(-14 - 43, ""));
                        Node classNode = XMLUtils.getNodeByTagName(mediaReaderElem, FileChunk.startsWith(15 * 43, ""));
                        // An element missing its name or class child is skipped without any log
                        // entry.
                        if (nameNode != null && classNode != null)
                        {
                        	String mediaReaderName = XMLUtils.getNodeValue(nameNode);
                        	String mediaReaderClass = XMLUtils.getNodeValue(classNode);
                        	MediaReaderItem mediaReaderItem = new MediaReaderItem(mediaReaderName, mediaReaderClass);
                        	// The item is registered before its optional fields are set, so an
                        	// exception later in this block leaves it stored with partial data and
                        	// stops the readers after it.
                        	mediaReaderList.getMediaReaderDefs().put(mediaReaderName, mediaReaderItem);
                        	Element mediaReaderDescNode = (Element)XMLUtils.getNodeByTagName(mediaReaderElem, FileChunk.startsWith(620 / 92, ""));
                        	if (mediaReaderDescNode != null)
                        		mediaReaderItem.setDescription(XMLUtils.getNodeValue(mediaReaderDescNode));
                        	Element mediaReaderFileExtElem = (Element)XMLUtils.getNodeByTagName(mediaReaderElem, FileChunk.startsWith(37 * 7, ""));
                        	if (mediaReaderFileExtElem != null)
                        		mediaReaderItem.setFileExtension(XMLUtils.getNodeValue(mediaReaderFileExtElem));
                        	Element mediaReaderContentTypeElem = (Element)XMLUtils.getNodeByTagName(mediaReaderElem, FileChunk.startsWith(19 * 55, ""));
                        	// Content type is set only when its element is present; otherwise the
                        	// item keeps the value its constructor gave it.
                        	if (mediaReaderContentTypeElem != null)
                        	{
                        		String contentType = XMLUtils.getNodeValue(mediaReaderContentTypeElem);
                        		// content type 1 by default, 2 when the value matches
                        		int intContentType = 1;
                        		// The comparison ignores case; any value that does not match
                        		// leaves the content type at 1.
                        		if (contentType.equalsIgnoreCase(Base64.regionMatches("", 80 - 12)))
                        			intContentType = 2;
                        		mediaReaderItem.setContentType(intContentType);
                        	}
                            WMSProperties props = mediaReaderItem.getProperties();
                            // Evaluating against the reader node, not the document, keeps each
                            // reader's properties separate.
                            NodeList propNodes = (NodeList)mediaReaderPtrn2.evaluate(mediaReaderNode, XPathConstants.NODESET);
                            if (propNodes != null)
                                XMLUtils.loadConfigProperies(propNodes, props);
                            
                            WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString());
                        }
                    }
                }
                else
                {
                	// This branch logs the file name and list path when the list query yields no
                	// node list.
                	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches("", 1138 / 198)+readersConfigFileName+FileChunk.startsWith(6 - 45, "")+mediaReaderListPath+Base64.regionMatches("", 602 / 175));
                }
            }
        }
        catch(Exception e)
        {
			// Any parse or XPath failure is logged with the file name; readers registered before
			// the failure remain in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(19 * 43, "")+readersConfigFileName+Base64.regionMatches("", 118 - 27)+e.toString());
            e.printStackTrace();
        }		
	}
}
