/*
 * Turns Wi-Fi connection progress from the event bus into connection records, all handled on this
 * class's own handler thread. It is a singleton. The constructor subscribes a location listener
 * and starts the thread. initialize() subscribes a progress listener that re-posts each bus event
 * as a ConnectionProgressEvent, so onEvent dispatches it on this thread. handleConnectionProgress
 * writes start and failure records through postRecord and tracks an open record with its
 * accumulator, network and byte counter. While a record is open, a CounterIncrementEvent every 15
 * s replaces a saved stop record with fresh byte counts; the next postRecord writes out any stop
 * record left over, and a disconnect writes the final one.
 */
package com.sollevel.diagnostics;

import android.content.Context;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.DataSource;
import com.sollevel.device.EventHandlerThread;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.sqm.SqmHelper.SqmResult;
import com.sollevel.usage2.WifiUsageCounter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class SqmConnectionHelper extends EventHandlerThread {
    private static final String LOG_PRFX_SQMCNB = "SQMConnectionHelper";
    /**
     * Milliseconds between incremental stop-record refreshes, so 15000 is 15 s.
     */
    private static final int COUNTER_UPDATE_DELAY = 15000;
    private static SqmConnectionHelper instance = null;
    private SqmUploader stateTracker = null;
    /**
     * True between a start record (CONNECTED or walled) and the record that closes it. While it is
     * true, a further CONNECTED creates no second start record.
     */
    private boolean recordOpen = false;
    /**
     * The network, accumulator and counter of the open record, read by sendIncrementalRecord on
     * each tick; if any of them is null, the tick does nothing.
     */
    private WifiNetwork wlanConnection = null;
    private CompositeAccumulator activeConnection = null;
    private WifiUsageCounter bytesCounter = null;
    private Context context = null;
    /**
     * "GPS" or "Other" plus "lat,long", set by LocationEventListener and passed into every record
     * written by postRecord; both stay null until the first location event arrives.
     */
    private String locationSource = null;
    private String location = null;
    private LocationEventListener locationListener = null;
    private ConnectionProgressListener progressListener = null;

    /**
     * The provider is compared ignoring case, so "gps" gives "GPS", while a null, empty or other
     * provider gives "Other". For example, lat 1.5 and long 2.0 give the location "1.5,2.0".
     */
    private class LocationEventListener extends EventReceiver<OMLocationEvent> {
        @Override
        public void onEvent(OMLocationEvent event) {
            locationSource = ((!StringUtils.isNullOrEmpty(event.getProvider()))
                    && event.getProvider().equalsIgnoreCase("GPS"))
                    ? "GPS" : "Other";
            location = String.valueOf(event.getLat())
                    + "," + String.valueOf(event.getLong());
        }
    }

    /**
     * Immutable copy of a bus progress event's fields, queued on this handler thread and unpacked
     * in handleConnectionProgress.
     */
    private class ConnectionProgressEvent extends Event {
        private final ConnectionEvent status;
        private final DataSource dataSource;
        private final ConnectionTrigger trigger;
        private final ConnectionInfo network;
        private final int statusCode;
        private final CompositeAccumulator accumulator;
        private final Object extras;

        private ConnectionProgressEvent(ConnectionEvent status, DataSource dataSource,
                                        ConnectionTrigger trigger, ConnectionInfo network,
                                        int statusCode, CompositeAccumulator accumulator, Object extras) {
            super("ConnectionProgressEvent");
            this.status = status;
            this.dataSource = dataSource;
            this.trigger = trigger;
            this.network = network;
            this.statusCode = statusCode;
            this.accumulator = accumulator;
            this.extras = extras;
        }
    }

    private class ConnectionProgressListener extends EventReceiver<OMConnectionProgressEvent> {

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            /*
            * We post this OMConnectionProgressEvent as a different event
            * ConnectionProgressEvent so it is processed on the thread
            * attached to this handler.
            */
            ConnectionProgressEvent progressEvent = new ConnectionProgressEvent(event.getStatus(), event.getNetworkType(),
                    event.getConnectionMode(), event.getNetwork(), event.getStatusCode(),
                    event.getAccumulator(), event.getExtras());
            // The qualified super call reaches the outer thread's postEvent, so the copy is queued
            // on this handler's thread.
            SqmConnectionHelper.super.postEvent(progressEvent);
        }
    }

    /**
     * Timer tick posted with COUNTER_UPDATE_DELAY; onEvent routes it to sendIncrementalRecord.
     */
    private class CounterIncrementEvent extends Event {
        CounterIncrementEvent() {
            super("CounterIncrementEvent");
        }
    }

    /**
     * Routed by onEvent to migrateLegacyLog; it carries a null event name.
     */
    private class MigrateLogEvent extends EventHandlerThread.Event {
        protected MigrateLogEvent() {
            super((String) null);
        }
    }

    /**
     * Lazily creates the one instance under the class lock. The context from the first call is
     * kept, and contexts passed in later calls are ignored.
     */
    public static synchronized SqmConnectionHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SqmConnectionHelper(context);
        }
        return instance;
    }

    /**
     * Runs once per process through getInstance. The location subscription and the thread start
     * happen here, so location updates flow even before initialize().
     */
    private SqmConnectionHelper(Context context) {
        super("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB);
        super.setEventLoggingEnabled(false);
        this.context = context;
        this.stateTracker = new SqmUploader(context);
        this.locationListener = new LocationEventListener();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationListener);
        super.start();
    }

    /**
     * Unsubscribing first means repeated calls leave exactly one progress listener subscribed, not
     * duplicates.
     */
    public void initialize() {
        unsubscribeProgressListener();
        this.progressListener = new ConnectionProgressListener();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressListener);
    }

    /**
     * Stops progress handling and cancels any pending counter tick. The location listener stays
     * subscribed, and the open-record state is left as it is.
     */
    public void uninitialize() {
        unsubscribeProgressListener();
        /* Remove the incremental timer */
        removeDelayedEvent();
    }

    /**
     * Runs on the handler thread, so the state fields are only touched here and in the methods it
     * calls. Event types not listed are ignored.
     */
    @Override
    protected void onEvent(Event event) {
        if (event instanceof ConnectionProgressEvent) {
            handleConnectionProgress((ConnectionProgressEvent) event);
        } else if (event instanceof CounterIncrementEvent) {
            sendIncrementalRecord();
        } else if (event instanceof MigrateLogEvent) {
            migrateLegacyLog();
        }
    }

    /**
     * Any saved stop record is flushed first, so a stop record left by an earlier session reaches
     * the output before this new record. Both use the current location fields.
     */
    private void postRecord(CompositeAccumulator accumulator, WifiNetwork wifi,
                            SqmResult result) {
        createPendingStopRecord();
        ConnectionRecordWriter writer = new ConnectionRecordWriter(context);
        writer.writeConnectRecord(accumulator, wifi, result, location, locationSource);
    }

    /**
     * Updates the open-record state machine for one progress event. Only WIFI and MDS sources are
     * acted on.
     */
    private void handleConnectionProgress(ConnectionProgressEvent event) {
        /*
        * Any connection event cancels a pending incremental update.
        */
        if (super.hasDelayedEvent()) {
            // Only CONNECTED and CONNECTED_WALLED post a new tick, so after any other event the
            // periodic refresh stays stopped and activeConnection stays null.
            super.removeDelayedEvent();
            activeConnection = null;
        }
        ConnectionEvent status = event.status;
        DataSource dataSource = event.dataSource;
        ConnectionTrigger trigger = event.trigger;
        int statusCode = event.statusCode;
        CompositeAccumulator accumulator = event.accumulator;

        if (dataSource.equals(DataSource.WIFI)) {
            // The cast assumes WIFI events always carry a WifiNetwork.
            WifiNetwork wifi = (WifiNetwork)event.network;
            SqmResult result = SqmResult.SUCCESS;
            switch (status) {
                case CONNECTED:
                    if (recordOpen) {
                        Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB,
                                "Cannot create start record as stop record is next");
                        /*
                        * A record is already open: no new connection record is created,
                        * since the stop record follows the next time through here.
                        */
                    } else {
                        // Kept for sendIncrementalRecord, which rebuilds the stop record from
                        // these.
                        activeConnection = accumulator;
                        wlanConnection = wifi;
                        recordOpen = true;
                        Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB,
                                "creating SQM record for state: ", status.toString());
                        // create start record
                        postRecord(accumulator, wifi, result);
                        // Starts an upload only after the start record has been written.
                        stateTracker.startUpload();
                        // Pre-saves a stop record with reason 1 and zero bytes. If the process
                        // dies before the first tick, the next postRecord still writes a matching
                        // stop record.
                        String stopRecord = new ConnectionRecordWriter(context).formatDisconnectRecord(
                                1, accumulator, wifi, 0.0, 0.0);
                        StopRecordStore.saveStopRecord(stopRecord, context);
                        /*
                        * If no counter exists yet, bytes are counted from now on.
                        */
                        if (bytesCounter == null) {
                            // A counter created on RECEIVED_IP is kept, so bytes may be counted
                            // from IP acquisition instead of from here.
                            bytesCounter = new WifiUsageCounter(context);
                        }
                        CounterIncrementEvent myEvent = new CounterIncrementEvent();
                        // First refresh 15 s from now; sendIncrementalRecord reschedules the ones
                        // after it.
                        super.postDelayedEvent(myEvent, COUNTER_UPDATE_DELAY);
                    }
                    break;
                case RECEIVED_IP:
                    // Replaces any existing counter, so counting restarts from zero at IP
                    // acquisition.
                    bytesCounter = new WifiUsageCounter(context);
                    break;
                case ASSOCIATION_FAILED:
                case LOGIN_FAILED:
                case CERTIFICATE_EXPIRED:
                case AMION_FAILED:
                case IP_CONFIG_FAILED:
                    /*
                    * For user probe enabled networks no SQM record is created for these failures.
                    */
                    if (wifi.isUserProbeEnabled()) {
                        Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB, "UserProbe connection found. Not creating SQM record");
                        break;
                    }
                    // For example, OS_CONN with ASSOCIATION_FAILED writes nothing, OS_CONN with
                    // LOGIN_FAILED writes a failure record, and any other trigger writes a failure
                    // record for all five statuses. Skipped cases leave recordOpen unchanged.
                    if (trigger == ConnectionTrigger.OS_CONN && status != ConnectionEvent.LOGIN_FAILED) {

                        /*
                        * Connections made by the OS get no record here, except for LOGIN_FAILED.
                        */
                        Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB,
                                "Not creating SQM Records for " + status.toString() + " since connection mode is " + trigger.toString());
                        break;
                    } else {
                        Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB,
                                "creating SQM record for state: ", status.toString());
                        postRecord(accumulator, wifi, SqmResult.FAILURE);
                        // The failure record closes the session, so the next CONNECTED can open a
                        // new record.
                        recordOpen = false;
                        break;
                    }
                case NETWORK_REQUEST_BLOCKED:
                    // Written regardless of user probe or trigger.
                    Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB,
                            "creating SQM record for state: ", status.toString());
                    postRecord(accumulator, wifi, SqmResult.FAILURE);
                    recordOpen = false;
                    break;

                case CONNECTED_WALLED:
                    /*
                    * An extra CONNECTED_WALLED event with extras attached creates no start record.
                    */
                    if (event.extras != null && event.extras instanceof Boolean) {
                        if ((Boolean) event.extras) {
                            if (bytesCounter != null) {
                                bytesCounter.updateIncremental();
                                ConnectionRecordWriter writer = new ConnectionRecordWriter(context);
                                writer.writeDisconnectRecord(-1500, accumulator, wifi, bytesCounter.getBytesTx(), bytesCounter.getBytesRx());
                                StopRecordStore.clearStopRecord(context);
                            }
                            recordOpen = false;
                            bytesCounter = null;
                        }
                        break;
                    }
                    /*
                    * Only networks that are not client-identified and not connected by the OS
                    * get a walled record.
                    */

                    /*
                    * For user probe enabled networks, we do not want to create SQM records
                    */
                    if (!wifi.isIpassIdentifiedNetwork() && trigger != ConnectionTrigger.OS_CONN) {
                        if (wifi.isUserProbeEnabled()) {
                            Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB, "UserProbe connection found not creating SQM record");
                            break;
                        }
                        // Unlike CONNECTED, this path does not check recordOpen, start an upload
                        // or pre-save a stop record; the first tick saves one 15 s later.
                        result = SqmResult.FAILURE;
                        postRecord(accumulator, wifi, result);
                        activeConnection = accumulator;
                        wlanConnection = wifi;
                        recordOpen = true;
                        if (bytesCounter == null) {
                            bytesCounter = new WifiUsageCounter(context);
                        }

                        //A walled start record also needs incremental records.
                        CounterIncrementEvent myEvent = new CounterIncrementEvent();
                        super.postDelayedEvent(myEvent, COUNTER_UPDATE_DELAY);
                    }

                    break;
                case DISCONNECTED:
                case RE_LOGIN:
                    stateTracker.cancelUpload();
                    // The reason is 1 by default and 5 when the Wi-Fi session limit reports the
                    // session ended.
                    int reason = 1;
                    if (CMPolicyManager.getInstance().getWIFISessionLimit().isSessionEnded()) {
                        reason = 5;
                    }
                    // Clearing these makes any tick still queued return early.
                    activeConnection = null;
                    wlanConnection = null;
                    // A final stop record is written only if a record is open and a counter
                    // exists. The counts are refreshed just before being read, and the saved stop
                    // record is then cleared so postRecord does not write it a second time.
                    if (recordOpen && bytesCounter != null) {
                        bytesCounter.updateIncremental();
                        Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB,
                                "creating SQM record for state: ", status.toString());
                        ConnectionRecordWriter writer = new ConnectionRecordWriter(context);
                        writer.writeDisconnectRecord(reason, accumulator, wifi,
                                bytesCounter.getBytesTx(), bytesCounter.getBytesRx());
                        StopRecordStore.clearStopRecord(context);
                    }
                    // Runs on every disconnect, even when no record was written.
                    recordOpen = false;
                    bytesCounter = null;
                    break;
                case PRE_AUTH_RESULT_ACTION:
                    // Written unconditionally, with no user-probe or trigger check.
                    postRecord(accumulator, wifi, SqmResult.FAILURE);
                    recordOpen = false;
                    break;
                case CONNECTION_CANCELLED:
                    /*
                     * For user probe enabled networks no SQM record is created for cancelled connections.
                     */
                    if (wifi.isUserProbeEnabled()) {
                        Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB, "UserProbe connection found. Not creating SQM record");
                        break;
                    }
                    // Only status code 23003 writes a CANCEL record and closes the session. Other
                    // codes write nothing and leave recordOpen as it was.
                    if (statusCode == 23003) {
                        result = SqmResult.CANCEL;
                        postRecord(accumulator, wifi, result);
                        recordOpen = false;
                    }
                    break;
                default:
                    break;
            }
        } else if (dataSource.equals(DataSource.MDS)) {
            switch (status) {
                case CONNECTED:
                    // An MDS connection cancels any running upload. Other MDS statuses are
                    // ignored.
                    stateTracker.cancelUpload();
                    break;
                default:
                    break;
            }
        }
    }

    private void unsubscribeProgressListener() {
        // The null check makes this safe to call repeatedly, as initialize and uninitialize both
        // do.
        if (progressListener != null) {
            EventCenter.getInstance().unsubscribe(progressListener);
            progressListener = null;
        }
    }

    /**
     * Writes the saved stop-record string exactly as it was stored, then removes it. A missing or
     * empty stored value writes nothing.
     */
    private void createPendingStopRecord() {
        String record = StopRecordStore.getStopRecord(context);
        if (!StringUtils.isNullOrEmpty(record)) {
            Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB, "Creating pending stop record");
            (new ConnectionRecordWriter(context)).writeRecord(record);
            StopRecordStore.clearStopRecord(context);
        }
    }

    /**
     * Each tick refreshes the counter and re-formats the stop record with reason 1 and the
     * cumulative totals. It replaces the saved record and then schedules the next tick, so the
     * chain runs until the state is cleared or removeDelayedEvent is called.
     */
    private void sendIncrementalRecord() {
        //The datamodel may have been disposed of when the counter event is fired
        if (activeConnection == null || wlanConnection == null || bytesCounter == null) {
            return;
        }

        bytesCounter.updateIncremental();

        String stopRecord = (new ConnectionRecordWriter(context)).formatDisconnectRecord(
                1, activeConnection,
                wlanConnection, bytesCounter.getBytesTx(), bytesCounter.getBytesRx());

        // If formatting yields nothing, the previously saved record is kept and no further tick is
        // scheduled.
        if (!StringUtils.isNullOrEmpty(stopRecord)) {
            StopRecordStore.clearStopRecord(context);
            StopRecordStore.saveStopRecord(stopRecord, context);

            CounterIncrementEvent myEvent = new CounterIncrementEvent();
            super.postDelayedEvent(myEvent, COUNTER_UPDATE_DELAY);
        }
    }
    /**
     * Moves the legacy single log file into a time-stamped queued file, wrapped in the
     * connectionList header and footer. Any exception is logged with its message only.
     */
    private void migrateLegacyLog() {
        try {
            ConnectionRecord oldlogfile = new ConnectionRecord();
            File oldFilefile = new File(oldlogfile.getSQMLogFileName(context));
            // The target name comes from getFileName, so it is based on the current time.
            String fileName = oldlogfile.getFileName(context);
            File newFile = new File(fileName);
            if( oldFilefile.exists()) {
                Logger2.info("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB,"SQM Migrating File "+ oldFilefile.getName() + " To "+ fileName  );
                long oldfileSize = oldFilefile.length();
                // A file of 0 bytes, or one over 750000 bytes, is deleted without being copied.
                if( oldfileSize > 750000L || oldfileSize == 0) {
                    oldFilefile.delete();
                    Logger2.error("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB,oldFilefile.getName() +" SQM file  is too large, ignoring  and deleting existing contents");
                    return;
                }

                FileReader reader = new FileReader(oldFilefile);
                // The FileWriter is opened in append mode, so any existing content in the target
                // is kept.
                BufferedWriter writer = new BufferedWriter(new FileWriter(newFile,true));
                // The extra 100 chars of capacity leave room for the header and footer around the
                // file content.
                StringBuilder sb = new StringBuilder((int)oldFilefile.length() + 100);
                sb.append(oldlogfile.getXMLHeader());
                char [] buffer = new char[1024];
                int count = 0;
                // Reads 1024-char chunks until read reports end of file.
                while((count = reader.read(buffer)) > 0) {
                    sb.append(buffer,0,count);
                }
                sb.append(oldlogfile.getXMLFooter());
                writer.write(sb.toString());
                writer.flush();
                writer.close();
                reader.close();
                // The old file is deleted only after the write and close succeed; an exception
                // earlier leaves it in place.
                oldFilefile.delete();
            }
        } catch (Exception e) {
            Logger2.error("SMC." + SqmConnectionHelper.LOG_PRFX_SQMCNB,e.getMessage());
        }
    }

}
