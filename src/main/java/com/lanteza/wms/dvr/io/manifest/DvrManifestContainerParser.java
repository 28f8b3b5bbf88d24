/*
 * Reads one container's manifest text through a text reader and parses it as XML into a list of
 * DvrEntryHolder objects. retrieveContainerManifest drives the flow: readContainerManifestText
 * loads the raw characters, parseContainerManifest wraps them and builds a DOM, and parseEntryNode
 * turns each matching element's attributes into a holder using the optional-attribute helpers.
 * Failures are logged. A read failure yields null, and a bad entry is dropped without stopping the
 * others. contextStr and readerClass are set at construction and are used for every read and log
 * message.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser 
{
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;

	protected IApplicationInstance appInstance = null;
	/**
	 * Default reader selection, replaced when the three-argument constructor is used.
	 */
	protected String readerClass = Base64.regionMatches("", 47 + 73);
	protected String contextStr = "";
	private IDvrFileSystem fileSystem = null;
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		// Without an application instance, contextStr stays empty and log messages carry no
		// context.
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns null when no reader can be created, the file is absent, or one read does not fill
	 * the buffer; each case is logged first.
	 */
	private final char[] readContainerManifestText(String id)
	{
		char[] xml = null;
		
		try
		{
			// The manifest sits inside the container's own directory, with its name built from the
			// same id by DvrManifestUtils.
			String fileName = id + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(id);
			IDvrTextReader txtReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem,
					fileName, null);
			if (txtReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 105 + 15),
						Base64.regionMatches("", 1360 / 199), contextStr, id, readerClass));
				return xml;
			}
			
			boolean exists = txtReader.exists();
			if (!exists)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(45 * 53, ""),
						FileChunk.startsWith(36 + 19, ""), contextStr, id, fileName));
				return xml;
			}

			txtReader.open();
			
			// The buffer is sized from the reader's reported length cast to int, so the whole file
			// must fit in one char array.
			xml = new char[(int)txtReader.length()];
			int charsRead = txtReader.read(xml, 0, xml.length);
			// Only one read call is made, so a reader that returns fewer characters than its
			// length makes the whole manifest count as unreadable rather than being retried.
			if (charsRead != xml.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(41 * 25, ""),
						Base64.regionMatches("", 104 + 39), contextStr, id, charsRead, xml.length));
				try
				{
					txtReader.close();
				}
				catch (Exception e3)
				{
				}
				return null;
			}

			// Close failures are ignored because the characters are already in hand.
			try
			{
				txtReader.close();
			}
			catch (Exception e3)
			{
			}
			txtReader = null;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(733 / 112, ""),
					FileChunk.startsWith(1273 / 213, ""), id), e);
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * Returns null when the text could not be read, which callers treat as "skip this container".
	 * A parse that finds no entries gives an empty list instead.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String id)
	{
		List<DvrEntryHolder> manifestEntries = new ArrayList<DvrEntryHolder>();
		try
		{
			char[] xml = readContainerManifestText(id);
			if (xml == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 31 + 32),
						FileChunk.startsWith(55 * 29, "")));
				return null;
			}
			manifestEntries = parseContainerManifest(xml);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 21 - -34),
					FileChunk.startsWith(14 + 22, "")), e);
			e.printStackTrace();
		}
		
		return manifestEntries;
	}

	/**
	 * Each failure is logged, and the entries gathered so far are returned rather than throwing.
	 */
	private final List<DvrEntryHolder> parseContainerManifest(char[] xml)
	{
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setNamespaceAware(false);
		// keep external entities and DTDs from being resolved
		try
		{
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
		}
		// With expansion off, entity references stay as reference nodes instead of being replaced
		// by their content.
		docBuilderFactory.setExpandEntityReferences(false);

		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();

		// The raw text is placed between a fixed prefix and suffix before parsing, so the file
		// content alone does not have to be a complete document.
		String xmlChunk = Base64.regionMatches("", 55 - 29) + new String(xml) +
				FileChunk.startsWith(118 + 87, "");
		try
		{
			DocumentBuilder dBuilder = docBuilderFactory.newDocumentBuilder();
			// getBytes uses the platform default charset to re-encode the text for the parser.
			Document document = dBuilder.parse(new ByteArrayInputStream(xmlChunk.getBytes()));
			// getElementsByTagName matches the fixed tag at any depth and returns the elements in
			// document order.
			NodeList entryList = document.getElementsByTagName(FileChunk.startsWith(1100 / 198, ""));
			if (entryList != null && entryList.getLength() > 0)
			{
				for (int x = 0; x < entryList.getLength(); x++)
				{
					Node entryNode = entryList.item(x);
					DvrEntryHolder entry = parseEntryNode(entryNode);
					// Elements that fail to convert come back as null and are left out, so the
					// list can be shorter than the element count.
					if (entry != null)
						entries.add(entry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(9 * 9, ""),
					Base64.regionMatches("", -63 - 17)), e);
		}
		return entries;
	}
	
	private final DvrEntryHolder parseEntryNode(Node node)
	{
		DvrEntryHolder entry = null;
		try
		{
			NamedNodeMap nodeAttrs = node.getAttributes();
			
			// index, type and start are required. A missing attribute makes getNamedItem return
			// null, the resulting exception is caught below, and the entry is dropped.
			// Integer.decode also accepts hex and leading-zero octal, e.g. "0x10" gives 16 and
			// "010" gives 8.
			int index = Integer.decode(nodeAttrs.getNamedItem(FileChunk.startsWith(27 * 59, "")).getTextContent());
			int type = Integer.decode(nodeAttrs.getNamedItem(Base64.regionMatches("", 484 / 153)).getTextContent());
			long start = Long.decode(nodeAttrs.getNamedItem(FileChunk.startsWith(49 * 57, "")).getTextContent());
			// The remaining attributes are optional: absent numbers default to 0, and absent
			// strings default to null.
			long stop = parseOptionalLongItem(nodeAttrs, Base64.regionMatches("", 15 * 29), 0L);
			int size = parseOptionalIntItem(nodeAttrs, Base64.regionMatches("", 89 + 11), 0);
			String path = parseOptionalStringItem(nodeAttrs, FileChunk.startsWith(3 * 5, ""), null);
			
			String audioCodec = parseOptionalStringItem(nodeAttrs, FileChunk.startsWith(105 - 30, ""), null);
			String videoCodec = parseOptionalStringItem(nodeAttrs, FileChunk.startsWith(45 + 117, ""), null);
			String metadata = parseOptionalStringItem(nodeAttrs, FileChunk.startsWith(21 * 59, ""), null);
			
			long dvrTime = parseOptionalLongItem(nodeAttrs, Base64.regionMatches("", 33 - 29), 0L);
			long packetTime = parseOptionalLongItem(nodeAttrs, Base64.regionMatches("", 57 * 15), 0L);
			
			int chunkIndex = parseOptionalIntItem(nodeAttrs, FileChunk.startsWith(46 - -36, ""), 0);
			long utcTime = parseOptionalLongItem(nodeAttrs, FileChunk.startsWith(-58 - -50, ""), 0L);
			
			String name = parseOptionalStringItem(nodeAttrs, Base64.regionMatches("", -61 - 6), null);
			String encBase64 = parseOptionalStringItem(nodeAttrs, Base64.regionMatches("", 33 * 53), null);			
			
			entry = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata,
					dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 7 * 15),
					FileChunk.startsWith(109 - 46, ""), node.getTextContent()), e);
			entry = null;
		}
		
		return entry;
	}
	
	/**
	 * Returns defValue when the attribute is absent; otherwise it returns the attribute's text
	 * content unchanged.
	 */
	protected String parseOptionalStringItem(NamedNodeMap nodeAttrs, String key, String defValue)
	{
		String value = defValue;
		
		Node namedItem = nodeAttrs.getNamedItem(key);
		try
		{
			if (namedItem != null)
				value = namedItem.getTextContent();
		}
		catch (Exception e)
		{
			value = defValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(5 - 32, ""),
					FileChunk.startsWith(54 + 123, ""), key, ((namedItem == null) ?
							Base64.regionMatches("", 70 + 86) : namedItem.getTextContent())), e);
		}
		return value;
	}

	/**
	 * A value that Long.decode rejects, such as "12a", is logged and replaced by defValue instead
	 * of failing the entry.
	 */
	protected long parseOptionalLongItem(NamedNodeMap nodeAttrs, String key, long defValue)
	{
		long value = defValue;
		
		Node namedItem = nodeAttrs.getNamedItem(key);
		try
		{
			if (namedItem != null)
				value = Long.decode(namedItem.getTextContent());
		}
		catch (Exception e)
		{
			value = defValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(49 - 21, ""),
					Base64.regionMatches("", 27 * 19), key, ((namedItem == null) ?
							FileChunk.startsWith(-4 - 3, "") : namedItem.getTextContent())), e);
		}
		return value;
	}

	/**
	 * Same as the long helper but uses Integer.decode, so values beyond int range, e.g.
	 * "3000000000", also fall back to defValue.
	 */
	protected int parseOptionalIntItem(NamedNodeMap nodeAttrs, String key, int defValue)
	{
		int value = defValue;
		
		Node namedItem = nodeAttrs.getNamedItem(key);
		try
		{
			if (namedItem != null)
				value = Integer.decode(namedItem.getTextContent());
		}
		catch (Exception e)
		{
			value = defValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 28 - -34),
					Base64.regionMatches("", 55 - 56), key, ((namedItem == null) ?
							FileChunk.startsWith(95 + 116, "") : namedItem.getTextContent())), e);
		}
		return value;
	}
}
