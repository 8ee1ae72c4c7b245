/*
 * Loads default and per-network timeout settings from the GlobalCMPolicy XML and answers lookups
 * by SSID and timeout type. initialize must run before lookups: it empties both maps, then parses
 * the file. The parser reports each entry through listener callbacks, which store defaults by type
 * and network entries under an "ssid:type" key. getTimeout prefers the network entry and falls
 * back to the default for that type. Each TimeoutEntry carries a timeout and a list of retry
 * values, exposed as a count and an iterator.
 */
package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.config.PolicyFileName;
import com.sollevel.config.TimeoutPolicyXml;
import com.sollevel.device.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A class to manage the timeout policies as defined in the Global Client Manager Policy.
 * This parses the existing timeout configurations.
 */
public class TimeoutPolicy
{
    // Client Manager Global policy
    private final static PolicyFileName configFile = new PolicyFileName("GlobalCMPolicy", "XML");

    private String logTag = TimeoutPolicy.class.getName();

    public enum TimeoutType
    {
        NONE, AM_I_ON, AUTH_POST_CRED
    }

    /**
     * The listener reaches both maps through the enclosing instance at call time, so it works even
     * though the maps are declared after parser. Callbacks only run from readXML inside
     * loadConfig.
     */
    TimeoutPolicyXml parser = new TimeoutPolicyXml(new TimeoutPolicyXml.TimeoutListener()
    {

        @Override
        public void addDefaultTimeout(int defaultTimeout, TimeoutType timeoutType, ArrayList<Integer> arl)
        {
            // Entries without a type are logged and dropped.
            if (timeoutType == null)
            {
                Logger2.error(logTag, "invalid type");
                return;
            }
            TimeoutEntry entry = new TimeoutEntry(defaultTimeout, timeoutType, arl);
            // A later default for the same type replaces the earlier one.
            defaultTimeouts.put(timeoutType, entry);
        }

        @Override
        public void addNetworkTimeout(String ssid, int defaultTimeout, TimeoutType timeoutType, ArrayList<Integer> arl)
        {
            if ((ssid == null) || (timeoutType == null))
            {
                Logger2.error(logTag, "invalid ssid/type");
                return;
            }
            TimeoutEntry entry = new TimeoutEntry(defaultTimeout, timeoutType, arl);
            // For example, ssid "Cafe" with AM_I_ON is stored under "Cafe:AM_I_ON".
            String key = buildKey(ssid, timeoutType);
            networkTimeouts.put(key, entry);
        }
    });

    private HashMap<TimeoutType, TimeoutEntry> defaultTimeouts = new HashMap<TimeoutType, TimeoutEntry>();
    private HashMap<String, TimeoutEntry> networkTimeouts = new HashMap<String, TimeoutEntry>();

    /**
     * A null ssid gives "", and no network entry is ever stored under "" because addNetworkTimeout
     * rejects a null ssid. A lookup with a null ssid therefore always falls back to the default.
     */
    private String buildKey(String ssid, TimeoutType timeoutType)
    {
        return (ssid != null) ? (ssid + ":" + timeoutType) : "";
    }

    /**
     * Searches only the AppProfile location. A missing file leaves both maps empty. A parse
     * exception is logged, and entries added before the failure stay in the maps.
     */
    private void loadConfig(Context ctx)
    {
        FileInputStream is = null;
        ConfigManager.ConfigFile[] configFiles =
        {
         ConfigManager.ConfigFile.AppProfile
         };
        File dataFile = ConfigManager.getInstance(ctx).findConfigFile(configFiles, configFile);
        if (dataFile != null && dataFile.exists())
        {
            try
            {
                is = new FileInputStream(dataFile);
                parser.readXML(is);
            }
            catch (Exception e)
            {
                Logger2.error(logTag, "Exception:", e.getMessage());
            }
            finally
            {
                // Runs in finally so the stream is closed whether parsing succeeds or throws.
                closeStream(is);
            }
        }
    }

    private void closeStream(FileInputStream is)
    {
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                Logger2.error(logTag, "IOException:", e.getMessage());
            }
        }
    }

    /**
     * Example: ssid "Cafe" with AM_I_ON looks up "Cafe:AM_I_ON" first, then the AM_I_ON default.
     * Returns null when neither exists or before initialize has loaded anything.
     */
    public TimeoutEntry getTimeout(String ssid, TimeoutType timeoutType)
    {
        TimeoutEntry entry = null;
        String key = buildKey(ssid, timeoutType);

        entry = networkTimeouts.get(key);

        if (entry == null) // Return default for this type
            entry = defaultTimeouts.get(timeoutType);

        return entry;
    }

    /**
     * Clearing first means a repeat call reloads the file instead of merging with old entries.
     */
    public void initialize(Context ctx)
    {
        defaultTimeouts.clear();
        networkTimeouts.clear();
        loadConfig(ctx);
    }

    /*
     * Simple representation of a timeout entry.
     */
    public static class TimeoutEntry
    {

        protected TimeoutType timeoutType;
        protected int defaultTimeout;
        protected ArrayList<Integer> retryAttempts = new ArrayList<Integer>();

        /*
         * Stores timeout entry type, timeout and retry attempts.
         */
        public TimeoutEntry(int _defaultTimeout, TimeoutType type, ArrayList<Integer> attempts)
        {
            // Keeps a reference to the caller's list rather than a copy, replacing the empty list
            // from the field initializer.
            retryAttempts = attempts;
            timeoutType = type;
            defaultTimeout = _defaultTimeout;
        }

        public int getDefaultTimeout()
        {
            return defaultTimeout;
        }

        /**
         * Returns the number of retry values in the list, not a value stored in it.
         */
        public int getRetryAttempts()
        {
            return retryAttempts.size();
        }

        public Iterator<Integer> getRetryAttemptsIterator()
        {
            // Copies the list into an array first, so the iterator walks a snapshot taken at this
            // call.
            Integer[] rval = new Integer[retryAttempts.size()];
            rval = retryAttempts.toArray(rval);
            return new ArrayIterable<Integer>(rval).iterator();
        }
    }

    // An iterable for an array of type T.
    static class ArrayIterable<T> implements Iterable<T>
	{
        private T[] items;

        ArrayIterable(T[] object)
		{
            items = object;
        }

        int size()
		{
            return items.length;
        }

        public Iterator<T> iterator()
		{
            // hasNext turns false at the array end or at the first null element, so later elements
            // are never returned. next() does no check of its own; it returns the current element
            // and advances the index.
            return new Iterator<T>()
			{
                private int index = 0; //the current index
                public boolean hasNext()
				{
                    return index < size() && items[index] != null;
                }
                public T next()
				{
                    return items[index++];
                }
                public void remove()
				{
                    // Unimplemented.
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
