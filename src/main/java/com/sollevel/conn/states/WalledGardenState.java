/*
 * Holds a connection that sits behind a walled garden and polls until access is confirmed. With an
 * AmIOnEntriesEvent payload, a network already known not to support authentication goes straight
 * to PreAmIonEvent. Otherwise the state subscribes to Themis results and polls an inflight service
 * when the payload's URL map has a status URL and the factory supplies a service, and polls AmIOn
 * when it does not. With a ConnectivityLostEvent payload, it records end-of-connection data, polls
 * AmIOn only for networks without authentication support, and broadcasts DISCONNECTED and
 * CONNECTED_WALLED. Polling runs through handler messages: 1 is an AmIOn test, 3 is an inflight
 * check and 2 means connected. Inflight results arrive in onServiceStatus and AmIOn results in
 * AmIOnCallbackHandler. A dozing device turns a scheduled check into NetworkAccessSuspendedEvent.
 * onExit removes the subscriber and stops polling.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.event.AmIOnEntriesEvent;
import com.sollevel.conn.event.ConnectivityLostEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.InflightService;
import com.sollevel.conn.util.InflightServiceFactory;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.TimeUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.receivers.EventReceiver;

import java.lang.ref.WeakReference;
import java.util.List;

public class WalledGardenState extends BaseConnectionState implements InflightService.ServiceStatusCallback
{

    /**
     * Non-null only between the subscription in onEnter's AmIOnEntriesEvent path and onExit.
     */
    private WalledGardenThemisSubscriber themisSubscriber = null;

    /**
     * Created lazily by startServiceCheck and reused on later calls. It reports back through
     * onServiceStatus, because this state registers itself as its callback. Its presence also
     * tells AmIOnCallbackHandler not to reschedule AmIOn tests itself.
     */
    private InflightService inflightService;
    /**
     * Shared by both polling modes. stopChecks sets it to null, and every callback checks it
     * before scheduling, so results that arrive after exit schedule nothing.
     */
    private ServiceCheckHandler checkHandler;
    /**
     * Delay in milliseconds before each inflight check. It is refreshed from the service in
     * startServiceCheck and reused by onServiceStatus for retries.
     */
    private long retryInterval = 0L;

    public WalledGardenState(ConnectionManager connectionManager)
    {
        super("WalledGardenState", connectionManager);
    }

    /**
     * Created once by ensureAmIOnTester. stopChecks unregisters its callback and sets it to null.
     */
    private AmIOnTester amIOnTester;

    /**
     * Holds the state only weakly, so queued delayed messages do not keep it reachable. Once the
     * state is collected, messages are dropped.
     */
    private static class ServiceCheckHandler extends Handler
    {
        private final WeakReference<WalledGardenState> walledGardenRef;
        private ServiceCheckHandler(WalledGardenState walledGarden)
        {
            walledGardenRef = new WeakReference<WalledGardenState>(walledGarden);
        }

        @Override
        public void handleMessage(Message msg)
        {
            WalledGardenState walledGarden = walledGardenRef.get();
            if (walledGarden != null)
            {
                if (msg == null)
                {
                    ConnectionLogger.e("WalledGardenState", "Message is null!");
                    return;
                }

                switch (msg.what)
                {
                    // test AmIOn connectivity
                    case 1:
                        // Without a tester, message 1 is logged and dropped and no further AmIOn
                        // test is scheduled.
                        if (walledGarden.amIOnTester == null)
                        {
                            ConnectionLogger.e("WalledGardenState", "mTestAmIOn is null!");
                            break;
                        }
                        // While the device dozes, no test is made and none is rescheduled. A
                        // suspended event is posted instead.
                        if (!walledGarden.isDeviceDozing())
                        {
                            ConnectionLogger.i("WalledGardenState", "testing AmIOn start...");
                            // The result comes back to AmIOnCallbackHandler, which schedules
                            // either message 2 or the next test.
                            walledGarden.amIOnTester.testConnection(walledGarden.appContext, 109);
                        }
                        else
                        {
                            walledGarden.postNetworkAccessSuspendedEvent();
                        }
                        break;

                    // check inflight service availability
                    case 3:
                        if (!walledGarden.isDeviceDozing())
                        {
                            // The result comes back through onServiceStatus, which either moves on
                            // or schedules the next checks.
                            walledGarden.inflightService.checkInFlightServiceStatus();
                        }
                        else
                        {
                            walledGarden.postNetworkAccessSuspendedEvent();
                        }
                        break;

                    // AmIOn reported connected
                    case 2:
                        // Message 2 is sent by AmIOnCallbackHandler, so postWifiConnected runs on
                        // the handler's looper thread rather than on the tester's callback thread.
                        walledGarden.postWifiConnected();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private class WalledGardenThemisSubscriber extends EventReceiver<OMFindThemisStatusResultEvent>
    {
        @Override
        public void onEvent(OMFindThemisStatusResultEvent event)
        {
            handleThemisResult(event.getNetwork(), event.isThemisStatusFound());
        }
    }

    /**
     * method to handle Themis result event
     * @param network - network on which Themis event result is reported
     * @param isFound - whether Themis status found is true.
     */
    private void handleThemisResult(WifiNetwork network, boolean isFound)
    {
        // A result without a found status is ignored, and polling carries on.
        if (isFound)
            handleNonIpassNetwork(network);
    }

    private void handleNonIpassNetwork(WifiNetwork network)
    {
        // Only a network that does not support authentication moves on. The payload check is
        // needed because postPreAmIonEvent casts the payload to AmIOnEntriesEvent.
        if (!network.supportsAuthentication())
        {
            ConnectionLogger.i("WalledGardenState", "Moving to AmIon state as Themis says network non ipass");
            if (super.getPayload() instanceof AmIOnEntriesEvent)
            {
                postPreAmIonEvent();
            }
        }
    }

    private void postPreAmIonEvent()
    {
        // Callers must ensure the payload is an AmIOnEntriesEvent. The inflight URL map and this
        // state's accumulator are carried into the PreAmIonEvent.
        AmIOnEntriesEvent event = (AmIOnEntriesEvent)super.getPayload();
        PolicyUrlMap urlMap = event.getInflightUrlMap();
        PreAmIonEvent amEvent = new PreAmIonEvent(event.getConnectionMode(), (WifiNetwork)event.getNetwork(),
            urlMap);
        amEvent.setAccumulator(super.getAccumulator());
        super.postEvent(amEvent);
    }

    /**
     * The tester and its callback are created only on the first call; later calls leave the
     * existing tester in place.
     */
    private void ensureAmIOnTester()
    {
        if (amIOnTester == null)
        {
            amIOnTester = new AmIOnTester();
            AmIOnTester.Listener mListener = new AmIOnCallbackHandler();
            amIOnTester.registerCallback(mListener);
        }
    }

    /**
     * For example, a URL map with a status URL and a factory that returns a service leads to
     * message 3 after retryInterval. A factory that returns null for this access type leads to
     * AmIOn polling instead.
     */
    private void startServiceCheck(WifiNetwork network)
    {
        AmIOnEntriesEvent payloadData =
            (AmIOnEntriesEvent) super.getPayload();

        PolicyUrlMap inflightUrlMap = payloadData.getInflightUrlMap();
        if (hasInflightStatusUrl(inflightUrlMap))
        {
            // The service is created once and then reused across retries. If none exists for this
            // access type, AmIOn polling is used instead.
            if (inflightService == null)
            {
                inflightService = InflightServiceFactory.createInflightServiceInstance(
                    NetworkUtil.getAccessType(network.getAuthMethod()), inflightUrlMap, appContext);
                if (inflightService != null)
                    inflightService.setServiceStatusCallback(this);
            }
            if (inflightService == null)
            {
                startAmIOnCheck();
                return;
            }
            if (checkHandler == null)
            {
                // Created here only if startAmIOnCheck has not already made one. Both polling
                // modes share the same handler.
                checkHandler = new ServiceCheckHandler(this);
            }
            ConnectionLogger.i("WalledGardenState", "Initiated periodic Service check...");
            retryInterval = inflightService.getRetryInterval();
            checkHandler.sendEmptyMessageDelayed(3, retryInterval);
        }
        else
        {
            // a service kept from an earlier visit must not stop the AmIOn polling
            inflightService = null;
            startAmIOnCheck();
        }
    }

    private void startAmIOnCheck()
    {
        // The tester must exist before message 1 is handled, or that message is dropped.
        ensureAmIOnTester();
        ConnectionLogger.i("WalledGardenState", "initiated periodic AmIOn check..");
        if (checkHandler == null)
        {
            checkHandler = new ServiceCheckHandler(this);
        }
        // first AmIOn test after 30 seconds
        checkHandler.sendEmptyMessageDelayed(1,
                30000);
    }

    private void stopChecks()
    {
        // Removes the pending test and service-check messages. Setting the handler to null stops
        // the callbacks from scheduling more.
        if (checkHandler != null)
        {
            checkHandler.removeMessages(1);
            checkHandler.removeMessages(3);
            checkHandler = null;
        }
        if (amIOnTester != null)
        {
            amIOnTester.unregistercallback();
            amIOnTester = null;
        }
    }

    private void postWifiConnected()
    {
        // Post WifiConnectedEvent with a status code based on the network type
        final com.sollevel.conn.event.ConnectionEvent event = (com.sollevel.conn.event.ConnectionEvent) super.getPayload();
        final ConnectionTrigger connectionMode = event.getConnectionMode();
        final WifiNetwork network = (WifiNetwork)event.getNetwork();
        final AuthMethod accessType = network.getAccessType();

        // For example, an EAP network that is identified gets 21050. Any other network that
        // supports authentication gets 14407. A network supporting neither keeps 23000.
        int connectSuccessStatusCode = 23000;
        if (network.supportsEap() && network.isIpassIdentifiedNetwork())
        {
            connectSuccessStatusCode = 21050;
        }
        else if(network.supportsAuthentication())
        {
            connectSuccessStatusCode = 14407;
        }

        final WifiConnectedEvent wifiEvent =
                new WifiConnectedEvent(connectSuccessStatusCode,
                        connectionMode,
                        accessType, network, CaptivePortalState.WALLED_GARDEN, null);
        wifiEvent.setAccumulator(accumulator);
        super.postEvent(wifiEvent);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // Stays null on the AmIOnEntriesEvent path, which returns early, and when connectivity was
        // not lost. It becomes true only when internet connectivity was lost.
        Boolean navInternetLost = null;

        if (getPayload() instanceof AmIOnEntriesEvent)
        {
            AmIOnEntriesEvent amIOnEntriesEvent = (AmIOnEntriesEvent)getPayload();
            final WifiNetwork network = (WifiNetwork)amIOnEntriesEvent.getNetwork();
            // With a status already known and no authentication support, no polling starts and no
            // subscriber is registered, so onExit has nothing of this path to undo.
            if (network.isThemisStatusKnown() && !network.supportsAuthentication())
            {
                postPreAmIonEvent();
                return;
            }

            // The periodic-check broadcast precedes the Themis subscription and the start of
            // polling.
            broadcastConnectionEvent(ConnectionEvent.PERIODIC_SERVICE_CHECK, amIOnEntriesEvent.getNetwork());
            themisSubscriber = new WalledGardenThemisSubscriber();
            EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, themisSubscriber);
            startServiceCheck(network);
            // For this payload, when an inflight service is used, AmIOn polling starts only when
            // the inflight check reports the service unavailable.
            ensureAmIOnTester();
            return;
        }

        // Any payload that is not an AmIOnEntriesEvent must be a ConnectivityLostEvent, or this
        // cast throws.
        ConnectivityLostEvent connectivityLostEvent = (ConnectivityLostEvent) getPayload();
        WifiNetwork network = (WifiNetwork) connectivityLostEvent.getNetwork();
        if (connectivityLostEvent.internetConnectivityLost())
        {
            ConnectionLogger.i("WalledGardenState", "entering WalledGardenState because internet connectivity is lost");
            navInternetLost = true;
            // No polling starts in this branch. Only the disconnect end time is recorded before
            // the broadcasts below.
            ConnectionAccumulatorHelper.getInstance(appContext).setDisconnectEndTime();
        }
        else
        {
            // Store base session id in leaf
            LeafAccumulator accumulator = new LeafAccumulator("baseSessionId",
                    connManager.getCurrentSessionId());
            super.addLeafAccumulator(accumulator);

            if (!network.isIpassIdentifiedNetwork())
            {
                // For example, a user or auto connection gets status 23000, and any other trigger
                // gets 14407.
                int code = isUserOrAutoConnect(connectivityLostEvent.getConnectionMode()) ?
                        23000 :
                        14407;
                setConnectionStatus(1, code);
                addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
                addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
                        Long.toString(System.currentTimeMillis())));

            }
            // Networks that support authentication are not polled here; the state then only
            // broadcasts the events below.
            if (!network.supportsAuthentication())
            {
                ConnectionLogger.i("WalledGardenState",
                        "starting periodic AmIOn check for walled network: ", network.ssid);
                startAmIOnCheck();
            }
        }

        // Report wifi connectivity as disconnected
        final OMConnectivityEvent omConnectivityEvent = new OMConnectivityEvent(ConnectivityState.DISCONNECTED, "wifi");
        EventCenter.getInstance().broadcast(omConnectivityEvent);

        // pass in whether internet connectivity was lost
        broadcastConnectionEvent(ConnectionEvent.CONNECTED_WALLED, network, 0, navInternetLost);
    }

    @Override
    public void onExit()
    {
        super.onExit();

        // unsubscribe from Themis event
        if (themisSubscriber != null)
        {
            EventCenter.getInstance().unsubscribe(themisSubscriber);
            themisSubscriber = null;
        }

        // Polling is stopped after the Themis subscriber is removed.
        stopChecks();
    }

    /**
     * Entries, connection mode and network come from whichever payload type is present. Any other
     * payload type posts nothing.
     */
    protected void postNetworkAccessSuspendedEvent()
    {
        ConnectionLogger.i("WalledGardenState", "posting network suspended event");
        List<AmIOnEntry> entries = null;
        ConnectionTrigger connectionMode = null;
        boolean postEvent = false;
        WifiNetwork network = null;
        if (getPayload() instanceof AmIOnEntriesEvent)
        {
            AmIOnEntriesEvent event = (AmIOnEntriesEvent)super.getPayload();
            entries = event.getAmIOnEntries();
            connectionMode = event.getConnectionMode();
            network = (WifiNetwork)event.getNetwork();
            postEvent = true;
        }
        else if (getPayload() instanceof ConnectivityLostEvent)
        {
            ConnectivityLostEvent connectivityLostEvent = (ConnectivityLostEvent) super.getPayload();
            entries = connectivityLostEvent.getAmIOnEntries();
            connectionMode = connectivityLostEvent.getConnectionMode();
            network = (WifiNetwork) connectivityLostEvent.getNetwork();
            postEvent = true;
        }
        if (postEvent)
        {
            NetworkAccessSuspendedEvent suspendedEvent = new NetworkAccessSuspendedEvent(entries, connectionMode, network);
            suspendedEvent.setAccumulator(accumulator);
            super.postEvent(suspendedEvent);
        }
    }

    @Override
    public void onParseException()
    {
    }

    @Override
    public void onServiceStatus(boolean isServiceAvailable)
    {

        // Only the AmIOnEntriesEvent path creates an inflight service, so postPreAmIonEvent's cast
        // holds here.
        if (isServiceAvailable)
        {
            ConnectionLogger.i("WalledGardenState", "Inflight service available");
            postPreAmIonEvent();
        }
        else
        {
            ConnectionLogger.i("WalledGardenState", "Inflight service not available , scheduling service check");
            if (checkHandler != null)
            {
                // The next inflight check is scheduled after retryInterval, and an AmIOn test runs
                // right away, so both checks proceed side by side.
                checkHandler.sendEmptyMessageDelayed(3, retryInterval);
                checkHandler.sendEmptyMessage(1);
            }
        }

    }

    private class AmIOnCallbackHandler implements AmIOnTester.Listener
    {

        @Override
        public void onTestAmIOnCallback(AmIOnTester.ConnectionState connectionState, int result)
        {
            if (connectionState == AmIOnTester.ConnectionState.CONNECTED)
            {
                ConnectionLogger.i("WalledGardenState", "AmIOn is true, sending connected event");
                // Sends message 2 so postWifiConnected runs on the handler's thread. After exit
                // the handler is null and nothing is posted.
                if (checkHandler != null)
                {
                    checkHandler.sendEmptyMessage(2);
                }
            }
            else if (!(getPayload() instanceof AmIOnEntriesEvent) || inflightService == null)
            {
                ConnectionLogger.i("WalledGardenState", "AmIOn is false, will check after 30 seconds");
                if (checkHandler != null)
                {
                    checkHandler.sendEmptyMessageDelayed(1, 30000);
                }
            }
        }
    }

}
