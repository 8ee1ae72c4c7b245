package com.fendatro.smartconnect.connection;

/**
 * <p/>
 * Enable other app modules to interact with Wi-Fi network connectivity.
 *
 */
public interface WiFiController {

    /**
     * returns local caches network info
     */
    public NetworkState getNetworks();

    /**
     * connect to a secured network
     *
     * @return returns true if connection request is sent.
     */
    public boolean connect(WifiNetwork network);

    /**
     * turn on or off wifi
     *
     * @return true if connection request is sent.
     */
    public boolean enableWiFi(boolean enabled);

    /**
     * enable or disable automatic connection to configured networks.
     */
    public boolean enableAutoConnect(boolean enabled);

    /**
     * returns last Wi-Fi Status.
     */
    public int getWiFiState();

    /**
     * returns last Connection Status.
     */
    public ConnectionStatus getConnectionState();

    /**
     * callback will be posted whenever connection status changes
     */
    public void registerConnectionStatusListener(ConnectionManager.ConnectionStatusListener listener);

    /**
     * callback will be posted whenever networks status changes
     */
    public void registerNetworksListener(ConnectionManager.NetworksListener listener);

    /**
     * callback will no longer be posted
     */
    public void unregisterNetworksListener(ConnectionManager.NetworksListener listener);

    /**
     * callback will be posted whenever WiFi status changes
     */
    public void registerWifiStateListener(ConnectionManager.WifiStateListener listener);

    /**
     * updates password for the given network.
     *
     * @return returns true if request is sent successfully
     */
    public boolean updateNetworkKey(WifiNetwork network);
}
