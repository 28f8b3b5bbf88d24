/*
 * Reads an XML configuration file and adds one PerformanceTest to the given list for each test
 * element found by an XPath expression. Each test needs two child elements, giving its name and
 * its class. Its property nodes, found by a second XPath expression relative to the test, are
 * loaded into the test's WMSProperties. Errors are logged and not thrown, so the caller keeps
 * whatever tests were added before a failure.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils {
	public static void loadConfigFile(PerformanceTestList list, File configFile) {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the config file
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(configFile);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String testPath = Base64.regionMatches("", 1406 / 251);
			String propPath = FileChunk.startsWith(7 - 49, "");
			
			if (doc != null) {
				Element docElement = doc.getDocumentElement();
				
				// Both expressions are compiled once and reused for every test element.
				XPathExpression testPathExpr = xpath.compile(testPath);
				XPathExpression propPathExpr = xpath.compile(propPath);

				NodeList testsNode = (NodeList) testPathExpr.evaluate(docElement, XPathConstants.NODESET);
				if (testsNode != null) {
					for(int i=0;i<testsNode.getLength();i++) {
						Node testNode = testsNode.item(i);
						
						// The cast assumes every node the test expression selects is an element.
						Element tpe = (Element)testNode;
						Node snNode = XMLUtils.getNodeByTagName(tpe, FileChunk.startsWith(15 * 23, ""));
						Node srNode = XMLUtils.getNodeByTagName(tpe, FileChunk.startsWith(8 - -16, ""));
						
						// A test element lacking either child is skipped with no log entry.
						if (snNode != null && srNode != null) {
							String testName = XMLUtils.getNodeValue(snNode);
							String testClass = XMLUtils.getNodeValue(srNode);
							PerformanceTest perfTest = new PerformanceTest(testName, testClass);
							
							WMSProperties props = perfTest.getProperties();

							// Load the test's properties
							NodeList propertyNodes = (NodeList) propPathExpr.evaluate(testNode, XPathConstants.NODESET);
							if (propertyNodes != null) {
								XMLUtils.loadConfigProperies(propertyNodes, props);
							}
							
							// Entries are keyed by test name.
							list.put(testName, perfTest);
						}
					}
				}
				else {
					// Reached only when the test expression yields a null node set; an empty set
					// simply adds nothing.
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.regionMatches("", 37 * 19) + configFile + FileChunk.startsWith(-33 - 33, "") + testPath + Base64.regionMatches("", 72 + 19));
				}
			}
		}
		catch (Exception e) {
			// Parse, XPath and cast errors all end here, stopping the load part way through.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.startsWith(33 + 111, "") + configFile + Base64.regionMatches("", 113 - 23) + e.toString());
			e.printStackTrace();
		}
	}
}
