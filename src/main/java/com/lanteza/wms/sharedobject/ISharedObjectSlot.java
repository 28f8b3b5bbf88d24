/*
 * Exposes one shared object slot's name and its AMF value.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;

public interface ISharedObjectSlot
{
	public String getName();
	public AMFData getData();
}
