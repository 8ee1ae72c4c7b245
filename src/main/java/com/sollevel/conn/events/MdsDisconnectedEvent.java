/*
 * Counterpart of MdsConnectedEvent with the same MdsNetworkEvent payload built from trigger and
 * cell network; only the event name differs.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.cell.CellNetworkInfo;
import com.sollevel.conn.cell.mds.MdsNetworkEvent;
import com.sollevel.credentials.ConnectionTrigger;

public class MdsDisconnectedEvent extends ConnectivityEvent {
    public MdsDisconnectedEvent(ConnectionTrigger trig, CellNetworkInfo net)
    {
        super("MdsDisconnectedEvent");
        payload = new MdsNetworkEvent(trig, net);
    }
}
