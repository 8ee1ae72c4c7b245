package com.sollevel.events;

import com.sollevel.credentials.DataSource;

/**
 * Rating event that carries the network type, rating, SSID and BSSID. The fields are only read
 * here, so a subclass or other code must set them.
 */
public class UserRatingEvent extends OMEvent
{
    private DataSource networkType;
    private int rating;
    private String ssid; // SSID of network associated with the event
    private String bssid; // BSSID of network associated with the event


    public String getBssid() {
        return bssid;
    }

    public DataSource getNetworkType() {
        return networkType;
    }

    public int getRating() {
        return rating;
    }

    public String getSsid() {
        return ssid;
    }
}
