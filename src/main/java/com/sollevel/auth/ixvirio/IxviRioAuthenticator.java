/*
 * Delegates login and logout to DsHelper and turns the returned status broadcasts into
 * authenticator events. The constructor registers a receiver for three actions. A login status
 * records connection status in the accumulator and broadcasts an OMAuthenticatorEvent; a result of
 * 106 sends its terms text instead. A login-started action records the sequence number, and a
 * logout always reports code 20. The accumulator given to setAccumulator is shared by every record
 * method, and uninitialize undoes the constructor's registration.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AmIOnResponse;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.device.TimeUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.l.logging.ConnectionLogger;

public class IxviRioAuthenticator implements DsAuthenticator, ServiceConnection {
    private static String LOG_TAG = "OM.DSAuthenticator";

    private DsHelper dsManager;
    private CompositeAccumulator accumulator;
    private Context context;
    /**
     * Set on each login from the AmIOnResponse and read when a failure code is mapped to a status
     * code, so it reflects the most recent login call.
     */
    private boolean inheritedConnection = false;
    
    public IxviRioAuthenticator(Context ctx) {
        dsManager = DsHelper.getInstance(ctx);
        context = ctx;

        // Registration of broadcast receiver to listen for authentication status messages from IxviRio
        IntentFilter filter = new IntentFilter();
        // Field initializers run before the constructor body, so intentReceiver is already
        // assigned when it is registered below, even though it is declared later.
        filter.addAction("com.iPass.intent.DSLoginStatus");
        filter.addAction("com.iPass.intent.DSLogoutStatus");
        filter.addAction("com.iPass.intent.DS.login_started");
        // From API 33, a dynamically registered receiver must declare whether other apps may send
        // to it; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(intentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(intentReceiver, filter);
        }
    }

    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
    
        private void handleSequenceExtra(Intent intent) {
            // A missing extra reads as -1, and only positive sequences are recorded, so 0 and
            // negative values are dropped.
            long sequence = intent.getLongExtra("sequence", -1);
            ConnectionLogger.i(LOG_TAG, "EXTRA_HOTSPOTLOGIN_SEQUENCE: " + sequence);
            // Record the sequence in the accumulator, if found
            if (sequence > 0) {
                String sequenceString = String.valueOf(sequence);
                recordLoginSequence(sequenceString);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) 
                return;
            String action = intent.getAction();
            ConnectionLogger.i(LOG_TAG, "onReceive: ", intent.getAction());

            if (action.equals("com.iPass.intent.DSLoginStatus")) {
				// Handle the login result
                int resultCode = intent.getIntExtra("results", 0);
                // A missing results extra reads as 0, which goes to notifyConnectionManager and
                // maps to status 18100.
                ConnectionLogger.i(LOG_TAG, "EXTRA_LOGIN_RESULT: " + resultCode);
                // Result 106 skips both sequence recording and the accumulator update,
                // broadcasting only the code and the terms text.
                if (resultCode == 106) { // for T & C message
                    String tcContent = intent.getStringExtra("tcmessage");
                    ConnectionLogger.i(LOG_TAG, "EXTRA_TC_MESSAGE: " + tcContent);
                    notifyConnectionManagewithTC(resultCode, tcContent);

                } else {

                    handleSequenceExtra(intent);

                    notifyConnectionManager(resultCode);
                }

             } else if(action.equals("com.iPass.intent.DSLogoutStatus")) {
                // Handle the logout result
                int resultCode = intent.getIntExtra("results", 0);
                ConnectionLogger.i(LOG_TAG, "EXTRA_LOGOUT_RESULT: " + resultCode);
                // The logout result is only logged; the broadcast always uses code 20.
                notifyDisconnect(20);
            } else if (action.equals("com.iPass.intent.DS.login_started")) {
                handleSequenceExtra(intent);
            }
        }
    };

    /**
     * Adds four leaves; all are skipped while no accumulator has been set.
     */
    private void recordConnectionStatus(int connStatus, String connDescription) {
        if (accumulator != null) {
            accumulator.addLeafAccumulator(
                new LeafAccumulator("connectionStatusCode", 
                String.format("%d", connStatus)));
            ConnectionLogger.i(LOG_TAG, "SQM_CODE: ", connStatus);
            accumulator.addLeafAccumulator(
                new LeafAccumulator("connectionStatus", connDescription));
            accumulator.addLeafAccumulator(
                new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
            accumulator.addLeafAccumulator(
                new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        }
    } 

    /*
     * Record the IxviRio login sequence to the accumulator
     */
    private void recordLoginSequence(String dsLoginSequence) {
        if (accumulator != null && dsLoginSequence != null) {
            accumulator.addLeafAccumulator(
                new LeafAccumulator("dsLoginSequence", dsLoginSequence));
        }
    }

    /**
     * Only codes 50 to 53 count as connection failures.
     */
    private boolean isConnectionFailureCode(int code) {
        switch(code) {
            case 50:
            case 51:
            case 52:
            case 53:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns 18407 when the last login call set inheritedConnection, otherwise 18050.
     */
    private int getConnectionResultCode() {
        // add tags to match SQM connectivity status codes for connection situation "Device Scape inherited connection"
        int connectionStatus = 18050;
        if( inheritedConnection ) {
            connectionStatus = 18407;
            ConnectionLogger.i(LOG_TAG, "DS inherited connection detected");
        }
        return connectionStatus;
    }

    @Override
    public void initialize() {
        ConnectionLogger.i(LOG_TAG,  "initialized DSAuthenticator");
    }

    @Override
    public void uninitialize() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this must run only once per instance.
        context.unregisterReceiver(intentReceiver);
        ConnectionLogger.i(LOG_TAG,  "uninitialized DSAuthenticator");
    }

    @Override
    public void login(AmIOnResponse amIOnResult) {
        ConnectionLogger.i(LOG_TAG, "DS login entry");
        // Reset first, so a null response means not inherited instead of keeping the previous
        // login's value.
        inheritedConnection = false;
        if (amIOnResult != null ) {
            inheritedConnection = amIOnResult.isLoginAfterAmIon();
        }
        dsManager.startLogin(inheritedConnection);
        ConnectionLogger.i(LOG_TAG, "DS login exit");        
    }
    
    @Override
    public void logoff(String ssid) {
        ConnectionLogger.i(LOG_TAG, "DS logout entry");        
        dsManager.logout();
        ConnectionLogger.i(LOG_TAG, "DS logout exit");        
    }

    @Override
    public void setTLSProtocols(String[] tlsProtocolList) {
        // not used
    }

    @Override
    public void setAllowedInSecureLogin(boolean allowed) {
        // not used
    }

    @Override
    public void setAuthTimeout(int seconds ) {
        // not used
    }

    @Override
    public void setAuthRetryEnabled(boolean enable) {
        // not used
    }

    @Override
    public void setUserCreds(String publicKey, String decryptedCredentials, boolean getRandomPassword) {
        // not used
    }

    protected void notifyConnectionManager(int actionCode) {
        // check if this is a login error 
        String connDescription = "0";
        // Trace: actionCode 52 with inheritedConnection true gives description "1" and status
        // 18407, so updateLocation runs before recording. actionCode 10 keeps "0" and 18100 and
        // skips updateLocation. The event is broadcast in every case, after recording.
        int connectionStatusCode = 18100; // We didn't ask for connection
        if (isConnectionFailureCode(actionCode)) {
            connDescription = "1";
            connectionStatusCode = getConnectionResultCode();
        }

        // Both values come only from getConnectionResultCode, so location is updated only for
        // failure codes 50 to 53.
        if (connectionStatusCode == 18407 ||
                connectionStatusCode == 18050) {
            dsManager.updateLocation();
        }
        recordConnectionStatus(connectionStatusCode, connDescription);

        // notify ConnectionManager about authentication status        
        OMAuthenticatorEvent consolidatedEvent = new OMAuthenticatorEvent(new DSAuthNotification(actionCode));
        EventCenter.getInstance().broadcast(consolidatedEvent);
    }
    
    /**
     * Unlike notifyConnectionManager, this records nothing in the accumulator.
     */
    protected void notifyConnectionManagewithTC(int actionCode, String tcMessage) {
        // notify ConnectionManager with T&C message
        OMAuthenticatorEvent consolidatedEvent = new OMAuthenticatorEvent(new DSAuthNotification(actionCode, tcMessage));
        EventCenter.getInstance().broadcast(consolidatedEvent);                
    }

    protected void notifyDisconnect(int actionCode) {
        OMAuthenticatorEvent consolidatedEvent = new OMAuthenticatorEvent(new DSAuthNotification(actionCode));
        // notify ConnectionManager about disconnect        
        EventCenter.getInstance().broadcast(consolidatedEvent);
    }
    
    // ServiceConnection overrides
    @Override
    public void onServiceConnected(ComponentName comp, IBinder binder) {
        ConnectionLogger.i(LOG_TAG, "service connected");
    }
    
    @Override
    public void onServiceDisconnected(ComponentName comp) {
        ConnectionLogger.i(LOG_TAG,"service disconnected");
    }

    @Override
    public void setAccumulator(CompositeAccumulator accm) {
        // Replaces the accumulator used by every record method; null turns recording off.
        accumulator = accm;
    }
}
