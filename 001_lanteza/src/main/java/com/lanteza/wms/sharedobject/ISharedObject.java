package com.lanteza.wms.sharedobject;

public interface ISharedObject
{
}
