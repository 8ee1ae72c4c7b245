/*
 * Serves one process-wide cache of WifiNetworkRecordList objects keyed by "ssid:encryption".
 * getNetworkRecord first normalizes the encryption name. It then checks the cache under its lock
 * and falls back to WifiNetworkHelper.select on a miss. When the database has nothing, it caches a
 * single placeholder record so the same key is not queried again. Before returning, it attaches
 * FHIS data once per record, sets the exclusive flag from ClientSettings and purges lists unused
 * for two hours. initialize subscribes a listener that records the latest location.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisDbHelper;
import com.sollevel.config.WifiNetworkRecord.NetworkSource;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.receivers.EventReceiver;

import java.util.Iterator;
import java.util.Set;

public class NetworkListStore 
{
	/**
	 * Starts at construction, so the first purge can happen only two hours after the store is
	 * created.
	 */
	private long lastGarbageCollectTime = System.currentTimeMillis();
	/**
	 * Static and replaced on every getInstance call, so lookups use whichever context was passed
	 * most recently.
	 */
	private static Context appContext;
	private static NetworkListStore instance;
	private LocationSubscriber locationSubscriber = new LocationSubscriber();
	private static String logTag = "OM.IPASSNwListStore";
	/**
	 * Updated by LocationSubscriber whenever a non-null location event arrives.
	 */
	private String latitude;
	private String longitude;
	private boolean cacheLoaded = false;
	private boolean cacheReady = false;
	private NetworkRecordMap recordCache = new NetworkRecordMap();
	
	/**
	 * get the key to lookup cache
	 */
	private String cacheKey(String ssid, String encryption)
	{
		// For example, "Home" and "WPA" give "Home:WPA".
		return ssid + ":" + encryption;
	}

	/**
	 * scan the cache and delete expired records
	 */
	private void purgeExpiredRecords()
	{
		long now = System.currentTimeMillis();
		// Scans at most once every 7200000 ms. Any list whose last access is older than that is
		// removed.
		if (now-lastGarbageCollectTime>7200000L) // 2 hours
		{
			lastGarbageCollectTime = now;
			synchronized (recordCache)
			{
				Iterator<WifiNetworkRecordList> mapIterator = recordCache.values().iterator();
				int count = 0;
				while (mapIterator.hasNext())
				{
					WifiNetworkRecordList list = mapIterator.next();
					if (now-list.getLastAccessTime()>7200000L)
					{
						++count;
						mapIterator.remove();
					}
				}
				Logger2.i(logTag, new Object[] { String.format("garbageCollect purged %d record, %d remaining in cache",count,recordCache.size()) } );
			}
		}
	}
	
	private void loadFhisData(String ssid, WifiNetworkRecordList nwRecords)
	{
		// Only records whose auth method equals "FH.1", ignoring case, are considered, or every
		// record when FHIS debug mode is on.
		for (WifiNetworkRecord r : nwRecords)
		{
			if (r.getAuthMethod().equalsIgnoreCase("FH.1") || ClientSettings.getInstance(appContext).isFhisDebugModeON())
			{
				// only fetch database when Fhis data was not checked.
				if (!r.getFhisDatabaseChecked())
				{
					// check if we have db values
					FhisData fd = FhisDbHelper.getInstance(appContext).getFhisData(ssid);
					if (fd != null)
					{
						Logger2.d(logTag, "mNwCache== null ", fd.toString());
						r.setJsFhisData(fd);
					}
					// The checked flag is set even when no data exists, so each record queries
					// FhisDbHelper at most once.
					r.setFhisDatabaseChecked(true);
				}
			}
		}
	}
	/**
	 * 
	 * @param context use it to access NetworkHelper
	 * @return singleton NetworkListStore
	 */
	public static synchronized NetworkListStore getInstance(Context context)
	{
		appContext = context;
	    if(instance == null)
	    {
	    	Logger2.i(logTag, new Object[] { "new instance" });
	        instance = new NetworkListStore();
	    }
	    return instance;
	}
	
	public void clearCache()
	{
		synchronized (recordCache)
		{
			recordCache.clear();
		}
		cacheLoaded = cacheReady = false;
	}
	
    /**
     * access to cache is synchronized
     * if record found in cache, just return it
     * @return nwlist
     */
	public WifiNetworkRecordList getNetworkRecord(String ssid, String encryption)
	{
		// The encryption is converted before it forms the key, so cache and database lookups use
		// the same value.
		encryption = WifiNetwork.android2ipassWifiEncryption(encryption);
		WifiNetworkRecordList nwlist = null;
		if (recordCache != null)
		{
			synchronized (recordCache)
			{
				nwlist = recordCache.get(cacheKey(ssid,encryption));
				if (nwlist != null)
				{
					loadFhisData(ssid,nwlist);
					// Refreshing the access time on a hit keeps this list from being purged.
					nwlist.updateAccessTime();
				}
			}
		}
		// check database if not found in cache
		if (nwlist == null)
		{
			// The database lookup runs outside the lock, so two callers can both miss
			// and both insert; the later put wins.
			nwlist = WifiNetworkHelper.getInstance(appContext).select(ssid,encryption);
			if (nwlist == null || nwlist.size() == 0)
			{
				nwlist = new WifiNetworkRecordList();
				// Caching the placeholder, marked NetworkSource.UNKNOWN, means a miss does not
				// reach the database again until the list is purged or the cache is cleared.
				nwlist.add(new WifiNetworkRecord(
					ssid,
					"",
					"",
					"",
					"",
					encryption,
					"",
					NetworkSource.UNKNOWN,
					1000,
					"",
					""
					));
			}
			loadFhisData(ssid, nwlist);
			synchronized (recordCache)
			{
				recordCache.put(cacheKey(ssid,encryption),nwlist);
			}
		}
        // look if exists in exclusive list
        boolean exclusive = ClientSettings.getInstance(appContext).foundInExclusivesPrefEx(ssid);
        if(exclusive)
        {
            Logger2.i(logTag, new Object[] { "foundInExclusivesPrefEx ssid = " , ssid }); 
        }
        
        nwlist.setExclusive(exclusive);
        
		purgeExpiredRecords();
		return nwlist;
	}
	
    private class LocationSubscriber extends EventReceiver<OMLocationEvent>
    {
        @Override
        public void onEvent(OMLocationEvent event)
        {
            if( event != null )
            {
                latitude = event.getLat();
                longitude = event.getLong();
            }
        }
    }
    
    public void initialize()
    {
        // subscribe to location events
        registerLocationListener();
    }

    public void registerLocationListener()
    {
        EventCenter ec = EventCenter.getInstance();
        ec.subscribe( OMLocationEvent.class, locationSubscriber );
    }

    @Override
    public String toString()
    {
		StringBuffer sb = new StringBuffer(200);
		// Produces one "key:size " pair per cached list, for example "Home:WPA:1 ".
		Set<String> keys = recordCache.keySet();
		sb.append("### IpassNwList Cache\n");
		for (String key : keys)
		{
			sb.append(key).append(String.format(":%d ",recordCache.get(key).size()));
		}
		return sb.append("\n").toString();
    }
    
    /**
     * Private, so getInstance is the only way to obtain the store.
     */
    private NetworkListStore()
    {
    }
}
