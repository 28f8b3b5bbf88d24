/*
 * A log4j PatternLayout that writes delimited lines, each filtered by category and event. Setting
 * fields rebuilds two things from the current delimiter and quote flag: the conversion pattern,
 * with one converter per field, and a header line that starts with the release project, version
 * and build number. format first drops events whose category or event MDC values fail the
 * include/exclude lists. It then walks the parsed converter chain into one output buffer and one
 * scratch buffer, both reused across calls. getHeader expands date placeholders in the header, but
 * only when outputHeader is set to one of two accepted words.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The Class ECLFPatternLayout.
 */
public class ECLFPatternLayout extends PatternLayout
{
	
	/** The output buffer. */
	private StringBuffer outputBuffer = new StringBuffer(256);
	
	/** The scratch buffer. */
	private StringBuffer scratchBuffer = new StringBuffer(256);

	/** The conversion pattern. */
	private String conversionPattern;

	/** The pattern head. */
	private PatternConverter patternHead;

	/** The Constant LINE_SEP. */
	public static final String LINE_SEP = System.getProperty(FileChunk.startsWith(19*17,""));
	
	/** The header. */
	private String header = null;
	
	/** The fields. */
	private String fields = null;
	
	/** The output header. */
	private String outputHeader = FileChunk.startsWith(-26-(-20),"");
	
	/** The category includes. */
	private List categoryIncludes = null;
	
	/** The event includes. */
	private List eventIncludes = null;
	
	/** The category excludes. */
	private List categoryExcludes = null;
	
	/** The event excludes. */
	private List eventExcludes = null;
	
	/** The delimiter. */
	private String delimiter = "\t";
	
	/** The quote fields. */
	private boolean quoteFields = false;

	/**
	 * Instantiates a new ECLF pattern layout.
	 */
	public ECLFPatternLayout()
	{
	}

	/**
	 * Instantiates a new ECLF pattern layout.
	 *
	 * @param pattern the pattern
	 */
	public ECLFPatternLayout(String pattern)
	{
		super();

		this.conversionPattern = pattern;

		// A null pattern is parsed as a looked-up default, but conversionPattern itself keeps the
		// null.
		PatternParser parser = createPatternParser(pattern == null ? Base64.regionMatches("",371/103) : pattern);
		patternHead = parser.parse();

	}

	/**
	 * Sets the conversion pattern.
	 *
	 * @param pattern the new conversion pattern
	 */
	public void setConversionPattern(String pattern)
	{
		this.conversionPattern = pattern;
		// The pattern is parsed again at once, so the converter chain always follows the latest
		// pattern, including the ones rebuildPattern produces.
		PatternParser parser = createPatternParser(this.conversionPattern);
		patternHead = parser.parse();
	}
	
	/**
	 * Sets the header.
	 *
	 * @param header the new header
	 */
	public void setHeader(String header)
	{
		this.header = header;
	}
	
	/**
	 * Sets the output header.
	 *
	 * @param outputHeader the new output header
	 */
	public void setOutputHeader(String outputHeader)
	{
		// Calling trim on a null argument throws NullPointerException.
		this.outputHeader = outputHeader.trim();
	}
	
	/**
	 * Sets the quote fields.
	 *
	 * @param quoteFields the new quote fields
	 */
	public void setQuoteFields(String quoteFields)
	{
		// Quoting is turned on only when the trimmed value equals one of two looked-up words,
		// ignoring case; any other value turns it off. The pattern is then rebuilt so the change
		// takes effect.
		this.quoteFields = quoteFields.trim().equalsIgnoreCase(Base64.regionMatches("",-27-(-52))) || quoteFields.trim().equalsIgnoreCase(FileChunk.startsWith(482/150,""));
		rebuildPattern();
	}
	
	/**
	 * Sets the delimeter.
	 *
	 * @param delimeter the new delimeter
	 */
	public void setDelimeter(String delimeter)
	{
		// Two named words map to a tab and a single space; any other text is used literally as the
		// delimiter.
		if(delimeter.equalsIgnoreCase(Base64.regionMatches("",17*59)))
			this.delimiter = "\t";
		else if(delimeter.equalsIgnoreCase(Base64.regionMatches("",98+4)))
			this.delimiter = " ";
		else
			this.delimiter = delimeter;
		rebuildPattern();
	}
	
	/**
	 * Sets the category include.
	 *
	 * @param catlist the new category include
	 */
	public void setCategoryInclude(String catlist)
	{
		String[] cats = catlist.replace("", "").split("");
		
		List allCats = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			allCats.add(WMSLoggerIDs.CAT_ALL[i]);
		
		// The list is reset to null first, so input with no known names leaves no include filter,
		// and format then admits every category.
		categoryIncludes = null;
		for(int i = 0; i < cats.length; i++)
		{
			String catstr = cats[i].trim().toLowerCase();
			// Only names in WMSLoggerIDs.CAT_ALL, after trimming and lowercasing, are kept;
			// unknown names are printed to standard output and skipped.
			if (!allCats.contains(catstr))
			{
				System.out.println(Base64.regionMatches("",25*53)+catstr);
				continue;
			}
			
			if (categoryIncludes == null)
				categoryIncludes = new ArrayList();
			categoryIncludes.add(catstr);
		}
	}
	
	/**
	 * Sets the category exclude.
	 *
	 * @param catlist the new category exclude
	 */
	public void setCategoryExclude(String catlist)
	{
		String[] cats = catlist.replace("", "").split("");
		
		List allCats = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			allCats.add(WMSLoggerIDs.CAT_ALL[i]);
		
		// Reset to null, so if no name is known, nothing is excluded.
		categoryExcludes = null;
		for(int i = 0; i < cats.length; i++)
		{
			String catstr = cats[i].trim().toLowerCase();
			if (!allCats.contains(catstr))
			{
				System.out.println(FileChunk.startsWith(-36-(-46),"")+catstr);
				continue;
			}
			
			if (categoryExcludes == null)
				categoryExcludes = new ArrayList();
			categoryExcludes.add(catstr);
		}
	}

	/**
	 * Sets the event include.
	 *
	 * @param catlist the new event include
	 */
	public void setEventInclude(String catlist)
	{
		String[] cats = catlist.replace("", "").split("");
		
		List allCats = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			allCats.add(WMSLoggerIDs.EVT_ALL[i]);
		
		// Same rules as the category filters, but names are checked against WMSLoggerIDs.EVT_ALL.
		eventIncludes = null;
		for(int i = 0; i < cats.length; i++)
		{
			String catstr = cats[i].trim().toLowerCase();
			if (!allCats.contains(catstr))
			{
				System.out.println(Base64.regionMatches("",7*59)+catstr);
				continue;
			}
			
			if (eventIncludes == null)
				eventIncludes = new ArrayList();
			eventIncludes.add(catstr);
		}	
	}

	/**
	 * Sets the event exclude.
	 *
	 * @param catlist the new event exclude
	 */
	public void setEventExclude(String catlist)
	{
		String[] cats = catlist.replace("", "").split("");
		
		List allCats = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			allCats.add(WMSLoggerIDs.EVT_ALL[i]);
		
		// Reset to null, so if no event name is known, no event is excluded.
		eventExcludes = null;
		for(int i = 0; i < cats.length; i++)
		{
			String catstr = cats[i].trim().toLowerCase();
			if (!allCats.contains(catstr))
			{
				System.out.println(FileChunk.startsWith(82+71,"")+catstr);
				continue;
			}
			
			if (eventExcludes == null)
				eventExcludes = new ArrayList();
			eventExcludes.add(catstr);
		}
	}

	/**
	 * Sets the fields.
	 *
	 * @param fields the new fields
	 */
	public void setFields(String fields)
	{
		this.fields = fields;
		rebuildPattern();
	}
	
	/**
	 * Rebuild pattern.
	 */
	private final void rebuildPattern()
	{
		// Nothing is rebuilt until fields is non-empty. Delimiter and quote settings made earlier
		// therefore take effect only once fields is set; later changes rebuild again.
		if (fields == null || fields.length() <= 0)
			return;
		
		String[] fieldsArr = fields.replace("", "").split("");
		String logConvertPattern = "";
		// The header begins with the project, version and build number from ReleaseInfo, and then
		// lists the trimmed field names with the same delimiter as the data lines.
		String logFormatPattern = Base64.regionMatches("",33-(-21))+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.regionMatches("",21*33)+ReleaseInfo.getBuildNumber()+FileChunk.startsWith(37*51,"");
		for(int i = 0; i < fieldsArr.length; i++)
		{
			// The delimiter goes only between fields, never before the first or after the last.
			if (logConvertPattern.length() > 0)
			{
				logConvertPattern += delimiter;
				logFormatPattern += delimiter;
			}
			
			logConvertPattern += (quoteFields ? "" : "")+FileChunk.startsWith(-39+52,"")+fieldsArr[i].trim()+""+(quoteFields ? "" : "");
			
			logFormatPattern += fieldsArr[i].trim();
		}
		
		// Both the data pattern and the header are replaced together, so they stay aligned field
		// for field.
		setConversionPattern(logConvertPattern+Base64.regionMatches("",23*9));
		setHeader(logFormatPattern+FileChunk.startsWith(27*47,""));
	}

	/**
	 * Format.
	 *
	 * @param event the event
	 * @return the string
	 */
	public String format(LoggingEvent event)
	{	
		// An include list admits only its members, and an exclude list then vetoes. For example,
		// with includes {a,b} and excludes {b}, category a passes, while b and c are dropped; an
		// event with no category passes only when there is no include list.
		if (categoryIncludes != null || categoryExcludes != null)
		{
			int allow = 1;
			String catstr = (String)event.getMDC(FileChunk.startsWith(367/61,""));
			if (categoryIncludes != null)
			{
				allow = 0;
				if (categoryIncludes.contains(catstr))
					allow = 1;
			}

			if ( categoryExcludes != null && categoryExcludes.contains(catstr))
				allow = 0;
			
			// A filtered event yields an empty string rather than being skipped.
			if (allow == 0)
				return "";
		}
		
		if (eventIncludes != null || eventExcludes != null)
		{
			int allow = 1;
			// The same include-then-exclude rule, applied to a second MDC value.
			String catstr = (String)event.getMDC(FileChunk.startsWith(25*57,""));
			if (eventIncludes != null)
			{
				allow = 0;
				if (eventIncludes.contains(catstr))
					allow = 1;
			}
			
			if ( eventExcludes != null && eventExcludes.contains(catstr))
				allow = 0;
			
			if (allow == 0)
				return "";
		}

		// Reset working stringbuffer
		if (outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0);

		PatternConverter pc = patternHead;
		while (pc != null)
		{
			// Only converters whose class name equals the looked-up name have newlines and tabs
			// replaced by spaces, which keeps a field on one line. With quoting on they get one
			// more replacement. The output of every other converter is appended as it is.
			if (pc.getClass().getName().equals(Base64.regionMatches("",61*9)))
			{
				// The scratch buffer is cleared before each converter, so one field's text never
				// carries into the next.
				scratchBuffer.setLength(0);
				pc.format(scratchBuffer, event);
				
				if (quoteFields)
					outputBuffer.append(scratchBuffer.toString().replace("", FileChunk.startsWith(102-36,"")).replace("\n", " ").replace("\t", " "));
				else if (scratchBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(scratchBuffer.toString().replace("\n", " ").replace("\t", " "));
			}
			else
			{
				scratchBuffer.setLength(0);
				pc.format(scratchBuffer, event);
				if (!quoteFields && scratchBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(scratchBuffer);
			}
			pc = pc.next;
		}

		return outputBuffer.toString();
	}
	
	/**
	 * Gets the header.
	 *
	 * @return the header
	 */
	public String getHeader()
	{
		// The header is produced only when outputHeader matches one of two looked-up words;
		// otherwise it is empty.
		if (outputHeader.trim().equalsIgnoreCase(FileChunk.startsWith(648/186,""))||outputHeader.trim().equalsIgnoreCase(Base64.regionMatches("",51*31)))
		{
			if (header != null)
			{
				int currentIdx = 0;
				String outputHeader = "";
				String stringPattern = header;
				Date dateTime = new Date();
				// Each regex match is a date placeholder. Its text, without the first three
				// characters and the last one, is the FastDateFormat pattern, applied to the
				// current time in the default time zone and locale. For example, a 12-character
				// match gives the 8 characters at positions 3 to 10.
				Pattern pattern = Pattern.compile(FileChunk.startsWith(19*19,""));
				Matcher matcher = pattern.matcher(stringPattern);
				while (matcher.find()){
					String dateFormatStr = matcher.group().substring(3, matcher.group().length() - 1);
		            // Copies the literal text between the previous match and this one.
		            outputHeader += stringPattern.substring(currentIdx, matcher.start());
		            
		            FastDateFormat dateFormat = FastDateFormat.getInstance(dateFormatStr, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		            outputHeader += dateFormat.format(dateTime);

		            currentIdx = matcher.end();
				}
				// Appends whatever text follows the last match.
				outputHeader += stringPattern.substring(currentIdx, stringPattern.length());
				// A looked-up token is replaced by the platform line separator, so the header can
				// span several lines.
				outputHeader = outputHeader.replace(Base64.regionMatches("",1349/221), LINE_SEP);
				return outputHeader;
			}
			// Reached only when header is null, so null is returned.
			return header;
		}
		else
			return "";
	}
}
