package com.sollevel.blacklist;

import android.content.Context;
import android.text.format.DateUtils;

import com.sollevel.device.Logger2;
import com.sollevel.device.MacAddressFormatter;
import com.sollevel.device.StringUtils;

import java.util.Iterator;

/**
 * Caches blacklist lookups for a particular network (SSID+MAC address).
 * Wildcard ("any") MAC entries are supported.
 */
public class BlacklistStore
{
    private static String TAG = "OM.BlacklistNetworkStore";
    private static BlacklistStore instance;
    private static Context appContext;
    
    /**
     * Used to limit the size of the cache
     */
    private long lastGcTime = System.currentTimeMillis();
    private RecordCache cache = new RecordCache();

    /**
     * Tries the exact MAC first and falls back to the "any" wildcard key, so one wildcard entry
     * covers every MAC seen on that SSID.
     */
    private CachedNetworkRecord findCached(String ssid, String mac, String action)
    {
    	String key = cacheKey(ssid, mac, action);
    	CachedNetworkRecord retval = cache.get(key);
    	if (retval == null)
    	{
    		// If mac addr based search yielded no results, then use any
    		key = cacheKey(ssid, "any", action);
    		retval = cache.get(key);
    	}
    	return retval;
    }
    
    private BlacklistStore()
    {    	
    }
    
    /**
     * Runs at most once per hour and then removes entries idle for more than an hour, which keeps
     * the cache from growing with every network visited.
     */
    private void garbageCollect()
    {
        final long now = System.currentTimeMillis();
            
        if ((now - lastGcTime) > DateUtils.HOUR_IN_MILLIS)
        {
        	lastGcTime = now;
        	
        	int entriesRemoved = 0;
        	
        	// Removal goes through the iterator because removing from the map while looping over
        	// values() would throw ConcurrentModificationException.
        	Iterator<CachedNetworkRecord> iter = cache.values().iterator();
        	while (iter.hasNext()) {
        		CachedNetworkRecord value = iter.next();
        		if (now - value.getLastAccessTime() > DateUtils.HOUR_IN_MILLIS) {
        			entriesRemoved++;
        			iter.remove();
        		}
        	}
    		
    		Logger2.info(TAG, String.format("garbageCollect purged %d record, %d remaining in cache", entriesRemoved, cache.size())); 
        }
    }

    /**
     * Only positive results are cached; a miss goes to the database on every call. Null or empty
     * SSIDs return false without a lookup.
     */
    private boolean lookupNetwork(String ssid, String mac, String action, String subCase)
    {
    	boolean retval = false;
        try {
    	    if (ssid != null && ssid.length() > 0 && cache != null)
    	    {
        	synchronized (cache)
        	{
                // The MAC is normalised here, before the lookup, so the cache key matches however
                // the caller formatted the address.
                mac = MacAddressFormatter.convertToOMFormat(mac); // regularize

                CachedNetworkRecord result = findCached(ssid, mac, subCase);
                if (result != null)
            	{
            		result.updateAccessTime();
            		retval = true;
            	}
                else
                {
                	// The cache key uses subCase while the database query also filters on action;
                	// two actions that share a subCase would share cache entries.
                	result = BlacklistDatabase.getInstance(appContext).select(ssid, mac, action, subCase);
                	if (result != null)
                	{
                		// Database lookup succeeded - populate cache
                		
                        if (StringUtils.isNullOrEmpty(result.getMac()) || result.getMac().equalsIgnoreCase("any"))
                            mac = "any";
                        // A wildcard database row is cached under "any", so later calls from other
                        // MACs on the same SSID are served through the fallback in findCached.
                        result = new CachedNetworkRecord(ssid, mac);
                        cache.put(cacheKey(ssid, mac, subCase), result);
                        result.updateAccessTime();
                        
                		retval = true;
                	}
                }
      		
        	}
    	    }
	        // Runs after the synchronized block and does not take the cache lock itself.
	        garbageCollect();
        	
        } catch (Exception e) {
        	// Any failure, including a database error, is logged and reported as "not
        	// blacklisted".
        	Logger2.error(TAG, "Exception:", e.getMessage());
        }
        return retval;
    }

    // build a unique cache string key
    private String cacheKey(String ssid, String mac, String subCase)
    {
        // Example: ssid "Cafe", subCase "ManualNetworkLogin" gives "Cafe:<normalised
        // mac>:ManualNetworkLogin".
        return ssid + ":" + MacAddressFormatter.convertToOMFormat(mac) + ":" + subCase;
    }
    
    public synchronized static BlacklistStore getInstance(Context context)
    {
    	// Every call replaces the stored context, including calls that return the existing
    	// instance.
    	appContext = context;

        if (null == instance)
        {
            instance = new BlacklistStore();
        }
        return instance;
    }

    @Override
    public BlacklistStore clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException("Cannot clone BlacklistNetworkStore object");
    }
    
    /***
     * Determines whether a particular network is "blacklisted" such that we do
     * not to show policy behaviour termed "DoNotShowAsiPass" for the 
     * ManualNetworkLogin sub case.
     * 
     * Caches the blacklist to increase speed when accessing the blacklist database
     * 
     * @param ssid SSID of the connected WiFi network
     * @param mac MAC address of the connected WiFi network
     * @return true if this is a blacklisted network
     */
    public boolean isManualLoginNetwork(String ssid, String mac)
    {
    	return lookupNetwork(ssid, mac, "DoNotShowAsiPass", "ManualNetworkLogin");
    }
}
