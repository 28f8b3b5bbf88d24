/*
 * Base for video packetizers; only sets the inherited baseType tag.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase {

	public RTPPacketizerVideoBase() {
		super();
		baseType=FileChunk.startsWith(112 + 42, "");
	}

}
