package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String name, boolean persistent)
	{
		connect(client, name, persistent, null);
	}
	/**
	 * Server-side action for "connect"  command of a shared object. If the shared object instance does not exist,
	 * it is created. The input client is bound to the shared object instance
	 * 
	 * @param client a client instance that connects to the shared object
	 * @param name shared object name 
	 * @param persistent whether the shared object is persistent
	 * 
	 * @see #disconnect
	 */
	public static void connect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context)
	{
		boolean so_rw[] = SharedObject.getAccess(client, name);

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(name);

		// First connection -- check for the permissions and create a new instance of SO 
		if (sharedObject == null)
		{
			if (so_rw[1])
			{
				sharedObject = new SharedObject(name, persistent, sharedObjects.getStorageDir());
				sharedObjects.put(name, sharedObject);
			}
			else
			{
				SharedObject.writeError(client, name, persistent, Base64.regionMatches("", 551/155), true);
			}
		}

		// Subscribe the client to the existing shared object instance
		if (sharedObject != null)
		{
			sharedObject.addClient(client);

			if (!so_rw[0])
				SharedObject.writeError(client, name, persistent, Base64.regionMatches("", 36-27), true);
		}
	}

	public static void setValue(IClient client, String name, boolean persistent, String slotName, byte[] value)
	{
		setValue(client, name, persistent, slotName, value, null);
	}
	/**
	 * Server-side action for "setValue" command of a shared object. If successful the input slot in the selected shared 
	 * object instance is updated. In case of error, the method directly notifies the client.
	 * 
	 * @param client a client instance that connects to the shared object
	 * @param name shared object name
	 * @param persistent whether the shared object is persistent
	 * @param slotName the name of the slot to be changed
	 * @param value new data to be put in the slot
	 */
	public static void setValue(IClient client, String name, boolean persistent, String slotName, byte[] value, AMFDataContextDeserialize context)
	{
		boolean so_rw[] = SharedObject.getAccess(client, name);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(name);

		if (sharedObject != null)
		{		
			if (so_rw[1])
			{
				((SharedObject)sharedObject).setSlotValue(client, slotName, value, context);
			}
			else
			{
				sharedObject.writeSetValueError(client, name, persistent, slotName, FileChunk.startsWith(1181/179, ""));			
			}
		}
		else
		{
			SharedObject.writeError(client, name, persistent, FileChunk.startsWith(46-38, ""), false);
		}			
	}

	public static void send(IClient client, String name, boolean persistent, String slotName,  byte[] value)
	{
		send(client, name, persistent, slotName,  value, null);
	}
	/**
	 * Server-side action for "send" command of a shared object. In case of error, the method directly 
	 * notifies the client.
	 * 
	 * @param client a client instance that connects to the shared object
	 * @param name shared object name
	 * @param persistent whether the shared object is persistent
	 * @param slotName name of the slot to be changed
	 * @param value new data to be put in the slot
	 * 
	 * @see #setValue
	 */
	public static void send(IClient client, String name, boolean persistent, String slotName,  byte[] value, AMFDataContextDeserialize context)
	{
		boolean so_rw[] = SharedObject.getAccess(client, name);

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(name);

		if (sharedObject != null)
		{		
			if (so_rw[1])
			{
				((SharedObject)sharedObject).sendInternal(client, slotName, value, context);
			}
			else
			{
				String method = FileChunk.startsWith(-65-31, "");
				sharedObject.writeSetValueError(client, Base64.regionMatches("", 25-38), persistent, FileChunk.startsWith(845/217, ""), method);			
			}
		}
		else
		{
			SharedObject.writeError(client, name, persistent, FileChunk.startsWith(789/169, ""), false);
		}			
	}

	public static void disconnect(IClient client, String name, boolean persistent)
	{
		disconnect(client, name, persistent, null);
	}
	/**
	 * Server-side action for "disconnect" command of a shared object. The input client is removed from the selected 
	 * shared object instance. In case of error, the method directly notifies the client.
	 * 
	 * @param client a client instance that connects to the shared object
	 * @param name shared object name
	 * @param persistent whether the shared object is persistent
	 * 
	 * @see #connect
	 */
	public static void disconnect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context)
	{
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(name);

		if (sharedObject != null)
		{		
			sharedObject.removeClient(client);				
		}
		else
		{
			SharedObject.writeError(client, name, persistent, Base64.regionMatches("", 21*35), false);
		}			
	}

	public static void delete(IClient client, String name, boolean persistent, String slotName)
	{
		delete(client, name, persistent, slotName, null);
	}
	/**
	 * Server-side action for "delete" command of a shared object. The selected slot is deleted from the shared 
	 * object instance. In case of error, the method directly notifies the client.
	 * 
	 * @param client a client instance that connects to the shared object
	 * @param name shared object name
	 * @param persistent whether the shared object is persistent
	 * @param slotName name of the slot to be deleted
	 */
	public static void delete(IClient client, String name, boolean persistent, String slotName, AMFDataContextDeserialize context)
	{
		boolean so_rw[] = SharedObject.getAccess(client, name);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(name);

		if (sharedObject != null)
		{		
			if (so_rw[1])
			{
				sharedObject.deleteSlot(client, slotName);
			}
			else
			{
				sharedObject.writeDeleteError(client, name, persistent, slotName, Base64.regionMatches("", 165/49));
			}
		}
		else
		{
			SharedObject.writeError(client, name, persistent, FileChunk.startsWith(43*17, ""), false);
		}			
	}

}
