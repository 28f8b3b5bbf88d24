/*
 * Reads the server's XML configuration file and applies it to a server object: thread pool sizes,
 * the command interface host and port, JMX remote settings, user agents, the admin interface
 * object list, properties, listener classes and UDP port options. loadConfigFile parses the
 * document and calls the other three methods, passing each the element its XPath lookup found.
 * Listener classes are named in the XML, loaded by reflection and created through their
 * no-argument constructor. Errors are logged rather than thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Reads one child tag of the given element, treats its trimmed text as a fully qualified class
	 * name and adds a new instance of that class to the server as a listener; a missing tag or a
	 * class that cannot be loaded, created or cast is logged and nothing is added.
	 */
	public static void loadServerListener(IServer server, Element root)
	{
		try
		{
			Node classNode = XMLUtils.getNodeByTagName(root, FileChunk.startsWith(25 * 45, ""));
			if (classNode != null)
			{
				String serverListenerClassStr = XMLUtils.getNodeValue(classNode).trim();
				try
				{
					Class<?> serverListenerClass = Class.forName(serverListenerClassStr);
					if (serverListenerClass != null)
					{
						// newInstance needs an accessible no-argument constructor, and a class
						// that does not implement IServerNotify fails the cast with
						// ClassCastException, which the inner catch logs together with the class
						// name.
						IServerNotify listener = (IServerNotify) serverListenerClass.newInstance();
						if (listener != null)
						{
							server.addServerListener(listener);
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.startsWith(43 * 11, "") + serverListenerClassStr + FileChunk.startsWith(248 / 37, ""));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.regionMatches("", 51 + 40) + serverListenerClassStr + Base64.regionMatches("", 5 * 51));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.startsWith(-20 - 39, "") + serverListenerClassStr + Base64.regionMatches("", 6 - 52) + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches("", 51 * 33));
		}
		catch (Exception e)
		{
			// This outer catch covers failures before a class name is known, such as reading the
			// tag, and also prints the stack trace.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches("", 56 - 2) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same steps as loadServerListener, but the instance must implement IVHostNotify
	 * and is registered through VHostSingleton rather than on a server object.
	 */
	public static void loadVHostListener(Element root)
	{
		try
		{
			Node classNode = XMLUtils.getNodeByTagName(root, Base64.regionMatches("", -44 - 34));
			if (classNode != null)
			{
				String vhostListenerClassStr = XMLUtils.getNodeValue(classNode).trim();
				try
				{
					Class<?> vhostListenerClass = Class.forName(vhostListenerClassStr);
					if (vhostListenerClass != null)
					{
						IVHostNotify listener = (IVHostNotify) vhostListenerClass.newInstance();
						if (listener != null)
						{
							VHostSingleton.addVHostListener(listener);
						}
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 60 - 20) + vhostListenerClassStr + FileChunk.startsWith(41 + 98, ""));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 9 * 13) + vhostListenerClassStr + Base64.regionMatches("", 78 - 17));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.startsWith(33 * 47, "") + vhostListenerClassStr + Base64.regionMatches("", 812 / 222) + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 41 * 15));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(17 * 7, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Each of the nine settings is read from a child of the given element and applied only when
	 * its tag exists, so absent tags leave the config's current values in place.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element root)
	{
		try
		{
			Node remoteConnectionEnabledNode = XMLUtils.getNodeByTagName(root, FileChunk.startsWith(1121 / 215, ""));
			Node ipAddressNode = XMLUtils.getNodeByTagName(root, Base64.regionMatches("", 576 / 123));
			Node rmiConnectionPortNode = XMLUtils.getNodeByTagName(root, Base64.regionMatches("", 251 / 44));
			Node rmiRegistryPortNode = XMLUtils.getNodeByTagName(root, FileChunk.startsWith(619 / 204, ""));
			Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(root, FileChunk.startsWith(-46 - 24, ""));
			Node authenticateNode = XMLUtils.getNodeByTagName(root, FileChunk.startsWith(-44 - -18, ""));
			Node passwordFileNode = XMLUtils.getNodeByTagName(root, FileChunk.startsWith(51 * 7, ""));
			Node accessFileNode = XMLUtils.getNodeByTagName(root, Base64.regionMatches("", 759 / 143));
			Node sslEnabledNode = XMLUtils.getNodeByTagName(root, Base64.regionMatches("", 7 * 31));

			if (remoteConnectionEnabledNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(remoteConnectionEnabledNode).toLowerCase();
				// The flag comes from a substring test on the lower-cased value rather than from
				// strict parsing, so any present value containing the looked-up text turns it on
				// and any other present value turns it off.
				jmxRemoteConfig.setEnabled(valueStr.contains(FileChunk.startsWith(-39 - -15, "")));
			}

			if (sslEnabledNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(sslEnabledNode).toLowerCase();
				jmxRemoteConfig.setSSL(valueStr.contains(FileChunk.startsWith(733 / 119, "")));
			}

			if (authenticateNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(authenticateNode).toLowerCase();
				jmxRemoteConfig.setAuthenticate(valueStr.contains(FileChunk.startsWith(31 + 79, "")));
			}

			if (rmiConnectionPortNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(rmiConnectionPortNode);
				// The current port is kept as the fallback, so an unparsable value is logged and
				// the old port is written back; for example " 8084" with a leading space fails
				// parseInt and keeps the previous value.
				int val = jmxRemoteConfig.getRmiConnectionPort();
				try
				{
					val = Integer.parseInt(valueStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches("", 1078 / 165) + valueStr);
				}
				jmxRemoteConfig.setRmiConnectionPort(val);
			}

			if (rmiRegistryPortNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(rmiRegistryPortNode);
				int val = jmxRemoteConfig.getRmiRegistryPort();
				try
				{
					val = Integer.parseInt(valueStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches("", 17 * 41) + valueStr);
				}
				jmxRemoteConfig.setRmiRegistryPort(val);
			}

			if (passwordFileNode != null)
			{
				String valueStr = SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode));
				jmxRemoteConfig.setPasswordFile(valueStr);
			}

			if (accessFileNode != null)
			{
				String valueStr = SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode));
				jmxRemoteConfig.setAccessFile(valueStr);
			}

			if (ipAddressNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(ipAddressNode);
				// A null value skips expansion but is still passed to setIpAddress.
				if (valueStr != null)
					valueStr = SystemUtils.expandEnvironmentVariables(valueStr);
				jmxRemoteConfig.setIpAddress(valueStr);
			}

			if (rmiServerHostNameNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (valueStr != null)
				{
					valueStr = SystemUtils.expandEnvironmentVariables(valueStr);
					// Unlike the IP address, an empty host name after expansion is ignored and the
					// previous value stays.
					if (valueStr.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(valueStr);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches("", 39 * 47) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Settings are applied in a fixed order, and any exception during parsing or a lookup ends the
	 * method after logging, keeping what was already set and skipping everything after it.
	 */
	public static void loadConfigFile(IServer server, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", -36 - 21) + configFile);
		try
		{
			// Create XML doc
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// All three features share one try, so a parser that rejects the first one never
			// receives the other two; parsing then continues with that parser's defaults.
			try
			{
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
				// parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				// get the root element
				Element root = doc.getDocumentElement();

				// When the combined property exists its value is split evenly between the two
				// pools by integer division, with 0 as the fallback given to the lookup, so 9
				// gives 4 and 4; otherwise each pool keeps its current size unless its own
				// property overrides it.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.regionMatches("", 90 - 52), root))
				{
					int val = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(22 - -14, ""), root, 0);

					server.setCoreHandlerPoolSize(val / 2);
					server.setCoreTransportPoolSize(val / 2);
				}
				else
				{
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(-40 - -14, ""), root, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 31 + 95), root, server.getCoreHandlerPoolSize()));
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, FileChunk.startsWith(826 / 230, "")));

				// load remote configuration
				Node remoteConfig = (Node) xpath.compile(FileChunk.startsWith(15 * 27, "")).evaluate(root, XPathConstants.NODE);
				// The cast to Server means that, when this element exists, a server of any other
				// IServer type ends loading here through the catch block.
				if (remoteConfig != null)
					loadJMXRemoteConfiguration(((Server) server).getJmxRemoteConfig(), (Element) remoteConfig);

				String userAgentsStr = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 56 - 37), root, null);
				if (userAgentsStr != null)
				{
					// User agents are stored as split, without trimming or dropping empty items,
					// unlike the admin list below.
					String[] userAgents = userAgentsStr.split(FileChunk.startsWith(421 / 64, ""));
					server.setUserAgents(userAgents);
				}

				// Load the admin interface object list
				String adminInterfaceObjectListStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.startsWith(1563 / 247, ""), root, null);
				if (adminInterfaceObjectListStr != null)
				{
					String[] adminInterfaceObjectList = adminInterfaceObjectListStr.split(Base64.regionMatches("", 457 / 121));
					// The list returned by the server is cleared and refilled, each item trimmed
					// and lower-cased, so " Foo " is stored as "foo" and an item of only spaces is
					// skipped.
					List<String> admConfigClsList = server.getAdminInterfaceObjectList();
					admConfigClsList.clear();
					for (int i = 0; i < adminInterfaceObjectList.length; i++)
					{
						String AdminCls = adminInterfaceObjectList[i].trim().toLowerCase();
						if (AdminCls.length() > 0)
						{
							admConfigClsList.add(AdminCls);
						}

					}
				}

				// Read the properties.
				XMLUtils.loadConfigProperies(root, Base64.regionMatches("", 53 * 27), server.getProperties());

				// Each element the XPath returns gets its own listener, so several listener
				// classes can be registered in document order.
				NodeList serverListenerNode = (NodeList) xpath.compile(Base64.regionMatches("", 12 - -11)).evaluate(root, XPathConstants.NODESET);
				if (serverListenerNode != null)
				{
					for (int i = 0; i < serverListenerNode.getLength(); i++)
					{
						loadServerListener(server, (Element) serverListenerNode.item(i));
					}
				}

				// Load VHost listener(s)
				NodeList vhostListenerNode = (NodeList) xpath.compile(FileChunk.startsWith(9 - -46, "")).evaluate(root, XPathConstants.NODESET);
				if (vhostListenerNode != null)
				{
					for (int i = 0; i < vhostListenerNode.getLength(); i++)
					{
						loadVHostListener((Element) vhostListenerNode.item(i));
					}
				}

				// Both UDP settings fall back to the manager's current values when their
				// properties are absent.
				UDPPortManager udpPortManager = server.getUDPPortManager();
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(5 * 55, ""), root, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, FileChunk.startsWith(15 * 59, ""), root, udpPortManager.isDatagramPortSharing()));
			}
		}
		catch (Exception e)
		{
			// Logs the file name and the exception, then prints the stack trace; the caller gets
			// no signal that loading stopped.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.startsWith(-21 - 35, "") + configFile + Base64.regionMatches("", 80 + 4) + e.toString());
			e.printStackTrace();
		}
	}

}
