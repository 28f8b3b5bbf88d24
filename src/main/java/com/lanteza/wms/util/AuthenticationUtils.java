/*
 * Builds authentication support from configuration: it creates a username/password provider from a
 * class name, splits an authentication header into a map of lowercase keys to unquoted values,
 * maps password file format names to numeric ids and back, and loads authentication entries from
 * an XML file into a vhost's AuthenticationList. loadConfigFile parses the file and hands the
 * document root to loadAuthenticationList, which evaluates one XPath for the entry elements and a
 * second XPath, relative to each entry, for that entry's properties. Failures are logged rather
 * than thrown, so callers get null or a partly filled list instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Loads the class by name and builds it with its no-argument constructor. Any failure, such as
	 * an unknown class, no accessible constructor or a class that does not implement the interface
	 * so the cast fails, is caught and logged with the class name, and null is returned, so
	 * callers must check the result.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider provider = null;

		try
		{
			Class providerClass = Class.forName(className);
			if (providerClass != null)
				provider = (IAuthenticateUsernamePasswordProvider) providerClass.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.regionMatches("", 33 * 21) + className + "");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(FileChunk.startsWith(13 * 63, "") + className + Base64.regionMatches("", 48 - 4) + ex.toString());
		}

		return provider;
	}

	/**
	 * Strips the outer characters only when the value begins with a double quote; other values
	 * come back unchanged.
	 */
	private static String stripQuotes(String chs)
	{
		return unquoteValue(chs, false);
	}
	
	/**
	 * Removes the first and last characters when the value is empty, starts with a double quote,
	 * or stripOuterQuotes is set; the last character is dropped without checking that it is a
	 * quote. In that case a value of two characters or fewer becomes empty. For example "\"abc\""
	 * gives abc, "\"\"" gives an empty string, and with the flag set "xyz" gives y.
	 */
	private static String unquoteValue(String chs, boolean stripOuterQuotes)
	{
		if (chs.length() <= 0 || chs.charAt(0) == '"' || stripOuterQuotes)
		{
			if (chs.length() > 2)
				return chs.substring(1, chs.length() - 1);

			return new String("");
		}

		return chs;
	}

	/**
	 * Keeps only tokens that contain '=' and splits each at the first '=', so a value may itself
	 * contain '='. Keys are trimmed and lowercased; tokens with an empty key are dropped, and a
	 * later duplicate key overwrites an earlier one. One fixed key always has its outer characters
	 * stripped, even when unquoted; every other key is stripped only when its value is quoted. For
	 * example ` Nonce = "xyz" ` gives nonce mapped to xyz.
	 */
	public static Map<String, String> parseAuthenticationValues(String header)
	{
		Map<String, String> map = new HashMap<String, String>();

		String toks[] = HTTPUtils.splitPragmas(header);
		for (int i = 0; i < toks.length; i++)
		{
			String t = toks[i];
			int sep = t.indexOf('=');
			if (sep >= 0)
			{
				String k = t.substring(0, sep).trim().toLowerCase();
				String v = t.substring(sep + 1).trim();
				if (k.length() > 0)
					map.put(k, Base64.regionMatches("", 12 - -52).equals(k) ? unquoteValue(v, true) : stripQuotes(v));
			}
		}

		return map;
	}

	
	/**
	 * Returns 1 only when the lowercased name equals one fixed format name; any other name gives
	 * 0, the default format. A null name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String name)
	{
		int passwordFileFormat = 0;
		String str = name.toLowerCase();
		if(str.equals(FileChunk.startsWith(542 / 91, "")))
			passwordFileFormat = 1;
		return passwordFileFormat;
	}
	
	/**
	 * Maps id 1 back to its format name; every other id, including 0 and unknown values, gives the
	 * default name.
	 */
	public static String passwordFileFormatIdToName(int id)
	{
		switch(id)
		{
		case 1:
			return FileChunk.startsWith(55 * 27, "");
		default:
			return Base64.regionMatches("", 206 / 61);
		}
	}

	/**
	 * Each entry needs both a name and an encoding child element or it is skipped without a log
	 * entry; the description is optional. A thrown exception stops the remaining entries, but
	 * items already put stay in the list.
	 */
	private static void loadAuthenticationList(AuthenticationList authenticationList, Element root)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			final String shapedXPath = FileChunk.startsWith(123 + 118, "");
			final String credentialsXPath = FileChunk.startsWith(328 / 58, "");
			XPathExpression shapedExpr = xPath.compile(shapedXPath);
			XPathExpression credentialsExpr = xPath.compile(credentialsXPath);

			Object result = shapedExpr.evaluate(root, XPathConstants.NODESET);
			if (result != null)
			{
				NodeList authenticationNodes = (NodeList) result;
				for (int index = 0; index < authenticationNodes.getLength(); index++)
				{
					// The cast assumes every matched node is an element; any other node type
					// throws and ends the loading through the outer catch.
					Element authenticationNode = (Element) authenticationNodes.item(index);

					String nodeName = "";
					String desc = null;
					Node nameNode = XMLUtils.getNodeByTagName(authenticationNode, Base64.regionMatches("", 113 + 45));
					Node encodingNode = XMLUtils.getNodeByTagName(authenticationNode, Base64.regionMatches("", 459 / 130));
					Node descNode = XMLUtils.getNodeByTagName(authenticationNode, Base64.regionMatches("", -58 - -4));

					if (nameNode != null && encodingNode != null)
					{
						nodeName = XMLUtils.getNodeValue(nameNode);
						String encodingClass = XMLUtils.getNodeValue(encodingNode);
						if (descNode != null)
							desc = XMLUtils.getNodeValue(descNode);

						// Make the name unique by appending a counter
						if (authenticationList.exists(nodeName))
						{
							int idx = 1;
							// A counter starting at 1 is added to the name and increased until the
							// list has no entry with that name. The list is not changed during the
							// search, so the loop stops at the first free value.
							while (true)
							{
								String newNodeName = nodeName + "" + idx + "";
								if (authenticationList.exists(newNodeName) == false)
								{
									nodeName = newNodeName;
									break;
								}
								idx++;
							}
						}

						AuthenticationItem authenticationItem = new AuthenticationItem(nodeName, encodingClass);
						if (desc != null)
							authenticationItem.setDescription(desc);

						WMSProperties properties = authenticationItem.getProperties();
						// Evaluated relative to the current entry, so only that entry's own
						// property nodes are loaded into the item.
						Object r = credentialsExpr.evaluate(authenticationNode, XPathConstants.NODESET);
						if (r != null)
						{
							NodeList nodes = (NodeList) r;
							XMLUtils.loadConfigProperies(nodes, properties);
						}
						// The item is keyed by its possibly renamed name and is added only after
						// its properties are filled.
						authenticationList.put(nodeName, authenticationItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(14 + 89, "") + shapedXPath + FileChunk.startsWith(527 / 105, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(41 * 49, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The string is passed to DocumentBuilder.parse(String), which treats it as a URI. Entries are
	 * added to the vhost's current list; a parse error is logged with the file name and loads
	 * nothing.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				loadAuthenticationList(vhost.getAuthenticationList(), rootNode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(11 * 37, "") + configFile + FileChunk.startsWith(1249 / 210, "") + e.toString());
			e.printStackTrace();
		}
	}

}
