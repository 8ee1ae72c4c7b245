/*
 * Turns the system wifi-enabled-state broadcast into an OMWiFiStateChangeEvent. onReceive passes
 * only WIFI_STATE_CHANGED_ACTION intents to handleWifiStateChange, which reads the current and
 * previous states from the intent extras and publishes them through the inherited broadcastEvent.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.device.Logger2;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

public class SupplicantStateReceiver extends OSEventReceiver
{
    private void handleWifiStateChange(Context context, Intent intent)
    {
        OSInitializer osInitializer = OSInitializer.getInstance(context);
        // Nothing is broadcast when the intent is null or when OSInitializer.getInstance returns
        // null.
        if (intent != null && osInitializer != null)
        {
            // A missing extra falls back to WIFI_STATE_UNKNOWN, so an intent without the extras
            // still produces an event, with UNKNOWN in that field.
            final int currentState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 
                    WifiManager.WIFI_STATE_UNKNOWN);
            final int previousState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
            Logger2.i("OM.OSWifiStateChangeReceiver",
                    "Current State:", currentState,
                    "Previous state:", previousState);
						
            OMWiFiStateChangeEvent omWiFiStateChangeEvent =
                    new OMWiFiStateChangeEvent(currentState, previousState);
            broadcastEvent(omWiFiStateChangeEvent);
        }
    }

    /**
     *
     * onReceive
     * Handles the wifi state changed broadcast
     *
     * @param context the parameter
     * @param intentIn the parameter
     */
    @Override
    public void onReceive(Context context, Intent intentIn)
    {
        // The superclass handling runs first, before any action filtering.
        super.onReceive(context, intentIn);
        if (intentIn != null)
        {
            String action = intentIn.getAction();
            if (action != null)
            {
                // Any other action, and an intent without an action, is ignored.
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
                {
                    handleWifiStateChange(context, intentIn);
                }
            }
        }
    }
}
