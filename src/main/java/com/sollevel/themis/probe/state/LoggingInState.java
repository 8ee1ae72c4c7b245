/*
 * Runs the login step of a network probe. onEnter reads the AmIOnPayload, takes a new session id,
 * builds a probe username, starts a login through an AuthController chosen by auth method, and
 * records login details under an "Authentication" accumulator. Results come back through the DS,
 * GIS, FHIS and captcha notification callbacks, and most of them end by posting a
 * DisassociateEvent with the session id and a success flag. For some DS and GIS codes, a worker
 * thread first repeats the am-i-on request and, if the expected text is missing, overwrites every
 * method's connectionStatusCode with 25001. The sessionId field set in onEnter is read later by
 * postDisassociate.
 */
package com.sollevel.themis.probe.state;

import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.FhisAuthResult;
import com.sollevel.auth.ConfigAuthResult;
import com.sollevel.auth.AmIOnResponse;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.fhis.data.FhisNetwork;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.event.ConfigEvent;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ConfigManager;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.Logger2;
import com.sollevel.device.NamedThread;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.themis.probe.ThemisProbeStateMachine;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.payload.AmIOnPayload;

import java.util.ArrayList;
import java.util.List;

/**
 * HttpCallback is implemented only so this state can be passed to HttpRequestClient; the post-auth
 * check reads the result straight from the client instead.
 */
public class LoggingInState extends AuthState implements HttpCallback
{
    /**
     * Kept so the worker thread can ask whether the probe was aborted.
     */
    private ThemisProbeStateMachine probe;
    /**
     * Set from the first configured am-i-on entry in performPostAuthCheck; if that list is empty
     * it keeps any earlier value.
     */
    private AmIOnEntry amIOnInfo;
    /**
     * Empty until onEnter assigns the incremented id; every DisassociateEvent posted carries it.
     */
    private String sessionId = "";

    public LoggingInState(ThemisProbeStateMachine probe) {
        super("themis.probe.LoggingInState", probe);
        this.probe = probe;
    }

    // Returns the directory id for the specified authentication method.
    private String directoryIdFor(AuthMethod method) {
        // Each method maps to a fixed negative id written as text, e.g. GC gives "-108" and FLT1
        // gives "-112"; an unknown method is logged and gives "".
        switch (method) {
            case DS:
                return Integer.toString(-109);

            case GIS:
            case GC:
            case CG:
                return Integer.toString(-108);

            case FHIS:
                return Integer.toString(-111);

            case FLT1:
                return Integer.toString(-112);

            default:
                Logger2.info(label, "Unknown auth method : ", method);
                return "";
        }
    }

    // Pull the response content from the post-login http request and see if it matches.
    // If no match, then this is an error.
    private void performPostAuthCheck(final int statusCode) {
        // perform post-auth am-i-on check; if it fails, then record the error.

        List<AmIOnEntry> entryList = ConfigManager.getInstance(appContext).getAmIOnList();
        // Only the first entry is used, even when several are configured.
        if (entryList.size() > 0) amIOnInfo = entryList.get(0);

        Logger2.info(label, "starting post-auth am-i-on check");
        HttpRequestClient httpRequestClient = new HttpRequestClient(this, amIOnInfo.getUserAgent());
        httpRequestClient.setAllowHtmlRedirect(true);

        // Status and body are read right after this call, so the code relies on the request having
        // finished when it returns.
        httpRequestClient.sendHttpRequest(amIOnInfo.getUrl(), 0, "", true, 20);

        boolean success = false;
        // Success needs all three: status 200, a non-empty body, and the body containing the
        // configured response text. Any other case, such as a 302 or an empty 200, records 25001.
        if (httpRequestClient.getStatusCode() == 200) {
            // now go through the response and look for the expected content
            String result = httpRequestClient.getResponseData();

            if (!StringUtils.isNullOrEmpty(result)) {
                // Substring match, so the expected text may sit anywhere in a longer page.
                if (result.contains(amIOnInfo.getResponse())) {
                    success = true;
                    Logger2.info(label, "post auth success am-i-on check succeeded");
                }
            }
        }

        if (!success) {
            Logger2.info(label, "post auth success am-i-on failed");
            // overwrite the connection status code with 25001
            updateConnectionStatusCode(super.getAccumulator(), 25001);
        }
    } // end performPostAuthCheck()

    /**
     * Runs on a NamedThread so the HTTP check does not block the notification caller. It posts one
     * DisassociateEvent: false if the probe was aborted or anything threw, and true otherwise. A
     * failed post-auth check still posts true; it shows only in the accumulator's 25001.
     */
    private void runProbeCheck(final int statusCode, final boolean check) {
        new NamedThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (check) {
                        performPostAuthCheck(statusCode);
                    }

                    // see if the probe was aborted
                    if (probe != null && probe.isThemisProbeAborted()) {
                        Logger2.info(label, "probe is aborted");
                        postDisassociate(false);
                    }
                    else {
                        Logger2.info(label, "probe is not aborted");
                        postDisassociate(true);
                    }
                }
                catch (Exception e) {
                    Logger2.error(label, e.getMessage());
                    postDisassociate(false);
                }
            }
        }).start();
    }

    // Set the connection status code for the Authentication accumulators so
    // we can differentiate between success, failure and non-auth error codes.
    private void updateConnectionStatusCode(CompositeAccumulator accumulator, int code) {
        // With no "Authentication" child there is nothing to update.
        CompositeAccumulator authAccum = accumulator.getAccumulator("Authentication");
        if (authAccum != null) {
            // The raw cast assumes every child of "Authentication" is a CompositeAccumulator,
            // which is what setupAuthenticationAccumulator adds.
            List <CompositeAccumulator> methodList = (List<CompositeAccumulator>) (List) authAccum.getList();
            for (CompositeAccumulator method : methodList) {
                // Each non-null method child gets the same code, e.g. "25001", replacing whatever
                // the authenticator stored.
                if (method != null)
                    method.updateValue("connectionStatusCode", String.valueOf(code));
            }
        }
    }

    /**
     * Used only for FHIS: it builds the FHIS network from the probing network's SSID and BSSID.
     * Exceptions propagate to the catch in onEnter.
     */
    private void initiateLogin(WifiNetwork probingNetwork,
                               AuthMethod method,
                               String username,
                               AuthController authenticator,
                               ArrayList<AmIOnEntry> amIOnList)
    {
        setupAuthenticationAccumulator(super.getAccumulator(), method, username, sessionId, authenticator);
        FhisNetwork fhisNetwork = new FhisNetwork();
        fhisNetwork.setSsid(probingNetwork.getSSID());
        fhisNetwork.setBssid(probingNetwork.getBSSID());
        FhisAuthResult authResult = new FhisAuthResult(fhisNetwork, amIOnList);
        authenticator.login(authResult);
        Logger2.info(label, String.format("initiated themis probe login for network=%s with method: %s",
                                          probingNetwork.getSSID(), method));
    }

    private void postDisassociate(boolean success) {
        // The state is entered with the AmIOnPayload from StartLoginEvent, so the event reuses
        // that network and method.
        AmIOnPayload payload = (AmIOnPayload) super.getPayload();
        DisassociateEvent event = new DisassociateEvent(payload.getProbingNetwork(),
                                                        payload.getAuthMethod(),
                                                        sessionId,
                                                        success);
        // Passing the accumulator on keeps the collected login metrics with the next event.
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    // Ixvirio codes 50 to 53 call for the post-auth check.
    private boolean isRetryableCode(final int code) {
        // Only these four Ixvirio codes trigger the post-auth am-i-on check; any other code
        // still disassociates, but skips the check.
        switch (code) {
            // For example, code 51 runs the am-i-on check before disassociating, while code 40
            // disassociates without it.
            case 50:
            case 51:
            case 52:
            case 53:
                return true;

            default:
                return false;
        }
    }

    /**
     * No-op, because performPostAuthCheck reads status and body synchronously.
     */
    @Override
    public void httpInterfaceCallback(Request2 response) {
        // nothing to do here yet.
    }

    @Override
    protected void onCaptchaNotification(CaptchaNotification response) {
        CaptchaNotification.CaptchaState state = response.getCaptchaState();
        switch (state) {
            // Only DisplayCaptcha ends the probe, and it counts as success; other captcha states
            // are ignored and the state keeps waiting.
            case DisplayCaptcha:
                postDisassociate(true);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDSAuthNotification(DSAuthNotification response) {
        // A null notification is only logged; no event is posted.
        if (response == null) {
            Logger2.error(label, "received null Ixvirio auth notification during login");
        }
        else {
            int statusCode = response.getResponseCode();

            Logger2.info(label, String.format("received Ixvirio code=%d", statusCode));
            runProbeCheck(statusCode, isRetryableCode(statusCode));
        }
    }

    // Kick-off the auth phase.
    @Override
    public void onEnter() {
        super.onEnter();

        AmIOnPayload payload = (AmIOnPayload) super.getPayload();
        WifiNetwork probingNetwork = payload.getProbingNetwork();
        AuthMethod method = payload.getAuthMethod();
        HttpResponse2 amionResponse = payload.getAmIOnResponse();

        sessionId = ThemisUtil.getIncrementedSessionId(appContext);
        String username = String.format("VENDOR/%s/probe@vendor.example", sessionId);

        AuthController authenticator = AuthenticatorFactory.getAuthenticator(method, appContext);
        ArrayList<AmIOnEntry> amIOnList = ConfigManager.getInstance(appContext).getAmIOnList();
        // The config result is used only by the GIS-family branch.
        ConfigEvent configEvent = payload.getAmIOnResult();

        switch (method) {
            case DS: {
                // The accumulator is set up before login so the authenticator records into the
                // method child from the start.
                setupAuthenticationAccumulator(super.getAccumulator(), method, username, sessionId, authenticator);
                AmIOnResponse response = new AmIOnResponse(amionResponse, amIOnList);
                // Retries are turned off so the probe makes one login attempt.
                authenticator.setAuthRetryEnabled(false);
                authenticator.login(response); // initiate callback notifications for authentication
                Logger2.info(label, String.format("initiated themis probe login for network=%s with method: %s",
                                                  probingNetwork.getSSID(), method));
                break;
            }

            case GIS:
            case GC:
            case CG: {
                // GIS, GC and CG share one path: a placeholder password goes both into the result
                // object and into the authenticator's credentials.
                setupAuthenticationAccumulator(super.getAccumulator(), method, username, sessionId, authenticator);
                // add amion and amion result
                ConfigAuthResult result = new ConfigAuthResult(payload.getAmIOnResponse(),
                                                               configEvent.getConfigResponse(),
                                                               username,
                                                               "dummypwd",
                                                                amIOnList);
                // set username and password
                authenticator.setUserCreds(username, "dummypwd", false);
                authenticator.setAuthRetryEnabled(false);
                authenticator.login(result);
                Logger2.info(label, String.format("initiated themis probe login for network=%s with method: %s",
                                                  probingNetwork.getSSID(), method));
                break;
            }

            // Only this branch catches start-up errors, turning them into a failed disassociate.
            case FHIS: {
                try {
                    initiateLogin(probingNetwork, method, username, authenticator, amIOnList);
                } catch (Exception e) {
                    Logger2.error(label, e.getMessage());
                    postDisassociate(false);
                }
                break;
            }

            // Methods without a login path, such as FLT1, end the probe at once as a failure.
            default: {
                Logger2.info(label, String.format("Will not initiate login for %s.. Disassociating", method));
                postDisassociate(false);
            }
        }
    }

    @Override
    public void onExit() {
        super.onExit();
    }

    @Override
    protected void onFHISAuthNotification(FHISAuthNotification response) {
        // Any FHIS result, even a null one, ends the probe as a success; the code is only logged.
        if (response != null) {
            Logger2.info(label, String.format("FHIS Auth result : StatusCode - %s", response.getResponseCode()));
        }

        postDisassociate(true);
    }

    @Override
    protected void onGisAuthNotification(GisAuthNotification response) {
        if (response != null) {
            Logger2.info(label, String.format("GIS Auth result : StatusCode - %s", response.getResponseCode()));
        }

        int statusCode = response.getResponseCode();
        boolean check = false;
        // Only 17050 triggers the post-auth am-i-on check; any other code goes straight to
        // disassociation through the same worker thread.
        if (17050 == statusCode) {
            check = true;
        }
        runProbeCheck(statusCode, check);
    }

    /**
     * Reuses the existing "Authentication" child or creates one, then adds a new child named after
     * the method, so a second call for the same method adds another child. The leaves record start
     * time, username, directory id, session id, access procedure and method name.
     */
    protected void setupAuthenticationAccumulator(CompositeAccumulator parent,
                                                  AuthMethod authMethod,
                                                  String username,
                                                  String sessionId,
                                                  AuthController authProtocol) {
        // supporting authentication accumulators
        CompositeAccumulator authenticationAccum = parent.getAccumulator("Authentication");
        if (authenticationAccum == null) {
            authenticationAccum = new CompositeAccumulator("Authentication");
        }

        String methodStr = authMethod.toString();
        CompositeAccumulator methodAccum = new CompositeAccumulator(methodStr);
        authenticationAccum.addAccumulator(methodAccum);
        parent.addAccumulator(authenticationAccum);

        methodAccum.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis", Long.toString(System.currentTimeMillis())));
        methodAccum.addLeafAccumulator(new LeafAccumulator("NAIString", username));

        String directoryIdStr = directoryIdFor(authMethod);
        methodAccum.addLeafAccumulator(new LeafAccumulator("directoryId", directoryIdStr));
        methodAccum.addLeafAccumulator(new LeafAccumulator("sessionId", sessionId));
        methodAccum.addLeafAccumulator(new LeafAccumulator("accessProcedure", NetworkUtil.getAccessProcedure(authMethod)));
        methodAccum.addLeafAccumulator(new LeafAccumulator("authMethod", authMethod.toString()));
        // The authenticator writes its results into this method child, and
        // updateConnectionStatusCode later overwrites its connectionStatusCode.
        authProtocol.setAccumulator(methodAccum);
    }

} // end class LoggingInState
