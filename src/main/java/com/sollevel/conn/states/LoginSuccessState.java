package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.ConnectivityEvent;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.event.LoginResultEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.l.logging.ConnectionLogger;

/**
 * Login success state.
 * Once moved to this state it means the auth succeeded.
 */

public class LoginSuccessState extends BaseConnectionState 
{
    public LoginSuccessState(ConnectionManager stateMachine)
    {
        super("LoginSuccessState", stateMachine);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // The payload is expected to be a LoginResultEvent; any other type throws
        // ClassCastException here.
        LoginResultEvent event = (LoginResultEvent)getPayload();
        if (event == null)
        {
            ConnectionLogger.e(label, "received null payload instance during login success");
            return;
        }
        WifiNetwork wifiNetwork = (WifiNetwork)event.getNetwork();
        int loginResult = event.getLoginResult();
  
        // Observers hear LOGIN_SUCCESS before the follow-up event is posted.
        broadcastConnectionEvent(ConnectionEvent.LOGIN_SUCCESS, wifiNetwork, loginResult);
        processSuccessResult(event);
    }

    /**
     * Posts a QoE check event or, when no QoE check is needed, a Wi-Fi connected event.
     * 
     * @param result login result payload
     */
    protected void processSuccessResult(LoginResultEvent result)
    {
        WifiNetwork wifiNetwork = (WifiNetwork) result.getNetwork();
        int loginResult = result.getLoginResult();
        ConnectionTrigger connectionMode = result.getConnectionMode();
        AuthMethod authMethod = result.getAuthMethod(); 
        int status = 0;
        ConnectivityEvent event;
  
        // Check to see if we have to do the QoE check for the Wifi Network
        if (wifiNetwork.getManagedQoEFlag()) 
        {
            QoECheckEvent qoeEvent = new QoECheckEvent(loginResult, connectionMode,
                           authMethod, wifiNetwork, CaptivePortalState.LOGIN_SUCCESS);
            qoeEvent.setAccumulator(accumulator);
            event = qoeEvent;
        }
        else 
        {
            // QoE check is not required
            connManager.evaluate(true);
            WifiConnectedEvent wifiConnectedEvent = new WifiConnectedEvent(loginResult, connectionMode,
                    authMethod, wifiNetwork, CaptivePortalState.LOGIN_SUCCESS, new Integer(status));
            wifiConnectedEvent.setAccumulator(accumulator);
            event = wifiConnectedEvent;
        }

        // Exactly one event is posted: the QoE check or the Wi-Fi connected event, each carrying
        // this state's accumulator.
        super.postEvent(event);
    }
}
