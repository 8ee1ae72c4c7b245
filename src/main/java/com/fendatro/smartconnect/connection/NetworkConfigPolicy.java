package com.fendatro.smartconnect.connection;

/**
 * <p/>
 * The interface that is used as a mechanism to allow apps to implement any
 * business rule before any network config is removed.
 *
 */
public interface NetworkConfigPolicy {

    /**
     * The call back interface that allows any app to implement their own policy before any
     * network config is removed.
     */
    public boolean canRemoveNetworkConfig(String ssid, String securityAlgorithm);
}
