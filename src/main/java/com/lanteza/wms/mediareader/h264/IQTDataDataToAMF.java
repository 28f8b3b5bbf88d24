/*
 * Declares a conversion of a byte range taken from a data track into a new byte array.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak dataTrack, byte[] buffer, int offset, int len);
}
