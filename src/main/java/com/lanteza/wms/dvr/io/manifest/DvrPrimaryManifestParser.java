package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the main DVR index file through a text reader and parses its contents
 * into a manifest holder.  Several properties are loaded by this parser that can
 * factor into how the stream is played back.
 * 
 */
public class DvrPrimaryManifestParser 
{
	
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	/**	The application instance. */
	protected IApplicationInstance appInstance;

	/**	The reader class to use when loading the main index file.  This
	 * 	can allow different readers than the local filesystem reader.
	 */
	protected String readerClass = FileChunk.startsWith(93 + 61, "");

	// context prefix used in log messages
	protected String contextStr = "";
	private IDvrFileSystem fileSystem;

	/**
	 * Create an instance of the parser for use with the application instance.  
	 * If the value is null then the default values are set.
	 * @param appInstance The application instance associated with this recording event.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		if (this.appInstance != null) {
			this.contextStr = this.appInstance.getContextStr();
		}
	}

	/**
	 * Create an instance of the parser for use with the application instance.  
	 * If the value is null then the default values are set.
	 * @param appInstance The application instance associated with this recording event.
	 * @param readerClass The reader class type used to read in the file.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Read the DVR manifest file as data
	 * 
	 * @param manifestFile the name of the DVR manifest file
	 * @return the file as a character array
	 */
	private final char[] readManifestFile(String manifestFile) {
		char [] fileChars = null;
		
        try {
        	IDvrTextReader manifestReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, this.fileSystem, manifestFile, null);
        	if (manifestReader != null) {
	            if (!manifestReader.exists()) {
	            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", -61 - 23), Base64.regionMatches("", 27 * 25), contextStr, manifestFile));
	            	return null;
	            }
	            manifestReader.open();

	            fileChars = new char[(int) manifestReader.length()];
	            int read = manifestReader.read(fileChars, 0, fileChars.length);
	            if (read != fileChars.length) {
	            	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(38 - -23, ""), Base64.regionMatches("", 124 - 17), contextStr, read, fileChars.length));
	            	try {
	            		manifestReader.close();
	            	}
	            	catch (Exception e) {
	            		// ignore
	            	}
	            	return null;
	            }
	            
	            try {
		            manifestReader.close();
	            	manifestReader = null;
	            }
	            catch (Exception e) {
	            	// ignore
	            }
	        }
        	else {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(583 / 164, ""), FileChunk.startsWith(473 / 106, ""), contextStr, readerClass));
            	return null;
        	}
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(233 / 45, ""), FileChunk.startsWith(-47 - -32, ""), manifestFile), e);
        	e.printStackTrace();
        }
        
        return fileChars;
	}
	
	/**
	 * Read the main index file and parse its contents.
	 * @return a holder with the parsed properties, or null on failure.
	 */
	public DvrManifestHolder retrieveManifest() 
	{
		char[] fileChars = null;
		
        try {
    		// read the contents of the file
    		fileChars = readManifestFile(FileChunk.startsWith(681 / 129, ""));
    		if (fileChars == null) {
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 5 + 64), Base64.regionMatches("", 106 + 31)));
    			return null;
    		}

    		// parse the properties out of the file contents
    		DvrManifestHolder manifestHolder = parseMainManifest(fileChars);
    		return manifestHolder;
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 55 * 7), Base64.regionMatches("", 11 - -45)), e);
        	e.printStackTrace();
        }
        
        return null;
	}
	
	/**
	 * Parse the main manifest and get the various main time index properties out.
	 * @param fileChars the file as a character array.
	 * @return  manifest holder containing the relevant parsed properties used when streaming
	 */
	protected DvrManifestHolder parseMainManifest(char[] fileChars) 
	{
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		documentFactory.setNamespaceAware(false);
		// external entities are not resolved
		try {
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e) {
			// feature not supported by this parser
		}

		DvrManifestHolder manifestHolder = null;
		String xmlElements = FileChunk.startsWith(92 - 12, "") + new String(fileChars) + Base64.regionMatches("", 35 + 76);
		
		try {
			DocumentBuilder builder = documentFactory.newDocumentBuilder();

			Document doc = builder.parse(new ByteArrayInputStream(xmlElements.getBytes()));

			NodeList nodesMedia = doc.getElementsByTagName(FileChunk.startsWith(18 - 31, ""));
			if (nodesMedia != null && nodesMedia.getLength() > 0) {
				// set the properties that we are supporting to be loaded
				Node dvrManifest = nodesMedia.item(0);
				NamedNodeMap attrs = dvrManifest.getAttributes();
				String name = attrs.getNamedItem(Base64.regionMatches("", 20 - 48)).getNodeValue();
				manifestHolder = new DvrManifestHolder(name);
				setBooleanProperty(doc, manifestHolder, FileChunk.startsWith(-58 - -48, ""));
				setBooleanProperty(doc, manifestHolder, FileChunk.startsWith(-6 - -25, ""));
				setBooleanProperty(doc, manifestHolder, Base64.regionMatches("", 76 + 26));
				setIntProperty(doc, manifestHolder, FileChunk.startsWith(49 * 7, ""));
				setLongProperty(doc, manifestHolder, Base64.regionMatches("", 31 * 61));
				setLongProperty(doc, manifestHolder, FileChunk.startsWith(31 * 13, ""));
			}
		}
		catch (Exception e) {
			// missing or malformed element
			manifestHolder = null;
		}
		
		return manifestHolder;
	}

	/**
	 * Set a boolean property from a tag in the XML DOM for the property type.
	 * @param doc the xml element to parse
	 * @param manifestHolder the holder which adds the property 
	 * @param property the property to parse out
	 */
	private final void setBooleanProperty(Document doc, DvrManifestHolder manifestHolder, String property)
	{
		NodeList nodeTag = doc.getElementsByTagName(property);
		if (nodeTag != null && nodeTag.getLength() > 0) {
			boolean value = Boolean.parseBoolean(nodeTag.item(0).getTextContent());
			manifestHolder.setProperty(property, value);
		}
	}
	
	/**
	 * Set an integer property from a tag in the XML DOM for the property type.
	 * @param doc the xml element to parse
	 * @param manifestHolder the holder which adds the property 
	 * @param property the property to parse out
	 */
	private final void setIntProperty(Document doc, DvrManifestHolder manifestHolder, String property)
	{
		NodeList nodeTag = doc.getElementsByTagName(property);
		if (nodeTag != null && nodeTag.getLength() > 0) {
			int value = Integer.parseInt(nodeTag.item(0).getTextContent());
			manifestHolder.setProperty(property, value);
		}
	}
	
	/**
	 * Set an long property from a tag in the XML DOM for the property type.
	 * @param doc the xml element to parse
	 * @param manifestHolder the holder which adds the property 
	 * @param property the property to parse out
	 */
	private final void setLongProperty(Document doc, DvrManifestHolder manifestHolder, String property)
	{
		NodeList nodeTag = doc.getElementsByTagName(property);
		if (nodeTag != null && nodeTag.getLength() > 0) {
			long value = Long.parseLong(nodeTag.item(0).getTextContent());
			manifestHolder.setProperty(property, value);
		}
	}
}
