/*
 * Defers removal of saved Wi-Fi configurations after a disconnect. A subscription to connection
 * progress events posts each Wi-Fi DISCONNECTED event to a handler. If the network qualifies, the
 * handler records an SSID entry that expires 540000 ms later and schedules a removal pass after
 * the same delay; each pass hands the whole list to the Wi-Fi state machine. An AMION_FAILED event
 * for a listed SSID deletes the profile at once unless the connection was user-initiated. The
 * handler, context and list are static, so each new instance replaces them for all instances.
 */
package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receivers.EventReceiver;

import java.util.ArrayList;

/**
 *  Tracks wifi configurations that are removed some time after a disconnect
 */
public class LazySsidManager
{
    private ConnectionProgressListener connectionListener;
    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so
     * LazySsidManager must be created on a thread that has one.
     */
    private static LazyRemovalHandler handler;
    private static Context appContext;

    private static ArrayList<LazySsidInfo> lazySsidList;

    public LazySsidManager(Context context)
    {
        appContext = context;
        handler = new LazyRemovalHandler();
        lazySsidList = new ArrayList<LazySsidInfo>();
        connectionListener = new ConnectionProgressListener();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener);
    }

    private class ConnectionProgressListener extends EventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if (event != null) {
                event.getNetworkType();
                ConnectionInfo conn = event.getNetwork();
                if (conn != null && conn instanceof WifiNetwork) {
                    WifiNetwork network = (WifiNetwork) conn;
                    ConnectionEvent ce = event.getStatus();
                    ConnectionTrigger mode = event.getConnectionMode();

                    // The disconnect is handed to the handler so queuing runs on the handler's
                    // thread; what 1 means queue and what 2 means remove.
                    if (ce == ConnectionEvent.DISCONNECTED) {
                        // queue remove lazy SSID
                        ConnectionRecord conRec = new ConnectionRecord(network, mode);
                        Message message = new Message();
                        message.obj = conRec;
                        message.what = 1;
                        handler.sendMessage(message);
                    } else if (ce == ConnectionEvent.AMION_FAILED) {
                        // Only networks already in the lazy list are affected by an AMION failure.
                        LazySsidInfo lazyInfo = getLazyInfo(network.ssid);
                        if (lazyInfo != null) {
                            // user-initiated connections keep their profile
                            if (mode != ConnectionTrigger.USER_CONN) {
                                ConnectionLogger.info("OM.LazySsidManager", "remove profile:", network.ssid);
                                // The entry is dropped after the delete so later removal passes do
                                // not include it.
                                ConnectionManager.getInstance(appContext).delete(network, false);
                                lazySsidList.remove(lazyInfo);
                            }
                        }
                    }
                }
            }
        }
    }

    private class LazyRemovalHandler extends Handler
    {
        /**
         * Passes every listed entry, regardless of expiration; entries are not removed from the
         * list here.
         */
        private void removeLazyNetworks()
        {
            ConnectionManager.getInstance(appContext).getWifiSM().removeConfiguredNetworks(lazySsidList);
        }

        private void queueLazyRemoval(WifiNetwork network, ConnectionTrigger mode)
        {
            synchronized (this) {
                // Qualifies when the network has an SSID, either supports authentication or is an
                // open network joined by the user, and a saved configuration exists. For example,
                // an open network joined automatically is not queued.
                if (network != null  && !StringUtils.isNullOrEmpty(network.ssid) && (network.supportsAuthentication() ||
                        (mode == ConnectionTrigger.USER_CONN && !network.hasSecurity())) &&
                        WifiUtil.getInstance(appContext).isConfigurationExists(network)) {
                    ConnectionLogger.info("OM.LazySsidManager", "queue lazy removal: ", network.ssid, "mode:", mode);
                    // 540000 ms is nine minutes after the disconnect.
                    long expiration = System.currentTimeMillis() + 540000L;
                    LazySsidInfo lazyInfo = new LazySsidInfo(network.ssid, expiration, mode);
                    lazySsidList.add(lazyInfo);
                    // Each queued entry schedules its own removal pass, so two qualifying
                    // disconnects lead to two passes.
                    handler.sendEmptyMessageDelayed(2, 540000L);
                }
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case 1:
                ConnectionRecord conn = (ConnectionRecord) msg.obj;
                queueLazyRemoval(conn.network, conn.mode);
                break;
            case 2:
                removeLazyNetworks();
                break;
            default:
                break;
            }

        }
    }

    private class ConnectionRecord
    {
        public final WifiNetwork network;
        public final ConnectionTrigger mode;

        public ConnectionRecord(WifiNetwork network, ConnectionTrigger mode)
        {
            this.network = network;
            this.mode = mode;
        }
    }

    public class LazySsidInfo
    {
        public String ssid;
        public long expirationMillis = 0;
        /**
         * A null ssid leaves these defaults: expiration 0 and mode UNINITIALIZED.
         */
        public ConnectionTrigger mode = ConnectionTrigger.UNINITIALIZED;

        public LazySsidInfo(String ssid, long expirationMillis, ConnectionTrigger mode)
        {
            if (ssid != null) {
                this.ssid = ssid;
                this.expirationMillis = expirationMillis;
                this.mode = mode;
            }
        }

        @Override
        public String toString()
        {
            // The expiration millis are shown as a local date and time.
            CharSequence expireTime = DateFormat.format("yyyy/MM/dd HH:mm:ss", expirationMillis);
            return "Lazy ssid:" + ssid + " expiration:" + expireTime.toString() + " mode:" + mode.toString();
        }
    }

    /**
     * Returns the first entry whose SSID matches exactly (case-sensitive), or null for a null SSID
     * or an empty list.
     */
    public LazySsidInfo getLazyInfo(String ssid)
    {
        if ((ssid != null) && (lazySsidList != null) && (lazySsidList.size() > 0)) {
            for (LazySsidInfo lazyInfo : lazySsidList) {
                String thisSsid = lazyInfo.ssid;
                if (thisSsid != null) {
                    if (thisSsid.equals(ssid)) {
                        ConnectionLogger.info("OM.LazySsidManager", ssid, "is in lazy cache");
                        return lazyInfo;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Stops new events only; removal messages already queued on the handler still run.
     */
    public void unregisterReceiver()
    {
        EventCenter.getInstance().unsubscribe(connectionListener);
    }
}
