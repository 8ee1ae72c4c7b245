package com.sollevel.network;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;

/**
 * this bean, represents the current 'HOT' network that STM is connected to
 */
public final class ActiveNetworkInfo {

    /**
     * The active network plus the trigger, status and extras of its latest connection update.
     */
    private WifiNetwork network;
    private int statusCode;
    private ConnectionTrigger connectionMode;
    private ConnectionEvent connectionStatus;
    private Object extras;

    /**
     * Whichever object is kept, its fields are overwritten from target, so an existing active
     * network keeps its identity but takes target's data. The event parameter is not used, and a
     * null target changes nothing.
     */
    private void mergeNetwork(WifiNetwork source, WifiNetwork target, ConnectionEvent event) {
        if (target != null) {
            if (source == null) {
                // no active network --> choose the new network
                network = target;
            } else {
                // active network exits --> choose the active network
                network = source;
            }
            // When source is null, network is target itself, so this copies target onto itself.
            network.copy(target);
        }
    }

    void setNetwork(WifiNetwork network) {
        this.network = network;
    }

    /**
     * sets the 'HOT' (active) network
     * @param connectionMode connect trigger
     * @param source network on which we try to connect
     * @param target network that is chosen for the connection
     * @param connectionStatus state of the connection (attempting or connected) connection event
     * @param statusCode value usually a http response or some other kind of status
     * @param extras any attached object
     */
    void update(ConnectionTrigger connectionMode, WifiNetwork source, WifiNetwork target, ConnectionEvent connectionStatus, int statusCode, Object extras) {
        mergeNetwork(source, target, connectionStatus);
        this.connectionStatus = connectionStatus;
        this.connectionMode = connectionMode;
        this.statusCode = statusCode;
        this.extras = extras;
    }

    /**
     * gives the connection mode of the active network
     * @return a ConnectionTrigger
     */
    public ConnectionTrigger getConnectionMode() {
        return connectionMode;
    }

    /**
     * attached objects
     * @return an Object
     */
    public Object getExtras() {
        return extras;
    }

    /**
     * gives the active network (hot network)
     * @return the active network
     */
    public WifiNetwork getNetwork () {
        return network;
    }

    /**
     * any status code related to the active connection
     * @return a http response or some other kind of status
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * This throws NullPointerException if update has never set connectionMode.
     */
    public String toString() {
        StringBuffer buffer;
        buffer = new StringBuffer();

        buffer.append("ActiveNetwork: ");
        buffer.append(network != null ? network.ssid : "null");

        buffer.append(",");

        buffer.append(" ConnectionMode: ");
        buffer.append(connectionMode.toString());

        buffer.append(",");

        buffer.append(String.format(" StatusCode: %d", statusCode));
        return buffer.toString();
    }
}
