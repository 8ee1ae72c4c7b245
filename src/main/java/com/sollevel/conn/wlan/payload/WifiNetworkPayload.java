package com.sollevel.conn.wlan.payload;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.statemachine.Payload;

/**
 * Defines a Payload class for containing a WifiNetwork object.
 *
 */
public class WifiNetworkPayload extends Payload
{
    /**
     * Null is accepted, so holders of this payload may carry no network.
     */
    private WifiNetwork wifiNetwork;

    /**
     * Constructor for a WifiNetworkPayload
     *
     * @param wifiNetwork the WifiNetwork (@see com.sollevel.conn.wlan.WifiNetwork) associated with this Payload.
     */
    public WifiNetworkPayload(WifiNetwork wifiNetwork)
    {
        this.wifiNetwork = wifiNetwork;
    }

    public WifiNetwork getWifiNetwork()
    {
        return wifiNetwork;
    }

    public void setWifiNetwork(WifiNetwork wifiNetwork)
    {
        this.wifiNetwork = wifiNetwork;
    }
}
