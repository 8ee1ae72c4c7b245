package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.Payload;

/**
 * This class contains the ssid and bssid for a fhis wifi network
 */
public class WifiNetworkPayload extends Payload {

    private String ssid;
    private String bssid;

    /**
     * Initialize this payload with the ssid and bssid of the Wifi network
     *
     * @param ssid ssid of a Wifi network
     * @param bssid bssid of the same Wifi network
     */
    public WifiNetworkPayload(String ssid, String bssid) {
        // Both values are stored as given, null included; the lookup state records them in the
        // accumulator unchanged.
        this.ssid = ssid;
        this.bssid = bssid;
    }

    /**
     * Returns the bssid exactly as passed in.
     */
    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }
}
