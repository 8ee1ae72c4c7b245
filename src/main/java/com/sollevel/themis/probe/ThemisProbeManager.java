package com.sollevel.themis.probe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.sollevel.config.ClientSettings;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.device.EventHandlerThread;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.themis.ProbeResult;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.themis.cache.CacheManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * All handle* methods run on this class's single event thread. Listeners only post events to it,
 * so the probe queue is mutated in order.
 */
@SuppressLint("StaticFieldLeak")
public class ThemisProbeManager extends EventHandlerThread {

	private static final String LOG_TAG = "SMC.ThemisProbeManager";	
	private Context context;
	private CacheManager themisStore;
	private boolean cacheLoaded = false;
	private FindApResponseListener findApListener;
	private ProbeEligibleListener probeEligibleListener;
	private ProbeEventListener probeEventListener;
    /**
     * Keyed by SSID, so a network has at most one pending entry no matter how many responses name
     * it.
     */
    ConcurrentHashMap<String, ProbeEntry> probeQueue; // probe queue
    /**
     * Holds IDs made by themisStore.createId from an SSID and a BSSID, not bare SSIDs.
     */
    ConcurrentSkipListSet<String> cachedSsids;
	private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
	private static final int MAX_RETRIES = 3;

	/**
	 * One pending probe for an SSID. retries counts down once per started probe, and the entry is
	 * dropped after it reaches zero.
	 */
	private class ProbeEntry
	{
		// AP keys associated with this probe entry
		private HashSet<String> bssids;
		private int retries = MAX_RETRIES;
		// the ThemisApResponse object associated with this this probe entry
		private ThemisApResponse response;

		private ProbeEntry(ThemisApResponse response)
		{
			this.response = response;
			this.bssids = new HashSet<String>(response.names);
		}
	}
	
	private class SendProbeEvent extends EventHandlerThread.Event
	{
		public SendProbeEvent() 
		{
			super("SendProveEvent");
		}
	}
	
	private class FindApResponseEvent extends EventHandlerThread.Event {
		private final List<ThemisApResponse> responses;

		private FindApResponseEvent(List<ThemisApResponse> responses) {
			super("FindApResponseEvent");
			this.responses = responses;
		}
	}
	
	private class ConnectionIdleEvent extends EventHandlerThread.Event {

		private final boolean entered;

		private ConnectionIdleEvent(boolean idleEntered) {
			super("ConnectionManagerIdleEvent");
			this.entered = idleEntered;
		}
	}
	
	private class ProbeCompletedEvent extends EventHandlerThread.Event {
		private final WifiNetwork network;
		private final ThemisApResponse response;
		private final OMThemisProbeEvent.CompletionType completionType;

		private ProbeCompletedEvent(WifiNetwork network, ThemisApResponse response, OMThemisProbeEvent.CompletionType completionType) {
			super("ThemisProbeEvent");
			this.network = network;
			this.response = response;
			this.completionType = completionType;
		}
	}
	
	public ThemisProbeManager(Context context, CacheManager themisStore)
	{
		super(LOG_TAG);
		
		this.context = context;
		probeQueue = new ConcurrentHashMap<>();
		this.themisStore = themisStore;
		cachedSsids = new ConcurrentSkipListSet<>();
		findApListener = new FindApResponseListener();
		probeEligibleListener = new ProbeEligibleListener();
		probeEventListener = new ProbeEventListener();
		
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.subscribe(OMThemisFindAPResponseEvent.class, findApListener);
		eventCenter.subscribe(OMProbeEligibleEvent.class, probeEligibleListener);
		eventCenter.subscribe(OMThemisProbeEvent.class, probeEventListener);
		
		super.setEventLoggingEnabled(false);
		super.start();
	}
	
	/**
	 * Sort the list by best predictedSuccess field of the probe results
	 */
	private List<ThemisApResponse> sortByPriority(List<ThemisApResponse> responses) {
		// Sorts in place in descending predictedSuccess order. Every response must have at least
		// one network, or bestProbeStats fails.
		Collections.sort(responses,new Comparator<ThemisApResponse>() {
			@Override
			public int compare(ThemisApResponse arg0, ThemisApResponse arg1) {
				if(bestProbeStats(arg0).predictedSuccess < bestProbeStats(arg1).predictedSuccess) 
		            return 1; 
		        else if(bestProbeStats(arg0).predictedSuccess > bestProbeStats(arg1).predictedSuccess) 
		            return -1; 
		        else
		            return 0;
			}
        }); 
		return responses;
	}
	
	/**
	 * Reloads the cache from the store only when needsCacheRefresh says so; otherwise it does
	 * nothing.
	 */
	private void loadCacheIfStale()
	{
		if (needsCacheRefresh() == false)
		{
			return;
		}
		themisStore.deleteExpiredProbeRows();
        List<String> ssids = themisStore.getCachedSsids();
                
        // The clear and the refill happen under one lock so isCachedResponse never sees a
        // half-filled set.
        synchronized (cachedSsids)
        {
        	cachedSsids.clear();
			if (ssids.size() > 0)
			{
		    	for (String item : ssids)
		    	{ 
		    		cachedSsids.add(item);	
		    	}			
			}		
			Logger2.i(LOG_TAG, String.format("Loaded networks from cache.. NetworkCache = %s", describeCachedSsids()));
        }

        ClientSettings.getInstance(context).setThemisProbeCacheTs(System.currentTimeMillis());
        cacheLoaded = true;
	}
	
	private void handleIdleEvent(ConnectionIdleEvent idleEvent) {
        
        if (idleEvent.entered)
        {
        	scheduleProbe();
        }
        else
        {
            cancelPendingProbe();
        }
    }
	
	private void handleFindApResponse(FindApResponseEvent event)
	{
		List<ThemisApResponse> responses = event.responses;		
		if (responses == null || responses.size() <= 0)
		{
			return;
		}
		loadCacheIfStale();
		for (ThemisApResponse response : responses)
		{
			// Responses that are unusable, have no networks, or whose SSID/BSSID pair was already
			// probed are skipped. Only the first network with probe == 1 causes an entry to be
			// queued.
			if (response != null && response.canUse() && response.networks.size() > 0 && !isCachedResponse(response))
			{
				// Retries are provided to every network entry added to the probeQueue
				// in order to avoid infinite probeQueue retries.
				int resultCount = response.networks.size();
				for (int i = 0; i < resultCount; i++)
				{
					if (response.networks.get(i).probe == 1)
					{
						if (probeQueue.containsKey(response.name))
						{
							ProbeEntry probeEntry = probeQueue.get(response.name);
							// Checks if associated BSSID sets are disjoint or not
							if (BssidUtils.containsCommonBssid(probeEntry.bssids, response.names))
							{
								probeEntry.bssids.addAll(response.names);
							}
							else
							{
								probeEntry.response = response;
								probeEntry.bssids = new HashSet<>(response.names);
								probeEntry.retries = MAX_RETRIES;
							}
						}
						else
						{
							probeQueue.put(response.name, new ProbeEntry(response));
						}
						break;
					}
				}
			}
			// This check runs once per response, but scheduleProbe does nothing while a delayed
			// probe is already pending, so repeats are harmless.
			if (isReadyToProbe() && !probeQueue.isEmpty())
			{
				scheduleProbe();
			}
		}
	}
	
	private void handleSendProbe(SendProbeEvent event)
	{
		try
		{
			runProbe();
		}
		catch(Exception ex)
		{
			Logger2.e(LOG_TAG, ex.getMessage());
		}
	}
	
	private void handleProbeCompleted(ProbeCompletedEvent event)
	{
		// Each started probe uses up one retry. The entry is removed on the start after retries
		// reach zero, so one entry allows MAX_RETRIES + 1 starts. This path does not record a
		// result.
		if(event.completionType == OMThemisProbeEvent.CompletionType.STARTED)
		{
			ProbeEntry probeEntry = probeQueue.get(event.response.name);
			if(probeEntry != null)
			{
				if (probeEntry.retries > 0) 
				{
					Logger2.i(LOG_TAG, new Object[] { String.format("Decrementing retries for %s", event.response.name)});
					probeEntry.retries--;
				}
				else
					probeQueue.remove(event.response.name);
			}
		}
		else if(event.completionType == OMThemisProbeEvent.CompletionType.ASSOCIATED)
		{
			Logger2.i(LOG_TAG, new Object[] {String.format("Removing %s from probeQueue because association is complete", event.response.name)});
			// A successful association ends probing for this SSID and records the result, so later
			// responses for it are filtered out as cached.
			probeQueue.remove(event.response.name);
			recordProbeResponse(event.response);
		}
	}
	
	// Removes entries from the probe queue which have exhausted the number
	// of given retries.
	private void removeExhaustedEntries(ConcurrentHashMap<String, ProbeEntry> probeQueue)
	{
		// The iterator of a ConcurrentHashMap view allows removal during the loop.
		for (Iterator<ProbeEntry> i = probeQueue.values().iterator(); i.hasNext();)
		{
			ProbeEntry probeEntry = i.next();
			if(probeEntry != null && probeEntry.retries <= 0)
			{
				i.remove();
				// Exhausted entries are recorded like completed ones, so they are not queued again
				// until the cache expires.
				recordProbeResponse(probeEntry.response);
				Logger2.i(LOG_TAG, new Object[] { "Removing ", probeEntry.response.name, " from the probe queue because it has reached max retries"});
			}
		}	
	}
	
	private boolean isCachedResponse(ThemisApResponse response)
	{
		// This ensures thread safety since there is another thread that updates the cache 
		synchronized(cachedSsids)
		{
			for (String bssid : response.names)
			{
				String key = themisStore.createId(response.name, bssid);
			
				if (cachedSsids.contains(key))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	private String describeCachedSsids()
	{
		synchronized (cachedSsids)
		{
			StringBuilder s = new StringBuilder();
			if (cachedSsids != null)
			{
				for (String x : cachedSsids)
				{
					s.append(x);
					s.append(" ");
				}
			}
			return s.toString();
		}
	}

	private LinkedHashSet<ThemisApResponse> collectProbeTargets(ConcurrentHashMap<String, ProbeEntry> probeQueue)
	{
		LinkedHashSet<ThemisApResponse> queries =
			new LinkedHashSet<ThemisApResponse>();
		// Responses with a recovery probe come first. Each group is sorted by best predicted
		// success, and the LinkedHashSet keeps that order.
		List<ThemisApResponse> withRecoveryProbe =
			new ArrayList<ThemisApResponse>();
		List<ThemisApResponse> withoutRecoveryProbe =
			new ArrayList<ThemisApResponse>();

		for (ProbeEntry probeEntry : probeQueue.values())
		{
			// Safe check for avoiding possible NullPointerException
			if(probeEntry.response != null)
			{
				if (probeEntry.response.getRecoveryProbe() != null)
					withRecoveryProbe.add(probeEntry.response);
				else
					withoutRecoveryProbe.add(probeEntry.response);
			}
		}
		queries.addAll(sortByPriority(withRecoveryProbe));
		queries.addAll(sortByPriority(withoutRecoveryProbe));
		return queries;
		}
	
	private synchronized void recordProbeResponse(ThemisApResponse response)
	{
		// This ensures thread safety since there is another thread that reads the cache 
		synchronized (cachedSsids)
		{
			themisStore.addProbeResponse(response);
			addToCache(response);
		}
	}
	
	private void addToCache(ThemisApResponse response)
	{
		// This ensures thread safety since there is another thread that reads the cache 
		synchronized(cachedSsids)
		{
			for (String bssid : response.names)
			{
				String key = themisStore.createId(response.name, bssid);
				cachedSsids.add(key);
			}
		}
	}
	
	/*
	 * Cache needs to be refreshed if it is not loaded or it is loaded but expired.
	 * Loaded cache is expired if it was created in the past by more than 1 day.
	 */
	private boolean needsCacheRefresh()
	{
		long currentTimeMillis = System.currentTimeMillis();
		long probeCacheTimestamp = ClientSettings.getInstance(context).getThemisProbeCacheTs();
		
		// Example: a cache stamped at T stays valid until T + 86,400,000 ms. A fresh instance
		// always reloads because cacheLoaded starts false.
		return !cacheLoaded || (currentTimeMillis > probeCacheTimestamp + ONE_DAY_MILLIS);
	}
	
	/*
	 * Returns the probe-enabled ProbeResult which has the highest predicted success
	 */
	private ProbeResult bestProbeStats(ThemisApResponse response)
	{
		Iterator<ProbeResult> it = response.networks.iterator();
		ProbeResult bestResult = null;
		// Automatically selecting the first element to be the default element to check against.
		ProbeResult probeResult = it.next();
		if(probeResult.probe == 1)
			bestResult = probeResult;
		while (it.hasNext())
		{
			probeResult = it.next();
			if (probeResult.probe == 1 && (bestResult == null || probeResult.predictedSuccess > bestResult.predictedSuccess) )
			{
				bestResult = probeResult;
			}
		}
		return bestResult;
	}
	
	/*
	 * If there are recovery or auth types of probe event in the probeQueue, it posts a SendProbeEvent()
	 * with a delay which depends on the recovery flag.
	 */
	private synchronized void scheduleProbe()
	{
		try
		{
			// Only one SendProbeEvent is pending at a time. Later calls leave the existing delay
			// unchanged.
			if (hasDelayedEvent())
			{
				return;
			}

			Collection<ProbeEntry> probeQueueEntries = probeQueue.values();

			// Checks if recovery probe is present in the probeQueue or not
			boolean hasRecoveryProbe = false;
			for (ProbeEntry probeEntry : probeQueueEntries)
			{
				if (probeEntry.response != null && probeEntry.response.getRecoveryProbe() != null)
				{
					hasRecoveryProbe = true;
					break;
				}
			}
			// Checks if auth probe is present in the probeQueue or not
			boolean hasAuthProbe = false;
			for (ProbeEntry probeEntry : probeQueueEntries)
			{
				if (probeEntry.response != null && probeEntry.response.getProbeAuthEntry() != null)
				{
					hasAuthProbe = true;
					break;
				}
			}

			if (!hasRecoveryProbe && !hasAuthProbe)
			{
				return;
			}

			Message msg = new Message();
			msg.what = 100;

			// The delay comes from ProbeBackoff. It is reset only when a pending probe is
			// cancelled.
			long delay = ProbeBackoff.getProbeDelay(hasRecoveryProbe);
			Logger2.i(LOG_TAG, new Object[] { String.format("Adding probe message to queue with delay = %s, recoveryProbe = %s", delay, hasRecoveryProbe)});
			super.postDelayedEvent(new SendProbeEvent(), delay);
		}
		catch (Exception ex)
		{
			Logger2.e(LOG_TAG, ex.getMessage());
		}
	}
	
	/**
	 * Cancel pending probe and reset backoff sequence
	 */
	private synchronized void cancelPendingProbe()
	{
		try
		{
			if (hasDelayedEvent())
			{
				Logger2.i(LOG_TAG, "Removing pending messages from handler..");
				removeDelayedEvent();
				// The backoff is reset only when there was an event to cancel.
				ProbeBackoff.resetBackoff();
			}
		}
		catch (Exception ex)
		{
			Logger2.e(LOG_TAG, ex.getMessage());
		}
	}
	
	/*
	 * From different candidates networks with "probe" flag turned on, best 2 elements are chosen to
	 * be published in the StartThemisProbeEvent.
	 */
	private synchronized void runProbe()
	{
		// Probing needs an idle connection manager, or on Lollipop and later an MDS connection.
		if (!isReadyToProbe())
		{
			Logger2.i(LOG_TAG, "probe queue is empty");
			return;
		}

		if (probeQueue.isEmpty())
		{
			return;
		}

		// Exhausted entries are dropped before candidates are chosen, so they are never probed
		// again.
		removeExhaustedEntries(probeQueue);

		LinkedHashSet<ThemisApResponse> responses = collectProbeTargets(probeQueue);

		LinkedHashSet<ProbeCandidate> candidates = new LinkedHashSet<ProbeCandidate>();
		for (ThemisApResponse response : responses)
		{
			String ssid = response.name;

			// A response without a probe-enabled entry has no auth method to probe with.
			if (response.getProbeAuthEntry() == null)
				continue;

			String upperCaseAuth =
				response.getProbeAuthEntry().type.toUpperCase();

			AuthMethod authMethod = NetworkUtil.getAccessType(upperCaseAuth);

			// Check if the network is present in the scan list
			WifiNetwork network = NetworkService.getInstance(context).getNetwork(ssid, "Open");
			
			if (network != null && !StringUtils.isNullOrEmpty(network.getBSSID()))
			{
				// The visible network must share a BSSID with the response, or the response is
				// treated as stale for this location and dropped.
				if (BssidUtils.containsCommonBssid(NetworkService.getInstance(context).getAssociatedBSSIDs(ssid), response.names))
				{
					candidates.add(new ProbeCandidate(network, authMethod, response));
					Logger2.i(LOG_TAG, new Object[] { String.format("Adding network %s to be probed with %s authMethod",network.getSSID(), authMethod)});
				}
				else
				{
					Logger2.i(LOG_TAG, new Object[] { String.format("Removing %s from probeQueue because no overlapping BSSIDs are present", ssid)});
					probeQueue.remove(response.name);
				}
			}
			else
			{
				Logger2.i(LOG_TAG, new Object[] { String.format("Removing %s from probeQueue because network is not visible", ssid)});
				probeQueue.remove(response.name);
			}

			// Pick the best two networks to be probed.
			if (candidates.size() >= 2)
			{
				break;
			}

		}

		if (candidates.size() > 0)
		{
			StartThemisProbeEvent startThemisProbeEvent =
				new StartThemisProbeEvent(candidates);
			
			//Post StartThemisProbeEvent
			ConnectionManager.getInstance(context).postEvent(startThemisProbeEvent);
		}
		else
		{
			// When no candidate is found, the next attempt is scheduled using the backoff delay.
			scheduleProbe();
		}
	}
	
	private boolean isReadyToProbe()
	{
		ConnectionManager cm = ConnectionManager.getInstance(context);
		return cm.isIdle() || (ThemisUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP && cm.isMdsConnected());
	}
	
	private class ProbeEventListener extends EventReceiver<OMThemisProbeEvent> {
		@Override
		public void onEvent(OMThemisProbeEvent event) {
			if(event.getCompletionType() == OMThemisProbeEvent.CompletionType.ASSOCIATED || event.getCompletionType() == OMThemisProbeEvent.CompletionType.STARTED)
			{
				ProbeCompletedEvent probeCompleted = new ProbeCompletedEvent(event.getProbingNetwork(), event.getThemisAPResponse(), event.getCompletionType());
				// asynchronously handle the event in the ThemisProbeManager thread so that it can process subsequent events from the front end
				ThemisProbeManager.super.postEvent(probeCompleted);
			}
		}
	}
	
	private class ProbeEligibleListener extends EventReceiver<OMProbeEligibleEvent> {
		@Override
		public void onEvent(OMProbeEligibleEvent event) {
			ConnectionIdleEvent connectionIdleEvent = new ConnectionIdleEvent(event.isEntered());
			// asynchronously handle the event in the ThemisProbeManager thread so that it can process subsequent events from the front end
			ThemisProbeManager.super.postEvent(connectionIdleEvent);
		}
	}
	
	private class FindApResponseListener extends EventReceiver<OMThemisFindAPResponseEvent> {
		@Override
		public void onEvent(OMThemisFindAPResponseEvent event) {
			if(event != null)
			{
				FindApResponseEvent responseEvent = new FindApResponseEvent(event.getScanListResponse());
				// asynchronously handle the event in the ThemisProbeManager thread so that it can process subsequent events from the front end
				ThemisProbeManager.super.postEvent(responseEvent);
			}
		}
	}

	@Override
	protected void onEvent(Event event)
    {  
		if (event instanceof SendProbeEvent)
		{
			handleSendProbe((SendProbeEvent)event);
		}
		else if (event instanceof FindApResponseEvent)
		{
			handleFindApResponse((FindApResponseEvent)event);
		}
		else if (event instanceof ConnectionIdleEvent)
		{
			handleIdleEvent((ConnectionIdleEvent) event);
		}
		else if (event instanceof ProbeCompletedEvent)
		{
			handleProbeCompleted((ProbeCompletedEvent)event);
		}
    }
	
	public void uninitialize()
	{
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.unsubscribe(findApListener);
		eventCenter.unsubscribe(probeEligibleListener);
		eventCenter.unsubscribe(probeEventListener);
		// The pending probe is removed before the thread shuts down so it cannot fire afterwards.
		if (hasDelayedEvent())
			removeDelayedEvent();
		super.shutdown();
	}
	
}
