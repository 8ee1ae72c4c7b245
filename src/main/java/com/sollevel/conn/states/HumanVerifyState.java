/*
 * Drives the human-verification step of a connection. On entry it subscribes a listener for
 * HumanVerifyEvent and launches the captcha activity with the network SSID, a result callback and
 * a logger. If no activity answers the launch action, it fails at once. The outcome arrives later
 * as a HumanVerifyEvent: success turns the AuthInfoEvent payload into a LoginEvent, while failure
 * or timeout broadcasts a connection event and posts a LoginFailedEvent through failLogin. The
 * state's own onTimeout takes the same failure path. The listener is created in onEnter and
 * removed in onExit, so results are handled only while this state is active.
 */
package com.sollevel.conn.states;

import android.content.Intent;
import android.util.Log;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.event.AuthInfoEvent;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.receivers.EventReceiver;
import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;

/**
 * This state launches the captcha activity for the user to complete the
 * Captcha authentication.
 * <p/>
 * HumanVerifyState gets the result event (HumanVerifyEvent); if success, it will
 * post LoginEvent; otherwise it posts a LoginFailedEvent.
 */

public class HumanVerifyState extends BaseConnectionState {
    private static String LOG_TAG = "OM.HumanVerifyState";
    /**
     * Created anew on every onEnter; keeping it in a field lets onExit unsubscribe the same
     * instance that was subscribed.
     */
    private HumanVerifyEventListener captchaListener;

    public HumanVerifyState(ConnectionManager conn) {
        super("HumanVerifyState", conn);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Defaults to an empty name, which is passed on unchanged when the payload or its network
        // is absent.
        String SSID = "";

        // register for user verification event
        captchaListener = new HumanVerifyEventListener();
        // The listener is registered before the activity is launched below, so it is already in
        // place when the activity reports a result.
        EventCenter.getInstance().subscribe(HumanVerifyEvent.class, captchaListener);
        AuthInfoEvent confEvent = (AuthInfoEvent) getPayload();
        WifiNetwork wn = null;
        if (confEvent != null) {
            wn = (WifiNetwork) confEvent.getNetwork();
            if (wn != null) {
                SSID = wn.getSSID();
            }
        }
		
        // Check if captcha activity is present. If its not, log an error and fail the login
        Intent i = new Intent("com.renberen.captcha.action.LAUNCH");
        // resolveActivity returns null when no installed activity handles the action, which sends
        // control to the failure branch instead of starting an activity that cannot be found; the
        // check is made on the implicit action before setClass makes the intent explicit.
        if (appContext.getPackageManager().resolveActivity(i, 0) != null) {
            i.setClass(appContext, CaptchaActivity.class);
            i.putExtra(CaptchaActivity.EXTRA_NETWORKNAME, SSID);
            i.putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, new CaptchaCallbackListener());
            i.putExtra(CaptchaActivity.EXTRA_LOGGER, new RENBERENLogger());
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
            // context; CLEAR_TOP brings an already running instance forward instead of stacking
            // another one.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appContext.startActivity(i);
        } else {
            Log.i(LOG_TAG, "captcha activity not present, aborting login");
            // confEvent may be null here, as above, so a missing payload leaves the connection
            // mode unset.
            ConnectionTrigger connMode = (confEvent != null) ? confEvent.getConnectionMode() : null;
            // notify the caller
            broadcastConnectionEvent(ConnectionEvent.CAPTCHA_FAILED, wn);
            // 26006 is the same status used when the activity reports FAILED, so a missing
            // activity looks to listeners exactly like a failed verification.
            failLogin(26006, connMode, wn,
                    confEvent != null && isCredentialsFromAPI(confEvent));
        }
    }


    @Override
    public void onExit() {
        super.onExit();
        EventCenter.getInstance().unsubscribe(captchaListener);
    }

    @Override
    public void onTimeout() {
        // This is the state machine's own timeout, separate from a TIMEOUT outcome sent by the
        // activity, but it is reported the same way with status 26007; the payload may be null
        // here, so each value read from it is guarded.
        super.onTimeout();
        Log.i(LOG_TAG, "Captcha Timeout occured");
        AuthInfoEvent confEvent = (AuthInfoEvent) getPayload();
        WifiNetwork wn = (confEvent != null) ? (WifiNetwork) confEvent.getNetwork() : null;
        ConnectionTrigger connMode = (confEvent != null) ? confEvent.getConnectionMode() : null;
        // notify the caller that we timed out
        broadcastConnectionEvent(ConnectionEvent.CAPTCHA_TIMEOUT, wn);
        failLogin(26007, connMode, wn,
                confEvent != null && isCredentialsFromAPI(confEvent));
    }

    /**
     * Shared by every failure path: it records the status with setConnectionStatus, then posts a
     * LoginFailedEvent tagged AuthMethod.FLT1 that carries this state's accumulator, so the data
     * collected so far travels with the failure.
     */
    private void failLogin(int statusCode, ConnectionTrigger connMode, WifiNetwork wn, boolean isAPICreds) {
        setConnectionStatus(0, statusCode);
        LoginFailedEvent event = new LoginFailedEvent(statusCode, AuthMethod.FLT1, connMode, wn,
                null, isAPICreds);
        event.setAccumulator(super.accumulator);
        postEvent(event);
    }

    /**
     * Returns false when the payload holds no Credentials, so missing credentials count as not
     * coming from the API.
     */
    private boolean isCredentialsFromAPI(AuthInfoEvent confEvent) {
        Credentials credentials = confEvent.getCredentials();
        return (credentials != null) ? credentials.isCredentialsFromAPI() : false;
    }

    /**
     * Handles the three known captcha outcomes; any other outcome value matches no branch, and
     * nothing is posted.
     */
    private class HumanVerifyEventListener extends EventReceiver<HumanVerifyEvent> {
        @Override
        public void onEvent(HumanVerifyEvent event) {
            // The payload is read when the event arrives rather than captured in onEnter, so the
            // listener uses whatever payload the state holds at that moment.
            AuthInfoEvent confEvent = (AuthInfoEvent) getPayload();
            WifiNetwork wn = (WifiNetwork) confEvent.getNetwork();
            ConnectionTrigger connMode = confEvent.getConnectionMode();
            OnCaptchaResultCallback.CaptchaOutcome result = event.getResult();
            if (result == OnCaptchaResultCallback.CaptchaOutcome.SUCCESS) {
                Log.i(LOG_TAG, "received captcha success");
                // post a LoginEvent
                LoginEvent lEvent = new LoginEvent(connMode, wn, confEvent.getCredentials(),
                        confEvent.getAmIOnResult(), confEvent.getPreAuthProbeResponse());
                // The login continues with this state's accumulator and the DS-login-after-AmIOn
                // flag copied from the payload, keeping the context gathered before verification.
                lEvent.setAccumulator(accumulator);
                lEvent.setDSLoginAfterAmIon(confEvent.isDSLoginAfterAmIon());
                postEvent(lEvent);
            } else if (result == OnCaptchaResultCallback.CaptchaOutcome.FAILED) {
                Log.i(LOG_TAG, "received, captcha failed");
                // notify the caller that the captcha failed
                broadcastConnectionEvent(ConnectionEvent.CAPTCHA_FAILED, wn);
                failLogin(26006, connMode, wn,
                        isCredentialsFromAPI(confEvent));
            } else if (result == OnCaptchaResultCallback.CaptchaOutcome.TIMEOUT) {
                Log.i(LOG_TAG, "received, captcha timeout");
                // notify the caller that we timed out
                broadcastConnectionEvent(ConnectionEvent.CAPTCHA_TIMEOUT, wn);
                failLogin(26007, connMode, wn,
                        isCredentialsFromAPI(confEvent));
            }
        }
    }
}
