/*
 * Carries what a login step needs: the constructor builds an AuthInfoEvent from trigger, network,
 * credentials, API config and an AmIOn response, and the setters then add optional details to that
 * same payload. Each setter reads the payload through getPayload() and casts it to AuthInfoEvent,
 * so all of them change one shared object, and the event only carries those details if they are
 * set before it is handed on.
 */
package com.sollevel.conn.events;

import com.sollevel.auth.fhis.data.FhisNetwork;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.event.AuthInfoEvent;
import com.sollevel.conn.event.ConfigEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.PolicyUrl;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.http2.HttpResponse2;

import java.util.ArrayList;

public class LoginEvent  extends ConnectivityEvent
{
    public LoginEvent(ConnectionTrigger trigger, WifiNetwork ns, Credentials cred,
                      ConfigEvent eftcInfoFromApi, HttpResponse2 amIOnRespFromApi) {
        super("LoginEvent");
        payload = new AuthInfoEvent(trigger, ns, cred, eftcInfoFromApi, amIOnRespFromApi);
    }

    /**
     * Forwards to the payload method spelled setAmIonList.
     */
    public void setAmIOnList(ArrayList<AmIOnEntry> amIOnList) {
        ((AuthInfoEvent)getPayload()).setAmIonList(amIOnList);
    }

    public void setDSLoginAfterAmIon(boolean dsLoginAfterAmIon) {
        ((AuthInfoEvent)getPayload()).setDSLoginAfterAmIon(dsLoginAfterAmIon);
    }

    public void setFhisData(FhisNetwork fhisData) {
        ((AuthInfoEvent)getPayload()).setFhisLoginInfo(fhisData);
    }

    public void setISEELAlgorithm(String algo) {
        ((AuthInfoEvent)getPayload()).setISEELAlgorithm(algo);
    }
    public void setISEELKeyVersion(String kv) {
        ((AuthInfoEvent)getPayload()).setISEELKeyVersion(kv);
    }

    public void setISEELPublicKey(String key) {
        ((AuthInfoEvent)getPayload()).setISEELPublicKey(key);
    }

    /**
     * Sets both URLs together, the first as the auth URL and the second as the auth check URL.
     */
    public void setInflightAuthUrl(PolicyUrl authUrl, PolicyUrl authpostUrl) {
        AuthInfoEvent authInfoEvent = ((AuthInfoEvent)getPayload());
        authInfoEvent.setInflightAuthUrl(authUrl);
        authInfoEvent.setInflightAuthCheckUrl(authpostUrl);
    }
}
