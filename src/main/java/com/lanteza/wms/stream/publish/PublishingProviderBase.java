/*
 * Shared flag telling providers whether to send onMetadata; it defaults to true.
 */
package com.lanteza.wms.stream.publish;

public class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
