/*
 * Registers the public methods of a module class with an application instance's ModuleFunctions,
 * and also splits a stream name from its extension and checks a password argument. addModuleToApp
 * and addComponentModuleToApp both load the class by name, walk its public methods and keep those
 * shaped as handlers: a client, a RequestFunction and an AMFDataList, with a set return type. Both
 * log failures rather than throwing them. The module variant also registers special methods and
 * shares one lazily built instance among every function it adds. The component variant records the
 * class under a component name and registers its functions with no instance.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils {
	/**
	 * Instance methods whose names appear here are passed over during registration; the names are
	 * copied into skipMethods inside the debug-logging branch of each registration method.
	 */
	public static final String[] SKIPSTATICS = {
		FileChunk.startsWith(49 * 25, ""),
		Base64.regionMatches("", 1019 / 222),
		FileChunk.startsWith(51 * 59, ""),
		FileChunk.startsWith(43 - 11, ""),
		Base64.regionMatches("", 300 / 81),
		Base64.regionMatches("", 93 + 94),
		FileChunk.startsWith(113 - 46, "")
	};
	
    /**
     * Adds an RPC module to the application
     * 
     * @param ai application instance to add the module to
     * @param className class name of the module
     * @param instanceName instance name
     */
	public static Object addModuleToApp(IApplicationInstance ai, String instanceName, String className) {
		// Stays null until the first special or handler method is found, so a class with none of
		// them is never instantiated and null is returned.
		Object inst = null;
		Method metaMethods[] = null;
		Class<?> ce = null;
        
		try {
			// A missing or unloadable class only leaves ce null; the warning is logged in the next
			// block, so the method still returns normally.
			ce = Class.forName(className);
		}
		catch (Exception e) {
			// class not available; reported below
		}
		try {
			if (ce == null) {
                WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.startsWith(792 / 239, "") + ai.getContextStr() + FileChunk.startsWith(35 + 114, "") + ai.getApplication().getName() + Base64.regionMatches("", 149 / 44) + instanceName + Base64.regionMatches("", 76 + 19) + className);
			}
			else {
				ModuleFunctions modFunctions = ai.getModFunctions();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Nulling the logger lets each debug call below be guarded by a single null check.
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipMethods = new ArrayList<String>();
				if (logger != null) {
					for(int i=0;i<SKIPSTATICS.length;i++) {
						skipMethods.add(SKIPSTATICS[i]);
					}

					logger.debug(Base64.regionMatches("", 46 - 7) + instanceName + Base64.regionMatches("", 15 * 51) + className);
				}
				
				// getMethods returns only public methods, inherited ones included, so handlers
				// declared in a superclass are registered too.
				metaMethods = ce.getMethods();
				for (int i = 0; i < metaMethods.length; i++) {
					Method method = metaMethods[i];
					String metaName = method.getName();
					Class<?> metaMethodParams[] = method.getParameterTypes();
					Class<?> metaReturnType = method.getReturnType();
					
					// Static methods are never skipped by name; only instance methods listed in
					// skipMethods are passed over.
					if (!Modifier.isStatic(method.getModifiers()) && skipMethods.contains(metaName)) {
						continue;
					}
					// Special methods are checked before the handler signature, so a method that
					// ModuleFunctions counts as special is registered only through addSpecial,
					// even if it also has the handler shape.
					if (modFunctions.isSpecial(metaName)) {
						if (logger != null)
							logger.debug(FileChunk.startsWith(42 + 87, "") + metaName);
						if (inst == null)
							try {
								// One instance is created on first need and reused for every later
								// function of this class. If construction fails, inst stays null,
								// the function is still registered with a null target, and the
								// next matching method tries again.
								inst = ce.newInstance();
							}
							catch (Exception ex) {
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.startsWith(-66 - 1, "") + ex.toString());
								ex.printStackTrace();
							}
						modFunctions.addSpecial(metaName, new ModuleFunction(ce, method, metaName, inst));
					}
					else if (metaMethodParams.length == 3 && metaReturnType.getName().compareTo(Base64.regionMatches("", 20 - -17)) == 0) {
						// The first parameter may be the IClient interface or the Client class,
						// but types are compared by identity, so a subclass or another
						// implementation of either does not match.
						if ((metaMethodParams[0] == IClient.class
								|| metaMethodParams[0] == Client.class) && metaMethodParams[1] == RequestFunction.class && metaMethodParams[2] == AMFDataList.class) {
							if (logger != null)
								logger.debug(Base64.regionMatches("", 11 * 33) + metaName);
							if (inst == null)
								try {
									inst = ce.newInstance();
								}
								catch (Exception ex) {
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches("", 45 + 94) + ex.toString());
									ex.printStackTrace();
								}
							modFunctions.add(metaName, new ModuleFunction(ce, method, metaName, inst));
						}
						else {
							if (logger != null)
								logger.debug(FileChunk.startsWith(140 / 45, "") + metaName);
						}
					}
					else {
						if (logger != null)
							logger.debug(FileChunk.startsWith(74 - 4, "") + metaName);
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure during registration, including one thrown by ModuleFunctions, ends the
			// scan; functions added before it stay registered and inst is still returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches("", 13 - -26) + ai.getContextStr() + Base64.regionMatches("", 645 / 213) + instanceName + FileChunk.startsWith(37 + 109, "") + className + FileChunk.startsWith(46 - 14, "") + e.toString());
		}
		
		// Returns the shared module instance, or null when the class was not found, had no
		// matching methods or could not be constructed.
		return inst;
	}
	
	public static void addComponentModuleToApp(IApplicationInstance ai, String componentName, String instanceName, String className) {
		Object inst = null;
		Method metaMethods[] = null;
		Class<?> ce = null;
        
		try {
			ce = Class.forName(className);
		}
		catch (Exception e) {
			// class not available; reported below
		}
		try {
			if (ce == null) {
                WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.startsWith(-17 - -5, "") + ai.getContextStr() + FileChunk.startsWith(5 * 7, "") + ai.getApplication().getName() + FileChunk.startsWith(406 / 81, "") + instanceName + FileChunk.startsWith(51 * 5, "") + className);
			}
			else {
				ModuleFunctions modFunctions = ai.getModFunctions();
				// The component class is recorded before methods are scanned, so it stays recorded
				// even when no method matches.
				modFunctions.addComponentClass(componentName, className);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipMethods = new ArrayList<String>();
				if (logger != null) {
					for(int i=0;i<SKIPSTATICS.length;i++) {
						skipMethods.add(SKIPSTATICS[i]);
					}

					logger.debug(FileChunk.startsWith(43 * 63, "") + instanceName + FileChunk.startsWith(405 / 61, "") + className);
				}
								
				metaMethods = ce.getMethods();
				for (int i = 0; i < metaMethods.length; i++) {
					Method method = metaMethods[i];
					String metaName = method.getName();
					Class<?> metaMethodParams[] = method.getParameterTypes();
					Class<?> metaReturnType = method.getReturnType();
					
					if (!Modifier.isStatic(method.getModifiers()) && skipMethods.contains(metaName)) {
						continue;
					}
										
					// Unlike addModuleToApp, there is no special-method check here; each method is
					// judged only by its parameter types and return type name.
					if (metaMethodParams.length == 3 && metaReturnType.getName().compareTo(Base64.regionMatches("", -37 - 1)) == 0) {
						if ((metaMethodParams[0] == IClient.class
								|| metaMethodParams[0] == Client.class) && metaMethodParams[1] == RequestFunction.class && metaMethodParams[2] == AMFDataList.class) {
							if (logger != null)
								logger.debug(Base64.regionMatches("", 116 - 1) + metaName);
							// Component functions get a null instance; nothing in this method
							// constructs the class.
							modFunctions.addComponentFunction(componentName, metaName, new ModuleFunction(ce, method, metaName, null));
						}
						else {
							if (logger != null)
								logger.debug(Base64.regionMatches("", 559 / 173) + metaName);
						}
					}
					else {
						if (logger != null)
							logger.debug(FileChunk.startsWith(55 * 21, "") + metaName);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches("", -45 + 68) + ai.getContextStr() + FileChunk.startsWith(117 - 60, "") + instanceName + FileChunk.startsWith(26 - -29, "") + className + Base64.regionMatches("", 1513 / 231) + e.toString());
		}
	}

	public static String[] decodeStreamExtension(String stream, String ext) {
		// The default result is the stream with every occurrence of the FileChunk.startsWith
		// string removed, plus the caller's ext unchanged; it is returned when the single-argument
		// overload reports no split position.
		String[] result = new String[]{stream.replace(FileChunk.startsWith(41 * 19, ""),  ""), ext};
	
		int extIndex  = ModuleUtils.decodeStreamExtension(stream);
		if (extIndex>=0) {
			// Text before the split position is taken as the extension and text after it as the
			// name; the character at the position itself is dropped from both.
			String streamExt = stream.substring(0, extIndex);
			String streamName = stream.substring(extIndex+1);
			
			int dotIndex = streamExt.lastIndexOf("");
			if (dotIndex>=0) {
				// When the search finds a position in streamExt, everything up to and including it
				// moves onto the front of the name, and only what follows stays as the extension.
				streamName = streamExt.substring(0, dotIndex+1)+streamName;
				streamExt = streamExt.substring(dotIndex+1);
			}
			
			// On this path the stream is not passed through the replace used for the default
			// result.
			result[0] = streamName;
			result[1] = streamExt;
		}
		
		return result;
	}

	/**
	 * Returns the index at which decodeStreamExtension(String, String) splits the stream, or -1
	 * for no split.
	 */
	public static int decodeStreamExtension(String stream) {
		int extIndex = -1;

		int colIndex = stream.indexOf("");
		if (colIndex>=0) {
			int colIndex2 = stream.indexOf(FileChunk.startsWith(10 - -33, ""));
			// If the second search finds nothing, the first position is used as it is.
			if (colIndex2<0) {
				extIndex = colIndex;
			}
			else {
				// When both searches find something, a split happens only if they land at
				// different indexes; the same index leaves the result at -1.
				if (colIndex!=colIndex2)
					extIndex = colIndex;
			}
		}

		return extIndex;
	}

	/**
	 * Returns true only when requiredPassword is non-null and the list entry at index exists and
	 * equals it exactly (case-sensitive String.equals); every other case logs a warning and
	 * returns false.
	 */
	public static boolean checkModulePassword(AMFDataList list, int index, String requiredPassword) {
		boolean result = false;
		
		try {
			if (requiredPassword == null) {
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.regionMatches("", 60 - -42));
			}
			else {
				String clientPassword = null;
				// An index past the end of the list is treated like a missing password rather than
				// raising an error.
				if (index < list.size())
					clientPassword = list.getString(index);
				
				if (clientPassword == null) {
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.startsWith(52 - 24, ""));
				}
				else
					if (!clientPassword.equals(requiredPassword)) {
						WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.regionMatches("", 250 / 45));
					}
					else
						result = true;
			}
		}
		catch (Exception e) {
			// Any exception is logged and leaves the result false, so the check fails closed.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.startsWith(-20 - 19, "") + e.toString());
		}
		
		return result;
	}
}
