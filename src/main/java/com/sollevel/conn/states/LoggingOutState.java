/*
 * Runs logout for an authenticated network. onEnter broadcasts LOGGING_OUT and asks the
 * authenticator for the payload's auth method to log off: GIS, GC and CG use the stored log-off
 * URL for the SSID and the policy's TLS protocols, while DS logs off without a URL. The result
 * comes back through the inherited notification callbacks. GIS and DS results, including null
 * results and unhandled codes, are only logged and always lead to a LogoutCompleteEvent; FLT1,
 * FHIS and captcha notifications are ignored. The completion event names the active network taken
 * from NetworkService rather than the network in the payload.
 */
package com.sollevel.conn.states;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.AuthMethodEvent;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.LogOffUrlStore;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.network.NetworkService;
import com.sollevel.policy.CMPolicyManager;

/**
 * This state handles logging out of the guest network.
 * It receives the authenticator results as notifications and posts a
 * LogoutCompleteEvent to the state machine.
 */
public class LoggingOutState extends AuthState {
	
    public LoggingOutState(ConnectionManager conn) {
        super("LoggingOutState", conn);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        AuthMethodEvent confEvent = (AuthMethodEvent) super.getPayload();
        if ( confEvent != null) {
            WifiNetwork wn = (WifiNetwork) confEvent.getNetwork();
            // notify the caller
            broadcastConnectionEvent(ConnectionEvent.LOGGING_OUT, wn);
            
            processLogout(confEvent);
        } else {
			ConnectionLogger.error(label, "received null LoginResultPayload");
		}
    }
    
    /**
     * Protected, so a subclass can change how the payload is turned into a doLogout call.
     */
    protected void processLogout(AuthMethodEvent authInfo) {
        doLogout(authInfo.getAuthenticationMethod(), (WifiNetwork)authInfo.getNetwork());
    }

    @Override
    protected void onGisAuthNotification(GisAuthNotification result) {
        if (result == null) {
            ConnectionLogger.error(label, "received null gis auth result during logff");
        } else {
            int responseCode = result.getResponseCode();
            String resultStr = "";
            // 150 is treated as GIS success; any other code is only logged, and the logout is
            // still reported complete.
            if (responseCode == 150) {
                resultStr = "GIS logoff success";
            } else {
                resultStr = String.format(
                        "Sending logout succes for unhandled GIS response code= %d", responseCode);
            }
            ConnectionLogger.info(label, resultStr);
        }
        // Sent even for a null result, so the state machine moves on from logging out whatever the
        // outcome.
        sendLogoutCompleteEvent();
    }
    @Override
    protected void onFLT1AuthNotification(FLT1AuthNotification result) {
     
    }

    @Override
    protected void onDSAuthNotification(DSAuthNotification result) {
        if (result == null) {
            ConnectionLogger.error(label, "received null Ixvirio auth result during logff");
        } else {
            int responseCode = result.getResponseCode();
            String resultStr = "";
            // 20 counts as Ixvirio success; other codes are only logged and the logout still
            // completes.
            if (responseCode == 20) {
                resultStr = "Ixvirio logof success";
            } else {
                resultStr = String.format(
                        "Sending logout succes for unhandled Ixvirio response code= %d", responseCode);
            }
            ConnectionLogger.info(label, resultStr);
        }
        sendLogoutCompleteEvent();
    }

    @Override
    protected void onFHISAuthNotification(FHISAuthNotification result) {
    }
    
    protected void doLogout(AuthMethod method, WifiNetwork network) {
        // The authenticator is obtained before the switch, so it is created even for methods that
        // end in the default branch.
        AuthController auth = AuthenticatorFactory.getAuthenticator(method, appContext);
        switch (method) {
            case GIS:
            case GC:
            case CG:
                // A fresh store is loaded on each logout so the URL reflects the current saved
                // data; the SSID keys both the log-off URL and the TLS protocol lookup.
                LogOffUrlStore loStore = new LogOffUrlStore();
                loStore.load(appContext);
                String url = loStore.getLogOffUrl(network.ssid);
                auth.setTLSProtocols(CMPolicyManager.getInstance().getTLSProtocols(network.ssid));
                auth.logoff(url);
                ConnectionLogger.info(label, String.format("initiated logout for method: %s", method));
                break;
            case DS:
                auth.logoff(null);
                ConnectionLogger.info(label, "initiated logout for method: DS");
                break;
            // For any other method only an error is logged; no logoff is started, so no
            // notification leads to a completion event from here.
            default:
                ConnectionLogger.error(label, String.format("invalid logout call for method: %s", method));
        }
    }
    
    protected void sendLogoutCompleteEvent() {
        // Only the connection mode is taken from the payload, so this requires the payload that
        // onEnter found to be non-null.
        AuthMethodEvent confEvent = (AuthMethodEvent) super.getPayload();
        NetworkService ns = NetworkService.getInstance(appContext);
        WifiNetwork wn = ns.getActiveNetwork();
        ConnectionTrigger trigger = confEvent.getConnectionMode();
        LogoutCompleteEvent event = new LogoutCompleteEvent (trigger, wn);
        event.setAccumulator(super.accumulator);
        super.postEvent(event);
    }

    @Override
    protected void onCaptchaNotification(CaptchaNotification notification) {
    }
    
}
