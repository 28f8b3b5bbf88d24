/*
 * Turns media caster configuration and alias files into objects the server uses. The three alias
 * handlers each check one file-name suffix. When the name has that suffix and the file exists
 * under the application instance's stream storage path, they read the file's first qualifying
 * trimmed line as the replacement name; otherwise they return the name unchanged. loadConfigFile
 * parses an XML file and applies caster settings to the virtual host. It then calls
 * loadMediaCasterList, which runs an XPath query and passes each matched element to
 * loadMediaCaster, storing every successfully built item in the host's media caster definitions
 * under its name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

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

public class MediaCasterUtils 
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * Returns the alias target for a play alias file, or the given name when there is no alias
	 * file, it lacks a qualifying line, or reading fails before a line is picked.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String newFileName = fileName;
		BufferedReader bf = null;
		try 
		{
			// The name is lower-cased before the suffix test, so the match ignores case, provided
			// the helper's suffix is lower case; a name without the suffix skips all file access.
			if ((fileName.toLowerCase().endsWith(Base64.regionMatches("", 55 * 7))))
			{
				// The full path is the storage path, a fixed separator literal and the requested
				// name joined in that order; a file that does not exist leaves the input name as
				// the result.
				String streamFileName = appInstance.getStreamStoragePath()+""+fileName;
				File file = new File(streamFileName);
				if (file.exists())
				{
					bf = new BufferedReader(new FileReader(file));
					boolean foundLine = false;
					String line = null;
					// the first non-empty, non-comment line is the alias target
					while ((line = bf.readLine()) != null)
					{
						// Trimming happens before the test, so the returned alias never carries
						// leading or trailing whitespace from the file.
						String line2 = line.trim();
						if (!line2.startsWith("") && line2.length() != 0)
						{
							newFileName = line2;
							foundLine = true;
							break;
						}
					}
					
					// Closing and nulling here keeps the cleanup block below from closing the same
					// reader twice.
					bf.close();
					bf = null;
					
					// Reaching the end of the file without a qualifying line only logs a warning,
					// and the caller still gets the original name.
					if (!foundLine)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.regionMatches("", 57 * 45)+fileName+Base64.regionMatches("", 54 - 12)+streamFileName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// The result after an exception is whatever newFileName already holds: the input name,
			// or the alias if the failure came after a line was chosen, for example from close.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(49 * 27, "")+fileName+Base64.regionMatches("", 681 / 199)+e.toString());
		}
		
		try 
		{
			// The reader is still non-null here only when an exception skipped the normal close
			// inside the try block.
			if (bf != null)
				bf.close();
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", 553 / 142)+fileName+FileChunk.startsWith(-53 - -56, "")+e2.toString());
		}
		bf = null;
		
		return newFileName;
	}

	/**
	 * Same flow as handlePlayAliasFile; only the suffix tested and the logged text differ.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String newFileName = fileName;
		BufferedReader bf = null;
		try 
		{
			if ((fileName.toLowerCase().endsWith(FileChunk.startsWith(-62 - 17, ""))))
			{
				String streamFileName = appInstance.getStreamStoragePath()+""+fileName;
				File file = new File(streamFileName);
				if (file.exists())
				{
					bf = new BufferedReader(new FileReader(file));
					boolean foundLine = false;
					String line = null;
					// the first non-empty, non-comment line is the alias target
					while ((line = bf.readLine()) != null)
					{
						String line2 = line.trim();
						if (!line2.startsWith("") && line2.length() != 0)
						{
							newFileName = line2;
							foundLine = true;
							break;
						}
					}
					
					bf.close();
					bf = null;
					
					if (!foundLine)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.startsWith(123 + 70, "")+fileName+FileChunk.startsWith(98 - 41, "")+streamFileName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", 15 * 5)+fileName+Base64.regionMatches("", 1243 / 178)+e.toString());
		}
		
		try 
		{
			if (bf != null)
				bf.close();
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", 103 - 88)+fileName+FileChunk.startsWith(39 - 4, "")+e2.toString());
		}
		bf = null;
		
		return newFileName;
	}

	/**
	 * Same flow as handlePlayAliasFile; only the suffix tested and the logged text differ.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String newFileName = fileName;
		BufferedReader bf = null;
		try 
		{
			if ((fileName.toLowerCase().endsWith(Base64.regionMatches("", -23 - 58))))
			{
				String streamFileName = appInstance.getStreamStoragePath()+""+fileName;
				File file = new File(streamFileName);
				if (file.exists())
				{
					bf = new BufferedReader(new FileReader(file));
					boolean foundLine = false;
					String line = null;
					// the first non-empty, non-comment line is the alias target
					while ((line = bf.readLine()) != null)
					{
						String line2 = line.trim();
						if (!line2.startsWith("") && line2.length() != 0)
						{
							newFileName = line2;
							foundLine = true;
							break;
						}
					}
					
					bf.close();
					bf = null;
					
					if (!foundLine)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.regionMatches("", 57 + 107)+fileName+FileChunk.startsWith(49 * 15, "")+streamFileName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(-29 + 73, "")+fileName+Base64.regionMatches("", 4 - 5)+e.toString());
		}
		
		try 
		{
			if (bf != null)
				bf.close();
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(17 + 90, "")+fileName+FileChunk.startsWith(-59 - 43, "")+e2.toString());
		}
		bf = null;
		
		return newFileName;
	}
	
	/**
	 * Builds one caster item from a configuration element, or returns null when a required child
	 * is missing or setup fails before the item exists.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediaCasterElem)
	{
		MediaCasterItem mediaCasterItem = null;
		try
		{
			Element mediaCasterElemTmp = mediaCasterElem;

			// All five lookups run first, but only the name, server and stream nodes are required;
			// timeout and keep-alive are optional.
			Node nameNode = XMLUtils.getNodeByTagName(mediaCasterElemTmp, FileChunk.startsWith(1438 / 223, ""));
			Node serverNode = XMLUtils.getNodeByTagName(mediaCasterElemTmp, FileChunk.startsWith(25 * 39, ""));
			Node streamNode = XMLUtils.getNodeByTagName(mediaCasterElemTmp, FileChunk.startsWith(-65 - -1, ""));
			Node timeoutNode = XMLUtils.getNodeByTagName(mediaCasterElemTmp, FileChunk.startsWith(28 - 42, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(mediaCasterElemTmp, FileChunk.startsWith(31 - -62, ""));

            XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpathObj = xpathFactory.newXPath();
            // The property query is compiled before the required-node check, so a compile failure
            // ends in the catch below and returns null even for a complete entry.
            XPathExpression srcNodesExp = xpathObj.compile(FileChunk.startsWith(60 - 56, ""));

            if (nameNode != null && serverNode != null && streamNode != null)
            {
				String name = XMLUtils.getNodeValue(nameNode);
				String server = XMLUtils.getNodeValue(serverNode);
				String stream = XMLUtils.getNodeValue(streamNode);
				
				// From here on the item exists, so a later exception, for example from the XPath
				// evaluation, returns this partly filled item rather than null.
				mediaCasterItem = new MediaCasterItem(name, server, stream);
				
				if (timeoutNode != null)
				{
					String timeoutStr = XMLUtils.getNodeValue(timeoutNode);
					// A value such as "abc" throws NumberFormatException, which is logged here,
					// and the item keeps whatever timeout its constructor gave it.
					try
					{
						mediaCasterItem.setConnectionTimeout(Integer.parseInt(timeoutStr));
					}
					catch (Exception e1)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(29 * 3, "")+e1.toString());
					}
				}
				
				if (keepAliveNode != null)
				{
					String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						// Same handling as the timeout: a non-numeric value is logged and the item
						// is still returned.
						mediaCasterItem.setKeepAliveTime(Integer.parseInt(keepAliveStr));
					}
					catch (Exception e1)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(39 * 5, "")+e1.toString());
					}
				}
				
				Element descNode = (Element)XMLUtils.getNodeByTagName(mediaCasterElemTmp, FileChunk.startsWith(9 * 27, ""));
				if (descNode != null)
					mediaCasterItem.setDescription(XMLUtils.getNodeValue(descNode));

				WMSProperties props = mediaCasterItem.getProperties();
				// The query is evaluated relative to this caster element, so each caster gets only
				// the property nodes beneath it.
				NodeList srcPropNodes = (NodeList)srcNodesExp.evaluate(mediaCasterElemTmp, XPathConstants.NODESET);
				if (srcPropNodes != null)
					XMLUtils.loadConfigProperies(srcPropNodes, props);
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());
            }
            else 
            {
            	// Missing name, server or stream is logged, and null is returned so the caller
            	// skips the entry.
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(2 - -15, ""));
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(1230 / 227, "")+e.toString());
			e.printStackTrace();
		}
		return mediaCasterItem;
	}
	
    /**
     * Loads every caster element matched by the given XPath into the virtual host's caster
     * definitions.
     */
    public static void loadMediaCasterList(Element documentNode, String mediaCasterListPath, IVHost vhost)
    {
		try
		{
            XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpathObj = xpathFactory.newXPath();
            XPathExpression srcNodesExp = xpathObj.compile(mediaCasterListPath);

            NodeList srcNodes = (NodeList)srcNodesExp.evaluate(documentNode, XPathConstants.NODESET);

            if (srcNodes != null)
            {
                for (int i = 0; i < srcNodes.getLength(); i++)
                {
                    // Each match is cast to Element; a non-element match throws
                    // ClassCastException, which the catch below turns into one error that ends the
                    // loop, keeping entries already stored.
                    Element srcElem = (Element) srcNodes.item(i);
                    MediaCasterItem m = MediaCasterUtils.loadMediaCaster(srcElem);
                    // an invalid entry was already logged by loadMediaCaster
                    if (m != null)
                        vhost.getMediaCasterList().getMediaCasterDefs().put(m.getName(), m);
                }
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", 1 - -12)+e.toString());
			e.printStackTrace();
		}
	}
    
    /**
     * Loads the caster configuration file and applies it to the given virtual host's settings and
     * caster list.
     */
    public static void loadConfigFile(IVHost vhost, String mediaCasterConfigFileName)
    {
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 31 * 7)+mediaCasterConfigFileName);
        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Both external entity features are switched off before the builder is created, so the
            // parser does not resolve external entity content from the file.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(mediaCasterConfigFileName);
            XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpathObj = xpathFactory.newXPath();
            if (doc != null)
            {
                Element documentNode = doc.getDocumentElement();
                
                MediaCasterSettings ms = vhost.getMediaCasterSettings();
                // The current processor count is passed as the default, so a file without this
                // property leaves the setting as it was.
                ms.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpathObj, FileChunk.startsWith(-6 - 35, ""), documentNode, ms.getMediaCasterProcessorCount()));
                
    			// The host-port block is optional; without it the settings' host-port
    			// configuration is left untouched.
    			Node hostPortConfigNode = (Node)xpathObj.compile(FileChunk.startsWith(869 / 173, "")).evaluate(documentNode, XPathConstants.NODE);
    			if(hostPortConfigNode != null)
    				VHostUtils.loadHostPortConfig((Element) hostPortConfigNode, vhost, ms.getMediaCasterHostPortConfig());
                
                // The caster list is read last, after processor count and host-port settings have
                // been applied.
                loadMediaCasterList(documentNode, Base64.regionMatches("", 22 + 19), vhost);
            }
        }
        catch(Exception e)
        {
			// A failure at any step is logged, and the host keeps whatever settings and casters
			// were applied before it.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(69 + 121, "")+mediaCasterConfigFileName+Base64.regionMatches("", 853 / 175)+e.toString());
            e.printStackTrace();
        }
    }
	
}
