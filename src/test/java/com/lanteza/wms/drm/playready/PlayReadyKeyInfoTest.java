package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayReadyKeyInfoTest
{
	@Test
	public void cloneKeepsHeaderFields() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setLicenseURL("http://localhost/license");
		keyInfo.setWRMDSID("dsid");
		keyInfo.setWRMHeaderXMLNS("urn:header");
		keyInfo.setWRMHeaderVersion("4.1.0.0");
		keyInfo.setWRMCustomAttributeXMLNS("urn:custom");
		keyInfo.addWRMCustomAttribute("name", "value");

		PlayReadyKeyInfo clone = (PlayReadyKeyInfo) keyInfo.clone();
		assertEquals(keyInfo, clone);
		assertEquals(keyInfo.getWRMCustomAttributes(), clone.getWRMCustomAttributes());
		assertEquals(keyInfo.getWRMHeaderStr(), clone.getWRMHeaderStr());
	}
}
