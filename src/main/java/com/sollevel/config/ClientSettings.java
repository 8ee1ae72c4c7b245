/*
 * Keeps the SDK's persisted settings in the app's default SharedPreferences and in a few separate
 * preference files for log counters, exclusive networks and preferred networks. Access goes
 * through a lazily created singleton that caches some values once in its constructor. Most getters
 * read one key with a fixed default, and most setters write one key and commit synchronously.
 * Client ID retrieval runs through a static main-looper Handler: getClientID may post message 1,
 * which calls requestClientId to start a DialerIdRetriever request, and the retriever's callback
 * posts message 2, whose handling stores the ID and announces it by broadcast Intent and
 * EventCenter event. A Themis key is stored hex-encoded, encrypted with SharedKeyCrypto when a
 * secret key is available, next to a byte-swapped copy of that secret.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.HexCodec;
import com.sollevel.device.Logger2;
import com.sollevel.device.SharedKeyCrypto;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.permissions.PermissionChecker;
import com.sollevel.themis.ThemisKey;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * stores user preferences for SDK
 */
public class ClientSettings {
    /**
     * Log tag passed to most Logger2 calls in this class and in its nested handler.
     */
    private static final String TAG = "OM.ApplicationPrefs";
    /**
     * Progress of client ID retrieval, static and so shared process-wide. requestClientId checks
     * and sets it inside a block synchronized on the instance, and the callback given to
     * DialerIdRetriever reads and writes it through getState and setState. While it is
     * RETRIEVING_CLIENT_ID or RECEIVED_CLIENT_ID, requestClientId returns without starting a
     * request.
     */
    private static ClientState state = ClientState.INIT;

    /**
     * Created by the first getInstance call; the Context passed to that call is the one kept, and
     * contexts passed to later calls are ignored.
     */
    private static ClientSettings instance;

    private Context context;
    private final SharedPreferences prefs;
    /**
     * Created once by getHandler with the first Context passed to it; the Handler it posts to is
     * itself a static field, so every post lands in the same main-looper queue.
     */
    private static ClientIdHandler clientIdHandler;
    /**
     * Cached copy of the activated_state preference, loaded by the constructor and kept in step
     * with the stored value by setActivatedState; values 0 to 3 have names in
     * getAppActivatedStateString.
     */
    private int activatedState;

    /**** Fields for SDK setting preferences ***/
    private boolean simulateEclair = false;
    private boolean simulateWifiOnly = false;

    /**
     * Loaded from preferences by the constructor; clearSdkPrefs removes their keys but leaves
     * these cached values as they are.
     */
    private boolean clientActivated = false;
    private boolean configUpdated = false;

    private int appDataVersion = 0;

    private String notificationUuid = null;

    private boolean isPreFroyo = false;
    /**
     * Set by checkTelephony only when the device reports an unknown network type, no device ID and
     * no phone type; it stays false when telephony permission is missing. Read by isWiFiOnly.
     */
    private boolean noTelephonyDevice = false;
    private boolean fhisDebugMode = false;
    private boolean dsDebugMode = false;

    /**
     * Stages of client ID retrieval held in the static state field; requestClientId moves INIT to
     * RETRIEVING_CLIENT_ID, and the callback handed to DialerIdRetriever exposes setState so that
     * code can change it.
     */
    public enum ClientState {
        INIT, RETRIEVING_CLIENT_ID, RECEIVED_CLIENT_ID
    }

    /**
     * Routes client ID work onto the main thread: message 1 starts a request and message 2
     * delivers a received ID. Its Context field is static and is overwritten on each construction,
     * but getHandler constructs it only once.
     */
    private static class ClientIdHandler {
        private static Context context;

        public ClientIdHandler(Context ctx) {
            context = ctx;
        }

        /**
         * Created when the class initializes and bound to the main Looper, so handleMessage runs
         * on the main thread whichever thread posts the message.
         */
        static Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Runs requestClientId on the main thread, fetching the singleton with the
                        // Context the handler stored.
                        ClientSettings.getInstance(context).requestClientId();
                        break;
                    case 2:
                        Bundle bundle = msg.getData();
                        // This key must match the one the retriever callback in requestClientId
                        // uses when it builds the message.
                        String dialerId = bundle.getString("dialer_data_key");
                        // A null or empty ID is dropped silently: nothing is stored and no Intent
                        // or event is sent.
                        if (!StringUtils.isNullOrEmpty(dialerId)) {
                            // The ID is committed before the notifications go out, so a listener
                            // that reads the dialerId preference already sees the new value.
                            ClientSettings.setClientID(context, dialerId);
                            Intent clientIdIntent = new Intent();
                            clientIdIntent.setAction("com.iPass.OpenMobile.ClientIDReceived");
                            context.sendBroadcast(clientIdIntent);
                            Logger2.info(TAG, new Object[]{String.format("Retrieved dialer ID [%s]", dialerId)});
                            EventCenter.getInstance().broadcast(new OMClientIDReceivedEvent(dialerId));
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        /**
         * Both helpers only post to the static handler; the message is handled later on the main
         * thread, not during the call.
         */
        void sendEmpty(int handlerStatus) {
            handler.sendEmptyMessage(handlerStatus);
        }

        void send(Message message) {
            handler.sendMessage(message);
        }
    }

    /**
     * Reads each cached value once. Later writes to the preferences are not seen by these fields,
     * except through setActivatedState. context must be assigned before checkTelephony runs,
     * because it fetches services through it.
     */
    private ClientSettings(Context ctx) {

        this.context = ctx;

        // Default preferences file of the app; the static setClientID, getValidClientId,
        // getClientID, isDefaultClientId and getThemisKey open the same file again on their own.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        simulateEclair = prefs.getBoolean("SimulateEclair", false);
        simulateWifiOnly = prefs.getBoolean("SimulateWifiOnly", false);

        clientActivated = prefs.getBoolean("client_activated", false);
        configUpdated = prefs.getBoolean("config_updated", false);

        appDataVersion = prefs.getInt("app_data_version", 0);

        activatedState = prefs.getInt("activated_state", 0);

        notificationUuid = prefs.getString("notification_uuid", null);

        checkTelephony();
        checkSdkVersion();
    }

    /**
     * Lazily creates the handler wrapper; the Context passed on the first call is the one message
     * 1 handling uses.
     */
    private ClientIdHandler getHandler(Context context) {
        if (clientIdHandler == null) {
            clientIdHandler = new ClientIdHandler(context);
        }
        return clientIdHandler;
    }

    /**
     * Lazily builds the singleton; the constructor reads preferences and may query
     * TelephonyManager, so the first call carries that cost.
     */
    public static ClientSettings getInstance(Context context) {

        if (instance == null) {
            instance = new ClientSettings(context);
        }

        return instance;
    }

    /**
     * Maps an activation state to its log name by index; for example 2 gives ACTIVATED_COMPLETE,
     * while a negative value or any value of 4 and above gives ?.
     */
    public static String getAppActivatedStateString(int state) {
        String[] states = {
                "NOT_ACTIVATED",
                "ACTIVATED_DEFAULT",
                "ACTIVATED_COMPLETE",
                "ACTIVATED_SUSPENDED"};

        if ((state < 0) || (state >= states.length)) {
            return "?";
        }

        return states[state];
    }

    //Counters for JSON logs

    // broadcast activation log status counter
    public int getActivationLogCounter() {
        // The counters live in the separate log_pref file, not in the default preferences, so
        // clearPrefs and clearSdkPrefs leave them alone and only clearJsonLogPrefStore wipes them.
        SharedPreferences sharedPrefs = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        return sharedPrefs.getInt("activation", 0);
    }

    /**
     * The value 9999 is not stored but resets the counter to 0, so passing 9999 or passing 0 both
     * leave 0; any other value, including a negative one, is stored as given.
     */
    public void addActivationLogCounter(int counterLog) {
        SharedPreferences shredPref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        Editor editor = shredPref.edit();
        if (counterLog == 9999) {
            editor.putInt("activation", 0);
        } else {
            editor.putInt("activation", counterLog);
        }
        editor.commit();
    }

    // broadcast connection log status counter
    public int getConnectionLogCounter() {
        // Returns 0 until addConnectionLogCounter stores a value.
        SharedPreferences sharedPrefs = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        return sharedPrefs.getInt("connection", 0);
    }

    /**
     * Same 9999 reset rule as addActivationLogCounter, applied to the connection key.
     */
    public void addConnectionLogCounter(int counterLog) {
        SharedPreferences shredPref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        Editor editor = shredPref.edit();
        if (counterLog == 9999) {
            editor.putInt("connection", 0);
        } else {
            editor.putInt("connection", counterLog);
        }
        editor.commit();
    }

    // broadcast networkCharacterization log status counter
    public int getNetworkLogCounter() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);

        // The key must match the one written by addNetworkLogCounter exactly, or stored counts
        // read as 0.
        return sharedPrefs.getInt("networkCharecterization", 0);
    }

    /**
     * Same 9999 reset rule as the other two counters.
     */
    public void addNetworkLogCounter(int counterLog) {
        SharedPreferences shredPref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        Editor editor = shredPref.edit();
        if (counterLog == 9999) {
            editor.putInt("networkCharecterization", 0);
        } else {
            editor.putInt("networkCharecterization", counterLog);
        }
        editor.commit();
    }

    /**
     * Removes every entry in log_pref, so all three counters read 0 afterward.
     */
    public void clearJsonLogPrefStore() {
        // Clear Json Log Pref Store
        SharedPreferences shredPref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        Editor editor = shredPref.edit();
        editor.clear();
        editor.commit();
    }

    // Store last demeter upload timestamp
    public long getLastDemeterUploadTime() {
        // Returns 0 when no upload time has been stored; clearSdkPrefs removes this key.
        return prefs.getLong("last_demeter_upload", 0);
    }

    public void setLastDemeterUploadTime(long time) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("last_demeter_upload", time);
        edit.commit();
    }

    /**
     * clearSdkPrefs removes this key along with the other activation data.
     */
    public void setLastSuccessfulActivationToken(String token) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("last_successful_act_token", token);
        edit.commit();
    }

    // Clear referrer token
    public void cleanReferrerToken() {
        // Writes the literal NotFound into the token's own preferences file instead of removing
        // the entry, so a reader sees that string rather than a missing value.
        SharedPreferences activationToken = context.getSharedPreferences("referrer_activation_token", 4);
        Editor editor = activationToken.edit();
        editor.putString("referrer_activation_token", "NotFound");
        editor.commit();
    }

    /**
     * Stored in the default file; isAccountSettingsEnabled reads it back.
     */
    public void enableAccountSettings(boolean enable) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("show_account_settings", enable);
        edit.commit();
    }

    /**
     * Defaults to true, so account settings show until enableAccountSettings(false) has been
     * stored.
     */
    public boolean isAccountSettingsEnabled() {
        return prefs.getBoolean("show_account_settings", true);
    }

    /**
     * True on API levels below 8; computed once in the constructor.
     */
    private void checkSdkVersion() {
        isPreFroyo = Build.VERSION.SDK_INT < 8;
    }

    /**
     * Without telephony permission the method returns before touching TelephonyManager, leaving
     * noTelephonyDevice false.
     */
    private void checkTelephony() {
        PermissionChecker checker = PermissionChecker.getInstance(context);
        if (!checker.hasTelephonyPermission()) {
            return;
        }
        TelephonyManager smMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = smMgr.getNetworkType();
        int phoneType = smMgr.getPhoneType();
        String deviceId = smMgr.getDeviceId();
        Logger2.verbose(TAG, String.format("networkType=%d phoneType=%d deviceId=%s",
                networkType, phoneType, deviceId));

        //if network type == UNKNOWN && no device id && phone type == NONE, then this
        // is a no telephony device
        noTelephonyDevice = networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN
                && StringUtils.isNullOrEmpty(deviceId)
                && phoneType == TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Read from a boolean app resource, so it is fixed for a given build.
     */
    public boolean isDefaultBundle() {
        return context.getResources().getBoolean(com.sollevel.ResourceIds.BoolIds.default_bundle);
    }

    /**
     * Static so the handler can store an ID without an instance; it writes the dialerId key read
     * by getValidClientId, getClientID and isDefaultClientId.
     */
    public static void setClientID(Context context, String clientID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = prefs.edit();
        edit.putString("dialerId", clientID);
        edit.commit();
    }


    /**
     * Returns the stored ID only when it is neither the 00000 default nor rejected by
     * DialerIdRetriever.isValidDialerId, and null otherwise; unlike getClientID it never starts a
     * request.
     */
    public String getValidClientId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String clientID = prefs.getString("dialerId", "00000");
        if (clientID.equals("00000") || !DialerIdRetriever.isValidDialerId(clientID)) {
            Logger2.info(TAG, new Object[]{"client id not available"});
            return null;
        }
        return clientID;
    }

    /**
     * Returns at once; any retrieval it starts is asynchronous. In state 2 (ACTIVATED_COMPLETE)
     * with a default or invalid stored ID it fires either an ACA reissue event or a handler
     * request and still returns the stored value, possibly 00000. In state 1 (ACTIVATED_DEFAULT)
     * it returns the secured device ID instead. In every other case it returns the stored value.
     */
    public String getClientID() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String clientID = prefs.getString("dialerId", "00000");
        int currentAppActivatedState = getAppActivatedState();
        // Example: with 00000 stored in state 2 and no ACA credentials, this call posts message 1
        // and returns 00000; once message 2 has been handled, a later call returns the received
        // ID.
        if ((isDefaultClientId() || !DialerIdRetriever.isValidDialerId(clientID)) && currentAppActivatedState == 2) {
            // with ACA creds, request a reissue instead of fetching the dialer id
            if (UserPreferences.getInstance(context).isAutoAssignedCredentials()) {
                Logger2.info("Client has ACA creds, but client is retrieving dialer id- sending " +
                        "re-issue request");
                EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
            } else {
                // Posts message 1 rather than calling requestClientId directly, so the request
                // starts on the main thread; a repeated post returns early while state is
                // RETRIEVING_CLIENT_ID or RECEIVED_CLIENT_ID.
                getHandler(context).sendEmpty(1);
                Logger2.info(TAG, new Object[]{"Getting dialer id from server."});
            }
        } else if (currentAppActivatedState == 1) {
            clientID = DeviceIdentity.getSecuredDeviceId(context);
        }

        return clientID;
    }

    /**
     * Only the 00000 default counts here; a stored ID that isValidDialerId rejects still returns
     * false.
     */
    public boolean isDefaultClientId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String clientID = prefs.getString("dialerId", "00000");
        if (clientID.equals("00000")) {
            Logger2.info(TAG, new Object[]{"client id not available"});
            return true;
        }

        return false;
    }

    /**
     * Builds the request query and hands the full URL to DialerIdRetriever together with a
     * callback. The state check and the move to RETRIEVING_CLIENT_ID happen under the instance
     * lock, so on the singleton only one caller makes that move.
     */
    private void requestClientId() {
        synchronized (this) {
            if (state == ClientState.RETRIEVING_CLIENT_ID ||
                    state == ClientState.RECEIVED_CLIENT_ID) {
                Logger2.info(TAG, new Object[]{"state: " + state.toString()});
                return;
            }
            // Set before any URL or network work, so a second message 1 returns early.
            state = ClientState.RETRIEVING_CLIENT_ID;
            ConfigManager configMgr = ConfigManager.getInstance(context);

            String retrieveUrl = configMgr.getDialerIdUrl();
            if (StringUtils.isNullOrEmpty(retrieveUrl)) {
                Logger2.error(TAG, "invalid dialer id URL");
                return;
            }
            // Filled by appendParam, which URL-encodes each value and joins the pairs with &.
            StringBuilder params = new StringBuilder();

            // fixed parameters
            appendParam(params, "lang", Locale.getDefault().toString());
            appendParam(params, "targetclass", context.getString(com.sollevel.ResourceIds.StringIds.target_class));
            appendParam(params, "targetplatform", "Android");

            // configurable parameters
            appendParam(params, "prodname", context.getString(com.sollevel.ResourceIds.StringIds.entity_name));
            appendParam(params, "prodversion", context.getString(com.sollevel.ResourceIds.StringIds.ipass_internal_version_number));
            appendParam(params, "guid", DeviceIdentity.getSecuredDeviceId(context));
            appendParam(params, "profile", configMgr.getProfileID());
            appendParam(params, "customer", configMgr.getCompanyID());

            // dynamic parameters
            appendParam(params, "manufacturer", StringUtils.XmlEscape(android.os.Build.MANUFACTURER));
            appendParam(params, "model", StringUtils.XmlEscape(android.os.Build.MODEL));

            // preset parameter
            appendParam(params, "emailaddress", UserPreferences.getInstance(context).getActivationEmail());

            DialerIdRetriever retriever =
                    new DialerIdRetriever(retrieveUrl, "application/text");
            retriever.getDialerId(retrieveUrl + "?" + params.toString(), 0,
                    new DialerIdRetriever.RetrieverCallback() {
                        @Override
                        public void handleReceivedDialerId(String dialerId) {
                            // Posting the result to the handler moves storage and notification
                            // onto the main thread, whatever thread the retriever calls back on.
                            Message msg = new Message();
                            msg.what = 2;
                            Bundle bundle = new Bundle();
                            bundle.putString("dialer_data_key", dialerId);
                            msg.setData(bundle);
                            getHandler(context).send(msg);
                        }

                        // Lets the retriever read and change the shared static state that
                        // requestClientId checks before starting a request.
                        @Override
                        public void setState(ClientState newState) {
                            state = newState;
                        }

                        @Override
                        public ClientState getState() {
                            return state;
                        }
                    });

        }
    }

    /**
     * Appends name=value with the value URL-encoded as UTF-8, preceded by & when params is not
     * empty. Example: on an empty builder, lang with en_US gives lang=en_US, and then
     * targetplatform with Android adds &targetplatform=Android. A null value becomes the text null
     * through String.valueOf.
     */
    private void appendParam(StringBuilder params, String name, String value) {
        String encoded;
        try {
            encoded = URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encoded = String.valueOf(value);
        }
        String param = String.format("%s=%s", name, encoded);
        if (params.length() != 0) {
            param = "&" + param;
        }
        params.append(param);

    }

    /**
     * Defaults to 1, named ACTIVATED_DEFAULT by getAppActivatedStateString, when no state has been
     * saved.
     */
    public int getPreSuspensionState() {
        return prefs.getInt("pre_suspension_state", 1);
    }

    /**
     * Saves the cached activatedState rather than rereading the preference; the two match because
     * setActivatedState writes both.
     */
    public void savePreSuspensionState() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("pre_suspension_state", activatedState);
        edit.commit();
    }

    /**
     * Goes through setActivatedState, so the cached field and the activated_state key are both
     * updated; with nothing saved it restores 1.
     */
    public void restorePreSuspensionState() {
        setActivatedState(prefs.getInt("pre_suspension_state", 1));
    }

    /**
     * Keeps the field and the activated_state key in step. No range check is made, so a value
     * outside 0 to 3 is stored and logs as ?.
     */
    public void setActivatedState(int state) {
        Logger2.info(TAG, new Object[]{"setActivatedState=" + getAppActivatedStateString(state)});
        activatedState = state;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("activated_state", activatedState);
        edit.commit();
    }

    /**
     * Returns the cached field without reading preferences.
     */
    public int getAppActivatedState() {
        return activatedState;
    }

    /**
     * Increments and persists the counter on each call and returns the new value: the first call
     * returns 1 and the next returns 2. clearSdkPrefs removes the key, so counting then restarts
     * at 1.
     */
    public long getSuffix() {
        SharedPreferences.Editor edit = prefs.edit();
        long suffix = prefs.getLong("8021x_cert_suffix", 0);
        edit.putLong("8021x_cert_suffix", ++suffix);
        edit.commit();
        return suffix;
    }

    /**
     * Any failure looking up the package leaves 0, which is logged and returned.
     */
    public int getVersionCode() {
        int versionCode = 0;

        try {
            String packageName = context.getApplicationInfo().packageName;
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;

        } catch (Exception ex) {
            Logger2.error(TAG, "Exception: " + ex.getMessage());
        }

        Logger2.info(TAG, new Object[]{"Application Data Version:" + versionCode});
        return versionCode;

    }

    /***
     * Estimated RX data over Cellular network
     */
    public long getCellRxCounter() {
        // Returns 0 until setCellRxCounter stores a value; the setter overwrites the value rather
        // than adding to it.
        return prefs.getLong("cellular_rx", 0);

    }

    public void setCellRxCounter(long counter) {

        SharedPreferences.Editor edit = prefs.edit();

        edit.putLong("cellular_rx", counter);
        edit.commit();

    }

    /***
     * Estimated TX data over Cellular network
     */

    public long getCellTxCounter() {
        // Same storage pattern as the RX counter, under its own key.
        return prefs.getLong("cellular_tx", 0);
    }

    public void setCellTxCounter(long counter) {

        SharedPreferences.Editor edit = prefs.edit();

        edit.putLong("cellular_tx", counter);
        edit.commit();

    }

    /***
     * DeviceId
     */

    public String getDeviceId() {

        // Null when no GUID has been stored; it is separate from
        // DeviceIdentity.getSecuredDeviceId, which getClientID and requestClientId use.
        return prefs.getString("GUID", null);

    }

    public void setDeviceId(String id) {

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("GUID", id);
        edit.commit();

    }

    /***
     * Profile ID
     */

    public String getActivePreferenceProfileIdID() {

        // Null until setActivePreferenceProfileIdID stores an ID.
        return prefs.getString("preference_profile_id", null);

    }

    public void setActivePreferenceProfileIdID(String profileId) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("preference_profile_id", profileId);
        edit.commit();
    }

    public long getACAMigrationAttemptTS() {
        return prefs.getLong("aca_migration_attempt_ts", 0);
    }

    /**
     * A zero or negative timestamp is ignored, leaving any earlier value in place.
     */
    public void saveACAMigrationAttemptTS(long timestamp) {
        if (timestamp > 0) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("aca_migration_attempt_ts", timestamp);
            edit.commit();
        }
    }

    /**
     * True when the constructor found no telephony or read SimulateWifiOnly as set; later changes
     * to that preference are not picked up.
     */
    public boolean isWiFiOnly() {
        return noTelephonyDevice || simulateWifiOnly;
    }

    /**
     * Defaults to true when the preference is absent.
     */
    public boolean reportWiFiIP() {
        return prefs.getBoolean("wifi_ip_reporting", true);
    }

    public String getSDKKey() {
        return prefs.getString("sdk_key", "");
    }

    public void setSDKKey(String key) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("sdk_key", key);
        edit.commit();
    }

    public int getSDKBaseVersion() {
        return prefs.getInt("sdk_base_version", 0);
    }

    public int getStoredAppVersionCode() {
        return prefs.getInt("AppVersionCode", 0);
    }

    /**
     * Stores the result of getVersionCode, which is 0 if the package lookup failed.
     */
    public void storeCurrentAppVersionCode() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("AppVersionCode", getVersionCode());
        edit.commit();
    }

    public void setSDKBaseVersion(int sdkBaseVersion) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("sdk_base_version", sdkBaseVersion);
        edit.commit();
    }


    // Get Client Base version
    public int getClientBaseVersion() {
        // Returns 0 when absent; clearSdkPrefs removes the key.
        return prefs.getInt("client_base_version", 0);
    }

    public boolean isFhisDebugModeON() {
        return fhisDebugMode;
    }


    public long getJsonLogDncs() {
        return prefs.getLong("json_log_dncs", 0);
    }

    public void setJsonLogDncs(long JsonLogDnc) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("json_log_dncs", JsonLogDnc);
        edit.commit();
    }

    public boolean isDSDebugModeON() {
        return dsDebugMode;
    }

    // the first call only records the current time
    public boolean isDbMaintenanceRequired() {
        // After that first call, the result is true only when the stored time is more than
        // 86400000 ms (24 hours) old. The stored time changes only through setLastDbMaintenanceTs,
        // so the result stays true until that is called.
        long lastMaintenance = prefs.getLong("last_db_maintenance_ts", 0);
        if (lastMaintenance == 0) {
            setLastDbMaintenanceTs();
        }
        return lastMaintenance > 0 && System.currentTimeMillis() - lastMaintenance > 86400000L;
    }

    /**
     * Records the current wall-clock time, which isDbMaintenanceRequired measures against.
     */
    public void setLastDbMaintenanceTs() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("last_db_maintenance_ts", System.currentTimeMillis());
        edit.commit();
    }

    /**
     * Clears the whole default preferences file, including the client ID and the Themis entries;
     * the constructor's cached fields, such as activatedState, keep their in-memory values.
     */
    public void clearPrefs() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Removes a fixed list of keys in one commit, then clears the UserPreferences credential data
     * and the Themis entries, which commit separately. Keys not on the list and the other files,
     * such as log_pref, survive. Removing an absent or repeated key does nothing. The
     * constructor's cached fields are not reset.
     */
    public void clearSdkPrefs() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("SimulateEclair");
        edit.remove("SimulateWifiOnly");
        edit.remove("client_activated");
        edit.remove("config_updated");
        edit.remove("app_data_version");
        edit.remove("activated_state");
        edit.remove("notification_uuid");
        edit.remove("show_account_settings");
        edit.remove("aca_migration_attempt_ts");
        edit.remove("preference_profile_id");
        edit.remove("cfc_regcheck_ts");
        edit.remove("client_base_version");
        edit.remove("dialerId");
        edit.remove("GUID");
        edit.remove("performing_silent_provision");
        edit.remove("hsf_google_api_key");
        edit.remove("json_log_dncs");
        edit.remove("last_bundle_extracted");
        edit.remove("last_demeter_upload");
        edit.remove("last_onnet_sent_cal");
        edit.remove("last_successful_act_token");
        edit.remove("lastupdate");
        edit.remove("notification_uuid");
        edit.remove("onnet_success_counter");
        edit.remove("onnet_failure_counter");
        edit.remove("onnet_success_mac_addrs");
        edit.remove("onnet_failure_mac_addrs");
        edit.remove("sdk_base_version");
        edit.remove("AppVersionCode");
        edit.remove("8021x_cert_suffix");
        edit.remove("THEMIS_PROBE_CACHE_TS");
        edit.remove("show_account_settings");
        edit.remove("last_db_maintenance_ts");
        edit.remove("FirstLaunchDone");
        edit.remove("wifi_ip_reporting");
        edit.remove("pre_suspension_state");
        edit.remove("dialer_data_key");
        edit.remove("fhis_debug_setting");
        edit.remove("fhis_debug_mode");
        edit.remove("ds_debug_mode");
        edit.remove("dialerCounter");
        edit.remove("old_logs_deleted");
        edit.remove("ACAMigrated");
        edit.remove("AutoAssigned");
        edit.remove("UserSelected");
        edit.remove("CRED_TYPE");
        edit.remove("cred_verified");
        edit.remove("prefix");
        edit.remove("passwd");
        edit.remove("ACTIVATION_EMAIL");
        edit.remove("username");
        edit.remove("temp_prefix");
        edit.remove("temp_username");
        edit.remove("temp_passwd");
        edit.remove("temp_domain");
        edit.remove("cred_state");
        edit.remove("savepwd");
        edit.remove("pin");
        edit.remove("email");
        edit.remove("profile_id");
        edit.remove("auto_connect");
        edit.remove("auto_connect_new");
        edit.remove("timestamp");
        edit.remove("usage_start_date");
        edit.remove("mds_usage_warning");
        edit.remove("mds_usage_limit");
        edit.remove("mds_usage_unit");
        edit.remove("report_interval");
        edit.remove("scan_notify_enable_state");
        edit.remove("scan_notify_snooze_state");
        edit.remove("next_scan_notify_time");
        edit.remove("white_list_db");
        edit.remove("hotspot_distance_unit");
        edit.remove("hotspot_offline_data_on");
        edit.remove("hsf_site_type_filter");
        edit.remove("last_search_hsf_preview_time");
        edit.remove("offline_download_status");
        edit.remove("offline_regions_status");
        edit.remove("offline_update_retry_hours");
        edit.remove("whats_new_display_launch");
        edit.remove("registration_id");
        edit.remove("settings_language");
        edit.remove("auth_check_result");
        edit.remove("previous_auth_check_result");
        edit.remove("previous_auth_check_NAI");
        edit.remove("vpn_pref");
        edit.remove("themis_min_threshold_ps");
        edit.remove("credentials_checked");
        edit.remove("credentials_checked_remaining_retry");
        edit.remove("credentials_verified_time");
        edit.remove("internet_detection");
        edit.remove("probe_dialer_counter");
        edit.remove("app_version");
        edit.remove("using wifi_a.db");
        edit.remove("debugging");
        edit.remove("log_level");
        edit.remove("null");
        edit.remove("test_profile");
        edit.remove("launch_time");
        edit.remove("using blnwrk_a.db");
        edit.remove("all_notify_enable_state");
        edit.remove("important_notify_enable_state");
        edit.remove("using false_networks_a.db");
        edit.remove("using hotspot_a.db");
        edit.remove("appVersion");
        edit.remove("iseel_keys_valid");
        edit.remove("vpn_app_permission");
        edit.remove("vpn_mode");
        edit.remove("vpn_location");
        edit.remove("ThemisDnsAPQueryLastCallTime");
        edit.remove("ThemisDnsAPQueryDncs");
        edit.remove("ThemisRestAPQueryLastCallTime");
        edit.remove("ThemisRestAPQueryDncs");
        edit.commit();
        UserPreferences.getInstance(context).clearUserCredData();
        UserPreferences.getInstance(context).clearDomain();
        UserPreferences.getInstance(context).clearPassword();
        deleteThemisKey();
    }

    /**
     * Removes all three entries that setThemisKey writes, so getThemisKey returns null afterward.
     */
    public void deleteThemisKey() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("themis_entropy_string");
        edit.remove("themis_key");
        edit.remove("themis_uuid");
        edit.commit();
    }

    /**
     * A null key is ignored. Otherwise the key's hex is decoded and, when the crypto has a secret
     * key, encrypted; the ciphertext is stored as hex, and the secret, with its bytes 0 and 5
     * exchanged, as themis_entropy_string. If no ciphertext results, the original key string is
     * stored and the entropy entry is left as it was. The UUID is stored in both cases.
     */
    public void setThemisKey(ThemisKey themisKey) {
        if (themisKey == null) {
            return;
        }
        SharedKeyCrypto crypto;
        String entropyStr = prefs.getString("themis_entropy_string", null);
        if (entropyStr == null) {
            crypto = new SharedKeyCrypto();
        } else {
            crypto = new SharedKeyCrypto(HexCodec.decode(entropyStr));
        }
        byte[] encrypted = null;
        if (crypto.getSecretKey() != null) {
            encrypted = crypto.encrypt(HexCodec.decode(themisKey.get_key()));

        }
        Editor edit = prefs.edit();
        String key;
        if (encrypted != null) {
            key = HexCodec.encode(encrypted);
            edit.putString("themis_entropy_string", HexCodec.encode(swapKeyBytes(crypto.getSecretKey())));
        } else {
            Logger2.error(TAG, "failed to generate encryption key");
            key = themisKey.get_key();
        }
        edit.putString("themis_key", key);
        edit.putString("themis_uuid", themisKey.get_uuid());
        edit.commit();
    }

    /**
     * Decrypts only when key, entropy and UUID are all present: the entropy is hex-decoded and its
     * bytes 0 and 5 are swapped back before the crypto is built, and a failed decryption gives
     * null. With no entropy but a key and a UUID, the stored string is used as the key unchanged.
     * Any other combination returns null.
     */
    public ThemisKey getThemisKey() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encryptedKey = sharedPrefs.getString("themis_key", null);
        String entropyStr = sharedPrefs.getString("themis_entropy_string", null);
        String uuid = sharedPrefs.getString("themis_uuid", null);
        ThemisKey key = null;
        if (encryptedKey != null && entropyStr != null && uuid != null) {
            SharedKeyCrypto crypto = new SharedKeyCrypto(swapKeyBytes(HexCodec.decode(entropyStr)));
            if (crypto.getSecretKey() != null) {
                byte[] unencrypted = crypto.decrypt(HexCodec.decode(encryptedKey));
                if (unencrypted != null) {
                    key = new ThemisKey(HexCodec.encode(unencrypted), uuid);
                }
            }
        } else if (encryptedKey != null && uuid != null) {
            key = new ThemisKey(encryptedKey, uuid);
        }
        return key;
    }

    /**
     * The caller's key names the preference directly and the time is stored as a long;
     * getThemisLastCallTime reads it back.
     */
    public void setThemisLastCallTime(String apiKey, long callTime) {
        SharedPreferences.Editor edit = prefs.edit();

        edit.putLong(apiKey, callTime);
        edit.commit();
    }


    public long getThemisProbeCacheTs() {
        return prefs.getLong("THEMIS_PROBE_CACHE_TS", 0);
    }

    public void setThemisProbeCacheTs(long cacheTime) {
        SharedPreferences.Editor edit = prefs.edit();

        edit.putLong("THEMIS_PROBE_CACHE_TS", cacheTime);
        edit.commit();
    }

    public boolean allowThemisProbe() {
        return context.getResources().getBoolean(com.sollevel.ResourceIds.BoolIds.allow_themis_probe);
    }


    /**
     * Stores the value multiplied by 1000, so 30 is stored as 30000, and getThemisDncs returns
     * that product rather than the original. An input above 2147483 overflows int and wraps.
     */
    public void setThemisDncs(String apiKey, int dnc) {
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt(apiKey, dnc * 1000);
        edit.commit();
    }

    /**
     * Uses the caller's key as given; a key written by setThemisLastCallTime holds a long, and
     * SharedPreferences.getInt throws ClassCastException on it, so the time and the count need
     * different keys.
     */
    public int getThemisDncs(String apiKey) {
        return prefs.getInt(apiKey, 0);
    }

    public long getThemisLastCallTime(String apiKey) {
        return prefs.getLong(apiKey, 0);
    }

    /**
     * Each warning level has its own flag, false until it is set.
     */
    public boolean getWarned(int warningLevel) {
        return prefs.getBoolean(getUsageCapWarnedKey(warningLevel), false);
    }

    public void setWarned(int warningLevel, boolean warned) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(getUsageCapWarnedKey(warningLevel), warned);
        edit.commit();
    }

    /**
     * Example: level 2 gives the key UsageCapWarned2.
     */
    private String getUsageCapWarnedKey(int warningLevel) {
        return String.format("UsageCapWarned%d", warningLevel);
    }

    /***
     * Last successful on net callTime
     */
    public String getLastOnNetSentCal() {
        // Defaults to the string new when nothing is stored.
        return prefs.getString("last_onnet_sent_cal", "new");
    }

    public void setLastOnNetSentCal(String lastSentCal) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("last_onnet_sent_cal", lastSentCal);
        edit.commit();
    }

    /**
     * The flag selects the success key or the failure key; both default to 0.
     */
    public int getOnNetCounter(boolean success) {
        String key = success ? "onnet_success_counter" : "onnet_failure_counter";
        return prefs.getInt(key, 0);
    }

    public void setOnNetCounter(boolean success, int counter) {
        String key = success ? "onnet_success_counter" : "onnet_failure_counter";
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, counter);
        edit.commit();
    }

    /**
     * Same success or failure key choice as the counters; removeOnNetMacAddrs deletes the chosen
     * entry instead of overwriting it.
     */
    public String getOnNetMacAddrs(boolean success) {
        String key = success ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
        return prefs.getString(key, "");
    }

    public void setOnNetMacAddrs(boolean success, String macAddrs) {
        String key = success ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, macAddrs);
        edit.commit();
    }

    public void removeOnNetMacAddrs(boolean success) {
        String key = success ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        edit.commit();
    }

    // swaps bytes 0 and 5 of the key in place
    private static byte[] swapKeyBytes(byte[] key) {
        // Applying it twice restores the original order, which is how getThemisKey undoes the
        // exchange made by setThemisKey. An array shorter than six bytes throws
        // ArrayIndexOutOfBoundsException.
        byte tmp = key[0];
        key[0] = key[5];
        key[5] = tmp;
        return key;
    }

    /**
     * Formats the last update time in the device's default time zone, and returns an empty string
     * when no time is stored.
     */
    public String getProfileUpdate() {
        if (getLastUpdate() == 0) {
            return "";
        }

        Date date = new Date(getLastUpdate());
        SimpleDateFormat formatter = new SimpleDateFormat(
                "MM/dd/yyyy HH:mm:ss");
        return formatter.format(date);
    }

    /**
     * Same as getProfileUpdate but formatted in GMT, so the two results differ by the device's
     * zone offset.
     */
    public String getLastProfileUpdate() {
        if (getLastUpdate() == 0) {
            return "";
        }
        Date date = new Date(getLastUpdate());
        SimpleDateFormat formatter = new SimpleDateFormat(
                "MM/dd/yyyy HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        date.toGMTString();
        return formatter.format(date);
    }

    public long getLastUpdate() {
        return prefs.getLong("lastupdate", 0);
    }

    /**
     * Records the current wall-clock time, which getLastUpdate and both formatters read back.
     */
    public void setLastUpdate() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("lastupdate", System.currentTimeMillis());
        edit.commit();
    }

    /**
     * Resets the older exclusivesPref entry to the text []; cleanExclusiveNetworkEx does the same
     * in its own file.
     */
    @Deprecated
    public void cleanExclusiveNetwork() {
        Logger2.info(TAG, new Object[]{"cleanExclusiveNetwork()"});
        SharedPreferences sharedPrefs = context.getSharedPreferences("exclusivesPref", Context.MODE_PRIVATE);
        Editor editor = sharedPrefs.edit();
        String encodeSt = "[]";
        editor.putString("exclusiveNetworks", encodeSt);
        editor.commit();
    }

    public void cleanExclusiveNetworkEx() {
        Logger2.info(TAG, new Object[]{"cleanExclusiveNetworkEx()"});
        SharedPreferences sharedPrefs = context.getSharedPreferences("exclusivesPrefEx", Context.MODE_PRIVATE);
        Editor editor = sharedPrefs.edit();
        String encodeSt = "[]";
        editor.putString("exclusiveNetworksEx", encodeSt);
        editor.commit();
    }

    /**
     * Reads colon-separated Base64 tokens, decodes each as UTF-8 and compares it with swid
     * ignoring case, returning true on the first match. A decoding error, or a null swid when
     * tokens exist, is caught and logged, and the result is then false unless a match came
     * earlier.
     */
    public boolean foundInExclusivesPrefEx(String swid) {

        SharedPreferences sharedPrefs = context.getSharedPreferences("exclusivesPrefEx", Context.MODE_PRIVATE);
        String encodeStg = sharedPrefs.getString("exclusiveNetworksEx", "");

        try {
            StringTokenizer st = new StringTokenizer(encodeStg, ":");
            while (st.hasMoreTokens()) {
                byte[] decodeSsid = Base64.decode(st.nextToken(), 0);
                String input = new String(decodeSsid, "UTF-8");
                Logger2.debug(TAG, new Object[]{"decodeSsid:", input});
                if (input.compareToIgnoreCase(swid) == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, new Object[]{"foundInExclusivesPrefEx: ", e.getMessage()});
        }

        return false;
    }

    /**
     * Decodes the colon-separated Base64 list of network names. With two or more tokens each one
     * is decoded; otherwise the whole stored string is decoded as a single entry. On an error the
     * names decoded so far are returned and the error is logged.
     */
    public List<String> getPreferredNetworks() {

        Logger2.info(TAG, new Object[]{"getPreferredNetworks()"});

        List<String> output = new ArrayList<String>();

        SharedPreferences mPrefs = context.getSharedPreferences("preferred_pref", Context.MODE_PRIVATE);
        String encodeSt = mPrefs.getString("preferred_networks", "");

        try {
            StringTokenizer st = new StringTokenizer(encodeSt, ":");
            if (st.countTokens() > 1) {
                while (st.hasMoreTokens()) {
                    byte[] bencode = Base64.decode(st.nextToken(), 0);
                    String input = new String(bencode, "UTF-8");
                    output.add(input);

                    Logger2.debug(TAG, new Object[]{"decodeSsid:", input});
                }
            } else {
                byte[] bencode = Base64.decode(encodeSt, 0);
                String input = new String(bencode, "UTF-8");
                output.add(input);

                Logger2.debug(TAG, new Object[]{"decodeSsid:", input});
            }

            if (output != null) {
                Logger2.info(TAG, new Object[]{"getPreferredNetworks: ", output.toString()});
            }
        } catch (Exception e) {
            Logger2.error(TAG, new Object[]{"Exception", e.getMessage()});
        }
        return output;
    }


    /**
     * Wipes the whole preferred_pref file, which getPreferredNetworks reads.
     */
    public void clearPreferredNetworksPref() {

        SharedPreferences sharedPrefs = context.getSharedPreferences("preferred_pref", Context.MODE_PRIVATE);
        Editor editor = sharedPrefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Builds a summary with the activation state name, the secured device ID and the default
     * bundle flag; each call fetches the device ID and reads the resource again.
     */
    @Override
    public String toString() {
        return String.format("### ApplicationPrefs\nActivatedState=%s Guid=%s DefaultBundle=%s\n",
                getAppActivatedStateString(getAppActivatedState()), DeviceIdentity.getSecuredDeviceId(context),
                isDefaultBundle());
    }


}
