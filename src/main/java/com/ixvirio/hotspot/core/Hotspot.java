/*
 * Wraps a native hotspot library behind one Java class. The constructor builds a native handle
 * from the caller's device identifiers and from persisted settings, and the instance methods then
 * forward to native calls using that handle. Results the app must see become local broadcasts
 * limited to the app's own package. Registration status, library state, the software update URL
 * and the easy wifi and log upload flags are kept in the SETTINGS_BUNDLE shared preferences. Many
 * native calls run under the shared syncObj lock, and login, logout, network test, registration
 * and device updates run on new threads that take that lock; some result codes trigger
 * processNotifications, which dispatches a bitmask of pending work.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns one native handle, but sContext, deviceId, sInstance and sLoggingEnabled are
 * static and are overwritten by every constructor, so they always reflect the most recently
 * constructed instance.
 */
public class Hotspot {

  private static final String TAG = "Hotspot";

  /**
   * Intent actions sent through LocalBroadcastManager with the package set to the app's own. Of
   * this group, the code below sends ACTION_MESSAGE, ACTION_CONFIG_UPDATE, ACTION_SOFTWARE_UPDATE,
   * ACTION_SERVER_REGISTER_NOTIFY, ACTION_REGISTRATION_CHANGE and ACTION_DEVICE_PROPERTIES_UPDATE;
   * extras such as "url", "text", "registered" and "success" travel with them.
   */
  public static final String ACTION_MESSAGE = "com.ixvirio.hotspot.MESSAGE";
  public static final String ACTION_CONFIG_UPDATE = "com.ixvirio.hotspot.CONFIG_UPDATE";
  public static final String ACTION_SOFTWARE_UPDATE = "com.ixvirio.hotspot.SOFTWARE_UPDATE";
  public static final String ACTION_SERVER_REGISTER_NOTIFY =
      "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY";
  public static final String ACTION_REGISTRATION_CHANGE =
      "com.ixvirio.hotspot.REGISTRATION_CHANGE";
  public static final String ACTION_SIGNUP_COMPLETE = "com.ixvirio.hotspot.SIGNUP_COMPLETE";
  public static final String ACTION_DEVICE_PROPERTIES_UPDATE =
      "com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE";

  public static final String ACTION_GREY_SHADE_CHANGE = "com.ixvirio.hotspot.GREY_SHADE_CHANGE";
  public static final String ACTION_PASSIVE_MODE_CHANGE =
      "com.ixvirio.hotspot.PASSIVE_MODE_CHANGE";
  public static final String ACTION_RSSI_LIMITS_CHANGE =
      "com.ixvirio.hotspot.RSSI_LIMITS_CHANGE";
  public static final String ACTION_POLICY_POLL_PERIOD_CHANGE =
      "com.ixvirio.hotspot.POLICY_POLL_PERIOD_CHANGE";

  public static final String ACTION_ENABLE_DISABLE_CHANGE =
      "com.ixvirio.hotspot.ENABLE_DISABLE_CHANGE";

  /**
   * Login actions: a login thread broadcasts LOGIN_STARTED with ssid and bssid extras, then one
   * result action carrying the same extras, chosen from the native login code in hotspotLogin.
   */
  public static final String LOGIN_STARTED = "com.ixvirio.hotspot.LOGIN_STARTED";
  public static final String LOGIN_NONE_REQUIRED = "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";
  public static final String LOGIN_SUCCESSFUL = "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
  public static final String LOGIN_NO_ACCOUNT = "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";
  public static final String LOGIN_FAILED = "com.ixvirio.hotspot.LOGIN_FAILED";
  public static final String LOGIN_NEED_TC_ACCEPT = "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";

  public static final String LOGOUT_STARTED = "com.ixvirio.hotspot.LOGOUT_STARTED";
  /**
   * The string value of LOGOUT_SUCCESSFUL ends in COMPLETED, so receivers must register for this
   * constant rather than build the action string from the name.
   */
  public static final String LOGOUT_SUCCESSFUL = "com.ixvirio.hotspot.LOGOUT_COMPLETED";
  public static final String LOGOUT_FAILED = "com.ixvirio.hotspot.LOGOUT_FAILED";

  /**
   * Network test actions: ALIVE_STARTED carries "starttime", and ALIVE or NOT_ALIVE follows with
   * "endtime" unless the test threw.
   */
  public static final String ALIVE_STARTED = "com.ixvirio.hotspot.ALIVE_STARTED";
  public static final String ALIVE = "com.ixvirio.hotspot.ALIVE";
  public static final String NOT_ALIVE = "com.ixvirio.hotspot.NOT_ALIVE";

  /**
   * Native success codes for login. 50 and 51 become LOGIN_SUCCESSFUL, 52 and 53 become
   * LOGIN_NONE_REQUIRED. The NOTICE codes 51, 53 and 54 make hotspotLogin run processNotifications
   * first; 54 matches no case in the switch and so ends as LOGIN_FAILED.
   */
  public static final int DS_CONNECT_OK = 50;
  public static final int DS_CONNECT_OK_NOTICE = 51;
  public static final int DS_CONNECT_OK_NO_LOGIN = 52;
  public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
  public static final int DS_CONNECT_NOTICE = 54;

  /**
   * Native failure codes for login: 102 to 105 become LOGIN_NO_ACCOUNT, 106 becomes
   * LOGIN_NEED_TC_ACCEPT, 107 becomes LOGIN_FAILED with a "blacklisted" extra, and 100 reaches the
   * default LOGIN_FAILED branch.
   */
  public static final int DS_CONNECT_LOGIN_FAILED = 100;
  public static final int DS_CONNECT_NO_CREDENTIALS = 102;
  public static final int DS_CONNECT_NEED_USERNAME = 103;
  public static final int DS_CONNECT_NEED_PASSWORD = 104;
  public static final int DS_CONNECT_NEED_BOTH = 105;
  public static final int DS_CONNECT_NEED_TC_ACCEPT = 106;
  public static final int DS_CONNECT_BLACKLISTED = 107;

  /**
   * Network test and aggregate report codes; 11 makes hotspotTestNetwork and
   * hotspotAggregateReport run processNotifications before reporting, and in the test it then
   * falls through to the same ALIVE broadcast as 10.
   */
  public static final int DS_CONNECT_ALIVE = 10;
  public static final int DS_CONNECT_ALIVE_NOTICE = 11;
  public static final int DS_CONNECT_NOT_ALIVE = 20;

  /**
   * Registration codes. Only 150 and 151 survive a round trip through preferences:
   * hotspotSetRegistration stores them as "complete" and "pending", every other code as "unknown",
   * and the constructor maps "unknown" back to 153.
   */
  public static final int DS_CONNECT_REG_COMPLETE = 150;
  public static final int DS_CONNECT_REG_PENDING = 151;
  public static final int DS_CONNECT_REG_ERROR = 152;
  public static final int DS_CONNECT_REG_UNKNOWN = 153;
  public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;

  public static final int DS_CONNECT_ERROR = 255;

  /**
   * Bit flags ORed together in the value returned by nativeHotspotNotifications. The error value
   * -1 has every bit set in two's complement, so processNotifications must reject it before
   * testing bits, or every branch would fire.
   */
  private static final int DS_CONNECT_N_ERROR = -1;
  private static final int DS_CONNECT_N_REGISTER = 1;
  private static final int DS_CONNECT_N_MESSAGE = 4;
  private static final int DS_CONNECT_N_SOFTWARE = 8;
  private static final int DS_CONNECT_N_CORE_LOG = 32;
  private static final int DS_CONNECT_N_CONFIG = 64;
  private static final int DS_CONNECT_N_LOCAL_TEMPLATES = 2048;

  /**
   * Strings stored under SETTINGS_REGISTRATION_STATUS and sent in the "registered" extra of
   * ACTION_REGISTRATION_CHANGE.
   */
  public static final String REGISTRATION_UNKNOWN = "unknown";
  public static final String REGISTRATION_COMPLETE = "complete";
  public static final String REGISTRATION_PENDING = "pending";

  /**
   * Name of the private SharedPreferences file; the SETTINGS_ keys below are all read and written
   * in that one file.
   */
  public static final String SETTINGS_BUNDLE = "hotspot";
  public static final String SETTINGS_REGISTRATION_STATUS = "registration-status";
  public static final String SETTINGS_SIGNUP_COMPLETE = "signup-complete";
  public static final String SETTINGS_LIBRARY_STATE = "library-state";
  public static final String SETTINGS_SOFTWARE_UPDATE_URL = "software-update-url";
  public static final String SETTINGS_UPLOAD_LOGS_SERVER = "upload-logs-server";
  public static final String SETTINGS_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes";
  public static final String SETTINGS_EASYWIFI_ENABLED = "easywifi-enabled";

  /**
   * When R.bool.ds_store_personal_creds_locally is true, the native library receives this prefix
   * concatenated with the policy number instead of the real username, and the real value goes to
   * HotspotScriptStore.
   */
  static final String LOCAL_CRED_USERNAME_STORAGE_PREFIX = "%03u";
  /**
   * Same scheme as the username prefix, used in place of the real password.
   */
  static final String LOCAL_CRED_PASSWORD_STORAGE_PREFIX = "%03p";

  /**
   * Set by every constructor. Static helpers such as getLinkSecurity and isWifiConnected read it,
   * so before the first constructor getLinkSecurity returns WIFI_NETWORK_SECURITY_OTHER.
   */
  private static Context sContext = null;
  /**
   * Copied from DeviceIdentifiers.deviceId in the constructor, which throws first if it is null,
   * so after a successful construction deviceId() is non-null.
   */
  private static String deviceId;
  /* The latest constructed instance, for the package helpers that report through the library */
  private static Hotspot sInstance = null;

  static final int WIFI_NETWORK_PROVIDER_UNKNOWN = -1;

  /**
   * Security codes printed by WiFiNetwork.toString; values outside 0 to 2 print as OTHER.
   */
  static final int WIFI_NETWORK_SECURITY_OPEN = 0;
  static final int WIFI_NETWORK_SECURITY_WEP = 1;
  static final int WIFI_NETWORK_SECURITY_WPA = 2;
  static final int WIFI_NETWORK_SECURITY_OTHER = 3;

  /**
   * Connection status codes printed by WiFiNetwork.toString; 0 and any unlisted value print as
   * UNKNOWN.
   */
  static final int WIFI_NETWORK_CONNECT_UNKNOWN = 0;
  static final int WIFI_NETWORK_CONNECT_AVAIL = 1;
  static final int WIFI_NETWORK_CONNECT_PORTAL = 2;
  static final int WIFI_NETWORK_CONNECT_WITH_TERMS = 3;
  static final int WIFI_NETWORK_CONNECT_UNAVAIL = 4;

  /* Link security result when wifi is not connected */
  private static final int DISCONNECTED = 2;

  /*
   * Lock shared by all Hotspot instances; calls into the native library are serialized through it.
   * Also available to the rest of the package via syncObject().
   */
  private static final Object syncObj = new Object();

  /**
   * Handle returned by nativeHotspotInit and passed to every instance native call; 0 means no
   * library instance, either because construction failed (the constructor then throws) or because
   * hotspotDeinit reset it.
   */
  private long nativeHandle = 0;
  /**
   * When true, processNotifications skips the ACTION_SERVER_REGISTER_NOTIFY broadcast for a server
   * re-register request.
   */
  private boolean mDoNotRegister = false;
  /**
   * Holds the caller's own CoreConfiguration object when one is given, so hotspotSetMaxGreyShade
   * writes into that shared object; it is replaced by reloadHotspotPolicy and doConfigUpdate.
   */
  private CoreConfiguration mCoreConfiguration = new CoreConfiguration();
  /**
   * Set when nativeHotspotConfigUpdate fails; doConfigUpdateOnFailure clears it atomically and
   * retries once.
   */
  private AtomicBoolean mConfigUpdateFailed = new AtomicBoolean(false);
  /**
   * Name of the asset holding the public key that hotspotKeyStr reads through the AssetManager.
   */
  String PUBLIC_KEY_NAME = "key4keystr";

  /**
   * settingsk and settingsv are parallel arrays matched by index, so a new device property needs a
   * key and a value at the same position in both; the call returns 0 when the library could not be
   * created.
   */
  private native long nativeHotspotInit(String license, String cacheDir, String uuid,
      int reg_status, String[] settingsk, String[] settingsv, Object context, String locale,
      String library_state, int max_grey_shade, String platform_string, boolean set_passive_mode);

  private native void nativeHotspotDisconnect(long hotspotHandle, boolean soft);

  private native void nativeHotspotDeinit(long handle);

  private static native String nativeHotspotVersion();

  private static native void nativeHotspotLog(String message);

  private static native void nativeHotspotSetLogFileName(String name);

  private native int nativeHotspotNotifications(long hotspotHandle);

  private native int nativeHotspotConfigUpdate(long hotspotHandle);

  /**
   * Network calls take the SSID as raw bytes and a BSSID string; the Java callers pass null for
   * both when either is unknown.
   */
  private native int nativeHotspotTestNetwork(long hotspotHandle, byte[] ssid_array, String bssid);

  private native int nativeHotspotLogin(long hotspotHandle, byte[] ssid_array, String bssid);

  private native int nativeHotspotLogout(long hotspotHandle);

  private native boolean nativeHotspotCanLogout(long hotspotHandle);

  private native int nativeHotspotAggregateReport(long hotspotHandle, boolean retry);

  private native int nativeHotspotLogUpload(long hotspotHandle);

  private native void nativeHotspotLogClear(long hotspotHandle);

  private native String nativeHotspotGetLibraryState(long hotspotHandle);

  private native String nativeHotspotSoftwareUpdateURL(long hotspotHandle);

  private native String nativeHotspotRegUrl(long hotspotHandle);

  private native int nativeHotspotRegisterDevice(long hotspotHandle, boolean rereg);

  private native void nativeHotspotSetRegistration(long hotspotHandle, int status);

  private native int nativeHotspotAccountCreate(long hotspotHandle, String username,
      String password, boolean tos);

  private native int nativeHotspotAccountExists(long hotspotHandle, String username,
      String password);

  private native int nativeHotspotAccountEdit(long hotspotHandle, int type);

  private native boolean nativeHotspotAccountAddDevice(long hotspotHandle);

  private native boolean nativeHotspotCredentialEdit(long hotspot_handle, int policy,
      String net_username, String username);

  private native boolean nativeHotspotCredentialDelete(long hotspot_handle, int policy);

  private native boolean nativeHotspotCredentialAdd(long hotspot_handle, int policy,
      String net_username, String username);

  private native String nativeHotspotGetSig(long hotspot_handle);

  private native String nativeHotspotGetUserCode(long hotspot_handle);

  private native boolean nativeHotspotAccountAddVpn(long hotspot_handle, String username,
      String password);

  private native String nativeHotspotGetTC(long hotspotHandle, byte[] ssid_array, String bssid);

  private native boolean nativeHotspotAcceptTC(long hotspotHandle, byte[] ssid_array, String bssid);

  private native boolean nativeHotspotMapIsBroken(long hotspotHandle);

  private native double nativeHotspotGetQosScore(long hotspotHandle, double avgRtt,
      double avgDown, double avgUp, double fracDown, double fracUp);

  private native EchoResults nativeHotspotPingTest(long hotspotHandle, String targetHost, int nPings,
      int timeout, boolean throughputFirst, int min_val);

  private native double nativeHotspotGetQosScoreV2(long hotspotHandle, double avgBw,
      double successTxRate);

  private native int nativeHotspotQoSReport(long hotspotHandle, byte[] ssid_array, String bssid,
      String payload);

  private native String nativeHotspotKeyStr(long hotspotHandle);

  private native void nativeHotspotLocationUpdate(long hotspotHandle, double latitude,
      double longitude, double altitude, float accuracy, String provider, byte[] associatedSsid,
      String associatedBssid);

  private native boolean nativeHotspotLocationAPUpdate(long hotspotHandle, double latitude,
      double longitude, double altitude, float accuracy, int rssi, boolean blacklist,
      byte[] ssidArray, String bssid);

  private native String nativeHotspotHotspotMessage(long handle);

  private native boolean nativeHotspotUpdateTemplates(long handle);

  private native String nativeHotspotUuid(long handle);

  private native String nativeHotspotMessage(long handle);

  private native String nativeHotspotMessageURL(long handle);

  private native double nativeHotspotGetPingAvg(long hotspotHandle);

  private native double nativeHotspotGetPingStddev(long hotspotHandle);

  private native int nativeHotspotGetPingNsuccess(long hotspotHandle);

  private native int nativeHotspotGetPingNpings(long hotspotHandle);

  private native String nativeHotspotGetPostLoginMessage(long hotspotHandle, byte[] ssidArray,
      String bssid);

  private native String nativeHotspotGetPostLoginMessageAlways(long hotspotHandle, byte[] ssidArray,
      String bssid);

  private native boolean nativeHotspotEasywifiNetworkEnable(long hotspotHandle, int easywifi,
      boolean managedConnectivity);

  private native double nativeHotspotGetQosLinkScore(long hotspotHandle, int class_type);

  private native void nativeHotspotLocationLogUpload(long hotspotHandle);

  private native Object[] nativeHotspotGetWifi(long hotspotHandle, double latitude,
      double longitude);

  private native boolean nativeHotspotConnectivityExists(long hotspot_handle, String domain);

  private native long nativeHotspotGetSequence(long hotspotHandle);

  private static native String nativeHotspotWPAPSK(String ssid, String passphrase);

  private native boolean nativeHotspotCommunityMessageIsEnabled(long hotspotHandle);

  private native boolean nativeHotspotCommunityMessageEnable(long hotspotHandle);

  private native boolean nativeHotspotCommunityMessageDisable(long hotspotHandle);

  private native void nativeSetPassiveMode(long handle, boolean set);

  private native void nativeSetMaxGreyShade(long handle, int NewValue);

  /**
   * Takes IPv4 addresses packed into ints by ipAddress, with 0 meaning no server.
   */
  private native boolean nativeHotspotSetDnsServers(int dns1, int dns2);

  static {
    // Runs once at class load. If loading fails only Log.wtf records it and the class still loads,
    // but any later native method call then throws UnsatisfiedLinkError.
    try {
      System.loadLibrary("ixvirio-jni");
      // Runs only when loading succeeded. It executes before sLoggingEnabled is assigned from
      // resources, so it reaches the native log (INFO level) but not logcat.
      hotspotLog(TAG, Log.INFO, "Loading shared library from library path");
    } catch (UnsatisfiedLinkError e) {
      Log.wtf(TAG, "Failed to load native library", e);
    }
  }

  /**
   * Gates logcat output in hotspotLog and hotspotLogExt; each constructor reloads it from
   * R.bool.ds_logging, while messages at INFO and above reach the native log regardless.
   */
  private static boolean sLoggingEnabled = false;

  /**
   * Container for CoreConfiguration that is passed into the Hotspot constructor and used by the
   * Core on configuration updates. A maxGreyShade of -1 means no grey shade is set.
   */
  public static class CoreConfiguration {
    /**
     * Passed to nativeHotspotInit and nativeSetMaxGreyShade unchanged.
     */
    public int maxGreyShade = -1;
    /**
     * uploadLogsToServerIfRequired compares only against the ALWAYS mode; with this default,
     * uploads happen only when forced or when the persisted upload flag is set.
     */
    public int logUploadMode = HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR;

  }

  /*
   * The following constants specify the policy choice for uploading logs to server.
   */
  /** Let SDK decide if logs should be sent to server. */
  public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR = 1;
  /** Always send logs to server. */
  public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS = 2;


  /**
   * Static and computed only while null, so the first successful constructor fixes it for the
   * process; later instances reuse it.
   */
  private static String USER_AGENT = null;

  /**
   * Constructor with passive mode disabled.
   */
  public Hotspot(Context context, String apikey, DeviceIdentifiers deviceIdentifiers,
      CoreConfiguration coreConfiguration, String platformString) {
    this(context, apikey, deviceIdentifiers, coreConfiguration, platformString, false);
  }

  /**
   * Delegates with autoRegister true, so server requests to re-register the device are broadcast.
   */
  public Hotspot(Context context, String apikey, DeviceIdentifiers deviceIdentifiers,
      CoreConfiguration coreConfiguration, String platformString, boolean passiveMode) {
    this(context, apikey, deviceIdentifiers, coreConfiguration, platformString, passiveMode, true);
  }


  /**
   * Hotspot constructor retrieves library_state from settings for the Android context and passes
   * the identifiers provided by the caller to the JNI interface invoking the native library for
   * instantiation.
   * <p>
   * When autoRegister is false, server requests to re-register the device are not broadcast.
   * </p>
   */
  public Hotspot(Context context, String apikey, DeviceIdentifiers deviceIdentifiers,
      CoreConfiguration coreConfiguration, String platformString, boolean passiveMode,
      boolean autoRegister) {

    // Must come first: the resource lookup, preferences and operator name below all go through
    // sContext.
    sContext = context;

    // Stores the inverse of autoRegister, which processNotifications checks before broadcasting
    // ACTION_SERVER_REGISTER_NOTIFY.
    doNotAutoRegister(autoRegister == false);

    if (coreConfiguration != null) {
      mCoreConfiguration = coreConfiguration;
    }

    sLoggingEnabled = sContext.getResources().getBoolean(R.bool.ds_logging);

    // A missing deviceId aborts before any native work, leaving the static deviceId and sInstance
    // as they were. The nine-argument DeviceIdentifiers constructor leaves deviceId null, so
    // callers using it must set the field first.
    if (deviceIdentifiers.deviceId == null)
      throw new IllegalStateException("Cannot proceed: no deviceId");
    deviceId = deviceIdentifiers.deviceId;

    SharedPreferences settings =
        sContext.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    // Maps the persisted registration string back to a native code; a missing key or any
    // unrecognised string becomes DS_CONNECT_REG_UNKNOWN.
    String oldReg =
        settings.getString(Hotspot.SETTINGS_REGISTRATION_STATUS, Hotspot.REGISTRATION_UNKNOWN);
    int reg_state;
    if (oldReg.equals(Hotspot.REGISTRATION_PENDING))
      reg_state = Hotspot.DS_CONNECT_REG_PENDING;
    else if (oldReg.equals(Hotspot.REGISTRATION_COMPLETE))
      reg_state = Hotspot.DS_CONNECT_REG_COMPLETE;
    else
      reg_state = Hotspot.DS_CONNECT_REG_UNKNOWN;

    // Fills an empty or null operator name in the caller's DeviceIdentifiers object itself, so the
    // caller sees the filled value afterwards.
    if (deviceIdentifiers.operatorName == null || deviceIdentifiers.operatorName.length() == 0) {
      deviceIdentifiers.operatorName = getNetworkOperatorName(sContext);
      hotspotLog(TAG, "Added operator name: " + deviceIdentifiers.operatorName);
    }

    // The tri-state Boolean becomes "true", "false" or null, so the native side can tell an
    // unknown choice from an explicit one.
    String limitTracking = null;
    if (deviceIdentifiers.limitTracking != null)
      limitTracking = deviceIdentifiers.limitTracking.booleanValue() ? "true" : "false";

    Locale locale = Locale.getDefault();

    // Keys and values must stay in the same order; for example index 1 pairs "carrier" with
    // operatorName. The library state saved by hotspotSaveState comes back here, and a cache path
    // under the app's files directory is passed in.
    nativeHandle = nativeHotspotInit(
        apikey,
        sContext.getFileStreamPath("ixvirio").toString(),
        deviceId,
        reg_state,
        new String[] {"model", "carrier", "mac", "meid", "imei", "iccid", "android_id", "advert_id",
            "limit_ad_track"},
        new String[] {Build.MODEL, deviceIdentifiers.operatorName, deviceIdentifiers.wifiMac,
            deviceIdentifiers.meid, deviceIdentifiers.imei, deviceIdentifiers.iccid,
            deviceIdentifiers.androidId, deviceIdentifiers.advertId, limitTracking}, sContext,
        locale != null ? locale.toString() : null, settings.getString(
            Hotspot.SETTINGS_LIBRARY_STATE, null), mCoreConfiguration.maxGreyShade, platformString,
        passiveMode);

    hotspotLog(TAG, "deviceId: " + deviceId + " nativeHandle: " + nativeHandle);

    // sInstance is assigned only after this check, so a failed construction never replaces the
    // instance returned by instance().
    if (nativeHandle == 0L)
      throw new IllegalStateException("nativeHotspotInit: no handle returned");
    sInstance = this;


    // Falls back to a fixed string when CoreUtils cannot provide the default user agent.
    if (USER_AGENT == null) {
      USER_AGENT = CoreUtils.getDefaultUserAgentString(sContext);
      if (USER_AGENT == null)
        USER_AGENT =
            "Mozilla/5.0 (Linux; Android; Generic) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36 tmobile_wispr1";
    }
    hotspotLog(TAG, Log.INFO, "user agent set to: " + USER_AGENT);

  }


  /**
   * Logs at ERROR level, so these messages always reach the native log, and logcat too when
   * logging is enabled.
   */
  public static synchronized void hotspotLog(String tag, String message) {
    hotspotLog(tag, Log.ERROR, message);
  }

  /**
   * Static synchronized on the class, so log lines from different threads do not interleave;
   * hotspotDeinit also takes this class monitor. Each line gets a millisecond timestamp prefix.
   * Unknown level values print nothing to logcat and are forwarded only if numerically at least
   * Log.INFO.
   */
  public static synchronized void hotspotLog(String tag, int level, String message) {
    long ts = System.currentTimeMillis();

    if (Hotspot.sLoggingEnabled) {
      switch (level) {
        case Log.ASSERT:
          Log.wtf(tag, "@" + ts + ": " + message);
          break;
        case Log.ERROR:
          Log.e(tag, "@" + ts + ": " + message);
          break;
        case Log.WARN:
          Log.w(tag, "@" + ts + ": " + message);
          break;
        case Log.INFO:
          Log.i(tag, "@" + ts + ": " + message);
          break;
        case Log.DEBUG:
          Log.d(tag, "@" + ts + ": " + message);
          break;
        case Log.VERBOSE:
          Log.v(tag, "@" + ts + ": " + message);
          break;
      }
    }
    String[] LEVELS =
        {" Any", " Any", " Verbose", " Debug", " Info", " Warn", " Error", " Assert"};

    // Pass this to native library as well if level >= INFO, so logcat output
    // can be uploaded
    if (level >= Log.INFO)
      nativeHotspotLog(tag + " [" + ts + "] " + message);

  }

  /**
   * Always logs at error level to logcat when enabled and always forwards to the native log,
   * tagging the message with the nfds count instead of a timestamp.
   */
  public static synchronized void hotspotLogExt(String tag, String message, int nfds) {

    if (Hotspot.sLoggingEnabled) {
      Log.e(tag, "nfds=" + nfds + ": " + message);
    }

    nativeHotspotLog(tag + " [nfds=" + nfds + "]: " + message);
  }

  /**
   * Logs exception stack trace for debug purposes
   * 
   * @param TAG1 log tag
   * @param e exception to log
   */
  public static void hotspotLogStackTrace(String TAG1, Exception e) {
    // Captures the full printed stack trace in a string so it can go through hotspotLog, and with
    // it into the native log.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    hotspotLog(TAG1, "Trace: " + sw.toString());
  }

  /**
   * Same as the Exception overload, for any Throwable.
   */
  public static void hotspotLogStackTrace(String TAG1, Throwable e) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    hotspotLog(TAG1, "Trace: " + sw.toString());
  }

  /**
   * Builds the path as the app's external files directory plus the postfix and ".txt"; for postfix
   * "core" it ends in "/core.txt". A null context returns silently and an unavailable directory
   * only logs.
   */
  public static void hotspotSetLogFileName(Context context, String postfix) {
    if (context == null)
      return;

    File path = context.getExternalFilesDir(null);

    if (path == null) {
      hotspotLog(TAG, "Failed to set logfile name: " + postfix);
      return;
    }
    String name =
        String.format("%s%s%s.txt", path.getAbsolutePath(), File.separator, postfix);
    nativeHotspotSetLogFileName(name);
    hotspotLog(TAG, "Set logfile to: " + name);
  }

  /**
   * Treats wifi as connected only when the supplicant finished, BSSID and SSID exist and an IP
   * address is assigned. Below API 21 the active network must also be wifi, and an all-zero BSSID
   * counts as not connected. Any exception yields false.
   */
  private static boolean isWifiConnected(WifiInfo wi) {
    final int min_sdk = 21; // Lollipop
    boolean connected = false;

    if (wi == null) // no wifi connection
      return false;

    try {

      if (wi.getSupplicantState() != SupplicantState.COMPLETED)
        return false;

      if (wi.getBSSID() == null)
        return false;

      if (wi.getSSID() == null)
        return false;

      if (wi.getIpAddress() == 0)
        return false;

      // On API 21 and later the earlier checks alone decide; the connectivity manager is consulted
      // only on older releases.
      if (android.os.Build.VERSION.SDK_INT < min_sdk) {
        ConnectivityManager connManager =
            (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        connected = (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
      } else {
        connected = true;
      }

      // Runs after the version branch, so it can override a true result on any release.
      if (CoreUtils.stripBssid(wi.getBSSID()).equals("000000000000"))
        connected = false;

    } catch (Exception e) {
      hotspotLog(TAG, "isWifiConnected: exception " + e);
      connected = false;
    }

    return connected;
  }

  /**
   * Get our link security
   */
  public static int getLinkSecurity() {

    // Returns only 0, 1, 2 or 3: OPEN or WEP from a matching scan entry, DISCONNECTED (2) when not
    // connected, and OTHER for no context, no manager, no connection info or no match; no branch
    // returns WIFI_NETWORK_SECURITY_WPA.
    if (sContext == null)
      return WIFI_NETWORK_SECURITY_OTHER;

    WifiManager wifiManager =
        (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null)
      return WIFI_NETWORK_SECURITY_OTHER;

    // Get the network info from the wifi manager
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo == null)
      return WIFI_NETWORK_SECURITY_OTHER;

    // Not connected
    if (!isWifiConnected(wifiInfo))
      return DISCONNECTED;

    // Match network from supplicant to network in scan
    SSID ssid = new SSID(wifiInfo);
    String bssid = wifiInfo.getBSSID();
    // The first scan entry whose hex-encoded SSID equals ssid.getString() and whose BSSID equals
    // the current one exactly decides; any capabilities that CoreUtils reports as secure give
    // WIFI_NETWORK_SECURITY_WEP.
    List<ScanResult> results = wifiManager.getScanResults();
    if (results != null) {
      for (ScanResult result : results) {
        String hexSsid = CoreUtils.hexString(result.SSID);
        String scanBssid = result.BSSID;
        if (hexSsid.equals(ssid.getString()) && scanBssid.equals(bssid)) {
          if (CoreUtils.hasSecureCapabilities(result.capabilities))
            return WIFI_NETWORK_SECURITY_WEP;
          else
            return WIFI_NETWORK_SECURITY_OPEN;
        }
      }
    }

    return WIFI_NETWORK_SECURITY_OTHER;

  }

  /**
   * Plain holder of device identifiers passed to the native library at construction; every field
   * may be null, though the Hotspot constructor requires deviceId.
   */
  public static class DeviceIdentifiers {
    public String imei;
    public String meid;
    public String iccid;
    public String wifiMac;
    public String deviceId;
    public String operatorName;
    public String phoneNumber;
    public String androidId;
    public String advertId;
    public Boolean limitTracking;

    // JSON Keys for toJSon / fromJSON
    private static String JSON_IMEI = "imei";
    /**
     * JSON keys match the field names; toJson and the JSONObject constructor must use the same
     * keys for a round trip to work.
     */
    private static String JSON_MEID = "meid";
    private static String JSON_ICCID = "iccid";
    private static String JSON_WIFIMAC = "wifiMac";
    private static String JSON_DEVICEID = "deviceId";
    private static String JSON_OPERATORNAME = "operatorName";
    private static String JSON_PHONENUMBER = "phoneNumber";
    private static String JSON_ANDROIDID = "androidId";
    private static String JSON_ADVERTID = "advertId";
    private static String JSON_LIMITEDTRACKING = "limitTracking";

    public DeviceIdentifiers() {
      imei = null;
      meid = null;
      iccid = null;
      wifiMac = null;
      deviceId = null;
      operatorName = null;
      phoneNumber = null;
      androidId = null;
      advertId = null;
      limitTracking = null;
    }

    /**
     * Copies every field reference from ids, including deviceId; a null ids throws
     * NullPointerException.
     */
    public DeviceIdentifiers(DeviceIdentifiers ids) {
      imei = ids.imei;
      meid = ids.meid;
      iccid = ids.iccid;
      wifiMac = ids.wifiMac;
      deviceId = ids.deviceId;
      operatorName = ids.operatorName;
      phoneNumber = ids.phoneNumber;
      androidId = ids.androidId;
      advertId = ids.advertId;
      limitTracking = ids.limitTracking;
    }

    /**
     * Leaves deviceId null; it must be assigned before the object is passed to a Hotspot
     * constructor.
     */
    public DeviceIdentifiers(String _imei, String _meid, String _iccid, String _wifiMac,
        String _operatorName, String _phoneNumber, String _androidId, String _advertId,
        Boolean _limitTracking) {
      imei = _imei;
      meid = _meid;
      iccid = _iccid;
      wifiMac = _wifiMac;
      deviceId = null;
      operatorName = _operatorName;
      phoneNumber = _phoneNumber;
      androidId = _androidId;
      advertId = _advertId;
      limitTracking = _limitTracking;
    }

    /**
     * Build instance from json object
     * 
     * @param json Json object to build from
     */
    public DeviceIdentifiers(JSONObject json) {
      // Missing keys yield null through the null fallback of optString.
      imei = json.optString(JSON_IMEI, null);
      meid = json.optString(JSON_MEID, null);
      iccid = json.optString(JSON_ICCID, null);
      wifiMac = json.optString(JSON_WIFIMAC, null);
      deviceId = json.optString(JSON_DEVICEID, null);
      operatorName = json.optString(JSON_OPERATORNAME, null);
      phoneNumber = json.optString(JSON_PHONENUMBER, null);
      androidId = json.optString(JSON_ANDROIDID, null);
      advertId = json.optString(JSON_ADVERTID, null);
      // has() keeps the tri-state: a missing key stays null instead of becoming false.
      if (json.has(JSON_LIMITEDTRACKING))
        limitTracking = json.optBoolean(JSON_LIMITEDTRACKING);
      else
        limitTracking = null;
    }


    /**
     * JSONObject.put with a null value removes the key, so null fields are simply absent and the
     * JSON constructor reads them back as null. On JSONException it logs and returns null.
     */
    public JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put(JSON_IMEI, imei);
        json.put(JSON_MEID, meid);
        json.put(JSON_ICCID, iccid);
        json.put(JSON_WIFIMAC, wifiMac);
        json.put(JSON_DEVICEID, deviceId);
        json.put(JSON_OPERATORNAME, operatorName);
        json.put(JSON_PHONENUMBER, phoneNumber);
        json.put(JSON_ANDROIDID, androidId);
        json.put(JSON_ADVERTID, advertId);
        json.put(JSON_LIMITEDTRACKING, limitTracking);
        return json;
      } catch (JSONException e) {
        hotspotLog(TAG, "Exception converting DeviceIdentifiers to JSON: " + e.toString());
      }
      return null;
    }

    @Override
    public String toString() {

      // Prints the fields in declaration order with "null" for missing ones, giving e.g. "{ null,
      // null, ... }" for a default-built instance.
      return "{ " + ((imei == null) ? "null" : imei) + ", " + ((meid == null) ? "null" : meid)
          + ", " + ((iccid == null) ? "null" : iccid) + ", "
          + ((wifiMac == null) ? "null" : wifiMac) + ", "
          + ((deviceId == null) ? "null" : deviceId) + ", "
          + ((operatorName == null) ? "null" : operatorName) + ", "
          + ((phoneNumber == null) ? "null" : phoneNumber) + ", "
          + ((androidId == null) ? "null" : androidId) + ", "
          + ((advertId == null) ? "null" : advertId) + ", "
          + ((limitTracking == null) ? "null" : limitTracking) + " }";
    }

  }

  /**
   * Utility class to identify WiFi networks discovered by the core library
   */
  public static class WiFiNetwork {

    /**
     * Stored in hex form; getHexSsid returns it as stored and getSsid decodes it with
     * CoreUtils.unhexString.
     */
    String mSsid;
    String mBssid;
    int mSecure;
    int mProviderId;
    int mStatus;

    public String getBssid() {
      return mBssid;
    }

    public String getHexSsid() {
      return mSsid;
    }

    public int getSecure() {
      return mSecure;
    }

    public String getSsid() {
      return CoreUtils.unhexString(mSsid);
    }

    public int getStatus() {
      return mStatus;
    }

    public void setBssid(String bssid) {
      mBssid = bssid;
    }

    public void setHexSsid(String ssid) {
      mSsid = ssid;
    }

    public void setProviderId(int id) {
      mProviderId = id;
    }

    public void setSecure(int secure) {
      mSecure = secure;
    }

    public void setStatus(int status) {
      mStatus = status;
    }

    @Override
    public String toString() {
      // Builds e.g. "ssid=<hex> bssid=<bssid> secure=OPEN status=PORTAL providerId=-1" for an open
      // portal network with unknown provider.
      String ans = "ssid=" + mSsid;
      ans += " bssid=" + mBssid;

      switch (mSecure) {
        case WIFI_NETWORK_SECURITY_OPEN:
          ans += " secure=OPEN";
          break;
        case WIFI_NETWORK_SECURITY_WEP:
          ans += " secure=WEP";
          break;
        case WIFI_NETWORK_SECURITY_WPA:
          ans += " secure=WPA";
          break;
        default:
          ans += " secure=OTHER";
          break;
      }

      switch (mStatus) {
        case WIFI_NETWORK_CONNECT_AVAIL:
          ans += " status=AVAIL";
          break;
        case WIFI_NETWORK_CONNECT_PORTAL:
          ans += " status=PORTAL";
          break;
        case WIFI_NETWORK_CONNECT_WITH_TERMS:
          ans += " status=WITH_TERMS";
          break;
        case WIFI_NETWORK_CONNECT_UNAVAIL:
          ans += " status=UNAVAIL";
          break;
        default:
          ans += " status=UNKNOWN";
          break;
      }

      ans += " providerId=" + mProviderId;

      return ans;
    }
  }

  /**
   * Sets provided DNS servers in this class.
   * 
   * @param serverIPAddresses List of server IP addresses
   * @return boolean Flag indicating whether provided DNS servers were set (true) or not (false)
   */
  public boolean hotspotSetDnsServers(final List<InetAddress> serverIPAddresses) {

    int dns1 = 0;
    int dns2 = 0;

    if (serverIPAddresses != null) {

      hotspotLog(TAG, serverIPAddresses.size() + " DNS servers provided");

      // Sized to the whole list, but only IPv4 addresses fill it, in list order; unfilled slots
      // stay 0. A list holding only IPv6 addresses therefore sends 0 and 0, and one IPv6 then one
      // IPv4 address puts the IPv4 one in dns1.
      int[] dnsServersInInterger = new int[serverIPAddresses.size()];

      if (dnsServersInInterger.length == 0) {
        hotspotLog(TAG, "Empty DNS server list");
        return false;
      }

      int i = 0;

      for (InetAddress server : serverIPAddresses) {

        if (!(server instanceof Inet4Address))
          continue;
        dnsServersInInterger[i++] = ipAddress(server);
        hotspotLog(TAG, "DNS server: " + server.toString() + " (" + dnsServersInInterger[i - 1]
            + ")");

      }

      // Only the first two IPv4 servers are used; IPv6 ones and any more are ignored. With one,
      // dns2 stays 0. A null list sends 0 and 0 to the native call, while an empty list returns
      // false without calling it.
      if (dnsServersInInterger.length == 1) {
        dns1 = dnsServersInInterger[0];
      } else {
        dns1 = dnsServersInInterger[0];
        dns2 = dnsServersInInterger[1];
      }

    }

    return nativeHotspotSetDnsServers(dns1, dns2);

  }

  /**
   * Convert InetAddress to Integer IP address
   * 
   * @param host InetAddress
   * @return int
   */
  private int ipAddress(InetAddress host) {
    byte[] arr = host.getAddress();
    return ((arr[3] & 0xff) << 24) + ((arr[2] & 0xff) << 16) + ((arr[1] & 0xff) << 8)
        + (arr[0] & 0xff);
  }

  /**
   * Do a native Hotspot Ping Test. Returns an instance of EchoResults.
   */
  public EchoResults hotspotPingTest(String hostname, int ping_number, int timeout_ms,
      boolean do_bandwidth, int min_grey_shade) {

    // Runs the native ping test without taking syncObj; the EchoResults object is built on the
    // native side.
    hotspotLog(TAG, "Invoking native Ping Test function for " + ping_number + " pings, timeout "
        + timeout_ms + ", bandwidth " + do_bandwidth);

    return nativeHotspotPingTest(nativeHandle, hostname, ping_number, timeout_ms, do_bandwidth,
        min_grey_shade);
  }

  /*
   * Canned ping results for testing without running the native ping test.
   */
  private double €TEST€_calculateCongestionScore(int nPings, int nSuccess, double stddev,
      double avg) {
    // Loss factor is exp(-(nPings - nSuccess)^3 / (nPings/2)^2). For 10 pings with 8 successes it
    // is exp(-8/25), about 0.726, and with no loss it is 1. nPings of 0 makes the ratio 0/0, so
    // the result is NaN.
    double denominator = Math.pow(nPings / 2.0, 2.0);
    double lossFactor = Math.exp(-Math.pow(nPings - nSuccess, 3.0) / denominator);
    hotspotLog(TAG, "lossfactor=" + lossFactor);
    // One minus the coefficient of variation, floored at 0. For stddev 0.0899 and avg 0.1718 it is
    // about 0.477, so with no loss the score is about 0.477.
    double invertedCv = Math.max(1.0 - stddev / avg, 0.0);
    hotspotLog(TAG, "invertion of coefficient of variation =" + invertedCv);
    return invertedCv * lossFactor;
  }

  private EchoResults €TEST€_createGreatPings() {
    // Ten of ten pings succeed with low spread, giving a congestion score of about 0.477.
    double score = €TEST€_calculateCongestionScore(10, 10, 0.08991082, 0.1718);
    EchoResults er = new EchoResults(10, score, 374744.4319432851, 0.524391112287491);
    er.setBigPings(48.0519, 34.3681411143,
        new double[] {30.928, 86.738, 20.134, 20.214, 19.125, 19.463, 19.619, 87.335, 86.08, 90.883});
    er.setSmallPings(0.1718, 0.08991082,
        new double[] {0.262, 0.275, 0.121, 0.142, 0.224, 0.101, 0.122, 0.004, 0.186, 0.281});
    hotspotLog(TAG, "Bandwidth good ");
    return er;
  }

  private EchoResults €TEST€_createNoPings() {
    double[] smallPings = new double[0];
    double[] bigPings = new double[0];
    // Zero score, with empty ping arrays and zero averages.
    EchoResults er = new EchoResults(10, 0.0, 0.0, 1.0);
    er.setBigPings(0.0, 0.0, bigPings);
    er.setSmallPings(0.0, 0.0, smallPings);
    hotspotLog(TAG, "Bandwidth bad ");
    return er;
  }

  private EchoResults €TEST€_createPoorPings() {
    // Ten of ten succeed but stddev/avg is about 0.699, so the score is about 0.301.
    double score = €TEST€_calculateCongestionScore(10, 10, 161.30181375161288, 230.8318);
    EchoResults er = new EchoResults(10, score, 374744.4319432851, 0.524391112287491);
    er.setBigPings(165.85189999999997, 71.29741910679516,
        new double[] {309.928, 86.738, 200.134, 200.214, 198.125, 199.463, 199.619, 87.335, 86.08,
            90.883});
    er.setSmallPings(230.8318, 161.30181375161288,
        new double[] {296.262, 234.375, 196.521, 521.642, 521.224, 196.901, 85.722, 85.004, 84.986,
            85.681});
    hotspotLog(TAG, "Bandwidth poor ");
    return er;
  }

  /**
   * Formats values as "[a,b,c]"; an empty array gives only "]", since the opening bracket is
   * written only before the first value.
   */
  private String €TEST€_doubleArrayToString(double[] values) {
    StringBuilder sb = new StringBuilder("");
    char separator = '[';
    for (double value : values) {
      sb.append(separator);
      sb.append(value);
      separator = ',';
    }
    return sb.append(']').toString();
  }

  /**
   * Query the security token, encrypted with the bundled public key
   * 
   * @return the encrypted security token, or null if encryption failed
   */
  public String hotspotKeyStr() {
    // The native token arrives as Base64 text and is decoded to raw bytes for encryption; this
    // runs before the try, so only the key reading and encryption steps below are turned into a
    // null result.
    byte[] clearText = Base64.decode(nativeHotspotKeyStr(nativeHandle).getBytes(), Base64.DEFAULT);

    try {
      AssetManager assetManager = sContext.getResources().getAssets();
      InputStream fin = assetManager.open(PUBLIC_KEY_NAME);

      // Encrypts with the RSA public key read from the asset stream and returns the cipher text as
      // Base64 text; any exception in these steps is logged and null is returned.
      byte[] cipherText = Crypto.RSAEncrypt(clearText, Crypto.readPublicKey("RSA", fin));
      return Base64.encodeToString(cipherText, Base64.DEFAULT);
    } catch (Exception e) {
      hotspotLog(TAG, "hotspotKeyStr(): got an exception trying to Encrypt security key");
    }

    return null;
  }

  /**
   * Return the user agent
   * 
   * @return user agent string
   */
  public static String userAgent() {
    return USER_AGENT;
  }

  public String hotspotGetUserAgent() {
    return USER_AGENT;
  }

  /**
   * Returns the device id passed to the constructor.
   */
  public static String deviceId() {
    return deviceId;
  }

  /*
   * Returns the latest constructed instance, or null before the first one.
   */
  static Hotspot instance() {
    // Package helpers use this to reach the native library; the value changes whenever another
    // constructor succeeds.
    return sInstance;
  }

  /*
   * Returns the lock shared by all Hotspot instances.
   */
  public static Object syncObject() {
    // All Hotspot instances share this one lock, so one instance's login blocks another's native
    // calls.
    return (syncObj);
  }

  /**
   * Handle any pending notifications from the Hotspot library.
   */
  private void processNotifications() {
    // Must be called while holding syncObj by every caller shown here. Bits are tested in a fixed
    // order: register, message, log upload, config, templates, software update. Several bits may
    // be set at once, and each set bit is handled in turn.
    int notifications = nativeHotspotNotifications(nativeHandle);
    hotspotLog(TAG, "processNotifications = " + notifications);

    if (notifications == DS_CONNECT_N_ERROR)
      return;

    /*
     * The server asked for the device to be re-registered
     */

    if ((notifications & DS_CONNECT_N_REGISTER) != 0) {

      if (!mDoNotRegister) {
        hotspotLog(TAG, "Re-registering device");

        Intent intent = new Intent(ACTION_SERVER_REGISTER_NOTIFY);
        intent.setPackage(sContext.getPackageName());
        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
      }
    }

    /*
     * Did we get a message back? The message may have a URL and a text, retrieve this
     * informaton and broadcast it to the application layer
     */
    if ((notifications & DS_CONNECT_N_MESSAGE) != 0) {
      hotspotLog(TAG, "Message is pending");

      // Either part may be null; only non-null parts become "url" and "text" extras, and the
      // broadcast is sent even when both are null.
      String murl = nativeHotspotMessageURL(nativeHandle);
      String mtxt = nativeHotspotMessage(nativeHandle);
      Intent intent = new Intent(ACTION_MESSAGE);
      if (murl != null) {
        intent.putExtra("url", murl);
      }
      if (mtxt != null) {
        intent.putExtra("text", mtxt);
      }

      intent.setPackage(sContext.getPackageName());
      LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
    }

    /*
     * Logs upload
     */
    if ((notifications & DS_CONNECT_N_CORE_LOG) != 0) {
      hotspotLog(TAG, "Notification to send logs to server is pending");
      // Forced upload, so neither the persisted flag nor the configured upload mode is consulted.
      uploadLogsToServerIfRequired(true);
    }

    /*
     * Configuration update
     */
    if ((notifications & DS_CONNECT_N_CONFIG) != 0) {
      hotspotLog(TAG, "Configuration update pending");
      // Re-runs the native config update with the current configuration; doConfigUpdate also locks
      // syncObj, which works here because Java monitors are reentrant.
      doConfigUpdate(mCoreConfiguration);
      hotspotLog(TAG, "Configuration update done");

    }

    /*
     * Local templates update
     */
    if ((notifications & DS_CONNECT_N_LOCAL_TEMPLATES) != 0) {
      nativeHotspotUpdateTemplates(nativeHandle);
    }

    /*
     * Software update: broadcast the update URL, cached in settings once retrieved
     */
    if ((notifications & DS_CONNECT_N_SOFTWARE) != 0) {

      SharedPreferences settings = sContext.getSharedPreferences(
          Hotspot.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
      // A cached URL is reused on later notifications without asking the library again.
      String softwareUpdateUrl = settings.getString(SETTINGS_SOFTWARE_UPDATE_URL, null);

      /* If we have no URl cached, get one */
      if (softwareUpdateUrl == null) {
        softwareUpdateUrl = nativeHotspotSoftwareUpdateURL(nativeHandle);
        SharedPreferences.Editor editor = settings.edit();
        // Putting null removes the key in SharedPreferences, so when the library has no URL
        // nothing is cached and the next notification asks again.
        editor.putString(SETTINGS_SOFTWARE_UPDATE_URL, softwareUpdateUrl);
        editor.commit();
      }
      if (softwareUpdateUrl != null) {
        Intent intent = new Intent(ACTION_SOFTWARE_UPDATE);
        intent.putExtra("url", softwareUpdateUrl);
        intent.setPackage(sContext.getPackageName());
        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
      } else {
        hotspotLog(TAG, "No update URL found");
      }
    }

  }

  private void doNotAutoRegister(boolean doNotRegister) {
    mDoNotRegister = doNotRegister;
  }

  public static String hotspotVersion() {
    return (nativeHotspotVersion());
  }

  public static String hotspotWPAPSK(String ssid, String passphrase) {
    return nativeHotspotWPAPSK(ssid, passphrase);
  }

  public void hotspotDeinit() {
    // The order syncObj, then the class monitor, matters: a thread taking them in the reverse
    // order could deadlock with this one.
    synchronized (syncObj) {
      // Both the shared lock and the class monitor are held, so deinit cannot overlap any
      // syncObj-guarded call or a static synchronized logging call. The handle is reset to 0
      // afterwards.
      synchronized (Hotspot.class) {
        nativeHotspotDeinit(nativeHandle);
        nativeHandle = 0;
      }
    }
  }

  @SuppressLint("CommitPrefEdits")
  public void hotspotSetRegistration(Context context, int status) {

    synchronized (syncObj) {
      // Persist
      SharedPreferences settings =
          context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      String oldReg = REGISTRATION_UNKNOWN;
      // Only PENDING and COMPLETE have string forms; every other code is persisted as "unknown"
      // but still passed unchanged to the native call.
      switch (status) {
        case DS_CONNECT_REG_PENDING:
          oldReg = REGISTRATION_PENDING;
          break;
        case DS_CONNECT_REG_COMPLETE:
          oldReg = REGISTRATION_COMPLETE;
          break;

        default:
          break;
      }
      editor.putString(Hotspot.SETTINGS_REGISTRATION_STATUS, oldReg);
      // commit writes synchronously, so the value is on disk before the native update runs.
      editor.commit();
      // Update library state
      nativeHotspotSetRegistration(nativeHandle, status);
    }
  }

  public void hotspotDisconnect(boolean soft) {
    synchronized (syncObj) {
      nativeHotspotDisconnect(nativeHandle, soft);
    }
  }

  /**
   * Runs without syncObj; the SSID bytes and BSSID identify the network whose terms are returned.
   */
  public String hotspotGetTC(byte[] ssid_array, String bssid) {
    return nativeHotspotGetTC(nativeHandle, ssid_array, bssid);
  }

  public boolean hotspotAcceptTC(byte[] ssid_array, String bssid) {
    return nativeHotspotAcceptTC(nativeHandle, ssid_array, bssid);
  }

  public boolean hotspotCanLogout() {
    synchronized (syncObj) {
      return nativeHotspotCanLogout(nativeHandle);
    }
  }

  public boolean hotspotConnectivityExists() {
    synchronized (syncObj) {
      /*
       * The domain to check reachability against comes from a string resource.
       */
      String domain = sContext.getString(R.string.ds_reachability_domain);
      // The domain comes from R.string.ds_reachability_domain and is checked by the native call
      // while holding syncObj.
      if (domain == null)
        return false;
      else
        return nativeHotspotConnectivityExists(nativeHandle, domain);
    }
  }

  public boolean hotspotMapIsBroken() {
    return nativeHotspotMapIsBroken(nativeHandle);
  }

  /* Returns zero (0) if the average is out of range */
  public double hotspotGetPingAvg() {
    // Values above 10000 or below 0 are logged and replaced by 0, so 0 means either no data or out
    // of range; e.g. a native 12000.5 is returned as 0.
    double ret = nativeHotspotGetPingAvg(nativeHandle);

    if (ret > 10000 || ret < 0) { // We assume ping avg will be at most 10k
      hotspotLog(TAG, "Ping Avg was a bit large .... " + ret);
      ret = 0;
    }
    return ret;
  }

  public double hotspotGetPingStddev() {
    return nativeHotspotGetPingStddev(nativeHandle);
  }

  public int hotspotGetPingNsuccess() {
    return nativeHotspotGetPingNsuccess(nativeHandle);
  }

  public int hotspotGetPingNpings() {
    return nativeHotspotGetPingNpings(nativeHandle);
  }

  public double hotspotGetQosScore(double rttAvg, double throughtputDown, double throughputUp,
      double successRateRx, double successRateTx) {
    // Arguments are forwarded in the same order to the native scorer without range checks.
    return nativeHotspotGetQosScore(nativeHandle, rttAvg, throughtputDown, throughputUp,
        successRateRx, successRateTx);
  }

  public double hotspotGetQosScoreV2(double rttAvg, double successRateRx) {
    return nativeHotspotGetQosScoreV2(nativeHandle, rttAvg, successRateRx);
  }

  public double hotspotGetQosLinkScore(int how) {
    return nativeHotspotGetQosLinkScore(nativeHandle, how);
  }

  public String hotspotGetPostLoginMessage(byte[] SSID, String bssid) {
    return (nativeHotspotGetPostLoginMessage(nativeHandle, SSID, bssid));
  }

  public String hotspotGetPostLoginMessageAlways(byte[] SSID, String bssid) {
    return (nativeHotspotGetPostLoginMessageAlways(nativeHandle, SSID, bssid));
  }

  public long hotspotGetSequence() {
    return nativeHotspotGetSequence(nativeHandle);
  }

  /*
   * Sends a QoS report for the current wifi network.
   */
  public void hotspotQoSReport(Context context, String payload) {

    hotspotLog(TAG, "hotspotQoSReport (this:" + this + ") (nativeHandle:" + nativeHandle + ")");

    // Connection info is read before taking the lock, so the report describes the network as it
    // was when the method was called.
    WifiManager wifiManager =
        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    SSID ssid = new SSID(wifiInfo);
    String bssid = null;
    if (wifiInfo.getBSSID() != null)
      bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());

    synchronized (syncObj) {
      try {
        byte[] ssid_array = null;
        String bssid_string = null;

        // Both conditions are identical, so SSID bytes and BSSID are either both sent or both
        // null; an empty SSID or missing BSSID reports with no network identity.
        if (ssid.length() > 0 && bssid != null)
          ssid_array = ssid.getBytes();
        if (bssid != null && ssid.length() > 0)
          bssid_string = bssid;

        hotspotLog(TAG, "Calling QoSReport for payload: " + payload);
        // Any Throwable here, including native link errors, is logged and not rethrown, so the
        // caller never sees a failure.
        nativeHotspotQoSReport(nativeHandle, ssid_array, bssid_string, payload);
      } catch (Throwable x) {
        hotspotLog(TAG, "Throwable in hotspotQoSReport thread: " + x.toString());
      }
    }

  }

  public void hotspotLocationUpdate(final double latitude, final double longitude,
      final double altitude, final float accuracy, final String provider, SSID ssid, String bssid) {
    synchronized (syncObj) {

      byte[] ssid_array = null;
      // A null SSID is sent as a null byte array; bssid is passed through as given.
      if (ssid != null)
        ssid_array = ssid.getBytes();

      nativeHotspotLocationUpdate(nativeHandle, latitude, longitude, altitude, accuracy, provider,
          ssid_array, bssid);
    }
  }

  public boolean hotspotLocationAPUpdate(final double latitude, final double longitude,
      final double altitude, final float accuracy, final int rssi,
      final boolean RecommendBlacklisting, SSID ssid, String bssid) {
    synchronized (syncObj) {

      byte[] ssid_array = null;
      if (ssid != null)
        ssid_array = ssid.getBytes();

      // Returns the native result; RecommendBlacklisting is forwarded unchanged.
      return nativeHotspotLocationAPUpdate(nativeHandle, latitude, longitude, altitude, accuracy,
          rssi, RecommendBlacklisting, ssid_array, bssid);
    }
  }


  public GetWifiResult[] hotspotGetWifi(double latitude, double longitude) {
    // The cast succeeds only if the native side created an array of GetWifiResult; otherwise it
    // throws ClassCastException at runtime.
    return (GetWifiResult[]) nativeHotspotGetWifi(nativeHandle, latitude, longitude);
  }

  public void hotspotLocationLogUpload() {
    synchronized (syncObj) {
      nativeHotspotLocationLogUpload(nativeHandle);
    }
  }

  public String hotspotUuid() {
    return nativeHotspotUuid(nativeHandle);
  }

  public String hotspotRegUrl() {
    synchronized (syncObj) {
      return (nativeHotspotRegUrl(nativeHandle));
    }
  }

  public int hotspotReRegisterDevice() {
    synchronized (syncObj) {
      // Always a re-registration (rereg true), run synchronously on the caller's thread under
      // syncObj.
      return nativeHotspotRegisterDevice(nativeHandle, true);
    }
  }

  /*
   * Registers the device in a background thread and broadcasts the resulting registration state.
   * A device whose current state is not pending is re-registered.
   */
  public void hotspotRegister(int currentState) {
    Thread register = new Thread() {
      @Override
      public void run() {
        synchronized (syncObj) {
          hotspotLog(TAG, "hotspotRegister: state = " + currentState);
          int last_reg_result;
          // Any state other than pending, including complete and unknown, re-registers. For
          // example currentState 150 calls the native register with rereg true, while 151 calls it
          // with false.
          if (currentState != DS_CONNECT_REG_PENDING) {
            hotspotLog(TAG, "hotspotRegister: re-registering device");
            last_reg_result = nativeHotspotRegisterDevice(nativeHandle, true);
          } else {
            hotspotLog(TAG, "hotspotRegister: registering device");
            last_reg_result = nativeHotspotRegisterDevice(nativeHandle, false);
          }
          hotspotLog(TAG, "hotspotRegister: new state = " + last_reg_result);
          Intent intent = new Intent(ACTION_REGISTRATION_CHANGE);
          String registered;
          // Only 150 and 151 have names; every other native result, including the error codes, is
          // broadcast as "unknown". The result is broadcast but not persisted here;
          // hotspotSetRegistration does that.
          switch (last_reg_result) {
            case DS_CONNECT_REG_COMPLETE:
              registered = REGISTRATION_COMPLETE;
              break;
            case DS_CONNECT_REG_PENDING:
              registered = REGISTRATION_PENDING;
              break;
            default:
              registered = REGISTRATION_UNKNOWN;
              break;
          }
          intent.putExtra("registered", registered);
          intent.setPackage(sContext.getPackageName());
          LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
        }
      }
    };

    register.start();
  }

  public String hotspotHotspotMessage() {
    synchronized (syncObj) {
      return nativeHotspotHotspotMessage(nativeHandle);
    }
  }

  public int hotspotAccountExists(String username, String password) {
    synchronized (syncObj) {
      return nativeHotspotAccountExists(nativeHandle, username, password);
    }
  }

  public int hotspotAccountEdit(int policy) {
    synchronized (syncObj) {
      return nativeHotspotAccountEdit(nativeHandle, policy);
    }
  }

  public int hotspotAccountCreate(String username, String password, boolean messaging) {
    synchronized (syncObj) {
      return nativeHotspotAccountCreate(nativeHandle, username, password, messaging);
    }
  }

  private void saveCredentials(int policy, String username, String password) {
    // A new store object is created on each call; the credentials are kept under the policy
    // number, which is also the key deleteCredentials uses.
    new HotspotScriptStore(sContext).credStoreCredSet(username, password, policy);
  }

  private void deleteCredentials(int policy) {
    new HotspotScriptStore(sContext).credStoreCredDelete(policy);
  }

  /**
   * Add hotspot credentials
   */
  public boolean hotspotCredentialAdd(int policy, String username, String password) {
    synchronized (syncObj) {
      // When storing locally, the real values are saved first, then replaced by placeholders, so
      // the native library only ever holds the prefix plus policy; e.g. policy 3 sends the
      // username prefix followed by "3".
      if (sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally)) {
        saveCredentials(policy, username, password);
        username = Hotspot.LOCAL_CRED_USERNAME_STORAGE_PREFIX + policy;
        password = Hotspot.LOCAL_CRED_PASSWORD_STORAGE_PREFIX + policy;
      }
      return nativeHotspotCredentialAdd(nativeHandle, policy, username, password);
    }
  }

  /**
   * Edit hotspot credentials
   */
  public boolean hotspotCredentialEdit(int policy, String username, String password) {
    synchronized (syncObj) {
      // Same local storage and placeholder substitution as hotspotCredentialAdd, applied to an
      // edit.
      if (sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally)) {
        saveCredentials(policy, username, password);
        username = Hotspot.LOCAL_CRED_USERNAME_STORAGE_PREFIX + policy;
        password = Hotspot.LOCAL_CRED_PASSWORD_STORAGE_PREFIX + policy;
      }
      return nativeHotspotCredentialEdit(nativeHandle, policy, username, password);
    }
  }

  /**
   * Delete hotspot credentials
   */
  public boolean hotspotCredentialDelete(int policy) {
    synchronized (syncObj) {

      Context context = sContext;
      // Removes the locally stored pair before the native delete; the native delete runs whether
      // or not local storage is enabled.
      if (context.getResources()
          .getBoolean(R.bool.ds_store_personal_creds_locally)) {
        deleteCredentials(policy);
      }
      return nativeHotspotCredentialDelete(nativeHandle, policy);
    }
  }

  public boolean hotspotAccountAddDevice() {
    synchronized (syncObj) {
      return nativeHotspotAccountAddDevice(nativeHandle);
    }
  }

  public boolean hotspotAccountAddVpn(String username, String password) {
    synchronized (syncObj) {
      return nativeHotspotAccountAddVpn(nativeHandle, username, password);
    }

  }

  public String hotspotGetUserCode() {
    synchronized (syncObj) {
      return nativeHotspotGetUserCode(nativeHandle);
    }
  }

  public String hotspotGetSig() {
    synchronized (syncObj) {
      return nativeHotspotGetSig(nativeHandle);
    }
  }

  /*
   * Tests the current wifi network in a background thread and broadcasts whether it is alive.
   * Returns the started thread.
   */
  public Thread hotspotTestNetwork(Context context) {
    hotspotLog(TAG, "testNetwork (this:" + this + ") (nativeHandle:" + nativeHandle + ")");

    // SSID and BSSID are captured on the calling thread before the worker starts, so the
    // broadcasts describe the network at call time.
    WifiManager wifiManager =
        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    SSID ssid = new SSID(wifiInfo);
    String bssid =
        wifiInfo.getBSSID() != null ? CoreUtils.stripBssid(wifiInfo.getBSSID()) : null;

    Thread login = new Thread() {

      @Override
      public void run() {
        /*
         * Only allow one login, logout or network test at a time.
         */
        synchronized (syncObj) {
          // The start broadcast is sent only after the lock is acquired, so a test queued behind a
          // login reports its start when it actually begins.
          Intent intent = new Intent(ALIVE_STARTED);
          if (ssid.length() > 0)
            intent.putExtra("ssid", ssid.getString());
          if (bssid != null)
            intent.putExtra("bssid", bssid);
          intent.putExtra("starttime", System.currentTimeMillis());
          intent.setPackage(sContext.getPackageName());

          LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);

          try {
            byte[] ssid_array = null;
            String bssid_string = null;

            if (ssid.length() > 0 && bssid != null)
              ssid_array = ssid.getBytes();
            if (bssid != null && ssid.length() > 0)
              bssid_string = bssid;

            hotspotLog(TAG, "Calling test network for SSID: " + ssid + " BSSID: " + bssid_string);
            switch (nativeHotspotTestNetwork(nativeHandle, ssid_array, bssid_string)) {

              // Processes notifications such as new messages, then falls through so this code also
              // produces ALIVE.
              case Hotspot.DS_CONNECT_ALIVE_NOTICE:
                // message was updated
                processNotifications();
              case Hotspot.DS_CONNECT_ALIVE:
                intent = new Intent(ALIVE);
              break;

              case Hotspot.DS_CONNECT_NOT_ALIVE:
              default:
                intent = new Intent(NOT_ALIVE);
              break;
            }
            // endtime is set only on the normal path; after a Throwable the NOT_ALIVE intent has
            // no endtime.
            intent.putExtra("endtime", System.currentTimeMillis());
          } catch (Throwable x) {
            hotspotLog(TAG, "Throwable in hotspotTestNetwork thread: " + x.toString());
            intent = new Intent(NOT_ALIVE);
          } finally {
            // The finally block always broadcasts, attaching ssid and bssid again because the
            // result intent replaced the start intent; bssid is added only when the SSID is
            // non-empty.
            if (ssid.length() > 0) {
              intent.putExtra("ssid", ssid.getString());
              if (bssid != null)
                intent.putExtra("bssid", bssid);
            }
            hotspotLog(TAG, "test network intent broadcast = " + intent);
            intent.setPackage(sContext.getPackageName());
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
          }
        }
      }
    };

    login.start();
    // The thread is returned so the caller can join it to wait for the result broadcast.
    return login;
  }

  public void hotspotLogin(WifiInfo wifiInfo) {

    SSID ssid = new SSID(wifiInfo);
    // The BSSID passes through CoreUtils.stripBssid before use; the hex SSID string is logged.
    String bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());

    hotspotLog(TAG, "SSID=<" + ssid.getString() + ">");

    hotspotLogin(ssid, bssid);
  }

  /* Login to a specific SSID/BSSID combination */
  public void hotspotLogin(SSID ssid, String bssid) {

    Thread login = new Thread() {


      @Override
      public void run() {
        Intent intent = null;
        /*
         * Only allow one login or logout at a time.
         */
        try {
          // The lock is taken inside the try, so a Throwable during the attempt is caught, turned
          // into LOGIN_FAILED and still broadcast by the finally block.
          synchronized (syncObj) {
            intent = new Intent(LOGIN_STARTED);
            intent.putExtra("ssid", ssid.getString());
            intent.putExtra("bssid", bssid);
            intent.setPackage(sContext.getPackageName());

            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);

            hotspotLog(TAG, "Calling login for SSID: " + ssid.toString()
                + " BSSID: " + bssid);

            // The sequence number is read right after the attempt and only logged.
            int last_login_result = nativeHotspotLogin(nativeHandle, ssid.getBytes(), bssid);
            hotspotLog(TAG, Log.INFO, "Login attempt finished: return code = " + last_login_result
                + ", sequence = " + nativeHotspotGetSequence(nativeHandle));
            if (last_login_result == DS_CONNECT_OK_NOTICE || last_login_result == DS_CONNECT_NOTICE
                || last_login_result == DS_CONNECT_OK_NO_LOGIN_NOTICE)
              processNotifications();
            switch (last_login_result) {
              case DS_CONNECT_OK:
              case DS_CONNECT_OK_NOTICE:
                // Not forced: logs are uploaded only if the persisted flag is set or the mode is
                // ALWAYS.
                uploadLogsToServerIfRequired(false);
                intent = new Intent(LOGIN_SUCCESSFUL);
              break;
              case DS_CONNECT_OK_NO_LOGIN:
              case DS_CONNECT_OK_NO_LOGIN_NOTICE:
                uploadLogsToServerIfRequired(false);
                intent = new Intent(LOGIN_NONE_REQUIRED);
              break;
              case DS_CONNECT_BLACKLISTED:
                hotspotLog(TAG, "server blacklisted network " + ssid);
                intent = new Intent(LOGIN_FAILED);
                intent.putExtra("blacklisted", true);
              break;
              case DS_CONNECT_NO_CREDENTIALS:
              case DS_CONNECT_NEED_USERNAME:
              case DS_CONNECT_NEED_PASSWORD:
              case DS_CONNECT_NEED_BOTH:
                intent = new Intent(LOGIN_NO_ACCOUNT);
              break;
              case DS_CONNECT_NEED_TC_ACCEPT:
                intent = new Intent(LOGIN_NEED_TC_ACCEPT);
              break;
              default:
                intent = new Intent(LOGIN_FAILED);
            }
           
          }
        } catch (Throwable x) {
          hotspotLog(TAG, "Throwable in hotspotLogin: " + x.toString());
          intent = new Intent(LOGIN_FAILED);
        } finally {
          // The result intent always gets ssid, bssid and the package before being broadcast;
          // intent is null only if a failure happened before the catch assigned one.
          if (intent != null) {
            intent.putExtra("ssid", ssid.getString());
            intent.putExtra("bssid", bssid);
            intent.setPackage(sContext.getPackageName());
            hotspotLog(TAG, "login intent broadcast = " + intent);
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
          }
        }
      }
    };
    login.start();
  }

  /**
   * Logout from current SSID
   */
  public void hotspotLogout(WifiInfo wifiInfo) {
    SSID ssid = new SSID(wifiInfo);
    String bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());

    Thread logout = new Thread() {

      @Override
      public void run() {
        /*
         * Only allow one login or logout at a time.
         */
        Intent intent = null;
        synchronized (syncObj) {
          try {
            intent = new Intent(LOGOUT_STARTED);
            intent.putExtra("ssid", ssid.getString());
            intent.putExtra("bssid", bssid);
            intent.setPackage(sContext.getPackageName());
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);

            hotspotLog(TAG, "Calling logout");
            // Reuses the start intent and only changes its action, so the result keeps the ssid
            // and bssid extras; a native 0 means success and any other value means failure. An
            // intent rebuilt after a Throwable has no such extras.
            if (nativeHotspotLogout(nativeHandle) == 0)
              intent.setAction(LOGOUT_SUCCESSFUL);
            else
              intent.setAction(LOGOUT_FAILED);
          } catch (Throwable x) {
            hotspotLog(TAG, "Throwable in hotspotLogout thread: " + x.toString());
            intent = new Intent(LOGOUT_FAILED);
          } finally {
            if (intent != null) {
              intent.setPackage(sContext.getPackageName());
              LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
            }
          }
        }
      }
    };

    logout.start();
  }

  /* Enables easy wifi in the library; on success it is also enabled locally */
  public boolean hotspotEasywifiNetworkEnable(int policy, boolean managed) {
    boolean enabled;
    synchronized (syncObj) {
      // The native enable runs under the lock; the local flag is set outside it and only when the
      // native call returns true.
      enabled = nativeHotspotEasywifiNetworkEnable(nativeHandle, policy, managed);
    }
    if (enabled)
      hotspotEasywifiNetworkEnableLocally();
    return enabled;
  }

  /* Locally enable easy wifi. */
  public void hotspotEasywifiNetworkEnableLocally() {

    SharedPreferences settings = sContext.getSharedPreferences(
        Hotspot.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(SETTINGS_EASYWIFI_ENABLED, true);
    editor.commit();
  }

  public void hotspotEasywifiNetworkDisable() {
    // Clears only the local preference; nothing here tells the native library.
    SharedPreferences settings = sContext.getSharedPreferences(
        Hotspot.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(SETTINGS_EASYWIFI_ENABLED, false);
    editor.commit();
  }

  public boolean hotspotEasywifiNetworkIsEnabled() {
    SharedPreferences settings = sContext.getSharedPreferences(
        Hotspot.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    // Reads the local flag only, defaulting to false when never set.
    return settings.getBoolean(SETTINGS_EASYWIFI_ENABLED, false);
  }

  public String hotspotGetLibraryState() {
    return nativeHotspotGetLibraryState(nativeHandle);

  }

  public void hotspotSaveState() {
    // Saves the library's current state so the next constructor can pass it back to
    // nativeHotspotInit; commit writes it synchronously.
    String library_state = nativeHotspotGetLibraryState(nativeHandle);
    SharedPreferences settings = sContext.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(SETTINGS_LIBRARY_STATE, library_state);
    editor.commit();
  }

  public boolean hotspotCommunityMessageIsEnabled() {
    synchronized (syncObj) {
      return nativeHotspotCommunityMessageIsEnabled(nativeHandle);
    }
  }

  public boolean hotspotCommunityMessageEnable() {
    synchronized (syncObj) {
      return nativeHotspotCommunityMessageEnable(nativeHandle);
    }
  }

  public boolean hotspotCommunityMessageDisable() {
    synchronized (syncObj) {
      return nativeHotspotCommunityMessageDisable(nativeHandle);
    }
  }

  /*
   * Sends the aggregate report; pending notifications are handled when the result asks for it.
   */
  public int hotspotAggregateReport(Context context, boolean doBlocking) {

    synchronized (syncObj) {

      hotspotLog(TAG, "hotspotAggregateReport (this:" + this + ") (nativeHandle:"
          + nativeHandle + ")");
      // doBlocking is forwarded as the native retry flag; the context argument is not used. A
      // DS_CONNECT_ALIVE_NOTICE result processes notifications while still holding the lock, and
      // the raw code is returned.
      int last_aggreg_result = nativeHotspotAggregateReport(nativeHandle, doBlocking);
      if (last_aggreg_result == DS_CONNECT_ALIVE_NOTICE)
        processNotifications();
      return last_aggreg_result;
    }

  }


  public void hotspotUploadLogs() {
    synchronized (syncObj) {
      // Forced upload under the shared lock; on success the native log is cleared and the
      // persisted flag reset.
      uploadLogsToServerIfRequired(true);
    }
  }

  public void reloadHotspotPolicy(CoreConfiguration configuration) {
    // Replaces the configuration and pushes its grey shade to the library without taking syncObj;
    // a null configuration changes nothing.
    if (configuration != null) {
      mCoreConfiguration = configuration;
      hotspotSetMaxGreyShade(configuration.maxGreyShade);
    }
  }

  public Boolean doConfigUpdate(CoreConfiguration configuration) {
    synchronized (syncObj) {
      hotspotLog(TAG, "doConfigUpdate called");
      // A null configuration skips the native update and still returns true.
      if (configuration != null) {
        mCoreConfiguration = configuration;
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(sContext);
        // A negative native result marks the failure for doConfigUpdateOnFailure and returns false
        // without broadcasting ACTION_CONFIG_UPDATE; zero or positive results broadcast and return
        // true.
        if (nativeHotspotConfigUpdate(nativeHandle) < 0) {
          hotspotLog(TAG, "doConfigUpdate failed");
          mConfigUpdateFailed.set(true);
          return false;
        }
        Intent intent = new Intent(ACTION_CONFIG_UPDATE);
        intent.setPackage(sContext.getPackageName());
        instance.sendBroadcast(intent);
      }
      return true;
    }
  }

  /* Retries the configuration update only if the previous one failed */
  private Boolean doConfigUpdateOnFailure(CoreConfiguration configuration) {
    // compareAndSet clears the flag before retrying, so with two concurrent callers only one
    // retries; if that retry fails, doConfigUpdate sets the flag again. Returns true when no
    // failure is pending.
    if (mConfigUpdateFailed.compareAndSet(true, false)) {
      return doConfigUpdate(configuration);
    }
    return true;
  }


  void uploadLogsToServerIfRequired(boolean force) {
    // Uploads when forced, when the user flag in preferences is set, or when the mode is ALWAYS.
    // On a native 0 the log is cleared and the flag reset; on failure the flag is left as it was,
    // so a later check tries again.
    if (force || requireUploadLogToServer(sContext) ||
        (mCoreConfiguration.logUploadMode == HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS)) {
      if (nativeHotspotLogUpload(nativeHandle) == 0) {
        nativeHotspotLogClear(nativeHandle);
        setRequireUploadLogToServer(sContext, false);
      } else {
        hotspotLog(TAG, "upload logs to server failure");
      }
    }
  }

  /**
   * Returns the SIM and network operator names and codes, or a placeholder if unavailable.
   */
  public String getNetworkOperatorName(Context context) {
    // Builds "simName/networkName [simOperator/networkOperator]"; String.format prints null parts
    // as "null". Without a telephony service, or on any exception, the placeholder is returned.
    String out = "unknown/unknown [0/0]";
    try {
      TelephonyManager tm =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
        String simName = tm.getSimOperatorName();
        String networkName = tm.getNetworkOperatorName();
        String simOper = tm.getSimOperator();
        String netOper = tm.getNetworkOperator();
        out = String.format("%s/%s [%s/%s]", simName, networkName, simOper, netOper);
      } else {
        out = "unknown/unknown [0/0]";
      }
    } catch (Exception e) {
    }
    hotspotLog(TAG, "operator name = " + out);
    return out;

  }

  /**
   * For use by Hotspot modules, returns whether the user requires the logs to be uploaded to
   * server.
   * 
   * @param context the context
   * @return true if user requires to upload logs to server, false otherwise.
   */
  static public boolean requireUploadLogToServer(Context context) {
    SharedPreferences settings;
    settings = context.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    // Defaults to false when the key has never been written.
    return settings.getBoolean(SETTINGS_UPLOAD_LOGS_SERVER, false);
  }

  /**
   * Sets if the user requires the logs to be uploaded to server.
   * 
   * @param context the context
   * @param upload user requires to upload logs to server if true.
   */
  static public void setRequireUploadLogToServer(Context context, boolean upload) {
    SharedPreferences settings;
    settings = context.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(SETTINGS_UPLOAD_LOGS_SERVER, upload);
    // Written synchronously with commit; uploadLogsToServerIfRequired resets it to false after a
    // successful upload.
    editor.commit();
  }

  /**
   * @param onOff true if passive mode should be on, false otherwise
   */

  public void hotspotSetPassiveMode(boolean onOff) {
    hotspotLog(TAG, "Setting passive mode = " + onOff);
    // The handle is logged in hex and forwarded without syncObj.
    hotspotLog(TAG, String.format("handle = %x", nativeHandle));
    nativeSetPassiveMode(nativeHandle, onOff);
  }

  public void hotspotSetMaxGreyShade(int NewValue) {
    // Updates the stored configuration first, so a later config update uses the new value, then
    // tells the library.
    mCoreConfiguration.maxGreyShade = NewValue;
    nativeSetMaxGreyShade(nativeHandle, NewValue);
  }

  public void updateDeviceProperties() {
    Thread registerDevice = new Thread() {
      @Override
      public void run() {
        synchronized (syncObj) {

          hotspotLog(TAG, Log.INFO, "updateDeviceProperties - attempting update");
          Intent result = null;

          // Registers with rereg false, so the library sends the current device properties under
          // the existing registration.
          int last_reg_result = nativeHotspotRegisterDevice(nativeHandle, false);

          // COMPLETE reports success, PENDING reports a registration change with "pending" instead
          // of a properties result, and any other code reports success false with a warning.
          switch (last_reg_result) {
            case DS_CONNECT_REG_COMPLETE:
              hotspotLog(TAG, Log.INFO, "updateDeviceProperties - successful update");
              result = new Intent(Hotspot.ACTION_DEVICE_PROPERTIES_UPDATE);
            result.putExtra("success", true);
            break;
            
            case DS_CONNECT_REG_PENDING: {
                hotspotLog(TAG, Log.INFO, "updateDeviceProperties - device reg still pending");
                result = new Intent(Hotspot.ACTION_REGISTRATION_CHANGE);
                result.putExtra("registered", Hotspot.REGISTRATION_PENDING);
              }
            break;

            default: {
              hotspotLog(TAG, Log.WARN,
                  "updateDeviceProperties - Expected reg complete but got registration status of "
                  + last_reg_result);
              result = new Intent(Hotspot.ACTION_DEVICE_PROPERTIES_UPDATE);
              result.putExtra("success", false);
            break;

            }
          }

          if (result != null) {
            result.setPackage(sContext.getPackageName());
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(result);
          }
        }
      }

    };

    registerDevice.start();
  }

}
