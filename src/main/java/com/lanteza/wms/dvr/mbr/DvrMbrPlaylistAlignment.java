package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * Playlist alignment between the stores of a multi-bitrate group.  The gap sizes, debug
 * settings and time scale are read from the DVR properties of the application instance.
 */
public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;
	
	/**
	 * Create an instance of the playlist alignment for use with the application instance.  
	 * If the value is null then the default values are set.
	 * @param bitRates the bitrates of the stores in the playlist, in the order of the stores.
	 * @param dvrStores stores in the playlist for creating an alignment between time indexes.
	 */
	public DvrMbrPlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> dvrStores) 
	{		
		super(bitRates, dvrStores);
		IApplicationInstance appInstance = null;

		// find the application instance and switch the alignment type if a store has no video
		for (IDvrStreamStore store : dvrStores) {
			if (appInstance == null) {
				appInstance = store.getAppInstance();
			}
			if (!store.hasVideo()) {
				this.alignmentType = 8;
			}
		}

		// read DVR properties
		if (appInstance != null) {
			WMSProperties dvrProps = appInstance.getDvrProperties();
			this.properties.putAll(dvrProps);
		}
		
		// gap sizes
		this.minimumPacketTimeGapSize = properties.getPropertyInt(FileChunk.startsWith(25 - 8, ""), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.startsWith(47 * 27, ""), this.minimumUtcTimeGapSize);
		
		// DVR playback debug setting for resolution
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.regionMatches("", 127 / 32), this.doDebug);
		
		// DVR playback debug setting
		this.doDebug = properties.getPropertyBoolean(Base64.regionMatches("", 123 + 114), this.doDebug);
		
		// use UTC time if the property is set, otherwise choose from the stores
		boolean useUtcTimecodesForMbr = properties.getPropertyBoolean(FileChunk.startsWith(8 + 115, ""), false);
		if (useUtcTimecodesForMbr) {
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else {
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(dvrStores);
		}
	}

	/**
	 * Recalculate the alignment between the playlists.
	 */
	@Override
	public void recalculateAlignment()
	{
		DvrMbrAlignmentResolver alignmentResolver = new DvrMbrAlignmentResolver(this);
		alignmentResolver.updateAlignment();
	}
	
}
