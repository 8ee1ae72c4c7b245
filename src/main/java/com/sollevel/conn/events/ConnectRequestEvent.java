/*
 * Packs the trigger, connection info and credentials into a CredentialsEvent payload, naming the
 * event ConnectRequestEvent for whatever consumes connectivity events.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.event.CredentialsEvent;
import com.sollevel.credentials.ConnectionTrigger;

public class ConnectRequestEvent extends ConnectivityEvent {
    public ConnectRequestEvent(ConnectionTrigger trigger, ConnectionInfo info, Credentials cred) {
        super("ConnectRequestEvent");
        payload = new CredentialsEvent(trigger, info, cred);
    }
}
