/*
 * Five reasons a Wi-Fi connection attempt can fail, key to EAP.
 */
package com.sollevel.credentials;

public enum ConnectFailure {
    WIFI_KEY_INVALID, FAILED_TO_OBTAIN_IP, ASSOCIATION_FAILED, EAP_CERTIFICATE_FAILURE, EAP_AUTHENTICATION_FAILURE;

}
