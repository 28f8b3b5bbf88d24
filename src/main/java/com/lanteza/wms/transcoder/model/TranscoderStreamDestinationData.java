/*
 * Data element of a destination: it keeps only the back-reference to its owner and describes
 * itself with constant text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		return Base64.regionMatches("", -40 - -61);
	}
}
