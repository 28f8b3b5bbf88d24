/*
 * Reader contract: indexFile scans media into an index item, fillChunk fills a chunk for one index
 * pair, and close ends reading.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexPair, LiveStreamPacketizerSanJoseChunk chunk);
	public void close();
}
