/*
 * Sends a serialized command through RequestProcessFunctions and checks that it reaches the module
 * method registered under the command's name. Dynamic proxies stand in for the application
 * instance and the client. The client answers getAppInstance and isConnected, the instance answers
 * getModFunctions with the registry, and every other call returns null.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RequestProcessFunctionsTest
{
	public static class EchoModule
	{
		/**
		 * Records the fourth parameter of each call. The list includes the command name, so index
		 * 3 is the string after the name, the number and the empty item.
		 */
		final List<String> received = new ArrayList<String>();

		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			received.add(params.getString(3));
		}
	}

	/**
	 * A proxy that returns null from a method with a primitive result throws NullPointerException,
	 * which is why isConnected answers Boolean.TRUE.
	 */
	private static Object proxy(Class<?> type, InvocationHandler handler)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
	}

	@Test
	public void functionCallReachesTheModuleFunction() throws Exception
	{
		EchoModule module = new EchoModule();
		final ModuleFunctions moduleFunctions = new ModuleFunctions();
		Method echo = EchoModule.class.getMethod("echo", IClient.class, RequestFunction.class, AMFDataList.class);
		moduleFunctions.add("echo", new ModuleFunction(EchoModule.class, echo, "echo", module));

		final IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				return m.getName().equals("getModFunctions") ? moduleFunctions : null;
			}
		});
		IClient client = (IClient)proxy(IClient.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				if (m.getName().equals("getAppInstance"))
					return appInstance;
				if (m.getName().equals("isConnected"))
					return Boolean.TRUE;
				return null;
			}
		});

		AMFDataList call = new AMFDataList();
		call.add("echo");
		call.add(0.0);
		call.add(new com.lanteza.wms.amf.AMFDataItem());
		call.add("hello");
		byte[] body = call.serialize();
		RequestFunction function = new RequestFunction();
		// Type 20 carries the plain AMF0 body with no leading byte.
		function.setType(20);
		function.setSize(body.length);
		function.addData(body, 0, body.length);

		// The assertion follows the call directly, so the module method must have run before
		// processFunctions returns.
		RequestProcessFunctions.processFunctions(null, client, Collections.singletonList(function));
		assertEquals(Collections.singletonList("hello"), module.received);
	}
}
