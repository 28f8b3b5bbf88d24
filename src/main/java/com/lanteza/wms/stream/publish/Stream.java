/*
 * Publishes a named stream from a playlist on a daemon worker thread. play() queues items and
 * starts the worker on first use. run() opens each item as a live or file provider and pumps it
 * through the Publisher until the provider reports it is done, then advances. The playlist, index,
 * current item and provider are shared with the worker under lock. close() stops the loop, closes
 * the provider and unpublishes.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class Stream implements Runnable
{
	/**
	 * Start values for play(). -2 uses the live stream of that name if one exists and otherwise
	 * reads it as a file. -1 only accepts a live stream, and the open fails without one.
	 */
	public static final int START_LIVE_OR_VOD = -2;
	public static final int START_LIVE = -1;

	private Publisher publisher = null;
	private String name = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * -1 before the first advance, so the first advance lands on 0.
	 */
	private int currentIndex = -1;
	/**
	 * Null means the worker's next pass must advance to a new item before opening.
	 */
	private PlaylistItem currentItem = null;
	private IPublishingProvider currentProvider = null;
	private boolean repeat = false;
	private int timeOffsetBetweenItems = 0;
	private boolean sendOnMetadata = true;
	/**
	 * Milliseconds slept between play calls. Idle waits use ten times this, 250 ms by default.
	 */
	private int sleepTime = 25;
	private boolean running = false;
	private boolean closed = false;
	private Thread worker = null;
	/**
	 * Guards the playlist, index, item, provider and flags that play(), close() and the worker
	 * share.
	 */
	private Object lock = new Object();

	public static Stream createInstance(IVHost vhost, String applicationName, String streamName)
	{
		Publisher publisher = Publisher.createInstance(vhost, applicationName);
		if (publisher == null)
			return null;
		return new Stream(publisher, streamName);
	}

	public static Stream createInstance(IVHost vhost, String applicationName, String appInstanceName, String streamName)
	{
		Publisher publisher = Publisher.createInstance(vhost, applicationName, appInstanceName);
		if (publisher == null)
			return null;
		return new Stream(publisher, streamName);
	}

	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher == null)
			return null;
		return new Stream(publisher, streamName);
	}

	protected Stream(Publisher publisher, String name)
	{
		this.publisher = publisher;
		this.name = name;
		// Publishing starts here, before any item is queued.
		publisher.publish(name);
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public String getName()
	{
		return name;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean play(String itemName, int start, int length, boolean reset)
	{
		synchronized(lock)
		{
			// Once close() has run, items are refused and false is returned.
			if (closed)
				return false;
			// A reset drops the current provider and the whole playlist. The worker's next pass
			// then advances to index 0 of the new list.
			if (reset)
			{
				closeProvider();
				playlist.clear();
				currentIndex = -1;
				currentItem = null;
			}
			PlaylistItem item = new PlaylistItem(itemName, start, length, playlist.size());
			playlist.add(item);
			// The worker is created only once. Later calls only notifyAll, so a waiting worker
			// sees the new item without sitting out its timeout.
			if (worker == null)
			{
				running = true;
				worker = new Thread(this, "PublishStream-" + name);
				worker.setDaemon(true);
				worker.start();
			}
			lock.notifyAll();
		}
		return true;
	}

	private void closeProvider()
	{
		if (currentProvider != null)
			currentProvider.close();
		currentProvider = null;
	}

	private IPublishingProvider openItem(PlaylistItem item)
	{
		// Each item's timecodes continue from the highest the publisher has written, plus the gap
		// between items. For example, a max of 60000 with a 500 gap gives 60500. The gap is left
		// out only when nothing has been written and the index is not past 0.
		long timeOffset = publisher.getMaxTimecode();
		if (timeOffset > 0 || currentIndex > 0)
			timeOffset += timeOffsetBetweenItems;

		IPublishingProvider provider = null;
		int start = item.getStart();
		// -1 and -2 first look for a live stream of that name in the app instance. Without one, -1
		// fails the open with null, while -2 falls through to a file reader.
		if (start == START_LIVE || start == START_LIVE_OR_VOD)
		{
			if (publisher.getAppInstance().getStreams().getStream(item.getName()) != null)
				provider = new PublishingProviderLive(publisher, timeOffset, item.getName());
			else if (start == START_LIVE)
				return null;
		}

		if (provider == null)
		{
			provider = new PublishingProviderMediaReader(publisher, timeOffset, item.getName());
			// Start and length are seconds, converted to milliseconds: start 30 seeks to 30000.
			// Zero or negative values mean no seek and no duration limit.
			if (start > 0)
				provider.seek(start * 1000L);
		}

		if (item.getLength() > 0)
			provider.setDuration(item.getLength() * 1000L);
		provider.setSendOnMetadata(sendOnMetadata);
		provider.setRealTimeStartTime(System.currentTimeMillis());
		return provider;
	}

	/**
	 * Moves to the next entry, wrapping to 0 only when repeat is on. It returns false on an empty
	 * list, or at the end without repeat, and then leaves the index unchanged.
	 */
	private boolean advance()
	{
		if (playlist.size() == 0)
			return false;
		int nextIndex = currentIndex + 1;
		if (nextIndex >= playlist.size())
		{
			if (!repeat)
				return false;
			nextIndex = 0;
		}
		currentIndex = nextIndex;
		currentItem = playlist.get(currentIndex);
		return true;
	}

	public void run()
	{
		// Counts opens that failed in a row. Reaching the playlist size means every item failed in
		// turn, so the loop waits rather than spinning.
		int failedOpens = 0;
		while (true)
		{
			IPublishingProvider provider = null;
			synchronized(lock)
			{
				if (!running)
					break;
				if (currentProvider == null)
				{
					// Nothing to play: wait up to 250 ms by default, or until play() or close()
					// calls notifyAll.
					if (currentItem == null && !advance())
					{
						try
						{
							lock.wait(sleepTime * 10);
						}
						catch (InterruptedException e)
						{
							break;
						}
						continue;
					}
					// An exception while opening is logged and treated like a null provider.
					try
					{
						currentProvider = openItem(currentItem);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Stream.class).error("Stream.run[" + name + "]: " + e.toString());
						currentProvider = null;
					}
					if (currentProvider == null)
					{
						// Clearing the item makes the next pass advance past the one that failed.
						currentItem = null;
						failedOpens++;
						if (failedOpens >= playlist.size())
						{
							failedOpens = 0;
							// Without repeat, parking the index at the end makes advance return
							// false, so the failed items are not retried in a cycle.
							if (!repeat)
								currentIndex = playlist.size();
							try
							{
								lock.wait(sleepTime * 10);
							}
							catch (InterruptedException e)
							{
								break;
							}
						}
						continue;
					}
					failedOpens = 0;
				}
				// play runs under lock, so play(), close() and resets wait while a provider writes
				// its batch.
				provider = currentProvider;

				boolean playing = false;
				try
				{
					playing = provider.play(publisher);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Stream.class).error("Stream.run[" + name + "]: " + e.toString());
				}

				// A provider that returns false or throws is finished. It is closed and the item
				// is cleared, so the next pass advances.
				if (!playing && provider == currentProvider)
				{
					closeProvider();
					currentItem = null;
				}
			}

			try
			{
				// Sleeping outside the lock lets play() and close() take it between batches. An
				// interrupt ends the worker.
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	/**
	 * The worker sees running false on its next pass and exits. The publisher is unpublished and
	 * closed after the lock is released.
	 */
	public void close()
	{
		synchronized(lock)
		{
			running = false;
			closed = true;
			closeProvider();
			lock.notifyAll();
		}
		publisher.unpublish();
		publisher.close();
	}

	/**
	 * Reads the worker under lock, closes, then waits up to 10 seconds for the worker to end. An
	 * interrupt only ends the wait early.
	 */
	public void closeAndWait()
	{
		Thread thread = null;
		synchronized(lock)
		{
			thread = worker;
		}
		close();
		// Skipping the join on the worker itself avoids it waiting the full timeout on its own
		// thread.
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join(10000);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
