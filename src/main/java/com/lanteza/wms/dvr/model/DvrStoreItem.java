package com.lanteza.wms.dvr.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

/**
 * 
 * The DVR store item object
 *
 */
public class DvrStoreItem
{
	private String name=null;
	private String description="";
	private WMSProperties properties=new WMSProperties();
	private String baseClass="";
	
	/**
	 * DVR store item constructor
	 * 
	 * @param name
	 * Name of the DVR item / store
	 */
	public DvrStoreItem(String name)
	{
		this.name=name;
	}

	/**
	 * 
	 * Returns the DVR store item name
	 * 
	 * @return
	 * The store item name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * 
	 * Sets the DVR store item name
	 * 
	 * @param name
	 * The store item name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the DVR store item description
	 * 
	 * @return
	 * The store item description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the DVR store description
	 * 
	 * @param description
	 * The store description
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Gets the DVR store item default properties
	 * 
	 * @return
	 * The default properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Sets the store item default properties
	 * 
	 * @param properties
	 * The default properties
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Gets the base store item class name.
	 * 
	 * @return
	 * The class base name
	 */
	public String getBaseClass()
	{
		return baseClass;
	}

	/**
	 * Sets the store item base class name.
	 * 
	 * @param baseClass
	 * The class base name
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	public String toString()
	{
		return String.format(
				Base64.regionMatches("", 43 + 41)
				, name
				,description
				,baseClass
				,properties
		);
	}
}
