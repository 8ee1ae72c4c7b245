/*
 * Reports a successful login with the same LoginResultEvent payload type as LoginFailedEvent, so
 * only the event name tells them apart; here the list slot holds trunk state failovers.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.LoginResultEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionTrigger;

import java.util.List;

public class LoginSuccessEvent extends ConnectivityEvent {
    public LoginSuccessEvent(int reason, AuthMethod auth, ConnectionTrigger trigger, WifiNetwork ns, List<Integer> trunkStateFailovers, boolean credFromCapi) {
        super("LoginSuccessEvent");
        payload = new LoginResultEvent(reason, auth, trigger, ns, trunkStateFailovers, credFromCapi);
    }
}
