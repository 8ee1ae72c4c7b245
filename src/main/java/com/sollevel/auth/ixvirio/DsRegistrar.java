/*
 * Registers the device with the DS service for a dialer ID, once per device. register turns the ID
 * into a letter-masked user name, email and password, then asks DsRegistrationHelper to post the
 * registration while holding a shared static lock. Before posting, getDSRegData requests
 * registration data asynchronously through DsHelper. It then blocks for up to five seconds on a
 * latch until a broadcast receiver, running on its own handler thread, stores the reply bundle and
 * counts the latch down. The server's answer comes back through DsRegCallback, which records it in
 * DsPreferences; once registration is recorded, later calls return early without doing anything.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.sollevel.config.DsPreferences;
import com.sollevel.l.logging.ConnectionLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DsRegistrar implements ServiceConnection {
	private static String logTag = "OM.DSRegistrar";

    private Context appContext;
    /**
     * A fresh one-shot latch is made for each getDSRegData call and counted down once by the
     * receiver; the countdown also makes the receiver's write to responseBundle visible to the
     * waiting thread.
     */
    private CountDownLatch dataLatch;
    /**
     * Written by the receiver and read by getDSRegData after the wait; null means no reply arrived
     * in time.
     */
    private Bundle responseBundle;
    /**
     * Static, so registrations from all DsRegistrar instances run one at a time.
     */
    private static final Object lock = new Object();

    /**
     * receives the DS RegData bundle and signals that the data is available
     */

    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            ConnectionLogger.info(logTag, "onReceive: "+intent.getAction());
            // Other actions are ignored. The extras are stored before the latch is released, so
            // the waiting thread reads the new bundle.
            if (action.equals("com.iPass.intent.DSRegData_Available")) {
                Bundle bundle = intent.getExtras();
                responseBundle = bundle;
                signalDataAvailable();
                ConnectionLogger.info(logTag, "response bundle received");
            }
        }
    };

    /**
     *
     * @param ctx - Context to register the Receiver with the system
     */
    public DsRegistrar(Context ctx) {
        appContext = ctx;
    }

    /**
     * appends the letter mask with numeric id.
     * This is required by DS to register with the service
     * @param dialerId - numeric user id
     * @return idWithLetterMask - user name with letter mask appended
     */
    private String appendLetterMask(String dialerId) {
        // Example: "ab12" gives the mask "LLXX" and the result "ab12LLXX"; only 'a' to 'z' count
        // as letters, so digits and uppercase get 'X'. The capacity of 20 is only a starting size
        // and grows for longer IDs.
        StringBuffer letterMask = new StringBuffer(20);
         // append 'L' for a lowercase letter and 'X' for anything else
        for (int i=0; i < dialerId.length(); i++) {
            letterMask.append((dialerId.charAt(i) >= 'a' && dialerId.charAt(i) <= 'z') ? 'L':'X');
        }
        String idWithLetterMask = dialerId + letterMask.toString();
        return idWithLetterMask;
    }

    /**
     * wait for the data from the DS service
     * @param timeout - timeout in milli seconds
     */
    private void awaitDsData(long timeout) {
        try {
            ConnectionLogger.debug(logTag, "Waiting for Regdata Result...");
            // Returns on the signal, after the timeout, or on interruption; the latch result is
            // not checked, so callers can tell these apart only by whether responseBundle was set.
            dataLatch.await(timeout, TimeUnit.MILLISECONDS);
            ConnectionLogger.debug(logTag, "Waiting for Regdata Result Done");
         } catch (InterruptedException e) {
			ConnectionLogger.error(logTag, e);
		} catch (Exception e) {
			ConnectionLogger.error(logTag, e);
		}
    }

    /**
     * Register the user with the OM ids
     * @param userName - OM user name
     * @param password - OM password
     * @return registration status
     */
    private boolean registerWithIds(String userName, String password ) {
        synchronized(lock) {
            int returnVal = -1;
            ConnectionLogger.info(logTag, "registerDSUsingAS called");
            returnVal = registerWithDsData(userName, password);
            ConnectionLogger.info(logTag, "registerDSUsingAS return=",returnVal);
            // Only 1 counts as success. registerWithDsData returns -1 when the device is already
            // registered or no data arrived, and registerDSUsingAs returns 1 once the request and
            // its callback have run, whatever the server answered.
            return (1 == returnVal);
         }
    }

    /**
     * Check if the DS is already registered in this device, if not fetch the regData and register the device
     * @param userName - OM userName
     * @param password - OM password
     * @return registration status
     */
    private int registerWithDsData(String userName, String password) {
        int success = -1;
		// An already registered device skips both the data request and the post, so the result
		// stays -1.
		if (!DsPreferences.getInstance(appContext).isDsRegistered()){
	        DsRegData dsRegData = getDSRegData(userName, password);
	        if (dsRegData != null) {
	        	DsRegistrationHelper dsHelper = new DsRegistrationHelper();
	        	// The callback saves the server's answer through setDSRegistered, and it has
	        	// already run by the time registerDSUsingAs returns.
	        	dsHelper.registerCallback(new DsRegCallback());
	        	success = dsHelper.registerDSUsingAs(appContext, dsRegData);
	        } else {
	            ConnectionLogger.error(logTag, "DS Registration data is null, registration cannot proceed!!!");
	        }
		}
        return success;
    }

    /**
     * Signal when the data from the service is available  
     */
    private void signalDataAvailable() {
        ConnectionLogger.debug(logTag, "Setting Data Available Signal");
        dataLatch.countDown();
    }

    /**
     *
     * @param userName - user name for registration i.e the dialer Id
     * @param password - password for the registration dialer Id with letter mask
     * @return Ixvirio registration data
     */

    public DsRegData getDSRegData(String userName, String password) {
        // Returns null without requesting anything if the device is already registered.
        if (!DsPreferences.getInstance(appContext).isDsRegistered()) {
            IntentFilter regDataFilter = new IntentFilter();
            regDataFilter.addAction("com.iPass.intent.DSRegData_Available");
            // The receiver is dispatched on this dedicated thread, not the caller's, so the
            // broadcast can still be delivered while the caller blocks in awaitDsData, even when
            // the caller is the main thread.
            HandlerThread handlerThread = new HandlerThread("DSRegData-Receiver");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            Handler handler = new Handler(looper);
            appContext.registerReceiver(dataReceiver, regDataFilter, null, handler);

            // Cleared and given a new latch before the request, so a bundle or signal left from an
            // earlier call cannot satisfy this wait.
            responseBundle = null;
            dataLatch = new CountDownLatch(1);
            //Request the reg data, notice that we are not unregistering
            //the data receiver

            DsHelper dsHelper = DsHelper.getInstance(appContext);
            dsHelper.retrieveRegDataAsync();

            //now wait for the data available signal from the receiver
            awaitDsData(5000);
            // Null here means the five-second wait ended without a broadcast.
            if (null != responseBundle) {
                String uuid = responseBundle.getString("uuid");
                String sig = responseBundle.getString("sig");
                String encKey = responseBundle.getString("enckey");
                String key = responseBundle.getString("key");
                String type = responseBundle.getString("type");
                String model = responseBundle.getString("model");
                String country = responseBundle.getString("country");
                String locale = responseBundle.getString("locale");
                // build the regData from the DS RegData bundle
                DsRegData regData = new DsRegData(type, uuid, encKey, key, locale, model, country, userName, password, sig);
                if (regData != null) {
                    try
                    {
                        // The uuid is URL-decoded only for this log line; regData keeps the value
                        // as received.
                        ConnectionLogger.info(logTag, "Registration data:uuid=",((regData == null || regData.uuid == null) ? "" : URLDecoder.decode(regData.uuid,"UTF-8")),
                                "Email=",((regData == null|| regData.email == null) ? "" : regData.email));
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        ConnectionLogger.error(logTag, e.getMessage());
                    }
                    catch(Exception e)
                    {

                    }
                } else {
                    return null;
                }
                return regData;
            }
            return null;
        }
        return null;
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ConnectionLogger.info(logTag, "service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ConnectionLogger.info(logTag, "service disconnected");
    }

    /**
     * Register the user with DS service
     * @param dialerId   - User id
     * @return registration status
     */
 	public boolean register(String dialerId) {
 		try {
 	        if (null == dialerId) {
 	            ConnectionLogger.error(logTag, "dialerId cannot be null");
 	            return false;
 	        }
 	        // Example: dialer ID "12ab" becomes user name "12abXXLL", which is used as the
 	        // password and, with the fixed domain appended, as the email.
 	        String username = appendLetterMask(dialerId);
 	        String email = username +"@dialer.example";
 	        String password = username;
 	
 	        // we do not register the default dialerId
 	        if (email.startsWith("00000")) {
 	            ConnectionLogger.error(logTag, "default dialer ID, skipping registration");
 	            return false;
 	        }
 	        return registerWithIds(email, password);
 		} catch (Exception e) {
 			// Any exception on the registration path is reported as false.
 			return false;
 		}
    }

 	/**
     * Set the DS service registration state
     * @param regState - registration state
     */
    public void setDSRegistered (boolean regState ){
    	// Only a successful state is passed on to DsHelper; a false state is still written to
    	// DsPreferences.
    	if (regState) {
    		DsHelper dsHelper = DsHelper.getInstance(appContext);
            dsHelper.setDsRegistered();
    	}
        ConnectionLogger.info(logTag, "DSService regState ", regState);
        DsPreferences.getInstance(appContext).setDsRegistered(regState);
    }
    
    /**
     * Passes the server result from DsRegistrationHelper to setDSRegistered, so success marks the
     * device registered and stops later attempts.
     */
    private class DsRegCallback implements DsRegistrationHelper.DsRegistrationCallback {

		@Override
		public void onDSRegistrationCallback(boolean success) {
			setDSRegistered (success);
		}
    }
}
