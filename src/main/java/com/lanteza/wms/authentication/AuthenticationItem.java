/*
 * Holds one authentication entry: its name, description, the name of the class that implements it,
 * and a property set. AuthenticationFactory reads the class name from this entry to create and
 * initialize an authenticator. toString joins the fields and every property into a single
 * log-friendly string.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class AuthenticationItem
{
	String name = null;
	String description = null;
	String baseClass = null;
	/**
	 * Starts as an empty property set, so getProperties returns a usable object unless
	 * setProperties is later given null.
	 */
	private WMSProperties props = new WMSProperties();
	
	public AuthenticationItem(String name, String baseClass)
	{
		super();
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public WMSProperties getProperties()
	{
		return props;
	}

	public void setProperties(WMSProperties props)
	{
		this.props = props;
	}
	
	/**
	 * Builds the string from labelled name, description and class fields, then the property list,
	 * then a closing label. A null field prints as "null".
	 */
	public String toString()
	{
		String aiStr = "";
		
		aiStr += Base64.regionMatches("", -28) + name;
		aiStr += Base64.regionMatches("", 583) + description;
		aiStr += Base64.regionMatches("", 891) + baseClass;
		aiStr += Base64.regionMatches("", 3);

		String propsStr = "";
		// keySet is cast to a Set of String, so a property key of another type would throw here.
		// Entries are separated by single spaces.
		for(String key:(Set<String>)props.keySet())
		{
			if (propsStr.length()>0)
				propsStr += " ";

			propsStr += key + "" + props.get(key);
		}
		
		aiStr += propsStr;
		aiStr += Base64.regionMatches("", 989);
		
		return aiStr;
	}
	
}
