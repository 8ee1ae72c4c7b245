package com.sollevel.config;

import java.util.HashMap;

/**
 * Wrapper class to the Url Map
 * This map will be fetched from the network policy for a particular SSID
 */
public class PolicyUrlMap extends HashMap<String, PolicyUrl>
{
    public PolicyUrlMap()
    {
        super();
    }

    public PolicyUrl getActivateDevice()
    {
        return get("ActivateDevice");
    }

    public PolicyUrl getActivationState()
    {
        return get("ActivationState");
    }

    /**
     * Uses the same ServiceStatus key as getServiceStatusUrl.
     */
    public PolicyUrl getAircraftConnStateUrl(){ return get("ServiceStatus");}

    public PolicyUrl getFlightInformation()
    {
        return get("FlightInformation");
    }

    public PolicyUrl getPortalStatusUrl()
    {
        return get("PortalStatus");
    }

    public PolicyUrl getServiceStatusUrl()
    {
        return get("ServiceStatus");
    }

    public boolean isInflightStatusUrlExists()
    {
        // True if any of the ServiceStatus or PortalStatus entries is present.
        return getServiceStatusUrl() != null ? true : getPortalStatusUrl() != null ? true : getAircraftConnStateUrl() != null ? true : false;
    }
}
