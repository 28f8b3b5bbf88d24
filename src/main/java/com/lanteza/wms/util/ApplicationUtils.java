/*
 * Reads an application's settings from an XML configuration file into an application instance, and
 * separately prompts on the console for a license key that it stores under the server home
 * directory. loadConfigFile parses the file with external entities turned off and fills the
 * instance's property containers. It then calls loadModules and loadAccessSettings, and finally
 * applies single-valued settings, using each current value as the default when an element is
 * absent. requestLicenseKey either saves a key that Server.decodeSS accepts or ends the whole
 * process with System.exit. The methods are static, keep no state of their own and write only into
 * the instance passed to them.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{
	/**
	 * Reports whether MediaStreamBase.sinfo holds an entry for the key it looks up; any non-null
	 * entry counts as true.
	 */
	public static boolean isGood()
	{ return MediaStreamBase.sinfo.get("") != null ? true : false; }

	/**
	 * sLKey is the previously entered key, echoed before the first prompt when it is non-empty.
	 * The method returns only after a key has been accepted and written, or it ends the JVM.
	 */
	public static void requestLicenseKey(String sLKey)
	{
		String sKey = "";
		
		// location for the key file
		String sHomeDir = Bootstrap.getServerHome(2);
		// A missing home directory, or one that does not exist on disk, leaves nowhere to store
		// the key, so the process logs an error and exits with status 0.
		if (sHomeDir == null)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(1179 / 229, "") + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)) + FileChunk.startsWith(11 * 53, ""));
			System.exit(0);
		}
		else if (!(new File(sHomeDir)).exists())
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 7 * 15) + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)) + Base64.regionMatches("", 59 * 59));
			System.exit(0);
		}
		// The key file sits in a fixed subdirectory of the server home. Its file name is the same
		// decoded value used in the two error messages above.
		String sKeyFilePath = sHomeDir + File.separatorChar + FileChunk.startsWith(15 * 17, "") + File.separatorChar + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0));
		File fLKey = new File(sKeyFilePath);
		
		try
		{
			boolean bPropertySet = false;
			// When this system property is set to the expected value, the prompt is refused: a
			// message goes to stdout and the log, and the process exits before reading any input.
			String sSysProperty = System.getProperty(Base64.regionMatches("", -59 - 15));
			if (sSysProperty != null && sSysProperty.equals(Base64.regionMatches("", 64 - 38)))
				bPropertySet = true;
			
			if (bPropertySet)
			{
				System.out.println(FileChunk.startsWith(653 / 113, ""));
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 393 / 113));
				System.exit(0);
			}
			
			// An existing key file that cannot be written would make the save step fail, so the
			// process prints the path and exits before asking for input.
			if (fLKey.exists())
			{
				if (!fLKey.canWrite())
				{
					System.out.println(FileChunk.startsWith(47 * 3, ""));
					System.out.println(FileChunk.startsWith(18 - -51, "") + fLKey.getPath());
					System.out.println(Base64.regionMatches("", 23 * 9));
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(396 / 114, ""));
					System.exit(0);
				}
			}
			
			// Loops until a key passes validation. Any exception, including one caused by a null
			// line at end of input, leaves the loop through the catch below.
			while(true)
			{
				InputStreamReader in = new InputStreamReader(System.in);
				BufferedReader stdin = new BufferedReader(in);
				
				// After a rejected attempt sLKey holds that attempt, so the next prompt shows what
				// was typed last time.
				if (sLKey.length()>0)				
					System.out.println(FileChunk.startsWith(-43 - -24, "") + sLKey);

				System.out.println(FileChunk.startsWith(35 * 9, ""));
				System.out.println(Base64.regionMatches("", 63 * 31));
				// readLine returns null once standard input is closed. The length call below then
				// throws, and the catch logs the error. sKey stays null, so the save block throws
				// as well and ends in its sleep-and-exit path.
				sKey  = stdin.readLine();
				
				// Entries shorter than 35 characters are rejected without being passed to
				// Server.decodeSS. Only a key that decodeSS accepts breaks the loop.
				if (sKey.length()>=35)
					if (Server.decodeSS(sKey))
						break;
				
				sLKey = sKey;
			}
		}
		catch(Exception e)
		{ WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(59 * 39, "") + e.toString()); }
				
		try
		{
			// save the entered key to the file
			if (sKey.length()>0)
			{
				// PrintWriter on a File truncates any existing key file, so the accepted key
				// replaces the previous contents as a single line.
				PrintWriter pw = new PrintWriter(fLKey);
				pw.println(sKey);
				pw.close();
			}
		}
		catch (Exception fe)
		{
			System.out.println(Base64.regionMatches("", -37 - -35));
			System.out.println(Base64.regionMatches("", 613 / 131) + fLKey.getPath());
			System.out.println(Base64.regionMatches("", 32 + 95));
			
			// Waits ten seconds after printing the failure and the file path, then logs and exits.
			// A key that cannot be written therefore stops the server.
			try { Thread.sleep(10000L); } catch (Exception e) {}
			
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -9 - 25));
			System.exit(0);
		}
	}
	
	/**
	 * Registers each module element found under root with the application. A module needs both a
	 * name and a class; its description and component are optional. Any exception stops the loop,
	 * but modules registered before it stay in the list.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element root)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String modulesExpr = FileChunk.startsWith(868 / 230, "");
			
			// A null node set only logs an error that includes the expression. An empty set simply
			// registers nothing.
			NodeList moduleNodes = (NodeList)xPath.compile(modulesExpr).evaluate(root, XPathConstants.NODESET);
			if (moduleNodes != null)
			{
				for (int i=0; i<moduleNodes.getLength(); i++)
				{
					Element moduleNode = (Element) moduleNodes.item(i);
					// The four child elements are looked up by tag. The cast above assumes every
					// matched node is an element; otherwise a ClassCastException ends the loop
					// through the outer catch.
					Node nameNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.startsWith(29 - -55, ""));
					Node classNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.startsWith(95 + 82, ""));
					Node descNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.startsWith(7 * 49, ""));
					Node componentNode = XMLUtils.getNodeByTagName(moduleNode, Base64.regionMatches("", 25 * 5));
					ModuleList moduleList = appInstance.getModuleList();
					
					// Elements lacking a name or a class are skipped silently.
					if (nameNode != null && classNode != null)
					{
						String sName = XMLUtils.getNodeValue(nameNode);
						String sClass = XMLUtils.getNodeValue(classNode);
						String sDesc = null;
						if (descNode != null)
							sDesc = XMLUtils.getNodeValue(descNode);
						String sComponent = null;
						if (componentNode != null)
							sComponent = XMLUtils.getNodeValue(componentNode);
						
						// make the module name unique by appending an index
						if (moduleList.exists(sName))
						{
							// On a name clash, candidate names are built from the base name and an
							// index starting at 1, increasing until one is not yet in the list.
							// The ModuleItem is then stored under that unique name.
							int nModuleIdx = 1;
							while(true)
							{
								String mName = sName + "" + nModuleIdx + "";
								if (!moduleList.exists(mName))
								{
									sName = mName;
									break;
								}
								nModuleIdx++;
							}
						}
						
						// Only a plain module stores the instance returned by
						// ModuleUtils.addModuleToApp. A component module is added through
						// addComponentModuleToApp, and its item keeps a null instance.
						Object moduleInstance = null;
						
						if (sComponent == null)
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, sName, sClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, sComponent, sName, sClass);

						
						ModuleItem moduleItem = new ModuleItem(sName, sClass);
						if (sDesc != null)
							moduleItem.setDescription(sDesc);
						if (sComponent != null)
							moduleItem.setComponent(sComponent);
						moduleItem.setInstance(moduleInstance);
						// put runs after the module is added to the application, so a failure
						// inside ModuleUtils leaves no ModuleItem for that module.
						moduleList.put(sName, moduleItem);
					}
				}	
			}
			else
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.startsWith(-53 - -37, "") + modulesExpr + FileChunk.startsWith(29 - 40, ""));
				
		}
		catch(Exception e)
		{
			// Errors are logged and printed rather than rethrown, so loadConfigFile goes on with
			// the remaining settings.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.startsWith(27 - 32, "") + e.toString());
			e.printStackTrace();
		}
	}	

	/**
	 * accessExpr selects a single access element. Each of its six child values overrides the
	 * matching shared object, stream or sample access setting only when present; otherwise the
	 * instance keeps its current value.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element root, String accessExpr)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			// When no node matches, nothing changes and no debug output is written.
			Node accessNode = (Node)xPath.compile(accessExpr).evaluate(root, XPathConstants.NODE);
			
			if (accessNode != null)
			{
				Element accessElem = (Element)accessNode;
				String sValue = null;
				
				// shared object access
				sValue = XMLUtils.getNodeValueByTagName(accessElem, Base64.regionMatches("", 2 + 21));
				if (sValue != null)
					appInstance.setSharedObjectReadAccess(sValue);
				
			    sValue = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.startsWith(5 * 5, ""));
				if (sValue != null)
					appInstance.setSharedObjectWriteAccess(sValue);
				
				// stream access
			    sValue = XMLUtils.getNodeValueByTagName(accessElem, Base64.regionMatches("", 930 / 135));
				if (sValue != null)
					appInstance.setStreamReadAccess(sValue);
				
			    sValue = XMLUtils.getNodeValueByTagName(accessElem, Base64.regionMatches("", -42 - 18));
				if (sValue != null)
					appInstance.setStreamWriteAccess(sValue);
				
				// sample access
			    sValue = XMLUtils.getNodeValueByTagName(accessElem, Base64.regionMatches("", 1104 / 245));
				if (sValue != null)
					appInstance.setStreamAudioSampleAccess(sValue);
				
			    sValue = XMLUtils.getNodeValueByTagName(accessElem, Base64.regionMatches("", 1115 / 217));
				if (sValue != null)
					appInstance.setStreamVideoSampleAccess(sValue);

				// The check asks the logger obtained with a null argument whether debug is
				// enabled, while the values are written through the class logger. The resulting
				// settings are logged, whether or not they came from the file.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 24 - -49) + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 32 + 104) + appInstance.getSharedObjectWriteAccess());
					
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", -4 - 43) + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 398 / 109) + appInstance.getStreamWriteAccess());
					
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(-7 - -37, "") + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(125 + 95, "") + appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch(Exception e)
		{
			// A failed XPath compile or a non-element match is logged here, and the caller carries
			// on.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.regionMatches("", 990 / 152) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * sConfigFile is handed straight to DocumentBuilder.parse, so it is treated as a URI or path
	 * string. Any parse or evaluation error is logged with the file name, and settings applied
	 * before the failure remain on the instance.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String sConfigFile)
	{
		String sValue = null;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", -20 - -44) + sConfigFile);
		try
		{
			// Turning off external general and parameter entities and entity expansion stops the
			// parser from pulling in outside content referenced by the document.
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(sConfigFile);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			if(doc != null)
			{
				Element root = doc.getDocumentElement();
				
				// Eight property containers are filled, each from its own path under root, before
				// modules and access settings are processed.
				XMLUtils.loadConfigProperies(root, Base64.regionMatches("", 118 + 42), appInstance.getProperties());
				XMLUtils.loadConfigProperies(root, FileChunk.startsWith(93 + 58, ""), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(root, FileChunk.startsWith(59 * 25, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(root, FileChunk.startsWith(23 * 5, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(root, FileChunk.startsWith(989 / 251, ""), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(root, Base64.regionMatches("", 61 * 49), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(root, Base64.regionMatches("", 109 + 17), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(root, Base64.regionMatches("", 349 / 71), appInstance.getHTTPStreamerProperties());

				//modules
				loadModules(appInstance, root);

				//access settings
				loadAccessSettings(appInstance, root, Base64.regionMatches("", 650 / 129));
				
				//Streaming settings
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(44 + 105, ""), root, appInstance.getClientIdleFrequency()));
                // Each setter gets the current getter value as its default, so an absent element
                // leaves the setting unchanged. For example, if the ping timeout element is
                // missing, setPingTimeout(getPingTimeout()) writes back the same number.
                appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(47 * 37, ""), root, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", -47 - 14), root, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 44 + 1), root, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(12 - -32, ""), root, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 1446 / 212), root, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(28 + 54, ""), root, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(7 * 35, ""), root, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 28 + 50), root, appInstance.getRsoStorageDir()));
				
				//Client Settings
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches("", 55 - 8), root, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 11 - 8), root, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(71 + 21, ""), root, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(592 / 100, ""), root, appInstance.getValidationFrequency()));

				//Buffer sizes
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 13 * 27), root, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 692 / 156), root, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(39 * 53, ""), root, appInstance.getMaximumSetBufferTime()));

				//repeater / origin
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(39 * 5, ""), root, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(7 * 49, ""), root, appInstance.getRepeaterQueryString()));
				
				//RTP
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 51 * 13), root, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(7 - -30, ""), root, appInstance.getRTPIdleFrequency()));
				
				//RTSP
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(33 * 33, ""), root, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 82 - 65), root, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 745 / 164), root, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", -62 - 15), root, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", -3 - 7), root, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(1086 / 175, ""), root, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 22 - 12), root, appInstance.getRTSPOriginAddressType()));

				// The transport mode is read with a null default, so nothing changes when the
				// element is missing. The value is lowercased and matched by prefix: the first
				// branch gives mode 2, either of two prefixes gives 1, and either of two more
				// gives 3. Any other value only logs a warning with the file name and the value.
				sValue = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(-63 - -20, ""), root, null);
				if (sValue != null)
				{
					sValue = sValue.toLowerCase();
					if (sValue.startsWith(FileChunk.startsWith(1382 / 237, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (sValue.startsWith(Base64.regionMatches("", 80 - 52)) || sValue.startsWith(Base64.regionMatches("", 123 - 72)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (sValue.startsWith(FileChunk.startsWith(43 * 43, "")) || sValue.startsWith(FileChunk.startsWith(26 + 59, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.startsWith(888 / 155, "") + sConfigFile + FileChunk.startsWith(31 * 59, "") + sValue);
				}

				// This single setting sets both the publish and play authentication methods. The
				// separate publish and play settings read further down run later, so they override
				// it when present.
				sValue = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 49 - -7), root);
				if (sValue != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(sValue);
					appInstance.setRTPPlayAuthenticationMethod(sValue);
				}

				// overwrite default definition for RTP incoming ports?
				String exprRTPIncoming = FileChunk.startsWith(25 * 61, "");
				// When the incoming port element is absent, every incoming datagram port is
				// allowed. When it is present, only the entries listed in it are added.
				Node nodeRTPIncoming = (Node)xPath.compile(exprRTPIncoming).evaluate(root, XPathConstants.NODE);
				if (nodeRTPIncoming == null)
					appInstance.addRTPIncomingDatagramPortAll();
				else
				{
					sValue = XMLUtils.getXMLPropertyStr(xPath, exprRTPIncoming, root, null);
					if (sValue != null)
					{
						sValue = sValue.replace("", "");
						// The value is split into entries, and each entry is trimmed. Empty
						// entries are ignored.
						String[] portDefs = sValue.split(FileChunk.startsWith(27 - 49, ""));
						for(int p=0; p<portDefs.length; p++)
						{
							String pStr = portDefs[p].trim();
							if (pStr.length()>0)
							{
								if (pStr.equals(""))
									appInstance.addRTPIncomingDatagramPortAll();
								else
								{
									// When the marker is found, the text before it is the start
									// port and the text after it is the end port. For example, an
									// entry with 6970 before and 9999 after leads to
									// addRTPIncomingDatagramPortRange(6970, 9999).
									int mIdx = pStr.indexOf("");
									if (mIdx>=0)
									{
										String pEStr = pStr.substring(mIdx+1).trim();
										String pSStr = pStr.substring(0, mIdx).trim();
										
										int pS = -1;
										try { pS = Integer.parseInt(pSStr); }
										catch (Exception e) {}
										
										int pE = -1;
										try { pE = Integer.parseInt(pEStr); }
										catch (Exception e) {}
										
										// An unparsable or negative number leaves its value at -1,
										// so that entry is dropped without a warning.
										if (pS>=0 && pE>=0)
											appInstance.addRTPIncomingDatagramPortRange(pS, pE);
									}
									else
									{
										// A single number adds a one-port range: 5000 gives
										// addRTPIncomingDatagramPortRange(5000, 5000).
										int m = -1;
										try { m = Integer.parseInt(pStr); }
										catch (Exception e) {}

										if (m >= 0)
											appInstance.addRTPIncomingDatagramPortRange(m, m);
									}
								}
							}
						}
					}
				}


				// These reads have no default argument, and the null checks mean only the settings
				// that are present override the values set earlier.
				sValue = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 1645 / 253), root);
				if (sValue != null)
					appInstance.setRTPPublishAuthenticationMethod(sValue);
				sValue = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(-38 - 8, ""), root);
				if (sValue != null)
					appInstance.setRTPPlayAuthenticationMethod(sValue);
				sValue = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(103 + 4, ""), root);
				if (sValue != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(sValue));
				//allowdomains
				sValue = XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(53 - 48, ""), root, null);
				// The allowed-domains value is logged, and whitespace-only text is ignored.
				if (sValue != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 63 - 36) + sValue);
					if (sValue.trim().length()>0)
					{
						boolean bAllowed = true;
						// With the system property unset, the domains are parsed. With it set,
						// they are parsed only if its trimmed, lowercased value equals one of two
						// accepted strings; otherwise a warning names the file and the ignored
						// value.
						String sSysProperty = System.getProperty(FileChunk.startsWith(47 * 39, ""));
						if (sSysProperty != null)
							bAllowed = (sSysProperty.trim().toLowerCase().equals(Base64.regionMatches("", 17 * 17)) || sSysProperty.trim().toLowerCase().equals(FileChunk.startsWith(51 * 17, ""))) ? true : false;
						
						if (bAllowed)
							appInstance.parseAllowDomains(sValue);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.regionMatches("", 110 + 86) + sConfigFile + Base64.regionMatches("", 293 / 47) + sValue);
					}
				}
				
				//transcoder
				LiveStreamTranscoderApplicationContext transcoderAppContext = appInstance.getTranscoderApplicationContext();
				// The transcoder template name, profile directory and template directory follow
				// the same rule as above: the current value stays when the element is absent.
				transcoderAppContext.setTemplateName(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 18 + 84), root, transcoderAppContext.getTemplateName()));
				transcoderAppContext.setProfileDir(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 118 + 31), root, transcoderAppContext.getProfileDir()));
				transcoderAppContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(39 * 37, ""), root, transcoderAppContext.getTemplateDir()));

				XMLUtils.loadConfigProperies(root, Base64.regionMatches("", 53 * 41), appInstance.getTranscoderProperties());

				// Finding this element only logs an error that names the configuration file.
				// Loading continues with the recorder settings below.
				boolean bPropertyExists = XMLUtils.getXMLPropertyExists(xPath, Base64.regionMatches("", -40 - -2), root);
				if (bPropertyExists)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.regionMatches("", 9 * 39)+sConfigFile+FileChunk.startsWith(121 / 31, "")+sConfigFile+"");
				}
				
				//Dvr
				DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();
				// The recorder list goes on the application instance. Store name, storage
				// directory, archive strategy, window duration and chunk origin URL go on its
				// recorder context, each keeping its current value when its element is missing.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 115 + 102), root, appInstance.getDvrRecorderList()));
				dvrAppContext.setStoreName(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 11 * 59), root, dvrAppContext.getStoreName()));
				dvrAppContext.setStorageDir(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 19 - -15), root, dvrAppContext.getStorageDir()));
				dvrAppContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 47 * 3), root, dvrAppContext.getArchiveStrategy()));
				dvrAppContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 130 / 43), root, dvrAppContext.getWindowDuration()));
				dvrAppContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xPath, FileChunk.startsWith(448 / 135, ""), root, dvrAppContext.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(root, FileChunk.startsWith(1524 / 229, ""), appInstance.getDvrProperties());
			}
		}
		catch(Exception e)
		{
			// Logs the file name and exception text and prints the stack trace instead of
			// rethrowing, so the caller cannot tell from a return value that loading stopped part
			// way.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.regionMatches("", 1187 / 234) + sConfigFile + Base64.regionMatches("", 29 + 24) + e.toString());
			e.printStackTrace();
		}
	}
}
