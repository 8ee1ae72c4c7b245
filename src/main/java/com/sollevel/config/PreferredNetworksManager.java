/*
 * Keeps one process-wide list of preferred network SSIDs, loaded from ClientSettings on first use
 * and replaced whenever an OMPreferredNetworksEvent arrives through EventCenter.
 * isNetworkPreferred checks whichever list was stored last.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.receivers.EventReceiver;

import java.util.List;

public class PreferredNetworksManager
{
    private static PreferredNetworksManager instance;
    private List<String> preferredNetworks;
    
    private PreferredNetworksManager(Context context)
    {
        preferredNetworks = ClientSettings.getInstance(context).getPreferredNetworks();
        EventCenter.getInstance().subscribe(OMPreferredNetworksEvent.class, new PreferredNetworksListener());
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context only matters on that
     * first call.
     */
    public synchronized static PreferredNetworksManager getInstance(Context context)
    {
        if (instance == null) {
            instance = new PreferredNetworksManager(context);
        }
        return instance;
    }

    /**
     * Uses List.contains, so only an exact, case-sensitive SSID match counts; a null list gives
     * false.
     */
    public boolean isNetworkPreferred(String ssid) {
        if (preferredNetworks != null) {
            return preferredNetworks.contains(ssid);
        }
        
        return false;
    }
    
    private class PreferredNetworksListener extends EventReceiver<OMPreferredNetworksEvent>
    {
        @Override
        public void onEvent(OMPreferredNetworksEvent event)
        {
            if (event != null) {
                // Replaces the whole list rather than merging it; a null event is ignored.
                preferredNetworks = event.getPreferredList();
            }
        }
    }
    
}
