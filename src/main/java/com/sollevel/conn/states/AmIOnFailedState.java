/*
 * Handles a failed AmIOn test. On entry it records connection-end data in the accumulator,
 * broadcasts AMION_FAILED, and then branches on the kind of network. An iPass-identified network
 * is recorded as a demotion, and a DisconnectRequestEvent is posted only for auto connections. Any
 * other network gets a delayed retest: startPeriodicAmIOn schedules message 1 on AmIOnHandler, the
 * handler runs AmIOnTester, and AmIOnCallbackListener either posts message 2 to send a
 * WifiConnectedEvent or schedules another retest while trialCount allows. The inner classes share
 * amIOnHandler, amIOnChecker and trialCount, and onExit clears them through stopPeriodicAmIOn for
 * networks that do not support authentication.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.event.ConnectionEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.TimeUtils;
import com.sollevel.l.logging.ConnectionLogger;

/**
 * Description: This state represents a state where AmIOn test failed, and was 
 * unable to open connection. For non-ipass networks, a periodic AmIOn check 
 * will be performed to determine when access becomes available. As soon as an 
 * AmIOn response of true is received, an connected event is sent to transition
 * to connected state.
 * 
 * This periodic testing will stop when the machine exits this state
 */
public class AmIOnFailedState extends BaseConnectionState
{
    /**
     * Created lazily by startPeriodicAmIOn and set to null by stopPeriodicAmIOn. The callback
     * listener checks it for null, so a test result arriving after the stop posts nothing.
     */
    private AmIOnHandler amIOnHandler;
    private AmIOnTester amIOnChecker;
    /**
     * Number of AmIOn tests run since the last startPeriodicAmIOn. The handler increments it
     * before each test, and the callback compares it against 1.
     */
    private int trialCount=0;

    public AmIOnFailedState (ConnectionManager connMgr)
    {
        super("AmIOnFailedState", connMgr);
    }
    
    private class AmIOnCallbackListener implements AmIOnTester.Listener
    {
        @Override
        public void onTestAmIOnCallback(AmIOnTester.ConnectionState state, int status)
        {
            // The status argument is not used. A CONNECTED result is routed through the handler as
            // message 2 instead of calling sendConnectedEvent directly, so the event is posted
            // from the handler's thread.
            if (state == AmIOnTester.ConnectionState.CONNECTED)
            {
                ConnectionLogger.info(label, "AmIOn is true, sending connected event");
                if (amIOnHandler != null)
                {
                    amIOnHandler.sendEmptyMessage(2);
                }                
            }
            else
            {
                // Trace: startPeriodicAmIOn sets trialCount to 0, and the handler raises it to 1
                // before the first test, so when that test fails, 1 < 1 is false and nothing more
                // is scheduled. A 30 second retest happens only if a failed result arrives while
                // trialCount is still 0.
                if (trialCount < 1)
                {
                    ConnectionLogger.info(label, "AmIOn is false, will check after 30 seconds, current test counter:", trialCount);
                    if (amIOnHandler != null)
                    {
                        amIOnHandler.sendEmptyMessageDelayed(1, 30000);
                    }
                }
                else
                {
                    ConnectionLogger.info(label, "maximum AmIOn trials elapsed, will not test AmIOn further");
                }
            }
        }
    }
    
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that calls startPeriodicAmIOn. Message 1 runs a test, message 2 sends the connected event,
     * and any other code is ignored.
     */
    private class AmIOnHandler extends Handler
    {
        @Override
        public void handleMessage (Message msg)
        {
            switch (msg.what)
            {
            case 1:
                // Counted before the test starts, so the callback for this test already sees the
                // raised count.
                trialCount++;
                ConnectionLogger.info(label, "testing AmIOn start...");
                amIOnChecker.testConnection(appContext, 119);
                break;
            case 2:
                sendConnectedEvent();
                break;
            }
        }
    }

    /**
     * 
     * @param connectionEvent connection event instance
     */
    private void handleAmIOnFailed(ConnectionEvent connectionEvent)
    {
        
        // The payload network must be a WifiNetwork; otherwise the cast throws ClassCastException.
        WifiNetwork network = (WifiNetwork)connectionEvent.getNetwork();
        ConnectionLogger.info(label, "AmIOn failed for network: ", network.ssid);      
        
        ConnectionTrigger connTrigger = connectionEvent.getConnectionMode();
        boolean initiateDisconnect = false;
        // iPass-identified networks are demoted and not retested here. Only an AUTO_CONN trigger
        // also asks for a disconnect; other triggers leave the link as it is.
        if (network.isIpassIdentifiedNetwork())
        {            
            if (connTrigger == ConnectionTrigger.AUTO_CONN)
            {
                initiateDisconnect = true;
            }
            
            recordConnectionEvent(network, ConnectionManager.SwitchType.DEMOTE);   
            if (initiateDisconnect)
            {
                ConnectionLogger.info(label, "Initiating disconnect as connectionMode= ", connTrigger);
                DisconnectRequestEvent dre = new DisconnectRequestEvent(connTrigger, (WifiNetwork)connectionEvent.getNetwork()); 
                // Carries this state's accumulator into the disconnect flow.
                dre.setAccumulator(accumulator);                      
                super.postEvent(dre);          
            }            
        }
        else
        {
            //perform amiOn test for a non-ipass network
            startPeriodicAmIOn();
        }
            
    }
    
    /**
     * Utility method to save the connection information in event accumulator
     * for later storage when connection closes
     * @param connEvent connection event instance
     * @param accumulator accumulator instance
     */
    private void storeConnectionInfo (ConnectionEvent connEvent, CompositeAccumulator accumulator)
    {
        // add connection related info in accumulator
        ConnectionAccumulatorHelper.getInstance(appContext).setConnectionInfo(
                (WifiNetwork)connEvent.getNetwork(),
                connEvent.getConnectionMode(), appContext,
                accumulator, connManager.getCurrentSessionId());        
    }
    
    private void addConnectionEndAccumulators (WifiNetwork network, ConnectionTrigger connMode)
    {
        // Only OS-initiated or uninitialized connections record the current session id as
        // baseSessionId.
        if (connMode == ConnectionTrigger.OS_CONN || connMode == ConnectionTrigger.UNINITIALIZED)
        {
            super.addLeafAccumulator(new LeafAccumulator("baseSessionId", connManager.getCurrentSessionId()));
        }
        // Sets the end-of-connection status before the end timestamps, which are stored both as
        // formatted time and as epoch milliseconds.
        setConnectionStatus(Integer.parseInt("0"), 19106);
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        super.evaluatePossibleFalsePositive(network);
    }
    @Override
    public void onEnter()
    {
        // The order matters: end data is accumulated and AMION_FAILED is broadcast before
        // handleAmIOnFailed, which may post a disconnect request or start the retest timer.
        super.onEnter();
        ConnectionEvent inputEvent = (ConnectionEvent)super.getPayload();        
        ConnectionTrigger connMode = inputEvent.getConnectionMode();
        WifiNetwork network = (WifiNetwork)inputEvent.getNetwork();
        addConnectionEndAccumulators(network, connMode);
        broadcastConnectionEvent(com.sollevel.credentials.ConnectionEvent.AMION_FAILED, network);
        handleAmIOnFailed(inputEvent);
    }
    
    @Override
    public void onExit()
    {
        super.onExit();
        ConnectionEvent inputEvent = (ConnectionEvent)super.getPayload();        
        WifiNetwork network = (WifiNetwork)inputEvent.getNetwork();
        // The stop is skipped when supportsAuthentication returns true, so the handler and tester
        // are torn down only for the other networks.
        if (!network.supportsAuthentication())
        {
            ConnectionLogger.info(label, "stopping periodic AmIOn check for network: ", network.ssid);
            stopPeriodicAmIOn();
        }
    }
    
    protected void sendConnectedEvent()
    {
        try
        {
            // Rebuilds the connected event from the state's payload, which is still the event
            // received on entry. A separate AMION_RETRY accumulator, filled by
            // storeConnectionInfo, is used instead of the state's own.
            ConnectionEvent inputEvent = (ConnectionEvent)super.getPayload();            
            ConnectionTrigger connMode = inputEvent.getConnectionMode();
            WifiNetwork network = (WifiNetwork)inputEvent.getNetwork();
            AuthMethod strictestPortal = network.getAccessType();     
            
            CompositeAccumulator accumulator = ConnectionAccumulatorHelper.getInstance(
                    appContext).getAccumulator(ConnectionAccumulatorHelper.AccumulatorTrigger.AMION_RETRY);    
            
            storeConnectionInfo (inputEvent, accumulator);
            connManager.setAppVisibilityDuringConnection(network, connMode);
            // Resets the network's auth record iteration before reporting it as connected.
            network.resetAuthRecordIteration();
            
            int eventType;
            // The event type depends only on whether the connection was OS-triggered; every other
            // trigger gets 23000.
            if (connMode == ConnectionTrigger.OS_CONN)
            {
                eventType = 14407;
            }           
            else
            {
                eventType = 23000;
            }
            
            // The network's access type is passed as the portal auth method, with AM_I_ON as the
            // captive portal state and no extra data.
            WifiConnectedEvent wce = new WifiConnectedEvent(eventType, 
                    connMode, strictestPortal, network, CaptivePortalState.AM_I_ON, null);        
            
            wce.setAccumulator(accumulator);        
            super.postEvent(wce);  
        }
        catch (Exception ex)
        {
            // Any exception is logged and swallowed, so a failure here posts no event and the
            // machine stays in this state.
            ConnectionLogger.error(label, "error while sending connected event: ", ex.getMessage());
        }
    }
    
    /**
     * Starts a timer for 30 seconds to perform periodic AmIOn check. 
     * The counter will be reset to 0 so that successive attempts after a new network connection 
     * are initiated properly.
     */
    protected void startPeriodicAmIOn ()
    {
        trialCount = 0;
        
        // The tester and its listener are created once and reused across starts until
        // stopPeriodicAmIOn clears them.
        if (amIOnChecker == null)
        {
            amIOnChecker = new AmIOnTester();
            AmIOnCallbackListener listener = new AmIOnCallbackListener();        
            amIOnChecker.registerCallback(listener);
        }
        
        if (amIOnHandler == null)
        {
            amIOnHandler = new AmIOnHandler(); 
        }
        
        // The first test runs 30000 ms (30 seconds) after this call, not immediately.
        amIOnHandler.sendEmptyMessageDelayed(1, 30000);
        ConnectionLogger.info(label, "initiated periodic AmIOn check...");
    }
    
    /**
     * Stops the periodic AmIOn check and removes the callback listener
     */
    protected void stopPeriodicAmIOn ()
    {
        if (amIOnHandler != null)
        {
            // Only pending test messages (what 1) are removed. The field is then nulled so that a
            // late callback cannot schedule through it.
            amIOnHandler.removeMessages(1); 
            amIOnHandler = null;
        }
        
        if (amIOnChecker != null)
        {
            amIOnChecker.unregistercallback();
            amIOnChecker = null;
        }        
    }

}
