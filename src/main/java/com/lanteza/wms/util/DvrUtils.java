/*
 * Reads DVR recorder and DVR store definitions from an XML configuration and registers them on a
 * vhost. loadConfigFile parses the file and runs two fixed XPaths over the root, first for
 * recorder entries and then for store entries. Each list loader turns every matched element into
 * an item through loadDvrRecorderItem or loadDvrStoreItem and puts it into the vhost's definitions
 * by name. The item loaders return null for entries that lack required child elements, and each
 * stage catches and logs its own exceptions, so a failure in the recorder list does not stop the
 * store list from loading.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils
{
	/**
	 * Used as the logger key for all logging in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Only the name child is required; the description is applied when its value is non-null. The
	 * property XPath is compiled before the name is checked, so a compile error returns null even
	 * for a valid entry. An exception raised after construction still returns the partly filled
	 * item, because the return comes after the catch.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element root)
	{
		DvrStoreItem dvrStoreItem = null;
		try
		{
			final Element authenticationNode = root;
			Node nameNode = XMLUtils.getNodeByTagName(authenticationNode, FileChunk.startsWith(22 - 43, ""));
			Node descNode = XMLUtils.getNodeByTagName(authenticationNode, FileChunk.startsWith(43 * 23, ""));
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			final String credentialsXPath = Base64.regionMatches("", 31 - -25);
			XPathExpression credentialsExpr = xPath.compile(credentialsXPath);
			if (nameNode != null)
			{
				String nodeName = XMLUtils.getNodeValue(nameNode);
				String desc = XMLUtils.getNodeValue(descNode);

				dvrStoreItem = new DvrStoreItem(nodeName);
				if (desc != null)
					dvrStoreItem.setDescription(desc);
				
				WMSProperties properties = dvrStoreItem.getProperties();
				// Evaluated relative to the given element, so only this entry's own property nodes
				// are loaded.
				Object r = credentialsExpr.evaluate(authenticationNode, XPathConstants.NODESET);
				if (r != null)
				{
					NodeList nodes = (NodeList) r;
					XMLUtils.loadConfigProperies(nodes, properties);
				}
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 1159 / 212));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 25 * 17) + e.toString());
			e.printStackTrace();
		}
		return dvrStoreItem;
	}

	/**
	 * Requires both a name child and a storage directory child; the description is optional. It
	 * follows the same order as loadDvrStoreItem, so an exception after construction also returns
	 * the partly filled item.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element root)
	{
		DvrRecorderItem dvrRecorderItem = null;
		try
		{
			final Element node = root;
			Node nameNode = XMLUtils.getNodeByTagName(node, FileChunk.startsWith(-40 - -49, ""));
			Node descNode = XMLUtils.getNodeByTagName(node, FileChunk.startsWith(19 + 82, ""));
			Node storageDirNode = XMLUtils.getNodeByTagName(node, FileChunk.startsWith(56 - -19, ""));
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			final String credentialsXPath = Base64.regionMatches("", 31 * 33);
			XPathExpression credentialsExpr = xPath.compile(credentialsXPath);
			if (nameNode != null && storageDirNode != null)
			{
				String nodeName = XMLUtils.getNodeValue(nameNode);
				String desc = XMLUtils.getNodeValue(descNode);
				String storageDir = XMLUtils.getNodeValue(storageDirNode);

				dvrRecorderItem = new DvrRecorderItem(nodeName, storageDir);
				if (desc != null)
					dvrRecorderItem.setDescription(desc);
				
				WMSProperties properties = dvrRecorderItem.getProperties();
				Object r = credentialsExpr.evaluate(node, XPathConstants.NODESET);
				if (r != null)
				{
					NodeList nodes = (NodeList) r;
					XMLUtils.loadConfigProperies(nodes, properties);
				}
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 57 * 33));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 101 - 33) + e.toString());
			e.printStackTrace();
		}
		return dvrRecorderItem;
	}

	/**
	 * Each matched node is cast to Element, and a non-element node throws, which ends the loop.
	 * Recorders put before the exception stay registered, and the failure is logged.
	 */
	public static void loadDvrRecorderList(Element root, String xPathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			XPathExpression shapedExpr = xPath.compile(xPathStr);

			Object result = shapedExpr.evaluate(root, XPathConstants.NODESET);
			if (result != null)
			{
				NodeList dvrNodeList = (NodeList) result;

				for (int i = 0; i < dvrNodeList.getLength(); i++)
				{
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem((Element) dvrNodeList.item(i));
					// Invalid entries were already logged; skip them
					if (dvrRecorderItem != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 57 * 51) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors loadDvrRecorderList for store entries: it uses the same cast, the same null
	 * skipping, and keeps the stores put before an exception.
	 */
	public static void loadDVRStoreList(Element root, String xPathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			XPathExpression shapedExpr = xPath.compile(xPathStr);

			Object result = shapedExpr.evaluate(root, XPathConstants.NODESET);
			if (result != null)
			{
				NodeList dvrStoreNodeList = (NodeList) result;

				for (int i = 0; i < dvrStoreNodeList.getLength(); i++)
				{
					DvrStoreItem dvrStoreItem = loadDvrStoreItem((Element) dvrStoreNodeList.item(i));
					// Invalid entries were already logged; skip them
					if (dvrStoreItem != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 76 + 125) + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// parse(String) treats configFile as a URI; a failure here is logged with the file
			// name, and neither list is loaded.
			Document doc = db.parse(configFile);
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			xPathFactory.newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				final String xPathDVRRecorderStr = FileChunk.startsWith(51 * 55, "");
				// Recorders are registered before stores; each list loader logs its own errors, so
				// the second call still runs when the first fails.
				loadDvrRecorderList(rootNode, xPathDVRRecorderStr, vhost);
				final String xPathDVRStoreStr = Base64.regionMatches("", 875 / 243);
				loadDVRStoreList(rootNode, xPathDVRStoreStr, vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(1 + 12, "") + configFile + Base64.regionMatches("", 70 + 6) + e.toString());
			e.printStackTrace();
		}
	}

}
