/*
 * Checks two platform restrictions in turn and reports blocked on the first one that applies:
 * first the active network's detailed state, then, on API 24 and later, the Data Saver status.
 */
package com.sollevel.network.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.sollevel.device.Logger2;

/**
 * Tells whether the platform blocks this app's network requests (app standby / doze network
 * rules, or Data Saver restricting the app's background data).
 */
public class NetworkRestrictionUtil {
    private static final String LOG_TAG = "OM.NetworkRestrictionUtil";

    /**
     * @param ctx app context
     * @return true if the active network is reported BLOCKED for this app, or (API 24+) Data Saver
     * restricts the app's background data
     */
    public static boolean areNetworkRequestsBlocked(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the result is "not blocked".
        if (cm == null) {
            return false;
        }

        // A null active network skips the first check rather than counting as blocked.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
            Logger2.info(LOG_TAG, "network access blocked for the app");
            return true;
        }

        // getRestrictBackgroundStatus exists only from API 24. Only the ENABLED status counts, so
        // a whitelisted or disabled status reads as not blocked.
        if (Build.VERSION.SDK_INT >= 24
                && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            Logger2.info(LOG_TAG, "background data restricted for the app");
            return true;
        }

        return false;
    }
}
