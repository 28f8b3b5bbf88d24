/*
 * Holds AMF3 class traits: the class name, the dynamic and externalizable flags, and the member
 * names.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMF3Traits
{
	public String className = "";
	public boolean dynamic = false;
	public boolean externalizable = false;
	public List<String> members = new ArrayList<String>();
}
