/*
 * Sets up a multi-bitrate playlist alignment over a list of stream stores. It merges the
 * application's DVR properties into its own, reads gap sizes and debug flags from them, and
 * chooses the alignment type and time scale from the stores. Recalculation hands the work to a new
 * DvrMbrSimpleAlignmentResolver built around this alignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	public DvrMbrSimplePlaylistAlignment(List<Long> bitrateList, List<IDvrStreamStore> storeList)
	{
		super(bitrateList, storeList);

		IApplicationInstance appInstance = null;
		// The app instance comes from the first store that returns one, and any store without
		// video sets the alignment type to 8.
		for (IDvrStreamStore store : storeList)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (store.hasVideo() == false)
				this.alignmentType = 8;
		}
		
		if (appInstance != null)
		{
		    WMSProperties dvrProps = appInstance.getDvrProperties();
            this.properties.putAll(dvrProps);
        }
		
		this.minimumPacketTimeGapSize = this.properties.getPropertyInt(FileChunk.startsWith(55 * 45, ""), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = this.properties.getPropertyInt(FileChunk.startsWith(325 / 58, ""), this.minimumUtcTimeGapSize);
		// This is read before doDebug is updated, so its default is the inherited doDebug value,
		// not the property read on the next line.
		this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(FileChunk.startsWith(53 * 35, ""), this.doDebug);
		this.doDebug = this.properties.getPropertyBoolean(Base64.regionMatches("", 75 + 81), this.doDebug);
	    
		// A true boolean property forces UTC time; otherwise DvrMbrUtils picks the time scale from
		// the stores.
		if (this.properties.getPropertyBoolean(FileChunk.startsWith(55 - 50, ""), false))
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(storeList);
    }
	
	@Override
	public void recalculateAlignment()
	{
		// A fresh resolver is made on each call, so it rereads its logging flags from this
		// alignment's properties.
		DvrMbrSimpleAlignmentResolver simpleAlignmentResolver = new DvrMbrSimpleAlignmentResolver(this);
		simpleAlignmentResolver.updateAlignment();
	}
}
