package com.sollevel.conn.states;

import android.content.Context;

import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.AmIOnProbeResultEvent;
import com.sollevel.conn.event.ConfigEvent;
import com.sollevel.conn.event.PreAuthProbeEvent;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.WifiAction;
import com.sollevel.device.CredentialUtil;
import com.sollevel.device.StringUtils;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.notify.AcaMigrationCallback;
import com.sollevel.provisioning.model.ProfileRecord;
import com.sollevel.provisioning.model.StatusFlags;
import com.sollevel.preauth.PreAuthProcessor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * During the pre auth state, pre auth action is decided depending upon the
 * preAuth probe response.
 * 
 *  NOTE:
 * 
 *  The following preauth commands are handled:
 *      useAuth: <authentication method>
 *      blacklist: 
 *      showNotification:  
 */

public class PreAuthState extends BaseConnectionState 
{
    private PreAuthProcessor preAuthManager;

    public PreAuthState(ConnectionManager stateMachine)
    {
        super("PreAuthState", stateMachine);
        preAuthManager = PreAuthProcessor.getInstance(appContext);
    }

    /**
     * executePreAuthAction is responsible for executing the pre auth command action.
     * 
     * returns the result depends upon the success/failure of the preAuth
     * action.
     */
    private StatusFlags executePreAuthAction(WifiNetwork wifiNetwork, ProfileRecord pr) 
    {
        StatusFlags verified  = null;
        String ssid = wifiNetwork.ssid;

        try 
        {
            verified = runPreAuthCommand(pr, wifiNetwork, ssid);
            // The network keeps the preauth action only when the command was processed.
            if (verified != null && verified.active)
            {
                wifiNetwork.setPreAuthAction(pr);
            }
        } 
        catch (Exception e) 
        {
            ConnectionLogger.i(label, e.getMessage());
        }

        return verified;
    }
    /**
     * runPreAuthCommand executes the preauth command action of the profile record.
     *
     *  The active flag is set to true if the preauth command was processed.
     *
     * @param pr profile record holding the preauth command
     * @param wifiNetwork network associated with preauth action. 
     * @param ssid network name used for logging
     * 
     * @return status flags of the processed preauth command.
     */
    private StatusFlags runPreAuthCommand(ProfileRecord pr, WifiNetwork wifiNetwork, String ssid) 
    {
        StatusFlags sprops = new StatusFlags();
        // A null command throws and is caught by executePreAuthAction.
        String command = pr.credentials.command;
        String value   = pr.credentials.value;

        // go through the list of auth records, enable the one that matches value.
        if (command.equalsIgnoreCase("useAuth")) 
        {
            ConnectionLogger.i(label, "PreAuth Command: ",command," value: ",value, " on network: ",ssid);
            // active is false when no enabled record matches value, so the action is not stored on
            // the network.
            sprops.active = enableMatchingAuthRecords(wifiNetwork, command, value);
            
        } 
        else if (command.equalsIgnoreCase("blacklist")) 
        {
            ConnectionLogger.i(label, "PreAuth Command: ",command, "on network: ",ssid);
            // Blacklist only marks the command active; verified stays unset, so login still
            // follows.
            sprops.active = true;
        } 
        else if (command.equalsIgnoreCase("showNotification")) 
        {
            ConnectionLogger.i(label, "PreAuth Command: ",command, "on network: ",ssid);
            // Alert the user with a dialog
            showPreAuthNotification(pr, sprops);
            sprops.active = true;
        } 
        else 
        {
            // An unknown command returns flags with active left unset, so the action is not
            // stored.
            ConnectionLogger.w(label, "executePreAuthAction: invalid preauth command: ",command);
        }

        return sprops;
    }

    private void postWalledGarden(AmIOnProbeResultEvent probeResult) 
    {
        WalledGardenEvent waveEvent = new WalledGardenEvent(probeResult.getConnectionMode(), 
                (WifiNetwork)probeResult.getNetwork());
        waveEvent.setAccumulator(accumulator);
        super.postEvent(waveEvent);
    }

    private void postConnectionFailed(AmIOnProbeResultEvent probeResult, WifiAction nextAction)
    {
        ConnectionFailedEvent failedEvent = new ConnectionFailedEvent(probeResult.getConnectionMode(),
                (WifiNetwork)probeResult.getNetwork(), nextAction);
        failedEvent.setAccumulator(accumulator);
        super.postEvent(failedEvent);
    }

    /**
     * showPreAuthNotification asks the notifications callback to alert the user with a dialog.
     * The method also interprets the next command of the profile record.
     * 
     * @param pr profile record holding the preauth command
     * @param statusFlags whether to proceed for login etc..
     */
    private void showPreAuthNotification(ProfileRecord pr, StatusFlags statusFlags) 
    {
        AmIOnProbeResultEvent probeResultEvent = (AmIOnProbeResultEvent)super.getPayload();
        AcaMigrationCallback notifyCallback = probeResultEvent.getNotificationsCallback();
        if (notifyCallback != null)
        {
            // Type 1 with the command value as text; nothing is shown when the payload has no
            // callback.
            notifyCallback.showNotification(1, pr.credentials.value, null);
        }
        
        String nextCommand = pr.credentials.nextCommand; 
        // With no next command verified stays unset and onEnter proceeds to login.
        if (!StringUtils.isNullOrEmpty(nextCommand)) 
        {
            ConnectionLogger.i(label, "nextCommand is",nextCommand);
            
            if (nextCommand.equalsIgnoreCase("proceedToLogin")) 
            {
                // do nothing, it'll automatically proceed to login after cmd is executed.
                statusFlags.verified = false;
                
            } 
            else if (nextCommand.equalsIgnoreCase("disconnectNetwork")) 
            {
                WifiAction nextAction = WifiAction.DISCONNECT;
                // The failed event is posted here, and verified true keeps onEnter from also
                // posting a login event.
                postConnectionFailed(probeResultEvent, nextAction);
                statusFlags.verified = true;
                
            } 
            else if (nextCommand.equalsIgnoreCase("stayAssociatedToNetwork")) 
            {              
                WifiAction nextAction = WifiAction.ASSOCIATE;
                postConnectionFailed(probeResultEvent, nextAction);
                statusFlags.verified = true;
            } 
        }    
    }

    /**
     * can the application proceed to login    
     *     
     * @param trigger  connection trigger
     * @param wifiNetwork wifi network
     * @return true if the app can proceed to login else false.
     */
    private boolean canProceedToLogin(Context appContext, ConnectionTrigger trigger, WifiNetwork wifiNetwork, Credentials credentials)
    {
        boolean authAction = true;

        // Only OS-triggered connections to networks needing a username and password are checked;
        // every other case may log in.
        if (trigger == ConnectionTrigger.OS_CONN && wifiNetwork.requiresUsernamePassword())
        {
            boolean isCredentialSet = CredentialUtil.areCredentialsSet(appContext, credentials);
            // Credentials supplied through the API count as present even when not stored.
            if (!isCredentialSet && (!credentials.isCredentialsFromAPI())) 
            {
                authAction = false;
                ConnectionLogger.e(label, "will not proceed to Login as credentials are missing");
            }
        }
        return authAction;
    }

    /**
     * If an enabled auth record matches authMethodName, disables all the other
     * auth records of the network.
     * 
     * @param wifiNetwork  the WifiNetwork object as found in the ConnectionManager
     * @param action  request action, typically &quot;useAuth&quot;
     * @param authMethodName  the name or &quot;value&quot; of the AuthMethod 
     * @return boolean
     * true if the specified authMethodName matches an AuthRecord within the Directory,
     * false otherwise
     */
    private boolean enableMatchingAuthRecords(WifiNetwork wifiNetwork, String action, String authMethodName)
    {
        boolean newMethodEnabled = false;
        AuthRecordList authRecords = wifiNetwork.getAuthRecords();
        if (authRecords != null)
        {
            ArrayList<AuthRecord> itemsToDisable = new ArrayList<AuthRecord>();
            for (int i= 0; i <  authRecords.size(); i++){
                AuthRecord rec = authRecords.get(i);
                if (rec != null)
                {
                    // Matching is by prefix: a value of "abc-1" matches a record whose method is
                    // "abc". Disabled records never match and are added to the disable list.
                    if (rec.isEnabled() && authMethodName.startsWith(rec.getNwRecord().getAuthMethod()))
                    {
                        String recIdString = rec.getNwRecord().getDirectoryId();
                        ConnectionLogger.i(label, "NwRecord ID:",recIdString,"authMethod: ",rec.getAuthMethod(),"enabled");
                        newMethodEnabled = true;
                    }   else {
                        itemsToDisable.add(rec);
                    }
                }
            }
            // Nothing is disabled unless at least one record matched, so an unknown method leaves
            // the records as they were.
            if (newMethodEnabled)   // disable every record that does not match
            {
                Iterator<AuthRecord> iter = itemsToDisable.iterator();
                while (iter.hasNext())
                {
                    AuthRecord item = iter.next();
                    String recIdString = item.getNwRecord().getDirectoryId();
                    item.setEnabled(false);
                    ConnectionLogger.i(label, "NwRecord ID:",recIdString,"authMethod: ",item.getAuthMethod(),"disabled");
                }
            } else {
                ConnectionLogger.i(label, "authMethod:",authMethodName,"is not configured in directory,will ignoring pre-auth action");
            }
        }
        
        return newMethodEnabled;
    }
    
    protected void initiateLogin(Context appContext, WifiNetwork network, HttpResponse2 httpResponse) 
    {
        AmIOnProbeResultEvent probeResult = (AmIOnProbeResultEvent) super.getPayload();
        ConnectionTrigger connectionMode = probeResult.getConnectionMode();
        boolean authAction;
        Credentials credentials = probeResult.getCredentials();
        boolean DSLoginAfterAmIon = probeResult.getDSLoginAfterAmIon();
        
        authAction = canProceedToLogin(appContext, connectionMode, network, credentials);
        if (!authAction)
        {
            // Missing credentials end this attempt as a walled garden rather than a login.
            postWalledGarden(probeResult);
        }
        else
        {
            /*
             * By this point the network should have the authrecords updated after 
             * pre-auth rules are done with check.
             * Proceed to Login.          
             */
            ConfigEvent amionEvent = probeResult.getAmIOnResult();
            // The http response is null when no preauth probe ran.
            WaitForThemisStatusEvent loginEvent = new WaitForThemisStatusEvent(connectionMode, network, credentials, amionEvent,httpResponse);
            loginEvent.setAccumulator(accumulator);
            loginEvent.setDSLoginAfterAmIon(DSLoginAfterAmIon);
            super.postEvent(loginEvent);
        }
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLogger.i(label, "PreAuthEvent Received");
        AmIOnProbeResultEvent probeResult = (AmIOnProbeResultEvent) super.getPayload();

        if ( probeResult == null )
        {
            ConnectionLogger.e(label, "received null payload - preauth failure");
            return;
        }

        WifiNetwork wifiNetwork = (WifiNetwork)probeResult.getNetwork();
        broadcastConnectionEvent(ConnectionEvent.PRE_AUTH, wifiNetwork);

        ConnectionTrigger connectionMode = probeResult.getConnectionMode();
        // Forced connections turn offloading on and auto connections disable Themis probe auth
        // records before any preauth command runs.
        switch(connectionMode){
        case FORCED_CONN:
            wifiNetwork.setOffloadingState(appContext, true);
            break;
        case AUTO_CONN:
            wifiNetwork.disableThemisProbeAuthRecords();
            break;
        default:
            break;
        }
        
        PreAuthProbeEvent preAuthResult = probeResult.getPreAuthProbeResult();
        if (preAuthResult != null && preAuthResult.getProbeRequired())
        {
            ProfileRecord pr = null;
            StatusFlags verified = null;
            pr = preAuthManager.getPreAuthAction(wifiNetwork.ssid,wifiNetwork.bssid,preAuthResult.getHttpResponse());
            
            if (pr != null)
            {
                verified = executePreAuthAction(wifiNetwork, pr);
            }
            
            // Login is skipped only when a next command already posted a failed event.
            if ((verified != null && verified.verified) == true)
            {
                /*
                 * A connection failed event was already posted for the next command.
                 */
                ConnectionLogger.i(label, ",PreAuth result=> Do not proceed for login");
            }
            else
            {            
                initiateLogin(appContext, wifiNetwork, preAuthResult.getHttpResponse());
            }           
        }
        else
        {
            ConnectionLogger.i(label, "PreAuth probe not required");
            initiateLogin(appContext, wifiNetwork, null);
        }        
    }
}
