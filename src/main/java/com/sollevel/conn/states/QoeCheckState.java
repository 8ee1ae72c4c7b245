/*
 * Runs a quality-of-experience check on a Wi-Fi connection as one state of the connection manager,
 * then either suspends the connection or posts a connected event. On entry it reads the
 * ConnectionStatusEvent payload and stores a new SpeedTestRunner in a volatile field. Depending on
 * the manager's speed-test mode, it starts a full, mini or latency-only test, or skips testing.
 * Each listener keeps the runner that was current when it was built and ignores callbacks once the
 * field no longer matches it. Test results are rated by checkQoEofConnection and then handled by
 * processQoE, which makes the final decision.
 */
package com.sollevel.conn.states;

import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.latency.LatencyTestStats;
import com.fendatro.smartconnect.latency.SpeedTestRunner;
import com.fendatro.smartconnect.latency.SpeedTestStats;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.ConnectionStatusEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.l.logging.ConnectionLogger;

public class QoeCheckState extends BaseConnectionState
{

    public QoeCheckState(ConnectionManager sm)
    {
        super("QoECheckState", sm);
    }

    /**
     * Maps a rating to the integer code passed on with the disconnect or connected event, for
     * example LESS_THAN_THRESHOLD to 21. NONE has no case, so it yields null.
     */
    private Object getResultCode(ConnectionManager.QoeResult result){
        Object resultCode= null;
        switch (result) {
            case ABOVE_THRESHOLD:
                resultCode= new Integer(1);
                break;
            case ABOVE_CELLULAR:
                resultCode= new Integer(2);
                break;
            case LESS_THAN_CELLULAR:
                resultCode= new Integer(22);
                break;
            case LESS_THAN_THRESHOLD:
                resultCode= new Integer(21);
                break;
        }
        return resultCode;
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // The payload must be a ConnectionStatusEvent whose network is a WifiNetwork, or these
        // casts throw.
        ConnectionStatusEvent event = (ConnectionStatusEvent)super.getPayload();
        WifiNetwork network = (WifiNetwork)event.getNetwork();
        int connectionStatus= event.getConnectionStatus();
        // The runner is assigned before either listener is constructed, so each listener captures
        // this runner.
        speedTest = new SpeedTestRunner(appContext, false);
        switch (this.connManager.getSpeedTestMode()) {
            case FULL_TEST: {
                ConnectionLogger.info(label, "Starting Full Speed test for QoE");
                speedTest.startTest(new SpeedTestListener(event), SmartConnectConfig.SpeedTestMode.FULL_TEST);
                break;
            }
            case MINI_TEST: {
                ConnectionLogger.info(label, "Starting Mini Speed test for QoE");
                speedTest.startTest(new SpeedTestListener(event), SmartConnectConfig.SpeedTestMode.MINI_TEST);
                break;
            }
            case LATENCY_ONLY: {
                speedTest.startLatencyTest(new LatencyTestListener(event));
                break;
            }
            // With no test mode, processQoE runs synchronously here, so the connected event is
            // posted before CHECKING_QOE is broadcast below.
            default: {
                ConnectionLogger.info("QoE check is not required, processing for connection");
                processQoE(event, ConnectionManager.QoeResult.NONE);
                break;
            }
        }
        broadcastConnectionEvent(ConnectionEvent.CHECKING_QOE, network, connectionStatus);
    }
    
    @Override
    public void onExit()
    {
        super.onExit();
        // Clearing the field makes any later callback from this run fail the listener's runner
        // check, so a finished state is never acted on.
        speedTest = null;
    }

    // Disconnects non-user connections with low QoE, otherwise posts the connected event.
    protected void processQoE(ConnectionStatusEvent event, ConnectionManager.QoeResult result)
    {
        WifiNetwork network = (WifiNetwork) event.getNetwork();
        int connectionStatus = event.getConnectionStatus();
        ConnectionTrigger connMode = event.getConnectionMode();

        AuthMethod authMethod = event.getAuthMethod();

        // A user-triggered connection is kept whatever its rating. Only the two below-par ratings
        // on other triggers lead to a disconnect.
        if (connMode!= ConnectionTrigger.USER_CONN && (result == ConnectionManager.QoeResult.LESS_THAN_CELLULAR | result == ConnectionManager.QoeResult.LESS_THAN_THRESHOLD))
        {
            ConnectionLogger.info(label, "Disconnecting the network because of low QoE : ", network.networkId);

            // For example, LESS_THAN_THRESHOLD on a non-user trigger suspends the connection with
            // code 21 and returns without posting a connected event.
            connManager.disconnect(ConnectionManager.SwitchType.SUSPEND, false, getResultCode(result));
            return;
        }

        WifiConnectedEvent connEvent;
        // post connected event
        connManager.evaluate(true);

        // NONE produces a null result code here, as when the test was skipped.
        connEvent = new WifiConnectedEvent(connectionStatus, connMode, authMethod, network,
                CaptivePortalState.LOGIN_SUCCESS, getResultCode(result));
        connEvent.setAccumulator(accumulator);

        super.postEvent(connEvent);
    }

    private class LatencyTestListener implements SpeedTestRunner.TestEventListener {
        ConnectionStatusEvent event;
        /**
         * Holds the run this listener belongs to, for comparison with the current field on each
         * callback.
         */
        private final SpeedTestRunner runner = speedTest;

        LatencyTestListener(ConnectionStatusEvent event) {
            this.event = event;
        }

        private void evaluateConnection(LatencyTestStats testResult, boolean testStatus) {
            WifiNetwork network = (WifiNetwork) this.event.getNetwork();
            // A failed test is rated from its stats just as a completed one is.
            ConnectionManager.QoeResult qoeStatus = connManager.checkQoEofConnection(testResult);
            ConnectionLogger.info(label, "checkQoEofConnection status ", qoeStatus.toString());
            processQoE(this.event, qoeStatus);
        }

        @Override
        public void onNotify(LatencyTestStats testResult) {
            // A null field after exit, or a newer runner after re-entry, means this callback
            // belongs to an old run and is dropped.
            if (runner != speedTest) return;
            String testState = testResult.getState();
            // Only completion and failure states act; any other reported state is ignored.
            if (testState.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                ConnectionLogger.info(label, "Speed test completed");
                evaluateConnection(testResult, true);
            } else if (testState.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                ConnectionLogger.info(label, "Speed test failed");
                evaluateConnection(testResult, false);
            }
        }
    }

    private class SpeedTestListener implements SpeedTestRunner.TestStatsListener {
        ConnectionStatusEvent event;
        private final SpeedTestRunner runner = speedTest;

        SpeedTestListener(ConnectionStatusEvent event) {
            this.event = event;
        }

        private void evaluateConnection(SpeedTestStats testResult, boolean testStatus) {
            WifiNetwork network = (WifiNetwork) this.event.getNetwork();
            ConnectionManager.QoeResult qoeStatus = connManager.checkQoEofConnection(testResult);
            ConnectionLogger.info(label, "checkQoEofConnection status ", qoeStatus.toString());
            processQoE(this.event, qoeStatus);
        }

        @Override
        public void onNotify(SpeedTestStats testResult) {
            if (runner != speedTest) return;
            String testState = testResult.getState();
            // For full and mini tests, the upload-completed state marks the end of the run.
            if (testState.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                ConnectionLogger.info(label, "Speed test completed");
                evaluateConnection(testResult, true);
            } else if (testState.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                ConnectionLogger.info(label, "Speed test failed");
                evaluateConnection(testResult, false);
            }
        }
    }

    /**
     * Written by the state and read from test callbacks; volatile so each callback sees the latest
     * runner or null.
     */
    private volatile SpeedTestRunner speedTest;
}
