/*
 * Picks which scanned Wi-Fi network to auto-connect to and keeps a per-SSID history that decides
 * eligibility. autoConnect first feeds the scan into NetworkHistory, which tracks dwell time above
 * a signal floor and a rank that connection events raise or lower and that rises again after a
 * suspend interval. It then runs each identified network through history, signal, QoE, motion and
 * directory checks, copies the history rank onto it and keeps the best by isBetterThan. Most
 * rejections record a no-connect reason code on the network. Listeners registered in the
 * constructor and removed by shutdown feed connection outcomes, cellular changes and provisioning
 * results into shared state: the history map, the credentials flag and the one-shot
 * unsuspendLowQoe flag, which autoConnect consumes under the same monitor.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.os.PowerManager;

import com.fendatro.smartconnect.PreferenceProfileManager;
import com.fendatro.smartconnect.QoEParams;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SmcException;
import com.sollevel.ResourceIds;
import com.sollevel.activation.AuthorizationManager;
import com.sollevel.activation.ProvisionManager;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnectionManager.SwitchType;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.ActivityDetectionUtil;
import com.sollevel.device.ConfigResources;
import com.sollevel.device.CredentialUtil;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.receivers.ProvisionReceiver;
import com.sollevel.themis.QoeMetrics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps a state machine for each network to decide whether we should autoconnect to it or not.
 */

class AutoConnectSelector
{
    private static String TAG = "OM.SMCNetworkSelector";
    /**
     * Receives every screen state change passed to onScreenStateChanged before this class acts on
     * it.
     */
    private NetworkProcessor.ScreenStateTracker screenListener;
    /**
     * Set on each screen-on event to whether more than maxInterscanInterval milliseconds passed
     * since the last autoConnect pass; false until the first such event.
     */
    private boolean screenOnForcedAutoConnect;
    /**
     * Wall-clock milliseconds of the latest autoConnect pass, set on both the selected and the
     * nothing-selected paths; starts at construction time.
     */
    private long lastAutoConnectTime;
    private ConnectionManager networkConnector;
    private RecordConnectionListener recordConnectionListener;
    private ConnectivityListener connectivityListener;
    private Context context;
    /**
     * Resource value read as seconds and converted to milliseconds.
     */
    private long maxInterscanInterval;
    /**
     * Cleared by pauseAutoConnect; while false, connectToNetwork returns before requesting a
     * connection.
     */
    private boolean autoConnectEnabled;
    private NetworkHistory networkHistory;
    /**
     * Profile passed to the latest autoConnect call, read by connectToNetwork to decide the
     * managed QoE flag; may be null.
     */
    private SmartConnectConfig currentProfile;
    private ProvisionListener provisionListener;
    /**
     * Recomputed at construction, by refreshCredentials and on a successful provision; networks
     * that need a username and password are eligible only while this is true.
     */
    private boolean credentialsAvailable;
    /**
     * One-shot flag set by cellular connectivity changes and cleared by the next autoConnect after
     * it is handed to the history.
     */
    private boolean unsuspendLowQoe;
    /**
     * Last mobile network type seen, 0 when there was no active network; a change to a different
     * type triggers unsuspension.
     */
    private int cellularNetworkType;

    AutoConnectSelector(Context context, ConnectionManager networkConnector,
                               NetworkProcessor.ScreenStateTracker screenListener)
    {
        provisionListener = new ProvisionListener();
        // Setting this to now before the screen check below means the initial onScreenStateChanged
        // sees almost no elapsed time.
        lastAutoConnectTime = System.currentTimeMillis();
        autoConnectEnabled = true;
        unsuspendLowQoe = false;

        this.context = context;
        // The dimension resources hold seconds, so relocation interval, minimum dwell and max
        // interscan interval end up in milliseconds, while the signal level is used as is.
        long relocationInterval = context.getResources().getInteger(ResourceIds.DimenIds.relocation_interval) * 1000;
        int minSignalLevel = context.getResources().getInteger(ResourceIds.DimenIds.min_ac_signal_level);
        long minDwell = context.getResources().getInteger(ResourceIds.DimenIds.min_ac_dwell) * 1000;
        this.networkConnector = networkConnector;
        this.screenListener = screenListener;
        maxInterscanInterval = context.getResources().getInteger(ResourceIds.DimenIds.max_interscan_interval) * 1000;

        recordConnectionListener = new RecordConnectionListener();
        connectivityListener = new ConnectivityListener();

        networkHistory = new NetworkHistory(relocationInterval, minSignalLevel, minDwell);

        // screenListener and maxInterscanInterval must be assigned before this point, since
        // onScreenStateChanged uses both; without a PowerManager the initial screen state is
        // simply not reported.
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
            this.onScreenStateChanged(pm.isScreenOn());

        EventCenter.getInstance().subscribe(OMRecordConnectionEvent.class, recordConnectionListener);
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);

        // Runs before credentialsAvailable is computed so that a password cleared here is already
        // reflected in that flag.
        clearPasswordIfNotRemembered();
        credentialsAvailable = CredentialUtil.areCredentialsSet(this.context);
        ConnectionLogger.i(TAG, "cred available=", credentialsAvailable);

        provisionListener.register();

        ConnectionLogger.i(TAG, "AutoConnect initialized");
        logAutoConnectSetting();
    }

    /**
     * Returns the highest-ranked network that passes every check, or null; a null list also yields
     * null. Networks not identified by isIpassIdentifiedNetwork get reason 100 and are skipped.
     * Each other one must pass history eligibility (else reason 11), then isSignalAcceptable,
     * which sets its own reason, then the motion check (reason 5) and directory permission (reason
     * 12). Survivors take their history rank through updateRank before isBetterThan compares them
     * with the current best, so a full tie keeps the earlier network in scan order.
     */
    private WifiNetwork selectBestNetwork(List<WifiNetwork> scanList, boolean userTriggered)
    {
        WifiNetwork best = null;
        boolean hasAutoConnectableNetworks = false;
        StringBuffer logBuffer = new StringBuffer();
        if (scanList != null)
        {
            int autoConnectReason;
            for (WifiNetwork nw : scanList)
            {
                if (!nw.isIpassIdentifiedNetwork()){
                    autoConnectReason = 100;
                    nw.setNoConnectReason(autoConnectReason);
                    continue;
                }

                // Activity detection is started for each identified network so isMoving has data;
                // it is stopped below only when no identified network appeared.
                ActivityDetectionUtil.startDetection(context);
                if (networkHistory.isNetworkEligible(nw, userTriggered, logBuffer))
                {
                    if (isSignalAcceptable(nw, ConfigResources.getMinAcSignalLevel()))
                    {
                        // A moving device only accepts networks that move with it.
                        if (ActivityDetectionUtil.isMoving() && !nw.isMovingNetwork())  {
                            ConnectionLogger.i(TAG, "Device is moving but network is not moving with device");
                            autoConnectReason = 5;
                            nw.setNoConnectReason(autoConnectReason);
                        } else if (isAutoConnectAllowed(nw)) {
                            networkHistory.updateRank(nw);
                            if (isBetterThan(nw, best))
                                best = nw;
                        } else {
                            autoConnectReason = 12;
                            nw.setNoConnectReason(autoConnectReason);
                        }
                    }
                } else {
                    autoConnectReason = 11;
                    nw.setNoConnectReason(autoConnectReason);
                }
                // Set for any identified network that reached this point, whether or not it passed
                // the checks.
                hasAutoConnectableNetworks = true;
            }
        }

        // The per-network eligibility summaries are logged only when nothing was chosen.
        if (best == null)
        {
            String logMessage = logBuffer.toString();
            if (!StringUtils.isNullOrEmpty(logMessage))
                ConnectionLogger.i(TAG, String.format("AutoConnect status :%s", logMessage));
        }

        if (!hasAutoConnectableNetworks)
            ActivityDetectionUtil.stopDetection(context);

        return best;
    }

    private void recordConnectionEvent(WifiNetwork nw, com.sollevel.conn.ConnectionManager.SwitchType action, Object extra)
    {
        networkHistory.recordConnectionEvent(nw, action, extra);
    }

    /**
     * Connect to the specified network.
     *
     * @param network the network to connect to
     * @param trigger what triggered the connection
     */
    private void connectToNetwork(WifiNetwork network, ConnectionTrigger trigger)
    {
        // A paused selector and a Rejected authorization result each stop the request here without
        // contacting networkConnector.
        if (!autoConnectEnabled)
        {
            ConnectionLogger.d(TAG, "not AutoConnecting (paused)");
            return;
        }

        if (AuthorizationManager.getInstance(context).getAuthorizationResult() == AuthorizationManager.AuthorizationState.Rejected)
        {
            ConnectionLogger.d(TAG, "authorization failed, not AutoConnecting");
            return;
        }

        ConnectionLogger.i(TAG, String.format("initiating AutoConnect to %s rank=%d", network, network.getRank()));

        // currentProfile comes from the latest autoConnect call, which runs this method inside its
        // synchronized block.
        if (currentProfile != null && currentProfile.getIsQoECheckWiFi()) {
            network.setManagedQoEFlag(true);
        }

        networkConnector.requestConnection(trigger, network);
    }

    /**
     * Fails a network only when its measured latency is at or above the threshold and its download
     * or upload speed is at or below its threshold; missing metrics or parameters pass. Example:
     * thresholds latency 100, download 1000, upload 500 against measured 150, 2000, 400 fails on
     * upload and sets reason 6; a measured latency of 80 passes whatever the speeds.
     */
    private boolean passesHistoricQoe(SmartConnectConfig profile, WifiNetwork nw)
    {
        QoEParams params = profile.getQoEWiFiParam();
        QoeMetrics qoe = nw.getThemisQoE();
        // data not ready for this network
        if (qoe == null || params == null) {
            return true;
        }
        if (qoe.getLatency() >= params.getLatencyThreshold())
        {
            // Latency conditions fails. Check whether any needed speed is not available
            boolean downloadSpeedFails = qoe.getDownloadSpeed() <= params.getDownloadSpeedThreshold();
            boolean uploadSpeedFails = qoe.getUploadSpeed() <= params.getUploadSpeedThreshold();
            if (downloadSpeedFails | uploadSpeedFails){
                ConnectionLogger.i(TAG, String.format("Historic QoE check failed because required latency= %d, downloadRate=%d, uploadRate=%d  is better quality than historic latency= %d, downloadRate=%d, uploadRate=%d of network= %s",
                        params.getLatencyThreshold(),params.getDownloadSpeedThreshold(), params.getUploadSpeedThreshold(),
                        qoe.getLatency(),qoe.getDownloadSpeed(), qoe.getUploadSpeed(), nw.getSSID()));
                nw.setNoConnectReason(6);
                return false;
            }
        }

        return true;
    }

    /**
     * Defers to the directory's enabled setting only when the directory defines auto-connect for
     * this network.
     */
    private boolean isAutoConnectAllowed(WifiNetwork network)
    {
        if (isDirAutoConnectable(network)) {
            return ConfigManager.getInstance(context).isAutoConnectEnabledinDir(network.getDirID());
        }
        // if it is not dir auto connectable it is allowed for auto connect
        return true;
    }

    /**
     * With an active profile the network must reach the profile's RSSI threshold (else reason 1),
     * a non-empty Themis response must predict at least the profile's minimum connect ranking
     * (else reason 9), and, when QoE checking is on, historic QoE must pass. With a profile
     * manager but no active profile every network passes. Without a profile manager only
     * minSignalLevel is checked and no reason is set. An SmcException on this path rejects the
     * network.
     */
    private boolean isSignalAcceptable(WifiNetwork network, int minSignalLevel)
    {
        try
        {
            PreferenceProfileManager pm = SolleVel.getSMCPreferenceProfileManager();
            if (pm != null)
            {
                SmartConnectConfig profile = pm.getActive();
                if (profile != null)
                {
                    if (network.getSignalLevel() < profile.getDefaultConnectRSSIThreshold() )
                    {
                        ConnectionLogger.i(TAG, String.format("Network signal level =%d is lower than minimum connect signal level",
                                network.getSignalLevel()));
                        network.setNoConnectReason(1);
                        return false;
                    }

                    // An empty Themis response skips the ranking check rather than failing it.
                    if(!network.hasEmptyThemisNetworksResponse()
                            && profile.getMinConnectRanking() > network.getBestThemisPredictedSuccess()) {
                        ConnectionLogger.w(TAG, String.format("For current network predicted success =%d is lower than minimum connect ranking",
                                network.getBestThemisPredictedSuccess()));
                        network.setNoConnectReason(9);
                        return false;
                    }

                    // predicted success is enough to connect by pre-defined hotspot standards.
                    // Now check whether is it enough to meet user defined standards
                    if (profile.getIsQoECheckWiFi()) {
                        return passesHistoricQoe(profile, network);
                    }
                }
            }
            else
            {
                if (network.getSignalLevel() < minSignalLevel)
                {
                    ConnectionLogger.i(TAG, String.format("Network signal level =%d is lower than minimum connect signal level of %d",
                            network.getSignalLevel(), minSignalLevel));
                    return false;
                }
            }
            return true;
        }
        catch (SmcException se)
        {
            ConnectionLogger.e(TAG, "Exception occurred: ", se.toString());
            return false;
        }
    }

    /**
     * Returns true when nw1 should replace nw2: higher predicted success wins, then a lower
     * priority value, then a strictly stronger signal; a full tie returns false. Example: both
     * predict 80 with priorities 2 and 5, so the priority-2 network wins regardless of signal.
     */
    private boolean comparePredictedSuccess(WifiNetwork nw1, WifiNetwork nw2)
    {
        int nw1PredSuccess = nw1.getBestThemisPredictedSuccess();
        int nw2PredSuccess = nw2.getBestThemisPredictedSuccess();
        if (nw1PredSuccess == nw2PredSuccess) {
            if(nw1.networkRecord.getPriority()==nw2.networkRecord.getPriority())
                return nw1.signalLevel > nw2.signalLevel;
            else
                return nw1.networkRecord.getPriority()<nw2.networkRecord.getPriority();
        } else {
            return nw1PredSuccess > nw2PredSuccess;
        }
    }
    /**
     * Only networks with a rank above 1 can win, so rank 1 (suspended) and 0 (disabled) ones are
     * never chosen, and a higher rank wins outright. At equal rank, Themis status 50 beats any
     * other status; two status-50 or two status-1 networks are compared by predicted success, and
     * other mixes by priority value then signal. Example: both rank 3, nw1 status 50, nw2 status
     * 1, so nw1 wins; with nw1 at rank 2 and nw2 at rank 3, nw1 loses.
     */
    private boolean isBetterThan(WifiNetwork nw1, WifiNetwork nw2)
    {
        if (nw1 == null) // selected network
        {
            ConnectionLogger.d(TAG, "the network to be compared is null");
            return false;
        }

        if (nw1.getRank() > 1)
        {
            if (nw2 == null) // current network
                return true;

            if (nw1.getRank() > nw2.getRank())
                return true;
            else if (nw1.getRank() == nw2.getRank()){
                if(nw1.getThemisRankingStatus()!=50 && nw2.getThemisRankingStatus()==50){
                    return false;
                }else if ((nw1.getThemisRankingStatus()==50) && (nw2.getThemisRankingStatus()==50)){
                    //Both networks are ranked by themis, now both network's predicted success should be considered.
                   return comparePredictedSuccess(nw1, nw2);
                }else if (nw1.getThemisRankingStatus()==50){
                    return true;
                }else {
                    if ((nw1.getThemisRankingStatus()==1) && (nw2.getThemisRankingStatus()==1)){
                      return comparePredictedSuccess(nw1, nw2);
                    } else if (nw1.networkRecord.getPriority() == nw2.networkRecord.getPriority())
                        return nw1.signalLevel > nw2.signalLevel;
                    else
                      return nw1.networkRecord.getPriority() < nw2.networkRecord.getPriority();
                }
            }
        }
        return false;
    }

    private String booleanToString(boolean value)
    {
        // Keeps each flag in the eligibility log line to one character.
        return value ? "t" : "f";
    }

    /**
     * A null network is treated as having no directory auto-connect setting.
     */
    private boolean isDirAutoConnectable(WifiNetwork network)
    {
        if (network != null) {
            return ConfigManager.getInstance(context).isDirAutoConnectDefined(network);
        }
        return false;
    }

    /**
     * Clears the stored password only when all three hold: credentials were not auto-assigned,
     * remember-password is off, and account settings are enabled.
     */
    private void clearPasswordIfNotRemembered()
    {
        ClientSettings settings = ClientSettings.getInstance(context);
        boolean isAccountSettingsEnabled = settings.isAccountSettingsEnabled();
        if (!UserPreferences.getInstance(context).isAutoAssignedCredentials() &&
                !UserPreferences.getInstance(context).getRememberpwd() && isAccountSettingsEnabled)
        {
            UserPreferences.getInstance(context).clearPassword();
        }
    }

    /**
     * Runs under the same monitor as autoConnect, so arming unsuspendLowQoe cannot interleave with
     * its consumption. Losing the active network, or moving to a mobile network of a different
     * type, arms the flag; a non-mobile active network or the same mobile type leaves state
     * unchanged. Example: type 0 stored, then a mobile network of type 3 arrives, so the flag is
     * set and 3 stored; a repeat event for type 3 does nothing.
     */
    private void onCellularConnectivityChange()
    {
        synchronized (this)
        {
            Network2 cellNetwork = networkConnector.getActiveNetwork();
            if (cellNetwork == null) {
                // connected to nothing
                unsuspendLowQoe = true;
                cellularNetworkType = 0;
                ConnectionLogger.i(TAG, "Received cellular connectivity change to nothing, will unsuspend the low QoE networks");
            } else if (cellNetwork instanceof MobileNetwork) {
                if (cellularNetworkType != ((MobileNetwork)cellNetwork).getMdsNetworkType()){
                    unsuspendLowQoe = true;
                    cellularNetworkType = ((MobileNetwork)cellNetwork).getMdsNetworkType();
                    ConnectionLogger.i(TAG, String.format("Received cellular connectivity change to %d, will unsuspend the low QoE networks", cellularNetworkType));
                }
            }
        }
    }

    /**
     * Logs whether AutoConnect is enabled.
     */
    private void logAutoConnectSetting() {
        // Failures reading the setting are logged and swallowed so construction, shutdown and
        // provisioning callbacks carry on.
        try {
            boolean autoConnect = ConfigManager.getInstance(context).isAutoConnect();
            ConnectionLogger.i(TAG, String.format("AutoConnect = %s", (autoConnect ? "enabled" : "disabled")));
        } catch (Exception ex){
            ConnectionLogger.e(TAG, ex.getMessage());
        }
    }

    /**
     * @param scanList The network list that needs to be considered for autoconnect
     * @param preferenceProfile The current preference profile of the client
     * @param userTriggered Whether this autoconnect is triggered by a user action or not
     * @return 0 if no network was selected, -1 if a connection to the selected network was requested.
     */
    int autoConnect(List<WifiNetwork> scanList, SmartConnectConfig preferenceProfile, boolean userTriggered)
    {
        // Holds the object monitor for the whole pass so profile, flag and history updates stay
        // consistent with onCellularConnectivityChange.
        synchronized (this)
        {
            currentProfile = preferenceProfile;
            // The default suspend interval comes from resources in seconds; a non-null profile
            // replaces it with its blacklist period, also in seconds. Example: a period of 600
            // gives 600000 ms before a suspended network is lifted back to rank 2.
            long autoconnectUserSuspendInterval = context.getResources().getInteger(
                    ResourceIds.DimenIds.autoconnect_user_suspend_interval) * 1000;
            if (currentProfile != null){
                autoconnectUserSuspendInterval = currentProfile.getBlackListPeriod() * 1000;
                if(currentProfile.getIsMotionTrackingEnabled()){
                    ActivityDetectionUtil.isMoving();// result unused; called for its side effect
                }
            }

            // History must be updated before selection so dwell times, expirations and
            // unsuspensions reflect this scan; the low-QoE flag is handed over once here and then
            // cleared.
            networkHistory.updateHistory(scanList, autoconnectUserSuspendInterval, unsuspendLowQoe);
            unsuspendLowQoe = false;

            WifiNetwork best = selectBestNetwork(scanList, userTriggered);
            if (best == null)
            {
                // Both return paths refresh lastAutoConnectTime, which onScreenStateChanged
                // compares against maxInterscanInterval.
                lastAutoConnectTime = System.currentTimeMillis();
                return 0;
            }
            connectToNetwork(best, ConnectionTrigger.AUTO_CONN);
        }
        lastAutoConnectTime = System.currentTimeMillis();
        return -1;
    }

    /**
     * Undoes the constructor's subscriptions and provision registration; the history itself is
     * kept.
     */
    void shutdown()
    {
        EventCenter.getInstance().unsubscribe(recordConnectionListener);
        EventCenter.getInstance().unsubscribe(connectivityListener);
        provisionListener.unregister();

        ConnectionLogger.i(TAG, "AutoConnect uninitialized");
        logAutoConnectSetting();
    }

    /**
     * The tracker is told of every change, but only a screen-on event recomputes the forced flag.
     * Example: with maxInterscanInterval at 300000 ms and the last pass 400000 ms ago the flag
     * becomes true; 200000 ms ago makes it false.
     */
    void onScreenStateChanged(boolean screenIsOn)
    {
        screenListener.onScreenStateChanged(screenIsOn);

        if (screenIsOn)
        {
            screenOnForcedAutoConnect = (System.currentTimeMillis() - lastAutoConnectTime) > maxInterscanInterval;
            ConnectionLogger.i(TAG, "ScreenOnForcedAutoConnect: ", screenOnForcedAutoConnect ? "enabled" : "disabled");
        }
    }

    /**
     * Dropping all entries forgets suspensions, disables and dwell times, so networks seen
     * afterwards start again at rank 3 and must dwell anew.
     */
    void flushHistory()
    {
        networkHistory.flushCache();
    }

    void refreshCredentials()
    {
        credentialsAvailable = CredentialUtil.areCredentialsSet(context);
    }

    /**
     * The log line depends on the configured setting, but the flag is cleared in every case.
     */
    protected void pauseAutoConnect()
    {
        if (ConfigManager.getInstance(context).isAutoConnect())
            ConnectionLogger.i(TAG, "AutoConnect Paused.");
        autoConnectEnabled = false;
    }

    @Override
    public String toString()
    {
        return networkHistory.toString() +
                String.format("mScreenOnForcedAutoConnect=%s\n", screenOnForcedAutoConnect);
    }

    // provision state notifications
    private class ProvisionListener implements ProvisionReceiver.ProvisionCallback
    {
        ProvisionReceiver receiver;
        ProvisionListener()
        {
            receiver = new ProvisionReceiver();
        }

        private void register()
        {
            receiver.register(this);
        }

        private void unregister()
        {
            receiver.unregister();
        }

        @Override
        public void onProvisionCallback(OMProvisionEvent omProvisionEvent)
        {
            ProvisionManager.ProvisionState ps = omProvisionEvent.getOperationState();
            ProvisionManager.ProvisionResult result = omProvisionEvent.getResult();
            // Only a successful completion refreshes the credentials flag; other states and
            // results are ignored.
            if (ps == ProvisionManager.ProvisionState.PROVISION_COMPLETED && result == ProvisionManager.ProvisionResult.SUCCESS)
            {
                ConnectionLogger.i(TAG, "provision completed event received, will use latest AutoConnect properties");
                credentialsAvailable = CredentialUtil.areCredentialsSet(context);
                ConnectionLogger.i(TAG, "cred available=", credentialsAvailable);
                logAutoConnectSetting();
            }
        }
    }

    /**
     * Listens for connectivity changes of mobile type networks reported by the OS.
     */
    private class ConnectivityListener extends EventReceiver<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent e)
        {
            if (e != null){
                // Events from other sources or for non-mobile network types are ignored.
                if(e.getSource() == OMConnectivityEvent.Source.OS && NetworkUtil.isMobileType(e.getNetworkType())){
                    onCellularConnectivityChange();
                }
            }
        }
    }

    private class RecordConnectionListener extends EventReceiver<OMRecordConnectionEvent>
    {
        @Override
        public void onEvent(OMRecordConnectionEvent e)
        {
            // Connection outcomes reported through the event center adjust the history rank of the
            // event's network.
            recordConnectionEvent(e.getNetwork(), e.getAction(), e.getExtra());
        }
    }

    /**
     * History for one SSID. rank is 3 when new or promoted, 1 when suspended and 0 when disabled;
     * demote lowers it by one but does nothing at 1 or 0, and a suspended entry rises to 2 when
     * its suspend interval passes or when a cellular change lifts a low-performing entry.
     */
    private class NetworkEntry
    {
        private String ssid;

        private int rank;

        /**
         * Milliseconds the network has stayed above the signal floor across consecutive scans, or
         * unsetValue after it dropped below or went missing.
         */
        private long dwellTime;

        /**
         * Time of creation or of the last promote, demote, suspend or disable; the suspend
         * interval is measured from it.
         */
        private long lastChangeTime;

        /**
         * Timestamp of the last scan that included this network; updateSuspension compares it with
         * the current scan time.
         */
        private long lastTimestamp;

        /**
         * Set when a SUSPEND event carries the value 22; only such entries are lifted by
         * onConnectivityChange.
         */
        private boolean lowPerforming;

        @SuppressWarnings("unused")
        private long lastFailTime;

        /**
         * Equals -1000 ms, so any recorded dwell of 0 or more is distinguishable from it.
         */
        private final long unsetValue = -1 * (1 * 1000);

        public NetworkEntry(String ssid, int initialrank)
        {
            dwellTime = unsetValue;
            lastFailTime = unsetValue;
            this.ssid = ssid;
            rank = initialrank;
            lowPerforming = false;
            lastChangeTime = System.currentTimeMillis();
        }

        private String formatTime(long time)
        {
            // Prints only the minutes and seconds of the given epoch milliseconds.
            DateFormat dateFormat = new SimpleDateFormat("mm:ss");
            return dateFormat.format(time);
        }

        /**
         * The first connected scan starts dwell at 0 and later connected scans add the time since
         * the previous scan; a scan below the floor resets it. Example: connected scans at 0,
         * 20000 and 45000 ms give dwell 0, 20000 and 45000; a weak scan at 60000 resets it.
         */
        void recordConnectivity(long timestamp, boolean connected)
        {
            // nw has connectivity?
            if (connected)
            {
                // are we just starting to record dwell times?
                if (dwellTime != unsetValue)
                    dwellTime += (timestamp - lastTimestamp);
                else
                    dwellTime = 0;
            }
            else
            {
                dwellTime = unsetValue;
            }
            lastTimestamp = timestamp;
        }

        /**
         * With a minimum dwell of 30000 ms, the scans in the example above pass only from the
         * third one.
         */
        boolean hasDwelledAtLeast(long minDwell)
        {
            return (dwellTime >= minDwell);
        }

        /**
         * Returns true when the entry should be removed. A lastTimestamp different from the
         * current scan time means this scan did not include the network, so its dwell is reset. A
         * suspended entry goes to rank 2 once more than the suspend interval has passed since
         * lastChangeTime, and an entry unseen for longer than relocationInterval expires. Example:
         * suspended at 0 with a 600000 ms interval, a scan at 600001 lifts it.
         */
        boolean updateSuspension(long nowTimestamp, long autoconnectUserSuspendInterval, long relocationInterval)
        {
            // not connected?
            if (lastTimestamp != nowTimestamp)
            {
                dwellTime = unsetValue;
                lastFailTime = unsetValue;
            }

            // try to unsuspend?
            if ((rank == 1) && ((nowTimestamp - lastChangeTime) > autoconnectUserSuspendInterval))
            {
                ConnectionLogger.i(TAG, "unsuspending " + ssid);
                rank++;
            }

            // has this network expired?
            return ((nowTimestamp - lastTimestamp) > relocationInterval);
        }

        public void demote()
        {
            lastChangeTime = System.currentTimeMillis();
            if (rank > 1)
                rank--;
            ConnectionLogger.i(TAG, "demote " + ssid + " " + Integer.toString(rank));
        }

        public void disable()
        {
            lastChangeTime = System.currentTimeMillis();
            rank = 0;
            ConnectionLogger.i(TAG, "disable " + ssid + " " + Integer.toString(rank));
        }

        /**
         * Only lifts entries that are both low-performing and at rank 1; lastChangeTime is left
         * unchanged.
         */
        public void onConnectivityChange()
        {
            if (lowPerforming && (rank == 1))
            {
                ConnectionLogger.i(TAG, "unsuspending because of connectivity change" + ssid);
                rank++;
            }
        }

        /**
         * Promotion jumps straight to rank 3 from any rank, including 0.
         */
        public void promote()
        {
            lastChangeTime = System.currentTimeMillis();
            rank = 3;
            ConnectionLogger.i(TAG, "promote " + ssid + " " + Integer.toString(rank));
        }

        /**
         * Suspending restarts the suspend timer even if the entry was already at rank 1.
         */
        public void suspend()
        {
            lastChangeTime = System.currentTimeMillis();
            rank = 1;
            ConnectionLogger.i(TAG, "suspend " + ssid + " " + Integer.toString(rank));
        }

        @Override
        public String toString()
        {
            // Dwell and fail times are shown in whole seconds, so the unset value prints as -1.
            return String.format("%d s=%s r=%s dac=%d dfac=%d %s", rank, formatTime(lastTimestamp),
                    formatTime(lastChangeTime), dwellTime / 1000, lastFailTime / 1000, ssid);
        }
    }

    private class NetworkHistory
    {
        private long relocationInterval;
        private int minSignalLevel;
        private long minDwell;
        /**
         * Keyed by SSID, so networks with the same name share one entry; access goes through lock.
         */
        private HashMap<String, NetworkEntry> entries;
        private final Object lock = new Object();

        public NetworkHistory(long relocationInterval, int minSignalLevel, long minDwell)
        {
            entries = new HashMap<String, NetworkEntry>();
            this.minSignalLevel = minSignalLevel;
            this.minDwell = minDwell;
            this.relocationInterval = relocationInterval;
        }

        /**
         * New entries start at rank 3 with no dwell, so an unseen network is not held back by rank
         * but still has to dwell.
         */
        private NetworkEntry getOrCreateEntry(String ssid)
        {
            synchronized (lock)
            {
                NetworkEntry rc = entries.get(ssid);
                if (rc == null)
                {
                    rc = new NetworkEntry(ssid, 3);
                    entries.put(ssid, rc);
                }

                return rc;
            }
        }

        private void flushCache()
        {
            synchronized (lock)
            {
                ConnectionLogger.i(TAG, "flushing NetworkInfo cache");
                entries.clear();
            }
        }

        /**
         * Networks without an SSID are ignored because entries are keyed by it. An unlisted action
         * leaves the rank as it was but still creates the entry and logs it.
         */
        private void recordConnectionEvent(WifiNetwork nw, SwitchType action, Object extra)
        {
            if (!nw.ssidDefined())
            {
                ConnectionLogger.w(TAG, "recordConnectionEvent: ssid not defined");
                return;
            }

            NetworkEntry ne = getOrCreateEntry(nw.ssid);

            switch (action)
            {
                case PROMOTE:
                    ne.promote();
                    break;
                case DEMOTE:
                    ne.demote();
                    break;
                case SUSPEND:
                    // Only an Integer extra equal to 22 marks the entry; the suspension itself
                    // happens for every SUSPEND.
                    if (extra != null && extra instanceof Integer && ((Integer) extra).intValue() == 22) {
                        // Mark the network as low performing because QoE of that network is less than the connection of Cellular
                        ne.lowPerforming  = true;
                        ConnectionLogger.i(TAG, "Mark the network as low performing because of QoE less than cellular");
                    }
                    ne.suspend();
                    break;
                case DISABLE:
                    ne.disable();
                    break;
                default:
            }

            ConnectionLogger.i(TAG, "Network:  " + nw.ssid + " Action:  " + action.toString() + " New Rank:  " + ne.rank);
        }

        /**
         * Every scanned network first records connectivity against one shared timestamp, where
         * connected means signal strictly above minSignalLevel. The pass over all entries then
         * relies on that timestamp to tell which were missing, lifts low-performing suspensions
         * when clearLowQoe is set, and removes expired entries through the iterator.
         */
        private void updateHistory(List<WifiNetwork> scanList, long autoconnectUserSuspendInterval, boolean clearLowQoe)
        {
            long nowTimestamp = System.currentTimeMillis();
            for (WifiNetwork nw : scanList)
            {
                NetworkEntry entry = getOrCreateEntry(nw.ssid);
                entry.recordConnectivity(nowTimestamp, (nw.signalLevel > minSignalLevel));
            }

            // lets check if it is expired
            synchronized (lock)
            {
                Iterator<NetworkEntry> it = entries.values().iterator();
                while (it.hasNext())
                {
                    NetworkEntry entry = it.next();
                    if (clearLowQoe) {
                        entry.onConnectivityChange();
                    }
                    if (entry.updateSuspension(nowTimestamp, autoconnectUserSuspendInterval, relocationInterval))
                        it.remove();
                }
            }
        }

        private boolean isAllowedByHistory(WifiNetwork nw)
        {
            // Creates an entry if none exists, though networks from the current scan already have
            // one from updateHistory.
            return getOrCreateEntry(nw.ssid).hasDwelledAtLeast(minDwell);
        }

        /**
         * A network qualifies when it has dwelled long enough, is auto-connectable, and either
         * needs no username and password or has credentials available on a pass that is not
         * user-triggered. Example: a network needing credentials fails on a user-triggered pass
         * even with credentials set.
         */
        private boolean isNetworkEligible(WifiNetwork network, boolean userTriggered, StringBuffer logBuffer)
        {
            int autoConnectReason;
            boolean allowedByDwell = isAllowedByHistory(network);
            boolean connectable = network.isAutoConnectable();
            boolean credentialsRequired = network.requiresUsernamePassword();
            boolean rc = allowedByDwell && connectable && (!credentialsRequired || (credentialsAvailable && !userTriggered));
            // Preferred networks skip the Themis checks below.
            if (rc && !network.isPreferred())
            {
                // Check themis predicted success
                int rankingStatus = network.getThemisRankingStatus();
                // Status must be 100 or 50, or 1 with a non-empty response; anything else fails
                // with reason 13.
                if (!(rankingStatus == 100 || rankingStatus == 50 ||
                            (rankingStatus == 1 &&
                                    !network.hasEmptyThemisNetworksResponse()))) {
                    rc = false;
                    autoConnectReason = 13;
                    network.setNoConnectReason(autoConnectReason);
                }

                // For status 50 with a usable response, the network fails with reason 1 when its
                // signal is below the Themis minimum (a minimum of -1 skips that test), the
                // response is empty, or the response does not allow auto-connect.
                if (rc && (rankingStatus == 50)) {
                    if (network.canUseThemisResponse()) {
                        int preRequisitesForAutoConnect = network.getThemisMinSignalLevel();
                        if ((preRequisitesForAutoConnect != -1 && network.signalLevel < preRequisitesForAutoConnect
                                || network.hasEmptyThemisNetworksResponse() || !network.hasAutoConnectableThemisResponse())){
                          rc = false;
                            autoConnectReason = 1;
                            network.setNoConnectReason(autoConnectReason);
                        }
                    }
                }
            }

            // Appends ssid = result followed by dwell, connectable, signal level, authentication
            // support, preferred, credentials available, credentials required, user-triggered and
            // ranking status.
            if (logBuffer != null && network.isIpassIdentifiedNetwork())
                logBuffer.append(String.format(
                        " %s = %s(%s,%s,%s,%s,%s,%s,%s,%s,%s)",
                        network.getSSID(), rc, booleanToString(allowedByDwell),
                        booleanToString(connectable), network.signalLevel,
                        booleanToString(network.supportsAuthentication()),
                        booleanToString(network.isPreferred()),
                        booleanToString(credentialsAvailable), booleanToString(credentialsRequired),
                        booleanToString(userTriggered),
                        network.getThemisRankingStatus()));
            return rc;
        }

        private void updateRank(WifiNetwork nw)
        {
            // Copies the history rank onto the scan object so isBetterThan compares history ranks.
            nw.setRank(getOrCreateEntry(nw.ssid).rank);
        }

        @Override
        public String toString()
        {
            StringBuffer rc = new StringBuffer(512);
            rc.append("### SMCNetworkSelector history");
            rc.append("\n");
            Collection<NetworkEntry> values;
            synchronized (lock)
            {
                values = entries.values();
            }
            // ConcurrentModificationException possible.
            Iterator<NetworkEntry> it = values.iterator();
            while (it.hasNext())
            {
                rc.append(it.next().toString() + "\n");
            }

            return rc.toString();
        }
    }
}
