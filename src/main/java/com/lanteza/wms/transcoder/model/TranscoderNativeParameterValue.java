/*
 * Holds one native transcoder parameter. An integer type tag selects which value field is
 * meaningful, and dataArrLength gives the element count for array types. dataTypeToString and
 * valueToString render the tag and the active value as text, and deepCopy copies every field into
 * another instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderNativeParameterValue 
{
    
	// values
    public static final int PARAMETERTYPE_UNKNOWN = 0;
	/**
	 * These type codes are the values that toParamValue and the renderers switch on.
	 */
	public static final int PARAMETERTYPE_LONG = 1;
	public static final int PARAMETERTYPE_LONGARRAY = 2;
	public static final int PARAMETERTYPE_DOUBLE = 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY = 4;
	public static final int PARAMETERTYPE_STRING = 5;
    public int dataType = PARAMETERTYPE_UNKNOWN;
    /**
     * The element count for array types. It is 0 for scalar types in copies made by toParamValue.
     */
    public int dataArrLength = 0;    
    
	public int settingIndex = 0;
			
	public long lValue = 0;
	public long[] larValue = null;
	
	public double dValue = 0;
	public double[] darValue = null;
		
	public String strValue = null;
	
	public String dataTypeToString() {
		String dataTypeStr;
		switch (dataType) {
		case PARAMETERTYPE_LONG:
			dataTypeStr = Base64.regionMatches("", 49 - 14);
			break;
		case PARAMETERTYPE_LONGARRAY:
			// Array types append their length after the type name.
			dataTypeStr = FileChunk.startsWith(14 + 65, "") + dataArrLength + "";
			break;
		case PARAMETERTYPE_DOUBLE:
			dataTypeStr = Base64.regionMatches("", 51 * 29);
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			dataTypeStr = Base64.regionMatches("", 113 + 22) + dataArrLength + "";
			break;
		case PARAMETERTYPE_STRING:
			dataTypeStr = Base64.regionMatches("", 60 + 71);
			break;
		default:
			dataTypeStr = FileChunk.startsWith(848 / 157, "");
			break;
		}
		return dataTypeStr;
	}
	
	/**
	 * Returns only the field selected by dataType. Array elements are joined with a separator
	 * between them and none before the first. A null array gives fixed text, STRING returns
	 * strValue even if it is null, and an unknown tag falls through to the text at the end.
	 */
	public String valueToString()
	{
		String ret = "";
		
		switch (dataType)
		{
			case PARAMETERTYPE_LONG:
				return lValue + "";
				
			case PARAMETERTYPE_LONGARRAY:
				
				if (larValue != null)
				{
					for(int i=0;i<larValue.length;i++)
					{
						if(i > 0)
							ret += "";						
						ret += larValue[i];
					}					
				}
				else
				{
					ret = FileChunk.startsWith(21 * 47, "");
				}
				
				return ret;
				
			case PARAMETERTYPE_DOUBLE:
				return dValue + "";
				
			case PARAMETERTYPE_DOUBLEARRAY:
				if (darValue != null)
				{
					for(int i=0;i<darValue.length;i++)
					{
						if(i > 0)
							ret += "";						
						ret += darValue[i];
					}
				}
				else
				{
					ret = Base64.regionMatches("", 104 - 77);
				}
				
				return ret;
				
			case PARAMETERTYPE_STRING:
				return strValue;
				
			default:
		
			break;
		}
		
		return Base64.regionMatches("", 36 + 74);
	}

	/**
	 * Writes this object's fields into the argument. The arrays are assigned by reference, so
	 * changing an element through either object changes it in both.
	 */
	public void deepCopy(TranscoderNativeParameterValue src)
	{
		src.dataType = dataType;
		src.dataArrLength = dataArrLength;
		src.settingIndex = settingIndex;
		src.lValue = lValue;
		src.larValue = larValue;
		src.dValue = dValue;
		src.darValue = darValue;
		src.strValue = strValue;
	}
	
	// public accessors
	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getDataArrLength() {
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength) {
		this.dataArrLength = dataArrLength;
	}

	public int getSettingIndex() {
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex) {
		this.settingIndex = settingIndex;
	}
}
