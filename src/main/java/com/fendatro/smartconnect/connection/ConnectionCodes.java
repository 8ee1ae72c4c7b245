/*
 * Translates between the connection SDK's types and plain integer codes, and for connection modes
 * back again. getConnectionStatusCode turns events into status codes. mapErrorCode then turns a
 * raw SDK error number into an error code, and it reads the status first, so an AUTO_DISCONNECT
 * status is decided by its payload, not by the error number. Status codes (101–131) and error
 * codes (mostly 100–132 and 201–210) share numbers, as do mode codes and update-type codes (1–4),
 * so a value has meaning only next to the method or field it came from. Input with no match gives
 * 0, -1 or an empty string instead of throwing.
 */
package com.fendatro.smartconnect.connection;

import android.net.wifi.WifiManager;
import com.sollevel.activation.AuthorizationManager;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.events.OMAvailableNetworksEvent;

/**
 * Has no instance state: every member is static, and the methods are switch lookups with no side
 * effects.
 */
class ConnectionCodes {

    /**
     * Checks status before errorCode. When status is AUTO_DISCONNECT (127), the error number is
     * ignored: a payload equal to AuthorizationState.Rejected gives CREDENTIAL_NOT_VALID (109),
     * and any other payload, null included, gives 0. Otherwise several SDK numbers collapse onto
     * one code; for example 17001, 19103 and 26010 all give CREDENTIAL_NULL (108). Numbers that
     * are not listed give 0, the NO_ERROR value.
     */
    static int mapErrorCode(int status, int errorCode, Object payload) {

        if (status == ConnectionCodes.AUTO_DISCONNECT) {
            if (payload != null && payload instanceof AuthorizationManager.AuthorizationState) {
                AuthorizationManager.AuthorizationState authorizationState = (AuthorizationManager.AuthorizationState) payload;
                if (authorizationState == AuthorizationManager.AuthorizationState.Rejected)
                    return ConnectionCodes.CREDENTIAL_NOT_VALID;
            }
            return 0;
        }

        switch (errorCode) {
            case 20:
            case 50:
            case 51:
            case 52:
            case 53:
                return ConnectionCodes.WISPR_FAILED;
            case 14407:
            case 26000:
                return ConnectionCodes.CAPTCHA_REQUIRED;
            case 17001:
            case 19103:
            case 26010:
                return ConnectionCodes.CREDENTIAL_NULL;
            case 17050:
            case 26050:
                return 112;
            case 17100:
            case 17505:
            case 26005:
                return ConnectionCodes.CONNECTION_FAILURE;
            case 17102:
            case 26102:
                return ConnectionCodes.CAPTCHA_PROBE_TIMEOUT;
            case 17103:
                return ConnectionCodes.DUPLICATE_NETWORK_FOUND;
            case 17105:
                return ConnectionCodes.USER_IGNORE;
            case 17255:
                return 101;
            case 17303:
                return ConnectionCodes.WEB_LOGIN_FAILED;
            case 17304:
            case 22500:
                return ConnectionCodes.USER_CANCEL;
            case 17503:
                return ConnectionCodes.CAPTCHA_INVALID;
            case 18100:
            case 21002:
            case 99999:
                return 100;
            case 18101:
            case 23005:
                return ConnectionCodes.INVALID_NETWORK_TYPE;
            case 19001:
                return ConnectionCodes.BAD_NETWORK_NAME;
            case 19002:
                return ConnectionCodes.CREDENTIAL_NOT_FOUND;
            case 20001:
                return ConnectionCodes.CONNECTION_BLOCKED;
            case 20002:
                return ConnectionCodes.SME_NO_RULES;
            case 20003:
                return ConnectionCodes.SME_RULES_UNSUPPORTED;
            case 20004:
                return ConnectionCodes.SME_RULES_LOOP;
            case 21001:
                return ConnectionCodes.AUTHENTICATION_FAILED;
            case 22002:
            case 22005:
            case 22101:
            case 22201:
            case 22301:
                return ConnectionCodes.AUTHENTICATION_REQUIRED;
            case 26001:
                return ConnectionCodes.ILLEGAL_PROFILE;
        }
        return 0;
    }

    /**
     * Encodes a trigger as a mode code from 1 to 4. Null and any trigger without a case, such as
     * UNINITIALIZED, give 0. getConnectionModeOf reverses this, so AUTO_CONN becomes 3 and then
     * AUTO_CONN again, and UNINITIALIZED becomes 0 and then UNINITIALIZED.
     */
    static int getModeCode(ConnectionTrigger trigger) {
        if (trigger != null) {
            switch (trigger) {
                case FORCED_CONN:
                    return ConnectionCodes.F_CONNECTION;
                case AUTO_CONN:
                    return ConnectionCodes.AUTO_CONNECTION;
                case USER_CONN:
                    return ConnectionCodes.USER_CONNECTION;
                case OS_CONN:
                    return ConnectionCodes.OS_CONNTECTION;
            }
        }

        return 0;
    }

    /**
     * Encodes an available-networks update type as 1 to 4, and null or unlisted types as 0. These
     * numbers coincide with the mode codes, so the two kinds must not be mixed.
     */
    static int getEventCode(OMAvailableNetworksEvent.UpdateType eventType) {
        if (eventType != null) {
            switch (eventType) {
                case ScanCompleted:
                    return ConnectionCodes.SCAN_COMPLETED;
                case ProvisionCompleted:
                    return ConnectionCodes.PROVISION_COMPLETED;
                case AssessmentUpdate:
                    return ConnectionCodes.ASSESSMENT_STATUS_UPDATED;
                case ConnectionStatusUpdate:
                    return ConnectionCodes.CONN_STATUS_UPDATED;
            }
        }

        return 0;
    }

    /**
     * Compares against the private CONNECTED (111), which is the value getConnectionStatusCode
     * gives for the CONNECTED event through CONNECTION_SUCCESS. 111 is also the error code
     * CONNECTION_FAILURE, so only status codes should be passed here.
     */
    static boolean isConnectedCode(int statusCode) {
        return statusCode == ConnectionCodes.CONNECTED;
    }

    /**
     * Compares against the private DISCONNECTED (112), which is what getConnectionStatusCode gives
     * for the DISCONNECTED event through DISCONNECTED_UNABLE_AUTHENTICATE.
     */
    static boolean isDisconnectedCode(int statusCode) {
        return statusCode == ConnectionCodes.DISCONNECTED;
    }

    /**
     * Turns a WifiManager state constant into its constant name; any other integer gives an empty
     * string rather than null.
     */
    static String getWifiStateName(int status) {
        switch (status) {
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";

            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";

            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";

            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";

            case WifiManager.WIFI_STATE_UNKNOWN:
                return "WIFI_STATE_UNKNOWN";
        }

        return "";
    }

    /**
     * These private values mirror CONNECTION_SUCCESS and DISCONNECTED_UNABLE_AUTHENTICATE for the
     * two is-code checks; they must stay equal to those constants, or the checks stop matching
     * real statuses.
     */
    private static final int DISCONNECTED = 112;
    private static final int CONNECTED = 111;
    /**
     * Has the same value as the bare 100 that mapErrorCode returns for 18100, 21002 and 99999;
     * changing this constant would not change those returns.
     */
    static final int CONNECTION_FAILED = 100;

    /**
     * Reverses getModeCode. Zero and any number outside 1 to 4 give UNINITIALIZED rather than
     * null, so callers always receive a trigger.
     */
    static ConnectionTrigger getConnectionModeOf(int mode) {
        switch (mode) {
            case F_CONNECTION:
                return ConnectionTrigger.FORCED_CONN;

            case AUTO_CONNECTION:
                return ConnectionTrigger.AUTO_CONN;

            case USER_CONNECTION:
                return ConnectionTrigger.USER_CONN;

            case OS_CONNTECTION:
                return ConnectionTrigger.OS_CONN;

        }

        return ConnectionTrigger.UNINITIALIZED;
    }

    // Maps a connection event to one of the status codes below; -1 if there is none.
    public static int getConnectionStatusCode(ConnectionEvent event) {
        // A null event and any event without a case both end at -1, which lies outside every
        // status code. Several events share a code; for example CONNECTING and LINK_CONNECTING
        // both give 101, and the four authenticating and login events give
        // CONNECTION_AUTHENTICATING (108).
        if (event != null) {
            switch (event) {
                case CONNECTING:
                case LINK_CONNECTING:
                    return ConnectionCodes.CONNECTING;
                case OBTAINING_IP:
                    return ConnectionCodes.OBTAINING_IP;
                case LINK_CONNECTED:
                    return ConnectionCodes.CONNECTED_TO_SSID;
                case RECEIVED_IP:
                    return ConnectionCodes.OBTAINED_IP;
                case CHECKING_CONNECTVITY:
                    return ConnectionCodes.VALIDATING_CONNECTION;
                case AMION_FAILED:
                    return ConnectionCodes.AMION_FAILED;
                case AUTHENTICATING:
                case PRE_AUTH:
                case PRE_AUTH_RESULT_ACTION:
                case LOGGING_IN:
                    return ConnectionCodes.CONNECTION_AUTHENTICATING;
                case LOGOUT_COMPLETED:
                    return ConnectionCodes.POST_AMION_LOGOUT_COMPLETE;
                case CONNECTED_WALLED:
                    return ConnectionCodes.CONNECTED_TO_INTERNET;
                case DISCONNECTING:
                    return ConnectionCodes.DISCONNECTING;
                case DISCONNECTED:
                    return ConnectionCodes.DISCONNECTED_UNABLE_AUTHENTICATE;
                case CONNECTED:
                    return ConnectionCodes.CONNECTION_SUCCESS;
                case WIFI_KEY_REQUIRED:
                    return ConnectionCodes.WIFI_KEY_REQUIRED;
                case WIFI_KEY_INVALID:
                    return ConnectionCodes.WIFI_KEY_INVALID;
                case LOGIN_FAILED:
                    return ConnectionCodes.LOGIN_FAILED;
                case ASSOCIATION_FAILED:
                case IP_CONFIG_FAILED:
                    return ConnectionCodes.FAILED_ASSOCIATION;
                case CAPTCHA_PENDING:
                    return ConnectionCodes.CAPTCHA_PENDING;
                case CAPTCHA_CLOSE_LOGIN_FAILED:
                    return ConnectionCodes.CAPTCHA_CLOSE_LOGIN_FAILED;
                case CAPTCHA_FAILED:
                    return ConnectionCodes.CAPTCHA_FAILED;
                case CAPTCHA_GATEWAY_REJECTED:
                    return ConnectionCodes.CAPTCHA_GATEWAY_REJECTED;
                case CAPTCHA_SUCCESS:
                    return ConnectionCodes.CAPTCHA_SUCCESS;
                case CAPTCHA_TIMEOUT:
                    return ConnectionCodes.CAPTCHA_TIMEOUT;
                case LOGIN_SUCCESS:
                    return ConnectionCodes.LOGIN_SUCCESS;
                case PRE_AMION:
                    return ConnectionCodes.PRE_AMION;
                case PERIODIC_SERVICE_CHECK:
                    // Returned as a bare 125, for which no status constant is declared; among the
                    // error codes, 125 is ASSOCIATION_FAILED.
                    return 125;
                case NEED_NETWORK_TC_ACCEPT:
                    return ConnectionCodes.REQUIRE_NETWORK_TC_ACCEPTANCE;
                // 127 is the status that mapErrorCode checks first, before it reads the
                // authorization payload.
                case AUTO_DISCONNECT:
                    return ConnectionCodes.AUTO_DISCONNECT;
                case CHECKING_QOE:
                    return ConnectionCodes.CHECKING_QOE;
                case LOGGING_OUT:
                    // LOGGING_OUT gives LOGOUT_SUCCESSFUL (130), while LOGOUT_COMPLETED above
                    // gives POST_AMION_LOGOUT_COMPLETE (110).
                    return ConnectionCodes.LOGOUT_SUCCESSFUL;
                case NETWORK_REQUEST_BLOCKED:
                    return ConnectionCodes.WEBACTION_NETWORK_REQUEST_BLOCKED;
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * Mode codes that getModeCode produces and getConnectionModeOf reads back; 0 is left free to
     * mean no recognized trigger.
     */
    static final int OS_CONNTECTION = 1;
    static final int USER_CONNECTION = 2;
    static final int AUTO_CONNECTION = 3;
    static final int F_CONNECTION = 4;
    /**
     * Update-type codes from getEventCode, numbered 1 to 4 like the mode codes above.
     */
    static final int SCAN_COMPLETED = 1;
    static final int PROVISION_COMPLETED = 2;
    static final int ASSESSMENT_STATUS_UPDATED = 3;
    static final int CONN_STATUS_UPDATED = 4;

    // Following are the codes returned by the 'ConnectionCodes.getConnectionStatusCode' method
    static final int CONNECTING = 101;
    static final int CONNECTED_TO_SSID = 102;
    static final int OBTAINING_IP = 103;
    static final int OBTAINED_IP = 104;
    static final int VALIDATING_CONNECTION = 105;
    static final int AMION_FAILED = 106;
    static final int CONNECTED_TO_INTERNET = 107;
    static final int CONNECTION_AUTHENTICATING = 108;
    /**
     * CONNECTION_AUTHENTICATED and POST_AMION_LOGOUT_COMPLETE both hold 110, so the number alone
     * cannot tell them apart.
     */
    static final int CONNECTION_AUTHENTICATED = 110;
    static final int CONNECTION_SUCCESS = 111;
    public static final int DISCONNECTED_UNABLE_AUTHENTICATE = 112;
    static final int WIFI_KEY_REQUIRED = 113;
    static final int WIFI_KEY_INVALID = 114;
    public static final int CAPTCHA_PENDING = 115;
    static final int CAPTCHA_TIMEOUT = 116;
    public static final int CAPTCHA_FAILED = 117;
    static final int CAPTCHA_SUCCESS = 118;
    static final int CAPTCHA_CLOSE_LOGIN_FAILED = 119;
    public static final int CAPTCHA_GATEWAY_REJECTED = 120;
    static final int FAILED_ASSOCIATION = 121;
    static final int LOGIN_SUCCESS = 122;
    public static final int DISCONNECTING = 123;
    public static final int PRE_AMION = 124;
    public static final int LOGIN_FAILED = 129;
    public static final int REQUIRE_NETWORK_TC_ACCEPTANCE = 126;
    public static final int POST_AMION_LOGOUT_COMPLETE = 110;
    public static final int AUTO_DISCONNECT = 127;
    public static final int CHECKING_QOE = 128;
    public static final int LOGOUT_SUCCESSFUL = 130;
    public static final int WEBACTION_NETWORK_REQUEST_BLOCKED = 131;

    // Error codes
    public static final int NO_ERROR = 0;
    /**
     * The error codes reuse numbers from the status codes. For example, 111 is both
     * CONNECTION_FAILURE and CONNECTION_SUCCESS, so a code must be read according to whether it
     * came from the error field or the status field.
     */
    static final int INVALID_NETWORK_TYPE = 102;
    static final int USER_IGNORE = 103;
    static final int USER_CANCEL = 104;
    static final int ILLEGAL_PROFILE = 105;
    static final int BAD_NETWORK_NAME = 106;
    static final int CREDENTIAL_NOT_FOUND = 107;
    static final int CREDENTIAL_NULL = 108;
    static final int CREDENTIAL_NOT_VALID = 109;
    static final int PROVISIONING_FAILED = 110;
    public static final int CONNECTION_FAILURE = 111;
    public static final int CAPTCHA_REQUIRED = 113;
    public static final int CAPTCHA_INVALID = 114;
    static final int CAPTCHA_PROBE_TIMEOUT = 115;
    static final int DUPLICATE_NETWORK_FOUND = 116;
    public static final int WISPR_FAILED = 117;
    static final int AUTHENTICATION_REQUIRED = 118;
    static final int AUTHENTICATION_FAILED = 119;
    public static final int WEB_LOGIN_FAILED = 120;
    static final int CONNECTION_BLOCKED = 121;
    static final int SME_NO_RULES = 122;
    static final int SME_RULES_UNSUPPORTED = 123;
    static final int SME_RULES_LOOP = 124;
    /**
     * These three share names with connection events but hold error-range values.
     * getConnectionStatusCode maps the events with these names to other codes; for example, the
     * IP_CONFIG_FAILED event gives FAILED_ASSOCIATION (121), not 126.
     */
    static final int ASSOCIATION_FAILED = 125;
    public static final int IP_CONFIG_FAILED = 126;
    static final int CHECKING_CONNECTVITY = 127;
    public static final int INTERNET_UNAVAILABLE = 128;
    public static final int CONN_NOT_SAFE_ON_NETWORK = 129;
    /**
     * An alias, not a new number: it equals AUTHENTICATION_FAILED (119), which mapErrorCode
     * returns for 21001.
     */
    public static final int WISPR_AUTH_FAILED = AUTHENTICATION_FAILED;
    public static final int AUTHORIZATION_FAILED = 131;
    public static final int SERVER_ERROR = 132;
    /**
     * Codes from 201 to 210 lie outside both the status range and the 100–132 error range, so they
     * cannot collide with either.
     */
    public static final int APPMGR_DEVICE_ALREADY_ACTIVATED = 201;
    public static final int APPMGR_AUTHORIZATION_FAILED = 202;
    public static final int APPMGR_AUTHENTICATION_FAILED = 203;
    static final int AUTHENTICATION_COMPLETE = 204;
    static final int AUTHENTICATION_START = 205;
    static final int AMION_COMPLETE = 206;
    static final int AMION_START = 207;
    static final int OBTAINING_IP_ADDR = 208;
    static final int OBTAINED_IP_ADDR = 209;

    public static final int SOCKS_IO_ERROR = 210;

}
