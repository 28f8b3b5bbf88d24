/*
 * Checks that a media caster player plays only while its viewer stream is open and a source stream
 * with the same name is in the shared stream map. The test first plays without a source, then adds
 * one, then closes the viewer, and compares play() results across those steps.
 */
package com.lanteza.wms.stream.mediacaster;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;
import java.util.HashMap;

import org.junit.Test;

/**
 * A player of a media caster stream plays once the caster's source stream is in the application's stream map.
 */
public class MediaStreamMediaCasterPlayTest
{
	@Test
	public void playsWhenSourceStreamIsPublished()
	{
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getMediaCasterList", new MediaCasterList());
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getVHost", stub(IVHost.class, vhostAnswers));
		appAnswers.put("getStreamProperties", new WMSProperties());
		MediaStreamMap streams = new MediaStreamMap(stub(IApplicationInstance.class, appAnswers));

		MediaStreamDisconnected viewer = new MediaStreamDisconnected();
		viewer.init(streams, 1, new WMSProperties());
		viewer.setMediaCasterPlay(false);
		MediaStreamMediaCasterPlay player = new MediaStreamMediaCasterPlay();
		player.init(viewer, streams);
		viewer.setPlayer(player);
		viewer.setPlay(true);
		viewer.setOpen(true);
		viewer.setName("cam1");

		// init ties the player to the viewer as its parent.
		assertSame(viewer, player.getParent());
		// No stream named "cam1" other than the viewer exists yet, so play fails.
		assertFalse(player.play());

		MediaStreamDisconnected source = new MediaStreamDisconnected();
		source.init(streams, 2, new WMSProperties());
		source.setName("cam1");
		// init with the shared map puts the source in it; naming it "cam1" lets the player find
		// it.
		assertTrue(player.play());

		viewer.setOpen(false);
		// A closed viewer fails even though the source is still present.
		assertFalse(player.play());
	}
}
