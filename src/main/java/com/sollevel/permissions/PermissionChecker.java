package com.sollevel.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Helper class to check for required permissions.
 *
 */
public class PermissionChecker {
    /**
     * Every check below uses this Context, so it must stay valid for as long as the instance is
     * used.
     */
    private Context context;
    private boolean ready;
    private List<Object> pendingItems = new ArrayList<>();
    private final static Object lock = new Object();

    private static PermissionChecker instance = null;

    private PermissionChecker(Context context) {
        this.context = context;
        ready = false;
    }

    /**
     * Lazily creates one shared instance. The Context from the first call is kept for the life of
     * the process, and later arguments are ignored. No locking is done here, so concurrent first
     * calls may each construct one.
     */
    public static PermissionChecker getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionChecker(context);
        }
        return instance;
    }

    /**
     * Check if the app has location permission.
     * @return true if the app has location permission
     */
    public boolean hasLocationPermission() {
        // Only PERMISSION_GRANTED counts. Any other result, such as a denial, yields false.
        return ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if the app has storage permission.
     * @return true if the app has storage permission
     *
     */
    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if the app has telephony permission.
     * @return true if the app has telephony permission
     *
     */
    public boolean hasTelephonyPermission() {
        return ContextCompat.checkSelfPermission(context, READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
