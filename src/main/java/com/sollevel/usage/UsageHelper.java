/*
 * Polls the operating system's cumulative traffic counters once a minute while the screen is on,
 * and records each reading in the usage tables as either Wi-Fi or mobile traffic, depending on
 * which connection was last reported. Each poll passes per-app and per-network counters to the
 * database helpers. When the hour changes, it also flushes the finished bucket, reapplies the
 * mobile cap settings if the billing period moved, and may start background maintenance.
 * Connectivity events update the two connection flags and reset the baseline counters, screen
 * events start and stop polling, and shutdown writes out the open bucket. The private constructor
 * subscribes the listeners and starts the first poll, so getInstance is the only way to create the
 * object.
 */
package com.sollevel.usage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.sollevel.ResourceIds;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.database.UsageByAppHelper;
import com.sollevel.database.UsageByNetworkTypeHelper;
import com.sollevel.device.Logger2;
import com.sollevel.device.NamedThread;
import com.sollevel.device.StatsRecord;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;
import com.sollevel.receivers.EventReceiver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Periodically poll cumulative traffic statistics to determine
 * delta since last poll and record it in the usage tables at certain
 * intervals.
 */
public class UsageHelper {
    public static String ACTION_USAGE_DATA_REFRESHED = "com.iPass.OpenMobile.ACTION_USAGE_DATA_REFRESHED";

    private static final String TAG = "OM.UsageHelper";
    /**
     * Compared with equals against the three strings below; while a string still holds this
     * marker, process has not yet run for that value.
     */
    private final String placeholderValue = "undefined"; // marker for values not set yet
    /**
     * Date of the hour bucket currently being filled; writeCounters and the hour change in process
     * flush under this date, not the current one.
     */
    private String lastDateString = placeholderValue;
    private String lastHourString = placeholderValue;
    /**
     * Left at the marker until the first hour change in process, so the first billing date
     * computed there does not clear warnings.
     */
    private String billingStartDate = placeholderValue;

    private final Context context;
    private final UsageByAppHelper appUsageDao;
    private final UsageByNetworkTypeHelper networkUsageDao;
    private final RecentConnectionHelper eventDao;

    private UsageCapManager mdsCapTracker;
    private DataUnitLabels usageLogger;

    private StatsRecord backgroundExecutor;

    /**
     * Starts empty and is replaced only when the constructor or a connectivity event finds an
     * active network; updateUsageCounters and saveLastCounters pick a network side from it.
     */
    private String connectionType;
    private String serviceProcessName;

    /**
     * updateConnectionState never sets both flags to true; updateTrafficStats uses them to decide
     * where a poll's bytes go.
     */
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;

    /**
     * One object refreshed in place by updateFromOs and handed to process and to the last-counter
     * setters on every reading.
     */
    private DataUsage currentCounters;
    /**
     * Holds the list from the latest process call, so writeCounters can flush per-app usage at
     * shutdown without collecting again.
     */
    private ArrayList<AppDataUsage> appUsageList;

    private static UsageHelper instance = null;

    private ConnectivityListener connectivityListener;
    private ScreenListener screenListener;
    private ShutdownListener shutdownListener;
    
    /**
     * Created with no Looper argument, so messages run on the thread that built the singleton;
     * each message does one poll and queues the next one.
     */
    Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) { 
            switch (msg.what) {
                case POLLING_TRAFFIC_STATS:
                    Logger2.verbose(TAG, "POLLING_TRAFFIC_STATS");
                    updateTrafficStats();
                    // The message being handled has already left the queue, so hasMessages is
                    // false and a new delay starts; removing the pending message in stopPolling
                    // ends the loop.
                    startPolling();
                    break;
            }
        }
    };
    
    private static final int POLLING_TRAFFIC_STATS = 1;
    /**
     * 60 * 1000 ms = 60000 ms between polls.
     */
    private static final int POLLING_INTERVAL = 60*1000; // every min

    // Byte Labels
    private static String biteLabel;
    private static String kilobyteLabel;
    private static String megabyteLabel;
    private static String gigabyteLabel;
    private static String terabyteLabel;
    private static String petabyteLabel;
    private static String exabyteLabel;
    private static String zetabyteLabel;

    /**
     * Order matters: the DAOs and cap tracker must exist before loadMdsCapParams, and
     * currentCounters must hold a baseline before the listeners can deliver events that read it.
     */
    private UsageHelper(Context context) {
        this.context = context;
        usageLogger = new DataUnitLabels(context);
        appUsageDao = UsageByAppHelper.getInstance(context);
        networkUsageDao = UsageByNetworkTypeHelper.getInstance(context);
        eventDao = RecentConnectionHelper.getInstance(context);
        mdsCapTracker = new UsageCapManager(context);

        biteLabel = this.context.getResources().getString(ResourceIds.StringIds.bite);
        kilobyteLabel = this.context.getResources().getString(ResourceIds.StringIds.kilobyte);
        megabyteLabel = this.context.getResources().getString(ResourceIds.StringIds.megabyte);
        gigabyteLabel = this.context.getResources().getString(ResourceIds.StringIds.gigabyte);
        terabyteLabel = this.context.getResources().getString(ResourceIds.StringIds.terabyte);
        petabyteLabel = this.context.getResources().getString(ResourceIds.StringIds.petabyte);
        exabyteLabel = this.context.getResources().getString(ResourceIds.StringIds.exabyte);
        zetabyteLabel = this.context.getResources().getString(ResourceIds.StringIds.zetabyte);
        backgroundExecutor = new StatsRecord();
        connectionType = "";

        // Wi-Fi is checked first and wins when both are up; if neither is up, both flags stay
        // false and polls record nothing until a connectivity event arrives.
        try {
            boolean wifiConnected = WifiUtil.getInstance(context).isConnected();
            boolean mdsConnected = com.sollevel.conn.cell.NetworkUtil.isMdsConnected(this.context);
            if (wifiConnected) {
                setConnectionType("wifi");
                updateConnectionState(connectionType, ConnectivityState.ONLINE);
            } else if (mdsConnected) {
                setConnectionType("mobile");
                updateConnectionState(connectionType, ConnectivityState.ONLINE);
            }
        }
        catch (Exception e) {
            // Any failure in the check is only logged, so construction continues with no
            // connection type set.
            if (e != null)
                Logger2.error(TAG, e.getMessage());
        }

        // The service's own process name, which collectAppUsage leaves out of the per-app list.
        serviceProcessName = this.context.getPackageName() + ":remote";

        currentCounters = new DataUsage();
        // Takes the first reading before any event can arrive, so the first delta has a starting
        // point.
        currentCounters.updateFromOs();

        connectivityListener = new ConnectivityListener();
        screenListener = new ScreenListener();
        shutdownListener = new ShutdownListener();

        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenListener);
        EventCenter.getInstance().subscribe(OMShutdownEvent.class, shutdownListener);

        // Needs networkUsageDao, because it sums the mobile usage already stored for the current
        // billing period.
        loadMdsCapParams(context);
        startPolling();
    }

    private void startPolling() {
        Logger2.info(TAG, new Object[]{"polling - Traffic stats"});
        // Queues only when no poll is pending, so a screen-on event and the handler re-arming
        // cannot start two loops at once.
        if (pollHandler != null && !pollHandler.hasMessages(POLLING_TRAFFIC_STATS)) {
            pollHandler.sendEmptyMessageDelayed(POLLING_TRAFFIC_STATS, POLLING_INTERVAL);       
        }
    }
    
    private void stopPolling() {
        if (pollHandler != null && pollHandler.hasMessages(POLLING_TRAFFIC_STATS)) {
            Logger2.info(TAG, new Object[]{"stop poll - Traffic stats"});
            pollHandler.removeMessages(POLLING_TRAFFIC_STATS);
        }
    }

    /**
     * Uses connectionType rather than the flags; ConnectivityListener calls this before replacing
     * the type, so bytes since the last poll go to the network that was active before.
     */
    private void updateUsageCounters(Context context) {
        currentCounters.updateFromOs();
        if (NetworkUtil.isWiFiType(connectionType)) {
            process(currentCounters, null);
        } else if (NetworkUtil.isMobileType(connectionType)) {
            process(null, currentCounters);
        }
    }

    /**
     * Returns the singleton instance.
     */
    public static UsageHelper getInstance(Context context) {
        // The first call fixes the context for the rest of the process; later calls ignore their
        // argument.
        if (instance == null) {
         instance = new UsageHelper(context);
        }
        return instance;
    }

    /**
     * Return cumulative data usage (bytes in and out)
     * during the specified date range for the specified network type.
     * @param start 		start date
     * @param end			end date
     * @param networkType	network type, e.g. MDS
     * @return LabeledDataUsage
     */
    public LabeledDataUsage getNetworkUsage(String start, String end, String networkType) {
        return networkUsageDao.getNetworkUsage(start, end, networkType);
    }

    /**
     * Compute and log the difference between each network type's current total
     * bytes sent and received and the previous total.
     */
    public void process(DataUsage wifiUsage, DataUsage mdsUsage) {
        // retrieve running processes
        if (mdsUsage != null)
            mdsCapTracker.process(mdsUsage);
        // The per-app list is rebuilt on every call, then handed to the DAO along with the network
        // totals.
        appUsageList = collectAppUsage();
        appUsageDao.updateCounters(appUsageList);
        networkUsageDao.updateCounters(wifiUsage, mdsUsage);

        // check for and handle time bucket boundaries
        String currentDateStr = UsageTimeUtil.getCurrentDateString();
        String currentHourStr = UsageTimeUtil.getCurrentDateHourString();

        // On the very first call lastHourString is the marker, so the flush below is skipped and
        // only the date and hour strings are set; after that the block runs once per change of
        // hour string.
        if (!lastHourString.equals(currentHourStr)) {
            Logger2.info(TAG, new Object[]{"writing usage records to DB"});
            // write out updates to DB in new row(s)
            if (!lastHourString.equals(placeholderValue)) {
                // The bucket that just ended is written under its own date, so an hour that
                // crosses midnight is filed under the previous day.
                appUsageDao.handleTimeBoundary(lastDateString, appUsageList);
                networkUsageDao.handleTimeBoundary(lastDateString);
            }
            lastDateString = currentDateStr;
            lastHourString = currentHourStr;

            // The billing start string is checked at most once per hour; a change after startup
            // means a new period has begun, so resetWarnings is true and the cap warnings are
            // cleared.
            if (!billingStartDate.equals(UsageTimeUtil.getStartBillingDateString(mdsCapTracker.getStartDate()))) {
                boolean resetWarnings = !billingStartDate.equals(placeholderValue);
                setMdsCapParams(mdsCapTracker.getWarn(), mdsCapTracker.getCap(),
                                mdsCapTracker.getStartDate(), resetWarnings);
                billingStartDate = UsageTimeUtil.getStartBillingDateString(mdsCapTracker.getStartDate());
            }
            // bucket purging and consolidation
            checkDbMaintenance();
        }
    }

    /**
     * Update the last MDS counters with new numbers
     */
    public void setLastMdsCounters(DataUsage networkCounters) {
        // Mobile baselines go to both the network DAO and the cap tracker, because process sends
        // mobile deltas to both; the Wi-Fi setter below updates only the DAO.
        networkUsageDao.setLastMdsCounters(networkCounters);
        mdsCapTracker.setLastCounters(networkCounters);
    }

    /**
     * Update the last WiFi counters with new numbers
     */
    public void setLastWifiCounters(DataUsage networkCounters) {
        networkUsageDao.setLastWifiCounters(networkCounters);
    }
    
    /**
     * Write usage data of the current time bucket to DB, if there is one. 
     */
    public void writeCounters() {
        // Does nothing before the first hour change in process, because no bucket has been opened
        // yet.
        if (!lastDateString.equals(placeholderValue)) {
            appUsageDao.handleTimeBoundary(lastDateString, appUsageList);
            networkUsageDao.handleTimeBoundary(lastDateString);
        }
    }

    /**
     * Set MDS capping parameters
     */
    public void setMdsCapParams(boolean warn, long cap, int startDate, boolean resetWarning) {
        Logger2.info(TAG, new Object[]{"setMdsCapParams"});
        // Sums stored MDS usage from the billing start through today; if the DAO returns null,
        // none of the parameters are applied.
        LabeledDataUsage data =
            getNetworkUsage(UsageTimeUtil.getStartBillingDateString(startDate),
                    UsageTimeUtil.getCurrentDateString(), "MDS");
        if (data != null) {
            mdsCapTracker.setParameters(warn, cap, data.getTotalBytes(), startDate);
            if (resetWarning)
                mdsCapTracker.resetWarnings();
        }
    }
    
    private void loadMdsCapParams(Context context) {
        UserPreferences userPrefs = UserPreferences.getInstance(context);
        // Warnings are not reset here, so loading settings at startup keeps any warning state the
        // tracker already has.
        setMdsCapParams(userPrefs.isMdsUsageWarningEnabled(), userPrefs.getMdsUsageLimitBytes(), userPrefs.getMdsUsageStartDate(), false); //do not reset warnings.
    }

    /**
     * Collect usage for all running processes.
     * @return ArrayList<AppDataUsage>
     */
    private ArrayList<AppDataUsage> collectAppUsage() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningAppProcessInfo > appProcesses = am.getRunningAppProcesses();
        ArrayList<AppDataUsage> appList = new ArrayList<AppDataUsage>();

        // sadly the TrafficStats only works on Froyo and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // getRunningAppProcesses may return null, which leaves the list empty.
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo proc : appProcesses) {
                    // Skips entries with no process name and the service's own remote process.
                    if (proc == null || StringUtils.isNullOrEmpty(proc.processName) 
                    ||  proc.processName.equals(serviceProcessName))
                        continue;

                    long bytesSent = TrafficStats.getUidTxBytes(proc.uid);
                    long bytesReceived = TrafficStats.getUidRxBytes(proc.uid);
                    // TrafficStats reports -1 when per-UID stats are unsupported, so a process is
                    // kept only if at least one direction shows a positive count.
                    if (bytesSent <= 0 && bytesReceived <= 0)
                        continue;
                    // Every entry is stamped "now"; its label comes from getAppLabel using the
                    // process name as a package name.
                    appList.add(new AppDataUsage("now", getAppLabel(proc.processName),
                               proc.processName, proc.pid, bytesSent, bytesReceived));
                }
            }
        }
        return(appList);
    }

    private String getAppLabel(String packageName) {
        ApplicationInfo ai = null;
        try {
            // A package that exists but has no label resource is treated like one that was not
            // found, so the fallback below names it.
            ai=context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (ai.labelRes == 0)
                ai=null;
        } catch (final PackageManager.NameNotFoundException e) {
            Logger2.verbose(TAG, "Exception: " + e.getMessage());		
        }
        if (ai == null) {
            // Fallback takes the text after the last dot and before any colon, e.g.
            // "com.example.mail:sync" gives "mail"; if that text is empty, the full process name
            // is returned.
            int start = packageName.lastIndexOf('.') + 1;
            int end = packageName.lastIndexOf(':');
            if (end == -1) end = packageName.length();
            if (end > start)
                return packageName.substring(start, end);
        }

        return (
                ai == null
                        ? packageName
                        : ai.loadLabel(context.getPackageManager()).toString()
        );        
    }

    /**
     * Unlike updateUsageCounters, this routes the reading by the connection flags; with both flags
     * false the counters are refreshed but nothing is recorded.
     */
    public void updateTrafficStats() {
        currentCounters.updateFromOs();
        if (wifiConnected) {
            process(currentCounters, null);
        } else if (mobileConnected) {
            process(null, currentCounters);
        }
    }

    /**
     * Wifi counts as active when CONNECTED or ONLINE, while mobile needs ONLINE, in
     * updateConnectionState too, so mobile is never counted without a fresh baseline.
     */
    private boolean isWifiActive(String type, ConnectivityState state) {
        return NetworkUtil.isWiFiType(type) && 
                (state ==  ConnectivityState.CONNECTED || state == ConnectivityState.ONLINE);
    }

    private boolean isMobileActive(String type, ConnectivityState state) {
        return NetworkUtil.isMobileType(type) &&
                state == ConnectivityState.ONLINE;
    }

    private void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Called after setConnectionType, so the fresh reading becomes the baseline for the network
     * that has just come up.
     */
    private void saveLastCounters() {
        if (NetworkUtil.isWiFiType(connectionType)) {
            setLastWifiCounters(currentCounters);
        } else if (NetworkUtil.isMobileType(connectionType)) {
            setLastMdsCounters(currentCounters);
        }
    }

    private void updateConnectionState(String type, ConnectivityState state) {
        // Wi-Fi counts in either state, but a mobile CONNECTED event leaves both flags unchanged;
        // any other state clears both flags, whichever network type reported it.
        if (state == ConnectivityState.CONNECTED || state == ConnectivityState.ONLINE) {
            if (NetworkUtil.isWiFiType(type)) {
                wifiConnected = true;
                mobileConnected = false;
            }
            else if (isMobileActive(type, state)) {
                mobileConnected = true;
                wifiConnected = false;
            }
        }
        else{
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    private void checkDbMaintenance() {
        final ClientSettings settings = ClientSettings.getInstance(context);
        // Runs on its own thread, so the purge and consolidation do not block polling on the
        // handler thread.
        if (settings.isDbMaintenanceRequired()) {
            //note: consolidation always runs with purge
            Runnable dbMaintenance = new Runnable() {
                public void run() {
                    try {
                        Logger2.info(TAG, new Object[]{"checkDbMaintenance: purging/consolidating db"});
                        // Each helper receives its own purge limit as given here.
                        eventDao.purge(500);
                        appUsageDao.purge(40);
                        networkUsageDao.purge(200);
                        String endDate = UsageTimeUtil.getCurrentDateString();
                        appUsageDao.consolidate(endDate);
                        networkUsageDao.consolidate(endDate);
                        // The maintenance time is stored only if every step finishes without an
                        // SQLException.
                        settings.setLastDbMaintenanceTs();
                    }
                    catch (SQLException e) {
                        Logger2.error(TAG, e.getMessage());
                    }
                }
            };
            new NamedThread(dbMaintenance, "OM.UsageHelper.DbMaintenance").start();
        }        
    }

    // event receivers

    private class ConnectivityListener extends EventReceiver<OMConnectivityEvent> {
        @Override
        public void onEvent(OMConnectivityEvent event) {
            if (event != null) {
                ConnectivityState state = event.getConnectionState();
                String type = event.getNetworkType();
                
                // Flags are updated before the checks below, so the next poll already routes to
                // the new network.
                updateConnectionState(type, state);

                boolean wifiActive = isWifiActive(type, state);
                boolean mdsActive = isMobileActive(type, state);
                // Order: close out the previous network's delta using the old type, then switch
                // the type, then save the baseline for the new network.
                if (wifiActive || mdsActive) {
                    updateUsageCounters(context);
                    setConnectionType(type);
                    saveLastCounters();
                }
            }
        }
    }
    
    private class ScreenListener extends EventReceiver<OMScreenEvent> {
        @Override
        public void onEvent(OMScreenEvent event) {
            if (event != null) {
                if (event.isScreenOn()) {
                    // Polling stopped while the screen was off, so a reading is taken at once
                    // before the minute loop restarts.
                    updateTrafficStats();
                    startPolling();
                } else {
                    stopPolling();
                }
            }
        }
    }
    
    private class ShutdownListener extends EventReceiver<OMShutdownEvent> {
        @Override
        public void onEvent(OMShutdownEvent event) {
            Logger2.info(TAG, new Object[]{"write counters"});
            // Flushes the open bucket so the usage since the last hour change is written before
            // exit.
            writeCounters();
        }
    }    

	
    /**
     * To sort data usage in descending order of network traffic.
     */
    private Comparator<AppDataUsage> usageComparator = new Comparator<AppDataUsage>() {

	@Override
	public int compare(AppDataUsage lhs, AppDataUsage rhs) {

	    // Larger totals sort first, e.g. 500 against 200 bytes returns -1; equal totals return 0.
	    if (lhs.getTotalBytes() > rhs.getTotalBytes())
		return -1;
	    if (lhs.getTotalBytes() < rhs.getTotalBytes())
		return 1;

	    return 0;
	}
    };
}
