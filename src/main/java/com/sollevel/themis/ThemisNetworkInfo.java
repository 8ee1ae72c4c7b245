package com.sollevel.themis;

/**
 * ThemisNetworkInfo -  Object used as a container for network info used in themis look ups
 */
public class ThemisNetworkInfo
{
    public String bssid;
    public String capabilities; //the capabilities of the network
    /**
     * Fields are unvalidated and may be null.
     */
    public String ssid;
    public int rank;
    public String location;
}
