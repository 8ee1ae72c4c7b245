/*
 * Wraps Android shared preferences holding registration state in a private "DsPref" file and a
 * device id in a separate "hotspot" file. Instance methods go through a lazily created singleton
 * tied to the first context passed in. The device-id methods are static and open the "hotspot"
 * file on each call. Every setter commits synchronously, so the value is written when the call
 * returns.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sollevel.device.Logger2;

public class DsPreferences
{
    private SharedPreferences preferences;
    private static DsPreferences instance;
    private DsPreferences(Context context)
    {
        preferences = context.getSharedPreferences("DsPref", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; every later call ignores its
     * context argument.
     */
    public static synchronized DsPreferences getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DsPreferences(context);
        }
        return instance;
    }

    public static String getPrefDeviceId(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        // Returns null when no id has been stored.
        return sharedPreferences.getString("device-id", null);
    }

    /**
     * Utility function to validate the device id.
     */
    public static boolean isValidDeviceId(Context context)
    {
        // False when nothing is stored, or when the stored id matches the fixed address string
        // below, compared case-insensitively; any other non-null value counts as valid.
        String deviceId = getPrefDeviceId(context);
        if (deviceId == null)
        {
            Logger2.info("DsPref", "device id is null");
            return false;
        }
        if (deviceId.equalsIgnoreCase("02:00:00:00:00:00")){
            return false;
        }
        return true;
    }

    public static void setPrefDeviceId(Context context, String devid)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        Editor e = sharedPreferences.edit();
        e.putString("device-id", devid);
        e.commit();
    }

    /**
     * Clears only the "DsPref" file; the device id kept in "hotspot" survives.
     */
    public void clearDsPref()
    {
        Editor e = preferences.edit();
        e.clear();
        e.commit();
    }

    public String getUuid()
    {
        // Returns an empty string, not null, when no uuid has been stored.
        return preferences.getString("ixvirio_uuid", "");
    }

    public boolean isDsFirstConnection()
    {
        // True until setFirstConnectionDone stores false, and true again after clearDsPref.
        return preferences.getBoolean("first_connection", true);
    }

    public boolean isDsRegistered()
    {
        return preferences.getBoolean("ixvirio_registered", false);
    }

    public void setDsRegistered(boolean dsRegistered)
    {
        Editor e = preferences.edit();
        e.putBoolean("ixvirio_registered", dsRegistered);
        e.commit();
    }

    public void setFirstConnectionDone()
    {
        Editor e = preferences.edit();
        e.putBoolean("first_connection", false);
        e.commit();
    }

    public void setUUID(String uuid)
    {
        Editor e = preferences.edit();
        e.putString("ixvirio_uuid", uuid);
        e.commit();
    }

}
