/*
 * Watches Wi-Fi connection, screen, RSSI and preference-profile events from EventCenter and runs
 * latency or speed tests on a dedicated HandlerThread through TestHandler. Each test result is
 * checked against the active profile's QoE thresholds, which decide whether to disconnect the
 * Wi-Fi network or schedule the next test after the profile's check interval. The listeners and
 * the handler share state: speedTestRunning allows one test at a time, screenOn and
 * pendingTestType hold tests back, and disconnectPending blocks tests while a low-RSSI recheck
 * waits. onSuspendState drops the profile and RSSI subscriptions and the queued tests, and
 * onResumeState restores them.
 */
package com.fendatro.smartconnect.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fendatro.smartconnect.PreferenceProfileManager;
import com.fendatro.smartconnect.QoEParams;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.connection.ConnectionManager;
import com.fendatro.smartconnect.connection.Network2;
import com.fendatro.smartconnect.connection.WifiNetwork;
import com.fendatro.smartconnect.latency.LatencyTestStats;
import com.fendatro.smartconnect.latency.SpeedTestRunner;
import com.fendatro.smartconnect.latency.SpeedTestStats;
import com.sollevel.conn.ConnectionManager.SwitchType;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.DataSource;
import com.sollevel.device.ActiveInterfaceMonitor;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.receivers.EventReceiver;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class QoeController {
    private final Context context;
    private final ConnectionManager networkManager;
    private final SpeedTestRunner speedTestManager;
    private WifiNetwork wifiNetwork;
    /**
     * Last RSSI reported by an OMWiFiRssiEvent; it is 0 until the first event.
     */
    private int rssi;
    /**
     * Starts true. While it is false, TestHandler parks a test in pendingTestType instead of
     * running it, and a slow latency result does not disconnect.
     */
    private boolean screenOn;
    /**
     * Set when a test starts and cleared by the test listeners on their completed or failed
     * states, or by onDisconnect. Both start methods do nothing while it is set.
     */
    private boolean speedTestRunning;

    private ActiveInterfaceMonitor interfaceMonitor;
    private ConnectionTrigger connectionMode;
    /**
     * True while a delayed RSSI_DISCONNECT recheck is queued; shouldRunTest defers every test
     * while it is set.
     */
    private boolean disconnectPending;

    /**
     * Wall-clock time of the last testConnectivity call made here. It starts at 0, so the first
     * screen-on or test always triggers a check.
     */
    private long lastConnectivityCheck;

    private SmartConnectConfig profile;
    // listeners
    private ScreenListener screenListener;
    private ProfileChangeListener profileListener;
    private ConnectionListener connectionListener;
    private RssiListener rssiListener;

    /**
     * Message types posted with a delay by the result handlers, kept so cancelDeferredTests can
     * remove them; guarded by lock. The list is static and is replaced in the constructor.
     */
    private static ArrayList<Integer> deferredTests;
    /**
     * Test type to re-send once a CONNECTIVITY_CHECK_PASSED event arrives. 0 means none, which no
     * TestHandler type uses.
     */
    private static int pendingTestType;

    // handler thread to process speed test, qoe
    private static QoeController instance;
    private static HandlerThread handlerThread;
    private static TestHandler handler;
    /**
     * Guards deferredTests only.
     */
    private static final Object lock = new Object();

    private static final String TAG = "SMCController";

    /**
     * Minimum gap of 120000 ms between connectivity checks started by screen-on or by a test.
     */
    private static final long TIME_TO_CHECK_CONNECTIVITY = 120000L;
    /**
     * Delay of 60000 ms before a test deferred by a busy interface or a pending RSSI disconnect is
     * posted again.
     */
    private static final long TIME_TO_CHECK_ACTIVEINTERFACE = 60000L;

    /**
     * Starts the handler thread before anything can post to it. Then loads the active profile,
     * which stays null if the manager is null or throws, and builds the interface monitor from it.
     * The four listeners are subscribed last, after everything they touch exists.
     */
    private QoeController(Context context, ConnectionManager nwMgr) {
        speedTestRunning = false;
        disconnectPending = false;
        screenOn = true;
        rssi = 0;
        lastConnectivityCheck = 0;
        this.context = context;
        speedTestManager = new SpeedTestRunner(context, false);
        networkManager = nwMgr;
        connectionMode = ConnectionTrigger.USER_CONN;

        screenListener = new ScreenListener();
        profileListener = new ProfileChangeListener();
        connectionListener = new ConnectionListener();
        rssiListener = new RssiListener();

        deferredTests = new ArrayList<Integer>();

        handlerThread = new HandlerThread("SMCController_handler");
        handlerThread.start();
        // The handler runs on handlerThread's Looper, so handleMessage and the test starts it
        // triggers run off the caller's thread.
        handler = new TestHandler(handlerThread.getLooper());

        try {
            PreferenceProfileManager manager = SolleVel
                    .getSMCPreferenceProfileManager();
            if (manager != null) {
                profile = manager.getActive();

            }
        } catch (SmcException e) {            
            e.printStackTrace();
        }

        interfaceMonitor = createInterfaceMonitor();

        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class,profileListener );
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,connectionListener );
        EventCenter.getInstance().subscribe(OMScreenEvent.class,screenListener );
        EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, rssiListener );
    }

    /**
     * Creates the instance on the first call only; later calls return it and ignore both
     * arguments.
     */
    public static QoeController getInstance(Context context,
            ConnectionManager nwMgr) {
        if (instance == null) {
            instance = new QoeController(context, nwMgr);
        }
        return instance;
    }

    public void onResumeState() {
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class,profileListener );
        EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, rssiListener );
        interfaceMonitor = createInterfaceMonitor();
    }

    /**
     * The screen and connection listeners stay subscribed, so those events still update state
     * while suspended. With interfaceMonitor null, shouldRunTest treats the interface as idle.
     */
    public void onSuspendState() {
        cancelDeferredTests();
        EventCenter.getInstance().unsubscribe(profileListener);
        EventCenter.getInstance().unsubscribe(rssiListener);
        interfaceMonitor = null;
    }

    /**
     * Returns a monitor only when the profile enables active interface monitoring and its Wi-Fi
     * part is enabled, built from the profile's in and out byte thresholds. Otherwise it returns
     * null, which shouldRunTest reads as never busy.
     */
    private ActiveInterfaceMonitor createInterfaceMonitor() {

        if (profile != null) {
            if (profile.getIsActiveInterfaceMonitoring()
                    && profile.getAIMForWiFi().isEnabled()) {
                return new ActiveInterfaceMonitor(profile.getAIMForWiFi()
                        .getInBytesThreshold(), profile.getAIMForWiFi()
                        .getOutBytesThreshold(),
                        3000L);
            }
        }
        return null;
    }

    private void addDeferredTest(int testType) {
        synchronized (lock) {
            deferredTests.add(Integer.valueOf(testType));
        }
    }

    /**
     * Handler.removeMessages drops every queued message of each recorded type, including any of
     * that type posted without addDeferredTest, and then the list is emptied.
     */
    private void cancelDeferredTests() {
        synchronized (lock) {
            for (Integer testType : deferredTests) {
                handler.removeMessages(testType);
            }
            deferredTests.clear();
        }
    }

    
    /**
     * Needs a connected Wi-Fi network (wifiNetwork set by onConnected or a result handler) and no
     * test in progress; otherwise the request is dropped, not queued.
     */
    private void startSpeedTest(SmartConnectConfig.SpeedTestMode mode) {
        if (!speedTestRunning && wifiNetwork != null) {
            speedTestRunning = true;
            speedTestManager.startTest(new SpeedTestListener(), mode);
        }
    }

    /**
     * Clears speedTestRunning only on the completed and failed states. On failure it asks the
     * connection manager for a connectivity test instead of judging QoE.
     */
    private class LatencyTestListener implements
            SpeedTestRunner.TestEventListener {
        @Override
        public void onNotify(LatencyTestStats testStats) {
            String state = testStats.getState();
            if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                speedTestRunning = false;
                Logger2.i(TAG, "latency Speed test completed");
                onLatencyTestResult(testStats);
            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                speedTestRunning = false;
                Logger2.i(TAG, "Speed test failed, check connectivity");
                networkManager.testConnectivity();
            }
        }
    }

    /**
     * An upload-completed state is judged as a successful test. A failure is still judged, as a
     * failed test, when a latency above 0 was measured; otherwise it is only logged.
     */
    private class SpeedTestListener implements SpeedTestRunner.TestStatsListener {
        @Override
        public void onNotify(SpeedTestStats testStats) {
            String state = testStats.getState();
            if (state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                speedTestRunning = false;
                Logger2.i(TAG, "Speed test completed");
                onSpeedTestResult(testStats, true);
            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                speedTestRunning = false;
                if (testStats.getLatency() > 0) {
                    onSpeedTestResult(testStats, false);
                } else {
                    Logger2.i(TAG, "Speed test failed");
                }
            }
        }
    }

    private void startLatencyTest() {
        if (!speedTestRunning && wifiNetwork != null) {
            speedTestRunning = true;
            speedTestManager.startLatencyTest(new LatencyTestListener());
        }
    }

    /**
     * Re-reads the active network and stops unless it is Wi-Fi and shouldRunQoe allows a check
     * under the stored connectionMode.
     */
    private void onLatencyTestResult(LatencyTestStats testStats) {
        Network2 nw = networkManager.getActiveNetwork();
        if ((nw == null) || (!(nw instanceof WifiNetwork))) {
            return;
        }
        wifiNetwork = (WifiNetwork) nw;
        if (!shouldRunQoe(wifiNetwork, connectionMode)) {
            return;
        }
        try {
            Logger2.i(TAG, "Latency Speed test stats ::", Float.toString(testStats.getLatency()));
            if (profile == null) {
                Logger2.w(TAG, "Preference profile doesn't exist");
                return;
            }
            QoEParams wifiParam = profile.getQoEWiFiParam();

            if (!(profile.getIsQoECheckWiFi()) || wifiParam == null) {
                Logger2.i(TAG,
                        "QoE check is not enabled for this preference profile");
                return;
            }

            // With the screen off a slow result never disconnects, but the next latency test is
            // still scheduled. Example: with a threshold of 200 and the screen on, a measured
            // latency of 250.0 disconnects, while 200.0 passes because the comparison is strict.
            if (screenOn) {
                if ((profile.getQoEWiFiParam().getLatencyThreshold()) < testStats
                        .getLatency()) {
                    Logger2.i(
                            TAG,
                            String.format(
                            "QoE failed on current network because required latency= %d is better quality than actual latency= %.01f disconnecting from network=%s",
                            wifiParam.getLatencyThreshold(), 
                            testStats.getLatency(), wifiNetwork.getSsid()));
                    networkManager.disconnect(wifiNetwork, true,
                            new Integer(21));
                    return;
                }
            }

            Logger2.i(TAG, "Current network pass QoE threshold or screen off");

            // The interval is in seconds, so 30 becomes a 30000 ms delay, and 0 or below stops
            // periodic checks. The type is recorded first so a disconnect or suspend can cancel
            // it.
            if (profile.getQoECheckIntervalWiFi() > 0) {
                addDeferredTest(TestHandler.LATENCY_TEST);
                handler.sendEmptyMessageDelayed(TestHandler.LATENCY_TEST,
                        TimeUnit.SECONDS.toMillis(profile
                                .getQoECheckIntervalWiFi()));
            }
        } catch (SmcException smc) {
            Logger2.w(TAG, smc.toString());
        }

    }

    /**
     * sucessTest is false when the test failed after measuring some latency. In that case the
     * average round-trip time is checked before the combined thresholds.
     */
    private void onSpeedTestResult(SpeedTestStats testStats, boolean sucessTest) {
        Network2 nw = networkManager.getActiveNetwork();
        if ((nw == null) || (!(nw instanceof WifiNetwork))) {
            return;
        }
        wifiNetwork = (WifiNetwork) nw;
        if (!shouldRunQoe(wifiNetwork, connectionMode)) {
            return;
        }

        try {
            Logger2.i(TAG,
                    "Speed test stats ::", testStats.toString());
            if (profile == null) {
                Logger2.w(TAG, "Preference profile doesn't exist");
                return;
            }
            QoEParams wifiParam = profile.getQoEWiFiParam();

            if (!(profile.getIsQoECheckWiFi()) || wifiParam == null) {
                Logger2.i(TAG,
                        "QoE check is not enabled for this preference profile or this network");
                return;
            }

            // Both average rates are scaled by the same constant before they are compared with the
            // profile's speed thresholds.
            double downloadRate = testStats.getAverageDownloadRate() * 9.76562E-04;
            double uploadRate = testStats.getAverageUploadRate() * 9.76562E-04;

            // check for latency, then for download or upload speed of the test
            if (!sucessTest) {
                // Equality fails here: a threshold of 200 against an average RTT of 200.0
                // disconnects.
                if (wifiParam.getLatencyThreshold() <= testStats
                        .getAverageRttTime()) {
                    Logger2.i(
                            TAG,
                            String.format(
                            "QoE failed on current network because required latency= %d is better quality than actual average latency= %.01f disconnecting from network=%s",
                            wifiParam.getLatencyThreshold(),
                            testStats.getAverageRttTime(), 
                            wifiNetwork.getSsid()));
                    networkManager.disconnect(wifiNetwork, true,
                            new Integer(21));
                    return;
                }
                // above fails check for other constraints on whether to disconnect 
                // from current network or not
            }
            // Passes only when latency is at most the threshold and at least one of download or
            // upload meets its threshold. Example: threshold 200 with latency 150, download 500
            // against 1000 and upload 300 against 200 passes on upload alone. A latency of 250
            // fails whatever the speeds.
            if (!((wifiParam.getLatencyThreshold() >= testStats.getLatency()) 
                    && ((downloadRate >= wifiParam.getDownloadSpeedThreshold()) 
                    || (uploadRate >= wifiParam.getUploadSpeedThreshold())))) {
                Logger2.i(
                        TAG,
                        String.format(
                                "QoE failed on current network because required latency= %d, downloadRate=%d, uploadRate=%d  is better quality than actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f disconnecting from network= %s",
                                wifiParam.getLatencyThreshold(),
                                wifiParam.getDownloadSpeedThreshold(),
                                wifiParam.getUploadSpeedThreshold(),
                                testStats.getLatency(), downloadRate, uploadRate,
                                wifiNetwork.getSsid()));
                networkManager.disconnect(wifiNetwork, true,
                        new Integer(21));
                return;
            }

            Logger2.i(TAG, "Current network pass QoE threshold");
            if (profile.getQoECheckIntervalWiFi() <= 0) {
                return;
            }
            // The next test follows the profile's Wi-Fi speed test mode and is delayed by the
            // check interval; an unknown mode schedules nothing.
            switch (profile.getSpeedTestModeOnWiFi()) {
            case LATENCY_ONLY: {
                addDeferredTest(TestHandler.LATENCY_TEST);
                handler.sendEmptyMessageDelayed(TestHandler.LATENCY_TEST,
                        TimeUnit.SECONDS.toMillis(profile
                                .getQoECheckIntervalWiFi()));
                break;
            }
            case MINI_TEST: {
                addDeferredTest(TestHandler.MINI_TEST);
                handler.sendEmptyMessageDelayed(TestHandler.MINI_TEST,
                        TimeUnit.SECONDS.toMillis(profile
                                .getQoECheckIntervalWiFi()));
                break;
            }
            case FULL_TEST: {
                addDeferredTest(TestHandler.FULL_TEST);
                handler.sendEmptyMessageDelayed(TestHandler.FULL_TEST,
                        TimeUnit.SECONDS.toMillis(profile
                                .getQoECheckIntervalWiFi()));
                break;
            }
            default: {
                Logger2.w(TAG,"Unknown Speed test mode");
            }
            }

        } catch (SmcException smc) {
            Logger2.w(TAG, smc.toString());
        }

    }

    private class ProfileChangeListener extends
            EventReceiver<OMPreferenceProfileChangeEvent> {
        @Override
        public void onEvent(OMPreferenceProfileChangeEvent eventProfile) {

            try {
                Logger2.w(TAG, "Preference profile is changed");
                PreferenceProfileManager manager = SolleVel
                        .getSMCPreferenceProfileManager();
                if (manager != null) {
                    profile = manager.getActive();
                    interfaceMonitor = createInterfaceMonitor();
                    if ((profile != null) && profile.getIsQoECheckWiFi()) {
                        if (!speedTestRunning) {
                            handler.sendEmptyMessage(TestHandler.MINI_TEST);
                        }
                    }
                }

            } catch (SmcException e) {
                Logger2.e(TAG, 
                        "PreferenceProfileChangeReceiver exception ", e.toString());
            }
        }
    }

    private class ScreenListener extends EventReceiver<OMScreenEvent> {

        @Override
        public void onEvent(OMScreenEvent screenEvent) {
            if (screenEvent != null) {
                onScreenEvent(screenEvent.isScreenOn());
            }
        }
    }

    /**
     * Screen-on starts a connectivity check at most once per 120000 ms: a last check 130 s ago
     * starts a new one and resets the time, while one 100 s ago does not.
     */
    private void onScreenEvent(boolean screenOn) {
        this.screenOn = screenOn;

        if (this.screenOn) {
            if (System.currentTimeMillis() > (lastConnectivityCheck + TIME_TO_CHECK_CONNECTIVITY)) {
                Logger2.i(TAG, "testConnectivity onScreenEvent when time elapsed");
                networkManager.testConnectivity();
                lastConnectivityCheck = System.currentTimeMillis();
            }
        }
    }

    private class ConnectionListener extends
            EventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            Logger2.d(TAG, "OMConnectionProgressEvent " + event.getStatus().toString());
            if (event.getNetworkType() == DataSource.WIFI) {
                if (event.getStatus() == ConnectionEvent.CONNECTED) {
                    onConnected(event);
                } else if ((event.getStatus() == ConnectionEvent.DISCONNECTED)
                        || (event.getStatus() == ConnectionEvent.RE_LOGIN)) {
                    onDisconnect();
                } else if (event.getStatus() == ConnectionEvent.CONNECTIVITY_CHECK_PASSED) {
                    // condition to check test is pending
                    if (pendingTestType != 0) {
                        handler.sendEmptyMessage(pendingTestType);
                        pendingTestType = 0;
                    }
                }
            }
        }
    }

    /**
     * Posts an immediate mini test only when either of the network's two checked flags is set. The
     * connection trigger is stored afterwards for later shouldRunQoe checks in the result
     * handlers.
     */
    private void onConnected(OMConnectionProgressEvent event) {
        Logger2.i(TAG, "Received connected event");
        Network2 nw = networkManager.getActiveNetwork();
        if ((nw == null) || (!(nw instanceof WifiNetwork))) {
            return;
        }
        wifiNetwork = (WifiNetwork) nw;
        if (wifiNetwork.isIpassNetwork() || wifiNetwork.getManagedQoEFlag()) {
            handler.sendEmptyMessage(TestHandler.MINI_TEST);
        } else {
            Logger2.i(TAG, "Don't perform Speed test, current network is not managed network");
        }
        connectionMode = event.getConnectionMode();
    }

    /**
     * Clears all test scheduling for the lost network: the RSSI recheck, deferred tests and any
     * parked test. With wifiNetwork null, both start methods refuse to run until the next connect,
     * and a running test is cancelled.
     */
    private void onDisconnect() {
        if (disconnectPending) {
            handler.removeMessages(TestHandler.RSSI_DISCONNECT);
        }
        cancelDeferredTests();
        pendingTestType = 0;
        wifiNetwork = null;
        if (speedTestRunning) {
            speedTestRunning = false;
            Logger2.i(TAG, "Received disconnect event in between Speed test");
            speedTestManager.cancel();
        }
    }

    /**
     * Types 1 to 3 start tests and 10 rechecks RSSI; the test types double as pendingTestType
     * values and deferredTests entries.
     */
    class TestHandler extends Handler {

        static final int FULL_TEST = 1;
        static final int MINI_TEST = 2;
        static final int LATENCY_TEST = 3;
        static final int RSSI_DISCONNECT = 10;
        

        TestHandler(Looper looper) {
            super(looper);
        }

        /**
         * Returns false and parks the type when the screen is off. When the last connectivity
         * check is older than 120000 ms it starts a new one and parks the type for re-sending, yet
         * it can still return true below.
         */
        private boolean shouldRunTest(Message msg) {
            if (!screenOn) {
                pendingTestType = msg.what;
                return false;
            }

            if (System.currentTimeMillis() > (lastConnectivityCheck + TIME_TO_CHECK_CONNECTIVITY)) {
                Logger2.i(TAG, "testConnectivity before running speed test");
                networkManager.testConnectivity();
                lastConnectivityCheck = System.currentTimeMillis();
                // remember the test so it is sent again once the
                // connectivity check passed event is received
                pendingTestType = msg.what;
            }

            // && binds tighter than ||, so a pending RSSI disconnect defers the test even when
            // there is no monitor. A deferred test is posted again after 60000 ms.
            if (interfaceMonitor != null
                    && interfaceMonitor.isActiveInterfaceInUse() || disconnectPending) {
                handler.sendEmptyMessageDelayed(msg.what, TIME_TO_CHECK_ACTIVEINTERFACE);
                Logger2.i(TAG, "Active interface is busy defer Speed Test for time being");
                return false;
            }
            return true;

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MINI_TEST:

                if (shouldRunTest(msg)) {
                    Logger2.i(TAG, "Start mini Speed Test");
                    startSpeedTest(SmartConnectConfig.SpeedTestMode.MINI_TEST);
                }
                break;
            case LATENCY_TEST:
                if (shouldRunTest(msg)) {
                    Logger2.i(TAG, "Start latency Speed Test");
                    startLatencyTest();
                }
                break;
            case FULL_TEST:
                if (shouldRunTest(msg)) {
                    Logger2.i(TAG, "Start full Speed Test");
                    startSpeedTest(SmartConnectConfig.SpeedTestMode.FULL_TEST);
                }
                break;
            case RSSI_DISCONNECT:
                Logger2.i(TAG, "checking for RSSI above than threshold or not");
                checkRssiDisconnect();
                // falls through
            default:
                Logger2.e(TAG, "received:", msg.what);
            }
        }
    }

    /**
     * Clears disconnectPending first so tests are no longer held back. It switches network only
     * when a profile exists, RSSI is still below the profile's disconnect threshold and Wi-Fi is
     * connected.
     */
    private void checkRssiDisconnect() {
        disconnectPending = false;
        if ((profile == null) || (rssi >= profile.getDefaultDisconnectRSSIThreshold())) {
            Logger2.i(TAG,
                    String.format("RSSI is above than threshold currently = %d", rssi));
            return;
        }
        try {
            if (wifiNetwork != null) {
                Logger2.w(TAG, 
                        String.format("Disconnecting from %s because RSSI is low", wifiNetwork.getSsid()));
                networkManager.switchNetwork(SwitchType.NONE, new Integer(23));
            }
        } catch (SmcException e) {
            Logger2.e(TAG, e.toString());
        }
    }

    /**
     * Example with a threshold of -80: a reading of -85 on Wi-Fi switches at once if the monitor
     * reports the interface in use. Otherwise it marks a disconnect pending and rechecks after the
     * lag time, given in seconds. A later reading of -75 cancels that recheck, and each further
     * low reading posts another one.
     */
    private void onRssiChanged(int rssi) {
        this.rssi = rssi;
        if (profile == null) {
            return;
        }
        if ((this.rssi < profile.getDefaultDisconnectRSSIThreshold()) && (wifiNetwork != null)) {
            try {
                // Check whether the active interface is in use.
                if ((interfaceMonitor != null) && (interfaceMonitor.isActiveInterfaceInUse())) {
                    Logger2.w(TAG,String.format("Disconnecting from %s because RSSI is low", wifiNetwork.getSsid()));
                    networkManager.switchNetwork(SwitchType.NONE ,new Integer(24));
                } else {
                    // recheck the RSSI once the lag time has passed
                    disconnectPending = true;
                    handler.sendEmptyMessageDelayed(TestHandler.RSSI_DISCONNECT, TimeUnit.SECONDS.toMillis(profile.getDefaultRSSIDisconnectLagTime()));
                }
            } catch (SmcException e) {
                Logger2.e(TAG, e.toString());
            }
        } else if (disconnectPending) {
            disconnectPending = false;
            handler.removeMessages(TestHandler.RSSI_DISCONNECT);
        }

    }

    private class RssiListener extends EventReceiver<OMWiFiRssiEvent> {
        @Override
        public void onEvent(OMWiFiRssiEvent rssiEvent) {
            onRssiChanged(rssiEvent.getRssi());
        }
    }

    /**
     * Returns false when the network is neither auto-connectable nor QoE-managed, when the user
     * started the connection, or when it is preferred but not QoE-managed. Example: an
     * auto-connectable, non-preferred network joined by a non-user trigger returns true.
     */
    static boolean shouldRunQoe(WifiNetwork network,
            ConnectionTrigger connectionMode) {
        if (((network.isAutoConnectable() == false)
                && (network.getManagedQoEFlag() == false))
                || (connectionMode == ConnectionTrigger.USER_CONN)
                || ((network.getPreferredFlag() == true) && (network
                        .getManagedQoEFlag() == false))) {
            Logger2.i(
                    TAG,
                    String.format(
                            "Don't perform QoE check because current network is user initiated or preferred network, having managed = %b",
                            network.getManagedQoEFlag()));
            return false;
        }
        return true;
    }
}
