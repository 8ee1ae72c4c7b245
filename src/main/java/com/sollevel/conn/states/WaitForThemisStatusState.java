/*
 * Chooses where an authenticating connection goes next, based on the Themis status of the network
 * in the AuthInfoEvent payload. If that status is already known on entry, routing happens at once.
 * Otherwise the state subscribes for OMFindThemisStatusResultEvent and routes when a result
 * arrives or when a timeout occurs. A found status goes through routeAfterThemis, which sends
 * networks without authentication support to the walled garden. A missing status, including a
 * timeout, goes straight to login (captcha for FLT1, LoginEvent otherwise).
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.AuthInfoEvent;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.receivers.EventReceiver;

public class WaitForThemisStatusState extends BaseConnectionState
{
    /**
     * Subscribed only when the status is unknown on entry. onExit unsubscribes it.
     */
    WaitThemisStatusSubscriber statusListener = new WaitThemisStatusSubscriber();
    /**
     * Clone of the payload network taken in onEnter. onTimeout routes with it, because no result
     * event supplies a network in that case.
     */
    private WifiNetwork networkSnapshot;

    public WaitForThemisStatusState(ConnectionManager connectionManager)
    {
        super("WaitForThemisStatusState", connectionManager);
    }


    private class WaitThemisStatusSubscriber extends EventReceiver<OMFindThemisStatusResultEvent>
    {
        @Override
        public void onEvent(OMFindThemisStatusResultEvent event)
        {
            // Routing uses the network carried by the result event, not the network in the
            // payload.
            handleStatusFound(event.getNetwork(), event.isThemisStatusFound());
        }
    }

    private void routeToLogin(WifiNetwork network)
    {
        // The payload must be an AuthInfoEvent. The connection mode, credentials, AmIOn result and
        // pre-auth response all come from it, while the network is the argument. For example, an
        // argument whose access type is FLT1 produces a CaptchaLaunchEvent and no LoginEvent.
        AuthInfoEvent authInfoEvent = (AuthInfoEvent)getPayload();
        if(network.getAccessType() == AuthMethod.FLT1)
        {
            CaptchaLaunchEvent captchaEvent = new CaptchaLaunchEvent(authInfoEvent);
            captchaEvent.setAccumulator(accumulator);
            super.postEvent(captchaEvent);
        }
        else
        {
            LoginEvent loginEvent = new LoginEvent(
                    authInfoEvent.getConnectionMode(),
                    network, authInfoEvent.getCredentials(),
                    authInfoEvent.getAmIOnResult(),
                    authInfoEvent.getPreAuthProbeResponse());
            loginEvent.setAccumulator(accumulator);
            // Passes the payload's flag for logging in after AmIOn on to the login event.
            loginEvent.setDSLoginAfterAmIon(authInfoEvent.isDSLoginAfterAmIon());
            postEvent(loginEvent);
        }
    }

    /**
     * Called only once a Themis status is known. A network that does not support authentication is
     * treated as a false positive and handled as a walled garden instead of a login.
     */
    private void routeAfterThemis(WifiNetwork network)
    {
        AuthInfoEvent authInfoEvent = (AuthInfoEvent)getPayload();
        if(!network.supportsAuthentication())
        {
            ConnectionLogger.i(label, "Moving to walled garden state as Themis says network is false positive.");
            // The false-positive broadcast is sent before the state transition event is posted.
            EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(network.ssid, network.bssid));
            WalledGardenEvent walledGardenEvent = new WalledGardenEvent(authInfoEvent.getConnectionMode(), network);
            walledGardenEvent.setAccumulator(accumulator);
            super.postEvent(walledGardenEvent);
        }
        else
        {
            routeToLogin(network);
        }
    }

    /**
     * When no status is found, the walled-garden check is skipped and the network goes to login
     * whatever its authentication support is.
     */
    public void handleStatusFound(WifiNetwork network, boolean isFound)
    {
        if (isFound)
        {
            ConnectionLogger.i(label, "Successfully determined Themis status... ");
            routeAfterThemis(network);
        }
        else
        {
            ConnectionLogger.i(label, "Failed to determine Themis status... continuing, logging in...");
            routeToLogin(network);
        }
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        AuthInfoEvent authInfoEvent = (AuthInfoEvent)getPayload();
        WifiNetwork network = (WifiNetwork)authInfoEvent.getNetwork();

        // The snapshot is taken before either branch, so onTimeout has a network even when routing
        // happened immediately.
        networkSnapshot = network.clone();

        if (network.isThemisStatusKnown())
        {
            routeAfterThemis(network);
        }
        else
        {
            EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, statusListener);
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
        EventCenter.getInstance().unsubscribe(statusListener);
    }

    @Override
    public void onTimeout()
    {
        super.onTimeout();
        ConnectionLogger.i(label,
                "Timeout occurred while waiting for Themis status... Checking status with NetworkService");
        // A timeout is treated as "status not found", so the connection proceeds to login with the
        // snapshot network.
        handleStatusFound(networkSnapshot, false);
    }
}
