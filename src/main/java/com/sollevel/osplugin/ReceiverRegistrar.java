/*
 * Registers the wifi broadcast receivers so that their callbacks run through one shared Handler
 * backed by a dedicated HandlerThread. A single instance is created on the first getInstance call.
 * Its constructor starts that thread before any register method can run, so every registration
 * gets a live handler. Each register method pairs one receiver type with one WifiManager action.
 * It skips the call when the inherited isRegistered reports the receiver as already registered,
 * and otherwise hands the receiver, the filter and the handler to the inherited
 * registerReceiverWithHandler.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sollevel.device.Logger2;

/**
 * ReceiverRegistrar
 * this class handles registration of the wifi intents
 * on a dedicated handler thread; it is a singleton so it can be
 * called from everywhere
 * 
 */
class ReceiverRegistrar extends IntentHelper
{
    private static String logTag = "OM.WifiIntentHelper";
    private static ReceiverRegistrar instance = null;

    /**
     * Created once in startHandlerThread and shared by all six registrations; nothing in this
     * class stops the thread, so it stays alive as long as the singleton does.
     */
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    /*
     * Constructor
     */
    private ReceiverRegistrar()
    {
        startHandlerThread();
    }

    private void startHandlerThread()
    {
        handlerThread = new HandlerThread("OM.Wifi_BroadcastReceiver");
        handlerThread.start();
        // getLooper blocks until the started thread has prepared its looper, so the Handler is
        // built on a real looper; this is why start() must come first.
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards; the constructor
     * takes no context, so one registrar serves every caller.
     */
    public static ReceiverRegistrar getInstance()
    {
        if (instance == null)
        {
            instance = new ReceiverRegistrar();
        }
        return instance;
    }

    void registerNetworkChangeReceiver(Context context, OSWifiNetworkChangeReceiver receiver)
    {
        // A second call with a receiver that is already registered only logs a line, so one
        // receiver is never registered twice for the same action.
        if (isRegistered(receiver))
        {
            Logger2.d(logTag, "network change intent already registered");
        }
        else
        {
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

    void registerRssiReceiver(Context context, OSRssiChangeReceiver receiver)
    {
        if (isRegistered(receiver))
        {
            Logger2.d(logTag, "RSSI intent already registered");
        }
        else
        {
            IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

    void registerScanResultReceiver(Context context, NetworkStateReceiver receiver)
    {
        if (isRegistered(receiver))
        {
            Logger2.i(logTag, "scan result intent already registered");
        }
        else
        {
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

    /**
     * The WIFI_STATE_CHANGED_ACTION filter matches the one action that SupplicantStateReceiver
     * acts on in its onReceive.
     */
    void registerWifiStateReceiver(Context context, SupplicantStateReceiver receiver)
    {
        if (isRegistered(receiver))
        {
            Logger2.d(logTag, "wifi state change intent already registered");
        }
        else
        {
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

    void registerSupplicantConnectionReceiver(Context context, WifiConnectionReceiver receiver)
    {
        if (isRegistered(receiver))
        {
            Logger2.d(logTag, "supplicant connection intent already registered");
        }
        else
        {
            IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }

    /**
     * The SUPPLICANT_STATE_CHANGED_ACTION filter matches the one action that WifiScanReceiver acts
     * on in its onReceive.
     */
    void registerSupplicantStateReceiver(Context context, WifiScanReceiver receiver)
    {
        if (isRegistered(receiver))
        {
            Logger2.d(logTag, "supplicant state intent already registered");
        }
        else
        {
            IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

            registerReceiverWithHandler(context, receiver, filter, handler);
        }
    }
}
