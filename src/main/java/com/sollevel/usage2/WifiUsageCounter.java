/*
 * Tracks Wi-Fi bytes received and sent by sampling cumulative counters and passing them to the
 * base class, which adds the rises between samples. The constructor picks the source once: the
 * NetworkStatsManager Wi-Fi summary on API 23 and later when permitted. Otherwise it uses
 * TrafficStats device totals on API 24 and later, or the wlan0 statistics files below that,
 * falling back to TrafficStats when those files can't be read. updateIncremental rereads that same
 * source and never switches it.
 */
package com.sollevel.usage2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;

public class WifiUsageCounter extends UsageCounterBase {

    private long rxBytes;
    private long txBytes;
    private final Context context;

    public WifiUsageCounter(Context mContext) {

        context = mContext;
        // initial values to calculate usages
        if (DeviceIdentity.getAndroidSdkVersion() >= 23) {
            readNetworkStats();
        }
        // On API 24 and later TrafficStats totals are used instead of the wlan0 files; these
        // totals count every interface, mobile data included.
        if (source == CounterSource.DEFAULT) {
            if (DeviceIdentity.getAndroidSdkVersion() >= 24) {
                    readTrafficStats();
            } else {
                    readWlanStats(true);
            }
        }
        
        Logger2.info("OM.Demeter.WifiUsageCounter", String.format("WiFi Usages counter RxByte=%d, Txbytes=%d", rxBytes, txBytes));
        // The baseline is set whatever the reading; a -1 reading, which TrafficStats returns when
        // unsupported, means nothing is counted until a positive reading replaces it.
        updateInitial(txBytes, rxBytes);    
    }

    private void readTrafficStats() {
        rxBytes = TrafficStats.getTotalRxBytes();
        txBytes = TrafficStats.getTotalTxBytes();
        source = CounterSource.TRAFFIC_STATS;
    }

    /**
     * apply controls the fallback: at construction an unreadable file switches to TrafficStats,
     * while during updates the previous values and source stay in place.
     */
    private void readWlanStats(boolean apply) {
        //this is an internal file that is not visible using standard API
        long testRx = readCounterFile("/sys/class/net/wlan0/statistics/rx_bytes");
        long testTx = readCounterFile("/sys/class/net/wlan0/statistics/tx_bytes");
        if (testRx == -1 || testTx == -1) {
            if (apply) {
                //if the file is not available then we read stats from TrafficStats
                readTrafficStats();
            }
        } else {
            // these stats do not include traffic from other sources, e.g. mobile data (wwan)
            rxBytes = testRx;
            txBytes = testTx;
            source = CounterSource.INTERNAL_FILE;
        }
    }

    @TargetApi(23)
    private boolean readNetworkStats() {

        if (SolleVel.getUsageTracker().hasNetworkStatsPermission(context) &&
                SolleVel.getUsageTracker().hasPhoneStatePermission(context)) {
            try {
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
                // Cumulative Wi-Fi traffic from time 0 to now, queried with an empty subscriber
                // id.
                NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(
                    ConnectivityManager.TYPE_WIFI, "", 0, System.currentTimeMillis());

                rxBytes = bucket.getRxBytes();
                txBytes = bucket.getTxBytes();
                source = CounterSource.NETWORK_STATS;
                return true;
            } catch (Exception e) {
                // Failures return false without logging, and the counters keep their last values.
                return false;
            }
        }
        return false;
    }

    /**
     * Returns bytes received since Reset()
     *
     * @return bytes received since Reset()
     */
    @Override
    public long getBytesRx() {
        // Overrides the protected base method as public so callers outside the package can read
        // the session total.
        return super.getBytesRx();
    }

    /**
     * Returns bytes sent since Reset()
     *
     * @return bytes sent since Reset()
     */
    @Override
    public long getBytesTx() {
        return super.getBytesTx();
    }

    /**
     * Resets measured values and finalizes last measuring session
     */
    @Override
    public void reset() {
        super.reset();
    }

    public void updateIncremental() {
        
        if (source != null) {
            switch (source) {
                case NETWORK_STATS:
                    if (!readNetworkStats()) {
                        Logger2.info("OM.Demeter.WifiUsageCounter",
                            "Counter source has changed and this counter cannot be updated. Retaining old values");
                    }
                    break;
                case INTERNAL_FILE:
                    readWlanStats(false);
                    break;
                case TRAFFIC_STATS:
                    readTrafficStats();
                    break;
                default:
                    break;

            }
        }

        // Runs even when a reread failed, so an unchanged reading adds 0 and only refreshes the
        // end timestamp.
        updateUsages(txBytes, rxBytes);
    }
}
