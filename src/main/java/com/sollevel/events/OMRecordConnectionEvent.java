/*
 * Carries a wifi network, the ConnectionManager.SwitchType action applied to it, and an untyped
 * extra. All three are final and set once.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * OM Event that is used for broadcasting a connection
 * action for a wifi network
 */
public class OMRecordConnectionEvent extends OMEvent
{   
    private final WifiNetwork network;
    private final com.sollevel.conn.ConnectionManager.SwitchType action;
    /**
     * Typed as Object, so listeners must cast it to whatever type the sender chose; this class
     * fixes no type.
     */
    private final Object extra;
    
    public OMRecordConnectionEvent( WifiNetwork network, com.sollevel.conn.ConnectionManager.SwitchType action, Object extra )
    {
        this.network = network;
        this.action = action;
        this.extra = extra;
    }

    public com.sollevel.conn.ConnectionManager.SwitchType getAction()
    {
        return action;
    }

    public Object getExtra()
    {
        return extra;
    }

    public WifiNetwork getNetwork()
    {
        return network;
    }
}
