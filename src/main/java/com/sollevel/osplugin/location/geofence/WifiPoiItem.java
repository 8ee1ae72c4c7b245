/*
 * Value object for one remembered network. equals and hashCode use only SSID and security, so a
 * lookup by those two finds the stored item whatever its weight, and its weight or attempt count
 * can then be bumped in place.
 */
package com.sollevel.osplugin.location.geofence;

/**
 * A Wi-Fi network remembered at a geofenced point of interest: its SSID, whether it is
 * secured, a weight that grows each time the network is seen there, and the number of connection
 * attempts made to it.
 * Two items are equal when SSID and security match; the weight takes no part in equality.
 */
public class WifiPoiItem {
    private String ssid;
    private boolean secure;
    private int weight;
    /**
     * Neither constructor sets this, so it starts at 0 and changes only through incrementAttempts.
     */
    private int attempts;

    public WifiPoiItem() {
    }

    public WifiPoiItem(String ssid, boolean secure, int weight) {
        this.ssid = ssid;
        this.secure = secure;
        this.weight = weight;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public int getWeight() {
        return weight;
    }

    public void incrementWeight(int increment) {
        // Adds the increment as given, so a negative value lowers the weight.
        this.weight += increment;
    }

    public void incrementAttempts() {
        attempts++;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WifiPoiItem)) {
            return false;
        }
        WifiPoiItem other = (WifiPoiItem) o;
        return secure == other.secure && (ssid == null ? other.ssid == null : ssid.equals(other.ssid));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals; for example, an open network with a null SSID hashes
        // to 0 and a secured one to 1.
        return 31 * (ssid == null ? 0 : ssid.hashCode()) + (secure ? 1 : 0);
    }

    @Override
    public String toString() {
        return "{ssid=" + ssid + ", secure=" + secure + ", weight=" + weight + ", attempts=" + attempts + "}";
    }
}
