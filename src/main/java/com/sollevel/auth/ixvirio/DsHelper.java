/*
 * Drives a hotspot login SDK from one shared instance: it starts login and logout on a worker
 * thread, turns the SDK's local broadcasts into result codes, and rebroadcasts outcomes to the app
 * as intents. Login results travel from HotspotReceiver to the main-thread Handler, where
 * AuthResultHandler either broadcasts them at once or, for non-final codes, runs a connectivity
 * check first. An auth timer started before the login posts a timeout message to the same handler.
 * The fields workerThread, userInitiated, lastResult, authTimer and loginAborted are shared
 * between the calling thread, the worker thread and the main thread.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.core.SSID;
import com.cytaren.ds.OMDSHotspot;
import com.sollevel.auth.AuthTimeout;
import com.sollevel.auth.AuthTimeoutListener;
import com.sollevel.conn.NetworkTransport;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.config.DsPreferences;
import com.sollevel.credentials.DataSource;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.NamedThread;
import com.sollevel.device.Stopwatch;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.ticket.activation.ActivationLogger;

/**
 * Implements AuthTimeoutListener so that the AuthTimeout it creates in startAuthenticationTimer
 * can call back into onAuthTimeout.
 */
public class DsHelper implements AuthTimeoutListener
{
    /**
     * Actions of the intents this class broadcasts to the rest of the app; the extras below carry
     * the result code, the SDK sequence number and the terms text.
     */
    public static final String ACTION_DS_LOGIN_STARTED = "com.iPass.intent.DS.login_started";
    public static final String ACTION_DS_LOGIN_STATUS = "com.iPass.intent.DSLoginStatus";
    public static final String ACTION_DS_LOGOUT_STATUS = "com.iPass.intent.DSLogoutStatus";
    public static final String ACTION_DS_REG_DATA = "com.iPass.intent.DSRegData_Available";
    
    public static final String EXTRA_DS_SEQ_NO = "sequence";
    public static final String EXTRA_DS_RESULT = "results"; // DS Login or Logout Result
    public static final String EXTRA_DS_TC_MESSAGE = "tcmessage";
    
    public static final String LOG_TAG = "OM.DSHelper";
    
    /**
     * Lazily created by getInstance; the constructor registers receivers and listeners, so a
     * second instance would receive every SDK broadcast twice.
     */
    private static DsHelper instance = null;

    /**
     * Shared by login and logout, so only one of the two can run at a time; a new thread is
     * created only after the previous one is no longer alive.
     */
    private NamedThread workerThread;
    private Context context = null;
    private OMDSHotspot hotspot;
    private HotspotReceiver hotspotReceiver;
    /**
     * Set by startLogin and read on the main thread by AuthResultHandler to decide whether a
     * non-final result skips the connectivity check.
     */
    private boolean userInitiated = false;
    // lastResult is the last DS Login result, reported by the DS SDK, that required a connectivity check to be run,
    // i.e. not a final result. This result is broadcasted if connectivity is not confirmed. If its a 
    // user initiated login, we don't run a conn check and send the result right away. 
    // See isFinalResult
    private int lastResult;
    /**
     * Bound to the main Looper, so worker threads, the receiver and the auth timer can all hand
     * results to AuthResultHandler on the main thread.
     */
    private static Handler handler;
    /**
     * Non-null only while a timer is running; start, stop and logout all null it after stopping
     * it.
     */
    private AuthTimeout authTimer;
    /**
     * While true, AuthResultHandler drops every message; doHotspotLogin clears it before each
     * login attempt.
     */
    public static boolean loginAborted;
    /**
     * Passed as the timeout argument to AmIOnTester.testConnection in runConnectivityCheck.
     */
    private final int connectTestTimeout = 12;
    
    /**
     * The context from the first call is kept for the life of the instance; contexts passed in
     * later calls are ignored.
     */
    public static synchronized DsHelper getInstance(Context context)
    {
        if (instance == null) {
            instance = new DsHelper(context);
        }
        return instance;
    }

    /**
     * Sent when the SDK reports login started; the intent has no package set, unlike the
     * registration-data broadcast.
     */
    private void broadcastLoginStarted(long sequence)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DS_LOGIN_STARTED);
        intent.putExtra(EXTRA_DS_SEQ_NO, sequence);
        context.sendBroadcast(intent);
    }
    
    /**
     * Registration data is limited to this app's package via setPackage, so other apps cannot
     * receive it.
     */
    private void broadcastRegData(Bundle bundle)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DS_REG_DATA);
        intent.setPackage(context.getPackageName());
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }
    
    /**
     * A result that is not final requires AmIOn to run a connection test
     * to confirm the state of the wifi connection.
     * However, if it is a user initiated connection request,
     * the connection test is not run.
     * 
     * @param result
     * @return true if the result is final
     */
    private boolean isFinalResult(int result)
    {
        // Only 50, 51, 52 and 53 are final; 50 is the state mapped from LOGIN_SUCCESSFUL and 52
        // from LOGIN_NONE_REQUIRED. Any other code, such as 100 from LOGIN_FAILED or the timeout
        // code 18101, is non-final and leads to a connectivity check.
        return (result == 50) ||
                (result == 52 || (result == 53)
                || (result == 51));

    }

    /**
     * Used for the terms-acceptance state: the terms text is looked up for the network Wi-Fi is
     * currently connected to and sent with the result. No sequence extra is added.
     */
    private void broadcastLoginStatusWithTc(int result)
    {

        // A terms prompt ends this attempt, so the auth timer is stopped before any broadcast is
        // built.
        stopAuthenticationTimer();
        
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The broadcast is sent only when connection info is available and the SDK returns
        // non-null terms text; otherwise nothing is sent.
        if (wifiInfo != null) {
            SSID ssid = new SSID(wifiInfo);
            ConnectionLogger.info(LOG_TAG, "Getting TC for SSID=", wifiInfo.getSSID(), " and bssid=", wifiInfo.getBSSID());            
            String TCMessage = _getTC(ssid);
        
            if (TCMessage != null) {
                ConnectionLogger.info(LOG_TAG, "TC =", TCMessage);
                Intent intent = new Intent();
                intent.setAction(ACTION_DS_LOGIN_STATUS);
                intent.putExtra(EXTRA_DS_RESULT, result);
                intent.putExtra(EXTRA_DS_TC_MESSAGE, TCMessage);
                context.sendBroadcast(intent);
            }
        }

      }
    
    /**
     * Stops the auth timer without the registration check that stopAuthenticationTimer applies,
     * then broadcasts the code returned by hotspotDisconnect.
     */
    private void broadcastLogoutStatus(int result)
    {
        if (authTimer != null)
        {
            authTimer.stop();
            authTimer = null;
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_DS_LOGOUT_STATUS);
        intent.putExtra(EXTRA_DS_RESULT, result);
        context.sendBroadcast(intent);
    }
    
    
    /**
     * Receives the AmIOnTester outcome started by runConnectivityCheck and turns it into the final
     * login broadcast.
     */
    private class ConnectivityCheckCallback implements AmIOnTester.Listener
    {
        @Override
        public void onTestAmIOnCallback(AmIOnTester.ConnectionState isConnected, int timeTaken)
        {
            int resultToBroadcast;
            if (isConnected == AmIOnTester.ConnectionState.CONNECTED)
            {
                ConnectionLogger.info(LOG_TAG, "login fail connectivity check amIon result: CONNECTED");
                // A working connection overrides the SDK result: for example lastResult 100 with
                // CONNECTED is broadcast as 50.
                resultToBroadcast = 50;
            } else
            {
                ConnectionLogger.info(LOG_TAG, "login fail connectivity check amIon result: Not connected");
                // Not connected, so the stored non-final SDK code is broadcast unchanged, with
                // sequence 0.
                resultToBroadcast = lastResult;
            }
            broadcastLoginStatus(resultToBroadcast, 0);
        }
    }
    /**
     * Forwards non-null connection progress events from EventCenter to onConnectionEvent.
     */
    private class ConnectionEventListener extends EventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            if (event != null) {
                onConnectionEvent(event);
            }
        }
    }
    /**
     * Private so that getInstance is the only way in; the constructor subscribes to events,
     * creates the SDK object and registers the receiver.
     */
    private DsHelper(Context context)
    {
        this.context = context;
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectionEventListener());

        hotspot = new OMDSHotspot(this.context); 

        // The handler is created before the receiver is registered, because handleHotspotState
        // posts its results to it.
        handler = new Handler(Looper.getMainLooper(), new AuthResultHandler());
        hotspotReceiver = new HotspotReceiver();
        // From here on, SDK broadcasts reach handleIntent through LocalBroadcastManager.
        hotspotReceiver.register();
        ActivationLogger.info(LOG_TAG, "initialized DSHelper");
    }

    /**
     * Runs on the worker thread started by startLogin. It returns the SDK's login code, or -1 if
     * an exception is thrown; the login outcome itself arrives later as a broadcast.
     */
    private int doHotspotLogin()
    {
        int rc = -1; 
        try
        {
            ConnectionLogger.debug(LOG_TAG, "doHotspotLogin entry");
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Cleared before the timer starts so that results of this attempt are not dropped by
            // AuthResultHandler.
            loginAborted = false;
            startAuthenticationTimer();
            Stopwatch sw = new Stopwatch();
            sw.start();
            
            // The timer is already running here, so a call that runs past the timeout triggers
            // onAuthTimeout and a what=3 message.
            rc = hotspot.hotspotLogin(wifiManager);
            ConnectionLogger.debug(LOG_TAG, "doHotspotLogin Exit");
            
        } catch (Exception e)
        {
            ConnectionLogger.error(LOG_TAG, e);
        }
        return rc;
    }

    /**
     * Returns 153 or 151 after broadcasting a login status when preconditions fail, 255 if the
     * worker thread is busy, and 20 once the disconnect thread is started; the real outcome
     * arrives as ACTION_DS_LOGOUT_STATUS.
     */
    private int doHotspotLogout()
    {

        if (!isHotspotReady())
        {
            ConnectionLogger.error(LOG_TAG, "_dsHotspot not initialized, login aborted");
            broadcastLoginStatus(153, 0);
            return 153;
        }
       
        // The call proceeds if DS is registered or if the first connection is still pending; it is
        // refused only when neither holds.
        if (!DsPreferences.getInstance(context).isDsRegistered() && !DsPreferences.getInstance(context).isDsFirstConnection())
        {
            ConnectionLogger.error(LOG_TAG, "DSService registration pending, logout aborted");
            broadcastLoginStatus(151, 0);
            return 151;
        }

        // A thread object that has finished is simply replaced below; only a live one blocks the
        // call.
        if (workerThread != null)
        {
            // recreate workerThread if an object exists but the thread is not alive.
            if (workerThread.isAlive())
            {
                ConnectionLogger.error(LOG_TAG, "DSService thread in use, logout aborted");
                return 255;
            }
        }

        // Disconnect runs off the calling thread; an exception is only logged, so no logout status
        // is broadcast in that case.
        workerThread = new NamedThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    int status = hotspot.hotspotDisconnect();
                    ConnectionLogger.info(LOG_TAG, "hotspotDisconnect result=", status);
                    broadcastLogoutStatus(status);
                } catch (Exception e)
                {
                    ConnectionLogger.error(LOG_TAG,e.getMessage());
                }
            }
        });

        workerThread.start();
        return 20;
    }

    /**
     * A new tester and callback are made for each check, so overlapping checks each report through
     * their own ConnectivityCheckCallback.
     */
    private void runConnectivityCheck()
    {
        AmIOnTester amionTester = new AmIOnTester();
        amionTester.registerCallback(new ConnectivityCheckCallback());
        amionTester.testConnection(context, connectTestTimeout);
    }
    /**
     * retrieveRegData
     * Retrieves the DS registration data and broadcasts it.
     */
    private void retrieveRegData()
    {
         // Runs on the thread started by retrieveRegDataAsync, not on the main thread.
         ConnectionLogger.info(LOG_TAG, "retrieveRegData called");

        if(!isHotspotReady())
        {
            ConnectionLogger.error(LOG_TAG,"retrieveRegData: DS library was not initialized");
            return;
        }

        if (hotspot.is64Bit())
        {
            ConnectionLogger.info(LOG_TAG, "retrieving DS registration data on 64bit device.");
        }
        
        // The SDK is re-initialised with the stored context before any encoded value is read.
        hotspot.reinitHotspot(context);

        String sUuidEncoded = hotspot.hotspotUuidEncoded();
        String sSigEncoded = hotspot.hotspotSigEncoded();
        String sEncKeyEncoded = hotspot.hotspotEncKeyStrEncoded();
        String sKeyEncoded = hotspot.hotspotKeyStrEncoded();
        String sTypeEncoded = hotspot.hotspotTypeStrEncoded();
        String sModelEncoded = hotspot.hotspotModelEncoded();
        String sCountryEncoded = hotspot.hotspotCountryCodeEncoded();
        String sLocaleEncoded = hotspot.hotspotLocaleEncoded();

        // Bundle keys are the names receivers of ACTION_DS_REG_DATA read the encoded values by.
        Bundle data = new Bundle();

        data.putString("uuid", sUuidEncoded);
        data.putString("sig", sSigEncoded);
        data.putString("enckey", sEncKeyEncoded);
        data.putString("key", sKeyEncoded);
        data.putString("type", sTypeEncoded);
        data.putString("model", sModelEncoded);
        data.putString("country", sCountryEncoded);
        data.putString("locale", sLocaleEncoded);

        broadcastRegData(data);
        ConnectionLogger.info(LOG_TAG, "retrieveRegData Done");
    }

    /**
     * Passes the network name bytes and BSSID of the given SSID to the SDK and returns its terms
     * text, which may be null.
     */
    public String _getTC(SSID ssid)
    {
        String TCMessage = hotspot.hotspotGetTC(ssid.getBytes(), ssid.getBssid());
         ConnectionLogger.info(LOG_TAG, "TCMessage=", TCMessage);
         return TCMessage;
    }

    /**
     * startLogin
     * <p/>
     * Runs the DS login on a separate thread and returns immediately.
     * The DS Login result is broadcast through broadcastLoginStatus().
     *
     * @param userInitiated
     */
    int startLogin(boolean userInitiated)
    {
        // not initialized
        if (!isHotspotReady())
        {
            ConnectionLogger.info(LOG_TAG,"HotSpot is not initialized");
            broadcastLoginStatus(153, 0);
            return 153;
        }
        // Recorded before the registration check, so a refused call still changes how the next
        // non-final result is handled.
        this.userInitiated = userInitiated;
      
        if (!DsPreferences.getInstance(context).isDsRegistered() && !DsPreferences.getInstance(context).isDsFirstConnection())
        {
            ConnectionLogger.error(LOG_TAG, "DSService registration pending, login aborted");
            broadcastLoginStatus(151, 0);
            return 151;
        }

        // A live thread means a login or logout is in progress; 255 is returned without any
        // broadcast.
        if (workerThread != null)
        {
            // recreate workerThread if an object exists but the thread is not alive.
            if (workerThread.isAlive())
            {
                ConnectionLogger.error(LOG_TAG, "DSService thread in use, login aborted");
                return 255;
            }
        }

        // On API 21 and later the SDK first receives the DNS servers of the transport network; if
        // that network or its link properties are missing, the login is skipped and reportFailure
        // posts a result instead.
        workerThread = new NamedThread(new Runnable()
        {
            // Posts what=1 with code 255; being non-final, it is broadcast directly for
            // user-initiated logins or after a connectivity check otherwise.
            private void reportFailure()
            {
                // to ensure listeners still get a result
                // place on message queue so it is processed on the main thread
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = 255;
                handler.sendMessage(msg);
            }

            public void run()
            {
                // Below API 21 no DNS servers are passed and the login starts at once.
                if (DeviceIdentity.getAndroidSdkVersion() >= 21)
                {
                    Network network = NetworkTransport.getInstance(context).getTransportNetwork();
                    if (network != null)
                    {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if (linkProperties != null)
                        {
                            // Provide the DNS servers of the current LinkProperties
                            // on the thread performing the login
                            boolean status = hotspot.hotspotSetDnsServers(linkProperties.getDnsServers());
                            // The returned status is only logged; the login goes ahead whether or
                            // not the DNS servers were accepted.
                            ConnectionLogger.info(LOG_TAG, "hotspotSetDnsServers status=", status);
                        }
                        else
                        {
                            ConnectionLogger.error(LOG_TAG, "LinkProperties not available");
                            reportFailure();
                            return;
                        }
                    } else
                    {
                        ConnectionLogger.error(LOG_TAG, "Wifi TransportNetwork not Available");
                        reportFailure();
                        return;
                    }
                }
                // The returned code is not used here; results come back through HotspotReceiver
                // and the handler.
                doHotspotLogin();
            }

        });

        workerThread.start();
        // Returns 50 as soon as the thread is started, not the login outcome.
        return 50;
    }

    /**
     * uploadLogs()
     * <p/>
     * Uses the DS SDK to upload its logs.
     */
    void uploadLogs()
    {
        // not initialized
        if (!isHotspotReady())
        {
            ConnectionLogger.info(LOG_TAG, "HotSpot is not initialized");
            return;
        }

        // Uses its own thread rather than workerThread, so log uploads never block or get blocked
        // by a login or logout.
        NamedThread theThread = new NamedThread(new Runnable()
        {

            @Override
            public void run()
            {
                ConnectionLogger.info(LOG_TAG, "Calling hotspotUploadLogs");
                if (hotspot != null)
                {
                    hotspot.hotspotUploadLogs();
                }
            }
        });
        theThread.start();

    }

    /**
     * Sends the status result to any receivers.
     *
     * @param result
     */
    void broadcastLoginStatus(int result, long sequence)
    {
        // Send result to any receivers:
        Intent intent = new Intent();
        // A sequence of 0 is sent whenever no SDK sequence number is known, as for precondition
        // failures and connectivity-check results.
        intent.setAction(ACTION_DS_LOGIN_STATUS);
        intent.putExtra(EXTRA_DS_RESULT, result);
        intent.putExtra(EXTRA_DS_SEQ_NO, sequence);
        context.sendBroadcast(intent);
    }

    void updateLocation()
    {
        // The SDK location update is only requested while WifiUtil reports a connection; otherwise
        // nothing happens.
        if (WifiUtil.getInstance(context).isConnected())
        {
            hotspot.hotspotLocationUpdate();
        }
    }

    /**
     * Returns 153 when the SDK is not ready, 255 if doHotspotLogout throws, and otherwise
     * doHotspotLogout's code.
     */
    int logout()
    {
        // not initialized
        if (!isHotspotReady())
        {
            ConnectionLogger.info(LOG_TAG, "HotSpot is not initialized");
            broadcastLoginStatus(153, 0);
            return 153;
        }

        try
        {
            return doHotspotLogout();
        } catch (Exception e)
        {
            ConnectionLogger.error(LOG_TAG, "exception in logout:", e.getMessage());
            return 255;
        }
    }

    boolean isHotspotReady()
    {
        // Both a created SDK object and the SDK's own initialised flag are needed; every public
        // entry point checks this first.
        return ((hotspot != null) && hotspot.isHotSpotInitialized());
    }

    /**
    * Marks the hotspot as DS registered and stores its uuid.
    * 
    * @return 1 on success, -1 if the hotspot is not initialized
    */
    int setDsRegistered()
    {
        // A status broadcast of 153 is sent here even though this method returns -1 to its caller.
        if(!isHotspotReady())
        {
            ConnectionLogger.error(LOG_TAG,"SetDSRegistered: _dsHotspot not initialized, set tc aborted");
            broadcastLoginStatus(153, 0);
            return -1;
        }
        
        // The SDK is marked registered first, then its uuid is read and saved to DsPreferences.
        hotspot.hotspotSetDSRegistered();
        String uuid = hotspot.hotspotUuid();
        DsPreferences.getInstance(context).setUUID(uuid);
        ConnectionLogger.info(LOG_TAG,"HotspotRegistration set to Registered, uuid:",uuid);        
        return 1;
    }
	
    /**
     * Retrieve DS Reg Data asynchronously.
     *
     * @return int status
     */
    int retrieveRegDataAsync()
    {
         // not initialized
        if (!isHotspotReady())
        {
            ConnectionLogger.info(LOG_TAG, "HotSpot is not initialized");
            broadcastLoginStatus(153, 0);
            return 153;
        }
        
        // A local thread that hides the field of the same name, so reg data retrieval is not seen
        // as busy by login or logout.
        NamedThread workerThread = new NamedThread(new Runnable()
        {

            public void run()
            {
               // Exceptions are caught without logging; if retrieveRegData fails before
               // broadcasting, no ACTION_DS_REG_DATA is sent.
               try {
                   retrieveRegData();
               } catch (Exception theException)
               {  
               }
            }
        });
        
        workerThread.start();

        // Returned as soon as the thread starts; the data itself arrives as an ACTION_DS_REG_DATA
        // broadcast.
        return 151;
    }
    
    /**
     * stop auth timer.
     */
    protected void stopAuthenticationTimer()
    {
        // Mirrors startAuthenticationTimer, which starts no timer before registration, so there is
        // none to stop.
        if (!DsPreferences.getInstance(context).isDsRegistered())
        {
            ConnectionLogger.info(LOG_TAG, "auth timeout timer stop not required as DS is not yet registered");
            return;
        }
        
        if (authTimer != null)
        {
            authTimer.stop();
            authTimer = null;
            ConnectionLogger.info(LOG_TAG, "stopped authetication timeout timer");
        }
    
    }

    /**
     * Posts what=3 rather than handling the timeout here so it is processed on the main thread
     * like other results. Code 18101 is non-final, so it is either broadcast directly or checked
     * with AmIOn.
     */
    @Override
    public void onAuthTimeout(){
        ConnectionLogger.info(LOG_TAG,"DS AuthenticationTimeout triggered");
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = 18101;
        handler.sendMessage(msg);    
    }
    
    /**
     * This class handles the DS Auth result messages received
     * on the handler Message Queue. The Handler is created on the main thread
     * so this callback is called on main thread as well. This allows a simple
     * way to dispatch information on the main thread.
     */
    class AuthResultHandler implements Handler.Callback
    {
        /**
         * As each Handler instance is associated with a single thread and that thread's message queue,
         * handleMessage will be called on the main Looper thread.
         *
         * This callback occurs once a DS auth attempt is completed, in this case once the DS auth
         * code has finished on it's worker thread and has sent the message to the instantiating thread
         * message queue.
         */
        @Override
        public boolean handleMessage(Message authResultMsg)
        {
            // results are ignored while the login is flagged as aborted
            if (loginAborted)
            {
                // Returning true still marks the message as handled, so it is not passed on to any
                // other handler code.
                return true;
            }
            
            try
            {
                ConnectionLogger.info(LOG_TAG, "DSAuthResultCallBack enter");
                
                // msg.arg1 (DS return value)
                int result = authResultMsg.arg1; 
                
                // what=1 is a result from the SDK or reportFailure and stops the timer; what=3 is
                // the timer firing, so arg1 is replaced with the timeout code.
                switch (authResultMsg.what)
                {
                    case 1:
                        stopAuthenticationTimer();
                        break;
                    case 3:
                        // report an auth timeout if the timer expires
                        result = 18101; 
                        break;
                    default:
                        ConnectionLogger.info(LOG_TAG,String.format("unknown message received = %d",authResultMsg.what));
                        break;
                }

                // Final codes are sent with the sequence carried in msg.obj; for example
                // LOGIN_SUCCESSFUL arrives as what=1, arg1=50 and is broadcast with the SDK
                // sequence.
                if (isFinalResult(result))
                {
                    long sequence = getSequence(authResultMsg);
                    broadcastLoginStatus(result, sequence);
                } else
                {
                    // Stored so that ConnectivityCheckCallback can broadcast it if the check finds
                    // no connection.
                    lastResult = result;
                    if (userInitiated == false)
                    {
                        runConnectivityCheck(); // this will broadcast the result
                    }else{
                        // user initiated
                        broadcastLoginStatus(result, 0);
                    }
                }

                // The first-connection flag is cleared only on a final result, so a failed or
                // timed-out first attempt leaves login and logout allowed before registration.
                if (isFinalResult(result) && 
                        DsPreferences.getInstance(context).isDsFirstConnection())
                {
                    ConnectionLogger.info(LOG_TAG, "DS first connect attempt done with SUCCESS");
                    DsPreferences.getInstance(context).setFirstConnectionDone();
                }                               

                ConnectionLogger.info(LOG_TAG, String.format("DSAuthResultCallBack exit message=%d result=%d",authResultMsg.what,result));
            } catch (Exception e)
            {
                ConnectionLogger.error(LOG_TAG, e);
            }
            
            return true;
        }
        
        // message.obj carries the DS sequence number as a Long
        private long getSequence(Message message)
        {
            try 
            {
                // handleHotspotState stores the sequence as a boxed long, so anything else in obj,
                // or null, yields 0.
                if (message.obj != null && message.obj instanceof Long) {
                    return (Long)(message.obj);
                } 
            } catch (Exception e)
            {
                ConnectionLogger.error(LOG_TAG, e.getMessage());
            }
            return 0;
        }
    }

    
    
    /**
     * Registered with LocalBroadcastManager, so it only sees broadcasts sent inside this process.
     */
    public class HotspotReceiver extends  BroadcastReceiver
    {       
        @Override
        public void onReceive(Context context, Intent intent)
        {
        
            try
            {
                // Exceptions are caught at both levels so a bad intent never propagates out of
                // onReceive.
                handleIntent(context, intent);
            } catch (Exception e)
            {
                ConnectionLogger.error(LOG_TAG, "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
            }
        }
        
        private void handleIntent(Context context, Intent intent)
        {
            try {
                ConnectionLogger.info(LOG_TAG,"recieved intent:" + intent.getAction());
                dispatchAction(context, intent);
            } catch (Exception e)
            {
                ConnectionLogger.error(LOG_TAG, "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
                ConnectionLogger.error(LOG_TAG, e.getMessage());
            }
        }

        /**
         * Only the six SDK login actions below are delivered; dispatchAction maps each to a state
         * code.
         */
        public void register()
        {
            // Register handler for different intents from DS
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
            iFilter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
            iFilter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
            iFilter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
            iFilter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
            iFilter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, iFilter);
        }

        /**
         * Maps each SDK action to a state code and passes it to handleHotspotState; unknown
         * actions return without effect.
         */
        private void dispatchAction(Context context, Intent intent)
        {
            String action = intent.getAction();
            int state = 0;
            String packageName = intent.getPackage();

            // Intents whose package is unset or belongs to another app are ignored unless the
            // action is screen-on, which then matches no branch below and also returns.
            if (!intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                    && (packageName == null || !packageName.equals(context.getPackageName())))
            {
                ConnectionLogger.info(LOG_TAG,String.format("HotspotBroadcastReceiver: foreign intent (%s), returning",intent.getAction()));
                return;
            }

            // Mapping: LOGIN_STARTED 90, LOGIN_FAILED 100, LOGIN_NO_ACCOUNT 102,
            // LOGIN_NONE_REQUIRED 52, LOGIN_SUCCESSFUL 50, LOGIN_NEED_TC_ACCEPT 106.
            if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED"))
            {
                state = 90;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED"))
            {
                state = 100;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT"))
            {
                state = 102;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED"))
            {
                state = 52;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL"))
            {
                state = 50;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT"))
            {
                state = 106;
            } else
            {
                return;
            }

            handleHotspotState(state, intent);
        }

        /**
         * Reads the SDK sequence where needed and routes the state: 90 becomes a login-started
         * broadcast, 106 a terms broadcast, and every other state a what=1 message to the
         * main-thread handler.
         */
        private void handleHotspotState(int state, Intent intent)
        {
            try
            {
                SSID theSSID = null;
                String ssidStr = intent.getStringExtra("ssid");
                String bssidStr = intent.getStringExtra("bssid");
                long sequence = 0;

                // An SSID object is built only when both ssid and bssid extras are present;
                // otherwise the log calls below receive null.
                if (ssidStr != null && bssidStr != null) {
                    theSSID = new SSID(ssidStr);
                    theSSID.toString();
                }

                ConnectionLogger.info(LOG_TAG,"handleHotspotState: ssid=" + ssidStr + "; bssid=" + bssidStr);

                // The sequence is fetched from the SDK for 90, 50, 102 and 52; for 100 and 106 it
                // stays 0.
                switch (state)
                {
                    case 90:
                        sequence = hotspot.hotspotGetSequence();
                        break;
                    case 50:
                        sequence = hotspot.hotspotGetSequence();
                        ConnectionLogger.info(LOG_TAG, "LOGIN_SUCCESSFUL", theSSID, context);
                        break;

                    case 100:
                        ConnectionLogger.info(LOG_TAG, "LOGIN_FAILED", theSSID, context);
                        break;

                    case 102:
                        sequence = hotspot.hotspotGetSequence();
                        ConnectionLogger.info(LOG_TAG, "LOGIN_NO_ACCOUNT", theSSID, context);
                        break;

                    case 106:
                        ConnectionLogger.info(LOG_TAG, "DS_CONNECT_NEED_TC_ACCEPT", theSSID, context);
                        break;

                    case 52:
                        sequence = hotspot.hotspotGetSequence();
                        ConnectionLogger.info(LOG_TAG, "LOGIN_NONE_REQUIRED", theSSID, context);
                        break;
                }

                if (state == 90) {
                	
                    broadcastLoginStarted(sequence);
                
                } else if (state == 106) {
                	
                	broadcastLoginStatusWithTc(state);
                
                } else {
                
                    // msg.obj receives the long sequence boxed as a Long, which is the type
                    // getSequence expects.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = state;
                    msg.obj = sequence;
                    handler.sendMessage(msg);
                }
                
            } catch (Exception e)
            {
                ConnectionLogger.error(LOG_TAG,e.getMessage());
            }
            

        }
    }

    /**
     * Called from ConnectionEventListener; only a CONNECTED status on Wi-Fi triggers an SDK log
     * upload, and every other status is ignored.
     */
    public void onConnectionEvent(OMConnectionProgressEvent connProgress)
    {
        switch (connProgress.getStatus())
        {
            case CONNECTED:
                if (connProgress.getNetworkType() == DataSource.WIFI)
                {
                    ActivationLogger.info(LOG_TAG,"connected to WIFI network, calling DSService uploadlog");
                    uploadLogs();
                }else{
                    ActivationLogger.info(LOG_TAG,"connected to network type other than Wi-Fi");                    
                }
                break;
            default:
                break;
        }

    }

    /**
     * Start auth timeout timer.
     */
    protected void startAuthenticationTimer()
    {
        // No timer runs before DS registration, so early logins depend on the SDK's own results
        // alone.
        if (!DsPreferences.getInstance(context).isDsRegistered())
        {
            ConnectionLogger.info(LOG_TAG, "not starting auth timeout as DS is not yet registered");
            return;
        }
            
        // Any running timer is stopped first, so at most one timer is active and an older one
        // cannot fire for a new attempt.
        if (authTimer != null)
        {
            authTimer.stop();
            authTimer = null;
        }
        
        // This instance is passed as listener, so expiry calls onAuthTimeout.
        authTimer = new AuthTimeout(this, 40);
        authTimer.start();
    }

}
