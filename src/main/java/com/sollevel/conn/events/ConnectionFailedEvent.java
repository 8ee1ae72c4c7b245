/*
 * Reports a failed connection under the single name ConnectionFailedEvent, but the payload type
 * depends on which constructor runs, so a consumer has to check the payload's type before casting
 * it.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.AssociationFailureEvent;
import com.sollevel.conn.event.PreAuthResultEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectFailure;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.WifiAction;

public class ConnectionFailedEvent extends ConnectivityEvent {

    /**
     * Association failure path: the payload is an AssociationFailureEvent carrying the failure
     * cause, trigger and network.
     */
    public ConnectionFailedEvent(ConnectFailure connectFailure, ConnectionTrigger trigger, WifiNetwork ns) {
        super("ConnectionFailedEvent");
        payload = new AssociationFailureEvent(connectFailure, trigger, ns);
    }

    /**
     * Pre-auth path: the payload is a PreAuthResultEvent recording the action that failed.
     */
    public ConnectionFailedEvent(ConnectionTrigger trigger, WifiNetwork ns, WifiAction failedAction) {
        super("ConnectionFailedEvent");
        payload = new PreAuthResultEvent(trigger, ns, failedAction);
    }

}
