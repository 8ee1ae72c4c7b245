/*
 * Signals an Mds connection on a cell network, wrapping the trigger and CellNetworkInfo in an
 * MdsNetworkEvent payload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.cell.CellNetworkInfo;
import com.sollevel.conn.cell.mds.MdsNetworkEvent;
import com.sollevel.credentials.ConnectionTrigger;

public class MdsConnectedEvent extends ConnectivityEvent {
    public MdsConnectedEvent(ConnectionTrigger trig, CellNetworkInfo net)
    {
        super("MdsConnectedEvent");
        payload = new MdsNetworkEvent(trig, net);
    }
}
