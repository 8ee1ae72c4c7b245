package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.sollevel.credentials.LinkState;
import com.sollevel.credentials.NetworkState;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.osplugin.location.LocationUtils;
import com.sollevel.permissions.PermissionChecker;

import java.util.List;

/**
   Processes the system broadcast for available wifi
   scan results.
 
 */
class NetworkStateReceiver extends OSEventReceiver
{
    /**
       Broadcasts the list of scan results from the wifi manager.
       Logs an error if the scan list is null.
     
       @param context Reference to the application context
     */
    private void processScanResults(Context context)
    {
        List<ScanResult> scanResults =
                OSInitializer.getInstance(context).getWifiManagerInstance().getScanResults();
        if (scanResults != null)
        {   
            // The workaround below runs only on versions that isFaultyMarshmallowReleaseVersion
            // flags; elsewhere scan results pass straight through to the event.
            if (DeviceIdentity.isFaultyMarshmallowReleaseVersion())
            {
                boolean areIntentsRegistered = 
                        OSInitializer.getInstance(context).areWifiIntentsRegistered();
                // The registration check makes the disconnect path fire once per empty-scan
                // period; later empty results with location off skip it until intents are
                // registered again.
                if (scanResults.size() == 0 && !LocationUtils.isAnyProviderEnabled(context) &&
                        areIntentsRegistered)
                {
                    //no scan results and location is off: unregister and report a disconnect
                    OSInitializer.getInstance(context).unregisterWifiIntents();

                    OMWiFiNetworkChangedEvent omWiFiNetworkStateChangeEvent =
                            new OMWiFiNetworkChangedEvent(
                                    "00:00:00:00:00:00",
                                    NetworkState.DISCONNECTED, LinkState.LINK_DISCONNECTED);

                    // Posted on the main thread, unlike the scan result event below, which goes
                    // through broadcastEvent.
                    EventCenter.getInstance().broadcastOnMainThread(omWiFiNetworkStateChangeEvent);
                }
                else if (scanResults.size() != 0 && !areIntentsRegistered)
                {
                    //re-register when we have a scan result again
                    OSInitializer.getInstance(context).registerWifiIntents();
                }
            }
            // Sent for every non-null list, including an empty one and one that just triggered the
            // disconnect above.
            OMWiFiScanResultEvent omWiFiScanResultEvent = new OMWiFiScanResultEvent(scanResults);
            broadcastEvent(omWiFiScanResultEvent);
        }
        else //something unplanned happened...
        {
            Logger2.e("OM.OSEventReceiver", "received null scan list");
        }
    }

    /**
     *
     * onReceive
     * Handles the scan results broadcast when location permission is granted
     *
     * @param context the parameter
     * @param intent the parameter
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent != null && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        {
            Logger2.d("OM.OSEventReceiver", "sending scan result");
            // Without location permission the broadcast is dropped and no scan event is sent.
            if (PermissionChecker.getInstance(context).hasLocationPermission())
            {
                processScanResults(context);
            }
        }
    }
}
