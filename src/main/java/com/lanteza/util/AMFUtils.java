/*
 * Converts an array of plain Java values into AMF values, one output element per input, picking
 * each element's AMF form from its runtime type. A null or empty array gives null.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
    /**
     * Numeric types are tested most specific first. Float widens to a double, Short and Byte to an
     * int, and any other Number falls back to its double value, so a Float 1.5f becomes the double
     * 1.5 while a Short 7 stays an integer item. Values that are already AMF data pass through
     * unchanged.
     */
    public static AMFData[] convertParams(Object params[])
    {
        AMFData amfData[] = null;
        if (params != null && params.length > 0)
        {
            amfData = new AMFData[params.length];
            for (int i = 0; i < params.length; i++)
            {
                Object objData = params[i];
                try
                {
                    if (objData == null)
                    {
                        // A null element becomes an empty item, so positions stay aligned with
                        // params.
                        amfData[i] = new AMFDataItem();
                    }
                    else if (objData instanceof Double)
                    {
                        amfData[i] = new AMFDataItem(((Double)objData).doubleValue());
                    }
                    else if (objData instanceof Float)
                    {
                        amfData[i] = new AMFDataItem(((Float)objData).doubleValue());
                    }
                    else if (objData instanceof Long)
                    {
                        amfData[i] = new AMFDataItem(((Long)objData).longValue());
                    }
                    else if (objData instanceof Integer)
                    {
                        amfData[i] = new AMFDataItem(((Integer)objData).intValue());
                    }
                    else if (objData instanceof Short)
                    {
                        amfData[i] = new AMFDataItem(((Short)objData).intValue());
                    }
                    else if (objData instanceof Byte)
                    {
                        amfData[i] = new AMFDataItem(((Byte)objData).intValue());
                    }
                    else if (objData instanceof Number)
                    {
                        amfData[i] = new AMFDataItem(((Number)objData).doubleValue());
                    }
                    else if (objData instanceof Date)
                    {
                        amfData[i] = new AMFDataItem((Date)objData);
                    }
                    else if (objData instanceof Boolean)
                    {
                        amfData[i] = new AMFDataItem(((Boolean)objData).booleanValue());
                    }
                    else if (objData instanceof String)
                    {
                        amfData[i] = new AMFDataItem((String)objData);
                    }
                    else if (objData instanceof StringBuffer)
                    {
                        amfData[i] = new AMFDataItem(((StringBuffer)objData).toString());
                    }
                    else if (objData instanceof byte[])
                    {
                        amfData[i] = new AMFDataItem((byte[])objData);
                    }
                    else if (objData instanceof ByteBuffer)
                    {
                        // Takes the buffer's whole backing array, ignoring position and limit; a
                        // buffer without an accessible array throws, which the catch below
                        // handles.
                        amfData[i] = new AMFDataItem(((ByteBuffer)objData).array());
                    }
                    else if (objData instanceof AMFData
                    		|| objData instanceof AMFDataMixedArray
                    		|| objData instanceof AMFDataArray
                    		|| objData instanceof AMFDataItem
                    		|| objData instanceof AMFDataList
                    		|| objData instanceof AMFDataObj)
                    {
                        amfData[i] = (AMFData)objData;
                    }
                    else
                    	amfData[i] = new AMFDataItem(objData.toString());
                }
                catch (Exception e)
                {
                    // A failed conversion does not stop the loop: the slot gets a fixed
                    // placeholder item, and the error is logged with the value's class name.
                    amfData[i] = new AMFDataItem(FileChunk.startsWith(59 + 37, "%30,6"));
                    WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.regionMatches("", 47 * 63) + objData.getClass().getName() + FileChunk.startsWith(12 - -19, "?:") + e.toString());
                }
            }

        }
        return amfData;
    }

}
