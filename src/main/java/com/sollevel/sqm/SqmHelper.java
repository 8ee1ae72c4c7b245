/*
 * Listens on EventCenter for connection progress and auth check events and turns them into
 * background tasks that create or upload SQM records. initReceiver subscribes the auth check
 * listener every time, but subscribes the progress listener only once; uninitReceiver removes only
 * the progress listener. For Wi-Fi progress events, failures may create FHIS and false positive
 * records, and CONNECTED uploads pending records of several kinds. LOGIN_SUCCESS and DISCONNECTED
 * toggle a loggedIn flag that gates the creation of auth check records. Each create or upload runs
 * on its own NamedThread, so the tasks started for one event run concurrently and in no guaranteed
 * order.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.OMAcaMigrationRecordingEvent;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.DataSource;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.device.Logger2;
import com.sollevel.device.NamedThread;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMConnectionAnalyticsEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receivers.EventReceiver;

public class SqmHelper {
    private static String logTag = "OM.SQMHelper";
    private static SqmHelper instance;
    private Context context;
    private ConnectionProgressListener progressListener;
    /**
     * Static, so registerAcaMigrationListener works without an instance; each call replaces the
     * previous subscription.
     */
    private static AcaMigrationReceiver acaMigrationListener;
    private AuthCheckedListener authCheckedListener;
    /**
     * Guards against subscribing a second progress listener when initReceiver is called again.
     */
    private boolean receiverRegistered = false;
    /**
     * Set on LOGIN_SUCCESS and cleared on DISCONNECTED; read on CONNECTED to decide whether an
     * auth check record is created.
     */
    private boolean loggedIn;

    enum RecordAction {
        CREATE,
        UPLOAD
    }

    private SqmHelper(Context c) {
        context = c;
    }

    /**
     * Created lazily on first use; the first context passed in is the one kept.
     */
    public static SqmHelper getInstance(Context c) {
        if (instance == null)
            instance = new SqmHelper(c);

        return instance;
    }

    public static void registerAcaMigrationListener(Context c) {
        // The old receiver is unsubscribed first, so only one receiver gets migration events.
        if (null != acaMigrationListener) {
            EventCenter.getInstance().unsubscribe(acaMigrationListener);
        }
        acaMigrationListener = new AcaMigrationReceiver(c);
        EventCenter.getInstance().subscribe(OMAcaMigrationRecordingEvent.class, acaMigrationListener);

    }


    /**
     * Called on every initReceiver, so it replaces any earlier auth check listener instead of
     * adding a second one.
     */
    void registerAuthCheckListener() {
        if (null != authCheckedListener) {
            EventCenter.getInstance().unsubscribe(authCheckedListener);
        }
        authCheckedListener = new AuthCheckedListener();
        EventCenter.getInstance().subscribe(OMAuthCheckedEvent.class, authCheckedListener);
    }

    /**
     * Every auth checked event starts a background task that creates an auth check record; the
     * event's contents are not read.
     */
    private class AuthCheckedListener extends EventReceiver<OMAuthCheckedEvent> {
        @Override
        public void onEvent(OMAuthCheckedEvent event) {
            new AuthCheckRecordTask(RecordAction.CREATE, context).start();
        }
     }

    public enum SqmResult {
        CANCEL,
        SUCCESS,
        FAILURE,
        STOP
    }

    private class ConnectionProgressListener extends EventReceiver<OMConnectionProgressEvent> {

        @Override
        public void onEvent(final OMConnectionProgressEvent event) {
            // Exceptions are logged here so that none escape onEvent.
            try {
                handleProgress(event);
            } catch(Exception ex) {
                Logger2.error(logTag, ex);
            }
        }

        private void handleProgress(final OMConnectionProgressEvent event) {
            final ConnectionEvent status = event.getStatus();
            final DataSource networkType = event.getNetworkType();

            ConnectionTrigger connectionMode = event.getConnectionMode();
            final CompositeAccumulator accumulator = event.getAccumulator();

            // Only Wi-Fi events are handled, and for them the event's network is cast to
            // WifiNetwork; events for other network types are ignored.
            if (networkType.equals(DataSource.WIFI)) {
                final WifiNetwork wNetwork = (WifiNetwork)event.getNetwork();

                switch (status) {

                    case ASSOCIATION_FAILED:
                    case LOGIN_FAILED:
                    case IP_CONFIG_FAILED:
                    case CERTIFICATE_EXPIRED:
                    case AMION_FAILED:
                        // Failures on user probe networks never produce records.
                        if (wNetwork.isUserProbeEnabled()) {
                            Logger2.info(logTag, "UserProbe connection found not creating SQM record");
                            return;
                        }
                        // In OS_CONN mode only LOGIN_FAILED goes on; for example,
                        // ASSOCIATION_FAILED in OS_CONN mode returns here.
                        if (connectionMode == ConnectionTrigger.OS_CONN && status != ConnectionEvent.LOGIN_FAILED) {
                            Logger2.info(logTag, "Not creating SQM Records for " + status.toString() +
                                    " since connection mode is " + connectionMode.toString());
                            return;
                        }

                        // Create FHIS record for non-exclusive FHIS connections on connection failure
                        if (wNetwork.getAccessType().equals(AuthMethod.FHIS) && !wNetwork.isExclusive()) {
                            // The analytics event is broadcast before the record task is started,
                            // both using the same accumulator.
                            OMConnectionAnalyticsEvent e = new OMConnectionAnalyticsEvent(OMConnectionAnalyticsEvent.AnalyticsType.FHIS, accumulator);
                            EventCenter.getInstance().broadcast(e);
                            new FhisRecordTask(RecordAction.CREATE, accumulator, event.getCurrentSessionId()).start();
                        }

                        if (wNetwork.getSendFalsePositiveRecord()) {
                            new FalsePositiveRecordTask(RecordAction.CREATE, accumulator, event.getCurrentSessionId()).start();
                            // Clearing the flag after starting the task means one record per time
                            // the flag is set.
                            wNetwork.setSendFalsePositiveRecord(false);
                        }
                        break;

                    case DISCONNECTED:
                        loggedIn = false;
                        break;

                    case CONNECTED:
                        // Create FHIS record for non-exclusive FHIS connections, except for status code 14407
                        if (wNetwork.getAccessType().equals(AuthMethod.FHIS) &&
                                event.getStatusCode() != 14407 &&
                                !wNetwork.isExclusive()) {
                            OMConnectionAnalyticsEvent e = new OMConnectionAnalyticsEvent(OMConnectionAnalyticsEvent.AnalyticsType.FHIS, accumulator);
                            EventCenter.getInstance().broadcast(e);
                            new FhisRecordTask(RecordAction.CREATE, accumulator, event.getCurrentSessionId()).start();
                        }

                        // Uploads start on every Wi-Fi CONNECTED, whether or not a record was
                        // created above.
                        new FhisRecordTask(RecordAction.UPLOAD, accumulator, event.getCurrentSessionId()).start();

                        new AcaMigrationRecordCreator(RecordAction.UPLOAD, context).start();

                        new FalsePositiveRecordTask(RecordAction.UPLOAD, accumulator, event.getCurrentSessionId()).start();

                        // Auth check records are handled only when credential checks are on and
                        // dynamic password auth is not possible. For example, after LOGIN_SUCCESS,
                        // a CONNECTED event on a GIS network whose stored result is not
                        // "AUTHENTICATED" stores that result and starts a create task. A later
                        // CONNECTED event then only uploads.
                        if (ConfigManager.getInstance(context).isCheckCredEnabled()) {
                            if (!UserPreferences.getInstance(context).canDoDynamicPasswordAuth()) {
                                if (wNetwork.getAccessType().equals(AuthMethod.GIS) && loggedIn &&
                                        !UserPreferences.getInstance(context).getAuthCheckResult().equals("AUTHENTICATED")) {
                                    UserPreferences.getInstance(context).setAuthCheckResult("AUTHENTICATED");
                                    new AuthCheckRecordTask(RecordAction.CREATE, context).start();
                                }
                                new AuthCheckRecordTask(RecordAction.UPLOAD, context).start();
                            }
                        }
                        // The iSEEL diag upload runs on every Wi-Fi CONNECTED.
                        new DiagRecordSenderTask(RecordAction.UPLOAD).start();
                        break;

                    case LOGIN_SUCCESS:
                        loggedIn = true;
                        break;

                }
            }
        }
    }


    public void initReceiver() {
        registerAuthCheckListener();
        if (!receiverRegistered) {
            progressListener = new ConnectionProgressListener();
            EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressListener);
            receiverRegistered = true;
        } else {
            Logger2.error(logTag, "Receiver is already registered");
        }
    }

    /**
     * The auth check listener stays subscribed; a later initReceiver replaces it.
     */
    public void uninitReceiver() {
        if(receiverRegistered) {
            EventCenter.getInstance().unsubscribe(progressListener);
            progressListener = null;
            receiverRegistered = false;
        }
    }


    /**
     * Carries the accumulator and session ID captured when the event arrived, so the thread works
     * on that event's data.
     */
    private class FhisRecordTask extends NamedThread {
        final RecordAction action;
        final CompositeAccumulator accumulator;
        final String sessionId;

        public FhisRecordTask(RecordAction a, CompositeAccumulator acc, String sessId) {
            super("OM.FhisRecordCreator");
            this.action = a;
            this.accumulator = acc;
            this.sessionId = sessId;
        }

        /**
         * Exceptions are logged so that they do not escape the thread.
         */
        public void run () {
            try {
                dispatchAction();
            } catch(Exception ex) {
                Logger2.error(logTag, ex);
            }
        }

        private void dispatchAction() {

            if (action == RecordAction.CREATE) {
                FhisReporter.getInstance(context).createFhisRecord(accumulator, sessionId);

            } else if (action == RecordAction.UPLOAD) {
                FhisReporter.getInstance(context).sendFhisRecords();
            }

        }
    }

    private class FalsePositiveRecordTask extends NamedThread {
        final RecordAction action;
        final CompositeAccumulator accumulator;
        final String sessionId;

        public FalsePositiveRecordTask(RecordAction a, CompositeAccumulator acc, String sessId) {
            super("OM.FPRecordCreator");
            this.action = a;
            this.accumulator = acc;
            this.sessionId = sessId;
        }

        public void run () {
            try {
                dispatchAction();
            } catch(Exception ex) {
                Logger2.error(logTag, ex);
            }
        }

        private void dispatchAction() {

            if (action == RecordAction.CREATE) {
                FalsePositiveReporter.getInstance(context).createFalsePositiveRecord(accumulator, sessionId);

            } else if (action == RecordAction.UPLOAD) {
                FalsePositiveReporter.getInstance(context).sendFalsePositiveRecords();
            }

        }
    }

    private class AuthCheckRecordTask extends NamedThread {
        final RecordAction action;
        /**
         * Shadows the outer context with the one passed in; in the shown code both are the
         * helper's context.
         */
        final Context context;

        public AuthCheckRecordTask(RecordAction a, Context c) {
            super("OM.AuthCheckRecordCreator");
            this.action = a;
            this.context = c;
        }

        public void run () {
            if (action == RecordAction.CREATE) {
                AuthCheckHelper.getInstance(context).createAuthCheckRecord();

            } else if (action == RecordAction.UPLOAD) {
                AuthCheckHelper.getInstance(context).sendAuthCheckRecord();
            }
        }
    }

    private class DiagRecordSenderTask extends NamedThread {
        final RecordAction action;

        public DiagRecordSenderTask(RecordAction a) {
            super("OM.ISEELDiagRecordSender");
            this.action = a;
        }

        public void run () {
            if (action == RecordAction.UPLOAD) {
                // Uses the outer helper's context, so every diag upload shares the same
                // IseelDiagHelper and its lock.
                IseelDiagHelper iseelDiagUploader = IseelDiagHelper.getInstance(SqmHelper.this.context);
                iseelDiagUploader.sendDiagRecords();
            }
        }
    }
}
