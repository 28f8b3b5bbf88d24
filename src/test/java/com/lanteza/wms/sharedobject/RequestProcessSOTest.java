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
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RequestProcessSOTest
{
	private final SharedObjects sharedObjects = new SharedObjects(false);

	private final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, new InvocationHandler()
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			return method.getName().equals("getSharedObjects") ? sharedObjects : null;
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
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF(soName);
		out.writeInt(0);
		out.writeInt(0);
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

		ByteArrayOutputStream slot = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(slot);
		out.writeUTF("topic");
		out.write(new AMFDataItem("hello").serialize());
		RequestProcessSO.execute(null, a, soMessage("chat", SharedObject.EVENT_REQUEST_CHANGE, slot.toByteArray()));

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
}
