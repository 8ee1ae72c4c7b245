/*
 * Enumerates the events a connection attempt can report, declared roughly in lifecycle order: link
 * setup, IP acquisition, authentication and login including captcha steps, connectivity checks,
 * then logout and disconnect. Failure, outage and cancellation values sit next to the step they
 * end. No fields or methods are attached, so callers only compare constants.
 */
package com.sollevel.credentials;

/*
 * connection event
 */

public enum ConnectionEvent 
{
    DISCONNECTED,
    LINK_CONNECTING,
    LINK_CONNECTED,
    ASSOCIATION_FAILED,
    CONNECTION_FAILED,
    NOT_IPASS_NETWORK,
    SERVICE_OUTAGE,
    SERVICE_OUTAGE_ABORT_ATTEMPT,
    CONNECTING,
    CONNECTION_CANCELLED,
    OBTAINING_IP,
    RECEIVED_IP,
    WIFI_TRANSPORT_AVAILABLE,
    IP_CONFIG_FAILED,
    WIFI_KEY_REQUIRED,
    WIFI_KEY_INVALID,
    AUTHENTICATING,
    CHECKING_CONNECTVITY,
    AMION_FAILED,
    CERTIFICATE_EXPIRED,
    /**
     * Pre-authentication and captcha values mark steps between connectivity checking and a
     * finished login.
     */
    PRE_AUTH, 
    PRE_AUTH_RESULT_ACTION,
    LOGGING_IN, 
    CAPTCHA_PENDING,
    CAPTCHA_SUCCESS, 
    CAPTCHA_FAILED, 
    CAPTCHA_GATEWAY_REJECTED,
    CAPTCHA_TIMEOUT, 
    CAPTCHA_CLOSE_LOGIN_FAILED,
    LOGIN_SUCCESS,
    LOGIN_FAILED,
    LOGGING_OUT,
    LOGOUT_COMPLETED,
    CONNECTED,
    CONNECTED_WALLED,
    LINK_LOCAL,
    DISCONNECTING,
    NEED_NETWORK_TC_ACCEPT,
    PRE_AMION,
    PERIODIC_SERVICE_CHECK,
    AUTO_DISCONNECT,
    CHECKING_QOE, // checking quality of experience
    USER_DISCONNECT, // manual disconnect
    THEMIS_CONTINUE_PROBING,
    SERVICE_CHECK_EXCEPTION,
    RE_LOGIN,
    CONNECTIVITY_CHECK_PASSED,
    NETWORK_REQUEST_BLOCKED;
}
