/*
 * Watches the live streams of media casters for health problems and forces resets of the casters
 * behind unhealthy streams. onAppStart reads tuning values from the application properties and
 * registers this object as the media caster validator. Each validation pass then calls
 * onValidateMediaCaster once per caster, and each call can add a caster to the shared badStreams
 * set. onValidateMediaCastersStop drains that set and resets the affected casters. There are two
 * reset modes: each bad caster alone, or every caster whose stream shares a name group with a bad
 * one.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults used when the application properties give no value. onAppStart overwrites them, and
	 * getStreamMonitor copies them into each new monitor.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;	
	protected int streamMonitorVideoTCPosTolerance = 3000;
	/**
	 * The negative tolerances are lower bounds, and the positive ones are upper bounds.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;		
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;		
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;	
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * When true, onValidateMediaCastersStop resets whole name groups rather than only the bad
	 * casters.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per stream. It is guarded by its own lock, filled lazily by
	 * getStreamMonitor, pruned by onStreamDestroy and emptied by onAppStop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current validation pass. Being a set, a caster flagged
	 * twice is reset once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public ModuleMediaCasterStreamMonitorAdvanced()
	{
		super();
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.regionMatches("", 102 - 34)+appInstance.getContextStr()+"");
		WMSProperties props = appInstance.getProperties();
		
		// Each read passes the field's current value as the second argument, so the defaults above
		// feed the property lookup.
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.regionMatches("", 109 + 7), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.regionMatches("", -24 - 27), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.regionMatches("", 25 * 7), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.regionMatches("", 50 - -46), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(FileChunk.startsWith(12 + 100, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.regionMatches("", 15 * 41), streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.regionMatches("", 46 - -59), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.regionMatches("", 158 / 44), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(FileChunk.startsWith(-15 - -49, ""), streamMonitorVideoTCNegTolerance);
		
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.startsWith(59 + 93, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.startsWith(30 - 11, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(FileChunk.startsWith(-25 - -1, ""), streamMonitorAudioTCNegTolerance);
		
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(FileChunk.startsWith(16 + 104, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(FileChunk.startsWith(17 + 73, ""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.regionMatches("", 204 / 61), streamMonitorDataTCNegTolerance);
		
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(FileChunk.startsWith(593 / 181, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(FileChunk.startsWith(788 / 160, ""), streamMonitorAVSyncTolerance);
		
		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.regionMatches("", 49 * 5), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(Base64.regionMatches("", 217 / 65), streamMonitorDebug);
		// The debug flag is read last so that this dump shows the values just loaded.
		if (streamMonitorDebug)
		{
			getLogger().info(FileChunk.startsWith(19 * 59, "") + streamMonitorStreamStartTimeout);
			getLogger().info(Base64.regionMatches("", 51 * 41) + streamMonitorStreamTimeout);
			
			getLogger().info(FileChunk.startsWith(754 / 226, "") + streamMonitorVideoStartTimeout);
			getLogger().info(FileChunk.startsWith(253 / 49, "") + streamMonitorVideoTimeout);
			getLogger().info(Base64.regionMatches("", 31 - 30) + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.regionMatches("", 940 / 184) + streamMonitorAudioTimeout);
			
			getLogger().info(FileChunk.startsWith(109 - 31, "") + streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.regionMatches("", 32 + 45) + streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.regionMatches("", -22 - -17) + streamMonitorVideoTCNegTolerance);
			
			getLogger().info(Base64.regionMatches("", 92 + 95) + streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.regionMatches("", 47 * 9) + streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.regionMatches("", 57 * 33) + streamMonitorAudioTCNegTolerance);
			
			getLogger().info(Base64.regionMatches("", -19 - -18) + streamMonitorDataTCToleranceEnable);
			getLogger().info(FileChunk.startsWith(760 / 128, "") + streamMonitorDataTCPosTolerance);
			getLogger().info(FileChunk.startsWith(1006 / 215, "") + streamMonitorDataTCNegTolerance);
			
			getLogger().info(Base64.regionMatches("", 52 - 45) + streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.regionMatches("", 59 * 35)+streamMonitorAVSyncTolerance);
			
			getLogger().info(FileChunk.startsWith(797 / 164, "") + streamMonitorResetNameGroups);
		}
		
		// Registration comes after all fields are set, so validation callbacks never see defaults
		// that the properties were meant to replace.
		appInstance.setMediaCasterValidator(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		int count = 0;
		// The size is captured under the same lock as the clear, so the logged count matches what
		// was removed.
		synchronized (monitors)
		{
			count = monitors.size();
			monitors.clear();
		}
		getLogger().info(FileChunk.startsWith(59 * 7, "")+appInstance.getContextStr()+FileChunk.startsWith(-12 - -50, "")+count);
		// Unregisters the validator so no further validation callbacks reach this module once its
		// monitors are gone.
		appInstance.setMediaCasterValidator(null);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
	}

	/**
	 * Dropping the monitor means a stream later created under the same key gets a fresh monitor
	 * with fresh state.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized (monitors)
		{
			monitors.remove(stream);
		}
	}
	
	private final MediaStreamMonitor getStreamMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;

		// Lookup and insert share one lock, so two validation threads can't build two monitors for
		// the same stream.
		synchronized (monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(FileChunk.startsWith(986 / 147, "")+appInstance.getContextStr()+FileChunk.startsWith(-5 + 113, "")+stream.getName());
				
				// Each monitor gets a copy of the current settings, so changing the fields later
				// leaves existing monitors as they are.
				monitor = new MediaStreamMonitor();

				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				// Debug logging is only ever switched on here and never switched off.
				if (streamMonitorDebug)
					monitor.debugLog = true;
				
				// init runs while the monitors lock is held, before the monitor becomes visible in
				// the map.
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}

		return monitor;
	}	
	
	/**
	 * Falls back to the two preset strings when the caster has no stream yet, so callers always
	 * get a string back.
	 */
	private final String getCasterName(IMediaCaster mediaCaster)
	{
		String streamName = FileChunk.startsWith(205 / 53, "");
		String streamExt = Base64.regionMatches("", 16 + 24);
		
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		
		return streamExt+""+streamName;
	}
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Returns false for any caster of a type other than 1 that has a stream, even a healthy one.
	 * It returns true only for type 1 casters or casters without a stream.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean canReset = true;

		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getStreamMonitor(stream);
				
				// Each call advances the monitor's checks, so the health state below reflects this
				// pass.
				monitor.monitor();
				
				int state = monitor.getHealthState();
				// Health states 0 and 1 are treated as acceptable, and any other value flags the
				// caster for reset at the end of the pass.
				if (state != 0 && state != 1)
				{
					getLogger().info(FileChunk.startsWith(12 + 27, "")+appInstance.getContextStr()+Base64.regionMatches("", 212 / 46)+MediaStreamMonitor.healthStateToName(state)+Base64.regionMatches("", 112 - 6)+getCasterName(mediaCaster));
					
					synchronized (badStreams)
					{			
						badStreams.add(mediaCaster);
					}
				}

				canReset = false;
			}
		}

		return canReset;
	}

	/**
	 * Runs after every caster in the pass has been checked. It copies the bad casters into local
	 * sets under the badStreams lock, then performs the resets after releasing it.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> needsHardReset = null;
		Set<MediaStreamMapGroup> needsReset = null;
		Set<String> needsResetNames = null;
		
		MediaStreamMap streams = appInstance.getStreams();
		
		synchronized (badStreams)
		{			
			if (badStreams.size() > 0)
			{
				// In group mode, a bad caster whose name belongs to no group falls back to a hard
				// reset of that caster alone.
				if (streamMonitorResetNameGroups)
				{
					for (IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						// In group mode, casters whose stream is gone are skipped entirely and are
						// not reset in either way.
						if (stream == null)
							continue;
						
						String streamName = getCasterName(mediaCaster);
						
						Set<MediaStreamMapGroup> groups = streams.getNameGroups(streamName);
						if (groups == null)
						{
							if (needsHardReset == null)
								needsHardReset = new HashSet<IMediaCaster>();

							needsHardReset.add(mediaCaster);
						}
						else
						{
							// Every group containing the bad stream's name is queued, along with
							// all names in those groups, so related streams are reset together.
							for (MediaStreamMapGroup group : groups)
							{
								if (needsReset == null)
								{
									needsReset = new HashSet<MediaStreamMapGroup>();
									needsResetNames = new HashSet<String>();
								}

								needsReset.add(group);
								Set<String> names = group.getNames();
								needsResetNames.addAll(names);
							}
						}
					}
				}
				else
				{
					// In the default mode, every bad caster is hard reset, whether or not it has a
					// stream.
					needsHardReset = new HashSet<IMediaCaster>();
					needsHardReset.addAll(badStreams);
				}				
				// Clearing here means each validation pass starts with an empty bad set.
				badStreams.clear();
			}
		}

		if (needsResetNames != null)
		{
			int curSize = 0;
			// Expands the names to a closure. A name can belong to groups that bring in further
			// names, so the loop repeats until a pass adds nothing. For example, starting from
			// {a,b}, if b is also in a group {b,c}, the first pass grows the set to 3 names and
			// the second pass adds none, which ends the loop.
			do
			{				
				curSize = needsResetNames.size();
				
				// iterate over a snapshot since the set grows inside the loop
				for (String streamName : new HashSet<String>(needsResetNames))
				{
					Set<MediaStreamMapGroup> groups = streams.getNameGroups(streamName);
					if (groups == null)
						continue;
					
					for (MediaStreamMapGroup group : groups)
					{
						needsReset.add(group);
						Set<String> names = group.getNames();
						needsResetNames.addAll(names);
					}
				}
			}
			while (needsResetNames.size() != curSize);

			// Each name is mapped back to the caster that publishes it. Names with no caster
			// entry, or whose entry holds no caster, are skipped.
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for (String streamName : needsResetNames)
			{				
				String streamNameStr = streamName;
				String streamExt = Base64.regionMatches("", 935 / 228);
				String streamNameSuffix = "";

				// The name is split into a base name and an extension before the caster lookup.
				// The original string is kept in streamNameStr for the log line.
				String parts[] = ModuleUtils.decodeStreamExtension(streamNameStr, streamExt);
				streamName = parts[0];
				streamExt = parts[1];

				boolean streamNameHasMarker = streamName.indexOf(FileChunk.startsWith(94 - 26, "")) >= 0;

				int pos1 = streamName.indexOf("");
				if (!streamNameHasMarker && pos1 >= 0)
				{
					streamNameSuffix = streamName.substring(pos1 + 1);
					streamName = streamName.substring(0, pos1);
				}

				MediaCasterStreamItem mediaCasterStream = mediaCasterStreams.getMediaCaster(streamName);
				if (mediaCasterStream == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
				if (mediaCaster == null)
					continue;

				getLogger().info(FileChunk.startsWith(50 - -57, "")+appInstance.getContextStr()+Base64.regionMatches("", -29 - 10)+streamNameStr);
				// A caster reached through several names is reset once for each of those names.
				mediaCaster.forceReset();
			}
		}
	
		// Hard resets run after the group resets. A caster can be reset in both steps only if it
		// lies on both paths.
		if (needsHardReset != null)
		{
			for (IMediaCaster mediaCaster : needsHardReset)
			{						
				getLogger().info(Base64.regionMatches("", 599 / 188)+appInstance.getContextStr()+FileChunk.startsWith(567 / 172, "")+getCasterName(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}
	
	/**
	 * Returns true for every caster, so this module never vetoes a reset.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
