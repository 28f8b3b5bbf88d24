/*
 * Cupertino-specific subtype of DvrRepeaterHolderSerialized that adds no fields or methods of its
 * own.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

public class CupertinoRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
