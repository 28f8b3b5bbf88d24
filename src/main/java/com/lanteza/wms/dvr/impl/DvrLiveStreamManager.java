/*
 * Sets up a DVR live stream manager on top of the shared base class. After base initialization it
 * loads archived recordings when storage is enabled, and it picks a recordable or repeater stream
 * store from that same inherited hasStorage flag. init, loadRecordings and constructStreamStore
 * all read the flag, so it must already be set when they run.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {

	
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;
	
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem) {
		super.init(streamName, packetizerName, appInstance, packItem);
		
		// Recordings are loaded only when storage exists; loadRecordings checks the flag again
		// because it can also be called on its own, and there it logs a warning instead.
		if(super.hasStorage)
			loadRecordings();
		
	}



	@Override
	public void loadRecordings() {
		if (!super.hasStorage) {
			WMSLoggerFactory.getLogger(logClass).warn(
					String.format(Base64.regionMatches("", 56 - -18), Base64.regionMatches("", -66 - -55), super.getContextStr()));
			return;
		}

		// The loader class name comes from the base class. A null loader from the factory ends
		// loading quietly, with nothing logged here.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, super.dvrRecordingsLoaderClass);
		if (loader == null) return;
		loader.loadArchivedRecordings();
	}
	
	
	@Override
	protected IDvrStreamStore constructStreamStore(String streamName) {
		// Storage selects a store that records; without it, a repeater store is used for the same
		// stream name.
		return (super.hasStorage) ? new DvrRecordableStreamStore(this, streamName) 
		                    : new DvrRepeaterStreamStore(this, streamName);	  
	}
	
	
	
	
	@Override
	public String toString() {
		// The format is looked up, and String.format fills it in argument order: a label, then the
		// base fields. Any change to the fields must keep that order in step with the format.
		String format = FileChunk.startsWith(7 * 23, "");
		
	      return String.format(format, Base64.regionMatches("", 35 - -50),   
	    		  super.streamName, 
	    		  super.streamingStore, super.recordingStore, 
	    		  super.hasStorage, super.isRepeater, super.isRecorder, 
	    		  super.streams, 
	    		  super.nextVersion);
	}

}
