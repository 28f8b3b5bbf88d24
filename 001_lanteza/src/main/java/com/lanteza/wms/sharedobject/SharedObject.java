package com.lanteza.wms.sharedobject;

public class SharedObject
{
}
