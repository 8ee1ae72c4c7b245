/*
 * Reports a failed login as a LoginResultEvent holding the reason code, auth method, trigger,
 * network, error list and the credentialsFromCapi flag.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.LoginResultEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionTrigger;

import java.util.List;

public class LoginFailedEvent extends ConnectivityEvent
{
    public LoginFailedEvent(int reason, AuthMethod auth, ConnectionTrigger trigger, WifiNetwork ns, List<Integer> errorList, boolean credentialsFromCapi) {
        super("LoginFailedEvent");
        payload = new LoginResultEvent(reason, auth, trigger, ns, errorList, credentialsFromCapi);
    }
}
