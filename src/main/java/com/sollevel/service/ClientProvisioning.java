/*
 * Runs URL-driven provisioning as background work. onHandleWork reads the request URI's query
 * parameters, checks them, builds a Configuration and hands it to ProvisionManager.doProvision.
 * Each outcome goes out as an integer code in a resultAction broadcast under extraResultKey. When
 * doProvision's status settles the request, the code is sent at once. Otherwise the worker thread
 * blocks in waitForProvisionResult until onProvisionCallback, registered through ProvisionReceiver
 * for the service's lifetime, maps the completed ProvisionResult to a code, sends it and wakes the
 * waiter. silentMode, set for each request, chooses between the app-local broadcaster and the
 * system-wide one.
 */
package com.sollevel.service;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.activation.Configuration;
import com.sollevel.activation.ProvisionManager;
import com.sollevel.credentials.ActivationMethod;
import com.sollevel.device.Logger2;
import com.sollevel.device.SecureProvisionUtil;
import com.sollevel.device.StringUtils;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receivers.ProvisionReceiver;

public  class ClientProvisioning extends JobIntentService implements ProvisionReceiver.ProvisionCallback {

    /**
     * Action of every result Intent built by sendResult; receivers filter on it.
     */
    public static String resultAction = "client_x.android.prov.result";

    public static String extraResultKey   = "EXTRA_RESULT";

    private static String logTag = "OM.ClientProvisioning";

    /**
     * Reset at the start of each request and read by sendResult, including from the callback, so a
     * callback result follows the mode of the request that started it.
     */
    Boolean silentMode = false;

    private ProvisionReceiver callbackRegistrar = new ProvisionReceiver();

    /**
     * Completion flag shared by the waiting worker thread and onProvisionCallback. It is cleared
     * for each request and set only while holding this instance's monitor, just before notifyAll.
     */
    private volatile boolean provisionCompleted;

    /**
     * Delivers one result code as an int extra under extraResultKey.
     */
    private void sendResult(int result) {
        Intent resultI = new Intent(resultAction);
        resultI.putExtra(extraResultKey, result);

        if(silentMode) {
            // in silent mode the result is delivered as a local broadcast
            Logger2.i(logTag, new Object[]{"Notifying Provision Result in Silent Mode " + result});
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultI);
        }
        else {
            // Non-silent results use Context.sendBroadcast, so any app registered for resultAction
            // can receive them.
            sendBroadcast(resultI);
        }
    }

    @Override
    public void onCreate() {
        // Registering before any work runs lets a completion event raised during onHandleWork
        // reach this instance.
        callbackRegistrar.register(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Dropping the callback here stops events from reaching a service that has finished.
        callbackRegistrar.unregister();
        super.onDestroy();
    }

    /**
     * Reads the provisioning parameters from the request URI, validates them
     * and starts the provisioning.
     */
    @Override
    protected void onHandleWork(Intent provisionRequest) {

        if (null == provisionRequest) {
            return;
        }
        Uri uri = provisionRequest.getData();

        if (null == uri){
            return;
        }
        String pid = uri.getQueryParameter("pid");
        String pin = uri.getQueryParameter("pin");
        String forceDownload = uri.getQueryParameter("test");
        String obfuscationMode = uri.getQueryParameter("obfuscation");
        String username = uri.getQueryParameter("username");
        String password = uri.getQueryParameter("password");
        String domain = uri.getQueryParameter("domain");
        String prefix = uri.getQueryParameter("prefix");
        String autoConnect = uri.getQueryParameter("autologin");
        String silentModeRequest = uri.getQueryParameter("silentmode");
        String passwordVersion = uri.getQueryParameter("version");

        boolean complete = false;
        boolean interactive = true;

        // Both fields are reset because one service instance may handle several requests in turn.
        silentMode = false;
        provisionCompleted = false;
        // Only "Y", in any case, enables silent mode. A missing or other value keeps interactive
        // provisioning with system broadcasts.
        if( (silentModeRequest != null) && (silentModeRequest.equalsIgnoreCase("Y"))) {
            silentMode = true;
            interactive = false;
            Logger2.i(logTag, new Object[]{"Provisioning started  in Silent Mode"});
        }

        boolean obfuscate = false;
        if(obfuscationMode != null) {
            obfuscate = obfuscationMode.equalsIgnoreCase("Y");
        }

        // Decoding applies only when the flag read above is "Y" and the password is non-empty. The
        // password is URL-decoded first. Version "2" then uses SecureProvisionUtil's v2 routine,
        // and any other or missing version uses the older one. A null result is reported as code
        // 11.
        boolean hasPassword = !StringUtils.isNullOrEmpty(password);
        if(obfuscate && hasPassword) {
            password = Uri.decode(password);
            if(!StringUtils.isNullOrEmpty(passwordVersion) && (passwordVersion.equals("2"))) {
                password = SecureProvisionUtil.unObfuscateDatav2(password);
            }
            else {
                password = SecureProvisionUtil.unObfuscateData(password);
            }
            if(password == null) {
                Logger2.i(logTag, new Object[]{"invalid parameter"});
                sendResult(11);
                complete = true;
            }
        }

        // If autologin is present it must be Y or N in any case, so "yes" gives code 11. The test
        // flag is checked only when a pid is given.
        if(autoConnect != null && !autoConnect.equalsIgnoreCase("Y") && !autoConnect.equalsIgnoreCase("N")) {
            Logger2.i(logTag, new Object[]{"invalid parameter"});
            sendResult(11);
            complete = true;
        }
        else if(!StringUtils.isNullOrEmpty(pid) && forceDownload != null && !forceDownload.equalsIgnoreCase("Y") && !forceDownload.equalsIgnoreCase("N")) {
            Logger2.i(logTag, new Object[]{"invalid parameter"});
            sendResult(11);
            complete = true;
        }

        if(!complete) {
            // The fifth argument records whether autologin was given at all, and the sixth whether
            // it was Y. So absent, N and Y give false/false, true/false and true/true.
            Configuration config;
            //setup in the configuration section of the provisioning process.

            config = new Configuration(prefix, username, domain, password , autoConnect != null,
                    autoConnect != null && autoConnect.equalsIgnoreCase("Y")?true:false);

            // A null pin becomes an empty string, and a missing test flag means no forced
            // download. interactive is false only in silent mode.
            ProvisionManager.ProvisionStatus status = ProvisionManager.getInstance(getApplicationContext()).doProvision(
                    pid,
                    (pin == null)?"":pin,
                    "",
                    (forceDownload == null)? false: forceDownload.equalsIgnoreCase("Y"), config, interactive, ActivationMethod.URL_DRIVEN);


            // In silent mode, busy reports 34 but leaves complete false, so the thread then waits
            // for the callback. Outside silent mode, busy ends the request with code 1. Any status
            // not listed here also leaves complete false and leads to waiting.
            if (status == ProvisionManager.ProvisionStatus.STATUS_BUSY){
                if (silentMode) {
                    sendResult(34);
                }
                else {
                    sendResult(1);
                    complete = true;
                }
            } else if (status == ProvisionManager.ProvisionStatus.STATUS_INVALID_PROFILE) {
                sendResult(10);
                complete = true;
            } else if (status == ProvisionManager.ProvisionStatus.STATUS_NOT_POSSIBLE) {
                sendResult(32);
                complete = true;
            } else if (status ==  ProvisionManager.ProvisionStatus.STATUS_PROVISION_SUCCESSFUL) {
                sendResult(0);
                complete = true;
            }
        }

        if (complete) {
            stopSelf();
        } else {
            // The work ends, and onDestroy drops the callback, once this method returns, so it
            // waits for the provisioning to complete.
            waitForProvisionResult();
        }
    }

    /**
     * The loop re-checks the flag, so a wakeup before provisionCompleted is set goes back to
     * waiting. An interrupt returns without this method sending any result.
     */
    private synchronized void waitForProvisionResult() {
        while (!provisionCompleted) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent provisionEvent) {
        // Locking this instance pairs with the synchronized waitForProvisionResult, so setting the
        // flag and calling notifyAll happen under the monitor the waiter uses.
        synchronized (this) {
            ProvisionManager.ProvisionState state = provisionEvent.getOperationState();
            ProvisionManager.ProvisionResult result = provisionEvent.getResult();
            Logger2.i(logTag, new Object[]{"state:", state, "result:", result});
            // Events in any other state are only logged.
            if (state == ProvisionManager.ProvisionState.PROVISION_COMPLETED) {
                int returnValue = 0;
                // For example, NO_INTERNET_CONNECTION maps to 32, the same code as
                // STATUS_NOT_POSSIBLE from doProvision. INVALID_PIN and INVALID_PROFILE_MODE share
                // 33, both INCOMPATIBLE_PASSWORD and INCOMPATIBLE_USERNAME give 23, and unlisted
                // results fall to 1.
                switch (result) {
                    case SUCCESS:
                        returnValue = 0;
                        break;
                    case ACTIVATION_ERROR:
                        returnValue = 31;
                        break;
                    case INVALID_PIN:
                        returnValue = 33;
                        break;
                    case INTERNAL_ERROR:
                        returnValue = 2;
                        break;
                    case INVALID_PROFILEID:
                        returnValue = 10;
                        break;
                    case SERVER_ERROR:
                        returnValue = 30;
                        break;
                    case NO_INTERNET_CONNECTION:
                        returnValue = 32;
                        break;
                    case INVALID_PROFILE_MODE:
                        returnValue = 33;
                        break;
                    case INCOMPATIBLE_DOMAIN:
                        returnValue = 20;
                        break;
                    case INCOMPATIBLE_PREFIX:
                        returnValue = 21;
                        break;
                    case INCOMPATIBLE_PASSWORD:
                    case INCOMPATIBLE_USERNAME:
                        returnValue = 23;
                        break;
                    case INCOMPATIBLE_AUTO_CONNECT:
                        returnValue = 22;
                        break;
                    default:
                        returnValue = 1;
                }
                sendResult(returnValue);
                stopSelf();
                // Set after the result is sent, so the released worker returns only once the
                // broadcast call has been made.
                provisionCompleted = true;
                notifyAll();
            }
        }
    }
}
