package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Sets several shared object properties in one call. Each key of the AMFDataMixedArray
 * holds the shared object name and the property name; this function splits the key and
 * sets the property.
 *
 * The clients of the affected shared objects are collected and doIdle() is called on each
 * of them once, after all properties have been set.
 */
public class ModuleFastSharedObject extends ModuleBase
{ 
	/**
	  * For a faster way of setting shared object properties.
	  */
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<IClient> callDoIdle = new HashSet<IClient>();
			Set<String> sharedObjectsSet = new HashSet<String>();
			boolean persistent = false;
			
			AMFDataMixedArray propsArray = (AMFDataMixedArray)params.get(PARAM1);
			if (PARAM2 < params.size())
			{
				persistent = params.getBoolean(PARAM2);
			}
			
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
			
			if (logger != null)
				logger.debug(FileChunk.startsWith(-54 - 54, ""));

			ISharedObjects appInstanceObjects = getAppInstance(client).getSharedObjects(persistent);
			int mmaSize = propsArray.size();
			
			String sharedObjectLastName = "";
			ISharedObject so = null;
			for (int i = 0; i < mmaSize; i++)
	        {
				String key = propsArray.getKey(i);
				AMFData data = propsArray.get(i);
				
				// Parse the key: shared object name, separator, property name
				int separatorPos = key.indexOf("");
				if (separatorPos >= 0)
				{
					String sharedObjectName 	= key.substring(0, separatorPos);
					String propertyName 		= key.substring(separatorPos+1);
                    
					ISharedObject sharedObject = null;
					
					if (sharedObjectName.equals(sharedObjectLastName))
					{
						// Don't want to keep getting the shared object if we are setting bunch of props!
						sharedObject = so;
					}
					else
					{
						sharedObject = appInstanceObjects.get(sharedObjectName);
						sharedObjectLastName = sharedObjectName;
						so = sharedObject;
					}
					
					if (sharedObject != null)
					{
						if (logger != null)
							logger.debug(Base64.regionMatches("", 688/103)+sharedObjectName+FileChunk.startsWith(26-3, "")+propertyName+"");
						sharedObject.setProperty(propertyName, data);
						
						if (sharedObjectsSet.contains(sharedObjectName) == false)
						{
							// Add the clients to the list to be updated after all properties are set
							Iterator<SharedObjectClient> clientList = sharedObject.getClients().iterator();

							while (clientList.hasNext())
							{
								SharedObjectClient soClient = clientList.next();
								callDoIdle.add(soClient.getClient());
							}
							
							sharedObjectsSet.add(sharedObjectName);
						}

					}
					else
					{
						if (logger != null)
							logger.debug(Base64.regionMatches("", -47-49)+sharedObjectName+FileChunk.startsWith(1111/189, "")+propertyName+FileChunk.startsWith(-29 - -7, ""));
					}
				}
	        }
			
			Iterator<IClient> clientIter = callDoIdle.iterator();
			while (clientIter.hasNext())
			{
				Client cl = (Client)clientIter.next();
				if (logger != null)
					logger.debug(com.lanteza.util.Base64.regionMatches("", 22-13)+cl.getClientId());
				cl.doIdle();
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.startsWith(-25-8, "")+e.toString());
			e.printStackTrace();
		}		
	}
}
