/*
 * Binds a manifest to a store. initialize copies the store's context string, so a null store
 * leaves the context unset.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Manifest of a store whose entries arrive from a repeater origin: kept in memory only.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	protected IDvrStreamStore store = null;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super();
		this.store = store;
	}

	@Override
	public void initialize()
	{
		if (store != null)
			setContextStr(store.getContextStr());
	}
}
