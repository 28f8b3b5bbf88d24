/*
 * Reads XML configuration and applies it to a virtual host and its network objects. loadConfigFile
 * parses a file and drives the other loaders in a fixed order: default properties, host port list,
 * admin host port, HTTP streamer adapters, RTP datagram settings, then a run of scalar tuning
 * values. Host ports are built by loadHostPort, which calls loadHostPortSSLConfig,
 * loadHostPortConfig and loadHTTPProvider for each port it creates. Every loader except
 * clearLoggingContext catches Exception, logs it and returns whatever it had built so far, so a
 * bad entry never propagates to the caller. Most scalar settings read the host's current value
 * first and pass it as the default, so an absent element leaves that value unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Holds only static helpers and declares no fields, so nothing is shared between calls; each
 * loader creates its own XPath instance.
 */
public class VHostUtils
{
	/**
	 * Clear the current thread's logging context.
	 */
	public static void clearLoggingContext()
	{
		Thread thread = Thread.currentThread();
		if (thread != null)
		{
			// Only a VHostWorkerThread carries a context to clear, so any other kind of thread is
			// left as it is.
			if (thread instanceof VHostWorkerThread)
			{
				((VHostWorkerThread) Thread.currentThread()).clear();
			}
		}
	}

	/**
	 * Reads a provider class name from a child tag and creates the class through its public
	 * no-argument constructor. It then loads the provider's properties and, for IHTTPProvider2,
	 * its request filters and authentication method. Finally it adds the provider to hostPort and
	 * calls init(). A missing tag or a blank name adds nothing. An unknown class or a failed
	 * instantiation or cast is caught by the outer handler and logged, and the host port is left
	 * without that provider.
	 */
	public static void loadHTTPProvider(Element httpProviderNode, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			Node httpProviderClassNode = XMLUtils.getNodeByTagName(httpProviderNode, Base64.regionMatches("", 58 - -54));
			if(httpProviderClassNode != null)
			{
				String httpProviderClassName = XMLUtils.getNodeValue(httpProviderClassNode);
				if (httpProviderClassName != null)
				{
					// Trimming first means a value made only of whitespace counts as empty and is
					// skipped, like a missing one.
					httpProviderClassName = httpProviderClassName.trim();

					if (httpProviderClassName.length() > 0)
					{
						// Class.forName throws ClassNotFoundException for an unknown name, so that
						// case is handled by the outer catch below.
						Class<?> httpProviderClass = Class.forName(httpProviderClassName);
						if (httpProviderClass != null)
						{
							// newInstance needs a public no-argument constructor. A class that
							// does not implement IHTTPProvider fails the cast with
							// ClassCastException, which the outer catch also handles.
							IHTTPProvider provider = (IHTTPProvider)httpProviderClass.newInstance();
							if (provider != null)
							{
								// Properties are loaded inside their own try, so a faulty
								// properties block is logged but the provider is still configured
								// and registered.
								try
								{
									String configRoot = Base64.regionMatches("", -5 - -53);	
									WMSProperties httpProperties = new WMSProperties();
									XMLUtils.loadConfigProperies(httpProviderNode, configRoot, httpProperties);
									provider.setProperties(httpProperties);
								}
								catch(Exception ignore)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 89 + 22)+ignore.toString());
									ignore.printStackTrace();
								}
	
								// The provider's current filters and authentication method are
								// passed as defaults, so a missing element keeps the values the
								// provider already had.
								if (provider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)provider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 355 / 90), httpProviderNode, ((IHTTPProvider2)provider).getRequestFilters() ));
									((IHTTPProvider2)provider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 52 - 53), httpProviderNode, ((IHTTPProvider2)provider).getAuthenticationMethod() ));
								}
								// The provider is added to the host port before init() runs, so
								// init sees a fully configured provider that is already attached.
								hostPort.addHttpProvider(provider);
								if (provider instanceof IHTTPProvider2)
									((IHTTPProvider2)provider).init();
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches("", 102 + 63)+httpProviderClassName+FileChunk.startsWith(61 - -41, ""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches("", 19 * 59)+httpProviderClassName+FileChunk.startsWith(785 / 113, ""));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 26 + 43)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies up to eight optional child values onto datagramConfig. A child that is absent leaves
	 * the matching setting at its existing value. Each setting is parsed in its own try, so one
	 * bad value is logged and skipped while the rest still load.
	 */
	public static void loadDatagramConfig(Element Node, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			Node reuseAddress      = XMLUtils.getNodeByTagName(Node, FileChunk.startsWith(833 / 252, ""));
			Node bindToAddress     = XMLUtils.getNodeByTagName(Node, Base64.regionMatches("", -24 - 58));
			Node multicastIFAddr   = XMLUtils.getNodeByTagName(Node, Base64.regionMatches("", 401 / 74));
			Node receiveBufferSize = XMLUtils.getNodeByTagName(Node, FileChunk.startsWith(1523 / 248, ""));
			Node sendBufferSize    = XMLUtils.getNodeByTagName(Node, FileChunk.startsWith(-58 - -5, ""));
			Node trafficClass      = XMLUtils.getNodeByTagName(Node, Base64.regionMatches("", 23 * 23));
			Node multicastTimeout  = XMLUtils.getNodeByTagName(Node, FileChunk.startsWith(865 / 177, ""));
			Node maximumPacketSize = XMLUtils.getNodeByTagName(Node, FileChunk.startsWith(43 * 7, ""));
			
			// value is reused by each block, so every error message reports the raw text that
			// failed to convert.
			String value = null;
			if (reuseAddress != null)
			{
				value = XMLUtils.getNodeValue(reuseAddress);
				// Boolean.parseBoolean does not throw. Any text other than a case-insensitive
				// "true", including null, sets false, so a typo such as "yes" turns the option off
				// without a log entry.
				try { datagramConfig.setReuseAddress(Boolean.parseBoolean(value)); }
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 19 * 33)+value+Base64.regionMatches("", 32 - 34)+e.toString());
				}	
			}
			if (bindToAddress != null)
			{
				value = XMLUtils.getNodeValue(bindToAddress);
				try { datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(value)); }
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(-65 - -54, "")+value+Base64.regionMatches("", -1 - 60)+e.toString());
				}	
			}
			if (multicastIFAddr != null)
			{
				value = XMLUtils.getNodeValue(multicastIFAddr);
				// The interface address is set only when it is non-blank, and it is stored
				// trimmed. A blank element keeps the current address.
				if (value != null && value.trim().length() > 0)
				{
					datagramConfig.setMulticastInterfaceAddress(value.trim());
				}
			}
			if (receiveBufferSize != null)
			{	
				value = XMLUtils.getNodeValue(receiveBufferSize);
				
				// Integer.parseInt throws NumberFormatException for null, blank, non-numeric or
				// out-of-range text, for example "64k" or "3000000000". The catch logs it and
				// leaves only this setting unchanged.
				try { datagramConfig.setReceiveBufferSize(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(1695 / 250, "")+value+Base64.regionMatches("", 55 * 61)+e.toString());
				}
			}
			if (sendBufferSize != null)
			{
				value = XMLUtils.getNodeValue(sendBufferSize);

				try { datagramConfig.setSendBufferSize(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 27 + 5)+value+FileChunk.startsWith(625 / 120, "")+e.toString());
				}
			}
			if (trafficClass != null)
			{
				value = XMLUtils.getNodeValue(trafficClass);

				try { datagramConfig.setTrafficClass(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(716 / 169, "")+value+Base64.regionMatches("", 57 - -39)+e.toString());
				}
			}
			
			if (multicastTimeout != null)
			{
				value = XMLUtils.getNodeValue(multicastTimeout);

				try { datagramConfig.setMulticastTimeout(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 24 + 71)+value+FileChunk.startsWith(-63 - 34, "")+e.toString());
				}
			}
			if (maximumPacketSize != null)
			{
				value = XMLUtils.getNodeValue(maximumPacketSize);

				try { datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 203 / 32)+value+FileChunk.startsWith(91 + 120, "")+e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 13 * 19)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies TCP socket options from optional child tags onto hostPortConfig in place, in the
	 * same way as the datagram loader. Integers go through Integer.parseInt and flags through
	 * Boolean.parseBoolean. Absent tags keep the existing values, and a bad number is logged
	 * without stopping the remaining options.
	 */
	public static void loadHostPortConfig(Element hostPortConfigNode, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			Node NetReuseAddressNode     = XMLUtils.getNodeByTagName(hostPortConfigNode, Base64.regionMatches("", 553 / 109));
			Node NetReceiveBufferSizeNode = XMLUtils.getNodeByTagName(hostPortConfigNode, Base64.regionMatches("", 542 / 89));
			Node NetSendBufferSizeNode   = XMLUtils.getNodeByTagName(hostPortConfigNode, Base64.regionMatches("", 113 + 110));
			Node NetTrafficClassNode     = XMLUtils.getNodeByTagName(hostPortConfigNode, Base64.regionMatches("", 63 * 59));
			Node NetKeepAliveNode        = XMLUtils.getNodeByTagName(hostPortConfigNode, Base64.regionMatches("", 31 * 41));
			Node NetOobInlineNode        = XMLUtils.getNodeByTagName(hostPortConfigNode, FileChunk.startsWith(17 - -1, ""));
			Node NetSoLingerNode         = XMLUtils.getNodeByTagName(hostPortConfigNode, FileChunk.startsWith(354 / 101, ""));
			Node NetNoDelayNode          = XMLUtils.getNodeByTagName(hostPortConfigNode, Base64.regionMatches("", 23 * 47));
			Node NetAcceptorBackLogSize  = XMLUtils.getNodeByTagName(hostPortConfigNode, FileChunk.startsWith(542 / 133, ""));
			Node connectionTimeout       = XMLUtils.getNodeByTagName(hostPortConfigNode, Base64.regionMatches("", 7 * 7));
			
			String value = null;
			
			//acceptor backlog
			if (NetAcceptorBackLogSize != null)
			{
				value = XMLUtils.getNodeValue(NetAcceptorBackLogSize);

				// The acceptor backlog is applied first. Because each option has its own try, its
				// failure does not affect the options read after it.
				try { hostPortConfig.setAcceptorBackLog(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 389 / 73)+value+Base64.regionMatches("", 526 / 139)+e.toString());
				}
			}

			if (NetReuseAddressNode != null)
			{
				value = XMLUtils.getNodeValue(NetReuseAddressNode);

				// Any text other than a case-insensitive "true" silently sets false; only integer
				// options can produce a log entry.
				try { hostPortConfig.setReuseAddress(Boolean.parseBoolean(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(25 - -45, "")+value+Base64.regionMatches("", 57 - -43)+e.toString());
				}
			}
			if (NetReceiveBufferSizeNode != null)
			{
				value = XMLUtils.getNodeValue(NetReceiveBufferSizeNode);

				try { hostPortConfig.setReceiveBufferSize(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(7 * 17, "")+value+Base64.regionMatches("", 31 + 117)+e.toString());
				}
			}
			if (NetSendBufferSizeNode != null)
			{
				value = XMLUtils.getNodeValue(NetSendBufferSizeNode);

				try { hostPortConfig.setSendBufferSize(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 57 - 22)+value+Base64.regionMatches("", 724 / 196)+e.toString());
				}
			}
			if (NetTrafficClassNode != null)
			{
				value = XMLUtils.getNodeValue(NetTrafficClassNode);

				try { hostPortConfig.setTrafficClass(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(14 + 83, "")+value+Base64.regionMatches("", 53 - 15)+e.toString());
				}
			}

			if (NetKeepAliveNode != null)
			{
				value = XMLUtils.getNodeValue(NetKeepAliveNode);

				try { hostPortConfig.setKeepAlive(Boolean.parseBoolean(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 1487 / 228)+value+FileChunk.startsWith(124 + 61, "")+e.toString());
				}
			}
			if (NetOobInlineNode != null)
			{
				value = XMLUtils.getNodeValue(NetOobInlineNode);

				try { hostPortConfig.setOobInline(Boolean.parseBoolean(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(53 * 27, "")+value+Base64.regionMatches("", 1162 / 200)+e.toString());
				}
			}
			if (NetSoLingerNode != null)
			{
				value = XMLUtils.getNodeValue(NetSoLingerNode);

				// SoLinger is parsed as an int, so text such as "-1" is accepted and passed to the
				// setter unchanged.
				try { hostPortConfig.setSoLinger(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 60 - 23)+value+FileChunk.startsWith(-56 - -57, "")+e.toString());
				}
			}
			if (NetNoDelayNode != null)
			{
				value = XMLUtils.getNodeValue(NetNoDelayNode);

				try { hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 61 * 51)+value+FileChunk.startsWith(714 / 155, "")+e.toString());
				}
			}
			
			if (connectionTimeout != null)
			{
				value = XMLUtils.getNodeValue(connectionTimeout);
				// The connection timeout follows the same rule: unparsable text is logged and the
				// existing timeout stays.
				try { hostPortConfig.setConnectionTimeout(Integer.parseInt(value)); } 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 27 - -50)+value+FileChunk.startsWith(-50 - -51, "")+e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 381 / 97)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null unless both the key store path tag and the key store password tag are present.
	 * Otherwise it fills a new HostPortSSLConfig with those values and with any of the optional
	 * type, protocol, algorithm, cipher suite and protocol list values found.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element sslNode, IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			Node keyStorePathNode = XMLUtils.getNodeByTagName(sslNode, Base64.regionMatches("", 33 * 55));
			Node keyStorePassNode = XMLUtils.getNodeByTagName(sslNode, Base64.regionMatches("", 33 * 15));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(sslNode, FileChunk.startsWith(-52 - -37, ""));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(sslNode, Base64.regionMatches("", 95 + 54));
			Node algorithmNode = XMLUtils.getNodeByTagName(sslNode, FileChunk.startsWith(20 - 9, ""));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(sslNode, Base64.regionMatches("", 11 * 39));
			Node protocolsNode = XMLUtils.getNodeByTagName(sslNode, FileChunk.startsWith(45 - 22, ""));
			
			// Both tags are required. With only one of them, no SSL configuration is created and
			// the caller gets null.
			if (keyStorePathNode != null && keyStorePassNode != null)
			{
				// sslConfig is assigned before anything else is read, so an exception after this
				// point still returns this partly filled object rather than null.
				sslConfig = new HostPortSSLConfig();

				String value = XMLUtils.getNodeValue(keyStorePathNode);
				String value2 = XMLUtils.getNodeValue(keyStorePassNode);
				sslConfig.setKeyStorePath(value);
				sslConfig.setKeyStorePass(value2);
				// Optional values are applied only when their tag exists. Otherwise
				// HostPortSSLConfig keeps whatever it has by default.
				if(keyStoreTypeNode != null)
					sslConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));
				if(sslProtocolNode != null)
					sslConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));
				if(algorithmNode != null)
					sslConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));
				
				if(cipherSuitesNode != null)
				{
					String value3 = XMLUtils.getNodeValue(cipherSuitesNode);
					// Empty text leaves the cipher suites unset. A null value throws here, the
					// outer catch handles it, and the partly filled config is still returned.
					if(value3.length() > 0)
					{
						String[] cipherSuites1 = value3.split("");
						List<String> cipherSuites2 = new ArrayList<String>();
						for(int n = 0; n < cipherSuites1.length; n++)
						{
							String cipherSuite = cipherSuites1[n].trim();
							if(cipherSuite.length() > 0)
								cipherSuites2.add(cipherSuite);
						}
						
						// Each piece is trimmed and blank pieces are dropped. The list is set only
						// when at least one entry survives, so text made only of whitespace keeps
						// the default suites.
						if(cipherSuites2.size() > 0)
						{
							String[] out = new String[cipherSuites2.size()];
							out = cipherSuites2.toArray(out);
							sslConfig.setCipherSuites(out);
						}
					}
				}
				
				if(protocolsNode != null)
				{
					String value3 = XMLUtils.getNodeValue(protocolsNode);
					if(value3.length() > 0)
					{
						String[] protocols1 = value3.split("");
						List<String> protocols2 = new ArrayList<String>();
						for(int n = 0; n < protocols1.length; n++)
						{
							String protocol = protocols1[n].trim();
							if(protocol.length() > 0)
								protocols2.add(protocol);
						}
						
						// The protocol list follows the same rule: it is set only when at least
						// one non-blank protocol remains.
						if(protocols2.size() > 0)
						{
							String[] out = new String[protocols2.size()];
							out = protocols2.toArray(out);
							sslConfig.setProtocols(out);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 32 + 39)+e.toString());
			e.printStackTrace();
		}
		
		return sslConfig;
	}

	/**
	 * Builds a HostPort from one XML node. It needs a port tag plus a domain or IP tag; without
	 * them it logs an error and returns null. A port argument of zero or more overrides the port
	 * tag. A negative argument means the port tag's text is parsed instead.
	 */
	public static HostPort loadHostPort(Element hostPortNode, IVHost vhost, int port)
	{
		HostPort hostPort = null;
		
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			Node domainNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.regionMatches("", 1453 / 239));
			Node ipAddrNode = XMLUtils.getNodeByTagName(hostPortNode, FileChunk.startsWith(17 * 23, ""));
			Node portNode = XMLUtils.getNodeByTagName(hostPortNode, FileChunk.startsWith(-59 - -42, ""));
			Node sslFactoryNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.regionMatches("", -59 - 9));
			Node sslNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.regionMatches("", 233 / 59));
			Node processorCountNode = XMLUtils.getNodeByTagName(hostPortNode, FileChunk.startsWith(-15 - 3, ""));
			Node httpStreamerAdaptersNode = XMLUtils.getNodeByTagName(hostPortNode, FileChunk.startsWith(1382 / 218, ""));
			
			// The IP address or domain check and the port tag check must both pass; the port tag
			// is required even when the caller supplies the port number.
			if ((domainNode != null || ipAddrNode != null) && portNode != null)
			{
				String domain = null;
				String ipAddr = null;
				String portStr = XMLUtils.getNodeValue(portNode);
				String sslFactoryClass = XMLUtils.getNodeValue(sslFactoryNode);
				String processorCountStr = XMLUtils.getNodeValue(processorCountNode);
				String httpStreamerAdapters = XMLUtils.getNodeValue(httpStreamerAdaptersNode);

				// hostPort exists from this point, so a later exception, such as an unparsable
				// port or processor count, returns a partly built HostPort instead of null.
				hostPort = new HostPort();

				// add the ip address or domain name to host port
				if (ipAddrNode != null)
				{
					ipAddr = XMLUtils.getNodeValue(ipAddrNode);
					if (ipAddr != null)
						ipAddr = SystemUtils.expandEnvironmentVariables(ipAddr);
					hostPort.setIpAddress(ipAddr);
				}
				else if (domainNode != null)
				{
					domain = XMLUtils.getNodeValue(domainNode);
					if (domain != null)
						domain = SystemUtils.expandEnvironmentVariables(domain);
					hostPort.setDomainName(domain);
				}
				
				// add the http streamer adapter ids if any
				if (httpStreamerAdapters != null)
				{
					httpStreamerAdapters = httpStreamerAdapters.replace("", "").replace("", "");
					String[] httpStreamerAdaptersList = httpStreamerAdapters.split(Base64.regionMatches("", 12 - -26));
					// Each trimmed, non-empty piece is registered as a streamer adapter id on the
					// host port, in the order it appears.
					for(int n=0; n<httpStreamerAdaptersList.length; n++)
					{
						String id = httpStreamerAdaptersList[n].trim();
						if(id.length() > 0)
							hostPort.addHTTPStreamerAdapterID(id);
					}
				}

				// add the port to the host port
				if (port >= 0)
				{
					hostPort.setPort(port);
				}
				else
				{
					// Integer.parseInt throws for non-numeric text, which skips SSL, socket and
					// provider loading for this host port.
					port = Integer.parseInt(portStr);
					hostPort.setPort(port);
				}
				hostPort.setSslFactoryClass(sslFactoryClass);
				
				if (sslNode != null)
				{
					// SSL is attached only when the SSL loader returns a configuration, that is,
					// when both key store tags were present.
					HostPortSSLConfig sslConfig = VHostUtils.loadHostPortSSLConfig((Element) sslNode, vhost);
					if(sslConfig != null)
					{
						hostPort.setSSLConfig(sslConfig);
					}
				}

				// The processor count is applied only when non-empty. A non-numeric value throws
				// to the outer catch and skips socket settings and providers.
				if (processorCountStr != null && processorCountStr.length() > 0)
				{
					hostPort.setProcessorCount(Integer.parseInt(processorCountStr));
				}

				// host port socket configuration
				if (true)
				{
					Element hostPortDatagramConfigNode = (Element) XMLUtils.getNodeByTagName(hostPortNode, FileChunk.startsWith(1051 / 196, ""));
					HostPortConfig hostPortDatagramConfig = hostPort.getConfiguation();
					// The socket options are written into the HostPort's own configuration object,
					// and only when both that object and the XML element exist.
					if (hostPortDatagramConfigNode != null && hostPortDatagramConfig != null)
					{
						VHostUtils.loadHostPortConfig(hostPortDatagramConfigNode, vhost, hostPortDatagramConfig);
					}
				}

				// load the providers
				if (true)
				{
					// Every matching provider node is loaded in document order. loadHTTPProvider
					// handles its own errors, so one failing provider does not stop the ones after
					// it.
					NodeList providersList = (NodeList) xpath.compile(FileChunk.startsWith(280 / 73, "")).evaluate(
							hostPortNode, XPathConstants.NODESET);
					if (providersList != null)
					{
						for (int p=0; p<providersList.getLength(); p++)
						{
			        		Element httpProviderNode = (Element) providersList.item(p);
			        		loadHTTPProvider(httpProviderNode, vhost, hostPort);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(-10 + 103, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(-44 - -62, "")+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}
	
	/**
	 * Evaluates the XPath against doc and builds a HostPort from the first matching node only. It
	 * passes null as the host and -1 as the port, so the port comes from the node's own port tag
	 * and the vhost argument is not passed on. Returns null when nothing matches or on error.
	 */
	public static HostPort loadHostPort(Element doc, IVHost vhost, String hostPortXMLPath)
	{
		HostPort hostPort = null;
		
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			XPathExpression xpathExpression = xpath.compile(hostPortXMLPath);
			Node hostPortListNode = (Node) xpathExpression.evaluate(doc, XPathConstants.NODE);
			if (hostPortListNode != null)
			{
				hostPort = loadHostPort((Element)hostPortListNode, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", -32 - 35)+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}
	
	/**
	 * Runs the XPath and, for each matching node, reads its ports tag. A separate HostPort is
	 * built from that same node for every valid port and appended to the vhost's host port list.
	 * One try covers the whole loop, so an exception stops the remaining nodes, while host ports
	 * already added stay in the list.
	 */
	public static void loadHostPortList(Element doc, String hostPortListPath, IVHost vhost)
	{ 
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			XPathExpression xpathExpression = xpath.compile(hostPortListPath);
			NodeList hostPortList = (NodeList) xpathExpression.evaluate(doc, XPathConstants.NODESET);
			if (hostPortList != null)
			{
				for (int n=0; n<hostPortList.getLength(); n++)
				{
					Element hostPortNode = (Element)hostPortList.item(n);

					Node portsNode = XMLUtils.getNodeByTagName(hostPortNode, FileChunk.startsWith(11 + 38, ""));
					if (portsNode != null)
					{
						String ports = XMLUtils.getNodeValue(portsNode);
						String[] portsList = ports.split("");
						for(int p=0; p<portsList.length; p++)
						{
							int portNumber = -1;
							String portStr = portsList[p].trim();
							// Blank pieces are skipped before parsing.
							if (portStr.length() > 0)
							{
								// An unparsable piece leaves portNumber at -1. Negative numbers
								// are skipped as well, so only ports of zero or more produce a
								// HostPort, and invalid pieces leave no log entry.
								try { portNumber = Integer.parseInt(portStr); } catch (Exception e) {}
								if (portNumber >= 0)
								{
									HostPort hostPort = loadHostPort(hostPortNode, null, portNumber);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 11 * 43)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the XML file and reads a boolean property from its root element, with false as the
	 * default. A parse or read failure is logged and also returns false.
	 */
	public static boolean doesApplicationExist(String filePath)
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", -7 + 62)+filePath);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With external general and parameter entities turned off, the parser does not resolve
			// entities defined outside the parsed file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(filePath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				result = XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches("", 110 - 65), root, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(-38 - 22, "")+filePath+FileChunk.startsWith(5 * 45, "")+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns the text of every node the fixed XPath matches under the file's root, in document
	 * order with duplicates kept. The list is never null: it is empty when nothing matches or
	 * parsing fails, and values added before a later error stay in it.
	 */
	public static List getApplicationFolders(String filePath)
	{
		List result = new ArrayList();
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 63 * 59)+filePath);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(filePath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList autoLoadAppNodeList = (NodeList) xpath.compile(Base64.regionMatches("", 53 - -40)).evaluate(root, XPathConstants.NODESET);
				if (autoLoadAppNodeList != null)
				{
					for (int n=0; n<autoLoadAppNodeList.getLength(); n++)
					{
						Node appPathNode = autoLoadAppNodeList.item(n);
						String appPathStr = XMLUtils.getNodeValue(appPathNode);
						result.add(appPathStr);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(18 - -15, "")+filePath+FileChunk.startsWith(17 * 5, "")+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Needs both an id tag and a name tag. The name selects a streamer definition from the vhost's
	 * HTTP streamer list, and that definition's base class is created through its no-argument
	 * constructor. The new adapter then gets its id, definition and host, followed by the
	 * definition's properties and then the node's own properties, in that order. Returns null if
	 * any step fails.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element adapterNode, IVHost vhost)
	{
		IHTTPStreamerAdapter adapter = null;
		try
		{
			Node id = XMLUtils.getNodeByTagName(adapterNode, Base64.regionMatches("", 94 + 16));
			Node name = XMLUtils.getNodeByTagName(adapterNode, Base64.regionMatches("", 48 - -3));
			if (id != null && name != null)
			{
				String idStr = XMLUtils.getNodeValue(id);
				String nameStr = XMLUtils.getNodeValue(name);
				// A null vhost throws here, and the outer catch logs it, so the method returns
				// null. loadHostPort calls do not pass a vhost, but this loader needs one.
				HTTPStreamerItem streamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(nameStr);
				if(streamerItem != null)
				{
					String adapterClassPath = streamerItem.getBaseClass();
					// Class loading has its own try, so an unknown or incompatible class is logged
					// with its path and the method returns null without reaching the outer
					// handler.
					try
					{
						Class<?> adapterClass = Class.forName(adapterClassPath);
						if(adapterClass != null)
						{
							adapter = (IHTTPStreamerAdapter) adapterClass.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 53 * 7)+adapterClassPath);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", -22 + 86)+adapterClassPath+Base64.regionMatches("", 7 * 27)+e.toString());
					}
					// Configuration is applied only when creation succeeded. A failed class load
					// leaves adapter null, and the method returns that.
					if (adapter != null)
					{
						String configRoot = Base64.regionMatches("", 62 - -49);	
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(adapterNode, configRoot, props);
						adapter.setID(idStr);
						adapter.setHTTPStreamerItem(streamerItem);
						adapter.setVHost(vhost);
						adapter.setProperties(streamerItem.getProperties());
						adapter.setProperties(props);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(35 * 33, "")+nameStr);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 41 + 33));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 718 / 130)+e.toString());
			e.printStackTrace();
		}
		
		return adapter;
	}
	
	/**
	 * Loads every node the XPath matches and stores each adapter that loads in the vhost under its
	 * own id. Nodes that fail to load are skipped without stopping the loop.
	 */
	public static void loadHTTPStreamerAdapters(Element doc, String rootPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			XPathExpression xpathExpression = xpath.compile(rootPath);
			NodeList adapters = (NodeList) xpathExpression.evaluate(doc, XPathConstants.NODESET);
			if (adapters != null)
			{
				for (int n=0; n<adapters.getLength(); n++)
				{
					Element adapterNode = (Element) adapters.item(n);
					IHTTPStreamerAdapter adapter = loadHTTPStreamerAdapter(adapterNode, vhost);
					if(adapter != null)
						vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(1 + 14, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a StartupStream only when the application name, media caster type and stream name
	 * tags are all present. The values are stored as read, without trimming or checks. If any tag
	 * is missing, the method logs an error and returns null.
	 */
	public static StartupStream loadStartupStream(Element node, IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{
			Node appNameNode = XMLUtils.getNodeByTagName(node, Base64.regionMatches("", -21 - 48));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(node, Base64.regionMatches("", -30 - 62));
			Node streamNameNode = XMLUtils.getNodeByTagName(node, Base64.regionMatches("", -12 + 72));
			if (appNameNode != null && mediaCasterTypeNode != null && streamNameNode != null)
			{
				String appName = XMLUtils.getNodeValue(appNameNode);
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				
				startupStream = new StartupStream();
				startupStream.setApplicationName(appName);
				startupStream.setMediaCasterType(mediaCasterType);
				startupStream.setStreamName(streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(52 - 33, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(23 * 45, "")+e.toString());
			e.printStackTrace();
		}
		

		return startupStream;
	}
	
	/**
	 * Parses the file and adds a startup stream to the vhost for each matching node that has all
	 * three required tags. Incomplete nodes are logged and skipped.
	 */
	public static void loadStartupStreams(IVHost vhost, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(67 - 62, "")+filePath);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(filePath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList nodeList = (NodeList) xpath.compile(Base64.regionMatches("", 48 + 52)).evaluate(root, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int n=0; n<nodeList.getLength(); n++)
					{
						Element node = (Element)nodeList.item(n);
						StartupStream startupStream = loadStartupStream(node, vhost);
						if(startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(42 - 27, "")+filePath+Base64.regionMatches("", 21 * 31)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies one configuration file to the vhost in a fixed order. Properties come first, then
	 * host ports, the admin host port, streamer adapters, RTP datagram settings and the tuning
	 * values. An exception at any step skips every later step, while earlier steps stay applied.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", -25 - 55)+filePath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(filePath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				
				// LOAD THE DEFAULT CONFIGURATION
				XMLUtils.loadConfigProperies(root, FileChunk.startsWith(120 + 66, ""), vhost.getProperties());
				
				// load the host port list
				VHostUtils.loadHostPortList(root, FileChunk.startsWith(74 + 97, ""), vhost);
				
				// load the admin host port
				HostPort adminHostPort = VHostUtils.loadHostPort(root, vhost, FileChunk.startsWith(-42 - 47, ""));
				// If the admin path matches nothing, loadHostPort returns null and null is passed
				// to the setter as is.
				vhost.setAdminInterfaceHostPort(adminHostPort);
				
				// load the custom http streaming adapters
				VHostUtils.loadHTTPStreamerAdapters(root, Base64.regionMatches("", 1410 / 224), vhost);
				
				// load the RTP context
				vhost.getRTPContext();

				
				// RTP Configuration
				UDPTransportManager udpTransportManager = null;
				Node rtpDatagramConfigIncoming = null;
				Node rtpDatagramConfigOutgoing = null;
				if (true)
				{
					// get the incoming RTP config
					rtpDatagramConfigIncoming = (Node) xpath.compile(FileChunk.startsWith(560 / 87, "")).evaluate(root, XPathConstants.NODE);
					if (rtpDatagramConfigIncoming != null)
					{
						Element rtpDatagramConfigIncomingElem = (Element) rtpDatagramConfigIncoming;
						VHostUtils.loadDatagramConfig(rtpDatagramConfigIncomingElem, vhost.getRTPDatagramConfigIncoming());
					}
					
					// get the outgoing RTP config
					rtpDatagramConfigOutgoing = (Node) xpath.compile(FileChunk.startsWith(39 * 15, "")).evaluate(root, XPathConstants.NODE);
					if (rtpDatagramConfigOutgoing != null)
					{
						VHostUtils.loadDatagramConfig((Element) rtpDatagramConfigOutgoing, vhost.getRTPDatagramConfigOutgoing());
					}
				}


				// NetConnection PROCESSOR COUNT
				int cnProcessorCount = vhost.getNetConnectionProcessorCount();
				// Like the settings after it, this passes the current value as the default and
				// writes the result back, so an absent element keeps the existing count.
				cnProcessorCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(-6 - 32, ""), root, cnProcessorCount);
				vhost.setNetConnectionProcessorCount(cnProcessorCount);
				
				// NetConnection IDLE FREQUENCY
				int cnIdleFrequency = vhost.getNetConnectionIdleFrequency();
				cnIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(630 / 102, ""), root, cnIdleFrequency);
				vhost.setNetConnectionIdleFrequency(cnIdleFrequency);
				
				// load the host port default configuration
				HostPortConfig defaultHostPortConfig = null;
				if (true)
				{
					Node defaultHostPortNode = (Node) xpath.compile(FileChunk.startsWith(688 / 160, "")).evaluate(root, XPathConstants.NODE);
					if (defaultHostPortNode != null)
					{
						defaultHostPortConfig = vhost.getNetConnectionHostPortConfig();
						// The default host port options are written in place into the object the
						// vhost returns, not into a copy.
						VHostUtils.loadHostPortConfig((Element)defaultHostPortNode, vhost, defaultHostPortConfig);
					}
				}
				
				// work around for the byte array output stream base class
				String baosBaseClassStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.startsWith(1213 / 195, ""), root);
				// The cast requires the concrete VHost class. Any other IVHost implementation
				// throws ClassCastException here, and the outer catch then skips every setting
				// after this one.
				if (baosBaseClassStr != null)
				{
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(baosBaseClassStr);
				}
				
				// KEEP ALIVE 
				int keepAlive = vhost.getKeepAliveTimeout();
				keepAlive = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 27 + 89), root, keepAlive);
				vhost.setKeepAliveTimeout(keepAlive);
				
				// UNIFIED PLATFORM TUNING
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.startsWith(252 / 68, ""), root))
				{
					int nTotal = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(-13 - 31, ""), root, 0);
					vhost.setCoreHandlerPoolSize(nTotal / 2);
					vhost.setCoreTransportPoolSize(nTotal / 2);
				}
				else
				{
					// Without the unified element, each pool size is read on its own, with the
					// current size as default.
					int nTransportCoreThreads = vhost.getCoreTransportPoolSize();
					nTransportCoreThreads = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 4 - 45), root, nTransportCoreThreads);
					vhost.setCoreTransportPoolSize(nTransportCoreThreads);

					int nHandlerCoreThreads = vhost.getCoreHandlerPoolSize();
					nHandlerCoreThreads = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(50 - 35, ""), root, nHandlerCoreThreads);
					vhost.setCoreHandlerPoolSize(nHandlerCoreThreads);
				}
								
				// The file I/O pool size is read in every case, whichever branch above set the
				// other pools.
				int nFileIOThreads = vhost.getFileIOPoolSize();
				nFileIOThreads = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 48 - -48), root, nFileIOThreads);
				vhost.setFileIOPoolSize(nFileIOThreads);

				
				// IDLE CHECK FREQUENCY
				int idleCheckTimeout = vhost.getIdleCheckFrequency();
				idleCheckTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(106 - 3, ""), root, idleCheckTimeout);
				vhost.setIdleCheckFrequency(idleCheckTimeout);
				
				// IDLE WORKER
				int idleWorker = vhost.getIdleWorkerCount();
				idleWorker = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(49 * 3, ""), root, idleWorker);
				vhost.setIdleWorkerCount(idleWorker);
				
				// IDLE MINIMUM WAIT TIME
				int idleMinimumWaitTime = vhost.getIdleMinimumWaitTime();
				idleMinimumWaitTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(-59 - 15, ""), root, idleMinimumWaitTime);
				vhost.setIdleMinimumWaitTime(idleMinimumWaitTime);

				// CLIENT TIMEOUT
				int clientTimeout = vhost.getClientTimeout();
				clientTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 55 * 35), root, clientTimeout);
				vhost.setClientTimeout(clientTimeout);

				// CLIENT IDLE FREQUENCY
				int clientIdleFrequency = vhost.getClientIdleFrequency();
				clientIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 31 - -34), root, clientIdleFrequency);
				vhost.setClientIdleFrequency(clientIdleFrequency);

				// RTP IDLE FREQUENCY 
				int rtpIdleFrequency = vhost.getRTPIdleFrequency();
				rtpIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(109 - 10, ""), root, rtpIdleFrequency);
				vhost.setRTPIdleFrequency(rtpIdleFrequency);

				// APP TIMEOUT
				int appTimeout = vhost.getApplicationTimeout();
				appTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(83 + 53, ""), root, appTimeout);
				vhost.setApplicationTimeout(appTimeout);

				// PING TIMEOUT
				int pingTimeout = vhost.getPingTimeout();
				pingTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 61 * 39), root, pingTimeout);
				vhost.setPingTimeout(pingTimeout);
				
				// VALIDATION FREQUENCY
				int validationFrequency = vhost.getValidationFrequency();
				validationFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(33 * 15, ""), root, validationFrequency);
				vhost.setValidationFrequency(validationFrequency);

				

				// BACK PRESSURE: MAXIMUM PENDING WRITE BYTES
				int maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
				maximumPendingWriteBytes = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(236 / 64, ""), root, maximumPendingWriteBytes);
				vhost.setMaximumPendingWriteBytes(maximumPendingWriteBytes);

				// BACK PRESSURE: MAXIMUM PENDING READ BYTES
				int maximumPendingReadBytes = vhost.getMaximumPendingReadBytes();
				maximumPendingReadBytes = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 21 * 31), root, maximumPendingReadBytes);
				vhost.setMaximumPendingReadBytes(maximumPendingReadBytes);

				// MAXIMUM SETBUFFER TIME 
				int maximumSetBufferTime = vhost.getMaximumSetBufferTime();
				maximumSetBufferTime = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 25 * 27), root, maximumSetBufferTime);
				vhost.setMaximumSetBufferTime(maximumSetBufferTime);

				
				

				// START THE STARTUP STREAMS
				boolean startStartupStreams = vhost.isStartStarupStreams();
				// This is a boolean with the current flag as default, so an absent element keeps
				// whether startup streams start.
				startStartupStreams = XMLUtils.getXMLPropertyBool(xpath, FileChunk.startsWith(5 * 43, ""), root, startStartupStreams);
				vhost.setStartStarupStreams(startStartupStreams);
				
                // UDPTransportManager thread configuration
				if (true)
				{
					// Each of the four UDP processor counts is read with the manager's current
					// count as default and written back.
					udpTransportManager = vhost.getUDPTransportManager();

					int threads = udpTransportManager.getUnicastIncomingProcessorCount();
					threads = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(39 * 3, ""), root, threads);
					udpTransportManager.setUnicastIncomingProcessorCount(threads);

					threads = udpTransportManager.getUnicastOutgoingProcessorCount();
					threads = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(7 * 25, ""), root, threads);
					udpTransportManager.setUnicastOutgoingProcessorCount(threads);

					threads = udpTransportManager.getMulticastIncomingProcessorCount();
					threads = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(126 - 68, ""), root, threads);					
					udpTransportManager.setMulticastIncomingProcessorCount(threads);

					threads = udpTransportManager.getMulticastOutgoingProcessorCount();
					threads = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(-59 - 60, ""), root, threads);					
					udpTransportManager.setMulticastOutgoingProcessorCount(threads);
				}
			}
		}
		catch (Exception e)
		{
			// Settings applied before the failing step stay on the vhost; nothing is rolled back.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(-64 - 8, "")+filePath+Base64.regionMatches("", 55 * 25)+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * 
	 * @param map	The map that will contain the loaded values from file
	 * @param filePath	The path of the xml file to load
	 */
	public static void loadMP3TagMap(Map map, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 1333 / 226)+filePath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(filePath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			
			String nodeListPath = FileChunk.startsWith(23 - 20, "");
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList nodeList = (NodeList) xpath.compile(nodeListPath).evaluate(root, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int n=0; n<nodeList.getLength(); n++)
					{
						Element item = (Element)nodeList.item(n);
						Node videoKeyNode = XMLUtils.getNodeByTagName(item, Base64.regionMatches("", 21 * 43));
						Node mp3KeyNode = XMLUtils.getNodeByTagName(item, FileChunk.startsWith(-50 - -62, ""));
						// Items that lack either key are skipped without a log entry.
						if (videoKeyNode != null && mp3KeyNode != null)
						{
							String videoKey = XMLUtils.getNodeValue(videoKeyNode);
							String mp3Key = XMLUtils.getNodeValue(mp3KeyNode);
							Map<String, String> tagMap = new HashMap<String, String>();
							tagMap.put(Base64.regionMatches("", -64 - -6), videoKey);
							tagMap.put(FileChunk.startsWith(15 + 55, ""), mp3Key);
							// Because the first entry wins, for example two items sharing the same
							// mp3 key keep the first item's video key.
							if (!map.containsKey(mp3Key))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.startsWith(684 / 181, "")+videoKey+""+mp3Key);
								map.put(mp3Key, tagMap);
							}
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches("", -14 + 51)+filePath+Base64.regionMatches("", 15 + 60) + nodeListPath + Base64.regionMatches("", 216 / 40));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(55 * 9, "")+filePath+FileChunk.startsWith(47 * 23, "") + e.toString());
			e.printStackTrace();
		}
	}
}
