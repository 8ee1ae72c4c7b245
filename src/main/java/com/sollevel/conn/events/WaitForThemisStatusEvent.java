/*
 * Builds the same AuthInfoEvent payload as LoginEvent from trigger, network, credentials, API
 * config and AmIOn response, but under the name WaitForThemisStatusEvent, and only the
 * login-after-AmIon flag can be set afterwards.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.event.AuthInfoEvent;
import com.sollevel.conn.event.ConfigEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.http2.HttpResponse2;

public class WaitForThemisStatusEvent extends ConnectivityEvent {
    public WaitForThemisStatusEvent(ConnectionTrigger trig, WifiNetwork ns, Credentials cred,
    	                            ConfigEvent eftcInfoFromApi, HttpResponse2 amIOnResp)
    {
        super("WaitForThemisStatusEvent");
        payload = new AuthInfoEvent(trig, ns, cred, eftcInfoFromApi, amIOnResp);
    }

    /**
     * Casts the payload field directly, whereas LoginEvent reaches it through getPayload().
     */
    public void setDSLoginAfterAmIon(boolean dsLoginAfterAmIon) {
        ((AuthInfoEvent) payload).setDSLoginAfterAmIon(dsLoginAfterAmIon);
    }
}
