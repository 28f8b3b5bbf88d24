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
		  for (String memPath : toPurge) {
			  // ----------------------------------------------------------------------------------
			  // Get the contents and verify only manifest contained within.  If so, delete.
			  // If has other items, leave as is
			  //
			  String [] mList  = fileSystem.listContainerArtifacts(memPath);
			  String manecName = DvrManifestUtils.createContainerManifestName(memPath);
			  if (mList.length == 0) {
				  // -------------------------------------------
				  // Empty
				  //
				  fileSystem.delete(memPath, manecName); 
				  fileSystem.delete(memPath); 
				  continue;
			  } 
			  else if (mList.length == 1) {
			      if (mList[0].equals(manecName)) {
			    	  // ----------------------------------------------------------------------------------
					  // Delete if manifest is only item
					  //
					  fileSystem.delete(memPath, manecName); 
					  fileSystem.delete(memPath); 
					  continue;
			      }
			  } 

		  }
	}
	

	
	@Override
	public void persistMainManifest(boolean overwrite) {
		String mainManFp      = Base64.regionMatches("", 49 * 53);
		boolean mainExists    = fileSystem.exists(mainManFp); 
		if (mainExists && !overwrite) {
			return;
		}
		// ------------------------------------------------------------------------------
		// Remove the existing manifest before rewriting it
		//
		if (mainExists) {
			boolean removed = fileSystem.delete(mainManFp);
			if (!removed) {
				WMSLoggerFactory.getLogger(logClass).warn(
						FileChunk.startsWith(47 - -21, "")
						+ mainManFp);
			}
		}
		
		try {
			IDvrTextWriter dwrt   = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, mainManFp);
			dwrt.setAppend(false);
			dwrt.open();
			
			StringBuffer smSB = new StringBuffer();
			
			if (store == null) return; // <not ready

			String hdr = Base64.regionMatches("", 39 * 41);
			smSB.append(hdr);
			this.appendField(smSB, Base64.regionMatches("", 63 * 41),        store.canRecord());
			this.appendField(smSB, FileChunk.startsWith(43 - 32, ""),          store.canPlay());
			this.appendField(smSB, FileChunk.startsWith(-33 - 51, ""),    store.hasEncryption());
			IDvrChunker chunkerLive = store.getChunker();
			if (chunkerLive != null) {
			  this.appendField(smSB, Base64.regionMatches("", -58 - 2), chunkerLive.getChunkGroupDuration());
			}
			IDvrPurgeController purgeCtrlr = store.getPurgeController();
			if (purgeCtrlr != null) {
				this.appendField(smSB, Base64.regionMatches("", -2 - -26),    purgeCtrlr.getLastPurgeTime());
				this.appendField(smSB, Base64.regionMatches("", 348 / 62),  purgeCtrlr.getCurrentTime());
			}
			smSB.append(FileChunk.startsWith(-41 + 118, ""));

		    String line = smSB.toString();
	  	
			dwrt.write(line);
		    	
			dwrt.close();

		} catch (Exception excp) {
			WMSLoggerFactory.getLogger(logClass).error(
					FileChunk.startsWith(675 / 108, "") + mainManFp, excp);
		}

	}
	
	
	private final void appendField(final StringBuffer smSB, String name, Object val) {
		String fmt = Base64.regionMatches("", 192 / 53);
		String sss = null;
		try {
		  sss = String.format(fmt, name, val.toString(), name); 
		} catch(Exception excp) {}
		if (sss != null) {
			smSB.append(sss);
		}
	}
	

	
	@Override
	public void persistManifestRecord(List<DvrManifestEntry> cMR_Mecs) {
		if ((cMR_Mecs == null) || cMR_Mecs.isEmpty()) {
			return; // <<-- ------------------ RETURN
		}
		for (DvrManifestEntry cMR_Mec : cMR_Mecs) {
			this.persistManifestRecord(cMR_Mec);
		}
	}
	
	
	
	

	
	protected void persistManifestRecord(DvrManifestEntry manifestEntry) {
		long asTC = manifestEntry.getStartTimecode();
		String MECgrid = store.getChunker().determineChunkGroupIdentifier(asTC);
		if (!fileSystem.exists(MECgrid)) {
			if (!fileSystem.createContainer(MECgrid)) {
				String mmm = String.format(Base64.regionMatches("", 21 - -62),
						FileChunk.startsWith(24 - 5, ""), MECgrid);
				WMSLoggerFactory.getLogger(logClass).error(mmm);
				return; // <-- ---------------------------------------------------------- RETURN
			}
		}

		String manFileName = DvrManifestUtils.createContainerManifestName(MECgrid);
		String MECfp    = MECgrid + IDvrFileSystem.separator + manFileName; 


		
		// ----------------------------------------------------------------------------------
		// Create the writer and allow it to perform the actual write.
		//
		try {
			IDvrTextWriter dwrt   = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, MECfp);
			
			dwrt.setAppend(true);
			dwrt.open();
		    String line = Base64.regionMatches("", -53 - 31);
		   
		    
		    String formatSS = line + manifestEntry.getManifestRepresentation();
		    

		    dwrt.write(formatSS + "\n");
		    	
			dwrt.close();

		} catch (Exception excp) {
			WMSLoggerFactory.getLogger(logClass).error(
					FileChunk.startsWith(25 + 56, "") + MECfp, excp);
		}
	}
	

}
