/*
 * Immutable value: every field is final and set once by the package-private constructor, so only
 * code in conn.wlan can create one. Only the SSID, MAC address, link speed and frequency have
 * getters; the other values can be read only from toString.
 */
package com.sollevel.conn.wlan;

/**
 * Snapshot of the current Wi-Fi connection, built by WifiStateMachine from the OS WifiInfo.
 */
public class WifiConnectionInfo {
    private final String ssid;
    private final String bssid;
    private final boolean hiddenSsid;
    /**
     * The IP address as the OS gives it, an int; toString prints that raw number, not a dotted
     * address.
     */
    private final int ipAddress;
    private final int linkSpeed;
    private final String macAddress;
    private final int networkId;
    private final int rssi;
    /**
     * -1 where the OS cannot report it (before API 21) or no connection info is available.
     */
    private final int frequency;

    /**
     * Arguments are positional and four are int, so passing ipAddress, linkSpeed, networkId and
     * rssi in the wrong order still compiles.
     */
    WifiConnectionInfo(String ssid, String bssid, boolean hiddenSsid, int ipAddress, int linkSpeed,
            String macAddress, int networkId, int rssi, int frequency) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.hiddenSsid = hiddenSsid;
        this.ipAddress = ipAddress;
        this.linkSpeed = linkSpeed;
        this.macAddress = macAddress;
        this.networkId = networkId;
        this.rssi = rssi;
        this.frequency = frequency;
    }

    public String getSSID() {
        return ssid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public int getFrequency() {
        return frequency;
    }

    @Override
    public String toString() {
        return "ssid:" + ssid + " bssid:" + bssid + " hidden:" + hiddenSsid + " ip:" + ipAddress
                + " linkSpeed:" + linkSpeed + " mac:" + macAddress + " netId:" + networkId
                + " rssi:" + rssi + " frequency:" + frequency;
    }
}
