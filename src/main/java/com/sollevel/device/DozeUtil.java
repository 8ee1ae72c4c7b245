package com.sollevel.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.sollevel.network.util.NetworkRestrictionUtil;

/**
 * DozeUtil detects if device is in idle (doze) state.
 */
public class DozeUtil {
    private final static String LOG_TAG = "iPass.DozeUtil";

    @TargetApi(24)
    private static boolean isLightIdleMode(PowerManager pm) {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                return (Boolean) pm.getClass().getMethod("isLightDeviceIdleMode").invoke(pm);
            } catch (Exception e) {
                Logger2.error(LOG_TAG, "Exception trying to get light idle mode: " + e.toString());
                return false;
            }
        }

        return false;
    }

    public static boolean isDozing(Context ctx) {
        if (Build.VERSION.SDK_INT < 23)
            return false;

        PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);

        if (pm.isIgnoringBatteryOptimizations(ctx.getPackageName()))
            Logger2.info(LOG_TAG, "DOZE: Ignoring battery optimizations");
        else if (pm.isDeviceIdleMode()) {
            Logger2.info(LOG_TAG, "DOZE: In deep idle mode");
            return true;
        } else if (isLightIdleMode(pm)) {
            Logger2.info(LOG_TAG, "DOZE: In light idle mode");
            return true;
        } else
            Logger2.info(LOG_TAG, "DOZE: Not in idle mode");

        return false;
    }

    /**
     * Returns true if the screen is on and the device is fully interactive (not idle)
     * @param ctx - app context
     * @return true if the screen is on
     */
    public static boolean isInteractive(Context ctx) {
        PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            // note: isInteractive() requires API level 21
            if (pm.isInteractive()) {
                Logger2.info(LOG_TAG, "Device is interactive");
                return true;
            }
        } else {
            if (pm.isScreenOn()) {
                Logger2.info(LOG_TAG, "Screen is on");
                return true;
            }
        }

        return false;
    }

    /**
     * Tells if network requests are blocked for the app while the device is interactive (API 23+).
     */
    public static boolean isStandByMode(Context ctx) {
        return Build.VERSION.SDK_INT >= 23 &&
                NetworkRestrictionUtil.areNetworkRequestsBlocked(ctx) && isInteractive(ctx);
    }
}
