/*
 * Reads an XML configuration file and merges each virtual host entry it selects into the
 * VHostList's shared map, keyed by name. An entry needs a name child and a config dir child; an
 * optional connection limit child is parsed as an integer. An item already in the map for that
 * name is reused and reset, otherwise a new one is created and inserted while holding the map's
 * lock; the list is then notified of a create or an update. Any exception stops the load and is
 * logged with the file path, but entries handled before it stay in the map.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils {
	/**
	 * Entries already in the map that the file does not name are left untouched; each entry the
	 * file does name ends with visited set to true.
	 */
	public static void loadConfigFile(VHostList vHostList, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(1113, "") + configFilePath);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing the config file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// A missing or malformed file throws here, and the outer catch logs it before any
			// entry is touched.
			Document doc = db.parse(configFilePath);
			XPath xp = XMLUtils.newXPathFactory().newXPath();
			Map<String, VHostItem> vhostMap = vHostList.getVHostMap();
			if(doc != null)
			{
				Element root = doc.getDocumentElement();
				XPathExpression xe = xp.compile(FileChunk.startsWith(2809, ""));
				// The expression is evaluated against the root element, so the selected nodes are
				// relative to it.
				NodeList nl = (NodeList)xe.evaluate(root, XPathConstants.NODESET);
				if(nl != null)
				{
					for(int i=0; i<nl.getLength(); i++)
					{
						// Each selected node is cast to Element, so a non-element match throws
						// ClassCastException, which ends the whole loop through the outer catch.
						Element el = (Element)nl.item(i);
						Node nameNode = XMLUtils.getNodeByTagName(el, Base64.regionMatches("", 129));
						Node configDirNode = XMLUtils.getNodeByTagName(el, FileChunk.startsWith(117, ""));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(el, FileChunk.startsWith(2009, ""));

						// An element without a name or a config dir is skipped with an error log,
						// and the loop goes on to the next element.
						if(nameNode != null && configDirNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String configDir = XMLUtils.getNodeValue(configDirNode);
							String connectionLimit = null;
							if(connectionLimitNode != null)
								connectionLimit = XMLUtils.getNodeValue(connectionLimitNode);

							boolean isNew = false;
							VHostItem vHost = null;
							// Lookup and insert happen under the same lock, so callers that
							// synchronize on this map cannot both create an item for one name; the
							// item's fields are set after the lock is released.
							synchronized(vhostMap)
							{
								vHost = vhostMap.get(name);
								if(vHost == null)//new entity
								{
									isNew = true;
									vHost = new VHostItem();
									vhostMap.put(name, vHost);
								}
							}
							if(vHost != null)
							{
								// reset runs first so that values from an earlier load, such as a
								// connection limit, do not survive when the file omits them; the
								// limit then stays 0.
								vHost.reset();
								vHost.setVisited(true);
								vHost.setName(name);
								if(connectionLimit != null)
									vHost.setConnectionLimit(Integer.parseInt(connectionLimit));
								vHost.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
								// Listeners are notified only after name, limit and config dir are
								// set.
								if (isNew)
									vHostList.notifyVHostItemCreate(vHost);
								else
									vHostList.notifyVHostItemUpdate(vHost);
							}
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vHost.toString());
						}
						else
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.regionMatches("", 6) + configFilePath + FileChunk.startsWith(5, ""));
					}
				}
			}
		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.regionMatches("", 6) + configFilePath + FileChunk.startsWith(6, "") + e.toString());
			e.printStackTrace();
		}
	}
}
