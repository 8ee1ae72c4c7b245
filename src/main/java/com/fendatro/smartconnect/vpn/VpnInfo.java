package com.fendatro.smartconnect.vpn;

/**
 * Container class to store information about android secure corp vpn application
 *
 */
public class VpnInfo
{
    /**
     * APP and OTHER are the only two sources, so a switch over VpnSource covers every case with
     * these two.
     */
    public enum VpnSource
    {
        APP,
        OTHER
    }

    /**
     * No setters or constructor assign these fields here, so every getter returns null until
     * something else fills them.
     */
    private String host;
    private String provider;
    private VpnSource vpnSource;
    private String vpnName;

    /**
     * @return the host
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @return the provider
     */
    public String getProvider()
    {
        return provider;
    }

    public String getVpnName()
    {
        return vpnName;
    }

    public VpnSource getVpnSource()
    {
        return vpnSource;
    }
}
