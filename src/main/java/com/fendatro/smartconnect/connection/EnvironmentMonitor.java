/*
 * Decides whether the active interface is busy, and keeps quality results for each cellular
 * network type so WiFi can be judged against cellular. Connectivity, screen and profile events
 * arrive through EventCenter receivers; a connected-cellular event posts a delayed message to a
 * background handler, which runs checkCellularQoe only while the screen is on and cellular is
 * idle, and otherwise parks the message until the screen comes on. checkCellularQoe either reports
 * a still-fresh cached result to networkSource or starts a speed or latency test, whose listeners
 * store results in qoeCache and schedule the next periodic check. The QoeHandler methods then
 * compare a WiFi test against the cached cellular entry and the active profile's thresholds.
 * testRunning, mdsNetworkType, qoeCache and preferenceProfile are shared by the event receivers,
 * the handler thread and callers of the public methods.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fendatro.smartconnect.PreferenceProfileManager;
import com.fendatro.smartconnect.QoEParams;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SmartConnectConfig.SelectionMode;
import com.fendatro.smartconnect.SmartConnectConfig.SpeedTestMode;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.SpeedTestResult;
import com.fendatro.smartconnect.latency.LatencyTestStats;
import com.fendatro.smartconnect.latency.SpeedTestRunner;
import com.fendatro.smartconnect.latency.SpeedTestStats;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.device.ActiveInterfaceMonitor;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.receivers.EventReceiver;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/**
 * Monitors the network environment: active interface usage on cellular and WiFi,
 * and cellular QoE gathered by speed and latency tests.
 */
class EnvironmentMonitor implements ConnectionManager.QoeHandler, ConnectionManager.ConnectionSwitchHandler {

    private static final String TAG = "SMCEnvironmentMonitor";

    /**
     * MSG_DUE_CELLULAR_QOE is the periodic recheck posted after a result is stored;
     * MSG_RUN_CELLULAR_QOE is posted 10 seconds after a cellular bearer connects. Both lead to the
     * same check. Only the periodic one is removed on reschedule; both are removed when a profile
     * drops the feature.
     */
    private static final int MSG_DUE_CELLULAR_QOE = 1;
    private static final int MSG_RUN_CELLULAR_QOE = 2;

    /**
     * Static, so it is shared by every instance; each construction starts a new thread and
     * reassigns this field and handler.
     */
    private static HandlerThread handlerThread;

    /**
     * All scheduled QoE checks run on this handler's looper, so checkCellularQoe and its test
     * start happen on the background thread when triggered by messages.
     */
    private static MonitorHandler handler;

    private final Context context;
    private final com.fendatro.smartconnect.connection.ConnectionManager networkSource;
    private ScreenListener screenReceiver;
    private ActiveInterfaceMonitor cellularMonitor;
    private ActiveInterfaceMonitor wifiMonitor;
    private SpeedTestRunner speedTester;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Guards against overlapping tests: the start methods do nothing while it is true, and only a
     * final or failed listener callback or cancelSpeedTest clears it.
     */
    private boolean testRunning = false;
    SmartConnectConfig preferenceProfile;
    /**
     * Key into qoeCache for the current cellular bearer; it is overwritten by checkCellularQoe,
     * checkActiveInterfaceFreeOrNot and onSpeedTestComplete, and results are stored under whatever
     * value it holds when they arrive.
     */
    int mdsNetworkType;
    /**
     * One result per cellular network type; Hashtable synchronizes each get, put and remove, so
     * the handler thread and event threads can touch it individually.
     */
    Hashtable<Integer, SpeedTestResult> qoeCache = new Hashtable<Integer, SpeedTestResult>();
    /**
     * Captured when a test starts, or taken from an external completion event, and passed into
     * each stored SpeedTestResult along with the stats.
     */
    private long startTime;
    /**
     * Holds the what of the single message deferred by MonitorHandler; 0 means nothing is pending,
     * which works because both message codes are nonzero. A later deferral overwrites an earlier
     * one.
     */
    private static int pendingMessage;
    /**
     * Starts true so checks may run before any screen event has been received.
     */
    private boolean screenOn = true;

    /**
     * Constructor for EnvironmentMonitor
     *
     * @param context       context instance
     * @param networkSource Network source handler
     */
    EnvironmentMonitor(Context context, com.fendatro.smartconnect.connection.ConnectionManager networkSource) {

        this.context = context;
        this.networkSource = networkSource;

        // A missing manager or an SmcException leaves preferenceProfile null, which turns off both
        // monitors and every QoE path below.
        try {
            PreferenceProfileManager preferenceProfileManager = SolleVel.getSMCPreferenceProfileManager();
            if (preferenceProfileManager != null) {
                preferenceProfile = preferenceProfileManager.getActive();
            }
        } catch (SmcException e) {
            Logger2.w(TAG, "Error in fetching preference profile", e.toString());
        }

        // The monitors read preferenceProfile, so they must be built after the profile fetch;
        // either may be null, which isCellularFree and isWifiFree treat as free.
        cellularMonitor = createCellularMonitor();
        wifiMonitor = createWifiMonitor();
        speedTester = new SpeedTestRunner(context, false);

        connectivityReceiver = new ConnectivityReceiver();
        screenReceiver = new ScreenListener();

        // The handler must exist before the receivers are subscribed or a check starts, because
        // the connectivity receiver posts to it and storing any result reschedules through it.
        handlerThread = new HandlerThread("SMCEnvironment_handler");
        handlerThread.start();
        handler = new MonitorHandler(handlerThread.getLooper());

        // The connectivity and screen receivers only listen when the profile asks for a test on
        // bearer change; an already-active cellular network is checked at once instead of waiting
        // for an event.
        if (preferenceProfile != null && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {
            EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityReceiver);
            EventCenter.getInstance().subscribe(OMScreenEvent.class, screenReceiver);

            // If there is active cellular network, start cellular QoE
            Network2 activeNetwork = networkSource.getActiveNetwork();
            if (activeNetwork instanceof MobileNetwork) {
                checkCellularQoe((MobileNetwork) activeNetwork);
            }
        }

        // listen to profile change event
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, new ProfileChangeReceiver());
    }

    /**
     * Method to store newly achieved latency result
     *
     * @param latencyStats Latency test stats
     */
    private void storeLatencyResult(LatencyTestStats latencyStats) {
        // Replaces any earlier entry for the same network type, then pushes the next periodic
        // recheck one cache interval into the future.
        qoeCache.put(mdsNetworkType, new SpeedTestResult(latencyStats, startTime));
        scheduleCellularQoe();
    }

    /**
     * Method to store newly achieved speed test result
     *
     * @param speedStats Speed test stats
     */
    private void storeSpeedTestResult(SpeedTestStats speedStats) {
        // Called for partial speed results too, so the latency and download stages each overwrite
        // the entry and restart the schedule before the upload stage stores the final one.
        qoeCache.put(mdsNetworkType, new SpeedTestResult(speedStats, startTime));
        scheduleCellularQoe();
    }

    /**
     * Forwards each screen on/off change to setScreenOn, which may replay a deferred check.
     */
    private class ScreenListener extends EventReceiver<OMScreenEvent> {

        @Override
        public void onEvent(OMScreenEvent omScreenEvent) {
            if (omScreenEvent != null) {
                setScreenOn(omScreenEvent.isScreenOn());
            }
        }
    }

    /**
     * Re-reads the active profile and rebuilds both interface monitors from it, then either
     * re-enables cellular QoE and checks the current bearer, or turns the feature off.
     */
    private class ProfileChangeReceiver extends EventReceiver<OMPreferenceProfileChangeEvent> {

        @Override
        public void onEvent(OMPreferenceProfileChangeEvent omPreferenceProfileChangeEvent) {
            try {
                PreferenceProfileManager preferenceProfileManager = SolleVel.getSMCPreferenceProfileManager();
                if (preferenceProfileManager != null) {
                    preferenceProfile = preferenceProfileManager.getActive();
                    cellularMonitor = createCellularMonitor();
                    wifiMonitor = createWifiMonitor();

                    if ((preferenceProfile != null) && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {
                        // If there is active cellular network, start cellular QoE
                        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityReceiver);
                        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenReceiver);

                        Network2 activeNetwork = networkSource.getActiveNetwork();
                        if (activeNetwork instanceof MobileNetwork) {
                            checkCellularQoe((MobileNetwork) activeNetwork);
                        }
                        // Returning here skips the shutdown steps below, which run only when the
                        // feature is off or no manager is available.
                        return;
                    }
                }

                // This is reached both when there is no profile manager and when the new profile
                // disables the feature; either way cellular QoE stops and any periodic or queued
                // check is cancelled.
                Logger2.i(TAG, "Updated profile doesn't required performing cellular QoE ");
                EventCenter.getInstance().unsubscribe(connectivityReceiver);
                EventCenter.getInstance().unsubscribe(screenReceiver);
                handler.removeMessages(MSG_DUE_CELLULAR_QOE);
                handler.removeMessages(MSG_RUN_CELLULAR_QOE);
            } catch (SmcException e) {
                Logger2.w(TAG, "Error in PreferenceProfileChangeReceiver", e.toString());
            }
        }
    }

    /**
     * Method to check cellular QoE
     *
     * @param mobileNetwork mobile network
     */
    private void checkCellularQoe(MobileNetwork mobileNetwork) {
        // Dereferences preferenceProfile, so it expects an active profile. A cached entry younger
        // than the cellular cache interval is reported instead of testing again; an expired one is
        // dropped and a fresh test started.
        mdsNetworkType = mobileNetwork.getMdsNetworkType();

        Logger2.d(TAG, String.format("Current mdsNetworkType network %d", mdsNetworkType));

        // Check  if QoE is cached for this mdsNetworkType
        SpeedTestResult result = qoeCache.get(mdsNetworkType);
        if (result != null) {
            long durationInHours = preferenceProfile.getQoECacheIntervalCellular();
            // For example, with a 4 hour interval an entry stamped at T stays valid until T +
            // 14,400,000 ms; at or after that moment it counts as expired.
            if ((result.getTimeStamp() + TimeUnit.HOURS.toMillis(durationInHours)) > System.currentTimeMillis()) {
                Logger2.i(TAG, "For this network Cellular QoE exist");
                reportCachedStats(result);
                return;
            }

            // QoE is expired remove it from the cache
            Logger2.i(TAG, "Cellular QoE expired for network %d", mdsNetworkType);
            qoeCache.remove(mdsNetworkType);
        }

        // If a test is already running, the start method ignores this request, so the expired
        // entry stays removed until that running test stores its result.
        SpeedTestMode testMode = preferenceProfile.getSpeedTestModeOnCellular();
        startSpeedTestMode(testMode);
    }

    private void startSpeedTestMode(SpeedTestMode testMode) {

        // Any mode other than FULL_TEST or MINI_TEST, including NONE, falls through to a
        // latency-only test.
        switch (testMode) {
            case FULL_TEST:
                startCellularSpeedTest(SpeedTestMode.FULL_TEST);
                break;
            case MINI_TEST:
                startCellularSpeedTest(SpeedTestMode.MINI_TEST);
                break;
            default:
                startLatencyTest();
        }
    }

    /**
     * Notify listener with cached data
     */
    private void reportCachedStats(SpeedTestResult result) {

        // Chooses the overload of notifyConnectionQuality by the runtime type of the cached stats,
        // so a full result is reported with its rates and a latency-only one without.
        LatencyTestStats stats = result.getTestStats();
        if (stats instanceof SpeedTestStats) {
            // Report speed test stats
            networkSource.notifyConnectionQuality((SpeedTestStats) stats);
        } else {
            // Report latency test stats
            networkSource.notifyConnectionQuality(stats);
        }
    }

    /**
     * Both message codes lead to the same check of the active network; any other code is only
     * logged. A message arriving while the screen is off or cellular is busy is not run but
     * remembered.
     */
    class MonitorHandler extends Handler {

        MonitorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // A deferred message is replayed only by setScreenOn when a screen-on event arrives,
            // so one deferred only because cellular was busy waits for the next such event.
            if (screenOn && isCellularFree()) {
                switch (msg.what) {
                    case MSG_DUE_CELLULAR_QOE:
                    case MSG_RUN_CELLULAR_QOE:
                        Network2 network = networkSource.getActiveNetwork();
                        if (network != null && network instanceof MobileNetwork) {
                            checkCellularQoe((MobileNetwork) network);
                        }
                        break;

                    default:
                        Logger2.e(TAG, "received:", msg.what);
                }

            } else {
                // Can't process message right now.
                pendingMessage = msg.what;
            }
        }
    }

    /**
     * Treats both CONNECTED and ONLINE as connected; every other state, including null, counts as
     * not connected.
     */
    private boolean isConnectedState(ConnectivityState state) {
        if (state == ConnectivityState.CONNECTED || state == ConnectivityState.ONLINE) {
            Logger2.d(TAG, "connected");
            return true;
        }
        return false;
    }

    private class ConnectivityReceiver extends EventReceiver<OMConnectivityEvent> {

        @Override
        public void onEvent(OMConnectivityEvent cEvent) {

            // Only OS-sourced changes are acted on; events from other sources are ignored.
            if (cEvent != null && cEvent.getSource() == OMConnectivityEvent.Source.OS) {
                Logger2.i(TAG, "received OS connectivity change event");
                String networkType = cEvent.getNetworkType();
                ConnectivityState state = cEvent.getConnectionState();
                // A connected mobile bearer gets a check 10,000 ms later; anything else, such as a
                // connected WiFi network or a disconnect, cancels a test in progress.
                if (isConnectedState(state) && NetworkUtil.isMobileType(networkType)) {
                    // Check the new cellular bearer after a delay
                    handler.sendEmptyMessageDelayed(MSG_RUN_CELLULAR_QOE, 10 * 1000L);
                } else {
                    cancelSpeedTest();
                }
            }
        }
    }

    /**
     * Always returns true, whether it started a test or found one already running, in which case
     * the request is dropped.
     */
    private boolean startCellularSpeedTest(SpeedTestMode testMode) {
        if (!testRunning) {
            testRunning = true;
            startTime = System.currentTimeMillis();
            speedTester.startTest(new SpeedTestListener(), testMode);
            Logger2.i(TAG, "Start auto speed test on cellular");
        }
        return true;
    }

    /**
     * Kick off latency test
     *
     * @return true if latency test started
     */

    private boolean startLatencyTest() {
        // Same contract as startCellularSpeedTest, but runs only the latency stage through
        // LatencyListener.
        if (!testRunning) {
            testRunning = true;
            startTime = System.currentTimeMillis();
            speedTester.startLatencyTest(new LatencyListener());
            Logger2.i(TAG, "Start auto latency speed test on cellular");
        }
        return true;
    }

    /**
     * Receives latency-only test progress; completion stores the result and reschedules, while
     * failure just frees testRunning with nothing stored or rescheduled.
     */
    private class LatencyListener implements SpeedTestRunner.TestEventListener {

        @Override
        public void onNotify(LatencyTestStats latencyStats) {

            String state = latencyStats.getState();
            if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                testRunning = false;
                Logger2.i(TAG, "latency Speed test completed");
                storeLatencyResult(latencyStats);
            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                testRunning = false;
                Logger2.i(TAG, "Speed test failed");
            }
        }
    }

    /**
     * Each completed stage stores the stats so far, but only the upload stage or a failure clears
     * testRunning, so the test counts as running through its earlier stages.
     */
    private class SpeedTestListener implements SpeedTestRunner.TestStatsListener {

        @Override
        public void onNotify(SpeedTestStats speedStats) {

            String state = speedStats.getState();
            if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                // Latency test completed
                storeSpeedTestResult(speedStats);

            } else if (state.equals("com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
                // Download test completed
                storeSpeedTestResult(speedStats);

            } else if (state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                // Upload test completed.
                testRunning = false;
                Logger2.i(TAG, "Speed test completed");
                storeSpeedTestResult(speedStats);
            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                testRunning = false;
                Logger2.i(TAG, "Speed test failed");
            }
        }
    }

    /**
     * Stops connectivity and screen events; the profile change receiver stays subscribed, and
     * queued handler messages are not removed.
     */
    void unsubscribeAll() {
        EventCenter.getInstance().unsubscribe(connectivityReceiver);
        EventCenter.getInstance().unsubscribe(screenReceiver);
    }

    /**
     * Check if Cellular active is free.
     *
     * @return true if cellular is free
     */
    private boolean isCellularFree() {
        // With no monitor, because monitoring is off in the profile or for cellular, the interface
        // is always reported as free.
        if (cellularMonitor == null || !cellularMonitor.isActiveInterfaceInUse()) {
            return true;
        }

        return false;
    }

    /**
     * Check if WiFi active is free.
     *
     * @return true if WiFi is free
     */
    private boolean isWifiFree() {
        // Same rule as isCellularFree, using the WiFi monitor.
        if (wifiMonitor == null || !wifiMonitor.isActiveInterfaceInUse()) {
            return true;
        }

        return false;
    }

    /**
     * Schedule the next cellular QoE check
     */
    private void scheduleCellularQoe() {
        // Cancel any scheduled auto speed test
        if (preferenceProfile != null && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {

            Logger2.i(TAG, String.format("CellularMonitoring will be again performed after %d hours",
                    preferenceProfile.getQoECacheIntervalCellular()));
            // Removing first keeps at most one periodic recheck queued, so each newly stored
            // result restarts the countdown rather than adding another one.
            handler.removeMessages(MSG_DUE_CELLULAR_QOE);

            // For example, a 6 hour interval gives 21,600,000 ms.
            long qoeSchedule = TimeUnit.HOURS.toMillis(preferenceProfile.getQoECacheIntervalCellular());
            handler.sendEmptyMessageDelayed(MSG_DUE_CELLULAR_QOE, qoeSchedule);
        }
    }

    /**
     * Check if the active interface is free
     *
     * @return true if the active interface is not in use, false if it is in use
     */
    public boolean checkActiveInterfaceFreeOrNot() {

        // Speed test running on the interface
        if (testRunning) {
            // Reports free while a QoE test is running, so the test's own traffic does not block
            // an auto-connect.
            return true;
        }

        Network2 activeNetwork = networkSource.getActiveNetwork();

        if (activeNetwork instanceof MobileNetwork) {
            // Check if cellular is free
            MobileNetwork network = (MobileNetwork) activeNetwork;
            // Besides answering, this updates mdsNetworkType and, when cellular is idle and the
            // profile is ALWAYS_BEST_CONNECTED or wants tests on bearer change, refreshes the
            // cellular QoE entry or starts a test.
            mdsNetworkType = network.getMdsNetworkType();

            if (isCellularFree()) {
                // Perform cellular QoE
                if (preferenceProfile != null && (
                        preferenceProfile.getType() == SmartConnectConfig.SelectionMode.ALWAYS_BEST_CONNECTED ||
                                preferenceProfile.getPerformSpeedTestOnBearerChangeFlag())) {
                    checkCellularQoe(network);
                }
                return true;
            } else {
                Logger2.i(TAG, "Active interface is use, will not auto-connect now");
                return false;
            }
        } else if (activeNetwork instanceof WifiNetwork) {
            if (isWifiFree()) {
                return true;
            } else {
                Logger2.i(TAG, "Active interface in use, will not auto-connect now");
                return false;
            }
        } else {
            Logger2.i(TAG, "No active network currently");
            // With no active network nothing can be in use, so auto-connect is allowed.
            return true;
        }
    }

    /**
     * Judges a WiFi latency-only result. In ALWAYS_BEST_CONNECTED mode it compares against the
     * cached cellular latency; in other modes, when WiFi QoE checking is on, against the profile's
     * latency threshold; with checking off it returns NONE.
     */
    @Override
    public ConnectionManager.QoeResult checkQoEofConnection(LatencyTestStats testStats) {

        if (preferenceProfile == null) {
            // We don't any QoE check on WiFi
            return ConnectionManager.QoeResult.NONE;
        }

        ConnectionManager.QoeResult qoeResult = ConnectionManager.QoeResult.NONE;

        // Check QoE to se if cellular is best connection
        SpeedTestResult cellularQoe = qoeCache.get(mdsNetworkType);

        if (preferenceProfile.getType() == SmartConnectConfig.SelectionMode.ALWAYS_BEST_CONNECTED) {
            // A missing entry or a zero latency counts as no cellular QoE, so WiFi is preferred by
            // default.
            if (cellularQoe == null || cellularQoe.getLatency() == 0.0f) {
                Logger2.i(TAG, "Cellular QoE doesn't exist");
                return ConnectionManager.QoeResult.ABOVE_CELLULAR;
            }


            // The cellular latency threshold is a percentage of the cached cellular latency
            float cellularQoeLatency = cellularQoe.getLatency();

            // calculating cellular latency threshold
            float percentage = preferenceProfile.getCellularLatencyPercentage();
            // For example, a cached 80 ms cellular latency at 50 percent gives 40 ms; WiFi at 30
            // ms returns ABOVE_CELLULAR, WiFi at 60 ms returns LESS_THAN_CELLULAR.
            float cellularQoeLatencyThreshold = cellularQoeLatency * percentage / 100.0F;

            float wifiQoELatency = testStats.getLatency();
            if (cellularQoeLatencyThreshold >= wifiQoELatency) {
                Logger2.i(TAG, "WiFi Network have better QoE, switching primary interface to WiFi");
                return ConnectionManager.QoeResult.ABOVE_CELLULAR;
            }

            Logger2.i(TAG,
                    String.format("Cellular network %d  latency= %.01f has better quality than wifi network latency= %.01f",
                            mdsNetworkType, cellularQoeLatencyThreshold, wifiQoELatency));
            return ConnectionManager.QoeResult.LESS_THAN_CELLULAR;
        }

        // Other selection modes
        if (preferenceProfile.getIsQoECheckWiFi()) {

            // Check if latency also meets the threshold
            QoEParams qoeParams = preferenceProfile.getQoEWiFiParam();
            // This branch is entered when WiFi latency is at or above the configured threshold; a
            // cached nonzero cellular latency at least as high as WiFi's still favours WiFi,
            // otherwise the result is LESS_THAN_THRESHOLD.
            if (qoeParams != null && qoeParams.getLatencyThreshold() <= testStats.getLatency()) {
                // Check if cellular is better choice than threshold
                boolean cellularBetterChoice = false;
                if (cellularQoe != null) {
                    float latency = cellularQoe.getLatency();
                    if (latency != 0.0f && latency >= testStats.getLatency()) {
                        cellularBetterChoice = true;
                    }
                }

                if (cellularBetterChoice) {
                    Logger2.i(TAG, "WiFi latency is lower than threshold but it's better than cellular network, switching primary interface to WiFi");
                    return ConnectionManager.QoeResult.ABOVE_CELLULAR;
                } else {
                    Logger2.i(TAG, String.format("QoE failed on current network because required" +
                                    " latency= %d is quality than actual latency= %.01f and current cellular latency",
                            qoeParams.getLatencyThreshold(), testStats.getLatency()));
                    return ConnectionManager.QoeResult.LESS_THAN_THRESHOLD;
                }
            }

            // Reached both when no WiFi params are set and when WiFi latency is below the
            // threshold; either way the result is ABOVE_THRESHOLD.
            Logger2.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
            return ConnectionManager.QoeResult.ABOVE_THRESHOLD;
        }

        return qoeResult;
    }


    /**
     * Judges a full WiFi speed test. In ALWAYS_BEST_CONNECTED mode it compares against the cached
     * cellular entry; in other modes, when WiFi QoE checking is on, against the profile's WiFi
     * params; otherwise it returns NONE.
     */
    @Override
    public ConnectionManager.QoeResult checkQoEofConnection(SpeedTestStats speedStats) {

        if (preferenceProfile == null) {
            // We don't any QoE check on WiFi
            return ConnectionManager.QoeResult.NONE;
        }
        ConnectionManager.QoeResult qoeResult = ConnectionManager.QoeResult.NONE;

        if (preferenceProfile.getType() == SmartConnectConfig.SelectionMode.ALWAYS_BEST_CONNECTED) {
            SpeedTestResult cellularQoe = qoeCache.get(mdsNetworkType);

            // These raw average rates are compared directly with the cached cellular rates, unlike
            // the threshold branch below, which scales them first.
            double wifiDownLoadRate = speedStats.getAverageDownloadRate();
            double wifiUpLoadRate = speedStats.getAverageUploadRate();

            // Check QoE to se if cellular is best connection
            if (cellularQoe == null) {
                Logger2.i(TAG, "Cellular Network QoE doesn't exist");
                return ConnectionManager.QoeResult.ABOVE_CELLULAR;
            }

            // The cellular latency threshold is a percentage of the cached cellular latency;
            // download and upload rates are compared as cached
            float latencyOfCellularQoeThreshold = cellularQoe.getLatency();
            double downLoadRateOfCellularQoeThreshold = cellularQoe.getDownloadRate();
            double uploadRateOfCellularQoeThreshold = cellularQoe.getUploadRate();

            float percentage = preferenceProfile.getCellularLatencyPercentage();
            float latencyOfCellularQoeLatencyThreshold = latencyOfCellularQoeThreshold * percentage / 100.0F;

            // WiFi wins only if its latency is within the scaled cellular latency and at least one
            // rate beats cellular. For example, cellular 100 ms at 80 percent gives 80 ms; WiFi at
            // 70 ms with a higher download rate but lower upload returns ABOVE_CELLULAR.
            if ((latencyOfCellularQoeLatencyThreshold >= speedStats.getLatency())
                    &&
                    (downLoadRateOfCellularQoeThreshold < wifiDownLoadRate || uploadRateOfCellularQoeThreshold < wifiUpLoadRate)) {
                Logger2.i(TAG, "WiFi Network has better QoE than cellular, switching primary interface to WiFi");
                return ConnectionManager.QoeResult.ABOVE_CELLULAR;
            }

            Logger2.i(TAG,
                    String.format("Cellular network %d  latency= %.01f, downloadRate= %.01f," +
                                    " uploadRate= %.01f has better quality than" +
                                    "wifi network latency= %.01f downloadRate= %.01f, uploadRate= %.01f",
                            mdsNetworkType, latencyOfCellularQoeLatencyThreshold, downLoadRateOfCellularQoeThreshold, uploadRateOfCellularQoeThreshold,
                            speedStats.getLatency(), wifiDownLoadRate, wifiUpLoadRate));

            return ConnectionManager.QoeResult.LESS_THAN_CELLULAR;
        }

        // Other selection modes
        if (preferenceProfile.getIsQoECheckWiFi()) {

            // Check if Speed test configuration also meets the threshold
            QoEParams qoeParams = preferenceProfile.getQoEWiFiParam();
            // Without params there is nothing to compare against, so WiFi is accepted as above
            // threshold.
            if (qoeParams == null) {
                Logger2.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
                return ConnectionManager.QoeResult.ABOVE_THRESHOLD;

            } else {


                // Rates scaled by 1/1024 to match the threshold units
                double wifiDownLoadRate = speedStats.getAverageDownloadRate() * 0.000976562;
                double wifiUpLoadRate = speedStats.getAverageUploadRate() * 0.000976562;

                // For example, an average download of 2048 scales to about 2.0; with a download
                // threshold of 1 and latency within the threshold, the result is ABOVE_THRESHOLD
                // even if upload misses its threshold.
                if (qoeParams.getLatencyThreshold() >= speedStats.getLatency()
                        && (qoeParams.getDownloadSpeedThreshold() < wifiDownLoadRate
                            || qoeParams.getUploadSpeedThreshold() < wifiUpLoadRate)) {

                    Logger2.i(TAG, "WiFi Network has better QoE than threshold, switching primary interface to WiFi");
                    return ConnectionManager.QoeResult.ABOVE_THRESHOLD;
                } else {
                    Logger2.i(TAG, String.format("QoE failed on current network because required" +
                                    " latency= %d, downloadRate=%d, uploadRate=%d  is better quality than" +
                                    " actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f",

                            qoeParams.getLatencyThreshold(), qoeParams.getDownloadSpeedThreshold(),
                            qoeParams.getUploadSpeedThreshold(), speedStats.getLatency(),
                            wifiDownLoadRate, wifiUpLoadRate));
                    return ConnectionManager.QoeResult.LESS_THAN_THRESHOLD;

                }
            }
        }

        return qoeResult;
    }

    /**
     * The cellular test mode applies in ALWAYS_BEST_CONNECTED mode and the WiFi mode otherwise;
     * with no profile the answer is NONE.
     */
    @Override
    public SpeedTestMode getSpeedTestMode() {
        SpeedTestMode testMode = SpeedTestMode.NONE;

        if (preferenceProfile == null) {
            return testMode;
        }

        if (preferenceProfile.getType() == SelectionMode.ALWAYS_BEST_CONNECTED) {
            testMode = preferenceProfile.getSpeedTestModeOnCellular();
        } else {
            testMode = preferenceProfile.getSpeedTestModeOnWiFi();
        }

        return testMode;
    }

    /**
     * A switch of connection aborts any cellular test in progress so it does not measure the new
     * bearer.
     */
    @Override
    public void notifyConnectionSwitch() {
        cancelSpeedTest();
    }

    /**
     * Cancel speed test if it was running
     */
    private void cancelSpeedTest() {
        // Does nothing when no test is running; clearing the flag lets the next check start a new
        // test.
        if (testRunning) {
            speedTester.cancel();
            testRunning = false;
        }
    }

    /**
     * Built only when active interface monitoring is on in the profile and enabled for cellular;
     * samples every 3000 ms with the profile's in and out byte thresholds.
     */
    private ActiveInterfaceMonitor createCellularMonitor() {
        if (preferenceProfile != null && preferenceProfile.getIsActiveInterfaceMonitoring() &&
                preferenceProfile.getAIMForCellular().isEnabled()) {

            long samplingInterval = 3 * 1000; // 3 seconds
            int inTransferThresholdMonitorSampleCount = preferenceProfile.getAIMForCellular().getInBytesThreshold();
            int outTransferThresholdMonitorSampleCount = preferenceProfile.getAIMForCellular().getOutBytesThreshold();

            return new ActiveInterfaceMonitor(inTransferThresholdMonitorSampleCount,
                    outTransferThresholdMonitorSampleCount, samplingInterval);
        }

        return null;
    }

    /**
     * Same conditions and sampling as the cellular monitor, using the WiFi settings.
     */
    private ActiveInterfaceMonitor createWifiMonitor() {
        if (preferenceProfile != null && preferenceProfile.getIsActiveInterfaceMonitoring() &&
                preferenceProfile.getAIMForWiFi().isEnabled()) {

            long samplingInterval = 3 * 1000; // 3 seconds
            int inTransferThresholdMonitorSampleCount = preferenceProfile.getAIMForWiFi().getInBytesThreshold();
            int outTransferThresholdMonitorSampleCount = preferenceProfile.getAIMForWiFi().getOutBytesThreshold();

            return new ActiveInterfaceMonitor(inTransferThresholdMonitorSampleCount,
                    outTransferThresholdMonitorSampleCount, samplingInterval);
        }

        return null;
    }

    /**
     * Imports a test run elsewhere: its start time and network type replace the current ones
     * before storing, so the result is cached under that network's type and reschedules the
     * periodic check.
     */
    void onSpeedTestComplete(OMSpeedTestCompleteEvent event, MobileNetwork network) {
        startTime = event.getStartTime();
        mdsNetworkType = network.getMdsNetworkType();

        // Store latency and speed test result to the cache
        if (event.getTestMode() == SpeedTestMode.LATENCY_ONLY) {
            // A LATENCY_ONLY event is expected to carry stats castable to LatencyTestStats; other
            // modes go to the speed result path.
            storeLatencyResult((LatencyTestStats) event.getSMCSpeedTestStats());
        } else {
            storeSpeedTestResult(event.getSMCSpeedTestStats());
        }
    }

    /**
     * Turning the screen on replays the single deferred message immediately and clears the slot;
     * turning it off only blocks future checks.
     */
    private void setScreenOn(boolean state) {
        screenOn = state;

        // Reschedule pending message
        if (screenOn && pendingMessage != 0) {
            handler.sendEmptyMessage(pendingMessage);
            pendingMessage = 0;
        }
    }
}
