/*
 * Asks the platform for a Wi-Fi transport and, once it is available, posts a PreAmIonEvent to
 * start the internet check. onEnter subscribes to transport-available and transport-lost events,
 * then requests the network. If the request reports AVAILABLE, the check starts at once; otherwise
 * TransportAvailableListener starts it when the available event arrives. onEnter and both
 * listeners share transportReady so that an available transport starts one check, and a lost event
 * clears it so a later available event starts another. onExit unsubscribes both listeners.
 */
package com.sollevel.conn.states;

import android.net.Network;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.NetworkTransport;
import com.sollevel.conn.TransportNetwork;
import com.sollevel.conn.event.InflightUrlEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.TransportType;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.AppConstants;
import com.sollevel.device.ConfigResources;
import com.sollevel.config.ConfigManager;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.receivers.EventReceiver;

import java.util.ArrayList;

/**
 *
 * This state requests the Wi-Fi transport and starts the internet check.
 */
public class WifiTransportRequestState extends BaseConnectionState
{
    private TransportAvailableListener availableListener;
    private TransportLostListener lostListener;

    private NetworkTransport transportHelper;
    /**
     * The Wi-Fi network from the entry payload, kept so the available listener can broadcast for
     * it. Inside the listeners, a local android.net.Network variable with the same name shadows
     * it.
     */
    private WifiNetwork network;
    /**
     * Reset on each entry, set after a check is posted, and cleared on transport loss.
     */
    private boolean transportReady;

    public WifiTransportRequestState(ConnectionManager connMgr)
    {
        super("WifiTransportRequestState", connMgr);
    }

    private void subscribeTransportEvents()
    {
        availableListener = new TransportAvailableListener();
        lostListener = new TransportLostListener();

        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMTransportAvailableEvent.class, availableListener);
        eventCenter.subscribe(OMTransportLostEvent.class, lostListener);
    }

    private void unsubscribeTransportEvents()
    {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.unsubscribe(availableListener);
        eventCenter.unsubscribe(lostListener);
        availableListener = null;
        lostListener = null;
    }

    private void startInternetCheck()
    {
        // Reads the payload again, so it relies on getPayload still returning the InflightUrlEvent
        // given at entry.
        InflightUrlEvent inEvent = (InflightUrlEvent)getPayload();
        if (inEvent == null)
        {
            ConnectionLogger.error(label, "received null payload - failure to start internet check");
            return;
        }

        WifiNetwork network = (WifiNetwork)inEvent.getNetwork();
        // The in-flight URL map from the entry event is carried into the AmIOn request.
        PreAmIonEvent needAmIon = new PreAmIonEvent(inEvent.getConnectionMode(), network, inEvent.getInflightUrlMap());
        ArrayList<AmIOnEntry> amIonList = ConfigManager.getInstance(appContext).getAmIOnList();
        // Without a configured list, a one-entry default is built from the configured AmIOn URL,
        // the expected response resource and the app name.
        if (amIonList == null)
        {
            ConnectionLogger.error(label, "no AmIOn entry configured, getting default config");
            amIonList = getDefaultAmIOnList();
        }

        if (amIonList != null)
        {
            needAmIon.setAmIOnConfig(amIonList);
        }

        // The event carries this state's accumulator forward.
        needAmIon.setAccumulator(super.getAccumulator());
        super.postEvent(needAmIon);
    }

    private ArrayList<AmIOnEntry> getDefaultAmIOnList()
    {
        ArrayList<AmIOnEntry> list = new ArrayList<AmIOnEntry>();
        list.add(new AmIOnEntry(ConfigManager.getInstance(appContext).getAmIOnUrl(), ConfigResources.getAmIOnResponse(), AppConstants.appName));

        return list;
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        transportReady = false;

        InflightUrlEvent inev = (InflightUrlEvent)getPayload();
        // With no payload the method returns before subscribing or requesting, so this state takes
        // no further action.
        if (inev == null)
        {
            ConnectionLogger.error(label, "received null payload in WifiTransportRequestState");
            return;
        }

        // Listeners are subscribed before the request is made, so an available event raised in
        // response to it is not missed.
        subscribeTransportEvents();
        network = (WifiNetwork)inev.getNetwork();
        connManager.notifyConnectionSwitch();

        transportHelper = getNetworkTransportHelper();

        // If no transport helper is returned, no request is made, but the listeners stay
        // subscribed and an available event can still start the check.
        if (transportHelper != null)
        {
            NetworkTransport.RequestStatus status = transportHelper.requestNetwork(TransportType.TRANSPORT_NETWORK_WIFI);
            // When the transport is already available the check starts at once, and transportReady
            // is set so a later available event does not start a second check.
            if (status == NetworkTransport.RequestStatus.AVAILABLE)
            {
                startInternetCheck();
                transportReady = true;
            }
            else
            {
                ConnectionLogger.info(label, "Request network transport to Wi-Fi");
            }
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
        unsubscribeTransportEvents();
    }

    private class TransportAvailableListener extends EventReceiver<OMTransportAvailableEvent>
    {
        @Override
        public void onEvent(OMTransportAvailableEvent event)
        {
            // A null event, or one arriving after a check has already been started, is ignored.
            if (event != null && !transportReady)
            {
                TransportNetwork tNetwork = event.getTransportNetwork();
                if (tNetwork != null)
                {
                    Network network = tNetwork.getNetwork();
                    ConnectionLogger.info(label, "onAvailable:", network);
                    // The outer field is named explicitly because the local Network variable
                    // shadows it.
                    broadcastConnectionEvent(ConnectionEvent.WIFI_TRANSPORT_AVAILABLE, WifiTransportRequestState.this.network);
                    startInternetCheck();
                    transportReady = true;
                }
                else
                {
                    ConnectionLogger.error(label, "invalid active transport");
                }
            }
        }
    }

    private class TransportLostListener extends EventReceiver<OMTransportLostEvent>
    {
        @Override
        public void onEvent(OMTransportLostEvent event)
        {
            if (event != null)
            {
                // Clearing the flag lets the next available event start a fresh internet check.
                transportReady = false;
                TransportNetwork tNetwork = event.getTransportNetwork();
                if (tNetwork != null)
                {
                    Network network = tNetwork.getNetwork();
                    ConnectionLogger.info(label, "onLost:", network);
                }
            }
        }
    }

}
