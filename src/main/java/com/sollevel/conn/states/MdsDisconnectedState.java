package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.cell.CellNetworkInfo;
import com.sollevel.conn.cell.mds.MdsNetworkEvent;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.credentials.ConnectionEvent;

/**
 * The state represents disconnected from the cell data network.
 */
public class MdsDisconnectedState extends BaseConnectionState 
{
    public MdsDisconnectedState(ConnectionManager stateMachine)
    {
    	super("MdsDisconnectedState", stateMachine);
    }

    @Override
    public void onEnter()
    {
        super.onEnter(); 
        MdsNetworkEvent event = (MdsNetworkEvent) getPayload();
        CellNetworkInfo cellInfo = null;
        if (event != null) {
            cellInfo = (CellNetworkInfo) event.getNetwork();
        }
        // Inform observers cellular connectivity has been lost.
        broadcastConnectionEvent(ConnectionEvent.DISCONNECTED, cellInfo);
        // A null payload, as above, leaves the connection mode unset.
        super.postEvent(new DisconnectDoneEvent(event != null ? event.getConnectionMode() : null, cellInfo));
    }
}
