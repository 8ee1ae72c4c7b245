/*
 * Derives a per-install device identifier and reports OS version details. getSecuredDeviceId
 * checks a static in-memory cache first, then the value stored in ClientSettings. Only if both are
 * empty does it hash the Android ID joined with the package name, and it stores the result in both
 * places so later calls and later runs return the same string.
 */
package com.sollevel.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import com.sollevel.config.ClientSettings;

/**
 * This class provides methods regarding device information
 * 
 */
public class DeviceIdentity {
    private static String logTag = "DeviceInfo";
    private static String deviceId = "";
    
    /**
     * Returns the Android ID, or a random UUID without dashes if the Android ID is unavailable.
     * @param context
     * @return Android ID or random identifier
     */
    static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A null or empty ANDROID_ID is replaced by a new random UUID on every call, a
        // 32-character hex string once its four dashes are removed, so this value stays stable
        // only when a caller persists it.
        if (StringUtils.isNullOrEmpty(androidId) || androidId.equalsIgnoreCase("")) {
            androidId = UUID.randomUUID().toString().replace("-", "");
        }
        return androidId;
    }

    private static String sha256Base64(String str) {
        MessageDigest md;
        byte[] digest = null;

        try {
            md = MessageDigest.getInstance("SHA-256");
            digest = md.digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            Logger2.error(logTag, "", e.getMessage());
        }

        // SHA-256 yields 32 bytes, which URL-safe Base64 with no padding and no line wrapping
        // turns into a 43-character string.
        return Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Retrieve Android OS version string
     */
    public static String getAndroidRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get the API level
     */
    public static int getAndroidSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Retrieve device ID
     */
    public synchronized static  String getSecuredDeviceId(Context ctx) {
        // The method is synchronized, so concurrent first calls cannot each derive and store their
        // own value.
        if (!StringUtils.isNullOrEmpty(deviceId))
            return deviceId;

        deviceId = ClientSettings.getInstance(ctx).getDeviceId();
        if (StringUtils.isNullOrEmpty(deviceId)) {
            String uniqueDeviceId = getAndroidId(ctx) + "" + ctx.getPackageName();
            deviceId = sha256Base64(uniqueDeviceId);
            // Storing the value here keeps the ID stable across runs even when getAndroidId fell
            // back to a random UUID.
            ClientSettings.getInstance(ctx).setDeviceId(deviceId);
        }

        return deviceId;
    }

    /**
     * True only when the API level is 23 and the release string equals "6.0", ignoring case.
     */
    public static boolean isFaultyMarshmallowReleaseVersion() {
        return getAndroidSdkVersion() == 23 &&
                getAndroidRelease().equalsIgnoreCase("6.0");
    }
}
