/*
 * Holds no state and answers two independent permission questions. SolleVel keeps the single
 * instance, and the package-private constructor stops code outside this package from creating
 * others.
 */
package com.fendatro.smartconnect;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.sollevel.permissions.PermissionChecker;

/**
 * Answers whether the app may read the usage counters: network statistics need the usage access
 * the user grants in the system settings, the subscriber id needs the phone state permission.
 */
public class UsageTracker {

    UsageTracker() {
    }

    /**
     * Reads the usage-stats app-op for this process's uid and package. checkOpNoThrow returns a
     * mode instead of throwing.
     */
    public boolean hasNetworkStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        // MODE_DEFAULT leaves the decision to the manifest permission.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Any other mode, such as MODE_IGNORED or MODE_ERRORED, gives false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public boolean hasPhoneStatePermission(Context context) {
        // Delegates to the engine's PermissionChecker singleton for the given context.
        return PermissionChecker.getInstance(context).hasTelephonyPermission();
    }
}
