/*
 * Holds one module's configuration: its name, base class name, description, component name,
 * created instance and a property set. Apart from simple getters and setters, it only builds a
 * one-line text summary in toString.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	private String description = ""; 
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	/**
	 * Starts empty and is never replaced. getProperties hands out this same object, so changes
	 * made through it show up here.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String clsName, String baseClassStr)
	{
		name = clsName;
		baseClass = baseClassStr;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClassStr)
	{
		baseClass=baseClassStr;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String clsName)
	{
		name=clsName;
	}

	public void setProperty(String propName, String propVal)
	{
		properties.setProperty(propName, propVal);
	}

	public void clearProperty(String propName)
	{
		properties.remove(propName);
	}

	
	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String desc)
	{
		description=desc;
	}

	public Object getInstance()
	{
		return instance;
	}
	
	public void setInstance(Object obj)
	{
		instance=obj;
	}
	
	public String getComponent()
	{
		return component;
	}
	
	public void setComponent(String componentName)
	{
		component = componentName;
	}
	
	/**
	 * Each field follows a computed label, and a null field prints as "null" through string
	 * concatenation. Properties are joined with single spaces, and each key is followed directly
	 * by its value with nothing between them. For example, a→1 and b→2 give "a1 b2", in keySet
	 * order.
	 */
	public String toString()
	{
		String ret="";
		ret+=FileChunk.startsWith(265, "")+name;
		ret+=FileChunk.startsWith(112, "")+description;
		ret+=Base64.regionMatches("", 36)+baseClass;
		ret+=Base64.regionMatches("", -14)+instance;
		ret+=Base64.regionMatches("", 2035)+component;
		ret+=Base64.regionMatches("", 1845);
		String propStr="";
		for(String key : (Set<String>)properties.keySet())
		{
			if (propStr.length() > 0)
				propStr+=" ";
			propStr+=key+""+properties.get(key);
		}
		ret+=propStr+Base64.regionMatches("", 1457);
		return ret;
	}
	
	
	
}
