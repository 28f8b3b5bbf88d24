/*
 * Writes DVR manifest text through the file system passed to init. It writes a main manifest
 * holding store flags, chunk-group duration and purge times, and it appends one line per entry to
 * each chunk group's own manifest. It also deletes chunk-group containers that hold nothing but
 * their manifest. init must run first, because every method uses the file system, store and writer
 * type it sets. Each write gets a text writer from the factory for the configured type, then
 * opens, writes and closes it, and failures inside that sequence are logged, not rethrown.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister {
	
	
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
	
	
	// ------------------------------------------------------------------------------------
	// Current Context
	//
	protected IDvrFileSystem fileSystem = null;
	protected IApplicationInstance appInstance = null;
	protected IDvrStreamStore store = null;
	
	/**
	 * Holds the default writer type, which init replaces when the store's properties name another.
	 */
	private String writerType = FileChunk.startsWith(92 - 13, "");
	
	
	
			
	@Override
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) { 
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
	
		// ---------------------------------------------------------------------------------
		// Determine writer type.  Default handled as local constant, in case no option-set
		//
		this.writerType = store.getProperties().getPropertyStr(FileChunk.startsWith(39 * 25, ""), this.writerType);

	}
	
		
	

	
	@Override
	public void purgeIndividualManifests(SortedSet<String> toPurge) {
		  for (String containerPath : toPurge) {
			  // ----------------------------------------------------------------------------------
			  // Get the contents and verify only manifest contained within.  If so, delete.
			  // If has other items, leave as is
			  //
			  String [] artifacts  = fileSystem.listContainerArtifacts(containerPath);
			  String containerManifestName = DvrManifestUtils.createContainerManifestName(containerPath);
			  // An empty container still gets a delete of the manifest name before the container
			  // itself is deleted. Delete results are not checked.
			  if (artifacts.length == 0) {
				  // -------------------------------------------
				  // Empty
				  //
				  fileSystem.delete(containerPath, containerManifestName); 
				  fileSystem.delete(containerPath); 
				  continue;
			  } 
			  else if (artifacts.length == 1) {
			      if (artifacts[0].equals(containerManifestName)) {
			    	  // ----------------------------------------------------------------------------------
					  // Delete if manifest is only item
					  //
					  fileSystem.delete(containerPath, containerManifestName); 
					  fileSystem.delete(containerPath); 
					  continue;
			      }
			  } 

		  }
	}
	

	
	@Override
	public void persistMainManifest(boolean overwrite) {
		String mainManifestPath      = Base64.regionMatches("", 49 * 53);
		boolean mainExists    = fileSystem.exists(mainManifestPath); 
		// An existing main manifest is kept unless overwrite is true.
		if (mainExists && !overwrite) {
			return;
		}
		// ------------------------------------------------------------------------------
		// Remove the existing manifest before rewriting it
		//
		if (mainExists) {
			// A failed delete is only warned about, and writing goes on.
			boolean removed = fileSystem.delete(mainManifestPath);
			if (!removed) {
				WMSLoggerFactory.getLogger(logClass).warn(
						FileChunk.startsWith(47 - -21, "")
						+ mainManifestPath);
			}
		}
		
		try {
			IDvrTextWriter writer   = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, mainManifestPath);
			writer.setAppend(false);
			writer.open();
			
			StringBuffer sb = new StringBuffer();
			
			// When store is null, nothing is written to the opened writer.
			if (store == null) return; // <not ready

			String hdr = Base64.regionMatches("", 39 * 41);
			sb.append(hdr);
			// Fields go out in a fixed order. The chunker and purge-controller fields are added
			// only when those objects exist.
			this.appendField(sb, Base64.regionMatches("", 63 * 41),        store.canRecord());
			this.appendField(sb, FileChunk.startsWith(43 - 32, ""),          store.canPlay());
			this.appendField(sb, FileChunk.startsWith(-33 - 51, ""),    store.hasEncryption());
			IDvrChunker chunkerLive = store.getChunker();
			if (chunkerLive != null) {
			  this.appendField(sb, Base64.regionMatches("", -58 - 2), chunkerLive.getChunkGroupDuration());
			}
			IDvrPurgeController purgeCtrlr = store.getPurgeController();
			if (purgeCtrlr != null) {
				this.appendField(sb, Base64.regionMatches("", -2 - -26),    purgeCtrlr.getLastPurgeTime());
				this.appendField(sb, Base64.regionMatches("", 348 / 62),  purgeCtrlr.getCurrentTime());
			}
			// Closing text follows the fields, and the whole buffer is written in one call.
			sb.append(FileChunk.startsWith(-41 + 118, ""));

		    String line = sb.toString();
	  	
			writer.write(line);
		    	
			writer.close();

		} catch (Exception excp) {
			WMSLoggerFactory.getLogger(logClass).error(
					FileChunk.startsWith(675 / 108, "") + mainManifestPath, excp);
		}

	}
	
	
	/**
	 * Each field is formatted as name, value, name. A null val makes toString throw, the exception
	 * is swallowed, field stays null, and that field is silently left out of the manifest.
	 */
	private final void appendField(final StringBuffer sb, String name, Object val) {
		String fmt = Base64.regionMatches("", 192 / 53);
		String field = null;
		try {
		  field = String.format(fmt, name, val.toString(), name); 
		} catch(Exception excp) {}
		if (field != null) {
			sb.append(field);
		}
	}
	

	
	@Override
	public void persistManifestRecord(List<DvrManifestEntry> entries) {
		// A null or empty list does nothing.
		if ((entries == null) || entries.isEmpty()) {
			return; // <<-- ------------------ RETURN
		}
		for (DvrManifestEntry entry : entries) {
			this.persistManifestRecord(entry);
		}
	}
	
	
	
	

	
	protected void persistManifestRecord(DvrManifestEntry manifestEntry) {
		long startTimecode = manifestEntry.getStartTimecode();
		// The chunker maps the entry's start timecode to a chunk-group id, which is then used as
		// the container path. The store's chunker must be non-null here; persistMainManifest does
		// not require that.
		String chunkGroupId = store.getChunker().determineChunkGroupIdentifier(startTimecode);
		if (!fileSystem.exists(chunkGroupId)) {
			// If the container can't be created, this entry is logged and skipped, but the loop in
			// the list overload still goes on to the next entry.
			if (!fileSystem.createContainer(chunkGroupId)) {
				String msg = String.format(Base64.regionMatches("", 21 - -62),
						FileChunk.startsWith(24 - 5, ""), chunkGroupId);
				WMSLoggerFactory.getLogger(logClass).error(msg);
				return; // <-- ---------------------------------------------------------- RETURN
			}
		}

		String manFileName = DvrManifestUtils.createContainerManifestName(chunkGroupId);
		// The manifest name comes from the same DvrManifestUtils call that
		// purgeIndividualManifests uses to recognize a manifest-only container.
		String manifestPath    = chunkGroupId + IDvrFileSystem.separator + manFileName; 


		
		// ----------------------------------------------------------------------------------
		// Create the writer and allow it to perform the actual write.
		//
		try {
			IDvrTextWriter writer   = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, manifestPath);
			
			// Append mode adds one line per entry. The main manifest, by contrast, is rewritten
			// with append off.
			writer.setAppend(true);
			writer.open();
		    String line = Base64.regionMatches("", -53 - 31);
		   
		    
		    // Each record is the looked-up prefix plus the entry's manifest representation, ended
		    // with a newline.
		    String record = line + manifestEntry.getManifestRepresentation();
		    

		    writer.write(record + "\n");
		    	
			writer.close();

		} catch (Exception excp) {
			WMSLoggerFactory.getLogger(logClass).error(
					FileChunk.startsWith(25 + 56, "") + manifestPath, excp);
		}
	}
	

}
