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
    /**
     * Key exchange reply fields: the server's public key coordinates (Base64), caller id, cid and
     * do-not-call seconds.
     */
    public String serverPublicKeyX;
    public String serverPublicKeyY;
    public String callerId;
    public String cid;
    public int dncs;
}
