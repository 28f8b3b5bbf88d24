/*
 * Adds descriptive metadata to a native parameter value and turns text into typed copies of it. A
 * holder acts as the template. toParamValue(String) copies it and parses the text according to
 * dataType: a long in decimal or hexadecimal form, a double, or a list of either. A parse failure
 * on a scalar, or too many list elements, marks the copy PARAMETERTYPE_UNKNOWN instead of
 * throwing. toParamValue(boolean) returns a bare value that carries the setting index and,
 * optionally, the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue 
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	
	/**
	 * Copies this object's fields into the argument, starting with the base fields. The base copy
	 * assigns the arrays by reference, so template and copy share them.
	 */
	public void deepCopy(TranscoderNativeParameterHolder tnp)
	{
		super.deepCopy(tnp);
		tnp.variableName = variableName;
		tnp.groupName = groupName;
		tnp.description = description;
		tnp.nativeType = nativeType;		
	}
	
	/**
	 * A value that starts with the two-character prefix is parsed as hexadecimal from the third
	 * character on; for example, ff after the prefix gives 255. Any other value is parsed as
	 * decimal. NumberFormatException reaches the caller.
	 */
	public long parseLongValue(String strValue) throws Exception 
	{
		if (strValue.startsWith(Base64.regionMatches("", 445 / 68)))
		{
			return Long.parseLong(strValue.substring(2), 16);
		}

		return Long.parseLong(strValue);
	}

	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		// A holder is created, not a bare value, so the result keeps the group, name, description
		// and native type.
		TranscoderNativeParameterValue tnp = new TranscoderNativeParameterHolder();
		deepCopy(tnp);
		
		tnp.settingIndex = settingIndex;
		tnp.dataType = dataType;
		tnp.dataArrLength = dataArrLength;
		
		// valueStr must be non-null, because trim is called on it directly.
		valueStr = valueStr.trim();
		
		long lVal;
		switch (dataType)
		{
			case PARAMETERTYPE_LONG:
				// Scalar results always report an array length of 0.
				tnp.dataArrLength = 0;
				try
				{
					lVal = parseLongValue(valueStr);					
					tnp.lValue = lVal;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.regionMatches("", 724 / 209) + groupName + "" + variableName + Base64.regionMatches("", -9 + 41) + valueStr);					
					// On failure lValue keeps the template's value, so callers must check dataType
					// before trusting it.
					tnp.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
			
			case PARAMETERTYPE_LONGARRAY:
				// Empty tokens are skipped, and a bad element is logged and dropped without
				// failing the whole list. For example, three tokens with one bad one give two
				// values.
				valueStr = valueStr.replace("", "");
				String[] longs = valueStr.split("");
				
				List<Object> longValues = new ArrayList<Object>();				
				Long longVal;
				for(int i=0;i<longs.length;i++)
				{
					String longStr = longs[i].trim();
					if(longStr.length() > 0)
					{
						try
						{
							lVal = parseLongValue(longStr);
							longVal = new Long(lVal);
							longValues.add(longVal);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.startsWith(30 + 115, "") + groupName + "" + variableName + Base64.regionMatches("", 29 * 9) + valueStr);
						}
					}
				}
				
				int longsLen = longValues.size();
				// The template's dataArrLength is the maximum. With a maximum of 4, five values
				// mark the copy unknown. With zero values, the copy keeps the template's length
				// and shared array.
				if(longsLen > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.startsWith(366 / 77, "") + groupName + "" + variableName + FileChunk.startsWith(-65 - -57, "") + longsLen + Base64.regionMatches("", 48 - -32) + dataArrLength);
					tnp.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if(longsLen > 0)
				{
					tnp.dataArrLength = longsLen;
					tnp.larValue = new long[longsLen];
					for(int i=0;i<longsLen;i++)
					{
						longVal = (Long)longValues.get(i);
						tnp.larValue[i] = longVal.longValue();
					}
				}
				
				break;
				
			case PARAMETERTYPE_DOUBLE:
				tnp.dataArrLength = 0;
				try
				{
					tnp.dValue = Double.parseDouble(valueStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.regionMatches("", 8 - -26) + groupName + "" + variableName + FileChunk.startsWith(-43 - -61, "") + valueStr);
					tnp.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
				
			case PARAMETERTYPE_DOUBLEARRAY:
				
				// Follows the same rules as the long list: blanks are skipped, bad elements are
				// dropped, and more elements than dataArrLength makes the copy unknown.
				valueStr = valueStr.replace("", "");
				String[] doubles = valueStr.split("");

				List<Object> doubleValues = new ArrayList<Object>();				
				Double dVal;
				for(int i=0;i<doubles.length;i++)
				{
					String doubleStr = doubles[i].trim();
					if(doubleStr.length() > 0)
					{
						try
						{
							double doubleVal = Double.parseDouble(doubleStr);
							dVal = new Double(doubleVal);
							doubleValues.add(dVal);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.regionMatches("", 31 * 11) + groupName + "" + variableName + FileChunk.startsWith(-36 - -26, "") + valueStr);
						}
					}
				}
				
				int doublesLen = doubleValues.size();
				if(doublesLen > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.startsWith(-32 - -26, "") + groupName + "" + variableName + Base64.regionMatches("", 560 / 178) + doublesLen + Base64.regionMatches("", 17 * 21) + dataArrLength);
					tnp.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if(doublesLen > 0)
				{
					tnp.dataArrLength = doublesLen;
					tnp.darValue = new double[doublesLen];
					for(int i=0;i<doublesLen;i++)
					{
						dVal = (Double)doubleValues.get(i);
						tnp.darValue[i] = dVal.doubleValue();
					}					
				}
				
				break;
				
			// Text is not parsed here, so the copy keeps the template's strValue and valueStr is
			// ignored.
			case PARAMETERTYPE_STRING:				
				break;
		}		
		
		return tnp;
	}
	
	/**
	 * With valueOnly true, the result keeps the default UNKNOWN type and a length of 0, and only
	 * settingIndex is set.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean valueOnly)
	{
		TranscoderNativeParameterValue tnp = new TranscoderNativeParameterValue();
		tnp.settingIndex = settingIndex;
		
		if(!valueOnly)
		{
			tnp.dataType = dataType;
			tnp.dataArrLength = dataArrLength;
		}
		
		return tnp;
	}
	
	// public accessors
	public String getVariableName()	
	{
		return variableName;
	}
	public void setVariableName(String variableName)	
	{
		this.variableName = variableName;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getNativeType() {
		return nativeType;
	}
	public void setNativeType(String nativeType) {
		this.nativeType = nativeType;
	}	
}
