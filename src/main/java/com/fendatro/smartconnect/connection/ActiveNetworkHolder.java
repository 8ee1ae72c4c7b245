package com.fendatro.smartconnect.connection;

/**
 * Abstract class that holds a copy of the active network.
 */
public abstract class ActiveNetworkHolder {
// ------------------------------ FIELDS ------------------------------

    private final Network2 activeNetwork;

// --------------------------- CONSTRUCTORS ---------------------------

    protected ActiveNetworkHolder(Network2 network) {
        // Copies the network so later changes to the caller's object do not show through; any
        // Network2 that is not Wi-Fi is cast to MobileNetwork.
        activeNetwork = (network != null) ? (network instanceof WifiNetwork) ?
                ((WifiNetwork) network).clone() : ((MobileNetwork) network).clone() : null;
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public Network2 getActiveNetwork() {
        return activeNetwork;
    }
}
