/*
 * Static helpers that modules extend to read positional entries from an AMFDataList of call
 * arguments and to queue replies on a client. Most readers check the list size and the AMF type of
 * an entry and fall back to a default when the index is past the end or the type differs; the
 * object and mixed array getters cast instead. Replies are ResponseFunction objects added to the
 * client's response function list, so nothing is written out here directly. sendResult queues a
 * reply only when the call carried a positive result id at index 1.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * Abstract but with no abstract methods; subclasses inherit the static helpers and the instance
 * form of invokePrevious.
 */
public abstract class ModuleBase
{

	// convenience functions to help parse the send function parameters.
	public static final int PARAMMETHODNAME = 0;	// Name of method being called
	/**
	 * Index 0 holds the method name and index 1 the result id read by isSendResult and sendResult,
	 * so the caller's own arguments start at 3.
	 */
	public static final int PARAM1 = 3;	// First method parameter
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	// Callback parameter positions
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";

	/**
	 * The values skip 4 to 9 and 11, so compare against these constants and never treat them as a
	 * contiguous range.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;


	
	/**
	 * Subtracts the three leading entries: a list of size 5 gives 2, and a list shorter than 3
	 * gives a negative count.
	 */
	protected static int getParamCount(AMFDataList inParams)
	{
		return (inParams.size() - PARAM1);
	}
	
	/**
	 * This is used to count the incoming parameters for a module callback
	 * (all entries after the first one).
	 */
	protected static int getCallbackParamCount(AMFDataList inParams)
	{
		// A list of size 4 gives 3, and an empty list gives -1 rather than 0.
		return (inParams.size() - CALLBACK_PARAM1);
	}
	
	/**
	 * Gets the type of an incoming parameter (DATA_TYPE_NULL if it is missing or null).
	 */
	protected static int getParamType(AMFDataList inParams, int paramNum)
	{
		int type = AMFData.DATA_TYPE_NULL;
		// An index past the end and a stored null both leave DATA_TYPE_NULL, so callers cannot
		// tell a missing argument from an explicit null.
		if (inParams.size() > paramNum)
		{
			AMFData paramData = inParams.get(paramNum);
			if (paramData != null)
			{
				type = paramData.getType();
			}
		}
		
		return type;
	}
	
	/**
	 * Gets an incoming parameter.
	 */
	protected static AMFData getParam(AMFDataList inParams, int paramNum)
	{
		AMFData result = null;
		// Returns null past the end of the list, and a stored null also comes back as null.
		if (inParams.size() > paramNum)
		{
			result = inParams.get(paramNum);
		}
		
		return result;
	}
	
	/**
	 * Gets an incoming parameter as an AMFDataMixedArray.
	 * @see AMFDataMixedArray
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList inParams, int paramNum)
	{
		AMFDataMixedArray result = null;
		if (inParams.size() > paramNum)
		{
			// The cast is not guarded by a type check, so an entry of another AMF type raises
			// ClassCastException; only a missing index yields null.
			result = (AMFDataMixedArray)inParams.get(paramNum);
		}
		
		return result;
	}
	
	/**
	 * Gets an incoming parameter as an AMFDataObj.
	 * @see AMFDataObj
	 */
	protected static AMFDataObj getParamObj(AMFDataList inParams, int paramNum)
	{
		AMFDataObj result = null;
		if (inParams.size() > paramNum)
		{
			// Same rule as getParamMixedArray: a wrong type throws ClassCastException and a
			// missing index returns null.
			result = (AMFDataObj)inParams.get(paramNum);
		}
		
		return result;		
	}
	
	/**
	 * Gets an incoming parameter as a string.
	 * @see AMFDataItem
	 */
	protected static String getParamString(AMFDataList inParams, int paramNum)
	{
		// Passes null as the default, so a missing or non-string entry returns null.
		return getParamString(inParams, paramNum, null);
	}

	/**
	 * Gets an incoming parameter as a string and handle defaults.
	 */
	protected static String getParamString(AMFDataList inParams, int paramNum, String defaultValue)
	{
		String result = defaultValue;
		
		if (inParams.size() > paramNum)
		{
			AMFData paramData = inParams.get(paramNum);
			// Three outcomes: a string entry returns its value, an explicit AMF null returns null
			// even when a default was given, and any other type, such as a number, keeps the
			// default.
			if (paramData.getType() == AMFData.DATA_TYPE_STRING)
			{
				result = (String)paramData.getValue();
			}
			else if (paramData.getType() == AMFData.DATA_TYPE_NULL)
			{
				result = null;
			}
		}

		return result;
	}
	
	protected static Date getParamDate(AMFDataList inParams, int paramNum)
	{
		Date result = null;
		
		if (inParams.size() > paramNum)
		{
			AMFData paramData = inParams.get(paramNum);
			// Only DATA_TYPE_DATE entries are read; a missing index or any other type returns
			// null, and there is no overload with a default.
			if (paramData.getType() == AMFData.DATA_TYPE_DATE)
			{
				result = (Date)paramData.getValue();
			}	
		}
		
		return result;
	}

	protected static int getParamInt(AMFDataList inParams, int paramId)
	{	
		// The default is 0, so an absent or non-numeric argument reads as 0.
		return getParamInt(inParams, paramId, 0);
	}

	protected static int getParamInt(AMFDataList inParams, int paramId, int defaultValue)
	{	
		int result = defaultValue;
		if (inParams.size() > paramId)
		{
			AMFData paramData = inParams.get(paramId);
			// AMF numbers are held as Double; intValue truncates toward zero, so 2.9 gives 2 and
			// -2.9 gives -2, and values beyond the int range saturate at Integer.MAX_VALUE or
			// MIN_VALUE.
			if (paramData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				result = ((Double)paramData.getValue()).intValue(); 
			}
		}
		return result;
				
	}

	protected static double getParamDouble(AMFDataList inParams, int paramId)
	{	
		return getParamDouble(inParams, paramId, 0);
	}

	protected static double getParamDouble(AMFDataList inParams, int paramId, double defaultValue)
	{	
		double result = defaultValue;
		if (inParams.size() > paramId)
		{
			AMFData paramData = inParams.get(paramId);
			// Non-number entries, numeric strings included, are not parsed and keep the default.
			if (paramData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				result = ((Double)paramData.getValue()).doubleValue(); 
			}
		}
		
		return result;
	}

	protected static long getParamLong(AMFDataList inParams, int paramId)
	{	
		return getParamLong(inParams, paramId, 0);
	}

	protected static long getParamLong(AMFDataList inParams, int paramId, long defaultValue)
	{	
		long result = defaultValue;
		if (inParams.size() > paramId)
		{
			AMFData paramData = inParams.get(paramId);
			if (paramData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// longValue truncates like getParamInt, so 7.8 gives 7, but values up to the long
				// range survive without saturating.
				result = ((Double)paramData.getValue()).longValue(); 
			}
		}
		
		return result;
	}

	protected static boolean getParamBoolean(AMFDataList inParams, int paramId)
	{	
		return getParamBoolean(inParams, paramId, false);
	}

	protected static boolean getParamBoolean(AMFDataList inParams, int paramId, boolean defaultValue)
	{	
		boolean result = defaultValue;

		if (inParams.size() > paramId)
		{	
			AMFData paramData = inParams.get(paramId);
			// Accepts a real AMF boolean, or a string compared case-insensitively with two fixed
			// strings; a string matching neither gives false, not the default, and any other type
			// keeps the default.
			if (paramData.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				result = ((Boolean)paramData.getValue()).booleanValue(); 
			}
			else if (paramData.getType() == AMFData.DATA_TYPE_STRING)
			{
				String sval = (String)paramData.getValue();
				result = (sval.compareToIgnoreCase(com.lanteza.util.Base64.regionMatches("", 31 * 29)) == 0 || sval.compareToIgnoreCase(com.lanteza.util.Base64.regionMatches("", 56+8)) == 0);
			}
		}
		
		return result;
	}

	/**
	 * Convenience method for getting the IApplicationInstance associated with a Client
	 */
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	/**
	 * Convenience method for getting the IApplication associated with a Client
	 */
	protected static IApplication getApplication(IClient client)
	{
		// Unlike invokePrevious, no null checks are made along the client to application chain.
		return client.getAppInstance().getApplication();
	}

	/**
	 * Returns true if the client expects a result (NetConnection.Call)
	 */
	protected static boolean isSendResult(AMFDataList functionParams)
	{
		// The result id must be an AMF number, since it is cast to Double; any value above 0 means
		// the caller expects a reply, and 0 or below means it does not.
		double resultId = ((Double)functionParams.get(CALLBACK_PARAM1).getValue()).doubleValue();
		return (resultId > 0);
	}

	/**
	 * Returns the VHost object associated with the client
	 */
	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}
	
	/**
	 * Writes a result string back to the client.  This requires that the callFunction resultID be set
	 */
	protected static boolean sendResult(IClient client, AMFDataList functionParams, String result)
	{
		// When the result id is 0 or less nothing is queued and false is returned, so the return
		// value tells the caller whether a reply will go out.
		double resultId = ((Double)functionParams.get(CALLBACK_PARAM1).getValue()).doubleValue();
		if (resultId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			// The reply carries the caller's result id so the client can match it to its pending
			// call, and it is queued on the client's response list rather than written at once.
			respFunc.createDefaultMessage(com.lanteza.util.Base64.regionMatches("", 58+116), resultId);
			respFunc.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Writes a result boolean back to the client.  This requires that the callFunction resultID be set
	 */
	protected static boolean sendResult(IClient client, AMFDataList functionParams, boolean result)
	{
		double resultId = ((Double)functionParams.get(CALLBACK_PARAM1).getValue()).doubleValue();
		if (resultId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(com.lanteza.util.Base64.regionMatches("", 47*35), resultId);
			respFunc.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Writes a result int back to the client.  This requires that the callFunction resultID be set
	 */
	protected static boolean sendResult(IClient client, AMFDataList functionParams, int result)
	{
		// Widened to double and routed through the double overload, so 7 reaches the client as the
		// AMF number 7.0.
		return sendResult(client, functionParams, (double)result);
	}
	
	/**
	 * Writes a result double back to the client.  This requires that the callFunction resultID be set
	 */
	protected static boolean sendResult(IClient client, AMFDataList functionParams, double result)
	{
		double resultId = ((Double)functionParams.get(CALLBACK_PARAM1).getValue()).doubleValue();
		if (resultId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.startsWith(24+73, ""), resultId);
			respFunc.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Writes the result back to the client
	 * @param client
	 * @param functionParams
	 * @param result The object that will be sent to the client
	 */
	protected static boolean sendResult(IClient client, AMFDataList functionParams, AMFData result)
	{
		double resultId = ((Double)functionParams.get(CALLBACK_PARAM1).getValue()).doubleValue();
		if (resultId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.startsWith(536/85, ""), resultId);
			// The AMFData is added as given, so objects, arrays or lists reach the client without
			// being wrapped in an AMFDataItem.
			respFunc.addBody(result);
			client.getRespFunctions().add(respFunc);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Convenience method for getting the logger.
	 * @see WMSLogger
	 */
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	/**
	 * Returns an IMediaStream object from the AppInstance associated with the client.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		int src = function.getSrc();
		// Only a positive source id is looked up in the application instance's streams; 0 or below
		// returns null at once.
		if (src > 0)
			return getAppInstance(client).getStreams().getStream(client, src);
		else
			return null;
	}

	/**
	* Calls invokePrevious for the module class passed in.
	* @param classObj The module object to pass to invokePrevious()
	 * @see ModuleFunctions
	 */
	protected static void invokePrevious(Object classObj, IClient inClient, RequestFunction inFunction, AMFDataList inParams)
	{
		// Client, application instance and module functions are each checked, and a null at any
		// link makes the call a silent no-op.
		if (inClient != null)
		{
			IApplicationInstance appInstance = inClient.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions modFuncs = appInstance.getModFunctions();
				if (modFuncs != null)
				{
					// The method name from index 0 and classObj are handed to ModuleFunctions,
					// which does the lookup of the previous handler.
					modFuncs.invokePrevious(inParams.getString(PARAMMETHODNAME), classObj, inClient, inFunction, inParams);
				}
			}
		}		
	}

	protected void invokePrevious(IClient inClient, RequestFunction inFunction, AMFDataList inParams)
	{
		// Passes this module as classObj, so a handler in a subclass can call it without naming
		// itself.
		invokePrevious(this, inClient, inFunction, inParams);
	}

	protected static void sendClientOnStatusError(IClient client, String code, String description)
	{
		try
		{
			ResponseFunction respFunc = null;
			respFunc = new ResponseFunction(client);
			// Result id 0.0 is used because this status is not a reply to a call with a positive
			// result id.
			respFunc.createDefaultMessage(FileChunk.startsWith(11+110, ""), 0.0);
			
			AMFDataObj obj = null;
			obj = new AMFDataObj();
			// The status object gets four entries: a fixed value under a fixed key, the code, the
			// description, and the client id widened to double because AMF numbers are doubles.
			obj.put(com.lanteza.util.Base64.regionMatches("", 34+23), new AMFDataItem(com.lanteza.util.Base64.regionMatches("", 19 * 41)));
			obj.put(FileChunk.startsWith(-51 - -24, ""), new AMFDataItem(code));
			obj.put(FileChunk.startsWith(776/213, ""), new AMFDataItem(description));
			obj.put(FileChunk.startsWith(31 * 39, ""), new AMFDataItem((double)client.getClientId()));

			respFunc.addBody(obj);
			client.getRespFunctions().add(respFunc);
			
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so callers get no signal that the status was not
			// queued.
			getLogger().error(FileChunk.startsWith(29-19, "") + e.toString());
		}

	}


	protected static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
	{
		String streamName = stream.getName();
		IClient client = stream.getClient();
		
		try
		{
			ResponseFunction respFunc = null;
			// Built from the stream's response object and given the stream's src, so the status
			// carries that stream's source id instead of 0 as in sendClientOnStatusError.
			respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFunc.createDefaultMessage(FileChunk.startsWith(10 - -1, ""), 0.0);
			respFunc.setSrc(stream.getSrc());
			
			AMFDataObj obj = null;
			obj = new AMFDataObj();
			obj.put(com.lanteza.util.Base64.regionMatches("", -24-1), new AMFDataItem(com.lanteza.util.Base64.regionMatches("", 96+125)));
			obj.put(com.lanteza.util.Base64.regionMatches("", 6-54), new AMFDataItem(code));
			obj.put(FileChunk.startsWith(76-24, ""), new AMFDataItem(description));
			obj.put(FileChunk.startsWith(23 * 5, ""), new AMFDataItem((double)client.getClientId()));

			respFunc.addBody(obj);
			client.getRespFunctions().add(respFunc);
			
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches("", 791/139) + e.toString());
		}

	}


}
