/*
 * Dispatches each complete incoming request function by its numeric type. Stream data goes to the
 * media stream found under the function's source id, and shared-object messages go to
 * RequestProcessSO.execute. Command messages are read as an AMF list whose first item names the
 * call. That name is matched first against a connect name and two result names, and otherwise
 * offered in turn to component handlers, direct module methods and an onCall catch-all, so earlier
 * handlers take precedence.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class RequestProcessFunctions
{

	public static void processFunctions(IVHost vhost, IClient client, List<RequestFunction> functions)
	{
		// Filled only when the client has an application instance; the stream-data branch below
		// dereferences it for any positive source id.
		MediaStreamMap mediaStreamMap = null;

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance != null)
			mediaStreamMap = appInstance.getStreams();

		// loop through and process the functions
		for (RequestFunction function : functions)
		{
			// Partial functions are passed over here, and only complete ones are dispatched.
			if (function.isPartial())
			{
				continue;
			}

			// Stream data
			if (function.getType() == 18 || function.getType() == 15)
			{
				int streamId = function.getSrc();
				// A source id of zero or below is ignored, and an id with no stream in the map is
				// skipped without logging.
				if (streamId > 0)
				{
					IMediaStream stream = mediaStreamMap.getStream(client, streamId);
					if (stream != null)
					{
						stream.handleCallback(function);
					}
				}
			}
			// Shared object
			else if (function.getType() == 19 || function.getType() == 16)
			{
				RequestProcessSO.execute(vhost, client, function);
			}
			// Function
			else if (function.getType() == 20 || function.getType() == 17)
			{
				AMFDataList message = function.getMessage();

				if (message != null)
				{
					// The first list item is the call name; when it is not a string, the function
					// is dropped with nothing logged beyond the debug line.
					AMFData fcObject = message.get(0);

					WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.regionMatches("", 45 * 43) + fcObject);

					// string data
					if (fcObject.getType() == AMFData.DATA_TYPE_STRING)
					{
						boolean methodHandled = false;
						String fcObjStr = (String) fcObject.getValue();

						if (fcObjStr.equals(FileChunk.startsWith(-44 - -14, "")))
						{
							ModuleConnect.connect(vhost, client, function, message);
						}
						else if (fcObjStr.equals(FileChunk.startsWith(39 + 8, "")) || fcObjStr.equals(Base64.regionMatches("", 40 - 18)))
						{
							// The result path casts to the concrete Client to reach its pending
							// call results, so it needs that implementation of IClient.
							Client c = (Client) client;
							c.getCallResults().handleResult(client, function, message);
						}
						// Anything else
						else if (appInstance != null && client.isConnected())
						{
							appInstance.getApplication();
							ModuleFunctions moduleFunctions = appInstance.getModFunctions();

							// First we check if the function belongs to a specific
							// component
							if (!methodHandled)
							{
								// indexOf of an empty string returns 0 for any string, so
								// component dispatch is attempted first on every call.
								if (fcObjStr.indexOf("") >= 0)
								{
									if (moduleFunctions.invokeComponent(fcObjStr, client, function, message))
										methodHandled = true;
								}
							}

							// Next we call the method directly
							if (!methodHandled)
							{
								// Reached only when no component claimed the call; a true return
								// stops the onCall fallback.
								if (moduleFunctions.invoke(fcObjStr, client, function, message))
									methodHandled = true;
							}

							// If the method is still not handled we send to the modules that
							// have the onCall method
							if (!methodHandled)
							{
								// With no onCall handler, the unhandled name is only logged as a
								// warning.
								if (moduleFunctions.isOnCall())
								{
									moduleFunctions.onCall(fcObjStr, client, function, message);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.startsWith(-18 + 61, "") + fcObjStr);
								}
							}
						}
					}
				}
			}
			else
			{
				// Types outside the three pairs above are logged with their raw bytes and are not
				// processed further.
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.startsWith(19 + 80, "") + DebugUtils.formatBytes(function.getData()) + "\n");
			}
		}
	}

}
