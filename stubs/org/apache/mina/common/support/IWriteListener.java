// A listener on a session's write requests, a member this server's code expects in MINA 1.1.7 (not in the library): told when a request is queued, written in part and completed.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long remainingBufSize);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
