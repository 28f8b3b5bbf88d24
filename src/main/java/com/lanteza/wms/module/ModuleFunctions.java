/*
 * Keeps the handlers a module registers and runs them when a call arrives or a server event fires.
 * There are three separate stores. Ordinary functions keep a list per name, and a call runs only
 * the newest entry. Special functions use a fixed set of names created in the constructor, and
 * each event method runs every handler listed under its name, in the order they were added.
 * Components map a name to a class name and its named functions, and build instances of that class
 * on first use. A component must be registered with addComponentClass before addComponentFunction
 * can attach functions to it.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * The special names are computed once, when the class loads. The constructor creates one empty
	 * handler list for each entry. Entries that produce equal strings share a single map key and
	 * so a single list.
	 */
	public final static String[] SPECIALFUNCTIONS = {
		Base64.regionMatches("", 6), 
		Base64.regionMatches("", 131), 
		FileChunk.startsWith(4, ""), 
		FileChunk.startsWith(59, ""), 
		Base64.regionMatches("", 43), 
		Base64.regionMatches("", 405), 
		FileChunk.startsWith(1575, ""), 
		FileChunk.startsWith(21, ""), 
		FileChunk.startsWith(3, ""), 
		Base64.regionMatches("", 70), 
		Base64.regionMatches("", 2295), 
		Base64.regionMatches("", 5), 
		Base64.regionMatches("", 4), 
		Base64.regionMatches("", -74), 
		Base64.regionMatches("", 236), 
		FileChunk.startsWith(215, ""), 
		FileChunk.startsWith(20, ""), 
		Base64.regionMatches("", 16), 
		Base64.regionMatches("", 6), 
		FileChunk.startsWith(-18, ""), 
		Base64.regionMatches("", 99), 
		Base64.regionMatches("", 149), 
		FileChunk.startsWith(6, ""), 
		FileChunk.startsWith(60, ""), 
		FileChunk.startsWith(529, ""), 
		FileChunk.startsWith(5, ""), 
		FileChunk.startsWith(136, ""), 
		Base64.regionMatches("", 147), 
		FileChunk.startsWith(38, ""), 
		FileChunk.startsWith(1225, "")
	};

	/**
	 * Handlers are kept in the order they were registered. The last one in each list is the active
	 * one for invoke and get.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Keys are fixed when the object is built and nothing here adds new ones. Because of that,
	 * addSpecial can only add to lists that already exist.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Raw map from a component name to its ComponentItem. It is filled only by addComponentClass.
	 */
	private Map components = new HashMap();

	/**
	 * Each special name must have a list before any invokeSpecial* method reads it, because those
	 * methods iterate the list without a null check.
	 */
	public ModuleFunctions()
	{
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
		{
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
	}
	
	/**
	 * Creates the list the first time a name is seen. The same ModuleFunction added twice is
	 * stored twice.
	 */
	public void add(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> moduleFunctionList = functions.get(functionName);
		if (moduleFunctionList == null)
		{
			moduleFunctionList=new ArrayList<ModuleFunction>();
			functions.put(functionName, moduleFunctionList);
		}
		moduleFunctionList.add(moduleFunction);
	}
	
	/**
	 * A name that is not in SPECIALFUNCTIONS is dropped without notice. No list is created for it.
	 */
	public void addSpecial(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		if (functionList != null)			// special function exists
			functionList.add(moduleFunction);
	}
	
	/**
	 * Counts distinct names, not handlers. For example, three handlers added under two names give
	 * 2.
	 */
	public int size()
	{
		return functions.size();
	}
	
	/**
	 * Returns the most recently added handler. Every list here is created by add and gets an
	 * element straight away, so size()-1 is never negative.
	 */
	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> moduleFunctionList = functions.get(functionName);
		if (moduleFunctionList != null)
		{
			ModuleFunction function = moduleFunctionList.get(moduleFunctionList.size()-1);
			return function;
		}
		return null;
	}

	/**
	 * The offset is used directly as a List index from the front, so 0 is the oldest handler. An
	 * index outside the list throws IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String functionName, int lifoOffset)
	{
		List<ModuleFunction> moduleFunctionList = functions.get(functionName);
		if (moduleFunctionList != null)
		{
			ModuleFunction function = moduleFunctionList.get(lifoOffset);
			return function;
		}
		return null;
	}

	/**
	 * Compares targets by identity (==), not equals, and stops at the first match. When nothing
	 * matches, the loop ends with index equal to the list size, and the check below turns that
	 * into -1. An unknown name also gives -1.
	 */
	public int getIndex(String functionName, Object target)
	{
		List<ModuleFunction> moduleFunctionList = functions.get(functionName);
		if (moduleFunctionList != null)
		{
			int index = 0;
			for(ModuleFunction moduleFunction : moduleFunctionList)
			{
				if (moduleFunction.target == target)
				{
					break;
				}
				index++;
			}
			if (index < moduleFunctionList.size())
				return index;
		}
		return -1;
	}
	
	public boolean exists(String functionName)
	{
		return functions.containsKey(functionName);
	}
	
	/**
	 * Runs the handler registered just before the one whose target is given. For example, with
	 * handlers [A, B, C] and C's target, getIndex gives 2, so B at index 1 runs. An index of 0
	 * (nothing earlier) or -1 (not found) returns false without invoking anything.
	 */
	public boolean invokePrevious(String functionName, Object target, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean invoked=false;
		int index = getIndex(functionName, target);
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(functionName, index);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				invoked=true;
			}
		}
		return invoked;
	}
	
	/**
	 * Only the newest handler for the name runs. Returns false when nothing was ever added under
	 * that name.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)	// LIFO
	{
		ModuleFunction moduleFunction = get(functionName);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}

	/**
	 * functions maps a function name to its ModuleFunction. instances maps an instance name to its
	 * ComponentInstance.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an instance name with the object created for it from the component's class.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}

	/**
	 * The name must split into exactly three parts: component, instance and function. Any other
	 * count, an unknown component or an unregistered function returns false. On first use, the
	 * instance is created with the class's no-argument constructor and cached under its instance
	 * name, so later calls reuse the same object. A load or construction failure is logged and the
	 * call still goes on to the function lookup.
	 */
	public boolean invokeComponent(String componentFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		// String.split treats its argument as a regular expression.
		String nameParams[] = componentFunctionName.split(Base64.regionMatches("", 987));
		if (nameParams.length == 3)
		{
			String componentName = nameParams[0];
			String instanceName = nameParams[1];
			String functionName = nameParams[2];
			ComponentItem ci = (ComponentItem)components.get(componentName);
			if (ci != null)
			{
				ComponentInstance instanceItem = (ComponentInstance)ci.instances.get(instanceName);
				if (instanceItem == null)
				{
					try
					{
						Class classExec = Class.forName(ci.classStr);
						if (classExec != null)
						{
							Object classExecInstance = classExec.newInstance();
							instanceItem =new ComponentInstance(instanceName, classExecInstance);
							// Caching the instance means state kept in the component object lasts
							// across calls with the same instance name.
							ci.instances.put(instanceName, instanceItem);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.startsWith(66, "")+ci.classStr+FileChunk.startsWith(121, "") + e.toString());
					}
				}
				
				ModuleFunction ff = (ModuleFunction)ci.functions.get(functionName);
				if (ff != null)
				{
					ff.invoke(client, function, params, instanceItem.instance);
					// After a call to this particular function name, the cached instance is
					// removed. The next call with that instance name then builds a new object.
					if (functionName.equals(Base64.regionMatches("", 168)))
						ci.instances.remove(instanceName);
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * The called function's name is passed as the first argument so one handler can serve many
	 * names. All handlers in the list run in registration order, and null entries are skipped.
	 * Returns true if at least one ran.
	 */
	private final boolean invokeSpecialNamed(String functionName, String callFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(callFunctionName, client, function, params);
				invoked=true;
			}
		}
		return invoked;
	}
	
	/**
	 * Same fan-out as the named variant, forwarding the client, request function and parameters.
	 * The other invokeSpecial* methods differ only in which arguments they forward.
	 */
	private final boolean invokeSpecial(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				invoked=true;
			}
		}
		return invoked;
	}

	/**
	 * Passes the request and the response so each handler can read the request and write to the
	 * reply.
	 */
	private final boolean invokeSpecialCupertinoRequest(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				invoked=true;
			}
		}
		return invoked;
	}

	/**
	 * Like the request variant, plus the raw data bytes.
	 */
	private final boolean invokeSpecialCupertinoRequestData(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp, data);
				invoked=true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialSanJoseRequest(String functionName, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				invoked=true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialCupertinoData(String functionName, HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, data);
				invoked=true;
			}
		}
		return invoked;
	}

	/**
	 * Forwards the index, the encryption info, the chunk number and the count unchanged to every
	 * handler.
	 */
	private final boolean invokeSpecialCupertinoChunk(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkNum, int count)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, index, encInfo, chunkNum, count);
				invoked=true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialSanJoseData(String functionName, HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, data);
				invoked=true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialInstanceData(String functionName, IApplicationInstance appInstance, String streamName, byte[] data)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, streamName, data);
				invoked=true;
			}
		}
		return invoked;
	}

	/**
	 * Live variant: handlers get the packetizer and stream name instead of an HTTP session.
	 */
	private final boolean invokeSpecialPacketizerChunk(String functionName, ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo encInfo, long chunkNum, int count)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(packetizer, streamName, encInfo, chunkNum, count);
				invoked=true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialSmoothPlayReady(String functionName, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, playReadyKeyInfo);
				invoked=true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialInstancePlayReady(String functionName, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, streamName, playReadyKeyInfo);
				invoked=true;
			}
		}
		return invoked;
	}

	/**
	 * Used by most lifecycle hooks. Each handler receives only the single event object.
	 */
	private final boolean invokeSpecialObject(String functionName, Object instance)
	{
		boolean invoked=false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : functionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(instance);
				invoked=true;
			}
		}
		return invoked;
	}
	
	/**
	 * Each on* method below maps one event to one special name and discards the boolean result.
	 * Callers therefore cannot tell whether any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecialObject(FileChunk.startsWith(117, ""), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialObject(Base64.regionMatches("", -116), appInstance);
	}
	
	/**
	 * Connect handlers receive the full request arguments, unlike most lifecycle hooks.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(FileChunk.startsWith(1, ""), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		invokeSpecialObject(FileChunk.startsWith(4, ""), client);
	}
	
	public void onConnectAccept(IClient client)
	{
		invokeSpecialObject(FileChunk.startsWith(4, ""), client);
	}
	
	public void onConnectReject(IClient client)
	{
		invokeSpecialObject(FileChunk.startsWith(109, ""), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialObject(FileChunk.startsWith(-93, ""), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialObject(Base64.regionMatches("", 4), stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(FileChunk.startsWith(98, ""), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(Base64.regionMatches("", 3), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialObject(FileChunk.startsWith(115, ""), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialObject(FileChunk.startsWith(29, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialObject(Base64.regionMatches("", 10), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialObject(Base64.regionMatches("", 3135), httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialObject(FileChunk.startsWith(351, ""), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialObject(FileChunk.startsWith(-16, ""), httpSession);
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialObject(FileChunk.startsWith(3, ""), rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialObject(Base64.regionMatches("", -19), rtpSession);
	}
	
	/**
	 * The encryption key hooks forward the HTTP request and response, so a handler can answer the
	 * key request itself.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(Base64.regionMatches("", -4), httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		invokeSpecialCupertinoRequestData(Base64.regionMatches("", 2), httpSession, req, resp, data);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(Base64.regionMatches("", 3), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		invokeSpecialCupertinoData(FileChunk.startsWith(1045, ""), httpSession, data);
	}	

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkNum, int count)
	{
		invokeSpecialCupertinoChunk(Base64.regionMatches("", 5), httpSession, index, encInfo, chunkNum, count);
	}	

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		invokeSpecialSanJoseData(FileChunk.startsWith(-12, ""), httpSession, data);
	}
	
	/**
	 * Live key creation has no HTTP session, so the application instance and stream name identify
	 * the stream.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] data)
	{
		invokeSpecialInstanceData(FileChunk.startsWith(3843, ""), appInstance, streamName, data);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo encInfo, long chunkNum, int count)
	{
		invokeSpecialPacketizerChunk(Base64.regionMatches("", 99), packetizer, streamName, encInfo, chunkNum, count);
	}	

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] data)
	{
		invokeSpecialInstanceData(FileChunk.startsWith(82, ""), appInstance, streamName, data);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialSmoothPlayReady(Base64.regionMatches("", 427), httpSession, playReadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialInstancePlayReady(Base64.regionMatches("", -100), appInstance, streamName, playReadyKeyInfo);
	}

	/**
	 * Every handler under the catch-all name receives the name of the function that was actually
	 * called.
	 */
	public void onCall(String callFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialNamed(Base64.regionMatches("", 15), callFunctionName, client, function, params);
	}

	/**
	 * True only when at least one handler was added under this special name. A key that exists
	 * with an empty list gives false.
	 */
	public boolean isOnCall()
	{
		return specialFunctions.get(Base64.regionMatches("", 627)).size() > 0;
	}
	
	/**
	 * Checks only whether the name is one of the fixed special names, whether or not any handlers
	 * are registered for it.
	 */
	public boolean isSpecial(String functionName)
	{
		return specialFunctions.containsKey(functionName);
	}
	
    /**
     * Does nothing if the component was not registered first with addComponentClass. A second
     * function under the same name replaces the first.
     */
    public void addComponentFunction(String componentName, String functionName, ModuleFunction function)
    {
		ComponentItem ci = (ComponentItem)components.get(componentName);
		if (ci != null)
		{
			ci.functions.put(functionName, function);
		}
    }
	
    /**
     * The first registration wins. A later call with the same component name and a different class
     * name is ignored.
     */
    public void addComponentClass(String componentName, String classStr)
    {
		ComponentItem ci = (ComponentItem)components.get(componentName);
		if (ci == null)
		{
			ci = new ComponentItem(componentName, classStr);
			components.put(componentName, ci);
		}
    }

}
