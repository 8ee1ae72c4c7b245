/*
 * Converts supplicant state broadcasts into an OMWiFiSupplicantStateEvent. onReceive passes only
 * SUPPLICANT_STATE_CHANGED_ACTION intents to handleSupplicantStateChange. That method reads the
 * new platform SupplicantState and maps it to SupplicantState2 with OSUtil.mapSupplicantState,
 * then broadcasts it together with the supplicant error code.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.sollevel.credentials.SupplicantState2;
import com.sollevel.device.Logger2;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

class WifiScanReceiver extends OSEventReceiver
{

    private void handleSupplicantStateChange(Intent intent)
    {
        if (intent != null)
        {
            SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
		
            // Without a new-state extra there is nothing to map, so no event is sent.
            if (supplicantState == null)
            {
                return;
            }
						
            Logger2.i("OM.OSEventReceiver", "onSupplicantStateChange: ", supplicantState.toString());

            // -1 is used when the intent carries no error extra, and the value is passed on
            // unchanged.
            int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            SupplicantState2 supState2 = OSUtil.mapSupplicantState(supplicantState);
					
            OMWiFiSupplicantStateEvent supplicantStateEvent = new OMWiFiSupplicantStateEvent(error, supState2);
            broadcastEvent(supplicantStateEvent);		
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null) 
            {
                // Other actions fall through without producing any event.
                if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
                {
                    handleSupplicantStateChange(intent);
                }
            }
        }
    }
}
