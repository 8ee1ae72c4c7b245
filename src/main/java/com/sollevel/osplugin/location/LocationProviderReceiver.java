/*
 * Reacts to a location provider broadcast on SDK 23 and later by broadcasting a WiFi active scan
 * request and then a provider-changed event; on older releases it does nothing.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.content.Intent;

import com.sollevel.device.DeviceIdentity;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMLocationProviderChangedEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.osplugin.OSEventReceiver;

public class LocationProviderReceiver extends OSEventReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        if (DeviceIdentity.getAndroidSdkVersion() >= 23)
        {
            // active scan should be triggered to refresh the connection state
            EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
            EventCenter.getInstance().broadcast(new OMLocationProviderChangedEvent());
        }
    }
}
