/*
 * Describes one VPN action, START, UPDATE or END, together with the VPN info, a success flag and a
 * failure reason. It also holds bytes sent, bytes received and a duration. Each value is exposed
 * through a getter, and the byte counts and duration are held as doubles, not integers.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.vpn.VpnInfo;

/**
 * OM Event used to notify about VPN connection actions.
 */
public class OMVpnActionEvent extends OMEvent
{
    public enum ActionType
    {
        START, UPDATE, END;
    }

    private ActionType actionType;
    private VpnInfo vpnInfo;
    
    private boolean connectionSuccess;
    private String failureReason;
    private double bytesTx;
    private double bytesRx;
    private double duration;

    public ActionType getActionType()
    {
        return actionType;
    }

    public double getBytesRx()
    {
        return bytesRx;
    }

    public double getBytesTx()
    {
        return bytesTx;
    }

    public double getDuration()
    {
        return duration;
    }

    public String getFailureReason()
    {
        return failureReason;
    }

    public VpnInfo getVpnInfo()
    {
        return vpnInfo;
    }

    public boolean isConnectionSuccess()
    {
        return connectionSuccess;
    }
}
