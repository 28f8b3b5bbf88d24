/*
 * Loads the properties of a DebugServer from an XML configuration file. The file is parsed, one
 * fixed XPath is evaluated against the root element, and the matched nodes are read into the
 * server's WMSProperties through XMLUtils.loadConfigProperies. Parse and XPath errors are logged
 * with the file name and a stack trace instead of being thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer debugServer, File confFile)
	{
		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(confFile);
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			final String propertiesXPathStr = FileChunk.startsWith(808 / 207, "");

			if(doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				XPathExpression propertiesExpr = xPath.compile(propertiesXPathStr);
				// The properties are written into the object returned by getProperties, so the
				// method has no return value.
				WMSProperties props = debugServer.getProperties();
				Object r = propertiesExpr.evaluate(rootNode, XPathConstants.NODESET);
				if(r != null)
				{
					NodeList nodes = (NodeList)r;
					XMLUtils.loadConfigProperies(nodes, props);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.regionMatches("", 29 * 31) + confFile + FileChunk.startsWith(53 * 37, "") + e.toString());
			e.printStackTrace();
		}
	}
}
