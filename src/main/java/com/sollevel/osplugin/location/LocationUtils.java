/*
 * Maps the app's location priority values onto LocationRequest priority constants and reports
 * whether GPS or network location is enabled, using a LocationManager fetched on first need and
 * cached in a static field.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.location.LocationRequest;
import com.sollevel.credentials.LocationPriority;
import com.sollevel.osplugin.OSInitializer;

public class LocationUtils
{
    static LocationManager locationManager;
    static int toLocationPriority(LocationPriority priority)
    {
        switch (priority)
        {
            case PRIORITY_HIGH_ACCURACY:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;

            case PRIORITY_BALANCED_POWER_ACCURACY:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

            case PRORITY_NO_POWER:
                return LocationRequest.PRIORITY_NO_POWER;

            // Any other value falls back to the lowest-power priority.
            default:
                return LocationRequest.PRIORITY_NO_POWER;
        }
    }

    private static boolean isNetworkProviderEnabled(Context context)
    {
        boolean networkEnabled = false;

        if (locationManager == null)
        {
            locationManager = OSInitializer.getInstance(context).getLocationManagerInstance();
        }
        if (locationManager != null)
        {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return networkEnabled;
    }
    private static boolean isGpsProviderEnabled(Context context)
    {
        boolean gpsEnabled = false;

        if (locationManager == null)
        {
            locationManager = OSInitializer.getInstance(context).getLocationManagerInstance();
        }
        if (locationManager != null)
        {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return gpsEnabled;
    }

    public static boolean isAnyProviderEnabled(Context context)
    {
        // GPS is checked first and the network provider only when GPS is off; both report false
        // while no LocationManager can be obtained, and each call tries to fetch it again.
        return isGpsProviderEnabled(context) || isNetworkProviderEnabled(context);
    }
}
