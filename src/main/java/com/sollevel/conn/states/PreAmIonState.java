package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.AmIOnEntriesEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.util.InflightService;
import com.sollevel.conn.util.InflightServiceFactory;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.l.logging.ConnectionLogger;

/**
 * PreAmIonState runs an inflight service check, when an inflight url map is
 * available, before the am-i-on test is posted.
 */
public class PreAmIonState extends BaseConnectionState implements InflightService.ServiceStatusCallback
{
    public PreAmIonState (ConnectionManager stateMachine)
    {
        super("PreAmIonState", stateMachine);
    }

    /**
     * create a new instance of Inflight service and start service check request.
     * 
     * @param wifiNetwork
     * @param inflightUrlMap
     * @return true if the service check was started
     */
    private boolean startInflightCheck(WifiNetwork wifiNetwork, PolicyUrlMap inflightUrlMap) 
    {
        InflightService inflightService = InflightServiceFactory.createInflightServiceInstance(
                NetworkUtil.getAccessType(wifiNetwork.getAuthMethod()), inflightUrlMap, appContext); 
        if (inflightService != null) 
        {
            inflightService.setServiceStatusCallback(this);
            inflightService.checkInFlightServiceStatus();
            inflightService.logFlightInformation();
            return true;
        }
        return false;
    }

    /**
     * Posts a network suspended event while the device is dozing or in standby;
     * otherwise starts the inflight service check, or posts the am-i-on event
     * when no check is started.
     * 
     * @param foundServiceInfo whether the service check has already passed.
     */
    private void checkInflightAndProceed(boolean foundServiceInfo) 
    {
        // Read again from the payload on each call, so a later callback sees the same entries as
        // onEnter did.
        AmIOnEntriesEvent amionEvent = (AmIOnEntriesEvent)super.getPayload();
        ConnectionTrigger connectionMode = amionEvent.getConnectionMode();
        WifiNetwork wifiNetwork = (WifiNetwork) amionEvent.getNetwork();
        PolicyUrlMap policyUrlMap = amionEvent.getInflightUrlMap();
        // A dozing or standby device never starts the check; it posts a suspended event with the
        // am-i-on entries instead.
        if (!isDeviceDozing() && !isStandByMode()) {
            // Short-circuit order matters: with no url map or an already passed check no service
            // is created; if the factory returns null the am-i-on event is posted directly.
            if (policyUrlMap == null || foundServiceInfo || !startInflightCheck(wifiNetwork, policyUrlMap)) {
                postAmIOnEvent(amionEvent);
            }
        } else {
            ConnectionLogger.i("PreAmIonState", "posting network suspended event");
            NetworkAccessSuspendedEvent netReqEvent = new NetworkAccessSuspendedEvent(amionEvent.getAmIOnEntries(), connectionMode, wifiNetwork);
            netReqEvent.setAccumulator(accumulator);
            super.postEvent(netReqEvent);
        }
    }

    /**
     * Post amionEntries result so the service manager can kickoff the authentication.
     * 
     * @param amionEntriesEvent 
     */
    private void postAmIOnEvent(AmIOnEntriesEvent amionEntriesEvent)
    {
        ConnectionTrigger connectionMode = amionEntriesEvent.getConnectionMode();
        WifiNetwork wifiNetwork = (WifiNetwork)amionEntriesEvent.getNetwork();
        ConnectionLogger.i("PreAmIonState", "posting am-i-on event");
        TestAmIOnEvent aToEvent = new TestAmIOnEvent(
                amionEntriesEvent.getAmIOnEntries(), connectionMode, wifiNetwork);
        aToEvent.setAccumulator(accumulator);
        super.postEvent(aToEvent);
    }

    @Override
    public void onEnter() 
    {
        super.onEnter();
        AmIOnEntriesEvent amionEntriesEvent = (AmIOnEntriesEvent) getPayload();
        if (amionEntriesEvent == null) 
        {
            ConnectionLogger.e("PreAmIonState", "received null payload - failure to start Service check");
            return;
        }
        broadcastConnectionEvent(ConnectionEvent.PRE_AMION, amionEntriesEvent.getNetwork());

        // false means no check has passed yet, so an available url map starts the inflight check.
        checkInflightAndProceed(false);
    }

    /**
     * Called when the inflight service response could not be parsed.
     */
    @Override
    public void onParseException() 
    {
        ConnectionLogger.i("PreAmIonState", "onParseException");
        AmIOnEntriesEvent event = (AmIOnEntriesEvent) super.getPayload();
        // Only the broadcast is sent; no event is posted, so the state machine is not advanced
        // here.
        broadcastConnectionEvent(ConnectionEvent.SERVICE_CHECK_EXCEPTION, event.getNetwork());
    }

    /**
     * Called by the inflight service with the result of the service check request.
     */
    @Override
    public void onServiceStatus(boolean isAllowed)
    {
        AmIOnEntriesEvent event = (AmIOnEntriesEvent)super.getPayload();
        ConnectionLogger.i("PreAmIonState","InflightService test result ",isAllowed);

        if (isAllowed)
        {
            // Passing true re-runs the doze and standby checks but skips a second inflight check.
            checkInflightAndProceed(true);
        }
        else
        {
            // The router blocks the traffic: report a walled garden.
            WalledGardenEvent waveEvent = new WalledGardenEvent(event.getConnectionMode(), 
                    (WifiNetwork)event.getNetwork(), event.getInflightUrlMap());
            waveEvent.setAccumulator(super.getAccumulator());
            super.postEvent(waveEvent);
        }
    }
}
