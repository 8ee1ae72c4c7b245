/*
 * Handles a blocked network request by either retrying the am-i-on test right away or deferring
 * it. onEnter registers a local broadcast receiver for the deferred-job action. If the device is
 * dozing, it schedules a job with the system JobScheduler; if it is in neither doze nor standby,
 * it posts the am-i-on test at once and returns. In the dozing or standby cases it instead records
 * connection-end stats and broadcasts NETWORK_REQUEST_BLOCKED. When the deferred-job broadcast
 * arrives, the receiver may bump the session id, posts the test and unregisters itself; onExit
 * unregisters it as well.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.AmIOnUrlListEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.util.DeferredJobService;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.TimeUtils;
import com.sollevel.l.logging.ConnectionLogger;

/**
 * This state is reached when a network request is blocked. While the device is
 * dozing a deferred job is scheduled and the am-i-on test is posted once it runs.
 */
@TargetApi(21)
public class NetworkRequestBlockedState extends BaseConnectionState
{

    public NetworkRequestBlockedState(ConnectionManager stateMachine)
    {
        super("NetworkRequestBlockedState", stateMachine);
    }

    /**
     * Created with the instance, so the same receiver object is registered in onEnter and
     * unregistered in onReceive and onExit.
     */
    private BroadcastReceiver deferredJobReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Reads the state's payload at the moment the broadcast arrives.
            AmIOnUrlListEvent event = (AmIOnUrlListEvent) getPayload();
            ConnectionTrigger connectionMode = event.getConnectionMode();
            WifiNetwork wifiNetwork = (WifiNetwork)event.getNetwork();

            // Only user- and auto-triggered connections get a new session id before the test is
            // retried; other triggers keep the current one.
            if (connectionMode == ConnectionTrigger.USER_CONN || connectionMode == ConnectionTrigger.AUTO_CONN) 
            {
                connManager.incrementSessionId(wifiNetwork.getCurrentAuthRecord());
            }
            postAmIOnEvent();
            // Unregistering here makes the receiver handle at most one deferred-job broadcast per
            // registration.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
        }
    };

    /**
     * Builds the auth accumulator for the current auth record and session id, passing an empty
     * string as the second argument, then stamps it with a status and the end time; if setup
     * returns null, nothing is recorded.
     */
    private void addConnectionEndAccumulators(WifiNetwork wifiNetwork)
    {
        String currentSessionId = connManager.getCurrentSessionId();
        CompositeAccumulator authAccumulator = setupAuthenticationAccumulator(wifiNetwork.getCurrentAuthRecord(), "",
                currentSessionId);
        if (authAccumulator != null)
        {
            int connectionStatus;
            int statusCode;
            // Both branches set status 0, and only the code differs: 19110 in standby, 19109
            // otherwise. Since onEnter calls this only when dozing or in standby, the else branch
            // covers dozing outside standby.
            if (isStandByMode())
            {
                connectionStatus = Integer.parseInt("0");
                statusCode = 19110;
            }
            else
            {
                connectionStatus = Integer.parseInt("0");
                statusCode = 19109;
            }
            setConnectionStatus(authAccumulator, connectionStatus, statusCode);
            // The end time is stored twice, once as formatted by TimeUtils and once as epoch
            // milliseconds.
            authAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
            authAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
                    Long.toString(System.currentTimeMillis())));
        }
    }

    private void scheduleDeferredJob() 
    {
        JobScheduler jobScheduler =
                (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        ComponentName serviceName = new ComponentName(appContext.getPackageName(),
                DeferredJobService.class.getName());

        // The scheduler keys the job by id 9107, so scheduling again with the same id replaces a
        // pending job that has that id.
        JobInfo.Builder builder = new JobInfo.Builder(9107, serviceName);
        // Requiring any network type makes the job wait until some network is available.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        int result = jobScheduler.schedule(builder.build());
        // JobScheduler.schedule returns RESULT_FAILURE, which is 0, on failure, so any other
        // result is logged as success.
        ConnectionLogger.i(label, "job schedule status:", (result == 0 ? "fail" : "success"));
    }

    private void postAmIOnEvent() 
    {
        ConnectionLogger.i(label,"postAmIOnEvent");
        // The test is rebuilt from the current payload's url list, connection mode and network.
        AmIOnUrlListEvent event = (AmIOnUrlListEvent) getPayload();
        ConnectionTrigger connectionMode = event.getConnectionMode();
        WifiNetwork wifiNetwork = (WifiNetwork)event.getNetwork();
        TestAmIOnEvent aToEvent = new TestAmIOnEvent(
                event.getAmIOnUrlList(), connectionMode, wifiNetwork);
        aToEvent.setAccumulator(this.getAccumulator());
        super.postEvent(aToEvent);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        // Registered on every entry, including the path that posts the test at once, and removed
        // only in onReceive or onExit.
        IntentFilter intentFilter = new IntentFilter("smc.intent.action.DEFERREDJOB");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(deferredJobReceiver, intentFilter);

        // Doze is checked first, so a dozing device schedules the job whether or not it is also in
        // standby; standby alone schedules nothing and falls through.
        if (this.isDeviceDozing()) {
            scheduleDeferredJob();
        } else if (!this.isStandByMode()) {
            postAmIOnEvent();
            return;
        }

        // Reached only when dozing or in standby, so the end stats and the blocked broadcast are
        // skipped when the test is posted immediately.
        AmIOnUrlListEvent event = (AmIOnUrlListEvent) getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork)event.getNetwork();
        addConnectionEndAccumulators(wifiNetwork);
        broadcastConnectionEvent(ConnectionEvent.NETWORK_REQUEST_BLOCKED, wifiNetwork);
    }

    @Override
    public void onExit()
    {
        // Unregistering on exit stops a later deferred-job broadcast from posting the test after
        // this state is left.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(deferredJobReceiver);
        super.onExit();
    }
}
