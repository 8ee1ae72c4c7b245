/*
 * Starts pre-authentication by combining a ConfigEvent and a PreAuthProbeEvent with the trigger
 * and network into an AmIOnProbeResultEvent payload. The three setters then add credentials, the
 * login-after-AmIon flag and a notifications callback to that same payload, each by casting the
 * object built here, so the event carries them only if they are set before it is handed on.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.event.AmIOnProbeResultEvent;
import com.sollevel.conn.event.ConfigEvent;
import com.sollevel.conn.event.PreAuthProbeEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.notify.AcaMigrationCallback;

public class PreAuthEvent extends ConnectivityEvent {
    public PreAuthEvent(ConfigEvent cfgEvent, PreAuthProbeEvent probeEvent, ConnectionTrigger trigger, WifiNetwork ns) {
        super("PreAuthEvent");
        payload = new AmIOnProbeResultEvent(cfgEvent, probeEvent, trigger, ns);
    }

    public void setCredentials(Credentials cred) {
        ((AmIOnProbeResultEvent) payload).setCredentials(cred);
    }

    public void setDSLoginAfterAmIon(boolean dsLoginAfterAmIon) {
        ((AmIOnProbeResultEvent) payload).setDSLoginAfterAmIon(dsLoginAfterAmIon);
    }

    public void setNotificationsCallback(AcaMigrationCallback callback) {
        ((AmIOnProbeResultEvent) payload).setNotificationsCallback(callback);
    }
}
