/*
 * Wraps one engine object shared by every instance. The constructor initialises the engine once,
 * under a shared lock, with a stored or newly derived device id, and subscribes to location
 * events. Most instance methods hand their work to that static engine. The ...Encoded methods
 * URL-encode cached strings as UTF-8 and return null when encoding throws. Location fixes from the
 * event bus are cached in fields, and hotspotLocationUpdate sends them to the engine on a
 * background thread. Every log line goes to both the Android log and the engine's own log.
 */
package com.cytaren.ds;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.config.DsPreferences;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.device.NamedThread;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.OSInitializer;
import com.sollevel.receivers.EventReceiver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class OMDSHotspot implements NonObfuscateable
{

    /**
     * Status codes for this class: hotspotLogin returns DS_CONNECT_OK or DS_CONNECT_ERROR,
     * hotspotDisconnect returns DS_LOGOUT_OK or DS_CONNECT_ERROR, and hotspotSetDSRegistered
     * passes DS_CONNECT_REG_COMPLETE to the engine.
     */
    public static final int DS_ACCOUNT_DOES_NOT_EXIST = 419;
    public static final int DS_ACCOUNT_EXISTS = 0;
    public static final int DS_ACCOUNT_INVALID_PASSWORD = 204;
    public static final int DS_CONNECT_ERROR = 255;
    public static final int DS_CONNECT_LOGIN_FAILED = 100;
    public static final int DS_CONNECT_LOGIN_STARTED = 90;
    public static final int DS_CONNECT_NEED_BOTH = 105;
    public static final int DS_CONNECT_NEED_PASSWORD = 104;
    public static final int DS_CONNECT_NEED_TC_ACCEPT = 106;
    public static final int DS_CONNECT_NEED_USERNAME = 103;
    public static final int DS_CONNECT_NOTICE = 54;
    public static final int DS_CONNECT_NO_CREDENTIALS = 102;
    public static final int DS_CONNECT_OK = 50;
    public static final int DS_CONNECT_OK_NOTICE = 51;
    public static final int DS_CONNECT_OK_NO_LOGIN = 52;
    public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
    public static final int DS_CONNECT_REG_COMPLETE = 150;
    public static final int DS_CONNECT_REG_ERROR = 152;
    public static final int DS_CONNECT_REG_PENDING = 151;
    public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;
    public static final int DS_CONNECT_REG_UNKNOWN = 153;
    public static final int DS_LOGOUT_OK = 20;

    /**
     * Initialisation lock. It is static because all instances share mDSHotspot, deviceId and
     * hotspotInitialized.
     */
    public static Object mSyncObj = new Object();
    public static String deviceId;
    private static Context appContext;
    private static String licenseCache;
    /**
     * License handed to the Hotspot constructor; mLicenseStripped is this same value with every
     * hyphen removed.
     */
    public static final String mLicence = "00000000-00000000-00000000-00000000";
    public String mLicenseStripped;
    public String mCountryCode;
    /**
     * Stops a second engine from being built. It becomes true only after the Hotspot constructor
     * returns, and goes back to false when construction throws or reinitHotspot is called.
     */
    private static boolean hotspotInitialized;
    /**
     * Shared engine, set only by a successful HotspotInit. The methods that use it dereference it
     * directly, so callers should check isHotSpotInitialized first.
     */
    public static Hotspot mDSHotspot;
    public static String mLocaleStr;
    public static String mModel;
    /**
     * Last fix copied in by LocationEventHandler. Both strings stay empty until the first event,
     * and hotspotLocationUpdate treats empty as no fix.
     */
    private String latitude = "";
    private String longitude = "";
    private Double altitude;
    private float accuracy;
    /**
     * Fetched lazily from OSInitializer by isGPSProviderEnabled and then cached for every
     * instance.
     */
    static LocationManager locationManager;

    /**
     * Each new instance runs HotspotInit. That refreshes the static context and subscribes a new
     * location handler, but the engine is built only on the first successful call.
     */
    public OMDSHotspot(Context context)
    {
        HotspotInit(context);
    }

    /**
     * Locale, model, country and stripped license are set again on every call. The device id and
     * the engine are set only while hotspotInitialized is false.
     */
    private void HotspotInit(Context context)
    {
        synchronized (mSyncObj)
        {
            appContext = context;
            mLicenseStripped = mLicence.replaceAll("-", "");
            Locale locale = Locale.getDefault();
            // Locale.toString gives a form such as "en_US", and getCountry gives "US".
            mLocaleStr = (locale != null ? locale.toString() : null);
            mModel = Build.MODEL;
            mCountryCode = locale.getCountry();
            Hotspot.CoreConfiguration config;
            if (!hotspotInitialized)
            {
                try
                {
                    // A device id stored in DsPreferences is reused. When none is stored, the
                    // registered flag is cleared before a new secured id is derived and saved, so
                    // old registration state is not carried over to the new id. Any exception here
                    // leaves deviceId unchanged, possibly null.
                    deviceId = DsPreferences.getPrefDeviceId(appContext);
                    if (deviceId == null)
                    {
                        Log.i("OM.DS.OMDSHotspot", "Device id is null so generating it");
                        DsPreferences.getInstance(context).setDsRegistered(false);
                        deviceId = DeviceIdentity.getSecuredDeviceId(appContext);
                        DsPreferences.setPrefDeviceId(appContext, deviceId);
                    }
                }
                catch (Exception e)
                {
                }

                // With no device id the engine is not built, and the failure is logged through the
                // engine logger.
                if (deviceId != null)
                {
                    try
                    {
                        Logger2.info("OM.DS.OMDSHotspot", "Deviceid :", deviceId);
                        Hotspot.DeviceIdentifiers deviceIdentifiers = new Hotspot.DeviceIdentifiers();
                        deviceIdentifiers.operatorName = null;
                        deviceIdentifiers.deviceId = deviceId;

                        // Pipe-separated string whose first field is the scheme and whose later
                        // fields are server base names; it is passed as-is to the Hotspot
                        // constructor.
                        String signupServerBases =
                            new StringBuilder("https|").append("dsipsw.net").append("|")
                                .append("dsipsw.net").append("|").append("dsipsl.net")
                                .append("|").append("dsipsc.net").toString();

                        config = new Hotspot.CoreConfiguration();
                        config.logUploadMode = 1;
                        config.maxGreyShade = 14;

                        mDSHotspot =
                            new Hotspot(context, mLicence, deviceIdentifiers, config, signupServerBases, false);
                        // The flag is set only after the constructor returns. If the constructor
                        // throws, the catch leaves it false so a later reinitHotspot can try
                        // again.
                        hotspotInitialized = true;

                        HotspotLogger.logInfo("OM.DS.OMDSHotspot", "License: " + mLicence + " deviceId: " + deviceId);

                    }
                    catch (Exception e)
                    {
                        hotspotInitialized = false;
                        Log.e("OM.DS.OMDSHotspot", e.getMessage());
                    }
                }
                else
                {
                    hotspotInitialized = false;
                    HotspotLogger.logError("OM.DS.OMDSHotspot", "Cannot proceed: no deviceId");
                }
            }
            else
            {
                HotspotLogger.logError("OM.DS.OMDSHotspot", "Hotspot is already initialized");
            }
        }

        // This runs outside the lock and whether or not the engine was built, so the location
        // fields are updated either way.
        EventCenter.getInstance().subscribe(OMLocationEvent.class, new LocationEventHandler());
    }

    private boolean hotspotEasywifiNetworkEnable()
    {
        boolean ret = mDSHotspot.hotspotEasywifiNetworkEnable(101268, false);

        return ret;
    }

    /**
     * Goes through HotspotLogger, so the message reaches both the Android log and the engine log.
     */
    public static void hotspotLog(String tag, String message)
    {
        HotspotLogger.logInfo(tag, message);
    }

    /**
     * Writes the whole stack trace into a string and logs it as a single info message prefixed
     * "Trace: ". For Exception arguments overload resolution picks this version; the Throwable
     * overload below gives the same output for other throwables.
     */
    public static void hotspotLogStackTrace(String tag, Exception e)
    {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        hotspotLog(tag, "Trace: " + sw.toString());
    }

    public static void hotspotLogStackTrace(String tag, Throwable e)
    {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        hotspotLog(tag, "Trace: " + sw.toString());
    }

    private void hotspotSetRegistration(int regstatus)
    {

        // Passes the application context stored by HotspotInit along with the status code.
        mDSHotspot.hotspotSetRegistration(appContext, regstatus);

    }

    /**
     * Returns false when no LocationManager can be obtained. hotspotLocationUpdate then takes its
     * fixed-values branch.
     */
    private static boolean isGPSProviderEnabled(Context context){

        if (locationManager == null)
            locationManager = OSInitializer.getInstance(context).getLocationManagerInstance();

        if(locationManager != null)
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        else
            return false;
    }

    public boolean _acceptTC(SSID ssid)
    {
        // Sends the SSID's raw bytes and its BSSID to the engine. Only success is logged here.
        boolean ok = hotspotAcceptTC(ssid.getBytes(), ssid.getBssid());

        if (ok)
        {
            hotspotLog("OM.DS.OMDSHotspot", "acceptTC succeeded");
        }

        return ok;
    }

    public boolean hotspotAcceptTC(byte[] bytes, String code)
    {
        return mDSHotspot.hotspotAcceptTC(bytes, code);
    }

    public String hotspotCountryCode()
    {
        return mCountryCode;
    }

    public String hotspotCountryCodeEncoded()
    {
        String encoded = null;
        try
        {
            // A country such as "US" encodes unchanged. Null is returned if encoding throws.
            encoded = URLEncoder.encode(mCountryCode, "UTF-8");
        }
        catch (Exception e)
        {
        }

        return encoded;
    }

    /**
     * Returns DS_LOGOUT_OK unless the engine disconnect or the session report throws, and then
     * returns DS_CONNECT_ERROR. The session-ended report is sent only after the disconnect call
     * returns.
     */
    public int hotspotDisconnect()
    {
        int ret = DS_LOGOUT_OK;
        try
        {
            mDSHotspot.hotspotDisconnect(false);

            HotspotSessionReporter hotspotSessionReporter;
            hotspotSessionReporter = new HotspotSessionReporter(appContext, true);
            hotspotSessionReporter.sessionEnded();
        }
        catch (Exception e)
        {
            Log.e("OM.DS.OMDSHotspot", e.getMessage());
            ret = DS_CONNECT_ERROR;
        }
        return ret;
    }

    public String hotspotEncKeyStr()
    {
        return mDSHotspot.hotspotKeyStr();
    }

    public String hotspotEncKeyStrEncoded()
    {
        String encoded = null;
        try
        {
            encoded = hotspotEncKeyStr();
            // Newlines are removed before encoding so they do not show up as %0A; for example
            // "ab\ncd" becomes "abcd". A null key makes replaceAll throw, so the method returns
            // null.
            encoded = encoded.replaceAll("\n", "");
            encoded = URLEncoder.encode(encoded, "UTF-8");
        }
        catch (Exception e)
        {
        }

        return encoded;
    }

    public long hotspotGetSequence()
    {
        return mDSHotspot.hotspotGetSequence();
    }

    public String hotspotGetSig()
    {
        return mDSHotspot.hotspotGetSig();
    }

    public String hotspotGetTC(byte[] bytes, String code)
    {
        return mDSHotspot.hotspotGetTC(bytes, code);
    }

    public String hotspotKeyStrEncoded()
    {
        String keyStr = null;

        return keyStr;
    }

    public String hotspotLocaleEncoded()
    {
        String encoded = null;
        try
        {
            // A value such as "en_US" encodes unchanged, because URLEncoder leaves '_' as it is.
            encoded = URLEncoder.encode(mLocaleStr, "UTF-8");
        }
        catch (Exception e)
        {
        }

        return encoded;
    }

    /**
     * The work runs on a new named thread, so the caller returns at once. Failures, including a
     * NumberFormatException from parsing the cached coordinates, are logged and not thrown.
     */
    public void hotspotLocationUpdate()
    {
        new NamedThread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    WifiManager wifiMgr = (WifiManager) appContext.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                    Object[] logMsg;
                    if (wifiMgr != null)
                    {
                        // The cached fix is sent only when the GPS provider is enabled and both
                        // coordinates are non-empty. Otherwise the fixed values in the else branch
                        // are sent together with the current SSID.
                        if (isGPSProviderEnabled(appContext) && !StringUtils.isNullOrEmpty(latitude)
                            && !StringUtils.isNullOrEmpty(longitude))
                        {
                            // Each branch picks its own message, which is logged after the engine
                            // call to record which branch ran. If the call throws, the info log is
                            // skipped and only the error is logged.
                            logMsg =
                                new Object[] {"hotspotLocationUpdate: latitude, longitude, altitude and SSID"};
                            mDSHotspot.hotspotLocationUpdate(Double.parseDouble(latitude),
                                Double.parseDouble(longitude), altitude, accuracy, null,
                                new SSID(wifiMgr.getConnectionInfo()), null);
                        }
                        else
                        {
                            logMsg =
                                new Object[] {"hotspotLocationUpdate: Latitude, longitude and altitude not found"};
                            mDSHotspot.hotspotLocationUpdate(100.0, 1000.0, -10000000.0, 0.0F, null,
                                new SSID(wifiMgr.getConnectionInfo()), null);
                        }
                    }
                    else
                    {
                        // No update reaches the engine when there is no WifiManager.
                        logMsg = new Object[] {"hotspotLocationUpdate: SSID not available"};
                    }
                    Logger2.info("OM.DS.OMDSHotspot", logMsg);
                }
                catch (Exception e)
                {
                    Logger2.error("OM.DS.OMDSHotspot", "Exception:", e.getMessage());
                }
            }
        }, "SMC.UpdateDSLocation").start();

    }

    /**
     * Returns DS_CONNECT_ERROR without calling the engine when there is no connection info, or
     * when the SSID or BSSID is null. Otherwise it returns DS_CONNECT_OK as soon as the engine
     * call returns; the outcome of the login itself is not reported here.
     */
    public int hotspotLogin(WifiManager wifiMgr)
    {
        WifiInfo wifiinfo = wifiMgr.getConnectionInfo();

        if (wifiinfo == null)
        {
            HotspotLogger.logError("OM.DS.OMDSHotspot", "hotspotLogin: getConnectionInfo returned null");
            return DS_CONNECT_ERROR;
        }

        if (wifiinfo.getSSID() == null || wifiinfo.getBSSID() == null)
        {
            hotspotLog("HotspotService", "Not doing login for null ssid or bssid");
            return DS_CONNECT_ERROR;
        }

        HotspotLogger.logInfo("OM.DS.OMDSHotspot", "Calling hotspotLogin");
        // This SSID object is used only for the log line below.
        SSID ssid = new SSID(wifiinfo);
        CoreUtils.stripBssid(wifiinfo.getBSSID());

        mDSHotspot.hotspotLogin(wifiinfo);
        hotspotLog("OMDSHotspot Hotpotlogin called for ", "SSID=<" + ssid.getString() + ">");

        return DS_CONNECT_OK;

    }

    public String hotspotModelEncoded()
    {
        String encoded = null;
        try
        {
            // URLEncoder turns spaces into '+', so a model such as "ab cd" becomes "ab+cd".
            encoded = URLEncoder.encode(mModel, "UTF-8");
        }
        catch (Exception e)
        {
        }

        return encoded;
    }

    public String hotspotPlainKeyStr()
    {
        return null;
    }

    public void hotspotSetDSRegistered()
    {

        // Tells the engine that registration is complete.
        hotspotSetRegistration(DS_CONNECT_REG_COMPLETE);

    }

    public boolean hotspotSetDnsServers(List<InetAddress> dnsServers)
    {
        return mDSHotspot.hotspotSetDnsServers(dnsServers);
    }

    public String hotspotSigEncoded()
    {
        String encoded = null;
        try
        {
            encoded = hotspotGetSig();
        }
        catch (Exception e)
        {
        }
        return encoded;
    }

    public String hotspotTypeStr()
    {
        // The license string with its hyphens removed, as set in HotspotInit.
        return mLicenseStripped;
    }

    public String hotspotTypeStrEncoded()
    {
        String encoded = null;
        try
        {
            encoded = URLEncoder.encode(mLicenseStripped, "UTF-8");
        }
        catch (Exception e)
        {
        }
        return encoded;
    }

    public void hotspotUploadLogs()
    {
        try
        {
            // Any exception from the upload is swallowed, so the caller gets no failure signal.
            mDSHotspot.hotspotUploadLogs();
        }
        catch (Exception e)
        {
        }
    }

    public String hotspotUuid()
    {
        return mDSHotspot.hotspotUuid();
    }

    public String hotspotUuidEncoded()
    {
        String encoded = null;
        try
        {
            // Null is returned when the engine gives no uuid or when encoding throws.
            encoded = URLEncoder.encode(hotspotUuid(), "UTF-8");
        }
        catch (Exception e)
        {
            ;
        }

        return encoded;
    }

    /**
     * On API 21 and later, looks for any supported 64-bit ABI whose name contains "64". For
     * example {"arm64-v8a"} gives true, and an empty array gives false. Below API 21 the result is
     * always false.
     */
    public boolean is64Bit()
    {
        boolean is64Bit = false;
        if (Build.VERSION.SDK_INT >= 21)
        {
            String[] abis = Build.SUPPORTED_64_BIT_ABIS;
            for (String abi : abis)
            {
                if (abi.contains("64"))
                {
                    is64Bit = true;
                    break;
                }
            }
        }
        return is64Bit;
    }

    public boolean isHotSpotInitialized()
    {
        // Reads the static flag, which every instance shares.
        return hotspotInitialized;
    }

    /**
     * Clearing the flag lets HotspotInit build a new engine, replace mDSHotspot and add one more
     * location subscription.
     */
    public void reinitHotspot(Context context)
    {
        hotspotInitialized = false;
        HotspotInit(context);
    }

    /**
     * Writes to the fields of the OMDSHotspot instance that subscribed it. Null events are
     * ignored, so the previous fix is kept.
     */
    private class LocationEventHandler extends EventReceiver<OMLocationEvent>
    {

        @Override
        public void onEvent(OMLocationEvent event)
        {
            if (event != null)
            {
                latitude = event.getLat();
                longitude = event.getLong();
                altitude = event.getAltitude();
                accuracy = event.getAccuracy();
            }
        }

    }

    public static class HotspotLogger
    {
        public static void logError(String tag, String msg)
        {
            log(Log.ERROR, tag, msg);
        }

        public static void logInfo(String tag, String msg)
        {
            log(Log.INFO, tag, msg);
        }

        /**
         * The Android log tag gets a millisecond timestamp appended (tag "X" becomes
         * "X@<millis>"), while the engine log gets the plain tag. The method is synchronized on
         * the class, so concurrent calls each finish both writes before the next call starts.
         */
        public static synchronized void log(int priority, String tag, String msg)
        {
            String _tag = tag + "@" + System.currentTimeMillis();
            Log.println(priority, _tag, msg);
            Hotspot.hotspotLog(tag, msg);
        }

    }

}
