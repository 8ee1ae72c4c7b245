/*
 * Holds one network connection record as plain, serializable fields: identifiers (ssid, bssid,
 * dirId), status codes, a location, connection mode flags, a text time stamp and a numeric system
 * time. Other code fills it through the setters and reads it back through the getters, and
 * toString gives a short identifying label.
 */
package com.sollevel.config;

import java.io.Serializable;

public class NetworkRecord implements Serializable
{
    private String ssid;
    private String dirId;
    private String bssid;
    private int connectionStatus;
    private int connectionStatusCode;
    private int rtnStatus;
    private double latitude;
    private double longitude;
    private int connectMode;
    private int requireAuth;
    private boolean exclusive;
    private String timeStamp;
    private int credStatus;
    private long   sysTime;

    /**
     * Every String starts as "" rather than null, so getters and toString return empty text until
     * a setter runs. credStatus starts at -1, which separates "never set" from a real status of 0.
     * sysTime is not assigned here and stays at the long default 0.
     */
    public NetworkRecord ()
    {
      ssid="";
      timeStamp="";
      dirId="";
      bssid="";
      connectionStatus=0;
      connectionStatusCode=0;
      rtnStatus=0;
      latitude=0.0;
      longitude=0.0;
      connectMode=0;
      requireAuth=0;
      exclusive=false;
      // -1 is the only non-zero starting value; code that tests for an unset credential status has
      // to compare against -1, not 0.
      credStatus=-1;
    }
    
      public String getBssid() {
        return bssid;
    }

    public int getConnect_mode() {
        return connectMode;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }
    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }

    public int getCredStatus()  {
        return credStatus;
    }

    public String getDirId() {
        return dirId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRequireAuth() {
        return requireAuth;
    }

    public int getRtnStatus() {
        return rtnStatus;
    }

    public String getSsid() {
        return ssid;
    }
    
    public long getSysTime() {
        return sysTime;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * The setters store whatever they are given, including null; toString then prints null as the
     * text "null".
     */
    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setConnect_mode(int mode) {
        this.connectMode = mode;
    }
    public void setConnectionStatus(int status) {
        this.connectionStatus=status;
    }
 
    public void setConnectionStatusCode(int status) {
        this.connectionStatusCode=status;
    }
    public void setCredStatus(int status) {
        this.credStatus = status;
    }

    public void setDirId(String directoryId) {
        this.dirId = directoryId;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public void setRequireAuth(int require) {
        this.requireAuth = require;
    }

    public void setRtnStatus(int status) {
        this.rtnStatus = status;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
    public void setSysTime(long time) {
        this.sysTime = time;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
         // The three values are joined with hyphens, for example ssid "Home", bssid "ab" and
         // timeStamp "t1" give "Home-ab-t1"; a fresh record gives "--".
         return String.format("%s-%s-%s", ssid, bssid, timeStamp);
    }

}
