/*
 * Tracks mobile-data bytes received and sent in a session by sampling cumulative counters and
 * passing them to the base class, which adds each rise since the previous sample. The constructor
 * picks the source once. It uses counters saved in ClientSettings when both are positive, else
 * NetworkStatsManager on API 23 and later with permissions, else TrafficStats mobile counters.
 * updateIncremental rereads that source and falls back to TrafficStats if NetworkStatsManager
 * stops answering. reset and the updateBytes methods save the latest raw counters so a new
 * instance can resume from them.
 */
package com.sollevel.usage2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.config.ClientSettings;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;

/**
 * Counts the Cell Usages during a session
 */

public class CellUsageCounter extends UsageCounterBase {
    
    private long rxCounter;
    private long txCounter;
    /**
     * Holds the last raw cell counters written by reset and the updateBytes methods and read back
     * by the constructor.
     */
    ClientSettings store;
    private final Context context;
    /**
     * Saved values found at construction; reset uses them to decide whether the saved counters
     * must be cleared.
     */
    private long initialRxCounter;
    private long initialTxCounter;

    public CellUsageCounter(Context mContext) {
        context = mContext;
        store = ClientSettings.getInstance(context);
        initialRxCounter = store.getCellRxCounter();
        initialTxCounter = store.getCellTxCounter();

        // Both saved counters must be positive to resume; the source is then taken to be
        // NETWORK_STATS without a query, so the first live read happens in updateIncremental.
        if((initialRxCounter > 0) && (initialTxCounter > 0)){
                rxCounter = initialRxCounter;
                txCounter = initialTxCounter;
                source = CounterSource.NETWORK_STATS;
        } else{
            if (DeviceIdentity.getAndroidSdkVersion() >= 23) {
                readNetworkStats();
            }
            // source is still DEFAULT when readNetworkStats was skipped or failed, so TrafficStats
            // becomes the source.
            if (source == CounterSource.DEFAULT) {
                    readTrafficStats();
            }
        }

        Logger2.info("OM.Demeter.CellUsageCounter",
            String.format("On Initial Cell Usages counter RxByte=%d, Txbytes=%d", rxCounter, txCounter));
        
        
        // initial values to calculate usages
        if ((txCounter > 0) && (rxCounter > 0)) {
            // The baseline is set only from positive readings; otherwise the base keeps -1, and
            // the first updateUsages adopts the reading as baseline without counting any bytes.
            updateInitial(txCounter, rxCounter);
        }
    }

    private void readTrafficStats() {
        rxCounter = TrafficStats.getMobileRxBytes();
        txCounter = TrafficStats.getMobileTxBytes();
        source = CounterSource.TRAFFIC_STATS;
    }
    
    @TargetApi(23)
    private boolean readNetworkStats() {

        // Both the usage-stats and phone-state permissions are required; without them false is
        // returned and the counters keep their previous values.
        if (SolleVel.getUsageTracker().hasNetworkStatsPermission(context) &&
                SolleVel.getUsageTracker().hasPhoneStatePermission(context)) {
            try {
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

                String subscriberId ="";
                TelephonyManager tManger = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );

                    if (tManger != null) {
                        subscriberId = tManger.getSubscriberId();
                    }
                Logger2.debug("OM.Demeter.CellUsageCounter", "subscriberId " + subscriberId);
                // Summarises mobile traffic for this subscriber from time 0 to now, a cumulative
                // total that updateUsages turns into a delta.
                NetworkStats.Bucket bucket= networkStatsManager.querySummaryForDevice(
                        ConnectivityManager.TYPE_MOBILE, subscriberId, 0, System.currentTimeMillis());

                rxCounter = bucket.getRxBytes();
                txCounter = bucket.getTxBytes();
                Logger2.debug("OM.Demeter.CellUsageCounter",
                    String.format("Cell Usages counter RxByte=%d, Txbytes=%d", rxCounter, txCounter));
                source = CounterSource.NETWORK_STATS;
                return true;
            } catch (Exception e) {
                Logger2.error("OM.Demeter.CellUsageCounter", e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Returns counter's current value for received bytes
     * @return received bytes counter
     */
    public long getRxCounter() {
        return rxCounter;
    }

    /**
     * Returns counter's current value for transmitted bytes
     * @return transmitted bytes counter
     */
    public long getTxCounter() {
        return txCounter;
    }

    @Override
    public void reset() {

        // With NetworkStats the current raw counters are saved so a later instance resumes from
        // them; otherwise saved counters loaded at construction are cleared to 0 so they are not
        // resumed.
        if(source == CounterSource.NETWORK_STATS){
            store.setCellRxCounter(rxCounter);
            store.setCellTxCounter(txCounter);
        } else if((initialRxCounter > 0) || (initialTxCounter > 0)){
            store.setCellRxCounter(0);
            store.setCellTxCounter(0);
        }
        Logger2.info("OM.Demeter.CellUsageCounter",
            String.format("OnReset Cell Usages counter RxByte=%d, Txbytes=%d", rxCounter, txCounter));
        // The base reset zeroes the session bytes and restarts the start time but keeps the
        // baseline, so later updates count only traffic after the reset.
        super.reset();
    }

    /**
     * Saves the latest raw rx counter when the source is NetworkStats, then returns bytes received
     * since reset.
     */
    public long updateBytesRx(){
        if(source == CounterSource.NETWORK_STATS){
            store.setCellRxCounter(rxCounter);
        }
        return super.getBytesRx();
    }

    /**
     * Same as updateBytesRx for the transmit counter.
     */
    public long updateBytesTx(){
        if(source == CounterSource.NETWORK_STATS){
            store.setCellTxCounter(txCounter);
        }
        return super.getBytesTx();
    }
    
    public void updateIncremental() {

        // Each branch refreshes rxCounter and txCounter, then updateUsages adds the rise since the
        // last sample. For example, a baseline rx of 1,000 and a new rx of 1,500 adds 500 bytes. A
        // drop is not counted but becomes the new baseline.
        if (source != null) {
            switch (source) {
                case NETWORK_STATS:
                    if (!readNetworkStats()) {
                        Logger2.info("OM.Demeter.CellUsageCounter",
                            "Counter source has changed and this counter cannot be updated, initialize again");
                        // Fallback to older method and set usage stats to -1, so that the next updation will use this counter as baseline. However this will lead to inaccurate usages  
                        readTrafficStats();
                        // TrafficStats numbers do not continue the NetworkStats baseline, so the
                        // counter is rebased. Positive readings become the baseline; otherwise -1
                        // makes the next positive reading the baseline. The saved counters are
                        // cleared so no instance resumes from NetworkStats values.
                        if (txCounter > 0 && rxCounter > 0) {
                            updateInitial(txCounter, rxCounter);
                        } else {
                            updateInitial(-1, -1);
                        }

                        store.setCellRxCounter(0);
                        store.setCellTxCounter(0);

                        source = CounterSource.TRAFFIC_STATS;

                    }
                    break;
                case TRAFFIC_STATS:
                    readTrafficStats();
                    break;

                default:
                    break;

            }

            // Use the counter to update usages
            updateUsages(txCounter, rxCounter);
            
        }
    }
}
