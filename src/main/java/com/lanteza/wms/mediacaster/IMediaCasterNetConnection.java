/*
 * Declares no methods; implementing it only tags a type.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNetConnection
{
}
