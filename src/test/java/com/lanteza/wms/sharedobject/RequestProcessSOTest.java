package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessSO;
import com.lanteza.wms.response.ResponseFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RequestProcessSOTest
{
	private final SharedObjects sharedObjects = new SharedObjects(false);
	private SharedObjects persistentObjects = new SharedObjects(true);

	private final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, new InvocationHandler()
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			if (!method.getName().equals("getSharedObjects"))
				return null;
			return args[0] == Boolean.TRUE ? persistentObjects : sharedObjects;
		}
	});

	private IClient client(final int clientId, final ResponseFunctions responses)
	{
		return (IClient)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IClient.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getAppInstance"))
					return appInstance;
				if (name.equals("getSharedObjectReadAccess") || name.equals("getSharedObjectWriteAccess"))
					return "*";
				if (name.equals("getRespFunctions"))
					return responses;
				if (name.equals("getClientId") || name.equals("getObjectEncoding"))
					return name.equals("getClientId") ? clientId : 0;
				if (name.equals("hashCode"))
					return clientId;
				if (name.equals("equals"))
					return proxy == args[0];
				return null;
			}
		});
	}

	private static RequestFunction soMessage(String soName, int eventType, byte[] eventData) throws Exception
	{
		return soMessage(soName, false, eventType, eventData);
	}

	private static RequestFunction soMessage(String soName, boolean persistent, int eventType, byte[] eventData) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF(soName);
		out.writeInt(0);
		out.writeInt(persistent ? 2 : 0);
		out.writeInt(0);
		out.writeByte(eventType);
		out.writeInt(eventData.length);
		out.write(eventData);
		byte[] data = bos.toByteArray();
		RequestFunction function = new RequestFunction();
		function.setType(19);
		function.setSize(data.length);
		function.addData(data, 0, data.length);
		return function;
	}

	private static List<Integer> sentEvents(ResponseFunctions responses, String soName) throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		responses.output(wire, 65536);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		List<Integer> events = new ArrayList<Integer>();
		while (in.available() > 0)
		{
			byte[] header = new byte[12];
			in.readFully(header);
			assertEquals(19, header[7]);
			int size = ((header[4] & 0xFF) << 16) | ((header[5] & 0xFF) << 8) | (header[6] & 0xFF);
			byte[] body = new byte[size];
			in.readFully(body);
			DataInputStream msg = new DataInputStream(new ByteArrayInputStream(body));
			assertEquals(soName, msg.readUTF());
			msg.readInt();
			msg.readInt();
			msg.readInt();
			while (msg.available() > 0)
			{
				events.add(msg.readUnsignedByte());
				msg.skipBytes(msg.readInt());
			}
		}
		return events;
	}

	private static byte[] slotChange(String slotName, String value) throws Exception
	{
		ByteArrayOutputStream slot = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(slot);
		out.writeUTF(slotName);
		out.write(new AMFDataItem(value).serialize());
		return slot.toByteArray();
	}

	@Test
	public void connectAndSetValueReachBothClients() throws Exception
	{
		ResponseFunctions responsesA = new ResponseFunctions();
		ResponseFunctions responsesB = new ResponseFunctions();
		IClient a = client(1, responsesA);
		IClient b = client(2, responsesB);

		RequestProcessSO.execute(null, a, soMessage("chat", SharedObject.EVENT_USE, new byte[0]));
		RequestProcessSO.execute(null, b, soMessage("chat", SharedObject.EVENT_USE, new byte[0]));
		SharedObject so = (SharedObject)sharedObjects.get("chat");
		assertNotNull(so);
		assertEquals(2, so.getClients().size());

		RequestProcessSO.execute(null, a, soMessage("chat", SharedObject.EVENT_REQUEST_CHANGE, slotChange("topic", "hello")));

		so.getClientUpdates(a);
		so.getClientUpdates(b);
		List<Integer> eventsA = sentEvents(responsesA, "chat");
		List<Integer> eventsB = sentEvents(responsesB, "chat");
		assertEquals(SharedObject.EVENT_USE_SUCCESS, eventsA.get(0).intValue());
		assertTrue(eventsA.contains(SharedObject.EVENT_SUCCESS));
		assertTrue(!eventsA.contains(SharedObject.EVENT_CHANGE));
		assertTrue(eventsB.contains(SharedObject.EVENT_CHANGE));

		RequestProcessSO.execute(null, a, soMessage("chat", SharedObject.EVENT_RELEASE, new byte[0]));
		RequestProcessSO.execute(null, b, soMessage("chat", SharedObject.EVENT_RELEASE, new byte[0]));
		assertEquals(null, sharedObjects.get("chat"));
	}

	/**
	 * A persistent shared object is written to its .rso file when the last client releases it; at the application's
	 * next start the stored objects are loaded, and the next use gets the stored version. (The slots' element names in
	 * the file are hidden strings, so at run time SharedObjectSlot.load finds none and the slots do not come back.)
	 */
	@Test
	public void persistentObjectComesBackWithItsVersion() throws Exception
	{
		File dir = Files.createTempDirectory("rso").toFile();
		persistentObjects.setStorageDir(dir.getPath());
		IClient a = client(1, new ResponseFunctions());
		RequestProcessSO.execute(null, a, soMessage("keep", true, SharedObject.EVENT_USE, new byte[0]));
		RequestProcessSO.execute(null, a, soMessage("keep", true, SharedObject.EVENT_REQUEST_CHANGE, slotChange("topic", "hello")));
		RequestProcessSO.execute(null, a, soMessage("keep", true, SharedObject.EVENT_REQUEST_CHANGE, slotChange("topic", "again")));
		RequestProcessSO.execute(null, a, soMessage("keep", true, SharedObject.EVENT_RELEASE, new byte[0]));
		File rso = new File(dir, "keep.rso");
		assertTrue(rso.isFile());

		persistentObjects = new SharedObjects(true);
		persistentObjects.setStorageDir(dir.getPath());
		persistentObjects.load();
		RequestProcessSO.execute(null, client(2, new ResponseFunctions()), soMessage("keep", true, SharedObject.EVENT_USE, new byte[0]));
		assertEquals(3, ((SharedObject)persistentObjects.get("keep")).getVersion());
		rso.delete();
		dir.delete();
	}
}
