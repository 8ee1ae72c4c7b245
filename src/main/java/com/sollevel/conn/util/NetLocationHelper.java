/*
 * The constructor subscribes a listener to OMConnectionEvent on the EventCenter singleton, and it
 * stays subscribed until unregisterEvents is called. Each event that reports a Wi-Fi network as
 * CONNECTED logs the SSID and broadcasts a forced OMLocationRequestEvent.
 */
package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.receivers.EventReceiver;

/**
 * Requests a fresh location fix whenever a Wi-Fi network gets connected, so the location
 * known to the location subscribers is the one of the connected network.
 */
public class NetLocationHelper
{
    /**
     * Kept so unregisterEvents can pass the same instance that was subscribed.
     */
    private ConnectionStatusListener connectionListener;

    public NetLocationHelper(Context context)
    {
        connectionListener = new ConnectionStatusListener();
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, connectionListener);
    }

    private class ConnectionStatusListener extends EventReceiver<OMConnectionEvent>
    {
        @Override
        public void onEvent(OMConnectionEvent event)
        {
            // Null events, any other status and non-Wi-Fi networks are ignored, so disconnects and
            // other network types broadcast no request.
            if (event != null && event.getStatus() == ConnectionEvent.CONNECTED
                    && event.getNetwork() instanceof WifiNetwork) {
                ConnectionLogger.i("OM.NetLocationHelper", "requesting location for ",
                        ((WifiNetwork) event.getNetwork()).ssid);
                OMLocationRequestEvent request = new OMLocationRequestEvent(0, 0, true);
                request.setForceUpdate(true);
                EventCenter.getInstance().broadcast(request);
            }
        }
    }

    /**
     * After this, connection events no longer reach the listener and no more location requests are
     * sent.
     */
    public void unregisterEvents()
    {
        EventCenter.getInstance().unsubscribe(connectionListener);
    }
}
