/*
 * Gathers device, OS, app and optionally user details into one JSON object and writes it to a file
 * in the app's private LOG directory. createSnapshot opens the file, then calls the device, app
 * and private-info builders, which read Build fields, ConfigManager, ClientSettings,
 * UserPreferences and DeviceIdentity. It nests their results under "deviceinfo", "appinfo" and
 * "privateinfo". Each builder catches its own exceptions and returns whatever it had added so far.
 * Each call replaces the previous snapshot file.
 */
package com.sollevel.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DsPreferences;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.ResourceIds.StringIds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides device, OS and app information. Data is captured 
 * and written to a JSON file in device file system in app's data store. 
 */
public class DeviceSnapshot {
    /**
     * The pattern gives month/day/year with a 24-hour time in US locale. SimpleDateFormat keeps
     * mutable state; in this class it is used only by getAppInfo, which runs inside the
     * synchronized createSnapshot.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * Returns "" when /proc/cpuinfo cannot be opened or its first line cannot be read, and
     * otherwise "64-bit" or "32-bit".
     */
    static String getCpuBitness()
    {
        String result = "";
        BufferedReader cpuInfoReader = null;

        try {
            cpuInfoReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                // Older kernels name the architecture in the first line, in any case; newer ones
                // start with the processor index, so the 64-bit ABIs the device lists count too.
                result = (cpuInfoReader.readLine().toLowerCase(Locale.US).contains("aarch64")
                        || Build.SUPPORTED_64_BIT_ABIS.length > 0) ? "64-bit" : "32-bit";
            } catch (IOException e) {
                Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
            }
        } catch (FileNotFoundException e) {
            Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
        } finally {
            if (cpuInfoReader != null) {
                try {
                    cpuInfoReader.close();
                } catch (IOException e) {
                    Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Reads the user's identity fields from UserPreferences. A null value passed to Android's
     * JSONObject.put removes that key, so fields that are not set are left out rather than written
     * as null.
     */
    private static JSONObject getPrivateInfo(Context ctx) {
        UserPreferences userPrefs = UserPreferences.getInstance(ctx);

        // Privacy information..
        String activationemail = userPrefs.getActivationEmail();
        String email = userPrefs.getEmail();
        String username = userPrefs.getUserName();
        String prefix = userPrefs.getPrefix();
        String domain = userPrefs.getDomain();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("activationemail", activationemail);
            jsonObj.put("email", email);
            jsonObj.put("username", username);
            jsonObj.put("prefix", prefix);
            jsonObj.put("domain", domain);
        } catch (JSONException e1) {
            Logger2.info("OM.DeviceSnapshotLog", e1.getMessage());
        }
        return jsonObj;
    }

    static String getHardware() {
        return StringUtils.null2Empty(Build.HARDWARE);
    }

    /**
     * Puts are done in order inside one try block, so an exception from any step leaves every key
     * added before it and drops the rest. The caller still receives an object, possibly partly
     * filled.
     */
    private static JSONObject getDeviceInfo(Context ctx) {
        JSONObject jsonObj = new JSONObject();
        
        try {
            String platform = ConfigManager.getInstance(ctx).getPlatform();
            if (StringUtils.isNullOrEmpty(platform)) {
                // An empty or missing configured platform falls back to the literal "Android".
                platform = "Android";
            }

            // The short English name of the default zone's daylight form is used whether or not
            // daylight time is in effect; getAppInfo uses the long form instead.
            String tz = TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT, Locale.ENGLISH);
            long freeIntStorage = CoreUtil.getFreeInternalMemoryInMB();
            long totalIntStorage = CoreUtil.totalInternalMemoryInMB();

            jsonObj.put("platform", platform);
            jsonObj.put("osversion", DeviceIdentity.getAndroidRelease());
            jsonObj.put("devicevendor", getManufacturer());
            jsonObj.put("devicemodel", getModel());
            // The Locale object is stored as is and is written via its toString form, such as
            // "en_US", when the snapshot is serialized.
            jsonObj.put("devicelocale", Locale.getDefault());
            jsonObj.put("androidsdk", DeviceIdentity.getAndroidSdkVersion());
            jsonObj.put("hardwarevendor", getHardware());
            jsonObj.put("bootloader", getBootloader());
            jsonObj.put("architecture", getCpuBitness());
            JSONArray abis = new JSONArray();
            // Below API 21 this array has the primary and secondary ABI; from 21 on it has the
            // platform's full supported list.
            for (String s: getSupportedAbis()) {
                abis.put(s);
            }
            jsonObj.put("supportedabi", abis);
            jsonObj.put("board", getBoard());
            jsonObj.put("product", getProduct());
            jsonObj.put("display", getDisplay());
            jsonObj.put("industrialdesignname", getDevice());
            jsonObj.put("timezone", tz);

            jsonObj.put("totalinternalmemory", totalIntStorage);
            // This key holds the free internal storage in MB, while the one above holds the total.
            jsonObj.put("totalavailablememory", freeIntStorage);
        } catch (Exception e1) {
            Logger2.error("OM.DeviceSnapshotLog", e1.getMessage());
        }
        return jsonObj;
    }

    static String getBootloader() {
        return StringUtils.null2Empty(Build.BOOTLOADER);
    }

    /**
     * Builds identifiers, versions, configuration IDs, install and profile-update times and the
     * activation state. Any exception after the outer try begins ends the build early and returns
     * the keys added so far.
     */
    private static JSONObject getAppInfo(Context ctx) {
        JSONObject jsonObj = new JSONObject();
        String installDate = null;

        try {
            ConfigManager configMgr = ConfigManager.getInstance(ctx);
            ClientSettings settings = ClientSettings.getInstance(ctx);
            String tz = TimeZone.getDefault().getDisplayName(true, TimeZone.LONG, Locale.ENGLISH);
            // On the first call this may derive the device ID and write it to ClientSettings.
            String deviceId = DeviceIdentity.getSecuredDeviceId(ctx);
            // When ANDROID_ID is unavailable this is a fresh random value, so it can differ from
            // the one the device ID was hashed from.
            String androidID = DeviceIdentity.getAndroidId(ctx);

            String version = ctx.getString(StringIds.ipass_internal_version_number);
            String configver = ctx.getString(StringIds.ipass_configuration_version);
            String companyId = StringUtils.null2Empty(configMgr.getCompanyID());
            String profileId = StringUtils.null2Empty(configMgr.getProfileID());
            String profileVer = StringUtils.null2Empty(configMgr.getProfileVersion());
            
            PackageManager pm = ctx.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
                // firstInstallTime is epoch milliseconds, which DateFormat.format accepts as a
                // Number. If the package lookup fails, installDate stays null and becomes ""
                // below.
                installDate = dateFormat.format(info.firstInstallTime);
            } catch (PackageManager.NameNotFoundException e1) {
                Logger2.error("OM.DeviceSnapshotLog", e1.getMessage());
            }

            String clientId = StringUtils.null2Empty(ConnectionManager.getInstance(ctx).getDialerId());
            String duuid = DsPreferences.getInstance(ctx).getUuid();

            String appState = "";

            // Only states 0 to 3 have names. Any other value leaves activationstatus as "".
            switch (settings.getAppActivatedState()) {
                case 0:
                    appState = "UNACTIVATED";
                    break;

                case 1:
                    appState = "DEFAULT";
                    break;

                case 2:
                    appState = "ACTIVATED";
                    break;

                case 3:
                    appState = "SUSPENDED";
                    break;
            }

            jsonObj.put("brandname", ctx.getString(StringIds.entity_name));
            jsonObj.put("packagename", ctx.getPackageName());
            jsonObj.put("activationstatus", appState);
            jsonObj.put("deviceid", deviceId);
            jsonObj.put("androidid", androidID);
            // The value is the long zone name, a space, then the formatted install time. When the
            // install time is unknown it ends with just the space.
            jsonObj.put("installationdate", tz + " "
                    + StringUtils.null2Empty(installDate));
            // getProfileUpdate is not passed through null2Empty, so a null would be concatenated
            // as the text "null".
            jsonObj.put("profileupdateddate", tz + " "
                    + settings.getProfileUpdate());
            jsonObj.put("ipassinternalversion", version);
            jsonObj.put("ipassconfigurationversion", configver);
            jsonObj.put("sdkversion", CoreUtil.getSDKVersion());
            jsonObj.put("productname", CoreUtil.getProductName(ctx));
            jsonObj.put("productversion", CoreUtil.getProductVersion(ctx));
            jsonObj.put("companyid", companyId);
            jsonObj.put("profileid", profileId);
            jsonObj.put("profileversion", profileVer);
            jsonObj.put("clientId", clientId);
            jsonObj.put("duuid", duuid);
        } catch (Exception e) {
            Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
        }
        return jsonObj;
    }

    /**
     * This method creates the device snapshot file in the device file system under the app's data store.
     * The file contains the snapshot as JSON.
     * 
     * @param ctx The context of the app requesting device snapshot creation.
     * @param includePrivateInformation whether the user's private information is added
     */
    public synchronized static void createSnapshot(Context ctx, boolean includePrivateInformation)
    {
        File deviceSnapshotFile = null;
        PrintWriter writer = null;
        File snapshotDir;
        // getDir returns the app-private directory for this name and creates it if absent; the
        // same directory holds the event log.
        snapshotDir = ctx.getDir("LOG", Context.MODE_PRIVATE);

        deviceSnapshotFile = new File(snapshotDir + File.separator + "deviceSnapshotLog.json");

        try {
            // Opening with append=false truncates the file before any data is gathered. A failure
            // after this point leaves the file empty or holding only what was written.
            writer =
                    new PrintWriter(new FileWriter(deviceSnapshotFile, false));
            
            JSONObject jsonSnapshot = new JSONObject();
            jsonSnapshot.put("deviceinfo", getDeviceInfo(ctx));
            jsonSnapshot.put("appinfo", getAppInfo(ctx));
            
            if (includePrivateInformation)
                jsonSnapshot.put("privateinfo", getPrivateInfo(ctx));
            
            writer.write(jsonSnapshot.toString());
            writer.flush();
        } catch (Exception e) {
            Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
        } finally {
            // Closing in finally releases the file handle even when building or writing the JSON
            // threw.
            if (writer != null ) {
                writer.close();
            }
            
        }
    }

    static String getBoard() {
        return StringUtils.null2Empty(Build.BOARD);
    }
    /**
     * From API 21 the list comes in the platform's preference order; earlier versions report only
     * the primary and secondary ABI fields.
     */
    static String[] getSupportedAbis() {
        // CPU_ABI is deprecated (on API level 21)
        if (Build.VERSION.SDK_INT >= 21) {
            return Build.SUPPORTED_ABIS;
        } else {
            return new String[] {Build.CPU_ABI, Build.CPU_ABI2};
        }
    }

    static String getProduct() {
        return StringUtils.null2Empty(Build.PRODUCT);
    }
    static String getDisplay() {
        return StringUtils.null2Empty(Build.DISPLAY);
    }

    /**
     * Build fields can be null on some devices; these getters turn null into "" so the JSON always
     * gets a string.
     */
    public static String getDevice() {
        return StringUtils.null2Empty(Build.DEVICE);
    }

    public static String getManufacturer() {
        return StringUtils.null2Empty(Build.MANUFACTURER);
    }

    public static String getModel() {
        return StringUtils.null2Empty(Build.MODEL);
    }
}
