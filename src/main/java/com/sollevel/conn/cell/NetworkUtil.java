/*
 * Static helpers that query the system telephony and connectivity services for the current mobile
 * network class, for whether the active network is something other than Wi-Fi, and for roaming.
 * Each call reads live system state and keeps nothing between calls.
 */
package com.sollevel.conn.cell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sollevel.l.logging.ConnectionLogger;

public class NetworkUtil {
    /**
     * Log tag passed to ConnectionLogger.
     */
    private static String tag = "OM.MdsUtil";

    /**
     * GPRS sets className and falls through to the final return, while every other listed type
     * returns directly, so NETWORK_TYPE_LTE gives "LTE". An unlisted type gives "Unknown" with a
     * capital U, whereas a missing TelephonyManager gives "unknown" in lower case.
     */
    public static String getDetailedNetworkClass(Context context) {
        String className = "unknown";

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    className = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "EDGE";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "UMTS";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "HSUPA";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "HSPA";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "HSPAP";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "CDMA";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "EVDO_0";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "EVDO_A";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "EVDO_B";
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "1xRTT";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "LTE";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "IDEN";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "EHRPD";
                default:
                    return "Unknown";
            }
        }
        return className;
    }

    //check to see if the active network is anything other than Wifi.
    public static boolean isMdsConnected(Context context){
        // False when there is no ConnectivityManager or no active network; any non-Wi-Fi type,
        // including Ethernet or VPN types, counts as connected.
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager != null){
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if(activeNetworkInfo != null)
            {
                ConnectionLogger.i(tag, "active network:", activeNetworkInfo);

                // The check excludes only TYPE_WIFI, so it does not confirm that the network is
                // actually a mobile one.
                if(activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI)
                    isConnected = true;
            }
        }

        return isConnected;
    }

    public static boolean isMdsRoaming(Context context)
    {
        // Defaults to false when either the service or the active network is missing.
        boolean isRoaming = false;
        //Check whether the active network is roaming.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager != null){
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if(activeNetworkInfo != null)
            {
                // Reflects the active network whatever its type, not only mobile data.
                isRoaming = activeNetworkInfo.isRoaming();
            }
        }

        return isRoaming;
    }
}
