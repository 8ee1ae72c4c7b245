/*
 * Keeps a detached snapshot of a Wi-Fi network's attributes for the connection layer. The
 * package-private constructor copies a selected set of values from the library's network object
 * and derives a few more through private helpers. clone gives a copy that can be held apart from
 * this instance. Identity in equals and hashCode rests on SSID plus BSSID only, so two snapshots
 * of the same access point compare equal even when signal, security or Themis values differ.
 * toString and toCompactString build log lines from the same fields.
 */
package com.fendatro.smartconnect.connection;

import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.credentials.LoginCredentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.device.StringUtils;
import com.sollevel.provisioning.model.ProfileRecord;
import com.sollevel.themis.QoeMetrics;

/**
 * Snapshot of the attributes of a Wi-Fi network.
 */
public class WifiNetwork extends Network2 {
// ------------------------------ FIELDS ------------------------------

    private LoginCredentials credential = null;

    /**
     * String fields start empty rather than null, so an instance made by the no-argument
     * constructor can be logged or compared at once; the copying constructor then overwrites them
     * with whatever the library network returns.
     */
    private String accessProcedure = "";
    private String bssid = "";
    private String capabilities = "";
    private String captchaUrl = "";
    private String dirId = "";
    private String preAuthAction = "";
    private String security = "";
    private String ssid = "";

    private String tcMsg = "";
    private String wifiKey = "";
    private boolean directoryNetwork = false;
    private boolean blackListed = false;
    private boolean exclusive = false;
    private boolean hidden = false;
    private boolean ipassNetwork = false;
    private boolean managedQoeFlag = false;
    private boolean movingNetwork = false;
    private boolean preferred = false;
    private boolean themisStatusKnown = false;
    private boolean themisDefined = false;
    private boolean themisFalsePositive = false;
    private boolean themisTruePositive = false;
    private boolean userProbeEnabled = false;
    private boolean openOrDirectory = false;
    private boolean supportsAuthentication = false;
    private boolean requiresUsernamePassword = false;
    private boolean autoConnectable = false;

    /**
     * A value of -1 marks confidence, predicted success, signal level and ranking status as
     * unknown on an instance built by the empty constructor; connectionStatusCode starts at 0
     * instead.
     */
    private int themisConfidence = -1;
    private int connectionStatusCode = 0;
    private int predictedSuccess = -1;
    private int signalLevel = -1;
    private int rankingStatus = -1;

    /**
     * Written only by setTimestamp; clone leaves it at 0 and nothing in this class reads it.
     */
    private long timestamp = 0;

    private QoeMetrics qoe;

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Creates an empty Wi-Fi network.
     */
    public WifiNetwork() {
        // Both constructors pass the same type label to Network2, so every instance of this class
        // reports "wifi".
        super("wifi");
    }

    /**
     * The copy leaves credential null and timestamp at 0, because neither is read from the source
     * network; callers must set them separately if needed.
     */
    WifiNetwork(com.sollevel.conn.wlan.WifiNetwork wifiNetwork) {
        super("wifi");

        // populate only the attributes to use
        this.accessProcedure = NetworkUtil.getAccessProcedure(wifiNetwork.getAccessType());
        this.bssid = wifiNetwork.getBSSID();
        this.capabilities = wifiNetwork.getCapabilities();
        this.captchaUrl = wifiNetwork.getCaptchaURL();
        // The library's connection status is turned into this package's integer code through
        // ConnectionCodes rather than stored as is.
        this.connectionStatusCode = ConnectionCodes.getConnectionStatusCode(wifiNetwork.getConnectionStatus());
        this.dirId = wifiNetwork.getDirID();
        // Derived through getPreAuthState instead of copied, so only one fixed command string or
        // "" ends up stored.
        this.preAuthAction = getPreAuthState(wifiNetwork);
        this.security = wifiNetwork.getSecurity();
        this.ssid = wifiNetwork.getSSID();
        this.wifiKey = wifiNetwork.getWifiKey();

        this.directoryNetwork = wifiNetwork.isDirectoryNetwork();
        this.ipassNetwork = wifiNetwork.isIpassIdentifiedNetwork();
        this.blackListed = wifiNetwork.isBlackListedInPreAuth();
        this.exclusive = wifiNetwork.isExclusive();
        this.themisStatusKnown = wifiNetwork.isThemisStatusKnown();
        this.themisDefined = wifiNetwork.isThemisDefinedNetwork();
        this.themisFalsePositive = wifiNetwork.isThemisFalsePositiveNetwork();
        this.themisTruePositive = wifiNetwork.isThemisTruePositiveNetwork();
        // Computed once here by isOpenOrDirectory; later changes to the source network do not
        // update it.
        this.openOrDirectory = isOpenOrDirectory(wifiNetwork);
        this.supportsAuthentication = wifiNetwork.supportsAuthentication();
        this.requiresUsernamePassword = wifiNetwork.requiresUsernamePassword();


        this.themisConfidence = wifiNetwork.getThemisDerivedConfidence();
        this.signalLevel = wifiNetwork.getSignalLevel();
        this.rankingStatus = wifiNetwork.getThemisRankingStatus();
        this.tcMsg = wifiNetwork.getTCMsg();
        this.predictedSuccess = wifiNetwork.getBestThemisPredictedSuccess();
        this.movingNetwork = wifiNetwork.isMovingNetwork();
        this.qoe = wifiNetwork.getThemisQoE();

        this.managedQoeFlag = wifiNetwork.getManagedQoEFlag();
        this.hidden = wifiNetwork.isHidden();
        this.preferred = wifiNetwork.isPreferred();
        this.userProbeEnabled = wifiNetwork.isUserProbeEnabled();
        this.autoConnectable = wifiNetwork.isAutoConnectable();
    }

// ------------------------ CANONICAL METHODS ------------------------

    private String getPreAuthState(com.sollevel.conn.wlan.WifiNetwork wifiNetwork) {
        ProfileRecord profileRecord = wifiNetwork.getPreAuthAction();
        String preAuthState = "";

        // A null record, or any command other than the one checked below, leaves the result as "".
        // A command of "StayAssociatedToNetwork" passes the case-insensitive test and stores the
        // lower-camel form.
        if (profileRecord != null) {
            // A profile record whose credentials or next command is null fails here with a
            // NullPointerException.
            if (profileRecord.credentials.nextCommand.equalsIgnoreCase("stayAssociatedToNetwork")) {
                preAuthState = "stayAssociatedToNetwork";
            }
        }

        return preAuthState;
    }

    /**
     * Returns true if the network has an SSID and is either a directory network or unsecured.
     *
     * @return boolean indicating whether it is an open or directory network.
     */
    private boolean isOpenOrDirectory(com.sollevel.conn.wlan.WifiNetwork wifiNetwork) {
        // Examples: SSID "Cafe" with no security gives true; a secured directory network gives
        // true; a secured non-directory network gives false; an empty or null SSID gives false
        // whatever the other flags are.
        return !StringUtils.isNullOrEmpty(wifiNetwork.ssid) && (wifiNetwork.isDirectoryNetwork() || !wifiNetwork.hasSecurity());
    }

    void setTimestamp(long time) {
        timestamp = time;
    }


// ------------------------ FILTER METHODS ------------------------

    /**
     * Returns a shallow copy of this object.
     * The timestamp is not copied.
     *
     * @return the copied network
     */
    @Override
    public synchronized WifiNetwork clone() {
        // The copy starts from the empty constructor, so a field not assigned below, such as
        // timestamp, keeps its default.
        WifiNetwork clonedNetwork = new WifiNetwork();

        clonedNetwork.ssid = this.ssid;
        clonedNetwork.bssid = this.bssid;
        clonedNetwork.capabilities = this.capabilities;
        clonedNetwork.security = this.security;
        clonedNetwork.wifiKey = this.wifiKey;
        clonedNetwork.accessProcedure = this.accessProcedure;
        clonedNetwork.signalLevel = this.signalLevel;
        clonedNetwork.themisConfidence = this.themisConfidence;
        clonedNetwork.directoryNetwork = this.directoryNetwork;
        clonedNetwork.ipassNetwork = this.ipassNetwork;
        clonedNetwork.openOrDirectory = this.openOrDirectory;
        clonedNetwork.supportsAuthentication = this.supportsAuthentication;
        clonedNetwork.captchaUrl = this.captchaUrl;
        clonedNetwork.dirId = this.dirId;
        clonedNetwork.requiresUsernamePassword = this.requiresUsernamePassword;
        clonedNetwork.rankingStatus = this.rankingStatus;

        // Themis and pre-auth flags.
        clonedNetwork.themisTruePositive = this.themisTruePositive;
        clonedNetwork.blackListed = this.blackListed;
        clonedNetwork.themisFalsePositive = this.themisFalsePositive;
        clonedNetwork.themisDefined = this.themisDefined;
        clonedNetwork.exclusive = this.exclusive;

        // Connection data.
        clonedNetwork.connectionStatusCode = this.connectionStatusCode;
        clonedNetwork.preAuthAction = this.preAuthAction;
        clonedNetwork.tcMsg = this.tcMsg;
        clonedNetwork.predictedSuccess = this.predictedSuccess;

        // credential and qoe are object references, so the copy and the original share the same
        // LoginCredentials and QoeMetrics instances; changing one through either network shows in
        // both.
        clonedNetwork.credential = this.credential;
        clonedNetwork.movingNetwork = this.movingNetwork;
        clonedNetwork.qoe = this.qoe;
        clonedNetwork.managedQoeFlag = this.managedQoeFlag;

        clonedNetwork.hidden = this.hidden;
        clonedNetwork.preferred = this.preferred;

        clonedNetwork.userProbeEnabled = this.userProbeEnabled;
        clonedNetwork.themisStatusKnown = this.themisStatusKnown;
        clonedNetwork.autoConnectable = this.autoConnectable;

        return clonedNetwork;
    }

    @Override
    public boolean equals(Object other) {
        // Two Wi-Fi networks are equal when both their SSID and BSSID match.
        if (!(other instanceof WifiNetwork)) {
            return false;
        }
        WifiNetwork that = (WifiNetwork) other;
        // Example: two snapshots with SSID "Home" and the same BSSID but different signal levels
        // are equal; the same SSID seen on another BSSID is not.
        return this.ssid.equals(that.ssid) && this.bssid.equals(that.bssid);
    }

    public LoginCredentials getCredential() {
        return credential;
    }

    public boolean getManagedQoEFlag() {
        return managedQoeFlag;
    }

    public boolean getPreferredFlag() {
        return preferred;
    }

    public String getSecurity() {
        return security;
    }

    public String getSsid() {
        return ssid;
    }

    public int getUiSignalLevel() {
        // calculateSignalLevel maps the raw level into one of four buckets, 0 to 3, for display.
        return WifiManager.calculateSignalLevel(signalLevel, 4);
    }

    public String getWifiKey() {
        return wifiKey;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so networks that compare equal also hash
        // alike, as HashMap and HashSet need.
        return this.ssid.hashCode() * this.bssid.hashCode();
    }

    public boolean isAutoConnectable() {
        return autoConnectable;
    }

// -------------------------- TEST METHODS --------------------------

    public boolean isIpassNetwork() {
        return ipassNetwork;
    }

    public boolean requiresPsk() {
        // Matching is by substring on the stored security text, so "WPA2-PSK" or "[WEP]" return
        // true, while "", an open value or null return false.
        return security != null &&
               (security.contains("WPA") ||
                security.contains("WPA2") ||
                security.contains("WEP"));
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public void setWifiKey(String key) {
        wifiKey = key;
    }

    /**
     * Returns a condensed String with the identifiable attributes: SSID and BSSID.
     *
     * @return ssid(bssid):
     */
    public String toCompactString() {
        // Gives the same SSID(BSSID): prefix that toString starts with, for short log lines.
        return this.ssid + "(" + this.bssid + "):";
    }

    /**
     * Dumps the network attributes for use in application logging.
     * Attributes are space-delimited.
     *
     * @return the dumped network attributes
     */
    @Override
    public String toString() {
        StringBuilder networkData = new StringBuilder();
        networkData.append(ssid);
        networkData.append("(");
        networkData.append(bssid);
        networkData.append("):");
        networkData.append(" sec=");
        networkData.append(security);
        networkData.append(" lvl=");
        networkData.append(signalLevel);
        networkData.append(" cap=");
        networkData.append(capabilities);
        // Access procedure and confidence are appended only for directory networks; other networks
        // end after the capabilities field.
        if (directoryNetwork) {
            networkData.append(" acc=");
            networkData.append(accessProcedure);
            networkData.append(" ocn=");
            networkData.append(themisConfidence);
        }

        return networkData.toString();
    }
}
