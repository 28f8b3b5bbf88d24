/*
 * Subclass of DvrRepeaterHolderSerialized that adds nothing beyond its own type name.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

public class SanJoseRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
