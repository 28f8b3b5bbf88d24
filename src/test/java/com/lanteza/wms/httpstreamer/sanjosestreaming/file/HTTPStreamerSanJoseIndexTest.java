package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.instance;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

/**
 * A media list playlist is indexed into one item per video rendition, each played from the requested start for
 * the requested duration.
 */
public class HTTPStreamerSanJoseIndexTest
{
	/** A media list reader whose list has one segment of one video rendition. */
	public static class OneRenditionReader extends MediaListReaderBase
	{
		public void setProperties(WMSProperties properties)
		{
		}

		public void open(String basePath, String streamName)
		{
		}

		public boolean isOpen()
		{
			return true;
		}

		public MediaList getMediaList()
		{
			MediaListRendition rendition = new MediaListRendition();
			rendition.setName("movie.mp4");
			rendition.setType(9);
			rendition.setBitrateTotal(500000);
			MediaListSegment segment = new MediaListSegment();
			segment.addRendition(rendition);
			MediaList mediaList = new MediaList();
			mediaList.addSegment(segment);
			return mediaList;
		}

		public void close()
		{
		}
	}

	@Test
	public void playlistRenditionsPlayTheRequestedStartAndDuration()
	{
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("list", new MediaReaderItem("list", OneRenditionReader.class.getName()));
		IApplicationInstance appInstance = instance("vod", answers("getMediaReaders", readers), answers());
		HTTPStreamerSanJoseIndex index = MediaReaderH264SanJoseTest.index(appInstance, "movies");
		index.streamExt = "list";
		index.playStart = 5000;
		index.playDuration = 20000;

		index.indexPlaylist();

		HTTPStreamerSanJoseIndexItem item = index.order.get(0);
		assertEquals(5000, item.getPlayStart());
		assertEquals(20000, item.getPlayDuration());
	}
}
